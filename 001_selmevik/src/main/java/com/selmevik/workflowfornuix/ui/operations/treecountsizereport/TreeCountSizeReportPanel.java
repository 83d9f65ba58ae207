/*
 * Swing editor panel that shows and edits the settings of one TreeCountSizeReportOperation: scope
 * text, output report path, custom template path, size unit, number of path prefixes to omit,
 * maximum path depth and a merge flag. The constructor builds the widgets, fills the unit list,
 * attaches listeners and then copies the operation's fields into the widgets through updateUi.
 * Each change handler writes back to the shared operation object only when the inherited suspended
 * flag is off, a workflowDesignerForm is attached and the value really differs; it then marks the
 * operation modified and asks the form to refresh its list entry. The browse buttons only set text
 * fields, and the text listeners carry the chosen path into the operation.
 */
package com.selmevik.workflowfornuix.ui.operations.treecountsizereport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.TreeCountSizeReportOperation;
import com.selmevik.workflowfornuix.execution.options.report.SizeUnit;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TreeCountSizeReportPanel extends OperationEditorPanel {

    /**
     * Used only by the two spinner handlers, which log any exception as a warning instead of
     * letting it escape the listener.
     */
    private static final Logger LOGGER = LogManager.getLogger(TreeCountSizeReportPanel.class);
    /**
     * Supplies the file dialog titles, the filter description and the button labels;
     * initComponents reads its label texts from a ResourceBundle instead.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The model edited in place: every handler assigns directly to its public fields, so changes
     * are visible to the designer form without a separate save step.
     */
    private TreeCountSizeReportOperation operation;

    public TreeCountSizeReportPanel(TreeCountSizeReportOperation operation) {
        this.operation = operation;
        initComponents();
        // The combo box already has its action listener from initComponents, so this selection
        // reaches comboBoxSizeUnitActionPerformed, which changes nothing unless the guard passes
        // and the unit differs.
        comboBoxSizeUnit.setModel(new DefaultComboBoxModel<SizeUnit>(SizeUnit.values()));
        comboBoxSizeUnit.setSelectedItem(operation.sizeUnit);
        // Text listeners are attached after initComponents sets its placeholder texts, so those
        // placeholders never reach the handlers.
        JTextComponentChangeListener.addChangeListener(textFieldReportPath, e -> textFieldReportPathChanged());
        JTextComponentChangeListener.addChangeListener(textFieldCustomTemplate, e -> textFieldCustomTemplateChanged());
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        ((DefaultFormatter) ((JFormattedTextField) spinnerMaxPathDepth.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);
        ((DefaultFormatter) ((JFormattedTextField) spinnerOmitPathPrefixes.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);
        // The spinner formatters above commit on every valid edit, so typed digits fire change
        // events at once rather than on Enter or focus loss. Because all listeners are live here,
        // each setter in updateUi fires a handler, but every value equals the operation field it
        // came from, so nothing is written or marked modified.
        updateUi();
    }

    public TreeCountSizeReportOperation getOperation() { return operation; }

    /**
     * Keeps operation.scope in step with the text pane; operation.scope must be non-null, since
     * equals is called on it.
     */
    private void textFieldScopeChanged() {
        if(!suspended && workflowDesignerForm != null) {
            if(!operation.scope.equals(textFieldScope.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = textFieldScope.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Pushes every operation field into its widget, overwriting the placeholder texts from
     * initComponents; the border reset runs on each call, not just once.
     */
    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
        textFieldReportPath.setText(operation.reportLocation);
        textFieldCustomTemplate.setText(operation.customReportTemplatePath);
        scrollPane.setBorder(null);
        scrollPane.setViewportBorder(null);
        spinnerMaxPathDepth.setValue(operation.maxPathDepth);
        spinnerOmitPathPrefixes.setValue(operation.omitPathPrefixes);
        checkBoxMerge.setSelected(operation.mergeIdenticalPaths);
        comboBoxSizeUnit.setSelectedItem(operation.sizeUnit);
    }

    /**
     * Opens a save dialog for the .xlsx report. For empty text or a bare file name getParentFile
     * returns null, and JFileChooser then starts in its default directory.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldReportPath.getText()).getParentFile());
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("TreeCountSizeReportPanel.ReportDialogOutputFileTitle"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Xlsx"), "xlsx");
        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(textFieldReportPath.getText()));
        // On cancel the text field is left as it was; on approve the new text fires
        // textFieldReportPathChanged, which updates the operation.
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Save")); //$NON-NLS-1$
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            // The absolute path replaces whatever was typed, including any placeholder such as
            // {CASE_FOLDER}.
            textFieldReportPath.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Same guard and compare-then-write sequence as textFieldScopeChanged, applied to
     * reportLocation.
     */
    void textFieldReportPathChanged() {
        if(!suspended && workflowDesignerForm != null) {
            if(!operation.reportLocation.equals(textFieldReportPath.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.reportLocation = textFieldReportPath.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same guard and compare-then-write sequence, applied to customReportTemplatePath; the field
     * must not be null for the equals call.
     */
    void textFieldCustomTemplateChanged() {
        if(!suspended && workflowDesignerForm != null) {
            if(!operation.customReportTemplatePath.equals(textFieldCustomTemplate.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.customReportTemplatePath = textFieldCustomTemplate.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Works like buttonBrowseActionPerformed but for the template file, with an Open button label
     * instead of Save.
     */
    private void buttonBrowseCustomTemplateActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldCustomTemplate.getText()).getParentFile());
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("TreeCountSizeReportPanel.ReportDialogTemplateFileTitle"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Xlsx"), "xlsx");
        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(textFieldCustomTemplate.getText()));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Open")); //$NON-NLS-1$
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldCustomTemplate.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * The cast sits inside the try, so a non-Integer spinner value, or any other failure, is
     * logged and the operation keeps its old depth.
     */
    private void spinnerMaxPathDepthStateChanged(ChangeEvent e) {
        try {
            Integer spinnerValue = (Integer)spinnerMaxPathDepth.getValue();
            if (!suspended && workflowDesignerForm != null) {
                // The model's minimum of 1 means the operation never receives a depth below 1 from
                // this spinner.
                if (operation.maxPathDepth != spinnerValue) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.maxPathDepth = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        } catch (Exception ex){
            LOGGER.warn(ex);
        }
    }

    /**
     * Same handling as spinnerMaxPathDepthStateChanged; the model's minimum of 0 allows omitting
     * no prefixes.
     */
    private void spinnerOmitPathPrefixesStateChanged(ChangeEvent e) {
        try {
            Integer spinnerValue = (Integer)spinnerOmitPathPrefixes.getValue();
            if (!suspended && workflowDesignerForm != null) {
                if (operation.omitPathPrefixes != spinnerValue) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.omitPathPrefixes = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        } catch (Exception ex){
            LOGGER.warn(ex);
        }
    }

    /**
     * Copies the checkbox state only when it differs from mergeIdenticalPaths, so repeated events
     * leave the modified flag untouched.
     */
    private void checkBoxMergeActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null) {
            if (operation.mergeIdenticalPaths != checkBoxMerge.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.mergeIdenticalPaths = checkBoxMerge.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Reference comparison is enough because the items are SizeUnit enum constants taken from
     * SizeUnit.values().
     */
    private void comboBoxSizeUnitActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null) {
            if (operation.sizeUnit != comboBoxSizeUnit.getSelectedItem()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.sizeUnit = (SizeUnit)comboBoxSizeUnit.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Builds all widgets and places them in the grid; the texts set here are placeholders that
     * updateUi replaces in the constructor.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        scrollPane = new JScrollPane();
        panelMain = new JPanel();
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelCustomTemplate = new JLabel();
        textFieldCustomTemplate = new JTextPaneWithParameterHighlight();
        buttonBrowseCustomTemplate = new JButton();
        labelScopeReportLocation = new JLabel();
        textFieldReportPath = new JTextPaneWithParameterHighlight();
        buttonBrowseReportDestination = new JButton();
        labelSizeUnit = new JLabel();
        comboBoxSizeUnit = new JComboBox<>();
        labelOmitPathPrefixes = new JLabel();
        spinnerOmitPathPrefixes = new JSpinner();
        labelMaxPathDepth = new JLabel();
        spinnerMaxPathDepth = new JSpinner();
        checkBoxMerge = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, [50dlu,pref,200dlu]:grow, $lcgap, default",
                "fill:default:grow"));

        //======== scrollPane ========
        {
            scrollPane.setViewportBorder(null);

            //======== panelMain ========
            {
                panelMain.setBorder(null);
                // Columns: 1 labels, 3 a field column of at least 25dlu, 5 growing space, 7 browse
                // buttons. The row spec 6*(default, $lgap), default gives 13 rows, so widgets sit
                // on odd rows 1 to 13 with gaps between.
                panelMain.setLayout(new FormLayout(
                        "default, $lcgap, [25dlu,default], $lcgap, default:grow, $lcgap, default",
                        "6*(default, $lgap), default"));

                //---- labelScope ----
                labelScope.setText(bundle.getString("TreeCountSizeReportPanel.labelScope.text"));
                panelMain.add(labelScope, CC.xy(1, 1));

                //---- textFieldScope ----
                textFieldScope.setText("flag:audited");
                // Spans columns 3 to 7 because the scope row has no browse button.
                panelMain.add(textFieldScope, CC.xywh(3, 1, 5, 1));

                //---- labelCustomTemplate ----
                labelCustomTemplate.setText(bundle.getString("TreeCountSizeReportPanel.labelCustomTemplate.text"));
                panelMain.add(labelCustomTemplate, CC.xy(1, 3));

                //---- textFieldCustomTemplate ----
                textFieldCustomTemplate.setText("{CASE_FOLDER}\\Reports");
                // Spans columns 3 to 5, leaving column 7 for its browse button.
                panelMain.add(textFieldCustomTemplate, CC.xywh(3, 3, 3, 1));

                //---- buttonBrowseCustomTemplate ----
                buttonBrowseCustomTemplate.setText(bundle.getString("TreeCountSizeReportPanel.buttonBrowseCustomTemplate.text"));
                buttonBrowseCustomTemplate.addActionListener(e -> buttonBrowseCustomTemplateActionPerformed(e));
                panelMain.add(buttonBrowseCustomTemplate, CC.xy(7, 3));

                //---- labelScopeReportLocation ----
                labelScopeReportLocation.setText(bundle.getString("TreeCountSizeReportPanel.labelScopeReportLocation.text"));
                panelMain.add(labelScopeReportLocation, CC.xy(1, 5));

                //---- textFieldReportPath ----
                textFieldReportPath.setText("{CASE_FOLDER}\\Reports");
                panelMain.add(textFieldReportPath, CC.xywh(3, 5, 3, 1));

                //---- buttonBrowseReportDestination ----
                buttonBrowseReportDestination.setText(bundle.getString("TreeCountSizeReportPanel.buttonBrowseReportDestination.text"));
                buttonBrowseReportDestination.addActionListener(e -> buttonBrowseActionPerformed(e));
                panelMain.add(buttonBrowseReportDestination, CC.xy(7, 5));

                //---- labelSizeUnit ----
                labelSizeUnit.setText(bundle.getString("TreeCountSizeReportPanel.labelSizeUnit.text"));
                panelMain.add(labelSizeUnit, CC.xy(1, 7));

                //---- comboBoxSizeUnit ----
                comboBoxSizeUnit.addActionListener(e -> comboBoxSizeUnitActionPerformed(e));
                panelMain.add(comboBoxSizeUnit, CC.xy(3, 7));

                //---- labelOmitPathPrefixes ----
                labelOmitPathPrefixes.setText(bundle.getString("TreeCountSizeReportPanel.labelOmitPathPrefixes.text"));
                panelMain.add(labelOmitPathPrefixes, CC.xy(1, 9));

                //---- spinnerOmitPathPrefixes ----
                spinnerOmitPathPrefixes.setModel(new SpinnerNumberModel(0, 0, null, 1));
                spinnerOmitPathPrefixes.addChangeListener(e -> spinnerOmitPathPrefixesStateChanged(e));
                panelMain.add(spinnerOmitPathPrefixes, CC.xy(3, 9));

                //---- labelMaxPathDepth ----
                labelMaxPathDepth.setText(bundle.getString("TreeCountSizeReportPanel.labelMaxPathDepth.text"));
                panelMain.add(labelMaxPathDepth, CC.xy(1, 11));

                //---- spinnerMaxPathDepth ----
                spinnerMaxPathDepth.setModel(new SpinnerNumberModel(1, 1, null, 1));
                spinnerMaxPathDepth.addChangeListener(e -> spinnerMaxPathDepthStateChanged(e));
                panelMain.add(spinnerMaxPathDepth, CC.xy(3, 11));

                //---- checkBoxMerge ----
                checkBoxMerge.setText(bundle.getString("TreeCountSizeReportPanel.checkBoxMerge.text"));
                checkBoxMerge.addActionListener(e -> checkBoxMergeActionPerformed(e));
                // Spans columns 1 to 3 on the last row, 13, so its label text can run past the
                // label column.
                panelMain.add(checkBoxMerge, CC.xywh(1, 13, 3, 1));
            }
            scrollPane.setViewportView(panelMain);
        }
        // The scroll pane fills all five outer columns and the single growing row, so panelMain
        // scrolls when the editor is short.
        add(scrollPane, CC.xywh(1, 1, 5, 1));
    }

    private JScrollPane scrollPane;
    private JPanel panelMain;
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelCustomTemplate;
    private JTextPaneWithParameterHighlight textFieldCustomTemplate;
    private JButton buttonBrowseCustomTemplate;
    private JLabel labelScopeReportLocation;
    private JTextPaneWithParameterHighlight textFieldReportPath;
    private JButton buttonBrowseReportDestination;
    private JLabel labelSizeUnit;
    /**
     * Declared raw; its model holds SizeUnit items, which is why comboBoxSizeUnitActionPerformed
     * casts the selection.
     */
    private JComboBox comboBoxSizeUnit;
    private JLabel labelOmitPathPrefixes;
    private JSpinner spinnerOmitPathPrefixes;
    private JLabel labelMaxPathDepth;
    private JSpinner spinnerMaxPathDepth;
    private JCheckBox checkBoxMerge;

}
