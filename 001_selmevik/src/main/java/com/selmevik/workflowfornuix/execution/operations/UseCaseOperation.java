/*
 * Opens an existing case or creates a new one as a workflow step and makes it the execution
 * context's current case. startTriggered runs in the caller's thread to resolve parameters and
 * record the case that was current until now; then it starts a worker thread that closes the
 * workflow's previous case, gets settings from a modal dialog or the configured fields, and then
 * opens, migrates or creates the case. A locked case can be retried once a minute until a timeout.
 * Failures set executionState to ERROR and return early. Success ends in trackFirstCase, which
 * publishes case built-in parameters and closes the replaced case, then in trackFinished.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.options.usecase.CaseBackend;
import com.selmevik.workflowfornuix.execution.options.usecase.CaseType;
import com.selmevik.workflowfornuix.execution.options.usecase.Method;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.execution.workflow.UndefinedParameter;
import com.selmevik.workflowfornuix.execution.workflow.UserCancelledException;
import com.selmevik.workflowfornuix.ui.operations.usecase.UseCaseExecutionDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Case;
import nuix.CaseFactory;
import nuix.HistoryEvent;
import nuix.LicenceException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Configured fields (location, method, backend, time zone, retry policy) drive the worker thread
 * in startTriggered; stageName and previousCase are transient runtime state that exists only
 * during one execution.
 */
