/*
 * Runs one workflow step as an abstract base whose subclasses do the real work through trigger
 * hooks, a raw progress value, a name and a prerequisites list. start, pause, resume and stop move
 * executionState through its states. Once a start creates the timer, a java.util.Timer calls
 * call() every 100 ms; each tick runs updateState, and the timer is cancelled when the state is
 * ERROR, FINISHED or STOPPED. The class turns raw progress into a fraction that never decreases,
 * estimates an ETA from a moving window of progress samples, and keeps two kinds of warnings:
 * permanent ones and transient ones that can be added and resolved. Warnings and log messages go
 * to the registered OperationListener objects. Reflection over public fields builds a short
 * options summary, and getOperationUtilization builds a usage record.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.OperationWarning;
import com.selmevik.utils.general.TimerTask;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.options.IconType;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.LogLevel;
import com.selmevik.workflowfornuix.execution.workflow.UserCancelledException;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.general.Icons;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;
import com.selmevik.workflowfornuix.ui.operations.usecase.UseCaseExecutionDialog;
import com.selmevik.workflowfornuix.utilization.MimeTypeVolume;
import com.selmevik.workflowfornuix.utilization.NuixCaseStat;
import com.selmevik.workflowfornuix.utilization.OperationType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;

import javax.swing.JFrame;

import nuix.LicenceException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;

/**
 * Implements TimerTask.Callback so that the TimerTask created in start calls call() on every timer
 * tick.
 */
