/*
 * Groups case items into duplicate sets by a configurable key, then gives each item in an update
 * scope the values found across its duplicates: custodians, names, dates, paths, tags, GUIDs,
 * DocIDs and metadata profile fields. startTriggered resolves parameters on the calling thread,
 * then a background thread runs the stages in order. It searches both scopes, optionally builds a
 * GUID-to-key dictionary, creates an empty DuplicateProperties for each update item's key, fills
 * those sets from the search items in parallel, and writes CSV rows and/or custom metadata. Every
 * stage recomputes keys through getItemKey, so the stages line up only because each item yields
 * the same key each time. "All" columns list every value in the group, while "Alternate" columns
 * drop the item's own value.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.ItemsUtils;
import com.selmevik.utils.nuix.MetadataItemUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.utils.nuix.ProfileTypeNuix;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflowfornuix.execution.options.generateduplicatefields.DeduplicateBy;
import com.selmevik.workflowfornuix.execution.options.generateduplicatefields.FieldsInclusiveness;
import com.selmevik.workflowfornuix.execution.options.generateduplicatefields.ResultsOutput;
import com.selmevik.workflowfornuix.execution.options.itemset.DeduplicationMethod;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.nuix.CustomDeduplicationField;
import com.selmevik.workflowfornuix.nuix.Version;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSetItem;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Public fields are the operation's options, with defaults set in the constructor. Transient
 * fields further down hold per-run state that startTriggered and its worker thread rebuild on each
 * run.
 */
public class GenerateDuplicateFieldsOperation extends Operation {
	private final static Logger LOGGER = LogManager.getLogger(GenerateDuplicateFieldsOperation.class);
	
	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public String getName() {
		return iu.getString("GenerateDuplicateFieldsOperation.Property.Name");
	}
	
	/**
	 * Query for the items whose values are collected into duplicate groups. Parameter tokens are
	 * resolved in startTriggered, and has-exclusion:0 is ANDed on so excluded items never
	 * contribute.
	 */
	public String searchScope;
	/**
	 * Query for the items that receive output. Only keys produced by these items get a
	 * DuplicateProperties entry, so a search item whose key matches no update item adds nothing.
	 */
	public String updateItemsScope;
	/**
	 * deduplicateBy and deduplicationMethod together select the branch of getItemKey, and with it
	 * what counts as "the same" item.
	 */
	public DeduplicateBy deduplicateBy;
	public DeduplicationMethod deduplicationMethod;
	/**
	 * ALL and ALL_ALTERNATE produce the every-value columns, and ALTERNATE and ALL_ALTERNATE
	 * produce the columns without the item's own value. The worker thread reduces this choice to
	 * computeAllFields and computeAlternateFields.
	 */
	public FieldsInclusiveness fieldsInclusiveness;
	/**
	 * Each enabled field flag fills one set in DuplicateProperties and yields one or two outputs.
	 * writeCsvHeader, itemToCsvLine and updateItemsCustomMetadataFields must walk these flags in
	 * the same order, or CSV columns shift under the wrong headers.
	 */
	public boolean fieldGuids;
	public boolean fieldDocIds;
	public boolean fieldLowestFamilyDocId;
	public boolean fieldCustodians;
	public boolean fieldItemNames;
	public boolean fieldItemDates;
	public boolean fieldPaths;
	public boolean omitEvidenceNameFromPaths;
	/**
	 * Returns fieldPaths, because omitEvidenceNameFromPaths is only read inside blocks that run
	 * when paths are generated.
	 */
	public boolean getDisplayOmitEvidenceNameFromPaths() {
		return fieldPaths;
	}
	public boolean fieldTags;
	public boolean fieldSubTags;
	/**
	 * When non-empty, a trailing '|' is appended at run time. With prefix "Issues", the tag
	 * "Issues|Hot" becomes "Issues|Hot" minus the 7-character prefix "Issues|", giving the sub-tag
	 * "Hot".
	 */
	@ExcludeFromPrintableOptions
	public String fieldSubTagsPrefix;
	/**
	 * A date pattern for the date-time formatter, which may hold a {parameter} token. An empty or
	 * unparseable value is replaced by defaultDateFormat when the run starts.
	 */
	public String fieldItemDatesFormat;
	/**
	 * Returns fieldItemDates, since the date format is only used when item dates are generated.
	 */
	public boolean getDisplayFieldItemDatesFormat() {
		return fieldItemDates;
	}
	public boolean fieldParentGuids;
	public boolean fieldTopLevelParentGuids;
	/**
	 * Joins multi-valued outputs and, in append mode, splits values already stored on items. The
	 * stored values therefore split correctly only if they were written with the same separator.
	 */
	public String separator;
	/**
	 * Passed to every join as the length limit for a joined field. getPrerequisites rejects zero
	 * or negative values.
	 */
	public int maxFieldsLength;
	public ResultsOutput resultsOutput;
	/**
	 * At least one output must be on, per getPrerequisites. When both are on, stageCount grows by
	 * one and the CSV pass runs before the custom metadata pass.
	 */
	public boolean resultsOutputCsv;
	public boolean resultsOutputCustomMetadata;
	/**
	 * Template for the CSV location, resolved at write time. If the file cannot be created there,
	 * defaultResultsCsvPath is tried instead.
	 */
	public String resultsCsvPath;
	/**
	 * When true, new values are merged into the item's existing custom metadata value through
	 * updateItemCustomMetadataMap instead of replacing it.
	 */
	public boolean appendToPreviousMetadata;
	/**
	 * The leading CSV columns identify the item. getPrerequisites requires at least one of them,
	 * because every later column writes its own leading comma.
	 */
	public boolean originalFieldGuid;
	public boolean originalFieldDocIds;
	
	public boolean fieldMetadataProfile;
	@ExcludeFromPrintableOptions
	public String fieldMetadataProfileName;
	
	/**
	 * Returns fieldMetadataProfile, since the profile name only matters when profile fields are
	 * generated.
	 */
	public boolean getDisplayFieldMetadataProfileName() {
		return fieldMetadataProfile;
	}

	/**
	 * By default, values are collected from items matching flag:audited and written as alternate
	 * custodians for items matching has-production-set:1. Keys are family MD5 keys, and output
	 * goes to a CSV file.
	 */
	public GenerateDuplicateFieldsOperation() {
		searchScope = "flag:audited";
		updateItemsScope = "has-production-set:1";
		deduplicateBy = DeduplicateBy.FAMILY;
		deduplicationMethod = DeduplicationMethod.MD5;
		fieldsInclusiveness = FieldsInclusiveness.ALTERNATE;
		fieldGuids = false;
		fieldDocIds = false;
		fieldLowestFamilyDocId = false;
		fieldCustodians = true;
		fieldItemNames = false;
		fieldItemDates = false;
		fieldItemDatesFormat = defaultDateFormat;
		fieldPaths = false;
		omitEvidenceNameFromPaths = false;
		fieldTags = false;
		fieldSubTags = false;
		fieldParentGuids = false;
		fieldTopLevelParentGuids = false;
		fieldMetadataProfile = false;
		fieldMetadataProfileName = "";
		fieldSubTagsPrefix = "";
		separator = "; ";
		maxFieldsLength = 10000;
		originalFieldGuid = true;
		originalFieldDocIds = true;
		resultsOutputCsv = true;
		resultsOutputCustomMetadata = false;
		resultsOutput = null;
		resultsCsvPath = defaultResultsCsvPath;
		appendToPreviousMetadata = false;
	}
	
	/**
	 * Builds the text of the fields-to-generate log entry, always joined with "; " regardless of
	 * separator. With the metadata profile on, it reads metadataProperties, so it only works after
	 * startTriggered has loaded the profile.
	 */
	private String getFieldsToGenerate() {
		List<String> fields = new ArrayList<>();
		if (fieldCustodians) fields.add("Custodians");
		if (fieldItemNames) fields.add("Item Names");
		if (fieldItemDates) fields.add("Item Dates " + fieldItemDatesFormat);
		if (fieldPaths) fields.add((omitEvidenceNameFromPaths) ? "Paths without Evidence Name" : "Paths");
		if (fieldTags) fields.add("Tags");
		if (fieldSubTags) fields.add("SubTags " + fieldSubTagsPrefix);
		if (fieldGuids) fields.add("Guids");
		if (fieldParentGuids) fields.add("ParentGuids");
		if (fieldTopLevelParentGuids) fields.add("TopLevelParentGuids");
		if (fieldDocIds) fields.add("DocIDs");
		if (fieldLowestFamilyDocId) fields.add("Lowest Family DocID");
		if (fieldMetadataProfile) {
			for (String metadataProperty : metadataProperties) {
				fields.add(metadataProperty);
			}
		}
		return String.join("; ", fields);
	}
	
	/**
	 * Used both as the initial CSV path and as the fallback when the configured path fails.
	 * {case_folder} and {date_time} are resolved by evalParameters.
	 */
	private final static transient String defaultResultsCsvPath = "{case_folder}/Export/Duplicate Fields {date_time}.csv";
	/**
	 * The JVM default-locale pattern of SimpleDateFormat, reused as the date-time formatter
	 * pattern when the configured format is empty or invalid.
	 */
	private final static transient String defaultDateFormat = new SimpleDateFormat().toLocalizedPattern();
	
	/**
	 * Progress is stageId completed stages out of stageCount, plus stageItems of stageTotalItems
	 * within the current stage. The item counters are atomic because parallel partitions advance
	 * them.
	 */
	private transient String stageName;
	private transient AtomicLong stageItems = new AtomicLong(0);
	private transient AtomicLong stageTotalItems = new AtomicLong(0);
	private transient int stageId;
	private transient int stageCount;
	/**
	 * Maps each deduplication key to the values accumulated for its group. It is a
	 * ConcurrentHashMap because parallel partitions put and get entries at the same time.
	 */
	private transient Map<String,DuplicateProperties> duplicatePropertiesMap;
	private transient boolean computeAllFields;
	private transient boolean computeAlternateFields;
	/**
	 * Cached after the prefix gains its trailing '|', so substring strips the whole prefix from
	 * each matching tag.
	 */
	private transient int fieldSubTagsPrefixLength;
	
