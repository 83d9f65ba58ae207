/*
 * Editor panel that binds a populate-binary-store operation's scope string to a single
 * parameter-highlighting text field. updateUi copies the operation's scope into the field, and a
 * change listener copies user edits back. Each real edit marks the operation as modified since the
 * workflow was last saved and asks the designer form to refresh that operation in its list.
 * initComponents must run before the listener is attached, because it creates the field.
 */
package com.selmevik.workflowfornuix.ui.operations.populatebinarystore;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.PopulateBinaryStoreOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.util.ResourceBundle;

import javax.swing.JLabel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PopulateBinaryStorePanel extends OperationEditorPanel {
	private final static Logger LOGGER = LogManager.getLogger(PopulateBinaryStorePanel.class);

	private PopulateBinaryStoreOperation operation;
	
	public PopulateBinaryStorePanel(PopulateBinaryStoreOperation operation) {
		this.operation=operation;
		initComponents();
		 // Registered after initComponents; before that call textFieldScope is still null.
		 JTextComponentChangeListener.addChangeListener(textFieldScope, (e) -> textFieldScopeChanged());
	}

	@Override
	public void updateUi() {
		// Pushes the model value into the field. This setText also fires the change listener,
		// which the equality check then filters out.
		textFieldScope.setText(this.operation.scope);
	}

	private void textFieldScopeChanged() {
		// Edits are ignored while the inherited suspended flag is set or when no designer form is
		// attached, since a refresh is needed to report the change.
		if (!suspended && workflowDesignerForm!=null) {
			// Writing the same text back, as updateUi does, does not mark the workflow as
			// modified.
			if (!this.operation.scope.equals(textFieldScope.getText())) {
				this.operation.modifiedSinceWorkflowSaved=true;
				this.operation.scope=textFieldScope.getText();
				this.workflowDesignerForm.updateOperationListView(this.operation);
			}
		}
	}
	
	private void initComponents() {
		// Formatter:off
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		labelScope = new JLabel();
		textFieldScope = new JTextPaneWithParameterHighlight();

		//======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, default:grow",
			"default"));

		//---- labelScope ----
		labelScope.setText(bundle.getString("PopulateBinaryStorePanel.labelScope.text"));
		// Column 1 holds the label, column 2 is the gap, and column 3 holds the field, which grows
		// with the panel width.
		add(labelScope, CC.xy(1, 1));
		add(textFieldScope, CC.xy(3, 1));
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
		// Formatter:on
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private JLabel labelScope;
	private JTextPaneWithParameterHighlight textFieldScope;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
	
}
