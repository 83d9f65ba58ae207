/*
 * Reloads case items from their source data in Nuix, first optionally swapping inaccessible items
 * for their enclosing encrypted container and deleting that container's existing children. A
 * background thread runs the stages in order: it searches the scope, builds the reload and delete
 * sets, deletes under write access, then configures a processor, registers this object as the item
 * callback, starts the job asynchronously, adds remote workers and blocks until the job ends.
 * Completion is driven by updateState, which polls the job; once it has finished, this path logs
 * counts, can exclude original encrypted documents, joins the start thread and calls
 * trackFinished. The progress fields are shared by the thread, the processor callback and the
 * display, and are replaced at each stage.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.utilization.OperationType;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BatchLoadDetails;
import nuix.Item;
import nuix.ItemProcessedCallback;
import nuix.LicenceException;
import nuix.LoadProcessingJob;
import nuix.ProcessedItem;
import nuix.SimpleCase;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ReloadItemsOperation extends ProcessorMimeTypeVolumesUtilizationOperation implements ItemProcessedCallback, WorkerBasedOperation {
	private static final Logger LOGGER = LogManager.getLogger(ReloadItemsOperation.class);
	
	/**
	 * Evaluated against workflow parameters at start, and the resolved query is written back into
	 * this field.
	 */
	public String scope = "path-guid:{last_evidence_guid} AND flag:encrypted";
	/**
	 * When true, each inaccessible result is replaced by its nearest non-directory ancestor for
	 * reloading, and that ancestor's children are deleted first.
	 */
	public boolean deleteEncryptedInaccessible = true;
	
	/**
	 * When true, after the reload, encrypted documents from this job that gained an unencrypted
	 * same-named descendant are excluded.
	 */
	@ExcludeFromPrintableOptions
	public boolean excludeOriginalEncryptedDocuments = false;
	/**
	 * Exclusion name applied to those documents; it is parameter-evaluated at start.
	 */
	@ExcludeFromPrintableOptions
	public String exclusionName = "Selmevik|Decrypted Items";
	
	private transient String stageName;
	/**
	 * A new AtomicLong is assigned at each stage rather than reset, so a concurrent progress read
	 * sees either the old count or the new one.
	 */
	private transient AtomicLong processedItems;
	private transient long stageTotalItems;
	private transient int stageId;
	private transient int stageCount;
	private transient LoadProcessingJob loadProcessingJob;
	private transient Thread startTriggerThread;
	private transient int workersPendingCount;
	/**
	 * Remembers the job's last observed paused state, so the disk-space warning is raised or
	 * cleared only on a transition.
	 */
	private transient boolean isPaused;
	private transient String utilizationScopeQuery;

	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public String getName() {
		return iu.getString("ReloadItemsOperation.Property.Name");
	}
	
	/**
	 * Skips up through "filesystem/directory" parents and returns the first ancestor of any other
	 * type. Example: an inaccessible file under two folders inside an archive yields the archive.
	 * It returns null if the parent chain runs out, and the caller then fails with an exception
	 * that the outer catch records as ERROR.
	 */
	private Item getItemEncryptedSource(Item item) {
		Item encryptedSource = (Item) item.getParent();
		while (encryptedSource!=null && encryptedSource.getType().getName().equals("filesystem/directory")) {
			encryptedSource = (Item) encryptedSource.getParent();
		}
		return encryptedSource;
	}
	
	@Override
	public void startTriggered() throws Exception {
		// These fields are overwritten with their evaluated values before the thread captures
		// them.
		scope = executionContext.evalParameters(scope, this);
		exclusionName = executionContext.evalParameters(exclusionName, this);
		timeZoneId = executionContext.evalParameters(timeZoneId, this);
		addExecutionLog(iu.getFormattedString("ReloadItemsOperation.Log.ScopeQuery", scope));
		
		setWorkerSettings();
		
		executionContext.jobBrokerIp = null;

		executionContext.closeAllTabs();
		
		ReloadItemsOperation currentOperation = this;
		
		startTriggerThread = new Thread(() -> {
			try {
				this.initializeProcessingProfileBuilder();
				this.stageCount = 1;
				this.stageId = 0;
				this.stageName = iu.getString("ReloadItemsOperation.Stage.IdentifyingItems");
				this.processedItems = new AtomicLong(0);
				Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
				this.stageTotalItems = items.size();
				long itemsInScopeCount = items.size();
				addExecutionLog(iu.getNumeralString("ReloadItemsOperation.Log.ScopeCount", itemsInScopeCount));

				if (itemsInScopeCount==0) addWarning(iu.getString("ReloadItemsOperation.Warning.ZeroScopeItems"));
				
				// Without deletion, the search result set itself is reloaded. With deletion, a
				// fresh set is built, so several inaccessible items under one container produce a
				// single reload entry.
				Set<Item> itemsToReload = deleteEncryptedInaccessible?new HashSet<Item>():items;
				Set<Item> itemsToDelete = new HashSet<Item>();
				if (deleteEncryptedInaccessible) {
					addExecutionLog(iu.getString("ReloadItemsOperation.Log.DeleteEncryptedInaccessible"));
					for (Item item : items) {
						if (item.getType().getName().equals("filesystem/inaccessible")) {
							Item encryptedSource = getItemEncryptedSource(item);
							itemsToReload.add(encryptedSource);
							// All children of the container are queued, not just the inaccessible
							// item, and each is later removed with its descendants.
							itemsToDelete.addAll(encryptedSource.getChildren());
						} else {
							itemsToReload.add(item);
						}
						this.processedItems.incrementAndGet();
					}
				}
				
				this.processedItems = new AtomicLong(0);
				this.stageTotalItems = itemsToDelete.size();
				this.stageName = iu.getString("ReloadItemsOperation.Stage.DeletingItems");
				
				AtomicLong itemsFailedDeletion = new AtomicLong(0);

				// A failed deletion is counted and logged, and the loop continues with the next
				// item.
				executionContext.nuixCase.withWriteAccess(() -> {
					LOGGER.info("Deleting items");
					for (Item item : itemsToDelete) {
						LOGGER.info("Deleting item "+item.getGuid()+"\t"+item.getName());
						try {
							item.removeItemAndDescendants();
						} catch (IOException e) {
							itemsFailedDeletion.incrementAndGet();
							LOGGER.error("Cannot delete item "+item.getGuid(), e);
						}
						this.processedItems.incrementAndGet();
					}
				});
				
				
				this.processedItems = new AtomicLong(0);
				this.stageTotalItems = itemsToReload.size();
				this.stageName = iu.getString("ReloadItemsOperation.Stage.ReloadingItems");
				
				try {
					// If no processor can be obtained, the thread records ERROR and returns
					// without throwing.
					SimpleCase simpleCase = NuixUtils.getSimpleCase(executionContext.nuixCase);
					processor = simpleCase.createProcessor();
				} catch (Exception e) {
					LOGGER.error("Cannot create processor", e);
					executionState = ExecutionState.ERROR;
					exception = new Exception(iu.getString("ReloadItemsOperation.Exception.CannotAccessNuixProcessor"));
					return;
				}
				
				try {
					this.setConfigurationProfileSettings();
					this.setProcessingProfileSettingsToProcessor();
					this.setWorkerParallelSettings();
					this.applyProcessingProfileAsProcessorSettings();
					long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
					LOGGER.info("Memory used before start: "+FormattingUtils.sizeToDisplaySize(memoryUsed));
					// Registered before the job starts, so itemProcessed counts every reloaded
					// item into the reload stage's progress.
					processor.whenItemProcessed(currentOperation);
					// This is the last stop check before the job exists; after it, stopping relies
					// on stopTriggered sending stop to the job.
					if (stopRequested) {
						this.trackStopped();
						return;
					}
					this.setDecryptionSettings();
					processor.reloadItemsFromSourceData(itemsToReload);
					processor.getProcessingSettings().put("calculateAuditedSize", true);
					loadProcessingJob = processor.processAsync();
					addRemoteWorkersOnInit();
					addRemoteWorkersDuringProcessing();
				} catch (Exception e) {
					LOGGER.error("Cannot start processing", e);
					executionState = ExecutionState.ERROR;
					exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotStartProcessing"), e);
					try {
						if (loadProcessingJob!=null) {
							LOGGER.info("Attempting to stop job");
							loadProcessingJob.stop();
						}
					} catch (Exception ex) {
						LOGGER.warn("Cannot stop job", ex);
					}
					return;
				}
				
				try {
					LOGGER.info("Waiting for job to complete");
					// updateState interrupts this thread once the job has finished. If this throws
					// while the state is STOPPING, the state becomes STOPPED; any other state
					// rethrows to the outer catch, which records ERROR.
					loadProcessingJob.waitUntilFinished();
				} catch (Exception e) {
					if (loadProcessingJob!=null && !loadProcessingJob.hasFinished()) loadProcessingJob.abort();
					if (executionState == ExecutionState.STOPPING) executionState = ExecutionState.STOPPED;
					else {
						LOGGER.warn("Cannot get reloaded items count", e);
						throw e;
					}
				}
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
				return;
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	public void resumeTriggered() {
		// Failures, including a call made before the job exists, are only logged.
		try {
			loadProcessingJob.resume();
		} catch (Exception e) {
			LOGGER.error("resumeTriggered() triggered", e);
		}
	}

	@Override
	public void pauseTriggered() {
		try {
			loadProcessingJob.pause();
		} catch (Exception e) {
			LOGGER.error("pauseTriggered() triggered", e);
		}
	}

	@Override
	protected void stopTriggered() {
		LOGGER.info("Stop triggered");
		// A separate thread resends stop every second while the state stays STOPPING. A
		// LicenceException sets ERROR, which ends the loop.
		Thread thread = new Thread(() -> {
			while (executionState == ExecutionState.STOPPING) {
				try {
					if (loadProcessingJob!=null) {
						LOGGER.info("Sending stop command");
						loadProcessingJob.stop();
					}
				} catch (LicenceException e) {
					exception = e;
					executionState = ExecutionState.ERROR;
				} catch (Exception e) {
					LOGGER.warn("Cannot stop job", e);
				}
				try {
					Thread.sleep(1000);
				} catch(InterruptedException exception) {};
			}
		});
		thread.setName("Selmevik - Operation " + getName());
		thread.start();
	}

	@Override
	public synchronized void updateState() {
		if (loadProcessingJob!=null) {
			try {
				// The same message is passed with false when the job pauses and with true when it
				// resumes.
				if (!isPaused && loadProcessingJob.hasPaused()) {
					isPaused = true;
					addTransientWarning(getName()+" "+"temporarily halted due to insufficient free disk space.", false);
				}
				if (isPaused && !loadProcessingJob.hasPaused()) {
					isPaused = false;
					addTransientWarning(getName()+" "+"temporarily halted due to insufficient free disk space.", true);
				}

				if (executionState == ExecutionState.RUNNING || executionState == ExecutionState.PAUSING) {
					if (loadProcessingJob.hasFinished()) {
						if (!stopRequested && workersPendingCount > 0) {
							// Example: with 4 broker workers and 3 still pending, countAvailable
							// is 1, which renders as "only 1 was".
							int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
							String countAvailableRendering;
							if (countAvailable==0) countAvailableRendering = "none were";
							else if (countAvailable==1) countAvailableRendering = "only 1 was";
							else countAvailableRendering = "only "+countAvailable+" were";
							addWarning(iu.getFormattedString("ReloadItemsOperation.Warning.AttemptedToStartRemoteWorkersAvailable", executionContext.workflowBrokerWorkersCount, countAvailableRendering));
						}

						long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
						LOGGER.info("Memory used after finish: "+FormattingUtils.sizeToDisplaySize(memoryUsed));

						nuix.BatchLoadDetails lastBatchLoad = null;
						for (BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads()) {
							if (lastBatchLoad==null || batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded())) {
								lastBatchLoad = batchLoadDetails;
							}
						}
						addExecutionLog(iu.getNumeralString("ReloadItemsOperation.Log.ReloadedCount", loadProcessingJob.getItemsProcessed()));
						
						if (excludeOriginalEncryptedDocuments) {
							LOGGER.info("Searching for encrypted documents with decrypted descendants");
							// The search is limited to this job's batch load. A document qualifies
							// once any non-encrypted descendant has exactly its name.
							Set<Item> encryptedDocuments = executionContext.nuixCase.searchUnsorted("batch-load-guid:"+loadProcessingJob.getJobGuid()+" AND flag:encrypted AND kind:document");
							Set<Item> documentsToExclude = new HashSet<Item>();
							for (Item item : encryptedDocuments) {
								boolean itemHasDecryptedFile = false;
								for (Item descendant : item.getDescendants()) {
									if (!descendant.isEncrypted() && descendant.getName().equals(item.getName())) {
										itemHasDecryptedFile = true;
										break;
									}
								}
								if (itemHasDecryptedFile) {
									documentsToExclude.add(item);
								}
							}
							addExecutionLog(iu.getNumeralString("ReloadItemsOperation.Log.ExcludeOriginalEncrypted", documentsToExclude.size()));
							executionContext.nuixUtilities.getBulkAnnotater().exclude(exclusionName, documentsToExclude);
						}
						
						System.gc();
						memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
						LOGGER.info("Memory used after clean-up: "+FormattingUtils.sizeToDisplaySize(memoryUsed));

						// The start thread is interrupted and then given up to 60 s to leave its
						// wait before the finish is tracked.
						if (startTriggerThread!=null && startTriggerThread.isAlive()) {
							LOGGER.info("Interrupting startTriggerThread");
							startTriggerThread.interrupt();
						}
						if (startTriggerThread!=null) {
							try {
								LOGGER.info("Waiting 60s for startTriggerThread to complete");
								startTriggerThread.join(60000);
							} catch (InterruptedException e) {
								LOGGER.warn("Could not wait for startTriggerThread to finish", e);
								throw e;
							}
						}

						try {
							// This is the only place the utilization query is set, so
							// getUtilizationScopeQuery returns null until a job completes through
							// this path.
							utilizationScopeQuery = "batch-load-guid:"+loadProcessingJob.getJobGuid();
							addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.BatchLoadGuid", loadProcessingJob.getJobGuid()));
						} catch (Exception e) {
							LOGGER.warn("Cannot log last batchload guid", e);
						}

						trackFinished();
					}
				} else if (executionState == ExecutionState.STOPPING) {
					// A stop is tracked only after the job itself reports finished.
					if (loadProcessingJob.hasFinished()) {
						this.trackStopped();
					}
				}
			} catch (LicenceException | IllegalStateException e) {
				throw e;
			} catch (Exception e) {
				LOGGER.error("Error getting job status.", e);
			}
		}
	}

	@Override
	protected double getPercentageComplete() {
		// With stageCount 1 and stageId 0, the result is processed/total for the current stage.
		// Example: 250 of 1000 gives 0.25, clamped to at most 0.9999 until FINISHED and at least
		// 0.0001 once started. A stage total of 0 gives NaN, which Math.min and Math.max pass
		// through.
		double stageProgress = 0.0;
		if (processedItems!=null) stageProgress = (double)processedItems.get() / stageTotalItems;
		
		double percentageComplete = (stageProgress+stageId)/stageCount;
		
		if (executionState != ExecutionState.FINISHED) percentageComplete = Math.min(percentageComplete, 0.9999);
		if (executionState != ExecutionState.NOT_STARTED) percentageComplete = Math.max(percentageComplete, 0.0001);
		
		return percentageComplete;
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) result = String.format("%.2f%%", percentageComplete*100);
		
		// Builds "percent / stage / count", adding each part and its separator only when that part
		// is present.
		if (stageName!=null && stageName.length()>0) {
			if (result.length()>0) result+=" / ";
			result+=stageName;
		}
		
		if (processedItems!=null && processedItems.get()>0) {
			if (result.length()>0) result+=" / ";
			result+=iu.getNumeralString("ReloadItemsOperation.Progress.ItemsProcessed", processedItems.get());
		}
		
		return result;
	}

	@Override
	public void normalize() {
		
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		// Returns null rather than an empty list.
		return null;
	}

	@Override
	public void itemProcessed(ProcessedItem processedItem) {
		processedItems.incrementAndGet();
	}
	
	@Override
	public String getUtilizationScopeQuery() {
		return utilizationScopeQuery;
	}
	
	@Override
	public com.selmevik.workflowfornuix.utilization.Operation getOperationUtilization(String sessionId) {
		com.selmevik.workflowfornuix.utilization.Operation utilization = super.getOperationUtilization(sessionId);
		utilization.setOperationType(OperationType.LOAD);
		
		return utilization;
	}
	
	@Override
	public String getProcessingJobGuid() {
		// Null until processAsync has returned a job.
		if (loadProcessingJob!=null) return loadProcessingJob.getJobGuid();
		return null;
	}
}
