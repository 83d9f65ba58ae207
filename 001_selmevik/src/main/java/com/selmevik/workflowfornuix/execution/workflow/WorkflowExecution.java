/*
 * Drives a workflow of operations from loading to completion. It can load a workflow from a file,
 * from XML, from a Workflow object or from a saved paused state, then check prerequisites and
 * start a java.util.Timer that calls call() every refreshMs milliseconds. Each tick takes the
 * single-permit operationStatusRefreshLock, looks at the current operation's state, and either
 * reports progress, halts on error, finishes a stop, or advances through startNextAction;
 * pauseWorkflow, stopWorkflow and abortWorkflow wait on the same semaphore, so they never
 * interleave with a tick. Every log line goes to Log4j, to the listeners, to an in-memory builder
 * and to one log file per tracked case folder.
 */
package com.selmevik.workflowfornuix.execution.workflow;

import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.general.SerializerFactory;
import com.selmevik.utils.general.TimerTask;
import com.selmevik.utils.nuix.ProfileTypeNuix;
import com.selmevik.utils.security.Encryptor;
import com.selmevik.workflowfornuix.execution.events.ScriptWorkflowExecutionListener;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.operations.OperationEvent;
import com.selmevik.workflowfornuix.execution.operations.OperationListener;
import com.selmevik.workflowfornuix.execution.operations.UseCaseOperation;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.general.Icons;
import com.selmevik.workflowfornuix.ui.general.WorkflowExecutionEvent;
import com.selmevik.workflowfornuix.ui.general.WorkflowExecutionListener;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import nuix.CaseFactory;
import nuix.profile.Profile;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;

/**
 * Implements TimerTask.Callback so the TimerTask scheduled in runWorkflow invokes call() on each
 * tick; operations also call call() directly when they finish.
 */
public class WorkflowExecution implements TimerTask.Callback {
	private static final Logger LOGGER = LogManager.getLogger(WorkflowExecution.class);
	/**
	 * Source of every localized string used in log lines, error dialogs and the status HTML and
	 * text, loaded from the "WorkflowText" bundle.
	 */
	private InternationalizationUtils iu;

	private Workflow workflow;
	/**
	 * Path of the workflow file on disk. It is null for new, XML-loaded and saved-state workflows
	 * until getWorkflowFilename or saveToTemporaryFile writes a temp copy;
	 * trackWorkBeingPerformedInCase copies this file into each case, or writes the workflow
	 * directly when it is null.
	 */
	private String workflowFilename; 
	private ExecutionContext executionContext;
	/**
	 * Zero-based index of the current operation. -1 means nothing has started yet, so the first
	 * tick's startNextAction increments it to 0; a value equal to the operation count means the
	 * run has finished.
	 */
	private int workflowExecutionPosition = -1;
	/**
	 * Counts operation starts within one run, including operations repeated by a jump, and is
	 * passed as the third argument of Operation.start; only prepareForRerun resets it.
	 */
	private int operationsExecutionCount = 0;
	/**
	 * One-based operation number to jump to after the current operation finishes normally; call()
	 * consumes it and then sets it to 0, and values of 0 or below mean no jump.
	 */
	private int nextWorkflowExecutionPosition = -1;
	private Timer workflowExecutionTimer;
	private TimerTask timerTask;
	private ExecutionState executionState;
	/**
	 * Single-permit semaphore created fresh by runWorkflow once the prerequisites pass; it
	 * serializes timer ticks against pause, stop and abort, so those three need a run to have
	 * started.
	 */
	private Semaphore operationStatusRefreshLock;
	/**
	 * Paths of the log files that every log call appends to, one per tracked case folder;
	 * prepareForRerun and prepareForResume empty it.
	 */
	private Set<String> logFiles;
	/**
	 * Case folders already seen in this run; the first sighting of a folder backs up the workflow
	 * and starts a log file in it, and later sightings do nothing.
	 */
	private Set<String> caseFolders;
	private List<WorkflowExecutionListener> workflowExecutionListeners;
	/**
	 * Full log text of the run with CRLF line ends. It is replayed into each new log file so that
	 * a file opened late still holds the earlier lines, and it is restored from saved state.
	 */
	private StringBuilder logStringBuilder;
	/**
	 * UTC timestamp string set when a run starts; it prefixes both the workflow backup and the log
	 * file names, so files from separate runs in the same case get different names.
	 */
	private String executionTime;
	private RuntimeMXBean runtimeMXBean;
	private EmailNotifications emailNotifications;
	/**
	 * JVM uptime and total GC time in milliseconds at the previous memory report, used to compute
	 * the deltas for the next report.
	 */
	private long upTime;
	private long gcTime;
	/**
	 * Timer ticks counted since the last memory report; checkMemoryUsage reports once this reaches
	 * 120.
	 */
	private long uiGcSkip;
	/**
	 * Latches so that each low-memory warning is logged once. lowJvmMemory is cleared at run start
	 * and before each operation; lowSystemMemory is cleared only at run start.
	 */
	private boolean lowJvmMemory;
	private boolean lowSystemMemory;
	/**
	 * Timer period in milliseconds, and also the longest time a tick waits for the lock, so a
	 * blocked tick gives up before the next one is due.
	 */
	private int refreshMs = 500;
	/**
	 * True when the run began past position 0. The first FINISHED operation seen after resuming is
	 * then the one completed before the pause, and call() skips re-announcing it.
	 */
	private boolean isResuming = false;
	/**
	 * Whether a case was open when the run paused, and which case folders it had touched; both are
	 * restored from saved state so that runWorkflow can reopen and re-track them on resume.
	 */
	private boolean caseOpenedBeforePausing;
	private Set<String> caseFoldersBeforePausing;
	/**
	 * Listener built from the {wfn_execution_script_file} parameter; runWorkflow removes it at
	 * each start so the parameter is evaluated again during the new run.
	 */
	private ScriptWorkflowExecutionListener scriptWorkflowExecutionListener;
	/**
	 * Set by logError and read by getHasErrors; it stays true until the next runWorkflow, even if
	 * executionState changes afterwards.
	 */
	private boolean encounteredErrors;
	private Map<ProfileTypeNuix, Set<String>> nuixProfiles;
	private Set<Profile> nuixProfileObjects;
	private JFrame uiFrame;
	/**
	 * File name "<executionTime>-<workflow name>.log" used for the log file placed in each tracked
	 * case's Stores/Workflow folder.
	 */
	private String logFileNameTemplate;

	public Set<String> getCaseFolders() {
		return caseFolders;
	}

	public void setUiFrame(JFrame uiWindow){
		this.uiFrame = uiWindow;
	}
	
	/**
	 * Value is one-based and takes effect only when the current operation finishes normally; for
	 * example 3 leads call() to set the position to 1, which startNextAction increments to 2, the
	 * third operation.
	 */
	public void setNextWorkflowExecutionPosition(int id){
		this.nextWorkflowExecutionPosition = id;
	}
	
	public int getWorkflowExecutionPosition() {
		return workflowExecutionPosition;
	}

	/**
	 * Requires setUiFrame to have been called; the stored frame is disposed directly.
	 */
	public void closeUi(){
		this.uiFrame.dispose();
	}

