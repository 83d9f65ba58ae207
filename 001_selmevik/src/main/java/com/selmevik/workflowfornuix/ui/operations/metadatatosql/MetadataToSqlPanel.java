/*
 * Swing editor panel that shows the settings of one MetadataToSqlOperation and writes user edits
 * straight back into that operation's public fields. The constructor builds the form, hooks a
 * change handler to every control, fills the platform list from SqlPlatform and then calls
 * updateUi to copy the operation's values into the controls. Each handler changes the operation
 * only when the inherited suspended flag is off, a workflowDesignerForm is attached and the
 * control's value differs from the stored one. After a change it sets modifiedSinceWorkflowSaved
 * and asks the designer form to refresh the operation's entry. The metadata profile list is
 * rebuilt from the Nuix case held in the operation's execution context, and the instance and
 * domain fields are enabled only for Microsoft SQL Server.
 */
package com.selmevik.workflowfornuix.ui.operations.metadatatosql;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.CaseInsensitiveComparator;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.MetadataToSqlOperation;
import com.selmevik.workflowfornuix.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Editor for one operation; every control maps to exactly one field of the operation, and no value
 * is buffered in the panel between edit and write.
 */
public class MetadataToSqlPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(MetadataToSqlPanel.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The operation being edited, held by reference, so handler writes change it directly; its
     * String fields must be non-null because every handler calls equals on them.
     */
    private MetadataToSqlOperation operation;

    public MetadataToSqlPanel(MetadataToSqlOperation operation) {
        this.operation = operation;
        initComponents();

        // Listeners are attached only after initComponents, because the text fields are null until
        // it has run.
        JTextComponentChangeListener.addChangeListener(textFieldServerName, e -> textFieldServerNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldInstance, e -> textFieldInstanceChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDomain, e -> textFieldDomainChanged());
        JTextComponentChangeListener.addChangeListener(textFieldUsername, e -> textFieldUsernameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldPassword, e -> textFieldPasswordChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDatabase, e -> textFieldDatabaseChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTable, e -> textFieldTableChanged());
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());

        // The model must hold every SqlPlatform constant before updateUi runs, or
        // setSelectedItem(operation.sqlPlatform) there would find nothing to select.
        comboBoxSqlPlatform.setModel(new DefaultComboBoxModel<>(SqlPlatform.values()));
        ((DefaultFormatter) ((JFormattedTextField) spinnerPort.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);

        // Pushes the operation's stored values into the freshly built controls, replacing the
        // placeholder scope text set in initComponents.
        updateUi();
    }

    /**
     * Rebuilds the profile combo from the profile names of the current Nuix case. If the execution
     * context or its case is unavailable, the exception is caught and logged, and the combo keeps
     * whatever model it had before.
     */
    public void updateMetadataProfiles() {
        try {
            DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();

            List<String> metadataProfilesNames = new ArrayList<String>();
            ExecutionContext executionContext = operation.getExecutionContext();
            LOGGER.info("Execution context: " + executionContext);
            for (String metadataProfilesName : NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities)) {
                metadataProfilesNames.add(metadataProfilesName);
            }
            // Case-insensitive order, so names "b", "A", "c" are listed as "A", "b", "c" rather
            // than in plain String order "A", "b", "c" vs "A", "c", "b" for mixed case.
            Collections.sort(metadataProfilesNames, new CaseInsensitiveComparator());
            for (String metadataProfilesName : metadataProfilesNames) {
                comboBoxModel.addElement(metadataProfilesName);
            }

            // A new model replaces the old one, so any name updateUi previously appended for a
            // missing profile is dropped here and must be re-added by updateUi.
            comboBoxMetadataProfile.setModel(comboBoxModel);
        } catch (Exception e) {
            LOGGER.warn("Cannot update metadata profiles", e);
        }
    }

    /**
     * Shared pattern for all handlers below: the equality check makes echoes of updateUi's own
     * setText calls no-ops, so loading the form does not mark the workflow as modified. A real
     * edit sets the dirty flag, stores the text and refreshes the designer's list entry.
     */
    void textFieldTableChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.tableName.equals(textFieldTable.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.tableName = textFieldTable.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldDatabaseChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.databaseName.equals(textFieldDatabase.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.databaseName = textFieldDatabase.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldPasswordChanged() {
        // Same pattern as the table field; the password is stored as the plain text of the pane.
        if (!suspended && workflowDesignerForm != null && !operation.password.equals(textFieldPassword.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.password = textFieldPassword.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldUsernameChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.username.equals(textFieldUsername.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.username = textFieldUsername.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldDomainChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.domain.equals(textFieldDomain.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.domain = textFieldDomain.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldInstanceChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.instance.equals(textFieldInstance.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.instance = textFieldInstance.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldServerNameChanged() {
        // Same pattern; the server name is kept as typed, with any parameters left for the
        // highlighted pane to show.
        if (!suspended && workflowDesignerForm != null && !operation.sqlServerName.equals(textFieldServerName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sqlServerName = textFieldServerName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldScopeChanged() {
        // Same pattern, for the item scope text.
        if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Order matters: the profile list is reloaded first so the selection step below searches the
     * current case's names, and updateEnabled reads the operation's platform, not the combo.
     */
    @Override
    public void updateUi() {
        updateMetadataProfiles();
        updateEnabled();
        textFieldScope.setText(operation.scope);
        textFieldServerName.setText(operation.sqlServerName);
        textFieldInstance.setText(operation.instance);
        textFieldDomain.setText(operation.domain);
        textFieldUsername.setText(operation.username);
        textFieldPassword.setText(operation.password);
        textFieldDatabase.setText(operation.databaseName);
        textFieldTable.setText(operation.tableName);
        checkBoxCreateTable.setSelected(operation.createTableIfNotExists);
        comboBoxSqlPlatform.setSelectedItem(operation.sqlPlatform);

        try {
            Boolean currentItemInList = false;

            for (int i = 0; i < comboBoxMetadataProfile.getModel().getSize(); i++) {
                // Matching is exact and case-sensitive on toString, so a stored "custom" is
                // treated as missing when the case has "Custom".
                if (operation.metadataProfile.equals(comboBoxMetadataProfile.getModel().getElementAt(i).toString())) {
                    currentItemInList = true;
                    break;
                }
            }

            // A stored profile unknown to this case is kept rather than lost: e.g. stored "Legacy"
            // absent from the case logs a warning, is appended after the sorted names and is then
            // selected, so saving writes "Legacy" back unchanged.
            if (!currentItemInList) {
                LOGGER.warn("Profile " + operation.metadataProfile + " does not exist on current system");
                comboBoxMetadataProfile.addItem(operation.metadataProfile);
            }

            // This fires the combo's action listener, whose equality check finds the same value
            // and does nothing.
            comboBoxMetadataProfile.setSelectedItem(operation.metadataProfile);
        } catch (Exception e) {
            LOGGER.warn("Cannot set profile selection", e);
        }
        // Port is applied last; the resulting ChangeEvent reaches spinnerPortStateChanged, which
        // sees an equal value and leaves the operation untouched.
        spinnerPort.setValue(operation.port);
    }

    private void comboBoxMetadataProfileActionPerformed(ActionEvent e) {
        // Same pattern as the text handlers, comparing the selected item's string form with the
        // stored profile name.
        if (!suspended && workflowDesignerForm != null && !operation.metadataProfile.equals(comboBoxMetadataProfile.getSelectedItem().toString())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.metadataProfile = comboBoxMetadataProfile.getSelectedItem().toString();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The spinner uses the default number model, so its values are Integers; since the constructor
     * makes its editor commit on every valid edit, this runs as digits are typed, not only when
     * focus leaves.
     */
    private void spinnerPortStateChanged(ChangeEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.port != (Integer) spinnerPort.getValue()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.port = (Integer) spinnerPort.getValue();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxCreateTableActionPerformed(ActionEvent e) {
        // Same pattern for the create-table option.
        if (!suspended && workflowDesignerForm != null && operation.createTableIfNotExists != checkBoxCreateTable.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.createTableIfNotExists = checkBoxCreateTable.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void comboBoxSqlPlatformActionPerformed(ActionEvent e) {
        // The cast is done before the guard, so it runs even while suspended; the model holds only
        // SqlPlatform constants.
        SqlPlatform sqlLanguageSelectedItem = (SqlPlatform)comboBoxSqlPlatform.getSelectedItem();
        if (!suspended && workflowDesignerForm != null && !operation.sqlPlatform.equals(sqlLanguageSelectedItem)) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sqlPlatform = sqlLanguageSelectedItem;
            // updateEnabled reads operation.sqlPlatform, so it must follow the assignment above or
            // it would apply the previous platform.
            updateEnabled();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Other platforms disable the instance and domain fields but keep their values in the
     * operation, so switching back to SQL Server restores them.
     */
    private void updateEnabled() {
        boolean isMicrosoftSqlServer = operation.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER;
        textFieldInstance.setEnabled(isMicrosoftSqlServer);
        textFieldDomain.setEnabled(isMicrosoftSqlServer);
    }

    /**
     * Lays the controls out in a seven-column FormLayout: column 1 holds labels, column 3 has a
     * 50dlu minimum, and column 5 takes spare width. The row spec expands to 25 rows; controls sit
     * on odd rows 1 to 23, row 10 is a narrow gap and row 25 stays empty.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelMetadataProfile = new JLabel();
        comboBoxMetadataProfile = new JComboBox<>();
        labelServerName = new JLabel();
        textFieldServerName = new JTextPaneWithParameterHighlight();
        labelPort = new JLabel();
        spinnerPort = new JSpinner();
        labelInstance = new JLabel();
        textFieldInstance = new JTextPaneWithParameterHighlight();
        labelDomain = new JLabel();
        textFieldDomain = new JTextPaneWithParameterHighlight();
        labelUsername = new JLabel();
        textFieldUsername = new JTextPaneWithParameterHighlight();
        labelPassword = new JLabel();
        textFieldPassword = new JTextPaneWithParameterHighlight();
        labelSqlPlatform = new JLabel();
        comboBoxSqlPlatform = new JComboBox<>();
        labelDatabase = new JLabel();
        textFieldDatabase = new JTextPaneWithParameterHighlight();
        labelTable = new JLabel();
        textFieldTable = new JTextPaneWithParameterHighlight();
        checkBoxCreateTable = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, [50dlu,default], $lcgap, default:grow, $lcgap, default",
            "4*(default, $lgap), default, $nlgap, 7*(default, $lgap), default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("MetadataExportPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        textFieldScope.setText("flag:audited has-production-set:0");
        // Spans columns 3 to 7, the widest control; the placeholder query set just above is
        // replaced by the constructor's updateUi call.
        add(textFieldScope, CC.xywh(3, 1, 5, 1));

        //---- labelMetadataProfile ----
        labelMetadataProfile.setText(bundle.getString("MetadataExportPanel.labelMetadataProfile.text"));
        add(labelMetadataProfile, CC.xy(1, 3));

        //---- comboBoxMetadataProfile ----
        comboBoxMetadataProfile.addActionListener(e -> comboBoxMetadataProfileActionPerformed(e));
        // The combo occupies column 3 only, so it is never narrower than 50dlu but does not take
        // the growing column.
        add(comboBoxMetadataProfile, CC.xy(3, 3));

        //---- labelServerName ----
        labelServerName.setText(bundle.getString("MetadataExportPanel.labelServerName.text"));
        add(labelServerName, CC.xy(1, 5));
        // Text fields span columns 3 to 5, so they widen with the panel.
        add(textFieldServerName, CC.xywh(3, 5, 3, 1));

        //---- labelPort ----
        labelPort.setText(bundle.getString("MetadataExportPanel.labelPort.text"));
        add(labelPort, CC.xy(1, 7));

        //---- spinnerPort ----
        spinnerPort.addChangeListener(e -> spinnerPortStateChanged(e));
        // The spinner has no explicit model, so it accepts any int, including zero and negatives.
        add(spinnerPort, CC.xy(3, 7));

        //---- labelInstance ----
        labelInstance.setText(bundle.getString("MetadataExportPanel.labelInstance.text"));
        add(labelInstance, CC.xy(1, 9));
        // Enabled or disabled by updateEnabled according to the selected platform.
        add(textFieldInstance, CC.xywh(3, 9, 3, 1));

        //---- labelDomain ----
        labelDomain.setText(bundle.getString("MetadataExportPanel.labelDomain.text"));
        add(labelDomain, CC.xy(1, 11));
        add(textFieldDomain, CC.xywh(3, 11, 3, 1));

        //---- labelUsername ----
        labelUsername.setText(bundle.getString("MetadataExportPanel.labelUsername.text"));
        add(labelUsername, CC.xy(1, 13));
        add(textFieldUsername, CC.xywh(3, 13, 3, 1));

        //---- labelPassword ----
        labelPassword.setText(bundle.getString("MetadataExportPanel.labelPassword.text"));
        add(labelPassword, CC.xy(1, 15));
        add(textFieldPassword, CC.xywh(3, 15, 3, 1));

        //---- labelSqlPlatform ----
        labelSqlPlatform.setText(bundle.getString("MetadataExportPanel.labelSqlPlatform.text"));
        add(labelSqlPlatform, CC.xy(1, 17));

        //---- comboBoxSqlPlatform ----
        comboBoxSqlPlatform.addActionListener(e -> comboBoxSqlPlatformActionPerformed(e));
        // Holds SqlPlatform constants set in the constructor, not strings.
        add(comboBoxSqlPlatform, CC.xy(3, 17));

        //---- labelDatabase ----
        labelDatabase.setText(bundle.getString("MetadataExportPanel.labelDatabase.text"));
        add(labelDatabase, CC.xy(1, 19));
        add(textFieldDatabase, CC.xywh(3, 19, 3, 1));

        //---- labelTable ----
        labelTable.setText(bundle.getString("MetadataExportPanel.labelTable.text"));
        add(labelTable, CC.xy(1, 21));
        add(textFieldTable, CC.xywh(3, 21, 3, 1));

        //---- checkBoxCreateTable ----
        checkBoxCreateTable.setText(bundle.getString("MetadataExportPanel.checkBoxCreateTable.text"));
        checkBoxCreateTable.addActionListener(e -> checkBoxCreateTableActionPerformed(e));
        // The check box carries its own text and spans columns 1 to 5 instead of having a separate
        // label.
        add(checkBoxCreateTable, CC.xywh(1, 23, 5, 1));
    }

    /**
     * Control fields are assigned only in initComponents and are null before the constructor calls
     * it.
     */
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelMetadataProfile;
    /**
     * Holds profile names as Strings, possibly including one appended by updateUi that the current
     * case does not have.
     */
    private JComboBox comboBoxMetadataProfile;
    private JLabel labelServerName;
    private JTextPaneWithParameterHighlight textFieldServerName;
    private JLabel labelPort;
    private JSpinner spinnerPort;
    private JLabel labelInstance;
    private JTextPaneWithParameterHighlight textFieldInstance;
    private JLabel labelDomain;
    private JTextPaneWithParameterHighlight textFieldDomain;
    private JLabel labelUsername;
    private JTextPaneWithParameterHighlight textFieldUsername;
    private JLabel labelPassword;
    private JTextPaneWithParameterHighlight textFieldPassword;
    private JLabel labelSqlPlatform;
    private JComboBox comboBoxSqlPlatform;
    private JLabel labelDatabase;
    private JTextPaneWithParameterHighlight textFieldDatabase;
    private JLabel labelTable;
    private JTextPaneWithParameterHighlight textFieldTable;
    private JCheckBox checkBoxCreateTable;
}