	/**
	 * Item GUID to custom deduplication key. It is built only when the method needs a
	 * CustomDeduplicationField, and the MESSAGE_ID and MAPI_SEARCH_KEY branches of getItemKey read
	 * it.
	 */
	private transient Map<String,String> guidToKey;
	private transient Set<Item> itemsToSearch;
	private transient Set<Item> itemsToUpdate;
	/**
	 * GUID to DocIDs, built only when isDocIdMapNeeded is true. In that case every DocID lookup
	 * reads this map instead of the item's production set items.
	 */
	private transient Map<String,Set<String>> guidToDocId;
	private transient boolean isDocIdMapNeeded;
	private transient String effectiveCsvPath;
	/**
	 * Counts items that had a non-empty key in an output pass. It is reset before the custom
	 * metadata pass when the CSV pass already ran, so items are not counted twice.
	 */
	private transient AtomicLong effectiveUpdatedItems = new AtomicLong(0);
	/**
	 * Also serves as the lock that keeps CSV rows from different partitions from interleaving.
	 */
	private transient BufferedWriter bufferedWriter;
	/**
	 * getItemKey increments this each time it falls back to a GUID for lack of an MD5, so it
	 * counts calls, not distinct items. itemsToUpdateWithoutMd5Count keeps the value after the
	 * discovery pass, where each update item is keyed exactly once.
	 */
	private transient AtomicLong itemsWithoutMd5Count = new AtomicLong(0);
	private transient AtomicLong itemsToUpdateWithoutMd5Count = new AtomicLong(0);
	/**
	 * The profile, the localised names of its fields, and the internal names of its Ruby-scripted
	 * fields. The names list follows getMetadata order, and that order indexes
	 * DuplicateProperties.metadataProfile.
	 */
	private transient MetadataProfile metadataProfile;
	private transient List<String> metadataProperties;
	private transient Set<String> rubyFieldNames;
	
	/**
	 * Holds the accumulated values of one duplicate group, with one concurrent set for each field.
	 * Sets are used so that a value seen on several duplicates appears once.
	 */
	class DuplicateProperties {
		Set<String> custodians = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
		Set<String> itemNames = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
		Set<String> itemDates = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
		Set<String> paths = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
		Set<String> tags = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
		Set<String> subTags = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
		Set<String> guids = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
		Set<String> parentGuids = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
		Set<String> topLevelParentGuids = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
		Set<String> docIds = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
		Set<String> familyDocIds = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
		/**
		 * One set per metadata profile field, in profile order. After construction only the inner
		 * sets change, so threads share this list without adding to it.
		 */
		List<Set<String>> metadataProfile = new ArrayList<Set<String>>();
		
		/**
		 * Leaves metadataProfile empty. It is used when no profile is loaded, and then no code
		 * indexes the list.
		 */
		public DuplicateProperties() {
		}

