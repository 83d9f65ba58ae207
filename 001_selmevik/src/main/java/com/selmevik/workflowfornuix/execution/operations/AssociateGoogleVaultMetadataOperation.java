/*
 * Copies metadata records from XML metadata items onto matching case items as custom metadata. A
 * worker thread runs two stages. Stage 0 searches `metadataScope` and parses each metadata item
 * into `keyToTags`. Stage 1 searches `scope`, derives a key for each item and writes that key's
 * tags onto the item. Work happens in parallel chunks, while `getPercentageComplete` and
 * `getPrintablePercentageComplete` read the stage fields (`stageId`, `stageItems`,
 * `processedItems`) from another thread. `stopTriggered` only sets `stopRequested`, which stage 1
 * checks before each item.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.workflowfornuix.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflowfornuix.execution.options.associategooglevaultmetadata.Root;
import com.selmevik.workflowfornuix.execution.options.associategooglevaultmetadata.Serializer;
import com.selmevik.workflowfornuix.execution.options.associategooglevaultmetadata.Tag;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class AssociateGoogleVaultMetadataOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(AssociateGoogleVaultMetadataOperation.class);

	/**
	 * Placeholders such as `{last_evidence_guid}` are resolved once, at the start of
	 * `startTriggered`.
	 */
	public String scope = "path-guid:{last_evidence_guid} AND flag:audited AND flag:top_level";
	public String metadataScope = "name:metadata.xml AND content:(Native AND Text AND DateTime AND Labels)";
	public boolean handleGoogleMail = true;
	public boolean handleGoogleDrive = true;

	/**
	 * Replaced with a fresh counter at each stage start, so progress always counts against the
	 * current stage's `stageItems`.
	 */
	private transient AtomicLong processedItems;
	private transient AtomicLong matchedItems;
	private long metadataItemsCount;
	private transient String stageName;
	private transient long stageItems;
	private transient int stageId;
	private transient int stageCount;
	
	/**
	 * Filled sequentially in stage 0 and read concurrently in stage 1. A key seen again, in the
	 * same or a later file, overwrites the earlier tags.
	 */
	private transient Map<String, List<Tag>> keyToTags;

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public String getName() {
		return iu.getString("AssociateGoogleVaultMetadata.Property.Name");
	}

	/**
	 * The key is the filename of each document's first file. The count is documents, not distinct
	 * keys, so duplicates are counted twice. A document with no files makes `get(0)` throw, and
	 * the caller turns that into a per-file warning while entries already put stay in the map.
	 */
	private long parseXml(InputStream inputStream) {
		Root root = (Root)Serializer.instance().deserialize(inputStream);
		
		long count = 0;
		for (var batch : root.getBatches()) {
			for (var document : batch.getDocuments()) {
				String key = document.getFiles().get(0).getExternalFile().getFilename();
	
				keyToTags.put(key, document.getTags());
			}
			count += batch.getDocuments().size();
		}		
				
		return count;
	}
	
	@Override
	public void startTriggered() throws Exception {
		scope = executionContext.evalParameters(scope, this);
		metadataScope = executionContext.evalParameters(metadataScope, this);

		executionContext.closeAllTabs();

		// Two stages, so overall progress is (stage fraction + `stageId`) / 2.
		stageCount = 2;
		stageId = 0;
		stageItems = 0;

		keyToTags = new ConcurrentHashMap<>();
		matchedItems = new AtomicLong(0);
		
		startTriggerThread = new Thread(() -> {
			try {
				stageName = iu.getString("AssociateGoogleVaultMetadataOperation.Stage.SearchingForMetadataItems");
				var metadataItems = executionContext.nuixCase.searchUnsorted(metadataScope);

				processedItems = new AtomicLong(0);
				stageName = iu.getString("AssociateGoogleVaultMetadataOperation.Stage.ProcessingMetadataItems");
				stageItems = metadataItems.size();

				metadataItemsCount = 0;
				for (var metadataItem : metadataItems) {
					addExecutionLog(iu.getFormattedString("AssociateGoogleVaultMetadataOperation.Log.ProcessingMetadataFile", metadataItem.getName()));
					try {
						long count;
						// Try-with-resources closes the binary stream even when parsing throws.
						try (InputStream inputStream = metadataItem.getBinary().getBinaryData().getInputStream()) {
							count = parseXml(inputStream);
						}
						
						if (count == 0) {
							addWarning(iu.getFormattedString("AssociateGoogleVaultMetadataOperation.Log.FileDoesNotContainMetadataItems", metadataItem.getName()));
						} else {
							metadataItemsCount += count;
							
							// Logs the running total across all files, not this file's count.
							addExecutionLog(iu.getNumeralString("AssociateGoogleVaultMetadataOperation.Log.DetectedMetadataItems", metadataItemsCount));						
						}
						processedItems.incrementAndGet();
					} catch (Exception e) {
						addWarning(iu.getFormattedString("AssociateGoogleVaultMetadataOperation.Log.CannotProcessMetadataFile", metadataItem.getName(), ExceptionUtils.getExceptionPrintableMessage(e)));
					}
				}

				// With no records at all, the operation finishes without searching `scope`.
				if (metadataItemsCount == 0) {
					addWarning(iu.getString("AssociateGoogleVaultMetadataOperation.Log.NoMetadataItems"));
					trackFinished();
					
					return;
				}
				
				processedItems = new AtomicLong(0);
				stageId++;

				stageName = iu.getString("AssociateGoogleVaultMetadataOperation.Stage.SearchingForItems");					
				var itemsInScope = executionContext.nuixCase.searchUnsorted(scope);
				
				stageName = iu.getString("AssociateGoogleVaultMetadataOperation.Stage.ProcessingItems");
				processedItems = new AtomicLong(0);
				stageItems = itemsInScope.size();
				
				// Each chunk of 1000 items is handed to one parallel task. Throwing
				// `WorkflowExecutionStopRequested` ends that chunk's loop.
				Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(itemsInScope, 1000);
				Parallel.forEachPartitioned(partitioner, i -> {
					if (stopRequested) {
						throw new WorkflowExecutionStopRequested();
					}


					while (i.hasNext()) {
						if (stopRequested) {
							throw new WorkflowExecutionStopRequested();
						}
						
						var item = i.next();
						processedItems.incrementAndGet();
						
						String key = null;						
						if (handleGoogleMail) {
							Object mboxFrom = item.getProperties().get("MBOX From Line");
							if (mboxFrom != null) {
								key = mboxFrom.toString();
															
								// Drop the leading "From " and keep the part before '@'
								if (key.length() > 5) {
									key = key.substring(5);
									
									var atIndex = key.indexOf("@");
									if (atIndex > 0) {
										key = key.substring(0, atIndex);
									} else {
										key = null;
									}
								}
							}							
						}
						// The item name is used when mail handling is off or no usable From value
						// was found.
						if (key == null && handleGoogleDrive) {
							key = item.getName();
						}
						
						if (key != null) {
							var itemTags = keyToTags.get(key);							
							if (itemTags != null) {
								// Counts items, not records, so several items sharing one key each
								// add one.
								matchedItems.incrementAndGet();
								
								var itemCustomMetadata = item.getCustomMetadata();								
								for (var tag : itemTags) {
									Object value = tag.getTagValue();
									// DateTime tags are stored as parsed date-time values, and
									// other types as the raw string.
									if (tag.getTagDataType().equals("DateTime")) {
										try {
											value = DateTime.parse(tag.getTagValue());
										} catch (Exception e) {
											// Unparseable dates are stored as the raw string
										}
									}
									
									// `put` replaces any existing custom metadata field with the
									// same name.
									itemCustomMetadata.put(tag.getTagName(), value);
								}
							}
						}
					}
				});
				
				// Rechecked after the parallel loop so a stop reaches the catch below instead of
				// `trackFinished`.
				if (stopRequested) {
					throw new WorkflowExecutionStopRequested();
				}
				
				// Compares matched items with parsed records. Because matches count items, the
				// warning only shows a shortfall when fewer items matched than there were records.
				if (matchedItems.get() < metadataItemsCount) {
					addWarning(iu.getNumeralString("AssociateGoogleVaultMetadataOperation.Log.CouldNotMatchRecords", metadataItemsCount - matchedItems.get()));
				}
				
				addExecutionLog(iu.getNumeralString("AssociateGoogleVaultMetadataOperation.Log.AssignMetadata", matchedItems.get()));
				
				// `stageId` of 2 makes the stage term reach 2/2, i.e. 100%.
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

	@Override
	public void updateState() {}

	/**
	 * Worked example: in stage 1 with 500 of 1000 items processed, the result is (0.5 + 1) / 2 =
	 * 0.75. The result is capped below 1 until `FINISHED` and floored above 0 once started.
	 */
	@Override
	protected double getPercentageComplete() {
		double stageProgress = 0.0;
		if (processedItems != null) {
			stageProgress = (double)processedItems.get() / stageItems;
		}
		double percentageComplete = (stageProgress + stageId) / stageCount;
		
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}		
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		// Builds "percent / stage name / items processed". Each part is added only when present,
		// and a separator is added only after earlier text.
		String result = "";

		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100.0);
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
			
			result += iu.getNumeralString("AssignCustomMetadataOperation.Progress.ItemsProcessed", processedItems.get());		
		}
		
		return result;
	}

	@Override
	public void normalize() {
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		return new ArrayList<>();
	}
}