public class UseCaseOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(UseCaseOperation.class);
    /**
     * Seconds to wait between reopen attempts on a locked case; the countdown in startTriggered
     * starts from this value.
     */
    private final transient int ATTEMPT_INTERVAL = 60; //seconds
    @ExcludeFromPrintableOptions
    public boolean predefined;
    public String caseLocation;
    public String timeZoneId;
    public Method method;
    public boolean migrateCaseIfRequired;
    /**
     * Epoch milliseconds of case creation, set only when a case is opened or created by this
     * operation; stays zero otherwise.
     */
    private long caseCreationDate;
    @ExcludeFromPrintableOptions
    public CaseType caseType;
    @ExcludeFromPrintableOptions
    public CaseBackend caseBackend;
    public boolean attemptReopenIfLocked;
    @ExcludeFromPrintableOptions
    public int attemptTimeout;
    @ExcludeFromPrintableOptions
    public List<Object[]> elasticProperties;
    /**
     * Text shown after the percentage in getPrintablePercentageComplete; the worker thread and the
     * countdown task update it as work moves from stage to stage.
     */
    private transient String stageName;
    /**
     * Case that was current when startTriggered began; trackFirstCase closes it once a different
     * case has replaced it.
     */
    private transient Case previousCase;

    /**
     * True only for the Elastic backend; used to decide whether the Elastic property table
     * applies.
     */
    public boolean getDisplayElasticProperties() {
        return caseBackend.equals(CaseBackend.ELASTIC);
    }

    /**
     * Defaults: open the case if it exists and otherwise create it, a simple classic case, no
     * migration, no retry on lock, a one-minute retry timeout, the global time zone, and four
     * Elastic property rows whose shard and replica values start empty.
     */
    public UseCaseOperation() {
        requiresCase = false;
        predefined = false;
        caseLocation = "";
        method = Method.OPEN_CREATE;
        migrateCaseIfRequired = false;
        caseType = CaseType.SIMPLE;
        caseBackend = CaseBackend.CLASSIC;
        attemptReopenIfLocked = false;
        attemptTimeout = 1;

        // Taken from global Options, so a new operation inherits the application's current time
        // zone setting.
        timeZoneId = Options.getInstance().getTimeZoneId();
        elasticProperties = new ArrayList<>();
        elasticProperties.add(new String[]{"cluster.name", "localhost"});
        elasticProperties.add(new String[]{"nuix.transport.hosts", "127.0.0.1"});
        elasticProperties.add(new String[]{"index.number_of_shards", ""});
        elasticProperties.add(new String[]{"index.number_of_replicas", ""});
    }

    /**
     * Returns zero until a case has been opened or created, or when the case history could not be
     * read.
     */
    public long getCaseCreationEpoch() {
        return caseCreationDate;
    }
    
    /**
     * Derives the creation time from the earliest history event, with history asked for in
     * ascending start-date order. A case with no history yields the current UTC time. An
     * IOException is logged and yields 0.
     */
    private long getCaseCreationDate(Case nuixCase) {
        Map<String, Object> historyOptions = new HashMap<>();
        historyOptions.put("order", "start_date_ascending");
        try {
            Iterable<HistoryEvent> history = nuixCase.getHistory(historyOptions);
            if (history.iterator().hasNext()) {
                // A fresh iterator is taken here; this relies on getHistory returning a collection
                // that can be iterated again from the start.
                HistoryEvent firstEvent = history.iterator().next();
                return firstEvent.getStartDate().getMillis();
            } else {
                return DateTime.now(DateTimeZone.UTC).getMillis();
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot get Nuix case creation time", e);
        }
        return 0;
    }

    /**
     * Caller-thread part: evaluates parameters and records built-ins from the case that is current
     * now. The actual open or create runs on startTriggerThread, so this method returns before the
     * case is ready.
     */
    @Override
    public void startTriggered() throws Exception {
        //Remember previous case
        if (executionContext.nuixCase != null) {
            // Kept so that trackFirstCase can close this case after a new one becomes current,
            // unless it is reused or is the workstation case.
            previousCase = executionContext.nuixCase;
        }
        
        //Initialize stages
        stageName = "";
        
        // Any open result tabs are closed before the current case can change under them.
        LOGGER.info("Starting execution");
        executionContext.closeAllTabs();

        // Parameters are evaluated before normalize, so a placeholder can expand into a path that
        // is then normalized; trimming stops stray spaces from producing a different folder.
        caseLocation = executionContext.evalParameters(caseLocation, this).trim();
        timeZoneId = executionContext.evalParameters(timeZoneId, this);
        caseLocation = FileUtils.normalize(caseLocation);

        if (executionContext.nuixCase != null) {
            // {first_case_folder} is written only while still undefined, so it keeps the first
            // case seen in the run; the other three parameters are overwritten every time and
            // describe the case being replaced.
            if (executionContext.getExecutionBuiltInParameters().get("{first_case_folder}") instanceof UndefinedParameter) {
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{first_case_folder}", executionContext.nuixCase.getLocation().getAbsolutePath()));
            }
            executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{previous_case_folder}", executionContext.nuixCase.getLocation().getAbsolutePath()));
            executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_case_name}", executionContext.nuixCase.getName()));
            executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_case_folder}", executionContext.nuixCase.getLocation().getAbsolutePath()));
            executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_case_guid}", executionContext.nuixCase.getGuid()));
        }

        // Every failure path sets exception and executionState to ERROR and returns, skipping
        // trackFirstCase and trackFinished; only a normal fall-through reaches the two tracking
        // calls at the end.
        this.startTriggerThread = new Thread(() -> {
            boolean caseOpened = false;
            
            if (!predefined) {
                addExecutionLog(iu.getString("UseCaseOperation.Log.PromptAtExecution"));
            }

            //Close previous case if any
            stageName = iu.getString("UseCaseOperation.Stage.ClosePreviousCase");
            // Closes whatever case an earlier step of this workflow opened. {previous_case_folder}
            // was set in the caller thread above, so the log can name the folder that was closed.
            boolean previousCaseClosed = executionContext.workflowExecution.closeCaseOpenedByWorkflow();
            if (previousCaseClosed) {
                try {
                    addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.ClosedPreviousCase", executionContext.getExecutionBuiltInParameters().get("{previous_case_folder}").getValue()));
                } catch (ParameterException e) {
                    LOGGER.warn("Cannot get previous case stats", e);
                }
            }

            //Retrieve case options
            try {
                // When settings are not predefined, they come from a modal dialog that blocks this
                // worker thread. The open/create branch below is skipped entirely, and control
                // goes straight to trackFirstCase. The time zone is reset to the global option
                // before the dialog is shown.
                if (!predefined) { 
                    timeZoneId = Options.getInstance().getTimeZoneId();
                    UseCaseExecutionDialog dialog = new UseCaseExecutionDialog(executionUiFrame, executionContext, this);
                    dialog.setModal(true);
                    dialog.setVisible(true);
                    // Cancelling the dialog ends the operation as an error carrying a
                    // UserCancelledException.
                    if (dialog.canceled) {
                        executionState = ExecutionState.ERROR;
                        exception = new UserCancelledException(iu.getString("UseCaseOperation.Exception.CanceledByUser"));
                        return;
                    }
                } else {
                    // If the placeholder evaluates to its own literal text, it is taken as
                    // undefined and the configured time zone is kept. A defined non-empty value
                    // must be a Joda time zone ID, because forID throws on an unknown ID; in that
                    // case a warning is added and the old value stays. A defined empty value
                    // clears the time zone, so no investigation time zone is set.
                    String timezoneIdParameter = "{case_timezone_id}";
                    String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, this);
                    if (!timezoneIdParameter.equals(evaluatedTimezoneIdParameter)) {
                        if (evaluatedTimezoneIdParameter.length() > 0) {
                            try {
                                DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
                                // Stores the canonical ID returned by Joda rather than the raw
                                // parameter text.
                                timeZoneId = dateTimeZone.getID();
                                LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + timezoneIdParameter);
                                addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.SetTimezoneFromParameter", "{case_timezone_id}", FormattingUtils.timeZoneToDisplayName(dateTimeZone)));
                            } catch (Exception e) {
                                LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, e);
                                addWarning(iu.getFormattedString("UseCaseOperation.Warning.ParameterInvalidTimezoneId", "{case_timezone_id}", evaluatedTimezoneIdParameter));
                            }
                        } else {
                            timeZoneId = "";
                        }
                    }
                    
                    addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.UseCaseMethod", method));
                    addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.AttemptReopenIfLocked", attemptReopenIfLocked));
                    if (attemptReopenIfLocked) {
                        // attemptTimeout is in minutes; see the deadline computed below.
                        addExecutionLog(iu.getNumeralString("UseCaseOperation.Log.AttemptTimeout", attemptTimeout));
                    }

                    //Open existing case
                    CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();
                    File directory = new File(caseLocation);
                    Map<String, Object> caseOpenOptions = new HashMap<>();

                    // Relative case paths are rejected before any open or create, because they
                    // would resolve against the process working directory.
                    if (!FileUtils.isPathAbsolute(caseLocation)) {
                        final String errorMsg = iu.getFormattedString("UseCaseOperation.Exception.CaseLocationRelative", caseLocation);
                        LOGGER.error("Case location can't be a relative path");
                        exception = new Exception(errorMsg);
                        setErrorMessage(errorMsg);
                        executionState = ExecutionState.ERROR;
                        return;
                    }

                    // Retry loop: each pass either breaks out with a case opened (or with
                    // OPEN_CREATE falling through to create), returns on an error, or waits one
                    // interval after a lock and tries again.
                    if (method == Method.OPEN || method == Method.OPEN_CREATE) { //Open
                        // Deadline is now plus attemptTimeout minutes in milliseconds; for example
                        // attemptTimeout 2 gives now + 120000 ms. Attempts keep going until a
                        // failure happens at or after this time.
                        long timeoutTime = System.currentTimeMillis() + ((attemptTimeout * 60) * 1000);
                        long timeoutAttempts = 0;

                        while (true) {
                            try {
                                // Checked on every pass, so a stop during a lock wait takes effect
                                // before the next open attempt.
                                if (stopRequested) {
                                    trackStopped();
                                    return;
                                }
                                stageName = iu.getString("UseCaseOperation.Stage.OpeningCase");

                                // If the target folder is the case already open in Workstation,
                                // that instance is reused instead of opened a second time; paths
                                // are compared as absolute strings.
                                if (executionContext.workstationCase != null && executionContext.workstationCase.getLocation().getAbsolutePath().equals(directory.getAbsolutePath())) {
                                    //If case matches currently open workstation case
                                    executionContext.nuixCase = executionContext.workstationCase;
                                    final String message = iu.getString("UseCaseOperation.Log.SelectedCurrentWorkstationCase");
                                    LOGGER.info("Selected current Workstation case");
                                    addExecutionLog(message);
                                } else {
                                    // A true result means an unfinished processing queue was found
                                    // in the folder and disabled; this is reported as a warning,
                                    // not an error.
                                    if (NuixUtils.disablePreviousProcessingQueue(directory.getAbsolutePath())) {
                                        addWarning(iu.getFormattedString("UseCaseOperation.Warning.CaseIncompleteProcessingQueue", directory.getAbsolutePath()));
                                    }
                                    executionContext.nuixCase = caseFactory.open(directory);
                                    if (executionContext.nuixCase != null) {
                                        //If case is opened
                                        caseCreationDate = getCaseCreationDate(executionContext.nuixCase);
                                        try {
                                            //check folder permissions
                                            File tempFile = new File(directory.getAbsolutePath() + "/selmevikCase.lock");
                                            org.apache.commons.io.FileUtils.writeStringToFile(tempFile, "lock", "UTF-8");
                                            tempFile.delete();
                                        } catch (IOException e) {
                                            //Cannot create temporary file in folder, for example folder is Read-Only (in C:/ without Admin)
                                            LOGGER.error("Cannot write in case folder", e);
                                            exception = new Exception(iu.getFormattedString("UseCaseOperation.Exception.CannotUseCaseDirectoryException", ExceptionUtils.getExceptionPrintableMessage(e)));
                                            setErrorMessage(iu.getFormattedString("UseCaseOperation.Exception.CannotUseCaseDirectoryException", ExceptionUtils.getExceptionPrintableMessage(e)));
                                            executionState = ExecutionState.ERROR;
                                            return;
                                        }
                                    }
                                    addExecutionLog(iu.getString("UseCaseOperation.Log.CaseOpened"));
                                }
                                // Set before the time zone step, so a failure in
                                // setInvestigationTimeZone still counts as opened and does not
                                // lead to case creation.
                                caseOpened = true;
                                // Applied on every successful open, which replaces the case's
                                // stored investigation time zone whenever one is configured.
                                if (timeZoneId != null && timeZoneId.length() > 0) {
                                    //Set timezone, if specified
                                    executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);
                                    addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.Timezone", FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(timeZoneId))));
                                }
                                break;
                            } catch (Exception ex) {
                                LOGGER.warn("Cannot open case, " + ex.getLocalizedMessage());
                                Throwable cause = ex.getCause();
                                if (attemptReopenIfLocked && cause != null && cause.getMessage().toLowerCase().contains("locked")) { //Case locked
                                    //Case locked, wait 1 minute and try again, until timeout has elapsed
                                    if (System.currentTimeMillis() >= timeoutTime) {
                                        final String message = iu.getNumeralString("UseCaseOperation.Log.TimeoutReached", timeoutAttempts);
                                        addExecutionLog(message);
                                        executionContext.nuixCase = null;
                                        exception = ex;
                                        LOGGER.info("Timeout has been reached, Attempted to open the case " + timeoutAttempts + " times, Operation no longer attempting to reopen case");
                                        setErrorMessage(message + "\n" + ex.getLocalizedMessage());
                                        executionState = ExecutionState.ERROR;
                                        return;
                                    } else {
                                        //Countdown 1 minute
                                        LOGGER.info("Case locked. Will attempt to reopen case in 1 minute.");
                                        // Countdown task ticks once a second starting immediately.
                                        // The first tick sees 60 and leaves the stage unchanged;
                                        // ticks at 59 down to 1 show the remaining seconds; the
                                        // tick at 0 shows the reopening stage and shuts the
                                        // executor down.
                                        AtomicLong countDown = new AtomicLong(ATTEMPT_INTERVAL); //Counting Down
                                        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
                                        executorService.scheduleAtFixedRate(() -> {
                                            Thread.currentThread().setName("Selmevik - Use Case Operation - Open Case");
                                            // A stop during the wait shuts the executor down
                                            // early, so awaitTermination returns before the full
                                            // interval.
                                            if (stopRequested) {
                                                executorService.shutdown();
                                                trackStopped();
                                                return;
                                            }

                                            long secondsRemaining = countDown.get();
                                            if (secondsRemaining <= 0) {
                                                stageName = iu.getString("UseCaseOperation.Stage.ReopeningCase");
                                                LOGGER.info("Trying to reopen case.");
                                                executorService.shutdown();
                                            } else if (secondsRemaining < ATTEMPT_INTERVAL) {
                                                stageName = iu.getNumeralString("UseCaseOperation.Stage.CaseLockedRetrying", secondsRemaining);
                                            }
                                            countDown.decrementAndGet();
                                        }, 0, 1, TimeUnit.SECONDS);
                                        // Blocks this worker thread for at most ATTEMPT_INTERVAL
                                        // seconds while the countdown runs, then the loop makes
                                        // another open attempt.
                                        executorService.awaitTermination(ATTEMPT_INTERVAL, TimeUnit.SECONDS);

                                        // Counts only waits on a locked case; reported in the
                                        // timeout message.
                                        timeoutAttempts += 1;
                                    }
                                } else { //Case not locked or can't be opened for another reason such as migration
                                    // With migration allowed, exactly one more open is attempted
                                    // with the migrate option. If that open fails, the operation
                                    // stops with an error. With migration not allowed, the error
                                    // is recorded without an error message and the operation
                                    // stops.
                                    if (cause != null && cause.getMessage().toLowerCase().contains("migration")) {
                                        if (migrateCaseIfRequired) {
                                            caseOpenOptions.put("migrate", true);
                                            try {
                                                stageName = iu.getString("UseCaseOperation.Stage.MigratingCase");
                                                if (NuixUtils.disablePreviousProcessingQueue(directory.getAbsolutePath())) {
                                                    addWarning(iu.getFormattedString("UseCaseOperation.Warning.CaseIncompleteProcessingQueue", directory.getAbsolutePath()));
                                                }
                                                // Same queue and write checks as a normal open, but
                                                // the options map carries migrate=true.
                                                executionContext.nuixCase = caseFactory.open(directory, caseOpenOptions);
                                                if (executionContext.nuixCase != null) {
                                                    //check folder permissions if opened
                                                    try {
                                                        File tempFile = new File(directory.getAbsolutePath() + "/selmevikCase.lock");
                                                        org.apache.commons.io.FileUtils.writeStringToFile(tempFile, "lock", "UTF-8");
                                                        tempFile.delete();
                                                    } catch (IOException e) {
                                                        //Cannot create temporary file in folder, for example folder is Read-Only (in C:/ without Admin)
                                                        LOGGER.error("Cannot write in case folder", e);
                                                        exception = new Exception(iu.getFormattedString("UseCaseOperation.Exception.CannotUseCaseDirectoryException", ExceptionUtils.getExceptionPrintableMessage(e)));
                                                        setErrorMessage(iu.getFormattedString("UseCaseOperation.Exception.CannotUseCaseDirectoryException", ExceptionUtils.getExceptionPrintableMessage(e)));
                                                        executionState = ExecutionState.ERROR;
                                                        return;
                                                    }
                                                }
                                                addExecutionLog(iu.getString("UseCaseOperation.Log.CaseMigrated"));
                                                if (timeZoneId != null && timeZoneId.length() > 0) {
                                                    //Set timezone, if specified
                                                    executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);
                                                    addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.Timezone", FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(timeZoneId))));
                                                }
                                                caseOpened = true;
                                                break;
                                            } catch (Exception migrationException) {
                                                LOGGER.warn("Cannot open case" + migrationException.getLocalizedMessage());
                                                executionContext.nuixCase = null;
                                                exception = migrationException;
                                                setErrorMessage(iu.getFormattedString("UseCaseOperation.Exception.CannotOpenCase", migrationException.getLocalizedMessage()));
                                                executionState = ExecutionState.ERROR;
                                                return;
                                            }
                                        }
                                        //Do not attempt migration
                                        executionContext.nuixCase = null;
                                        exception = ex;
                                        LOGGER.warn("Cannot open case, " + ex.getLocalizedMessage());
                                        executionState = ExecutionState.ERROR;
                                        return;
                                    }
                                    //is not migration flag
                                    if (method == Method.OPEN_CREATE && !(ex instanceof LicenceException) && (!directory.exists() || (directory.exists() && directory.list() != null && directory.list().length == 0))) {
                                        addExecutionLog(iu.getString("UseCaseOperation.Log.NoCaseInSpecifiedDirectory"));
                                        break;
                                    }
                                    executionContext.nuixCase = null;
                                    exception = ex;
                                    setErrorMessage(iu.getFormattedString("UseCaseOperation.Exception.CannotOpenCase", ex.getLocalizedMessage()));
                                    executionState = ExecutionState.ERROR;
                                    return;
                                }
                            }
                        }
                    }

                    // Reached for CREATE, or for OPEN_CREATE after the open loop found no case. A
                    // reused or opened case sets caseOpened, and that skips creation.
                    if ((method == Method.CREATE || method == Method.OPEN_CREATE) && !caseOpened) { //Create mkdir
                        try {
                            // A missing folder is created with its parents; an existing one is
                            // only checked by writing and deleting a marker file, since creation
                            // needs write access.
                            if (!directory.exists()) {
                                boolean directoryCreated = directory.mkdirs();
                                if (!directoryCreated) {
                                    final String errorMsg = "Cannot create case directory or missing privileges.";
                                    LOGGER.error(errorMsg);
                                    exception = new Exception(iu.getString("UseCaseOperation.Exception.CannotCreateCaseDirectoryMissingPrivileges"));
                                    setErrorMessage(iu.getString("UseCaseOperation.Exception.CannotCreateCaseDirectoryMissingPrivileges"));
                                    executionState = ExecutionState.ERROR;
                                    return;
                                }
                            } else {
                                //If folder exists check for permissions
                                try {
                                    //check folder permissions
                                    File tempFile = new File(directory.getAbsolutePath() + "/selmevikCase.lock");
                                    org.apache.commons.io.FileUtils.writeStringToFile(tempFile, "lock", "UTF-8");
                                    tempFile.delete();
                                } catch (IOException e) {
                                    //Cannot create temporary file in folder, for example folder is Read-Only (in C:/ without Admin)
                                    LOGGER.error("Cannot write in case folder", e);
                                    exception = new Exception(iu.getFormattedString("UseCaseOperation.Exception.CannotUseCaseDirectoryException", ExceptionUtils.getExceptionPrintableMessage(e)));
                                    setErrorMessage(iu.getFormattedString("UseCaseOperation.Exception.CannotUseCaseDirectoryException", ExceptionUtils.getExceptionPrintableMessage(e)));
                                    executionState = ExecutionState.ERROR;
                                    return;
                                }
                            }
                        } catch (Exception ex) {
                            LOGGER.error("Cannot create case directory", ex);
                            exception = ex;
                            setErrorMessage(iu.getFormattedString("UseCaseOperation.Exception.CannotCreateCaseDirectoryException", ExceptionUtils.getExceptionPrintableMessage(ex)));
                            executionState = ExecutionState.ERROR;
                            return;
                        }

                        final Map<String, Object> caseCreationOptions = new HashMap<>();
                        // The case name is the last path element, trimmed; the description embeds
                        // the evaluated workflow name; compound is true only for
                        // CaseType.COMPOUND.
                        caseCreationOptions.put("name", directory.getName().trim());
                        caseCreationOptions.put("description", "Created by workflow " + executionContext.evalParameters("{workflow_name}", this));
                        caseCreationOptions.put("investigator", "Selmevik");
                        caseCreationOptions.put("compound", caseType == CaseType.COMPOUND);

                        if (caseBackend == CaseBackend.ELASTIC) {
                            addExecutionLog(iu.getString("UseCaseOperation.Log.BackendElastic"));
                            Map<String, Object> elasticOptions = new HashMap<>();
                            elasticOptions.put("nuix.thirdpartyplugin", "Selmevik Workflow");
                            // Rows whose trimmed name or evaluated value is empty are skipped, so
                            // the default shard and replica rows with "" add nothing. The log
                            // shows the ordinarily evaluated value, but the stored value is
                            // re-evaluated from the raw text through evalProtectedParameter.
                            for (Object[] elasticProperty : elasticProperties) {
                                String name = elasticProperty[0].toString().trim();
                                String value = elasticProperty[1].toString();
                                value = executionContext.evalParameters(value, this); //Evaluate parameters
                                if (name.length() > 0 && value.length() > 0) {
                                    addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.ElasticProperties", name, value));
                                    value = elasticProperty[1].toString();
                                    value = executionContext.evalProtectedParameter(value); //Evaluate including protected parameters
                                    elasticOptions.put(name, value);
                                }
                            }
                            caseCreationOptions.put("elasticSearchSettings", elasticOptions);
                        }

                        LOGGER.info("Creating case at " + directory.getAbsolutePath());
                        try {
                            stageName = iu.getString("UseCaseOperation.Stage.CreatingCase");
                            executionContext.nuixCase = caseFactory.create(directory, caseCreationOptions);
                            // A new case is dated by the current UTC time rather than by reading
                            // its history.
                            caseCreationDate = DateTime.now(DateTimeZone.UTC).getMillis();
                            addExecutionLog(iu.getString("UseCaseOperation.Log.CaseCreated"));
                            if (timeZoneId != null && timeZoneId.length() > 0) {
                                //Set timezone, if specified
                                executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);
                                addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.Timezone", FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(timeZoneId))));
                            }
                        } catch (FileAlreadyExistsException ex) {
                            LOGGER.error("Cannot create case, folder " + directory.getAbsolutePath() + " is not empty");
                            executionContext.nuixCase = null;
                            exception = new Exception(iu.getFormattedString("UseCaseOperation.Exception.CannotCreateCaseNotEmpty", directory.getAbsolutePath()));
                            setErrorMessage(iu.getFormattedString("UseCaseOperation.Exception.CannotCreateCaseNotEmpty", directory.getAbsolutePath()));
                            executionState = ExecutionState.ERROR;
                            return;
                        } catch (Exception ex) {
                            LOGGER.error("Cannot create case", ex);
                            executionContext.nuixCase = null;
                            exception = ex;
                            setErrorMessage(iu.getFormattedString("UseCaseOperation.Exception.CannotCreateCase", ex.getLocalizedMessage()));
                            executionState = ExecutionState.ERROR;
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
                addWarning(e.getLocalizedMessage());
                LOGGER.info("Done processing error");
                return;
            }

            // Only the success path gets here: the case is published, and the previous case is
            // closed before the operation is marked finished.
            trackFirstCase();
            trackFinished();
        });
        startTriggerThread.setName("Selmevik - Operation " + this.getName());
        startTriggerThread.start();
    }

    /**
     * Logs the location and type of the now-current case, registers it with the workflow
     * execution, updates the case built-in parameters, and closes the case that was current before
     * this operation ran.
     */
    void trackFirstCase() {
        if (executionContext.nuixCase != null) {
            String location = executionContext.nuixCase.getLocation().getAbsolutePath();
            addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.CaseLocation", location));
            if (executionContext.nuixCase.isCompound()) {
                addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.CaseType", CaseType.COMPOUND));
            } else {
                addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.CaseType", CaseType.SIMPLE));
            }
        }
        executionContext.workflowExecution.trackWorkBeingPerformedInCase(executionContext.nuixCase.getLocation().toString());
        // The first case of the run is recorded once. The workstation flag is raised only when
        // that first case is the Workstation case itself.
        if (executionContext.getExecutionBuiltInParameters().get("{first_case_folder}") instanceof UndefinedParameter) {
            executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{first_case_folder}", executionContext.nuixCase.getLocation().getAbsolutePath()));
            if (executionContext.nuixCase == executionContext.workstationCase) executionContext.workflowExecutedInWorkstationCase = true;
        }
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_case_name}", executionContext.nuixCase.getName()));
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_case_folder}", executionContext.nuixCase.getLocation().getAbsolutePath()));
        executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_case_guid}", executionContext.nuixCase.getGuid()));
        try {
            // The previous case is closed only if it is still open, was not reused as the current
            // case, and is not the Workstation case, which belongs to the user's session. A
            // failure to close is reported as a warning.
            if (previousCase != null &&
                    !previousCase.isClosed() &&
                    previousCase != executionContext.nuixCase &&
                    previousCase != executionContext.workstationCase) {
                LOGGER.info("Closing previous case " + previousCase.getLocation());
                previousCase.close();
            }
        } catch (Exception e) {
            addWarning(iu.getFormattedString("UseCaseOperation.Warning.CannotClosePreviousCase", e.getLocalizedMessage()));
            LOGGER.warn("Cannot close previous case", e);
        }
    }


    /**
     * Pause, resume and stop hooks do nothing here; the worker thread and countdown task see
     * stopRequested directly.
     */
    @Override
    public void resumeTriggered() {
    }

    @Override
    public void pauseTriggered() {
    }

    @Override
    public void stopTriggered() {
    }

    /**
     * No periodic state update is needed; executionState is set by the worker thread itself.
     */
    @Override
    public void updateState() {
    }

    /**
     * Formats the normalized fraction as a percentage with two decimals and appends the stage; for
     * example 0.5 with stage "Opening case" gives "50.00% / Opening case". A NaN fraction leaves
     * only " / " and the stage.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = this.getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }
        if (stageName != null && stageName.length() > 0) {
            result = result + " / " + stageName;
        }
        return result;
    }

    /**
     * Always zero, so progress is shown by the stage text rather than a percentage.
     */
    @Override
    protected double getPercentageComplete() {
        return 0;
    }

    @Override
    public String getName() {
        return iu.getString("UseCaseOperation.Property.Name");
    }

    @Override
    public String toString() {
        return this.getName();
    }

    /**
     * With predefined settings, the configured time zone is written back to the global Options, so
     * later new operations start with it as their default.
     */
    @Override
    public void normalize() {
        if (predefined) {
            Options.getInstance().setTimeZoneId(timeZoneId);
        }
    }

    /**
     * Unattended runs and submissions cannot show the settings dialog, so they require predefined
     * settings and report a prerequisite otherwise.
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        if ((activity == PrerequisitesActivity.RUN_UNATTENDED || activity == PrerequisitesActivity.SUBMIT_UNATTENDED) && !predefined) {//Unattended runs need predefined case settings
            prerequisites.add(iu.getString("UseCaseOperation.Prerequisites.SettingRequiredUnattended"));
        }

        return prerequisites;
    }
}
