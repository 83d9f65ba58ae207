/*
 * Swing editor for an add-evidence operation: it copies the operation's public fields into
 * controls and writes user edits straight back into that same object. updateUi pushes every field
 * into the widgets, rebuilds both table models and then recomputes which controls are enabled. The
 * control handlers run the other way: each compares its widget with the matching field and, on a
 * difference, stores the value, sets modifiedSinceWorkflowSaved and usually asks
 * workflowDesignerForm to refresh the operation's list entry. Every field-syncing handler skips
 * its write while the inherited suspended flag is set, and all but the two encoding handlers also
 * skip it while workflowDesignerForm is null. Nearly every input is enabled only when the
 * predefined radio button is chosen, and the deduplication, date-filter and mime-type controls
 * each add further conditions on top of that.
 */
package com.selmevik.workflowfornuix.ui.operations.addevidence;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.jidesoft.combobox.DateExComboBox;
import com.nuix.swing.combobox.TimeZoneComboBox;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.ui.CharsetComboBox;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.utils.ui.TableCellParameterHighlighter;
import com.selmevik.workflowfornuix.execution.operations.AddEvidenceOperation;
import com.selmevik.workflowfornuix.execution.options.addevidence.SourceScope;
import com.selmevik.workflowfornuix.ui.general.LocalizableEnumListCellRenderer;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;
import com.selmevik.workflowfornuix.worker.options.DateFilterIntervalType;
import com.selmevik.workflowfornuix.worker.options.DateFilterScope;
import com.selmevik.workflowfornuix.worker.options.MimeTypeFilterType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTimeZone;

/**
 * Takes suspended, workflowDesignerForm and the updateUi hook it overrides from
 * OperationEditorPanel. Widgets are created in initComponents, models and listeners are wired in
 * the constructor, and updateUi fills everything from the operation.
 */