		/**
		 * Creates one empty set for each profile property, so index i matches the i-th entry of
		 * metadataProfile.getMetadata().
		 */
		public DuplicateProperties(List<String> metadataProperties) {
			for (String metadataProperty : metadataProperties) {
				metadataProfile.add(Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>()));
			}
		}
	}
	
	@Override
	public void startTriggered() throws Exception {
		// Parameters are resolved on the calling thread and written back over the option fields,
		// so later code and later runs see the resolved text.
		searchScope = executionContext.evalParameters(searchScope, this);
		updateItemsScope = executionContext.evalParameters(updateItemsScope, this);
		fieldItemDatesFormat = executionContext.evalParameters(fieldItemDatesFormat, this);
		fieldSubTagsPrefix = executionContext.evalParameters(fieldSubTagsPrefix, this);
		separator = executionContext.evalParameters(separator, this);
		
		// A missing profile stops the operation before the worker thread starts, with a warning
		// and ERROR state.
		if (fieldMetadataProfile) {
			metadataProfile = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, fieldMetadataProfileName);
			if (metadataProfile == null) {
	    			addWarning(iu.getFormattedString("MetadataExportOperation.Warning.CannotFindMetadataProfile", fieldMetadataProfileName));
				executionState = ExecutionState.ERROR;
				return;
			}
			
			metadataProperties = new ArrayList<String>();
			rubyFieldNames = new TreeSet<String>();
			
			for (MetadataItem metadataItem : metadataProfile.getMetadata()) {
				metadataProperties.add(metadataItem.getLocalisedName());
				// Ruby-scripted fields are recorded by internal name and passed to
				// MetadataItemUtils.evaluate. A single warning lists them all.
				if (MetadataItemUtils.isRubyScript(metadataItem)) {
					rubyFieldNames.add(metadataItem.getName());
					LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
				}
			}
			
			if (rubyFieldNames.size() > 0) {
				addWarning(iu.getFormattedString("MetadataExportOperation.Warning.RubyFields", String.join(", ", rubyFieldNames)));
			}
		}
		
		executionContext.closeAllTabs();
		// There are four base stages. One more is added when both outputs are written, and another
		// inside the thread when a dictionary must be built. getPercentageComplete divides by the
		// final count.
		stageCount = 4;
		stageId = 0;
		stageItems.set(0);
		
		if (resultsOutputCsv && resultsOutputCustomMetadata) stageCount += 1;
		
		startTriggerThread = new Thread(() -> {
			try {
				// ALL_ALTERNATE sets both flags, so such runs emit an "All" and an "Alternate"
				// column for each field.
				computeAllFields = fieldsInclusiveness == FieldsInclusiveness.ALL || fieldsInclusiveness == FieldsInclusiveness.ALL_ALTERNATE;
				computeAlternateFields = fieldsInclusiveness == FieldsInclusiveness.ALTERNATE || fieldsInclusiveness == FieldsInclusiveness.ALL_ALTERNATE;
				boolean isDocIdComputationRequired = fieldLowestFamilyDocId || originalFieldDocIds || fieldDocIds;
				// Only versions below 7.4.0 need the precomputed GUID-to-DocID map, and only when
				// some DocID output is requested. Otherwise DocIDs come from each item's
				// production set items.
				isDocIdMapNeeded = isDocIdComputationRequired && executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0;
				
				duplicatePropertiesMap = new ConcurrentHashMap<String,DuplicateProperties>();
				
				addExecutionLog(iu.getFormattedString("GenerateDuplicateFieldsOperation.Log.ScopeQuery", searchScope));
				// has-exclusion:0 keeps excluded items out of both scopes.
				String itemsToSearchQuery = NuixUtils.addAndQuery(searchScope, "has-exclusion:0");
				LOGGER.info("Searching for items in scope: " + itemsToSearchQuery);
				itemsToSearch = executionContext.nuixCase.searchUnsorted(itemsToSearchQuery);
				LOGGER.info("Got " + itemsToSearch.size() + " items");
				addExecutionLog(iu.getNumeralString("GenerateDuplicateFieldsOperation.Log.ScopeCount", itemsToSearch.size()));
				
				addExecutionLog(iu.getFormattedString("GenerateDuplicateFieldsOperation.Log.UpdateItemsQuery", updateItemsScope));
				String itemsToUpdateQuery = NuixUtils.addAndQuery(updateItemsScope, "has-exclusion:0");
				LOGGER.info("Searching for items to update: " + itemsToUpdateQuery);
				itemsToUpdate = executionContext.nuixCase.searchUnsorted(itemsToUpdateQuery);
				LOGGER.info("Got " + itemsToUpdate.size() + " items");
				addExecutionLog(iu.getNumeralString("GenerateDuplicateFieldsOperation.Log.UpdateItemsCount", itemsToUpdate.size()));
				
				if (stopRequested) {
					trackStopped();
					return;
				}
				
				stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.SearchingForItemsInScope");
				// The union of both scopes, still without excluded items. It feeds the dictionary,
				// the DocID map and, in "All" mode, the value collection.
				String itemsToUpdateOrSearchQuery = NuixUtils.addAndQuery(NuixUtils.addOrQueryString(updateItemsScope, searchScope), "has-exclusion:0");
				LOGGER.info("Searching for items to search or update: " + itemsToUpdateOrSearchQuery);
				Set<Item> itemsToUpdateOrSearch = executionContext.nuixCase.searchUnsorted(itemsToUpdateOrSearchQuery);
				LOGGER.info("Got " + itemsToUpdateOrSearch.size() + " items");
				executionContext.workflowExecution.checkMemoryUsage("Done searching for items in scope");
				
				if (stopRequested) {
					trackStopped();
					return;
				}
					
				addExecutionLog(iu.getFormattedString("GenerateDuplicateFieldsOperation.Log.FindDuplicateItems", deduplicateBy));
				addExecutionLog(iu.getFormattedString("GenerateDuplicateFieldsOperation.Log.FindDuplicatesMethod", deduplicationMethod));
				addExecutionLog(iu.getFormattedString("GenerateDuplicateFieldsOperation.Log.ResultsInclusiveness", fieldsInclusiveness));
				addExecutionLog(iu.getFormattedString("GenerateDuplicateFieldsOperation.Log.Separator", separator));
				addExecutionLog(iu.getFormattedString("GenerateDuplicateFieldsOperation.Log.MaxFieldsLength", maxFieldsLength));
				addExecutionLog(iu.getFormattedString("GenerateDuplicateFieldsOperation.Log.FieldsToGenerate", getFieldsToGenerate()));
				
				CustomDeduplicationField customDeduplicationField = CustomDeduplicationField.getFromDeduplicationMethod(deduplicationMethod);
				if (customDeduplicationField != null) {
					stageCount++;
					
					// In family mode getItemKey looks up the key of each item's top-level item.
					// The top-level items are therefore added so their GUIDs are in the dictionary
					// even when they are outside both scopes.
					if (deduplicateBy == DeduplicateBy.FAMILY) {
						LOGGER.info("Finding top-level items of items to search or update");
						Set<Item> itemsToUpdateOrSearchTopLevel = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(itemsToUpdateOrSearch);
						LOGGER.info("Got " + itemsToUpdateOrSearchTopLevel.size() + " items");
						LOGGER.info("Union of of top-level with original search");
						Set<Item> itemsToUpdateOrSearchPlusTopLevel = executionContext.nuixUtilities.getItemUtility().union(itemsToUpdateOrSearch, itemsToUpdateOrSearchTopLevel);
						LOGGER.info("Got " + itemsToUpdateOrSearchPlusTopLevel.size() + " items");
						LOGGER.info("Building Key dictionary");
						stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.BuildingDictionary");
						stageTotalItems.set(itemsToUpdateOrSearchPlusTopLevel.size());
						// The dictionary build shares the stageItems counter, so progress output
						// reads it during this stage.
						guidToKey = ItemsUtils.guidToKey(itemsToUpdateOrSearchPlusTopLevel, customDeduplicationField, stageItems);
					}
					else {
						LOGGER.info("Building Key dictionary");
						stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.BuildingDictionary");
						stageTotalItems.set(itemsToUpdateOrSearch.size());
						guidToKey = ItemsUtils.guidToKey(itemsToUpdateOrSearch, customDeduplicationField, stageItems);
					}
					
					stageId++;
				}
				
				if (stopRequested) {
					trackStopped();
					return;
				}
				
				// Discovery keys each update item once. This creates the map entries that the
				// compute stage fills and that both output passes read.
				stageItems.set(0);
				stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.DiscoveringItemsInScope");
				LOGGER.info("Discovering " + itemsToUpdate.size() + " items in scope");
				stageTotalItems.set(itemsToUpdate.size());
				itemsWithoutMd5Count.set(0);
				
				executionContext.workflowExecution.checkMemoryUsage("Done discovering items in scope");
				
				Partitioner<Item> partitioner;
				// Items are processed in parallel chunks of 1000. A chunk that starts after a stop
				// request is skipped whole.
				partitioner = new FixedSizeChunkPartitioner<Item>(itemsToUpdate, 1000);
				Parallel.forEachPartitioned(partitioner, iterator -> {
					if (stopRequested) return;
					
					while (iterator.hasNext()) {
						Item itemToUpdate = iterator.next();
						String deduplicationKey = getItemKey(itemToUpdate);
						
						// A null or empty key creates no entry. Both output passes skip such items
						// too, so they get no output.
						if (deduplicationKey != null && deduplicationKey.length() > 0) {
							if (metadataProperties != null) {
								// All entries are still empty here, so a later put for the same
								// key only replaces one empty object with another.
								duplicatePropertiesMap.put(deduplicationKey, new DuplicateProperties(metadataProperties));
							}
							else {
								duplicatePropertiesMap.put(deduplicationKey, new DuplicateProperties());
							}
						}
						
						stageItems.incrementAndGet();
					}
				});
				
				// Keeps the discovery-pass count, since later passes call getItemKey again and
				// keep incrementing the live counter.
				itemsToUpdateWithoutMd5Count.set(itemsWithoutMd5Count.longValue());
				
				if (stopRequested) {
					trackStopped();
					return;
				}
				
				if (isDocIdMapNeeded) {
					LOGGER.info("Building guids to DocId mapping for items to update, items searches");
					guidToDocId = ItemsUtils.getItemGuidToDocIdsDictionary(executionContext.nuixCase, itemsToUpdateOrSearch);
					addWarning(iu.getString("GenerateDuplicateFieldsOperation.Warning.DocIdComputationInNuixVersionsBelowHasHighMemoryUsage"));
				}
				
				stageId++;
				stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.ComputingDuplicateFields");
				stageItems.set(0);
				Set<Item> itemsToBuildFieldValuesOn;
				
				// In "All" mode, values come from both scopes so the update items' own values
				// appear in their groups. Alternate-only output drops each item's own value
				// anyway, so the search scope is enough.
				if (computeAllFields) {
					LOGGER.info("Building field values on itemsToUpdateOrSearchPlusTopLevel");
					itemsToBuildFieldValuesOn = itemsToUpdateOrSearch;
				}
				else {
					LOGGER.info("Building field values on itemsToSearch");
					itemsToBuildFieldValuesOn = itemsToSearch;
				}
				
				stageTotalItems.set(itemsToBuildFieldValuesOn.size());
				LOGGER.info("Building fields values for " + itemsToBuildFieldValuesOn.size() + " items");
				
				// Normalising the prefix here, after the log line was written, makes "Issues" and
				// "Issues|" behave the same.
				if (fieldSubTagsPrefix.length() > 0 && !fieldSubTagsPrefix.endsWith("|")) fieldSubTagsPrefix = fieldSubTagsPrefix + "|";
				fieldSubTagsPrefixLength = fieldSubTagsPrefix.length();
				// An empty prefix would match every tag, so the run collects full tags instead of
				// sub-tags.
				if (fieldSubTags && fieldSubTagsPrefixLength == 0) {
					fieldSubTags = false;
					fieldTags = true;
				}
				
				if (fieldItemDates) {
					// Both an empty pattern and one the formatter rejects fall back to
					// defaultDateFormat with a warning. The pattern is checked once here so
					// getFormattedDate can use it without checks.
					if (fieldItemDatesFormat.length() == 0) {
						fieldItemDatesFormat = defaultDateFormat;
						addWarning(iu.getFormattedString("GenerateDuplicateFieldsOperation.Warning.NoDateFormatSpecified", fieldItemDatesFormat));
					}
					
					try {
						DateTimeFormat.forPattern(fieldItemDatesFormat);
					} catch (IllegalArgumentException e) {
						fieldItemDatesFormat = defaultDateFormat;
						addWarning(iu.getFormattedString("GenerateDuplicateFieldsOperation.Warning.InvalidDateFormatDefaulted", fieldItemDatesFormat));
					}
				}
				
				partitioner = new FixedSizeChunkPartitioner<Item>(itemsToBuildFieldValuesOn, 1000);
				
				try {
					// A stop request throws out of the partition. The exception lands in the outer
					// catch below, and the stop check after it then marks the run stopped.
					Parallel.forEachPartitioned(partitioner, iterator -> {
						if (stopRequested) throw new WorkflowExecutionStopRequested();
						
						while (iterator.hasNext()) {
							Item itemToSearch = iterator.next();
							
							try {
								// If the item is not the top-level item and we are forcing top-level items, then there is nothing to operate on.
								if (deduplicateBy == DeduplicateBy.TOP_LEVEL_ITEM && !itemToSearch.isTopLevel())
									continue;
									
								// The key must match one created in discovery. A null result or a
								// key with no map entry means the item contributes nothing.
								String deduplicationKey = getItemKey(itemToSearch);
								
								if (deduplicationKey != null) {
									DuplicateProperties duplicateProperties = duplicatePropertiesMap.get(deduplicationKey);
									
									if (duplicateProperties != null) {
										if (fieldCustodians) {
											String custodian = itemToSearch.getCustodian();
											if (custodian != null) {
												duplicateProperties.custodians.add(custodian);
											}
										}
										
										if (fieldItemNames) {
											String itemName = itemToSearch.getName();
											if (itemName != null) duplicateProperties.itemNames.add(itemToSearch.getName());
										}
							
										if (fieldItemDates) {
											DateTime itemDate = itemToSearch.getDate();
											if (itemDate != null) {
												String formattedDate = getFormattedDate(itemDate);
												duplicateProperties.itemDates.add(formattedDate);
											}
										}
										
										if (fieldPaths) {
											// The path form must be the same one itemToCsvLine and
											// updateItemsCustomMetadataFields compute for the
											// item, or alternate exclusion would not match it.
											String path = omitEvidenceNameFromPaths ? ItemsUtils.getItemPathWithoutEvidenceName(itemToSearch) : ItemsUtils.getItemPath(itemToSearch);
											duplicateProperties.paths.add(path);
										}
										
										if (fieldTags) {
											duplicateProperties.tags.addAll(itemToSearch.getTags());
										}
										
										if (fieldSubTags) {
											for (String tag : itemToSearch.getTags()) {
												// Only tags under the prefix count. With prefix
												// "Issues|", the tag "Issues|Hot" adds "Hot" and the
												// tag "Other" is ignored.
												if (tag.startsWith(fieldSubTagsPrefix)) {
													duplicateProperties.subTags.add(tag.substring(fieldSubTagsPrefixLength));
												}
											}
										}
										
										if (fieldGuids) {
											String guid = itemToSearch.getGuid();
											if (guid != null) duplicateProperties.guids.add(guid);
										}
										
										if (fieldParentGuids) {
											String guid = null;
											try {
												// A parent that cannot be cast or read is logged,
												// and the item adds no parent GUID.
												guid = ((Item)itemToSearch.getParent()).getGuid();
											} catch (Exception e) {
												LOGGER.info("Cannot get item parent guid " + itemToSearch.getGuid(), e);
											}
											if (guid != null) duplicateProperties.parentGuids.add(guid);
										}
										
										if (fieldTopLevelParentGuids) {
											String guid = null;
											try {
												// This is the GUID of the top-level item's parent.
												// Any failure along the chain, including a null
												// top-level item, is logged and skipped.
												guid = ((Item)itemToSearch.getTopLevelItem().getParent()).getGuid();
											} catch (Exception e) {
												LOGGER.info("Cannot get item top-level parent guid " + itemToSearch.getGuid(), e);
											}
											if (guid != null) duplicateProperties.topLevelParentGuids.add(guid);
										}
										
										if (fieldDocIds) {
											// The DocID source depends on the version-driven mode.
											// The map may lack a GUID, and then nothing is added.
											if (isDocIdMapNeeded) {
												Set<String> docIds = guidToDocId.get(itemToSearch.getGuid());
												if (docIds != null) duplicateProperties.docIds.addAll(docIds);
											}
											else {
												for (ProductionSetItem productionSetItem : itemToSearch.getProductionSetItems()) {
													duplicateProperties.docIds.add(productionSetItem.getDocumentNumber().toString());
												}
											}
										}
										
										if (fieldLowestFamilyDocId) {
											// Collects the DocIDs of the item's top-level item.
											// The output passes later take the smallest of these
											// per group.
											Item topLevelItem = itemToSearch.getTopLevelItem();
											if (topLevelItem != null) {
												if (isDocIdMapNeeded) {
													Set<String> familyDocIds = guidToDocId.get(topLevelItem.getGuid());
													if (familyDocIds != null) duplicateProperties.familyDocIds.addAll(familyDocIds);
												}
												else {
													for (ProductionSetItem productionSetItem : topLevelItem.getProductionSetItems()) {
														duplicateProperties.familyDocIds.add(productionSetItem.getDocumentNumber().toString());
													}
												}
											}
										}
										if (fieldMetadataProfile) {
											// The counter i is advanced even when evaluation
											// fails, so each value stays in the set of its own
											// profile field.
											int i = 0;
											for (MetadataItem metadataItem : metadataProfile.getMetadata()) {
												try {
													String value = MetadataItemUtils.evaluate(metadataItem, itemToSearch, rubyFieldNames);
													duplicateProperties.metadataProfile.get(i).add(value);
												} catch (Exception e) {
													LOGGER.info("Cannot evaluate metadata " + metadataItem.getLocalisedName() + " for item " + itemToSearch.getGuid(), e);
												}
												i++;
											}
										}
									}
								}
							} catch (Exception e) {
								LOGGER.error("Cannot build fields value for item " + itemToSearch.getGuid(), e);
								addWarning(iu.getFormattedString("GenerateDuplicateFieldsOperation.Warning.ErrorProcessingItem", itemToSearch.getGuid(), e.getLocalizedMessage()));
							}
							
							stageItems.incrementAndGet();
						}
					});
				}
				catch (Exception e) {
					LOGGER.warn("Exception thrown while processing items", e);
					addWarning(iu.getFormattedString("GenerateDuplicateFieldsOperation.Warning.ErrorProcessingItems", e.getLocalizedMessage()));
				}
				
				executionContext.workflowExecution.checkMemoryUsage("Done building field values");
				if (stopRequested) {
					trackStopped();
					return;
				}
				
				// The update items' count becomes the progress total for the output stage that
				// follows.
				stageId++;
				stageItems.set(0);
				stageTotalItems.set(itemsToUpdate.size());
				
				if (resultsOutputCsv) {
					stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.WritingCSVFile");
					LOGGER.info("Unpacking path: " + resultsCsvPath);
					// The path is resolved here rather than at start, so a {date_time} token
					// reflects when the file is created.
					effectiveCsvPath = executionContext.evalParameters(resultsCsvPath, this);
					addExecutionLog(iu.getFormattedString("GenerateDuplicateFieldsOperation.Log.OutputCSV", effectiveCsvPath));
					
					try {
						// Ensure the directory will exist
						File outputFile = new File(effectiveCsvPath);
						
						// mkdirs also creates any missing higher directory levels.
						if (!outputFile.getParentFile().exists()) {
							outputFile.getParentFile().mkdirs();
						}
						
						// The file is written as UTF-8, starting with a byte order mark.
						// effectiveCsvPath then holds the absolute path for the built-in
						// parameters.
						bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile.getAbsoluteFile()), StandardCharsets.UTF_8));
						bufferedWriter.write('\ufeff');
						effectiveCsvPath = outputFile.getAbsolutePath();
					} catch (IOException e) {
						// If the configured location fails, the run retries at the default
						// template path. Only a second failure sets ERROR and ends the run.
						addWarning(iu.getFormattedString("GenerateDuplicateFieldsOperation.Warning.CouldNotWriteResultsToRequestsCSVPath", resultsCsvPath));
						LOGGER.error("Cannot create file at location specified in workflow.", e);
						LOGGER.info("Unpacking path: " + defaultResultsCsvPath);
						effectiveCsvPath = executionContext.evalParameters(defaultResultsCsvPath, this);
						
						try {
							File outputFile = new File(effectiveCsvPath);
							if (!outputFile.getParentFile().exists()) {
								outputFile.getParentFile().mkdir();
							}
							bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFile.getAbsoluteFile()), StandardCharsets.UTF_8));
							effectiveCsvPath = outputFile.getAbsolutePath();
						} catch (IOException e1) {
							LOGGER.error("Cannot create file at default location.", e1);
							exception = e1;
							executionState = ExecutionState.ERROR;
							return;
						}
					}
					
					try {
						// The header goes out first with no line ending. Each row then begins with
						// CRLF, so the file does not end with a line break.
						writeCsvHeader();
						partitioner = new FixedSizeChunkPartitioner<Item>(itemsToUpdate, 1000);
						try {
						// Rows are written in whatever order partitions finish, not in item order.
						Parallel.forEachPartitioned(partitioner, iterator -> {
							if (stopRequested) throw new WorkflowExecutionStopRequested();
							
							while (iterator.hasNext()) {
								Item itemToUpdate = iterator.next();
								if (stopRequested) {
									trackStopped();
									return;
								}
								try {
									StringBuilder stringBuilder = itemToCsvLine(itemToUpdate);
									// Holding the writer's lock keeps each row whole and in one
									// piece.
									synchronized (bufferedWriter) {
										stageItems.incrementAndGet();
										try {
											bufferedWriter.append(stringBuilder);
										} catch (IOException e) {
											LOGGER.error("Cannot write data to output file", e);
											exception = e;
											executionState = ExecutionState.ERROR;
											return;						
										}
									}
								} catch (Exception e) {
									LOGGER.error("", e);
								}
							}
						});
						} finally {
							// The writer is closed in finally, so the file is released even if the
							// pass throws.
							bufferedWriter.close();
						}
					} catch (IOException e) {
						LOGGER.error("Cannot write data to output file", e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}
									
					if (resultsOutputCustomMetadata) {
						// Needed for writing custom metadata
						effectiveUpdatedItems.set(0);
						itemsWithoutMd5Count.set(0);
					}
					
					stageId++;
					stageItems.set(0);
					stageTotalItems.set(itemsToUpdate.size());
					
					executionContext.workflowExecution.checkMemoryUsage("Done writing CSV");
				}
				
				if (resultsOutputCustomMetadata) {
					stageName = iu.getString("GenerateDuplicateFieldsOperation.Stage.AssigningFieldValues");
					stageTotalItems.set(itemsToUpdate.size());
					LOGGER.info("Assigning field values to " + itemsToUpdate.size() + " items");
					
					addExecutionLog(iu.getString("GenerateDuplicateFieldsOperation.Log.SetAsCustomMetadata"));
					if (appendToPreviousMetadata) addExecutionLog(iu.getString("GenerateDuplicateFieldsOperation.Log.AppendMetadataToPreviousValues"));
					
					partitioner = new FixedSizeChunkPartitioner<Item>(itemsToUpdate, 1000);
					// Each item's custom metadata is updated in parallel, and each item only
					// touches its own map.
					Parallel.forEachPartitioned(partitioner, iterator -> {
						if (stopRequested) {
							trackStopped();
							return;
						}
						
						while (iterator.hasNext()) {
							Item item = iterator.next();
							updateItemsCustomMetadataFields(item);
						}
					});
					
					executionContext.workflowExecution.checkMemoryUsage("Done assigning metadata");
				}
				
				// Reports how many update items had a usable key in the last output pass.
				addExecutionLog(iu.getNumeralString("GenerateDuplicateFieldsOperation.Log.UpdateItemsEffectiveSize", effectiveUpdatedItems.get()));
				
			    LOGGER.info("Reporting on items without MD5: " + itemsToUpdateWithoutMd5Count);
				if (itemsToUpdateWithoutMd5Count.get() > 0) {
					if (deduplicateBy == DeduplicateBy.FAMILY) {
						// The two verb forms agree with the update-item count and the live counter
						// respectively. The family message says the missing MD5 belongs to the
						// top-level item.
						addWarning(iu.getNumeralFormattedString("GenerateDuplicateFieldsOperation.Warning.TopLevelMD5HashValues", itemsToUpdateWithoutMd5Count.get(),
								itemsToUpdateWithoutMd5Count.get() == 1 ? "does" : "do",
							    itemsWithoutMd5Count.get() == 1 ? "was" : "were"));
					}
					else {
						addWarning(iu.getNumeralFormattedString("GenerateDuplicateFieldsOperation.Warning.NotHaveMD5HashValues", itemsToUpdateWithoutMd5Count.get(),
								itemsToUpdateWithoutMd5Count.get() == 1 ? "does" : "do",
							    itemsWithoutMd5Count.get() == 1 ? "was" : "were"));
					}
				}

				if (resultsOutputCsv) {
					// Publishes the CSV path and its folder as built-in parameters that later
					// operations can resolve.
					executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_metadata_export_file}", effectiveCsvPath));
					executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}", new File(effectiveCsvPath).getParentFile().getAbsolutePath()));
				}
				
				trackFinished();
			}
			catch (Exception exception) {
				LOGGER.error("Operation unchecked exception", exception);
				this.exception = exception;
				executionState = ExecutionState.ERROR;
			}
		});
		
		startTriggerThread.setName("Selmevik - Operation " + getName());
		// startTriggered returns as soon as the thread starts, and progress is then read from the
		// stage counters.
		startTriggerThread.start();
	}
	
	/**
	 * Computes the grouping key for an item from the method and deduplicateBy options. It returns
	 * null for method and grouping pairs it does not cover. A missing MD5 falls back to a GUID,
	 * which puts that item or family in a group of its own, and increments itemsWithoutMd5Count.
	 */
	private String getItemKey(Item item) {
		if (deduplicationMethod == DeduplicationMethod.MD5) {
			// A family key is the top-level MD5 plus the item's name path up to the top level. For
			// example, "att.pdf" under top-level "mail.msg" with MD5 H gives "H-att.pdf/mail.msg",
			// while the top-level item itself gives "H-".
			if (deduplicateBy == DeduplicateBy.FAMILY) {
				Item topLevelItem = item.getTopLevelItem();
				if (topLevelItem == null) topLevelItem = item;
				String topLevelKey = topLevelItem.getDigests().getMd5();
				if (topLevelKey == null || topLevelKey.length() == 0) {
					topLevelKey = topLevelItem.getGuid();
					itemsWithoutMd5Count.incrementAndGet();
				}
				String itemKey;
				
				if (!topLevelItem.equals(item)) {
					String nameInsideFamily = item.getName();
					Item familyPointer = item;
					
					// Each step moves to the parent and appends its name, so the top-level item's
					// own name ends the path. This assumes the top-level item is reachable through
					// getParent.
					while (!topLevelItem.equals(familyPointer)) {
						familyPointer = (Item)familyPointer.getParent();
						nameInsideFamily = nameInsideFamily + "/" + familyPointer.getName();
					}
					
					itemKey = nameInsideFamily;
				}
				else {
					itemKey = "";
				}
								
				return topLevelKey + "-" + itemKey;
			}
			else if (deduplicateBy == DeduplicateBy.INDIVIDUAL) {
				String key = item.getDigests().getMd5();
				if (key == null || key.length() == 0) {
					key = item.getGuid();
					itemsWithoutMd5Count.incrementAndGet();
				}
				return key;
			}
			else if (deduplicateBy == DeduplicateBy.TOP_LEVEL_ITEM) {
				Item topLevelItem = item.getTopLevelItem();
				if (topLevelItem == null) topLevelItem = item;
				String key = topLevelItem.getDigests().getMd5();
				if (key == null || key.length() == 0) {
					key = topLevelItem.getGuid();
					itemsWithoutMd5Count.incrementAndGet();
				}
				return key;
			}
		}
		else if (deduplicationMethod == DeduplicationMethod.MD5_PER_CUSTODIAN) {
			if (deduplicateBy == DeduplicateBy.FAMILY) {
				Item topLevelItem = item.getTopLevelItem();
				
				if (topLevelItem == null) topLevelItem = item;
				
				String custodian = topLevelItem.getCustodian();
				if (custodian == null) custodian = "";
				
				String topLevelKey;
				
				String md5 = topLevelItem.getDigests().getMd5();
				if (md5 == null || md5.length() == 0) {
					topLevelKey = topLevelItem.getGuid();
					itemsWithoutMd5Count.incrementAndGet();
				}
				else {
					topLevelKey = custodian + md5;
				}
				
				String itemKey;
				
				if (!topLevelItem.equals(item)) {
					String nameInsideFamily = item.getName();
					Item familyPointer = item;
					
					while (!topLevelItem.equals(familyPointer)) {
						familyPointer = (Item)familyPointer.getParent();
						nameInsideFamily = nameInsideFamily + "/" + familyPointer.getName();
					}
					
					itemKey = nameInsideFamily;
				}
				else 
					itemKey = "";
								
				return topLevelKey + "-" + itemKey;
			}
			else if (deduplicateBy == DeduplicateBy.INDIVIDUAL) {
				String custodian = item.getCustodian();
				if (custodian == null) custodian = "";
				
				String key;
				String md5 = item.getDigests().getMd5();
				
				if (md5 == null || md5.length() == 0) {
					key = item.getGuid();
					itemsWithoutMd5Count.incrementAndGet();
				}
				else {
					key = custodian + md5;
				}
				
				return key;
			}
			else if (deduplicateBy == DeduplicateBy.TOP_LEVEL_ITEM) {
				Item topLevelItem = item.getTopLevelItem();
				if (topLevelItem == null) topLevelItem = item;
				String custodian = topLevelItem.getCustodian();
				if (custodian == null) custodian = "";
				String key;
				String md5 = topLevelItem.getDigests().getMd5();
				
				if (md5 == null || md5.length() == 0) {
					key = topLevelItem.getGuid();
					itemsWithoutMd5Count.incrementAndGet();
				}
				else {
					key = custodian + md5;
				}
				return key;
			}
		}
		else if (deduplicationMethod == DeduplicationMethod.MESSAGE_ID || deduplicationMethod == DeduplicationMethod.MAPI_SEARCH_KEY) {
			if (deduplicateBy == DeduplicateBy.FAMILY) {
				Item topLevelItem = item.getTopLevelItem();
				if (topLevelItem == null) topLevelItem = item;
				
				String topLevelKey = guidToKey.get(topLevelItem.getGuid());
				
				if (topLevelKey == null || topLevelKey.length() == 0) {
					return null;
				}
				
				String itemKey; 
				
				if (!topLevelItem.equals(item)) {
					String nameInsideFamily = item.getName();
					Item familyPointer = item;
					while (!topLevelItem.equals(familyPointer)) {
						familyPointer = (Item)familyPointer.getParent();
						nameInsideFamily = nameInsideFamily + "/" + familyPointer.getName();
					}
					
					itemKey = nameInsideFamily;
				}
				else {
					// A top-level item repeats its key, giving "K-K", while a child with key K
					// gives "K-att.pdf/mail.msg".
					itemKey = topLevelKey;
				}
									
				if (itemKey == null) itemKey = item.getName();
				if (itemKey.length() == 0) {
					return null;
				}
				
				return topLevelKey + "-" + itemKey;
			}
			else if (deduplicateBy == DeduplicateBy.INDIVIDUAL) {
				return guidToKey.get(item.getGuid());
			}
			else if (deduplicateBy == DeduplicateBy.TOP_LEVEL_ITEM) {
				Item topLevelItem = item.getTopLevelItem();
				if (topLevelItem == null) topLevelItem = item;
				return guidToKey.get(topLevelItem.getGuid());
			}
		}
		
		return null;
	}
	
	/**
	 * Writes one header line whose column order must match itemToCsvLine. Every duplicate column
	 * starts with a comma, which relies on at least one original column being written first.
	 */
	private void writeCsvHeader() throws IOException {
		if (originalFieldGuid) {
			bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.ItemGUID")));
		}
		if (originalFieldDocIds) {
			if (originalFieldGuid) bufferedWriter.write(",");
			bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.ItemDocIDs")));
		}
		
		if (fieldCustodians) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllCustodians")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateCustodians")));
			}
		}
		
		if (fieldItemNames) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllItemNames")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateItemNames")));
			}
		}
		
		if (fieldItemDates) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllItemDates")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateItemDates")));
			}
		}
		
		if (fieldPaths) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllPaths")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternatePaths")));
			}
		}
		
		if (fieldTags) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllTags")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateTags")));
			}
		}
		
		if (fieldSubTags) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getFormattedString("GenerateDuplicateFieldsOperation.CSVHeader.AllSubTags", fieldSubTagsPrefix)));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getFormattedString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateSubTags", fieldSubTagsPrefix)));
			}
		}
		
		if (fieldGuids) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllGUIDs")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateGUIDs")));
			}
		}
		
		if (fieldParentGuids) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllParentGUIDs")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateParentGUIDs")));
			}
		}
		
		if (fieldTopLevelParentGuids) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllTopLevelParentGUIDs")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateTopLevelParentGUIDs")));
			}
		}
		
		if (fieldDocIds) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllDocIDs")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateDocIDs")));
			}
		}
		
		if (fieldLowestFamilyDocId) {
			if (computeAllFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllLowestFamilyDocID")));
			}
			if (computeAlternateFields) {
				bufferedWriter.write(",");
				bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateLowestFamilyDocID")));
			}
		}
		// Each profile field gets an All and/or an Alternate column in getMetadata order, matching
		// the index used in DuplicateProperties.
		if (fieldMetadataProfile) {
			for (MetadataItem metadataItem : metadataProfile.getMetadata()) {
				if (computeAllFields) {
					bufferedWriter.write(",");
					bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getFormattedString("GenerateDuplicateFieldsOperation.CSVHeader.AllField", metadataItem.getLocalisedName())));
				}
				if (computeAlternateFields) {
					bufferedWriter.write(",");
					bufferedWriter.write(FormattingUtils.encodeForCsv(iu.getFormattedString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateField", metadataItem.getLocalisedName())));
				}
			}
		}
	}
	
	
	/**
	 * Builds one CSV row for an update item, or an empty builder when it has no key. An empty
	 * builder leaves the file unchanged and the item uncounted.
	 */
	private StringBuilder itemToCsvLine(Item itemToUpdate) {
		StringBuilder stringBuilder = new StringBuilder();
		String deduplicationKey = getItemKey(itemToUpdate);
		
		if (deduplicationKey != null && deduplicationKey.length() > 0) {
			String itemGuid = itemToUpdate.getGuid();
			
			effectiveUpdatedItems.incrementAndGet();
			stringBuilder.append("\r\n");
			
			if (originalFieldGuid) {
				stringBuilder.append(FormattingUtils.encodeForCsv(itemGuid));
			}
			
			if (originalFieldDocIds) {
				if (originalFieldGuid) stringBuilder.append(",");
				
				// The item's own DocIDs are joined with separator in HashSet order and are not
				// sorted.
				StringBuilder docIds = new StringBuilder();
				Set<String> docIdSet = new HashSet<String>();
				boolean firstDocId = true;
				
				if (isDocIdMapNeeded) {
					Set<String> docIdsFromDictionary = guidToDocId.get(itemToUpdate.getGuid());
					if (docIdsFromDictionary != null) {
						docIdSet = docIdsFromDictionary;
					}
				}
				else {
					for (ProductionSetItem productionSetItem : itemToUpdate.getProductionSetItems()) {
						docIdSet.add(productionSetItem.getDocumentNumber().toString());
					}
				}
				
				for (String docId : docIdSet) {
					if (firstDocId) 
						firstDocId = false;
					else
						docIds.append(separator);
					
					docIds.append(docId);
				}
				
				stringBuilder.append(FormattingUtils.encodeForCsv(docIds.toString()));
			}
			
			// For top-level deduplication, the remaining fields are compared against the item's top-level item
			if (deduplicateBy == DeduplicateBy.TOP_LEVEL_ITEM && !itemToUpdate.isTopLevel()) {
				Item topLevelItem = itemToUpdate.getTopLevelItem();
				// The deduplication key was taken before the swap, so the group stays that of the
				// original item.
				if (topLevelItem != null) itemToUpdate = topLevelItem;
			} 
			
			// Discovery created an entry for every update item with a non-empty key, so this
			// lookup finds the entry for the same key.
			DuplicateProperties duplicateProperties = duplicatePropertiesMap.get(deduplicationKey);
			
			if (fieldCustodians) {
				// A TreeSet copy gives sorted, repeatable output.
				Set<String> sortedDuplicateCustodians = new TreeSet<String>(duplicateProperties.custodians);
				
				if (computeAllFields) {
					String custodians = FormattingUtils.join(sortedDuplicateCustodians, separator, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(custodians));
				}
				
				if (computeAlternateFields) {
					String custodian = itemToUpdate.getCustodian();
					// joinExcept drops the item's own custodian. For a group holding X and Y, an
					// item whose custodian is X gets "Y".
					String custodians = FormattingUtils.joinExcept(sortedDuplicateCustodians, separator, custodian, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(custodians));
				}
			}
			
			if (fieldItemNames) {
				Set<String> sortedDuplicateItemNames = new TreeSet<String>(duplicateProperties.itemNames);
				
				if (computeAllFields) {
					String itemNames = FormattingUtils.join(sortedDuplicateItemNames, separator, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(itemNames));
				}
				
				if (computeAlternateFields) {
					String itemName = itemToUpdate.getName();
					String itemNames = FormattingUtils.joinExcept(sortedDuplicateItemNames, separator, itemName, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(itemNames));
				}
			}
			
			if (fieldItemDates) {
				Set<String> sortedDuplicateItemDates = new TreeSet<String>(duplicateProperties.itemDates);
				
				if (computeAllFields) {
					String itemDates = FormattingUtils.join(sortedDuplicateItemDates, separator, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(itemDates));
				}
				
				if (computeAlternateFields) {
					// Formatting with the same pattern used during collection lets the item's own
					// date match its entry and be excluded.
					String itemDate = getFormattedDate(itemToUpdate.getDate());
					String itemDates = FormattingUtils.joinExcept(sortedDuplicateItemDates, separator, itemDate, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(itemDates));
				}
			}
			
			if (fieldPaths) {
				Set<String> sortedDuplicatePaths = new TreeSet<String>(duplicateProperties.paths);
				
				if (computeAllFields) {
					String paths = FormattingUtils.join(sortedDuplicatePaths, separator, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(paths));
				}
				
				if (computeAlternateFields) {
					String path = omitEvidenceNameFromPaths ? ItemsUtils.getItemPathWithoutEvidenceName(itemToUpdate) : ItemsUtils.getItemPath(itemToUpdate);
					String paths = FormattingUtils.joinExcept(sortedDuplicatePaths, separator, path, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(paths));
				}
			}
			
			if (fieldTags) {
				Set<String> sortedDuplicateTags = new TreeSet<String>(duplicateProperties.tags);
				
				if (computeAllFields) {
					String tags = FormattingUtils.join(sortedDuplicateTags, separator, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(tags));
				}
				
				if (computeAlternateFields) {
					// All of the item's own tags are excluded, not just one value.
					String tags = FormattingUtils.joinExcept(sortedDuplicateTags, separator, itemToUpdate.getTags(), maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(tags));
				}
			}
			
			if (fieldSubTags) {
				Set<String> sortedDuplicateSubTags = new TreeSet<String>(duplicateProperties.subTags);
				
				if (computeAllFields) {
					String subTags = FormattingUtils.join(sortedDuplicateSubTags, separator, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(subTags));
				}
				
				if (computeAlternateFields) {
					Set<String> itemSubTags = new HashSet<>();
					
					for (String tag : itemToUpdate.getTags()) {
						if (tag.startsWith(fieldSubTagsPrefix)) {
							itemSubTags.add(tag.substring(fieldSubTagsPrefixLength));
						}
					}
					
					String subTags = FormattingUtils.joinExcept(sortedDuplicateSubTags, separator, itemSubTags, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(subTags));
				}
			}
			
			if (fieldGuids) {
				Set<String> sortedDuplicateGuids = new TreeSet<String>(duplicateProperties.guids);
				
				if (computeAllFields) {
					String guids = FormattingUtils.join(sortedDuplicateGuids, separator, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(guids));
				}
				
				if (computeAlternateFields) {
					String guid = itemToUpdate.getGuid();
					String guids = FormattingUtils.joinExcept(sortedDuplicateGuids, separator, guid, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(guids));
				}
			}
			
			if (fieldParentGuids) {
				Set<String> sortedDuplicateGuids = new TreeSet<String>(duplicateProperties.parentGuids);
				
				if (computeAllFields) {
					String guids = FormattingUtils.join(sortedDuplicateGuids, separator, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(guids));
				}
				
				if (computeAlternateFields) {
					// If the parent cannot be read, the GUID stays empty, so no group value is
					// excluded.
					String guid = "";
					try {
						guid = ((Item)itemToUpdate.getParent()).getGuid();
					} catch (Exception e) {
						LOGGER.info("Cannot get item parent guid " + itemToUpdate.getGuid(), e);
					}
					String guids = FormattingUtils.joinExcept(sortedDuplicateGuids, separator, guid, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(guids));
				}
			}
			
			if (fieldTopLevelParentGuids) {
				Set<String> sortedDuplicateGuids = new TreeSet<String>(duplicateProperties.topLevelParentGuids);
				
				if (computeAllFields) {
					String guids = FormattingUtils.join(sortedDuplicateGuids, separator, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(guids));
				}
				
				if (computeAlternateFields) {
					String guid = "";
					try {
						guid = ((Item)itemToUpdate.getTopLevelItem().getParent()).getGuid();
					} catch (Exception e) {
						LOGGER.info("Cannot get item top-level parent guid " + itemToUpdate.getGuid(), e);
					}
					String guids = FormattingUtils.joinExcept(sortedDuplicateGuids, separator, guid, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(guids));
				}
			}
			
			if (fieldDocIds) {
				Set<String> sortedDuplicateDocIds = new TreeSet<String>(duplicateProperties.docIds);
				
				if (computeAllFields) {
					String docIds = FormattingUtils.join(sortedDuplicateDocIds, separator, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(docIds));
				}
				
				if (computeAlternateFields) {
					Set<String> itemDocIds = new HashSet<>();
					
					if (isDocIdMapNeeded) {
						Set<String> itemDocIdsFromDictionary = guidToDocId.get(itemToUpdate.getGuid());
						if (itemDocIdsFromDictionary != null) itemDocIds = itemDocIdsFromDictionary;
					}
					else {
						for (ProductionSetItem productionSetItem : itemToUpdate.getProductionSetItems()) {
							itemDocIds.add(productionSetItem.getDocumentNumber().toString());
						}
					}

					String docIds = FormattingUtils.joinExcept(sortedDuplicateDocIds, separator, itemDocIds, maxFieldsLength);
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(docIds));
				}
			}
			
			if (fieldLowestFamilyDocId) {
				// "Lowest" is the first in string order, so "ABC0010" sorts before "ABC009". When
				// the group has no family DocIDs, the value is empty.
				TreeSet<String> sortedDuplicateFamilyDocIds = new TreeSet<String>(duplicateProperties.familyDocIds);
				String lowestDuplicateFamilyDocId = "";
				
				if (!sortedDuplicateFamilyDocIds.isEmpty()) {
					lowestDuplicateFamilyDocId = sortedDuplicateFamilyDocIds.first();
				}
				
				if (computeAllFields) {
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(lowestDuplicateFamilyDocId));
				}
				
				if (computeAlternateFields) {
					// Blank the lowest family DocID when it belongs to the item itself.
					if (!isDocIdMapNeeded) {
						for (ProductionSetItem productionSetItem : itemToUpdate.getProductionSetItems()) {
							if (productionSetItem.getDocumentNumber().toString().equals(lowestDuplicateFamilyDocId)) {
								lowestDuplicateFamilyDocId = "";
								break;
							}
						}
					}
					else {
						// In map mode only the item's smallest DocID is compared with the group's
						// lowest.
						Set<String> itemDocIdsFromDictionary = guidToDocId.get(itemToUpdate.getGuid());
						if (itemDocIdsFromDictionary != null) {
							TreeSet<String> sortedItemFamilyDocIds = new TreeSet<String>(itemDocIdsFromDictionary);
							if (!sortedItemFamilyDocIds.isEmpty()) {
								String lowestFamilyDocId = sortedItemFamilyDocIds.first();
								if (lowestFamilyDocId.equals(lowestDuplicateFamilyDocId)) lowestDuplicateFamilyDocId = "";
							}
						}
					}
					
					stringBuilder.append(",");
					stringBuilder.append(FormattingUtils.encodeForCsv(lowestDuplicateFamilyDocId));
				}
			}
			
			if (fieldMetadataProfile) {
				int i = 0;
				for (MetadataItem metadataItem : metadataProfile.getMetadata()) {
					Set<String> sortedFieldValues = new TreeSet<>(duplicateProperties.metadataProfile.get(i));
					
					if (computeAllFields) {
						String values = FormattingUtils.join(sortedFieldValues, separator, maxFieldsLength);
						stringBuilder.append(",");
						stringBuilder.append(FormattingUtils.encodeForCsv(values));
					}
					
					if (computeAlternateFields) {
						String value = "";
						try {
							// A failed evaluation leaves the item's own value empty, so no group
							// value is excluded.
							value = MetadataItemUtils.evaluate(metadataItem, itemToUpdate, rubyFieldNames);
						} catch (Exception e) {
							LOGGER.info("Cannot evaluate metadata " + metadataItem.getLocalisedName() + " for item " + itemToUpdate.getGuid(), e);
						}
						String values = FormattingUtils.joinExcept(sortedFieldValues, separator, value, maxFieldsLength);
						stringBuilder.append(",");
						stringBuilder.append(FormattingUtils.encodeForCsv(values));
					}
					
					i++;
				}
			}
		}
		
		return stringBuilder;
	}
	
	/**
	 * Merges with no exclusions by passing an empty set.
	 */
	private void updateItemCustomMetadataMap(ItemCustomMetadataMap itemCustomMetadataMap, String fieldName, Set<String> additionalValues) {
		updateItemCustomMetadataMap(itemCustomMetadataMap, fieldName, additionalValues, new HashSet<String>());
	}
	
	/**
	 * Wraps a single excluded value in a set.
	 */
	private void updateItemCustomMetadataMap(ItemCustomMetadataMap itemCustomMetadataMap, String fieldName, Set<String> additionalValues, String except) {
		Set<String> exceptSet = new HashSet<>();
		exceptSet.add(except);
		updateItemCustomMetadataMap(itemCustomMetadataMap, fieldName, additionalValues, exceptSet);
	}
	
	/**
	 * Merges the stored value with the new values and writes them back sorted and joined. Stored
	 * "A; B" plus new {B, C} with exclusion {A} becomes "B; C". Pattern.quote makes the separator
	 * split literally, so "|" is not read as a regex alternation.
	 */
	private void updateItemCustomMetadataMap(ItemCustomMetadataMap itemCustomMetadataMap, String fieldName, Set<String> additionalValues, Set<String> except) {
		Set<String> previousValues = new TreeSet<String>();
		if (itemCustomMetadataMap.containsKey(fieldName)) {
			// The stored value is cast to String. A non-string value throws, and the caller's
			// catch logs it and skips the rest of the item.
			String previousValuesString = (String)itemCustomMetadataMap.get(fieldName);
			String[] splits = previousValuesString.split(Pattern.quote(separator));
			previousValues.addAll(Arrays.asList(splits));
		}
		
		previousValues.addAll(additionalValues);
		
		if (except != null) {
			String result = FormattingUtils.joinExcept(previousValues, separator, except, maxFieldsLength);
			itemCustomMetadataMap.put(fieldName, result);
		}
		else {
			String result = FormattingUtils.join(previousValues, separator, maxFieldsLength);
			itemCustomMetadataMap.put(fieldName, result);
		}
	}
	
	/**
	 * Writes the group's values into the item's custom metadata under the header names, either
	 * replacing them or merging through updateItemCustomMetadataMap. Progress counts every item,
	 * but only items with a usable key are updated and counted as effective.
	 */
	private void updateItemsCustomMetadataFields(Item itemToUpdate) {
		stageItems.incrementAndGet();
		
		try {
			String deduplicationKey = getItemKey(itemToUpdate);
			
			if (deduplicationKey != null && deduplicationKey.length() > 0) {
				effectiveUpdatedItems.incrementAndGet();
				
				DuplicateProperties duplicateProperties = duplicatePropertiesMap.get(deduplicationKey);			
				ItemCustomMetadataMap itemCustomMetadataMap = itemToUpdate.getCustomMetadata();
				
				if (fieldCustodians) {
					Set<String> sortedDuplicateCustodians = new TreeSet<String>(duplicateProperties.custodians);
					
					if (computeAllFields) {
						String custodians = FormattingUtils.join(sortedDuplicateCustodians, separator, maxFieldsLength);
						
						// Append mode merges with what is already stored. Otherwise the joined
						// group values overwrite the field.
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllCustodians"), sortedDuplicateCustodians);
						}
						else {
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllCustodians"), custodians);
						}
					}
					
					if (computeAlternateFields) {
						String custodian = itemToUpdate.getCustodian();
						
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateCustodians"), sortedDuplicateCustodians, custodian);
						}
						else {
							String custodians = FormattingUtils.joinExcept(sortedDuplicateCustodians, separator, custodian, maxFieldsLength);
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateCustodians"), custodians);
						}
					}
				}
				
				if (fieldItemNames) {
					Set<String> sortedDuplicateItemNames = new TreeSet<String>(duplicateProperties.itemNames);
					
					if (computeAllFields) {
						String itemNames = FormattingUtils.join(sortedDuplicateItemNames, separator, maxFieldsLength);
						
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllItemNames"), sortedDuplicateItemNames);
						}
						else {
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllItemNames"), itemNames);
						}
					}
					
					if (computeAlternateFields) {
						String itemName = itemToUpdate.getName();
						
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateItemNames"), sortedDuplicateItemNames, itemName);
						}
						else {
							String itemNames = FormattingUtils.joinExcept(sortedDuplicateItemNames, separator, itemName, maxFieldsLength);
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateItemNames"), itemNames);
						}
					}
				}
				
				if (fieldItemDates) {
					Set<String> sortedDuplicateItemDates = new TreeSet<String>(duplicateProperties.itemDates);
					
					if (computeAllFields) {
						String csvHeader = iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllItemDates");
						
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, csvHeader, sortedDuplicateItemDates);
						}
						else {
							String itemDates = FormattingUtils.join(sortedDuplicateItemDates, separator, maxFieldsLength);
							itemCustomMetadataMap.put(csvHeader, itemDates);
						}
					}
					
					if (computeAlternateFields) {
						String itemDate = getFormattedDate(itemToUpdate.getDate());
						String csvHeader = iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateItemDates");
						
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, csvHeader, sortedDuplicateItemDates, itemDate);
						}
						else {
							String itemDates = FormattingUtils.joinExcept(sortedDuplicateItemDates, separator, itemDate, maxFieldsLength);
							itemCustomMetadataMap.put(csvHeader, itemDates);
						}
					}
				}
				
				if (fieldPaths) {
					Set<String> sortedDuplicatePaths = new TreeSet<String>(duplicateProperties.paths);
					
					if (computeAllFields) {
						String paths = FormattingUtils.join(sortedDuplicatePaths, separator, maxFieldsLength);
						
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllPaths"), sortedDuplicatePaths);
						}
						else {
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllPaths"), paths);
						}
					}
					
					if (computeAlternateFields) {
						String path = omitEvidenceNameFromPaths ? ItemsUtils.getItemPathWithoutEvidenceName(itemToUpdate) : ItemsUtils.getItemPath(itemToUpdate);
						
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternatePaths"), sortedDuplicatePaths, path);
						}
						else {
							String paths = FormattingUtils.joinExcept(sortedDuplicatePaths, separator, path, maxFieldsLength);
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternatePaths"), paths);
						}
					}
				}
				
				if (fieldTags) {
					Set<String> sortedDuplicateTags = new TreeSet<String>(duplicateProperties.tags);
					
					if (computeAllFields) {
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllTags"), sortedDuplicateTags);
						}
						else {
							String tags = FormattingUtils.join(sortedDuplicateTags, separator, maxFieldsLength);
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllTags"), tags);
						}
					}
					
					if (computeAlternateFields) {
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateTags"), sortedDuplicateTags, itemToUpdate.getTags());
						}
						else {
							String tags = FormattingUtils.joinExcept(sortedDuplicateTags, separator, itemToUpdate.getTags(), maxFieldsLength);
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateTags"), tags);
						}
					}
				}
				
				if (fieldSubTags) {
					Set<String> sortedDuplicateSubTags = new TreeSet<String>(duplicateProperties.subTags);
					
					if (computeAllFields) {
						if (appendToPreviousMetadata) {
							// The append and overwrite branches write to different field names:
							// the overwrite names include the sub-tag prefix, and the append names
							// do not.
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllSubTagsAppend"), sortedDuplicateSubTags);
						}
						else {
							String subTags = FormattingUtils.join(sortedDuplicateSubTags, separator, maxFieldsLength);
							itemCustomMetadataMap.put(iu.getFormattedString("GenerateDuplicateFieldsOperation.CSVHeader.AllSubTagsAppendTagPrefix", fieldSubTagsPrefix), subTags);
						}
					}
					
					if (computeAlternateFields) {
						Set<String> itemSubTags = new HashSet<>();
						
						for (String tag : itemToUpdate.getTags()) {
							if (tag.startsWith(fieldSubTagsPrefix)) {
								itemSubTags.add(tag.substring(fieldSubTagsPrefixLength));
							}
						}
						
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateSubTagsAppend"), sortedDuplicateSubTags, itemSubTags);
						}
						else {
							String subTags = FormattingUtils.joinExcept(sortedDuplicateSubTags, separator, itemSubTags, maxFieldsLength);
							itemCustomMetadataMap.put(iu.getFormattedString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateSubTagsAppendTagPrefix", fieldSubTagsPrefix), subTags);
						}
					}
				}
				
				if (fieldGuids) {
					Set<String> sortedDuplicateGuids = new TreeSet<String>(duplicateProperties.guids);
					
					if (computeAllFields) {
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllGUIDs"), sortedDuplicateGuids);
						}
						else {
							String guids = FormattingUtils.join(sortedDuplicateGuids, separator, maxFieldsLength);
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllGUIDs"), guids);
						}
					}
					
					if (computeAlternateFields) {
						String guid = itemToUpdate.getGuid();
						
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateGUIDs"), sortedDuplicateGuids, guid);
						}
						else {
							String guids = FormattingUtils.joinExcept(sortedDuplicateGuids, separator, guid, maxFieldsLength);
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateGUIDs"), guids);
						}
					}
				}
				
				if (fieldParentGuids) {
					Set<String> sortedDuplicateGuids = new TreeSet<String>(duplicateProperties.parentGuids);
					
					if (computeAllFields) {
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllParentGUIDs"), sortedDuplicateGuids);
						}
						else {
							String guids = FormattingUtils.join(sortedDuplicateGuids, separator, maxFieldsLength);
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllParentGUIDs"), guids);
						}
					}
					
					if (computeAlternateFields) {
						String guid = "";
						try {
							guid = ((Item)itemToUpdate.getParent()).getGuid();
						} catch (Exception e) {
							LOGGER.info("Cannot get item parent guid " + itemToUpdate.getGuid(), e);
						}
						
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateParentGUIDs"), sortedDuplicateGuids, guid);
						}
						else {
							String guids = FormattingUtils.joinExcept(sortedDuplicateGuids, separator, guid, maxFieldsLength);
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateParentGUIDs"), guids);
						}
					}
				}
				
				if (fieldTopLevelParentGuids) {
					Set<String> sortedDuplicateGuids = new TreeSet<String>(duplicateProperties.topLevelParentGuids);
					
					if (computeAllFields) {
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllTopLevelParentGUIDs"), sortedDuplicateGuids);
						}
						else {
							String guids = FormattingUtils.join(sortedDuplicateGuids, separator, maxFieldsLength);
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllTopLevelParentGUIDs"), guids);
						}
					}
					
					if (computeAlternateFields) {
						String guid = "";
						try {
							guid = ((Item)itemToUpdate.getTopLevelItem().getParent()).getGuid();
						} catch (Exception e) {
							LOGGER.info("Cannot get item top-level parent guid " + itemToUpdate.getGuid(), e);
						}
						
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateTopLevelParentGUIDs"), sortedDuplicateGuids, guid);
						}
						else {
							String guids = FormattingUtils.joinExcept(sortedDuplicateGuids, separator, guid, maxFieldsLength);
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateTopLevelParentGUIDs"), guids);
						}
					}
				}
				
				if (fieldDocIds) {
					Set<String> sortedDuplicateDocIds = new TreeSet<String>(duplicateProperties.docIds);
					
					if (computeAllFields) {
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllDocIDs"), sortedDuplicateDocIds);
						}
						else {
							String docIds = FormattingUtils.join(sortedDuplicateDocIds, separator, maxFieldsLength);
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllDocIDs"), docIds);
						}
					}
					
					if (computeAlternateFields) {
						Set<String> itemDocIds = new HashSet<>();
						
						if (isDocIdMapNeeded) {
							Set<String> itemDocIdsFromDictionary = guidToDocId.get(itemToUpdate.getGuid());
							if (itemDocIdsFromDictionary != null) itemDocIds = itemDocIdsFromDictionary;
						}
						else {
							for (ProductionSetItem productionSetItem : itemToUpdate.getProductionSetItems()) {
								itemDocIds.add(productionSetItem.getDocumentNumber().toString());
							}
						}
						
						if (appendToPreviousMetadata) {
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateDocID"), sortedDuplicateDocIds, itemDocIds);
						}
						else {
							String docIds = FormattingUtils.joinExcept(sortedDuplicateDocIds, separator, itemDocIds, maxFieldsLength);
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateDocIDs"), docIds);
						}
					}
				}
				
				if (fieldLowestFamilyDocId) {
					TreeSet<String> sortedDuplicateFamilyDocIds = new TreeSet<String>(duplicateProperties.familyDocIds);
					String lowestDuplicateFamilyDocId = "";
										
					// The lowest value is the group's smallest family DocID in string order, or
					// empty when the group has none.
					if (sortedDuplicateFamilyDocIds.size() > 0) {
						lowestDuplicateFamilyDocId = sortedDuplicateFamilyDocIds.first();
					}
					
					if (computeAllFields) {
						if (appendToPreviousMetadata) {
							Set<String> s = new TreeSet<String>();
							s.add(lowestDuplicateFamilyDocId);
							updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllLowestFamilyDocID"), s);
						}
						else {
							itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AllLowestFamilyDocID"), lowestDuplicateFamilyDocId);
						}
					}
					
					if (computeAlternateFields) {
						if (!isDocIdMapNeeded) {
							for (ProductionSetItem productionSetItem : itemToUpdate.getProductionSetItems()) {
								if (productionSetItem.getDocumentNumber().toString().equals(lowestDuplicateFamilyDocId)) {
									lowestDuplicateFamilyDocId = "";
									break;
								}
							}
						}
						else {
							Set<String> itemDocIdsFromDictionary = guidToDocId.get(itemToUpdate.getGuid());
							if (itemDocIdsFromDictionary != null) {
								TreeSet<String> sortedItemFamilyDocIds = new TreeSet<String>(itemDocIdsFromDictionary);
								if (!sortedItemFamilyDocIds.isEmpty()) {
									String lowestFamilyDocId = sortedItemFamilyDocIds.first();
									if (lowestFamilyDocId.equals(lowestDuplicateFamilyDocId)) lowestDuplicateFamilyDocId = "";
								}
							}
						}
						
						// The alternate value is written only when the group has more than one
						// family DocID. Otherwise overwrite mode blanks the field, and append mode
						// leaves it as it was.
						if (duplicateProperties.familyDocIds.size() > 1) {
							if (appendToPreviousMetadata) {
								Set<String> s = new TreeSet<String>();
								s.add(lowestDuplicateFamilyDocId);
								updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateLowestFamilyDocID"), s);
							}
							else {
								itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateLowestFamilyDocID"), lowestDuplicateFamilyDocId);
							}
						}
						else {
							if (!appendToPreviousMetadata) {
								itemCustomMetadataMap.put(iu.getString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateLowestFamilyDocID"), "");
							}
						}
					}
				}
				
				if (fieldMetadataProfile) {
					int i = 0;
					for (MetadataItem metadataItem : metadataProfile.getMetadata()) {
						Set<String> sortedDuplicateValues = new TreeSet<>(duplicateProperties.metadataProfile.get(i));
						
						if (computeAllFields) {
							if (appendToPreviousMetadata) {
								updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getFormattedString("GenerateDuplicateFieldsOperation.CSVHeader.AllField", metadataItem.getLocalisedName()), sortedDuplicateValues);
							}
							else {
								String values = FormattingUtils.join(sortedDuplicateValues, separator, maxFieldsLength);
								itemCustomMetadataMap.put(iu.getFormattedString("GenerateDuplicateFieldsOperation.CSVHeader.AllField", metadataItem.getLocalisedName()), values);
							}
						}
						if (computeAlternateFields) {
							String value = "";
							try {
								value = MetadataItemUtils.evaluate(metadataItem, itemToUpdate, rubyFieldNames);
							} catch (Exception e) {
								LOGGER.info("Cannot evaluate metadata " + metadataItem.getLocalisedName() + " for item " + itemToUpdate.getGuid(), e);
							}
							if (appendToPreviousMetadata) {
								updateItemCustomMetadataMap(itemCustomMetadataMap, iu.getFormattedString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateField", metadataItem.getLocalisedName()), sortedDuplicateValues, value);
							}
							else {
								String values = FormattingUtils.joinExcept(sortedDuplicateValues, separator, value, maxFieldsLength);
								itemCustomMetadataMap.put(iu.getFormattedString("GenerateDuplicateFieldsOperation.CSVHeader.AlternateField", metadataItem.getLocalisedName()), values);
							}
						}
						
						i++;
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("Cannot update metadata.", e);
		}
	}
		
	private String getFormattedDate(DateTime dateTime) {
		// The pattern was checked before collection started, and each call compiles it afresh.
		return DateTimeFormat.forPattern(fieldItemDatesFormat).print(dateTime);
	}

	@Override
	public void resumeTriggered() {
		// This operation cannot pause or resume, so these triggers only log.
		LOGGER.warn("Resume triggered - not supported");
    }

	@Override
	public void pauseTriggered() {
		LOGGER.warn("Pause triggered - not supported");
	}

	@Override
	public void stopTriggered() {
		// Asks ItemsUtils to stop its background task, such as a dictionary build in progress.
		ItemsUtils.stopBackgroundTask();
	}

	/**
	 * Progress is derived from the stage counters when requested, so there is nothing to refresh
	 * here.
	 */
	@Override
	public void updateState() {
	}

	@Override
	protected double getPercentageComplete() {
		double stageProgress = 0;
		// Overall progress is (fraction of the current stage + completed stages) / stageCount.
		// With 500 of 1000 items in stage 1 of 4, that is (0.5 + 1) / 4 = 0.375. The value stays
		// below 1 until FINISHED and above 0 once started.
		if (stageTotalItems.get() != 0) stageProgress = (double)stageItems.get() / (double)stageTotalItems.get();
		double percentageComplete = (stageProgress + stageId) / stageCount;
		if (executionState != ExecutionState.FINISHED) percentageComplete = Math.min(percentageComplete, 0.9999);
		if (executionState != ExecutionState.NOT_STARTED) percentageComplete = Math.max(percentageComplete, 0.0001);
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		// Combines the percentage, the stage name and the item count, for example "37.50% /
		// <stage> / <n items>". Each part is left out when it is absent.
		String result = "";
		
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) result = String.format("%.2f%%", percentageComplete * 100);
		
		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) result = result + " / ";
			result = result + stageName;
		}
		
		if (stageItems.get() > 0) {
			if (result.length() > 0) result = result + " / ";
			result = result + iu.getNumeralString("GenerateDuplicateFieldsOperation.Progress.ItemsProcessed", stageItems.get());
		}
		
		return result;
	}

	@Override
	public void normalize() {
		
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Lists the reasons the options cannot run, and an empty list means the run may start. The
		// profile check runs only for interactive or unattended runs, since it needs the case.
		List<String> prerequisites = new ArrayList<String>();
		
		if (!originalFieldGuid && !originalFieldDocIds) {
			prerequisites.add(iu.getString("GenerateDuplicateFieldsOperation.Prerequisites.AtLeastOneOriginalFieldMustBeSelected"));
		}
		
		// A format that starts with "{" is a parameter resolved at run time, so it is not
		// validated here.
		if (fieldItemDates && fieldItemDatesFormat.trim().length() > 0 && !fieldItemDatesFormat.startsWith("{")) {
			try {
				DateTimeFormat.forPattern(fieldItemDatesFormat);
			} catch (IllegalArgumentException e) {
				prerequisites.add(iu.getString("GenerateDuplicateFieldsOperation.Prerequisites.InvalidDateFormatPattern"));
			}
		}
		
		if (!resultsOutputCsv && !resultsOutputCustomMetadata) {
			prerequisites.add(iu.getString("GenerateDuplicateFieldsOperation.Prerequisites.NoOutputMethodSelected"));
		}
		
		if (resultsOutputCsv && (resultsCsvPath.trim().length() == 0)) {
			prerequisites.add(iu.getString("GenerateDuplicateFieldsOperation.Prerequisites.OutputCSVMustBeSelected"));
		}
		
		if (maxFieldsLength <= 0) {
			prerequisites.add(iu.getString("GenerateDuplicateFieldsOperation.Prerequisites.MaxFieldLengthMustBeGreaterThanZero"));
		}
		
		if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
			if (fieldMetadataProfile) {
				try {
					Set<String> metadataProfileNames = NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities);
		
					// When in unattended mode, accept stored profiles that match the current metadata profile name
					if (activity == PrerequisitesActivity.RUN_UNATTENDED) {
						// Unattended runs also accept metadata profiles stored with the workflow
						// execution.
						metadataProfileNames.addAll(executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.METADATA));
					}
					
		    			if (!metadataProfileNames.contains(fieldMetadataProfileName)) {
		    				prerequisites.add(iu.getFormattedString("MetadataExportOperation.Prerequisites.CannotFindMetadataProfile", fieldMetadataProfileName));
		    			}
				} catch (Exception e) {
					LOGGER.error("Cannot check prerequisites.", e);
					prerequisites.add(e.getLocalizedMessage());
				}
			}
		}
		
		return prerequisites;
	}
}
