/*
 * Runs a workflow that detects custodians from folder names and answers the custodian dialog it
 * opens on the Swing thread. It then checks the custodian stored on each item. The loaded items
 * put a.txt under JohnSmith and c.txt under misc. Detection must propose John Smith for the first
 * folder, and the test picks Mary for the second. After Continue, the finished run must have given
 * each file its folder's custodian.
 */
package com.selmevik.workflowfornuix.ui.operations.detectandassigncustodians;

import static org.junit.Assert.assertEquals;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.grid.TreeTable;
import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.operations.DetectAndAssignCustodiansOperation;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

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
		// Only folder-name detection is on, so the proposal for JohnSmith can come only from the
		// folder name.
		operation.automaticDetectionFromPST = false;
		operation.automaticDetectionFromFolderName = true;
		WorkflowExecution execution = WorkflowRun.open(context, operation);
		// The workflow keeps running after this call, which is why the loop below polls until it
		// has ended.
		execution.runWorkflow(false);

		AssignCustodiansDialog shown = WorkflowRun.window(AssignCustodiansDialog.class, TreeTable.class);
		// The table is read and edited on the Swing event thread, and Continue is clicked there
		// once both folders are handled.
		SwingUtilities.invokeAndWait(() -> {
			TreeTable table = WorkflowRun.find(shown, TreeTable.class, null);
			for (int row = 0; row < table.getRowCount(); row++) {
				ItemRow itemRow = (ItemRow) table.getValueAt(row, 0);
				if (itemRow.getName().equals("JohnSmith")) {
					assertEquals("John Smith", itemRow.getEffectiveCustodian());
				} else if (itemRow.getName().equals("misc")) {
					// Editing column 1 opens its combo box editor, and choosing Mary there
					// replaces the custodian of the misc folder.
					table.editCellAt(row, 1);
					((ListExComboBox) table.getEditorComponent()).setSelectedItem("Mary");
				}
			}
			WorkflowRun.find(shown, JButton.class, "Continue").doClick();
		});
		// Polls every 50 ms, because the run only finishes after the dialog has been answered.
		while (execution.isWorkflowRunning()) {
			Thread.sleep(50);
		}

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		Case kase = (Case) context.workstationCase;
		assertEquals("John Smith", kase.search("name:a.txt").get(0).getCustodian());
		assertEquals("Mary", kase.search("name:c.txt").get(0).getCustodian());
	}
}
