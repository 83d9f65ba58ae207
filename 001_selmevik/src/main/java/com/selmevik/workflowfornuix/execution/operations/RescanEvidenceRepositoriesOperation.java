/*
 * Rescans the case's evidence repositories and loads any new evidence through an asynchronous
 * processing job, which may use remote workers. startTriggered builds the processor and its
 * settings on a background thread and registers this object as the item-processed callback. It
 * handles the no-new-evidence case according to noNewEvidenceContinueMode, then starts the job and
 * blocks until it ends. updateState watches the job's pause and finish states. On completion it
 * logs statistics, records the batch-load query returned by getUtilizationScopeQuery and marks the
 * operation finished. Pause, resume and stop are forwarded to the job, and progress comes from the
 * bytes processed.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.options.rescanevidencerepositories.ContinueMode;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.utilization.OperationType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BatchLoadDetails;
import nuix.EvidenceContainer;
import nuix.ItemProcessedCallback;
import nuix.LicenceException;
import nuix.ProcessedItem;
import nuix.SimpleCase;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RescanEvidenceRepositoriesOperation extends ProcessorMimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation, ItemProcessedCallback {
	private static final Logger LOGGER = LogManager.getLogger(RescanEvidenceRepositoriesOperation.class);
	
	/**
	 * Chooses the outcome when the rescan finds no new evidence containers.
	 */
	@ExcludeFromPrintableOptions
	public ContinueMode noNewEvidenceContinueMode = ContinueMode.STOP_WITH_ERROR;
	
	/**
	 * Counted by itemProcessed; progress and logs show the larger of this and the job's own item
	 * count.
	 */
	private transient AtomicLong processedItems;
	
	/**
	 * Thread that runs the setup and waits for the job; updateState interrupts it and joins it
	 * once the job has finished.
	 */
	private transient Thread startTriggerThread;
	
	/**
	 * When positive at job completion and no stop was requested, updateState warns that fewer
	 * remote workers were available than requested.
	 */
	private transient int workersPendingCount;
	
	/**
	 * Last pause state seen, so the disk-space warning is raised once when the job pauses and
	 * posted with the flag true once when it resumes.
	 */
	private transient boolean isPaused;
	
	/**
	 * Null until updateState sees the job finish while running or pausing.
	 */
	private transient String utilizationScopeQuery;
	
	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public String getName() {
		return iu.getString("RescanEvidenceRepositoriesOperation.Property.Name");
	}
	
	@Override
	public void startTriggered() throws Exception {
		// Reset before the thread starts, so item callbacks and progress text never see a null
		// counter.
		processedItems = new AtomicLong(0);

		timeZoneId = executionContext.evalParameters(timeZoneId, this);
		
		setWorkerSettings();
		
		executionContext.closeAllTabs();
		
		RescanEvidenceRepositoriesOperation currentOperation = this;

		startTriggerThread = new Thread(() -> {
			try {
				initializeProcessingProfileBuilder();
		        
				try {
					SimpleCase simpleCase = NuixUtils.getSimpleCase(executionContext.nuixCase);
		    		processor = simpleCase.createProcessor();
				} catch (Exception e) {
		    		// On failure the thread ends in ERROR with a localized message and no finish
		    		// tracking.
		    		LOGGER.error("Cannot create processor", e);
		    		executionState = ExecutionState.ERROR;
		    		exception = new Exception(iu.getString("RescanEvidenceRepositoriesOperation.Exception.CannotAccessNuixProcessor"));
		    		return;
		        }
	    		setConfigurationProfileSettings();
				
				// Filled with the broker address as "ip:port" only when a job broker is
				// configured; otherwise no parallel setting is overridden here.
				Map<String, Object> overWritingParallelProcessingSettings = new HashMap<>();
				
				if (executionContext.jobBrokerIp != null) {
					addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));
					overWritingParallelProcessingSettings.put("workerBrokerAddress", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
				}
				
				setProcessingProfileSettings();
				setWorkerParallelSettings(overWritingParallelProcessingSettings);
				
				applyProcessingProfile();
				
				long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
				LOGGER.info("Memory used before start: " + FormattingUtils.sizeToDisplaySize(memoryUsed));
				
				// Every item the processor reports arrives in itemProcessed and increments
				// processedItems.
				processor.whenItemProcessed(currentOperation);
				
				// Last stop check before the rescan and processing start; after this, stops go
				// through the job.
				if (stopRequested) {
					trackStopped();
					return;
				}
				
				setDecryptionSettings();

				boolean discoveredNewEvidence = false;
				// Each returned container is logged by name, and any single one marks new evidence
				// as found.
				List<EvidenceContainer> evidenceContainers = processor.rescanEvidenceRepositories(true);
				for (EvidenceContainer evidenceContainer : evidenceContainers) {
					addExecutionLog(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Log.DiscoveredNewEvidence", evidenceContainer.getName()));
					discoveredNewEvidence = true;
				}

				if (!discoveredNewEvidence) {
					// The processor runs synchronously here before the configured mode decides the
					// outcome.
					processor.process();
					if (noNewEvidenceContinueMode == ContinueMode.STOP_WITH_ERROR) {
						LOGGER.error("No new evidence was found in repository");
						exception = new IllegalStateException(iu.getString("RescanEvidenceRepositoriesOperation.Exception.NoNewEvidence"));
						executionState = ExecutionState.ERROR;
						return;
					} else if (noNewEvidenceContinueMode == ContinueMode.CONTINUE_WITH_WARNING) {
						addWarning(iu.getString("RescanEvidenceRepositoriesOperation.Warning.NoNewEvidenceInRepository"));
						trackFinished();
						return;
					} else if (noNewEvidenceContinueMode == ContinueMode.FINISH) {
						addExecutionLog(iu.getString("RescanEvidenceRepositoriesOperation.Log.NoNewEvidence"));
						// Setting the position to operations.size() + 1 (6 for a five-operation
						// workflow) moves execution past the last operation. Any mode not handled
						// here falls through to the asynchronous job below.
						executionContext.workflowExecution.setNextWorkflowExecutionPosition(executionContext.workflowExecution.getWorkflow().operations.size() + 1);
						trackFinished();
						return;
					}
				}
				
				// Set on the processing settings before processAsync, so the job calculates
				// audited size.
				processor.getProcessingSettings().put("calculateAuditedSize", true);
				
				loadProcessingJob = processor.processAsync();

				// Hyphens are removed only for this log line; other uses read the job GUID
				// unchanged.
				String processingJobGuid = loadProcessingJob.getJobGuid().replace("-", "");

				LOGGER.info("Processing Job Guid: " + processingJobGuid);

				addRemoteWorkersOnInit();
				
				addRemoteWorkersDuringProcessing();
				
				try {
					// Blocks this thread until the job ends. If waiting fails, an unfinished job
					// is aborted. During STOPPING the state becomes STOPPED; otherwise the
					// exception goes to the outer catch and sets ERROR.
					loadProcessingJob.waitUntilFinished();
				} catch (Exception e) {
					if ((loadProcessingJob != null) && !loadProcessingJob.hasFinished()) {
						loadProcessingJob.abort();
					}
					
					if (executionState != ExecutionState.STOPPING) {
						LOGGER.warn("Cannot get reloaded items count", e);
						throw e;
					} else {
						executionState = ExecutionState.STOPPED;
					}
				}
			}  catch (Exception e) {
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
		try {
			// The job is null before processAsync, so an early resume or pause fails and is only
			// logged.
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
			LOGGER.error("resumeTriggered() triggered", e);
		}
	}

	@Override
	protected void stopTriggered() {
		LOGGER.info("Stop triggered");
		
		// Sends stop once a second while the state stays STOPPING. A LicenceException ends the
		// loop by switching to ERROR, and other failures are retried. updateState calls
		// trackStopped once the job has finished.
		Thread thread = new Thread(() -> {
			while (executionState == ExecutionState.STOPPING) {
				try {
					if (loadProcessingJob != null) {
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
				} catch (InterruptedException e) {
				}
			}
		});
		thread.setName("Selmevik - Operation " + getName());
		thread.start();
	}
	
	@Override
	public synchronized void updateState() {
		if (loadProcessingJob != null)
		{
			try {
				if (!isPaused && loadProcessingJob.hasPaused()) {
					isPaused = true;
					addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", false);
				}
				
				if (isPaused && !loadProcessingJob.hasPaused()) {
					isPaused = false;
					addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", true);
				}
				
				if ((executionState == ExecutionState.RUNNING) || (executionState == ExecutionState.PAUSING)) {
					if (loadProcessingJob.hasFinished()) {
						if (!stopRequested && (workersPendingCount > 0)) {
							// Example: 4 workers requested, 3 still pending gives 1 available and
							// the text "only 1 was".
							int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
							String countAvailableRendering;
							if (countAvailable == 0) {
								countAvailableRendering = "none were";
							} else if (countAvailable == 1) {
								countAvailableRendering = "only 1 was";
							} else {
								countAvailableRendering = "only " + countAvailable + " were";
							}
							addWarning(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Warning.AttemptedToStartRemoteWorkersAvailable", executionContext.workflowBrokerWorkersCount, countAvailableRendering));
						}
					
						long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
						LOGGER.info("Memory used after finish: " + FormattingUtils.sizeToDisplaySize(memoryUsed));
						
						BatchLoadDetails lastBatchLoad = null;
						for (BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads()) {
							if (lastBatchLoad == null || batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded())) {
								lastBatchLoad = batchLoadDetails;
							}
						}
						
						System.gc();

						memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
						LOGGER.info("Memory used after clean-up: " + FormattingUtils.sizeToDisplaySize(memoryUsed));
						
						// The start thread may still be blocked in waitUntilFinished. It is
						// interrupted, then joined for up to 60 seconds. If this wait is
						// interrupted, the rethrown exception is logged by the general catch
						// below.
						if (startTriggerThread != null && startTriggerThread.isAlive()) {
							LOGGER.info("Interrupting startTriggerThread");
							startTriggerThread.interrupt();
						}
						
						if (startTriggerThread != null) {
							try {
								LOGGER.info("Waiting 60s for startTriggerThread to complete");
								startTriggerThread.join(60000);
							} catch (InterruptedException e) {
								LOGGER.warn("Could not wait for startTriggerThread to finish", e);
								throw e;
							}
						}

						long loadedItems = 0;
						// The loaded count comes from the batch load whose id equals the job GUID;
						// with no match it stays 0 and its log line is skipped.
						for (BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads()) {
							if (batchLoadDetails.getBatchId().equals(loadProcessingJob.getJobGuid())) {
								try {
									loadedItems = batchLoadDetails.getItems().size();
								} catch (IOException e) {
									LOGGER.error("Error handling loadedItems", e);
									addWarning(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Warning.UnexpectedErrorEncountered", e.getLocalizedMessage()));
								}
							}
						}

						addExecutionLog(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Log.ProcessingMode", loadProcessingJob.getProcessingMode()));
						// The larger of the callback count and the job's count is logged, in case
						// either lags behind.
						addExecutionLog(iu.getNumeralString("RescanEvidenceRepositoriesOperation.Log.TraversedCount", Math.max(processedItems.get(), loadProcessingJob.getItemsProcessed())));
						addExecutionLog(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Log.TraversedSize", FormattingUtils.sizeToDisplaySize(loadProcessingJob.getBytesProcessed())));
						if (loadedItems > 0) {
							addExecutionLog(iu.getNumeralString("RescanEvidenceRepositoriesOperation.Log.LoadedCount", loadedItems));
						}
						
						// Query string returned by getUtilizationScopeQuery, selecting the items
						// of this job's batch load.
						utilizationScopeQuery = "batch-load-guid:" + loadProcessingJob.getJobGuid();
						addExecutionLog(iu.getFormattedString("RescanEvidenceRepositoriesOperation.Log.BatchLoadGuid", loadProcessingJob.getJobGuid()));
						
						trackFinished();
					}
				} else if (executionState == ExecutionState.STOPPING && loadProcessingJob.hasFinished()) {
					trackStopped();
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
		if ((loadProcessingJob != null) && (loadProcessingJob.getBytesProcessed() > 0) && (loadProcessingJob.getJobSizeTotalBytes() > 0)) {
			// Example: 250 of 1000 bytes gives 0.25. The value is capped at 0.99 until the job
			// reports finished.
			double calculatedPercentageComplete = ((double) loadProcessingJob.getBytesProcessed()) / loadProcessingJob.getJobSizeTotalBytes();
			double maxValidPercentageComplete = 0.99;
			if (loadProcessingJob.hasFinished()) {
				maxValidPercentageComplete = 1.0;
			}
			
			return Math.min(calculatedPercentageComplete, maxValidPercentageComplete);
		} else {
			// -1 means no ratio is available yet: no job, or bytes processed or total size is
			// still zero.
			return -1;
		}
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		if (loadProcessingJob != null)
		{
			double percentageComplete = getNormalizedPercentageComplete();
			// The percentage prefix is shown only when it is positive, so -1 and 0 are left out.
			if (percentageComplete > 0)
			{
				result += String.format("%.2f%%", percentageComplete * 100.0) + " / ";
			}

			// Each part has its own try, so a failing job query drops only that part of the text.
			try {
				result += iu.getNumeralString("RescanEvidenceRepositoriesOperation.Progress.ItemsProcessed", Math.max(processedItems.get(), loadProcessingJob.getItemsProcessed()));
			} catch (Exception e) {
			}
			
			try {
				if (loadProcessingJob.getBytesProcessed() > 0) {
					result += iu.getFormattedString("RescanEvidenceRepositoriesOperation.Progress.BytesProcessed", FormattingUtils.sizeToDisplaySize(loadProcessingJob.getBytesProcessed()));
				}
			} catch (Exception e) {
			}
		}

		return result;
	}

    @Override
    public void normalize() {
    }
    
    @Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		return null;
	}

	@Override
	public void itemProcessed(ProcessedItem processedItem) {
		// Called from processing threads, so the counter is atomic.
		processedItems.incrementAndGet();
	}
	
	@Override
	public String getUtilizationScopeQuery() {
		return utilizationScopeQuery;
	}

	@Override
	public com.selmevik.workflowfornuix.utilization.Operation getOperationUtilization(String sessionId) {
		com.selmevik.workflowfornuix.utilization.Operation utilization = super.getOperationUtilization(sessionId);
		// The base utilization record is tagged as a load operation.
		utilization.setOperationType(OperationType.LOAD);
		return utilization;
	}
	
	@Override
	public String getProcessingJobGuid() {
		// Null until processAsync has created the job.
		if (loadProcessingJob != null) {
			return loadProcessingJob.getJobGuid();
		}
		return null;
	}
}