public abstract class Operation
        implements TimerTask.Callback, Serializable {
    private static final transient Logger LOGGER = LogManager.getLogger(Operation.class);

    protected transient InternationalizationUtils iu =
            InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Used both as the initial delay and as the fixed period of the state-update timer.
     */
    private final transient int TIMER_PERIOD_MS = 100;
    /**
     * Upper bound on the options summary; a longer summary is cut to 253 characters followed by
     * "...".
     */
    private final transient int MAX_OPTIONS_LENGTH = 256;
    protected static final transient long ADD_WORKER_DELAY = 5000;

    // -------------------------------------------------
    // Serializable fields
    // -------------------------------------------------

    //Transient warnings indicate a status of the execution environment that can change over time
    //in-between steps of the operation's execution. E.g. not enough disk space.
    //Because of this, transient warnings can be added and removed throughout execution whereas normal warnings
    //are only appended.

    @ExcludeFromPrintableOptions
    public String notes = "";

    /**
     * When true, start skips the trigger hooks and marks the operation finished, and
     * getOptionsText shows only the disabled label.
     */
    @ExcludeFromPrintableOptions
    public boolean disabled;


    // -------------------------------------------------
    // Unserialized variables
    // -------------------------------------------------
    public transient int workflowPosition;
    public transient int executionPosition;
    /**
     * Every lifecycle method reads or writes this field, and call() cancels the timer once it
     * reaches ERROR, FINISHED or STOPPED.
     */
    public transient ExecutionState executionState = ExecutionState.NOT_STARTED;
    public transient OperationEditorPanel editorPanel;
    public transient boolean modifiedSinceWorkflowSaved = false;
    public transient DateTime startDateTime = null;
    public transient DateTime finishedDateTime = null;
    protected transient String caseId = null;
    protected transient JFrame executionUiFrame;
    /**
     * Set together with the STOPPING state in stop.
     */
    protected transient boolean stopRequested = false;
    /**
     * When true and the execution context has no case loaded, start asks the user for a case
     * before running.
     */
    protected transient boolean requiresCase = true;
    /**
     * abort interrupts this thread for as long as it is alive.
     */
    protected transient Thread startTriggerThread;
    protected Exception exception;
    transient ExecutionContext executionContext;

    private transient List<OperationListener> operationListeners =
            new ArrayList<>();
    /**
     * Tells resume and stop whether the operation ever reached RUNNING through start.
     */
    private transient boolean wasStartTriggered = false;
    private transient TimerTask timerTask;
    private transient Timer operationExecutionTimer;
    /**
     * Created lazily and only appended to; addWarning keeps each message once, in insertion order.
     */
    private transient List<String> warningMessages;
    /**
     * Kept sorted by the TreeSet; entries are added when a condition is triggered and removed when
     * it is resolved.
     */
    private transient Set<String> transientWarningMessages = new TreeSet<>();
    private transient String errorMessage;
    /**
     * Highest progress returned so far, so the reported progress never goes down; start resets it
     * to zero.
     */
    private transient double previousPercentageComplete = 0.0d;
    private transient String originalState;
    /**
     * Progress samples used by getEta; the first getEta call after a start seeds it with 0.0 at
     * the start time.
     */
    private transient List<OperationProgress> historicalProgress = null;
    /**
     * Together with maxEtaSeconds, this clamps the ETA averaging window to between 60 seconds and
     * 43,200 seconds (12 hours).
     */
    private transient int minEtaSeconds = 60;
    private transient int maxEtaSeconds = 43_200;
    /**
     * Wall-clock milliseconds at which the licence warning was first raised; call() measures the
     * one-hour timeout from this value.
     */
    private transient long licenceInvalidStartTime;

    protected static final transient String OPERATION_PAUSED_MESSAGE = "temporarily halted due to insufficient free " +
            "disk space.";

    public String getOriginalState() {
        return originalState;
    }

    public void setOriginalState(String originalState) {
        this.originalState = originalState;
    }

    public boolean getRequiresCase() {
        return requiresCase;
    }

    public void addOperationListener(OperationListener operationListener) {
        this.operationListeners.add(operationListener);
    }

    public void removeOperationListener(OperationListener operationListener) {
        this.operationListeners.remove(operationListener);
    }


    /**
     * Notifies listeners in the order they registered, each with an event whose source is this
     * operation.
     */
    private void fireWorkflowExecutionLogging(String message, LogLevel logLevel) {
        OperationEvent operationEvent = new OperationEvent(this);
        for(OperationListener operationListener:operationListeners){
            operationListener.operationExecutionLogging(operationEvent, message, logLevel);
        }
    }

    private void fireExecutionFinished(){
        OperationEvent operationEvent = new OperationEvent(this);
        for(OperationListener operationListener:operationListeners){
            operationListener.executionFinished();
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        // Recording an error also forces the ERROR state, so the next timer tick cancels the
        // timer.
        this.executionState = ExecutionState.ERROR;
    }

    public void setExecutionUiFrame(JFrame executionUiFrame) {
        this.executionUiFrame = executionUiFrame;
    }

    public Exception getException() {
        return exception;
    }

    // -------------------------------------------------
    // Abstract methods requiring an implementation
    // -------------------------------------------------

    protected abstract void startTriggered() throws Exception;

    protected abstract void resumeTriggered();

    protected abstract void pauseTriggered();

    protected abstract void stopTriggered();

    /**
     * Hook for cleaning up resources used by the operation.
     */
    public void cleanUp() {
        LOGGER.info("Cleaning up");
    }

    /**
     * Stops execution of the start thread. Override this if there are actions that need
     * to be stopped upon an abort. (typically ran by the java timer)
     */
    public void abort() {
        // Interrupts the start thread up to 50 times (5000 ms / 100 ms), sleeping 100 ms after
        // each interrupt, and returns early once the thread is null or dead.
        int timeoutIncrement = 100;
        LOGGER.error("Aborting Thread");

        //Send interrupts to the start thread for up to 5 seconds until it stops.
        for (int timeout = 0; timeout < 5000; timeout += timeoutIncrement) {
            if ((startTriggerThread == null) || (!this.startTriggerThread.isAlive())) {
                break;
            }

            startTriggerThread.interrupt();

            try {
                Thread.sleep(timeoutIncrement);
            } catch (InterruptedException e) {
                LOGGER.error("Cannot sleep waiting for the start thread to interrupt",
                        e);
            }
        }
    }

    /**
     * True when either the permanent or the transient warning collection holds at least one
     * message.
     */
    public boolean getEncounteredWarnings() {
        if ((warningMessages != null) && (warningMessages.size() > 0)) {
            return true;
        }

        if ((transientWarningMessages != null) && (transientWarningMessages.size() > 0)) {
            return true;
        }

        return false;
    }

    /**
     * Appends the given messages as they are, with no duplicate check and no suppression check,
     * unlike addWarning.
     */
    public void setInitialWarnings(Collection<String> initialMessages) {
        if (this.warningMessages == null) {
            this.warningMessages = new ArrayList<>();
        }

        this.warningMessages.addAll(initialMessages);
    }

    /**
     * Returns the warnings that occurred during execution, followed by the current transient warnings.
     */
    public Set<String> getWarningMessages() {
        // The LinkedHashSet keeps permanent warnings in insertion order, then adds transient ones
        // in sorted order, and drops any message present in both.
        Set<String> allWarningMessages = new LinkedHashSet<>();

        if (warningMessages != null) {
            allWarningMessages.addAll(warningMessages);
        }

        if (transientWarningMessages != null) {
            allWarningMessages.addAll(transientWarningMessages);
        }

        return allWarningMessages;
    }

    /**
     * Needs the timer and timer task that start creates, because call() cancels both when it sees
     * FINISHED.
     */
    protected void trackFinished() {
        this.executionState = ExecutionState.FINISHED;

        // Stop the timer and run a final state update
        this.call();

        fireExecutionFinished();
    }

    public void trackStopped() {
        // The stop-time warning is added only on the first move to STOPPED, so repeated calls do
        // not add it again.
        if (this.executionState != ExecutionState.STOPPED) {
            this.addWarning("Operation execution stopped on "
                    +
                    FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC)));
        }

        this.executionState = ExecutionState.STOPPED;
    }

    private boolean areWarningsSuppressed() {
        // Builds a per-operation parameter name from "{suppress_warnings_" plus the operation name
        // and normalizes it. Only an evaluated value of "true", in any letter case, suppresses
        // warnings; any other value or a ParameterException leaves them shown.
        String suppressWarningsParameter =
                FormattingUtils.normalizeParameterName("{suppress_warnings_" + this.getName() + "}");
        boolean suppressWarnings = false;

        try {
            suppressWarnings =
                    Boolean.parseBoolean(this.executionContext.evalParameters(suppressWarningsParameter, this));
        } catch (ParameterException e) {
            if (LOGGER.isDebugEnabled() == true) {
                LOGGER.debug("Error evaluating operation suppress warning parameter", e);
            }
        }

        return suppressWarnings;
    }

    /**
     * Adds a warning that can be viewed after execution or in summary report, unless warnings
     * are suppressed for this operation.
     *
     * @param message the warning to log.
     */
    public void addWarning(String message) {
        OperationWarning operationWarning = new OperationWarning(message);
        // The warning is logged even when it is suppressed below.
        LOGGER.warn("Operation " + this.getName() + " warning", operationWarning);

        // A suppressed warning goes to the execution log as plain text and is not stored.
        if (this.areWarningsSuppressed() == true) {
            this.addExecutionLog("Suppressed warning: " + message);
        } else {
            if (this.warningMessages == null) {
                this.warningMessages = new ArrayList<>();
            }

            // A repeated message is stored once, but listeners are still notified every time.
            if (!this.warningMessages.contains(message)) {
                this.warningMessages.add(message);
            }

            this.fireWorkflowExecutionLogging(message, LogLevel.WARNING);
        }
    }

    /**
     * When resolved is true, the message is removed, and listeners are notified only if it was
     * present; resolving ignores suppression. When resolved is false, an unsuppressed message is
     * added, and listeners are notified only the first time.
     */
    public void addTransientWarning(String message, boolean resolved) {
        OperationWarning operationWarning = new OperationWarning(message);
        LOGGER.warn("Operation " + this.getName() + " transient warning " + (resolved ? "resolved" : "triggered"),
                operationWarning);

        if (resolved == true) {
            if (this.transientWarningMessages.contains(message)) {
                this.transientWarningMessages.remove(message);
                this.fireWorkflowExecutionLogging(message, LogLevel.TRANSIENT_WARNING_RESOLVED);
            }
        } else {
            if (this.areWarningsSuppressed() == true) {
                this.addExecutionLog("Suppressed warning: " + message);
            } else {
                if (this.transientWarningMessages == null) {
                    this.transientWarningMessages = new TreeSet<>();
                }

                if (!this.transientWarningMessages.contains(message)) {
                    this.transientWarningMessages.add(message);
                    this.fireWorkflowExecutionLogging(message, LogLevel.TRANSIENT_WARNING_TRIGGERED);
                }
            }
        }
    }

    public void addExecutionLog(String message) {
        this.fireWorkflowExecutionLogging(message, LogLevel.EXECUTION);
    }


    /**
     * Clamps the subclass's raw value. FINISHED always gives 1.0. After the start, the result is
     * at least 0.0001 and at most 0.9999, and never below the last value. For example, with a
     * previous value of 0.5, a raw 0.3 returns 0.5 and a raw 1.2 returns 0.9999.
     */
    public double getNormalizedPercentageComplete() {
        if (this.executionState == ExecutionState.FINISHED) {
            this.previousPercentageComplete = 1.0d;
            return this.previousPercentageComplete;
        }

        double currentPercentageComplete;

        try {
            currentPercentageComplete = getPercentageComplete();
        } catch (Exception e) {
            // A failing subclass counts as zero, so the clamps below fall back to the previous
            // value.
            currentPercentageComplete = 0.0d;

            if (LOGGER.isDebugEnabled() == true) {
                LOGGER.debug("Cannot get percentage complete", e);
            }
        }

        //Show a minimal progress once the operation has started
        if (this.executionState != ExecutionState.PENDING && this.executionState != ExecutionState.NOT_STARTED) {
            currentPercentageComplete = Math.max(currentPercentageComplete, 0.0001d);
        }

        //percentageComplete should never be larger than 0.9999 before the operation is finished.
        //percentageComplete should never decrease in value either.
        currentPercentageComplete = Math.min(currentPercentageComplete, 0.9999d);
        currentPercentageComplete = Math.max(currentPercentageComplete, this.previousPercentageComplete);

        if (currentPercentageComplete > 0.0d) {
            this.previousPercentageComplete = currentPercentageComplete;
        }

        return currentPercentageComplete;
    }

    /**
     * For example, 0.4567 prints as "45.67%"; a value of zero, as for an operation that has not
     * started, prints "n/a".
     */
    public String getPrintablePercentageComplete() {
        double percentageComplete = this.getNormalizedPercentageComplete();

        if (percentageComplete > 0.0d) {
            return String.format("%.2f%%", percentageComplete * 100.0d);
        } else {
            return "n/a";
        }
    }

    /**
     * True only for the three end states, ERROR, FINISHED and STOPPED.
     */
    public boolean finishedRunning() {
        return ((this.executionState == ExecutionState.ERROR) ||
                (this.executionState == ExecutionState.FINISHED) ||
                (this.executionState == ExecutionState.STOPPED));
    }


    // -------------------------------------------------
    // Methods used to manage the operation's state and execution
    // -------------------------------------------------

    public void start(ExecutionContext executionContext, int workflowPosition, int executionPosition) throws
            UserCancelledException {
        try {
            this.workflowPosition = workflowPosition;

            this.executionPosition = executionPosition;

            // A null argument reuses the stored context; resume relies on this when it calls start
            // for an operation that never started.
            if (executionContext == null) {
                executionContext = this.executionContext;
            }

            // The memory check runs on the chosen context before the stored progress is reset.
            executionContext.workflowExecution.checkMemoryUsage("Starting operation");
            previousPercentageComplete = 0.0d;

            if (executionContext != null) {
                this.executionContext = executionContext;
            }

            if (this.disabled == false) {
                //If this operation requires a case and a case was not previously loaded ask the user if they want to
                // include one.
                if ((this.requiresCase == true) && (executionContext.nuixCase == null)) {
                    LOGGER.info("Operation was started with an empty case");

                    UseCaseOperation useCaseOperation = new UseCaseOperation();

                    //Forward listeners from this operation to the internal use case operation.
                    for (OperationListener operationListener : operationListeners) {
                        useCaseOperation.addOperationListener(operationListener);
                    }

                    useCaseOperation.setExecutionContext(executionContext);

                    UseCaseExecutionDialog dialog = new UseCaseExecutionDialog(executionUiFrame, executionContext,
                            useCaseOperation);
                    dialog.setModal(true);
                    // The modal dialog blocks this thread until the user chooses a case or
                    // cancels.
                    dialog.setVisible(true);

                    if (dialog.canceled == true) {
                        this.executionState = ExecutionState.ERROR;
                        this.exception = new UserCancelledException("Canceled by user");

                        // The cancellation exception is rethrown by the first catch below, so the
                        // generic catch cannot turn it into a stored error.
                        throw this.exception;
                    } else {
                        useCaseOperation.trackFirstCase();
                    }
                }

                // Only NOT_STARTED begins the work. STOPPING, set by a stop before the start, ends
                // as STOPPED. Any other state, such as PAUSING from a pause before the start, does
                // nothing.
                if (this.executionState == ExecutionState.NOT_STARTED) {
                    LOGGER.info("Request to start operation [" + this.toString() + "]");

                    this.wasStartTriggered = true;
                    this.startDateTime = DateTime.now(DateTimeZone.UTC);
                    this.executionState = ExecutionState.RUNNING;

                    // The timer is scheduled before startTriggered, so state updates run while the
                    // hook works on the caller's thread.
                    this.timerTask = new TimerTask(this);
                    this.operationExecutionTimer = new Timer();

                    this.operationExecutionTimer.scheduleAtFixedRate(this.timerTask,
                            TIMER_PERIOD_MS,
                            TIMER_PERIOD_MS);

                    //Hooks to trigger operation actions
                    this.startTriggered();
                } else if (this.executionState == ExecutionState.STOPPING) {
                    LOGGER.info("Request to stop operation before starting [" + this.toString() + "]");
                    this.executionState = ExecutionState.STOPPED;
                }
            } else {
                LOGGER.info("Skipping disabled operation [" + this.toString() + "]");
                // A disabled operation still gets a timer, so that trackFinished's call() has a
                // timer and task to cancel.
                if (this.timerTask == null) {
                    this.timerTask = new TimerTask(this);
                }
                this.operationExecutionTimer = new Timer();
                this.operationExecutionTimer.scheduleAtFixedRate(this.timerTask,
                        TIMER_PERIOD_MS,
                        TIMER_PERIOD_MS);
                this.trackFinished();
            }
        } catch (UserCancelledException e) {
            throw e;
        } catch (Exception e) {
            this.executionState = ExecutionState.ERROR;
            this.exception = e;
        }
    }

    /**
     * If start never moved the operation to RUNNING, resume resets the state to NOT_STARTED and
     * starts it with the stored context and positions. Otherwise it sets RUNNING and calls
     * resumeTriggered.
     */
    public void resume()
            throws Exception {
        LOGGER.info("Request to resume operation [" + this.toString() + "]");

        if (this.wasStartTriggered == false) {
            this.executionState = ExecutionState.NOT_STARTED;

            //If an operation wasn't started, start it instead of resuming it.
            this.start(null, this.workflowPosition, this.executionPosition);
        } else {
            this.executionState = ExecutionState.RUNNING;
            this.resumeTriggered();
        }
    }

    public void pause() {
        LOGGER.info("Request to pause operation [" + this.toString() + "]");

        // Only RUNNING and NOT_STARTED move to PAUSING; every other state stays as it is.
        if ((this.executionState == ExecutionState.RUNNING) || (this.executionState == ExecutionState.NOT_STARTED)) {
            //Set the state to PAUSING.
            this.executionState = ExecutionState.PAUSING;
        }
    }

    /**
     * Before a start, the state goes straight to STOPPED with a warning. A finished operation
     * becomes STOPPED. An active, pausing, paused or not-started operation becomes STOPPING and
     * calls stopTriggered. ERROR, STOPPING and STOPPED are left unchanged.
     */
    public void stop() {
        if (this.wasStartTriggered == false) {
            LOGGER.info("Request to stop operation [" + this.toString() + "] before starting");
            this.trackStopped();
        } else {
            LOGGER.info("Request to stop operation [" + this.toString() + "]");

            if (this.executionState == ExecutionState.FINISHED) {
                this.trackStopped();
            } else if ((this.executionState == ExecutionState.RUNNING) ||
                    (this.executionState == ExecutionState.PAUSING) ||
                    (this.executionState == ExecutionState.PAUSED) ||
                    (this.executionState == ExecutionState.NOT_STARTED)) {
                this.executionState = ExecutionState.STOPPING;
                this.stopRequested = true;

                stopTriggered();
            }
        }
    }

    @Override
    public void call() {
        // Renames the timer thread so that log output shows which operation the tick belongs to.
        Thread.currentThread().setName("Selmevik - Operation #" + this.workflowPosition + " " + this.getName() + " - " +
                "Timer");

        switch (this.executionState) {
            case ERROR:
                this.operationExecutionTimer.cancel();
                this.timerTask.cancel();
                break;
            case FINISHED:
                this.operationExecutionTimer.cancel();
                this.timerTask.cancel();
                break;
            case STOPPED:
                this.operationExecutionTimer.cancel();
                this.timerTask.cancel();
                break;

            default:
                break;
        }

        // updateState still runs on the tick that cancels the timer, which gives every end state
        // one last update.
        try {
            this.updateState();
            boolean thrownBefore = this.transientWarningMessages.contains(this.iu.getString(
                    "General"
                            + "" +
                            ".NuixLicenceBecameInvalid"));

            // A successful update after a licence failure resolves the transient licence warning.
            if (thrownBefore == true) {
                this.addTransientWarning(this.iu.getString("General.NuixLicenceBecameInvalid"), true);
            }
        } catch (LicenceException e) {
            boolean thrownBefore = this.transientWarningMessages.contains(this.iu.getString(
                    "General"
                            + "" +
                            ".NuixLicenceBecameInvalid"));

            // The first failure records the time and raises the transient warning. Later failures
            // become an error once more than 3600 whole seconds have passed; for example, a
            // failure at 3601 s after the first one sets ERROR, and the next tick stops the timer.
            if (thrownBefore == false) {
                this.licenceInvalidStartTime = System.currentTimeMillis();
                this.addTransientWarning(this.iu.getString("General.NuixLicenceBecameInvalid"), false);
            } else {
                long timeElapsed = ((System.currentTimeMillis() - licenceInvalidStartTime) / 1000);

                if (timeElapsed > 3600) {
                    LOGGER.info("Timeout of 3600 seconds has passed since Nuix Licence became invalid. Throwing error" +
                            ".");
                    this.exception = e;
                    this.executionState = ExecutionState.ERROR;
                }

            }
        } catch (IllegalStateException e) {
            // An IllegalStateException is acted on only when a job broker address is set;
            // otherwise it is dropped and the timer keeps ticking.
            if (this.executionContext.jobBrokerIp != null) {
                this.abort();
                LOGGER.error("Error while cleaning up",
                        e);
                this.exception = e;
                this.executionState = ExecutionState.ERROR;
            }
        }
    }

    /**
     * Called by call() on every timer tick; LicenceException and IllegalStateException thrown from
     * here are handled there.
     */
    public abstract void updateState();


    // -------------------------------------------------
    // Methods to manage operation progress
    // -------------------------------------------------

    public String getPrintableStatus() {
        // Produces the state's text and, only for in-progress states such as RUNNING, PAUSING or
        // STOPPING, appends "... " and the printable percentage.
        if (this.executionState == null) {
            return "";
        }

        String result = this.executionState.toString();

        //Append the progress only for states where the operation is in progress
        if ((this.executionState != ExecutionState.NOT_STARTED) &&
                (this.executionState != ExecutionState.FINISHED) &&
                (this.executionState != ExecutionState.PAUSED) &&
                (this.executionState != ExecutionState.ERROR) &&
                (this.executionState != ExecutionState.STOPPED)) {
            result += "... " + this.getPrintablePercentageComplete();
        }

        return result;
    }


    public void setFinishedDateTime() {
        finishedDateTime = DateTime.now(DateTimeZone.UTC);
    }

    // This doesn't include pause time
    public DateTime getEta() {
        // Once a finish time is recorded, it is returned as the ETA.
        if (this.finishedDateTime != null) {
            return this.finishedDateTime;
        }

        if (this.startDateTime == null) {
            return null;
        }

        if (this.historicalProgress == null) {
            this.historicalProgress = new ArrayList<>();
            this.historicalProgress.add(new OperationProgress(0.0d,
                    this.startDateTime));
        }

        double percentageComplete = this.getNormalizedPercentageComplete();

        //Don't give ETA for progresses below 1/10000, and avoid dividing by 0 in the calculations below
        if (percentageComplete <= 0.0001d) {
            return null;
        }

        long operationRunningSeconds = (DateTime.now(DateTimeZone.UTC).getMillis() - this.startDateTime.getMillis()) /
                1000;

        //Linear estimated total seconds at 100% percentage complete
        long linearEstimatedTotalSeconds = (long) (operationRunningSeconds / percentageComplete);
        long linearEstimatedRemainingSeconds = linearEstimatedTotalSeconds - operationRunningSeconds;

        //The moving average window is a third of the linear-estimated remaining time
        long etaMovingAverageSeconds = linearEstimatedRemainingSeconds / 3;

        //Minimum and maximum window sizes.
        etaMovingAverageSeconds = Math.min(etaMovingAverageSeconds, this.maxEtaSeconds);
        etaMovingAverageSeconds = Math.max(etaMovingAverageSeconds, this.minEtaSeconds);

        //Save the current progress for this date time for ETA calculation purposes.
        this.historicalProgress.add(new OperationProgress(percentageComplete, DateTime.now(DateTimeZone.UTC)));

        //Remove historical progress data that is older than the moving average window, keeping at least two entries.
        while (this.historicalProgress.size() > 2) {
            OperationProgress earliestProgress = this.historicalProgress.get(0);

            int earliestProgressAgeInSeconds = Seconds.secondsBetween(earliestProgress.getTimestamp(),
                    DateTime.now(DateTimeZone.UTC)).getSeconds();

            //Stop removal when the progress is younger than the target time to keep ETA window
            if (earliestProgressAgeInSeconds <= etaMovingAverageSeconds) {
                break;
            }

            //Remove the progress
            this.historicalProgress.remove(0);
        }

        //Use the oldest progress in the historical as a reference point
        OperationProgress earliestProgress = this.historicalProgress.get(0);

        if (LOGGER.isDebugEnabled() == true) {
            LOGGER.debug("At " + DateTimeFormat.forPattern("HH:mm:ss").print(DateTime.now(DateTimeZone.UTC)) +
                    " progress " + percentageComplete);
        }

        int earliestProgressAgeInSeconds = Seconds.secondsBetween(earliestProgress.getTimestamp(),
                DateTime.now(DateTimeZone.UTC)).getSeconds();

        //No ETA when the progress has not increased since the reference point
        double deltaPercentage = percentageComplete - earliestProgress.getPercentage();
        // A rise in progress below 0.0001 returns null, which also avoids dividing by zero.
        if (deltaPercentage < 0.0001d) {
            return null;
        }

        //Remaining fraction until completion
        double remainingPercentage = 1.0d - percentageComplete;

        //Estimate remaining seconds based on rate
        int estimatedRemainingSeconds = (int) ((earliestProgressAgeInSeconds / deltaPercentage) * remainingPercentage);
        return DateTime.now(DateTimeZone.UTC).plusSeconds(estimatedRemainingSeconds);
    }

    /**
     * Raw fraction from the subclass; getNormalizedPercentageComplete clamps values outside 0..1
     * and treats an exception as zero.
     */
    protected abstract double getPercentageComplete();

    public ExecutionContext getExecutionContext() {
        return executionContext;
    }

    public void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    public void updateEditorUi() {
        // Requires editorPanel to have been set.
        this.editorPanel.updateUi();
        this.editorPanel.resumeUpdate();
    }

    public String getOptionsText() {
        if (disabled) {
            return iu.getString("Options.Disabled");
        }
        return getOptionsPrintableText();
    }

    /**
     * Uses reflection over public fields. A field is skipped if it is annotated as excluded,
     * transient or static, has a blank "Options.<name>" label, or holds null, false or an empty
     * string. A non-empty collection shows its size, true shows only the label, and other values
     * show as label and value. The parts are sorted, joined with the localized separator and
     * truncated.
     */
    public String getOptionsPrintableText() {
        List<String> options = new ArrayList<>();

        //For each public, non-static, non-transient field in this object
        for (Field field : this.getClass().getFields()) {
            try {
                int fieldModifiers = field.getModifiers();

                //If we are allowed to print the field
                if ((field.getAnnotation(ExcludeFromPrintableOptions.class) == null) && (!Modifier.isTransient(
                        fieldModifiers)) &&
                        (!Modifier.isStatic(fieldModifiers)) && (!Modifier.isPrivate(fieldModifiers)) && (!Modifier.isProtected(fieldModifiers))) {
                    String fieldName = field.getName();

                    //Try to obtain the localized version of the field name
                    String localizedFieldName = iu.getString("Options." + fieldName);

                    //Only print fields that have a localized name and a value that is not null, false or empty
                    if (localizedFieldName.trim().length() != 0) {
                        // An IllegalAccessException here is printed to standard error, and the
                        // field is left out.
                        Object fieldValue = field.get(this);

                        if ((fieldValue != null) && (!fieldValue.equals(false)) && (!fieldValue.toString().equals(""))) {
                            if ((fieldValue instanceof Collection) == true) {
                                int size = ((Collection) fieldValue).size();

                                if (size != 0) {
                                    //If the field value is a list, include its size
                                    options.add(iu.getFormattedString("Options.ListSize",
                                            new Object[]{localizedFieldName,
                                                    size}));
                                }
                            } else if (fieldValue.equals(true)) {
                                options.add(localizedFieldName);
                            } else {
                                String fieldValueString = fieldValue.toString();

                                //Replace newlines with a comma and one space
                                fieldValueString = fieldValueString.replaceAll("\\n+", ", ");

                                //Replace whitespaces with a single space
                                fieldValueString = fieldValueString.replaceAll("\\s+", " ");

                                //Remove whitespaces from start and end
                                fieldValueString = fieldValueString.trim();

                                options.add(iu.getFormattedString("Options.NameValue",
                                        new Object[]{localizedFieldName,
                                                fieldValueString}));
                            }
                        }
                    }
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        // Sort ignoring case
        Collator collator = Collator.getInstance(iu.getLocale());
        // PRIMARY strength makes the sort ignore differences of case and accent.
        collator.setStrength(Collator.PRIMARY);

        Collections.sort(options, collator);

        String optionsString = String.join(iu.getString("General.MultiValueSeparator"), options);

        if (optionsString.length() > MAX_OPTIONS_LENGTH) {
            // For example, a 300-character summary becomes its first 253 characters plus "...",
            // which is 256 characters in total.
            return optionsString.substring(0, (MAX_OPTIONS_LENGTH - 3)) + "...";
        } else {
            return optionsString;
        }
    }

    public abstract String getName();

    public IconType getIconType() {
        String operationName = getName();
        // The icon is looked up by operation name, and IconType.UNKNOWN is returned when there is
        // no entry.
        IconType icon = Icons.getInstance().getOperationIcons().get(operationName);

        if (icon != null) {
            return icon;
        }

        return IconType.UNKNOWN;
    }

    public abstract void normalize();

    /**
     * Returns the prerequisites of this operation for the given activity.
     * An empty list indicates that no prerequisites exist.
     */
    public abstract List<String> getPrerequisites(PrerequisitesActivity activity);

    public static enum PrerequisitesActivity {
        RUN_INTERACTIVE,
        RUN_UNATTENDED,
        SUBMIT_UNATTENDED
    }

    public boolean getUsesWorkers() {
        //Checks whether the operation uses workers to categorize them separately in the UI
        return (this instanceof RemoteWorkerBasedOperation);
    }

    @JsonIgnore
    public com.selmevik.workflowfornuix.utilization.Operation getOperationUtilization(String sessionId) {
        com.selmevik.workflowfornuix.utilization.Operation operationUtilization =
                new com.selmevik.workflowfornuix.utilization.Operation();

        operationUtilization.setOperationName(this.getName());
        operationUtilization.setOperationId(sessionId + "-" + this.executionPosition);
        operationUtilization.setSessionId(sessionId);
        operationUtilization.setOperationWorkflowPosition(this.workflowPosition);
        operationUtilization.setOperationExecutionPosition(this.executionPosition);

        if (!executionState.equals(ExecutionState.ERROR)) {
            operationUtilization.setMimeTypeVolumes(this.getMimeTypeVolumes());
            operationUtilization.setNuixCaseStats(this.getNuixCaseStats());
        } else {
            finishedDateTime = DateTime.now(DateTimeZone.UTC);
        }


        if (startDateTime != null) {
            operationUtilization.setOperationStartEpoch(startDateTime.getMillis());
        }

        if (finishedDateTime != null) {
            operationUtilization.setOperationEndEpoch(finishedDateTime.getMillis());
            operationUtilization.setOperationNextEventEpoch(finishedDateTime.getMillis() + 1);
        }

        // This base class always reports the non-worker type.
        operationUtilization.setOperationType(OperationType.OTHER_NON_WORKER);
        operationUtilization.setOperationHasWarnings(this.getEncounteredWarnings());
        operationUtilization.setOperationHasError(this.executionState.equals(ExecutionState.ERROR));

        return operationUtilization;
    }

    @JsonIgnore
    public List<MimeTypeVolume> getMimeTypeVolumes() {
        // Default of null, which getOperationUtilization stores unchanged in the record.
        return null;
    }

    @JsonIgnore
    public List<NuixCaseStat> getNuixCaseStats() {
        return null;
    }


}
