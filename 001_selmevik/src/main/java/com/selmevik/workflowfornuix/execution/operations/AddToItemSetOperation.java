/*
 * Adds the items matched by a search scope to a Nuix item set as a new, uniquely named batch,
 * creating the set first with the requested deduplication settings when it is missing and allowed.
 * startTriggered resolves the scope and set on the calling thread, reads the settings the set
 * actually holds, and then hands off to one of three workers: built-in Nuix deduplication,
 * custom-field deduplication by individual, or custom-field deduplication by family. Each worker
 * runs on its own thread, writes the stage fields and counters, and ends with trackFinished or by
 * storing the exception and setting ERROR. getPercentageComplete and
 * getPrintablePercentageComplete poll those same fields from another thread to report progress.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.ItemsUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.options.itemset.DeduplicateBy;
import com.selmevik.workflowfornuix.execution.options.itemset.DeduplicationMethod;
import com.selmevik.workflowfornuix.execution.options.itemset.InclusionStrategy;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.nuix.CustomDeduplicationField;
import com.selmevik.workflowfornuix.nuix.CustomItemExpression;
import com.selmevik.workflowfornuix.nuix.Version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.ItemEventCallback;
import nuix.ItemEventInfo;
import nuix.ItemSet;
import nuix.ItemSetBatch;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Public fields are the user-configurable options; many may hold placeholders that
 * executionContext.evalParameters resolves at run time. Transient fields hold per-run state and
 * are left out of Java serialization.
 */
public class AddToItemSetOperation extends Operation
{
	private static final Logger LOGGER = LogManager.getLogger(AddToItemSetOperation.class);

	/**
	 * Replaced by its evaluated form in startTriggered, so placeholders are resolved only once per
	 * operation object.
	 */
	public String itemSetName;
	public String itemSetDescription;
	/**
	 * Left empty, it falls back to {date_time_local}; getUniqueBatchName overwrites it with the
	 * evaluated and de-duplicated name that all later batch queries use.
	 */
	public String batchName;
	/**
	 * Only applied when the set is created here; an existing set keeps its own method, and a
	 * conflict only produces a warning.
	 */
	public DeduplicationMethod deduplicationMethod;
	public DeduplicateBy deduplicateBy;
	/**
	 * Read by the built-in-deduplication and by-individual workers to widen or narrow items before
	 * adding them.
	 */
	@ExcludeFromPrintableOptions public InclusionStrategy inclusionStrategy;
	/**
	 * When false, a missing item set makes startTriggered throw instead of creating one.
	 */
	@ExcludeFromPrintableOptions public boolean createIfNotExists;
	/**
	 * Search query that every later search is ANDed with; it is evaluated in place in
	 * startTriggered.
	 */
	public String scope;

	/**
	 * Found or created in startTriggered and non-null before any worker thread starts.
	 */
	private transient ItemSet itemSet;
	/**
	 * Starts as the scope search result and may be replaced on the worker thread by the
	 * inclusion-strategy result.
	 */
	private transient Set<Item> items;
	/**
	 * Method read back from the set's stored settings, not the requested one; it decides which
	 * worker runs.
	 */
	private transient DeduplicationMethod itemSetDeduplicationMethod;
	/**
	 * Holds the creation map for a new set, then is replaced by the set's own settings on Nuix
	 * 7.0.0 or later.
	 */
	private transient Map itemSetSettings;
	/**
	 * Filled only on the legacy path of the family worker, from separate scope searches for
	 * top-level and non-top-level items.
	 */
	private transient Set<Item> topLevelItems;
	private transient Set<Item> nonTopLevelItems;
	
	// State
	private transient int stageId;
	/**
	 * Total number of progress stages; SELECTED_ITEMS decrements it because no inclusion stage
	 * runs.
	 */
	private transient int stageCount;
	/**
	 * Written by the Nuix progress callback and read by the progress methods on another thread.
	 */
	private transient long addToItemSetItemsProcessed;
	/**
	 * Denominator for the callback progress; set to the size of the collection passed to the
	 * current addItems call.
	 */
	private transient long addToItemSetItemsTotal;
	/**
	 * Stage name reported by the Nuix callback; null until the first callback arrives, which keeps
	 * callback progress at zero.
	 */
	private transient String addToItemSetItemsStageName;
	private transient String stageName;
	/**
	 * Selects which counter the progress methods read: callback values for DEDUPLICATE,
	 * itemsProcessed for BUILD_DICTIONARY, nothing for QUERY.
	 */
	private transient StageType stageType;
	/**
	 * Fraction of the current stage; recomputed on every getPercentageComplete call.
	 */
	private transient double stageProgress;
	/**
	 * Passed to ItemsUtils.guidToKey, which advances it while the worker builds the key
	 * dictionary, so polling can read it safely across threads.
	 */
	private transient AtomicLong itemsProcessed = new AtomicLong(0);
	/**
	 * Denominator for the dictionary stage, equal to the number of items keyed.
	 */
	private transient long stageTotalCount;