public class AddEvidenceEditorPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(AddEvidenceEditorPanel.class);
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The operation being edited. The handlers write into its public fields directly, so the panel
     * keeps no separate copy of the settings; whatever the widgets show after an edit is already
     * in this object.
     */
    private AddEvidenceOperation operation;

    /**
     * Order matters here: the custom metadata list is seeded first, widgets are created, and only
     * then are change listeners, combo models and the mime-type table model attached. The table
     * model built here is replaced again by updateUi, which also sets the per-column editable
     * flags.
     */
    public AddEvidenceEditorPanel(AddEvidenceOperation operation) {
        this.operation = operation;

        // An operation with no custom metadata gets two blank name/value rows, so the table opens
        // with two rows to type into. This changes the operation itself but does not set
        // modifiedSinceWorkflowSaved.
        if (operation.customMetadata.size() == 0) {
            operation.customMetadata.add(new String[]{"", ""});
            operation.customMetadata.add(new String[]{"", ""});
        }

        // Must run before anything below, because every widget field referenced afterwards is
        // first assigned inside initComponents; attaching listeners earlier would dereference null
        // fields.
        initComponents();

        // These listeners fire on every text change, including setText calls made by updateUi and
        // by the browse button. Each handler's own guard and equality check decides whether the
        // change counts as an edit.
        JTextComponentChangeListener.addChangeListener(textFieldPath, e -> textFieldPathChanged());
        JTextComponentChangeListener.addChangeListener(textFieldName, e -> textFieldNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDigestListName, e -> textFieldDigestListNameChanged());

        // No renderer is set for the source scope combo, so its entries are drawn from the enum
        // values' toString, unlike the date filter and mime-type combos below, which use
        // LocalizableEnumListCellRenderer.
        comboBoxSourceScope.setModel(new DefaultComboBoxModel<>(SourceScope.values()));

        comboBoxDateFilterMode.setModel(new DefaultComboBoxModel<>(DateFilterIntervalType.values()));
        comboBoxDateFilterMode.setRenderer(new LocalizableEnumListCellRenderer());

        comboBoxDateFilterScope.setModel(new DefaultComboBoxModel<>(DateFilterScope.values()));
        comboBoxDateFilterScope.setRenderer(new LocalizableEnumListCellRenderer());

        // Both pickers use the default locale's short date plus short time format, so the user
        // sees and can type a time of day as well as a date.
        datePickerAfter.setFormat(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT));
        datePickerBefore.setFormat(SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.SHORT));

        comboBoxMimeTypeFilterMode.setModel(new DefaultComboBoxModel<>(MimeTypeFilterType.values()));
        comboBoxMimeTypeFilterMode.setRenderer(new LocalizableEnumListCellRenderer());
        // Single selection keeps the remove button unambiguous: buttonRemoveActionPerformed
        // removes exactly the one row returned by getSelectedRow.
        tableWorkflow.setRowSelectionAllowed(true);
        tableWorkflow.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        columnsNames = new ArrayList<>();
        columnsNames.add(iu.getString("AddEvidenceEditorPanel.MimeTypeColumn"));
        columnsNames.add(iu.getString("AddEvidenceEditorPanel.ItemNameColumn"));
        // Handed to every mime-type table model built in this class. When invoked it marks the
        // operation as modified and refreshes its entry in the workflow list, so table edits are
        // treated like any other field change.
        tableChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        };
        // The model is built over operation.mimeTypeFilters with the two localized column names,
        // mime type first and item name second, so each row is a two-element array in that order.
        workflowTableModel = new CustomTableModel(columnsNames, operation.mimeTypeFilters,
                tableChangedCallback);
        tableWorkflow.setModel(workflowTableModel);
        // panelTable, not the table, is the scroll pane's viewport view, so the JTable cannot
        // install its header in the scroll pane by itself; the header is placed above the table by
        // hand instead.
        panelTable.add(tableWorkflow.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableWorkflow, BorderLayout.CENTER);
        // Column widths are applied after setModel because a JTable with automatic column creation
        // rebuilds its columns whenever the model changes, dropping earlier width settings.
        tableWorkflow.getColumnModel().getColumn(0).setMinWidth(200);
        tableWorkflow.getColumnModel().getColumn(0).setMinWidth(200);
        tableWorkflow.getColumnModel().getColumn(1).setPreferredWidth(500);
        tableWorkflow.getSelectionModel().addListSelectionListener(workflowSelectionListener);
        // With this client property the JTable stops an in-progress cell edit when focus leaves
        // the table, so a value typed into a cell reaches the model even if the user clicks
        // another control without pressing Enter.
        tableWorkflow.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        tableCustomMetadata.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    }

    /**
     * Runs on every selection change in the mime-type table and after add, remove and load. It
     * first recomputes all mime-type and custom metadata enables, then sets the remove button from
     * the selection alone, and finally repaints and relays out the panel.
     */
    private void tableSelectionUpdated() {
        updateMimeTypeFilterOptions();
        buttonRemove.setEnabled(tableWorkflow.getSelectedRow() >= 0);
        repaint();
        revalidate();
    }

    /**
     * Cached results of updateDatePickersEnabled: whether the current interval type uses the after
     * date and the before date, before the predefined gate is applied.
     */
    private Boolean datePickerAfterEnabled = false;
    private Boolean datePickerBeforeEnabled = false;
    private CustomTableModel workflowTableModel;
    private List<String> columnsNames;
    private CustomTableModel.TableChangedCallback tableChangedCallback;
    private CustomTableModel customMetadataTableModel;
    private List<String> customMetadataColumnNames;
    private CustomTableModel.TableChangedCallback customMetadataTableChangedCallback;
    /**
     * Held as final fields so updateUi can remove this exact listener instance before adding it
     * again; a fresh lambda on each call could not be removed and would pile up duplicate
     * listeners.
     */
    private final ListSelectionListener workflowSelectionListener = event -> tableSelectionUpdated();
    private final ListSelectionListener customMetadataSelectionListener = event -> customMetadataTableSelectionUpdated();

    /**
     * Derives which date inputs the interval type needs. For example, AFTER enables only the after
     * picker, BEFORE only the before picker, and BETWEEN or NOT_BETWEEN both; any other type
     * enables neither picker and also disables the scope combo.
     */
    private void updateDatePickersEnabled() {
        datePickerAfterEnabled = operation.dateFilterIntervalType.equals(DateFilterIntervalType.AFTER)
                || operation.dateFilterIntervalType.equals(DateFilterIntervalType.BETWEEN)
                || operation.dateFilterIntervalType.equals(DateFilterIntervalType.NOT_BETWEEN);

        datePickerBeforeEnabled = operation.dateFilterIntervalType.equals(DateFilterIntervalType.BEFORE)
                || operation.dateFilterIntervalType.equals(DateFilterIntervalType.BETWEEN)
                || operation.dateFilterIntervalType.equals(DateFilterIntervalType.NOT_BETWEEN);

        // Everything is additionally gated on predefined, so with the prompt option chosen all
        // three controls are disabled whatever the interval type.
        datePickerBefore.setEnabled(operation.predefined && datePickerBeforeEnabled);
        datePickerAfter.setEnabled(operation.predefined && datePickerAfterEnabled);
        comboBoxDateFilterScope.setEnabled(operation.predefined && (datePickerBeforeEnabled || datePickerAfterEnabled));
    }

    /**
     * Mime-type controls need both predefined and a filter mode other than NONE. For example,
     * predefined with mode NONE disables add, load, the table and its header, and the remove
     * button stays disabled even if a row is selected; remove also needs a selected row.
     */
    private void updateMimeTypeFilterOptions() {
        buttonAdd.setEnabled(operation.predefined && (comboBoxMimeTypeFilterMode.getSelectedItem() != MimeTypeFilterType.NONE));
        buttonLoadTsv.setEnabled(operation.predefined && (comboBoxMimeTypeFilterMode.getSelectedItem() != MimeTypeFilterType.NONE));
        panelTable.setEnabled(operation.predefined && (comboBoxMimeTypeFilterMode.getSelectedItem() != MimeTypeFilterType.NONE));
        tableWorkflow.getTableHeader().setEnabled(operation.predefined && (comboBoxMimeTypeFilterMode.getSelectedItem() != MimeTypeFilterType.NONE));
        tableWorkflow.setEnabled(operation.predefined && (comboBoxMimeTypeFilterMode.getSelectedItem() != MimeTypeFilterType.NONE));
        buttonRemove.setEnabled(operation.predefined && (comboBoxMimeTypeFilterMode.getSelectedItem() != MimeTypeFilterType.NONE)
                && (tableWorkflow.getSelectedRow() >= 0));


        // The custom metadata controls depend only on predefined, not on any filter mode, and the
        // second remove button is enabled here without looking at the selection.
        buttonAdd2.setEnabled(operation.predefined);
        buttonRemove2.setEnabled(operation.predefined);
        buttonLoadTsv2.setEnabled(operation.predefined);
        tableCustomMetadata.setEnabled(operation.predefined);
        tableCustomMetadata.getTableHeader().setEnabled(operation.predefined);
    }

    /**
     * Pushes every operation field into the widgets. Combo setSelectedItem calls still fire their
     * action listeners, but each handler compares the widget with the field it was just filled
     * from, finds them equal and records no edit. Enable states are computed at the end, once all
     * fields are shown.
     */
    @Override
    public void updateUi() {
        // Joda's DateTimeZone.forID throws for an unknown id; the exception is logged and
        // swallowed, so a bad zone id leaves the combo on its previous zone instead of aborting
        // the rest of the refresh.
        try {
            comboBoxTimeZone.setSelectedTimeZone(DateTimeZone.forID(operation.timeZoneId));
        } catch (Exception e) {
            LOGGER.warn("Cannot display timezone", e);
        }
        // The date filter handler calls updateDatePickersEnabled only when the type differs from
        // the field, which is never the case here, so the explicit call a few lines below is what
        // brings the picker enables up to date.
        comboBoxDateFilterMode.setSelectedItem(operation.dateFilterIntervalType);
        comboBoxDateFilterScope.setSelectedItem(operation.dateFilterScope);
        textFieldPath.setText(operation.source);
        textFieldName.setText(operation.evidenceName);
        textFieldDigestListName.setText(operation.digestListName);
        // The two deduplicate-against radios are set as a pair from one boolean, so exactly one
        // shows as selected even though setSelected fires no action event.
        radioButtonDeduplicateAgainstDigestList.setSelected(operation.deduplicateAgainstDigestList);
        radioButtonDeduplicateAgainstSourceData.setSelected(!operation.deduplicateAgainstDigestList);
        // setSelected on a radio button does not fire its action listener, so
        // radioButtonSelectionChanged is called directly to refresh the enable states for the
        // loaded predefined value.
        radioButtonPredefined.setSelected(operation.predefined);
        radioButtonSelectionChanged();

        datePickerAfter.setDate(operation.dateFilterAfter);
        datePickerBefore.setDate(operation.dateFilterBefore);
        updateDatePickersEnabled();

        comboBoxMimeTypeFilterMode.setSelectedItem(operation.mimeTypeFilterType);

        // One flag per column, in column order; both mime-type columns are editable.
        List<Boolean> editable = new ArrayList<>();
        editable.add(true);
        editable.add(true);
        // A new model replaces the constructor's one each time updateUi runs, so rows always come
        // from the current operation.mimeTypeFilters list even if that list object was swapped
        // out.
        workflowTableModel = new CustomTableModel(columnsNames, operation.mimeTypeFilters,
                tableChangedCallback, editable);
        tableWorkflow.setModel(workflowTableModel);
        tableWorkflow.getColumnModel().getColumn(0).setMinWidth(200);
        tableWorkflow.getColumnModel().getColumn(0).setMinWidth(200);
        tableWorkflow.getColumnModel().getColumn(1).setPreferredWidth(500);
        // Removing before adding leaves exactly one registration however many times updateUi runs;
        // the JTable keeps its selection model across setModel, so the listener would otherwise
        // accumulate.
        tableWorkflow.getSelectionModel().removeListSelectionListener(workflowSelectionListener);
        tableWorkflow.getSelectionModel().addListSelectionListener(workflowSelectionListener);
        // Renderers have to be reinstalled after each setModel because the columns, and the
        // renderers attached to them, are recreated with the model.
        tableWorkflow.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        tableWorkflow.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
        // Called after both the new model and the filter mode combo are in place, since it reads
        // the combo's selected item and the table's selected row.
        updateMimeTypeFilterOptions();

        // The skip and metadata-only radios are set from one boolean so that exactly one of them
        // shows as selected.
        checkBoxDeduplicationPerform.setSelected(operation.deduplicationAtIngestion);
        checkBoxDeduplicationTrackMultipleBatchLoads.setSelected(operation.deduplicationScopeTrackMultiBatchLoads);
        radioButtonDeduplicationDuplicatesSkip.setSelected(operation.deduplicationActionSkipEntirely);
        radioButtonDeduplicationDuplicatesMetadataOnly.setSelected(!operation.deduplicationActionSkipEntirely);
        checkBoxDeduplicationMethodTopLevelMD5.setSelected(operation.deduplicationMethodTopLevelMD5);
        checkBoxDeduplicationMethodEmailMapiSearchKey.setSelected(operation.deduplicationMethodEmailMapiSearchKey);
        checkBoxDeduplicationMethodEmailMessageId.setSelected(operation.deduplicationMethodEmailMessageId);

        comboBoxSourceScope.setSelectedItem(operation.sourceScope);
        comboBoxSourceEncoding.setSelectedItem(operation.sourceEncoding);
        comboBoxZipEncoding.setSelectedItem(operation.zipEncoding);

        // Built here rather than in the constructor; setCustomMetadata needs these column names
        // and this callback, so it may only be called after this point in updateUi has run.
        tableCustomMetadata.setRowSelectionAllowed(true);
        customMetadataColumnNames = new ArrayList<>();
        customMetadataColumnNames.add(iu.getString("General.NameColumn"));
        customMetadataColumnNames.add(iu.getString("General.ValueColumn"));
        // Unlike the mime-type callback, this one only marks the operation as modified and does
        // not refresh the workflow list entry.
        customMetadataTableChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;
        };
        // A null list is replaced with an empty one before being handed to the table model.
        if (operation.customMetadata == null) operation.customMetadata = new ArrayList<>();
        setCustomMetadata(operation.customMetadata);
        // Adding a component that is already in panelTable2 first removes it, so repeated updateUi
        // calls move the header and table into place rather than stacking copies.
        panelTable2.add(tableCustomMetadata.getTableHeader(), BorderLayout.NORTH);
        panelTable2.add(tableCustomMetadata, BorderLayout.CENTER);
        tableCustomMetadata.getColumnModel().getColumn(0).setMinWidth(100);
        tableCustomMetadata.getColumnModel().getColumn(1).setMinWidth(100);
        tableCustomMetadata.getColumnModel().getColumn(0).setPreferredWidth(200);
        tableCustomMetadata.getColumnModel().getColumn(1).setPreferredWidth(200);
        tableCustomMetadata.getSelectionModel().removeListSelectionListener(customMetadataSelectionListener);
        tableCustomMetadata.getSelectionModel().addListSelectionListener(customMetadataSelectionListener);
        tableCustomMetadata.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        tableCustomMetadata.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
        // The new model starts with no selection, so this brings the second remove button in line
        // with that.
        customMetadataTableSelectionUpdated();

        // Called with a null event, which the handler does not read; it brings the path and name
        // labels and the help button in line with operation.sourceScope.
        comboBoxSourceScopeActionPerformed(null);

        // Runs last so the deduplication enables and the forced method boxes reflect all the
        // values loaded above.
        updateEnabled();
    }

    /**
     * Enables the custom metadata remove button only while at least one row is selected, then
     * repaints and relays out the panel.
     */
    private void customMetadataTableSelectionUpdated() {
        buttonRemove2.setEnabled(tableCustomMetadata.getSelectedRow() >= 0);
        repaint();
        revalidate();
    }

    /**
     * Same selection rule as tableSelectionUpdated for the mime-type table, but without
     * recomputing the other mime-type controls first.
     */
    private void workflowTableSelectionUpdated() {
        buttonRemove.setEnabled(tableWorkflow.getSelectedRow() >= 0);
        repaint();
        revalidate();
    }

    /**
     * Reads only the predefined radio; because both ingestion radios share one ButtonGroup, prompt
     * being chosen means predefined is not selected. The three enable refreshes run even when
     * nothing was written, so calls from updateUi still update the widgets.
     */
    private void radioButtonSelectionChanged() {
        if (!suspended && workflowDesignerForm != null &&
                operation.predefined != radioButtonPredefined.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.predefined = radioButtonPredefined.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        updateEnabled();
        updateDatePickersEnabled();
        updateMimeTypeFilterOptions();
    }

    /**
     * Central enable rule: every source field needs predefined, and the deduplication details also
     * need deduplicationAtIngestion. For example, predefined with deduplication on against a
     * digest list enables the digest list name, disables batch-load tracking and both email
     * methods, and forces the MD5 box on.
     */
    private void updateEnabled() {
        buttonBrowse.setEnabled(operation.predefined);
        textFieldPath.setEnabled(operation.predefined);
        textFieldName.setEnabled(operation.predefined);
        comboBoxTimeZone.setEnabled(operation.predefined);
        comboBoxSourceScope.setEnabled(operation.predefined);
        comboBoxSourceEncoding.setEnabled(operation.predefined);
        comboBoxZipEncoding.setEnabled(operation.predefined);
        comboBoxDateFilterMode.setEnabled(operation.predefined);
        comboBoxMimeTypeFilterMode.setEnabled(operation.predefined);
        checkBoxDeduplicationPerform.setEnabled(operation.predefined);

        // Tracking multiple batch loads is offered only when deduplicating against the source
        // data, not against a digest list.
        checkBoxDeduplicationTrackMultipleBatchLoads.setEnabled(
                operation.predefined && operation.deduplicationAtIngestion && !operation.deduplicateAgainstDigestList
        );
        labelDigestListName.setEnabled(operation.predefined && operation.deduplicationAtIngestion && operation.deduplicateAgainstDigestList);
        textFieldDigestListName.setEnabled(operation.predefined && operation.deduplicationAtIngestion && operation.deduplicateAgainstDigestList);

        radioButtonDeduplicationDuplicatesMetadataOnly.setEnabled(operation.predefined && operation.deduplicationAtIngestion);
        radioButtonDeduplicationDuplicatesSkip.setEnabled(operation.predefined && operation.deduplicationAtIngestion);
        labelDeduplicationDuplicates.setEnabled(operation.predefined && operation.deduplicationAtIngestion);
        labelDeduplicationMethod.setEnabled(operation.predefined && operation.deduplicationAtIngestion);

        labelDeduplicateAgainst.setEnabled(operation.predefined && operation.deduplicationAtIngestion);
        radioButtonDeduplicateAgainstSourceData.setEnabled(operation.predefined && operation.deduplicationAtIngestion);
        radioButtonDeduplicateAgainstDigestList.setEnabled(operation.predefined && operation.deduplicationAtIngestion);
        checkBoxDeduplicationMethodTopLevelMD5.setEnabled(operation.predefined && operation.deduplicationAtIngestion);
        labelDeduplicationDuplicates.setEnabled(operation.predefined && operation.deduplicationAtIngestion);
        radioButtonDeduplicationDuplicatesMetadataOnly.setEnabled(operation.predefined && operation.deduplicationAtIngestion);
        radioButtonDeduplicationDuplicatesSkip.setEnabled(operation.predefined && operation.deduplicationAtIngestion);
        checkBoxDeduplicationMethodEmailMapiSearchKey.setEnabled(
                operation.predefined && operation.deduplicationAtIngestion && !operation.deduplicateAgainstDigestList
        );
        checkBoxDeduplicationMethodEmailMessageId.setEnabled(
                operation.predefined && operation.deduplicationAtIngestion && !operation.deduplicateAgainstDigestList
        );

        // In digest-list mode only the top-level MD5 method stays checked. setSelected fires no
        // action event, so only the checkboxes change here; the operation's method flags are not
        // written by this block.
        if (operation.predefined && operation.deduplicationAtIngestion && operation.deduplicateAgainstDigestList) {
            checkBoxDeduplicationMethodTopLevelMD5.setSelected(true);
            checkBoxDeduplicationMethodEmailMapiSearchKey.setSelected(false);
            checkBoxDeduplicationMethodEmailMessageId.setSelected(false);
        }
    }

    /**
     * Both ingestion radio buttons are wired to this handler, so either click leads to the same
     * comparison against operation.predefined.
     */
    private void radioButtonIngestionStateChanged(ActionEvent e) {
        radioButtonSelectionChanged();
    }

    /**
     * Copies the path text into operation.source only when it differs, so setText calls that
     * repeat the stored value, as in updateUi, do not mark the workflow as modified.
     */
    private void textFieldPathChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.source.equals(textFieldPath.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.source = textFieldPath.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldNameChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.evidenceName.equals(textFieldName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.evidenceName = textFieldName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * A null digestListName is turned into an empty string before comparing, so the equals call
     * below always has a receiver; this normalisation happens even when the text matches and
     * nothing is marked modified.
     */
    private void textFieldDigestListNameChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.digestListName == null) operation.digestListName = "";
            if (!operation.digestListName.equals(textFieldDigestListName.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.digestListName = textFieldDigestListName.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * The selected item is cast to Joda's DateTimeZone and its id string is what gets stored; the
     * write happens only if that id differs from operation.timeZoneId.
     */
    private void comboBoxTimeZoneActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            DateTimeZone selectedTimeZone = (DateTimeZone) comboBoxTimeZone.getSelectedItem();
            if (!operation.timeZoneId.equals(selectedTimeZone.getID())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.timeZoneId = selectedTimeZone.getID();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Opens a chooser that accepts files or folders. The start folder is the parent of the current
     * path text, or, with an empty path, the folder remembered under the EvidenceFolder option;
     * failures while choosing the start folder are logged and the dialog still opens.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        jFileChooser.setDialogTitle(iu.getString("AddEvidenceEditorPanel.SelectIngestionFolder"));
        try {
            if (textFieldPath.getText().length() > 0) {
                jFileChooser.setCurrentDirectory(new File(textFieldPath.getText()).getParentFile());
            } else {
                String defFolder = Options.getInstance().getTextOption(null, "EvidenceFolder", null);
                if (defFolder != null) jFileChooser.setCurrentDirectory(new File(defFolder));
            }
        } catch (Exception ex) {
            LOGGER.warn("Cannot set default evidence folder", ex);
        }
        // showDialog uses the localized text for the approve button, and only APPROVE_OPTION
        // changes anything.
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            // Setting the text fires the path change listener, so textFieldPathChanged is what
            // actually copies the chosen path into operation.source.
            textFieldPath.setText(selectedPath.getAbsolutePath());
            // The remembered folder is the parent of the selection, so choosing /data/case1 stores
            // /data and the next browse opens there; a selection with no parent, such as a
            // filesystem root, is stored as itself.
            Options.getInstance().setTextOption(null, "EvidenceFolder",
                    (selectedPath.getParentFile() != null ? selectedPath.getParentFile() : selectedPath).getAbsolutePath());
        }
    }

    /**
     * Picker enables are recomputed only when the interval type actually changes; updateUi does
     * its own call because its selection repeats the stored value.
     */
    private void comboBoxDateFilterActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
                !operation.dateFilterIntervalType.equals(comboBoxDateFilterMode.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.dateFilterIntervalType = (DateFilterIntervalType) comboBoxDateFilterMode.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
            updateDatePickersEnabled();
        }
    }

    /**
     * Stores the after date only when it differs from operation.dateFilterAfter; the before
     * picker's handler below follows the same rule for dateFilterBefore.
     */
    private void datePickerAfterActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
                !operation.dateFilterAfter.equals(datePickerAfter.getDate())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.dateFilterAfter = datePickerAfter.getDate();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void datePickerBeforeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
                !operation.dateFilterBefore.equals(datePickerBefore.getDate())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.dateFilterBefore = datePickerBefore.getDate();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Appends a blank two-column row to match the mime type and item name columns, then refreshes
     * the button states.
     */
    private void buttonAddActionPerformed(ActionEvent e) {
        workflowTableModel.appendRow(new String[]{"", ""});
        tableSelectionUpdated();
    }

    /**
     * Only reachable with a row selected, since the remove button is disabled when getSelectedRow
     * returns -1.
     */
    private void buttonRemoveActionPerformed(ActionEvent e) {
        workflowTableModel.removeRow(tableWorkflow.getSelectedRow());
        tableSelectionUpdated();
    }

    /**
     * Loads mime-type filters from a tab-separated file. The chooser starts in the main UI's last
     * workflow folder and, on approval, records the chosen file's folder there for later dialogs.
     */
    private void buttonLoadCsvActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        // Each setFileFilter call replaces the active filter, so the text-file filter is the one
        // selected when the dialog opens.
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
        if (jFileChooser.showOpenDialog(workflowDesignerForm) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
            LOGGER.info("Selected "+f.getAbsoluteFile());
            try {
                // The operation is marked modified and the list refreshed only after the file
                // loads; on an IOException the error is logged and the previous filter list and
                // table model stay as they were.
                loadMimeTypeFiltersFromFile(f);
                operation.modifiedSinceWorkflowSaved = true;
                workflowDesignerForm.updateOperationListView(operation);
                tableSelectionUpdated();
            } catch (IOException e1) {
                LOGGER.error("Cannot load mime-type filters from file", e1);
            }
        }
    }

    /**
     * Replaces the whole filter list with the file's two-column rows, dropping any existing rows,
     * then builds a new model over it. The selection listener needs no re-registration, because
     * setModel keeps the table's selection model.
     */
    private void loadMimeTypeFiltersFromFile(File f) throws IOException {
        List<Object[]> exclusions = FileUtils.loadTwoColumnTsv(f);
        operation.mimeTypeFilters = exclusions;
        workflowTableModel = new CustomTableModel(columnsNames, operation.mimeTypeFilters,
                tableChangedCallback);
        tableWorkflow.setModel(workflowTableModel);
        tableWorkflow.getColumnModel().getColumn(0).setMinWidth(200);
        tableWorkflow.getColumnModel().getColumn(1).setPreferredWidth(500);
        tableWorkflow.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
        tableWorkflow.getColumnModel().getColumn(1).setCellRenderer(new TableCellParameterHighlighter());
    }

    /**
     * Unlike most handlers, the option refresh runs even when the mode did not change, so
     * selecting the same mode still brings the table and buttons in line with it.
     */
    private void comboBoxMimeTypeFilterModeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
                !operation.mimeTypeFilterType.equals(comboBoxMimeTypeFilterMode.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.mimeTypeFilterType = (MimeTypeFilterType) comboBoxMimeTypeFilterMode.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
        updateMimeTypeFilterOptions();
    }

    /**
     * Toggling deduplication changes which of the dependent controls updateEnabled allows, so it
     * is called whether or not a write happened.
     */
    private void checkBoxDeduplicationPerformActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
                operation.deduplicationAtIngestion != checkBoxDeduplicationPerform.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.deduplicationAtIngestion = checkBoxDeduplicationPerform.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        updateEnabled();
    }

    private void checkBoxDeduplicationTrackMultipleBatchLoadsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
                operation.deduplicationScopeTrackMultiBatchLoads != checkBoxDeduplicationTrackMultipleBatchLoads.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.deduplicationScopeTrackMultiBatchLoads = checkBoxDeduplicationTrackMultipleBatchLoads.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Moving to skip shows a warning whose default button is cancel. showOptionDialog returns the
     * index of the chosen option, so the second button maps to NO_OPTION; on cancel the
     * metadata-only radio is reselected and the operation is left unchanged.
     */
    private void radioButtonDeduplicationDuplicates(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
                operation.deduplicationActionSkipEntirely != radioButtonDeduplicationDuplicatesSkip.isSelected()) {
            if (radioButtonDeduplicationDuplicatesSkip.isSelected()) {
                Object[] options = {iu.getString("General.Dialogs.IUnderstand"), iu.getString("General.Dialogs.Cancel")};
                int result = JOptionPane.showOptionDialog(null,
                        iu.getString("AddEvidenceEditorPanel.SkipDuplicates.Warning.Line1") + "\n" +
                        iu.getString("AddEvidenceEditorPanel.SkipDuplicates.Warning.Line2") + "\n" +
                        iu.getString("AddEvidenceEditorPanel.SkipDuplicates.Warning.Line3"),
                        iu.getString("General.Warning"),
                        JOptionPane.OK_CANCEL_OPTION,
                        JOptionPane.WARNING_MESSAGE,
                        null,
                        options,
                        options[1]);
                // Closing the dialog counts as cancelling
                if (result == JOptionPane.NO_OPTION || result == JOptionPane.CLOSED_OPTION) {
                    // setSelected fires no action event, so reverting the radio does not re-enter
                    // this handler.
                    radioButtonDeduplicationDuplicatesMetadataOnly.setSelected(true);
                    return;
                }
            }
            operation.modifiedSinceWorkflowSaved = true;
            operation.deduplicationActionSkipEntirely = radioButtonDeduplicationDuplicatesSkip.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * updateEnabled runs afterwards so the forced method selection for digest-list mode is applied
     * again after any click.
     */
    private void checkBoxDeduplicationMethodTopLevelMD5ActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
                operation.deduplicationMethodTopLevelMD5 != checkBoxDeduplicationMethodTopLevelMD5.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.deduplicationMethodTopLevelMD5 = checkBoxDeduplicationMethodTopLevelMD5.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        updateEnabled();
    }

    private void checkBoxDeduplicationMethodEmailMessageIdActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
                operation.deduplicationMethodEmailMessageId != checkBoxDeduplicationMethodEmailMessageId.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.deduplicationMethodEmailMessageId = checkBoxDeduplicationMethodEmailMessageId.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        updateEnabled();
    }

    private void checkBoxDeduplicationMethodEmailMapiSearchKeyActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
                operation.deduplicationMethodEmailMapiSearchKey != checkBoxDeduplicationMethodEmailMapiSearchKey.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.deduplicationMethodEmailMapiSearchKey = checkBoxDeduplicationMethodEmailMapiSearchKey.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        updateEnabled();
    }

    /**
     * Adds a blank name/value row to the custom metadata table and refreshes its remove button.
     */
    private void buttonAdd2ActionPerformed(ActionEvent e) {
        customMetadataTableModel.appendRow(new String[]{"", ""});
        customMetadataTableSelectionUpdated();
    }

    /**
     * Removes every selected row at once; this table keeps JTable's default multi-row selection,
     * unlike the single-selection mime-type table.
     */
    private void buttonRemove2ActionPerformed(ActionEvent e) {
        customMetadataTableModel.removeRows(tableCustomMetadata.getSelectedRows());
        customMetadataTableSelectionUpdated();
    }

    /**
     * Loads custom metadata from a tab-separated file. This chooser is parented to the panel and
     * does not use or update the main UI's last workflow folder, unlike the mime-type loader.
     */
    private void buttonLoadTsv2ActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            LOGGER.info("Selected "+f.getAbsoluteFile());
            try {
                operation.customMetadata = FileUtils.loadTwoColumnTsv(f);
                // The whole UI is rebuilt from the operation so the table gets a model over the
                // newly loaded list; the modified flag is set only after that rebuild and is
                // skipped if loading throws.
                updateUi();
                operation.modifiedSinceWorkflowSaved = true;
            } catch (IOException e1) {
                LOGGER.error("Cannot load custom metadata", e1);
            }
        }
        repaint();
        revalidate();
    }


    /**
     * Points the operation at the given list and builds a fresh table model over it, using the
     * column names and callback that updateUi prepares, which therefore must have run at least
     * once beforehand.
     */
    void setCustomMetadata(List<Object[]> placeholders) {
        operation.customMetadata = placeholders;
        customMetadataTableModel = new CustomTableModel(customMetadataColumnNames, placeholders,
                customMetadataTableChangedCallback);
        tableCustomMetadata.setModel(customMetadataTableModel);
    }

    /**
     * Besides storing the scope, keeps the labels in line with it. For example,
     * PATH_CONTENTS_AS_SEPARATE_EVIDENCE relabels the name field as a prefix, EVIDENCE_LISTING
     * hides the name and shows the help button, and DATASET hides both the name and the help
     * button and relabels the path.
     */
    private void comboBoxSourceScopeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
                !operation.sourceScope.equals(comboBoxSourceScope.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sourceScope = (SourceScope) comboBoxSourceScope.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
        if (operation.sourceScope == SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE) {
            labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidencePrefix"));
        } else {
            labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidenceName"));
        }
        if (operation.sourceScope == SourceScope.EVIDENCE_LISTING || operation.sourceScope == SourceScope.DATASET) {
            labelName.setVisible(false);
            textFieldName.setVisible(false);
            buttonEvidenceListingHelp.setVisible(operation.sourceScope == SourceScope.EVIDENCE_LISTING);
        } else {
            labelName.setVisible(true);
            textFieldName.setVisible(true);
            buttonEvidenceListingHelp.setVisible(false);
        }
        if (operation.sourceScope == SourceScope.DATASET) {
            labelPath.setText(iu.getString("AddEvidenceEditorPanel.labelPath.dataSet"));
        } else {
            labelPath.setText(iu.getString("AddEvidenceEditorPanel.labelPath.text"));
        }
    }

    /**
     * Stores the selected charset when it differs; unlike most handlers it has no
     * workflowDesignerForm check and does not refresh the workflow list entry.
     */
    private void comboBoxSourceEncodingActionPerformed(ActionEvent e) {
        if (!suspended && !operation.sourceEncoding.equals(comboBoxSourceEncoding.getSelectedCharset())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sourceEncoding = comboBoxSourceEncoding.getSelectedCharset();
        }
    }

    /**
     * Opens the help content at the evidence-listing anchor, using the designer form's execution
     * context.
     */
    private void buttonEvidenceListingHelpActionPerformed(ActionEvent e) {
        FileUtils.showHelp(workflowDesignerForm.getExecutionContext(), "#_add_evidence_from_evidence_listing");
    }

    /**
     * Both deduplicate-against radios route here, and the stored value is read from the digest
     * list radio, so clicking either one yields the same comparison.
     */
    private void radioButtonDeduplicateAgainstSourceDataActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
                operation.deduplicateAgainstDigestList != radioButtonDeduplicateAgainstDigestList.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.deduplicateAgainstDigestList = radioButtonDeduplicateAgainstDigestList.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        updateEnabled();
    }

    /**
     * Stores the date filter scope when it differs from the operation's value.
     */
    private void comboBoxDateFilterScopeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
               !operation.dateFilterScope.equals(comboBoxDateFilterScope.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.dateFilterScope = (DateFilterScope) comboBoxDateFilterScope.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same rule as the source encoding handler, applied to the zip encoding charset.
     */
    private void comboBoxZipEncodingActionPerformed(ActionEvent e) {
        if (!suspended && !operation.zipEncoding.equals(comboBoxZipEncoding.getSelectedCharset())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.zipEncoding = comboBoxZipEncoding.getSelectedCharset();
        }
    }

    // region - Form designer generated code ***********************************

    private void initComponents() {
        // Label and border texts come from this bundle, and ResourceBundle.getString throws
        // MissingResourceException for an absent key, so every key used below must exist in it.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        radioButtonPrompt = new JRadioButton();
        radioButtonPredefined = new JRadioButton();
        labelScope = new JLabel();
        comboBoxSourceScope = new JComboBox<>();
        panelHelp = new JPanel();
        buttonEvidenceListingHelp = new JButton();
        labelPath = new JLabel();
        textFieldPath = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        labelName = new JLabel();
        textFieldName = new JTextPaneWithParameterHighlight();
        labelTimeZone = new JLabel();
        comboBoxTimeZone = new TimeZoneComboBox();
        labelSourceEncoding = new JLabel();
        comboBoxSourceEncoding = new CharsetComboBox();
        labelZipEncoding = new JLabel();
        comboBoxZipEncoding = new CharsetComboBox();
        panelDeduplication = new JPanel();
        checkBoxDeduplicationPerform = new JCheckBox();
        labelDeduplicateAgainst = new JLabel();
        radioButtonDeduplicateAgainstSourceData = new JRadioButton();
        checkBoxDeduplicationTrackMultipleBatchLoads = new JCheckBox();
        radioButtonDeduplicateAgainstDigestList = new JRadioButton();
        labelDigestListName = new JLabel();
        textFieldDigestListName = new JTextPaneWithParameterHighlight();
        labelDeduplicationDuplicates = new JLabel();
        radioButtonDeduplicationDuplicatesMetadataOnly = new JRadioButton();
        radioButtonDeduplicationDuplicatesSkip = new JRadioButton();
        labelDeduplicationMethod = new JLabel();
        checkBoxDeduplicationMethodTopLevelMD5 = new JCheckBox();
        checkBoxDeduplicationMethodEmailMessageId = new JCheckBox();
        checkBoxDeduplicationMethodEmailMapiSearchKey = new JCheckBox();
        panelDateFilter = new JPanel();
        labelMode = new JLabel();
        comboBoxDateFilterMode = new JComboBox<>();
        datePickerAfter = new DateExComboBox();
        datePickerBefore = new DateExComboBox();
        labelScope2 = new JLabel();
        comboBoxDateFilterScope = new JComboBox<>();
        panel1 = new JPanel();
        panelMimeTypeFilter = new JPanel();
        panelButtons2 = new JPanel();
        labelMode2 = new JLabel();
        comboBoxMimeTypeFilterMode = new JComboBox<>();
        panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        buttonLoadTsv = new JButton();
        scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableWorkflow = new JTable();
        panelCustomPlaceholders = new JPanel();
        scrollPane2 = new JScrollPane();
        panelTable2 = new JPanel();
        tableCustomMetadata = new JTable();
        panelButtons3 = new JPanel();
        buttonAdd2 = new JButton();
        buttonRemove2 = new JButton();
        buttonLoadTsv2 = new JButton();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();
        panelQuery3 = new JPanel();
        labelQuery3 = new JLabel();
        textFieldQuery3 = new JTextFieldAutoSelectAndCopy();
        panelQuery2 = new JPanel();
        labelQuery2 = new JLabel();
        textFieldQuery2 = new JTextFieldAutoSelectAndCopy();

        // ======== this ========
        setLayout(new FormLayout(
            "2*(default, $lcgap), left:default, $lcgap, default:grow, $lcgap, default",
            "default, $nlgap, 5*(default, $lgap), default, $pgap, 3*(default, $ugap), default, 18dlu, 3*(default, $lgap), default"));

        // ---- radioButtonPrompt ----
        radioButtonPrompt.setText(bundle.getString("AddEvidenceEditorPanel.radioButtonPrompt.text"));
        // Prompt starts selected; updateUi later replaces this default with the operation's
        // predefined value.
        radioButtonPrompt.setSelected(true);
        radioButtonPrompt.addActionListener(e -> radioButtonIngestionStateChanged(e));
        add(radioButtonPrompt, CC.xy(1, 1));

        // ---- radioButtonPredefined ----
        radioButtonPredefined.setText(bundle.getString("AddEvidenceEditorPanel.radioButtonPredefined.text"));
        radioButtonPredefined.addActionListener(e -> radioButtonIngestionStateChanged(e));
        add(radioButtonPredefined, CC.xy(1, 3));

        // ---- labelScope ----
        labelScope.setText(bundle.getString("AddEvidenceEditorPanel.labelScope.text"));
        add(labelScope, CC.xy(3, 3));

        // ---- comboBoxSourceScope ----
        comboBoxSourceScope.addActionListener(e -> comboBoxSourceScopeActionPerformed(e));
        add(comboBoxSourceScope, CC.xy(5, 3));

        // ======== panelHelp ========
        {
            panelHelp.setLayout(new FormLayout(
                "20dlu",
                "default"));

            // ---- buttonEvidenceListingHelp ----
            buttonEvidenceListingHelp.setIcon(new ImageIcon(getClass().getResource("/icons/Help16.png")));
            buttonEvidenceListingHelp.addActionListener(e -> buttonEvidenceListingHelpActionPerformed(e));
            panelHelp.add(buttonEvidenceListingHelp, CC.xy(1, 1));
        }
        add(panelHelp, CC.xy(7, 3));

        // ---- labelPath ----
        labelPath.setText(bundle.getString("AddEvidenceEditorPanel.labelPath.text"));
        add(labelPath, CC.xy(3, 5));

        // ---- textFieldPath ----
        textFieldPath.setEnabled(false);
        add(textFieldPath, CC.xywh(5, 5, 3, 1));

        // ---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("AddEvidenceEditorPanel.buttonBrowse.text"));
        buttonBrowse.setEnabled(false);
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(9, 5));

        // ---- labelName ----
        labelName.setText(bundle.getString("AddEvidenceEditorPanel.labelName.text"));
        add(labelName, CC.xy(3, 7));

        // ---- textFieldName ----
        textFieldName.setEnabled(false);
        add(textFieldName, CC.xywh(5, 7, 5, 1));

        // ---- labelTimeZone ----
        labelTimeZone.setText(bundle.getString("AddEvidenceEditorPanel.labelTimeZone.text"));
        add(labelTimeZone, CC.xy(3, 9));

        // ---- comboBoxTimeZone ----
        comboBoxTimeZone.addActionListener(e -> comboBoxTimeZoneActionPerformed(e));
        add(comboBoxTimeZone, CC.xywh(5, 9, 5, 1));

        // ---- labelSourceEncoding ----
        labelSourceEncoding.setText(bundle.getString("AddEvidenceEditorPanel.labelSourceEncoding.text"));
        add(labelSourceEncoding, CC.xy(3, 11));

        // ---- comboBoxSourceEncoding ----
        comboBoxSourceEncoding.addActionListener(e -> comboBoxSourceEncodingActionPerformed(e));
        add(comboBoxSourceEncoding, CC.xy(5, 11));

        // ---- labelZipEncoding ----
        labelZipEncoding.setText("Zip encoding:");
        add(labelZipEncoding, CC.xy(3, 13));

        // ---- comboBoxZipEncoding ----
        comboBoxZipEncoding.addActionListener(e -> comboBoxZipEncodingActionPerformed(e));
        add(comboBoxZipEncoding, CC.xy(5, 13));

        // ======== panelDeduplication ========
        {
            panelDeduplication.setBorder(new TitledBorder(bundle.getString("AddEvidenceEditorPanel.panelDeduplication.border")));
            panelDeduplication.setLayout(new FormLayout(
                "3*(default, $lcgap), default:grow, 2*($lcgap, default)",
                "default, $lgap, 2*(default), $ugap, default, $glue, default, $ugap, 3*(default, $lgap), default"));

            // ---- checkBoxDeduplicationPerform ----
            checkBoxDeduplicationPerform.setText(bundle.getString("AddEvidenceEditorPanel.checkBoxDeduplicationPerform.text"));
            checkBoxDeduplicationPerform.addActionListener(e -> checkBoxDeduplicationPerformActionPerformed(e));
            panelDeduplication.add(checkBoxDeduplicationPerform, CC.xywh(1, 1, 7, 1));

            // ---- labelDeduplicateAgainst ----
            labelDeduplicateAgainst.setText(bundle.getString("AddEvidenceEditorPanel.labelDeduplicateAgainst.text"));
            panelDeduplication.add(labelDeduplicateAgainst, CC.xy(1, 3));

            // ---- radioButtonDeduplicateAgainstSourceData ----
            radioButtonDeduplicateAgainstSourceData.setText(bundle.getString("AddEvidenceEditorPanel.radioButtonDeduplicateAgainstSourceData.text"));
            radioButtonDeduplicateAgainstSourceData.addActionListener(e -> radioButtonDeduplicateAgainstSourceDataActionPerformed(e));
            panelDeduplication.add(radioButtonDeduplicateAgainstSourceData, CC.xy(3, 3));

            // ---- checkBoxDeduplicationTrackMultipleBatchLoads ----
            checkBoxDeduplicationTrackMultipleBatchLoads.setText(bundle.getString("AddEvidenceEditorPanel.checkBoxDeduplicationTrackMultipleBatchLoads.text"));
            // Starts disabled until updateEnabled applies the deduplication rules.
            checkBoxDeduplicationTrackMultipleBatchLoads.setEnabled(false);
            checkBoxDeduplicationTrackMultipleBatchLoads.addActionListener(e -> checkBoxDeduplicationTrackMultipleBatchLoadsActionPerformed(e));
            panelDeduplication.add(checkBoxDeduplicationTrackMultipleBatchLoads, CC.xywh(5, 3, 5, 1));

            // ---- radioButtonDeduplicateAgainstDigestList ----
            radioButtonDeduplicateAgainstDigestList.setText(bundle.getString("AddEvidenceEditorPanel.radioButtonDeduplicateAgainstDigestList.text"));
            // Shares its handler with the source-data radio, which is why that handler reads this
            // button's state.
            radioButtonDeduplicateAgainstDigestList.addActionListener(e -> radioButtonDeduplicateAgainstSourceDataActionPerformed(e));
            panelDeduplication.add(radioButtonDeduplicateAgainstDigestList, CC.xy(3, 4));

            // ---- labelDigestListName ----
            labelDigestListName.setText(bundle.getString("AddEvidenceEditorPanel.labelDigestListName.text"));
            panelDeduplication.add(labelDigestListName, CC.xy(5, 4));
            panelDeduplication.add(textFieldDigestListName, CC.xy(7, 4));

            // ---- labelDeduplicationDuplicates ----
            labelDeduplicationDuplicates.setText(bundle.getString("AddEvidenceEditorPanel.labelDeduplicationDuplicates.text"));
            panelDeduplication.add(labelDeduplicationDuplicates, CC.xy(1, 6));

            // ---- radioButtonDeduplicationDuplicatesMetadataOnly ----
            radioButtonDeduplicationDuplicatesMetadataOnly.setText(bundle.getString("AddEvidenceEditorPanel.radioButtonDeduplicationDuplicatesMetadataOnly.text"));
            radioButtonDeduplicationDuplicatesMetadataOnly.addActionListener(e -> radioButtonDeduplicationDuplicates(e));
            panelDeduplication.add(radioButtonDeduplicationDuplicatesMetadataOnly, CC.xy(3, 6));

            // ---- radioButtonDeduplicationDuplicatesSkip ----
            radioButtonDeduplicationDuplicatesSkip.setText(bundle.getString("AddEvidenceEditorPanel.radioButtonDeduplicationDuplicatesSkip.text"));
            radioButtonDeduplicationDuplicatesSkip.addActionListener(e -> radioButtonDeduplicationDuplicates(e));
            panelDeduplication.add(radioButtonDeduplicationDuplicatesSkip, CC.xy(3, 8));

            // ---- labelDeduplicationMethod ----
            labelDeduplicationMethod.setText(bundle.getString("AddEvidenceEditorPanel.labelDeduplicationMethod.text"));
            panelDeduplication.add(labelDeduplicationMethod, CC.xy(1, 10));

            // ---- checkBoxDeduplicationMethodTopLevelMD5 ----
            checkBoxDeduplicationMethodTopLevelMD5.setText(bundle.getString("AddEvidenceEditorPanel.checkBoxDeduplicationMethodTopLevelMD5.text"));
            checkBoxDeduplicationMethodTopLevelMD5.addActionListener(e -> checkBoxDeduplicationMethodTopLevelMD5ActionPerformed(e));
            panelDeduplication.add(checkBoxDeduplicationMethodTopLevelMD5, CC.xy(3, 10));

            // ---- checkBoxDeduplicationMethodEmailMessageId ----
            checkBoxDeduplicationMethodEmailMessageId.setText(bundle.getString("AddEvidenceEditorPanel.checkBoxDeduplicationMethodEmailMessageId.text"));
            checkBoxDeduplicationMethodEmailMessageId.addActionListener(e -> checkBoxDeduplicationMethodEmailMessageIdActionPerformed(e));
            panelDeduplication.add(checkBoxDeduplicationMethodEmailMessageId, CC.xy(3, 12));

            // ---- checkBoxDeduplicationMethodEmailMapiSearchKey ----
            checkBoxDeduplicationMethodEmailMapiSearchKey.setText(bundle.getString("AddEvidenceEditorPanel.checkBoxDeduplicationMethodEmailMapiSearchKey.text"));
            checkBoxDeduplicationMethodEmailMapiSearchKey.addActionListener(e -> checkBoxDeduplicationMethodEmailMapiSearchKeyActionPerformed(e));
            panelDeduplication.add(checkBoxDeduplicationMethodEmailMapiSearchKey, CC.xy(3, 14));
        }
        add(panelDeduplication, CC.xywh(3, 15, 7, 1));

        // ======== panelDateFilter ========
        {
            panelDateFilter.setBorder(new TitledBorder(bundle.getString("AddEvidenceEditorPanel.panelDateFilter.border")));
            panelDateFilter.setLayout(new FormLayout(
                "3*(default, $lcgap), default",
                "2*(default, $lgap), default"));

            // ---- labelMode ----
            labelMode.setText(bundle.getString("AddEvidenceEditorPanel.labelMode.text"));
            panelDateFilter.add(labelMode, CC.xy(1, 1));

            // ---- comboBoxDateFilterMode ----
            comboBoxDateFilterMode.addActionListener(e -> comboBoxDateFilterActionPerformed(e));
            panelDateFilter.add(comboBoxDateFilterMode, CC.xy(3, 1));

            // ---- datePickerAfter ----
            datePickerAfter.setEditable(true);
            // Hiding the none button leaves the picker without a control for clearing the date,
            // and time display lets users pick a time as well as a day.
            datePickerAfter.setShowNoneButton(false);
            datePickerAfter.setTimeDisplayed(true);
            datePickerAfter.setStretchToFit(true);
            datePickerAfter.addActionListener(e -> datePickerAfterActionPerformed(e));
            panelDateFilter.add(datePickerAfter, CC.xy(5, 1));

            // ---- datePickerBefore ----
            datePickerBefore.setEditable(true);
            datePickerBefore.setTimeDisplayed(true);
            datePickerBefore.setStretchToFit(true);
            datePickerBefore.setShowNoneButton(false);
            datePickerBefore.addActionListener(e -> datePickerBeforeActionPerformed(e));
            panelDateFilter.add(datePickerBefore, CC.xy(7, 1));

            // ---- labelScope2 ----
            labelScope2.setText(bundle.getString("AddEvidenceEditorPanel.labelScope2.text"));
            panelDateFilter.add(labelScope2, CC.xy(1, 3));

            // ---- comboBoxDateFilterScope ----
            comboBoxDateFilterScope.addActionListener(e -> comboBoxDateFilterScopeActionPerformed(e));
            panelDateFilter.add(comboBoxDateFilterScope, CC.xy(3, 3));
        }
        add(panelDateFilter, CC.xywh(3, 17, 7, 1));

        // ======== panel1 ========
        {
            panel1.setLayout(new FormLayout(
                "default, $lcgap, default",
                "default"));
        }
        add(panel1, CC.xy(5, 17));

        // ======== panelMimeTypeFilter ========
        {
            panelMimeTypeFilter.setBorder(new TitledBorder(bundle.getString("AddEvidenceEditorPanel.panelMimeTypeFilter.border")));
            panelMimeTypeFilter.setLayout(new FormLayout(
                "${growing-button}, $lcgap, default",
                "2*(default, $lgap), default"));

            // ======== panelButtons2 ========
            {
                panelButtons2.setLayout(new FormLayout(
                    "2*(default, $lcgap), default",
                    "default"));

                // ---- labelMode2 ----
                labelMode2.setText(bundle.getString("AddEvidenceEditorPanel.labelMode2.text"));
                panelButtons2.add(labelMode2, CC.xy(1, 1));

                // ---- comboBoxMimeTypeFilterMode ----
                comboBoxMimeTypeFilterMode.addActionListener(e -> comboBoxMimeTypeFilterModeActionPerformed(e));
                panelButtons2.add(comboBoxMimeTypeFilterMode, CC.xy(3, 1));
            }
            panelMimeTypeFilter.add(panelButtons2, CC.xy(1, 1));

            // ======== panelButtons ========
            {
                panelButtons.setLayout(new FormLayout(
                    "2*(20dlu, $lcgap), default",
                    "default"));

                // ---- buttonAdd ----
                buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                buttonAdd.addActionListener(e -> buttonAddActionPerformed(e));
                panelButtons.add(buttonAdd, CC.xy(1, 1));

                // ---- buttonRemove ----
                buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                buttonRemove.addActionListener(e -> buttonRemoveActionPerformed(e));
                panelButtons.add(buttonRemove, CC.xy(3, 1));

                // ---- buttonLoadTsv ----
                buttonLoadTsv.setText(bundle.getString("AddEvidenceEditorPanel.buttonLoadTsv.text"));
                buttonLoadTsv.addActionListener(e -> buttonLoadCsvActionPerformed(e));
                panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
            }
            panelMimeTypeFilter.add(panelButtons, CC.xywh(1, 3, 3, 1));

            // ======== panelTable ========
            {
                panelTable.setBorder(new TitledBorder(bundle.getString("AddEvidenceEditorPanel.panelTable.border")));
                panelTable.setForeground(new Color(240, 240, 240));
                panelTable.setLayout(new BorderLayout());

                // ---- tableWorkflow ----
                tableWorkflow.setModel(new DefaultTableModel(
                    new Object[][] {
                        {null, null},
                        {null, null},
                    },
                    new String[] {
                        "Test1", null
                    }
                ));
                // Added at NORTH here, then moved to CENTER by the constructor, which puts the
                // header at NORTH.
                panelTable.add(tableWorkflow, BorderLayout.NORTH);
            }

            // ======== scrollPane ========
            {
                // The panel, not the table, is the viewport view, which is why the table header is
                // added to the panel by hand.
                scrollPane.setViewportView(panelTable);
            }
            panelMimeTypeFilter.add(scrollPane, CC.xywh(1, 5, 3, 1));
        }
        add(panelMimeTypeFilter, CC.xywh(3, 19, 7, 1));

        // ======== panelCustomPlaceholders ========
        {
            panelCustomPlaceholders.setBorder(new TitledBorder(bundle.getString("AddEvidenceEditorPanel.panelCustomPlaceholders.border")));
            panelCustomPlaceholders.setLayout(new FormLayout(
                "${growing-button}",
                "default, $lgap, default"));

            // ======== panelTable2 ========
            {
                panelTable2.setBorder(new TitledBorder(bundle.getString("AddEvidenceEditorPanel.panelTable2.border")));
                panelTable2.setForeground(new Color(240, 240, 240));
                panelTable2.setLayout(new BorderLayout());

                // ---- tableCustomMetadata ----
                tableCustomMetadata.setModel(new DefaultTableModel(
                    new Object[][] {
                        {null, null},
                        {null, null},
                    },
                    new String[] {
                        "Test1", null
                    }
                ));
                panelTable2.add(tableCustomMetadata, BorderLayout.CENTER);
            }

            // ======== scrollPane2 ========
            {
                scrollPane2.setViewportView(panelTable2);
            }
            panelCustomPlaceholders.add(scrollPane2, CC.xy(1, 3));

            // ======== panelButtons3 ========
            {
                panelButtons3.setLayout(new FormLayout(
                    "2*(20dlu, $lcgap), default",
                    "default"));

                // ---- buttonAdd2 ----
                buttonAdd2.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                buttonAdd2.addActionListener(e -> buttonAdd2ActionPerformed(e));
                panelButtons3.add(buttonAdd2, CC.xy(1, 1));

                // ---- buttonRemove2 ----
                buttonRemove2.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                buttonRemove2.addActionListener(e -> buttonRemove2ActionPerformed(e));
                panelButtons3.add(buttonRemove2, CC.xy(3, 1));

                // ---- buttonLoadTsv2 ----
                buttonLoadTsv2.setText(bundle.getString("AddEvidenceEditorPanel.buttonLoadTsv2.text"));
                buttonLoadTsv2.addActionListener(e -> buttonLoadTsv2ActionPerformed(e));
                panelButtons3.add(buttonLoadTsv2, CC.xy(5, 1));
            }
            panelCustomPlaceholders.add(panelButtons3, CC.xy(1, 1));
        }
        add(panelCustomPlaceholders, CC.xywh(3, 21, 7, 1));

        // ======== panelQuery ========
        {
            panelQuery.setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "default"));

            // ---- labelQuery ----
            labelQuery.setText(bundle.getString("AddEvidenceEditorPanel.labelQuery.text"));
            panelQuery.add(labelQuery, CC.xy(1, 1));

            // ---- textFieldQuery ----
            textFieldQuery.setText("batch-load-guid:{last_batch_load_guid}");
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        add(panelQuery, CC.xywh(1, 23, 9, 1));

        // ======== panelQuery3 ========
        {
            panelQuery3.setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "default"));

            // ---- labelQuery3 ----
            labelQuery3.setText(bundle.getString("AddEvidenceEditorPanel.labelQuery3.text"));
            panelQuery3.add(labelQuery3, CC.xy(1, 1));

            // ---- textFieldQuery3 ----
            textFieldQuery3.setText("guid:{last_evidence_guid} OR path-guid:{last_evidence_guid}");
            textFieldQuery3.setEditable(false);
            textFieldQuery3.setBorder(null);
            textFieldQuery3.setFont(textFieldQuery3.getFont().deriveFont(textFieldQuery3.getFont().getStyle() | Font.BOLD));
            panelQuery3.add(textFieldQuery3, CC.xy(3, 1));
        }
        add(panelQuery3, CC.xywh(1, 25, 9, 1));

        // ======== panelQuery2 ========
        {
            panelQuery2.setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "default"));

            // ---- labelQuery2 ----
            labelQuery2.setText(bundle.getString("AddEvidenceEditorPanel.labelQuery2.text"));
            panelQuery2.add(labelQuery2, CC.xy(1, 1));

            // ---- textFieldQuery2 ----
            textFieldQuery2.setText("{last_evidence_name}");
            textFieldQuery2.setEditable(false);
            textFieldQuery2.setBorder(null);
            textFieldQuery2.setFont(textFieldQuery2.getFont().deriveFont(textFieldQuery2.getFont().getStyle() | Font.BOLD));
            panelQuery2.add(textFieldQuery2, CC.xy(3, 1));
        }
        add(panelQuery2, CC.xywh(1, 27, 9, 1));

        // ---- buttonGroup ----
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(radioButtonPrompt);
        buttonGroup.add(radioButtonPredefined);

        // ---- buttonGroupDeduplicateAgainst ----
        ButtonGroup buttonGroupDeduplicateAgainst = new ButtonGroup();
        buttonGroupDeduplicateAgainst.add(radioButtonDeduplicateAgainstSourceData);
        buttonGroupDeduplicateAgainst.add(radioButtonDeduplicateAgainstDigestList);

        // ---- buttonGroupDeduplicationDuplicates ----
        ButtonGroup buttonGroupDeduplicationDuplicates = new ButtonGroup();
        buttonGroupDeduplicationDuplicates.add(radioButtonDeduplicationDuplicatesMetadataOnly);
        buttonGroupDeduplicationDuplicates.add(radioButtonDeduplicationDuplicatesSkip);
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JRadioButton radioButtonPrompt;
    private JRadioButton radioButtonPredefined;
    private JLabel labelScope;
    /**
     * Declared as raw JComboBox, so getSelectedItem returns Object; this is why the handlers cast
     * to SourceScope and the other enum types.
     */
    private JComboBox comboBoxSourceScope;
    private JPanel panelHelp;
    private JButton buttonEvidenceListingHelp;
    private JLabel labelPath;
    private JTextPaneWithParameterHighlight textFieldPath;
    private JButton buttonBrowse;
    private JLabel labelName;
    private JTextPaneWithParameterHighlight textFieldName;
    private JLabel labelTimeZone;
    private TimeZoneComboBox comboBoxTimeZone;
    private JLabel labelSourceEncoding;
    private CharsetComboBox comboBoxSourceEncoding;
    private JLabel labelZipEncoding;
    private CharsetComboBox comboBoxZipEncoding;
    private JPanel panelDeduplication;
    private JCheckBox checkBoxDeduplicationPerform;
    private JLabel labelDeduplicateAgainst;
    private JRadioButton radioButtonDeduplicateAgainstSourceData;
    private JCheckBox checkBoxDeduplicationTrackMultipleBatchLoads;
    private JRadioButton radioButtonDeduplicateAgainstDigestList;
    private JLabel labelDigestListName;
    private JTextPaneWithParameterHighlight textFieldDigestListName;
    private JLabel labelDeduplicationDuplicates;
    private JRadioButton radioButtonDeduplicationDuplicatesMetadataOnly;
    private JRadioButton radioButtonDeduplicationDuplicatesSkip;
    private JLabel labelDeduplicationMethod;
    private JCheckBox checkBoxDeduplicationMethodTopLevelMD5;
    private JCheckBox checkBoxDeduplicationMethodEmailMessageId;
    private JCheckBox checkBoxDeduplicationMethodEmailMapiSearchKey;
    private JPanel panelDateFilter;
    private JLabel labelMode;
    private JComboBox comboBoxDateFilterMode;
    private DateExComboBox datePickerAfter;
    private DateExComboBox datePickerBefore;
    private JLabel labelScope2;
    private JComboBox comboBoxDateFilterScope;
    private JPanel panel1;
    private JPanel panelMimeTypeFilter;
    private JPanel panelButtons2;
    private JLabel labelMode2;
    private JComboBox comboBoxMimeTypeFilterMode;
    private JPanel panelButtons;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JButton buttonLoadTsv;
    private JScrollPane scrollPane;
    private JPanel panelTable;
    /**
     * Shows the mime-type filter rows, with mime type and item name columns, despite its name.
     */
    private JTable tableWorkflow;
    private JPanel panelCustomPlaceholders;
    private JScrollPane scrollPane2;
    private JPanel panelTable2;
    /**
     * Shows the custom metadata name/value rows held in operation.customMetadata.
     */
    private JTable tableCustomMetadata;
    private JPanel panelButtons3;
    private JButton buttonAdd2;
    private JButton buttonRemove2;
    private JButton buttonLoadTsv2;
    private JPanel panelQuery;
    private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    private JPanel panelQuery3;
    private JLabel labelQuery3;
    private JTextFieldAutoSelectAndCopy textFieldQuery3;
    private JPanel panelQuery2;
    private JLabel labelQuery2;
    private JTextFieldAutoSelectAndCopy textFieldQuery2;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
    // endregion

}
