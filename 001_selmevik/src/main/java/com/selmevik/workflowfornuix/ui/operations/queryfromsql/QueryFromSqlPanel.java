/*
 * Edits one SQL query operation in a Swing form: connection details, the SQL text, the platform,
 * the metadata match header and the output choices. The constructor builds the widgets, attaches
 * listeners, fills the two combo boxes from their enums and then calls updateUi to copy the
 * operation's values into the widgets. Each user edit reaches a handler. If the panel is not
 * suspended and a designer form is attached, the handler writes the new value into the operation,
 * but only when it differs from the stored one. It then sets modifiedSinceWorkflowSaved and asks
 * the designer to refresh that operation in its list. updateEnabled and the two output checkboxes
 * decide which dependent fields can be edited.
 */
package com.selmevik.workflowfornuix.ui.operations.queryfromsql;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJPanel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.QueryFromSqlOperation;
import com.selmevik.workflowfornuix.execution.options.general.MetadataMatchHeader;
import com.selmevik.workflowfornuix.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.ComponentOrientation;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * operation is assigned only in the constructor, so every handler writes straight into that one
 * instance rather than into a copy, and edits take effect in the operation as the user types.
 */
public class QueryFromSqlPanel extends OperationEditorPanel {

    private static final Logger LOGGER = LogManager.getLogger(QueryFromSqlPanel.class);

    /**
     * Supplies the file chooser's title, filter and button texts, while initComponents reads its
     * label texts from a ResourceBundle it loads itself.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private QueryFromSqlOperation operation;

    /**
     * The order of steps matters here: build the widgets, attach listeners, configure the editor
     * and the models, and only then push the operation's state into the widgets.
     */
    public QueryFromSqlPanel(QueryFromSqlOperation operation) {
        this.operation = operation;

        // Must run before the listener registrations below, because they dereference widget fields
        // that are still null until initComponents creates them.
        initComponents();

        // Text widgets report edits through document-change listeners registered here, while the
        // spinner, combo boxes and checkboxes get their listeners inside initComponents.
        JTextComponentChangeListener.addChangeListener(this.textFieldServerName, e -> this.textFieldServerNameChanged());
        JTextComponentChangeListener.addChangeListener(this.textFieldInstance, e -> this.textFieldInstanceChanged());
        JTextComponentChangeListener.addChangeListener(this.textFieldDomain, e -> this.textFieldDomainChanged());
        JTextComponentChangeListener.addChangeListener(this.textFieldUsername, e -> this.textFieldUsernameChanged());
        JTextComponentChangeListener.addChangeListener(this.textFieldPassword, e -> this.textFieldPasswordChanged());
        JTextComponentChangeListener.addChangeListener(this.textFieldDatabase, e -> this.textFieldDatabaseChanged());
        JTextComponentChangeListener.addChangeListener(this.textFieldScope, e -> this.textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(this.textFieldCsvFilePath, e -> this.textFieldCsvFilePathChanged());
        JTextComponentChangeListener.addChangeListener(this.textAreaSql, e -> this.textAreaSqlChanged());
        // Configures the SQL editor's presentation only: folding, tab guides, 4-column tabs,
        // visible whitespace, left-to-right layout and SQL highlighting.
        this.textAreaSql.setCodeFoldingEnabled(true);
        this.textAreaSql.setPaintTabLines(true);
        this.textAreaSql.setTabSize(4);
        this.textAreaSql.setWhitespaceVisible(true);
        this.textAreaSql.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
        this.textAreaSql.setSyntaxEditingStyle("text/sql");

        // The models hold enum constants in declaration order, so the selected item can be cast
        // straight back to the enum type and compared with the operation's field.
        this.comboBoxSqlPlatform.setModel(new DefaultComboBoxModel<SqlPlatform>(SqlPlatform.values()));
        this.comboBoxMetadataMatchHeader.setModel(new DefaultComboBoxModel<MetadataMatchHeader>(MetadataMatchHeader.values()));
        ((DefaultFormatter)((JFormattedTextField) this.spinnerPort.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);

        // The cast chain above makes the spinner's text editor commit every valid keystroke, so
        // spinnerPortStateChanged sees a typed port at once instead of on Enter or focus loss;
        // updateUi then loads the operation into all the widgets.
        this.updateUi();
    }

    /**
     * Template for all text handlers: the guard skips work while suspended is set or no designer
     * form is attached, and the equals test means a document event that leaves the text unchanged
     * writes nothing and does not mark the workflow dirty.
     */
    private void textAreaSqlChanged() {
        // Calls equals on the stored value, so operation.sqlQuery must be non-null whenever this
        // runs with the panel active.
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.sqlQuery.equals(this.textAreaSql.getText())) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.sqlQuery = this.textAreaSql.getText();
            // Refreshing the designer's list after the write lets it show the operation's new
            // state together with the dirty flag.
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }    
    }

