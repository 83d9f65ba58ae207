/*
 * Editor for a RemoveFromItemSetOperation with three settings: the scope text, the item set name
 * and the remove-duplicates flag. Each handler returns early while the panel is suspended or has
 * no designer form. Otherwise it writes a changed value into the operation, sets
 * modifiedSinceWorkflowSaved and refreshes the designer's operation list. updateUi pushes the
 * operation's values back into the controls, and semicolons are kept out of item set names.
 */
package com.selmevik.workflowfornuix.ui.operations.removefromitemset;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.RemoveFromItemSetOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

@SuppressWarnings("serial")
public class RemoveFromItemSetEditorPanel extends OperationEditorPanel {

	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    
    private RemoveFromItemSetOperation operation;
	
	/**
	 * Listeners are attached after initComponents, so building the controls does not invoke the
	 * change handlers.
	 */
	public RemoveFromItemSetEditorPanel(RemoveFromItemSetOperation operation) {
    	this.operation = operation;
    	
        initComponents();
        
        JTextComponentChangeListener.addChangeListener(textFieldScope, (e) -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldItemSetName, (e) -> textFieldItemSetNameChanged());
    }
	
	private void textFieldScopeChanged() {
		if (suspended || workflowDesignerForm == null) {
			return;
		}

		// Skipping an unchanged value stops updateUi, which sets this text from the operation,
		// from flagging the workflow as modified.
		if (operation.scope.equals(textFieldScope.getText())) {
			return;
		}

		operation.modifiedSinceWorkflowSaved = true;
		operation.scope = textFieldScope.getText();
	    workflowDesignerForm.updateOperationListView(operation);
	}
	
	private void textFieldItemSetNameChanged() {
		if (suspended || workflowDesignerForm == null) {
			return;
		}

		if (operation.itemSetName.equals(textFieldItemSetName.getText())) {
			return;
		} else if (textFieldItemSetName.getText().contains(";")) {
			// A single custom option replaces the yes/no buttons, so the dialog shows just OK.
			String[] options = new String[] { iu.getString("General.Dialogs.Ok") };
			JOptionPane.showOptionDialog(this,
					iu.getString("RemoveFromItemSetEditorPanel.ItemSetsCannotContainSemicolonInName"),
					workflowDesignerForm.getWindowName(),
					JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
					null, options, options[0]);
			textFieldItemSetName.setText(textFieldItemSetName.getText().replace(";", "")); // this will update the value
		} else {
			operation.modifiedSinceWorkflowSaved = true;
			operation.itemSetName = textFieldItemSetName.getText();
		    workflowDesignerForm.updateOperationListView(operation);
		}
	}
	
	@Override
	public void updateUi() {
		// Copies the operation's values into the controls; the handlers' equality checks keep this
		// from marking the workflow as modified.
		textFieldScope.setText(operation.scope);
		textFieldItemSetName.setText(operation.itemSetName);
		checkBoxRemoveDuplicates.setSelected(operation.removeDuplicates);
	}
	
	private void checkBoxRemoveDuplicatesActionPerformed(ActionEvent e) {
		if (suspended || workflowDesignerForm == null) {
			return;
		}

		boolean isSelected = checkBoxRemoveDuplicates.isSelected();
		// Only a value that differs from the stored flag is written and flagged.
		if (operation.removeDuplicates != isSelected) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.removeDuplicates = isSelected;
		    workflowDesignerForm.updateOperationListView(operation);
		}
	}

    /**
     * Lays out the two labelled text fields in rows 1 and 3 and the checkbox across both columns
     * in row 5.
     */
    private void initComponents() {
    	ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
    	
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelItemSetName = new JLabel();
        textFieldItemSetName = new JTextPaneWithParameterHighlight();
        checkBoxRemoveDuplicates = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, [50dlu,pref,200dlu]:grow",
            "2*(default, $lgap), default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("RemoveFromItemSetEditorPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));
        add(textFieldScope, CC.xy(3, 1));

        //---- labelItemSetName ----
        labelItemSetName.setText(bundle.getString("RemoveFromItemSetEditorPanel.labelItemSetName.text"));
        add(labelItemSetName, CC.xy(1, 3));
        add(textFieldItemSetName, CC.xy(3, 3));

        //---- checkBoxRemoveDuplicates ----
        checkBoxRemoveDuplicates.setText(bundle.getString("RemoveFromItemSetEditorPanel.checkBoxRemoveDuplicates.text"));
        checkBoxRemoveDuplicates.addActionListener(e -> checkBoxRemoveDuplicatesActionPerformed(e));
        add(checkBoxRemoveDuplicates, CC.xywh(1, 5, 3, 1));
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelItemSetName;
    private JTextPaneWithParameterHighlight textFieldItemSetName;
    private JCheckBox checkBoxRemoveDuplicates;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
