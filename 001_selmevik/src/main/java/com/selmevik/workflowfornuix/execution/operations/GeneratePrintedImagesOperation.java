/*
 * Generates stored printed images (PDF products) for the items matched by a case search, using a
 * batch exporter that writes into a cache folder under the case stores. startTriggered first
 * evaluates the scope, the profile and the worker-count parameters on the calling thread. It then
 * starts a background thread that configures the exporter, tags the effective items with a unique
 * temporary tag, starts the asynchronous export job and keeps adding remote workers while the job
 * runs. updateState watches that job: it raises pause warnings and, once the job finishes, deletes
 * the cache folder and the exporter's production set and calls trackFinished. The progress methods
 * read the same job and the stage map built on the background thread, and cleanUp removes the
 * temporary tag that getUtilizationScopeQuery reports on.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.ConfigurationParser;
import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.nuix.Version;
import com.selmevik.workflowfornuix.utilization.OperationType;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import nuix.AddedWorkers;
import nuix.BatchExporter;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.LicenceException;
import nuix.ProductionSet;
import nuix.profile.ImagingProfile;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Runs as a long-lived operation whose transient fields are written by the background thread and
 * read by updateState, the progress methods and stopTriggered, so each reader checks for null
 * before use.
 */
public class GeneratePrintedImagesOperation extends MimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation {
    private static final Logger LOGGER = LogManager.getLogger(GeneratePrintedImagesOperation.class);

    /**
     * Returns an empty list, never null, until the background thread has run the effective-scope
     * search.
     */
    public List<Item> getItemsInScope() {
        if (itemsInScope != null)
            return itemsInScope;
        else
            return new ArrayList<Item>();
    }

    /**
     * Search query for the items to image; startTriggered replaces it with its parameter-evaluated
     * text, so after start it holds the expanded query.
     */
    public String scope = "flag:audited";
    /**
     * Name of the imaging profile resolved through NuixUtils.getImagingProfile; if no profile is
     * found, the run fails with an IOException that puts the operation into ERROR.
     */
    public String imagingProfile = "Default";

    // Options
    public boolean regenerateStoredImages = false;

    /**
     * Set only after exportItemsAsync returns, and it stays null for the whole run when the
     * effective scope is empty, which is why every reader guards against null.
     */
    private transient ExportProcessingJob exportProcessingJob;
    /**
     * Cache folder under the case's Stores directory; its last path segment also forms the
     * production set name that is deleted when the job finishes.
     */
    private transient String exportFolder;
    /**
     * Count of the full scope before items with stored images are excluded; it is used only for
     * logging.
     */
    private transient long itemsInScopeCount;
    /**
     * Size of the effective scope, that is, the items actually tagged and sent to the exporter.
     */
    private transient long itemsUpdatedCound;
    /**
     * Maps each exporter stage name to its position, from 0 for work_queue to 8 for cleanup, so a
     * stage index can be turned into a fraction of the whole job.
     */
    private transient Map<String, Integer> stageNameToId;
    private transient List<Item> itemsInScope;
    /**
     * Remembers the last pause state seen, so each pause and each resume of the job raises exactly
     * one transient warning.
     */
    private transient boolean isPaused;
    /**
     * Unique tag, a fixed prefix plus a random UUID, marking the items of this run; it must be set
     * before getUtilizationScopeQuery or cleanUp use it.
     */
    private transient String tempTag;

    /**
     * Evaluates parameters synchronously, then hands all case and exporter work to a new thread
     * and returns at once; any exception on that thread is stored and sets the state to ERROR
     * instead of propagating.
     */
    @Override
    public void startTriggered() throws Exception {
        // Generate a unique tag so we can track utilization specifically
        // for this operation.  We'll take this tag out during cleanup.
        this.tempTag = "_Selmevik_Internal_PrintedImages_" + UUID.randomUUID().toString();

        // Evaluate script texts used by this operation
        this.scope = executionContext.evalParameters(this.scope, this);
        addExecutionLog(iu.getFormattedString("GeneratePrintedImagesOperation.Log.ScopeQuery", this.scope));

        this.imagingProfile = executionContext.evalParameters(this.imagingProfile, this);

        // Override logic using parameters
        try {
            // When the evaluated parameter text is not an integer, parseInt throws and the empty
            // catch leaves the current setting, the parallel flag and the log untouched.
            executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}", this));
            // The flag tells the background thread to override the exporter's configured parallel
            // settings and to run the loop that adds broker workers.
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter", "{local_worker_count}",  executionContext.workflowLocalWorkersCount));
        }catch(Exception e){}

