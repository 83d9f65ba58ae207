package com.selmevik.workflowfornuix.ui.operations.detectandassigncustodians;

import static org.junit.Assert.assertEquals;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.grid.TreeTable;
import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.operations.DetectAndAssignCustodiansOperation;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.Workflow;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import nuix.Case;

import org.junit.Test;

public class AssignCustodiansDialogTest {

	@Test
	public void detectedCustodianIsShownAndEditedInTheDialogBeforeItIsAssigned() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Unknown", "JohnSmith/a.txt", "apple", "misc/c.txt", "pear");
		DetectAndAssignCustodiansOperation operation = new DetectAndAssignCustodiansOperation();
		operation.scope = "";
		operation.automaticDetectionFromPST = false;
		operation.automaticDetectionFromFolderName = true;
		Workflow workflow = new Workflow("Custodians");
		workflow.operations.add(operation);
		File file = File.createTempFile("workflow", ".xml");
		workflow.saveToFile(file.getAbsolutePath());
		WorkflowExecution execution = new WorkflowExecution(context);
		execution.openWorkflow(file);
		execution.runWorkflow(false);

		AssignCustodiansDialog dialog = null;
		for (int wait = 0; dialog == null && wait < 300; wait++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				if (window instanceof AssignCustodiansDialog && window.isShowing()) {
					dialog = (AssignCustodiansDialog) window;
				}
			}
		}
		AssignCustodiansDialog shown = dialog;
		SwingUtilities.invokeAndWait(() -> {
			TreeTable table = (TreeTable) find(shown, null);
			for (int row = 0; row < table.getRowCount(); row++) {
				ItemRow itemRow = (ItemRow) table.getValueAt(row, 0);
				if (itemRow.getName().equals("JohnSmith")) {
					assertEquals("John Smith", itemRow.getEffectiveCustodian());
				} else if (itemRow.getName().equals("misc")) {
					table.editCellAt(row, 1);
					((ListExComboBox) table.getEditorComponent()).setSelectedItem("Mary");
				}
			}
			((JButton) find(shown, "Continue")).doClick();
		});
		while (execution.isWorkflowRunning()) {
			Thread.sleep(50);
		}

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		Case kase = (Case) context.workstationCase;
		assertEquals("John Smith", kase.search("name:a.txt").get(0).getCustodian());
		assertEquals("Mary", kase.search("name:c.txt").get(0).getCustodian());
	}

	/** The first tree table, or the button with the text, in the container. */
	private static Component find(Container container, String buttonText) {
		for (Component component : container.getComponents()) {
			Component found = buttonText == null ? (component instanceof TreeTable ? component : null)
					: (component instanceof JButton && buttonText.equals(((JButton) component).getText()) ? component : null);
			found = found == null && component instanceof Container ? find((Container) component, buttonText) : found;
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
