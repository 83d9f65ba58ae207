package com.selmevik.workflowfornuix.ui;

import com.selmevik.licence.LicenceFactory;
import com.selmevik.licence.ModuleType;
import com.selmevik.licence.services.Credentials;
import com.selmevik.licence.services.LicenceInfo;
import com.selmevik.licence.services.LicenceSession;
import com.selmevik.licence.services.Product;
import com.selmevik.licence.services.WorkflowExecutionLicenceSession;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.LogLevel;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.general.LicenceForm;
import com.selmevik.workflowfornuix.ui.general.QuickRunForm;
import com.selmevik.workflowfornuix.ui.general.WorkflowDesigner;
import com.selmevik.workflowfornuix.ui.general.WorkflowDesignerForm;
import com.selmevik.workflowfornuix.ui.general.WorkflowExecutionEvent;
import com.selmevik.workflowfornuix.ui.general.WorkflowExecutionForm;
import com.selmevik.workflowfornuix.ui.general.WorkflowExecutionListener;
import com.selmevik.workflowfornuix.update.Updater;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import nuix.Case;
import nuix.Utilities;
import nuix.Window;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Entry point from a Nuix script. One shared instance keeps the forms and the licence session and
 * starts the designer, execution, quick run, licence or unattended mode.
 */
public class MainUi {
	private static final Logger LOGGER = LogManager.getLogger(MainUi.class);

	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	private static boolean firstExecution = true;
	private static MainUi instance = null;

	public WorkflowDesigner workflowDesigner;
	public WorkflowExecution workflowExecution;

	WorkflowDesignerForm workflowDesignerForm;
	WorkflowExecutionForm workflowExecutionForm;
	private JFrame activeWindow;
	private ExecutionContext executionContext;
	private String lastWorkflowPath;
	private LicenceFactory licenceFactory;
	private LicenceSession licenceSession;

	/**
	 * Main constructor to use when running from a Nuix script
	 *
	 * @param nuixCase
	 *            a {@link nuix.Case} object
	 * @param nuixWindow
	 *            a {@link nuix.Window} object
	 * @param nuixUtilities
	 *            a {@link nuix.Utilities} object
	 * @param nuixVersion
	 *            the version of the Nuix API
	 * @param mode
	 *            the execution mode
	 */
	public MainUi(Case nuixCase, Window nuixWindow, Utilities nuixUtilities, String nuixVersion,
			int mode) {

		InterfaceMode ui = new InterfaceMode(mode);

		// From designer and execution, we get the real Nuix object
		boolean runningFromWorkstation = ui.getMode() == InterfaceMode.Mode.DESIGNER
				|| ui.getMode() == InterfaceMode.Mode.EXECUTION;

		// The nested object does the work. This outer object is never stored as the shared
		// instance and keeps no state.
		new MainUi(new ExecutionContext(null, nuixCase, nuixWindow, nuixUtilities, nuixVersion, runningFromWorkstation),
				ui);
	}

	/**
	 * Constructor for the quick run mode
	 * 
	 * @param nuixCase
	 *            a {@link nuix.Case} object
	 * @param nuixWindow
	 *            a {@link nuix.Window} object
	 * @param nuixUtilities
	 *            a {@link nuix.Utilities} object
	 * @param nuixVersion
	 *            the version of the Nuix API
	 * @param mode
	 *            the execution mode
	 * @param quickRunOperation
	 *            the operation to run
	 * @throws Exception
	 *             if the mode is the wrong one
	 */
	public MainUi(Case nuixCase, Window nuixWindow, Utilities nuixUtilities, String nuixVersion,
			int mode, String quickRunOperation) throws Exception {
		// Quick run requires mode 2, and any other number throws before anything is created.
		if (mode != InterfaceMode.Mode.QUICKRUN.toInt())
			throw new Exception("Mode must be set to " + InterfaceMode.Mode.QUICKRUN.toInt()
					+ " when specifying quickRunOperation");
		new MainUi(new ExecutionContext(nuixCase, nuixCase, nuixWindow, nuixUtilities, nuixVersion, true),
				new InterfaceMode(quickRunOperation));
	}

