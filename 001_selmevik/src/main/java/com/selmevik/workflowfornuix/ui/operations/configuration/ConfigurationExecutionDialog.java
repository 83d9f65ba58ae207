/*
 * Shows one row per parameter of a configuration operation in a table: name, value, friendly name,
 * description and regex. Edited values are copied back to the parameters. The model's change
 * callback writes the value column to the parameter at the same index, so the rows and
 * operation.parameters must stay in the same order and count. OK commits any open cell edit,
 * clears canceled and disposes the dialog; Cancel and the window close button both go through
 * cancel().
 */
package com.selmevik.workflowfornuix.ui.operations.configuration;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.utils.ui.parameters.ParameterJTable;
import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Asks for the values of the configuration's parameters when a run reaches it. Each edited value
 * is written to its parameter at once, so the table marks invalid values as they are typed; only
 * the value column can be edited. The caller shows the dialog and reads canceled once it closes.
 */
public class ConfigurationExecutionDialog extends JDialog {
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * True when the dialog was closed by Cancel or by the window's close button.
	 */
	public boolean canceled = false;
	private ConfigurationOperation operation;
	private ParameterJTable tableParameters;

	public ConfigurationExecutionDialog(ConfigurationOperation operation, Frame owner) {
		super(owner);
		this.operation = operation;

		// The column order here fixes the indexes used below: index 1 is the value column, the
		// only editable one.
		List<String> columnNames = Arrays.asList(iu.getString("General.ParameterNameColumn"), iu.getString("General.ValueColumn"),
				iu.getString("General.ParameterFriendlyNameColumn"), iu.getString("General.DescriptionColumn"), iu.getString("General.RegexColumn"));
		List<Object[]> rows = new ArrayList<>();
		for (StaticParameter parameter : operation.parameters) {
			// Row i is built from parameter i, which is what lets the callback match them by index
			// alone.
			rows.add(new Object[]{parameter.getName(), parameter.getProtectedValue(), parameter.getFriendlyName(),
					parameter.getDescription(), parameter.getRegex()});
		}
		List<Boolean> editable = Arrays.asList(false, true, false, false, false);

		tableParameters = new ParameterJTable(true);
		tableParameters.setOperation(operation);
		// The callback rewrites every parameter, not just the edited one, then repaints so the
		// table shows each value's new state.
		tableParameters.setModel(new CustomTableModel(columnNames, rows, () -> {
			for (int i = 0; i < rows.size(); i++) {
				operation.parameters.get(i).setValue((String) rows.get(i)[1]);
			}
			tableParameters.repaint();
		}, editable));

		initComponents();
		pack();
	}

	private void okButtonActionPerformed() {
		// An edit still open in a cell has not reached the model yet. Stopping it commits the
		// value, and so fires the callback, before the dialog closes.
		if (tableParameters.isEditing()) {
			tableParameters.getCellEditor().stopCellEditing();
		}
		canceled = false;
		dispose();
	}

	private void cancel() {
		canceled = true;
		dispose();
	}

	private void initComponents() {
		setTitle(iu.getFormattedString("ConfigurationExecutionDialog.Title", operation.getName()));
		// Closing is handled by the listener below instead, so the close button sets canceled just
		// like the Cancel button does.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});

		JPanel dialogPane = new JPanel(new BorderLayout());
		dialogPane.setBorder(Borders.createEmptyBorder("7dlu, 7dlu, 7dlu, 7dlu"));

		JPanel contentPanel = new JPanel(new FormLayout("default:grow", "default, $lgap, fill:default:grow"));
		contentPanel.add(new JLabel(iu.getString("ConfigurationExecutionDialog.Prompt")), CC.xy(1, 1));
		JScrollPane scrollPane = new JScrollPane(tableParameters);
		scrollPane.setPreferredSize(new Dimension(700, 250));
		contentPanel.add(scrollPane, CC.xy(1, 3));
		dialogPane.add(contentPanel, BorderLayout.CENTER);

		JPanel buttonBar = new JPanel(new FormLayout("$glue, $button, $rgap, $button", "pref"));
		buttonBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
		JButton okButton = new JButton(iu.getString("General.Dialogs.Ok"));
		okButton.addActionListener(e -> okButtonActionPerformed());
		buttonBar.add(okButton, CC.xy(2, 1));
		JButton cancelButton = new JButton(iu.getString("General.Dialogs.Cancel"));
		cancelButton.addActionListener(e -> cancel());
		buttonBar.add(cancelButton, CC.xy(4, 1));
		dialogPane.add(buttonBar, BorderLayout.SOUTH);

		getContentPane().add(dialogPane, BorderLayout.CENTER);
		// Pressing Enter triggers OK.
		getRootPane().setDefaultButton(okButton);
	}
}
