/*
 * Reads a CSV or TSV table whose first column holds item GUIDs or production document numbers,
 * indexes its rows by that key, and writes the remaining columns as custom metadata onto each case
 * item matched by the scope query. startTriggered resolves parameters, then on a background thread
 * loads and validates the file, runs the search, and hands the items in chunks of 1000 to parallel
 * workers, which call updateItemsCustomMetadataFields for each item. The workers share
 * indexedLines and header, which are built before the search, and they update counters that the
 * progress methods read. A stop request is checked per item and ends the run through trackStopped.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.workflowfornuix.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.nuix.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import nuix.Item;
import nuix.ItemCustomMetadataMap;
import nuix.ProductionSetItem;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class AssignCustomMetadataOperation extends Operation {

	private static final Logger LOGGER = LogManager.getLogger(AssignCustomMetadataOperation.class);

	// region Model Fields
	public String scope = "path-guid:{last_evidence_guid} AND flag:audited";
	/**
	 * When true, new values are merged into each field's existing value as a sorted, de-duplicated
	 * list joined by separator; when false, each field is overwritten.
	 */
	public boolean appendToPreviousMetadata = false;
	public String metadataFile = "";
	public String separator = ";";
	/**
	 * Length limit passed to FormattingUtils.join, used only on the append path.
	 */
	public int maxFieldsLength = 10000;
	// endregion

	// region Execution Fields
	private transient String stageName;
	/**
	 * Incremented by many worker threads, so updates go through a lock on this; it is only read
	 * for the progress text.
	 */
	private transient long stageItems;
	/**
	 * Counts scope items for which neither the GUID nor any production document number found a
	 * row.
	 */
	private transient AtomicLong unreferencedItems;
	private transient AtomicLong processedItems;
	private transient AtomicLong docIdSkippedItems;
	private transient long stageTotalItems;
	private transient int stageId;
	private transient int stageCount;
	/**
	 * File rows keyed by their trimmed first-column value; each array still holds the key at index
	 * 0, so field values line up with header from index 1.
	 */
	private transient Map<String, String[]> indexedLines;
	private transient String[] header;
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
		return iu.getString("AssignCustomMetadataOperation.Property.Name");
	}
	// endregion

	// region Execution
	@Override
	public void startTriggered() throws Exception {
		// Resolve variables
		scope = executionContext.evalParameters(scope, this);
		metadataFile = executionContext.evalParameters(metadataFile, this);
		separator = executionContext.evalParameters(separator, this);
		executionContext.closeAllTabs();
		// Single stage, so progress is stageId plus the fraction of items processed.
		stageCount = 1;
		stageId = 0;
		stageItems = 0;
		startTriggerThread = new Thread(() -> {
			try {
				if (appendToPreviousMetadata) {
					addExecutionLog(iu.getString("AssignCustomMetadataOperation.Log.MethodAppendToPreviousMetadata"));
					addExecutionLog(iu.getFormattedString("AssignCustomMetadataOperation.Log.Separator", separator));
					addExecutionLog(iu.getFormattedString("AssignCustomMetadataOperation.Log.MaxFieldLength", maxFieldsLength));
				} else {
					addExecutionLog(iu.getString("AssignCustomMetadataOperation.Log.MethodOverwritePreviousMetadata"));
				}

				// -- Read metadata file --
				stageName = iu.getString("AssignCustomMetadataOperation.Stage.ReadingMetadataFile");
				LOGGER.info("Read metadata file");
				List<Object[]> lines;
				// The extension check ignores case; any other name, e.g. "data.txt", is read as
				// tab-separated.
				if (metadataFile.toLowerCase().endsWith(".csv")) {
					addExecutionLog(iu.getFormattedString("AssignCustomMetadataOperation.Log.CsvMetadataFileLocation", metadataFile));
					lines = FileUtils.loadVariableColumnCsv(new File(metadataFile));
				} else {
					addExecutionLog(iu.getFormattedString("AssignCustomMetadataOperation.Log.TsvMetadataFileLocation", metadataFile));
					lines = FileUtils.loadVariableColumnTsv(new File(metadataFile));
				}
				header = (String[]) lines.get(0);
				if (header.length < 2) {
					throw new Exception(iu.getString("AssignCustomMetadataOperation.Exception.MetadataFileMustContainTwoColumn"));
				}
				// The key column header must be guid, docid or key, in any case.
				if (!(header[0].toLowerCase().equals("guid") || header[0].toLowerCase().equals("docid") || header[0].toLowerCase().equals("key"))) {
					throw new Exception(iu.getString("AssignCustomMetadataOperation.Exception.FirstColumnMustBeGUID"));
				}
				// Below Nuix 7.4.0 the lookup by production document number is not attempted, so
				// every data row of a docid file is reported as skipped.
				if (header[0].toLowerCase().equals("docid") && (executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0)) {
					addWarning(iu.getNumeralString("AssignCustomMetadataOperation.Warning.ItemsSkipped", lines.size() - 1));
				}

				indexedLines = new HashMap<>();
				long lineId = 0;
				// With the header removed, lineId counts data rows from 1 for the duplicate-key
				// message.
				lines.remove(0);
				for (Object[] line : lines) {
					lineId++;
					// Rows that are empty or have a null key are skipped but still advance lineId.
					if (line == null || line.length == 0 || line[0] == null)
						continue;
					String index = ((String) line[0]).trim();
					// Duplicates are detected on the trimmed key, so "A1 " and "A1" collide; an
					// empty key is never rejected, and a later empty-key row replaces an earlier
					// one.
					if (index.length() > 0 && indexedLines.containsKey(index)) {
						throw new Exception(iu.getFormattedString("AssignCustomMetadataOperation.Exception.NotUnique", new Object[] { line[0], lineId }));
					}
					indexedLines.put(index, (String[]) line);
				}
				// This logs all data rows, including skipped ones, while the next line reports the
				// number of distinct keys.
				LOGGER.info("Read " + lines.size() + " lines");
				addExecutionLog(iu.getNumeralString("AssignCustomMetadataOperation.Log.MetadataFileSize", indexedLines.size()));

				StringBuilder fields = new StringBuilder();
				for (int i = 1; i < header.length; i++) {
					if (fields.length() > 0) {
						fields.append(", ");
					}
					fields.append(header[i]);
				}
				addExecutionLog(iu.getFormattedString("AssignCustomMetadataOperation.Log.Fields", fields.toString()));

				// -- Search for items --
				addExecutionLog(iu.getFormattedString("AssignCustomMetadataOperation.Log.ScopeQuery", scope));
				stageName = iu.getString("AssignCustomMetadataOperation.Stage.SearchingForItemsToUpdate");
				LOGGER.info("Searching for items to update: " + scope);
				Set<Item> itemsToUpdate = executionContext.nuixCase.searchUnsorted(scope);
				long itemsToUpdateSize = itemsToUpdate.size();
				LOGGER.info("Got " + itemsToUpdateSize + " items");
				addExecutionLog(iu.getNumeralString("AssignCustomMetadataOperation.Log.ScopeCount", itemsToUpdateSize));

				// -- Update items metadata maps --
				stageName = iu.getString("AssignCustomMetadataOperation.Stage.AssigningFieldValues");
				stageTotalItems = itemsToUpdateSize;
				LOGGER.info("Assigning field values to " + itemsToUpdateSize + " items");
				unreferencedItems = new AtomicLong();
				processedItems = new AtomicLong();
				// Each partition holds up to 1000 items, and Parallel.forEachPartitioned passes
				// each partition's iterator to a worker.
				Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(itemsToUpdate, 1000);
				try {
					Parallel.forEachPartitioned(partitioner, iterator -> {
						// Stop is checked before each chunk and again before each item; the catch
						// below turns it into trackStopped and an early return.
						if (stopRequested) {
							throw new WorkflowExecutionStopRequested();
						}
						while (iterator.hasNext()) {
							Item itemToUpdate = (Item) iterator.next();
							if (stopRequested) {
								throw new WorkflowExecutionStopRequested();
							}
							processedItems.incrementAndGet();
							updateItemsCustomMetadataFields(itemToUpdate);
						}
					});
				} catch (WorkflowExecutionStopRequested e) {
					trackStopped();
					return;
				} catch (Exception e) {
					LOGGER.warn("Exception thrown while processing items", e);
				}

				// -- Report output --
				long unreferencedItemsCount = unreferencedItems.get();
				addExecutionLog(iu.getNumeralString("AssignCustomMetadataOperation.Log.SkippedDueToMissingReferenceInMetadataFile", unreferencedItemsCount));
				// Example: 500 items in scope and 20 unreferenced gives an effective count of 480.
				addExecutionLog(iu.getNumeralString("AssignCustomMetadataOperation.Log.EffectiveCount", itemsToUpdateSize - unreferencedItemsCount));

				// Raising stageId to 1 lets progress reach 1.0 once the state is finished.
				stageId++;
				trackFinished();
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception", e);
				// The error is recorded on the operation instead of being thrown, because nothing
				// waits on this thread.
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	/**
	 * Splits the existing value on separator, drops empty pieces, and adds the new value to a
	 * TreeSet, so the stored value is sorted and free of duplicates; for example, "b;a" plus "a"
	 * becomes "a;b". A non-String existing value makes the cast throw, and the caller logs it.
	 */
	private void updateItemCustomMetadataMap(ItemCustomMetadataMap itemCustomMetadataMap, String fieldName, String additionalValue) {
		Set<String> previousValues = new TreeSet<String>();
		if (itemCustomMetadataMap.containsKey(fieldName)) {
			String previousValuesString = (String) itemCustomMetadataMap.get(fieldName);
			// The separator is quoted so that String.split matches it literally.
			String[] splits = previousValuesString.split(Pattern.quote(separator));
			for (String split : splits) {
				if (split.length() > 0) {
					previousValues.add(split);
				}
			}
		}
		// The new value is added even when it is empty, unlike the pieces split from the old
		// value.
		previousValues.add(additionalValue);
		String result = FormattingUtils.join(previousValues, separator, maxFieldsLength);
		itemCustomMetadataMap.put(fieldName, result);
	}

	/**
	 * Looks up the row by GUID first and then, on 7.4.0 or later, by each production document
	 * number; the first match wins, in the order the set iterates.
	 */
	private void updateItemsCustomMetadataFields(Item itemToUpdate) {
		synchronized (this) {
			stageItems++;
		}
		try {
			// Let's retrieve the GUID of the current `itemToUpdate`...
			String key = itemToUpdate.getGuid();
			String[] metadata = null;
			// ...if indexedLines map contains this value, we have a line to retrieve metadata from...
			if (indexedLines.containsKey(key)) {
				metadata = indexedLines.get(key);
			} else if (executionContext.nuixVersion.compareTo(new Version("7.4.0")) >= 0) {
				// ...otherwise, it's possible that column contains DOCIDs.
				// Use the first production set document number of the item found in the indexed lines
				Set<ProductionSetItem> productionSetItems = itemToUpdate.getProductionSetItems();
				for (ProductionSetItem productionSetItem : productionSetItems) {
					key = ((ProductionSetItem) productionSetItem).getDocumentNumber().toString();
					if (indexedLines.containsKey(key)) {
						metadata = indexedLines.get(key);
						break;
					}
				}
			}
			// If no metadata to assign to current item, just skip it and move to the following one
			if (metadata == null) {
				unreferencedItems.incrementAndGet();
			} else {
				// Assign metadata to the current item. Notice we skip the first column because it contains the key value
				for (int i = 1; i < header.length; i++) {

					String metadataFieldName = header[i];

					// If file metadata's values are less than the requested index (which can be out of bounds), we provide an empty value
					String metadataValue = "";
					if (metadata.length > i) {
						metadataValue = metadata[i];
					}
					
					// Set or append...
					ItemCustomMetadataMap itemCustomMetadataMap = itemToUpdate.getCustomMetadata();
					if (appendToPreviousMetadata) {
						updateItemCustomMetadataMap(itemCustomMetadataMap, metadataFieldName, metadataValue);
					} else {
						// Overwriting also writes "" for columns missing from a short row, so such
						// fields are cleared.
						itemCustomMetadataMap.put(metadataFieldName, metadataValue);
					}
				}
			}
		} catch (Exception e) {
			// A failure skips only this item, which has already been counted in processedItems.
			LOGGER.error("Cannot update metadata.", e);
		}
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
		// Read by the worker loop, which then throws WorkflowExecutionStopRequested.
		stopRequested = true;
	}

	// endregion

	// region Update States
	@Override
	public void updateState() {
	}

	@Override
	protected double getPercentageComplete() {
		// Example: 500 of 2000 items processed gives (0.25 + 0) / 1 = 0.25. The value is capped at
		// 0.9999 until finished and held at 0.0001 or more once started; 0 of 0 items gives NaN,
		// which Math.min and Math.max pass through.
		double stageProgress = 0;
		if (processedItems != null) {
			stageProgress = (double) processedItems.get() / (double) stageTotalItems;
		}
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
		// Joins the percentage, stage name and item count with " / ", leaving out any part that is
		// empty.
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
			result += iu.getNumeralString("AssignCustomMetadataOperation.Progress.ItemsProcessed", stageItems);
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
		List<String> prerequisites = new ArrayList<String>();
		// A blank metadata file path is the only prerequisite checked.
		if (metadataFile.trim().length() == 0) {
			prerequisites.add(iu.getString("AssignCustomMetadataOperation.Prerequisites.MetadataFileMustBeSpecified"));
		}
		return prerequisites;
	}
	// endregion
}