	/**
	 * Core constructor, initializes the shared instance
	 *
	 * @param executionContext
	 *            an {@link com.selmevik.workflowfornuix.nuix.ExecutionContext}
	 *            object
	 * @param mode
	 *            the execution mode
	 */
	public MainUi(ExecutionContext executionContext, InterfaceMode mode) {
		// Only the first object constructed becomes the instance. Later constructions
		// re-initialize that first object, so forms and sessions always live on it.
		if (instance == null)
			instance = this;
		instance.initializeMainUi(executionContext, mode);
	}

	/**
	 * Retrieve the mainUI instance
	 *
	 * @return mainUI instance
	 */
	public static MainUi getInstance() {
		return instance;
	}

	/**
	 * Main function to run the software for testing purposes only
	 */
	public static void main(String[] args) throws Exception {
		Logger.getRootLogger().setLevel(Level.INFO);

		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (ClassNotFoundException | IllegalAccessException | UnsupportedLookAndFeelException
				| InstantiationException e) {
			e.printStackTrace();
		}

		// Starts designer mode (0) with no Nuix case, window or utilities, outside the
		// workstation.
		new MainUi(new ExecutionContext(null, null, null, null, "1.2.3.400", false), new InterfaceMode(0));
	}

	/**
	 * Get the licence session
	 *
	 * @return the licence session
	 */
	public LicenceSession getLicenceSession() {
		return licenceSession;
	}

	/**
	 * Set the licence session
	 *
	 * @param licenceSession
	 *            the licence session to use
	 */
	public void setLicenceSession(LicenceSession licenceSession) {
		this.licenceSession = licenceSession;
	}

	/**
	 * Main core initialization of the class
	 *
	 * @param executionContext
	 *            a {@link com.selmevik.workflowfornuix.nuix.ExecutionContext}
	 *            object
	 * @param mode
	 *            the execution mode
	 */
	void initializeMainUi(ExecutionContext executionContext, InterfaceMode mode) {
		LOGGER.info("Started Selmevik Workflow version " + executionContext.getVersion().toString());
		// When a previous window is still visible, it is asked to close through safeClose. Startup
		// continues only if that returns true. A visible window of any other type blocks startup.
		boolean isOnlyActiveWindow = true;

		// Enable closing an existing workflow execution form before being able
		// to start another one
		if (activeWindow != null) {
			LOGGER.debug("--- Active Window" + instance.activeWindow.getClass());
			if (activeWindow.isVisible()) {
				LOGGER.debug("instance.activeWindow.class:" + activeWindow.getClass());
				LOGGER.debug("-> " + mode.getMode());
				isOnlyActiveWindow = false;
				if (activeWindow instanceof WorkflowDesignerForm) {
					isOnlyActiveWindow = instance.workflowDesigner.safeClose();
				} else if (activeWindow instanceof WorkflowExecutionForm) {
					WorkflowExecutionForm previousWorkflowExecutionForm = (WorkflowExecutionForm) activeWindow;
					isOnlyActiveWindow = previousWorkflowExecutionForm.safeClose();
				} else if (activeWindow instanceof QuickRunForm) {
					QuickRunForm previousQuickRunForm = (QuickRunForm) activeWindow;
					isOnlyActiveWindow = previousQuickRunForm.safeClose();
				}
			}
		}

		if (!isOnlyActiveWindow) {
			LOGGER.info("Other instance still running");
			return;
		}
		// The context is replaced only after the previous window has given way.
		this.executionContext = executionContext;

		if (mode.getMode() == InterfaceMode.Mode.UNATTENDED) {
			startUnattended(executionContext);
		} else {
			startUi(executionContext, mode);
		}
	}

