/*
 * Edits one DetectAndAssignCustodiansOperation in a Swing form: a scope query field, four
 * checkboxes and two depth spinners. The constructor builds the widgets, loads the scope text,
 * then calls updateUi, which copies every operation field into the widgets. Each widget handler
 * writes its value back into the operation, but only when the inherited suspended flag is off, a
 * workflowDesignerForm is attached and the value really differs. When it does write, it also sets
 * modifiedSinceWorkflowSaved and asks the designer to refresh the operation list. Each folder-name
 * checkbox also enables or disables the depth spinner next to it.
 */
package com.selmevik.workflowfornuix.ui.operations.detectandassigncustodians;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.DetectAndAssignCustodiansOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DetectAndAssignCustodiansPanel extends OperationEditorPanel {
	private static final Logger LOGGER = LogManager.getLogger(DetectAndAssignCustodiansPanel.class);
	/**
	 * The operation being edited; every handler reads from and writes into it directly, so it is
	 * the single source of truth for the widgets.
	 */
	private DetectAndAssignCustodiansOperation operation;
	
	public DetectAndAssignCustodiansPanel(DetectAndAssignCustodiansOperation operation) {
		this.operation = operation;
		initComponents();
		// This replaces the sample query placed in the field by initComponents. The change
		// listener is attached only afterwards, so loading the text does not go through
		// textFieldScopeChanged.
		textFieldScope.setText(operation.scope);
		// Fires on every text edit, not only on focus loss, so the operation's scope tracks the
		// field keystroke by keystroke.
		JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
		((DefaultFormatter) ((JFormattedTextField) spinnerPathDepth.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);
		((DefaultFormatter) ((JFormattedTextField) spinnerMaxPathDepth.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);
		// Spinner commit-on-valid-edit is enabled above, so a typed valid number reaches the
		// spinner's change listener immediately instead of only on Enter or focus loss.
		updateUi();
	}
	
	@Override
	public void updateUi() {
		// setSelected does not fire the ActionListeners, so the checkboxes are updated here
		// without touching the operation.
		checkBoxManualInteractiveAssignment.setSelected(operation.interactiveAssignment);
		checkBoxAutomaticalyIdentifyCustodiansFromPST.setSelected(operation.automaticDetectionFromPST);
		checkBoxAutomaticalyIdentifyCustodiansFromFolderNames.setSelected(operation.automaticDetectionFromFolderName);
		checkBoxSetCustodiansFromFolderNames.setSelected(operation.setCustodiansFromFolderName);
		checkBoxCustodiansFromDataSetMetadata.setSelected(operation.setCustodiansFromDataSetMetadata);
		// setValue does fire the spinner change handlers, but they compare against the same
		// operation field, so the modified flag stays unchanged.
		spinnerMaxPathDepth.setValue(operation.automaticDetectionFromFolderNameMaxDepth);
		spinnerPathDepth.setValue(operation.setCustodiansFromFolderNameDepth);
		// Called with a null event only to sync the spinners' enabled state; the handlers place
		// setEnabled outside their guard and base it on the operation field, so it runs even while
		// suspended.
		checkBoxAutomaticalyIdentifyCustodiansFromFolderNamesActionPerformed(null);
		checkBoxSetCustodiansFromFolderNamesActionPerformed(null);
	}
	
	private void textFieldScopeChanged() {
		if ((!suspended) && (workflowDesignerForm != null)) {
			// Only a real difference marks the workflow modified; an edit that restores the same
			// text changes nothing.
			if (!operation.scope.equals(textFieldScope.getText())) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.scope = textFieldScope.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	private void checkBoxAutomaticalyIdentifyCustodiansFromPSTActionPerformed(ActionEvent e) {
		if ((!suspended) && (workflowDesignerForm != null)) {
			if (operation.automaticDetectionFromPST != checkBoxAutomaticalyIdentifyCustodiansFromPST.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.automaticDetectionFromPST = checkBoxAutomaticalyIdentifyCustodiansFromPST.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	private void checkBoxManualInteractiveAssignmentActionPerformed(ActionEvent e) {
		if ((!suspended) && (workflowDesignerForm != null)) {
			if (operation.interactiveAssignment != checkBoxManualInteractiveAssignment.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.interactiveAssignment = checkBoxManualInteractiveAssignment.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}
	
	private void checkBoxAutomaticalyIdentifyCustodiansFromFolderNamesActionPerformed(ActionEvent e) {
		if (!suspended && (workflowDesignerForm != null)){
			if (operation.automaticDetectionFromFolderName != checkBoxAutomaticalyIdentifyCustodiansFromFolderNames.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.automaticDetectionFromFolderName = checkBoxAutomaticalyIdentifyCustodiansFromFolderNames.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
		// The enabled state follows the operation field, not the checkbox. While suspended or
		// detached they can differ, and the spinner then reflects the stored value.
		spinnerMaxPathDepth.setEnabled(operation.automaticDetectionFromFolderName);
	}

	private void spinnerMaxPathDepthStateChanged(ChangeEvent e) {
		try {
			// The cast relies on the Integer-based SpinnerNumberModel set in initComponents; a
			// failed cast or a null form field is caught below and only logged.
			Integer  spinnerValue = (Integer) spinnerMaxPathDepth.getValue();
			
			if ((!suspended)
					&& (workflowDesignerForm != null)) {
				if (operation.automaticDetectionFromFolderNameMaxDepth != spinnerValue.intValue()) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.automaticDetectionFromFolderNameMaxDepth = spinnerValue;
					workflowDesignerForm.updateOperationListView(operation);
				}
			}

		} catch (Exception ex) {
			// Swallowing the exception keeps a bad spinner value from breaking the Swing event
			// thread; the operation simply keeps its old depth.
			LOGGER.warn(ex);
		}
	}
	
	private void spinnerPathDepthStateChanged(ChangeEvent e) {
		try {
			// Same pattern as the max-depth spinner, but writes the fixed depth used when
			// custodians are set from folder names.
			Integer  spinnerValue = (Integer) spinnerPathDepth.getValue();
			if ((!suspended)
					&& (workflowDesignerForm != null)) {
				if (operation.setCustodiansFromFolderNameDepth != spinnerValue.intValue()) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.setCustodiansFromFolderNameDepth = spinnerValue;
					workflowDesignerForm.updateOperationListView(operation);
				}
			}

		} catch (Exception ex) {
			LOGGER.warn(ex);
		}
	}
	
	private void checkBoxSetCustodiansFromFolderNamesActionPerformed(ActionEvent e) {
		if (!suspended && (workflowDesignerForm != null)){
			if (operation.setCustodiansFromFolderName != checkBoxSetCustodiansFromFolderNames.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.setCustodiansFromFolderName = checkBoxSetCustodiansFromFolderNames.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
		// Like the max-depth spinner, this spinner is usable only when setting custodians from
		// folder names is on in the operation.
		spinnerPathDepth.setEnabled(operation.setCustodiansFromFolderName);
	}
	
	private void checkBoxCustodiansFromDataSetMetadataActionPerformed(ActionEvent e) {
		if (!suspended && (workflowDesignerForm != null)){
			if (operation.setCustodiansFromDataSetMetadata != checkBoxCustodiansFromDataSetMetadata.isSelected()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.setCustodiansFromDataSetMetadata = checkBoxCustodiansFromDataSetMetadata.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	private void initComponents() {
		// Labels come from the internationalization.WorkflowText bundle; a missing key throws
		// MissingResourceException while the panel is being built.
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		panelScope = new JPanel();
		labelScope = new JLabel();
		textFieldScope = new JTextPaneWithParameterHighlight();
		checkBoxSetCustodiansFromFolderNames = new JCheckBox();
		labelPathDepth = new JLabel();
		spinnerPathDepth = new JSpinner();
		checkBoxAutomaticalyIdentifyCustodiansFromFolderNames = new JCheckBox();
		labelMaxPathDepth = new JLabel();
		spinnerMaxPathDepth = new JSpinner();
		checkBoxAutomaticalyIdentifyCustodiansFromPST = new JCheckBox();
		checkBoxCustodiansFromDataSetMetadata = new JCheckBox();
		checkBoxManualInteractiveAssignment = new JCheckBox();

		//======== this ========
		setLayout(new FormLayout(
			"3*(default, $lcgap), 30dlu, $lcgap, ${growing-button}",
			"2*(default, $lgap), 3*(default, $ugap), 8*(default, $lgap), default"));

		//======== panelScope ========
		{
			// Label column at natural width, then the text pane takes all remaining width.
			panelScope.setLayout(new FormLayout(
				"default, $lcgap, default:grow",
				"default"));

			//---- labelScope ----
			labelScope.setText(bundle.getString("DetectAndAssignCustodiansPanel.labelScope.text"));
			panelScope.add(labelScope, CC.xy(1, 1));

			//---- textFieldScope ----
			textFieldScope.setText("flag:audited has-production-set:0");
			// This sample query is only a placeholder; the constructor overwrites it with
			// operation.scope.
			panelScope.add(textFieldScope, CC.xy(3, 1));
		}
		// The outer layout has nine columns: three default/gap pairs, a 30dlu column, a gap and a
		// growing column. Spanning 1 to 9 lets the scope row use the full width.
		add(panelScope, CC.xywh(1, 1, 9, 1));

		//---- checkBoxSetCustodiansFromFolderNames ----
		checkBoxSetCustodiansFromFolderNames.setText(bundle.getString("DetectAndAssignCustodiansPanel.checkBoxSetCustodiansFromFolderNames.text"));
		checkBoxSetCustodiansFromFolderNames.addActionListener(e -> checkBoxSetCustodiansFromFolderNamesActionPerformed(e));
		// Rows 1,3,5 are separated by normal line gaps, rows 5,7,9,11 by the larger unrelated
		// gaps. The two folder-name options sit together, and PST, metadata and manual options
		// stand apart.
		add(checkBoxSetCustodiansFromFolderNames, CC.xy(1, 3));

		//---- labelPathDepth ----
		labelPathDepth.setText(bundle.getString("DetectAndAssignCustodiansPanel.labelPathDepth.text"));
		add(labelPathDepth, CC.xy(5, 3));

		//---- spinnerPathDepth ----
		spinnerPathDepth.setModel(new SpinnerNumberModel(1, 1, null, 1));
		spinnerPathDepth.addChangeListener(e -> spinnerPathDepthStateChanged(e));
		add(spinnerPathDepth, CC.xy(7, 3));

		//---- checkBoxAutomaticalyIdentifyCustodiansFromFolderNames ----
		checkBoxAutomaticalyIdentifyCustodiansFromFolderNames.setText(bundle.getString("DetectAndAssignCustodiansPanel.checkBoxAutomaticalyIdentifyCustodiansFromFolderNames.text"));
		checkBoxAutomaticalyIdentifyCustodiansFromFolderNames.addActionListener(e -> checkBoxAutomaticalyIdentifyCustodiansFromFolderNamesActionPerformed(e));
		add(checkBoxAutomaticalyIdentifyCustodiansFromFolderNames, CC.xy(1, 5));

		//---- labelMaxPathDepth ----
		labelMaxPathDepth.setText(bundle.getString("DetectAndAssignCustodiansPanel.labelMaxPathDepth.text"));
		add(labelMaxPathDepth, CC.xy(5, 5));

		//---- spinnerMaxPathDepth ----
		spinnerMaxPathDepth.setModel(new SpinnerNumberModel(1, 1, null, 1));
		spinnerMaxPathDepth.addChangeListener(e -> spinnerMaxPathDepthStateChanged(e));
		add(spinnerMaxPathDepth, CC.xy(7, 5));

		//---- checkBoxAutomaticalyIdentifyCustodiansFromPST ----
		checkBoxAutomaticalyIdentifyCustodiansFromPST.setText(bundle.getString("DetectAndAssignCustodiansPanel.checkBoxAutomaticalyIdentifyCustodiansFromPST.text"));
		checkBoxAutomaticalyIdentifyCustodiansFromPST.addActionListener(e -> checkBoxAutomaticalyIdentifyCustodiansFromPSTActionPerformed(e));
		add(checkBoxAutomaticalyIdentifyCustodiansFromPST, CC.xy(1, 7));

		//---- checkBoxCustodiansFromDataSetMetadata ----
		checkBoxCustodiansFromDataSetMetadata.setText(bundle.getString("DetectAndAssignCustodiansPanel.checkBoxCustodiansFromDataSetMetadata.text"));
		checkBoxCustodiansFromDataSetMetadata.addActionListener(e -> checkBoxCustodiansFromDataSetMetadataActionPerformed(e));
		add(checkBoxCustodiansFromDataSetMetadata, CC.xy(1, 9));

		//---- checkBoxManualInteractiveAssignment ----
		checkBoxManualInteractiveAssignment.setText(bundle.getString("DetectAndAssignCustodiansPanel.checkBoxManualInteractiveAssignment.text"));
		checkBoxManualInteractiveAssignment.addActionListener(e -> checkBoxManualInteractiveAssignmentActionPerformed(e));
		// Row 11 is the last row used, though the layout defines further rows; they stay empty.
		add(checkBoxManualInteractiveAssignment, CC.xy(1, 11));
	}

	private JPanel panelScope;
	private JLabel labelScope;
	private JTextPaneWithParameterHighlight textFieldScope;
	private JCheckBox checkBoxSetCustodiansFromFolderNames;
	private JLabel labelPathDepth;
	private JSpinner spinnerPathDepth;
	private JCheckBox checkBoxAutomaticalyIdentifyCustodiansFromFolderNames;
	private JLabel labelMaxPathDepth;
	private JSpinner spinnerMaxPathDepth;
	private JCheckBox checkBoxAutomaticalyIdentifyCustodiansFromPST;
	private JCheckBox checkBoxCustodiansFromDataSetMetadata;
	private JCheckBox checkBoxManualInteractiveAssignment;
}
