/*
 * Exports the items that match a search scope from a Nuix case to a folder, optionally split into
 * parts of a set size, and can tag the items that failed and untag those that no longer fail.
 * startTriggered evaluates workflow parameters and worker settings on the calling thread, then
 * starts a worker thread that resolves the folder, runs the search, cuts the results into parts
 * and calls exportItems once per part. exportItems builds a BatchExporter, starts an asynchronous
 * job, keeps asking it for remote workers, waits for it to finish and can merge a part's output
 * into the main folder. The current job, the stage index map and the part start and size fractions
 * are shared with updateState, stopTriggered and the progress getters, which poll them from other
 * threads while a job runs.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.ConfigurationParser;
import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.utils.nuix.ProfileTypeNuix;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.options.export.LegalExportType;
import com.selmevik.workflowfornuix.execution.options.exportitems.ExportPathType;
import com.selmevik.workflowfornuix.execution.options.legalexport.MailType;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.utilization.OperationType;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import nuix.AddedWorkers;
import nuix.BatchExporter;
import nuix.BulkAnnotater;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.LicenceException;
import nuix.MetadataProfile;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Public fields hold the options the workflow sets, and defaults come from the constructor.
 * Transient fields hold state for a single run and are set up again by startTriggered and its
 * thread.
 */
public class ExportItemsOperation extends Operation implements RemoteWorkerBasedOperation {
    private static final Logger LOGGER = LogManager.getLogger(ExportItemsOperation.class);

    /**
     * Search query that picks the items to export. It may contain workflow parameters, which
     * startTriggered evaluates before the search runs.
     */
    public String scope;
    public LegalExportType legalExportType;
    public MailType mailType;
    public String metadataProfile;

    public Boolean exportFileTypeNative;
    public Boolean exportFileTypeText;
    public Boolean exportFileTypePdf;
    public Boolean exportFileTypeImage;
    public Boolean exportFileTypeXhtmlReport;
    public Boolean exportFileTypeThumbnail;

    public String exportFolder;
    public ExportPathType exportPathType;
    /**
     * Target number of items per part. A part can go past this size, because it is extended to
     * keep the items that follow and share its last item's top-level item.
     */
    @ExcludeFromPrintableOptions
    public int exportSplitAt;
    public Boolean exportSplit;
    @ExcludeFromPrintableOptions
    public Boolean exportConsolidateSplits;

    public Boolean tagFailedItems;
    @ExcludeFromPrintableOptions
    public String failedItemTagName;
    @ExcludeFromPrintableOptions
    public Boolean untagSuccessfulItems;

    /**
     * Shows the split size only when splitting is on. This unboxes a Boolean, so the field must
     * not be null.
     */
    public boolean getDisplayExportSplitAt() {
        return exportSplit;
    }

    public boolean getDisplayFailedItemTagName() {
        return tagFailedItems;
    }

    /**
     * Tied to tagFailedItems, not to untagSuccessfulItems: the untag option is relevant only while
     * failed items are tagged.
     */
    public boolean getDisplayUntagSuccessfulItems() {
        return tagFailedItems;
    }

    /**
     * Read once per run, to decide whether a separator line goes into the execution log.
     */
    private transient int exportItemsAt = 0;

    /**
     * Maps each stage name to its position in the pipeline order that exportItems builds.
     * getPercentageComplete uses the position and the map size to turn the job's current stage
     * into a fraction.
     */
    transient Map<String, Integer> stageNameToId;

    private transient ExportProcessingJob exportProcessingJob;
    private transient double partStartPercentage; // going from 0 = 0% to 1 = 100%
    private transient double partSizePercentage; // going from 0 = 0% to 1 = 100% (e.g. 0.333333)
    /**
     * Part number, counted from 1 while a split export runs and 0 otherwise. It prefixes the
     * progress text and becomes the suffix of consolidated file names.
     */
    private transient int exportPart;
    /**
     * Adds up the failed counts of all parts. The part loop compares it before and after each call
     * to find how many items failed in that part.
     */
    private transient long failedExportItemCount;
    /**
     * Filled by the item event callback that exportItems registers. It is then used both to tag
     * failed items and to work out which items to untag.
     */
    private transient Set<Item> failedItems;
    private transient Set<Item> itemsToUntag;
    private transient long itemsInScopeCount;
    /**
     * Collects every successful remote worker addition made during the run.
     */
    private transient List<AddedWorkers> addedWorkersList;
    private transient List<Item> itemsInScope;
    /**
     * Remote workers still to be requested from the workflow broker. It starts at
     * workflowBrokerWorkersCount and goes down as workers are added.
     */
    private transient int workersPendingCount;
    /**
     * Last paused state that updateState saw, so that a disk-space warning is raised only when the
     * state changes, not on every poll.
     */
    private transient boolean isPaused;


    /**
     * Returns an empty list before the thread has run the search, so callers never get null. After
     * the search it returns the list the operation itself uses.
     */
    public List<Item> getItemsInScope() {
        if (itemsInScope != null)
            return itemsInScope;
        else
            return new ArrayList<>();
    }

    /**
     * Defaults: audited items, native and text files, one folder, parts of 100,000 items that are
     * not consolidated, and tagging of failures with untagging of successes.
     */
    public ExportItemsOperation() {
        this.scope = "flag:audited";

        this.legalExportType = LegalExportType.XHTML_SUMMARY_REPORT;
        this.mailType = MailType.NATIVE;

        this.exportPathType = ExportPathType.SINGLE_DIRECTORY;
        this.exportFileTypeNative = true;
        this.exportFileTypeText = true;
        this.exportFileTypePdf = false;
        this.exportFileTypeImage = false;
        this.exportFileTypeXhtmlReport = false;
        this.exportFileTypeThumbnail = false;

        this.exportSplit = true;
        this.exportSplitAt = 100000;
        this.exportConsolidateSplits = false;

        // The placeholders stay as text here. They are evaluated on the worker thread just before
        // the export folder is checked.
        this.exportFolder = "{case_folder}/Export/Items {date_time}";
        this.metadataProfile = NuixUtils.getDefaultMetadataProfileName();

        this.tagFailedItems = true;
        this.failedItemTagName = "Selmevik|Failed Items|Export Items|Item {date_time}";
        this.untagSuccessfulItems = true;
    }

