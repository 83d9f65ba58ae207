/*
 * Drives the execution and quick-run windows through the MainUi singleton, with a licence that the
 * class setup deploys and caches. Each test builds its own ExecutionContext and puts a fresh
 * WorkflowExecution into mainUi.workflowExecution so the forms use it. It then starts the run from
 * the UI and polls the execution state until FINISHED. Results are read back from the case, the
 * execution log, the operation table and the events folder. Windows are disposed after every test,
 * so a window lookup in the next test cannot find a leftover one.
 */
package com.selmevik.workflowfornuix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.licence.LicenceFactory;
import com.selmevik.licence.services.Credentials;
import com.selmevik.licence.services.LicenceInfo;
import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.operations.TagItemsOperation;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.execution.workflow.Workflow;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.general.QuickRunForm;
import com.selmevik.workflowfornuix.ui.general.WorkflowExecutionForm;
import com.selmevik.workflowfornuix.ui.operations.configuration.ConfigurationExecutionDialog;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import nuix.Case;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.licenceserver.LicenceServer;

/**
 * The execution and quick-run windows, constructed as MainUi does once the licence window has let
 * the user through with an online activation (credentials and their cached licence information on
 * disk); the usage reporting of each run goes to the licence-server stand-in, which refuses it.
 */
public class ExecutionWindowTest {

	private static LicenceServer licenceServer;
	private static MainUi mainUi;
	private ExecutionContext context;

	/**
	 * The server address is set as a property before MainUi is built, so licence calls from then
	 * on reach that server. The credentials and licence info written through LicenceFactory
	 * represent an earlier online activation.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		licenceServer = new LicenceServer(0);
		System.setProperty("selmevik.licence.server", licenceServer.getAddress());
		new MainUi(WorkflowRun.context(), new InterfaceMode(InterfaceMode.Mode.UNATTENDED.toInt()));
		mainUi = MainUi.getInstance();
		Credentials credentials = new Credentials();
		credentials.setLicenseId("test");
		credentials.setLicenseKey("key");
		LicenceFactory.getInstance().setDeployedCredentials(credentials);
		LicenceInfo licenceInfo = new LicenceInfo();
		licenceInfo.setId("test");
		LicenceFactory.getInstance().cacheLicenseInfo(licenceInfo);
	}

	@AfterClass
	public static void tearDown() {
		// Removes the credentials, the cached licence info and the events written during the
		// class; deleteQuietly ignores any that were never created.
		for (String name : new String[] { LicenceFactory.CREDENTIALS_FILENAME, LicenceFactory.LICENSE_INFO_FILENAME, LicenceFactory.EVENTS_FOLDERNAME }) {
			FileUtils.deleteQuietly(new File(LicenceFactory.getInstance().getLocation(name)));
		}
		licenceServer.stop();
		System.clearProperty("selmevik.licence.server");
	}

	@After
	public void closeWindows() {
		Arrays.stream(Window.getWindows()).forEach(Window::dispose);
	}

	/**
	 * Also replaces the context field that openExecutionWindow and the quick-run test rely on, so
	 * it must run first. Called with no operations, it only prepares a case holding three items,
	 * two of which contain "apple".
	 */
	private File workflowFile(Operation... operations) throws Exception {
		ExecutionContext base = WorkflowRun.context();
		context = new ExecutionContext(base.nuixCase, base.nuixCase, base.nuixWindow, base.nuixUtilities, "9.10.0", true);
		WorkflowRun.load(context, "Jane", "a.txt", "apple pie", "b.txt", "apple tart", "c.txt", "pear");
		Workflow workflow = new Workflow("W");
		workflow.operations.addAll(Arrays.asList(operations));
		File file = File.createTempFile("workflow", ".rfn");
		workflow.saveToFile(file.getAbsolutePath());
		return file;
	}

	/**
	 * The form is given the new WorkflowExecution as its controller before the workflow is reset
	 * and the file is opened into it.
	 */
	private WorkflowExecutionForm openExecutionWindow(File file) {
		mainUi.workflowExecution = new WorkflowExecution(context);
		mainUi.workflowExecutionForm = new WorkflowExecutionForm(mainUi.workflowExecution, mainUi);
		mainUi.workflowExecutionForm.controller = mainUi.workflowExecution;
		mainUi.workflowExecutionForm.setVisible(true);
		mainUi.workflowExecution.setNewWorkflow();
		mainUi.workflowExecutionForm.openWorkflow(file);
		return mainUi.workflowExecutionForm;
	}

