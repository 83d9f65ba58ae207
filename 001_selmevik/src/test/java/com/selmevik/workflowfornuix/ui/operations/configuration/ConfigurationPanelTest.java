/*
 * Opens a one-operation workflow in the designer and edits the configuration's parameter table
 * through its model on the event thread. It then saves, reopens and edits again before checking
 * the stored parameters. A last edit to a built-in name must raise a message and end up with a
 * changed name.
 */
package com.selmevik.workflowfornuix.ui.operations.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.utils.ui.parameters.ParameterJTable;
import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.execution.workflow.Workflow;
import com.selmevik.workflowfornuix.ui.InterfaceMode;
import com.selmevik.workflowfornuix.ui.MainUi;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

/**
 * The designer's custom parameter table: typed names are normalized, a built-in name is refused,
 * protected values are not kept, and ranges of typed parameters survive reopening and editing.
 */
public class ConfigurationPanelTest {
	/**
	 * Foreground colour the table renders for a rejected value; compared with the rendered cell.
	 */
	private static final Color INVALID = new Color(210, 0, 0);

	@After
	public void closeWindows() {
		Arrays.stream(Window.getWindows()).forEach(Window::dispose);
		// Dropping the designer reference keeps later tests from reaching this test's workflow
		// through MainUi.
		MainUi.getInstance().workflowDesigner = null;
	}

	private static ParameterJTable table(Container container) {
		return WorkflowRun.find(container, ParameterJTable.class, null);
	}

	private static ConfigurationOperation configuration(MainUi mainUi) {
		return (ConfigurationOperation) mainUi.workflowDesigner.getWorkflow().operations.get(0);
	}

	@Test(timeout = 60000)
	public void typedNamesAreNormalizedAndRangesSurviveReopening() throws Exception {
		new MainUi(WorkflowRun.context(), new InterfaceMode(InterfaceMode.Mode.UNATTENDED.toInt()));
		MainUi mainUi = MainUi.getInstance();
		File file = File.createTempFile("workflow", ".rfn");
		Workflow workflow = new Workflow("Parameters");
		workflow.operations.add(new ConfigurationOperation());
		workflow.saveToFile(file.getAbsolutePath());
		SwingUtilities.invokeAndWait(() -> {
			try {
				WorkflowRun.design(mainUi, file);
				ParameterJTable table = table(configuration(mainUi).editorPanel);
				CustomTableModel model = (CustomTableModel) table.getModel();
				// The two empty rows become rows 1 and 2; column 0 holds the name, column 1 the
				// value and column 4 the range.
				model.appendRow(new String[] { "", "", "", "", "" });
				model.appendRow(new String[] { "", "", "", "", "" });
				model.setValueAt("Max Count Number", 1, 0);
				model.setValueAt("42", 1, 1);
				model.setValueAt("1:10", 1, 4);
				model.setValueAt("Db Password", 2, 0);
				model.setValueAt("secret", 2, 1);
				// 42 lies outside the range 1:10, so the value cell renders in INVALID; 5 lies
				// inside, so it does not.
				assertEquals(INVALID, table.prepareRenderer(table.getCellRenderer(1, 1), 1, 1).getForeground());
				model.setValueAt("5", 1, 1);
				assertNotEquals(INVALID, table.prepareRenderer(table.getCellRenderer(1, 1), 1, 1).getForeground());
				mainUi.workflowDesigner.getWorkflow().saveToFile(file.getAbsolutePath());
				mainUi.workflowDesigner.openWorkflow(file);
				// The value is changed to 6 on the reloaded table, so the assertions below show
				// that the range 1 to 10 came back from the file.
				table(configuration(mainUi).editorPanel).getModel().setValueAt("6", 1, 1);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		List<StaticParameter> parameters = configuration(mainUi).parameters;
		assertEquals("{max_count_number} 6 1 10", parameters.get(1).getName() + " " + parameters.get(1).getValue() + " "
				+ parameters.get(1).getMin() + " " + parameters.get(1).getMax());
		// The typed value "secret" is not kept: the protected value is empty.
		assertEquals("{db_password}:", parameters.get(2).getName() + ":" + parameters.get(2).getProtectedValue());

		// invokeLater, because the refusal shows a JOptionPane dialog that the test closes;
		// afterwards the name is stored as "{case_name_user}".
		SwingUtilities.invokeLater(() -> table(configuration(mainUi).editorPanel).getModel().setValueAt("Case Name", 1, 0));
		WorkflowRun.window(JDialog.class, JOptionPane.class).dispose();
		SwingUtilities.invokeAndWait(() -> assertEquals("{case_name_user}", configuration(mainUi).parameters.get(1).getName()));
	}
}
