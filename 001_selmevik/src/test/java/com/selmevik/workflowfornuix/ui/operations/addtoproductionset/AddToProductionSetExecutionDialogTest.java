/*
 * Runs an AddToProductionSet operation that prompts for numbering and fills the prompt's numbering
 * fields through its private fields. It then checks the sample number, the numbers given to the
 * new production set and the log line.
 */
package com.selmevik.workflowfornuix.ui.operations.addtoproductionset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.operations.AddToProductionSetOperation;
import com.selmevik.workflowfornuix.execution.options.sorting.SortOrder;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nuix.Case;
import nuix.ProductionSetItem;

import org.junit.Test;

public class AddToProductionSetExecutionDialogTest {

	/**
	 * Reads a private field of the dialog by name; the result is cast to whatever type the caller
	 * assigns it to.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T field(AddToProductionSetExecutionDialog dialog, String name) throws Exception {
		Field field = AddToProductionSetExecutionDialog.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(dialog);
	}

	@Test(timeout = 60000)
	public void numberingEnteredAtExecutionIsUsedForTheNewProductionSet() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Ann", "a.txt", "alpha", "b.txt", "beta");
		AddToProductionSetOperation operation = new AddToProductionSetOperation();
		operation.productionSetName = "Prod";
		operation.scope = "flag:audited";
		operation.sortOrder = SortOrder.POSITION;
		operation.documentIdPrefix = "ABC";
		operation.continuedNumbering = false;
		// The prompt makes the run stop at AddToProductionSetExecutionDialog, where the prefix ABC
		// set here is replaced.
		operation.promptForNumberingAtExecution = true;
		WorkflowExecution execution = WorkflowRun.open(context, operation);

		execution.runWorkflow(false);
		AddToProductionSetExecutionDialog dialog = WorkflowRun.window(AddToProductionSetExecutionDialog.class, JButton.class);
		JTextField prefix = field(dialog, "textFieldDocumentIdPrefix");
		JSpinner digits = field(dialog, "spinnerNumberingDigits");
		JSpinner start = field(dialog, "spinnerStartNumberingAt");
		JTextField sample = field(dialog, "textFieldSampleNumberingTopLevel");
		JButton ok = field(dialog, "okButton");
		// With prefix XYZ, 4 digits and start 20, the sample is the prefix followed by 20 padded
		// with zeros to four digits: XYZ0020.
		SwingUtilities.invokeAndWait(() -> {
			prefix.setText("XYZ");
			digits.setValue(4);
			start.setValue(20);
		});
		assertEquals("XYZ0020", sample.getText());
		SwingUtilities.invokeAndWait(ok::doClick);
		// The run goes on after OK; polling waits until it has stopped.
		while (execution.isWorkflowRunning()) {
			Thread.sleep(50);
		}

		List<String> numbers = new ArrayList<>();
		for (ProductionSetItem item : ((Case) context.workstationCase).findProductionSetByName("Prod").getProductionSetItems()) {
			numbers.add(item.getDocumentNumber().toString());
		}
		// Both items are numbered consecutively from the entered start, in position order.
		assertEquals(List.of("XYZ0020", "XYZ0021"), numbers);
		assertTrue(execution.getExecutionLog().contains("Numbering settings were entered by the user"));
	}
}
