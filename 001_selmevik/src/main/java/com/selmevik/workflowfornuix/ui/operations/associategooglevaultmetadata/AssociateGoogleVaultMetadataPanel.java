/*
 * Edits an AssociateGoogleVaultMetadataOperation in a Swing form. Two parameter-highlighting text
 * panes hold the search scope and metadata scope strings, and two check boxes hold the Google Mail
 * and Google Drive flags. updateUi copies the operation's fields into the widgets. Each widget's
 * handler copies a changed value back into the same operation, marks it modified since the last
 * save and calls the designer form's updateOperationListView. Handlers act only while the
 * inherited suspended flag is false and a designer form is set.
 */
package com.selmevik.workflowfornuix.ui.operations.associategooglevaultmetadata;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJPanel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.AssociateGoogleVaultMetadataOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.border.TitledBorder;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AssociateGoogleVaultMetadataPanel extends OperationEditorPanel {
	private static final Logger LOGGER = LogManager.getLogger(AssociateGoogleVaultMetadataPanel.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	
	/**
	 * Held by reference, so edits land directly in the caller's operation object with no separate
	 * apply step.
	 */
	private AssociateGoogleVaultMetadataOperation operation;
	
	public AssociateGoogleVaultMetadataPanel(AssociateGoogleVaultMetadataOperation operation) {
		this.operation = operation;
		initComponents();
		
		new DefaultComboBoxModel<>();
		
		// Text listeners are attached only after initComponents, so the placeholder texts set
		// there never reach the operation.
		JTextComponentChangeListener.addChangeListener(textFieldSearchScope, ev -> textFieldSearchScopeChanged());
		JTextComponentChangeListener.addChangeListener(textFieldMetadataScope, ev -> textFieldMetadataScopeChanged());
	}
	
	void textFieldSearchScopeChanged() {
		if(!suspended && workflowDesignerForm != null) {
			// Writes only when the text differs, so reloading the same value leaves
			// modifiedSinceWorkflowSaved untouched; operation.scope must be non-null because
			// equals is called on it.
			if(!operation.scope.equals(textFieldSearchScope.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.scope = textFieldSearchScope.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}
	
	void textFieldMetadataScopeChanged() {
		if(!suspended && workflowDesignerForm != null) {
			// Same compare-then-write rule for metadataScope, which likewise must be non-null.
			if(!operation.metadataScope.equals(textFieldMetadataScope.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.metadataScope = textFieldMetadataScope.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}
	
	/**
	 * Replaces the placeholder texts from initComponents with the operation's values; setSelected
	 * on the check boxes fires no ActionEvent, so only the text panes reach their handlers here,
	 * where equal values change nothing.
	 */
	@Override
	public void updateUi() {
		textFieldSearchScope.setText(operation.scope);
		textFieldMetadataScope.setText(operation.metadataScope);
		checkBoxGoogleMail.setSelected(operation.handleGoogleMail);
		checkBoxGoogleDrive.setSelected(operation.handleGoogleDrive);
	}
	
	/**
	 * Compares with handleGoogleMail first, so a click that ends on the stored value does not mark
	 * the workflow modified.
	 */
	private void checkBoxGoogleMailActionPerformed(ActionEvent e) {
		if(!suspended && workflowDesignerForm != null) {
			if(checkBoxGoogleMail.isSelected() != operation.handleGoogleMail) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.handleGoogleMail = checkBoxGoogleMail.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}
	
	private void checkBoxGoogleDriveActionPerformed(ActionEvent e) {
		if(!suspended && workflowDesignerForm != null) {
			if(checkBoxGoogleDrive.isSelected() != operation.handleGoogleDrive) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.handleGoogleDrive = checkBoxGoogleDrive.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}
	
	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		labelSearchScope = new JLabel();
		textFieldSearchScope = new JTextPaneWithParameterHighlight();
		labelMetadataScope = new JLabel();
		textFieldMetadataScope = new JTextPaneWithParameterHighlight();
		panelMetadataTypes = new CustomJPanel();
		checkBoxGoogleMail = new JCheckBox();
		checkBoxGoogleDrive = new JCheckBox();

		//======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, default:grow, 2*($lcgap, default)",
			"3*(default, $lgap), default"));

		//---- labelSearchScope ----
		labelSearchScope.setText(bundle.getString("AssociateGoogleVaultMetadataPanel.labelSearchScope.text"));
		// The outer grid has content columns 1, 3, 5 and 7 with only column 3 growing; rows 1, 3,
		// 5 and 7 take content and the even rows are gaps.
		add(labelSearchScope, CC.xy(1, 1));

		//---- textFieldSearchScope ----
		textFieldSearchScope.setText("flag:audited");
		// Spanning columns 3 to 5 lets the pane stretch with growing column 3.
		add(textFieldSearchScope, CC.xywh(3, 1, 3, 1));

		//---- labelMetadataScope ----
		labelMetadataScope.setText(bundle.getString("AssociateGoogleVaultMetadataPanel.labelMetadataScope.text"));
		add(labelMetadataScope, CC.xy(1, 3));

		//---- textFieldMetadataScope ----
		textFieldMetadataScope.setText("{CASE_FOLDER}\\All Fields {DATE}.csv");
		add(textFieldMetadataScope, CC.xywh(3, 3, 3, 1));

		//======== panelMetadataTypes ========
		{
			panelMetadataTypes.setBorder(new TitledBorder(bundle.getString("AssociateGoogleVaultMetadataPanel.panelMetadataTypes.border")));
			// A single content column 3 sits between 1dlu margins; rows 3 and 5 take the two check
			// boxes.
			panelMetadataTypes.setLayout(new FormLayout(
				"1dlu, $lcgap, default, $lcgap, 1dlu",
				"1dlu, 2*($lgap, default), 4dlu, $lgap, default"));

			//---- checkBoxGoogleMail ----
			checkBoxGoogleMail.setText(bundle.getString("AssociateGoogleVaultMetadataPanel.checkBoxGoogleMail.text"));
			checkBoxGoogleMail.addActionListener(e -> checkBoxGoogleMailActionPerformed(e));
			panelMetadataTypes.add(checkBoxGoogleMail, CC.xy(3, 3));

			//---- checkBoxGoogleDrive ----
			checkBoxGoogleDrive.setText(bundle.getString("AssociateGoogleVaultMetadataPanel.checkBoxGoogleDrive.text"));
			checkBoxGoogleDrive.addActionListener(e -> checkBoxGoogleDriveActionPerformed(e));
			panelMetadataTypes.add(checkBoxGoogleDrive, CC.xy(3, 5));
		}
		// Spans columns 1 to 3, so the box stretches with column 3 but ends before the text panes'
		// right edge at column 5.
		add(panelMetadataTypes, CC.xywh(1, 5, 3, 1));
	}

	private JLabel labelSearchScope;
	private JTextPaneWithParameterHighlight textFieldSearchScope;
	private JLabel labelMetadataScope;
	private JTextPaneWithParameterHighlight textFieldMetadataScope;
	private CustomJPanel panelMetadataTypes;
	private JCheckBox checkBoxGoogleMail;
	private JCheckBox checkBoxGoogleDrive;
}
