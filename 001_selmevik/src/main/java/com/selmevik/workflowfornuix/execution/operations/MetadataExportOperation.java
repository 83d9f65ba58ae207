/*
 * Exports the metadata of items matching a search query to a file, with one column per field of a
 * metadata profile. The file is CSV, or Concordance-encoded when the path ends in ".dat".
 * startTriggered resolves parameters and the profile, then starts a background thread that
 * searches, orders the items and writes the header. A MetadataExportProducer then feeds the items
 * to one consumer per processor. With no sort order the consumers write rows to the shared writer
 * directly. Otherwise they store each row by item GUID and the background thread writes the rows
 * in search order. The generated and exported counters drive the progress values.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.ItemSortablePathNameExpression;
import com.selmevik.utils.nuix.MetadataItemUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.utils.nuix.ProfileTypeNuix;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflowfornuix.execution.options.sorting.SortOrder;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.Item;
import nuix.MetadataItem;
import nuix.MetadataProfile;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MetadataExportOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(MetadataExportOperation.class);
	/**
	 * Search query whose brace placeholders are replaced in place by evalParameters when the
	 * operation starts.
	 */
	public String scope;
	public String metadataProfile;
	public String exportLocation;
	public SortOrder sortOrder;
	@ExcludeFromPrintableOptions
	public boolean maxPathDepthOn;
	
	@ExcludeFromPrintableOptions	
	public int maxPathDepthValue;
	
	/**
	 * Defaults: audited, non-excluded items of the last evidence, written to a dated file in the
	 * case's Export folder; placeholders are resolved at start.
	 */
	public MetadataExportOperation() {
		this.scope = "path-guid:{last_evidence_guid} AND flag:audited AND has-exclusion:0";
		this.metadataProfile = NuixUtils.getDefaultMetadataProfileName();
		this.sortOrder = SortOrder.NONE;
		this.exportLocation = "{case_folder}/Export/{case_name} - Metadata {date_time}.csv";
		this.maxPathDepthOn = false;
		this.maxPathDepthValue = 3;
	}
	
	/**
	 * Stays zero until the search finishes, which the progress methods read as still searching.
	 */
	private transient long itemsInScope;
	
	/**
	 * True only when maxPathDepthOn is set, so the depth value is offered only with the option on.
	 */
	public boolean getDisplayMaxPathDepthValue() {
		return maxPathDepthOn;
	}
	
	/**
	 * Generated is raised by consumers as rows are built; exported counts rows written by the
	 * ordered writer loop, or is the same object as generated when unsorted.
	 */
	private transient AtomicInteger itemsGeneratedMetadata = new AtomicInteger();  
	private transient AtomicInteger itemsExportedMetadata = new AtomicInteger();
	
	private transient List<Thread> runningThreads;

	/**
	 * A TreeSet, so the scripted field names listed in the warning come out sorted; it is also
	 * handed to every consumer.
	 */
	private transient Set<String> rubyFieldNames;
		
	@Override
	public void startTriggered() throws Exception {
		
		// Evaluated in place, so these fields keep the resolved values after the run.
		scope = executionContext.evalParameters(scope, this);
		exportLocation = executionContext.evalParameters(exportLocation, this);
		
		itemsGeneratedMetadata = new AtomicInteger(0);
		itemsExportedMetadata = new AtomicInteger(0);
		
		String metadataProfileParameterName = "{metadata_profile}";
		String evaluatedMetadataProfileParameter = executionContext.evalParameters(metadataProfileParameterName, this);
		// If evaluating the token returns it unchanged, no such parameter exists and the
		// configured profile stays; otherwise the parameter's value replaces it.
		if (!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
			metadataProfile = evaluatedMetadataProfileParameter;											
			addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.CustomMetadataProfile", metadataProfileParameterName, metadataProfile));
		} else {			
			addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.MetadataProfile", metadataProfile));
		}

		MetadataProfile mp = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities, metadataProfile);
		// A missing profile ends the run before any thread is started.
		if (mp == null) {
			addWarning(iu.getFormattedString("MetadataExportOperation.Warning.CannotFindMetadataProfile", metadataProfile));
			executionState = ExecutionState.ERROR;
			return;
		}

		// All searching and writing happens on this thread so startTriggered returns at once;
		// failures are reported through exception and executionState.
		startTriggerThread = new Thread(()->{
			try {
				rubyFieldNames = new TreeSet<>();
				for (MetadataItem metadataItem : mp.getMetadata()) {
					if (MetadataItemUtils.isRubyScript(metadataItem)) {
						rubyFieldNames.add(metadataItem.getName());
						LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
					}
				}

				if (rubyFieldNames.size() > 0) {
					addWarning(iu.getFormattedString("MetadataExportOperation.Warning.RubyFields", String.join(", ", rubyFieldNames)));
				}
				
				List<Item> items = null;
				try {
					executionContext.closeAllTabs();

					Map<String, String> searchOptions = new HashMap<>();

					LOGGER.info("Searching for " + NuixUtils.addAndQuery(scope, "has-exclusion:0"));
					addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.ScopeQuery", scope));
					// Both date orders are done by the search itself, with the top-level GUID
					// breaking ties; POSITION is sorted afterwards by path name; NONE keeps the
					// search's own order.
					if (this.sortOrder == SortOrder.TOP_LEVEL_ITEM_DATE) {
						searchOptions.put("order", "top-level-item-date ASC,top-level-guid ASC");
						items = executionContext.nuixCase.search(scope, searchOptions);
					} else if (this.sortOrder == SortOrder.TOP_LEVEL_ITEMS_DESCENDING) {
						searchOptions.put("order", "top-level-item-date DESC,top-level-guid ASC");
						items = executionContext.nuixCase.search(scope, searchOptions);
					} else {
						items = executionContext.nuixCase.search(scope);
					}

					if (this.sortOrder == SortOrder.POSITION) {
						LOGGER.info("Sorting items");
						items = executionContext.nuixUtilities.getItemSorter().sortItems(items, new ItemSortablePathNameExpression());
					}

					// Setting this switches the progress text from searching to exporting.
					itemsInScope = items.size();
					addExecutionLog(iu.getNumeralString("MetadataExportOperation.Log.ScopeCount", itemsInScope));
					addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.SortOrder", sortOrder.toString()));
					
				} catch (IOException e) {					
					LOGGER.error("Error searching scope items: " + scope, e);
					exception = e;
					executionState = ExecutionState.ERROR;
					return;
				}

				final List<MetadataItem> metadata = mp.getMetadata();
				
				//TODO: Do we really need to synchronize this?
				Map<String, String> itemsMetadataRepresentationDictionary = new ConcurrentHashMap<>();
				
				long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
				LOGGER.info("Memory used before generating metadata: " + FormattingUtils.sizeToDisplaySize(memoryUsed));
				
				addExecutionLog(iu.getFormattedString("MetadataExportOperation.Log.ExportLocation", exportLocation));
				
				Writer writer = null;
				
				try {
					
					// Creates missing parent folders so the stream can open; an existing file is
					// overwritten, not appended to.
					File file = new File(exportLocation); 
					
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					
					writer = new OutputStreamWriter(new FileOutputStream(exportLocation), StandardCharsets.UTF_8);
					
					//Byte Order Mark (BOM, code point 65279) so that Microsoft Excel recognizes the UTF-8 encoding.
					writer.write(65279);
									
					StringBuilder header = new StringBuilder();
					
					// The header uses each field's localised name in profile order, as one
					// Concordance row for ".dat" or comma-joined CSV-escaped names otherwise.
					if (exportLocation.toLowerCase().endsWith(".dat")) {
						String[] metadataItemNames = metadata.stream().map(MetadataItem::getLocalisedName).toArray(String[]::new);
						String concordanceHeader = FormattingUtils.encodeConcordanceRow(metadataItemNames);
						header.append(concordanceHeader);
					} else {
						for (MetadataItem metadataItem : metadata) {
							if (header.length() > 0) {
								header.append(",");
							}
							//Encode fields containing commas or quotes.					
							header.append(FormattingUtils.encodeForCsv(metadataItem.getLocalisedName()));
						}
					}
					
					// Every row, header included, ends with CRLF.
					header.append("\r\n");
					writer.write(header.toString());
					
					runningThreads = new ArrayList<>();
					
					// Consumers finish items out of order, so here they only build rows into a map
					// keyed by GUID and this thread writes them in the order of the items list.
					if (this.sortOrder != SortOrder.NONE) {
						java.util.concurrent.ConcurrentHashMap<String, String> itemsMetadataRepresentation = new java.util.concurrent.ConcurrentHashMap<String, String>();
						
						java.util.concurrent.BlockingDeque<Item> itemsQueue = new java.util.concurrent.LinkedBlockingDeque<Item>();
						//Don't add more than 10000 items waiting to be exported as metadata.
						MetadataExportProducer metadataExportProducer = new MetadataExportProducer(items, itemsQueue, 10000);
						
						Thread producerThread = new Thread(metadataExportProducer);
						producerThread.setName("Selmevik - Operation " + this.getName() + " Producer");
						producerThread.start();
						runningThreads.add(producerThread);
												
						// One consumer per available processor, e.g. 8 processors give 8 consumer
						// threads beside the producer.
						int threadsNumber = Runtime.getRuntime().availableProcessors();
						List<MetadataExportConsumerGenerator> consumers = new ArrayList<>();
						List<Thread> consumerThreads = new ArrayList<>();
						
						for (int i = 0; i < threadsNumber; ++i) {
							//Don't add more than 10000 metadata  items waiting to be exported as metadata.											
							MetadataExportConsumerGenerator metadataExportConsumer = new MetadataExportConsumerGenerator(itemsQueue, itemsMetadataRepresentation, metadata, 
									itemsGeneratedMetadata, 10000, exportLocation.toLowerCase().endsWith(".dat"), rubyFieldNames);
							consumers.add(metadataExportConsumer);									
							
							Thread thread = new Thread(metadataExportConsumer);
							thread.setName("Selmevik - Operation " + this.getName() + " Consumer");
							consumerThreads.add(thread);
							thread.start();
							runningThreads.add(thread);
						}

						final List<Item> itemsList = items;
						
						// A GUID repeated in the list is written once; its later copies only
						// advance the index and warn, since its row was already taken from the map
						// and waiting for it would never end.
						Set<String> seenGuids = new HashSet<String>();
						
						//Write the generated representations in the order of the items list.
						writerLoop:
						while(true) {						
							// The exported count doubles as the index of the next item to write:
							// after 3 rows it is 3, so itemsList.get(3) is awaited next.
							if (itemsExportedMetadata.get() < itemsList.size()) {
								
								if (stopRequested) {
									LOGGER.info("Exiting writer main loop");
									break;
								}
								
								String currentItemGuid = itemsList.get(itemsExportedMetadata.get()).getGuid();
								boolean newItem = seenGuids.add(currentItemGuid);
								
								if (!newItem) {
									addWarning(iu.getFormattedString("MetadataExportOperation.Warning.DuplicateGuidDetected", currentItemGuid));
									itemsExportedMetadata.incrementAndGet();
									continue;
								}								
								
								String itemRepresentation;								
								
								//This is to prevent CPU 100% due to spinlock
								while (true) {
									// Jumping to the outer loop makes it see stopRequested and
									// break.
									if (stopRequested) {
										LOGGER.info("Exiting writer sub loop");
										continue writerLoop;
									}
									
									// remove, not get, so the map holds only rows not yet written
									// and memory does not grow with written rows; an absent row is
									// polled again every 100 ms.
									itemRepresentation =  itemsMetadataRepresentation.remove(currentItemGuid);
									if (itemRepresentation != null) {
										break;
									}
									
									Thread.sleep(100);									
								}
								
								writer.write(itemRepresentation);
								
								itemsExportedMetadata.incrementAndGet();								
							} else {
								//Exit the outer loop							
								break;
							}
						}
						
						// Without a stop, every item was written, so the producer has already
						// queued them all.
						if (stopRequested) {
							metadataExportProducer.stopTriggered();							
						} else {
							LOGGER.info("Done exporting all items");
						}							
						
						LOGGER.info("Waiting for producer to complete");
						// The producer is joined before consumers are told production is done, so
						// none is told while items can still be added.
						producerThread.join();								
						LOGGER.info("Notifying consumers that no more items will be added");
						
						for (MetadataExportConsumerGenerator consumer : consumers) {
							consumer.setDoneProducing();
							if (stopRequested) {
								consumer.stopTriggered();
							}
						}
						
						LOGGER.info("Waiting for consumers to complete");
						
						for (Thread thread : consumerThreads) {
							thread.join();
						}
							
						LOGGER.info("All consumers completed");
						
					} else {
						// Both progress halves now follow the same counter as consumers write.
						itemsExportedMetadata = itemsGeneratedMetadata;
						
						BlockingDeque<Item> itemsQueue = new LinkedBlockingDeque<Item>();
						//Don't add more than 10000 items waiting to be exported as metadata.
						MetadataExportProducer metadataExportProducer = new MetadataExportProducer(items, itemsQueue, 10000);
						
						Thread producerThread = new Thread(metadataExportProducer);
						producerThread.setName("Selmevik - Operation " + this.getName() + " Producer");
						producerThread.start();
						runningThreads.add(producerThread);						
						
						int threadsNumber = Runtime.getRuntime().availableProcessors();
						List<MetadataExportConsumerWriter> consumers = new ArrayList<>();
						List<Thread> consumerThreads = new ArrayList<>();
						
						for (int i = 0; i < threadsNumber; ++i) {
							MetadataExportConsumerWriter metadataExportConsumer = new MetadataExportConsumerWriter(itemsQueue, writer, metadata, 
									itemsGeneratedMetadata, exportLocation.toLowerCase().endsWith(".dat"), rubyFieldNames);
							consumers.add(metadataExportConsumer);									
							
							Thread thread = new Thread(metadataExportConsumer);
							thread.setName("Selmevik - Operation " + this.getName() + " Consumer");
							consumerThreads.add(thread);
							thread.start();
							runningThreads.add(thread);
						}		
						
						LOGGER.info("Waiting for producer to complete");
						// Joining in one-second steps lets a stop request reach the producer
						// within about a second while waiting.
						while (producerThread.isAlive()) {
							if (stopRequested) {
								metadataExportProducer.stopTriggered();
							}
							//Waiting 1 second each time the loop goes through.
							producerThread.join(1000);
						}
						LOGGER.info("Notifying consumers that no more items will be added");
						
						for (MetadataExportConsumerWriter consumer : consumers) {
							consumer.setDoneProducing();
							if (stopRequested) {
								consumer.stopTriggered();
							}
						}
						
						LOGGER.info("Waiting for consumers to complete");
						
						for (Thread thread : consumerThreads) {
							thread.join();
						}
							
						LOGGER.info("All consumers completed");					
					}
					
					// Closing here flushes the data before the memory log; the second close in
					// finally has no effect on a closed Writer.
					writer.close();
										
					itemsMetadataRepresentationDictionary.clear();
					
					memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
					LOGGER.info("Memory used after writing metadata: " + FormattingUtils.sizeToDisplaySize(memoryUsed));

					// A stopped export keeps the partial file but publishes no export parameters.
					if (stopRequested) {
						trackStopped();
						return;
					}
					
				} catch (WorkflowExecutionStopRequested e) {
					// A stop signalled by this exception ends the same way as the stop flag.
					trackStopped();
					return;
				} finally {
					if (writer != null) {
						try {
							writer.close();
						} catch (IOException e) {
							LOGGER.error("Error closing export file: " + exportLocation, e);
						}
					}
				}
				
			} catch (Exception e) {
				// Any other failure, including write errors and interrupts, marks the operation as
				// failed without publishing parameters.
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
				return;
			}

			// Reached only on success; later operations can use the file path and its absolute
			// parent folder.
			executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_metadata_export_file}", exportLocation));						
			
			executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}", new File(exportLocation).getParentFile().getAbsolutePath()));			
			
			trackFinished();
			
		});

		this.startTriggerThread.setName("Selmevik - Operation " + this.getName());
		this.startTriggerThread.start();
		
	}

	@Override
	public void resumeTriggered() {
	}

	@Override
	public void pauseTriggered() {
	}

	@Override
	public void stopTriggered() {
	}

	@Override
	public void updateState() {
	}
	
	@Override
	protected double getPercentageComplete() {
		// Before the search completes, and for an empty scope, progress stays just above zero.
		if (itemsInScope == 0) {
			return 0.0001;
		}
		//Generated and exported counts each contribute half of the progress.
		double result = ((itemsGeneratedMetadata.get() * 0.5 + itemsExportedMetadata.get() * 0.5) / (double) itemsInScope);
		
		// Clamped to 0.0001 to 0.9999; e.g. 100 items, 60 generated and 40 exported give 0.5, and
		// the counts alone never reach 1.0.
		return Math.max(0.0001, Math.min(result, 0.9999));
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		
		double percentageComplete = -1;
				
		percentageComplete = getNormalizedPercentageComplete();		
		
		// NaN is skipped so no percentage text appears, leaving only the status part.
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		if (result.length() > 0) {
			result += " / ";
		}
		
		if (itemsInScope == 0) {
			result += iu.getString("MetadataExportOperation.Progress.SearchingForItems");
		} else if (itemsGeneratedMetadata != null) {
			result += iu.getString("MetadataExportOperation.Progress.ExportingMetadata");
			// Shows the average of the two counts, e.g. 60 and 40 give 50; when unsorted both are
			// one counter, so this is the generated count.
			result += iu.getNumeralString("MetadataExportOperation.Progress.ItemsProcessed", (itemsGeneratedMetadata.get() + itemsExportedMetadata.get()) / 2);
		}
		
		return result;
	}
	
	@Override
	public String getName() {
		return iu.getString("MetadataExportOperation.Property.Name");
	}

	@Override
	public String toString() {
		return this.getName();
	}

	@Override
	public void normalize() {

	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();	
		
		// Only run activities check the profile; any other activity gets an empty list.
		if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
			try {
				Set<String> metadataProfileNames = NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities);
				if (activity == PrerequisitesActivity.RUN_UNATTENDED) {
					//Also accept the metadata profiles supplied with the workflow execution.
					metadataProfileNames.addAll(executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.METADATA));
				}
				
				if (!metadataProfileNames.contains(metadataProfile)) {
					prerequisites.add(iu.getFormattedString("MetadataExportOperation.Prerequisites.CannotFindMetadataProfile", metadataProfile));
				}
			} catch (Exception e) {
				//The prerequisite cannot be checked, so report the error.
				LOGGER.error("Cannot check prerequisites.", e);
				// A failing check is reported as a prerequisite with the exception's message.
				prerequisites.add(e.getLocalizedMessage());				
			}
		}
		
		return prerequisites;
	}

}