	/**
	 * Defaults: MD5 deduplication by family, selected items only, create the set when missing, and
	 * a scope limited to audited items under the evidence that the {last_evidence_guid}
	 * placeholder names.
	 */
	public AddToItemSetOperation()
	{
		this.inclusionStrategy = InclusionStrategy.SELECTED_ITEMS;
		this.deduplicationMethod = DeduplicationMethod.MD5;
		this.deduplicateBy = DeduplicateBy.FAMILY;
		this.scope = "path-guid:{last_evidence_guid} AND flag:audited";
		this.itemSetName = "All Items";
		this.batchName = "{date_time}";
		this.itemSetDescription = "";
		this.createIfNotExists = true;
	}

	/**
	 * True for Nuix versions below 7.4.0; the family worker then adds top-level and non-top-level
	 * items as two suffixed batches.
	 */
	public boolean usingLegacyWorkaround() {
		return this.executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0;
	}

	@Override
	public String toString()
	{
		return this.getName();
	}

	/**
	 * Exact, case-sensitive scan over every batch name in the set; the boxed result is unboxed
	 * where it is combined with other booleans.
	 */
	private Boolean batchExists(String batchName, ItemSet nuixItemSet) {
		Collection<ItemSetBatch> batches = nuixItemSet.getBatches();
		for (ItemSetBatch batch : batches) {
			if (batch.getName().equals(batchName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns once a worker thread is started, before any items are added; callers learn the
	 * outcome through trackFinished or the ERROR state the worker sets.
	 */
	@Override
	public void startTriggered() throws Exception
	{
		executionContext.closeAllTabs();

		// Create inner scope (will be intersected with every query later on)
		scope = executionContext.evalParameters(scope, this);
		// has-exclusion:0 drops excluded items from the scope before any counting or adding.
		items = executionContext.nuixCase.searchUnsorted(NuixUtils.addAndQuery(scope, "has-exclusion:0"));

		// Check if itemset exists
		itemSetName = executionContext.evalParameters(itemSetName, this);
		itemSet = executionContext.nuixCase.findItemSetByName(itemSetName);
		boolean itemSetExisted = itemSet != null;
		
		// Count before any inclusion strategy widens or narrows the set of items.
		long itemsInOriginalScope = items.size();
		addExecutionLog(
				iu.getFormattedString("AddToItemSetOperation.Log.ItemSetName", itemSetName));
		addExecutionLog(
				iu.getFormattedString("AddToItemSetOperation.Log.ItemSetExistedBefore", (itemSetExisted ? iu.getString("General.Yes") : iu.getString("General.No"))));

		addExecutionLog(
				iu.getFormattedString("AddToItemSetOperation.Log.ScopeQuery", scope));
		addExecutionLog(
				iu.getNumeralString("AddToItemSetOperation.Log.ScopeCount", itemsInOriginalScope));
		LOGGER.info("Scope count: " + itemsInOriginalScope);
			
		// If the itemSet does not exist, create the itemSet and save the itemSet settings
		if (itemSetExisted == false) {
			LOGGER.info("Itemset '" + itemSetName + "' does not exist");
			// itemSet is null
			if (createIfNotExists == false) {
				throw new Exception(iu.getFormattedString("AddToItemSetOperation.Exception.ItemSetDoesNotExist", itemSetName));
			} else {
				LOGGER.info("Building itemset properties");
				this.itemSetSettings = new HashMap<String, Object>();
				LOGGER.info("Setting property 'deduplication' to '" + deduplicationMethod.toNuixString() + "'");
				this.itemSetSettings.put("deduplication", deduplicationMethod.toNuixString());        // non-custom field deduplication
				LOGGER.info("Setting property 'deduplicateBy' to '" + deduplicateBy.toNuixString() + "'");
				this.itemSetSettings.put("deduplicateBy", deduplicateBy.toNuixString());			// individuals or families

				LOGGER.info("Creating itemset '" + itemSetName + "'");
				itemSet = executionContext.nuixCase.createItemSet(itemSetName, this.itemSetSettings);
				String scriptedDeduplicationSuffix = "";

				// For the two custom methods a marker line is appended to the description; later
				// runs read it to tell them apart when the stored deduplication setting resolves
				// to MESSAGE_ID.
				if (deduplicationMethod == DeduplicationMethod.MESSAGE_ID) {
					scriptedDeduplicationSuffix = "Enter description here...\n" + 
						"[DO NOT MODIFY - Selmevik Custom Deduplication Method: Message ID]\n";
				} else if (deduplicationMethod == DeduplicationMethod.MAPI_SEARCH_KEY) {
					scriptedDeduplicationSuffix = "Enter description here...\n" + 
						"[DO NOT MODIFY - Selmevik Custom Deduplication Method: Mapi Search Key]\n";
				}

				// A description that fails to evaluate only adds a warning, and the unevaluated
				// text is kept.
				try {
					this.itemSetDescription = executionContext.evalParameters(this.itemSetDescription, this);
				} catch(ParameterException ex) {
					addWarning(ex.getLocalizedMessage());
				}
				itemSet.setDescription(this.itemSetDescription + scriptedDeduplicationSuffix);
			}
		} else { 
			// itemSet is not null - warn about existing settings that differ from the requested ones
			Version requiredNuixVersion = new Version("7.0.0");
			int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
			if (requiredVersionSatisfied >= 0) {
				Map itemSetSettings = itemSet.getSettings();
				if (itemSetSettings.get("deduplicateBy").equals(deduplicateBy.toNuixString()) == false) 
				{
					DeduplicateBy conflictingDeduplicateBy = DeduplicateBy.getDeduplicateBy(itemSetSettings.get("deduplicateBy").toString());
					String warning = "Existing item set conflicting setting took precedence - Deduplicate items: ";
					if (conflictingDeduplicateBy == null) {warning += itemSetSettings.get("deduplicateBy");}
					else {warning += conflictingDeduplicateBy;}
					addWarning(warning);
				}

				String nuixDeduplicationMethod = itemSetSettings.get("deduplication").toString().toLowerCase();
				// Matches either the Nuix string or the enum name, ignoring case, so a stored
				// value equal to MD5's name in lower case counts as no conflict.
				if (nuixDeduplicationMethod.equals(deduplicationMethod.toNuixString().toLowerCase()) == false &&
					nuixDeduplicationMethod.equals(deduplicationMethod.name().toLowerCase()) == false) 
				{
					DeduplicationMethod conflictingDeduplicationMethod = DeduplicationMethod.getDeduplicationMethod(itemSetSettings.get("deduplication").toString());
					String warning = iu.getString("AddToItemSetOperation.Warning.ConflictingSetting");

					if (conflictingDeduplicationMethod == null) {warning += itemSetSettings.get("deduplication");}
					else {warning += conflictingDeduplicationMethod;}
					addWarning(warning);
				}
			}
		}
		
		// Null here only if createItemSet returned null, which is reported as a creation failure
		// below.
		if (itemSet != null) {
			LOGGER.info("Itemset '" + itemSetName + "' found");
			Version requiredNuixVersion = new Version("7.0.0");
			int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
			if (requiredVersionSatisfied >= 0) {
				// Reloads the settings from the set itself, so the values that decide the path are
				// the ones Nuix stored.
				this.itemSetSettings = itemSet.getSettings();
				for(Object itemSetSettingKey : this.itemSetSettings.keySet()) {
					LOGGER.info("ItemSet property '" + itemSetSettingKey + "' has value '" + this.itemSetSettings.get(itemSetSettingKey) + "'");
				}
			} 

			// Set value for item settings deduplicationMethod
			if (this.itemSetSettings != null) {
				itemSetDeduplicationMethod = DeduplicationMethod.getDeduplicationMethod(this.itemSetSettings.get("deduplication").toString());
				// The marker written at creation decides between the two custom methods; without
				// it MESSAGE_ID is kept and a warning is logged.
				if (itemSetDeduplicationMethod == DeduplicationMethod.MESSAGE_ID) {
					if (this.itemSet.getDescription().contains("Selmevik Custom Deduplication Method: Mapi Search Key")) {
						itemSetDeduplicationMethod = DeduplicationMethod.MAPI_SEARCH_KEY;
						LOGGER.info("Detected custom scripted deduplication method: " + itemSetDeduplicationMethod);
					} else if (this.itemSet.getDescription().contains("Selmevik Custom Deduplication Method: Message ID")) {
						itemSetDeduplicationMethod = DeduplicationMethod.MESSAGE_ID;
						LOGGER.info("Detected custom scripted deduplication method: " + itemSetDeduplicationMethod);
					} else {
						LOGGER.warn("Cannot detect custom scripted deduplication method, defaulting to: " + itemSetDeduplicationMethod);
					}
				}
			}

			addExecutionLog(
				iu.getFormattedString("AddToItemSetOperation.Log.InclusionStrategy", inclusionStrategy));

			CustomDeduplicationField customDeduplicationField = null;

			// If the itemset deduplication method != custom, just use the Nuix.addItems() method
			// Otherwise, use the custom item expression method
			customDeduplicationField = CustomDeduplicationField.getFromDeduplicationMethod(this.itemSetDeduplicationMethod);

			// A non-null field means the key is computed here and supplied to Nuix as an
			// expression instead of using its built-in deduplication.
			if (customDeduplicationField != null) {
				LOGGER.info("Custom " + customDeduplicationField + " Deduplication");
				addToItemSetWithCustomFieldDeduplication(customDeduplicationField);
			} else {
				addToItemSetWithNuixDeduplication();
			}
		} else {
			// Item set could not be found or created
			throw new Exception(iu.getFormattedString("AddToItemSetOperation.Exception.ItemSetCreationFailed", itemSetName));
		}
	}

	/**
	 * Two stages: the inclusion strategy, then deduplication by Nuix. Stage fields are set before
	 * the thread starts so polling sees consistent values at once. For example, SELECTED_ITEMS
	 * leaves stageCount 1 and stageId 0, so overall progress equals callback progress, while any
	 * other strategy leaves stageId 1 of 2, giving (p + 1) / 2.
	 */
	private void addToItemSetWithNuixDeduplication() throws IOException {		
		stageCount = 2;
		stageId = 0;
		stageType = StageType.QUERY;
		stageProgress = 0;
		// Any exception inside the thread is stored in exception and sets ERROR, because nothing
		// outside can catch it.
		new Thread(() -> {
			try {
			LOGGER.info("Applying inclusion strategy " + inclusionStrategy.toString());
			switch (inclusionStrategy) {
				case SELECTED_ITEMS:
					stageCount--;
					break;
				case SELECTED_ITEMS_AND_DESCENDANTS:
					stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
					items = ItemsUtils.findItemsAndMaterialDescendants(items);
					LOGGER.info("Scope items and descendants :" + items.size());
					stageId++;
					break;
				case TOP_LEVEL_ITEMS:
					stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
					items = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(items);
					LOGGER.info("Scope top-level items: " + items.size());
					stageId++;
					break;
				case TOP_LEVEL_ITEMS_AND_DESCENDANTS:
					stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
					items = executionContext.nuixUtilities.getItemUtility().findFamilies(items);
					LOGGER.info("Scope top-level items and descendants: " + items.size());
					stageId++;
					break;
			}
			// Logs the count after the strategy, which can differ from the scope count logged
			// earlier.
			addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.InclusionStrategyCount", items.size()));

			// Show item set progress information
			addToItemSetItemsTotal = items.size();
			addToItemSetItemsProcessed = 0;
			stageType = StageType.DEDUPLICATE;
			stageName = iu.getString("AddToItemSetOperation.Stage.DeduplicatingItemSet");
			addExecutionLog(
				iu.getFormattedString("AddToItemSetOperation.Log.DeduplicateItems", deduplicateBy));

			addExecutionLog(
				iu.getFormattedString("AddToItemSetOperation.Log.DeduplicationMethod", deduplicationMethod));

			// Prepare batch information
			Map itemSetBatchSettings = new Hashtable();

			try {
				// Must run before the batch key is filled, since it resolves batchName; on failure
				// the thread exits in ERROR without calling trackFinished.
				getUniqueBatchName();
			} catch (ParameterException ex) {
				LOGGER.error("Cannot get valid batch name", ex);
				executionState = ExecutionState.ERROR;
				exception = ex;
				return;
			}

			itemSetBatchSettings.put("batch", batchName);

			// Define Callback for tracking progress
			ItemEventCallback callback = (ItemEventInfo itemEventInfo) -> {
				addToItemSetItemsStageName = itemEventInfo.getStage();
				addToItemSetItemsProcessed = itemEventInfo.getStageCount();
			};
			
			itemSetBatchSettings.put("progress", callback);

			LOGGER.info("Adding " + FormattingUtils.itemsCountToDisplay(items.size()) + " to itemSet");
				
			// Handle instance when scope contains no items
			addItemsToItemSet(items, itemSetBatchSettings);

			/*
				VERIFY DEDUPLICATION INFO
			*/
			if (deduplicationMethod != DeduplicationMethod.NONE) {

				// Show originals count
				long countOriginals = executionContext.nuixCase.count("item-set-batch:\""+itemSet.getName()+";originals;"+batchName+"\"");
				addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.OriginalsCount", countOriginals));

				// Show duplicates count
				long countDuplicates = executionContext.nuixCase.count("item-set-batch:\""+itemSet.getName()+";duplicates;"+batchName+"\"");
				addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.DuplicatesCount", countDuplicates));
			}
				
			trackFinished();
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception");
				exception = e;
				executionState = ExecutionState.ERROR;
			};
		}).start();
	}
	
	/**
	 * Chooses by the deduplicateBy stored on the set, not the requested one; INDIVIDUAL selects
	 * the by-individual worker, and any other value, including an unrecognised one, selects the
	 * by-family worker.
	 */
	private void addToItemSetWithCustomFieldDeduplication(CustomDeduplicationField customDeduplicationField)
		throws IOException {
			DeduplicateBy itemSetDeduplicateBy = DeduplicateBy.getDeduplicateBy(this.itemSetSettings.get("deduplicateBy").toString());

			if (itemSetDeduplicateBy == DeduplicateBy.INDIVIDUAL) {
				LOGGER.info("Custom Deduplication by Individual");
				addToItemSetWithCustomDeduplicationByIndividual(customDeduplicationField);
			} else {
				LOGGER.info("Custom Deduplication by Family");
				addToItemSetWithCustomDeduplicationByFamily(customDeduplicationField);
			}

			
	  }

	/**
	 * Three stages: inclusion strategy, dictionary building and deduplication. For example, with
	 * SELECTED_ITEMS stageCount becomes 2, the dictionary stage reports itemsProcessed /
	 * items.size() over 2, and deduplication reports (p + 1) / 2.
	 */
	private void addToItemSetWithCustomDeduplicationByIndividual(
			CustomDeduplicationField customDeduplicationField)
		throws IOException {
		stageCount = 3;
		stageId = 0;
		stageType = StageType.QUERY;
		stageProgress = 0;
		new Thread(() -> {
			try {
		
				executionContext.closeAllTabs();
		
				LOGGER.info("Applying inclusion strategy " + inclusionStrategy.toString());
				switch (inclusionStrategy) {
					case SELECTED_ITEMS:
						stageCount--;
					break;
					case SELECTED_ITEMS_AND_DESCENDANTS:
					stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");;
						items = ItemsUtils.findItemsAndMaterialDescendants(items);
						LOGGER.info("Scope items and descendants :" + items.size());
						stageId++;
					break;
					case TOP_LEVEL_ITEMS:
						stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
						items = executionContext.nuixUtilities.getItemUtility().findTopLevelItems(items);
						LOGGER.info("Scope top-level items: " + items.size());
						stageId++;
					break;
					case TOP_LEVEL_ITEMS_AND_DESCENDANTS:
						stageName = iu.getString("AddToItemSetOperation.Stage.ApplyingInclusionStrategy");
						items = executionContext.nuixUtilities.getItemUtility().findFamilies(items);
						LOGGER.info("Scope top-level items and descendants: " + items.size());
						stageId++;
					break;
					}
					addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.InclusionStrategyCount", items.size()));
		
			
				stageName = iu.getString("AddToItemSetOperation.Stage.BuildingDictionary");
				stageType = StageType.BUILD_DICTIONARY;
				LOGGER.info("Computing deduplication key");
				itemsProcessed.set(0);
				stageTotalCount = items.size();
				// Computes one key per item GUID on the worker thread, advancing itemsProcessed so
				// the dictionary stage shows progress.
				Map<String, String> guidToKey = ItemsUtils.guidToKey(items, customDeduplicationField, itemsProcessed);

				stageId++;
		
				// Prepare batch information
				Map itemSetBatchSettings = new Hashtable();
				try {
					getUniqueBatchName();
				} catch (ParameterException ex) {
					LOGGER.error("Cannot get valid batch name", ex);
					executionState = ExecutionState.ERROR;
					exception = ex;
					return;
				}
				itemSetBatchSettings.put("batch", batchName);
		
				// Define Callback for tracking progress
				ItemEventCallback callback = (ItemEventInfo itemEventInfo) -> {
					addToItemSetItemsStageName = itemEventInfo.getStage();
					addToItemSetItemsProcessed = itemEventInfo.getStageCount();
		
					
				};
				
				itemSetBatchSettings.put("progress", callback);
		
				// Built with the requested deduplicateBy and the GUID-to-key map, then passed
				// under the expression key.
				CustomItemExpression customItemExpression = new CustomItemExpression(
					deduplicateBy, guidToKey, customDeduplicationField);
					
				itemSetBatchSettings.put("expression", customItemExpression);
		
				addToItemSetItemsTotal = items.size();
				addToItemSetItemsProcessed = 0;
		
				stageName = iu.getString("AddToItemSetOperation.Stage.DeduplicatingItemSet");
				stageType = StageType.DEDUPLICATE;
		
				addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.DeduplicateItems", deduplicateBy));
				addExecutionLog(iu.getFormattedString("AddToItemSetOperation.Log.DeduplicationMethod", deduplicationMethod));
		
				LOGGER.info("Adding " + FormattingUtils.itemsCountToDisplay(items.size()) + " to itemSet");
				
				// Calls addItems directly, so an empty scope does not get the root-item handling
				// in addItemsToItemSet.
				itemSet.addItems(items, itemSetBatchSettings);
		
				/*
					VERIFY DEDUPLICATION INFO
				*/
				if (deduplicationMethod != DeduplicationMethod.NONE) {
		
					// Show originals count
					long countOriginals = executionContext.nuixCase.count("item-set-batch:\""+itemSet.getName()+";originals;"+batchName+"\"");
					addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.OriginalsCount", countOriginals));
		
					// Show duplicates count
					long countDuplicates = executionContext.nuixCase.count("item-set-batch:\""+itemSet.getName()+";duplicates;"+batchName+"\"");
					addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.DuplicatesCount", countDuplicates));
				}
					
				trackFinished();
				} catch (Exception e) {
					LOGGER.error("Operation unchecked exception");
					exception = e;
					executionState = ExecutionState.ERROR;
				};
			}).start();
	}

	/**
	 * Four stages: query, dictionary, first batch and second batch. The stage fields are set
	 * inside the thread here rather than before it starts. On legacy Nuix, top-level and
	 * non-top-level items are searched separately and added as batches ending in " TL" and "
	 * NonTL", while the dictionary is still built from the whole scope.
	 */
	private void addToItemSetWithCustomDeduplicationByFamily(CustomDeduplicationField customDeduplicationField) 
		throws IOException {
		new Thread(() -> {
		
			try {
		
				executionContext.closeAllTabs();	
		
				if (usingLegacyWorkaround()) {
		
					nonTopLevelItems = new HashSet<Item>();
		
					// Both searches repeat the has-exclusion:0 filter because they start from the
					// raw scope, not from items.
					topLevelItems = executionContext.nuixCase.searchUnsorted(
						NuixUtils.addAndQuery(scope, "flag:top_level has-exclusion:0"));
					LOGGER.info("Scope TL items: " + topLevelItems.size());
					nonTopLevelItems = executionContext.nuixCase.searchUnsorted(
						NuixUtils.addAndQuery(scope, "!flag:top_level has-exclusion:0"));
					LOGGER.info("Scope nonTL items: " + nonTopLevelItems.size());
		
				} else {
					LOGGER.info("Scope items: " + items.size());
				}
			} catch (IOException e) {
				LOGGER.error("Error while searching for items", e);
				exception = e;
				executionState = ExecutionState.ERROR;
				return;
			}
		
			try {
				stageCount = 4;
				stageId = 0;
				stageType = StageType.QUERY;
				stageProgress = 0;
		
				// items is still the unfiltered scope result, because this worker applies no
				// inclusion strategy.
				addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.InclusionStrategyCount", items.size()));
		
				LOGGER.info("Building dictionary");
				stageName = iu.getString("AddToItemSetOperation.Stage.BuildingDictionary");
				stageType = StageType.BUILD_DICTIONARY;
				LOGGER.info("Computing deduplication key");
				itemsProcessed.set(0);
				stageTotalCount = items.size();
				Map<String, String> guidToKey = ItemsUtils.guidToKey(items, customDeduplicationField, itemsProcessed);
		
				stageId++;
		
				Map itemSetBatchSettings = new Hashtable();
		
				try {
					if (usingLegacyWorkaround()) {
						// Both suffixed names must be free. For example, if "Run TL" exists, "Run
						// 2" is tried, checking "Run 2 TL" and "Run 2 NonTL".
						getUniqueBatchName(new String[]{" TL", " NonTL"});
					} else {
						getUniqueBatchName();
					}
				} catch (ParameterException ex) {
					LOGGER.error("Cannot get valid batch name", ex);
					executionState = ExecutionState.ERROR;
					exception = ex;
					return;
				}
				
		
				// Define Callback for tracking progress
				ItemEventCallback callback = (ItemEventInfo itemEventInfo) -> {
					addToItemSetItemsStageName = itemEventInfo.getStage();
					addToItemSetItemsProcessed = itemEventInfo.getStageCount();
		
					
				};
		
				itemSetBatchSettings.put("progress", callback);
		
				CustomItemExpression customItemExpression = new CustomItemExpression(deduplicateBy, guidToKey, customDeduplicationField);
				itemSetBatchSettings.put("expression", customItemExpression);
		
				// The first batch is either the top-level part with the " TL" suffix or, on newer
				// Nuix, the whole scope under the plain name.
				if (usingLegacyWorkaround()) {
					itemSetBatchSettings.put("batch", batchName+" TL");
					LOGGER.info("Adding topLevelItems " + FormattingUtils.itemsCountToDisplay(topLevelItems.size()) + " to itemSet");
					addToItemSetItemsTotal = topLevelItems.size();
				} else {
					itemSetBatchSettings.put("batch", batchName);
					LOGGER.info("Adding items " + FormattingUtils.itemsCountToDisplay(items.size()) + " to itemSet");
					addToItemSetItemsTotal = items.size();
				}
		
				addToItemSetItemsProcessed = 0;
		
				stageType = StageType.DEDUPLICATE;
				stageName = iu.getString("AddToItemSetOperation.Stage.DeduplicatingItemSet");
		
				addExecutionLog(
					iu.getFormattedString("AddToItemSetOperation.Log.DeduplicateItems", deduplicateBy));
		
				addExecutionLog(
					iu.getFormattedString("AddToItemSetOperation.Log.DeduplicationMethod", deduplicationMethod));
		
				
				if (usingLegacyWorkaround()) {			
					itemSet.addItems(topLevelItems, itemSetBatchSettings);
					LOGGER.info("Finished adding topLevelItems "+FormattingUtils.itemsCountToDisplay(topLevelItems.size())+" to itemSet");		
				} else {
					itemSet.addItems(items, itemSetBatchSettings);
					LOGGER.info("Finished adding items "+FormattingUtils.itemsCountToDisplay(items.size())+" to itemSet");
				}
		
					
				stageId++;
				addToItemSetItemsStageName = null; // Reset so the progress of the previous batch is not reported for the next one

				if (usingLegacyWorkaround() && nonTopLevelItems != null) {

					addToItemSetItemsTotal = nonTopLevelItems.size();
					addToItemSetItemsProcessed = 0;
						
					stageName = iu.getString("AddToItemSetOperation.Stage.DeduplicatingItemSet");
					stageType = StageType.DEDUPLICATE;
					
					// Reuses the same settings map, so the callback and expression carry over and
					// only the batch key changes.
					itemSetBatchSettings.put("batch", batchName + " NonTL");
					LOGGER.info("Adding nonTopLevelItems " + FormattingUtils.itemsCountToDisplay(nonTopLevelItems.size()) + " to itemSet");
					itemSet.addItems(nonTopLevelItems, itemSetBatchSettings);			
					LOGGER.info("Finished nonTopLevelItems " + FormattingUtils.itemsCountToDisplay(nonTopLevelItems.size()) + " to itemSet");
								
				}

				stageId++;
		
				/*
					VERIFY DEDUPLICATION INFO
				*/
				if (deduplicationMethod != DeduplicationMethod.NONE) {

					// On legacy Nuix the counts OR the plain, " TL" and " NonTL" batch names so
					// that both halves are included.
					String lastItemSetOriginalsBatch = itemSet.getName()+";originals;"+batchName;
					String lastItemSetDuplicatesBatch = itemSet.getName()+";duplicates;"+batchName;

					if (usingLegacyWorkaround()) {
						// Show originals count
						long countOriginals = executionContext.nuixCase.count("item-set-batch:(\""+lastItemSetOriginalsBatch+"\" OR \""+lastItemSetOriginalsBatch+" TL\" OR \""+lastItemSetOriginalsBatch+" NonTL\")");	
						addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.OriginalsCount", countOriginals));
		
						// Show duplicates count
						long countDuplicates = executionContext.nuixCase.count("item-set-batch:(\""+lastItemSetDuplicatesBatch+"\" OR \""+lastItemSetDuplicatesBatch+" TL\" OR \""+lastItemSetDuplicatesBatch+" NonTL\")");
						addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.DuplicatesCount", countDuplicates));
					} else {
						// Show originals count
						long countOriginals = executionContext.nuixCase.count("item-set-batch:(\""+lastItemSetOriginalsBatch+"\")");	
						addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.OriginalsCount", countOriginals));
		
						// Show duplicates count
						long countDuplicates = executionContext.nuixCase.count("item-set-batch:(\""+lastItemSetDuplicatesBatch+"\")");
						addExecutionLog(iu.getNumeralString("AddToItemSetOperation.Log.DuplicatesCount", countDuplicates));
					}
		
					
				}
				
				trackFinished();
				} catch (Exception e) {
					LOGGER.error("Operation unchecked exception");
					exception = e;
					executionState = ExecutionState.ERROR;
				};
			}).start();
	}

	/**
	 * For an empty scope, addItems is still called with the batch settings, using the case's first
	 * root item as the only item; that root item is removed again unless some batch already held
	 * it. getRootItems must not be empty here.
	 */
	private void addItemsToItemSet(Set<Item> items, Map itemSetBatchSettings) throws IOException {
		if (items.size() == 0) {
			Set<Item> dummyItems = new HashSet<Item>();

			// Temporarily add the root item to the item set if it was not previously present
			addExecutionLog(iu.getString("AddToItemSetOperation.Log.RootItemAddedAsDummy"));

			// Find root item
			Item rootItem = executionContext.nuixCase.getRootItems().get(0);
			dummyItems.add(rootItem);
			// The check has to run before addItems, because afterwards the root item is always
			// present in the set.
			boolean itemSetContainsRootItem = itemSet.getBatches().stream().anyMatch(
				batch -> {
					Collection<Item> batchItems = itemSet.getItems(batch.getName());
					return batchItems.contains(rootItem);
				});

			itemSet.addItems(dummyItems, itemSetBatchSettings);
			if (itemSetContainsRootItem == false) {

				// Remove root item from itemSet
				Map<String, Object> options = new HashMap<String, Object>();
				options.put("removeDuplicates", false);
				itemSet.removeItems(dummyItems, options);
			}
			
		} else {
			itemSet.addItems(items, itemSetBatchSettings);
		}
	}

	/**
	 * Evaluates placeholders, then appends " 2", " 3" and so on to the evaluated name until every
	 * name formed with the given suffixes is free. For example, if "Import" exists, the counter
	 * starts at 1 and is incremented first, so "Import 2" is tried next. batchNamePrefix keeps the
	 * numbers from stacking, as in "Import 2 3".
	 */
	private void getUniqueBatchName(String[] suffixes) throws ParameterException {
		if (batchName.length() == 0) {
			batchName = "{date_time_local}";
		}
		batchName = executionContext.evalParameters(batchName, this);
		String batchNamePrefix = batchName;
		boolean batchNameUnique = true;

		for (String suffix : suffixes) {
			batchNameUnique = batchNameUnique && (batchExists(batchName + suffix, itemSet) == false);
		}
		
		int evidenceNameCounter = 1;
		while (batchNameUnique == false)
		{
			LOGGER.warn("Batch name '" + batchName + "' is not unique in item set '" + itemSetName + "'");
			++evidenceNameCounter;
			batchName = batchNamePrefix + " " + evidenceNameCounter;
			batchNameUnique = true;
			for (String suffix : suffixes) {
				batchNameUnique = batchNameUnique && (batchExists(batchName + suffix, itemSet) == false);
			}
		}
	}

	/**
	 * A single empty suffix means only the bare name has to be unused.
	 */
	private void getUniqueBatchName() throws ParameterException {
		getUniqueBatchName(new String[]{""});
	}

	/**
	 * Once a worker thread is running, nothing here can resume, pause or stop it; these calls only
	 * log.
	 */
	@Override
	public void resumeTriggered()
	{
		LOGGER.warn("Resume triggered - not supported");
	}

	@Override
	public void pauseTriggered()
	{
		LOGGER.warn("Pause triggered - not supported");
	}

	@Override
	public void stopTriggered()
	{
		LOGGER.warn("Stop triggered - not supported");
	}

	/**
	 * Joins the available parts as "percentage / stage / items", skipping empty ones; 0.4567
	 * becomes "45.67%". During deduplication it also overwrites stageName with the formatted
	 * callback stage.
	 */
	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";
		
		long stageItems = 0;
		if (stageType == StageType.DEDUPLICATE) {
			if (addToItemSetItemsStageName != null) {
				this.stageName = FormattingUtils.stageToString(addToItemSetItemsStageName);
			}
			stageItems = addToItemSetItemsProcessed;
		} else if(stageType == StageType.BUILD_DICTIONARY) {
			stageItems = itemsProcessed.get();
		}

		double percentageComplete = getNormalizedPercentageComplete();
		// NaN occurs, for example, when the dictionary stage has zero items (0 / 0.0); Math.min
		// and Math.max pass NaN through, so the percentage part is left out.
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += stageName;
		}

		if (stageItems > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += iu.getNumeralString("AddToItemSetOperation.Progress.ItemsProcessed", stageItems);
		}

		return result;
	}

	/**
	 * Splits one addItems call into two equal halves by callback stage name. For example, 300 of
	 * 1000 while item_set_assigning gives 0.5 + 0.3 / 2 = 0.65; any other stage name gives 0.
	 */
	private double getAddToItemSetProgress() {
		// if the stage name is not set it means the progress callback has not been called yet
		if (addToItemSetItemsStageName == null) {
			return 0;
		}

		double percentage = 0;
		double stagePercentage = ((double)addToItemSetItemsProcessed / addToItemSetItemsTotal);
		switch (addToItemSetItemsStageName) {
			case "item_set_deduplicating":
				percentage = stagePercentage / 2;
				break;
			case "item_set_assigning":
				percentage = 0.5 + stagePercentage / 2;
				break;
		}
		return percentage;
	}

	/**
	 * Overall progress is (stageProgress + stageId) / stageCount; for example, stageId 2 of 3 with
	 * stageProgress 0.65 gives 0.883. It is held below 0.9999 until FINISHED and raised to at
	 * least 0.0001 once started, so 0% and 100% appear only in those states.
	 */
	@Override
	protected double getPercentageComplete()
	{
		stageProgress = 0;
		if (stageType == StageType.DEDUPLICATE) {
			stageProgress = getAddToItemSetProgress();
		} else if (stageType == StageType.BUILD_DICTIONARY) {
			stageProgress = itemsProcessed.get() / ((double)stageTotalCount);
		}

		double percentageComplete = (stageProgress + stageId) / stageCount;
		if(executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if(executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}

	@Override
	public String getName()
	{
		return iu.getString("AddToItemSetOperation.Property.Name");
	}

	@Override
	public void updateState()
	{
	}

	@Override
	public void normalize()
	{
	}

	/**
	 * Checks the raw name before placeholder evaluation, so a name that is blank after trimming is
	 * reported before the run starts.
	 */
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		List<String> prerequisites = new ArrayList<String>();

		if (itemSetName.trim().length() == 0)
		{
			prerequisites.add(iu.getString("AddToItemSetOperation.Prerequisites.ItemSetNameMustBeSpecified"));
		}

		return prerequisites;
	}

	/**
	 * QUERY reports no progress within the stage; the other two read the callback counters or
	 * itemsProcessed.
	 */
	enum StageType {
		QUERY, DEDUPLICATE, BUILD_DICTIONARY
	}
}
