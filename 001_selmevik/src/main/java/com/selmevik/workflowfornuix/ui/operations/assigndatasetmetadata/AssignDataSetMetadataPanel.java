/*
 * Binds an AssignDataSetMetadataOperation to a Swing form: search scope, tag prefix, and check
 * boxes for assigning values as tags and as custom metadata. The text handlers and check box
 * handlers write each change into the operation, mark it modified and refresh the designer's
 * operation list, but only when the inherited suspended flag is off and a designer form is set.
 * updateUi copies the operation into the widgets and then calls the tags handler itself, so that
 * the tag prefix controls get the right enabled state.
 */
package com.selmevik.workflowfornuix.ui.operations.assigndatasetmetadata;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.AssignDataSetMetadataOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Editor panel for AssignDataSetMetadataOperation
 *
 */
public class AssignDataSetMetadataPanel extends OperationEditorPanel {
	private static final Logger LOGGER = LogManager.getLogger(AssignDataSetMetadataPanel.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * The model being edited in place by every handler.
	 */
	private AssignDataSetMetadataOperation operation;

	public AssignDataSetMetadataPanel(AssignDataSetMetadataOperation operation) {
		super();

		this.operation = operation;

		// Creates the fields before the listeners below are attached to them.
		initComponents();

		// Set change listeners
		JTextComponentChangeListener.addChangeListener(textFieldSearchScope, e -> textFieldSearchScopeChanged());
		JTextComponentChangeListener.addChangeListener(textFieldTagPrefix, e -> textFieldTagPrefixChanged());
	}

	/**
	 * Stores the scope text when it differs from the stored value; operation.scope must not be
	 * null because it is dereferenced.
	 */
	void textFieldSearchScopeChanged() {
		if (!suspended && workflowDesignerForm != null) {
			if (!operation.scope.equals(textFieldSearchScope.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.scope = textFieldSearchScope.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * Same write-back pattern for the tag prefix.
	 */
	void textFieldTagPrefixChanged() {
		if (!suspended && workflowDesignerForm != null) {
			if (!operation.tagPrefix.equals(textFieldTagPrefix.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.tagPrefix = textFieldTagPrefix.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	@Override
	public void updateUi() {
		textFieldSearchScope.setText(operation.scope);
		textFieldTagPrefix.setText(operation.tagPrefix);
		checkBoxAssignAsTags.setSelected(operation.assignAsTags);
		checkBoxAssignCustomMetadata.setSelected(operation.assignAsCustomMetadata);

		// setSelected fires no action event, so the handler is called directly. Its guard finds
		// the check box already matching the operation, so only the enabled state of the tag
		// prefix controls changes.
		checkBoxAssignAsTagsActionPerformed(null);
	}

	/**
	 * Stores the custom metadata flag and, unlike the tags handler, changes no enabled state.
	 */
	private void checkBoxAssignCustomMetadataActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (checkBoxAssignCustomMetadata.isSelected() != operation.assignAsCustomMetadata) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.assignAsCustomMetadata = checkBoxAssignCustomMetadata.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}

	}

	private void checkBoxAssignAsTagsActionPerformed(ActionEvent e) {
		if (!suspended && workflowDesignerForm != null) {
			if (checkBoxAssignAsTags.isSelected() != operation.assignAsTags) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.assignAsTags = checkBoxAssignAsTags.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}

		// The tag prefix label and field are editable only while assignAsTags is true in the
		// operation.
		labelTagPrefix.setEnabled(operation.assignAsTags);
		textFieldTagPrefix.setEnabled(operation.assignAsTags);
	}

	/**
	 * Builds a four-row grid with the same column pattern as the custom metadata editor.
	 */
	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY //GEN-BEGIN:initComponents
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		labelSearchScope = new JLabel();
		textFieldSearchScope = new JTextPaneWithParameterHighlight();
		checkBoxAssignCustomMetadata = new JCheckBox();
		checkBoxAssignAsTags = new JCheckBox();
		labelTagPrefix = new JLabel();
		textFieldTagPrefix = new JTextPaneWithParameterHighlight();

		//======== this ========
		setLayout(new FormLayout(
				"default, $lcgap, default:grow, 2*($lcgap, default)",
				"3*(default, $lgap), default"));

		//---- labelSearchScope ----
		labelSearchScope.setText(bundle.getString("AssignCustomMetadataPanel.labelSearchScope.text"));
		add(labelSearchScope, CC.xy(1, 1));

		//---- textFieldSearchScope ----
		textFieldSearchScope.setText(bundle.getString("AssignCustomMetadataPanel.textFieldSearchScope.text"));
		add(textFieldSearchScope, CC.xywh(3, 1, 3, 1));

		//---- checkBoxAssignCustomMetadata ----
		checkBoxAssignCustomMetadata.setText(bundle.getString("AssignCustomMetadataPanel.checkBoxAssignCustomMetadata.text"));
		checkBoxAssignCustomMetadata.addActionListener(e -> checkBoxAssignCustomMetadataActionPerformed(e));
		add(checkBoxAssignCustomMetadata, CC.xywh(1, 3, 3, 1));

		//---- checkBoxAssignAsTags ----
		checkBoxAssignAsTags.setText(bundle.getString("AssignCustomMetadataPanel.checkBoxAssignAsTags.text"));
		checkBoxAssignAsTags.addActionListener(e -> checkBoxAssignAsTagsActionPerformed(e));
		add(checkBoxAssignAsTags, CC.xywh(1, 5, 3, 1));

		//---- labelTagPrefix ----
		labelTagPrefix.setText(bundle.getString("AssignCustomMetadataPanel.labelTagPrefix.text"));
		add(labelTagPrefix, CC.xy(1, 7));
		// The tag prefix field spans columns 3 to 5 and gets no default text; updateUi fills it.
		add(textFieldTagPrefix, CC.xywh(3, 7, 3, 1));
		// JFormDesigner - End of component initialization //GEN-END:initComponents
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY //GEN-BEGIN:variables
	private JLabel labelSearchScope;
	private JTextPaneWithParameterHighlight textFieldSearchScope;
	private JCheckBox checkBoxAssignCustomMetadata;
	private JCheckBox checkBoxAssignAsTags;
	private JLabel labelTagPrefix;
	private JTextPaneWithParameterHighlight textFieldTagPrefix;
	// JFormDesigner - End of variables declaration //GEN-END:variables
}
