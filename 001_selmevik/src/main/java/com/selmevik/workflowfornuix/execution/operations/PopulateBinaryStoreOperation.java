/*
 * Finds the items matched by a scope query and runs them through an asynchronous batch export job
 * whose stages include BINARY_STORE, writing into a temporary folder that is deleted afterwards.
 * startTriggered does all the work on a background thread: it reads worker settings from workflow
 * parameters, builds and tunes the exporter, starts the job, keeps adding remote workers while it
 * runs, waits for it to end and then reports the failed and populated item counts. The
 * exportProcessingJob field is shared by the pause, resume, stop, state and progress methods. It
 * stays null until the job has been started, so each of those methods checks for null first.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.ConfigurationParser;
import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.utilization.OperationType;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import nuix.AddedWorkers;
import nuix.BatchExporter;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.LicenceException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PopulateBinaryStoreOperation extends Operation implements RemoteWorkerBasedOperation {

  private static final Logger LOGGER = LogManager.getLogger(PopulateBinaryStoreOperation.class);
  /**
   * Export stage names in the order the job passes through them. A stage's position in this list
   * drives both the progress fraction and the stage label shown to the user.
   */
  private static final transient List<String> exportStages = Arrays.asList("NATIVE", "STORED_EMAIL_FIXUP", "NUMBERING", "BINARY_STORE", "FILE_NAMING", "SET_FILE_TIMES", "DIGEST");
  /**
   * Public scope query. It is overwritten with its parameter-evaluated form when the operation
   * starts, so after a run it holds the evaluated text rather than the template.
   */
  public String scope = "flag:audited";
  private transient ExportProcessingJob exportProcessingJob;
  private transient String exportFolder;
  /**
   * Pause state last seen by updateState, so a warning is raised only when the job's pause state
   * changes, not on every poll.
   */
  private transient boolean isPaused;

  @Override
  protected void startTriggered() throws Exception {
    startTriggerThread = new Thread(
        () -> {
          try {
            // Each worker parameter is parsed in its own try block, so an unset or non-numeric
            // parameter silently keeps the context's existing value. Any value that does parse
            // switches on workflowParallelSettings.
            try { executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}", this)); executionContext.workflowParallelSettings = true; addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter", "{local_worker_count}", executionContext.workflowLocalWorkersCount)); } catch (Exception ignored) {}
            try { executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}", this)); executionContext.workflowParallelSettings = true; addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter", "{local_worker_memory}", executionContext.workflowLocalWorkersMemoryMb)); } catch (Exception ignored) {}
            try { executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}", this)); executionContext.workflowParallelSettings = true; addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter", "{broker_worker_count}", executionContext.workflowBrokerWorkersCount)); } catch (Exception ignored) {}
            // A job-level broker address is kept only when no broker worker count was set. If one
            // was, the port and IP are cleared, which also turns off the second worker-adding loop
            // further down.
            try { executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}", this)); executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}", this); if (executionContext.workflowBrokerWorkersCount > 0) { executionContext.jobBrokerPort = 0; executionContext.jobBrokerIp = null; addExecutionLog(iu.getString("General.Log.SkippingJobRemoteBrokerExplicitConfiguration")); } } catch (Exception ignored) {}
            executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);

            executionContext.closeAllTabs();

            scope = executionContext.evalParameters(scope, this);

            addExecutionLog(iu.getFormattedString("PopulateBinaryStoreOperation.Log.ScopeQuery", scope));
            List<Item> items = executionContext.nuixCase.search(scope);
            addExecutionLog(iu.getNumeralString("PopulateBinaryStoreOperation.Log.ScopeCount", items.size()));

            // An empty search result finishes the operation before any exporter or temporary
            // folder is created.
            if (items.size() == 0) {
              trackFinished();
              return;
            }

            // For example, with no worker temp folder configured the export goes to the case
            // location + "/temp/populate-binary-store".
            exportFolder = executionContext.workflowLocalWorkersTempFolder;
            if (exportFolder == null || exportFolder.trim().length() == 0) {
              exportFolder = executionContext.nuixCase.getLocation() + "/temp";
            }
            exportFolder += "/populate-binary-store";
            BatchExporter batchExporter = executionContext.nuixUtilities.createBatchExporter(exportFolder);

            /* 1 product: Regenerated native files */
            Map<String, Object> productOptions = new HashMap<>();
            productOptions.put("regenerateStored", true);
            productOptions.put("naming", "guid");
            batchExporter.addProduct("native", productOptions);

            /* Do not create a production set */
            Map<String, Object> numberingOptions = new HashMap<>();
            numberingOptions.put("createProductionSet", false);
            batchExporter.setNumberingOptions(numberingOptions);

            ConfigurationParser configurationParser = new ConfigurationParser();
            // Baseline parallel settings from the configuration. The blocks below may override
            // them in place.
            batchExporter.setParallelProcessingSettings(configurationParser.getParallelProcessingLegalExportSettings());

            if (executionContext.workflowParallelSettings) {
              LOGGER.info("Setting workflow-defined parallel settings");

              Map<String, Object> parallelSettings = batchExporter.getParallelProcessingSettings();

              // A local worker count of zero turns local workers off. The count is still set to 1
              // and a warning is raised, because this export cannot run without local workers.
              if (executionContext.workflowLocalWorkersCount == 0) {
                LOGGER.info("Setting runLocalWorkers to false");
                parallelSettings.put("runLocalWorkers", false);

                addWarning(iu.getString("LegalExportOperation.Warning.OperationMustUseAtLeastLocalWorker"));
                parallelSettings.put("workerCount", 1);
              } else {
                LOGGER.info("Setting runLocalWorkers to true");
                parallelSettings.put("runLocalWorkers", true);

                // The worker count is capped by the licence. For example, a licence for 8 workers
                // and a request for 12 gives 8.
                parallelSettings.put("workerCount", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), executionContext.workflowLocalWorkersCount));
              }

              // The worker temp folder must be creatable. Any failure is rethrown as an
              // IOException, which ends the thread's work in the outer catch and puts the
              // operation into the ERROR state.
              try { Files.createDirectories(Paths.get(executionContext.workflowLocalWorkersTempFolder)); } catch (Throwable t) { throw new IOException(iu.getString("LegalExportOperation.Exception.InvalidWorkerTempFolder"), t); }

              parallelSettings.put("workerMemory", executionContext.workflowLocalWorkersMemoryMb);
              parallelSettings.put("workerTemp", executionContext.workflowLocalWorkersTempFolder);
              if (executionContext.workflowBrokerWorkersCount > 0) parallelSettings.put("workerBrokerAddress", executionContext.workflowBrokerIp + ":" + executionContext.workflowBrokerPort);

              try { batchExporter.setParallelProcessingSettings(parallelSettings); } catch (Throwable t) { throw new IOException(iu.getString("LegalExportOperation.Exception.CannotSetParallelProcessingSettings"), t); }
            } else {
              // When the selected profile has local workers disabled, ten broker workers are
              // requested and the parallel path is switched on, so the remote-worker loop below
              // will run.
              if (Objects.equals(batchExporter.getParallelProcessingSettings().get("runLocalWorkers"), false)) {
                addWarning(iu.getString("LegalExportOperation.Warning.NuixProfileSelectedWasConfiguredWithNoLocalWorkers"));
                executionContext.workflowBrokerWorkersCount = 10;
                executionContext.workflowParallelSettings = true;
              }
            }

            Boolean runLocalWorkers = (Boolean) batchExporter.getParallelProcessingSettings().get("runLocalWorkers");
            // With no runLocalWorkers setting at all, the exporter defaults to local workers with
            // the full licence worker count.
            if (runLocalWorkers == null) { batchExporter.getParallelProcessingSettings().put("runLocalWorkers", true); batchExporter.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers()); runLocalWorkers = true; }
            if (runLocalWorkers) {
              Integer configurationWorkerCount = (Integer) batchExporter.getParallelProcessingSettings().get("workerCount");
              if (configurationWorkerCount != null) addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.LocalWorkers", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), configurationWorkerCount)));

              Object workerTemp = batchExporter.getParallelProcessingSettings().get("workerTemp");
              // A nuix.worker.tmpdir system property takes precedence over any configured worker
              // temp folder.
              String commandLineWorkerTemp = System.getProperty("nuix.worker.tmpdir");
              if (commandLineWorkerTemp != null) {
                LOGGER.warn("Setting worker temp from command line");

                batchExporter.getParallelProcessingSettings().put("workerTemp", commandLineWorkerTemp);
                workerTemp = commandLineWorkerTemp;
              }
              if (workerTemp != null) addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.WorkerTemp", workerTemp)); else addExecutionLog(iu.getString("LegalExportOperation.Log.WorkerTempUndefined"));
            }

            if (executionContext.jobBrokerIp != null) { addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort)); batchExporter.getParallelProcessingSettings().put("workerBrokerAddress", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort); }

            // The export is started asynchronously so that remote workers can be attached while it
            // runs. A stop that was requested during setup is forwarded to the new job at once.
            exportProcessingJob = batchExporter.exportItemsAsync(items);
            if (stopRequested) stopTriggered();

            String processingJobGuid;
            String possibleGuid = exportProcessingJob.getJobGuid();
            // Dashes are stripped only for this log line. getProcessingJobGuid returns the raw
            // GUID.
            processingJobGuid = possibleGuid.replace("-", "");
            LOGGER.info("Processing Job Guid: " + processingJobGuid);

            if (executionContext.workflowParallelSettings) {
              // Keeps requesting the still-missing broker workers until all have been added, the
              // job finishes or a stop is requested. Each batch that is actually added is
              // subtracted from the pending count.
              int workersPendingCount = executionContext.workflowBrokerWorkersCount;
              int failedAttempts = 0;
              onConditionRetry:
              while (true) {
                try {
                  while (workersPendingCount > 0 && !exportProcessingJob.hasFinished() && !stopRequested) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException(iu.getString("PopulateBinaryStoreOperation.Exception.Aborting"));

                    LOGGER.info("Attempting to add " + workersPendingCount + " remote workers");

                    AddedWorkers addedWorkers = exportProcessingJob.addWorkers(workersPendingCount);
                    int addedWorkersCount = addedWorkers.getCount();

                    if (addedWorkersCount > 0) {
                      InetAddress workersInetAddress = addedWorkers.getAddress();
                      if (workersInetAddress != null) {
                        String workersAddress = workersInetAddress.toString();
                        LOGGER.info("Added " + addedWorkersCount + " workers on " + workersAddress);
                        addExecutionLog(iu.getFormattedString("PopulateBinaryStoreOperation.Log.AddedRemoteWorkers", addedWorkersCount, workersAddress));
                      }

                      workersPendingCount -= addedWorkersCount;
                    } else { if (++failedAttempts == 10) { int totalWorkersAdded = executionContext.workflowBrokerWorkersCount - workersPendingCount; addWarning(iu.getFormattedString("PopulateBinaryStoreOperation.Warning.AttemptedToStartInitially", executionContext.workflowBrokerWorkersCount, totalWorkersAdded == 0 ? "none" : "only " + totalWorkersAdded)); } }

                    LOGGER.info(workersPendingCount + " remote workers remain to be added");

                    // Polls every second for the first 60 failed attempts, then backs off to once
                    // a minute.
                    int sleepSeconds = failedAttempts < 60 ? 1 : 60;
                    try { int sleepInterval = sleepSeconds * 1000; Thread.sleep(sleepInterval); } catch (InterruptedException e) { e.printStackTrace(); throw e; }
                  }
                  break;
                } catch (LicenceException e) {
                  Thread.sleep(ADD_WORKER_DELAY);
                } catch (InterruptedException e) {
                  LOGGER.info("Interrupted ", e);
                  if (!exportProcessingJob.hasFinished()) throw e;
                } catch (Exception e) {
                  LOGGER.warn("Cannot add remote workers", e);
                }
              }

              // Reports a shortfall after the loop ends. For example, 10 requested with 4 still
              // pending gives "only 6"; with all 10 pending it gives "none".
              if (workersPendingCount > 0) { int totalWorkersAdded = executionContext.workflowBrokerWorkersCount - workersPendingCount; addWarning(iu.getFormattedString("PopulateBinaryStoreOperation.Warning.AttemptedToStart", executionContext.workflowBrokerWorkersCount, totalWorkersAdded == 0 ? "none" : "only " + totalWorkersAdded)); }
            }

            // With a job-level broker, workers are requested in batches of 16 for as long as the
            // job runs. This continues even after some have been added, and the loop waits
            // ADD_WORKER_DELAY whenever a request adds none.
            if (executionContext.jobBrokerIp != null) {
              onConditionRetry:
              while (true) {
                try {
                  while (!exportProcessingJob.hasFinished() && !stopRequested) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException("Aborting");

                    AddedWorkers addedWorkers = exportProcessingJob.addWorkers(16);
                    int addedWorkersCount = addedWorkers.getCount();
                    InetAddress addedWorkersAddress = addedWorkers.getAddress();

                    if (addedWorkersCount > 0) {
                      LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkersAddress);

                      if (addedWorkersAddress != null) addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
                    } else {
                      Thread.sleep(ADD_WORKER_DELAY);
                    }
                  }
                  break;
                } catch (LicenceException e) {
                  Thread.sleep(ADD_WORKER_DELAY);
                } catch (InterruptedException e) {
                  LOGGER.info("Interrupted ", e);
                  if (!exportProcessingJob.hasFinished()) throw e;
                } catch (Exception e) {
                  // Errors caused by an interrupt are retried without logging or delay. Other
                  // errors are logged and retried after ADD_WORKER_DELAY.
                  if (!ExceptionUtils.isCausedByInterrupt(e)) { LOGGER.warn("Cannot add remote workers", e); Thread.sleep(ADD_WORKER_DELAY); }
                }
              }
            }

            // A stop is tracked here, but the thread still waits for the job to end before
            // reporting and cleaning up.
            if (stopRequested) trackStopped();

            exportProcessingJob.waitUntilFinished();

            if (executionContext.workflowParallelSettings) addExecutionLog(iu.getFormattedString("PopulateBinaryStoreOperation.Log.TotalWorkers", exportProcessingJob.getWorkerCount()));
            else addExecutionLog(iu.getFormattedString("PopulateBinaryStoreOperation.Log.Workers", exportProcessingJob.getWorkerCount()));

            long failedItems = exportProcessingJob.getFailedItemCount();
            if (failedItems > 0) addWarning(iu.getNumeralString("PopulateBinaryStoreOperation.Warning.FailedToPopulateBinaryStoresOf", failedItems));
            // Populated count is the scope size minus failures. For example, 100 items with 3
            // failed logs 97.
            addExecutionLog(iu.getNumeralString("PopulateBinaryStoreOperation.Log.PopulatedBinaryStoresOf", items.size() - failedItems));

            // Failure to delete the temporary export folder is only logged and does not fail the
            // operation.
            try { LOGGER.info("Deleting temporary folder " + exportFolder); FileUtils.deleteDirectory(new File(exportFolder)); } catch (IOException e) { LOGGER.warn("Cannot delete temporary folder.", e); }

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
  protected void resumeTriggered() {
    if (exportProcessingJob != null) try { exportProcessingJob.resume(); } catch (Exception e) { LOGGER.error("Cannot resume job", e); }
  }

  @Override
  protected void pauseTriggered() {
    if (exportProcessingJob != null) try { exportProcessingJob.pause(); } catch (Exception e) { LOGGER.error("Cannot pause job", e); }
  }

  @Override
  protected void stopTriggered() {
    // Logs the job's current stage before stopping, as an aid when a stop arrives mid-export.
    if (exportProcessingJob != null) try { LOGGER.info("Sending stop command while job is in state " + exportProcessingJob.getCurrentStage()); exportProcessingJob.stop(); } catch (Exception e) { LOGGER.error("Cannot stop job", e); }
  }

  @Override
  public synchronized void updateState() {
    if (exportProcessingJob != null) {
      // When the job pauses itself, the operation reports it as a halt caused by low disk space.
      // The boolean argument distinguishes the warning being raised from it being cleared when the
      // job resumes.
      if (!isPaused && exportProcessingJob.hasPaused()) { isPaused = true; addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", false); }
      if (isPaused && !exportProcessingJob.hasPaused()) { isPaused = false; addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", true); }
    }
  }

  @Override
  protected double getPercentageComplete() {
    double percentageComplete = 0;

    if (exportProcessingJob != null) {
      try {
        String exportStage = exportProcessingJob.getCurrentStage();
        // A stage missing from the list gives index -1. Such a value is lifted by the lower clamp
        // below once the operation has started.
        double currentStageIndex = exportStages.indexOf(exportStage);
        double totalStages = exportStages.size();

        long totalItems = exportProcessingJob.getTotalItemCount();
        long itemsExported = exportProcessingJob.getCurrentStageExportedItemsCount();

        double stagePercentComplete = totalItems > 0 ? (double) itemsExported / totalItems : 0;

        // Completed stages plus the fraction of the current one, over the total. For example,
        // BINARY_STORE (index 3) with 50 of 100 items exported gives (0.5 + 3) / 7 = 0.5.
        percentageComplete = (stagePercentComplete + currentStageIndex) / totalStages;
      } catch (Exception e) {
        LOGGER.debug("Cannot get progress.", e);
      }
    }

    // Progress is held below 100% until the state is FINISHED, and above 0% once the operation has
    // started.
    if (executionState != ExecutionState.FINISHED) percentageComplete = Math.min(percentageComplete, 0.9999);
    if (executionState != ExecutionState.NOT_STARTED) percentageComplete = Math.max(percentageComplete, 0.0001);

    return percentageComplete;
  }

  @Override
  public String getPrintablePercentageComplete() {
    String result = "";

    double percentageComplete = getNormalizedPercentageComplete();
    // A NaN percentage produces no number, leaving only the stage text.
    if (!Double.isNaN(percentageComplete)) result = String.format("%.2f%%", percentageComplete * 100);

    if (exportProcessingJob != null && exportProcessingJob.getCurrentStage() != null) try { String exportStage; String currentStage = exportProcessingJob.getCurrentStage(); int currentStageIndex = exportStages.indexOf(currentStage);

      // Stages before BINARY_STORE, and any stage not in the list, show as preparing. Only
      // BINARY_STORE shows an exported item count. Later stages show as clean-up.
      if (currentStageIndex < 3) exportStage = iu.getString("PopulateBinaryStoreOperation.Progress.PreparingItems");
      else if (currentStageIndex == 3) exportStage = iu.getNumeralFormattedString("PopulateBinaryStoreOperation.Progress.ExportStage", exportProcessingJob.getCurrentStageExportedItemsCount(), FormattingUtils.stageToString(currentStage.toLowerCase()));
      else exportStage = iu.getString("PopulateBinaryStoreOperation.Progress.CleanUp");

      result = iu.getFormattedString("PopulateBinaryStoreOperation.Progress.ExportStageResult", result, exportStage);
    } catch (Exception e) { LOGGER.debug("Cannot get job stage.", e); } else {
      String exportStage = iu.getString("PopulateBinaryStoreOperation.Progress.Initializing");
      if (result.length() > 0) result += " / ";
      result += exportStage;
    }

    return result;
  }

  @Override
  public String getName() {
    return iu.getString("PopulateBinaryStoreOperation.Property.Name");
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public void normalize() {}

  @Override
  public List<String> getPrerequisites(PrerequisitesActivity activity) {
    return null;
  }

  @Override
  public com.selmevik.workflowfornuix.utilization.Operation getOperationUtilization(String sessionId) {
    com.selmevik.workflowfornuix.utilization.Operation operationUtil = super.getOperationUtilization(sessionId);

    // Reports the operation as a worker-using operation of the OTHER_WORKER kind for utilization
    // tracking.
    operationUtil.setOperationType(OperationType.OTHER_WORKER);

    return operationUtil;
  }

  @Override
  public String getProcessingJobGuid() {
    // Returns null until the export job has been created.
    if (exportProcessingJob != null) return exportProcessingJob.getJobGuid();
    return null;
  }

}
