/*
 * Edits a CloseNuixOperation through two check boxes, one for closeNuixWorkstation and one for
 * closeSelmevikWorkflow. updateUi loads only the Selmevik flag and locks the Close Nuix box
 * ticked. Each click handler copies a changed box state into the operation, marks it modified
 * since the last save and calls the designer form's updateOperationListView. Handlers act only
 * while the panel is not suspended and a designer form is set.
 */
package com.selmevik.workflowfornuix.ui.operations.closenuix;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.workflowfornuix.execution.operations.CloseNuixOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * <p>File:        CloseNuixPanel.java
 * 
 * <p>Description: Panel for the Close Nuix operation editor
 */
public class CloseNuixPanel extends OperationEditorPanel {
	private static final Logger LOGGER = LogManager.getLogger(CloseNuixPanel.class);
	
	private CloseNuixOperation operation;
	
	public CloseNuixPanel(CloseNuixOperation operation) {
		this.operation = operation;
		initComponents();
	}
	
	@Override
	public void updateUi() {
		// The Close Nuix box is always shown ticked and disabled, whatever
		// operation.closeNuixWorkstation holds, so the user cannot clear it. Only the Selmevik
		// option is read from the operation.
		checkBoxCloseNuix.setSelected(true);
		checkBoxCloseNuix.setEnabled(false);
		checkBoxCloseSelmevik.setSelected(operation.closeSelmevikWorkflow);
	}
	
	/**
	 * Only a real change of closeSelmevikWorkflow marks the workflow modified and refreshes the
	 * list view.
	 */
	private void checkBoxCloseSelmevikActionPerformed(ActionEvent e) {
		if(!suspended && workflowDesignerForm != null) {
			if(operation.closeSelmevikWorkflow != checkBoxCloseSelmevik.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.closeSelmevikWorkflow = checkBoxCloseSelmevik.isSelected(); 
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}
	
	/**
	 * setSelected(true) in updateUi fires no ActionEvent, so this handler does not run then and
	 * closeNuixWorkstation keeps whatever value it held; once the box is disabled, user clicks no
	 * longer reach here either.
	 */
	private void checkBoxCloseNuixActionPerformed(ActionEvent e) {
		if(!suspended && workflowDesignerForm != null) {
			if(operation.closeNuixWorkstation != checkBoxCloseNuix.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.closeNuixWorkstation = checkBoxCloseNuix.isSelected(); 
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");

		checkBoxCloseNuix = new JCheckBox();
		checkBoxCloseSelmevik = new JCheckBox();

		// Rows 1 and 3 hold the two check boxes in column 1; row 5 grows to absorb extra height
		// and row 7 stays empty.
		setLayout(new FormLayout(
			"default, $lcgap, default:grow, 2*($lcgap, default)",
			"2*(default, $lgap), default:grow, $lgap, default"));

		//---- checkBoxCloseNuix ----
		checkBoxCloseNuix.setText(bundle.getString("CloseNuixPanel.checkBoxCloseNuix.text"));
		checkBoxCloseNuix.addActionListener(e -> checkBoxCloseNuixActionPerformed(e));
		add(checkBoxCloseNuix, CC.xy(1, 1));

		//---- checkBoxCloseSelmevik ----
		checkBoxCloseSelmevik.setText(bundle.getString("CloseNuixPanel.checkBoxCloseSelmevik.text"));
		checkBoxCloseSelmevik.addActionListener(e -> checkBoxCloseSelmevikActionPerformed(e));
		add(checkBoxCloseSelmevik, CC.xy(1, 3));
	}

	private JCheckBox checkBoxCloseNuix;
	private JCheckBox checkBoxCloseSelmevik;
}
