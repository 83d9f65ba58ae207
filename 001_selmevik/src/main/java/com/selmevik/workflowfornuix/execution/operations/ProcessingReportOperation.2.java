package com.selmevik.workflowfornuix.execution.operations;
import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflowfornuix.execution.options.report.DateUnits;
import com.selmevik.workflowfornuix.execution.options.report.ExcludeDates;
import com.selmevik.workflowfornuix.execution.options.report.ReportStats;
import com.selmevik.workflowfornuix.execution.options.report.ReportView;
import com.selmevik.workflowfornuix.execution.options.report.ReportViewFieldType;
import com.selmevik.workflowfornuix.execution.options.report.SingleDimensionReportStats;
import com.selmevik.workflowfornuix.execution.options.report.SizeMethod;
import com.selmevik.workflowfornuix.execution.options.report.TwoDimensionReportStats;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import nuix.Case;
import nuix.CaseFactory;
import nuix.Item;
import nuix.ProductionSet;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTimeZone;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Builds a processing report over the items matched by the scope combined with each processing
 * stage query. It covers the current case plus any additional cases. processingStages rows hold
 * name, query, SizeMethod and an optional excluded flag. reportViews rows hold a name and a
 * ReportView. additionalCasesLocations rows hold a case location.
 */
public class ProcessingReportOperation extends Operation {
	
	private static final Logger LOGGER = LogManager.getLogger(ProcessingReportOperation.class);
	
	// setting
	public String scope;
	public List<Object[]> processingStages;
	public List<Object[]> reportViews;
	// output
	public String reportLocation;
	public String customReportTemplatePath;
	// other cases
	public List<Object[]> additionalCasesLocations;
	
	// operation working variables
	
	// progress tracking
	private transient int stageCount;
	private transient int stageId;
	/**
	 * Reset to zero whenever the stage changes. Progress within a stage is this value over
	 * stageTotalItems.
	 */
	private transient AtomicLong stageProcessedItems;
	private transient long stageTotalItems;
	private transient String stageName;
	
	/**
	 * Checked between case openings, between stage searches and after the parallel stats.
	 */
	private transient boolean stopRequested = false;
	private transient Map<String, ReportStats> reportsStats;
	private transient ConcurrentHashMap<String, Long> largeTextFilesSize;
	
	// working data
	private transient List<Case> cases;
	private transient String caseNames;
	private transient String caseFolders;
	private transient Set<String> processingStageNamesExcludedFromOverview;
	private transient DateTimeZone caseDateTimeZone;
	private transient Map<String, String> productionSetGuidToName;
	