	/**
	 * Run Selmevik Workflow without user interface
	 *
	 * @param executionContext
	 *            a {@link com.selmevik.workflowfornuix.nuix.ExecutionContext}
	 *            object
	 */
	void startUnattended(ExecutionContext executionContext) {
		try {
			// Unattended runs require the SCHEDULER module. An IOException while reading the
			// licence info also stops the run.
			if (!LicenceFactory.getInstance().getDeployedLicenceInfo().getModules().contains(ModuleType.SCHEDULER)) {
				throw new IOException("Mode is incompatible with license");
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		System.out.println("Started Selmevik Workflow version " + executionContext.getVersion().toString());
		// A non-null message means the licence is invalid, and the run stops.
		String licenceErrorMessage = LicenceFactory.getInstance(executionContext).getLicenceErrorMessage();
		if (licenceErrorMessage != null) {
			System.err.println(iu.getFormattedString("Licence.Format.Invalid", licenceErrorMessage));
			LOGGER.error("Selmevik Licence is invalid, " + licenceErrorMessage);
			return;
		}

		// The workflow file comes only from the selmevik.workflow.file system property.
		String workflowfile = System.getProperty("selmevik.workflow.file");
		if (workflowfile == null) {
			LOGGER.error(
					"No workflow specified, please use command line argument -Dselmevik.workflow.file to specify the workflow file to use");
			return;
		}
		WorkflowExecution workflowExecution = new WorkflowExecution(executionContext);
		try {
			System.out.println("Running workflow " + workflowfile);
			workflowExecution.openWorkflow(new File(workflowfile));
		} catch (IOException e) {
			System.err.print("Cannot open workflow, " + e.getMessage());
			return;
		}

		String propertyParameterPrefix = "selmevik.parameter.";
		Properties properties = System.getProperties();
		// Each system property selmevik.parameter.X becomes a session parameter X. The name is
		// accepted only if normalizing gives back X or {X}. The first rejected name stops the run,
		// and parameters added before it remain.
		for (String propertyName : properties.stringPropertyNames()) {
			if (propertyName.startsWith(propertyParameterPrefix)) {
				// Sanitize parameter name
				String parameterName = propertyName.substring(propertyParameterPrefix.length());
				String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
				if (!normalizedParameterName.equals(parameterName)
						&& !normalizedParameterName.equals("{" + parameterName + "}")) {
					System.err
							.println("Parameter name " + parameterName + " is invalid. Please use "
									+ normalizedParameterName + " instead");
					return;
				}
				StaticParameter parameter = new StaticParameter();
				parameter.setName(normalizedParameterName);
				parameter.setValue(properties.getProperty(propertyName));
				executionContext.getSessionConfigParameters().put(parameter);
			}
		}

		// Selmevik license
		LicenceFactory licenceFactory = LicenceFactory.getInstance(executionContext);
		Credentials credentials = licenceFactory.getCredentials();
		LicenceInfo licenceInfo = null;
		// Cached licence info is tried only when credentials exist. Otherwise, or if that read
		// fails, the deployed licence is converted instead.
		if (credentials != null)
			try {
				licenceInfo = licenceFactory.getDeployedLicenceInfo();
			} catch (IOException e) {
				LOGGER.warn("Cannot get license info from cache", e);
			}
		if (licenceInfo == null) {
			licenceInfo = LicenceFactory.getInstance().convert(licenceFactory.getDeployedLicence());
		}

		licenceSession = new WorkflowExecutionLicenceSession(workflowExecution, executionContext, credentials,
				licenceInfo, licenceFactory.getNuixLicence(), Product.WORKFLOW,
				executionContext.getVersion().toString(), executionContext.nuixVersion.toString(),
				Options.getInstance().getKey(), Options.getInstance().getDiagnosticLevel());
		setLicenceSession(licenceSession);
		// The workflow was opened above, so the initialized event below has already passed.
		licenceSession.startSchedule();

		// Starting with zero permits makes acquire block until a state change finds the workflow
		// no longer running.
		final Semaphore executionFinishedSemaphore = new Semaphore(0);

		workflowExecution.addWorkflowExecutionListener(new WorkflowExecutionListener() {
			public void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent e) {
			}

			public void workflowExecutionInitialized(WorkflowExecutionEvent e) {
				// Scheduled licence activity starts only once the execution has initialized.
				licenceSession.startSchedule();
			}

			public void workflowExecutionStateChanged(WorkflowExecutionEvent e, ExecutionState newState) {
				if (!workflowExecution.isWorkflowRunning()) {
					executionFinishedSemaphore.release();
				}
			}

			public void workflowExecutionProgress(WorkflowExecutionEvent e,
					int operationWithProgressPosition) {
			}

			public void workflowExecutionPrerequisiteError(WorkflowExecutionEvent event, String title, String msg,
					String msgHtml, Exception e) {
				System.out.println("ERROR: " + msg);
				licenceSession.close();
			}

			public void workflowExecutionLog(WorkflowExecutionEvent e, String message, LogLevel logLevel) {
				if (logLevel == LogLevel.EXECUTION) {
					System.out.println(message);
				} else if (logLevel == LogLevel.ERROR || logLevel == LogLevel.NON_CRITICAL_ERROR) {
					// Non-critical errors are also printed to stderr and labelled ERROR.
					System.err.println(LogLevel.ERROR + ": " + message);
				} else {
					System.out.println(logLevel + ": " + message);
				}
			}

			public void beforeOperationStart(WorkflowExecutionEvent e, Operation newOperation) {
			}

			public void afterOperationFinish(WorkflowExecutionEvent e, Operation oldOperation,
					boolean nextOperationExists) {
			}

			public void afterOperationError(WorkflowExecutionEvent e, Operation operationWithError) {
			}
		});

		workflowExecution.runWorkflow(true);
		try {
			// The calling thread waits here until the workflow finishes. An interrupt skips
			// closing the licence session.
			executionFinishedSemaphore.acquire();
			licenceSession.close();
		} catch (InterruptedException e) {
			System.err.println("Execution interrupted");
		}
	}

	/**
	 * For non-English languages, show a warning that the translation is
	 * automated
	 */
	void showTranslationDisclaimer() {
		// The disclaimer is skipped only for English, based on the locale's language code.
		if (!iu.getLocale().getLanguage().equals("en")) {
			LOGGER.info("Showing translation warning for language " + iu.getLocale().getLanguage());
			String[] options = new String[] { iu.getString("General.Dialogs.Continue") };
			JOptionPane.showOptionDialog(null,
					iu.getString("General.Disclaimer.AutomatedTranslation1") + "\n"
							+ iu.getString("General.Disclaimer.AutomatedTranslation2"),
					iu.getString("ConfigurationPanel.Dialogs.Warning"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
					null, options, options[0]);
		}
	}

	/**
	 * Create the licence UI
	 *
	 * @param mode
	 *            the execution mode
	 */
	void createAndShowLicenceWindow(InterfaceMode mode) {
		LicenceForm licenceForm = null;
		licenceForm = new LicenceForm(executionContext, this);
		licenceForm.setAutoClose(true);
		// Closing the licence window continues startup with firstExecution true, so an invalid
		// licence at that point does not reopen the window.
		licenceForm.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				licenseWindowClosed(true, e, mode);
			}
		});
		licenceForm.setVisible(true);
	}

	/**
	 * Run the user interface after closing the license window
	 *
	 * @param firstExecution
	 *            whether it is the first execution
	 * @param e
	 *            the window event
	 * @param mode
	 *            the execution mode
	 */
	void licenseWindowClosed(boolean firstExecution, WindowEvent e, InterfaceMode mode) {
		// A valid licence starts the UI. On later launches an invalid licence shows the licence
		// window again. On the first launch nothing more happens, because the window was just
		// shown and closed.
		if (licenceFactory.getLicenceErrorMessage() == null) {
			runUi(mode);
		} else if (!firstExecution) {
			createAndShowLicenceWindow(mode);
		}
	}

	/**
	 * Start the user interface
	 *
	 * @param executionContext
	 *            a {@link com.selmevik.workflowfornuix.nuix.ExecutionContext}
	 *            object
	 * @param mode
	 *            the execution mode
	 */
	void startUi(ExecutionContext executionContext, InterfaceMode mode) {
		// firstExecution is static, so the disclaimer and the first licence window appear only
		// once for the loaded class, across all launches.
		if (firstExecution) {
			showTranslationDisclaimer();
		}

		LicenceForm licenceForm = null;

		// This must be set before licenseWindowClosed runs, because it reads the factory.
		licenceFactory = LicenceFactory.getInstance(executionContext);

		if (firstExecution) {
			firstExecution = false;
			createAndShowLicenceWindow(mode);
		} else {
			licenseWindowClosed(false, null, mode);
		}
	}

	/**
	 * Run the user interface once the licence form has been closed
	 *
	 * @param mode
	 *            the execution mode
	 */
	void runUi(InterfaceMode mode) {
		// The update check runs on its own thread, so the UI does not wait for it. It starts on
		// every launch that reaches this point.
		Thread t = new Thread(() -> {
			Updater.getInstance(executionContext).checkForUpdates(false, licenceFactory.getSoftwareSysId(),
					Options.getInstance().getAutoUpdate(), executionContext.getVersion());
		});
		t.setName("Selmevik - Updater");
		t.start();

		switch (mode.getMode()) {
		case DESIGNER:
			startNewDesigner();
			break;
		case EXECUTION:
			startNewExecution(true);
			break;
		case QUICKRUN:
			startNewQuickRun(mode.getQuickRunOperation());
			break;
		// LICENCE and UNATTENDED modes open no further window here.
		default:
			break;
		}
	}

	/**
	 * Get the workflow designer object
	 *
	 * @return the workflow designer object
	 */
	public WorkflowDesigner getWorkflowDesigner() {
		// Reads the designer from the shared instance, not from this object.
		return instance.workflowDesigner;
	}

	/**
	 * Get the workflow execution object
	 *
	 * @return the workflow execution object
	 */
	public WorkflowExecution getWorkflowExecution() {
		return workflowExecution;
	}

	/**
	 * Start the quick run UI
	 *
	 * @param operationName
	 *            the operation to run
	 */
	private void startNewQuickRun(String operationName) {
		workflowExecution = new WorkflowExecution(executionContext);
		// The form is built on the Swing event thread, so activeWindow is set only when that task
		// runs.
		SwingUtilities.invokeLater(() -> {
			QuickRunForm quickRunForm = new QuickRunForm(operationName, executionContext, MainUi.this);
			activeWindow = quickRunForm;
			quickRunForm.setVisible(true);
		});
	}

	/**
	 * Create and show the designer UI for the first time
	 */
	private void startNewDesigner() {
		workflowDesignerForm = new WorkflowDesignerForm();
		activeWindow = workflowDesignerForm;
		// The form must exist before the designer, which takes it. The form then gets the designer
		// back as its controller.
		workflowDesigner = new WorkflowDesigner(workflowDesignerForm, executionContext, MainUi.this);
		workflowDesignerForm.controller = workflowDesigner;

		// The form opens at 1294 by 775 pixels, and a null reference centres it on the screen.
		workflowDesignerForm.setSize(new Dimension(1294, 775));
		workflowDesignerForm.setLocationRelativeTo(null);
		workflowDesignerForm.setVisible(true);
		workflowDesignerForm.requestFocus();
		workflowDesigner.setNewWorkflow();
	}

	/**
	 * Create and show the execution UI for the first time
	 *
	 * @param promptOpenWorkflowFromFile
	 *            whether the UI should ask for the workflow path
	 */
	private void startNewExecution(boolean promptOpenWorkflowFromFile) {
		workflowExecution = new WorkflowExecution(executionContext);
		workflowExecutionForm = new WorkflowExecutionForm(workflowExecution, MainUi.this);
		activeWindow = workflowExecutionForm;
		workflowExecutionForm.controller = workflowExecution;

		workflowExecutionForm.setSize(new Dimension(1294, 775));
		workflowExecutionForm.setLocationRelativeTo(null);
		workflowExecutionForm.setVisible(true);
		workflowExecutionForm.requestFocus();
		workflowExecution.setNewWorkflow();
		if (promptOpenWorkflowFromFile) {
			workflowExecutionForm.openWorkflow();
		}
	}

	/**
	 * Switch from designer mode to execution one
	 *
	 * @param workflowFile
	 *            The workflow to load in the execution UI
	 */
	public void switchToExecution(String workflowFile) {
		// The location is read before dispose, so the execution form opens where the designer was.
		Point windowLocation = workflowDesignerForm.getLocation();
		workflowDesignerForm.dispose();
		workflowDesignerForm = null;

		// An existing execution form is reused. switchToDesigner sets it to null, so coming back
		// after a switch always builds a new one.
		if (workflowExecutionForm == null || workflowExecution == null) {
			startNewExecution(false);
		}
		workflowExecutionForm.setLocation(windowLocation);
		try {
			workflowExecution.openWorkflow(new File(workflowFile));
		} catch (Exception e) {
			workflowExecution.setNewWorkflow();
			workflowExecutionForm.openWorkflow();
		}

		activeWindow = instance.workflowExecutionForm;
	}

	/**
	 * Switch from execution mode to designer one
	 *
	 * @param workflowFile
	 *            The workflow to load in the designer UI
	 */
	public void switchToDesigner(String workflowFile) {
		// The location is read before dispose, so the designer opens where the execution form was.
		Point windowLocation = workflowExecutionForm.getLocation();
		workflowExecutionForm.dispose();
		workflowExecutionForm = null;

		if (workflowDesignerForm == null || workflowDesigner == null) {
			startNewDesigner();
		}
		workflowDesignerForm.setLocation(windowLocation);
		try {
			workflowDesigner.openWorkflow(new File(workflowFile));
		} catch (Exception e) {
			LOGGER.warn("Could not open existing workflow", e);
			workflowDesigner.setNewWorkflow();
		}
		activeWindow = workflowDesignerForm;
	}

	/**
	 * Get the last opened workflow path
	 *
	 * @return the last opened workflow
	 */
	public String getLastWorkflowPath() {
		// The path falls back to the case location, or to an empty string with no case. A
		// non-empty value is cached, and an empty one is computed again on the next call.
		if (lastWorkflowPath == null || lastWorkflowPath.length() == 0) {
			if (executionContext != null && executionContext.nuixCase != null) {
				lastWorkflowPath = executionContext.nuixCase.getLocation().getAbsolutePath();
			} else {
				lastWorkflowPath = "";
			}
		}
		return lastWorkflowPath;
	}

	/**
	 * Set the last opened workflow path
	 *
	 * @param path
	 *            the workflow path
	 */
	public void setLastWorkflowPath(String path) {
		lastWorkflowPath = path;
	}

	/**
	 * Set the main UI instance
	 *
	 * @param instance
	 *            the instance
	 */
	public void setInstance(MainUi instance) {
		// This replaces the static instance that getInstance returns and that later constructors
		// initialize.
		MainUi.instance = instance;
	}

	/**
	 * Get the workflow designer form object
	 *
	 * @return the form
	 */
	public WorkflowDesignerForm getWorkflowDesignerForm() {
		return workflowDesignerForm;
	}

}