    /**
     * Only mirrors the path text into resultsCsvPath; the Browse button updates this field's text
     * and relies on this handler to store it.
     */
    void textFieldCsvFilePathChanged() {
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.resultsCsvPath.equals(this.textFieldCsvFilePath.getText())) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.resultsCsvPath = this.textFieldCsvFilePath.getText();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }        
    }

    /**
     * Same guarded copy for databaseName; operation.databaseName must be non-null because equals
     * is called on it.
     */
    void textFieldDatabaseChanged() {
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.databaseName.equals(this.textFieldDatabase.getText())) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.databaseName = this.textFieldDatabase.getText();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }    
    }

    /**
     * Stores the password exactly as typed, taken from a plain text pane like the other fields.
     */
    void textFieldPasswordChanged() {
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.password.equals(this.textFieldPassword.getText())) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.password = this.textFieldPassword.getText();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Same guarded copy for username; nothing is trimmed or validated before storing.
     */
    void textFieldUsernameChanged() {
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.username.equals(this.textFieldUsername.getText())) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.username = this.textFieldUsername.getText();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }    
    }

    /**
     * Still stores the domain while the field is disabled for non-Microsoft platforms, because a
     * disabled pane keeps its text and no edit event reaches this handler.
     */
    void textFieldDomainChanged() {
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.domain.equals(this.textFieldDomain.getText())) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.domain = this.textFieldDomain.getText();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }    
    }

    /**
     * Same guarded copy for instance, which, like domain, can only be edited when the platform is
     * MICROSOFT_SQL_SERVER.
     */
    void textFieldInstanceChanged() {
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.instance.equals(this.textFieldInstance.getText())) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.instance = this.textFieldInstance.getText();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Same guarded copy for sqlServerName; operation.sqlServerName must be non-null for the equals
     * test.
     */
    void textFieldServerNameChanged() {
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.sqlServerName.equals(this.textFieldServerName.getText())) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.sqlServerName = this.textFieldServerName.getText();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * The scope field can be edited only while custom metadata output is on, but its stored value
     * is kept when that option is switched off.
     */
    private void textFieldScopeChanged() {
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.scope.equals(this.textFieldScope.getText())) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.scope = this.textFieldScope.getText();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Pushes every operation field into its widget. The handlers compare before they write, so the
     * events these setters raise find matching values and leave the operation and its dirty flag
     * alone.
     */
    @Override
    public void updateUi() {
        // Runs first, so the instance and domain fields are enabled or disabled for the stored
        // platform before their text is filled in.
        this.updateEnabled();

        // Each setText raises document events that call the matching change handler, which sees
        // the widget already equal to the operation field and does nothing.
        this.textFieldScope.setText(this.operation.scope);
        this.textFieldServerName.setText(this.operation.sqlServerName);
        this.textFieldInstance.setText(this.operation.instance);
        this.textFieldDomain.setText(this.operation.domain);
        this.textFieldUsername.setText(this.operation.username);
        this.textFieldPassword.setText(this.operation.password);
        this.textFieldDatabase.setText(this.operation.databaseName);
        this.textAreaSql.setText(this.operation.sqlQuery);
        // setSelected on a checkbox fires no ActionEvent, so these lines cannot trigger the
        // checkbox handlers.
        this.checkBoxSaveToCsv.setSelected(this.operation.resultsOutputCsv);
        this.checkBoxAssignAsCustomMetadata.setSelected(this.operation.resultsOutputCustomMetadata);
        // Enablement follows the stored flag: with resultsOutputCustomMetadata false, both the
        // append checkbox and the scope field are greyed out.
        this.checkBoxAppendToPreviousMetadata.setEnabled(this.operation.resultsOutputCustomMetadata);
        this.textFieldScope.setEnabled(this.operation.resultsOutputCustomMetadata);
        // When custom metadata is off, the append checkbox keeps whatever it showed before;
        // checkBoxAssignAsCustomMetadataActionPerformed restores it from the operation once the
        // option is turned on.
        if (this.operation.resultsOutputCustomMetadata) {
            this.checkBoxAppendToPreviousMetadata.setSelected(this.operation.appendToPreviousMetadata);
        }
        
        this.textFieldCsvFilePath.setEnabled(this.operation.resultsOutputCsv);
        this.buttonBrowse.setEnabled(this.operation.resultsOutputCsv);
        this.textFieldCsvFilePath.setText(this.operation.resultsCsvPath);
        // JComboBox.setSelectedItem notifies action listeners, so
        // comboBoxSqlPlatformActionPerformed runs here, finds the same platform and skips the
        // write.
        this.comboBoxSqlPlatform.setSelectedItem(this.operation.sqlPlatform);
        this.comboBoxMetadataMatchHeader.setSelectedItem(this.operation.metadataMatchHeader);
        // Fires the spinner's ChangeEvent when the value changes; the handler's comparison then
        // finds the port already stored.
        this.spinnerPort.setValue(this.operation.port);
    }

    /**
     * The spinner is built with the default unbounded SpinnerNumberModel, so any Integer is
     * accepted. For example, typing 1433 over 0 commits as each valid digit is typed (1, then 14,
     * 143, 1433), and each step writes port and marks the workflow dirty.
     */
    private void spinnerPortStateChanged(ChangeEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && this.operation.port != ((Integer) this.spinnerPort.getValue()).intValue()) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.port = (Integer) this.spinnerPort.getValue();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Stores the checkbox state, then enables the path field and Browse button to match.
     */
    private void checkBoxSaveToCsvActionPerformed(ActionEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && this.operation.resultsOutputCsv != this.checkBoxSaveToCsv.isSelected()) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.resultsOutputCsv = this.checkBoxSaveToCsv.isSelected();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }

        // These run outside the guard and read the operation rather than the checkbox, so while
        // suspended the CSV controls follow the stored flag even if the box shows otherwise.
        this.textFieldCsvFilePath.setEnabled(this.operation.resultsOutputCsv);
        this.buttonBrowse.setEnabled(this.operation.resultsOutputCsv);
    }

    /**
     * Opens a Save dialog starting from the current path text and, on approval, puts the chosen
     * absolute path back into the text field.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        // JFileChooser uses the parent of a non-directory and walks up to the nearest traversable
        // directory, so a path with placeholder segments still opens somewhere usable.
        jFileChooser.setCurrentDirectory(new File(this.textFieldCsvFilePath.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(this.iu.getString("QueryFromSqlOperation.SelectCSVOutputFile"));
        // The filter only limits which files are listed; a name typed without .csv is kept as
        // typed, because no extension is added.
        FileNameExtensionFilter filter = new FileNameExtensionFilter(this.iu.getString("Formats.Csv"), "csv");
        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(this.textFieldCsvFilePath.getText()));
        // showDialog blocks until the user closes the chooser; a cancel or an error leaves the
        // text field and the operation unchanged.
        int returnVal = jFileChooser.showDialog(this, this.iu.getString("General.Dialogs.Save"));

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            // Writing the text fires textFieldCsvFilePathChanged, which is what actually stores
            // the new path in the operation.
            this.textFieldCsvFilePath.setText(selectedPath.getAbsolutePath());
        }    
    }

    /**
     * Stores the custom-metadata flag, then refreshes the controls that depend on it.
     */
    private void checkBoxAssignAsCustomMetadataActionPerformed(ActionEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && this.operation.resultsOutputCustomMetadata != this.checkBoxAssignAsCustomMetadata.isSelected()) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.resultsOutputCustomMetadata = this.checkBoxAssignAsCustomMetadata.isSelected();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }

        // Like the CSV handler, this enablement reads the operation's flag, not the checkbox, so
        // it also applies when the guarded write was skipped.
        this.textFieldScope.setEnabled(this.operation.resultsOutputCustomMetadata);
        this.checkBoxAppendToPreviousMetadata.setEnabled(this.operation.resultsOutputCustomMetadata);
        // Re-syncs the append checkbox from the operation, because updateUi leaves it untouched
        // while custom metadata is off.
        this.checkBoxAppendToPreviousMetadata.setSelected(this.operation.appendToPreviousMetadata);
    }

    /**
     * The checkbox can only be clicked while custom metadata is on, since it is disabled
     * otherwise, so appendToPreviousMetadata changes only in that state.
     */
    private void checkBoxAppendToPreviousMetadataActionPerformed(ActionEvent e) {
        if (!this.suspended && this.workflowDesignerForm != null && this.checkBoxAppendToPreviousMetadata.isSelected() != this.operation.appendToPreviousMetadata) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.appendToPreviousMetadata = this.checkBoxAppendToPreviousMetadata.isSelected();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Reads the selection before the guard; with an enum model the equals test amounts to
     * comparing constants.
     */
    private void comboBoxMetadataMatchHeaderActionPerformed(ActionEvent e) {
        MetadataMatchHeader matchedHeader = (MetadataMatchHeader) this.comboBoxMetadataMatchHeader.getSelectedItem();
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.metadataMatchHeader.equals(matchedHeader)) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.metadataMatchHeader = matchedHeader;
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Switching platform is the only edit that changes which other fields can be edited.
     */
    private void comboBoxSqlPlatformActionPerformed(ActionEvent e) {
        SqlPlatform sqlLanguageSelectedItem = (SqlPlatform) this.comboBoxSqlPlatform.getSelectedItem();
        if (!this.suspended && this.workflowDesignerForm != null && !this.operation.sqlPlatform.equals(sqlLanguageSelectedItem)) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.sqlPlatform = sqlLanguageSelectedItem;
            // Runs only when the platform actually changed, because in every other case the
            // current enablement already matches the stored platform.
            this.updateEnabled();
            this.workflowDesignerForm.updateOperationListView(this.operation);
        }
    }

    /**
     * Only the instance and domain fields depend on the platform: both are enabled for
     * MICROSOFT_SQL_SERVER and disabled for every other SqlPlatform.
     */
    private void updateEnabled() {
        boolean isMicrosoftSqlServer = this.operation.sqlPlatform == SqlPlatform.MICROSOFT_SQL_SERVER;
        this.textFieldInstance.setEnabled(isMicrosoftSqlServer);
        this.textFieldDomain.setEnabled(isMicrosoftSqlServer);
    }

    /**
     * Creates every widget, sets its text from the bundle and places it on a FormLayout grid. It
     * attaches the spinner, combo box, checkbox and button listeners but not the text listeners,
     * which the constructor adds afterwards.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        this.labelScope = new JLabel();
        this.textFieldScope = new JTextPaneWithParameterHighlight();
        this.labelServerName = new JLabel();
        this.textFieldServerName = new JTextPaneWithParameterHighlight();
        this.labelPort = new JLabel();
        this.spinnerPort = new JSpinner();
        this.labelInstance = new JLabel();
        this.textFieldInstance = new JTextPaneWithParameterHighlight();
        this.labelDomain = new JLabel();
        this.textFieldDomain = new JTextPaneWithParameterHighlight();
        this.labelUsername = new JLabel();
        this.textFieldUsername = new JTextPaneWithParameterHighlight();
        this.labelPassword = new JLabel();
        this.textFieldPassword = new JTextPaneWithParameterHighlight();
        this.labelSqlPlatform = new JLabel();
        this.comboBoxSqlPlatform = new JComboBox<>();
        this.labelDatabase = new JLabel();
        this.textFieldDatabase = new JTextPaneWithParameterHighlight();
        this.labelMetadataMatchHeader = new JLabel();
        this.comboBoxMetadataMatchHeader = new JComboBox<>();
        this.labelFieldSqlQuery = new JLabel();
        this.scrollPane1 = new JScrollPane();
        this.textAreaSql = new RSyntaxTextArea();
        this.panelNewItemset2 = new CustomJPanel();
        this.checkBoxDummy = new JCheckBox();
        this.labelDummy = new JLabel();
        this.checkBoxSaveToCsv = new JCheckBox();
        this.textFieldCsvFilePath = new JTextPaneWithParameterHighlight();
        this.buttonBrowse = new JButton();
        this.checkBoxAssignAsCustomMetadata = new JCheckBox();
        this.checkBoxAppendToPreviousMetadata = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
            "91dlu, $lcgap, [86dlu,default], $lcgap, default:grow, $lcgap, default",
            "3*(default, $lgap), default, $nlgap, 7*(default, $lgap), 90dlu, 2*($lgap, default)"));

        //---- labelScope ----
        this.labelScope.setText(bundle.getString("QueryFromSqlPanel.labelScope.text"));
        // The row spec puts a gap row between content rows, so content sits in odd rows 1, 3, 5 …
        // 25, and the odd columns 1, 3, 5 and 7 hold widgets while the even columns are gaps.
        this.add(this.labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        this.textFieldScope.setText("flag:audited has-production-set:0");
        // This default text and the CSV path default below are overwritten when the constructor
        // calls updateUi.
        this.add(this.textFieldScope, CC.xywh(3, 1, 5, 1));

        //---- labelServerName ----
        this.labelServerName.setText(bundle.getString("QueryFromSqlPanel.labelServerName.text"));
        this.add(this.labelServerName, CC.xy(1, 3));
        // Spans columns 3 to 5, the growing middle column included, while the scope field above
        // also covers column 7.
        this.add(this.textFieldServerName, CC.xywh(3, 3, 3, 1));

        //---- labelPort ----
        this.labelPort.setText(bundle.getString("QueryFromSqlPanel.labelPort.text"));
        this.add(this.labelPort, CC.xy(1, 5));

        //---- spinnerPort ----
        this.spinnerPort.addChangeListener(e -> spinnerPortStateChanged(e));
        // The spinner occupies only column 3, whose width is at least 86dlu because of the
        // [86dlu,default] column spec.
        this.add(this.spinnerPort, CC.xy(3, 5));

        //---- labelInstance ----
        this.labelInstance.setText(bundle.getString("QueryFromSqlPanel.labelInstance.text"));
        this.add(this.labelInstance, CC.xy(1, 7));
        this.add(this.textFieldInstance, CC.xywh(3, 7, 3, 1));

        //---- labelDomain ----
        this.labelDomain.setText(bundle.getString("QueryFromSqlPanel.labelDomain.text"));
        // Row 8, between instance and domain, is a narrow line gap ($nlgap) rather than the
        // standard $lgap used elsewhere.
        this.add(this.labelDomain, CC.xy(1, 9));
        this.add(this.textFieldDomain, CC.xywh(3, 9, 3, 1));

        //---- labelUsername ----
        this.labelUsername.setText(bundle.getString("QueryFromSqlPanel.labelUsername.text"));
        this.add(this.labelUsername, CC.xy(1, 11));
        this.add(this.textFieldUsername, CC.xywh(3, 11, 3, 1));

        //---- labelPassword ----
        this.labelPassword.setText(bundle.getString("QueryFromSqlPanel.labelPassword.text"));
        this.add(this.labelPassword, CC.xy(1, 13));
        this.add(this.textFieldPassword, CC.xywh(3, 13, 3, 1));

        //---- labelSqlPlatform ----
        this.labelSqlPlatform.setText(bundle.getString("QueryFromSqlPanel.labelSqlPlatform.text"));
        this.add(this.labelSqlPlatform, CC.xy(1, 15));

        //---- comboBoxSqlPlatform ----
        this.comboBoxSqlPlatform.addActionListener(e -> comboBoxSqlPlatformActionPerformed(e));
        this.add(this.comboBoxSqlPlatform, CC.xy(3, 15));

        //---- labelDatabase ----
        this.labelDatabase.setText(bundle.getString("QueryFromSqlPanel.labelDatabase.text"));
        this.add(this.labelDatabase, CC.xy(1, 17));
        this.add(this.textFieldDatabase, CC.xywh(3, 17, 3, 1));

        //---- labelMetadataMatchHeader ----
        this.labelMetadataMatchHeader.setText(bundle.getString("QueryFromSqlPanel.labelMetadataMatchHeader.text"));
        this.add(this.labelMetadataMatchHeader, CC.xy(1, 19));

        //---- comboBoxMetadataMatchHeader ----
        this.comboBoxMetadataMatchHeader.addActionListener(e -> comboBoxMetadataMatchHeaderActionPerformed(e));
        this.add(this.comboBoxMetadataMatchHeader, CC.xy(3, 19));

        //---- labelFieldSqlQuery ----
        this.labelFieldSqlQuery.setText(bundle.getString("QueryFromSqlPanel.labelFieldSqlQuery.text"));
        this.add(this.labelFieldSqlQuery, CC.xy(1, 21));

        //======== scrollPane1 ========
        {
            this.scrollPane1.setViewportView(this.textAreaSql);
        }
        // Spans rows 21 to 23: a default row, a gap and the fixed 90dlu row, so the SQL editor
        // keeps at least that height however much text it holds.
        this.add(this.scrollPane1, CC.xywh(3, 21, 3, 3));

        //======== panelNewItemset2 ========
        {
            // The output options sit in their own bordered sub-grid, with 1dlu edge columns and
            // rows around the content.
            this.panelNewItemset2.setBorder(new TitledBorder(bundle.getString("QueryFromSqlPanel.panelNewItemset2.border")));
            // Rows 3 and 4 of this sub-grid are 0dlu high, and the visible rows are 5, 7 and 9.
            this.panelNewItemset2.setLayout(new FormLayout(
                "1dlu, 2*($lcgap, default), $lcgap, default:grow, $lcgap, default, $lcgap, 1dlu",
                "1dlu, $lgap, 2*(0dlu), 3*(default, $lgap), 4dlu, 1dlu"));

            //---- checkBoxDummy ----
            this.checkBoxDummy.setText("Item Names");
            this.checkBoxDummy.setFocusable(false);
            this.checkBoxDummy.setEnabled(false);
            // Placed in the 0dlu row 3, this disabled, unfocusable checkbox and the label below
            // get no height, yet their preferred widths still size the default columns 3 and 5,
            // which fixes where the path field in column 7 begins.
            this.panelNewItemset2.add(this.checkBoxDummy, CC.xy(3, 3));

            //---- labelDummy ----
            this.labelDummy.setText("Prefix:");
            this.labelDummy.setFocusable(false);
            this.panelNewItemset2.add(this.labelDummy, CC.xy(5, 3));

            //---- checkBoxSaveToCsv ----
            this.checkBoxSaveToCsv.setText(bundle.getString("QueryFromSqlPanel.checkBoxSaveToCsv.text"));
            this.checkBoxSaveToCsv.addActionListener(e -> checkBoxSaveToCsvActionPerformed(e));
            this.panelNewItemset2.add(this.checkBoxSaveToCsv, CC.xy(3, 5));

            //---- textFieldCsvFilePath ----
            this.textFieldCsvFilePath.setText("{CASE_FOLDER}\\All Fields {DATE}.csv");
            // The path field sits in the growing column 7, so it takes the extra width while
            // Browse stays at its preferred size in column 9.
            this.panelNewItemset2.add(this.textFieldCsvFilePath, CC.xy(7, 5));

            //---- buttonBrowse ----
            this.buttonBrowse.setText(bundle.getString("QueryFromSqlPanel.buttonBrowse.text"));
            this.buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
            this.panelNewItemset2.add(this.buttonBrowse, CC.xy(9, 5));

            //---- checkBoxAssignAsCustomMetadata ----
            this.checkBoxAssignAsCustomMetadata.setText(bundle.getString("QueryFromSqlPanel.checkBoxAssignAsCustomMetadata.text"));
            this.checkBoxAssignAsCustomMetadata.addActionListener(e -> checkBoxAssignAsCustomMetadataActionPerformed(e));
            // Spans columns 3 to 7, so the checkbox text is not squeezed by the column widths set
            // for the CSV row.
            this.panelNewItemset2.add(this.checkBoxAssignAsCustomMetadata, CC.xywh(3, 7, 5, 1));

            //---- checkBoxAppendToPreviousMetadata ----
            this.checkBoxAppendToPreviousMetadata.setText(bundle.getString("QueryFromSqlPanel.checkBoxAppendToPreviousMetadata.text"));
            this.checkBoxAppendToPreviousMetadata.addActionListener(e -> checkBoxAppendToPreviousMetadataActionPerformed(e));
            this.panelNewItemset2.add(this.checkBoxAppendToPreviousMetadata, CC.xywh(3, 9, 5, 1));
        }
        // The whole options panel fills row 25 across columns 1 to 5.
        this.add(this.panelNewItemset2, CC.xywh(1, 25, 5, 1));
    }
    /**
     * All widget fields are set only in initComponents; the handlers assume that method has
     * already run.
     */
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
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
    /**
     * Declared as a raw JComboBox, so getSelectedItem returns Object and the handlers cast it to
     * the enum type held by the model.
     */
    private JComboBox comboBoxSqlPlatform;
    private JLabel labelDatabase;
    private JTextPaneWithParameterHighlight textFieldDatabase;
    private JLabel labelMetadataMatchHeader;
    private JComboBox comboBoxMetadataMatchHeader;
    private JLabel labelFieldSqlQuery;
    private JScrollPane scrollPane1;
    private RSyntaxTextArea textAreaSql;
    private CustomJPanel panelNewItemset2;
    private JCheckBox checkBoxDummy;
    private JLabel labelDummy;
    private JCheckBox checkBoxSaveToCsv;
    private JTextPaneWithParameterHighlight textFieldCsvFilePath;
    private JButton buttonBrowse;
    private JCheckBox checkBoxAssignAsCustomMetadata;
    private JCheckBox checkBoxAppendToPreviousMetadata;
}