	/**
	 * Waits one second, runs one tick synchronously so that a final state change of the current
	 * operation is processed, then cancels the timer, closes the workflow's case and sets FINISHED
	 * whatever that tick did. The timer must exist, so a run must have started.
	 */
	public void forceFinishedState() {
		LOGGER.info("Sleeping for 1s ...");
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			LOGGER.info("Cannot sleep");
		}
		this.call();
		workflowExecutionTimer.cancel();
		closeCaseOpenedByWorkflow();
		executionState = ExecutionState.FINISHED;
	}
	
	// *************************************
	// Methods for interfacing with UI stuff
	// *************************************
	
	public ExecutionState getExecutionState() {
		return executionState;
	}
	
	// Methods for getting the different parts of workflow execution that goes into the external UI
	public Workflow getWorkflow() {
		return workflow;
	}
	
	// Publicly accessible methods to access the execution context
	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	
	// Sets the execution context and links it back to this execution
	public void setExecutionContext(ExecutionContext executionContext) {
		this.executionContext = executionContext;
		this.executionContext.workflowExecution = this;
	}
	
	/**
	 * Writes the workflow to a temp ".rfn" file named after the workflow, or "Unnamed workflow"
	 * when it has no name, and caches the path; the file is deleted when the JVM exits. If writing
	 * fails, null is returned and the next call tries again.
	 */
	public String getWorkflowFilename() {
		if (workflowFilename == null) {
			try {
				String name = "Unnamed workflow";
				if (workflow.name != null) {
					name = workflow.name;
				}
				File tempWorkflowFile = File.createTempFile(name + " ", ".rfn");
				workflow.saveToFile(tempWorkflowFile.getAbsolutePath());
				tempWorkflowFile.deleteOnExit();
				workflowFilename = tempWorkflowFile.getAbsolutePath();
			} catch (IOException e) {
				LOGGER.warn("Cannot make backup copy of workflow", e);
			}
		}
		return workflowFilename;
	}

	// *****************************************************************************
	// Methods for interacting with the workflow activity polling/callback listener
	// *****************************************************************************
		
	public void addWorkflowExecutionListener(WorkflowExecutionListener workflowExecutionListener) {
		// The list is not synchronized; every fire method iterates over a copy, so a listener may
		// add or remove listeners while it is being notified.
		workflowExecutionListeners.add(workflowExecutionListener);
	}
	
	public void removeWorkflowExecutionListener(WorkflowExecutionListener workflowExecutionListener) {
		workflowExecutionListeners.remove(workflowExecutionListener);
	}
	
	/**
	 * Every fire method follows this pattern: one event built from this execution, a snapshot of
	 * the listener list, and each listener's exception logged and ignored, so one failing listener
	 * never stops the others or the workflow.
	 */
	private void fireWorkflowBeforeInitializedEvent() {
		WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
		List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
		listeners.addAll(workflowExecutionListeners);
		for (WorkflowExecutionListener workflowExecutionListener : listeners) {
			try {
				workflowExecutionListener.beforeWorkflowExecutionInitialized(workflowExecutionEvent);
			} catch(Exception e) {
				LOGGER.error("Error sending notification", e);
			}
		}
	}
	
	private void fireWorkflowAfterInitializedEvent() {
		WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
		List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
		listeners.addAll(workflowExecutionListeners);
		for (WorkflowExecutionListener workflowExecutionListener : listeners) {
			try {
				workflowExecutionListener.workflowExecutionInitialized(workflowExecutionEvent);
			} catch(Exception e) {
				LOGGER.error("Error sending notification", e);
			}
		}
	}
	

	/**
	 * Callers pass the executionState field as it stands, so listeners see the state that was just
	 * set.
	 */
	private void fireWorkflowStatusChangedEvent(ExecutionState executionState) {
		WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
		List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
		listeners.addAll(workflowExecutionListeners);
		for (WorkflowExecutionListener workflowExecutionListener : listeners) {
			try {
				workflowExecutionListener.workflowExecutionStateChanged(workflowExecutionEvent, executionState);
			} catch(ConcurrentModificationException ex){
				// Can be caused by a listener list being modified while it is iterated over
				LOGGER.error("Error sending notification", ex);
			} catch(Exception e) {
				LOGGER.error("Error sending notification", e);
			}
		}
	}

	private void fireWorkflowExecutionProgressEvent(int operationPosition) {
		WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
		List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
		listeners.addAll(workflowExecutionListeners);
		for (WorkflowExecutionListener workflowExecutionListener : listeners) {
			try {
				workflowExecutionListener.workflowExecutionProgress(workflowExecutionEvent, operationPosition);
			} catch(Exception e) {
				LOGGER.error("Error sending notification", e);
			}
		}
	}

	private void fireWorkflowExecutionPrerequisitesError(String errorTitle, String errorMessage, String detailedErrorMessage, Exception exception) {
		WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
		List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
		listeners.addAll(workflowExecutionListeners);
		for (WorkflowExecutionListener workflowExecutionListener : listeners) {
			try {
				workflowExecutionListener.workflowExecutionPrerequisiteError(workflowExecutionEvent, errorTitle, errorMessage, detailedErrorMessage, exception);
			} catch(Exception e) {
				LOGGER.error("Error sending notification", e);
			}
		}
	}

	private void fireWorkflowExecutionLog(String logMessage, LogLevel logLevel) {
		WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
		List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
		listeners.addAll(workflowExecutionListeners);
		for (WorkflowExecutionListener workflowExecutionListener : listeners) {
			try {
				workflowExecutionListener.workflowExecutionLog(workflowExecutionEvent, logMessage, logLevel);
			} catch(Exception e) {
				LOGGER.error("Error sending notification", e);
			}
		}
	}

	private void fireBeforeOperationStart(Operation operation) {
		WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
		List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
		listeners.addAll(workflowExecutionListeners);
		for (WorkflowExecutionListener workflowExecutionListener : listeners) {
			try {
				workflowExecutionListener.beforeOperationStart(workflowExecutionEvent, operation);
			} catch(Exception e) {
				LOGGER.error("Error sending notification", e);
			}
		}
	}

	/**
	 * Listeners are notified before cleanUp runs, so they can still read the operation's transient
	 * results; a failing cleanUp is only logged.
	 */
	private void fireAfterOperationFinish(Operation operation, boolean operationIsLast) {
		WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
		List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
		listeners.addAll(workflowExecutionListeners);
		for (WorkflowExecutionListener workflowExecutionListener : listeners) {
			try {
				workflowExecutionListener.afterOperationFinish(workflowExecutionEvent, operation, operationIsLast);
			} catch(Exception e) {
				LOGGER.error("Error sending notification", e);
			}
		}

		// Remove all transient data once the operation has finished
		try {
			operation.cleanUp();
		} catch(Exception e) {
			LOGGER.error("Cannot perform operation clean-up", e);
		}
	}

	private void fireAfterOperationError(Operation operation) {
		WorkflowExecutionEvent workflowExecutionEvent = new WorkflowExecutionEvent(this);
		List<WorkflowExecutionListener> listeners = new ArrayList<WorkflowExecutionListener>();
		listeners.addAll(workflowExecutionListeners);
		for (WorkflowExecutionListener workflowExecutionListener : listeners) {
			try {
				workflowExecutionListener.afterOperationError(workflowExecutionEvent, operation);
			} catch(Exception e) {
				LOGGER.error("Error sending notification", e);
			}
		}
	}
	
	/**
	 * Runs before the saved state is read, whereas initNotStartedWorkflow initializes after
	 * loading; decryptSavedStateParameters then puts the saved execution parameters into these
	 * initialized collections.
	 */
	void preInitPausedWorkflow() {
		// Initialize dynamic parameters for Ui
		executionContext.initializeDynamicParameters();
		executionContext.initializeBuiltInParameters();
	}

	/**
	 * Leaves the restored position and operation states as they are and only sets PAUSED, so a
	 * later runWorkflow treats the run as a resume.
	 */
	void initPausedWorkflow() {
		executionState = ExecutionState.PAUSED;
		fireWorkflowBeforeInitializedEvent();
		fireWorkflowAfterInitializedEvent();		
	}
	
	/**
	 * Resets the position to -1 and starts a fresh log, so the next run begins at the first
	 * operation; the before and after initialized events fire back to back.
	 */
	void initNotStartedWorkflow() {
		workflowExecutionPosition = -1;
		executionState = ExecutionState.NOT_STARTED;
		logStringBuilder = new StringBuilder();
		
		// Initialize dynamic parameters for Ui
		executionContext.initializeDynamicParameters();
		executionContext.initializeBuiltInParameters();
		fireWorkflowBeforeInitializedEvent();
		fireWorkflowAfterInitializedEvent();
	}
	
	public void setNewWorkflow() {
		LOGGER.info("New Workflow");
		setNewWorkflow(iu.getString("WorkflowExecution.Workflow.UntitledName"));
	}
	
	void setNewWorkflow(String workflowName) {
		LOGGER.info("New Workflow with name " + workflowName);
		workflow = new Workflow(workflowName);
		// Clearing the file name makes getWorkflowFilename write a temp copy on demand and makes
		// trackWorkBeingPerformedInCase save the workflow instead of copying a file.
		workflowFilename = null;
		
		initNotStartedWorkflow();
	}

	public void openWorkflow(File f) throws IOException {
		readWorkflowFromFile(f.getAbsolutePath());
		initNotStartedWorkflow();
	}
	
	// One-time construction of WorkflowExecution to be populated.
	public WorkflowExecution(ExecutionContext executionContext) {
		this.iu = InternationalizationUtils.getInstance("WorkflowText");
		logStringBuilder = new StringBuilder();
		logFiles = new HashSet<String>();
		caseFolders = new HashSet<String>();
		executionState = ExecutionState.NOT_STARTED;
		this.executionContext = executionContext;
		// Operations and helpers reach this execution through executionContext.workflowExecution;
		// closeCaseOpenedByWorkflow, for example, calls checkMemoryUsage through it.
		this.executionContext.workflowExecution = this;

		workflowExecutionListeners = new ArrayList<WorkflowExecutionListener>();
		// Kept for the uptime reading that checkMemoryUsage compares between reports.
		runtimeMXBean = ManagementFactory.getRuntimeMXBean();
		emailNotifications = new EmailNotifications(this);
	}

	public void openWorkflowSavedSate(File f) throws IOException {
		LOGGER.info("Opening workflow from " + f.getAbsolutePath());
		// Read with the platform default charset and handed to the XML overload.
		String workflowSavedStateXml = FileUtils.readFileToString(f, Charset.defaultCharset());
		this.openWorkflowSavedSate(workflowSavedStateXml);
	}
	
	public void openWorkflowSavedSate(String  xml) throws IOException {
		// Order matters: the parameters are initialized first, the saved state then fills them and
		// the workflow, and only then are state and init events set.
		preInitPausedWorkflow();
		this.readWorkflowSavedStateFromXml(xml);
		initPausedWorkflow();
	}
	
	public void openWorkflow(String xml) throws IOException {
		this.readWorkflowFromXml(xml);
		initNotStartedWorkflow();
	}

	/**
	 * Compares by identity rather than equals, so it finds only that exact instance; an operation
	 * replaced by startNextAction with a copy deserialized from its original state is no longer
	 * found, and -1 is returned.
	 */
	public int getOperationPosition(Operation operation) {
		for (int i = 0; i < this.workflow.operations.size(); i++) {
			if (operation == this.workflow.operations.get(i))
				return i;
		}
		return -1;
	}

	public void openWorkflow(Workflow workflow) {
		LOGGER.info("Open workflow from existing workflow " + workflow.name);
		this.workflow = workflow;
		initNotStartedWorkflow();
	}

	/**
	 * True for every state except the five idle or terminal ones listed, so RUNNING, PAUSING,
	 * STOPPING and PENDING all count as running.
	 */
	public Boolean isWorkflowRunning() {
		return executionState != ExecutionState.NOT_STARTED && executionState != ExecutionState.STOPPED && executionState != ExecutionState.PAUSED && executionState != ExecutionState.FINISHED && executionState != ExecutionState.ERROR;
	}
	
	public String getWorkflowXml() throws IOException {
		return workflow.toXml();
	}

	private void readWorkflowFromXml(String xml) throws IOException {
		LOGGER.debug("Opening workflow from XML");
		Workflow openedWorkflow = Workflow.fromXml(xml);
		this.workflow = openedWorkflow;
		// Cleared so no stale file from a previous workflow is used for backups or reported as the
		// workflow location.
		this.workflowFilename = null;
	}

	/**
	 * Replaces the value of every protected or masked parameter with its decrypted protected
	 * value: first the saved execution custom and built-in parameters, which are then put into the
	 * context, then the parameters of each ConfigurationOperation and of its serialized original
	 * state. A failed decryption logs a warning and leaves that parameter as it was, and the
	 * remaining parameters are still processed and put into the context.
	 */
	private void decryptSavedStateParameters(WorkflowExecutionState workflowExecutionState) throws IOException {
		Encryptor encryptor = Encryptor.getDefaultEncryptor();

		// Unwrap execution parameters
		for (StaticParameter parameter: workflowExecutionState.getExecutionCustomParameters()) {
			if (parameter.isProtected() || parameter.isMasked()) {
				try {
					String parameterValue = encryptor.decrypt(parameter.getProtectedValue());
					parameter.setValue(parameterValue);
				} catch (IOException e) {
					this.logWarning(iu.getFormattedString("WorkflowExecution.Exception.CannotDecryptExecutionParameter", parameter.getFriendlyNameAndName()));
					LOGGER.error("Cannot decrypt execution custom parameter " + parameter.getFriendlyNameAndName(), e);
				}
			}
			executionContext.getExecutionCustomParameters().put(parameter);
		}
		for (StaticParameter parameter : workflowExecutionState.getExecutionBuiltInparameters()) {
			if (parameter.isProtected() || parameter.isMasked()) {
				try {
					String parameterValue = encryptor.decrypt(parameter.getProtectedValue());
					parameter.setValue(parameterValue);
				} catch (IOException e) {
					this.logWarning(iu.getFormattedString("WorkflowExecution.Exception.CannotDecryptBuiltInParameter", parameter.getFriendlyNameAndName()));
					LOGGER.error("Cannot decrypt execution built-in parameter " + parameter.getFriendlyNameAndName(), e);
				}
			}
			executionContext.getExecutionBuiltInParameters().put(parameter);
		}

		// Unwrap workflow parameters
		for (Operation operation : this.workflow.operations) {
			// Only ConfigurationOperation exposes a parameter list here, so other operations are
			// left untouched.
			if (!(operation instanceof ConfigurationOperation)) {
				continue;
			}
			ConfigurationOperation configurationOperation = (ConfigurationOperation)operation;
			for (StaticParameter parameter : configurationOperation.parameters) {
				try {
					if (parameter.isProtected() || parameter.isMasked()) {
						parameter.setValue(encryptor.decrypt(parameter.getProtectedValue()));
					}
				} catch (IOException e) {
					this.logWarning(iu.getFormattedString("WorkflowExecution.Exception.CannotDecryptParameter", parameter.getFriendlyNameAndName()));
					LOGGER.error("Cannot decrypt configuration parameter " + parameter.getFriendlyNameAndName(), e);
				}
			}
			// The original state is the serialized copy that startNextAction takes before an
			// operation first runs and restores from on later runs, so its parameters need
			// decrypting as well, or a restored operation would carry protected values.
			String originalState = configurationOperation.getOriginalState();

			// Unwrap parameters of the original state
			if (originalState != null) {
				try {
					ConfigurationOperation originalStateOperation = (ConfigurationOperation) SerializerFactory.getSerializer().deserialize(originalState);
					for (StaticParameter parameter : originalStateOperation.parameters) {
						try {
							if (parameter.isProtected() || parameter.isMasked()) {
								parameter.setValue(encryptor.decrypt(parameter.getProtectedValue()));
							}
						} catch (IOException e) {
							this.logWarning(iu.getFormattedString("WorkflowExecution.Exception.CannotDecryptSavedStateParameter", parameter.getFriendlyNameAndName()));
							LOGGER.error("Cannot decrypt original parameter " + parameter.getFriendlyNameAndName(), e);
						}
					}
					// Reserialized so the stored original state now carries the decrypted values;
					// if this or the deserialization throws, the previous string is kept.
					originalState = SerializerFactory.getSerializer().serialize(originalStateOperation);
					operation.setOriginalState(originalState);
				} catch (IOException e) {
					LOGGER.error("Cannot serialize original state", e);
				}
			}
		}
	}

	/**
	 * Rebuilds the workflow from the saved operation states, restoring each operation's error,
	 * original state, context, warnings, state and timestamps, then restores the log, the
	 * position, the parameters and the case information needed for resuming.
	 */
	private void readWorkflowSavedStateFromXml(String xml) throws IOException {
		WorkflowExecutionState workflowExecutionState = (WorkflowExecutionState) SerializerFactory.getSerializer().deserialize(xml);
		workflowFilename = null;
		// The file name was just cleared, so the workflow is constructed with a null name, which
		// the next line replaces with the saved name.
		this.workflow = new Workflow(workflowFilename);
		this.workflow.name = workflowExecutionState.getWorkflowName();
		for (OperationExecutionState operationExecutionState: workflowExecutionState.getOperationExecutionStates()) {
			Operation operation = operationExecutionState.getOperation();
			operation.setErrorMessage(operationExecutionState.getErrorMessage());
			operation.setOriginalState(operationExecutionState.getOriginalState());
			operation.setExecutionContext(executionContext);
			for (String warningMessage : operationExecutionState.getWarningsMessages()) {
				operation.addWarning(warningMessage);
			}
			operation.executionState = operationExecutionState.getExecutionState();
			if (operationExecutionState.getStartDateTime() != null) {
				operation.startDateTime = new DateTime(operationExecutionState.getStartDateTime());
			}
			if (operationExecutionState.getFinishedDateTime() != null) {
				operation.finishedDateTime = new DateTime(operationExecutionState.getFinishedDateTime());
			}
			this.workflow.operations.add(operation);
		}
		// Seeded with the earlier log, so log files created on resume begin with the full history.
		logStringBuilder =  new StringBuilder(workflowExecutionState.getExecutionLog());
		// Index of the operation that was current when the run paused; runWorkflow steps it back
		// by one if that operation was itself PAUSED.
		workflowExecutionPosition = workflowExecutionState.getExecutionPosition();
		decryptSavedStateParameters(workflowExecutionState);
		caseOpenedBeforePausing = workflowExecutionState.getCaseOpened();
		caseFoldersBeforePausing = workflowExecutionState.getCaseFolders();
	}

	/**
	 * Unlike getWorkflowFilename, this always writes a new temp copy, with a "-" separator, and
	 * replaces any cached path.
	 */
	public void saveToTemporaryFile(String name) throws IOException {
		File tempWorkflowFile = File.createTempFile(name + "-", ".rfn");
		this.workflow.saveToFile(tempWorkflowFile.getAbsolutePath());
		tempWorkflowFile.deleteOnExit();
		workflowFilename = tempWorkflowFile.getAbsolutePath(); 		
	}

	private void readWorkflowFromFile(String filename) throws IOException {
		LOGGER.info("Opening workflow from " + filename);
		File file = new File(filename);
		Workflow openedWorkflow = Workflow.fromFile(filename);
		// The workflow name is taken from the file name with ".rfn" removed, so "Ingest.rfn"
		// becomes "Ingest".
		openedWorkflow.name = file.getName().replace(".rfn", "");
		workflowFilename = file.getAbsolutePath();
		this.workflow = openedWorkflow;
	}

	/**
	 * Resets the log, the file and folder sets, the state and the start counter, so a finished,
	 * stopped or errored execution can be run again.
	 */
	public void prepareForRerun() {
		logStringBuilder = new StringBuilder();
		logFiles = new HashSet<String>();
		caseFolders = new HashSet<String>();
		executionState = ExecutionState.NOT_STARTED;
		executionContext.workflowExecution = this;
		operationsExecutionCount = 0;
	}

	/**
	 * Keeps the log builder but forgets the files and folders, so folders re-tracked on resume get
	 * new log files seeded with the whole log so far.
	 */
	public void prepareForResume() {
		logFiles = new HashSet<String>();
		caseFolders = new HashSet<String>();
	}

	/**
	 * Acts only the first time a folder is seen in this run. If a case is open, the workflow is
	 * backed up as "<executionTime>-<name>.rfn" into that open case's Stores/Workflow folder,
	 * written directly when there is no workflow file and copied otherwise. The given folder is
	 * then recorded and a log file is started in its Stores/Workflow folder.
	 */
	public void trackWorkBeingPerformedInCase(String caseFolder) {
		if (!caseFolders.contains(caseFolder)) {
			if (executionContext.nuixCase != null) {
				// Copy workflow to the case store
				// Make backup copy of the workflow before running
				try {
					File workflowFolder = new File(executionContext.nuixCase.getLocation().getAbsolutePath() + "/Stores/Workflow");
					if (!workflowFolder.exists()) {
						// mkdir creates only the last level, so the Stores folder must already
						// exist under the case location.
						workflowFolder.mkdir();
					}

					File destinationWorkflowFile = new File(workflowFolder.getAbsolutePath() + "/" + executionTime + "-" + workflow.name + ".rfn");
					String effectiveWorkflowFileName = workflowFilename;
					if (effectiveWorkflowFileName == null) {
						workflow.saveToFile(destinationWorkflowFile.getAbsolutePath());
					} else {
						FileUtils.copyFile(new File(workflowFilename), destinationWorkflowFile);
					}
				} catch (IOException e) {
					LOGGER.warn("Cannot make backup copy of workflow", e);
				}				
			}
			caseFolders.add(caseFolder);
			// Relies on caseFolder + "/Stores/Workflow" existing; if the file cannot be created,
			// addNewLogFile logs a warning and the folder gets no log file.
			addNewLogFile(caseFolder + "/Stores/Workflow/" + logFileNameTemplate);
		}
	}

	/**
	 * Matches by plain string prefix, so "/cases/a" also removes files under "/cases/ab".
	 * caseFolders is not touched, so tracking the same folder again does not add its log file
	 * back.
	 */
	public void removeLogFileInFolder(String folder) {
		// Matches are collected first and removed afterwards, because removing from logFiles while
		// iterating over it would throw ConcurrentModificationException.
		Set<String> filesToRemove = new TreeSet<String>();
		for (String logFile : logFiles) {
			if (logFile.startsWith(folder)) {
				filesToRemove.add(logFile);
			}
		}
		logFiles.removeAll(filesToRemove);
	}

	/**
	 * Creates or truncates the file, writes a BOM and the whole cached log, and only then
	 * registers the path so that later log calls append to it; a file that fails to write is never
	 * registered.
	 */
	private void addNewLogFile(String logFile) {
		try {
			LOGGER.info("Logging progress to " + logFile);
			try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile), StandardCharsets.UTF_8))) {
				// Write UTF-8 BOM
				bufferedWriter.write((char)0xFEFF);
				bufferedWriter.write(logStringBuilder.toString());
			}
			logFiles.add(logFile);
		} catch(IOException e) {
			LOGGER.warn("Error writing cached log to log file.", e);
		}
	}

	private void logNewLine() {
		log("");
	}
	
	/**
	 * Plain messages use the EXECUTION level, which adds no prefix in the files or the builder.
	 */
	public void log(String s) {
		log(s, LogLevel.EXECUTION);
	}
	
	public void logInfo(String s) {
		log(s, LogLevel.INFO);
	}

	private void logWarning(String s) {
		log(s, LogLevel.WARNING);
	}
	
	/**
	 * Besides marking the run as having errors, the ERROR level makes log set executionState to
	 * ERROR, which stops isWorkflowRunning from returning true.
	 */
	private void logError(String s) {
		encounteredErrors = true;
		log(s, LogLevel.ERROR);
	}

	/**
	 * Delivers a message in a fixed order: Log4j, listeners, every log file, the in-memory
	 * builder, and finally the state change for ERROR. A null message is dropped entirely; an
	 * empty message skips Log4j but still reaches the listeners, files and builder as a blank
	 * line, which is how logNewLine works.
	 */
	public void log(String message, LogLevel logLevel) {
		if (message == null) {
			LOGGER.error("Received null error message");
			return;
		}
		if (message.length() > 0) {
			// Do not log empty entries to the regular log file
			LOGGER.info(message);
		}

		fireWorkflowExecutionLog(message, logLevel);
		
		// Each file is opened in append mode and closed again for every message; a file that fails
		// is logged and the remaining files are still written.
		for (String logFile : logFiles) {
			try {
				if (logFile != null) {
					try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8))) {
						// Prefixes by level: WARNING and TRANSIENT_WARNING_TRIGGERED get the
						// warning marker, TRANSIENT_WARNING_RESOLVED the resolved marker, ERROR
						// and NON_CRITICAL_ERROR the error marker, and all other levels none.
						if (logLevel == LogLevel.WARNING || logLevel == LogLevel.TRANSIENT_WARNING_TRIGGERED) {
							bufferedWriter.write(iu.getString("WorkflowExecution.Output.Warning"));
						}
						
						if (logLevel == LogLevel.TRANSIENT_WARNING_RESOLVED) {
							bufferedWriter.write(iu.getString("WorkflowExecution.Output.Resolved"));
						}
						
						if (logLevel == LogLevel.ERROR || logLevel == LogLevel.NON_CRITICAL_ERROR) {
							bufferedWriter.write(iu.getString("WorkflowExecution.Output.Error"));
						}
						// Normalizes line ends: "a\nb" becomes "a\r\nb", while "a\r\nb" first
						// becomes "a\r\r\nb" and then returns to "a\r\nb", so existing CRLF pairs
						// are kept.
						bufferedWriter.write(message.replace("\n", "\r\n").replace("\r\r\n", "\r\n"));
						bufferedWriter.write("\r\n");
					}
				}
			} catch(IOException e) {
				LOGGER.warn("Error writing message to log file.", e);
			}
		}
		
		// Same prefixes as in the files, so the builder replayed into a new log file matches what
		// the files already hold.
		if (logLevel == LogLevel.WARNING || logLevel == LogLevel.TRANSIENT_WARNING_TRIGGERED)  {
			logStringBuilder.append(iu.getString("WorkflowExecution.Output.Warning"));
		}
		
		if (logLevel == LogLevel.TRANSIENT_WARNING_RESOLVED)  {
			logStringBuilder.append(iu.getString("WorkflowExecution.Output.Resolved"));
		}
		
		if (logLevel == LogLevel.ERROR || logLevel == LogLevel.NON_CRITICAL_ERROR)  {
			logStringBuilder.append(iu.getString("WorkflowExecution.Output.Error"));
		}
		
		logStringBuilder.append(message.replace("\n", "\r\n").replace("\r\r\n", "\r\n"));
		logStringBuilder.append("\r\n");
		
		// Only ERROR changes the state; NON_CRITICAL_ERROR only adds the marker.
		// handleWorkflowExecutionException depends on this, logging the halt message at ERROR just
		// before notifying listeners.
		if (logLevel == LogLevel.ERROR) {
			executionState = ExecutionState.ERROR;
		}
	}

	/**
	 * Closes the context's case only when it is not the same object as the workstation case,
	 * returning true only in that case. In every other path, including a workstation case, no case
	 * or a failed close, the reference is cleared, memory use is reported and false is returned.
	 */
	public boolean closeCaseOpenedByWorkflow() {
		if (executionContext.nuixCase != null && executionContext.nuixCase != executionContext.workstationCase) {
			try {
				LOGGER.info("Closing Nuix case");
				executionContext.nuixCase.close();
				executionContext.nuixCase = null;
				return true;
			} catch (Exception e) {
				LOGGER.warn("Cannot close Nuix case", e);
			}
		}
		executionContext.nuixCase = null;
		// Reached through executionContext.workflowExecution, which the constructor and
		// setExecutionContext point at this execution.
		executionContext.workflowExecution.checkMemoryUsage("Closed case");
		return false;
	}
	
	public String getExecutionLog() {
		return logStringBuilder.toString();
	}

	/**
	 * Returns the live builder; text appended through it shows up in getExecutionLog and in saved
	 * state, but not in already opened log files.
	 */
	public StringBuilder getLogStringBuilder() {
		return logStringBuilder;
	}

	public void runWorkflow() {
		this.runWorkflow(false);
	}

	/**
	 * Checks every enabled operation for the SUBMIT_UNATTENDED activity and returns the problems
	 * as messages, without changing state or skipping operations that already ran. An operation
	 * that needs a case must come after an enabled UseCaseOperation or be one itself; only the
	 * first offender is reported, because haveCase is then set, so for [A needs a case, B needs a
	 * case] only #1 is listed.
	 */
	public List<String>  getUnattendedSubmitPrerequisites() {
		List<String> result = new ArrayList<String>();
		
		log(iu.getString("WorkflowExecution.Log.VerifyingPrerequisites"));
		boolean prerequisitesSatisfied = true;
		boolean haveCase = false;
		// One-based operation number that also counts disabled operations, so the messages match
		// the numbering shown to the user.
		long operationId = 1;
		for (Operation operation : workflow.operations) {
			if (operation.disabled) {
				LOGGER.info("Skipping prerequisites check for disabled operation " + operationId + " " + operation.getName());
				operationId++;
				continue;
			}
			if (operation instanceof UseCaseOperation) {
				haveCase = true;
			}
			operation.setExecutionContext(this.executionContext);
			Operation.PrerequisitesActivity prerequisitesActivity = Operation.PrerequisitesActivity.SUBMIT_UNATTENDED;
			List<String> prerequisites = operation.getPrerequisites(prerequisitesActivity);
			if (prerequisites != null && prerequisites.size() > 0) {
				prerequisitesSatisfied = false;
				for (String prerequisite : prerequisites) {
					String unsatisfiedPrerequisite = iu.getFormattedString("WorkflowExecution.Log.UnsatisfiedPrerequisite", operationId, operation.getName(), prerequisite);
					result.add(unsatisfiedPrerequisite);
					log(unsatisfiedPrerequisite);
				}
			}
			if (operation.getRequiresCase() && !haveCase) {
				String unsatisfiedPrerequisite = iu.getFormattedString("WorkflowExecution.Log.UseCaseMustBePresent", operationId, operation.getName());
				result.add(unsatisfiedPrerequisite);
				log(unsatisfiedPrerequisite);
				haveCase = true;
			}
			operationId++;
		}		
		return result;
	}
	
	public void runWorkflow(boolean unattended) {
		runWorkflow(unattended, false);
	}
	
	/**
	 * Starts or resumes a run: it resets per-run flags, checks prerequisites for the operations
	 * still to run, reopens the case when resuming, logs system and parameter details, and starts
	 * the timer that drives call().
	 */
	public void runWorkflow(boolean unattended, boolean quickRun) {
		encounteredErrors = false;
		// The script listener from an earlier run is dropped so that
		// checkAndRegisterExecutionScript can register a new one during this run.
		if (scriptWorkflowExecutionListener != null) {
			this.removeWorkflowExecutionListener(scriptWorkflowExecutionListener);
			scriptWorkflowExecutionListener = null;
		}
		lowJvmMemory = false;
		lowSystemMemory = false;
		// STOPPED, FINISHED and ERROR must be reset first, for example through prepareForRerun, or
		// the request is only logged.
		if (executionState != ExecutionState.STOPPED && executionState != ExecutionState.FINISHED && executionState != ExecutionState.ERROR) {
			executionState = ExecutionState.RUNNING;
			Options options = Options.getInstance();
			boolean isEmailEnabled = options.getIsEmailEnabled();
			// The email timer is scheduled when email is enabled and either this is a full run or
			// per-operation notifications are set; a quick run with both per-operation options off
			// schedules nothing.
			boolean isEmailOperationLevel = options.getBoolOption("Email", "NotifyOnOperationComplete", false) || options.getBoolOption("Email", "NotifyOnOperationWarning", false);
			if (isEmailEnabled && (!quickRun || isEmailOperationLevel)) {
				emailNotifications.scheduleNotificationTimer();
			}
			
			// Perform checks to make sure workflow will be ready to run
			isResuming = workflowExecutionPosition > 0;
			// The first operation was paused before it finished, so it is reset and the position
			// returns to -1, making the run start at operation 0 with isResuming false.
			if (workflowExecutionPosition == 0 && workflow.operations.get(0).executionState == ExecutionState.PAUSED) {
				workflow.operations.get(0).executionState = ExecutionState.NOT_STARTED;
				workflowExecutionPosition = -1;
			}
			// A PAUSED current operation did not finish, so it is reset and the position steps
			// back; for example position 3 becomes 2, the first tick sees operation 2 as FINISHED,
			// skips re-announcing it because isResuming is set, and runs operation 3 again.
			if (isResuming) {
				Operation currentOperation = workflow.operations.get(workflowExecutionPosition);
				if (currentOperation.executionState == ExecutionState.PAUSED) {
					currentOperation.executionState = ExecutionState.NOT_STARTED;
					workflowExecutionPosition--;
				}
				this.prepareForResume();

				logNewLine();
				log(iu.getString("WorkflowExecution.Log.VerifyingResumePrerequisites"));
			} else {
				log(iu.getString("WorkflowExecution.Log.VerifyingPrerequisites"));
			}
			StringBuilder workflowUnsatisfiedPrerequisiteHtml = new StringBuilder();
			workflowUnsatisfiedPrerequisiteHtml.append("<h2>" + iu.getString("WorkflowExecution.Log.UnsatisfiedPrerequisites") + "</h2><hr/>");
			boolean prerequisitesSatisfied = true;
			long operationId = 1;
			// Every operation gets the context, even disabled or already executed ones, so later
			// status and parameter calls work on all of them.
			for (Operation operation : workflow.operations) {
				operation.setExecutionContext(this.executionContext);
				if (operation.disabled) {
					LOGGER.info("Skipping prerequisites check for disabled operation " + operationId + " " + operation.getName());
					operationId++;
					continue;
				}
				// operationId is one-based and the position zero-based, so with position 2,
				// operations 1 to 3 are skipped as already executed; a fresh run at -1 skips none.
				if (operationId <= (workflowExecutionPosition + 1)) {
					LOGGER.info("Skipping prerequisites check for previously executed operation " + operationId + " " + operation.getName());
					operationId++;
					continue;
				}
				Operation.PrerequisitesActivity prerequisitesActivity;
				if (unattended) {
					prerequisitesActivity = Operation.PrerequisitesActivity.RUN_UNATTENDED;
				} else {
					prerequisitesActivity = Operation.PrerequisitesActivity.RUN_INTERACTIVE;
				}
				List<String> prerequisites = operation.getPrerequisites(prerequisitesActivity);
				if (prerequisites != null && prerequisites.size() > 0) {
					// The general error is logged once, for the first failing operation; logError
					// also sets the state to ERROR, so after failed prerequisites runWorkflow
					// refuses to run again until the state is reset.
					if (prerequisitesSatisfied) {
						logError(iu.getString("WorkflowExecution.Error.PrerequisitesNotSatisfied"));
						prerequisitesSatisfied = false;
					}
					for (String prerequisite : prerequisites) {
						// Collected as HTML for the prerequisite error event fired at the end.
						workflowUnsatisfiedPrerequisiteHtml.append("<div><b>#" + operationId + " " + operation.getName() + "</b>: " + prerequisite + "</div></br></br>");
					}
					// Stored on the operation so getWorkflowStatusHtml shows the unmet
					// prerequisites in that operation's row.
					operation.setErrorMessage(String.join(", ", prerequisites));
					logError(operation.getName() + ": " + String.join(" ", prerequisites));
				}
				operationId++;
			}
			

			if (prerequisitesSatisfied) {
				// Prerequisites have been satisfied -- time to get started
				log(iu.getString("WorkflowExecution.Log.PrerequisitesSatisfied"));
				
				//Timestamp for generating log directory and log filename
				executionTime = FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC));
				logFileNameTemplate = executionTime + "-" + workflow.name + ".log";
				// A new semaphore for each run, so a permit stuck from an earlier run cannot block
				// this one.
				operationStatusRefreshLock = new Semaphore(1);
			
				logNewLine();
				if (isResuming) {
					log(iu.getFormattedString("WorkflowExecution.Log.ResumingWorkflowExecution", workflow.name, FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
				} else {
					log(iu.getFormattedString("WorkflowExecution.Log.StartingWorkflowExecution", workflow.name, FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
				}

				if (isResuming) {
					if (caseOpenedBeforePausing) {
						// If we're resuming case, make sure case is the same as the previously opened case
						try {
							// Resuming reopens the case recorded in the built-in parameters and
							// accepts it only if its GUID matches the one saved before the pause.
							String lastCaseFolder = executionContext.getExecutionBuiltInParameters().get("{last_case_folder}").getProtectedValue();
							LOGGER.info("Opening previous case from folder: " + lastCaseFolder);
							String lastCaseGuid = executionContext.getExecutionBuiltInParameters().get("{last_case_guid}").getProtectedValue();
							LOGGER.info("Expected GUID: " + lastCaseGuid);
							CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();
							File directory = new File(lastCaseFolder);
							executionContext.nuixCase = caseFactory.open(directory);
							// OPTIONALLY SET TIMEZONE ON OPENED CASE
							String timeZoneId = null;
							String timezoneIdParameter = "{case_timezone_id}";
							// If no case_timezone_id parameter is defined, the text comes back
							// unchanged and no time zone is set. A defined empty value also sets
							// nothing. A valid ID such as "Europe/Oslo" is normalized by
							// DateTimeZone.forID, while an invalid one throws, is logged, and
							// leaves nothing set.
							String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, null);
							if (!timezoneIdParameter.equals(evaluatedTimezoneIdParameter)) {
								if (evaluatedTimezoneIdParameter.length() > 0) {
									try {
										// We have a time zone -- attempt to set it
										DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
										timeZoneId = dateTimeZone.getID();
										LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + timezoneIdParameter);
									} catch (Exception e) {
										LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter , e);
									}
								} else {
									timeZoneId = "";
								}
							}
							

							String caseGuid = executionContext.nuixCase.getGuid();
							LOGGER.info("Opened GUID: " + caseGuid);
							// A different case was found at the saved folder, so it is closed, the
							// error is logged, which sets ERROR, and the run returns without
							// starting the timer.
							if (!caseGuid.equals(lastCaseGuid)) {
								// Not using same case
								executionContext.nuixCase.close();
								executionContext.nuixCase = null;
								logNewLine();
								logError(iu.getFormattedString("WorkflowExecution.Error.CannotOpenPreviousNuixCase", lastCaseFolder, lastCaseGuid, caseGuid));
								fireWorkflowExecutionPrerequisitesError(iu.getString("WorkflowExecution.Error.CannotResumeWorkflow"),
										iu.getString("WorkflowExecution.Error.CannotOpenPreviousNuixCaseMessage"),
										iu.getFormattedString("WorkflowExecution.Error.DifferentCaseDetected", lastCaseFolder, lastCaseGuid, caseGuid), null);
								return;
							}
							// Tracked before the "case was opened" line is logged, so that line
							// also lands in the reopened case's new log file.
							trackWorkBeingPerformedInCase(executionContext.nuixCase.getLocation().getAbsolutePath());
							log(iu.getFormattedString("WorkflowExecution.Log.CaseWasOpened", executionContext.nuixCase.getName()));

							// SET TIME ZONE IF NEEDED
							if (timeZoneId != null && timeZoneId.length() > 0 ) {
								executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);
								log(iu.getFormattedString("UseCaseOperation.Log.Timezone", FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(timeZoneId))));
							}
						} catch (ParameterException|IOException e) {
							LOGGER.info("Cannot open case", e);
							closeCaseOpenedByWorkflow();
							logNewLine();
							logError(iu.getFormattedString("WorkflowExecution.Error.CannotOpenNuixCasePreviouslyUsed", e.getLocalizedMessage()));
							fireWorkflowExecutionPrerequisitesError(iu.getString("WorkflowExecution.Error.CannotResumeWorkflow"),
									iu.getString("WorkflowExecution.Error.CannotOpenPreviousNuixCaseMessage"),
									e.getLocalizedMessage(), e);				
							return;
						}
					}
					// Re-tracks every folder touched before the pause, giving each a new log file;
					// the folder of the reopened case is already tracked and is skipped by the
					// contains check.
					if (caseFoldersBeforePausing != null) {
						for (String caseFolder : caseFoldersBeforePausing) {
							trackWorkBeingPerformedInCase(caseFolder);
						}
					}
				}

				// **********************
				// Show System information
				// **********************
		        try {
					// System details are logged after case tracking, so they reach every case log
					// file opened so far.
					log(iu.getFormattedString("WorkflowExecution.Log.ServerAddress", InetAddress.getLocalHost().getHostName()));
				} catch (UnknownHostException e) {
					LOGGER.warn("Cannot get server name.", e);
				}
				log(iu.getFormattedString("WorkflowExecution.Log.NuixVersion", executionContext.nuixVersion));
				log(iu.getFormattedString("WorkflowExecution.Log.SelmevikVersion", executionContext.getVersion()));
				if (workflowFilename != null) {
					log(iu.getFormattedString("WorkflowExecution.Log.WorkflowLocation", workflowFilename));
				}

				// List user profile parameters
				for (Parameter parameter : executionContext.getUserConfigParameters().getParameters()) {
					try {
						log(iu.getFormattedString("WorkflowExecution.Log.ProfileParameter", parameter.getFriendlyNameAndName(), parameter.getMaskedValue()));
					} catch (ParameterException e) {
						log(iu.getFormattedString("WorkflowExecution.Log.ProfileParameterException", parameter.getFriendlyNameAndName(), e.getLocalizedMessage()));
					}
				}

				// List per-session parameters
				for (Parameter parameter : executionContext.getSessionConfigParameters().getParameters()) {
					try {
						log(iu.getFormattedString("WorkflowExecution.Log.JobParameter", parameter.getFriendlyNameAndName(), parameter.getMaskedValue()));
					} catch (ParameterException e) {
						log(iu.getFormattedString("WorkflowExecution.Log.JobParameterException", parameter.getFriendlyNameAndName(), e.getLocalizedMessage()));
					}
				}
				
				// Start timer 
				timerTask = new TimerTask(this);
				workflowExecutionTimer = new Timer();
				
				fireWorkflowStatusChangedEvent(executionState);
				fireWorkflowExecutionProgressEvent(0);
				workflowExecutionTimer.scheduleAtFixedRate(timerTask, 0, refreshMs);
			} else {
				// Prerequisites failed; the state is already ERROR from logError, and the timer is
				// never started.
				logNewLine();
				fireWorkflowExecutionPrerequisitesError(iu.getString("WorkflowExecution.Error.CannotRunWorkflow"),
						iu.getString("WorkflowExecution.Error.PrerequisitesNotSatisfied"),
						workflowUnsatisfiedPrerequisiteHtml.toString(), null);
			}
		} else {
			LOGGER.error("Asked to run workflow when workflow is in state " + executionState);
		}
	}

	private void setWorkflowExecutionPosition(int workflowExecutionPosition) {
		this.workflowExecutionPosition = workflowExecutionPosition;
	}

	/**
	 * Logs the exception text as NON_CRITICAL_ERROR, which only adds the marker, then the halt
	 * message at ERROR, which sets the state to ERROR; it then cancels the timer, closes the
	 * workflow's case and notifies listeners with ERROR. The halt message names the operation at
	 * workflowExecutionPosition, so currentOperation is expected to be that one.
	 */
	private void handleWorkflowExecutionException(Exception e, Operation currentOperation) {
		logNewLine();
		LOGGER.info("Handling workflow exception for operation " + currentOperation.getName() + ".", e);
		String operationErrorMessage = ExceptionUtils.getExceptionPrintableMessage(e);

		log(operationErrorMessage, LogLevel.NON_CRITICAL_ERROR);
		logNewLine();
		String workflowErrorMessage = iu.getFormattedString("WorkflowExecution.Error.ExecutionHalted", this.workflow.operations.get(this.workflowExecutionPosition).toString());
		// Stored so getWorkflowStatusHtml and the saved state show why this operation stopped.
		currentOperation.setErrorMessage(operationErrorMessage);
		log(workflowErrorMessage, LogLevel.ERROR);
		LOGGER.error("Execution error", e);
		workflowExecutionTimer.cancel();
		closeCaseOpenedByWorkflow();
		
		// Notify listeners that workflow has encountered an error
		fireWorkflowStatusChangedEvent(executionState);
	}

	/**
	 * Serializes a WorkflowExecutionState snapshot of this execution and then runs
	 * decryptSavedStateParameters on that snapshot, which also puts its execution parameters into
	 * the context and rewrites the original states of ConfigurationOperations. Returns null if
	 * either step throws IOException.
	 */
	public String saveState() {
		try {
			WorkflowExecutionState workflowExecutionState = new WorkflowExecutionState(this);
			String serialization = SerializerFactory.getSerializer().serialize(workflowExecutionState);
			decryptSavedStateParameters(workflowExecutionState);
			return serialization;
		} catch (IOException e) {
			LOGGER.error("Cannot save state", e);
			return null;
		}
	}
	
	/**
	 * Blocks on the lock, unlike call()'s timed tryAcquire, so a pause never lands in the middle
	 * of a tick. NOT_STARTED or PENDING pauses at once; RUNNING becomes PAUSING and asks the
	 * current operation, or the first when none has started, to pause, and startNextAction later
	 * sets PAUSED. An interrupt restores the interrupt flag and returns without releasing, since
	 * no permit was taken.
	 */
	public void pauseWorkflow() {
		try {
			LOGGER.info("Pausing workflow, waiting for lock");
			operationStatusRefreshLock.acquire();
		} catch (InterruptedException e) {
			LOGGER.warn("Thread interrupted", e);
			Thread.currentThread().interrupt();
			return;
		}
		try {
			if (executionState == ExecutionState.NOT_STARTED || executionState == ExecutionState.PENDING) {
				// Pause call is issued before thread has started. Instead of changing the state to paused/pausing and waiting for thread to start,
				// simply act as if the thread has started and then immediately paused.				
				triggerExecutionPaused();
			} else if (executionState == ExecutionState.RUNNING) {
				LOGGER.info("Setting Paused state");
				executionState = ExecutionState.PAUSING;
				// Tell current operation that it should pause
				int pauseOperation = workflowExecutionPosition;
				if (pauseOperation < 0) {
					pauseOperation = 0;
				}
				workflow.operations.get(pauseOperation).pause();
				fireWorkflowStatusChangedEvent(executionState);
			} else {
				LOGGER.error("Cannot pause workflow because it is not running");
			}
		} catch(Exception e) {
			LOGGER.error("Error while pausing workflow", e);
		}
		// Released on every path that acquired the permit, because all exceptions in the block
		// above are caught first.
		operationStatusRefreshLock.release();
	}
	
	/**
	 * The position must point at a valid operation, because the lookup runs before the state
	 * check. From PAUSED or PAUSING it sets RUNNING and resumes that operation; a
	 * UserCancelledException ends the run as STOPPED, the same way a cancelled start does in
	 * startNextAction.
	 */
	public void resumeWorkflow() {
		Operation currentOperation = workflow.operations.get(workflowExecutionPosition);
			
		if (executionState == ExecutionState.PAUSED || executionState == ExecutionState.PAUSING) {
			LOGGER.info("Workflow resume requested on " + FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC)));
			executionState = ExecutionState.RUNNING;
			try {
				currentOperation.resume();
			} catch (UserCancelledException e) {
				logNewLine();
				logWarning(iu.getFormattedString("WorkflowExecution.Warning.ExecutionCancelled", workflowExecutionPosition + 1, workflow.operations.size(), this.workflow.operations.get(this.workflowExecutionPosition).toString()));
				LOGGER.error("Execution error", e);
				currentOperation.trackStopped();
				executionState = ExecutionState.STOPPED;
				workflowExecutionTimer.cancel();
				closeCaseOpenedByWorkflow();
				fireWorkflowStatusChangedEvent(executionState);
				return;
			} catch(Exception e) {
				handleWorkflowExecutionException(e, currentOperation);
			}
			log(iu.getFormattedString("WorkflowExecution.Log.OperationResumedOn", workflowExecutionPosition + 1, workflow.operations.size(), currentOperation.toString(), FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
			fireWorkflowStatusChangedEvent(executionState);
		} else {
			LOGGER.error("Cannot pause workflow because it is not paused");
		}
	}
	
	/**
	 * Sets STOPPING and tells the current operation to stop; call() ends the run once that
	 * operation reports STOPPED. Before the first operation has started, the state goes straight
	 * to STOPPED and the first operation is still told to stop; the first tick then finds the
	 * workflow not running and only logs a warning.
	 */
	public void stopWorkflow() {
		try {
			LOGGER.info("Stopping workflow, waiting for lock");
			operationStatusRefreshLock.acquire();
		} catch (InterruptedException e) {
			LOGGER.warn("Thread interrupted", e);
			Thread.currentThread().interrupt();
			return;
		}
		try {
			LOGGER.info("Stopping");
			executionState = ExecutionState.STOPPING;
			// Tell current operation that it should stop
			int stopOperation = workflowExecutionPosition;
			if (stopOperation < 0) {
				LOGGER.warn("Cannot stop workflow because it had not yet started, sending stop command to first operation");
				stopOperation = 0;
				executionState = ExecutionState.STOPPED;
			}
			workflow.operations.get(stopOperation).stop();
			fireWorkflowStatusChangedEvent(executionState);
		} catch(Exception e) {
			LOGGER.error("Error while stopping workflow", e);
		}
		operationStatusRefreshLock.release();
	}
	
	/**
	 * Same state changes as stopWorkflow, but calls abort on the operation, so call() finishes an
	 * aborted run with the same stopped warning.
	 */
	public void abortWorkflow() {
		try {
			LOGGER.info("Aborting workflow, waiting for lock");
			operationStatusRefreshLock.acquire();
		} catch (InterruptedException e) {
			LOGGER.warn("Thread interrupted", e);
			Thread.currentThread().interrupt();
			return;
		}
		try {
			LOGGER.info("Aborting");
			executionState = ExecutionState.STOPPING;
			// Tell current operation that it should stop
			int stopOperation = workflowExecutionPosition;
			if (stopOperation < 0) {
				LOGGER.warn("Cannot abort workflow because it had not yet started, sending abort command to first operation");
				stopOperation = 0;
				executionState = ExecutionState.STOPPED;
			}
			workflow.operations.get(stopOperation).abort();
			fireWorkflowStatusChangedEvent(executionState);
		} catch(Exception e) {
			LOGGER.error("Error while aborting workflow", e);
		}
		operationStatusRefreshLock.release();
	}
	
	public boolean getCaseOpenedBeforePausing() {
		return caseOpenedBeforePausing;
	}
	
	/**
	 * Evaluating an undefined parameter returns the name unchanged, so a different result means a
	 * script file was given. The script is registered at most once per run; this runs after each
	 * finished operation, so a parameter defined by an earlier operation takes effect from the
	 * next event on.
	 */
	private void checkAndRegisterExecutionScript() {
		String workflowExecutionParameterName = "{wfn_execution_script_file}";
		String executionScriptFileName = workflowExecutionParameterName;
		try {
			executionScriptFileName = executionContext.evalParameters(workflowExecutionParameterName, null);
		} catch (ParameterException e) {
			e.printStackTrace();
		}
		if (!executionScriptFileName.equals(workflowExecutionParameterName) && scriptWorkflowExecutionListener == null) {
			// Log the name of the callback script
			executionContext.workflowExecution.log(iu.getFormattedString("WorkflowExecution.Log.SettingWorkflowExecutionCallback", executionScriptFileName), LogLevel.EXECUTION);
			// Register the script to receive events from this workflow
			scriptWorkflowExecutionListener = new ScriptWorkflowExecutionListener(executionScriptFileName, executionContext);
			this.addWorkflowExecutionListener(scriptWorkflowExecutionListener);
		}
	}
	
	/**
	 * Records whether a case was open before closing it, so that a later resume knows to reopen
	 * that case.
	 */
	private void triggerExecutionPaused() {
		executionState = ExecutionState.PAUSED;
		if (workflowExecutionTimer != null) {
			workflowExecutionTimer.cancel();
		}
		
		log(iu.getFormattedString("WorkflowExecution.Log.WorkflowExecutionPausedOn", FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
		
		// Clean up case used by workflow
		caseOpenedBeforePausing = executionContext.nuixCase != null;
		closeCaseOpenedByWorkflow();
		fireWorkflowStatusChangedEvent(executionState);
	}
	
	/**
	 * Moves to the next operation: it pauses if a pause is pending, finishes the run past the last
	 * operation, skips disabled operations by recursing, and otherwise restores or snapshots the
	 * operation, attaches a listener and starts it. It is called from call() while the lock is
	 * held.
	 */
	private void startNextAction() {
		if (this.isWorkflowRunning()) {
			// Allow an operation that received a pause call to complete successfully up to the last operation. Then, pause.
			if (executionState == ExecutionState.PAUSING && workflowExecutionPosition != workflow.operations.size() - 1) {
				triggerExecutionPaused();
			} else {
				lowJvmMemory = false;
				workflowExecutionPosition++;
				if (workflowExecutionPosition >= workflow.operations.size()) {
					logNewLine();
					boolean warningsEncountered = false;
					// Any operation with warnings makes the finish message mention warnings.
					for (Operation operation: workflow.operations) {
						if (operation.getEncounteredWarnings()) {
							warningsEncountered = true;
							break;
						}
					}
					if (warningsEncountered) {
						log(iu.getFormattedString("WorkflowExecution.Log.ExecutionFinishedWithWarnings", FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
					} else {
						log(iu.getFormattedString("WorkflowExecution.Log.ExecutionFinishedOn", FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
					}
					executionState = ExecutionState.FINISHED;
					workflowExecutionTimer.cancel();
					closeCaseOpenedByWorkflow();
					fireWorkflowStatusChangedEvent(executionState);
				} else {
					Operation currentOperation = workflow.operations.get(workflowExecutionPosition);
					fireWorkflowExecutionProgressEvent(workflowExecutionPosition);

					//Hack -- resetting last operation executionState to indicate (in case of pause) that it wasn't yet executed
					workflow.operations.get(workflowExecutionPosition).executionState = ExecutionState.NOT_STARTED;
					// Each disabled operation adds one recursive call, and a pending pause or stop
					// is checked again at the next operation.
					if (currentOperation.disabled) { 
						logNewLine();
						log(iu.getFormattedString("WorkflowExecution.Log.SkippingDisabledOperation", workflowExecutionPosition + 1, workflow.operations.size(), workflow.operations.get(workflowExecutionPosition).toString(), FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
						startNextAction();
					} else {
						// Start next operation
						try {
							logNewLine();
							// Warnings are read from the current instance before it may be
							// replaced, so they carry over to the restored copy.
							Set<String> previousWarningMessages = currentOperation.getWarningMessages();
							String originalState = currentOperation.getOriginalState();
							// On the first start the operation is serialized as its original
							// state. On later starts, such as a rerun, a resume or a jump back, a
							// fresh copy is deserialized from that state and replaces it in the
							// list, so changes made during an earlier execution are discarded.
							if (originalState != null) {
								Operation operation = (Operation) SerializerFactory.getSerializer().deserialize(originalState);
								workflow.operations.set(workflowExecutionPosition, operation);
								currentOperation = operation;								
								currentOperation.setOriginalState(originalState);
							} else {
								originalState = SerializerFactory.getSerializer().serialize(currentOperation);
								currentOperation.setOriginalState(originalState);
							}
							if (previousWarningMessages != null) {
								currentOperation.setInitialWarnings(previousWarningMessages);
							}
							log(iu.getFormattedString("WorkflowExecution.Log.StartingOperation", workflowExecutionPosition + 1, workflow.operations.size(), this.workflow.operations.get(this.workflowExecutionPosition).toString(), FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
							if (currentOperation.notes != null && currentOperation.notes.trim().length() > 0) {
								log(iu.getFormattedString("WorkflowExecution.Log.CurrentOperationNotes", currentOperation.notes.trim()));
							}

							// If we're getting ready to run the next operation and we're in a paused state, tell the new operation to pause
							if (executionState == ExecutionState.PAUSING) {
								workflow.operations.get(workflowExecutionPosition).pause();
							} else if (executionState == ExecutionState.STOPPING) {
								workflow.operations.get(workflowExecutionPosition).stop();
							}

							// Report initial progress
							updateOperationProgressStatus(currentOperation);
							
							// Monitor status and log changes 
							currentOperation.addOperationListener(new OperationListener() {
								@Override
								public void operationExecutionLogging(OperationEvent operationEvent, String warningMessage, LogLevel logLevel) {
									WorkflowExecution.this.log(warningMessage, logLevel);
								}

								@Override
								public void executionFinished() {
									WorkflowExecution.this.call();
								}
							});
							fireBeforeOperationStart(currentOperation);
							// Incremented before start, so the first operation started in a run
							// receives 1.
							operationsExecutionCount++;
							currentOperation.start(executionContext, workflowExecutionPosition + 1, operationsExecutionCount);
						} catch(UserCancelledException e) {
							logNewLine();
							logWarning(iu.getFormattedString("WorkflowExecution.Warning.ExecutionCancelled", workflowExecutionPosition + 1, workflow.operations.size(), this.workflow.operations.get(this.workflowExecutionPosition).toString()));
							LOGGER.error("Execution error", e);
							currentOperation.executionState = ExecutionState.STOPPED;
							executionState = ExecutionState.STOPPED;
							workflowExecutionTimer.cancel();
							closeCaseOpenedByWorkflow();
							fireWorkflowStatusChangedEvent(executionState);
						} catch(Exception e) {
							// logError sets ERROR, so the notification below carries the error
							// state.
							logError(iu.getFormattedString("WorkflowExecution.Error.CannotStartOperation", e.getLocalizedMessage()));
							LOGGER.error("Cannot start operation.", e);
							workflowExecutionTimer.cancel();
							closeCaseOpenedByWorkflow();
							fireWorkflowStatusChangedEvent(executionState);
						}
					}
				}
			}
		} else {
			LOGGER.warn("startNextAction() called when workflow was not running");
		}
	}
	
	/**
	 * The operation argument is not used; progress is always reported for the current position.
	 */
	private void updateOperationProgressStatus(Operation operation) {
		fireWorkflowExecutionProgressEvent(workflowExecutionPosition);
	}
	
	private void checkMemoryUsage() {
		checkMemoryUsage(null);
	}
	
	// Frequency count which skips status report until it is time to do a pass on JVM memory checking
	// Timer calls only report every 120th time; calls with a message always report
	public void checkMemoryUsage(String message) {
		// A message forces a report at once and restarts the count. Timer calls report only when
		// ++uiGcSkip reaches 120, which is about once a minute at 500 ms per tick.
		if (message != null) {
			uiGcSkip = 0;
		} else if (++uiGcSkip < 120) {
			return;
		}
		try {
			// With position -1 or past the end, the lookup throws and is only logged at debug
			// level; the memory report still follows.
			Operation currentOperation = workflow.operations.get(workflowExecutionPosition);
			LOGGER.info("Stats trigger: " + (message==null ? "Timer" : message) + "\t" + currentOperation.getName() + ": " + currentOperation.getPrintableStatus());
		} catch (Exception e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cannot get operation printable percentage complete", e);
			}
		}
		
		uiGcSkip=0;
		// Display memory usage information
		long currentUpTime = runtimeMXBean.getUptime();
		long currentGcTime = 0;
		for (GarbageCollectorMXBean garbageCollectorMXBean: ManagementFactory.getGarbageCollectorMXBeans()) {
			currentGcTime += garbageCollectorMXBean.getCollectionTime();
		}
		// Deltas since the last report; for example 6000 ms of GC over 60000 ms of uptime gives
		// 0.1, printed as "10.00%". The first report measures from JVM start, because upTime
		// starts at 0.
		long deltaUpTime = currentUpTime - upTime;
		long deltaGcTime = currentGcTime - gcTime;
		double percentageGc = (double)deltaGcTime / deltaUpTime;
		
		// Hours and minutes are left out when zero and seconds are always printed, so 65 s prints
		// "1m 5s" and 3 s prints "3s".
		PeriodFormatter periodFormatter = new PeriodFormatterBuilder()
     			.printZeroNever()
     			.appendHours().appendSuffix("h").appendSeparator(" ")
     			.printZeroNever()
     			.appendMinutes().appendSuffix("m").appendSeparator(" ")
     			.printZeroAlways()
     			.appendSeconds().appendSuffix("s")
     			.toFormatter();

		LOGGER.info(
			String.format(Locale.ROOT, "JVM GC time: %s, Total GC time: %s, GC percentage: %.2f%%, Max memory: %s, Total memory: %s, Free memory %s",
				periodFormatter.print(new Period(deltaGcTime)),
				periodFormatter.print(new Period(currentGcTime)),
				100.0 * percentageGc,
				FormattingUtils.sizeToDisplaySize(Runtime.getRuntime().maxMemory()),
				FormattingUtils.sizeToDisplaySize(Runtime.getRuntime().totalMemory()),
				FormattingUtils.sizeToDisplaySize(Runtime.getRuntime().freeMemory())));

		// Additional code to get the OS memory and resources
		try {
			long physicalMemorySize = -1;
	        long freePhysicalMemory = -1;
	        long freeSwapSize = -1;
	        long commitedVirtualMemorySize = -1;

			// The physical memory and swap getters are not on the standard OperatingSystemMXBean
			// interface, so the public "get" methods of the runtime class are found by name and
			// invoked reflectively. The values start at -1, and a positive physical memory size
			// shows they were read.
			OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
	        
	        // Now get all attributes via reflection
	        for (Method method : operatingSystemMXBean.getClass().getDeclaredMethods()) {
	            method.setAccessible(true);
	            if (method.getName().startsWith("get") && Modifier.isPublic(method.getModifiers())) {
		            Object value = 0;
	                try {
	                    value = method.invoke(operatingSystemMXBean);
	                } catch (Exception e) {
	                	e.printStackTrace();
	                }
                    if (method.getName().equals("getTotalPhysicalMemorySize")) {
                    	physicalMemorySize = (Long)value;
                    }
                    if (method.getName().equals("getFreePhysicalMemorySize")) {
                    	freePhysicalMemory = (Long)value;
	                }
                    if (method.getName().equals("getFreeSwapSpaceSize")) {
                    	freeSwapSize = (Long)value;
	                }
                    if (method.getName().equals("getCommittedVirtualMemorySize")) {
                    	commitedVirtualMemorySize = (Long)value;
	                }
	            }
	        }
	        if (physicalMemorySize > 0) {
	        	// So these were retrieved, so just output them
	    		LOGGER.info(
	    				String.format(Locale.ROOT, "OS Physical memory: %s, Free Physical Memory: %s, Free Swap Size: %s, Committed Virtual Memory: %s",
		    				FormattingUtils.sizeToDisplaySize(physicalMemorySize),
		    				FormattingUtils.sizeToDisplaySize(freePhysicalMemory),
		    				FormattingUtils.sizeToDisplaySize(freeSwapSize),
		    				FormattingUtils.sizeToDisplaySize(commitedVirtualMemorySize)));
	    		
	    		// Alert if system free physical memory is very low
    			if (freePhysicalMemory < 100000 && !lowSystemMemory) {
    				logWarning(iu.getString("WorkflowExecution.Warning.LowSystemMemory"));
    				lowSystemMemory = true;
    			}
	        }
		} catch (Throwable exception) {
			// When it fails, just catch it and do nothing to keep the logic rolling
		}
		
		// Check GC versus total memory usage
		if (upTime != 0 && (deltaUpTime > 60000) && (percentageGc > 0.9) && !lowJvmMemory) {
			logWarning(iu.getString("WorkflowExecution.Warning.LowJVMMemory"));
			lowJvmMemory = true;
		}
		// Stored after the checks, so the next report's deltas cover only the time since this one.
		upTime = currentUpTime;
		gcTime = currentGcTime;
	}

	// Call-back for workflow timer
	@Override
	public void call() {
		// Names the calling thread, either the timer thread or the operation's thread, so it can
		// be told apart in logs and thread dumps.
		Thread.currentThread().setName("Selmevik - WorkflowExecution");
		try {
			boolean lockAcquired = operationStatusRefreshLock.tryAcquire(refreshMs, TimeUnit.MILLISECONDS);
			if (!lockAcquired) {
				return;
			}
		} catch (InterruptedException e) {
			return;
		}
		checkMemoryUsage();
		
		try {
			if (workflowExecutionPosition < 0) {
				// Execution has just started - start first operation
				startNextAction();
			} else if (workflowExecutionPosition < workflow.operations.size()) {
				// We have current operation to work with
				Operation currentOperation = workflow.operations.get(workflowExecutionPosition);
				fireWorkflowExecutionProgressEvent(workflowExecutionPosition);

				// Listeners hear of the operation error first, then the workflow is halted with
				// the exception stored on the operation.
				if (currentOperation.executionState == ExecutionState.ERROR) {
					// There was an exception with the execution
					updateOperationProgressStatus(currentOperation);
					fireAfterOperationError(currentOperation);
					handleWorkflowExecutionException(currentOperation.getException(), currentOperation);
				} else if (currentOperation.executionState == ExecutionState.FINISHED) {
					// Operation is finished - move on to the next one
					checkAndRegisterExecutionScript();
					if (!isResuming && executionState != ExecutionState.PAUSED) {
						// Can only mark operations that are actually finished
						// Avoid counting abandoned operation in a resumed item -- but count resumed item as the operation itself might have triggered the pause call
						currentOperation.setFinishedDateTime();
						fireAfterOperationFinish(currentOperation, workflowExecutionPosition == workflow.operations.size() - 1);
						log(iu.getFormattedString("WorkflowExecution.Log.OperationCompletedOn", workflowExecutionPosition + 1, workflow.operations.size(), currentOperation.toString(), FormattingUtils.dateTimeToLocalString(currentOperation.finishedDateTime)));
						updateOperationProgressStatus(currentOperation);
						
						// The target is one-based and startNextAction adds one, so the position
						// becomes target minus 2; for example target 2 gives 0, which becomes
						// index 1, the second operation. Jumps are taken only on a normal finish,
						// never while skipping the operation re-seen on resume.
						if(this.nextWorkflowExecutionPosition>0) {
							log(iu.getFormattedString("WorkflowExecution.Log.JumpingToOperation", this.nextWorkflowExecutionPosition));
							this.workflowExecutionPosition = this.nextWorkflowExecutionPosition - 2;
							this.nextWorkflowExecutionPosition = 0;
						}
					}
					// Cleared after the first finished operation, so every later operation gets
					// full finish handling.
					isResuming = false;
					startNextAction();
				} else {
					// Operation has neither errored out nor is complete
					updateOperationProgressStatus(currentOperation);
				
					// Check if thread has finished
					if (executionState == ExecutionState.STOPPING && currentOperation.executionState == ExecutionState.STOPPED) {
						logNewLine();
						logWarning(iu.getFormattedString("WorkflowExecution.Warning.ExecutionStopped", FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC))));
						executionState = ExecutionState.STOPPED;
						workflowExecutionTimer.cancel();
						closeCaseOpenedByWorkflow();
						fireWorkflowStatusChangedEvent(executionState);					
					}
				}
			}
		} catch(Throwable e) {
			LOGGER.error("Execution exception", e);
			logError(e.getLocalizedMessage());
			workflowExecutionTimer.cancel();
			closeCaseOpenedByWorkflow();
			fireWorkflowStatusChangedEvent(executionState);
		}
		// Reached after both normal and caught failures; the early returns above never took a
		// permit, so they do not release one.
		operationStatusRefreshLock.release();
	}
	
	/**
	 * Builds an HTML table with one row per operation: its one-based number, icon, name, notes
	 * with any warnings and error, and its status. The status cell's class shows the state: in
	 * progress for RUNNING, STOPPING, PAUSED and PAUSING; complete, or complete with warnings when
	 * warnings or an error message exist, for FINISHED, STOPPED and ERROR; no class otherwise.
	 */
	public String getWorkflowStatusHtml() {
		String result = "<table class=\"workflow-status\">\n";
		
		result += "   <tr>\n";
		result += "       <th class=\"workflow-status-index\">" + iu.getString("WorkflowExecution.Status.HashTagColumn") + "</th>\n";
		result += "       <th class=\"workflow-status-icon\"></th>\n";
		result += "       <th class=\"workflow-status-operation\">" + iu.getString("WorkflowExecution.Status.OperationColumn") + "</th>\n";
		result += "       <th class=\"workflow-status-notes\">" + iu.getString("WorkflowExecution.Status.NotesColumn") + "</th>\n";
		result += "       <th class=\"workflow-status-text\">" + iu.getString("WorkflowExecution.Status.StatusColumn") + "</th>\n";
		result += "   </tr>";
		int operationId = 0;
		
		if (workflow != null && workflow.operations != null) {
			for (Operation operation : workflow.operations)  {
				operationId++;
				result += "   <tr>\n";
				result += "       <td>" + operationId + "</td>\n";
				result += "       <td><img height=\"20\" width=\"20\" class=\"workflow-operation-icon\" src=\"" + Icons.getInstance().getIconUrl(operation.getIconType()) + "\"></td>\n";
				result += "       <td>" + operation.getName() + "</td>\n";
				
				String warningMessage = "";
				if (operation.getEncounteredWarnings()) {
					Set<String> warningsList = operation.getWarningMessages();
					String message = "";
					for (String warning: warningsList) {
						message += iu.getString("WorkflowExecution.Output.Warning") + " " + warning + "<br/>";
					}
					
					warningMessage += "<br /><br />" + message;
				}
				if (operation.getErrorMessage() != null && operation.getErrorMessage().length() > 0) {
					warningMessage += "<br /><br />" + iu.getString("WorkflowExecution.Output.Error") + " " + operation.getErrorMessage() + "";					
				}
				result += "       <td>" + operation.notes + warningMessage + "</td>\n";
				
				if (operation.executionState == ExecutionState.RUNNING || operation.executionState == ExecutionState.STOPPING ||
						operation.executionState == ExecutionState.PAUSED || operation.executionState == ExecutionState.PAUSING) {
					result += "       <td class=\"workflow-status-inprogress\">";
					result += operation.getPrintableStatus() + "</td>\n";
				} else if (operation.executionState == ExecutionState.FINISHED || operation.executionState == ExecutionState.STOPPED ||
						operation.executionState == ExecutionState.ERROR) {
					if (!operation.getEncounteredWarnings() && (operation.getErrorMessage() == null || operation.getErrorMessage().length() <= 0)) {
						// Operation finished successfully
						result += "        <td class=\"workflow-status-complete\"><b>";
						result += operation.getPrintableStatus() + "</b></td>\n";
					} else {
						// Operation finished with warnings
						result += "        <td class=\"workflow-status-complete-with-warnings\"><b>";
						result += operation.getPrintableStatus() + "</b></td>\n";						
					}
				} else {
					result += "       <td>";
					result += operation.getPrintableStatus() + "</td>\n";
				}			
				
				result += "   </tr>\n";
			}
		}
		result += "</table>\n";
		return result;
	}

	/**
	 * Builds tab-separated text, a header plus one line per operation; notes are trimmed and their
	 * newlines turned into spaces so that each operation stays on one line, which needs notes to
	 * be non-null.
	 */
	public String getWorkflowStatusText() {
		String result = "";
		String header = 
				iu.getString("WorkflowExecution.Status.HashTag") + "\t" +
				iu.getString("WorkflowExecution.Status.Operation") + "\t" +
				iu.getString("WorkflowExecution.Status.Notes") + "\t" +
				iu.getString("WorkflowExecution.Status.Options") + "\t" +
				iu.getString("WorkflowExecution.Status.Status");
		result += header + "\n";
		
		int operationPosition = 0;
		if (workflow != null && workflow.operations != null) {
			for (Operation operation : workflow.operations)  {
				operationPosition++;
				result += operationPosition + "\t";
				result += operation.getName() + "\t";				
				result += operation.notes.trim().replace("\n", " ") + "\t";				
				result += operation.getOptionsText() + "\t";
				result += operation.getPrintableStatus() + "\n";
			}
		}
		return result;
	}
	
	public boolean getHasWarnings() {
		for (Operation operation: workflow.operations) {
			if (operation.getEncounteredWarnings()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True if any error was logged this run, even if the state has since moved away from ERROR.
	 */
	public boolean getHasErrors() {
		return encounteredErrors || executionState == ExecutionState.ERROR;
	}
	
	public void setNuixProfiles(Map<ProfileTypeNuix, Set<String>> profiles) {
		nuixProfiles = profiles;
	}
	
	/**
	 * Returns an empty new set when nothing is stored for the type; otherwise it returns the
	 * stored set itself, so changes made to it affect the map.
	 */
	public Set<String> getNuixProfiles(ProfileTypeNuix type) {
		if (nuixProfiles == null) {
			return new HashSet<String>();
		}
		
		Set<String> result = nuixProfiles.get(type);
		if (result == null) {
			return new HashSet<String>();
		}
		
		return result;
	}
}
