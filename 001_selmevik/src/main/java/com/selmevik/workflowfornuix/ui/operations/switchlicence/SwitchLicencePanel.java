/*
 * Edits one SwitchLicenceOperation through a Swing form with a licence source, a filter, a worker
 * count, a timeout, a server host and port, and a username and password. updateUi copies the
 * operation's fields into the controls and then enables or disables the controls for the chosen
 * source type. The change handlers write edits back into the same operation only when the
 * inherited suspended flag is clear and a designer form is attached. Each handler that writes also
 * sets modifiedSinceWorkflowSaved, and the text and combo handlers refresh the designer's
 * operation list. The timeout is kept in seconds but edited in minutes.
 */
package com.selmevik.workflowfornuix.ui.operations.switchlicence;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.AutoCommitIntegerJSpinner;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.SwitchLicenceOperation;
import com.selmevik.workflowfornuix.execution.options.switchlicence.LicenceSourceType;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SwitchLicencePanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(SwitchLicencePanel.class);

    /**
     * The one operation this panel edits in place; every handler writes its public fields
     * directly, so changes show at once to anything else holding it.
     */
    private SwitchLicenceOperation operation;

    public SwitchLicencePanel(SwitchLicenceOperation operation) {
        this.operation = operation;

        // Must run first: the controls are null until initComponents creates them, so the model
        // and listener calls below would fail without it.
        initComponents();

        // Fills the combo with every LicenceSourceType constant, so the values and their order
        // come from the enum.
        comboBoxLicenceSource.setModel(new DefaultComboBoxModel<>(LicenceSourceType.values()));

        JTextComponentChangeListener.addChangeListener(textFieldFilter, e -> textFieldFilterChanged());
        JTextComponentChangeListener.addChangeListener(textFieldNmsNameIp, e -> textFieldNmsNameIpChanged());
        JTextComponentChangeListener.addChangeListener(textFieldUsername, e -> textFieldUsernameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldPassword, e -> textFieldPasswordChanged());
        
        // The spinner handlers compare against the stored value, so a notification for a value
        // already held changes nothing.
        spinnerTimeout.addValueChangeListener(e -> spinnerAttemptIntervalStateChanged(e));
        spinnerWorkers.addValueChangeListener(e -> spinnerWorkersStateChanged(e));
        spinnerPort.addValueChangeListener(e -> spinnerPortStateChanged(e));
    }

    @Override
    public void updateUi() {
        // Setting a control can fire its handler, but the handlers first compare with the
        // operation, so loading values that already match does not set the modified flag.
        comboBoxLicenceSource.setSelectedItem(operation.licenceSourceType);
        textFieldFilter.setText(operation.filter);
        spinnerWorkers.setValue(operation.workers);
        // The timeout is stored in seconds and shown in minutes
        spinnerTimeout.setValue(operation.timeout / 60);
        textFieldNmsNameIp.setText(operation.nmsName);
        spinnerPort.setValue(operation.nmsPort);
        textFieldUsername.setText(operation.nmsUsername);
        textFieldPassword.setText(operation.nmsPassword);
        // Runs last so the enabled state matches the source type that was just loaded.
        updateEnabled();
    }

    // Event handlers

    private void textFieldFilterChanged() {
        // When the text already equals the stored value, the equals check skips the write and the
        // flag. operation.filter must not be null, because equals is called on it.
        if (!suspended && workflowDesignerForm != null && !operation.filter.equals(textFieldFilter.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.filter = textFieldFilter.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }
    /**
     * Same guard as the filter handler; operation.nmsName must not be null here.
     */
    private void textFieldNmsNameIpChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.nmsName.equals(textFieldNmsNameIp.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.nmsName = textFieldNmsNameIp.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }
    /**
     * Same guard; operation.nmsUsername must not be null.
     */
    private void textFieldUsernameChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.nmsUsername.equals(textFieldUsername.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.nmsUsername = textFieldUsername.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }
    /**
     * Same guard; the password is stored as the exact text of the field, and operation.nmsPassword
     * must not be null.
     */
    private void textFieldPasswordChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.nmsPassword.equals(textFieldPassword.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.nmsPassword = textFieldPassword.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }
    /**
     * Reads the source type from the operation, not from the combo, so it must run after that
     * field is set. NONE disables the timeout, filter and workers. NMS alone enables the host and
     * port. NMS or CLS enables the username and password. For example, CLS enables the timeout,
     * filter, workers, username and password, and leaves the host and port disabled.
     */
    private void updateEnabled() {
        labelAttemptInterval.setEnabled(operation.licenceSourceType != LicenceSourceType.NONE);
        spinnerTimeout.setEnabled(operation.licenceSourceType != LicenceSourceType.NONE);
        labelAttemptInterval.setEnabled(operation.licenceSourceType != LicenceSourceType.NONE);
        labelFilter.setEnabled(operation.licenceSourceType != LicenceSourceType.NONE);
        labelWorkers.setEnabled(operation.licenceSourceType != LicenceSourceType.NONE);
        textFieldFilter.setEnabled(operation.licenceSourceType != LicenceSourceType.NONE);
        spinnerWorkers.setEnabled(operation.licenceSourceType != LicenceSourceType.NONE);
        textFieldNmsNameIp.setEnabled(operation.licenceSourceType == LicenceSourceType.NMS);
        spinnerPort.setEnabled(operation.licenceSourceType == LicenceSourceType.NMS);
        textFieldUsername.setEnabled(operation.licenceSourceType == LicenceSourceType.NMS || operation.licenceSourceType == LicenceSourceType.CLS);
        textFieldPassword.setEnabled(operation.licenceSourceType == LicenceSourceType.NMS || operation.licenceSourceType == LicenceSourceType.CLS);
        labelNmsNameIp.setEnabled(operation.licenceSourceType == LicenceSourceType.NMS);
        labelPort.setEnabled(operation.licenceSourceType == LicenceSourceType.NMS);
        labelUsername.setEnabled(operation.licenceSourceType == LicenceSourceType.NMS || operation.licenceSourceType == LicenceSourceType.CLS);
        labelPassword.setEnabled(operation.licenceSourceType == LicenceSourceType.NMS || operation.licenceSourceType == LicenceSourceType.CLS);
    }
    private void comboBoxLicenceSourceActionPerformed(ActionEvent e) {
        // Compares by reference, which works because enum constants are singletons.
        if (!suspended && workflowDesignerForm != null && operation.licenceSourceType != comboBoxLicenceSource.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.licenceSourceType = (LicenceSourceType)comboBoxLicenceSource.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
        // Runs even when the guard blocks the write, so while suspended the enabled state follows
        // the stored type rather than the combo.
        updateEnabled();
    }
    /**
     * Stores any value of -1 or more. A lower value is not stored; instead the spinner is set back
     * to 1.
     */
    private void spinnerWorkersStateChanged(ChangeEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            int value = spinnerWorkers.getIntegerValue();
            if (operation.workers != value) {
                if (value >= -1) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.workers = value;
                } else {
                    spinnerWorkers.setValue(1);
                }
            }
        }
    }
    /**
     * Stores zero or more. A negative value is not stored; instead the spinner is set back to
     * 27443, the same value as the model's initial value.
     */
    private void spinnerPortStateChanged(ChangeEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            int value = spinnerPort.getIntegerValue();
            if (operation.nmsPort != value) {
                if (value >= 0) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.nmsPort = value;
                } else {
                    spinnerPort.setValue(27443);
                }
            }
        }
    }
    private void spinnerAttemptIntervalStateChanged(ChangeEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            int value = spinnerTimeout.getIntegerValue();
            // The spinner holds minutes, so the comparison is done in seconds: 5 minutes is 300,
            // and nothing is written when timeout is already 300.
            if (operation.timeout != value * 60) {
                if (value >= 0) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.timeout = value * 60;
                } else {
                    spinnerPort.setValue(10);
                }
            }
        }
    }

    /**
     * Creates the controls, loads label texts from the internationalization.WorkflowText bundle,
     * and lays them out in a grid. The column spec gives seven columns: labels go in column 1,
     * spinners and the combo in column 3, and the text fields span columns 3 to 7, the fifth of
     * which grows. The rows alternate between content and gap rows, so components sit only in odd
     * rows.
     */
    private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");

		labelLicenceSource = new JLabel();
		comboBoxLicenceSource = new JComboBox<>();
		labelAttemptInterval = new JLabel();
		spinnerTimeout = new AutoCommitIntegerJSpinner();
		labelFilter = new JLabel();
		textFieldFilter = new JTextPaneWithParameterHighlight();
		labelWorkers = new JLabel();
		spinnerWorkers = new AutoCommitIntegerJSpinner();
		labelNmsNameIp = new JLabel();
		textFieldNmsNameIp = new JTextPaneWithParameterHighlight();
		labelPort = new JLabel();
		spinnerPort = new AutoCommitIntegerJSpinner();
		labelUsername = new JLabel();
		textFieldUsername = new JTextPaneWithParameterHighlight();
		labelPassword = new JLabel();
		textFieldPassword = new JTextPaneWithParameterHighlight();

		//======== this ========
		setLayout(new FormLayout(
			"2*(default, $lcgap), 81dlu:grow, $lcgap, default",
			"12*(default, $lgap), default"));

		//---- labelLicenceSource ----
		labelLicenceSource.setText(bundle.getString("SwitchLicencePanel.labelLicenceSource.text"));
		add(labelLicenceSource, CC.xy(1, 1));

		//---- comboBoxLicenceSource ----
		comboBoxLicenceSource.addActionListener(e -> comboBoxLicenceSourceActionPerformed(e));
		add(comboBoxLicenceSource, CC.xy(3, 1));

		//---- labelAttemptInterval ----
		labelAttemptInterval.setText(bundle.getString("SwitchLicencePanel.labelAttemptInterval.text"));
		add(labelAttemptInterval, CC.xy(1, 3));

		//---- spinnerTimeout ----
		spinnerTimeout.setModel(new SpinnerNumberModel(1, 1, null, 1));
		// The model starts at 1 minute, has a minimum of 1, and has no upper bound because the
		// maximum is null.
		spinnerTimeout.addChangeListener(e -> spinnerAttemptIntervalStateChanged(e));
		add(spinnerTimeout, CC.xy(3, 3));

		//---- labelFilter ----
		labelFilter.setText(bundle.getString("SwitchLicencePanel.labelFilter.text"));
		add(labelFilter, CC.xy(1, 5));

		//---- textFieldFilter ----
		textFieldFilter.setText("ediscovery-workstation");
		// This design-time text is replaced when updateUi copies operation.filter in; the same
		// happens for the other text fields below.
		add(textFieldFilter, CC.xywh(3, 5, 5, 1));

		//---- labelWorkers ----
		labelWorkers.setText(bundle.getString("SwitchLicencePanel.labelWorkers.text"));
		add(labelWorkers, CC.xy(1, 7));

		//---- spinnerWorkers ----
		spinnerWorkers.setModel(new SpinnerNumberModel(2, -1, 999, 1));
		// The model starts at 2 and allows values from -1 to 999.
		spinnerWorkers.addChangeListener(e -> spinnerWorkersStateChanged(e));
		add(spinnerWorkers, CC.xy(3, 7));

		//---- labelNmsNameIp ----
		labelNmsNameIp.setText(bundle.getString("SwitchLicencePanel.labelNmsNameIp.text"));
		add(labelNmsNameIp, CC.xy(1, 9));

		//---- textFieldNmsNameIp ----
		textFieldNmsNameIp.setText("ediscovery-workstation");
		add(textFieldNmsNameIp, CC.xywh(3, 9, 5, 1));

		//---- labelPort ----
		labelPort.setText(bundle.getString("SwitchLicencePanel.labelPort.text"));
		add(labelPort, CC.xy(1, 11));

		//---- spinnerPort ----
		spinnerPort.setModel(new SpinnerNumberModel(27443, 1, 65535, 1));
		// The model starts at 27443 and allows values from 1 to 65535, the range of TCP port
		// numbers.
		spinnerPort.addChangeListener(e -> spinnerPortStateChanged(e));
		add(spinnerPort, CC.xy(3, 11));

		//---- labelUsername ----
		labelUsername.setText(bundle.getString("SwitchLicencePanel.labelUsername.text"));
		add(labelUsername, CC.xy(1, 13));

		//---- textFieldUsername ----
		textFieldUsername.setText("ediscovery-workstation");
		add(textFieldUsername, CC.xywh(3, 13, 5, 1));

		//---- labelPassword ----
		labelPassword.setText(bundle.getString("SwitchLicencePanel.labelPassword.text"));
		add(labelPassword, CC.xy(1, 15));

		//---- textFieldPassword ----
		textFieldPassword.setText("ediscovery-workstation");
		add(textFieldPassword, CC.xywh(3, 15, 5, 1));
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private JLabel labelLicenceSource;
	/**
	 * Declared raw, so getSelectedItem returns Object; this is why the combo handler casts the
	 * result to LicenceSourceType.
	 */
	private JComboBox comboBoxLicenceSource;
	private JLabel labelAttemptInterval;
	/**
	 * Shows operation.timeout in minutes, even though its label and handler use the
	 * attempt-interval name.
	 */
	private AutoCommitIntegerJSpinner spinnerTimeout;
	private JLabel labelFilter;
	private JTextPaneWithParameterHighlight textFieldFilter;
	private JLabel labelWorkers;
	private AutoCommitIntegerJSpinner spinnerWorkers;
	private JLabel labelNmsNameIp;
	private JTextPaneWithParameterHighlight textFieldNmsNameIp;
	private JLabel labelPort;
	private AutoCommitIntegerJSpinner spinnerPort;
	private JLabel labelUsername;
	private JTextPaneWithParameterHighlight textFieldUsername;
	private JLabel labelPassword;
	private JTextPaneWithParameterHighlight textFieldPassword;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
}
