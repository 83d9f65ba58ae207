/*
 * Runs a list of keyword searches against a Nuix case, tags the hits and can also collect
 * descendants, families, top-level items and hits unique to one keyword, then optionally writes an
 * Excel or PDF report. startTriggered evaluates the scope on the caller's thread and then does all
 * the work on a background thread in a fixed order. That order is: remove or rename earlier tags,
 * load keywords, search and tag each keyword, compute exclusive hits and totals, then writeReport.
 * The per-search loop fills the shared results map and the three concurrent trackers, which the
 * exclusive-hits pass and the report read afterwards. Progress is exposed through stageId,
 * stageCount and stageName, and a stop request is only honoured between searches or between report
 * rows.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.aspose.cells.Cell;
import com.aspose.cells.CellsException;
import com.aspose.cells.FindOptions;
import com.aspose.cells.License;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.nuix.ItemsUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.options.report.TemplateWorksheetName;
import com.selmevik.workflowfornuix.execution.options.searchandtag.RemoveTagsMethod;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import nuix.BulkAnnotater;
import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SearchAndTagOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(SearchAndTagOperation.class);

	/**
	 * Used as the initial reportLocation, and again in writeReport whenever reportLocation is null
	 * or blank; its placeholders are resolved by evalParameters just before saving.
	 */
	private final transient String defaultReportLocation = "{case_folder}/Reports/{case_name} - Search Report {date_time}.xlsx";
	
	/**
	 * Sentinel value stored in the exclusive-hit trackers in place of a keyword once an item has
	 * been hit by two or more different keywords; such items are then left out of every keyword's
	 * exclusive set.
	 */
	private final transient String MULTIPLE_KEYWORDS = "__SELMEVIK_MULT__";
	
	/**
	 * Base query that every keyword search is ANDed with, and the item set that descendants,
	 * families and top-level items are intersected with. It is parameter-evaluated and trimmed
	 * before use.
	 */
	public String scope;
	
	/**
	 * Each flag turns on an extra pass per keyword: families also drives top-level items,
	 * exclusive hits needs the trackers, size and totals add audited-size sums, and the tag flags
	 * control tag creation and cleanup.
	 */
	public boolean identifyFamilies;
	public boolean identifyDescendants;
	public boolean identifyExclusiveHits;
	public boolean computeSize;
	public boolean computeTotals;
	public boolean assignTags;
	public boolean alwaysCreateTags;
	public boolean removePreviousTags;

	/**
	 * How tags under the prefix from earlier runs are cleared; a null value is replaced by RENAME
	 * when the run starts.
	 */
	@ExcludeFromPrintableOptions
	public RemoveTagsMethod removePreviousMethod;

	/**
	 * List of searches to perform and tag accordingly.
	 * - object[0]: tags to create / search name
	 * - object[1]: query to search
	 */
	public List<Object[]> searches;
	
	/**
	 * Root of every tag path written by this operation; it is parameter-evaluated, trimmed, and
	 * one trailing "|" is removed before use.
	 */
	public String tagPrefix;

	/**
	 * When true, an extra stage runs writeReport after all searches. reportLocation may hold
	 * parameters and is overwritten with the absolute path actually saved to.
	 */
	public boolean writeReport;
	public String reportLocation;
	public String customReportTemplatePath;
	
	/**
	 * Path of the keywords file, may contain parameters
	 */
	public String keywordsFileName;
	/**
	 * When true, searches is replaced at run time by the rows of the file named in
	 * keywordsFileName.
	 */
	public boolean useKeywordsFile;
	
	/**
	 * When false, the scope gains a "has-exclusion:0" clause so excluded items are not searched.
	 */
	@ExcludeFromPrintableOptions
	public boolean searchExcludedItems;
		
	/**
	 * The six location flags are used only when defaultNuixSearchLocations is false; each selected
	 * flag wraps the keyword query in its own field clause.
	 */
	@ExcludeFromPrintableOptions
	public boolean searchContent;
	@ExcludeFromPrintableOptions
	public boolean searchProperties;
	@ExcludeFromPrintableOptions
	public boolean searchNames;
	@ExcludeFromPrintableOptions
	public boolean searchPathNames;
	@ExcludeFromPrintableOptions
	public boolean searchEvidenceMetadata;
	@ExcludeFromPrintableOptions
	public boolean searchCustomMetadata;

	/**
	 * Boxed so that normalize can tell an unset value (null) apart from false; when true, keyword
	 * queries run unchanged instead of being split by field.
	 */
	public Boolean defaultNuixSearchLocations;

	/**
	 * Progress counters read by getPercentageComplete. stageCount is fixed before the searches
	 * start, and stageId is advanced as each stage finishes.
	 */
	private transient int stageCount;
	private transient int stageId;
	private transient String stageName;

	/**
	 * Returns true only when keywords come from the inline searches list rather than from a file.
	 */
	public boolean getDisplaySearches() {
		return !useKeywordsFile;
	}
	
	public boolean getDisplayKeywordsFileName() {
		return useKeywordsFile;
	}

	/**
	 * All six location getters return the same boxed flag, so they are all true or all false
	 * together.
	 */
	public boolean getDisplaySearchContent() {
		return defaultNuixSearchLocations;
	}

	public boolean getDisplaySearchProperties() {
		return defaultNuixSearchLocations;
	}

	public boolean getDisplaySearchNames() {
		return defaultNuixSearchLocations;
	}

	public boolean getDisplaySearchPathNames() {
		return defaultNuixSearchLocations;
	}

	public boolean getDisplaySearchEvidenceMetadata() {
		return defaultNuixSearchLocations;
	}

	public boolean getDisplaySearchCustomMetadata() {
		return defaultNuixSearchLocations;
	}

	/*
	 * Transient runtime state
	 */
	private transient volatile boolean stopTriggered = false;
	
	/**
	 * The tag prefix after evaluation and trimming, shared by the cleanup step, every tag name
	 * built in the search loop and the exclusive-hits pass.
	 */
	private transient String effectiveTagPrefix;
	
	/**
	 * Per-keyword statistics, keyed by a zero-padded search index plus the tag name, so that
	 * iteration order follows the order of the searches list.
	 */
	private transient SortedMap<String, SearchAndTagReportItemStats> results;
	
	/**
	 * Union-based totals across all keywords, filled only when computeTotals is set and read by
	 * writeReport for the totals row.
	 */
	private transient SearchAndTagReportItemStats totals;

	/**
	 * Number of items in the evaluated scope; when it is 0, every keyword query is skipped and
	 * yields an empty hit set.
	 */
	private transient long countItemsToProcess;

	/**
	 * Map each item to the first keyword that reached it, or to MULTIPLE_KEYWORDS once a second,
	 * different keyword reaches it. There is one tracker each for hits, top-level items and
	 * families.
	 */
	private transient ConcurrentHashMap<Item, String> uniqueHitsTracker;
	private transient ConcurrentHashMap<Item, String> uniqueTopLevelTracker;
	private transient ConcurrentHashMap<Item, String> uniqueFamilyTracker;
	
	
	/**
	 * Defaults: all six search locations, excluded items included, scope "flag:audited", tags
	 * assigned under "Searches" and always created, earlier tags renamed if removal is enabled, no
	 * report, and two sample keyword rows.
	 */
	public SearchAndTagOperation() {
		this.searchExcludedItems = true;
		
		this.searchContent = true;
		this.searchProperties = true;
		this.searchNames = true;
		this.searchPathNames = true;
		this.searchEvidenceMetadata = true;
		this.searchCustomMetadata = true;

		this.scope = "flag:audited";
		
		this.identifyFamilies = false;
		this.identifyDescendants = false;
		this.identifyExclusiveHits = false;
		
		this.computeSize = false;
		this.computeTotals = false;
		
		this.assignTags = true;
		this.alwaysCreateTags = true;
		this.removePreviousTags = false;
		this.tagPrefix = "Searches";

		this.searches = new ArrayList<Object[]>();
		this.searches.add(new String[] { "KW 01", "Plan*" });
		this.searches.add(new String[] { "KW 02", "Non-Conform*" });

		this.useKeywordsFile = false;
		this.keywordsFileName = null;

		this.removePreviousMethod = RemoveTagsMethod.RENAME;
		
		this.writeReport = false;
		this.reportLocation = this.defaultReportLocation;
		this.customReportTemplatePath = "";
	}
	
	/**
	 * Replaces the whole searches list with the rows loaded from a two-column TSV file; column 0
	 * becomes the tag name and column 1 the query.
	 */
	public void loadListFromFile(File f) throws IOException {
		this.searches = FileUtils.loadTwoColumnTsv(f);
	}

	/**
	 * Evaluates the scope and template path synchronously, so a ParameterException surfaces to the
	 * caller before any thread starts. All the remaining work runs on startTriggerThread.
	 */
	@Override
	public void startTriggered() throws Exception {		
		this.scope = this.executionContext.evalParameters(this.scope, this);
		
		this.customReportTemplatePath = this.executionContext.evalParameters(this.customReportTemplatePath, this);
		
		// Restrict scope to items without exclusions if required
		if (!this.searchExcludedItems) {
			this.scope = NuixUtils.addAndQuery(this.scope, "has-exclusion:0");
			LOGGER.info("Excluded items were not selected, built search scope to:\t"+this.scope);
		} else {
			this.addExecutionLog(iu.getString("SearchAndTagOperation.Log.SearchExcludedItems"));
		}
		
		// Any exception that escapes the body is stored in exception and switches executionState
		// to ERROR; trackFinished is reached only when every step completes.
		this.startTriggerThread = new Thread(() -> {
			try {
				this.uniqueHitsTracker = new ConcurrentHashMap<Item, String>();
				this.uniqueTopLevelTracker = new ConcurrentHashMap<Item, String>();
				this.uniqueFamilyTracker = new ConcurrentHashMap<Item, String>();
				
				// Item unions across all keywords, used only for the totals row; sets make an item
				// hit by several keywords count once.
				Set<Item> allItemsWithHits = new HashSet<Item>();
				Set<Item> allFamiliesWithHits = new HashSet<Item>();
				Set<Item> allTopLevelHits = new HashSet<Item>();
				
				Set<Item> allDescendantsWithHits = new HashSet<Item>();
				
				Set<Item> allExclusiveItemsWithHits = new HashSet<Item>();
				Set<Item> allExclusiveFamiliesWithHits = new HashSet<Item>();
				Set<Item> allExclusiveTopLevelHits = new HashSet<Item>();

				this.results = new TreeMap<String, SearchAndTagReportItemStats>();

				this.executionContext.closeAllTabs();

				// tag prefix
				this.effectiveTagPrefix = this.executionContext.evalParameters(this.tagPrefix, this);
				// Example: a prefix of " Searches| " becomes "Searches", so that tag names built
				// as prefix + "|" + ... never contain a double separator.
				this.effectiveTagPrefix = this.effectiveTagPrefix.trim();
				// remove any trailing separators from tag prefixes
				if (this.effectiveTagPrefix.endsWith("|")) {
					this.effectiveTagPrefix = this.effectiveTagPrefix.substring(0, this.effectiveTagPrefix.length() - 1);
				}

				BulkAnnotater bulkAnnotater = this.executionContext.nuixUtilities.getBulkAnnotater();
				// An empty prefix is allowed: tag names then start directly with "Hits|",
				// "Families|" and so on.
				if (this.effectiveTagPrefix.length() > 0) {
					this.addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.TagPrefix", this.effectiveTagPrefix));
				}
				
				// Cleanup tag prefix if required
				if (this.assignTags) {
					// Cleanup only runs when tagging is on. With an empty prefix it only warns, so
					// no existing case tags are touched.
					if (this.removePreviousTags) {
						this.stageName = iu.getString("SearchAndTagOperation.Stage.RemovingPreviousTags");
						if(removePreviousMethod == null) {
							removePreviousMethod = RemoveTagsMethod.RENAME;
						}
						this.addExecutionLog(this.removePreviousMethod.toString());
						if (this.effectiveTagPrefix.length() > 0) {
							// UNTAG and UNTAG_AND_DELETE both strip matching tags from the items
							// first; only UNTAG_AND_DELETE also deletes the tag definitions
							// afterwards.
							if (this.removePreviousMethod == RemoveTagsMethod.UNTAG_AND_DELETE || this.removePreviousMethod == RemoveTagsMethod.UNTAG) {
								Set<String> caseTags = this.executionContext.nuixCase.getAllTags();
								Set<String> tagsToDelete = new HashSet<String>();
								LOGGER.info("Removing previous tags");
								for (String caseTag : caseTags) {
									LOGGER.info("Checking tag "+caseTag+" vs prefix "+this.effectiveTagPrefix);

									// Matches the prefix tag itself and any tag below it. With
									// prefix "Searches", "Searches|Hits|KW 01" matches but
									// "SearchesOld" does not.
									if (caseTag.equals(this.effectiveTagPrefix) || caseTag.startsWith(this.effectiveTagPrefix + "|")) {
										LOGGER.info("Removing tag: "+caseTag);
										this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.UntaggingItems", caseTag);
										// Inner double quotes are backslash-escaped so that a tag
										// name containing quotes still forms a single quoted tag
										// term.
										String tagQuery = "tag:\""+caseTag.replace("\"", "\\\"")+"\"";
										LOGGER.info("- Searching for "+tagQuery);
										Set<Item> taggedItems = this.executionContext.nuixCase.searchUnsorted(tagQuery);
										LOGGER.info("- Untagging "+taggedItems.size()+ " items");
										bulkAnnotater.removeTag(caseTag, taggedItems);
										tagsToDelete.add(caseTag);
									}
								}
								// Deletion runs after the loop over getAllTags finishes, using the
								// collected names, rather than while that loop is still iterating.
								if (removePreviousMethod == RemoveTagsMethod.UNTAG_AND_DELETE) {
									for (String caseTag : tagsToDelete) {
										LOGGER.info("Delete tag " + caseTag);
										this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.DeletingTag", caseTag);
										this.executionContext.nuixCase.deleteTag(caseTag);
									}
								}
							} else if (this.removePreviousMethod == RemoveTagsMethod.RENAME) {
								// RENAME moves the prefix tag under a fixed archive path suffixed
								// with the prefix and the evaluated {date_time}, so repeated runs
								// produce distinct archive names.
								String renameTag = "Selmevik|SearchAndTagOld|" + this.effectiveTagPrefix + "_"
										+ this.executionContext.evalParameters("{date_time}", this);
								LOGGER.info("Removing previous tags " + this.effectiveTagPrefix + " to " + renameTag);
								try {
									this.executionContext.nuixCase.renameTag(this.effectiveTagPrefix, renameTag);
								} catch (Exception e) {
									LOGGER.error("Cannot remove previous tags.", e);
									// A rename failure is only a warning and the run continues;
									// the cause's message is preferred when there is one.
									if (e.getCause() != null) {
										this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.CannotRemovePreviousTags", e.getCause().getLocalizedMessage()));
									} else {
										this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.CannotRemovePreviousTags", e.getLocalizedMessage()));
									}
								}
							}
						} else {
							this.addWarning(iu.getString("SearchAndTagOperation.Warning.RemoveTagsNoPrefixProvided"));
						}
					}
				}
				
				// Load searches from file if required
				if (this.useKeywordsFile) {
					// A null file name becomes an empty string before evaluation; getPrerequisites
					// reports a blank name separately before the run.
					if (keywordsFileName == null) {
						keywordsFileName = "";
					}
					keywordsFileName = this.executionContext.evalParameters(keywordsFileName, this);
					this.loadListFromFile(new File(keywordsFileName));
					this.addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.KeywordsFile", keywordsFileName));
				}
				
				// Calculate total number of stages
				// stage for each search, stage to display results, 
				this.stageCount = searches.size() + 1;
				if (this.assignTags) {
					// 1 stage per search for tagging
					this.stageCount += searches.size();
				}
				if (this.identifyExclusiveHits) {
					this.stageCount += searches.size();
				}
				if (this.writeReport) {
					this.stageCount++;
				}
				this.stageId = 0;
				
				boolean detectedSearchErrors = false;
				String keywordErrorMessages = "";

				this.addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.ScopeQuery", this.scope));
				stageName = iu.getString("SearchAndTagOperation.Stage.SearchingOfItemsInScope");
				// The scope is evaluated again on this thread and trimmed; that trimmed value is
				// what the emptiness checks before each intersection test.
				this.scope = this.executionContext.evalParameters(this.scope, this);
				this.scope = this.scope.trim();
				// These scope items are kept for the whole run so that descendants, families and
				// top-level items can be intersected with them.
				Set<Item> scopeItems = this.executionContext.nuixCase.searchUnsorted(this.scope);
				countItemsToProcess = scopeItems.size();
				this.addExecutionLog(iu.getNumeralString("SearchAndTagOperation.Log.ScopeCount", countItemsToProcess));
				stageId++;
				
				// Builds only the human-readable list of locations for the execution log; the
				// actual field clauses are built per keyword below.
				List<String> searchOptions = new ArrayList<String>();
				if (this.searchContent) {
					searchOptions.add("content");
				}
				if (this.searchProperties) {
					searchOptions.add("properties");
				}
				if (this.searchNames) {
					searchOptions.add("names");
				}
				if (this.searchPathNames) {
					searchOptions.add("path names");
				}
				if (this.searchEvidenceMetadata) {
					searchOptions.add("evidence metadata");
				}
				if (this.searchCustomMetadata) {
					searchOptions.add("custom metadata");
				}
				this.addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.SearchFields", this.defaultNuixSearchLocations ? iu.getString("SearchAndTagOperation.Log.SearchFieldsAll") : String.join(", ", searchOptions)));
				
				int searchCount = 0;
				
				// searchCount advances even for rows skipped as blank, so the result keys keep the
				// row's position in the list.
				for (Object[] search : this.searches) {
					searchCount++;
				
					SearchAndTagReportItemStats resultStats = new SearchAndTagReportItemStats();
					
					// The stop flag is checked only here, once per search, so a stop takes effect
					// after the current keyword finishes; the report is not written in that case.
					if (this.stopTriggered) {
						this.executionState = ExecutionState.STOPPED;
						return;
					}

					String tagName = search[0].toString().trim();
					try {
						// A parameter error in the tag name or query only warns, and the raw
						// trimmed text is used instead.
						tagName = this.executionContext.evalParameters(tagName, this);
					} catch (ParameterException e) {
						this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.ExceptionMessageWarning", e.getLocalizedMessage()));
					}
					String query = search[1].toString().trim();
					String originalQuery = query;
					try {
						query = this.executionContext.evalParameters(query, this);
					} catch (ParameterException e) {
						this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.ExceptionMessageWarning", e.getLocalizedMessage()));
					}

					// A row with both fields blank is skipped silently; a row with only one blank
					// field is skipped with a warning and gets no entry in results.
					if (tagName.length() == 0) {
						// Do not warn if both query length and tag length are 0
						if (query.length() > 0) {
							this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.SkippedQueryBlankTag", query));
						}
						continue;
					} else if (query.length() == 0) {
						this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.SkippedTagBlankQuery", tagName));
						continue;
					}
					resultStats.keyword = tagName;
					resultStats.searchQuery = query;

					// Translate search location selections into field:(query) clauses
					// OR'd together
					this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.SearchingForItems", tagName);
					// Example: with only content and names selected, "Plan*" becomes
					// "content:(Plan*) OR name:(Plan*)"; custom metadata uses the
					// "custom-metadata:*:" field form.
					if (!this.defaultNuixSearchLocations) {
						String fullScope = "";
						if (this.searchContent) {
							if (fullScope.length() > 0) {
								fullScope += " OR ";
							}
							fullScope += "content:(" + query + ")";
						}
						if (this.searchProperties) {
							if (fullScope.length() > 0) {
								fullScope += " OR ";
							}
							fullScope += "properties:(" + query + ")";
						}
						if (this.searchNames) {
							if (fullScope.length() > 0) {
								fullScope += " OR ";
							}
							fullScope += "name:(" + query + ")";
						}
						if (this.searchPathNames) {
							if (fullScope.length() > 0) {
								fullScope += " OR ";
							}
							fullScope += "path-name:(" + query + ")";
						}
						if (this.searchEvidenceMetadata) {
							if (fullScope.length() > 0) {
								fullScope += " OR ";
							}
							fullScope += "evidence-metadata:(" + query + ")";
						}
						if (this.searchCustomMetadata) {
							if (fullScope.length() > 0) {
								fullScope += " OR ";
							}
							fullScope += "custom-metadata:*:(" + query + ")";
						}
						query = fullScope;
						// If no location is selected, the query is replaced by a flag term meant
						// to match no items rather than an empty string.
						if (fullScope.trim().length() == 0) {
							query = "flag:SELMEVIK_INEXISTANT";
						}
					}

					// Adjust query to include scope requirement
					query = NuixUtils.addAndQuery(this.scope, query);

					// Example: prefix "Searches" and tag "KW 01" give "Searches|Hits|KW 01"; with
					// an empty prefix the name is "Hits|KW 01".
					String hitsTagName = this.effectiveTagPrefix + (this.effectiveTagPrefix.length() > 0 ? "|" : "") + "Hits|" + tagName;
					Set<Item> items = new HashSet<Item>();
					
					try {
						// add warning if keyword has additional text after last quote
						if (search.length > 2 && search[2] != null && search[2].toString().length() > 0) {
							resultStats.additionalTextAfterQuery = true;
							this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.KeywordContainsAdditionalText", tagName));
						}
						stageName = iu.getFormattedString("SearchAndTagOperation.Stage.Searching", tagName);
						// An empty scope avoids running a query that could only return nothing.
						if (this.countItemsToProcess > 0) {
							LOGGER.info("Searching for: " + query);
							items = this.executionContext.nuixCase.searchUnsorted(query);
						} else {
							LOGGER.info("Skipping query because there are 0 items in scope: " + query);
							items = new HashSet<Item>();
						}
						this.addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.HitsTagName", hitsTagName) + "\t" + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFound", items.size()));

						// Track search hits stats
						resultStats.hitsCount = items.size();
						
						// compute hits stats
						if (this.computeSize) {
							this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.ComputingHitsSize", tagName);
							resultStats.hitsSize = ItemsUtils.getInstance().getItemsAuditedSize(items);
						}

						// store hit items so we can compute totals later
						if (this.computeTotals) {
							allItemsWithHits.addAll(items);
						}
					} catch (Exception e) {
						// prevent an invalid query from blocking execution of other queries
						detectedSearchErrors = true;
						keywordErrorMessages += tagName + "\t" + originalQuery + "\t" + query + "\n";
						LOGGER.error("Error running query " + query, e);
						
						// track that keyword had error
						resultStats.invalidQuery = true;
					}

					// track which keywords hit each item
					if (this.identifyExclusiveHits) {
						this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TrackingExclusiveHits", tagName);
						for (Item hitItem : items) {
							String previousTagName = this.uniqueHitsTracker.putIfAbsent(hitItem, tagName);
							if (previousTagName != null) {
								// item has been tagged in the past... if tag name is different, then item is not unique!
								if (!previousTagName.equals(tagName) && !previousTagName.equals(MULTIPLE_KEYWORDS)) {
									uniqueHitsTracker.replace(hitItem, MULTIPLE_KEYWORDS);
								}
							}
						}
					}
					
					// Descendants are computed only for a non-empty hit set and are kept only if
					// they are in the scope; the resulting count is logged even when it is 0.
					Set<Item> descendantItems = new HashSet<Item>();
					String descendantsTagName = this.effectiveTagPrefix + (this.effectiveTagPrefix.length() > 0 ? "|" : "") + "Descendants|" + tagName;
					if (this.identifyDescendants) {
						try {
							if (items != null && items.size() > 0) {
								this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.ComputingDescendantsCount", tagName);
								// get descendants of items
								LOGGER.info("Getting descendant items");
								descendantItems = this.executionContext.nuixUtilities.getItemUtility().findDescendants(items);
								
								// need to intersect with scope items
								if (this.scope.length() > 0) {
									LOGGER.info("Intersecting with scopeItems");
									descendantItems = this.executionContext.nuixUtilities.getItemUtility().intersection(descendantItems, scopeItems);
								} else {
									LOGGER.info("Scope is empty, skipping intersection with scope items");
								}
							}
							this.addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.DescendantsTagName", descendantsTagName) + "\t" + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFound", descendantItems.size()));
							
							// Track descendants stats
							resultStats.descendantsCount = descendantItems.size();
							
							// compute descendants stats
							if (this.computeSize) {
								this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.ComputingDescendantsSize", tagName);
								resultStats.descendantsSize = ItemsUtils.getInstance().getItemsAuditedSize(descendantItems);
							}

							// store descendant items so we can compute totals later
							if (this.computeTotals) {
								allDescendantsWithHits.addAll(descendantItems);
							}
						} catch (Exception e) {
							this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.CannotGetDescendantsItemsForTag", new Object [] {tagName, e.getLocalizedMessage() }));
							LOGGER.warn("Cannot get descendants for "+tagName, e);
						}
					}

					// Define families and top-level variables outside of try-catch in order to use it in tagging section
					Set<Item> familyItems = new HashSet<Item>();
					String familyTagName = this.effectiveTagPrefix + (this.effectiveTagPrefix.length() > 0 ? "|" : "") + "Families|" + tagName;
					
					// Decide whether to compute families or not
					if (this.identifyFamilies) {
						try {							
							if (items != null && items.size() > 0) {
								this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.ComputingFamiliesCount", tagName);
								// get families of items
								LOGGER.info("Getting family items");
								familyItems = this.executionContext.nuixUtilities.getItemUtility().findFamilies(items);
								
								// need to intersect with scope items
								if (this.scope.length() > 0) {
									LOGGER.info("Intersecting with scopeItems");
									familyItems = this.executionContext.nuixUtilities.getItemUtility().intersection(familyItems, scopeItems);
								} else {
									LOGGER.info("Scope is empty, skipping intersection with scope items");
								}
							}
							this.addExecutionLog(
									iu.getFormattedString("SearchAndTagOperation.Log.FamiliesTagName", familyTagName) 
									+ "\t" 
									+ iu.getNumeralString("SearchAndTagOperation.Log.ItemsFound", familyItems.size()));
							
							// Track families stats
							resultStats.familyCount = familyItems.size();
							
							// compute families stats
							if (this.computeSize) {
								this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.ComputingFamiliesSize", tagName);
								resultStats.familySize = ItemsUtils.getInstance().getItemsAuditedSize(familyItems);
							}

							// store family items so we can compute totals later
							if (this.computeTotals) {
								allFamiliesWithHits.addAll(familyItems);
							}
						} catch (Exception e) {
							this.addWarning(
							iu.getFormattedString("SearchAndTagOperation.Warning.CannotGetFamilyItemsForTag", 
											new Object [] {tagName, e.getLocalizedMessage() }));
							LOGGER.warn("Cannot get family items for "+tagName, e);
						}

						// track which keywords hit each family item
						if (this.identifyExclusiveHits) {
							this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TrackingFamiliesExclusiveHits", tagName);
							for (Item familyItem : familyItems) {
								String previousTagName = this.uniqueFamilyTracker.putIfAbsent(familyItem, tagName);
								if (previousTagName != null) {
									// item has been tagged in the past... if tag name is different, then item is not unique!
									if (!previousTagName.equals(tagName) && !previousTagName.equals(MULTIPLE_KEYWORDS)) {
										uniqueFamilyTracker.replace(familyItem, MULTIPLE_KEYWORDS);
									}
								}
							}
						}
					}
					
					// Get top level hits

					Set<Item> topLevelItems = new HashSet<Item>();
					String topLevelTagName = this.effectiveTagPrefix + (this.effectiveTagPrefix.length() > 0 ? "|" : "") + "TopLevel|" + tagName;
					// Top-level items are derived from the same identifyFamilies flag as families;
					// there is no separate switch for them.
					if (this.identifyFamilies) {
						try {
							this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.ComputingTopLevelCount", tagName);

							if (items != null && items.size() > 0) {
								// get top-level items
								LOGGER.info("Getting top-level items");
								topLevelItems = this.executionContext.nuixUtilities.getItemUtility().findTopLevelItems(items);
								
								// need to intersect with scope items
								if (this.scope.length() > 0) {
									LOGGER.info("Intersecting with scopeItems");
									topLevelItems = this.executionContext.nuixUtilities.getItemUtility().intersection(topLevelItems, scopeItems);
								} else {
									LOGGER.info("Scope is empty, skipping intersection with scope items");
								}
							}
							this.addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.TopLevelTagName", topLevelTagName) + "\t" + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFound", topLevelItems.size()));
							
							// Track top-level stats
							resultStats.topLevelCount = topLevelItems.size();

							// store top-level items so we can compute totals later
							if (this.computeTotals) {
								allTopLevelHits.addAll(topLevelItems);
							}
						} catch (Exception e) {
							this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.CannotGetTopLevelItemsForTag", new Object [] {tagName, e.getLocalizedMessage() }));
							LOGGER.warn("Cannot get top-level items for "+tagName, e);
						}
						
						// track which keywords hit each top-level item
						if (this.identifyExclusiveHits) {
							this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TrackingTopLevelExclusiveHits", tagName);
							for (Item topLevelItem : topLevelItems) {
								String previousTagName = this.uniqueTopLevelTracker.putIfAbsent(topLevelItem, tagName);
								if (previousTagName != null) {
									// item has been tagged in the past... if tag name is different, then item is not unique!
									if (!previousTagName.equals(tagName) && !previousTagName.equals(MULTIPLE_KEYWORDS)) {
										uniqueTopLevelTracker.replace(topLevelItem, MULTIPLE_KEYWORDS);
									}
								}
							}
						}
					}

					// Closes the search stage for this keyword; the tagging stage below adds one
					// more only when assignTags is on, matching the count computed before the
					// loop.
					this.stageId++;

					if (this.assignTags) {
						try {
							this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TaggingHits", tagName);
							LOGGER.info("Tagging " + items.size() + " items with " + hitsTagName);
							// With alwaysCreateTags the tag is created even for zero hits, so
							// every keyword leaves a tag in the case; otherwise empty results
							// create no tag.
							if (this.alwaysCreateTags || items.size() > 0) {
								this.executionContext.nuixCase.createTag(hitsTagName);
								bulkAnnotater.addTag(hitsTagName, items);
							}
						} catch (Exception e) {
							this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.ErrorApplyingTag", new Object[] { hitsTagName, e.getLocalizedMessage() }));
							LOGGER.error("Error applying tag " + hitsTagName, e);
							resultStats.invalidTag = true;
						}

						if (this.identifyDescendants) {
							try {
								this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TaggingDescendants", tagName);
								LOGGER.info("Tagging " + descendantItems.size() + " items with " + descendantsTagName);
								if (this.alwaysCreateTags || descendantItems.size() > 0) {
									this.executionContext.nuixCase.createTag(descendantsTagName);
									bulkAnnotater.addTag(descendantsTagName, descendantItems);
								}
							} catch (Exception e) {
								this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.ErrorApplyingTag", new Object[] { descendantsTagName, e.getLocalizedMessage() }));
								LOGGER.error("Error applying tag " + descendantsTagName, e);
							}
						}

						// Family and top-level tagging share one try block, so a family tagging
						// error also skips top-level tagging and is reported under the family tag
						// name.
						if (this.identifyFamilies) {
							try {
								this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TaggingFamilies", tagName);
								LOGGER.info("Tagging " + familyItems.size() + " items with " + familyTagName);
								if (this.alwaysCreateTags || familyItems.size() > 0) {
									this.executionContext.nuixCase.createTag(familyTagName);
									bulkAnnotater.addTag(familyTagName, familyItems);
								}

								this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TaggingTopLevel", tagName);
								LOGGER.info("Tagging " + topLevelItems.size() + " items with " + topLevelTagName);
								if (this.alwaysCreateTags || topLevelItems.size() > 0) {
									this.executionContext.nuixCase.createTag(topLevelTagName);
									bulkAnnotater.addTag(topLevelTagName, topLevelItems);
								}
							} catch (Exception e) {
								this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.ErrorApplyingTag", new Object[] { familyTagName, e.getLocalizedMessage() }));
								LOGGER.error("Error applying tag " + familyTagName, e);
							}
						}
						
						this.stageId++;
					}
					
					// store result reference
					// keyword hits will be written to report in exactly the same order as they have been originally added
					results.put(String.format("%09d", searchCount)+"-"+tagName, resultStats);					
				}
				
				// Compute exclusive hits if needed				
				this.addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.SearchedKeywords", this.searches.size()));
				// Exclusive hits can only be decided after every keyword has run, because an item
				// is exclusive only if no other keyword reached it.
				if (identifyExclusiveHits) {
					// map keywords to exclusive items
					Map<String, Set<Item>> uniqueHitsPerKeyword = new HashMap<String, Set<Item>>();
					Map<String, Set<Item>> exclusiveTopLevelPerKeyword = new HashMap<String, Set<Item>>();
					Map<String, Set<Item>> exclusiveFamilyPerKeyword = new HashMap<String, Set<Item>>();
					
					this.stageName = iu.getString("SearchAndTagOperation.Stage.ComputingExclusiveHits");
					//loop through all the keywords, set all in sets to empty
					LOGGER.info("Computing exclusive hits");
					// Seeds an empty set for every keyword that produced a result, so keywords
					// with no exclusive items still report 0 and get their tags.
					for (String sortableKeyword : results.keySet()) {
						SearchAndTagReportItemStats result = results.get(sortableKeyword);
						uniqueHitsPerKeyword.put(result.keyword, new HashSet<Item>());
						exclusiveTopLevelPerKeyword.put(result.keyword, new HashSet<Item>());
						exclusiveFamilyPerKeyword.put(result.keyword, new HashSet<Item>());
					}
					
					// collect items hit by a single keyword
					for (Map.Entry<Item, String> entry : uniqueHitsTracker.entrySet()) {
						String uniqueHitsKeyword = entry.getValue();
						if (!uniqueHitsKeyword.equals(MULTIPLE_KEYWORDS)) {
							uniqueHitsPerKeyword.get(uniqueHitsKeyword).add(entry.getKey());
						}
					}
					
					if (this.identifyFamilies) {
						this.stageName = iu.getString("SearchAndTagOperation.Stage.ComputingExclusiveFamilies");
						LOGGER.info("Computing exclusive families");
						for (Map.Entry<Item, String> entry : uniqueFamilyTracker.entrySet()) {
							String uniqueFamilyKeyword = entry.getValue();
							if (!uniqueFamilyKeyword.equals(MULTIPLE_KEYWORDS)) {
								exclusiveFamilyPerKeyword.get(uniqueFamilyKeyword).add(entry.getKey());
							}
						}
						
						this.stageName = iu.getString("SearchAndTagOperation.Stage.ComputingExclusiveTopLevel");
						LOGGER.info("Computing exclusive top-level");
						for (Map.Entry<Item, String> entry : uniqueTopLevelTracker.entrySet()) {
							String uniqueTopLevelKeyword = entry.getValue();
							if (!uniqueTopLevelKeyword.equals(MULTIPLE_KEYWORDS)) {
								exclusiveTopLevelPerKeyword.get(uniqueTopLevelKeyword).add(entry.getKey());
							}
						}
					}
					
					//populate information from keywords
					for (String sortableKeyword : results.keySet()) {
						SearchAndTagReportItemStats resultStats = results.get(sortableKeyword);
						Set<Item> exclusiveHits = uniqueHitsPerKeyword.get(resultStats.keyword);
						LOGGER.info("Keyword " + resultStats.keyword + " has " + exclusiveHits.size() + " exclusive hits.");

						// track summary stats on exclusive hits
						resultStats.exclusiveHitsCount = exclusiveHits.size();
						
						//prepare a tag name
						String tagName = resultStats.keyword;
						String exclusiveHitsTagName = this.effectiveTagPrefix + (this.effectiveTagPrefix.length() > 0 ? "|" : "") + "ExclusiveHits|" + resultStats.keyword;
						this.addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.HitsExclusiveTagName", exclusiveHitsTagName) + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFoundInfo", exclusiveHits.size()));
						
						// compute exclusive hits stats
						if (this.computeSize) {
							this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.ComputingExclusiveHitsSize", tagName);
							resultStats.exclusiveHitsSize = ItemsUtils.getInstance().getItemsAuditedSize(exclusiveHits);
						}
						
						if (this.computeTotals) {
							allExclusiveItemsWithHits.addAll(exclusiveHits);
						}
						
						// go forward with families and top-level hits
						Set<Item> exclusiveFamily = null;
						Set<Item> exclusiveTopLevel = null;
						String exclusiveFamilyTagName = null;
						String exclusiveTopLevelTagName = null;
						
						//decide whether to calculate and add families and top-lvl
						if (this.identifyFamilies) {
							exclusiveFamily = exclusiveFamilyPerKeyword.get(resultStats.keyword);
							LOGGER.info("Keyword " + resultStats.keyword + " has " + exclusiveFamily.size() + " exclusive families.");
							resultStats.exclusiveFamilyCount = exclusiveFamily.size();
							exclusiveFamilyTagName = this.effectiveTagPrefix + (this.effectiveTagPrefix.length() > 0 ? "|" : "") + "ExclusiveFamilies|" + resultStats.keyword;
							this.addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.FamiliesExclusiveTagName", exclusiveFamilyTagName) + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFoundInfo", exclusiveFamily.size()));
							
							if (this.computeSize) {
								this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.ComputingExclusiveFamiliesSize", tagName);
								resultStats.exclusiveFamilySize = ItemsUtils.getInstance().getItemsAuditedSize(exclusiveFamily);
							}
							
							// store exclusive families so we can compute totals later
							if (this.computeTotals) {
								allExclusiveFamiliesWithHits.addAll(exclusiveFamily);
							}
							
							exclusiveTopLevel = exclusiveTopLevelPerKeyword.get(resultStats.keyword);
							LOGGER.info("Keyword " + resultStats.keyword + " has " + exclusiveTopLevel.size() + " exclusive top-level hits.");
							resultStats.exclusiveTopLevelCount = exclusiveTopLevel.size();
							exclusiveTopLevelTagName = this.effectiveTagPrefix + (this.effectiveTagPrefix.length() > 0 ? "|" : "") + "ExclusiveTopLevel|" + resultStats.keyword;
							this.addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.TopLevelExclusiveTagName", exclusiveTopLevelTagName) + iu.getNumeralString("SearchAndTagOperation.Log.ItemsFoundInfo", exclusiveTopLevel.size()));
							
							if (this.computeTotals) {
								allExclusiveTopLevelHits.addAll(exclusiveTopLevel);
							}
						}
						
						// Any exclusive-tag failure marks the keyword as having an invalid tag,
						// which appears as a note in the report.
						if (this.assignTags) {
							try {
								this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TaggingExclusiveHits", tagName);
								LOGGER.info("Tagging " + exclusiveHits.size() + " items with " + exclusiveHitsTagName);
								if (this.alwaysCreateTags || exclusiveHits.size() > 0) {
									this.executionContext.nuixCase.createTag(exclusiveHitsTagName);
									bulkAnnotater.addTag(exclusiveHitsTagName, exclusiveHits);
								}
							} catch (Exception e) {
								this.addWarning(
										iu.getFormattedString("SearchAndTagOperation.Warning.ErrorApplyingTag", new Object[] { exclusiveHitsTagName, e.getLocalizedMessage() }));
								LOGGER.error("Error applying tag " + exclusiveHitsTagName, e);
								resultStats.invalidTag = true;
							}
							
							if (this.identifyFamilies) {
								try {
									this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TaggingExclusiveFamilies", tagName);
									LOGGER.info("Tagging " + exclusiveFamily.size() + " items with " + exclusiveFamilyTagName);
									if (this.alwaysCreateTags || exclusiveFamily.size() > 0) {
										this.executionContext.nuixCase.createTag(exclusiveFamilyTagName);
										bulkAnnotater.addTag(exclusiveFamilyTagName, exclusiveFamily);
									}
								} catch (Exception e) {
									this.addWarning(
											iu.getFormattedString("SearchAndTagOperation.Warning.ErrorApplyingTag", new Object[] { exclusiveFamilyTagName, e.getLocalizedMessage() }));
									LOGGER.error("Error applying tag " + exclusiveFamilyTagName, e);
									resultStats.invalidTag = true;
								}
								
								try {
									this.stageName = iu.getFormattedString("SearchAndTagOperation.Stage.TaggingExclusiveTopLevel", tagName);
									LOGGER.info("Tagging " + exclusiveTopLevel.size() + " items with " + exclusiveTopLevelTagName);
									if (this.alwaysCreateTags || exclusiveTopLevel.size() > 0) {
										this.executionContext.nuixCase.createTag(exclusiveTopLevelTagName);
										bulkAnnotater.addTag(exclusiveTopLevelTagName, exclusiveTopLevel);
									}
								} catch (Exception e) {
									this.addWarning(
											iu.getFormattedString("SearchAndTagOperation.Warning.ErrorApplyingTag", new Object[] { exclusiveTopLevelTagName, e.getLocalizedMessage() }));
									LOGGER.error("Error applying tag " + exclusiveTopLevelTagName, e);
									resultStats.invalidTag = true;
								}
							}
						}
						
						// One stage per keyword for this pass, matching the searches.size() added
						// to stageCount when exclusive hits are enabled.
						this.stageId++;
					}
				}

				// Detect search errors
				if (detectedSearchErrors) {
					this.addWarning(iu.getString("SearchAndTagOperation.Warning.KeywordSearchesError") + "\t" + iu.getString("SearchAndTagOperation.Warning.Query") + "\t"
							+ iu.getFormattedString("SearchAndTagOperation.Warning.EffectiveQuery", keywordErrorMessages));
				}

				// compute totals
				if (this.computeTotals) {
					totals = new SearchAndTagReportItemStats();
					totals.hitsCount = allItemsWithHits.size();
					totals.familyCount = allFamiliesWithHits.size();
					totals.topLevelCount = allTopLevelHits.size();
					
					totals.exclusiveHitsCount = allExclusiveItemsWithHits.size();
					totals.exclusiveFamilyCount = allExclusiveFamiliesWithHits.size();
					totals.exclusiveTopLevelCount = allExclusiveTopLevelHits.size();
					
					if (this.computeSize) {
						this.stageName = iu.getString("SearchAndTagOperation.Stage.TotalsComputingHitsSize");
						totals.hitsSize = ItemsUtils.getInstance().getItemsAuditedSize(allItemsWithHits);
						
						this.stageName = iu.getString("SearchAndTagOperation.Stage.TotalsComputingFamiliesSize");
						totals.familySize = ItemsUtils.getInstance().getItemsAuditedSize(allFamiliesWithHits);

						this.stageName = iu.getString("SearchAndTagOperation.Stage.TotalsComputingExclusiveHitsSize");
						totals.exclusiveHitsSize = ItemsUtils.getInstance().getItemsAuditedSize(allExclusiveItemsWithHits);

						this.stageName = iu.getString("SearchAndTagOperation.Stage.TotalsComputingExclusiveFamiliesSize");
						totals.exclusiveFamilySize = ItemsUtils.getInstance().getItemsAuditedSize(allExclusiveFamiliesWithHits);
					}
				}
				
				
				// Write to spreadsheet if required
				if (this.writeReport) {
					this.stageName = iu.getString("SearchAndTagOperation.Stage.WritingReport");

					if (this.customReportTemplatePath.length() > 0) {
						this.addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.ReportTemplate", this.customReportTemplatePath));
					} 

					// writeReport replaces reportLocation with the absolute saved path, which is
					// what the next log line prints.
					this.writeReport();
					// report location was assigned in write report
					this.addExecutionLog(iu.getFormattedString("SearchAndTagOperation.Log.ReportLocation", this.reportLocation));
					
					this.stageId++;
				}

				this.trackFinished();
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception", e);
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
			}
		});

		// The thread is named after the operation's display name so that it can be told apart from
		// other threads.
		this.startTriggerThread.setName("Selmevik - Operation " + this.getName());
		this.startTriggerThread.start();
	}
	
	/**
	 * Builds the report from a template workbook: it fills parameter placeholders, copies the
	 * search-and-tag template sheet, writes one row per keyword plus an optional totals row,
	 * removes columns for disabled features, removes the template sheets and saves to
	 * reportLocation.
	 */
	private void writeReport() throws Exception {
		License license = new License();
		// The Aspose.Cells license bytes come Base64-encoded from the execution context and are
		// applied before any workbook is opened.
		byte[] licenseBytes = Base64.getDecoder().decode(this.executionContext.getAsposeBl());
		license.setLicense(new ByteArrayInputStream(licenseBytes));

		LoadOptions loadOptions = new LoadOptions(6);
		
		File templateFile = null;
		
		// A missing custom template only warns; the code then falls through to the built-in
		// template.
		if (customReportTemplatePath.length() > 0) {
			templateFile = new File(customReportTemplatePath);
			if (!templateFile.exists()) {
				LOGGER.error("Cannot find report template file "+templateFile.getAbsolutePath());
				this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.CouldNotFindReportTemplate", templateFile.getAbsoluteFile()));
			}
		}
		
		// With no usable custom template, the bundled template for the current locale is copied to
		// the context's template path, overwriting that file, and then loaded from there.
		if (templateFile == null || !templateFile.exists()) {
			templateFile = this.executionContext.getReportTemplate();
		
			LOGGER.info("Cannot find report template file "+templateFile.getAbsolutePath()+". Creating default file");

			File templateFolder = templateFile.getParentFile();
			if (!templateFolder.exists()) {
				LOGGER.info("Creating folder "+templateFolder.getAbsolutePath());
				templateFolder.mkdirs();
			}
	
			InputStream templateStream = null;

			try {
				// Example: a locale of en and US selects "/reports/template_en_US.xlsx"; when no
				// resource exists for the locale the stream is null and the en_US template is
				// used.
				String languageCode = iu.getLocale().getLanguage() + "_" + iu.getLocale().getCountry();
				templateStream = this.getClass().getResourceAsStream("/reports/template_" + languageCode + ".xlsx");
			} catch (Exception e) {
				LOGGER.warn("Cannot find report template for current locale");
				templateStream = this.getClass().getResourceAsStream("/reports/template_en_US.xlsx");
			}
			if (templateStream == null) {
				LOGGER.warn("Cannot find report template for current locale");
				templateStream = this.getClass().getResourceAsStream("/reports/template_en_US.xlsx");
			}
	
			// Copies the resource in 1024-byte chunks; try-with-resources closes the file, while
			// the input stream is closed separately afterwards.
			try (OutputStream outputStream = new FileOutputStream(templateFile)) {
				// write the inputStream to a FileOutputStream
				int read = 0;
				byte[] bytes = new byte[1024];

				while ((read = templateStream.read(bytes)) != -1) {
					outputStream.write(bytes, 0, read);
				}
			}
	
			templateStream.close();
		}

		Workbook workbook = new Workbook(templateFile.getAbsolutePath(), loadOptions);
		
		// replace parameter placeholders in all worksheets
		for (int worksheetId = 0; worksheetId < workbook.getWorksheets().getCount(); worksheetId++) {
			Worksheet worksheet = workbook.getWorksheets().get(worksheetId);
			LOGGER.info("Pre-processing worksheet "+worksheet.getName());
			for (String placeholder : this.executionContext.getParameterNames()) {
				try {
					FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(3);
					findOptions.setLookInType(1);

					Cell matchingCell = null;
					// go through all matching cells
					while (true) {
						// Passing the previous match makes find continue after that cell, so the
						// loop visits each matching cell once before it returns null.
						matchingCell = worksheet.getCells().find(placeholder, matchingCell, findOptions);
						
						if (matchingCell == null) {
							break;
						} else {
							String unpackedPlaceholder = this.executionContext.evalParameters(placeholder, this);
							// Spreadsheet date and time placeholders get real date values instead
							// of the evaluated text, so Excel can format them as dates.
							if (placeholder.equals("{date_spreadsheet}") || placeholder.equals("{date_time_spreadsheet}")) {
								matchingCell.setValue(Calendar.getInstance());
							} else if (placeholder.equals("{time_spreadsheet}")) {
								matchingCell.setValue(Calendar.getInstance().getTime());
							} else {
								matchingCell.setValue(unpackedPlaceholder);
							}
							LOGGER.info("Searching for " + placeholder + ", got " + matchingCell);
						}
					}
				} catch (Exception e) {
					// A placeholder that fails to evaluate is logged and left in place; the loop
					// then moves on to the next parameter name.
					LOGGER.info("Cannot unpack placeholder " + placeholder, e);
				}
			}
		}
		
		String treeSizeWorksheetName = TemplateWorksheetName.TEMPLATE_SEARCH_AND_TAG.toString();		
		
		int templateWorksheetIndex;
		try {
			// The template sheet is copied rather than edited, and the original is removed at the
			// end. If the template has no sheet with this name, the method warns and returns
			// without saving a report.
			templateWorksheetIndex = workbook.getWorksheets().addCopy(treeSizeWorksheetName);
		} catch (CellsException e) {
			this.addWarning(iu.getFormattedString("SearchAndTagOperation.Warning.TemplateFileNoWorksheetNamed", treeSizeWorksheetName));
			return;
		}
		
		Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);
		worksheet.setName(iu.getString("SearchAndTagOperation.Report.SearchReport"));
		
		// __START__ marks where the exported information starts
		int sr = 0;
		int sc = 0;
		FindOptions findOptions = new FindOptions();
		findOptions.setLookAtType(0);
		findOptions.setLookInType(1);

		Cell matchingCell = null;
		matchingCell = worksheet.getCells().find("__START__", matchingCell, findOptions);
		if (matchingCell != null) {
			sr = matchingCell.getRow();
			sc = matchingCell.getColumn();
			matchingCell.setValue(iu.getString("SearchAndTagOperation.Report.Keyword"));
		}

		matchingCell = null;
		matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);
		if (matchingCell != null) {
			matchingCell.setValue(iu.getString("SearchAndTagOperation.Report.SearchReport"));
		}
		
		// Template rows sr+1, sr+2 and sr+3 hold the first, middle and last row styles. rowId is
		// incremented before use, so data rows start at sr+4, below those style rows.
		int rowId = 3;
		long stageProcessedItems = 0;
		
		for (String keyword : this.results.keySet()) {
			if (this.stopRequested) {
				this.trackStopped();
				return;
			}
			
			SearchAndTagReportItemStats itemStats = this.results.get(keyword);

			rowId++;
			
			// Inserting at sr+rowId pushes the template rows below it down by one for each keyword
			// written.
			worksheet.getCells().insertRow(sr + rowId);
			
			// With one result the row is both first and last; the first-row style wins because it
			// is checked first.
			Boolean isLastRow = stageProcessedItems == ((this.results.keySet().size()) - 1)?true:false;
			Boolean isFirstRow = stageProcessedItems == 0?true:false;
			
			if (isFirstRow) {
				worksheet.getCells().copyRow(worksheet.getCells(), sr + 1, sr + rowId);
			} else if (!isLastRow) {
				worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
			} else {
				worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);
			}
			
			// Note: Offset sc as it points to left-most column and not last column.
			int column = 0;
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.keyword);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.searchQuery);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.hitsCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.familyCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.topLevelCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.exclusiveHitsCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.exclusiveFamilyCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.exclusiveTopLevelCount);
			// Sizes are written in GiB. Example: 2147483648 bytes gives 2.0.
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.hitsSize / 1024d / 1024d / 1024d);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.familySize / 1024d / 1024d / 1024d);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.exclusiveHitsSize / 1024d / 1024d / 1024d);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(itemStats.exclusiveFamilySize / 1024d / 1024d / 1024d);
			
			// Notes are joined with ", " in a fixed order: invalid query, then invalid tag, then
			// text after the query.
			String noteMessage = "";
			if (itemStats.invalidQuery) {
				noteMessage = iu.getString("SearchAndTagOperation.Report.InvalidQuery");
			}
			
			if (itemStats.invalidTag) {
				if (noteMessage.length() > 0) {
					noteMessage += ", ";
				}
				noteMessage += iu.getString("SearchAndTagOperation.Report.InvalidTag");
			}

			if (itemStats.additionalTextAfterQuery) {
				if (noteMessage.length() > 0) {
					noteMessage += ", ";
				}
				noteMessage += iu.getString("SearchAndTagOperation.Report.AdditionalTextAfterQuery");
			}
			
			if (noteMessage.length() > 0) {
				worksheet.getCells().get(sr + rowId, sc + column).setValue(noteMessage);
			}
			stageProcessedItems++;
		}

		// After n keywords rowId is 3+n, so totals go to sr+5+n, the template row that sat at sr+5
		// before the n rows were inserted above it.
		rowId++;
		rowId++;

		// put calculated totals to totals row
		int column = 2;
		if (computeTotals) {
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.hitsCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.familyCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.topLevelCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.exclusiveHitsCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.exclusiveFamilyCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.exclusiveTopLevelCount);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.hitsSize / 1024d / 1024d / 1024d);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.familySize / 1024d / 1024d / 1024d);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.exclusiveHitsSize / 1024d / 1024d / 1024d);
			worksheet.getCells().get(sr + rowId, sc + column++).setValue(totals.exclusiveFamilySize / 1024d / 1024d / 1024d);
		} else {
			 // Without totals, that template totals row is deleted instead.
			 worksheet.getCells().deleteRow(sr + rowId);
		}

		// Deleting sr+1 three times removes the three style rows, since each delete shifts the
		// rows below up by one.
		worksheet.getCells().deleteRow(sr + 1);
		worksheet.getCells().deleteRow(sr + 1);
		worksheet.getCells().deleteRow(sr + 1);

		// column is a cursor into the data columns. A deleted column shifts the next one into the
		// same index, so the cursor moves only when a column is kept. Example: with families off,
		// exclusive hits on and sizes off, only keyword, query, hits, exclusive hits and the note
		// remain.
		column = 3;
		// Delete any unused columns
		if (!identifyFamilies) {
			 worksheet.getCells().deleteColumn(sc + column);
		} else {
			column++;
		}
		
		// top-levels
		if (!identifyFamilies) {
			 worksheet.getCells().deleteColumn(sc + column);
		} else {
			column++;
		}
		
		// exclusive hits count
		if (!this.identifyExclusiveHits) {
			 worksheet.getCells().deleteColumn(sc + column);
		} else {
			column++;
		}
		
		// exclusive families count
		if (this.identifyFamilies && this.identifyExclusiveHits) {
			column++;
		} else {
			 worksheet.getCells().deleteColumn(sc + column);
		}
		
		// exclusive top levels count
		if (this.identifyFamilies && this.identifyExclusiveHits) {
			column++;
		} else {
			 worksheet.getCells().deleteColumn(sc + column);
		}
		
		// sizes
		if (!this.computeSize) {
			 worksheet.getCells().deleteColumn(sc + column);
		} else {
			column++;
		}
		
		// family size
		if (this.computeSize && this.identifyFamilies) {
			column++;
		} else {
			 worksheet.getCells().deleteColumn(sc + column);
		}
		
		// exclusive hits size
		if (this.computeSize && this.identifyExclusiveHits) {
			column++;
		} else {
			 worksheet.getCells().deleteColumn(sc + column);
		}
		
		// exclusive families size
		if (this.computeSize && this.identifyFamilies && this.identifyExclusiveHits) {
			column++;
		} else {
			 worksheet.getCells().deleteColumn(sc + column);
		}
		
		// Removes every template-named sheet, including the original copied above; a sheet that is
		// absent only produces a log line.
		for (TemplateWorksheetName templateWorksheetName : TemplateWorksheetName.values()) {
			try {
				// remove unused worksheets
				workbook.getWorksheets().removeAt(templateWorksheetName.toString());
			} catch (Exception e) {
				LOGGER.error("Cannot remove sheet " + templateWorksheetName);
			}
		}

		workbook.getBuiltInDocumentProperties().setAuthor("Selmevik Workflow for Nuix");
		
		// output location
		if (this.reportLocation == null || this.reportLocation.trim().length() == 0) {
			this.reportLocation = defaultReportLocation;
		}

		this.reportLocation = this.executionContext.evalParameters(this.reportLocation, this);
		File reportFile = new File(this.reportLocation);
		this.reportLocation = reportFile.getAbsolutePath();
		File reportFolder = reportFile.getParentFile();
		if (!reportFolder.exists()) {
			reportFolder.mkdirs();
		}

		LOGGER.info("Saving report to " + reportFile.getAbsolutePath());

		// A ".pdf" extension, in any case, selects PDF output; any other path is saved as a
		// workbook, with optional encryption.
		if (reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
			PdfSaveOptions saveOptions = new PdfSaveOptions(13);
			saveOptions.setAllColumnsInOnePagePerSheet(true);
			workbook.save(reportFile.getAbsolutePath(), saveOptions);
		} else {
			// password settings option in Excel reports building
			String reportPasswordParameter = "{report_password}";
			String reportPassword = this.executionContext.evalParameters(reportPasswordParameter, this);
			// The password is applied only when evaluation changes the "{report_password}" text,
			// meaning a value is bound to it; an empty value warns but still encrypts.
			if (!reportPassword.equals(reportPasswordParameter)) {
				this.addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));
				if (reportPassword.length() == 0) {
					this.addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
				}
				workbook.setEncryptionOptions(3, 128);
				workbook.getSettings().setPassword(reportPassword);
			}

			workbook.save(reportFile.getAbsolutePath());
		}

		// Publishes the saved path as {last_report_file} so that later operations in the workflow
		// can refer to it.
		this.executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath()));
	}

	@Override
	public void resumeTriggered() {
	}

	@Override
	public void pauseTriggered() {
	}

	@Override
	public void stopTriggered() {
		this.stopTriggered = true;
	}

	@Override
	public void updateState() {
		// Take no additional state update actions
	}

	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0d;

		if (this.stageCount > 0) {
			percentageComplete = ((double) this.stageId) / this.stageCount;
		}

		// constrain [0.0001, 0.9999] range when not successfully completed
		if (this.executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999d);
		}
		if (this.executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001d);
		}

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete = -1d;

		percentageComplete = this.getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100d);
		}

		if (this.stageName != null && this.stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += this.stageName;
		}

		return result;
	}

	@Override
	public String getName() {
		return iu.getString("SearchAndTagOperation.Property.Name");
	}

	@Override
	public String toString() {
		return this.getName();
	}

	@Override
	public void normalize() {
		if (this.defaultNuixSearchLocations == null) {
			if (this.searchContent && this.searchProperties && this.searchNames && this.searchPathNames && this.searchEvidenceMetadata && this.searchCustomMetadata ) {
				this.defaultNuixSearchLocations = true;
			} else {
				this.defaultNuixSearchLocations = false;
			}
		}
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		
		if (this.useKeywordsFile && (this.keywordsFileName == null || this.keywordsFileName.trim().length() == 0)) {
			prerequisites.add(iu.getString("SearchAndTagOperation.Prerequisites.KeywordsFileMustBeSpecified"));
		}
		
		boolean searchAnyOption = this.defaultNuixSearchLocations || this.searchContent || this.searchProperties || this.searchNames || this.searchPathNames || this.searchEvidenceMetadata || this.searchCustomMetadata;
		if (!searchAnyOption) {
			prerequisites.add(iu.getString("SearchAndTagOperation.Prerequisites.NoSearchFieldSelected"));
		}
		
		return prerequisites;
	}
}
