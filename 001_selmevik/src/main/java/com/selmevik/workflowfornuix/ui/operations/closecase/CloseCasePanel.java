/*
 * Binds one check box to CloseCaseOperation.closeExecutionLog. updateUi copies the flag into the
 * box. A user click writes it back, marks the operation modified since the last save and calls the
 * designer form's updateOperationListView, but only while the panel is not suspended and a
 * designer form is set.
 */
package com.selmevik.workflowfornuix.ui.operations.closecase;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.workflowfornuix.execution.operations.CloseCaseOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * <p>File:        CloseCasePanel.java
 * 
 * <p>Description: Panel for The Close Case operation editor
 */
public class CloseCasePanel extends OperationEditorPanel {
	private static final Logger LOGGER = LogManager.getLogger(CloseCasePanel.class);
	
	private CloseCaseOperation operation;
	
	public CloseCasePanel(CloseCaseOperation operation) {
		this.operation = operation;
		initComponents();
	}
	
	/**
	 * setSelected fires no ActionEvent, so loading the value here does not mark the operation
	 * modified.
	 */
	@Override
	public void updateUi() {
		checkBoxCloseExecutionLog.setSelected(operation.closeExecutionLog);
	}
	
	/**
	 * Compares before writing, so a click that leaves the value unchanged does not flag the
	 * workflow as modified.
	 */
	private void checkBoxCloseExecutionLogActionPerformed(ActionEvent e) {
		if(!suspended && workflowDesignerForm != null) {
			if(operation.closeExecutionLog != checkBoxCloseExecutionLog.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.closeExecutionLog = checkBoxCloseExecutionLog.isSelected(); 
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}
	
	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");

		checkBoxCloseExecutionLog = new JCheckBox();

		// One growing column; the second row takes all extra height, keeping the check box at the
		// top.
		setLayout(new FormLayout(
			"default:grow",
			"default, default:grow"));

		//---- checkBoxCloseExecutionLog ----
		checkBoxCloseExecutionLog.setText(bundle.getString("CloseCasePanel.checkBoxCloseExecutionLog.text"));
		checkBoxCloseExecutionLog.addActionListener(e -> checkBoxCloseExecutionLogActionPerformed(e));
		add(checkBoxCloseExecutionLog, CC.xy(1, 1));
	}

	private JCheckBox checkBoxCloseExecutionLog;
}