    /**
     * Runs one export job for the given items into exportFolder and blocks until the job ends.
     * When consolidateToFolder is not null, the output is then merged into that folder under the
     * current exportPart number. It also rebuilds stageNameToId and adds the job's failed count to
     * failedExportItemCount.
     */
    private void exportItems(String exportFolder, String consolidateToFolder, List<Item> items) throws IOException, InterruptedException {
        // Prepare batch exporter:
        String effectiveLegalExportType = legalExportType.toNuixString();
        String legalExportTypeDescription = legalExportType.toString();

        // A new exporter is made on every call, so settings and callbacks never carry over from
        // one part to the next.
        BatchExporter batchExporter = executionContext.nuixUtilities.createBatchExporter(exportFolder);
        ConfigurationParser configurationParser = new ConfigurationParser();

        Map<String,Object> numberingOptions = new HashMap<>();
        // The export is set up without creating a production set.
        numberingOptions.put("createProductionSet",false);
        batchExporter.setNumberingOptions(numberingOptions);

        // Stage names are listed in pipeline order, and each name's index becomes its progress
        // slot. With only native and text selected the list is work_queue, native,
        // stored_email_fixup, numbering, binary_store, text, file_naming, set_file_times, digest,
        // load_files, which gives 10 stages.
        List<String> stageNames = new ArrayList<>();
        Map<String,Object> commonProductOptions = new HashMap<>();
        // Every product writes under an Items subfolder. Each product below copies this map, so
        // setting mailFormat on native does not leak into pdf or text.
        commonProductOptions.put("path","Items");

        stageNames.add("work_queue");

        // A single directory uses bare item names. Any other path type includes the item path in
        // the name.
        if (this.exportPathType == ExportPathType.SINGLE_DIRECTORY)
            commonProductOptions.put("naming","item_name");
        else
            commonProductOptions.put("naming","item_name_with_path");

        if (this.exportFileTypeNative) {
            Map<String, Object> productOptions = new HashMap<>(commonProductOptions);
            productOptions.put("mailFormat", mailType.toNuixString());
            batchExporter.addProduct("native", productOptions);
            stageNames.add("native");
            stageNames.add("stored_email_fixup");
        }

        if (this.exportFileTypePdf) {
            Map<String, Object> productOptions = new HashMap<>(commonProductOptions);
            batchExporter.addProduct("pdf", productOptions);
            stageNames.add("pdf");
        }

        // These stages are always listed, whichever products are selected.
        stageNames.add("numbering");
        stageNames.add("binary_store");

        if (this.exportFileTypeThumbnail) {
            Map<String, Object> productOptions = new HashMap<>(commonProductOptions);
            batchExporter.addProduct("thumbnail", productOptions);
            stageNames.add("thumbnails");
        }

        if (this.exportFileTypeText) {
            Map<String, Object> productOptions = new HashMap<>(commonProductOptions);
            batchExporter.addProduct("text", productOptions);
            stageNames.add("text");
        }

        if (this.exportFileTypeImage) {
            Map<String, Object> productOptions = new HashMap<>(commonProductOptions);
            batchExporter.addProduct("tiff", productOptions);
            stageNames.add("image");
        }

        stageNames.add("file_naming");
        stageNames.add("set_file_times");
        stageNames.add("digest");

        if (this.exportFileTypeXhtmlReport) {
            Map<String, Object> productOptions = new HashMap<>(commonProductOptions);
            batchExporter.addProduct("xhtml_report", productOptions);
            stageNames.add("xhtml_reports");
        }

        // thumbnail_report comes after xhtml_reports in the order, even though the thumbnail
        // product itself sits earlier.
        if (this.exportFileTypeThumbnail)
            stageNames.add("thumbnail_report");

        stageNames.add("load_files");

        // Assigns indices 0, 1, 2 and so on in list order. A name that appears twice would keep
        // its later index.
        stageNameToId = new HashMap<>();
        int id = 0;
        for (String stageName : stageNames) {
            stageNameToId.put(stageName, id);
            id++;
        }

        Map<String, Object> loadFileOptions = new HashMap<>();
        // Add load file of requested type with metadata profile if requested to:
        MetadataProfile mp = NuixUtils.getMetadataProfile(
                executionContext.nuixCase,
                executionContext.nuixUtilities,
                metadataProfile);

        if (mp != null) {
            loadFileOptions.put("metadataProfile", mp);
        } else {
            // Warns, then passes the default metadata profile's name in place of a profile object.
            addWarning(iu.getFormattedString("ExportItemsOperation.Warning.MetadataProfile", metadataProfile));
            // Use default metadata profile if that's not defined in case
            loadFileOptions.put("metadataProfile", NuixUtils.getDefaultMetadataProfileName());
        }
        // The load file format comes from the legal export type the user chose.
        batchExporter.addLoadFile(effectiveLegalExportType, loadFileOptions);

        // Starts from the configured legal export parallel settings. The workflow branch below may
        // then replace them.
        batchExporter.setParallelProcessingSettings(configurationParser.getParallelProcessingLegalExportSettings());

        // Settings from the workflow or from parameters override the configured ones. This branch
        // is also entered when startTriggered found a worker parameter or a previous part forced
        // remote workers.
        if (this.executionContext.workflowParallelSettings) {
            LOGGER.info("Setting workflow-defined parallel settings");
            Map<String, Object> parallelSettings = batchExporter.getParallelProcessingSettings();

            // With zero local workers, local workers are switched off but workerCount is still set
            // to 1, and a warning is raised.
            if (this.executionContext.workflowLocalWorkersCount == 0) {
                LOGGER.info("Setting runLocalWorkers to false");
                parallelSettings.put("runLocalWorkers", false);
                addWarning(iu.getString("ExportItemsOperation.Warning.OperationMustUseAtLeastLocalWorker"));
                parallelSettings.put("workerCount", 1);
            } else {
                LOGGER.info("Setting runLocalWorkers to true");
                parallelSettings.put("runLocalWorkers", true);
                // Capped by the licence. For example, a licence for 8 workers and a workflow
                // asking for 12 gives 8.
                parallelSettings.put("workerCount", Math.min(
                        this.executionContext.nuixUtilities.getLicence().getWorkers(),
                        this.executionContext.workflowLocalWorkersCount));
            }

            try {
                // The temp folder is created up front, and any failure becomes an IOException. The
                // worker thread catches it and puts the operation into ERROR.
                Files.createDirectories(Paths.get(this.executionContext.workflowLocalWorkersTempFolder));
            } catch (Throwable t) {
                throw new IOException(iu.getString("ExportItemsOperation.Exception.InvalidWorkerTempFolder"), t);
            }

            parallelSettings.put("workerMemory", this.executionContext.workflowLocalWorkersMemoryMb);
            parallelSettings.put("workerTemp", this.executionContext.workflowLocalWorkersTempFolder);
            // The broker address is set only when broker workers were requested.
            if (this.executionContext.workflowBrokerWorkersCount > 0)
                parallelSettings.put("workerBrokerAddress", this.executionContext.workflowBrokerIp + ":" + this.executionContext.workflowBrokerPort);

            try {
                batchExporter.setParallelProcessingSettings(parallelSettings);
            } catch (Throwable t) {
                throw new IOException(iu.getString("ExportItemsOperation.Exception.CannotSetParallelProcessingSettings"), t);
            }
        } else {
            // When the selected profile runs no local workers, the shared execution context is
            // changed to ask for 10 broker workers with workflow parallel settings turned on. That
            // makes the remote-worker loop below run, and later parts take the workflow branch.
            if (Objects.equals(batchExporter.getParallelProcessingSettings().get("runLocalWorkers"), false)) {
                addWarning(iu.getString("ExportItemsOperation.Warning.NuixProfileSelectedWasConfiguredWithNoLocalWorkers"));
                this.executionContext.workflowBrokerWorkersCount = 10;
                this.executionContext.workflowParallelSettings = true;
            }
        }

        //region Log local workers info
        Boolean runLocalWorkers = (Boolean) batchExporter.getParallelProcessingSettings().get("runLocalWorkers");
        if (runLocalWorkers == null) {
            batchExporter.getParallelProcessingSettings().put("runLocalWorkers", true);
            batchExporter.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
            runLocalWorkers = true;
        }
        if (runLocalWorkers) {
            // The logged count is capped by the licence's worker count, in the same way as the
            // workflow branch.
            Integer configurationWorkerCount = (Integer) batchExporter.getParallelProcessingSettings().get("workerCount");
            if (configurationWorkerCount != null)
                addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.LocalWorkers",
                        Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), configurationWorkerCount)));
            Object workerTemp = batchExporter.getParallelProcessingSettings().get("workerTemp");

            // A nuix.worker.tmpdir system property takes precedence over the profile's worker temp
            // folder.
            String commandLineWorkerTemp = System.getProperty("nuix.worker.tmpdir");
            if (commandLineWorkerTemp != null) {
                LOGGER.warn("Setting worker temp from command line");
                batchExporter.getParallelProcessingSettings().put("workerTemp", commandLineWorkerTemp);
                workerTemp = commandLineWorkerTemp;
            }

            if (workerTemp != null)
                addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.WorkerTemp", workerTemp));
            else
                addExecutionLog(iu.getString("ExportItemsOperation.Log.WorkerTempUndefined"));
        }

        // A job broker from parameters overrides any workflow broker address set above.
        if (this.executionContext.jobBrokerIp != null) {
            addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker",
                    this.executionContext.jobBrokerIp + ":" + this.executionContext.jobBrokerPort));
            batchExporter.getParallelProcessingSettings().put(
                    "workerBrokerAddress",
                    this.executionContext.jobBrokerIp + ":" + this.executionContext.jobBrokerPort);
        }

        // Registered before the job starts, so that every item reported with a failure is
        // recorded. failedItems must already exist, and the worker thread creates it before
        // exporting.
        if (this.tagFailedItems) {
            batchExporter.whenItemEventOccurs(itemEventInfo -> {
                if (itemEventInfo.getFailure() != null) {
                    failedItems.add(itemEventInfo.getItem());
                }
            });
        }

        // An empty item list starts no job and only raises a warning.
        if (items.size() > 0) {
            // Checked once more just before the job starts, so that a stop request made during
            // setup exports nothing.
            if (stopRequested) {
                trackStopped();
                return;
            }
            exportProcessingJob = batchExporter.exportItemsAsync(items);
            // The hyphens are removed only for this log line. getProcessingJobGuid returns the
            // GUID unchanged.
            String processingJobGuid = exportProcessingJob.getJobGuid().replace("-", "");
            LOGGER.info("Processing Job Guid: " + processingJobGuid);

            // Requests the workflow's broker workers for this job, retrying until all have been
            // added, the job finishes or a stop is requested.
            if (this.executionContext.workflowParallelSettings) {
                this.workersPendingCount = this.executionContext.workflowBrokerWorkersCount;
                int failedAttemptsToAddWorkers = 0;

                while (this.workersPendingCount > 0) {
                    try {
                        // Checked before each request, so the loop never adds workers to a job
                        // that has already finished.
                        if (exportProcessingJob.hasFinished() || this.stopRequested)
                            break;

                        LOGGER.info("Attempting to add " + this.workersPendingCount + " remote workers");
                        AddedWorkers addedWorkers = exportProcessingJob.addWorkers(this.workersPendingCount);

                        LOGGER.info("Added " + addedWorkers.getCount() + " workers on " + addedWorkers.getAddress());
                        int workersAddedCount = addedWorkers.getCount();
                        if (workersAddedCount > 0) {
                            InetAddress workersAddress = addedWorkers.getAddress();
                            if (workersAddress != null) {
                                LOGGER.info("Added " + workersAddedCount + " workers on " + addedWorkers.getAddress());
                                addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers",
                                        workersAddedCount,
                                        addedWorkers.getAddress().toString()));
                            }

                            this.addedWorkersList.add(addedWorkers);
                            // Takes away only the workers actually granted. For example, asking
                            // for 10 and getting 4 leaves 6 to request on the next pass.
                            this.workersPendingCount -= addedWorkers.getCount();
                        } else {
                            // Counts only the passes that added no workers. Passes that added some
                            // workers do not count toward the thresholds below.
                            failedAttemptsToAddWorkers++;

                            // A single warning after exactly 10 empty passes reports how many
                            // workers were obtained. For example, 10 requested with 7 still
                            // pending is shown as "only 3".
                            if (failedAttemptsToAddWorkers == 10) {
                                int countAvailable = this.executionContext.workflowBrokerWorkersCount - this.workersPendingCount;
                                String countAvailableRendering;
                                if (countAvailable == 0)
                                    countAvailableRendering = "none";
                                else if (countAvailable == 1)
                                    countAvailableRendering = "only 1";
                                else
                                    countAvailableRendering = "only " + countAvailable;

                                addWarning(iu.getFormattedString("ExportItemsOperation.Warning.AttemptedToStartInitially", this.executionContext.workflowBrokerWorkersCount, countAvailableRendering));
                            }
                        }

                        LOGGER.info("" + this.workersPendingCount + " remote workers remain to be added");

                        if (this.workersPendingCount > 0) {
                            // Polls every second for the first 60 empty passes, then once a
                            // minute.
                            if (failedAttemptsToAddWorkers < 60) {
                                Thread.sleep(1000);
                            } else {
                                Thread.sleep(60 * 1000);
                            }
                        }
                    } catch (LicenceException e) {
                        // A licence refusal is treated as temporary, so the loop waits and tries
                        // again.
                        Thread.sleep(ADD_WORKER_DELAY);
                    } catch (InterruptedException ex) {
                        LOGGER.info("Interrupted ", ex);
                        // Rethrown to end the whole operation. The catch in the worker thread then
                        // puts it into ERROR.
                        throw ex;
                    } catch (Exception e) {
                        // Other failures are logged and retried after a delay. A failure caused by
                        // an interrupt is retried at once, without logging.
                        if (!ExceptionUtils.isCausedByInterrupt(e)) {
                            LOGGER.warn("Cannot add remote workers", e);
                            Thread.sleep(ADD_WORKER_DELAY);
                        }
                    }
                }

                // Raised only when the loop ended without a stop request and with workers still
                // missing, for example because the job finished first.
                if (!this.stopRequested && this.workersPendingCount > 0) {
                    int countAvailable = this.executionContext.workflowBrokerWorkersCount - this.workersPendingCount;
                    String countAvailableRendering;
                    if (countAvailable == 0)
                        countAvailableRendering = "none were";
                    else if (countAvailable == 1)
                        countAvailableRendering = "only 1 was";
                    else
                        countAvailableRendering = "only " + countAvailable + " were";

                    addWarning(iu.getFormattedString("ExportItemsOperation.Warning.AttemptedToStartAvailable",
                            this.executionContext.workflowBrokerWorkersCount, countAvailableRendering));
                }
            }

            // With a job broker, requests 16 workers at a time with no upper total, until the job
            // finishes or a stop is requested.
            if (this.executionContext.jobBrokerIp != null) {
                while (true) {
                    try {
                        if (exportProcessingJob.hasFinished() || this.stopRequested)
                            break;

                        // The sleeps below are interruptible, but this check also catches an
                        // interrupt flag set between calls.
                        if (Thread.currentThread().isInterrupted())
                            throw new InterruptedException(iu.getString("OcrOperation.Exception.Aborting"));

                        AddedWorkers addedWorkers = exportProcessingJob.addWorkers(16);
                        InetAddress addedWorkersAddress = addedWorkers.getAddress();
                        int addedWorkersCount = addedWorkers.getCount();
                        if (addedWorkersCount > 0) {
                            this.workersPendingCount -= addedWorkersCount;
                            if (addedWorkersAddress != null) {
                                addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers",
                                        addedWorkersCount,
                                        addedWorkersAddress.toString()));
                            }
                        } else
                            Thread.sleep(ADD_WORKER_DELAY);
                    } catch (LicenceException e) {
                        Thread.sleep(ADD_WORKER_DELAY);
                    } catch (InterruptedException e) {
                        LOGGER.info("Interrupted ", e);
                        throw e;
                    } catch (Exception e) {
                        if (!ExceptionUtils.isCausedByInterrupt(e)) {
                            LOGGER.warn("Cannot add remote workers", e);
                            Thread.sleep(ADD_WORKER_DELAY);
                        }
                    }
                }
            }

            // Wait for job to complete or be stopped
            try {
                // Consolidation starts only after the job has finished normally. An exception here
                // skips it.
                exportProcessingJob.waitUntilFinished();
                if (consolidateToFolder != null)
                    consolidateExportPart(Paths.get(consolidateToFolder), Paths.get(exportFolder), exportPart);
            } catch (Exception e) {
                // On failure, a job that is still running is aborted. The exception is swallowed
                // only while stopping, and the state then moves to STOPPED.
                if (exportProcessingJob != null && !exportProcessingJob.hasFinished())
                    exportProcessingJob.abort();
                if (this.executionState != ExecutionState.STOPPING)
                    throw e;
                else
                    this.executionState = ExecutionState.STOPPED;
            }
        } else {
            addWarning(iu.getFormattedString("ExportItemsOperation.Warning.NoItemsInScope", this.scope));
            LOGGER.warn("No items were found in scope " + this.scope);
        }

        try {
            // Wrapped so that a failure to read the count, including the case where no job was
            // ever created because the item list was empty, only logs a warning.
            failedExportItemCount += exportProcessingJob.getFailedItemCount();
        } catch (Exception e) {
            LOGGER.warn("Cannot get job failed items", e);
        }
    }

    /**
     * Resets the per-run counters and progress fractions, evaluates options and parameters and
     * logs them, then does the export on a separate thread and returns right away.
     */
    @Override
    public void startTriggered() throws Exception {
        addedWorkersList = new ArrayList<>();
        partStartPercentage = 0;
        partSizePercentage = 1;
        failedExportItemCount = 0;

        // The evaluated query replaces the configured one. A blank query is not logged, but it is
        // still searched.
        this.scope = this.executionContext.evalParameters(this.scope, this);
        if (this.scope.trim().length() > 0)
            addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.ScopeQuery", this.scope));

        addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.ExportFolder", this.exportFolder));

        addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.ExportFormat", this.legalExportType.toString()));
        // When evaluating the placeholder changes its text, the parameter is defined, and its
        // value replaces the configured profile for this run.
        String metadataProfileParameterName = "{metadata_profile}";
        String evaluatedMetadataProfileParameter = this.executionContext.evalParameters(metadataProfileParameterName, this);
        if (!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
            this.metadataProfile = evaluatedMetadataProfileParameter;
            addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.CustomMetadataProfile", metadataProfileParameterName, this.metadataProfile));
        } else {
            addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.MetadataProfile", this.metadataProfile));
        }

        List<String> fileTypes = new ArrayList<>();
        if (this.exportFileTypeNative)
            fileTypes.add("Native");
        if (this.exportFileTypeText)
            fileTypes.add("Text");
        if (this.exportFileTypePdf)
            fileTypes.add("PDF");
        if (this.exportFileTypeImage)
            fileTypes.add("Images");
        if (this.exportFileTypeXhtmlReport)
            fileTypes.add("XHTML Report");
        if (this.exportFileTypeThumbnail)
            fileTypes.add("Thumbnail");
        addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.FileTypes", String.join("; ", fileTypes)));

        // Parallel settings may be overridden by workflow parameters
        try {
            // Each worker parameter is optional. A value that is missing or not an integer leaves
            // the context as it was. A valid value is stored and turns on workflow parallel
            // settings, which sends exportItems into its override branch.
            int localWorkerCount = Integer.parseInt(this.executionContext.evalParameters("{local_worker_count}", this));
            this.executionContext.workflowLocalWorkersCount = localWorkerCount;
            this.executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter", "{local_worker_count}", this.executionContext.workflowLocalWorkersCount));
        } catch (Exception ignored) {
            // Parameter not defined or not an integer
        }
        try {
            int localWorkerMemory = Integer.parseInt(this.executionContext.evalParameters("{local_worker_memory}", this));
            this.executionContext.workflowLocalWorkersMemoryMb = localWorkerMemory;
            this.executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter", "{local_worker_memory}", this.executionContext.workflowLocalWorkersMemoryMb));
        } catch (Exception ignored) {
            // Parameter not defined or not an integer
        }
        try {
            int brokerWorkerCount = Integer.parseInt(this.executionContext.evalParameters("{broker_worker_count}", this));
            this.executionContext.workflowBrokerWorkersCount = brokerWorkerCount;
            this.executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter", "{broker_worker_count}", this.executionContext.workflowBrokerWorkersCount));
        } catch (Exception ignored) {
            // Parameter not defined or not an integer
        }
        try {
            // The port is parsed first, so a port that is missing or invalid leaves the broker IP
            // unset. Both are cleared when workflow broker workers were requested, so the workflow
            // broker wins.
            this.executionContext.jobBrokerPort = Integer.parseInt(this.executionContext.evalParameters("{job_worker_broker_port}", this));
            this.executionContext.jobBrokerIp = this.executionContext.evalParameters("{job_worker_broker_ip}", this);
            if (this.executionContext.workflowBrokerWorkersCount > 0) {
                this.executionContext.jobBrokerPort = 0;
                this.executionContext.jobBrokerIp = null;
                addExecutionLog(iu.getString("General.Log.SkippingJobRemoteBrokerExplicitConfiguration"));
            }
        } catch (Exception ignored) {
            // Job broker port not defined or not an integer
        }

        // Evaluated here, before exportItems creates the folder and passes it to the workers.
        this.executionContext.workflowLocalWorkersTempFolder = this.executionContext.evalParameters(this.executionContext.workflowLocalWorkersTempFolder, this);

        executionContext.closeAllTabs();

        // Everything from this point runs on the thread. Any exception is stored in exception and
        // sets ERROR, instead of reaching the caller of startTriggered.
        startTriggerThread = new Thread(() -> {
            try {
                String unevaluatedExportFolder = exportFolder;
                if (exportItemsAt > 0)
                    addExecutionLog(iu.getString("ExportItemsOperation.Log.Separator"));

                exportFolder = executionContext.evalParameters(unevaluatedExportFolder, ExportItemsOperation.this);
                failedItemTagName = executionContext.evalParameters(failedItemTagName, ExportItemsOperation.this);
                // Published for the operations that follow, so they can refer to the tag used in
                // this run.
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_failed_items_tag_name}", failedItemTagName));

                File exportFolderFile = new File(exportFolder);
                // Converted to a canonical path before being logged, published and used as the
                // base for PartN folders.
                exportFolder = exportFolderFile.getCanonicalPath();
                LOGGER.info("Canonical export folder: " + exportFolder);

                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_export_folder}", exportFolder));

                failedItems = new HashSet<>();
                itemsToUntag = new HashSet<>();

                // An existing folder that is not empty is refused: the state is set to ERROR and
                // nothing is exported or tagged.
                if (exportFolderFile.exists() && exportFolderFile.list().length > 0) {
                    exception = new IOException(iu.getFormattedString("ExportItemsOperation.Exception.FolderNotEmpty", exportFolderFile.getCanonicalPath()));
                    LOGGER.error("Folder has " + exportFolderFile.list().length + " items", exception);
                    executionState = ExecutionState.ERROR;
                    return;
                }

                // Copied into a list so that parts can be taken by index and sublist.
                itemsInScope = new ArrayList<>(executionContext.nuixCase.searchUnsorted(scope));
                itemsInScopeCount = itemsInScope.size();

                addExecutionLog(iu.getNumeralString("ExportItemsOperation.Log.ScopeCount", itemsInScopeCount));

                if (itemsInScopeCount == 0)
                    LOGGER.info("No items in scope");

                // Splits only when the count is strictly greater than the split size. With the
                // default of 100,000, exactly 100,000 items go out in a single export.
                if (exportSplit && itemsInScopeCount > exportSplitAt) {
                    addExecutionLog(iu.getNumeralString("ExportItemsOperation.Log.SplitExportAt", exportSplitAt));
                    if (exportConsolidateSplits)
                        addExecutionLog(iu.getString("ExportItemsOperation.Log.ConsolidateExportParts"));
                    LOGGER.info("Exporting in parts");

                    int addedForExport = 0;
                    exportPart = 0;
                    while (addedForExport < itemsInScope.size()) {
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }

                        List<Item> partExportItems = new ArrayList<>();

                        partStartPercentage = (double) addedForExport / itemsInScope.size();

                        LOGGER.info("Exported in parts: " + addedForExport + " of " + itemsInScope.size());
                        exportPart++;

                        // Takes up to exportSplitAt items from the current position. For example,
                        // with 250,000 items and a split of 100,000, the first part starts as
                        // indices 0 to 99,999.
                        int nextItemId = Math.min(addedForExport + exportSplitAt, itemsInScope.size());
                        partExportItems.addAll(itemsInScope.subList(addedForExport, nextItemId));

                        LOGGER.info("Exporting part from " + addedForExport + " to " + (nextItemId - 1));
                        addedForExport = nextItemId;
                        LOGGER.info("Added to export: " + addedForExport);

                        // Extend the part with the following items that share the last item's top-level item:
                        // check next item: repeat while top level item is same
                        String lastTlGuid = partExportItems.get(partExportItems.size() - 1).getTopLevelItem().getGuid();
                        LOGGER.info("Last TL Guid: " + lastTlGuid);

                        while (itemsInScope.size() > addedForExport) {
                            Item nextItem = itemsInScope.get(addedForExport);
                            String nextTlGuid = nextItem.getTopLevelItem().getGuid();
                            LOGGER.info("Next TL Guid: " + nextTlGuid);

                            if (!lastTlGuid.equals(nextTlGuid))
                                break;

                            partExportItems.add(nextItem);
                            addedForExport++;
                            LOGGER.info("Adding to export, total: " + addedForExport + " of " + itemsInScope.size());
                        }

                        // For example, if part 1 grows to 100,050 of 250,000 items, it starts at 0
                        // with a size of 0.4002, and part 2 starts at 0.4002.
                        double trancheEndPercentage = (double) addedForExport / itemsInScope.size();
                        partSizePercentage = trancheEndPercentage - partStartPercentage;

                        LOGGER.info("Exporting part " + exportPart);

                        addExecutionLog(iu.getNumeralFormattedString("ExportItemsOperation.Log.ExportFolderParts", partExportItems.size(), exportFolder, exportPart));
                        long oldItemsFailedCount = failedExportItemCount;
                        // Each part goes into its own PartN subfolder. When consolidating, it is
                        // then merged into exportFolder once that part finishes.
                        if (exportConsolidateSplits)
                            exportItems(exportFolder + "/Part" + exportPart, exportFolder, partExportItems);
                        else
                            exportItems(exportFolder + "/Part" + exportPart, null, partExportItems);

                        // The failures of this part alone, taken as the difference of the running
                        // total across the exportItems call.
                        long itemsFailedInPart = failedExportItemCount - oldItemsFailedCount;
                        if (itemsFailedInPart > 0) {
                            if (exportConsolidateSplits)
                                addWarning(iu.getNumeralFormattedString("ExportItemsOperation.Warning.FailedExportingPartExplained", itemsFailedInPart, exportPart));
                            else
                                addWarning(iu.getNumeralFormattedString("ExportItemsOperation.Warning.FailedExportingPartDetailed", itemsFailedInPart, exportPart));
                        }
                    }
                    LOGGER.info("Exported in parts: " + addedForExport + " of " + itemsInScope.size());
                } else {
                    // The folder is logged again on the single-export path. Here the failure count
                    // covers the whole run.
                    addExecutionLog(iu.getFormattedString("ExportItemsOperation.Log.ExportFolder", exportFolder));
                    exportItems(exportFolder, null, itemsInScope);

                    if (failedExportItemCount > 0)
                        addWarning(iu.getNumeralString("ExportItemsOperation.Warning.FailedExportingPart", failedExportItemCount));
                }

                // A stop is checked before tagging, so a stopped run neither tags nor untags.
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                // All failed items from every part get the evaluated tag in a single bulk call.
                if (tagFailedItems &&
                        failedItems.size() > 0) {
                    LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
                    BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                    bulkAnnotater.addTag(failedItemTagName, failedItems);
                    addExecutionLog(iu.getNumeralFormattedString("ExportItemsOperation.Log.Tagged", failedItems.size(), failedItemTagName));
                }

                // Finds every item that currently carries the tag and removes it from those that
                // did not fail in this run. For example, if the tag is on 50 items and 10 of them
                // failed again, it is removed from 40.
                if (tagFailedItems &&
                        untagSuccessfulItems) {
                    String query = "tag:\"" + failedItemTagName + "\"";
                    LOGGER.info("Searching: " + query);
                    Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
                    itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);
                    if (itemsToUntag.size() > 0) {
                        LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
                        BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                        bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
                        addExecutionLog(iu.getNumeralFormattedString("ExportItemsOperation.Log.Untagged", itemsToUntag.size(), failedItemTagName));
                    }
                }

                if (stopRequested) {
                    trackStopped();
                    return;
                }

                // Reached only when no stop was requested, after tagging and untagging are done.
                trackFinished();
            } catch (Exception exception) {
                LOGGER.error("Operation unchecked exception", exception);
                this.exception = exception;
                executionState = ExecutionState.ERROR;
            }
        });

        // Named after the operation, so that the thread can be told apart in thread dumps and
        // logs.
        startTriggerThread.setName("Selmevik - Operation " + this.getName());
        startTriggerThread.start();
    }

    /**
     * This moves a part's output into the main folder. Subfolders are merged, and files get the
     * part number before the extension; for example loadfile.dat from part 2 becomes
     * loadfile_2.dat. A failure on one entry raises a warning and moves on to the next, and the
     * part folder is deleted at the end only if every entry was moved.
     */
    private void consolidateExportPart(Path mainExportPath, Path partExportPath, int exportPart) {
        try {
            // A failure here is only logged. If the folder is still missing, each move below then
            // fails and raises its own warning.
            Files.createDirectories(mainExportPath);
        } catch (IOException e) {
            LOGGER.warn("Cannot create main export path folder", e);
        }

        try {
            Stream<Path> filesList = Files.list(partExportPath);
            boolean allMoved = true;
            // Collected into a list first, so that entries move from a fixed snapshot of the
            // listing.
            for (Path path : filesList.collect(Collectors.toList())) {
                if (Files.isDirectory(path)) {
                    Path destinationPath = Paths.get(mainExportPath.toString(), path.getFileName().toString());
                    try {
                        // Directories are merged into a folder of the same name, so the Items
                        // folders of every part end up together.
                        FileUtils.moveMergeDirectories(path, destinationPath);
                    } catch (IOException e) {
                        allMoved = false;
                        addWarning(iu.getFormattedString(
                                "ExportItemsOperation.Warning.CannotConsolidatePartialExport",
                                exportPart, ExceptionUtils.getExceptionPrintableMessage(e)));
                        LOGGER.error("Cannot consolidate partial export " + exportPart + " folder " + path.toString(), e);
                    }
                } else {
                    File exportFile = path.toFile();
                    String extension = FilenameUtils.getExtension(exportFile.getName());
                    String filename = exportFile.getName();
                    // Inserts the part number before the last extension: for part 2,
                    // archive.tar.gz becomes archive.tar_2.gz. A name without an extension gets it
                    // appended, so README becomes README_2.
                    String filenameWithPart = extension.isEmpty() ? filename + "_" + exportPart
                            : filename.substring(0, filename.length() - extension.length() - 1) + "_" + exportPart + "." + extension;
                    Path destinationPath = Paths.get(mainExportPath.toString(), filenameWithPart);

                    try {
                        // Called with no copy options, so a file already at the destination makes
                        // the move fail with an IOException. That raises a warning and keeps the
                        // part folder.
                        Files.move(path, destinationPath);
                    } catch (IOException e) {
                        allMoved = false;
                        addWarning(iu.getFormattedString(
                                "ExportItemsOperation.Warning.CannotConsolidatePartialExport",
                                exportPart, ExceptionUtils.getExceptionPrintableMessage(e)));
                        LOGGER.error("Cannot consolidate partial export " + exportPart + " file " + exportFile.toString(), e);
                    }
                }
            }
            // Closes the directory stream that Files.list opened.
            filesList.close();
            try {
                // The part folder is deleted only when no move failed, so no output is lost when
                // consolidation is partial.
                if (allMoved) {
                    LOGGER.info("Deleting partial export folder " + partExportPath.toString());
                    org.apache.commons.io.FileUtils.deleteDirectory(partExportPath.toFile());
                }
            } catch (InterruptedIOException e) {
                LOGGER.warn("Cannot delete directory " + partExportPath.toString(), e);
            }
        } catch (IOException e) {
            addWarning(iu.getFormattedString(
                    "ExportItemsOperation.Warning.CannotConsolidatePartialExport",
                    exportPart, ExceptionUtils.getExceptionPrintableMessage(e)));
            LOGGER.error("Cannot consolidate partial export " + exportPart, e);
        }
    }

    /**
     * Takes no action on resume or pause requests. updateState only watches and reports the job's
     * own pausing.
     */
    @Override
    public void resumeTriggered() {
    }

    @Override
    public void pauseTriggered() {
    }

    /**
     * Sends stop to the job once a second from a separate thread, for as long as the state stays
     * STOPPING. The loop ends when something else changes the state, or when a licence error sets
     * ERROR. Until the job exists, it only waits.
     */
    @Override
    protected void stopTriggered() {
        LOGGER.info("Stop triggered");
        Thread thread = new Thread(() -> {
            while (executionState == ExecutionState.STOPPING) {
                try {
                    if (exportProcessingJob != null) {
                        LOGGER.info("Sending stop command while job is in state " + exportProcessingJob.getCurrentStage());
                        exportProcessingJob.stop();
                    }
                } catch (LicenceException e) {
                    exception = e;
                    executionState = ExecutionState.ERROR;
                } catch (Exception e) {
                    LOGGER.warn("Cannot stop job");
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ignored) {}
            }
        });
        thread.setName("Selmevik - Operation " + getName() + " Stop request");
        thread.start();
    }

    /**
     * Synchronized so that polls do not overlap. The paused checks warn once when halting starts
     * and once when it ends, passing false and then true with the same message. LicenceException
     * and IllegalStateException propagate, while other failures are only logged.
     */
    @Override
    public synchronized void updateState() {
        try {
            if (exportProcessingJob != null) {
                if (!isPaused && exportProcessingJob.hasPaused()) {
                    isPaused = true;
                    addTransientWarning(this.getName() + " " + "temporarily halted due to insufficient free disk space.", false);
                }
                if (isPaused && !exportProcessingJob.hasPaused()) {
                    isPaused = false;
                    addTransientWarning(this.getName() + " " + "temporarily halted due to insufficient free disk space.", true);
                }

                // A finished job while stopping moves the operation to its stopped state.
                if (exportProcessingJob.hasFinished() && executionState == ExecutionState.STOPPING) {
                    trackStopped();
                }
            }
        } catch (LicenceException | IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error getting job status.", e);
        }
    }

    /**
     * Gives each stage an equal share and adds the fraction of items done within the current
     * stage. For example, with 10 stages, stage index 5 and 500 of 1,000 items, the result is (0.5
     * + 5) / 10 = 0.55. It is then scaled into the part's window: with a start of 0.4 and a size
     * of 0.4 that gives 0.62. partSizePercentage starts at 1, so an unsplit run is not changed.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;
        if (exportProcessingJob != null) {
            try {
                int stageCount = stageNameToId.size();
                int currentStage = 0;

                long itemsExported = 0;
                long itemsCount = exportProcessingJob.getTotalItemCount();

                String exportStage = exportProcessingJob.getCurrentStage().toLowerCase();
                // A stage name that is not in the map counts as index 0.
                if (stageNameToId.containsKey(exportStage)) {
                    currentStage = stageNameToId.get(exportStage);
                }

                itemsExported =  exportProcessingJob.getCurrentStageExportedItemsCount();

                double stageExportPercentageComplete = 0;
                // A job that reports no items counts 0 for the stage fraction, which avoids
                // dividing by zero.
                if (itemsCount > 0)
                    stageExportPercentageComplete  = (double)itemsExported / (double)itemsCount;

                percentageComplete = (stageExportPercentageComplete + currentStage) / stageCount;
            } catch (Exception e) {
                // When reading progress fails, the value stays at 0 before part scaling, and the
                // failure is logged only at debug level.
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Cannot get progress.", e);
            }
        }
        if (partSizePercentage > 0) {
            percentageComplete = percentageComplete * partSizePercentage + partStartPercentage;
        }
        return percentageComplete;
    }

    /**
     * Combines a percentage with two decimals, an optional part label, the current stage and the
     * processed count, joined with " / ". A NaN percentage leaves out the number. Before any job
     * exists, the stage text is the initializing message.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = -1;

        percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if (exportProcessingJob != null) {
            try {
                String exportStage = "";
                // A job that has finished shows no stage text, unless the operation has been
                // stopped.
                if (exportProcessingJob.hasFinished() && this.executionState != ExecutionState.STOPPED) {
                    exportStage = "";
                } else {
                    if (exportPart > 0)
                        exportStage = iu.getFormattedString("ExportItemsOperation.Progress.ExportPart", exportPart);
                    try {
                        exportStage += FormattingUtils.stageToString(exportProcessingJob.getCurrentStage().toLowerCase());
                    } catch (Exception e) {
                        // A stage that cannot be read or formatted falls back to the discovering
                        // message.
                        exportStage += iu.getString("ExportItemsOperation.Progress.Discovering");
                    }
                    exportStage += iu.getNumeralString("ExportItemsOperation.Progress.ItemsProcessed", exportProcessingJob.getCurrentStageExportedItemsCount());
                }

                if (result.length() > 0 && exportStage.length() > 0)
                    result += " / ";
                result = result + exportStage;
            } catch (Exception e) {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Cannot get job stage.", e);
            }
        } else {
            String exportStage = iu.getString("ExportItemsOperation.Progress.Initializing");
            if (result.length() > 0)
                result += " / ";
            result = result + exportStage;
        }

        return result;
    }

    @Override
    public String getName() {
        return iu.getString("ExportItemsOperation.Property.Name");
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void normalize() {
        // No normalization required
    }

    /**
     * Checks only for run activities that the selected metadata profile is available. An
     * unattended run also accepts the metadata profiles the workflow execution supplies.
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
            try {
                Set<String> metadataProfileNames =
                        NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities);
                if (activity == PrerequisitesActivity.RUN_UNATTENDED) {
                    metadataProfileNames.addAll(executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.METADATA));
                }

                if (!metadataProfileNames.contains(metadataProfile)) {
                    prerequisites.add(iu.getFormattedString("ExportItemsOperation.Prerequisites.MissingMetadataProfile", metadataProfile));
                }
            } catch (Exception e) {
                LOGGER.error("Cannot check prerequisites.", e);
                // Any failure during the check is itself reported as a prerequisite, using the
                // exception's message.
                prerequisites.add(e.getMessage());
            }
        }
        return prerequisites;
    }

    @Override
    public com.selmevik.workflowfornuix.utilization.Operation getOperationUtilization(String sessionId) {
        com.selmevik.workflowfornuix.utilization.Operation utilization = super.getOperationUtilization(sessionId);
        // Reports usage under the native export operation type.
        utilization.setOperationType(OperationType.NATIVE_EXPORT);
        return utilization;
    }

    /**
     * Returns null before the first job starts, and afterwards the GUID of the most recent part's
     * job, hyphens included.
     */
    @Override
    public String getProcessingJobGuid() {
        if (this.exportProcessingJob != null)
            return this.exportProcessingJob.getJobGuid();
        else
            return null;
    }
}
