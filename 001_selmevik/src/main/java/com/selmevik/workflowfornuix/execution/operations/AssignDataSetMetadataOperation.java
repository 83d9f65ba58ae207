/*
 * For each direct child of the case's root items that lies in the scope, finds that item's row in
 * the data set metadata by item name and applies the row's fields, except any named custodian, to
 * the item and to the in-scope items below it, as custom metadata, tags, or both. The data set map
 * is supplied through setDataSetsMetadata and read by the background thread that startTriggered
 * starts. Annotation goes through one BulkAnnotater, and failed searches or writes become warnings
 * rather than stopping the run. Progress compares the count of annotated items with the scope
 * size.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflowfornuix.execution.workflow.DataSetUtils;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import joptsimple.internal.Strings;

import nuix.BulkAnnotater;
import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AssignDataSetMetadataOperation extends Operation implements DataSetOperation {

	private static final Logger LOGGER = LogManager.getLogger(AssignDataSetMetadataOperation.class);

	// region Model Fields
	public String scope = "(guid:{last_evidence_guid} OR path-guid:{last_evidence_guid})";
	/**
	 * Independent of assignAsTags; both may be enabled at once.
	 */
	public boolean assignAsCustomMetadata = false;
	public boolean assignAsTags = true;
	/**
	 * A "|" is appended if missing, so tags read prefix|field|value; for example, "Source", "Dept"
	 * and "HR" give "Source|Dept|HR", and an empty prefix gives "Dept|HR".
	 */
	@ExcludeFromPrintableOptions
	public String tagPrefix = "Source";
	// endregion

	// region Execution Fields
	private transient long stageItems;
	private transient AtomicLong processedItems;
	private transient int stageId;
	private transient int stageCount;
	/**
	 * Maps data sets to their metadata; set from outside via setDataSetsMetadata.
	 */
	private transient Map<String, DataSetMetadata> dataSetsMetadata;
	// endregion

	// region Events
	@Override
	public String toString() {
		return this.getName();
	}
	// endregion

	// region Abstract Messages
	@Override
	public String getName() {
		return iu.getString("AssignDataSetMetadataOperation.Property.Name");
	}
	// endregion

	private void setSetCustodiansFromDataSetMetadata() throws IOException {
	}

	// region Execution
	@Override
	public void startTriggered() throws Exception {
		// Resolve variables
		scope = executionContext.evalParameters(scope, this);
		tagPrefix = executionContext.evalParameters(tagPrefix, this);
		executionContext.closeAllTabs();
		// The prefix is computed once and copied to a final variable so the lambda can capture it.
		String effectiveTagPrefix = tagPrefix;
		if (effectiveTagPrefix.length() > 0 && !effectiveTagPrefix.endsWith("|")) {
			effectiveTagPrefix += "|";
		}
		stageCount = 1;
		stageId = 0;
		stageItems = 0;
		processedItems = new AtomicLong(0);
		final String finalEffectiveTagPrefix = effectiveTagPrefix;
		startTriggerThread = new Thread(() -> {
			try {
				Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scope);
				stageItems = scopeItems.size();
				addExecutionLog(iu.getFormattedString("DetectAndAssignCustodiansOperation.Log.ScopeQuery", scope));
				addExecutionLog(iu.getNumeralString("DetectAndAssignCustodiansOperation.Log.ScopeCount", scopeItems.size()));

				List<Item> rootItems = executionContext.nuixCase.getRootItems();
				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				// Only direct children of the root items are matched to rows; deeper items get
				// values only through the path-guid search below.
				List<Item> rootItemsChildren = new ArrayList<>();
				for (Item rootItem : rootItems) {
					rootItemsChildren.addAll(rootItem.getChildren());
				}
				Set<String> headers = new LinkedHashSet<>();
				for (Item item : rootItemsChildren) {
					if (stopRequested) {
						throw new WorkflowExecutionStopRequested();
					}
					if (!scopeItems.contains(item)) {
						continue;
					}
					// Items with no data set, or with no row under their name, are skipped.
					DataSetMetadata dataSetMetadata = DataSetUtils.getFileDataSet(dataSetsMetadata, item);
					if (dataSetMetadata != null) {
						List<String> fileMedata = dataSetMetadata.getFilesMetadata().get(item.getName());
						if (fileMedata != null) {

							Map<String, String> metadataValues = new HashMap<>();

							List<String> header = dataSetMetadata.getMetadataFieldNames();
							if (header != null) {
								for (int i = 0; i < header.size(); i++) {
									// The custodian column is excluded regardless of case. Values
									// are positional, so field i takes row value i, and short rows
									// leave later fields unset; headers still collects every other
									// field name in first-seen order for the final log.
									if (!header.get(i).toLowerCase().equals("custodian")) {
										headers.add(header.get(i));
										if (fileMedata.size() > i) {
											metadataValues.put(header.get(i), fileMedata.get(i));
										}
									}
								}
							}
							// ANDing with the scope limits annotation to the item and the items
							// under it that are also in scope.
							String query = NuixUtils.addAndQuery(scope, "guid:" + item.getGuid() + " OR path-guid:" + item.getGuid());
							Set<Item> items = null;
							try {
								items = executionContext.nuixCase.searchUnsorted(query);
							} catch (IOException e) {
								LOGGER.error("Cannot search for items", e);
								addWarning(e.getMessage());
								// A failed search warns and skips this item's fields.
								continue;
							}
							for (String metadata : metadataValues.keySet()) {
								String metadataValue = metadataValues.get(metadata);
								// Custom metadata is written for any non-null value, including an
								// empty one, while tags below need a non-blank value.
								if (assignAsCustomMetadata && metadataValue != null) {
									try {
										bulkAnnotater.putCustomMetadata(metadata, metadataValue, items, null);
									} catch (IOException | IllegalArgumentException e) {
										LOGGER.error("Cannot put custom metadata", e);
										addWarning(e.getMessage());
									}
								}
								if (assignAsTags) {
									try {
										if (metadataValue != null && metadataValue.trim().length() > 0) {
											bulkAnnotater.addTag(finalEffectiveTagPrefix + metadata + "|" + metadataValue, items);
										}
									} catch (IOException | IllegalArgumentException e) {
										LOGGER.error("Cannot put add tag", e);
										addWarning(e.getMessage());
									}
								}
							}
							// Adds the subtree hit count; for example, 40 hits against a scope of
							// 100 gives a progress of 0.4.
							processedItems.addAndGet(items.size());
						}
					}
				}

				if (assignAsCustomMetadata) {
					addExecutionLog(iu.getFormattedString("AssignDataSetMetadataOperation.Log.AssignCustomMetadata", Strings.join(headers, ", ")));
				}
				if (assignAsTags) {
					addExecutionLog(iu.getFormattedString("AssignDataSetMetadataOperation.Log.AssignTags", new String[] { Strings.join(headers, ", "), finalEffectiveTagPrefix }));
				}
				stageId++;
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
		LOGGER.warn("Resume triggered - not supported");
	}

	@Override
	public void pauseTriggered() {
		LOGGER.warn("Pause triggered - not supported");
	}

	@Override
	public void stopTriggered() {
		stopRequested = true;
	}

	// endregion

	// region Update States
	@Override
	public void updateState() {
	}

	@Override
	protected double getPercentageComplete() {
		double stageProgress = 0;
		if (processedItems != null) {
			stageProgress = (double) processedItems.get() / (double) stageItems;
		}
		// One stage: once stageId becomes 1, the result reaches 1.0 when finished, and it is
		// clamped as in the other operations otherwise.
		double percentageComplete = (stageProgress + stageId) / stageCount;
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, .9999d);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, .0001d);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", (percentageComplete * 100));
		}
		// Shows the percentage and, once positive, the annotated item count.
		if (processedItems != null) {
			if (processedItems.get() > 0) {
				if (result.length() > 0) {
					result += " / ";
				}
				result += iu.getNumeralString("AssignCustomMetadataOperation.Progress.ItemsProcessed", processedItems.get());
			}
		}
		return result;
	}

	@Override
	public void normalize() {
	}
	// endregion

	// region Pre-requisites
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// No prerequisites are checked.
		return new ArrayList<String>();
	}
	// endregion

	// region Execution
	@Override
	public void setDataSetsMetadata(Map<String, DataSetMetadata> dataSetsMetadata) {
		// Stores the reference; the background thread reads it during startTriggered.
		this.dataSetsMetadata = dataSetsMetadata;
	}
	// endregion
}