	/**
	 * Polls every 100 ms for at most 200 rounds, about 20 seconds, and returns the final value
	 * without failing; only callers that assert the result fail on a timeout.
	 */
	private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		return condition.getAsBoolean();
	}

	@Test
	public void executionWindowRunsWorkflowWithPromptedParameter() throws Exception {
		ConfigurationOperation configuration = new ConfigurationOperation();
		// The prompt lets the value of {fruit_tag} be changed at run time; the coded value Fruit
		// is replaced there by Apple.
		configuration.promptAtExecution = true;
		configuration.parameters.clear();
		configuration.parameters.add(new StaticParameter("{fruit_tag}", "Fruit"));
		TagItemsOperation tag = new TagItemsOperation();
		// Scope "apple" matches two of the three loaded items, hence the expected count of 2.
		tag.scope = "apple";
		tag.tagName = "{fruit_tag}";
		WorkflowExecutionForm form = openExecutionWindow(workflowFile(configuration, tag));
		form.runWorkflow();
		ConfigurationExecutionDialog prompt = WorkflowRun.window(ConfigurationExecutionDialog.class, JTable.class);
		SwingUtilities.invokeAndWait(() -> {
			WorkflowRun.find(prompt.getContentPane(), JTable.class, null).getModel().setValueAt("Apple", 0, 1);
			WorkflowRun.find(prompt.getContentPane(), AbstractButton.class, "OK").doClick();
		});
		waitFor(() -> mainUi.workflowExecution.getExecutionState() == ExecutionState.FINISHED);
		// The empty task runs only after the UI updates queued before it, so the log pane and the
		// table show the finished run when they are read.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals(2, ((Case) context.workstationCase).count("tag:Apple"));
		assertTrue(WorkflowRun.find(form.getContentPane(), JTextPane.class, null).getText().contains("Tagged 2 items"));
		// Row 1 is the tag operation, the second in the workflow; column 4 holds its state.
		assertEquals("Finished", WorkflowRun.find(form.getContentPane(), JTable.class, null).getValueAt(1, 4));
		// The run is expected to leave a file in the events folder whose name has the suffix
		// checked below.
		File refusedEvents = new File(LicenceFactory.getInstance().getLocation(LicenceFactory.EVENTS_FOLDERNAME));
		assertTrue(waitFor(() -> refusedEvents.list() != null && Arrays.stream(refusedEvents.list()).anyMatch(name -> name.endsWith("#SS"))));
	}

	@Test
	public void executionWindowSwitchesToDesigner() throws Exception {
		File file = workflowFile(new TagItemsOperation(), new TagItemsOperation());
		WorkflowExecutionForm form = openExecutionWindow(file);
		SwingUtilities.invokeAndWait(form::switchToDesign);
		assertTrue(!form.isVisible() && mainUi.getWorkflowDesignerForm().isVisible());
		assertEquals(2, mainUi.getWorkflowDesigner().getWorkflow().operations.size());
		assertEquals(file.getAbsolutePath(), mainUi.getWorkflowDesigner().getWorkflowFilename());
	}

	@Test
	public void quickRunRunsTheNamedOperation() throws Exception {
		workflowFile();
		mainUi.workflowExecution = new WorkflowExecution(context);
		QuickRunForm[] form = new QuickRunForm[1];
		SwingUtilities.invokeAndWait(() -> {
			form[0] = new QuickRunForm("tagItems", context, mainUi);
			form[0].setVisible(true);
			// The checks below expect that, after Reset, the operation tags every item in the case
			// with Analysis|ItemsLoaded.
			WorkflowRun.find(form[0].getContentPane(), AbstractButton.class, "Reset").doClick();
			WorkflowRun.find(form[0].getContentPane(), AbstractButton.class, "Run").doClick();
		});
		waitFor(() -> mainUi.workflowExecution.getExecutionState() == ExecutionState.FINISHED);
		Case kase = (Case) context.workstationCase;
		// count("*") counts all items, so equality means none was left untagged; the same number
		// must appear in the log.
		assertEquals(kase.count("*"), kase.count("tag:\"Analysis|ItemsLoaded\""));
		assertTrue(mainUi.workflowExecution.getExecutionLog().contains("Tagged " + kase.count("*") + " items"));
	}

	@Test
	public void quickRunWithoutACaseRunsTheOperationAlone() throws Exception {
		ExecutionContext base = WorkflowRun.context();
		context = new ExecutionContext(null, null, base.nuixWindow, base.nuixUtilities, "9.10.0", true);
		mainUi.workflowExecution = new WorkflowExecution(context);
		SwingUtilities.invokeAndWait(() -> {
			QuickRunForm form = new QuickRunForm("placeholder", context, mainUi);
			form.setVisible(true);
			WorkflowRun.find(form.getContentPane(), AbstractButton.class, "Run").doClick();
		});
		assertTrue(waitFor(() -> mainUi.workflowExecution.getExecutionState() == ExecutionState.FINISHED));
		// Without a case, the quick run builds a workflow of just the named operation.
		assertEquals(1, mainUi.workflowExecution.getWorkflow().operations.size());
	}
}
