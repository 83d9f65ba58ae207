package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.exceptions.WorkflowExecutionAbortRequested;
import com.selmevik.workflowfornuix.execution.options.addevidence.DeduplicationMethod;
import com.selmevik.workflowfornuix.execution.options.addevidence.SourceScope;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.UserCancelledException;
import com.selmevik.workflowfornuix.nuix.Version;
import com.selmevik.workflowfornuix.nuix.worker.Deduplicator;
import com.selmevik.workflowfornuix.ui.operations.addevidence.AddEvidenceExecutionDialog;
import com.selmevik.workflowfornuix.utilization.OperationType;
import com.selmevik.workflowfornuix.worker.Configuration;
import com.selmevik.workflowfornuix.worker.DeduplicatorStub;
import com.selmevik.workflowfornuix.worker.options.DateFilterIntervalType;
import com.selmevik.workflowfornuix.worker.options.MimeTypeFilterType;
import com.selmevik.workflowfornuix.worker.utils.JobInfo;
import com.selmevik.workflowfornuix.worker.utils.Md5Hash;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import nuix.BatchLoadDetails;
import nuix.EvidenceContainer;
import nuix.Item;
import nuix.ItemProcessedCallback;
import nuix.LicenceException;
import nuix.ProcessedItem;
import nuix.SimpleCase;

import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Public fields carry the operation's options, and transient fields hold the state of the current
 * run, which is shared between the start thread, the stop thread, updateState and the status text
 * methods.
 */
