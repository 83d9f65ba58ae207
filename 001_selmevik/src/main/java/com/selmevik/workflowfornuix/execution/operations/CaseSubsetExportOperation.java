/*
 * Exports the items matching a scope query, optionally with their families, as a new case subset
 * in an export folder. `startTriggered` resolves parameters and creates the folder, then a worker
 * thread searches the case, builds a nested options map and calls the case-subset exporter. An
 * item-event callback updates `failedCount`, `stageName` and `stageCount`, which the progress
 * methods read. After export the folder path is published as the `{last_export_folder}` built-in
 * parameter. Pause, resume and stop have no effect here.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.workflowfornuix.execution.options.casesubsetexport.AnalysisLanguage;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.nuix.Version;
import com.selmevik.workflowfornuix.utilization.OperationType;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.MultipleItemExporter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class CaseSubsetExportOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(CaseSubsetExportOperation.class);

	/**
	 * Resolved through `evalParameters` at start, then replaced by its canonical path.
	 */
	public String exportFolder = "{case_folder}/Export/Case Subset";
	public String scope = "flag:audited";

	public int evidenceStoreCount = 1;

	public Boolean includeFamilies = false;
	public Boolean copyTags = true;
	public Boolean copyComments = true;
	public Boolean copyCustodians = true;
	public Boolean copyItemSets = true;
	public Boolean copyClassifiers = true;
	public Boolean copyMarkupSets = true;
	public Boolean copyProductionSets = true;
	public Boolean copyClusters = true;
	public Boolean copyCustomMetadata = true;
	public Boolean copyGraphDatabase = true;
	public Boolean exportBinary = false;

	/**
	 * Byte limit for exported binaries (default 250,000,000). It is passed to the exporter and
	 * displayed only when `exportBinary` is set.
	 */
	public long maximumBinarySize = 250000000;

	public AnalysisLanguage analysisLanguage = AnalysisLanguage.EN;
	public Boolean stopWords = false;
	public Boolean stemming = false;
	public Boolean enableExactQueries = true;

	public String name = "{case_name} Subset";
	public String description = "";
	public String investigator = System.getProperty("user.name");

	public boolean getDisplayMaximumBinarySize() {
		return exportBinary;
	}

	transient Map<String, Integer> stageNameToId;
	private transient String stageName;
	/**
	 * `stageCount` comes from the latest exporter event. `stageTotal` is the effective item count
	 * used as the progress denominator.
	 */
	private transient long stageCount;
	private transient long stageTotal;

	/**
	 * Recreated on each start, so failures from earlier runs are not carried over.
	 */
	private transient AtomicLong failedCount;
	private transient long itemsInOriginalScope;

	@Override
	public void startTriggered() throws Exception {
		scope = executionContext.evalParameters(scope, this);
		exportFolder = executionContext.evalParameters(exportFolder, this);

		name = executionContext.evalParameters(name, this);
		description = executionContext.evalParameters(description, this);
		investigator = executionContext.evalParameters(investigator, this);

		failedCount = new AtomicLong(0);

		// The folder is created before the thread starts so `getCanonicalPath` can resolve it. The
		// canonical path is what gets logged, exported to and published.
		File exportFolderFile = new File(exportFolder);
		if (!exportFolderFile.exists()) {
			exportFolderFile.mkdirs();
		}

		exportFolder = exportFolderFile.getCanonicalPath();
		LOGGER.info("Canonical export folder: " + exportFolder);

		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();
				MultipleItemExporter exporter = executionContext.nuixUtilities.getCaseSubsetExporter();

				addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.ScopeQuery", scope));
				String scopeQuery = scope;

				LOGGER.info("Searching for " + scopeQuery);
				Set<Item> items = executionContext.nuixCase.searchUnsorted(scopeQuery);
				itemsInOriginalScope = items.size();

				addExecutionLog(iu.getNumeralString("CaseSubsetExportOperation.Log.ScopeCount", itemsInOriginalScope));

				if (items.size() > 0) {
					// Runs for each exporter item event. Only the latest stage and count are kept,
					// and any event carrying a failure adds one to `failedCount`.
					exporter.whenItemEventOccurs(itemEventInfo -> {
						if (itemEventInfo.getFailure() != null) {
							failedCount.incrementAndGet();
						}
						stageName = itemEventInfo.getStage();
						stageCount = itemEventInfo.getStageCount();
					});

					// Flat exporter options. Case metadata and processing settings are nested as
					// maps under their own keys below.
					Map<String, Object> options = new HashMap<>();
					options.put("evidenceStoreCount", evidenceStoreCount);
					options.put("includeFamilies", includeFamilies);
					options.put("copyTags", copyTags);
					options.put("copyComments", copyComments);
					options.put("copyCustodians", copyCustodians);
					options.put("copyItemSets", copyItemSets);
					options.put("copyClassifiers", copyClassifiers);
					options.put("copyMarkupSets", copyMarkupSets);
					options.put("copyProductionSets", copyProductionSets);
					options.put("copyClusters", copyClusters);
					options.put("copyCustomMetadata", copyCustomMetadata);
					options.put("copyGraphDatabase", copyGraphDatabase);
					options.put("exportBinary", exportBinary);
					options.put("maximumBinarySize", maximumBinarySize);

					Map<String, Object> caseMetadata = new HashMap<>();
					caseMetadata.put("name", name);
					caseMetadata.put("description", description);
					caseMetadata.put("investigator", investigator);
					options.put("caseMetadata", caseMetadata);

					Map<String, Object> processingSettings = new HashMap<>();
					// `toNuixString` turns the enum into the string form placed in the settings
					// map.
					processingSettings.put("analysisLanguage", analysisLanguage.toNuixString());
					processingSettings.put("stopWords", stopWords);
					processingSettings.put("stemming", stemming);
					processingSettings.put("enableExactQueries", enableExactQueries);
					options.put("processingSettings", processingSettings);

					addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.CaseName", name));
					addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.ExportFolder", exportFolder));
					addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.Investigator", investigator));
					addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.Description", description));

					addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.Indexes", evidenceStoreCount));

					Set<Item> effectiveItems;
					// When families are included, `stageTotal` is taken from the expanded set, so
					// the progress denominator counts family members too.
					if (includeFamilies) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.IncludeFamilyMembers"));
						LOGGER.info("Finding families of " + items.size() + " items");
						effectiveItems = executionContext.nuixUtilities.getItemUtility().findFamilies(items);
					} else {
						effectiveItems = items;
					}

					stageTotal = effectiveItems.size();

					if (exportBinary) {
						addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.ExportBinaryMaxSize", FormattingUtils.sizeToDisplaySize(maximumBinarySize)));
					}
					addExecutionLog(iu.getFormattedString("CaseSubsetExportOperation.Log.AnalysisLanguage", analysisLanguage));
					if (stopWords) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.UseStopWords"));
					}
					if (stemming) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.UseStemming"));
					}
					if (enableExactQueries) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.EnableExactQueries"));
					}

					if (copyTags) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyTags"));
					}
					if (copyComments) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyComments"));
					}
					if (copyCustodians) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyCustodians"));
					}
					if (copyItemSets) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyItemSets"));
					}
					if (copyClassifiers) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyAutomaticClassifications"));
					}
					if (copyProductionSets) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyProductionSets"));
					}
					if (copyGraphDatabase) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyGraphDatabase"));
					}
					if (copyClusters) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyClusters"));
					}
					if (copyCustomMetadata) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyCustomMetadata"));
					}
					if (copyMarkupSets) {
						addExecutionLog(iu.getString("CaseSubsetExportOperation.Log.CopyMarkupSets"));
					}

					LOGGER.info("Exporting case subset with " + effectiveItems.size() + " items");
					exporter.exportItems(items, exportFolder, options);

					// Published only after `exportItems` returns, so later parameter evaluation
					// can resolve `{last_export_folder}`.
					executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}", exportFolder));

					if (failedCount.longValue() != 0) {
						addWarning(iu.getNumeralString("CaseSubsetExportOperation.Warning.EncounteredErrors", failedCount.longValue()));
					}

					// Logs the last event's `stageCount` as the effective item count.
					addExecutionLog(iu.getNumeralString("CaseSubsetExportOperation.Log.EffectiveCount", stageCount));
				} else {
					// An empty scope only produces a warning, and the operation still reaches
					// `trackFinished`.
					addWarning(iu.getString("CaseSubsetExportOperation.Warning.NoItemsMatchedSearchQuery"));
					LOGGER.warn("No items matched search query");
				}

				trackFinished();
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception", e);

				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});

		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	public void resumeTriggered() {
	}

	@Override
	public void pauseTriggered() {
	}

	/**
	 * Empty: `stopRequested` is never set, so a running export is not interrupted.
	 */
	@Override
	protected void stopTriggered() {
	}

	@Override
	public void updateState() {
	}

	/**
	 * Worked example: 250 processed of a 1000-item total gives 0.25. Before `stageTotal` is set
	 * the value stays 0, which is raised to 0.0001 once started.
	 */
	@Override
	protected double getPercentageComplete() {
		double stagePercentageComplete = 0.0;
		if (stageTotal > 0) {
			stagePercentageComplete = (double)stageCount / stageTotal;
		}
		double percentageComplete = stagePercentageComplete;
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}

		return percentageComplete;
	}

	/**
	 * The " / " separator follows the percentage whenever one was formatted. "Initializing" is
	 * shown until the first event reports a count.
	 */
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete = -1;

		percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100.0);
		}

		if (result.length() > 0) {
			result += " / ";
		}

		if (stageCount == 0) {
			String exportStage = iu.getString("CaseSubsetExportOperation.Progress.Initializing");
			result += exportStage;				
		} else {
			String exportStage = iu.getString("CaseSubsetExportOperation.Progress.Exporting");
			result += exportStage;
			result += iu.getNumeralString("CaseSubsetExportOperation.Progress.ItemsProcessed", stageCount);		
		}

		return result;
	}

	@Override
	public String getName() {
		return iu.getString("CaseSubsetExportOperation.Property.Name");
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void normalize() {
	}

	/**
	 * The version check applies only to interactive or unattended runs with binary export. It
	 * returns a message when the running version is lower than the required one.
	 */
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();

		if ((activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) &&
			exportBinary) {
			Version requiredNuixVersion = new Version("7.6.0");
			if (executionContext.nuixVersion.compareTo(requiredNuixVersion) < 0) {
				prerequisites.add(iu.getFormattedString("CaseSubsetExportOperation.Prerequisites.RequiredVersion", requiredNuixVersion.toString(), executionContext.nuixVersion.toString()));
			}
		}

		return prerequisites;
	}

	/**
	 * Marks this operation's utilization record as `OTHER_EXPORT`.
	 */
	@Override
	public com.selmevik.workflowfornuix.utilization.Operation getOperationUtilization(String sessionId) {
		var utilization = super.getOperationUtilization(sessionId);
		utilization.setOperationType(OperationType.OTHER_EXPORT);

		return utilization;
	}
}
