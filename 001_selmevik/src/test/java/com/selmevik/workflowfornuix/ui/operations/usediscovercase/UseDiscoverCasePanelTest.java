/*
 * Saves a workflow file holding one operation with both the wait for an active case and the user
 * assignment on. It opens the file in the designer of a fresh unattended main window and unticks
 * the wait checkbox in that operation's editor panel. The operation read back from the designer
 * must then hold assignUserToCase false.
 */
package com.selmevik.workflowfornuix.ui.operations.usediscovercase;

import static org.junit.Assert.assertFalse;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.operations.UseDiscoverCaseOperation;
import com.selmevik.workflowfornuix.execution.workflow.Workflow;
import com.selmevik.workflowfornuix.ui.InterfaceMode;
import com.selmevik.workflowfornuix.ui.MainUi;

import java.awt.Window;
import java.io.File;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * Turning off the wait for an active case turns off the user assignments that depend on it, in
 * the stored operation as on screen.
 */
public class UseDiscoverCasePanelTest {

	@After
	public void closeWindows() {
		// MainUi is reached through getInstance, so the windows are disposed and its designer
		// cleared to leave nothing open for later tests.
		Arrays.stream(Window.getWindows()).forEach(Window::dispose);
		MainUi.getInstance().workflowDesigner = null;
	}

	@Test(timeout = 60000)
	public void noWaitForAnActiveCaseStoresNoUserAssignment() throws Exception {
		new MainUi(WorkflowRun.context(), new InterfaceMode(InterfaceMode.Mode.UNATTENDED.toInt()));
		MainUi mainUi = MainUi.getInstance();
		File file = File.createTempFile("workflow", ".rfn");
		Workflow workflow = new Workflow("Discover");
		UseDiscoverCaseOperation useCase = new UseDiscoverCaseOperation();
		useCase.waitForCaseToBeActive = true;
		useCase.assignUserToCase = true;
		workflow.operations.add(useCase);
		workflow.saveToFile(file.getAbsolutePath());
		// Designer and panel are used on the Swing thread. Checked exceptions are wrapped because
		// the Runnable cannot throw them, and a failed assertion still escapes invokeAndWait and
		// fails the test.
		SwingUtilities.invokeAndWait(() -> {
			try {
				WorkflowRun.design(mainUi, file);
				// The operation is taken from the designer rather than the one built above, so the
				// check covers what loading the file produced.
				UseDiscoverCaseOperation opened = (UseDiscoverCaseOperation) mainUi.workflowDesigner.getWorkflow().operations.get(0);
				// Clicking turns the wait off, since it was saved as true.
				WorkflowRun.find(opened.editorPanel, JCheckBox.class, "Wait for case to be active:").doClick();
				assertFalse(opened.assignUserToCase);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}
}
