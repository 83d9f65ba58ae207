/*
 * Edits one SearchAndTagOperation through a Swing form, writing each control's value straight into
 * the operation's public fields. The constructor builds the widgets, attaches listeners and then
 * calls updateUi, which copies every operation field into its control and replays the handlers
 * that set enabled states. Every edit handler follows one pattern: while the inherited suspended
 * flag is false and a workflowDesignerForm is attached, a value that differs from the operation's
 * field is stored there, the operation is marked modifiedSinceWorkflowSaved, and the designer's
 * operation list is refreshed. The search list table edits operation.searches in place through a
 * CustomTableModel, and the callback shared with that model does the same marking and refreshing.
 */
package com.selmevik.workflowfornuix.ui.operations.searchandtag;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.CustomJPanel;
import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.utils.ui.TableCellParameterHighlighter;
import com.selmevik.workflowfornuix.execution.operations.SearchAndTagOperation;
import com.selmevik.workflowfornuix.execution.options.searchandtag.RemoveTagsMethod;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SearchAndTagPanel extends OperationEditorPanel {

    /**
     * One logger for the class, used to record chosen files and list-loading failures.
     */
    private static final Logger LOGGER = LogManager.getLogger(SearchAndTagPanel.class);

    /**
     * Text lookups for runtime strings: column titles, dialog titles and file-format names.
     * initComponents reads the same "WorkflowText" texts through its own ResourceBundle.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The operation being edited; every handler reads and writes its fields directly, so the panel
     * holds no separate copy of the settings.
     */
    private SearchAndTagOperation operation;

    /**
     * Model behind tableWorkflow; buttonLoadCsvActionPerformed replaces it, so code must read this
     * field at call time rather than keep an earlier reference.
     */
    private CustomTableModel workflowTableModel;

    /**
     * Titles for the two table columns, tag first and query second, kept so a later model can be
     * built with the same headers.
     */
    private List<String> columnsNames;

    /**
     * Run by the table model on edits; it marks the operation unsaved and refreshes the designer
     * list. It is kept in a field so a model rebuilt after loading a file reports changes the same
     * way.
     */
    private CustomTableModel.TableChangedCallback tableChangedCallback;

    public SearchAndTagPanel(SearchAndTagOperation operation) {
        // The operation must be set before initComponents, because the listeners attached there
        // call handlers that read it.
        this.operation = operation;

        initComponents();

        // These listeners are attached after initComponents, so the placeholder texts set during
        // construction do not reach the operation.
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTagPrefix, e -> textFieldTagPrefixChanged());

        // The combo offers every RemoveTagsMethod constant in declaration order.
        comboBoxRemoveTagsMethod.setModel(new DefaultComboBoxModel<RemoveTagsMethod>(RemoveTagsMethod.values()));
        // A missing method is set to RENAME before the selection is pushed into the combo, so
        // comboBoxRemoveTagsMethodActionPerformed has a non-null value to call equals on.
        if (operation.removePreviousMethod == null) {
            operation.removePreviousMethod = RemoveTagsMethod.RENAME;
        }
        comboBoxRemoveTagsMethod.setSelectedItem(operation.removePreviousMethod);

        // Both report paths and the keywords file path are bound the same way; their handlers
        // accept a null field and replace it with the text.
        JTextComponentChangeListener.addChangeListener(textFieldReportPath, e -> textFieldReportPathChanged());
        JTextComponentChangeListener.addChangeListener(textFieldCustomTemplate, e -> textFieldCustomTemplateChanged());
        JTextComponentChangeListener.addChangeListener(textFieldPath, e -> textFieldPathChanged());

        // Single selection matches the remove button, which deletes only the one row returned by
        // getSelectedRow.
        tableWorkflow.setRowSelectionAllowed(true);
        tableWorkflow.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // The order matters: index 0 is the tag column and index 1 is the query column, matching
        // the two-element rows that buttonAddActionPerformed appends.
        columnsNames = new ArrayList<>();
        columnsNames.add(iu.getString("General.TagColumn"));
        columnsNames.add((iu.getString("General.QueryColumn")));

        // The workflowDesignerForm reference is read when the callback runs, not when it is
        // created, so it works once the panel is attached to a designer.
        tableChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        };

        // The model is built over operation.searches itself, so row edits go into the operation
        // without a separate save step.
        workflowTableModel = new CustomTableModel(columnsNames, operation.searches, tableChangedCallback);

        tableWorkflow.setModel(workflowTableModel);

        // The table sits inside panelTable, not directly in the scroll pane, so the scroll pane
        // does not show the header; adding it to NORTH keeps the column titles visible. Adding the
        // table again moves it into CENTER beside the header.
        panelTable.add(tableWorkflow.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableWorkflow, BorderLayout.CENTER);

        // The tag column may not shrink below 50 pixels, while the query column asks for 500 and
        // so takes most of the width.
        tableWorkflow.getColumnModel().getColumn(0).setMinWidth(50);
        tableWorkflow.getColumnModel().getColumn(0).setMinWidth(50);
        tableWorkflow.getColumnModel().getColumn(1).setPreferredWidth(500);

        // Swing client property that stops a cell edit when the table loses focus, so a value
        // still being typed is committed to operation.searches instead of being left in the
        // editor.
        tableWorkflow.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // Runs last, once the model and listeners exist, so each control shows the operation's
        // current values.
        updateUi();
    }

    /**
     * getSelectedRow returns -1 when nothing is selected, so the remove button is enabled only
     * while a row is selected. Repaint and revalidate redraw the table after rows are added,
     * removed or replaced.
     */
    private void tableSelectionUpdated() {
        buttonRemove.setEnabled(tableWorkflow.getSelectedRow() >= 0);

        this.repaint();
        this.revalidate();
    }

    /**
     * Appends a row with an empty tag and an empty query; recording the change is left to the
     * table model and its callback.
     */
    private void buttonAddActionPerformed(ActionEvent e) {
        workflowTableModel.appendRow(new String[] { "", "" });
        tableSelectionUpdated();
    }

    /**
     * The button is enabled only with a selection, so the index passed here is at least 0 when it
     * is reached by a click.
     */
    private void buttonRemoveActionPerformed(ActionEvent e) {
        workflowTableModel.removeRow(tableWorkflow.getSelectedRow());
        tableSelectionUpdated();
    }

    /**
     * operation.scope must be non-null here, because equals is called on it; the equality test
     * also skips writes when the text already matches, for example when updateUi sets it.
     */
    private void textFieldScopeChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same binding as the scope field, for the tag prefix; operation.tagPrefix must likewise be
     * non-null.
     */
    private void textFieldTagPrefixChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.tagPrefix.equals(textFieldTagPrefix.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.tagPrefix = textFieldTagPrefix.getText();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Unlike scope and tagPrefix, a null keywordsFileName counts as a difference, so the first
     * edit stores the text instead of failing on equals.
     */
    private void textFieldPathChanged() {
        if (!suspended && workflowDesignerForm != null && (operation.keywordsFileName == null || !operation.keywordsFileName.equals(textFieldPath.getText()))) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.keywordsFileName = textFieldPath.getText();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Package-private rather than private. A null reportLocation is replaced by any text,
     * including an empty one.
     */
    void textFieldReportPathChanged() {
        if (!suspended && workflowDesignerForm != null && (operation.reportLocation == null || !operation.reportLocation.equals(textFieldReportPath.getText()))) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.reportLocation = textFieldReportPath.getText();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Package-private like the report path handler, with the same null handling for
     * customReportTemplatePath.
     */
    void textFieldCustomTemplateChanged() {
        if (!suspended && workflowDesignerForm != null && (operation.customReportTemplatePath == null || !operation.customReportTemplatePath.equals(textFieldCustomTemplate.getText()))) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.customReportTemplatePath = textFieldCustomTemplate.getText();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Each control is set from the operation before its handler is replayed with a null event. The
     * handler then finds widget and field equal and only updates enabled states, so loading values
     * does not mark the operation as modified.
     */
    @Override
    public void updateUi() {
        // Setting the text fires textFieldScopeChanged, which sees equal values and writes
        // nothing.
        textFieldScope.setText(operation.scope);

        checkBoxIdentifyFamilies.setSelected(operation.identifyFamilies);
        checkBoxIdentifyDescendants.setSelected(operation.identifyDescendants);
        checkBoxIdentifyExclusiveHits.setSelected(operation.identifyExclusiveHits);

        checkBoxComputeSize.setSelected(operation.computeSize);
        checkBoxComputeTotals.setSelected(operation.computeTotals);

        // Tagging settings.

        checkBoxAssignTags.setSelected(operation.assignTags);
        // Must follow setSelected so the handler reads the new checkbox state; it enables the
        // prefix field, the remove and always-create checkboxes and the method combo from
        // assignTags.
        checkBoxAssignTagsActionPerformed(null);

        checkBoxAlwaysCreateTags.setSelected(operation.alwaysCreateTags);

        // defaultNuixSearchLocations is a Boolean object, not a primitive; normalize() is called
        // when it is null, before it is unboxed in setSelected below.
        if (operation.defaultNuixSearchLocations == null) {
            operation.normalize();
        }

        checkBoxDefaultNuixSearchLocations.setSelected(operation.defaultNuixSearchLocations);
        checkBoxSearchCustomMetadata.setSelected(operation.searchCustomMetadata);

        textFieldTagPrefix.setText(operation.tagPrefix);

        checkBoxRemovePreviousTags.setSelected(operation.removePreviousTags);
        // Runs after the assign-tags sync, so the enabled state of comboBoxRemoveTagsMethod ends
        // up following removePreviousTags and assignTags.
        checkBoxRemovePreviousTagsActionPerformed(null);
        // The method is selected again after the enabled state is set, so the combo shows the
        // operation's current method even when it is disabled.
        comboBoxRemoveTagsMethod.setSelectedItem(operation.removePreviousMethod);

        // Report settings.

        checkBoxWriteReport.setSelected(operation.writeReport);
        // Enables or disables the two report path fields and their browse buttons according to
        // writeReport.
        checkBoxWriteReportActionPerformed(null);

        textFieldReportPath.setText(operation.reportLocation);
        textFieldCustomTemplate.setText(operation.customReportTemplatePath);

        // File or list of searches.

        if (operation.keywordsFileName == null) {
            // Replacing null with an empty string gives setText a value and lets later comparisons
            // call equals on the field.
            operation.keywordsFileName = "";
        }

        textFieldPath.setText(operation.keywordsFileName);
        // The two radio buttons are always set to opposite values, and the handler call then
        // enables either the file path controls or the list.
        radioButtonKeywords.setSelected(!operation.useKeywordsFile);
        radioButtonKeywordsFile.setSelected(operation.useKeywordsFile);
        radioButtonKeywordsActionPerformed(null);

        // Every call adds another selection listener and installs fresh renderers on both columns,
        // whose cells show parameter highlighting.
        tableWorkflow.getSelectionModel().addListSelectionListener(event -> tableSelectionUpdated());
        tableWorkflow.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        tableWorkflow.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
        // Sets the remove button for the current selection, which right after loading is usually
        // none.
        tableSelectionUpdated();

        checkBoxSearchEvidenceMetadata.setSelected(operation.searchEvidenceMetadata);
        checkBoxSearchContent.setSelected(operation.searchContent);
        // The checkbox is worded as the inverse of the field: a checked "omit" box means
        // searchExcludedItems is false.
        checkBoxOmitExcludedItems.setSelected(!operation.searchExcludedItems);
        checkBoxSearchNames.setSelected(operation.searchNames);
        checkBoxSearchPathNames.setSelected(operation.searchPathNames);
        checkBoxSearchProperties.setSelected(operation.searchProperties);

        // Called last so all six location checkboxes already have their values when their enabled
        // state is set from defaultNuixSearchLocations.
        checkBoxDefaultNuixSearchLocationsActionPerformed(null);
    }

    /**
     * Loads the search list from a file, unlike buttonBrowseActionPerformed, which only records a
     * file path. Both build the same dialog.
     */
    private void buttonLoadCsvActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // Each setFileFilter call replaces the active filter, so the txt filter is the one
        // selected when the dialog opens.
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        // Starts in the last workflow folder kept by the main UI, and after a choice records the
        // chosen file's folder there, so both file dialogs open where the user last worked.
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
        int returnVal = jFileChooser.showOpenDialog(workflowDesignerForm);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());

            LOGGER.info("Selected " + f.getAbsoluteFile());

            try {
                // loadListFromFile fills operation.searches from the file; the table is then
                // rebound to that list.
                operation.loadListFromFile(f);

                // A new model is built over operation.searches, with the shared column names and
                // callback, so the table shows the list as it stands after loading.
                workflowTableModel = new CustomTableModel(columnsNames, operation.searches, tableChangedCallback);
                // With automatic column creation turned off, setModel keeps the existing column
                // model, so the renderers and widths set earlier stay in place.
                tableWorkflow.setAutoCreateColumnsFromModel(false);
                tableWorkflow.setModel(workflowTableModel);

                // The loaded list counts as an edit even though no cell was changed through the
                // table.
                operation.modifiedSinceWorkflowSaved = true;
                workflowDesignerForm.updateOperationListView(operation);

                tableSelectionUpdated();
            } catch (IOException e1) {
                // On a read error the failure is only logged; the table keeps its previous model
                // and the operation is not marked modified.
                LOGGER.error("Cannot load searches from file", e1);
            }
        }

        this.repaint();
        this.revalidate();
    }

    /**
     * The combo is enabled only when tags are assigned and previous tags are removed; for example
     * assignTags true with removePreviousTags false leaves it disabled. This line runs even when
     * the handler is suspended, so the enabled state always follows the stored flags.
     */
    private void checkBoxRemovePreviousTagsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.removePreviousTags != checkBoxRemovePreviousTags.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.removePreviousTags = checkBoxRemovePreviousTags.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }

        comboBoxRemoveTagsMethod.setEnabled(operation.assignTags && operation.removePreviousTags);
    }

    /**
     * The enabled state of the report controls is set from the operation field, not from the
     * checkbox. While suspended, the controls therefore keep following the stored writeReport even
     * if the box was toggled.
     */
    private void checkBoxWriteReportActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.writeReport != checkBoxWriteReport.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.writeReport = checkBoxWriteReport.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }

        textFieldReportPath.setEnabled(operation.writeReport);
        textFieldCustomTemplate.setEnabled(operation.writeReport);
        buttonBrowseCustomTemplate.setEnabled(operation.writeReport);
        buttonBrowseReportDestination.setEnabled(operation.writeReport);
    }

    /**
     * Only sets the path field; textFieldPathChanged then copies the text into keywordsFileName
     * through the change listener.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
        int returnVal = jFileChooser.showOpenDialog(workflowDesignerForm);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());

            LOGGER.info("Selected " + f.getAbsoluteFile());

            textFieldPath.setText(f.getAbsolutePath());
        }
    }

    /**
     * Both radio buttons share this handler; the file button's state decides the mode, and the
     * ButtonGroup keeps the two buttons opposite.
     */
    private void radioButtonKeywordsActionPerformed(ActionEvent e) {
        boolean selectedUseScriptFile = radioButtonKeywordsFile.isSelected();

        // A difference is only stored when not suspended; the enabled states below follow the
        // radio button itself, not the operation field.
        if (!suspended && workflowDesignerForm != null && operation.useKeywordsFile != selectedUseScriptFile) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.useKeywordsFile = selectedUseScriptFile;

            workflowDesignerForm.updateOperationListView(operation);
        }

        buttonBrowse.setEnabled(selectedUseScriptFile);
        textFieldPath.setEnabled(selectedUseScriptFile);
        panelList.setEnabled(!selectedUseScriptFile);

        // In file mode the table takes the panel's background so the unused list looks inactive;
        // in list mode it takes the default background of a new JTable, restoring the usual look.
        if (selectedUseScriptFile) {
            tableWorkflow.setBackground(this.getBackground());
        } else {
            JTable dummyTable = new JTable();
            tableWorkflow.setBackground(dummyTable.getBackground());
        }
    }

    /**
     * removePreviousMethod must be non-null, as equals is called on it; the constructor sets
     * RENAME when it is missing.
     */
    private void comboBoxRemoveTagsMethodActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && !operation.removePreviousMethod.equals(comboBoxRemoveTagsMethod.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            // The cast is needed because the combo field has a raw type and returns an Object.
            operation.removePreviousMethod = (RemoveTagsMethod) comboBoxRemoveTagsMethod.getSelectedItem();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Unlike the list dialogs, this one starts from the current field text. For a relative text
     * such as one starting with a placeholder, getParentFile may be null and the chooser opens in
     * its default folder.
     */
    private void buttonBrowseCustomTemplateActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldCustomTemplate.getText()).getParentFile());
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("SearchAndTagPanel.SelectReportTemplateFileDialog"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Xlsx"), "xlsx");
        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(textFieldCustomTemplate.getText()));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Open"));

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            // Writing the path into the field triggers textFieldCustomTemplateChanged, which
            // stores it in customReportTemplatePath.
            textFieldCustomTemplate.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Same dialog as the template browse but for the output file, with a "Save" button label; the
     * chooser is still opened with showDialog, and the selected path is not checked for existence.
     */
    private void buttonBrowseReportDestinationActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldReportPath.getText()).getParentFile());
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("SearchAndTagPanel.SelectReportOutputFileDialog"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Xlsx"), "xlsx");
        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(textFieldReportPath.getText()));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Save"));

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            // The field's change listener copies the chosen path into reportLocation.
            textFieldReportPath.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * A plain two-way binding: the field changes only when the box differs from it. Toggling the
     * box back returns the field to its old value, but the operation stays marked modified.
     */
    private void checkBoxIdentifyFamiliesActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.identifyFamilies != checkBoxIdentifyFamilies.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.identifyFamilies = checkBoxIdentifyFamilies.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same binding pattern for identifyExclusiveHits.
     */
    private void checkBoxIdentifyExclusiveHitsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.identifyExclusiveHits != checkBoxIdentifyExclusiveHits.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.identifyExclusiveHits = checkBoxIdentifyExclusiveHits.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same binding pattern for computeSize.
     */
    private void checkBoxComputeSizeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.computeSize != checkBoxComputeSize.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.computeSize = checkBoxComputeSize.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same binding pattern for computeTotals.
     */
    private void checkBoxComputeTotalsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.computeTotals != checkBoxComputeTotals.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.computeTotals = checkBoxComputeTotals.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * After storing the value, every tagging control except the assign checkbox follows
     * assignTags; the method combo also needs removePreviousTags, so the rule here matches
     * checkBoxRemovePreviousTagsActionPerformed.
     */
    private void checkBoxAssignTagsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.assignTags != checkBoxAssignTags.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.assignTags = checkBoxAssignTags.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }

        textFieldTagPrefix.setEnabled(operation.assignTags);
        comboBoxRemoveTagsMethod.setEnabled(operation.assignTags && operation.removePreviousTags);
        checkBoxRemovePreviousTags.setEnabled(operation.assignTags);
        checkBoxAlwaysCreateTags.setEnabled(operation.assignTags);
    }

    /**
     * Inverts the checkbox: checking "omit excluded items" stores searchExcludedItems = false, and
     * unchecking it stores true.
     */
    private void checkBoxSearchExcludedItemsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.searchExcludedItems != !checkBoxOmitExcludedItems.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchExcludedItems = !checkBoxOmitExcludedItems.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same binding pattern for searchContent; the checkbox is disabled while default search
     * locations are in use.
     */
    private void checkBoxSearchContentActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.searchContent != checkBoxSearchContent.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchContent = checkBoxSearchContent.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same binding pattern for searchProperties, which also depends on the default locations
     * setting.
     */
    private void checkBoxSearchPropertiesActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.searchProperties != checkBoxSearchProperties.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchProperties = checkBoxSearchProperties.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same binding pattern for searchNames.
     */
    private void checkBoxSearchNamesActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.searchNames != checkBoxSearchNames.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchNames = checkBoxSearchNames.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same binding pattern for searchPathNames.
     */
    private void checkBoxSearchPathNamesActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.searchPathNames != checkBoxSearchPathNames.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchPathNames = checkBoxSearchPathNames.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same binding pattern for searchEvidenceMetadata.
     */
    private void checkBoxSearchEvidenceMetadataActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.searchEvidenceMetadata != checkBoxSearchEvidenceMetadata.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchEvidenceMetadata = checkBoxSearchEvidenceMetadata.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Takes no event parameter, unlike the other handlers; its listener lambda drops the event.
     */
    private void checkBoxAlwaysCreateTagsActionPerformed() {
        if (!suspended && workflowDesignerForm != null && operation.alwaysCreateTags != checkBoxAlwaysCreateTags.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.alwaysCreateTags = checkBoxAlwaysCreateTags.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * defaultNuixSearchLocations is unboxed with booleanValue, so it must be non-null here;
     * updateUi normalizes it before replaying this handler.
     */
    private void checkBoxDefaultNuixSearchLocationsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.defaultNuixSearchLocations.booleanValue() != checkBoxDefaultNuixSearchLocations.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.defaultNuixSearchLocations = checkBoxDefaultNuixSearchLocations.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }

        // When default locations are used, all six location checkboxes are disabled, though their
        // stored values are kept; for example defaultNuixSearchLocations true disables content,
        // names, path names, properties, custom and evidence metadata.
        checkBoxSearchContent.setEnabled(!operation.defaultNuixSearchLocations);
        checkBoxSearchNames.setEnabled(!operation.defaultNuixSearchLocations);
        checkBoxSearchPathNames.setEnabled(!operation.defaultNuixSearchLocations);
        checkBoxSearchProperties.setEnabled(!operation.defaultNuixSearchLocations);
        checkBoxSearchCustomMetadata.setEnabled(!operation.defaultNuixSearchLocations);
        checkBoxSearchEvidenceMetadata.setEnabled(!operation.defaultNuixSearchLocations);
    }

    /**
     * Same binding pattern for searchCustomMetadata.
     */
    private void checkBoxSearchCustomMetadataActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.searchCustomMetadata != checkBoxSearchCustomMetadata.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.searchCustomMetadata = checkBoxSearchCustomMetadata.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same binding pattern for identifyDescendants.
     */
    private void checkBoxIdentifyDescendantsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.identifyDescendants != checkBoxIdentifyDescendants.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.identifyDescendants = checkBoxIdentifyDescendants.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Builds the widgets and layout only; the values shown here are placeholders that the
     * constructor's updateUi call replaces with the operation's values.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        panelSearchOptions = new JPanel();
        checkBoxIdentifyFamilies = new JCheckBox();
        checkBoxOmitExcludedItems = new JCheckBox();
        checkBoxDefaultNuixSearchLocations = new JCheckBox();
        checkBoxIdentifyDescendants = new JCheckBox();
        checkBoxSearchContent = new JCheckBox();
        checkBoxIdentifyExclusiveHits = new JCheckBox();
        checkBoxSearchProperties = new JCheckBox();
        checkBoxComputeSize = new JCheckBox();
        checkBoxSearchNames = new JCheckBox();
        checkBoxComputeTotals = new JCheckBox();
        checkBoxSearchPathNames = new JCheckBox();
        checkBoxSearchEvidenceMetadata = new JCheckBox();
        checkBoxSearchCustomMetadata = new JCheckBox();
        panelTagging = new JPanel();
        checkBoxAssignTags = new JCheckBox();
        checkBoxAlwaysCreateTags = new JCheckBox();
        labelTagPrefix = new JLabel();
        textFieldTagPrefix = new JTextPaneWithParameterHighlight();
        checkBoxRemovePreviousTags = new JCheckBox();
        labelTagPrefixRemoveTagsMethod = new JLabel();
        comboBoxRemoveTagsMethod = new JComboBox<>();
        panelReporting = new JPanel();
        checkBoxWriteReport = new JCheckBox();
        labelScopeReportLocation = new JLabel();
        textFieldReportPath = new JTextPaneWithParameterHighlight();
        buttonBrowseReportDestination = new JButton();
        labelCustomTemplate = new JLabel();
        textFieldCustomTemplate = new JTextPaneWithParameterHighlight();
        buttonBrowseCustomTemplate = new JButton();
        radioButtonKeywords = new JRadioButton();
        panelList = new CustomJPanel();
        panelButtons = new CustomJPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        buttonLoadTsv = new JButton();
        scrollPane = new JScrollPane();
        panelTable = new CustomJPanel();
        tableWorkflow = new JTable();
        radioButtonKeywordsFile = new JRadioButton();
        textFieldPath = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, [50dlu,pref]:grow, $lcgap, default",
            "3*(default, $lgap), default, $pgap, 1dlu, $lgap, top:default, $lgap, default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("SearchAndTagPanel.labelScope.text"));
        // Top-level rows expand to 1 scope, 3 search options, 5 tagging, 7 reporting, 9 a 1dlu
        // spacer, 11 the search list and 13 the keywords file; the even rows are gaps. Column 3
        // grows, and 1 and 5 are fixed.
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        textFieldScope.setText("flag:audited has-production-set:0");
        // Spans columns 3 to 5, so the scope field also covers the column where the browse buttons
        // sit in the lower rows.
        add(textFieldScope, CC.xywh(3, 1, 3, 1));

        //======== panelSearchOptions ========
        {
            panelSearchOptions.setBorder(new TitledBorder(bundle.getString("SearchAndTagPanel.panelSearchOptions.border")));
            // Nine columns alternate content and gap, so the checkboxes use columns 1, 5 and 9;
            // the thirteen rows put content on the odd rows from 1 to 13.
            panelSearchOptions.setLayout(new FormLayout(
                "4*(default, $lcgap), default",
                "6*(default, $lgap), default"));

            //---- checkBoxIdentifyFamilies ----
            checkBoxIdentifyFamilies.setText(bundle.getString("SearchAndTagPanel.checkBoxIdentifyFamilies.text"));
            checkBoxIdentifyFamilies.addActionListener(e -> checkBoxIdentifyFamiliesActionPerformed(e));
            panelSearchOptions.add(checkBoxIdentifyFamilies, CC.xy(1, 1));

            //---- checkBoxOmitExcludedItems ----
            checkBoxOmitExcludedItems.setText(bundle.getString("SearchAndTagPanel.checkBoxOmitExcludedItems.text"));
            // This box is wired to the excluded-items handler, which stores the inverse of its
            // state.
            checkBoxOmitExcludedItems.addActionListener(e -> checkBoxSearchExcludedItemsActionPerformed(e));
            panelSearchOptions.add(checkBoxOmitExcludedItems, CC.xy(5, 1));

            //---- checkBoxDefaultNuixSearchLocations ----
            checkBoxDefaultNuixSearchLocations.setText(bundle.getString("SearchAndTagPanel.checkBoxDefaultNuixSearchLocations.text"));
            // Toggling this box also enables or disables the six location checkboxes placed in
            // column 9.
            checkBoxDefaultNuixSearchLocations.addActionListener(e -> checkBoxDefaultNuixSearchLocationsActionPerformed(e));
            panelSearchOptions.add(checkBoxDefaultNuixSearchLocations, CC.xy(9, 1));

            //---- checkBoxIdentifyDescendants ----
            checkBoxIdentifyDescendants.setText(bundle.getString("SearchAndTagPanel.checkBoxIdentifyDescendants.text"));
            checkBoxIdentifyDescendants.addActionListener(e -> checkBoxIdentifyDescendantsActionPerformed(e));
            panelSearchOptions.add(checkBoxIdentifyDescendants, CC.xy(1, 3));

            //---- checkBoxSearchContent ----
            checkBoxSearchContent.setText(bundle.getString("SearchAndTagPanel.checkBoxSearchContent.text"));
            checkBoxSearchContent.addActionListener(e -> checkBoxSearchContentActionPerformed(e));
            panelSearchOptions.add(checkBoxSearchContent, CC.xy(9, 3));

            //---- checkBoxIdentifyExclusiveHits ----
            checkBoxIdentifyExclusiveHits.setText(bundle.getString("SearchAndTagPanel.checkBoxIdentifyExclusiveHits.text"));
            checkBoxIdentifyExclusiveHits.addActionListener(e -> checkBoxIdentifyExclusiveHitsActionPerformed(e));
            panelSearchOptions.add(checkBoxIdentifyExclusiveHits, CC.xy(1, 5));

            //---- checkBoxSearchProperties ----
            checkBoxSearchProperties.setText(bundle.getString("SearchAndTagPanel.checkBoxSearchProperties.text"));
            checkBoxSearchProperties.addActionListener(e -> checkBoxSearchPropertiesActionPerformed(e));
            panelSearchOptions.add(checkBoxSearchProperties, CC.xy(9, 5));

            //---- checkBoxComputeSize ----
            checkBoxComputeSize.setText(bundle.getString("SearchAndTagPanel.checkBoxComputeSize.text"));
            checkBoxComputeSize.addActionListener(e -> checkBoxComputeSizeActionPerformed(e));
            panelSearchOptions.add(checkBoxComputeSize, CC.xy(1, 7));

            //---- checkBoxSearchNames ----
            checkBoxSearchNames.setText(bundle.getString("SearchAndTagPanel.checkBoxSearchNames.text"));
            checkBoxSearchNames.addActionListener(e -> checkBoxSearchNamesActionPerformed(e));
            panelSearchOptions.add(checkBoxSearchNames, CC.xy(9, 7));

            //---- checkBoxComputeTotals ----
            checkBoxComputeTotals.setText(bundle.getString("SearchAndTagPanel.checkBoxComputeTotals.text"));
            checkBoxComputeTotals.addActionListener(e -> checkBoxComputeTotalsActionPerformed(e));
            panelSearchOptions.add(checkBoxComputeTotals, CC.xy(1, 9));

            //---- checkBoxSearchPathNames ----
            checkBoxSearchPathNames.setText(bundle.getString("SearchAndTagPanel.checkBoxSearchPathNames.text"));
            checkBoxSearchPathNames.addActionListener(e -> checkBoxSearchPathNamesActionPerformed(e));
            panelSearchOptions.add(checkBoxSearchPathNames, CC.xy(9, 9));

            //---- checkBoxSearchEvidenceMetadata ----
            checkBoxSearchEvidenceMetadata.setText(bundle.getString("SearchAndTagPanel.checkBoxSearchEvidenceMetadata.text"));
            checkBoxSearchEvidenceMetadata.addActionListener(e -> checkBoxSearchEvidenceMetadataActionPerformed(e));
            panelSearchOptions.add(checkBoxSearchEvidenceMetadata, CC.xy(9, 11));

            //---- checkBoxSearchCustomMetadata ----
            checkBoxSearchCustomMetadata.setText(bundle.getString("SearchAndTagPanel.checkBoxSearchCustomMetadata.text"));
            checkBoxSearchCustomMetadata.addActionListener(e -> checkBoxSearchCustomMetadataActionPerformed(e));
            panelSearchOptions.add(checkBoxSearchCustomMetadata, CC.xy(9, 13));
        }
        // The options panel spans all five top-level columns on row 3.
        add(panelSearchOptions, CC.xywh(1, 3, 5, 1));

        //======== panelTagging ========
        {
            panelTagging.setBorder(new TitledBorder(bundle.getString("SearchAndTagPanel.panelTagging.border")));
            // Content rows are 1, 3, 5, 7 and 9; the narrow gaps group the prefix row with the
            // always-create row and the method row with the remove-previous row.
            panelTagging.setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "default, $lgap, default, $nlgap, default, $lgap, default, $nlgap, default"));

            //---- checkBoxAssignTags ----
            checkBoxAssignTags.setText(bundle.getString("SearchAndTagPanel.checkBoxAssignTags.text"));
            checkBoxAssignTags.addActionListener(e -> checkBoxAssignTagsActionPerformed(e));
            panelTagging.add(checkBoxAssignTags, CC.xy(1, 1));

            //---- checkBoxAlwaysCreateTags ----
            checkBoxAlwaysCreateTags.setText(bundle.getString("SearchAndTagPanel.checkBoxAlwaysCreateTags.text"));
            // Calls a handler that takes no event, unlike the other listeners.
            checkBoxAlwaysCreateTags.addActionListener(e -> checkBoxAlwaysCreateTagsActionPerformed());
            panelTagging.add(checkBoxAlwaysCreateTags, CC.xywh(1, 3, 3, 1));

            //---- labelTagPrefix ----
            labelTagPrefix.setText(bundle.getString("SearchAndTagPanel.labelTagPrefix.text"));
            panelTagging.add(labelTagPrefix, CC.xy(1, 5));
            // The prefix field goes in the growing column 3, beside its label.
            panelTagging.add(textFieldTagPrefix, CC.xy(3, 5));

            //---- checkBoxRemovePreviousTags ----
            checkBoxRemovePreviousTags.setText(bundle.getString("SearchAndTagPanel.checkBoxRemovePreviousTags.text"));
            checkBoxRemovePreviousTags.addActionListener(e -> checkBoxRemovePreviousTagsActionPerformed(e));
            panelTagging.add(checkBoxRemovePreviousTags, CC.xywh(1, 7, 3, 1));

            //---- labelTagPrefixRemoveTagsMethod ----
            labelTagPrefixRemoveTagsMethod.setText(bundle.getString("SearchAndTagPanel.labelTagPrefixRemoveTagsMethod.text"));
            panelTagging.add(labelTagPrefixRemoveTagsMethod, CC.xy(1, 9));

            //---- comboBoxRemoveTagsMethod ----
            comboBoxRemoveTagsMethod.addActionListener(e -> comboBoxRemoveTagsMethodActionPerformed(e));
            panelTagging.add(comboBoxRemoveTagsMethod, CC.xy(3, 9));
        }
        add(panelTagging, CC.xywh(1, 5, 5, 1));

        //======== panelReporting ========
        {
            panelReporting.setBorder(new TitledBorder(bundle.getString("SearchAndTagPanel.panelReporting.border")));
            // Column 3 uses the growing-button size, so the path fields stretch while labels and
            // browse buttons keep their natural width.
            panelReporting.setLayout(new FormLayout(
                "default, $lcgap, ${growing-button}, $lcgap, default",
                "2*(default, $lgap), default"));

            //---- checkBoxWriteReport ----
            checkBoxWriteReport.setText(bundle.getString("SearchAndTagPanel.checkBoxWriteReport.text"));
            checkBoxWriteReport.addActionListener(e -> checkBoxWriteReportActionPerformed(e));
            panelReporting.add(checkBoxWriteReport, CC.xywh(1, 1, 5, 1));

            //---- labelScopeReportLocation ----
            labelScopeReportLocation.setText(bundle.getString("SearchAndTagPanel.labelScopeReportLocation.text"));
            panelReporting.add(labelScopeReportLocation, CC.xy(1, 3));

            //---- textFieldReportPath ----
            textFieldReportPath.setText("{CASE_FOLDER}\\Reports");
            panelReporting.add(textFieldReportPath, CC.xy(3, 3));

            //---- buttonBrowseReportDestination ----
            buttonBrowseReportDestination.setText(bundle.getString("SearchAndTagPanel.buttonBrowseReportDestination.text"));
            buttonBrowseReportDestination.addActionListener(e -> buttonBrowseReportDestinationActionPerformed(e));
            panelReporting.add(buttonBrowseReportDestination, CC.xy(5, 3));

            //---- labelCustomTemplate ----
            labelCustomTemplate.setText(bundle.getString("SearchAndTagPanel.labelCustomTemplate.text"));
            panelReporting.add(labelCustomTemplate, CC.xy(1, 5));

            //---- textFieldCustomTemplate ----
            textFieldCustomTemplate.setText("{CASE_FOLDER}\\Reports");
            panelReporting.add(textFieldCustomTemplate, CC.xy(3, 5));

            //---- buttonBrowseCustomTemplate ----
            buttonBrowseCustomTemplate.setText(bundle.getString("SearchAndTagPanel.buttonBrowseCustomTemplate.text"));
            buttonBrowseCustomTemplate.addActionListener(e -> buttonBrowseCustomTemplateActionPerformed(e));
            panelReporting.add(buttonBrowseCustomTemplate, CC.xy(5, 5));
        }
        add(panelReporting, CC.xywh(1, 7, 5, 1));

        //---- radioButtonKeywords ----
        radioButtonKeywords.setText(bundle.getString("SearchAndTagPanel.radioButtonKeywords.text"));
        // List mode is selected here by default; updateUi then sets the mode from useKeywordsFile.
        radioButtonKeywords.setSelected(true);
        radioButtonKeywords.addActionListener(e -> radioButtonKeywordsActionPerformed(e));
        add(radioButtonKeywords, CC.xy(1, 11));

        //======== panelList ========
        {
            panelList.setBorder(new TitledBorder(bundle.getString("SearchAndTagPanel.panelList.border")));
            // Row 1 holds the button bar across both columns and row 3 holds the scroll pane in
            // the growing column 1.
            panelList.setLayout(new FormLayout(
                "${growing-button}, $lcgap, default",
                "default, $lgap, default"));

            //======== panelButtons ========
            {
                panelButtons.setLayout(new FormLayout(
                    "2*(20dlu, $lcgap), default",
                    "default"));

                //---- buttonAdd ----
                buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                buttonAdd.addActionListener(e -> buttonAddActionPerformed(e));
                panelButtons.add(buttonAdd, CC.xy(1, 1));

                //---- buttonRemove ----
                buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                buttonRemove.addActionListener(e -> buttonRemoveActionPerformed(e));
                panelButtons.add(buttonRemove, CC.xy(3, 1));

                //---- buttonLoadTsv ----
                buttonLoadTsv.setText(bundle.getString("SearchAndTagPanel.buttonLoadTsv.text"));
                // The button text is for a TSV file, and the handler's dialog offers both tsv and
                // txt filters.
                buttonLoadTsv.addActionListener(e -> buttonLoadCsvActionPerformed(e));
                panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
            }
            panelList.add(panelButtons, CC.xywh(1, 1, 3, 1));

            //======== panelTable ========
            {
                panelTable.setBorder(new TitledBorder(""));
                panelTable.setForeground(new Color(240, 240, 240));
                panelTable.setLayout(new BorderLayout());

                //---- tableWorkflow ----
                tableWorkflow.setModel(new DefaultTableModel(
                    new Object[][] {
                        {null, null},
                        {null, null},
                    },
                    new String[] {
                        "Test1", null
                    }
                ));
                panelTable.add(tableWorkflow, BorderLayout.CENTER);
            }
            // panelTable, not the table itself, is the scroll pane's view, which is why the
            // constructor adds the table header to the panel.
            scrollPane.setViewportView(panelTable);
            panelList.add(scrollPane, CC.xy(1, 3));
        }
        // The list spans columns 3 to 5 on row 11, beside its radio button in column 1.
        add(panelList, CC.xywh(3, 11, 3, 1));

        //---- radioButtonKeywordsFile ----
        radioButtonKeywordsFile.setText(bundle.getString("SearchAndTagPanel.radioButtonKeywordsFile.text"));
        radioButtonKeywordsFile.addActionListener(e -> radioButtonKeywordsActionPerformed(e));
        add(radioButtonKeywordsFile, CC.xy(1, 13));

        //---- textFieldPath ----
        textFieldPath.setEnabled(false);
        add(textFieldPath, CC.xy(3, 13));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("SearchAndTagPanel.buttonBrowse.text"));
        // Disabled for the same reason as the path field, and enabled only while the file radio
        // button is selected.
        buttonBrowse.setEnabled(false);
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(5, 13));

        //---- buttonGroupKeywords ----
        ButtonGroup buttonGroupKeywords = new ButtonGroup();
        buttonGroupKeywords.add(radioButtonKeywords);
        buttonGroupKeywords.add(radioButtonKeywordsFile);
    }

    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JPanel panelSearchOptions;
    private JCheckBox checkBoxIdentifyFamilies;
    private JCheckBox checkBoxOmitExcludedItems;
    private JCheckBox checkBoxDefaultNuixSearchLocations;
    private JCheckBox checkBoxIdentifyDescendants;
    private JCheckBox checkBoxSearchContent;
    private JCheckBox checkBoxIdentifyExclusiveHits;
    private JCheckBox checkBoxSearchProperties;
    private JCheckBox checkBoxComputeSize;
    private JCheckBox checkBoxSearchNames;
    private JCheckBox checkBoxComputeTotals;
    private JCheckBox checkBoxSearchPathNames;
    private JCheckBox checkBoxSearchEvidenceMetadata;
    private JCheckBox checkBoxSearchCustomMetadata;
    private JPanel panelTagging;
    private JCheckBox checkBoxAssignTags;
    private JCheckBox checkBoxAlwaysCreateTags;
    private JLabel labelTagPrefix;
    private JTextPaneWithParameterHighlight textFieldTagPrefix;
    private JCheckBox checkBoxRemovePreviousTags;
    private JLabel labelTagPrefixRemoveTagsMethod;
    /**
     * Raw type, so getSelectedItem returns Object and the method handler must cast it to
     * RemoveTagsMethod.
     */
    private JComboBox comboBoxRemoveTagsMethod;
    private JPanel panelReporting;
    private JCheckBox checkBoxWriteReport;
    private JLabel labelScopeReportLocation;
    private JTextPaneWithParameterHighlight textFieldReportPath;
    private JButton buttonBrowseReportDestination;
    private JLabel labelCustomTemplate;
    private JTextPaneWithParameterHighlight textFieldCustomTemplate;
    private JButton buttonBrowseCustomTemplate;
    private JRadioButton radioButtonKeywords;
    private CustomJPanel panelList;
    private CustomJPanel panelButtons;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JButton buttonLoadTsv;
    private JScrollPane scrollPane;
    private CustomJPanel panelTable;
    /**
     * Shows operation.searches through workflowTableModel. Column 0 holds tags and column 1 holds
     * queries, and both columns use parameter-highlighting renderers.
     */
    private JTable tableWorkflow;
    private JRadioButton radioButtonKeywordsFile;
    private JTextPaneWithParameterHighlight textFieldPath;
    private JButton buttonBrowse;
}