public class AddEvidenceOperation extends ProcessorMimeTypeVolumesUtilizationOperation
        implements ItemProcessedCallback, DataSetOperation, RemoteWorkerBasedOperation
{
    /** Log4j logger*/
    private static final transient Logger LOGGER = LogManager.getLogger(AddEvidenceOperation.class);

    /**
     * Upper bound on container creation attempts for each container. After every failed attempt,
     * getNextEvidenceName(true) picks the next numbered name, so at most 100 candidate names are
     * tried before the run fails with the cannot-save error.
     */
    private static final int MAX_RETRIES = 100;

    // Hidden properties

    @ExcludeFromPrintableOptions
    public boolean predefined = false;

    // Feature options

    // Tab data
    public String evidenceName = "";
    /**
     * Holds the path of the file or folder to ingest, the path of the listing TSV for
     * EVIDENCE_LISTING, or the data set ID looked up in dataSetsMetadata for DATASET. Parameters
     * in it are expanded at start.
     */
    public String source = "";

    /**
     * Rows of {name, value}. Both cells are cast to String and trimmed at start, so each row needs
     * at least two String cells; values are expanded once before the dialog and again after it.
     */
    @ExcludeFromPrintableOptions
    public List<Object[]> customMetadata;
    public String evidenceNamePrefix;

    // Tab dedup
    public boolean deduplicationAtIngestion = false;

    /**
     * When set, duplicates are reported as skipped entirely instead of having their metadata
     * loaded. The flag is only copied into the worker configuration handed to the deduplicator.
     */
    @ExcludeFromPrintableOptions
    public boolean deduplicationActionSkipEntirely = false;
    /**
     * Each getDisplay method shows its deduplication sub-option only while deduplication at
     * ingestion is on; getDisplayDigestListName also requires deduplicateAgainstDigestList.
     */
    public boolean getDisplayDeduplicationActionSkipEntirely() { return deduplicationAtIngestion; }

    /**
     * When set, the hash dictionary is read from the case store before processing and written back
     * after the job finishes, so items are deduplicated across successive batch loads of the same
     * case. Writing back is skipped when a digest list is used.
     */
    @ExcludeFromPrintableOptions
    public boolean deduplicationScopeTrackMultiBatchLoads = true;
    public boolean getDisplayDeduplicationScopeTrackMultiBatchLoads() { return deduplicationAtIngestion; }

    /**
     * Each enabled key flag adds one method to the logged deduplication key and is copied to the
     * worker configuration. When none are enabled, the log shows NONE.
     */
    @ExcludeFromPrintableOptions
    public boolean deduplicationMethodTopLevelMD5 = true;
    public boolean getDisplayDeduplicationMethodTopLevelMD5() { return deduplicationAtIngestion; }
    @ExcludeFromPrintableOptions
    public boolean deduplicationMethodEmailMessageId = false;
    public boolean getDisplayDeduplicationMethodEmailMessageId() { return deduplicationAtIngestion; }
    @ExcludeFromPrintableOptions
    public boolean deduplicationMethodEmailMapiSearchKey = false;
    public boolean getDisplayDeduplicationMethodEmailMapiSearchKey() { return deduplicationAtIngestion; }

    /**
     * Switches deduplication to a digest list file read at start instead of the in-case
     * dictionary, and turns off writing the dictionary back after the job.
     */
    @ExcludeFromPrintableOptions
    public boolean deduplicateAgainstDigestList = false;
    public boolean getDisplayDeduplicateAgainstDigestList() { return deduplicationAtIngestion; }

    public String digestListName = "";
    /**
     * The name becomes the file "<name>.hash" under a Digest Lists folder: below PROGRAMDATA\Nuix
     * on Windows, and below ~/.nuix on other systems.
     */
    public boolean getDisplayDigestListName() { return deduplicationAtIngestion && deduplicateAgainstDigestList; }

    /**
     * PATH_ITEM makes one container holding the source itself, and PATH_CONTENTS one container
     * holding each direct child. PATH_CONTENTS_AS_SEPARATE_EVIDENCE makes one container per child,
     * EVIDENCE_LISTING one per TSV row, and DATASET one container for the files of a data set.
     */
    public SourceScope sourceScope;
    /**
     * Charset name set on every created container. normalize maps older constant-style names such
     * as UTF_8 to charset names.
     */
    public String sourceEncoding;
    /**
     * Separate charset for zip entries. It is applied only when it is non-null, differs from
     * sourceEncoding and the Nuix version is at least 8.6.0.
     */
    public String zipEncoding;

    ///////////////////////////////////////////////////////////////
    // Constructors

    public AddEvidenceOperation()
    {
        // The list must exist before the two preset rows are added below. Each row is a two-cell
        // array, and normalize later drops rows with a blank cell.
        this.mimeTypeFilters = new ArrayList<>();

        this.sourceScope = SourceScope.PATH_ITEM;

        // Both encodings start at the JVM default charset, so by default they are equal and
        // containers get a single encoding.
        this.sourceEncoding = Charset.defaultCharset().name();

        this.zipEncoding = Charset.defaultCharset().name();

        this.mimeTypeFilters.add(new String[]{"application/vnd.ms-outlook-folder", "Mailbox - Alex Example"});
        this.mimeTypeFilters.add(new String[]{"application/vnd.ms-outlook-folder", "Mailbox - Sam Example"});

        // Default "before" date: last day of current year
        this.dateFilterBefore = new Date();
        // Calendar months are zero-based, so 11 is December. The month is set before the day,
        // which means day 31 always lands in a month that has 31 days.
        this.dateFilterBefore = DateUtils.setMonths(this.dateFilterBefore, 11);
        this.dateFilterBefore = DateUtils.setDays(this.dateFilterBefore, 31);
        this.dateFilterBefore = DateUtils.setHours(this.dateFilterBefore, 23);
        this.dateFilterBefore = DateUtils.setMinutes(this.dateFilterBefore, 59);
        this.dateFilterBefore = DateUtils.setSeconds(this.dateFilterBefore, 0);
        this.dateFilterBefore = DateUtils.setMilliseconds(this.dateFilterBefore, 0);

        // Default "after" date: first day of current year
        this.dateFilterAfter = new Date();
        // Month 0 is January and day 1 exists in every month. Together with the before date, the
        // default filter interval covers the whole current year.
        this.dateFilterAfter = DateUtils.setMonths(this.dateFilterAfter, 0);
        this.dateFilterAfter = DateUtils.setDays(this.dateFilterAfter, 1);
        this.dateFilterAfter = DateUtils.setHours(this.dateFilterAfter, 0);
        this.dateFilterAfter = DateUtils.setHours(this.dateFilterAfter, 0);
        this.dateFilterAfter = DateUtils.setMinutes(this.dateFilterAfter, 0);
        this.dateFilterAfter = DateUtils.setSeconds(this.dateFilterAfter, 0);
        this.dateFilterAfter = DateUtils.setMilliseconds(this.dateFilterAfter, 0);

        // A predefined run keeps this stored zone, a non-predefined run reads the global option
        // again at start, and normalize writes a predefined zone back to the option.
        this.timeZoneId = Options.getInstance().getTimeZoneId();

        this.customMetadata = new ArrayList<>();
    }

    ///////////////////////////////////////////////////////////////
    // Constants

    private final transient long NO_PROGRESS_WARNING_MINUTES = 5L;
    /**
     * updateState turns these minute counts into milliseconds: 5 × 60 × 1000 = 300 000 for the
     * transient warning and 60 × 60 × 1000 = 3 600 000 for the abort.
     */
    private final transient long NO_PROGRESS_ERROR_MINUTES = 60L;

    ///////////////////////////////////////////////////////////////
    // Transient properties

    public transient String effectiveEvidenceName = "";

    /**
     * The container currently being built. It is reassigned for each container in the
     * multi-container scopes, so after the loop it refers to the last one.
     */
    private transient EvidenceContainer evidenceContainer;
    /**
     * Registry on the fixed local port that holds the deduplicator binding. It is unbound again
     * once a deduplicated job finishes.
     */
    private transient Registry registry;
    /**
     * Deduplicator exported over RMI for the processing workers. It stays null when deduplication
     * is off and is set back to null when configuring it raises a RemoteException, so later code
     * checks it for null.
     */
    private Deduplicator deduplicator;
    /**
     * Item count of the batch load whose ID equals the job GUID. It is logged only when it is
     * above zero.
     */
    private transient long loadedItems;
    /**
     * Random ID passed to jobStarted and later to jobEnded, on the success, stop and failure paths
     * alike, so the deduplicator does not keep reporting a job in progress.
     */
    private transient UUID jobUuid;

    /**
     * These flags switch the status text. Serializing shows a saving message, and loading shows
     * loadedHashesCount while that count is positive, or a generic loading message otherwise.
     */
    private transient boolean deduplicationSerializing = false;
    private transient boolean loadingHashes = false;
    private transient long loadedHashesCount = 0L;

    /**
     * Atomic, so callback increments and status-thread reads need no lock.
     */
    private transient AtomicInteger seenItems;

    /**
     * Each no-progress condition is reported only once. The warning flag is cleared once items
     * flow, but the error flag stays set.
     */
    private transient boolean noProgressWarningRaised = false;
    private transient boolean noProgressErrorRaised = false;

    /**
     * isPaused records the last seen hasPaused value of the job, so each pause and each resume
     * changes the disk-space warning exactly once. resumedFromPauseAt restarts the no-progress
     * clock after a resume.
     */
    private transient boolean isPaused;
    private transient DateTime resumedFromPauseAt;

    /**
     * Metadata of the data set chosen by source in the DATASET scope. It is used at start for
     * files and name, and again at finish for upload hashes.
     */
    private transient DataSetMetadata dataSetMetadata = null;
    private transient Map<String,DataSetMetadata> dataSetsMetadata;

    /**
     * Set only when the job finishes normally. It stays null until then.
     */
    private transient String utilizationScopeQuery;


    ///////////////////////////////////////////////////////////////
    // Overridden methods

    @Override
    public void resumeTriggered()
    {
        // Only logged on failure, so pause and resume requests never throw to the caller.
        try
        {
            this.loadProcessingJob.resume();
        }
        catch (Exception e)
        {
            LOGGER.error("resumeTriggered() triggered", e);
        }
    }

    @Override
    public void pauseTriggered()
    {
        try
        {
            this.loadProcessingJob.pause();
        }
        catch (Exception e)
        {
            LOGGER.error("resumeTriggered() triggered", e);
        }
    }
    
    @Override
    protected void stopTriggered()
    {
        LOGGER.info("Stop triggered");

        // Stopping runs on its own thread so the caller returns at once. The loop resends stop
        // about once a second for as long as executionState stays STOPPING. A null job is skipped,
        // but the loop keeps waiting.
        Thread thread = new Thread(() -> {
            while (AddEvidenceOperation.this.executionState == ExecutionState.STOPPING) {
                try {
                    if (AddEvidenceOperation.this.loadProcessingJob != null) {
                        LOGGER.info("Sending stop command");
                        AddEvidenceOperation.this.loadProcessingJob.stop();
                    }
                }
                catch (LicenceException e) {
                    // A licence failure ends the loop by switching the state to ERROR. Any other
                    // failure is logged and retried on the next pass.
                    AddEvidenceOperation.this.exception = e;
                    AddEvidenceOperation.this.executionState = ExecutionState.ERROR;
                }
                catch (Exception e) {
                    LOGGER.warn("Cannot stop job", e);
                }

                // An interrupt only shortens this wait; the loop condition alone decides when
                // sending stops.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        });
        // Named like the start thread so both show the operation name in thread dumps.
        thread.setName("Selmevik - Operation " + this.getName());
        thread.start();
    }

    private void getNextEvidenceName() throws ParameterException {
        // Default to safe behavior of non-forced increments during first call
        getNextEvidenceName(false);
    }

    /**
     * Sets effectiveEvidenceName from evidenceName, or from the localized default when
     * evidenceName is blank. If that name exists in the case, or forceIncrement is set, it appends
     * an increasing counter until the case has no container with that name. Example: with "Mail 3"
     * taken, the trailing 3 seeds the counter and "Mail 4" is tried next; with "Mail" taken, the
     * counter starts at 1 and "Mail 2" is tried.
     */
    private void getNextEvidenceName(boolean forceIncrement) throws ParameterException {
        boolean increment = forceIncrement;

        // If specified an evidence name, use it. Else use the default evidence name.
        if (this.evidenceName.trim().length() == 0) {
            effectiveEvidenceName = iu.getString("AddEvidenceOperation.DefaultEvidenceName");
        }
        else {
            effectiveEvidenceName = evidenceName.trim();
        }

        String evidenceNamePrefix = effectiveEvidenceName;
        // Uniqueness is checked against the open case first. A free name is therefore kept exactly
        // as typed unless forceIncrement is set.
        boolean evidenceNameUnique = ! NuixUtils.caseContainsEvidenceContainer(executionContext.nuixCase, effectiveEvidenceName);
        int evidenceNameCounter = 1;

        // If the evidence name ends with a space followed by a number, we strip it off and use it as
        // the starting counter value and start incrementing from there
        String[] splits = effectiveEvidenceName.split(" ");
        // The last space-separated token becomes the counter only when it parses as an integer.
        // For "Box A", parseInt fails, the exception is swallowed, the whole name stays the prefix
        // and the counter stays at 1.
        if (splits.length > 1) {
            String lastSplit = splits[splits.length - 1];
            try {
                // Drops the last token and the space before it. For "Mail 3" (length 6) that is 6
                // − 1 − 1 = 4 characters, giving "Mail".
                String tempEvidenceNamePrefix = effectiveEvidenceName.substring(0, effectiveEvidenceName.length() - lastSplit.length() - 1);
                evidenceNameCounter = Integer.parseInt(lastSplit);
                evidenceNamePrefix = tempEvidenceNamePrefix;
            }
            catch (Exception e) {
            }
        }

        // forceIncrement makes the loop run at least once even when the current name is free,
        // which is how a name the processor rejected gets skipped. increment is cleared on that
        // first pass, so later passes depend only on uniqueness.
        while (!evidenceNameUnique || increment) {
            if (increment) {
                LOGGER.warn("Evidence container name '" + effectiveEvidenceName + "' is unavailable");
                increment = false;
            } else {
                LOGGER.warn("Evidence container name '" + effectiveEvidenceName + "' is not unique");
            }

            // The counter is raised before the name is rebuilt, so a retry of "Mail 3" starts at
            // "Mail 4" and never tries the same name again.
            evidenceNameCounter++;

            effectiveEvidenceName = evidenceNamePrefix + " " + evidenceNameCounter;

            evidenceNameUnique = ! NuixUtils.caseContainsEvidenceContainer(executionContext.nuixCase, effectiveEvidenceName);
        }

    }

    /**
     * Expands profile parameters and resets run state on the calling thread, then does all case
     * work on a named background thread. Failures inside that thread end it with exception set and
     * executionState ERROR, either directly or through the outer catch. A stop request ends it
     * through trackStopped instead.
     */
    @Override
    public void startTriggered() throws Exception
    {
        // Evaluate parameters from profiles.
        evidenceName = executionContext.evalParameters(evidenceName, this);
        timeZoneId = executionContext.evalParameters(timeZoneId, this);
        source = executionContext.evalParameters(source, this);
        digestListName = executionContext.evalParameters(digestListName, this);

        // A new counter for each run, so item counts from an earlier run do not carry over.
        seenItems = new AtomicInteger(0);

        this.setWorkerSettings();

        // RUNNING is set before the thread starts. updateState therefore sees a running operation
        // early, but its job checks wait until loadProcessingJob is non-null.
        this.executionState = ExecutionState.RUNNING;

        // Inside the anonymous Runnable, this means the Runnable, so parameter evaluation, the
        // dialog and the callback registration use this alias for the operation.
        final AddEvidenceOperation currentOperation = this;

        this.startTriggerThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    executionContext.closeAllTabs();

                    // Initialize the processing profile builder
                    initializeProcessingProfileBuilder();

                    // In these scopes the real names are built per container inside the loops, or,
                    // for DATASET, from the data set name further down. Only the single-container
                    // scopes resolve a unique name here.
                    try {
                        // Preliminary Evidence Container Name initialization, before force-creating
                        // a new Evidence Container during the processing loop below
                        // Do NOT force increment here as it will be done in case of an error
                        // during Evidence Container creation during the loop
                        if (sourceScope == SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE ||
                                sourceScope == SourceScope.EVIDENCE_LISTING ||
                                sourceScope == SourceScope.DATASET) {
                            // If we go through individual sub-folders as unique source evidences at ingestion,
                            // start off with the originally requested evidence name and Evidence Name Preview
                            // does not make much sense
                            effectiveEvidenceName = evidenceName;
                        }
                        else {
                            // Query the case for Evidence Container name uniques
                            getNextEvidenceName();
                        }

                        LOGGER.info("Preliminary evidence name: " + effectiveEvidenceName);
                    }
                    catch (ParameterException e) {
                        LOGGER.error("Cannot get valid evidence name", e);
                        executionState = ExecutionState.ERROR;
                        exception = e;
                        return;
                    }

                    // Evaluate all custom metadata values' expressions from profiles first before presenting
                    // in the parameters dialog so that we don't see the literal parameter names in the dialog
                    // values. They'll get re-evaluated later based on changes in the parameters dialog
                    for (Object[] p : customMetadata) {
                        // The expanded value is written back into the row so that the dialog shows
                        // text instead of parameter names. The cast requires the cell to be a
                        // String.
                        String metadataValue = ((String) p[1]).trim();
                        metadataValue = executionContext.evalParameters(metadataValue, currentOperation, true);
                        p[1] = metadataValue;
                    }


                    // A non-predefined run takes the time zone from the global options and lets
                    // the user edit settings in a modal dialog, which blocks this thread until it
                    // is closed. A predefined run applies its stored time zone and date filter
                    // settings directly.
                    if (!predefined) {
                        timeZoneId = Options.getInstance().getTimeZoneId();

                        AddEvidenceExecutionDialog dialog = new AddEvidenceExecutionDialog(currentOperation, executionUiFrame);
                        dialog.pack();
                        dialog.setModal(true);
                        dialog.setVisible(true);

                        // Cancelling the dialog ends the run as an error carrying a user-cancelled
                        // exception, before a processor is created.
                        if (dialog.canceled) {
                            executionState = ExecutionState.ERROR;
                            exception = new UserCancelledException(iu.getString("AddEvidenceOperation.Log.IngestionCanceledByUser"));
                            return;
                        }
                    }
                    else {
                        setTimeZoneSettings();
                        setDateTimeFilterSettings();
                    }

                    // Builds the custom metadata map for containers. A row is dropped only when
                    // its trimmed name and evaluated value are both empty, and a later row with
                    // the same name replaces an earlier one.
                    Map<String, String> customMetadataMap = new HashMap<>();

                    for (Object[] p : customMetadata) {
                        String metadataName = ((String) p[0]).trim();
                        String metadataValue = ((String) p[1]).trim();

                        metadataValue = executionContext.evalParameters(metadataValue, currentOperation, true);

                        if (metadataName.length() + metadataValue.length() > 0) {
                            customMetadataMap.put(metadataName, metadataValue);
                        }
                    }


                    // The processor is created from the simple-case view of the open case. Every
                    // container below is created on it, and it later runs the job through
                    // processAsync.
                    try {
                        SimpleCase simpleCase = NuixUtils.getSimpleCase(executionContext.nuixCase);
                        processor = simpleCase.createProcessor();
                    }
                    catch (Exception e) {
                        LOGGER.error("Cannot create processor", e);
                        executionState = ExecutionState.ERROR;
                        exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotAccessProcessor"));
                        return;
                    }

                    // Log user requested operation settings and evaluated processing settings
                    if (sourceScope != SourceScope.DATASET) {
                        // Skipped for DATASET, because source then holds a data set ID rather than
                        // a path.
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SourcePath", source));
                    }
                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.Scope", sourceScope.toString()));

                    // The single-container scopes log the requested name, the separate scope logs
                    // it as a prefix, and DATASET logs the data set name. EVIDENCE_LISTING logs
                    // names per row later.
                    if (sourceScope == SourceScope.PATH_CONTENTS || sourceScope == SourceScope.PATH_ITEM) {
                        // Log the requested evidence name. This only applies for case of the entire source
                        // being a single evidence, or the entire top level contents being a single evidence
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EvidenceName", evidenceName));
                    }
                    else if (sourceScope == SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE) {
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EvidencePrefix", evidenceName));
                    }
                    else if (sourceScope == SourceScope.DATASET) {
                        // A missing metadata map and an unknown data set ID both end the run with
                        // the same not-found error.
                        if (dataSetsMetadata != null) {
                            dataSetMetadata = dataSetsMetadata.get(source);
                        }

                        if (dataSetMetadata == null) {
                            executionState = ExecutionState.ERROR;
                            exception = new IllegalArgumentException(iu.getFormattedString("AddEvidenceOperation.Exception.DataSetNotFound", source));
                            return;
                        }

                        // The data set name replaces evidenceName so that getNextEvidenceName can
                        // number it. If "Set" already exists, the container becomes "Set 2".
                        evidenceName = dataSetMetadata.getName();
                        // Get a valid Evidence Container name from the dataset name
                        getNextEvidenceName();

                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EvidenceName", dataSetMetadata.getName()));
                    }

                    // In EVIDENCE_LISTING, time zone and encodings can come from each row, so the
                    // global values are logged per row instead.
                    if (sourceScope != SourceScope.EVIDENCE_LISTING) {
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TimeZone", FormattingUtils.timeZoneIdToDisplayName(timeZoneId)));
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SourceEncoding", sourceEncoding));
                        if (zipEncoding != null) {
                            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ZipEncoding", zipEncoding));
                        }
                    }

                    // Keeps the last container creation failure from any retry loop, so it can be
                    // logged once retries run out.
                    Exception lastException = null;

                    // Checked for every scope except DATASET, so for EVIDENCE_LISTING the listing
                    // file itself must exist.
                    if (sourceScope != SourceScope.DATASET && ! new File(source).exists()) {
                        executionState = ExecutionState.ERROR;
                        exception = new IllegalArgumentException(iu.getFormattedString("AddEvidenceOperation.Exception.PathDoesNotExist", source));
                        return;
                    }

                    // A folder scope given a plain file falls back to PATH_ITEM. The notice is
                    // stored in exception while executionState stays RUNNING, and the run
                    // continues.
                    if ((sourceScope == SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE || sourceScope == SourceScope.PATH_CONTENTS) &&
                            ! new File(source).isDirectory())
                    {
                        exception = new IllegalArgumentException(iu.getFormattedString("AddEvidenceOperation.Warning.PathIsFile", sourceScope, SourceScope.PATH_ITEM));
                        sourceScope = SourceScope.PATH_ITEM;
                    }

                    if (sourceScope == SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE)
                    {
                        // Iterate over sub-folders of a folder and put them as separate evidences

                        File sourceFolder = new File(source);

                        // Remember original evidence name, used as a prefix to the name of each separate evidence added from each subfolder
                        String requestedEvidenceName = evidenceName;

                        // Each direct child of the source, file or folder, becomes its own
                        // container, in the order listFiles returns them, which File does not
                        // guarantee to be sorted.
                        for (File subFolder : sourceFolder.listFiles()) {
                            // Restore originally requested evidence name as the prefix
                            evidenceName = requestedEvidenceName;

                            LOGGER.info("Handling source file: " + subFolder.getAbsolutePath());

                            // The prefix is joined to the child name without a separator. Prefix
                            // "Site-" and folder "Box1" give "Site-Box1", and an empty prefix
                            // gives "Box1".
                            effectiveEvidenceName = subFolder.getName();
                            if (evidenceName != null && evidenceName.length() > 0) {
                                effectiveEvidenceName = evidenceName + effectiveEvidenceName;
                            }

                            boolean evidenceContainerCreated = false;
                            // On a failed attempt, evidenceName is set to the rejected name and
                            // getNextEvidenceName(true) produces the next number, so "Site-Box1"
                            // is followed by "Site-Box1 2", then "Site-Box1 3", for at most
                            // MAX_RETRIES attempts.
                            for (int i = 0; i < MAX_RETRIES; ++i) {
                                try {
                                    evidenceContainer = processor.newEvidenceContainer(effectiveEvidenceName);
                                    // If zipEncoding is specified and different, force unzip encoding separately,
                                    // otherwise just set a single encoding covering both files
                                    if (zipEncoding != null && !zipEncoding.equals(sourceEncoding)) {
                                        // A separate zip encoding can only be set from Nuix 8.6 onwards
                                        if (executionContext.nuixVersion.compareTo(new Version("8.6.0")) < 0) {
                                            // Before 8.6.0 only one encoding can be set. The
                                            // source encoding then covers zip entries too, and a
                                            // warning records that the zip encoding was not
                                            // applied.
                                            evidenceContainer.setEncoding(sourceEncoding);
                                            addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CannotSetZipEncoding", zipEncoding, "8.6"));
                                        }
                                        else {
                                            evidenceContainer.setEncoding(sourceEncoding, zipEncoding);
                                        }
                                    }
                                    else {
                                        evidenceContainer.setEncoding(sourceEncoding);
                                    }

                                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SubFolderEvidenceName", subFolder.getName(), effectiveEvidenceName));
                                    evidenceContainerCreated = true;
                                }
                                catch (Exception e) {
                                    LOGGER.warn("Cannot use evidence container name " + effectiveEvidenceName, e);
                                    // This call can throw a ParameterException which we will leave uncaught
                                    evidenceName = effectiveEvidenceName;
                                    getNextEvidenceName(true);
                                    lastException = e;
                                }

                                if (evidenceContainerCreated) {
                                    break;
                                }
                            }

                            // When all attempts fail, the run ends. Containers saved for earlier
                            // children stay in the case.
                            if (! evidenceContainerCreated) {
                                LOGGER.error("Cannot save evidence", lastException);
                                executionState = ExecutionState.ERROR;
                                exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotSaveEvidence"));
                                return;
                            }


                            // A folder child's own children are added one by one, so they sit at
                            // the container's root; a file child is added as itself.
                            try {
                                if (subFolder.isDirectory()) {
                                    // Add each child of the sub-folder
                                    for (File f : subFolder.listFiles()) {
                                        evidenceContainer.addFile(f);
                                    }
                                }
                                else {
                                    // Add the file
                                    evidenceContainer.addFile(subFolder);
                                }

                                // Every container of this scope gets the same time zone and the
                                // same custom metadata map.
                                evidenceContainer.setTimeZone(timeZoneId);
                                evidenceContainer.setCustomMetadata(customMetadataMap);
                            }
                            catch (FileNotFoundException e) {
                                LOGGER.error("Evidence file does not exist", e);
                                executionState = ExecutionState.ERROR;
                                exception = new Exception(iu.getString("AddEvidenceOperation.Exception.EvidenceDoesNotExist"));
                                return;
                            }

                            // Each container is saved before the next child is handled. A save
                            // failure stops the whole run, while earlier containers stay saved.
                            try {
                                evidenceContainer.save();
                            } catch (IOException e) {
                                LOGGER.error("Cannot save evidence", e);
                                executionState = ExecutionState.ERROR;
                                exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotSaveEvidence"));
                                return;
                            }
                        }
                    }
                    else if (sourceScope == SourceScope.EVIDENCE_LISTING) {
                        // Load the evidence listing TSV file

                        List<Object[]> lines = FileUtils.loadVariableColumnTsv(new File(source));

                        // The first row must be the header; column positions are taken from it and
                        // it is removed before the data rows are read.
                        String[] header = (String[])lines.get(0);

                        // A position stays -1 while its column is absent. Name and Path are
                        // required, and the other known columns are optional.
                        int namePos = -1;
                        int pathPos = -1;
                        int custodianPos = -1;
                        int timezonePos = -1;
                        int encodingPos = -1;
                        int zipEncodingPos = -1;

                        Map<String,Integer> customPropertiesPos = new HashMap<>();

                        // Known columns are matched case-insensitively, so "PATH" and "Path" both
                        // work. Every other header becomes a custom metadata column keyed by its
                        // exact text. Example: headers Name, Path, Custodian, Project give
                        // positions 0, 1 and 2, plus a custom "Project" column at 3.
                        for (int i = 0; i < header.length; ++i) {
                            if (header[i].toLowerCase().equals("name")) {
                                if (namePos != -1) {
                                    throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "Name"));
                                }
                                namePos = i;
                                LOGGER.info("Detected Name at column " + (i + 1));
                            }
                            else if (header[i].toLowerCase().equals("path")) {
                                if (pathPos != -1) {
                                    throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "Path"));
                                }

                                pathPos = i;
                                LOGGER.info("Detected Path at column " + (i + 1));
                            }
                            else if (header[i].toLowerCase().equals("custodian")) {
                                if (custodianPos != -1) {
                                    throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "Custodian"));
                                }

                                custodianPos = i;
                                LOGGER.info("Detected Custodian at column " + (i + 1));
                            }
                            else if (header[i].toLowerCase().equals("timezone")) {
                                if (timezonePos != -1) {
                                    throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "Timezone"));
                                }

                                timezonePos = i;
                                LOGGER.info("Detected Timezone at column " + (i + 1));
                            }
                            else if (header[i].toLowerCase().equals("encoding")) {
                                if (encodingPos != -1) {
                                    throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "Encoding"));
                                }

                                encodingPos = i;
                                LOGGER.info("Detected Encoding at column " + (i + 1));
                            }
                            else if (header[i].toLowerCase().equals("zipencoding")) {
                                if (zipEncodingPos != -1) {
                                    throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", "ZipEncoding"));
                                }

                                zipEncodingPos = i;
                                LOGGER.info("Detected Encoding at column " + (i + 1));
                            }
                            else {
                                // Assume any field which is not a known field is custom metadata

                                if (customPropertiesPos.containsKey(header[i])) {
                                    // Custom headers are compared with their case kept, so
                                    // "Project" and "project" count as two separate columns,
                                    // whereas a known column listed twice in any case is rejected.
                                    throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnFoundMultipleTimes", header[i]));
                                }

                                customPropertiesPos.put(header[i], i);
                                LOGGER.info("Detected evidence metadata " + header[i] + " at column " + (i + 1));
                            }
                        }

                        if (namePos == -1) {
                            throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnNotFound", "Name"));
                        }

                        if (pathPos == -1) {
                            throw new IOException(iu.getFormattedString("AddEvidenceOperation.Exception.ColumnNotFound","Path"));
                        }

                        // Removing the header leaves only data rows for the loop below.
                        lines.remove(0);

                        for (Object[] line : lines) {
                            // Rows with no cells, or with a null first cell, are skipped, for
                            // example blank lines in the file.
                            if (line == null || line.length == 0 || line[0] == null) {
                                continue;
                            }

                            String path = (String)line[pathPos];

                            // The Name cell is used as given. It is renumbered with the usual
                            // retry scheme only if the processor rejects it.
                            effectiveEvidenceName = (String)(line[namePos]);

                            boolean evidenceContainerCreated = false;
                            for (int i = 0; i < MAX_RETRIES; ++i) {
                                try {
                                    evidenceContainer = processor.newEvidenceContainer(effectiveEvidenceName);
                                    addExecutionLog(iu.getString("AddEvidenceOperation.Log.EvidenceListingSeparator"));
                                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EffectiveEvidenceName", effectiveEvidenceName));
                                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.Path", path));
                                    evidenceContainerCreated = true;
                                }
                                catch (Exception e) {
                                    LOGGER.warn("Cannot use evidence container name " + effectiveEvidenceName, e);
                                    // This call can throw a ParameterException which we will leave uncaught
                                    evidenceName = effectiveEvidenceName;
                                    getNextEvidenceName(true);
                                    lastException = e;
                                }

                                if (evidenceContainerCreated) {
                                    break;
                                }
                            }

                            if (! evidenceContainerCreated) {
                                LOGGER.error("Cannot save evidence", lastException);
                                executionState = ExecutionState.ERROR;
                                exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotSaveEvidence"));
                                return;
                            }


                            // The Path cell is added as a single file or folder. A Custodian
                            // column, when present, sets each container's initial custodian from
                            // the row.
                            evidenceContainer.addFile(new File(path));
                            if (custodianPos >= 0) {
                                evidenceContainer.setInitialCustodian((String)(line[custodianPos]));
                                addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.Custodian", (String)(line[custodianPos])));
                            }

                            // This local variable shadows the field, so listing rows never use the
                            // global zip encoding; only a ZipEncoding column supplies one.
                            String zipEncoding = null;
                            // Check if we have any ZipEncoding column and use as an override to Encoding
                            if (zipEncodingPos >= 0) {
                                // Remember ZipEncoding for later
                                zipEncoding = (String)(line[zipEncodingPos]);
                            }

                            // The Encoding cell is applied right away, so an invalid charset name
                            // fails this row with the bad value in the message. The final encoding
                            // is set again below together with any zip encoding.
                            String encoding = null;
                            if (encodingPos >= 0) {
                                try {
                                    encoding = (String) (line[encodingPos]);
                                    evidenceContainer.setEncoding(encoding);
                                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SourceEncoding", line[encodingPos]));
                                }
                                catch (Exception e) {
                                    throw new Exception(iu.getFormattedString("AddEvidenceOperation.Log.InvalidEncoding", (String) (line[encodingPos])));
                                }
                            }
                            else {
                                evidenceContainer.setEncoding(sourceEncoding);
                                addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EncodingDefault", Charset.forName(sourceEncoding).displayName(iu.getLocale())));
                            }

                            // An empty or missing encoding falls back to sourceEncoding. A blank
                            // Encoding cell therefore uses the global charset.
                            if (encoding == null || encoding.length() == 0) {
                                encoding = sourceEncoding;
                                addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EncodingDefault", Charset.forName(sourceEncoding).displayName(iu.getLocale())));
                            }
                            else {
                                addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.SourceEncoding", encoding));
                            }

                            // Zip entries get their own charset only when one is given and differs
                            // from the row encoding, and only on Nuix 8.6.0 or later.
                            if (zipEncoding == null || zipEncoding.equals(encoding)) {
                                evidenceContainer.setEncoding(encoding);
                            }
                            else {
                                if (executionContext.nuixVersion.compareTo(new Version("8.6.0")) < 0) {
                                    evidenceContainer.setEncoding(encoding);
                                    addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CannotSetZipEncoding", zipEncoding, "8.6"));
                                }
                                else {
                                    evidenceContainer.setEncoding(encoding, zipEncoding);
                                }
                            }

                            // A Timezone column overrides the global zone for its row. A rejected
                            // value ends the run with an error that names the value.
                            if (timezonePos >= 0) {
                                try {
                                    evidenceContainer.setTimeZone((String) (line[timezonePos]));
                                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TimeZone", FormattingUtils.timeZoneIdToDisplayName((String) (line[timezonePos]))));
                                }
                                catch (Exception e) {
                                    throw new Exception(iu.getFormattedString("AddEvidenceOperation.Log.InvalidTimezone", (String) (line[timezonePos])));
                                }
                            }
                            else {
                                evidenceContainer.setTimeZone(timeZoneId);
                                addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TimeZoneDefault", FormattingUtils.timeZoneIdToDisplayName(timeZoneId)));
                            }


                            // Grab custom properties set by user through wizard as default custom properties
                            Map<String,String> customProperties = new HashMap<>();
                            // Wizard metadata is copied first, and row columns then override it by
                            // name. A wizard value Project=A with a Project cell of B gives B for
                            // that row only, because the map is rebuilt for each row.
                            customProperties.putAll(customMetadataMap);

                            // Augment our default custom properties with custom properties set directly in
                            // each row and potentially overwriting custom properties set by user via wizard
                            for (String customPropertyName: customPropertiesPos.keySet()) {
                                String customPropertyValue = (String)(line[customPropertiesPos.get(customPropertyName)]);
                                customProperties.put(customPropertyName, customPropertyValue);
                            }


                            // Log our evidence metadata properties
                            for (String customPropertyName: customProperties.keySet()) {
                                // Names that exist as columns are logged as row values, and the
                                // rest as wizard defaults.
                                if (customPropertiesPos.containsKey(customPropertyName)) {
                                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.Metadata", customPropertyName, customProperties.get(customPropertyName)));
                                }
                                else {
                                    addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.MetadataDefault", customPropertyName, customProperties.get(customPropertyName)));
                                }
                            }

                            // Each row's container is saved before the next row is read, so an
                            // error in a later row leaves earlier containers saved.
                            evidenceContainer.setCustomMetadata(customProperties);
                            evidenceContainer.save();
                        }

                        addExecutionLog(iu.getString("AddEvidenceOperation.Log.EvidenceListingSeparator"));
                    }
                    else {
                        // Single-container path for PATH_ITEM, PATH_CONTENTS and DATASET. It
                        // starts from the name resolved earlier and retries with numbered names in
                        // the same way as the other scopes.
                        boolean evidenceContainerCreated = false;
                        for (int i = 0; i < MAX_RETRIES; ++i) {
                            try {
                                evidenceContainer = processor.newEvidenceContainer(effectiveEvidenceName);
                                // If zipEncoding is specified and different, force unzip encoding separately,
                                // otherwise just set a single encoding covering both files
                                if (zipEncoding != null && !zipEncoding.equals(sourceEncoding)) {
                                    // A separate zip encoding can only be set from Nuix 8.6 onwards
                                    if (executionContext.nuixVersion.compareTo(new Version("8.6.0")) < 0) {
                                        evidenceContainer.setEncoding(sourceEncoding);
                                        addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.CannotSetZipEncoding", zipEncoding, "8.6"));
                                    }
                                    else {
                                        evidenceContainer.setEncoding(sourceEncoding, zipEncoding);
                                    }
                                }
                                else {
                                    evidenceContainer.setEncoding(sourceEncoding);
                                }

                                addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.EffectiveEvidenceName", effectiveEvidenceName));
                                evidenceContainerCreated = true;
                            }
                            catch (Exception e) {
                                LOGGER.warn("Cannot use evidence container name " + effectiveEvidenceName, e);
                                // This call can throw a ParameterException which we will leave uncaught
                                evidenceName = effectiveEvidenceName;
                                getNextEvidenceName(true);
                                lastException = e;
                            }

                            if (evidenceContainerCreated) {
                                break;
                            }
                        }


                        if (! evidenceContainerCreated) {
                            LOGGER.error("Cannot save evidence", lastException);
                            executionState = ExecutionState.ERROR;
                            exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotSaveEvidence"));
                            return;
                        }

                        try {
                            // PATH_ITEM adds the source path itself, so the container root holds
                            // that file or folder; PATH_CONTENTS adds each direct child, so the
                            // children sit at the root.
                            if (sourceScope == SourceScope.PATH_ITEM) {
                                evidenceContainer.addFile(source);
                            }
                            else if (sourceScope == SourceScope.PATH_CONTENTS) {
                                File sourceFolder = new File(source);

                                for (File subFolder : sourceFolder.listFiles()) {
                                    LOGGER.info("Handling source file: " + subFolder.getAbsolutePath());
                                    evidenceContainer.addFile(subFolder);
                                }
                            }
                            else if (sourceScope == SourceScope.DATASET) {
                                // Add each data set file to the evidence container
                                for (String filename: dataSetMetadata.getFilesMetadata().keySet()) {
                                    LOGGER.info("Handling dataSet file: " + filename);
                                    // File names are joined to the base path with "/", so base
                                    // "/data/set1" and "a.pst" give "/data/set1/a.pst".
                                    evidenceContainer.addFile(dataSetMetadata.getBasePath() + "/" + filename);
                                }

                                // Add Data Set ID and Name to custom metadata
                                customMetadataMap.put("Data Set ID", source);
                                // These two entries are put after the wizard metadata and
                                // overwrite any wizard entries with the same names.
                                customMetadataMap.put("Data Set Name", dataSetMetadata.getName());
                            }

                            evidenceContainer.setTimeZone(timeZoneId);
                            evidenceContainer.setCustomMetadata(customMetadataMap);
                        }
                        catch (FileNotFoundException e) {
                            LOGGER.error("Evidence file does not exist", e);
                            executionState = ExecutionState.ERROR;
                            exception = new Exception(iu.getString("AddEvidenceOperation.Exception.EvidenceDoesNotExist"));
                            return;
                        }

                        try {
                            evidenceContainer.save();
                        } catch (IOException e) {
                            LOGGER.error("Cannot save evidence", e);
                            executionState = ExecutionState.ERROR;
                            exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotSaveEvidence"));
                            return;
                        }
                    }

                    // The configuration profile, processing profile and parallel settings are
                    // applied in this order. The parallel settings receive the override map filled
                    // below.
                    try
                    {
                        // Set configuration profile settings
                        setConfigurationProfileSettings();

                        Map<String, Object> overWritingParallelProcessingSettings = new HashMap<>();

                        // With a remote job broker set, the broker address overrides the worker
                        // broker setting. When deduplication at ingestion is on, the broker is
                        // skipped and a log line records this.
                        if (executionContext.jobBrokerIp != null) {
                            if (deduplicationAtIngestion) {
                                addExecutionLog(iu.getString("General.Log.SkippingJobRemoteBrokerLoadTimeDeduplication"));
                            }
                            else {
                                // Process job via the remote broker
                                addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));

                                overWritingParallelProcessingSettings.put("workerBrokerAddress", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
                            }
                        }

                        // Set processing profile settings
                        setProcessingProfileSettings();

                        setWorkerParallelSettings(overWritingParallelProcessingSettings);

                        Runtime currentRuntime;

                        if (deduplicationAtIngestion)
                        {
                            // Deduplication cannot run with workflow broker workers. With any of
                            // them present, the exception ends the run through the outer catch.
                            if (executionContext.workflowBrokerWorkersCount > 0)
                                throw new UnsupportedOperationException(iu.getString("AddEvidenceOperation.Exception.CannotUseDeduplicationWithRemote"));

                            LOGGER.info("Detecting if registry is running");

                            registry = null;

                            String status = "Load deduplication: ";

                            // The log records the deduplication mode (digest list, multi-batch or
                            // single batch) and the action taken on duplicates, before any
                            // registry work starts.
                            if (deduplicateAgainstDigestList)
                                addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LoadDeduplicationDigestList", digestListName));
                            else if (deduplicationScopeTrackMultiBatchLoads)
                                addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LoadDeduplicationBatchMode", iu.getString("AddEvidenceOperation.Log.LoadDeduplicationMultiBatch")));
                            else
                                addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LoadDeduplicationBatchMode", iu.getString("AddEvidenceOperation.Log.LoadDeduplicationSingleBatch")));

                            if (deduplicationActionSkipEntirely)
                                addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LoadDeduplicationAction", iu.getString("AddEvidenceOperation.Log.LoadDeduplicationSkipProcessing")));
                            else
                                addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LoadDeduplicationAction", iu.getString("AddEvidenceOperation.Log.LoadDeduplicationLoadMetadata")));

                            // Each enabled key is added in a fixed order: MD5, message ID, then
                            // MAPI search key.
                            List<String> method = new ArrayList<>();

                            if (deduplicationMethodTopLevelMD5)
                                method.add(DeduplicationMethod.TOP_LEVEL_MD5.toString());
                            if (deduplicationMethodEmailMessageId)
                                method.add(DeduplicationMethod.MESSAGE_ID.toString());
                            if (deduplicationMethodEmailMapiSearchKey)
                                method.add(DeduplicationMethod.MAPI_SEARCH_KEY.toString());

                            if (method.isEmpty()) {
                                method.add(DeduplicationMethod.NONE.toString());
                            }

                            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LoadDeduplicationKey", String.join(iu.getString("General.MultiValueSeparator"), method)));

                            // Stays null unless a deduplicator already bound on the registry
                            // reports a job in progress.
                            JobInfo jobInfo = null;

                            try
                            {
                                // First tries a registry already running on the fixed port and the
                                // deduplicator bound there. If that deduplicator reports a job in
                                // progress, the exception thrown here is caught just below and
                                // only logged, but jobInfo stays set and the run is aborted
                                // further down. Otherwise the old binding is removed so a new one
                                // can be bound.
                                registry = LocateRegistry.getRegistry(55151);
                                LOGGER.info("Getting RFN-Duplicator");

                                DeduplicatorStub deduplicatorStub = (DeduplicatorStub)registry.lookup("RFN-Deduplicator");

                                jobInfo = deduplicatorStub.getJobInProgress();

                                if (jobInfo != null) {
                                    throw new Exception(iu.getFormattedString("AddEvidenceOperation.Exception.MultipleLoadDeduplication", jobInfo.startDateTime));
                                }

                                registry.unbind("RFN-Deduplicator");
                            }
                            catch (Exception e)
                            {
                                LOGGER.info("Could not get registry: " + e.getMessage());
                            }

                            try
                            {
                                LOGGER.info("Creating registry");
                                // A creation failure is only logged, and registry keeps whatever
                                // getRegistry returned above.
                                registry = LocateRegistry.createRegistry(55151);
                            }
                            catch (Exception ex)
                            {
                                LOGGER.info("Could not create registry", ex);
                            }

                            try {
                                LOGGER.info("Creating RFN-Deduplicator");
                                // A new deduplicator is exported on an anonymous port (0) and
                                // bound under the fixed name. A failure is only logged, and the
                                // run continues with the local instance.
                                deduplicator = new Deduplicator();
                                DeduplicatorStub deduplicatorStub = (DeduplicatorStub) UnicastRemoteObject.exportObject(deduplicator, 0);
                                registry.bind("RFN-Deduplicator", deduplicatorStub);
                            }
                            catch (Exception ex) {
                                LOGGER.info("Could not create RFN-Deduplicator", ex);
                            }

                            // Since this shares one single instance of the deduplicator, we may just encounter a
                            // DeDuplicator which is attempted to be re-used for an on-going previous run of another
                            // different job. Implementing checks above to detect just this use case.

                            deduplicator.clear();
                            // The new deduplicator is cleared first. The run then aborts if
                            // another job was found in progress, so two loads never share one
                            // deduplicator.
                            if (jobInfo != null) {
                                throw new Exception(iu.getFormattedString("AddEvidenceOperation.Exception.MultipleLoadDeduplication", jobInfo.startDateTime));
                            }

                            // jobStarted is called only after the in-progress check, so jobEnded
                            // on the failure paths always refers to a job of this run.
                            jobUuid = UUID.randomUUID();
                            deduplicator.jobStarted(jobUuid.toString());


                            try {
                                // The worker configuration copies the deduplication flags;
                                // deduplicationMethodMD5 takes the top-level MD5 option.
                                Configuration workerConfiguration = new Configuration();
                                workerConfiguration.deduplicationAtIngestion = deduplicationAtIngestion;
                                workerConfiguration.deduplicationActionSkipEntirely = deduplicationActionSkipEntirely;
                                workerConfiguration.deduplicationMethodEmailMapiSearchKey = deduplicationMethodEmailMapiSearchKey;
                                workerConfiguration.deduplicationMethodEmailMessageId = deduplicationMethodEmailMessageId;
                                workerConfiguration.deduplicationMethodMD5 = deduplicationMethodTopLevelMD5;
                                deduplicator.setConfiguration(workerConfiguration);

                                Map<String,Object> processorProcessingSettings = processor.getProcessingSettings();

                                // An existing worker item callback is replaced, with a warning.
                                // The same value goes into the builder settings so that both
                                // setting maps name the same callback class.
                                if (processorProcessingSettings.get("workerItemCallback") != null && processorProcessingSettings.get("workerItemCallback").toString().length() > 0)
                                {
                                    addWarning(iu.getString("AddEvidenceOperation.Warning.IgnoringPreviousWss"));
                                }

                                processorProcessingSettings.put("workerItemCallback", "java:com.selmevik.workflowfornuix.worker.Worker");
                                builderProcessingSettings.put("workerItemCallback", "java:com.selmevik.workflowfornuix.worker.Worker");

                                if (deduplicateAgainstDigestList) {
                                    try {
                                        // loadingHashes switches the status text to hash loading,
                                        // and the memory checks surround the list being held in
                                        // memory.
                                        loadingHashes = true;

                                        executionContext.workflowExecution.checkMemoryUsage("Loading digest-list");

                                        THashSet<Md5Hash> digestList = new THashSet<>();

                                        deduplicator.setDigestListName(digestListName);

                                        Path digestListPath;
                                        // On Windows the list is read from PROGRAMDATA\Nuix\Digest
                                        // Lists, and elsewhere from ~/.nuix/Digest Lists in the
                                        // user's home.
                                        if (System.getProperty("os.name").contains("Windows"))
                                            digestListPath = Paths.get(System.getenv("PROGRAMDATA"), "Nuix", "Digest Lists", digestListName + ".hash");
                                        else
                                            digestListPath = Paths.get(System.getProperty("user.home"), ".nuix", "Digest Lists", digestListName + ".hash");

                                        try (BufferedInputStream inputStream = new BufferedInputStream(Files.newInputStream(digestListPath))) {
                                            // Skip the 13-byte header
                                            if (inputStream.read(new byte[13], 0, 13) == -1) {
                                                throw new EOFException(iu.getString("AddEvidenceOperation.Exception.InvalidFileFormat"));
                                            }

                                            // Each entry after the header is one 16-byte MD5. The
                                            // buffer is reused for every read, so each hash is
                                            // built from its own copy.
                                            byte[] md5ByteArray = new byte[16];

                                            // The count is raised before the stop check so the
                                            // status shows progress while reading. A stop request
                                            // ends reading early, and the partial list is still
                                            // handed to the deduplicator.
                                            while (inputStream.read(md5ByteArray) > 0) {
                                                ++loadedHashesCount;
                                                if (stopRequested)
                                                    break;

                                                Md5Hash md5Hash = new Md5Hash(Arrays.copyOf(md5ByteArray, md5ByteArray.length));
                                                digestList.add(md5Hash);
                                            }
                                        }

                                        deduplicator.setDigestList(digestList);

                                        addExecutionLog(iu.getNumeralFormattedString("AddEvidenceOperation.Log.ReadHashes", digestList.size(), digestListName));

                                        executionContext.workflowExecution.checkMemoryUsage("Loaded digest-list");

                                        // Reset only on success; a failure leaves through the
                                        // IOException below and ends the run.
                                        loadingHashes = false;
                                    }
                                    catch (Exception e) {
                                        LOGGER.error("Cannot load hashes", e);
                                        // Wraps any loading failure with the original as its
                                        // cause; it ends the run through the outer catch.
                                        throw new IOException(iu.getString("AddEvidenceOperation.Exception.CannotLoadHashes"), e);
                                    }
                                }
                                else {
                                    // Default to empty for this deduplicator run
                                    deduplicator.setHashesToGuids(new THashMap<>());
                                }

                                // The count is reset so that the status shows the generic loading
                                // message while the dictionary is read.
                                if (deduplicationScopeTrackMultiBatchLoads) {
                                    loadedHashesCount = 0;

                                    executionContext.workflowExecution.checkMemoryUsage("Initializing deduplication dictionary");
                                    loadingHashes = true;

                                    // The dictionary lives in a fixed store inside the case folder
                                    // and is created on first use. The same path is written by
                                    // updateState after the job.
                                    File hashFolderPath = new File(executionContext.nuixCase.getLocation().getAbsolutePath() + "/Stores/LoadDeduplicationDatabase");

                                    if (! hashFolderPath.exists()) {
                                        hashFolderPath.mkdirs();
                                    }

                                    // The first batch load of a case has no dictionary yet, so a
                                    // missing file raises a warning only for later loads.
                                    boolean firstBatchload = executionContext.nuixCase.getBatchLoads().size() == 0;

                                    // We know we're only processing one batch-load at a time so a fixed location case store can be used
                                    try {
                                        String filename = hashFolderPath.getAbsolutePath() + "/hashesToGuids.bin";
                                        File file = new File(filename);
                                        if (!file.exists()) {
                                            LOGGER.warn("Previous items deduplication dictionary " + file.getAbsolutePath() + " does not exist, skipping deduplication against previous items");
                                            if (!firstBatchload) {
                                                addWarning(iu.getString("AddEvidenceOperation.Warning.DictionaryNotFound"));
                                            }
                                        }
                                        else {
                                            try (FileInputStream fis = new FileInputStream(filename);
                                                 ObjectInputStream ois = new ObjectInputStream(fis)) {

                                                // Read with readExternal, matching the writeExternal
                                                // call that updateState uses when saving the file.
                                                THashMap<Md5Hash,Object> hashesToGuids = new THashMap<>();
                                                hashesToGuids.readExternal(ois);

                                                deduplicator.setHashesToGuids(hashesToGuids);
                                            }
                                        }
                                    }
                                    catch (Exception e) {
                                        // A read failure becomes a warning and the run continues
                                        // with the map set earlier.
                                        LOGGER.error("Cannot deserialize hashesToGuids", e);
                                        addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.DictionaryReadError", e.getLocalizedMessage()));
                                    }

                                    executionContext.workflowExecution.checkMemoryUsage("Initialized deduplication dictionary");
                                    loadingHashes = false;
                                }
                            }
                            catch (RemoteException e) {
                                LOGGER.info("Could not set RFN-Deduplicator configuration", e);

                                // After a RemoteException the deduplicator is dropped, so
                                // updateState and the status text skip deduplication handling.
                                deduplicator = null;
                            }
                        }
                        
                        // The processing profile is applied after the callback entries have been
                        // placed in both setting maps.
                        applyProcessingProfile();

                        // Log memory before launching processing task
                        currentRuntime = Runtime.getRuntime();
                        long memoryUsed = currentRuntime.totalMemory() - currentRuntime.freeMemory();
                        LOGGER.info("Memory used before start: " + FormattingUtils.sizeToDisplaySize(memoryUsed));

                        // Registers this operation as the item callback, so itemProcessed counts
                        // items seen.
                        processor.whenItemProcessed(currentOperation);

                        // A stop requested during setup ends the run here, before any job exists.
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }

                        setDecryptionSettings();

                        // Set straight into the processor settings after decryption setup, just
                        // before the job starts.
                        processor.getProcessingSettings().put("calculateAuditedSize", true);
                        loadProcessingJob = processor.processAsync();
                        // Dashes are removed only for this log line; comparisons elsewhere use the
                        // GUID as returned.
                        String processingJobGuid = loadProcessingJob.getJobGuid().replace("-", "");

                        LOGGER.info("Processing Job Guid: " + processingJobGuid);

                        // Remote workers are added once the job exists, both at start and while
                        // processing runs.
                        addRemoteWorkersOnInit();
                        addRemoteWorkersDuringProcessing();
                    }
                    catch (Exception e) {
                        // A setup or start failure stops any started job and ends the deduplicator
                        // job, so a later run does not see a job in progress.
                        LOGGER.error("Cannot start processing", e);
                        executionState = ExecutionState.ERROR;
                        exception = new Exception(iu.getString("AddEvidenceOperation.Exception.CannotStartProcessing"), e);
                        try {
                            if (loadProcessingJob != null) {
                                LOGGER.info("Attempting to stop job");
                                loadProcessingJob.stop();
                            }
                        }
                        catch (Exception ex) {
                            LOGGER.warn("Cannot stop job", ex);
                        }

                        if (deduplicator != null && jobUuid != null) {
                            try {
                                deduplicator.jobEnded(jobUuid.toString());
                            } catch (RemoteException ex) {
                                LOGGER.error(ex);
                            }
                        }
                        return;
                    }

                    try
                    {
                        LOGGER.info("Waiting for job to complete");
                        // Blocks this thread until the job ends. Completion handling is done by
                        // updateState, which may interrupt this thread and wait for it.
                        loadProcessingJob.waitUntilFinished();
                    }
                    catch (Exception e)
                    {
                        // If waiting fails, an unfinished job is aborted. During STOPPING this
                        // counts as a stop; otherwise the failure goes to the outer catch.
                        if (loadProcessingJob != null && ! loadProcessingJob.hasFinished()) {
                            loadProcessingJob.abort();
                        }

                        if (executionState == ExecutionState.STOPPING) {
                            trackStopped();
                            return;
                        }

                        throw e;
                    }

                }
                catch (Exception e) {
                    // Catches everything not handled above, records it as the run's error and ends
                    // the deduplicator job if one was started.
                    LOGGER.error("Operation unchecked exception", e);

                    exception = e;
                    executionState = ExecutionState.ERROR;

                    if (deduplicator != null && jobUuid != null) {
                        try {
                            deduplicator.jobEnded(jobUuid.toString());
                        } catch (RemoteException ex) {
                            LOGGER.error(ex);
                        }
                    }
                    return;
                }
            }
        });
        startTriggerThread.setName("Selmevik - Operation " + this.getName());
        startTriggerThread.start();
    }
    
    /**
     * Builds the status string. Hash loading and dictionary saving take priority; otherwise job
     * progress is shown, and an empty string is returned while no job exists.
     */
    @Override
    public String getPrintablePercentageComplete()
    {
        // Shows a count once hashes have been read, and a generic loading message before that.
        if (loadingHashes) {
            if (loadedHashesCount > 0) {
                return iu.getNumeralString("AddEvidenceOperation.Progress.LoadedHashes", loadedHashesCount);
            }
            else {
                return iu.getString("AddEvidenceOperation.Progress.LoadingHashes");
            }
        }
        else if (deduplicationSerializing) {
            return iu.getString("AddEvidenceOperation.Progress.SavingHashes");
        }
        else if (loadProcessingJob != null) {
            // Collects the percentage when positive, the item count, the hash count when a
            // deduplicator exists, and the bytes when positive. The message key is chosen by the
            // number of parts, so three parts use "General.Status.Components3".
            List<Object> statusComponents = new ArrayList<>();

            double percentageComplete = getNormalizedPercentageComplete();

            if (percentageComplete > 0) {
                statusComponents.add(FormattingUtils.getLocalizedPercentage(percentageComplete));
            }

            try {
                // Uses the larger of the callback count and the job's own count. A failure only
                // leaves the count out.
                statusComponents.add(iu.getNumeralString("General.Count.Items", Math.max(seenItems.get(), loadProcessingJob.getItemsProcessed())));
            }
            catch (Exception e) {
            }


            if (deduplicator != null) {
                try {
                    statusComponents.add(iu.getNumeralString("General.Count.Hashes", deduplicator.getSeenHashesSize()));
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            try {
                if (loadProcessingJob.getBytesProcessed() > 0) {
                    statusComponents.add(FormattingUtils.sizeToDisplaySize(loadProcessingJob.getBytesProcessed()));
                }
            }
            catch (Exception e) {
            }

            return iu.getFormattedString("General.Status.Components" + statusComponents.size(), statusComponents.toArray());
        }

        return "";
    }

    /**
     * Divides processed bytes by the job's total bytes. 750 of 1000 gives 0.75, but 1000 of 1000
     * gives 0.99 until the job reports finished, and then 1.0.
     */
    @Override
    protected double getPercentageComplete() {
        double calculatedPercentageComplete;

        // Both byte counts must be positive. Otherwise -1.0 signals
        // that progress is unknown.
        if (loadProcessingJob != null && loadProcessingJob.getBytesProcessed() > 0 && loadProcessingJob.getJobSizeTotalBytes() > 0) {
            calculatedPercentageComplete = (double) loadProcessingJob.getBytesProcessed() / loadProcessingJob.getJobSizeTotalBytes();

            double maxValidPercentageComplete = 0.99;
            if (loadProcessingJob.hasFinished()) {
                maxValidPercentageComplete = 1.0;
            }

            calculatedPercentageComplete = Math.min(calculatedPercentageComplete, maxValidPercentageComplete);

            return calculatedPercentageComplete;
        }

        return -1.0;
    }
      
    @Override
    public String getName()
    {
        return iu.getString("AddEvidenceOperation.Property.Name");
    }

    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * Maps legacy encoding names, drops blank MIME filter rows while the editor panel exists, and
     * stores a predefined time zone as the global default.
     */
    @Override
    public void normalize()
    {
        // Map legacy encoding names to charset names
        Map<String,String> sourceEncodingMapping = new HashMap<>();

        // Only these four legacy names are mapped. Any other value, including one that is already
        // a charset name, is kept.
        sourceEncodingMapping.put("ADOBE_STANDARD_ENCODING", "Adobe-Standard-Encoding");
        sourceEncodingMapping.put("WINDOWS_1252", "windows-1252");
        sourceEncodingMapping.put("CP_850", "IBM850");
        sourceEncodingMapping.put("UTF_8", "UTF-8");

        String normalizedEncoding = sourceEncodingMapping.get(this.sourceEncoding);
        if (normalizedEncoding != null) {
            this.sourceEncoding = normalizedEncoding;
        }

        // MIME filters are cleaned only while an editor panel exists, with panel updates suspended
        // around the change.
        if (editorPanel != null) {
            this.editorPanel.suspendUpdate();

            if (this.mimeTypeFilterType == MimeTypeFilterType.NONE) {
                this.mimeTypeFilters = new ArrayList<>();
            } else {
                List<Object[]> updatedMimeTypeFilters = new ArrayList<>();
                for (Object[] mimeTypeFilter : this.mimeTypeFilters) {
                    // A row is dropped when either cell is blank after trimming, so {"text/plain",
                    // ""} is removed.
                    if (mimeTypeFilter[0].toString().trim().length() == 0 || mimeTypeFilter[1].toString().trim().length() == 0) continue;
                    updatedMimeTypeFilters.add(mimeTypeFilter);
                }

                this.mimeTypeFilters = updatedMimeTypeFilters;
            }

            this.editorPanel.updateUi();
            this.editorPanel.resumeUpdate();
        }

        // Store the predefined time zone as the default time zone
        if (predefined) {
            Options.getInstance().setTimeZoneId(timeZoneId);
        }
    }

    /**
     * Lists the unmet requirements as localized messages, and an empty list means the operation
     * can run.
     */
    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity)
    {
        List<String> prerequisites = new ArrayList<>();

        // A predefined operation needs a source. It also needs an evidence name, except for scopes
        // that take names from subfolders, listing rows or data sets.
        if (predefined) {
            // Ensure a source path and, where required, an evidence name are set

            if (this.source.trim().length() == 0) {
                prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.SourcePathRequired"));
            }

            if (this.evidenceName.trim().length() == 0 &&
                    this.sourceScope != SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE &&
                    this.sourceScope != SourceScope.EVIDENCE_LISTING &&
                    this.sourceScope != SourceScope.DATASET) {
                prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.EvidenceNameRequired"));
            }
        }

        // Predefined deduplicated loads cannot be combined with a MIME type filter or a date
        // filter.
        if (predefined && this.deduplicationAtIngestion) {
            if (this.mimeTypeFilterType != MimeTypeFilterType.NONE) {
                prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.DeduplicationMimeTypeFilter"));
            }

            if (this.dateFilterIntervalType != DateFilterIntervalType.NONE) {
                prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.DeduplicationDateFilter"));
            }
        }

        // Unattended runs require predefined settings, because the dialog is shown only when the
        // operation is not predefined.
        if (activity == PrerequisitesActivity.RUN_UNATTENDED || activity == PrerequisitesActivity.SUBMIT_UNATTENDED) {
            if (! predefined) {
                prerequisites.add(iu.getString("AddEvidenceOperation.Prerequisites.PredefinedRequired"));
            }
        }

        return prerequisites;
    }

    
    /**
     * Synchronized so that checks do not overlap. It raises no-progress warnings and errors,
     * tracks disk-space pauses, and once the job has finished runs completion handling exactly
     * once while in RUNNING or PAUSING, or records the stop while STOPPING.
     */
    @Override
    public synchronized void updateState()
    {
        // Before handling below, do a one-time catch-all for no progress situations
        if (startDateTime != null &&
                loadProcessingJob != null &&
                loadProcessingJob.getItemsProcessed() == 0 &&
                ! isPaused) {

            long elapsedMillis;
            // Elapsed time counts from the last resume when there was one, so a long pause does
            // not trigger an immediate abort.
            if (resumedFromPauseAt != null) {
                elapsedMillis = DateTime.now(DateTimeZone.UTC).getMillis() - resumedFromPauseAt.getMillis();
            }
            else {
                elapsedMillis = DateTime.now(DateTimeZone.UTC).getMillis() - startDateTime.getMillis();
            }

            // After 300 000 ms without a processed item, a transient warning is raised once.
            if (! noProgressWarningRaised && elapsedMillis > NO_PROGRESS_WARNING_MINUTES * 60 * 1000) {
                noProgressWarningRaised = true;

                addTransientWarning(iu.getFormattedString("AddEvidenceOperation.Warning.NoProgress", iu.getNumeralString("AddEvidenceOperation.Error.NoProgressFirstMinutes", NO_PROGRESS_WARNING_MINUTES)), false);
            }

            // After 3 600 000 ms without a processed item, the run is marked as an abort-requested
            // error and the job is aborted.
            if (! noProgressErrorRaised && elapsedMillis > NO_PROGRESS_ERROR_MINUTES * 60 * 1000) {
                noProgressErrorRaised = true;

                exception = new WorkflowExecutionAbortRequested(iu.getFormattedString("AddEvidenceOperation.Error.NoProgress", iu.getNumeralString("AddEvidenceOperation.Error.NoProgressFirstMinutes", NO_PROGRESS_ERROR_MINUTES)));
                executionState = ExecutionState.ERROR;

                loadProcessingJob.abort();
            }
        }

        // Once items flow after a warning, the same warning text is passed again with true and the
        // flag is cleared, so a later stall can warn again.
        if (noProgressWarningRaised &&
                loadProcessingJob != null &&
                loadProcessingJob.getItemsProcessed() > 0) {
            // Was stuck but not anymore

            noProgressWarningRaised = false;
            addTransientWarning(iu.getFormattedString("AddEvidenceOperation.Warning.NoProgress",  iu.getNumeralString("AddEvidenceOperation.Error.NoProgressFirstMinutes", NO_PROGRESS_WARNING_MINUTES)), true);
        }


        if (loadProcessingJob != null) {
            try {
	            // A pause reported by the job is shown as a disk-space halt. When it ends, that
	            // warning is passed again with true and the no-progress clock restarts.
	            if (! isPaused && loadProcessingJob.hasPaused()) {
	            	isPaused = true;

	            	addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", false);
	            }
	            if (isPaused && ! loadProcessingJob.hasPaused()) {
	            	// Ensure that if we "resume", that we don't look for the unresponsiveness condition and start abort immediately
	            	resumedFromPauseAt = DateTime.now(DateTimeZone.UTC);

	            	isPaused = false;

	            	addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", true);
	            }

                // Completion handling runs only in RUNNING or PAUSING. trackFinished changes the
                // state, so later calls skip this block.
                if (executionState == ExecutionState.RUNNING || executionState == ExecutionState.PAUSING) {
                    if (loadProcessingJob.hasFinished()) {
                        // Ends the deduplicator job, saves the dictionary when multi-batch
                        // tracking is on without a digest list, then clears the deduplicator and
                        // unbinds it.
                        if (deduplicationAtIngestion && deduplicator != null) {
                            try {
                                LOGGER.info("Hashes seen: " + deduplicator.getSeenHashesSize());
                                deduplicator.jobEnded(jobUuid.toString());

                                if (! deduplicateAgainstDigestList && deduplicationScopeTrackMultiBatchLoads) {
                                    deduplicationSerializing = true;

                                    File hashFolderPath = new File(executionContext.nuixCase.getLocation().getAbsolutePath() + "/Stores/LoadDeduplicationDatabase");
                                    if (! hashFolderPath.exists()) {
                                        hashFolderPath.mkdirs();
                                    }

                                    String filename = hashFolderPath.getAbsolutePath() + "/hashesToGuids.bin";
                                    LOGGER.info("Serializing deduplicator to " + filename);
                                    // Each finished load overwrites the dictionary file with the
                                    // whole map, which includes the hashes read at start.
                                    try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(filename))) {
                                        deduplicator.getHashesToGuids().writeExternal(oos);
                                    }
                                    LOGGER.info("Done serializing deduplicator");

                                    deduplicationSerializing = false;
                                }

                                deduplicator.clear();

                                try {
                                    // A missing binding is only logged, so completion carries on.
                                    registry.unbind("RFN-Deduplicator");
                                } catch (NotBoundException e) {
                                    LOGGER.error("Cannot unbind RFN-Deduplicator", e);
                                }
                            } catch (RemoteException e) {
                                LOGGER.error("Error handling deduplicator", e);
                                addWarning(iu.getFormattedString("General.Warning.UnexpectedError", e.getLocalizedMessage()));
                            } catch (IOException e) {
                                LOGGER.error("Error handling deduplicator", e);
                                addWarning(iu.getFormattedString("General.Warning.UnexpectedError", e.getLocalizedMessage()));
                            }
                        }

                        Runtime currentRuntime = Runtime.getRuntime();
                        long memoryUsed = currentRuntime.totalMemory() - currentRuntime.freeMemory();
                        LOGGER.info("Memory used after finish: " + FormattingUtils.sizeToDisplaySize(memoryUsed));

                        // Find the most recent batch-load
                        BatchLoadDetails lastBatchLoad = null;
                        // The batch load with the latest load time is picked; on equal times the
                        // first one listed is kept.
                        for (BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads()) {
                            if (lastBatchLoad == null || batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded())) {
                                lastBatchLoad = batchLoadDetails;
                            }
                        }

                        // Only the batch load whose ID equals the job GUID provides loadedItems. A
                        // read error becomes a warning and leaves the count at 0.
                        for (BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads()) {
                            if (batchLoadDetails.getBatchId().equals(loadProcessingJob.getJobGuid())) {
                                try {
                                    this.loadedItems = batchLoadDetails.getItems().size();
                                } catch (IOException e) {
                                    LOGGER.error("Error handling loadedItems", e);
                                    this.addWarning(this.iu.getFormattedString("General.Warning.UnexpectedError", e.getLocalizedMessage()));
                                }
                            }
                        }

                        // Garbage collection is requested before the memory is logged again, so
                        // the after-clean-up figure reflects released deduplication data.
                        System.gc();

                        currentRuntime = Runtime.getRuntime();
                        memoryUsed = currentRuntime.totalMemory() - currentRuntime.freeMemory();
                        LOGGER.info("Memory used after clean-up: " + FormattingUtils.sizeToDisplaySize(memoryUsed));

                        // The start thread may still be blocked waiting for the job, so it is
                        // interrupted and given up to 60 000 ms to end before the results are
                        // recorded.
                        if (startTriggerThread != null && startTriggerThread.isAlive()) {
                            LOGGER.info("Interrupting startTriggerThread");
                            startTriggerThread.interrupt();
                        }

                        if (startTriggerThread != null) {
                            try {
                                LOGGER.info("Waiting 60s for startTriggerThread to complete");
                                startTriggerThread.join(60000);
                            }
                            catch (InterruptedException e) {
                                LOGGER.warn("Could not wait for startTriggerThread to finish", e);
                                throw e;
                            }
                        }

                        // Record data set upload hashes on the evidence items
                        if (sourceScope == SourceScope.DATASET) {
                            // For DATASET, each child of a root item from this batch load that
                            // matches a file name in the upload hashes gets one "Upload
                            // <algorithm>" metadata entry per algorithm. Values are lowercased, so
                            // "SHA-256" with "AB12" is stored as "Upload SHA-256" = "ab12".
                            Map<String, Map<String,String>> fileHashes = dataSetMetadata.getFilesHashes();

                            if (fileHashes != null) {
                                for (Item rootItem: executionContext.nuixCase.getRootItems()) {
                                    if (rootItem.getBatchLoadDetails().getBatchId().equals(loadProcessingJob.getJobGuid())) {
                                        for (Item evidenceItem: rootItem.getChildren()) {
                                            Map<String,String> evidenceItemHashes = fileHashes.get(evidenceItem.getName());

                                            if (evidenceItemHashes != null) {
                                                for (String algorithm: evidenceItemHashes.keySet()) {
                                                    // Store hash values in lower case
                                                    String hashValue = evidenceItemHashes.get(algorithm).toLowerCase();
                                                    evidenceItem.getCustomMetadata().put("Upload " + algorithm, hashValue);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.ProcessingMode", loadProcessingJob.getProcessingMode()));
                        // The traversed count uses the same larger-of-two rule as the status text.
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TraversedCount", iu.getNumeralString("General.Count.Items", Math.max(seenItems.get(), loadProcessingJob.getItemsProcessed()))));
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.TraversedSize", FormattingUtils.sizeToDisplaySize(loadProcessingJob.getBytesProcessed())));

                        if (loadedItems > 0) {
                            addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.LoadedCount", iu.getNumeralString("General.Count.Items", loadedItems)));
                        }

                        // Limits later utilization queries to the items of this batch load.
                        utilizationScopeQuery = "batch-load-guid:" + loadProcessingJob.getJobGuid();
                        addExecutionLog(iu.getFormattedString("AddEvidenceOperation.Log.BatchLoadGuid", loadProcessingJob.getJobGuid()));

                        // Called last, after the hashes, counts and scope query are recorded.
                        trackFinished();
                    }
                }
                else if (executionState == ExecutionState.STOPPING) {
                    // A stop is recorded only once the job reports finished, and the deduplicator
                    // job is ended even when the stop came before completion.
                    if (this.loadProcessingJob.hasFinished()) {
                        trackStopped();

                        if (deduplicator != null) {
                            try {
                                deduplicator.jobEnded(jobUuid.toString());
                            } catch (RemoteException e) {
                                LOGGER.error("Error handling deduplicator", e);
                                addWarning(iu.getFormattedString("General.Warning.UnexpectedError", e.getLocalizedMessage()));
                            }
                        }
                    }
                }

            }
            catch (LicenceException | IllegalStateException e) {
                // Licence and illegal-state failures are passed on to the caller. Other failures
                // are only logged and the next call tries again.
                throw e;
            }
            catch (Exception e) {
                LOGGER.error("Error getting job status.", e);
            }
        }
    }


    ///////////////////////////////////////////////////////////////
    // Interface methods
    
    public void itemProcessed(ProcessedItem processedItem)
    {
        // Called for each processed item once this operation is registered with whenItemProcessed.
        seenItems.incrementAndGet();
    }

    @Override
    public void setDataSetsMetadata(Map<String, DataSetMetadata> dataSetsMetadata) {
        // Must be set before start for DATASET; start looks up the source ID in this map.
        this.dataSetsMetadata = dataSetsMetadata;
    }

    @Override
    public String getUtilizationScopeQuery() {
        // Null until the job finishes normally, then "batch-load-guid:" followed by the job GUID.
        return utilizationScopeQuery;
    }

    @Override
    public com.selmevik.workflowfornuix.utilization.Operation getOperationUtilization(String sessionId) {
        // Uses the superclass utilization record and marks it as a load.
        com.selmevik.workflowfornuix.utilization.Operation utilization = super.getOperationUtilization(sessionId);
        utilization.setOperationType(OperationType.LOAD);

        return utilization;
    }

    @Override
    public String getProcessingJobGuid() {
        // Null before the job starts, and afterwards the GUID as returned by the job.
        if (loadProcessingJob != null) {
            return loadProcessingJob.getJobGuid();
        }

        return null;
    }
}