        try {
            executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter", "{local_worker_memory}",  executionContext.workflowLocalWorkersMemoryMb));
        }catch(Exception e){}

        try {
            // A positive broker worker count takes precedence over the explicit job broker below
            // and sets how many remote workers the job will request.
            executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}", this));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter", "{broker_worker_count}",  executionContext.workflowBrokerWorkersCount));
        }catch(Exception e){}

        try {
            // The port is parsed before the IP is read, so an unparsable port leaves both
            // unchanged. When broker workers were requested, both values are cleared, which skips
            // the job-broker worker loop later on.
            executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}", this));
            executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}", this);
            if (executionContext.workflowBrokerWorkersCount > 0){
                executionContext.jobBrokerPort = 0;
                executionContext.jobBrokerIp = null;
                addExecutionLog(iu.getString("General.Log.SkippingJobRemoteBrokerExplicitConfiguration"));
            }
        }catch(Exception e){}

        // Evaluated in place, so a parameter in the configured temp-folder path is expanded before
        // the folder is created.
        executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);

        // Everything from here on touches the case and the exporter and runs off the caller's
        // thread; the catch at the end turns any failure into the ERROR state.
        this.startTriggerThread = new Thread(()->{
            try {
                // Close all current tabs.
                executionContext.closeAllTabs();

                // Folder in which the exporter temporarily stores the generated images.
                this.exportFolder = executionContext.nuixCase.getLocation() + "/Stores/SelmevikPrintStoreCache";

                // Create the exporter
                BatchExporter batchExporter = executionContext.nuixUtilities.createBatchExporter(this.exportFolder);

                // Create a list of stage names that we'll use to report status once
                // processing has started.  This list should be aligned with the order
                // stages are executed by the exporter.
                List<String> stageNames = new ArrayList<String>();

                // work_queue comes first so it gets index 0; the stages are numbered in the order
                // they are added.
                stageNames.add("work_queue");

                // Add products
                Map<String, Object> productOptions = new HashMap<String,Object>();
                // GUID naming for the PDF product files.
                productOptions.put("naming","guid");
                // Passes the regenerate option to the exporter as well; it also decides whether
                // the scope excludes items that already have stored images.
                productOptions.put("regenerateStored",regenerateStoredImages);
                batchExporter.addProduct("pdf",productOptions);

                stageNames.add("native");
                stageNames.add("pdf");
                stageNames.add("markup");
                stageNames.add("stamping");
                stageNames.add("file_naming");
                stageNames.add("create_production_set");
                stageNames.add("cleanup");

                // Build a map of stage names to an ID value.  This is useful when
                // determining how much stages have progressed to compute a percentage
                // complete.
                this.stageNameToId = new HashMap<String, Integer>();
                // With the nine stages added above, pdf gets 2 and cleanup gets 8, so
                // stageNameToId.size() is 9 in the progress formula.
                int id = 0;
                for(String stageName : stageNames){
                    this.stageNameToId.put(stageName, id);
                    id++;
                }

                ConfigurationParser configurationParser = new ConfigurationParser();
                // Starts from the legal-export parallel settings read from the configuration; the
                // branches below then override or fill in values.
                batchExporter.setParallelProcessingSettings(configurationParser.getParallelProcessingLegalExportSettings());

                // Override logic using configuration
                if(executionContext.workflowParallelSettings){
                    // Parallel processing settings, used to configure local and remote workers
                    LOGGER.info("Setting workflow-defined parallel settings");
                    Map<String,Object> parallelSettings = batchExporter.getParallelProcessingSettings();
                    // Zero local workers turns local workers off but still sets workerCount to 1
                    // and warns that the operation needs at least one local worker.
                    if(executionContext.workflowLocalWorkersCount == 0){
                        LOGGER.info("Setting runLocalWorkers to false");
                        parallelSettings.put("runLocalWorkers",false);
                        addWarning(iu.getString("OcrOperation.Warning.OperationMustUseLeastOneLocalWorker"));
                        parallelSettings.put("workerCount",1);
                    }else{
                        LOGGER.info("Setting runLocalWorkers to true");
                        parallelSettings.put("runLocalWorkers", true);
                        // Caps the requested local workers at the licence's worker count; for
                        // example, 4 licensed and 8 requested gives 4.
                        parallelSettings.put("workerCount", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), executionContext.workflowLocalWorkersCount));
                    }

                    try{
                        // The worker temp folder is created up front; any failure is wrapped in an
                        // exception with a localized message and ends the run in ERROR.
                        Files.createDirectories(Paths.get(executionContext.workflowLocalWorkersTempFolder));
                    }catch(Throwable t){
                        throw new Exception(iu.getString("OcrOperation.Exception.InvalidWorkerTempFolder"), t);
                    }

                    parallelSettings.put("workerTemp", executionContext.workflowLocalWorkersTempFolder);
                    parallelSettings.put("workerMemory", executionContext.workflowLocalWorkersMemoryMb);
                    // The broker address is added only when broker workers were requested.
                    if(executionContext.workflowBrokerWorkersCount > 0)
                    {
                        parallelSettings.put("workerBrokerAddress", executionContext.workflowBrokerIp + ":" + executionContext.workflowBrokerPort);
                    }

                    try{
                    batchExporter.setParallelProcessingSettings(parallelSettings);
                    }catch(Throwable t){
                        throw new Exception(iu.getString("OcrOperation.Exception.CannotSetParallelProcessingSettings"), t);
                    }
                }
                else {
                    // Special case the configuration saved explicitly with no local workers
                    if(Objects.equals(batchExporter.getParallelProcessingSettings().get("runLocalWorkers"), false)){
                        addWarning(iu.getString("OcrOperation.Warning.NuixProfileConfiguredWithNoLocalWorkers"));
                        executionContext.workflowBrokerWorkersCount = 10;
                        executionContext.workflowParallelSettings = true;
                    }else{
                        // Otherwise the configured settings are kept, with workerCount set to the
                        // full licence worker count.
                        batchExporter.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
                    }
                }

                // This is null when the settings have no runLocalWorkers key, which the next block
                // treats as running local workers with the full licence count.
                Boolean runLocalWorkers = (Boolean) batchExporter.getParallelProcessingSettings().get("runLocalWorkers");

                if (runLocalWorkers == null){
                    batchExporter.getParallelProcessingSettings().put("runLocalWorkers", true);
                    batchExporter.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
                    runLocalWorkers = true;
                }

                if (runLocalWorkers){
                    // The logged local worker count is capped at the licence worker count,
                    // matching the cap applied above.
                    Integer configurationWorkerCount = (Integer) batchExporter.getParallelProcessingSettings().get("workerCount");
                    if(configurationWorkerCount != null) {
                        addExecutionLog(iu.getFormattedString("OcrOperation.Log.LocalWorkers", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), configurationWorkerCount)));
                    }
                }

                // Non-null only when the job broker parameters parsed and no broker workers were
                // requested, because that case cleared the IP.
                if(executionContext.jobBrokerIp != null)
                {
                    addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));
                    batchExporter.getParallelProcessingSettings().put("workerBrokerAddress", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
                }

                // Imaging profile
                ImagingProfile imagingProfileObject = NuixUtils.getImagingProfile(executionContext.nuixCase, executionContext.nuixUtilities, this.imagingProfile);
                // A missing profile throws an IOException here, before any items are tagged or
                // exported.
                if(imagingProfileObject == null){
                    throw new IOException(iu.getFormattedString("GeneratePrintedImagesOperation.Exception.CannotSetImagingProfile", this.imagingProfile));
                }
                batchExporter.setImagingProfileObject(imagingProfileObject);

                // Count for progress reporting
                this.itemsInScopeCount = executionContext.nuixCase.count(this.scope);
                addExecutionLog(iu.getNumeralString("GeneratePrintedImagesOperation.Log.ScopeCount", this.itemsInScopeCount));

                String effectiveScope = this.scope;
                // Unless regeneration is requested, the scope is narrowed to items without a
                // stored printed image; for example, 100 scoped items of which 30 already have
                // images leaves 70 to export.
                if(!this.regenerateStoredImages){
                    // Skip items that already have a stored printed image
                    effectiveScope = NuixUtils.addAndQuery(this.scope, "NOT has-stored:printed-image");
                }

                // The effective items are tagged before the export starts, so the utilization
                // query and cleanUp can find exactly this run's items.
                this.itemsInScope = executionContext.nuixCase.search(effectiveScope);
                LOGGER.info("Tagging " + this.itemsInScopeCount + " items with tag " + tempTag);
                executionContext.nuixUtilities.getBulkAnnotater().addTag(tempTag, this.itemsInScope);
                this.itemsUpdatedCound = this.itemsInScope.size();
                LOGGER.info("Effective scope: " + effectiveScope);

                // Inform user of actual scope
                addExecutionLog(iu.getNumeralString("GeneratePrintedImagesOperation.Log.EffectiveCount", this.itemsUpdatedCound));

                if(this.regenerateStoredImages){
                    addExecutionLog(iu.getString("GeneratePrintedImagesOperation.Log.RegenerateStoredImages"));
                }

                // Logs the profile name only when it is non-empty.
                if (this.imagingProfile.length() > 0){
                    addExecutionLog(iu.getFormattedString("GeneratePrintedImagesOperation.Log.ImagingProfile", this.imagingProfile));
                }

                // Kick off the process.
                if (this.itemsInScope.size() > 0) {
                    // Returns while the export runs; progress, pause and completion are then read
                    // from this job by updateState and the progress methods.
                    this.exportProcessingJob = batchExporter.exportItemsAsync(this.itemsInScope);
                    // A stop requested during setup could not abort a job that did not exist yet,
                    // so the new job is aborted here; the worker loops below then exit because
                    // stopRequested is set.
                    if (this.stopRequested) {
                        stopTriggered();
                    }

                    // The GUID with its dashes removed is used only for this log line;
                    // getProcessingJobGuid returns the form with dashes.
                    String processingJobGuid =  this.exportProcessingJob.getJobGuid().replace("-", "");
                    LOGGER.info("Processing Job Guid: " + processingJobGuid);

                    if (executionContext.workflowParallelSettings){
                        // The number of remote workers still to be added; it starts at the
                        // requested broker worker count, which is 10 in the no-local-workers case.
                        int workersPendingCount = executionContext.workflowBrokerWorkersCount;
                        int failedAttemptsToAddWorkers = 0;

                        // The outer loop retries the inner one after a LicenceException (with a
                        // delay) or another exception (logged). It ends only through the break
                        // after the inner loop ends normally, through the break for an interrupt
                        // after the job finished, or through a rethrown interrupt.
                        while (true){
                            try{
                                // Keeps asking for workers until none are pending, the job
                                // finishes or a stop is requested.
                                while (workersPendingCount > 0 && !this.exportProcessingJob.hasFinished() && !this.stopRequested){
                                    if(Thread.currentThread().isInterrupted()) throw new InterruptedException(iu.getString("GeneratePrintedImagesOperation.Exception.Aborting"));

                                    LOGGER.info("Attempting to add " + workersPendingCount + " remote workers");
                                    AddedWorkers addedWorkers = this.exportProcessingJob.addWorkers(workersPendingCount);
                                    int addedWorkersCount = addedWorkers.getCount();
                                    InetAddress addedWorkersAddress = addedWorkers.getAddress();
                                    LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkersAddress);

                                    if(addedWorkersCount > 0){
                                        if (addedWorkersAddress != null){
                                            addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
                                        }
                                        // Requests are reduced by what was granted; for example,
                                        // 10 pending with 4 added leaves 6 to request on the next
                                        // pass.
                                        workersPendingCount -= addedWorkersCount;
                                    }else {
                                        failedAttemptsToAddWorkers++;
                                        // The warning fires once, on the tenth failed attempt. It
                                        // reports requested minus pending as available, for
                                        // example 10 requested with 6 still pending reports 4.
                                        if(failedAttemptsToAddWorkers == 10) {
                                            int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                                            String countAvailableRendering = iu.getNumeralString("GeneratePrintedImagesOperation.Count.AvailableRenderingInitially", countAvailable);
                                            addWarning(iu.getFormattedString("GeneratePrintedImagesOperation.Warning.AttemptedToStartInitially", executionContext.workflowBrokerWorkersCount, countAvailableRendering));
                                        }
                                    }

                                    LOGGER.info("" + workersPendingCount + " remote workers remain to be added");

                                    if( workersPendingCount > 0){
                                        // Waits 1 second between attempts for the first 60 failed
                                        // attempts and 60 seconds after that; the failure count is
                                        // never reset when workers are added.
                                        if (failedAttemptsToAddWorkers < 60){
                                            Thread.sleep(1000);
                                        }else {
                                            Thread.sleep(60000);
                                        }
                                    }
                                }
                                break;
                            }catch(LicenceException le){
                                // A licence refusal is retried after ADD_WORKER_DELAY through the
                                // outer loop.
                                Thread.sleep(ADD_WORKER_DELAY);
                            }catch(InterruptedException ie){
                                LOGGER.info("Interrupted ", ie);
                                // An interrupt while the job is still running is rethrown and ends
                                // the operation in ERROR; if the job already finished, the loop
                                // just stops.
                                if(!this.exportProcessingJob.hasFinished()){
                                    throw ie;
                                }else {
                                    break;
                                }
                            }catch(Exception ex){
                                LOGGER.warn("Cannot add remote workers", ex);
                            }
                        }
                        // After the loop, a stop request suppresses the warning; otherwise any
                        // shortfall is reported, with available computed the same way as above.
                        if(!this.stopRequested) {
                            if (workersPendingCount > 0) {
                                int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                                String countAvailableRendering = iu.getNumeralString("GeneratePrintedImagesOperation.Count.AvailableRenderingStarted", countAvailable);
                                addWarning(iu.getFormattedString("GeneratePrintedImagesOperation.Warning.AttemptedToStartAvailable", executionContext.workflowBrokerWorkersCount, countAvailableRendering));
                            }
                        }
                    }

                    // With an explicit job broker there is no target count: the job is asked for
                    // up to 16 workers at a time for as long as it runs, with a pause whenever
                    // none are granted.
                    if(executionContext.jobBrokerIp != null){
                        while (true){
                            try{
                                while (!this.exportProcessingJob.hasFinished() && ! this.stopRequested){
                                    if(Thread.currentThread().isInterrupted()) throw new InterruptedException(iu.getString("OcrOperation.Exception.Aborting"));

                                    AddedWorkers addedWorkers = this.exportProcessingJob.addWorkers(16);
                                    InetAddress addedWorkersAddress = addedWorkers.getAddress();
                                    int addedWorkersCount = addedWorkers.getCount();

                                    if(addedWorkersCount > 0){
                                        LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkersAddress);
                                        if (addedWorkersAddress != null) {
                                            addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
                                        }
                                    }else{
                                        Thread.sleep(ADD_WORKER_DELAY);
                                    }
                                }
                                break;
                            }catch(LicenceException le){
                                Thread.sleep(ADD_WORKER_DELAY);
                            }catch(InterruptedException ie){
                                LOGGER.info("Interrupted ", ie);
                                throw ie;
                            }catch(Exception ex){
                                // Exceptions that ExceptionUtils reports as caused by an interrupt
                                // skip both the warning and the delay before the outer loop
                                // retries.
                                if(!ExceptionUtils.isCausedByInterrupt(ex)) {
                                    LOGGER.warn("Cannot add remote workers", ex);
                                    Thread.sleep(ADD_WORKER_DELAY);
                                }
                            }
                        }
                    }
                }else {
                    // With nothing to export, no job is created, so exportProcessingJob stays null
                    // and the operation finishes here instead of in updateState.
                    addWarning(iu.getFormattedString("GeneratePrintedImagesOperation.Warning.NoItemsFoundInScope", effectiveScope));
                    LOGGER.warn("No items were found in scope " + effectiveScope);
                    trackFinished();
                }
            }catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                // Storing the exception and the ERROR state is how a failure on this thread
                // reaches the rest of the workflow, since the thread itself has no caller to throw
                // to.
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            }
        });

        // The thread name carries the operation's localized name.
        this.startTriggerThread.setName("Selmevik - Operation " + getName());
        this.startTriggerThread.start();
    }

    @Override
    public void resumeTriggered() {

    }

    @Override
    public void pauseTriggered() {

    }

    /**
     * Only aborts a job that already exists; a stop before the job exists is handled by the
     * stopRequested check right after the job starts. A failure to abort is logged and not
     * rethrown.
     */
    @Override
    public void stopTriggered() {
        if (this.exportProcessingJob != null){
            try{
                this.exportProcessingJob.abort();
            }catch(Exception e){
                LOGGER.error("Cannot stop job.", e);
            }
        }
    }

    /**
     * Synchronized, so the finish block and its deletions are not run by two callers at the same
     * time.
     */
    @Override
    public synchronized void updateState() {
        if(this.exportProcessingJob != null){
            // The warning is raised once when the job enters the paused state and once when it
            // leaves it, with the second argument differing between the two cases.
            if(!this.isPaused && this.exportProcessingJob.hasPaused()){
                this.isPaused = true;
                addTransientWarning(iu.getFormattedString("GeneratePrintedImagesOperation.Warning.PausedMessage", getName(), "temporarily halted due to insufficient free disk space."), false);
            }

            if(this.isPaused && !this.exportProcessingJob.hasPaused()){
                this.isPaused = false;
                addTransientWarning(iu.getFormattedString("GeneratePrintedImagesOperation.Warning.PausedMessage", getName(), "temporarily halted due to insufficient free disk space."), true);
            }

            // The FINISHED check keeps the cleanup and the final logs from repeating once
            // trackFinished has run.
            if(this.exportProcessingJob.hasFinished()
                    && this.executionState != ExecutionState.FINISHED){

                // Cleanup!
                // Delete cache folder.
                // Remove production set.
                try{
                    LOGGER.info("Deleting temporary folder " + this.exportFolder);
                    // Deleting the cache folder is best effort: an IOException is logged and the
                    // production set is still removed.
                    FileUtils.deleteDirectory(new File(this.exportFolder));
                }catch(IOException ioe){
                    LOGGER.warn("Cannot delete temporary folder.", ioe);
                }

                try{
                    File exportFile = new File(this.exportFolder);
                    // The exporter's production set is found by name. For the cache folder used
                    // here, the name is "Export to SelmevikPrintStoreCache", and only the first
                    // match is deleted.
                    String productionSetName = "Export to " + exportFile.getName();
                    for(ProductionSet productionSet : executionContext.nuixCase.getProductionSets()){
                        if(productionSet.getName().equals(productionSetName)){
                            LOGGER.info("Deleting Production Set " + productionSet.getGuid() + " - " + productionSet.getName());
                            productionSet.delete();
                            break;
                        }
                    }
                }catch(IOException ioe){
                    LOGGER.warn("Cannot delete production set.", ioe);
                }

                // The log message says total workers when parallel settings were overridden and
                // plain workers otherwise; both report the job's worker count.
                if (executionContext.workflowParallelSettings){
                    addExecutionLog(iu.getFormattedString("GeneratePrintedImagesOperation.Log.TotalWorkers", this.exportProcessingJob.getWorkerCount()));
                }else{
                    addExecutionLog(iu.getFormattedString("GeneratePrintedImagesOperation.Log.Workers", this.exportProcessingJob.getWorkerCount()));
                }

                long failedItemCount = this.exportProcessingJob.getFailedItemCount();
                // Failed items only raise a warning; the operation still finishes.
                if (failedItemCount > 0){
                    addWarning(iu.getNumeralString("GeneratePrintedImagesOperation.Warning.FailedGeneratingPrintedImages", failedItemCount));
                }

                trackFinished();
            }
        }
    }

    /**
     * Overall progress is the current stage's index plus that stage's item fraction, divided by
     * the stage count. For example, in pdf (index 2) with 50 of 200 items done: (0.25 + 2) / 9 ≈
     * 0.25. An unknown stage counts as 0, and any exception leaves 0.0.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0.0;

        if(this.exportProcessingJob != null) {
            try {
                int stageCount = this.stageNameToId.size();

                int currentStage = 0;
                String exportStage = this.exportProcessingJob.getCurrentStage().toLowerCase();
                if(this.stageNameToId.containsKey(exportStage)){
                    currentStage = this.stageNameToId.get(exportStage);
                }

                long itemsProcessed = this.exportProcessingJob.getCurrentStageExportedItemsCount();
                long itemsCount = this.exportProcessingJob.getTotalItemCount();
                double stagePercentageComplete = 0.0;
                if(itemsCount > 0){
                    stagePercentageComplete = (double) itemsProcessed / itemsCount;
                }
                percentageComplete = (stagePercentageComplete + currentStage) / stageCount;
            }catch(Exception e){
                LOGGER.debug("Cannot get progress.", e);
            }
        }
        // Keep the value below 1 until finished and above 0 once started.
        if(executionState != ExecutionState.FINISHED){
            // An unfinished run never shows 100%; for example, a computed 1.0 in cleanup is shown
            // as 0.9999.
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }
        if(executionState != ExecutionState.NOT_STARTED) {
            // Any started run shows a small non-zero value, even before the job exists.
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }
        return percentageComplete;
    }

    /**
     * Builds text such as a percentage with two decimals (0.25 gives 25.00%), then " / ", the
     * stage label and the processed-item count.
     */
    @Override
    public String getPrintablePercentageComplete(){
        String result = "";
        double percentageComplete = -1;
        // This can be Double.NaN
        percentageComplete = getNormalizedPercentageComplete();
        if(!Double.isNaN(percentageComplete)){
            result = String.format("%.2f%%", percentageComplete * 100);
        }
        if(this.exportProcessingJob != null){
            try{
                String exportStage = "";
                try {
                    // The production-set and cleanup stages are both shown under the single
                    // cleaning-up label.
                    if(this.exportProcessingJob.getCurrentStage().toLowerCase().equals("create_production_set") || this.exportProcessingJob.getCurrentStage().toLowerCase().equals("cleanup")){
                        exportStage = iu.getString("GeneratePrintedImagesOperation.Progress.CleaningUp");
                    }else {
                        exportStage = FormattingUtils.stageToString(this.exportProcessingJob.getCurrentStage().toLowerCase());
                    }
                }catch(Exception getCurrentStageException){
                    // If reading the stage throws, the label falls back to the discovering text
                    // and the item count is still appended.
                    exportStage = iu.getString("GeneratePrintedImagesOperation.Progress.Discovering");
                }
                if(result.length() > 0) {
                    result += " / ";
                }
                result += exportStage;
                result += iu.getNumeralString("GeneratePrintedImagesOperation.Progress.ItemsProcessed", this.exportProcessingJob.getCurrentStageExportedItemsCount());
            }catch(Exception e){
            }
        }else{
            // Before the job exists, only the initializing label follows the percentage.
            String exportStage = iu.getString("GeneratePrintedImagesOperation.Progress.Initializing");
            if(result.length() > 0) {
                result += " / ";
            }
            result += exportStage;
        }
        return result;
    }

    @Override
    public String getName() {
        return iu.getString("GeneratePrintedImagesOperation.Property.Name");
    }

    @Override
    public String toString(){
        return getName();
    }

    @Override
    public void normalize() {
        // Nothing to normalize.
    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<String>();
        // The version check applies only to interactive and unattended runs; a case on a version
        // below 7.2.0 gets one prerequisite message.
        if (activity == Operation.PrerequisitesActivity.RUN_INTERACTIVE || activity == Operation.PrerequisitesActivity.RUN_UNATTENDED){
            Version requiredNuixVersion = new Version("7.2.0");
            int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
            if(requiredVersionSatisfied < 0){
                prerequisites.add(iu.getString("GeneratePrintedImagesOperation.Prerequisites.PleaseUpdateNuixVersion"));
            }
        }

        return prerequisites;
    }

    @Override
    public String getUtilizationScopeQuery() {
        // Limits utilization to the items tagged with this run's temporary tag.
        return "tag:" + this.tempTag;
    }

    /**
     * Runs the parent cleanup first, then removes the temporary tag from any items still carrying
     * it and deletes the tag. An IOException becomes a warning and does not fail the operation.
     */
    @Override
    public void cleanUp(){
        super.cleanUp();

        try{
            LOGGER.info("Searching for tag:" + this.tempTag);
            Set<Item> taggedItems = executionContext.nuixCase.searchUnsorted("tag:" + this.tempTag);
            if (taggedItems.size() > 0) {
                LOGGER.info("Removing tag " + this.tempTag + " from " + taggedItems.size() + " items");
                executionContext.nuixUtilities.getBulkAnnotater().removeTag(this.tempTag, taggedItems);
            }

            LOGGER.info("Deleting tag" + this.tempTag);
            executionContext.nuixCase.deleteTag(this.tempTag);
        }catch(IOException e){
            LOGGER.error("Cannot delete tag", e);
            addWarning("Cannot remove tag " + this.tempTag + ", " + FormattingUtils.getExceptionPrintableMessage(e));
        }
    }

    @Override
    public com.selmevik.workflowfornuix.utilization.Operation getOperationUtilization(String sessionId) {
        com.selmevik.workflowfornuix.utilization.Operation utilization = super.getOperationUtilization(sessionId);
        // Reports the utilization under the IMAGE operation type.
        utilization.setOperationType(OperationType.IMAGE);
        return utilization;
    }

    @Override
    public String getProcessingJobGuid() {
        // Returns the job GUID with its dashes, or null before the job exists or when the scope
        // was empty.
        if (this.exportProcessingJob != null){
            return this.exportProcessingJob.getJobGuid();
        }
        return null;
    }
}