	@Override
	public void startTriggered() throws Exception {
		
		// The settings fields are overwritten with their evaluated values.
		this.scope = executionContext.evalParameters(this.scope, this);
		this.customReportTemplatePath = executionContext.evalParameters(this.customReportTemplatePath, this);
		
		largeTextFilesSize = new ConcurrentHashMap<>();
		caseDateTimeZone = DateTimeZone.forID(executionContext.nuixCase.getInvestigationTimeZone());
		
		// All work runs on a separate thread, so this method returns at once. The outcome is
		// reported through trackFinished, trackStopped or the ERROR state.
		startTriggerThread = new Thread(() -> {
			try {
				
				// close all tabs
				executionContext.closeAllTabs();
				
				// Ten stage units in all: 1 for discovery (searching and merging), 8 for computing
				// stats, 1 for building the report.
				stageCount = 10;
				stageId = 0;
				stageProcessedItems = new AtomicLong(0);
				
				// collect the stages flagged as excluded from the overview
				processingStageNamesExcludedFromOverview = new HashSet<>();
				// Only four-element rows carry the exclusion flag. Rows of any other length are
				// never excluded.
				for (Object[] processingStageDetails : processingStages) {
					if (processingStageDetails.length == 4) {
						String stageName = (String) processingStageDetails[0];
						// Index 3 is unboxed, so it must hold a Boolean.
						boolean stageExcluded = (boolean) processingStageDetails[3];
						if (stageExcluded) {
							processingStageNamesExcludedFromOverview.add(stageName);
						}
					}
				}
				
				// process view names to replace parameters in them
				for (int i = 0; i < reportViews.size(); i++) {
					String reportViewName = reportViews.get(i)[0].toString();
					reportViewName = executionContext.evalParameters(reportViewName, this);
					reportViews.get(i)[0] = reportViewName;
				}

				// default queries for irregular items
				Map<String, String> irregularQueries = new HashMap<String, String>();
				// Keys are localized display names. They become the irregular category names in
				// irregularItems and in the report. Equal keys would overwrite each other.
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Poisoned"), "flag:poison"); // flag:poison
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Unrecognized"), "kind:unrecognised"); // kind:unrecognised
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Decrypted"), "flag:decrypted"); // flag:decrypted
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Inaccessible"), "mime-type:filesystem/inaccessible"); // mime-type:filesystem/inaccessible
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Archived"), "properties:(\"MAPI-content-class: urn:kvsplc-com:cc:vault:shortcut\" OR \"MAPI-message-class: IPM.Note.EnterpriseVault.Shortcut\") OR \nproperties:(\"MAPI-content-class: urn:cintent-classes-MsiStub\" OR \"MAPI-message-class: IPM.Note.MimosaStub*\")");
				irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.CorruptedPST"), "file-extension:pst AND NOT mime-type:application/vnd.ms-outlook");
				
				// these queries are new in Nuix 7 so they replace the equivalent irregular queries from Nuix 6
				if (executionContext.nuixVersion.getMajor() >= 7) {
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Corrupted"), "properties:FailureDetail AND NOT flag:encrypted");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.CorruptedContainer"), "properties:FailureDetail AND NOT flag:encrypted AND has-text:0 AND ( has-embedded-data:1 OR kind:container OR kind:database )");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.UnsupportedItems"), "NOT flag:encrypted AND has-embedded-data:0 AND ( ( has-text:0 AND has-image:0 AND NOT flag:not_processed AND NOT kind:multimedia AND NOT mime-type:application/vnd.ms-shortcut AND NOT mime-type:application/x-contact AND NOT kind:system AND NOT mime-type:( application/vnd.apache-error-log-entry OR application/vnd.linux-syslog-entry OR application/vnd.logstash-log-entry OR application/vnd.ms-iis-log-entry OR application/vnd.ms-windows-event-log-record OR application/vnd.ms-windows-event-logx-record OR application/vnd.ms-windows-setup-api-win7-win8-log-boot-entry OR application/vnd.ms-windows-setup-api-win7-win8-log-section-entry OR application/vnd.ms-windows-setup-api-xp-log-entry OR application/vnd.squid-access-log-entry OR application/vnd.tcpdump.record OR application/vnd.tcpdump.tcp.stream OR application/vnd.tcpdump.udp.stream OR application/x-pcapng-entry OR filesystem/x-linux-login-logfile-record OR filesystem/x-ntfs-logfile-record OR server/dropbox-log-event OR text/x-common-log-entry OR text/x-log-entry ) AND NOT kind:log AND NOT mime-type:application/vnd.ms-exchange-stm ) OR mime-type:application/vnd.lotus-notes )");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.UnsupportedContainers"), "kind:( container OR database ) AND NOT flag:encrypted AND has-embedded-data:0 AND NOT flag:partially_processed AND NOT flag:not_processed AND NOT properties:FailureDetail");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Deleted"), "flag:deleted");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Encrypted"), "flag:encrypted");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.NonSearchablePDFs"), "mime-type:application/pdf AND NOT content:*");
					
				} else {
					// legacy Nuix version 6
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Corrupted"), "properties:FailureDetail AND NOT encrypted:1");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.CorruptedContainer"), "properties:FailureDetail AND NOT encrypted:1 AND has-text:0 AND ( has-embedded-data:1 OR kind:container OR kind:database )");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.UnsupportedItems"), "encrypted:0 AND has-embedded-data:0 AND ( ( has-text:0 AND has-image:0 AND NOT flag:not_processed AND NOT kind:multimedia AND NOT mime-type:application/vnd.ms-shortcut AND NOT mime-type:application/x-contact AND NOT kind:system AND NOT mime-type:( application/vnd.apache-error-log-entry OR application/vnd.linux-syslog-entry OR application/vnd.logstash-log-entry OR application/vnd.ms-iis-log-entry OR application/vnd.ms-windows-event-log-record OR application/vnd.ms-windows-event-logx-record OR application/vnd.ms-windows-setup-api-win7-win8-log-boot-entry OR application/vnd.ms-windows-setup-api-win7-win8-log-section-entry OR application/vnd.ms-windows-setup-api-xp-log-entry OR application/vnd.squid-access-log-entry OR application/vnd.tcpdump.record OR application/vnd.tcpdump.tcp.stream OR application/vnd.tcpdump.udp.stream OR application/x-pcapng-entry OR filesystem/x-linux-login-logfile-record OR filesystem/x-ntfs-logfile-record OR server/dropbox-log-event OR text/x-common-log-entry OR text/x-log-entry ) AND NOT kind:log AND NOT mime-type:application/vnd.ms-exchange-stm ) OR mime-type:application/vnd.lotus-notes )");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.UnsupportedContainers"), "kind:( container OR database ) AND encrypted:0 AND has-embedded-data:0 AND NOT flag:partially_processed AND NOT flag:not_processed AND NOT properties:FailureDetail");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Deleted"), "deleted:1");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Encrypted"), "encrypted:1");
					irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.NonSearchablePDFs"), "mime-type:application/pdf AND contains-text:0");
				}

				// Progress total for the discovery stage. Each case adds one step per stage
				// search, one per irregular query (searched or skipped) and one per stage merge.
				// Each additional case adds one more step for opening it. For example, 3 stages,
				// 13 irregular queries and 1 additional case give ((3*2)+13+1)*(1+1)+1 = 41. Every
				// listed location is counted, even a blank one or one that fails to open.
				stageTotalItems = ((processingStages.size() * 2) + irregularQueries.size() + 1) * (additionalCasesLocations.size() + 1) + additionalCasesLocations.size();
				
				// timeZoneId ends up in one of three states. It is null when {case_timezone_id} is
				// not defined (evaluation returns the literal unchanged) or its value cannot be
				// parsed. It is empty when the parameter is defined but blank. Otherwise it holds
				// the parsed zone ID.
				String timeZoneId = null;
				String timezoneIdParameter = "{case_timezone_id}";
				String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, this);
				if (!timezoneIdParameter.equals(evaluatedTimezoneIdParameter)) {
					if (evaluatedTimezoneIdParameter.length() > 0) {
						try {
							DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
							timeZoneId = dateTimeZone.getID();
							LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + timezoneIdParameter);
						} catch (Exception e) {
							LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, e);
						}
					} else {
						timeZoneId = "";
					}
				}
				
				cases = new ArrayList<Case>();
				cases.add(executionContext.nuixCase);
				
				for (Object[] additionalCaseLocationsDetails : additionalCasesLocations) {
					// Cases opened so far are closed before reporting the stop. The same order is
					// used at every stop check.
					if (stopRequested) {
						closeAdditionalCases();
						trackStopped();
						return;
					}
					
					String additionalCaseLocation = (String) additionalCaseLocationsDetails[0];
					
					// allow for parameter
					additionalCaseLocation = executionContext.evalParameters(additionalCaseLocation, this);
					
					// Blank locations are skipped silently.
					if (additionalCaseLocation.trim().length() > 0) {
						
						try {
							CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();
							
							stageName = iu.getFormattedString("ProcessingReportOperation.Stage.OpeningCase", additionalCaseLocation);
							LOGGER.info("Opening case " + additionalCaseLocation);
							
							// This must run before the case is opened. A true result means the
							// case had an incomplete processing queue, which is only reported as a
							// warning.
							if (NuixUtils.disablePreviousProcessingQueue(additionalCaseLocation)) {
								addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CaseContainsIncompleteProcessingQueue", additionalCaseLocation));
							}
							Case additionalCase = caseFactory.open(additionalCaseLocation);
							// A null or empty timeZoneId leaves the investigation time zone
							// unchanged.
							if (timeZoneId != null && timeZoneId.length() > 0)
								executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);
							
							cases.add(additionalCase);
							stageProcessedItems.incrementAndGet();

						} catch (Exception e) {
							LOGGER.error("Cannot open case", e);
							addWarning(e.getLocalizedMessage());
						}
					}
				}
				
				Set<Item> allItems = null;
				
				// key is stage name, value is the searched items
				Map<String, Set<Item>> processingStagesItems = new HashMap<String, Set<Item>>();
				// key is irregular view category name, value is the searched items
				Map<String, Set<Item>> irregularItems = new HashMap<String, Set<Item>>();
				
				caseNames = "";
				caseFolders = "";
				
				// run the search for the specified scope
				addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.ScopeQuery", this.scope));
				// The scope count is taken from the current case only and is used for the log
				// alone.
				long scopeCount = executionContext.nuixCase.count(this.scope);
				addExecutionLog(iu.getNumeralString("ProcessingReportOperation.Log.ScopeCount", scopeCount));
				
				// discover items from each case
				for (Case currentCase : cases) {
					if (caseNames.length() > 0) {
						caseNames += ", ";
					}
					caseNames += currentCase.getName();
					if (caseFolders.length() > 0) {
						caseFolders += ", ";
					}
					caseFolders += currentCase.getLocation();

					String prefix = "";
					// Log lines carry the case name only when more than one case is reported.
					if (cases.size() > 1) {
						prefix = "Case " + currentCase.getName() + " - ";
					}
					
					LOGGER.info("Discovering items from case " + currentCase.getLocation());
					// run all processing stage searches for this case
					for (Object[] processingStageDetails : processingStages) {
						if (stopRequested) {
							closeAdditionalCases();
							trackStopped();
							return;
						}
						
						String processingStageName = processingStageDetails[0].toString();
						String processingStageQuery = processingStageDetails[1].toString();
						try {
							
							// A query that cannot be evaluated ends the whole operation as
							// finished, with the exception recorded.
							processingStageQuery = executionContext.evalParameters(processingStageQuery, this);

						} catch (ParameterException e) {
							
							// failed to evaluate parameters - cancel entire operation
							LOGGER.error("Error evaluating processing stage query", e);
							exception = e;
							addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotEvaluateStageQuery", processingStageQuery));
							trackFinished();
							return;
						}
						
						// A blank stage name is skipped after evaluation, without a progress step,
						// and its row gets no search results.
						if (processingStageName.length() == 0) {
							addWarning(iu.getString("ProcessingReportOperation.Warning.SkippedProcessingStageDueToBlankName"));
							continue;
						}
						
						// A blank stage query is only logged; the search still runs.
						if (processingStageQuery.length() == 0) {
							LOGGER.warn("Processing stage " + processingStageName + " has blank query");
						}
						
						stageName = iu.getFormattedString("ProcessingReportOperation.Stage.SearchingFor", processingStageName);
						
						// Every stage query is combined with the scope query.
						String query = NuixUtils.addAndQuery(this.scope, processingStageQuery);
						LOGGER.info(stageName + ": " + query);
						
						try {
							Set<Item> items = currentCase.searchUnsorted(query);
							
							LOGGER.info("Count " + FormattingUtils.itemsCountToDisplay(items.size()));
							
							// A stage name seen again, in another case or repeated within one
							// case, has its results unioned with the earlier ones rather than
							// replacing them.
							Set<Item> existingItems = processingStagesItems.get(processingStageName);
							if (existingItems == null) {
								processingStagesItems.put(processingStageName, items);
							} else {
								LOGGER.info("Adding to existing " + existingItems.size() + " items in this category");
								Set<Item> mergedItems = executionContext.nuixUtilities.getItemUtility().union(existingItems, items);
								processingStagesItems.put(processingStageName, mergedItems);
							}
							addExecutionLog(iu.getNumeralFormattedString("ProcessingReportOperation.Log.PrefixProcessingStageName", items.size(), new Object[] { prefix, processingStageName }));
							
						} catch (IOException e) {
							// A failed search also ends the operation as finished, with the
							// exception recorded.
							LOGGER.error("Error running query " + query, e);
							exception = e;
							addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotRunQuery", processingStageQuery));
							trackFinished();
							return;
						}
						
						stageProcessedItems.incrementAndGet();
					}

					// determine if view requires any irregular searches
					boolean irregularSearchesRequired = false;
					// The irregular searches run only when some view puts an irregular field on
					// its vertical or horizontal axis. The answer is the same for every case.
					for (Object[] reportViewDetails : reportViews) {
						String reportViewName = reportViewDetails[0].toString();
						ReportView reportView = (ReportView)reportViewDetails[1];
						if (reportView.verticalFieldType == ReportViewFieldType.IRREGULAR || reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE) {
							irregularSearchesRequired = true;
							break;
						} else if (reportView.horizontalFieldType == ReportViewFieldType.IRREGULAR ||
								reportView.horizontalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE) {
							irregularSearchesRequired = true;
							break;
						}
					}
					
					if (irregularSearchesRequired) {
						// irregular searches are required
						
						for (String irregularCategory : irregularQueries.keySet()) {
							stageName = iu.getFormattedString("ProcessingReportOperation.Stage.SearchingFor", irregularCategory);
							String query = NuixUtils.addAndQuery(this.scope, irregularQueries.get(irregularCategory));
							LOGGER.info(stageName + ": " + query);
							
							try {
								Set<Item> items = currentCase.searchUnsorted(query);
								
								LOGGER.info("Count " + FormattingUtils.itemsCountToDisplay(items.size()));
								
								Set<Item> existingItems = irregularItems.get(irregularCategory);
								if (existingItems == null) {
									irregularItems.put(irregularCategory, items);
								} else {
									LOGGER.info("Adding to existing " + existingItems.size() + " items in this category");
									Set<Item> mergedItems = executionContext.nuixUtilities.getItemUtility().union(existingItems, items);
									irregularItems.put(irregularCategory, mergedItems);
								}
							} catch (IOException e) {
								LOGGER.error("Error running query " + query, e);
								exception = e;
								addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotRunQuery", query));
								trackFinished();
								return;
							}
							
							stageProcessedItems.incrementAndGet();
						}
					} else {
						// not needed by the views being generated - just increment the progress stage
						LOGGER.info("Skipping irregular queries");
						// Skipped queries still advance progress so the step count matches the
						// total above.
						stageProcessedItems.addAndGet(irregularQueries.size());
					}

					// merge on all items
					stageName = iu.getString("ProcessingReportOperation.Stage.MergingSearches");
					LOGGER.info(stageName);

					// merge on remaining allItems
					for (Object[] processingStageDetails : processingStages) {
						
						String processingStageName = processingStageDetails[0].toString().trim();
						Set<Item> processingStageItems = processingStagesItems.get(processingStageName);

						// stages skipped above have no search results
						if (processingStageItems == null) {
							stageProcessedItems.incrementAndGet();
							continue;
						}

						LOGGER.info("Processing stage " + processingStageName + " has " + processingStageItems.size() + " items");

						if (allItems == null) {
							// first query
							LOGGER.info("Setting as current allItems");
							// The first stage's result set is used as it is; later stages are
							// unioned into it.
							allItems = processingStagesItems.get(processingStageName);
						} else {
							LOGGER.info("Merging with " + allItems.size() + " current items");
							allItems = executionContext.nuixUtilities.getItemUtility().union(allItems, processingStageItems);
							LOGGER.info("Merge resulted in " + allItems.size() + " items");
						}
						
						stageProcessedItems.incrementAndGet();
					}
				}
				
				// allItems stays null when every stage was skipped. An empty set lets stats and
				// the report still run.
				if (allItems == null) {
					addWarning(iu.getString("ProcessingReportOperation.Warning.NoItemsWereFoundInScope"));
					allItems = new HashSet<Item>();
				}
				
				// Moves from the discovery stage (0) to the stats stage (1).
				stageId++;
				stageName = iu.getString("ProcessingReportOperation.Stage.ComputingStats");
				LOGGER.info("Computing stats on " + allItems.size() + " items");
				
				// Progress counts restart for each stage.
				stageProcessedItems.set(0);
				// Progress total for the stats stage, one step per eight items, rounded up. For
				// example, 20,000 items give 2,500 and 9 items give 2.
				stageTotalItems = (long)Math.ceil(allItems.size() / 8.0);
				
				// set up report stats objects, for either rows only or rows and columns
				reportsStats = new HashMap<String, ReportStats>();
				for (Object[] reportViewDetails : reportViews) {
					String reportViewName = reportViewDetails[0].toString();
					ReportView reportView = (ReportView)reportViewDetails[1];

					// Views with no horizontal field get row-only stats; all others get
					// row-and-column stats.
					if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
						reportsStats.put(reportViewName, new SingleDimensionReportStats());
					} else {
						reportsStats.put(reportViewName, new TwoDimensionReportStats());
					}
				}
				
				boolean reportComputeTextSize = false;
				boolean reportComputeAuditedSize = false;
				boolean reportComputeAttachmentSize = false;
				boolean reportComputeFileSize = false;
				// Size flags are combined only over stages that at least one view uses. A view
				// whose processingStage is null uses every stage. A stage with a null size method
				// sets no flag.
				for (Object[] processingStageDetails : processingStages) {
					String processingStageName = processingStageDetails[0].toString();
					boolean processingStageUsed = false;
					for (Object[] reportViewDetails : reportViews) {
						String reportViewName = reportViewDetails[0].toString();
						ReportView reportView = (ReportView)reportViewDetails[1];
						if (reportView.processingStage == null || reportView.processingStage.equals(processingStageName)) {
							processingStageUsed = true;
							break;
						}
					}
					
					if (!processingStageUsed) {
						// processing stage is not used, no need to compute sizes on items from the stage
						LOGGER.info("Processing stage " + processingStageName + " defined but not used in any processing report view");
						continue;
					}
					
					String processingStageQuery = processingStageDetails[1].toString();
					SizeMethod sizeMethod = (SizeMethod)processingStageDetails[2];
							
					if (sizeMethod != null) {
						switch (sizeMethod) {
						case FILE_SISE:
							reportComputeFileSize = true;
							break;
						case AUDITED_SIZE:
							reportComputeAuditedSize = true;
							break;
						case AUDITED_TEXT_SIZE:
							reportComputeAuditedSize = true;
							reportComputeTextSize = true;
							break;
						case AUDITED_ATTACHMENTS_2X:
							reportComputeAuditedSize = true;
							reportComputeAttachmentSize = true;
							break;
						case AUDITED_ATTACHMENTS_2X_TEXT_SIZE:
							reportComputeAuditedSize = true;
							reportComputeTextSize = true;
							reportComputeAttachmentSize = true;
							break;							
						case TEXT_SIZE:
							reportComputeTextSize = true;
							break;
						default:
							// An unknown size method aborts the run. The outer catch turns this
							// into the ERROR state.
							throw new Exception(iu.getFormattedString("ProcessingReportOperation.Exception.UnsupportedSizeMethod", sizeMethod));
						}
					}
				}
				// Final copies so the flags can be captured by the parallel chunk lambda.
				final boolean computeTextSize = reportComputeTextSize;
				final boolean computeAuditedSize = reportComputeAuditedSize;
				final boolean computeAttachmentSize = reportComputeAttachmentSize;
				final boolean computeFileSize = reportComputeFileSize;
				LOGGER.info("Compute text size required: " + computeTextSize);
				LOGGER.info("Compute audited size required: " + computeAuditedSize);
				LOGGER.info("Compute file size required: " + computeFileSize);
				
				// convert the date split properties from strings to integers
				for (Object[] reportViewDetails : reportViews) {
					String reportViewName = reportViewDetails[0].toString();
					ReportView reportView = (ReportView)reportViewDetails[1];

					// horizontal field date
					if (reportView.horizontalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR || reportView.horizontalFieldType == ReportViewFieldType.ITEM_YEAR) {
						
						// The parsed date maps are stored on the ReportView objects themselves and
						// rebuilt on every run.
						reportView.horizontalFieldDateProperties = new HashMap<>();
						// Year fields hold plain integers, e.g. "Start"="2015". A missing or
						// non-numeric value throws NumberFormatException, which ends the run in
						// the ERROR state.
						reportView.horizontalFieldDateProperties.put(DateUnits.START_YEAR, Integer.parseInt(reportView.horizontalFieldProperties.get("Start")));
						reportView.horizontalFieldDateProperties.put(DateUnits.END_YEAR, Integer.parseInt(reportView.horizontalFieldProperties.get("End")));
						
						String excludeEdgeDates = reportView.horizontalFieldProperties.get("Exclude");
						// Edge-date exclusion is stored alongside the bounds under
						// DateUnits.EXCLUDE.
						reportView.horizontalFieldDateProperties.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
						
					} else if (reportView.horizontalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportView.horizontalFieldType == ReportViewFieldType.ITEM_YEAR_MONTH) {
						
						// Year-month fields use "year-month", e.g. "2015-03" gives START_YEAR 2015
						// and START_MONTH 3. A value without "-" throws
						// ArrayIndexOutOfBoundsException.
						String[] startSplits = reportView.horizontalFieldProperties.get("Start").split("-");
						String[] endSplits = reportView.horizontalFieldProperties.get("End").split("-");
						reportView.horizontalFieldDateProperties = new HashMap<>();
						reportView.horizontalFieldDateProperties.put(DateUnits.START_YEAR, Integer.parseInt(startSplits[0]));
				        reportView.horizontalFieldDateProperties.put(DateUnits.START_MONTH, Integer.parseInt(startSplits[1]));
				        reportView.horizontalFieldDateProperties.put(DateUnits.END_YEAR, Integer.parseInt(endSplits[0]));
				        reportView.horizontalFieldDateProperties.put(DateUnits.END_MONTH, Integer.parseInt(endSplits[1]));
				        
				        String excludeEdgeDates = reportView.horizontalFieldProperties.get("Exclude");
						reportView.horizontalFieldDateProperties.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
					}
					
					// vertical field date
					if (reportView.verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR || reportView.verticalFieldType == ReportViewFieldType.ITEM_YEAR) {
						
						reportView.verticalFieldDateProperties = new HashMap<>();
						reportView.verticalFieldDateProperties.put(DateUnits.START_YEAR, Integer.parseInt(reportView.verticalFieldProperties.get("Start")));
						reportView.verticalFieldDateProperties.put(DateUnits.END_YEAR, Integer.parseInt(reportView.verticalFieldProperties.get("End")));
						
						String excludeEdgeDates = reportView.verticalFieldProperties.get("Exclude");
						reportView.verticalFieldDateProperties.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
						
					} else if (reportView.verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH || reportView.verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportView.verticalFieldType == ReportViewFieldType.ITEM_YEAR_MONTH) {
						
						String[] startSplits = reportView.verticalFieldProperties.get("Start").split("-");
						String[] endSplits = reportView.verticalFieldProperties.get("End").split("-");
						reportView.verticalFieldDateProperties = new HashMap<>();
						reportView.verticalFieldDateProperties.put(DateUnits.START_YEAR, Integer.parseInt(startSplits[0]));
				        reportView.verticalFieldDateProperties.put(DateUnits.START_MONTH, Integer.parseInt(startSplits[1]));
				        reportView.verticalFieldDateProperties.put(DateUnits.END_YEAR, Integer.parseInt(endSplits[0]));
				        reportView.verticalFieldDateProperties.put(DateUnits.END_MONTH, Integer.parseInt(endSplits[1]));
				        
				        String excludeEdgeDates = reportView.verticalFieldProperties.get("Exclude");
						reportView.verticalFieldDateProperties.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
					}

					// vertical field 2 date
					if (reportView.verticalFieldType2 == ReportViewFieldType.TOP_LEVEL_YEAR || reportView.verticalFieldType2 == ReportViewFieldType.ITEM_YEAR) {
						
						reportView.verticalFieldDateProperties2 = new HashMap<>();
						reportView.verticalFieldDateProperties2.put(DateUnits.START_YEAR, Integer.parseInt(reportView.verticalFieldProperties2.get("Start")));
						reportView.verticalFieldDateProperties2.put(DateUnits.END_YEAR, Integer.parseInt(reportView.verticalFieldProperties2.get("End")));
						
						String excludeEdgeDates = reportView.verticalFieldProperties2.get("Exclude");
						reportView.verticalFieldDateProperties2.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
						
					} else if (reportView.verticalFieldType2 == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH || reportView.verticalFieldType2 == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportView.verticalFieldType2 == ReportViewFieldType.ITEM_YEAR_MONTH) {
						
						String[] startSplits = reportView.verticalFieldProperties2.get("Start").split("-");
						String[] endSplits = reportView.verticalFieldProperties2.get("End").split("-");
						reportView.verticalFieldDateProperties2 = new HashMap<>();
						reportView.verticalFieldDateProperties2.put(DateUnits.START_YEAR, Integer.parseInt(startSplits[0]));
				        reportView.verticalFieldDateProperties2.put(DateUnits.START_MONTH, Integer.parseInt(startSplits[1]));
				        reportView.verticalFieldDateProperties2.put(DateUnits.END_YEAR, Integer.parseInt(endSplits[0]));
				        reportView.verticalFieldDateProperties2.put(DateUnits.END_MONTH, Integer.parseInt(endSplits[1]));
				        
				        String excludeEdgeDates = reportView.verticalFieldProperties2.get("Exclude");
						reportView.verticalFieldDateProperties2.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
					}
				}
				
				// Production set names are taken from the current case only.
				productionSetGuidToName = new HashMap<String, String>();
				for (ProductionSet productionSet : executionContext.nuixCase.getProductionSets()) {
					productionSetGuidToName.put(productionSet.getGuid(), productionSet.getName());
				}
				
				int count = 0;
				// compute the report stats in parallel, in chunks of 1000 items
				Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(allItems, 1000);
				try {
					Parallel.forEachPartitioned(partitioner,
							chunkIterator -> _lambda$startTriggered$0(computeAuditedSize, computeAttachmentSize,
									computeTextSize, computeFileSize, processingStagesItems, irregularItems,
									chunkIterator));
				} catch (WorkflowExecutionStopRequested e) {
					closeAdditionalCases();
					trackStopped();
					return;
				}
				
				// Catches a stop requested while the parallel stats were finishing without an
				// exception being raised.
				if (stopRequested) {
					closeAdditionalCases();
					trackStopped();
					return;
				}
				
				// stageId is 1 during stats, so adding 8 makes it 9. The final += 1 brings it to
				// 10, matching stageCount. The stats stage therefore spans 8 of the 10 stage
				// units.
				stageId += 8;
				stageName = iu.getString("ProcessingReportOperation.Stage.BuildingReport");
				stageProcessedItems.set(0);
				// number of processing stage plus one, for total
				stageTotalItems = processingStages.size() + 1;
				
				// A failure to write the report is only a warning. Cases are still closed and the
				// run still finishes.
				try {
					writeReport();
				} catch (Exception e) {
					LOGGER.error("Error writing report", e);
					addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotWriteReport", ExceptionUtils.getExceptionPrintableMessage(e)));
				}
				
				stageId += 1;
				closeAdditionalCases();
				
				// Releases the per-run text size entries once the report is written.
				largeTextFilesSize.clear();
				
				addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.SearchedFor", processingStages.size()));
				addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.ReportLocation", reportLocation));
				trackFinished();
				
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
				addWarning(e.getLocalizedMessage());
				closeAdditionalCases();
				return;
			}
		});
		startTriggerThread.setName("Examplesoft - Operation " + getName());
		startTriggerThread.start();
	}

}
