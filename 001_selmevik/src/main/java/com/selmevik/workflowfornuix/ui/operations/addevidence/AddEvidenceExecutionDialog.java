/*
 * Shows a modal-style editor for an AddEvidenceOperation's settings before it runs: source path,
 * source scope, evidence name, time zone, source encoding, and a name/value table of custom
 * metadata. Each widget handler writes straight into the operation's public fields and sets
 * modifiedSinceWorkflowSaved, but only when the suspended flag is clear. The constructor builds
 * the widgets, fills them from the operation while still suspended, then resumes, so that initial
 * filling is not recorded as user edits. OK checks that the source path exists before closing;
 * Cancel and the window close button both go through a stop-workflow confirmation, and the result
 * is left in the public canceled flag.
 */
package com.selmevik.workflowfornuix.ui.operations.addevidence;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.nuix.swing.combobox.TimeZoneComboBox;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.ui.CharsetComboBox;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldWithPopupMenu;
import com.selmevik.workflowfornuix.execution.operations.AddEvidenceOperation;
import com.selmevik.workflowfornuix.execution.options.addevidence.SourceScope;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;
import org.joda.time.DateTimeZone;

public class AddEvidenceExecutionDialog extends JDialog
{
    private final static transient Logger LOGGER =
            LogManager.getLogger(AddEvidenceExecutionDialog.class);

    /**
     * Supplies the localized strings set at runtime, such as the case-specific title and
     * scope-dependent labels; initComponents reads the same WorkflowText bundle directly for its
     * initial texts.
     */
    private InternationalizationUtils iu =
            InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Result flag read from outside: set true only when the user confirms stopping in
     * confirmCancel, and set false by OK once the source path exists.
     */
    public boolean canceled = false;
    /**
     * Starts true so that listeners firing while the constructor fills the widgets neither write
     * back into the operation nor mark it modified; the constructor clears it as its last step.
     */
    private boolean suspended = true;
    /**
     * Edited in place: every accepted change is written directly into this object's public fields,
     * with no working copy kept by the dialog.
     */
    private AddEvidenceOperation operation;
    /**
     * Rebuilt on every setCustomMetadata call; Add, Remove and the table itself all act through
     * the current instance.
     */
    private CustomTableModel customMetadataTableModel;
    /**
     * Header texts and change callback are built in updateUi and must exist before
     * setCustomMetadata constructs a table model from them.
     */
    private List<String> customMetadataColumnNames;
    private CustomTableModel.TableChangedCallback customMetadataTableChangedCallback;

    public AddEvidenceExecutionDialog(AddEvidenceOperation operation, Frame owner)
    {
        super(owner);
        this.operation = operation;

        // With no custom metadata yet, two blank name/value pairs are seeded so the table opens
        // with editable rows instead of an empty grid.
        if (operation.customMetadata.size() == 0) {
            operation.customMetadata.add(new String[]{"", ""});
            operation.customMetadata.add(new String[]{"", ""});
        }

        // Every widget field is created here, so this must run before any listener, model or text
        // is applied below.
        initComponents();

        // Replaces the title set from the bundle in initComponents with one that includes the
        // current case name.
        setTitle(iu.getFormattedString("AddEvidenceExecutionDialog.Title",
                operation.getExecutionContext().nuixCase.getName()));

        // Text listeners are attached after initComponents; their handlers do nothing while
        // suspended is true, which it still is here.
        JTextComponentChangeListener
                .addChangeListener(textFieldPath, e -> textFieldPathChanged());
        JTextComponentChangeListener
                .addChangeListener(textFieldName, e -> textFieldNameChanged());

        comboBoxSourceScope.setModel(new DefaultComboBoxModel<>(SourceScope.values()));

        // Commit cell edits when the table loses focus
        tableCustomMetadata.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // Keeps the Remove button's enabled state in step with the table selection.
        tableCustomMetadata.getSelectionModel()
                .addListSelectionListener(event -> customMetadataTableSelectionUpdated());

        // Widgets are filled while still suspended, and only then are updates resumed, so from
        // here on each user change is written into the operation.
        updateUi();
        resumeUpdate();
    }

    /**
     * While suspended, every change handler skips both the write into the operation and the
     * modified flag; the scope handler still refreshes its labels.
     */
    public void suspendUpdate()
    {
        suspended = true;
    }

    public void resumeUpdate()
    {
        suspended = false;
    }

    /**
     * Points operation.customMetadata at the given list and builds a new CustomTableModel from it
     * with the current column names and change callback, so updateUi must have set both fields
     * before this is called.
     */
    void setCustomMetadata(List<Object[]> placeholders)
    {
        operation.customMetadata = placeholders;
        customMetadataTableModel = new CustomTableModel(customMetadataColumnNames,
                placeholders, customMetadataTableChangedCallback);
        tableCustomMetadata.setModel(customMetadataTableModel);
    }

    /**
     * Pushes the operation's current state into every widget and rebuilds the metadata table
     * model; called from the constructor and again after a TSV file replaces the metadata.
     */
    public void updateUi()
    {
        // The stored string ID is turned into a Joda DateTimeZone for the combo;
        // DateTimeZone.forID throws IllegalArgumentException for an ID it does not recognise.
        comboBoxTimeZone.setSelectedTimeZone(DateTimeZone.forID(operation.timeZoneId));

        textFieldPath.setText(operation.source);
        // Shows effectiveEvidenceName, whereas textFieldNameChanged compares against evidenceName
        // and then writes both fields.
        textFieldName.setText(operation.effectiveEvidenceName);
        comboBoxSourceScope.setSelectedItem(operation.sourceScope);
        comboBoxSourceEncoding.setSelectedItem(operation.sourceEncoding);

        // Custom metadata
        tableCustomMetadata.setRowSelectionAllowed(true);
        customMetadataColumnNames = new ArrayList<>();
        customMetadataColumnNames.add(iu.getString("General.NameColumn"));
        customMetadataColumnNames.add(iu.getString("General.ValueColumn"));
        // Any edit reported by the table model marks the operation as changed since the workflow
        // was last saved.
        customMetadataTableChangedCallback = () -> operation.modifiedSinceWorkflowSaved = true;
        if (operation.customMetadata == null) {
            operation.customMetadata = new ArrayList<>();
        }

        setCustomMetadata(operation.customMetadata);

        // The table sits inside panelTable rather than directly in the scroll pane's viewport, so
        // JTable does not install its header in the scroll pane by itself; the header is placed
        // above the table here instead.
        panelTable.add(tableCustomMetadata.getTableHeader(), "North");
        panelTable.add(tableCustomMetadata, "Center");

        // Column 0 holds names and column 1 values; each gets a 100-pixel minimum and a 200-pixel
        // preferred width.
        tableCustomMetadata.getColumnModel().getColumn(0).setMinWidth(100);
        tableCustomMetadata.getColumnModel().getColumn(1).setMinWidth(100);
        tableCustomMetadata.getColumnModel().getColumn(0).setPreferredWidth(200);
        tableCustomMetadata.getColumnModel().getColumn(1).setPreferredWidth(200);
        // The model was just replaced, so the Remove button state is recomputed for it.
        customMetadataTableSelectionUpdated();

        // Update visibility
        comboBoxSourceScopeActionPerformed(null);
    }

    private void customMetadataTableSelectionUpdated()
    {
        // Remove is enabled only while the table reports a selected row.
        buttonRemove.setEnabled(tableCustomMetadata.getSelectedRow() >= 0);

        // Repaint and revalidate so the changed button state and any changed rows are laid out and
        // drawn.
        repaint();
        revalidate();
    }

    /**
     * The chooser accepts files and directories and starts at the parent of the current path, e.g.
     * "C:\data\image.E01" opens in "C:\data", or else at the remembered EvidenceFolder option; the
     * chosen path goes into the text field, whose listener then updates operation.source.
     */
    private void buttonBrowseActionPerformed(ActionEvent e)
    {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        jFileChooser.setDialogTitle(iu.getString("AddEvidenceEditorPanel.SelectIngestionFolder"));

        // Use default evidence folder from options (if any)
        try {
            if (textFieldPath.getText().length() > 0) {
                // A bare name with no parent yields null here, and
                // JFileChooser.setCurrentDirectory(null) falls back to the user's default
                // directory.
                jFileChooser.setCurrentDirectory(new File(textFieldPath.getText()).getParentFile());
            } else {
                String defaultEvidenceFolder =
                        Options.getInstance().getTextOption(null, "EvidenceFolder", null);
                if (defaultEvidenceFolder != null) {
                    jFileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));
                }
            }
        } catch (Exception ex) {
            LOGGER.warn("Cannot set default evidence folder", ex);
        }

        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldPath.setText(selectedPath.getAbsolutePath());
            // A root has no parent; remember the root itself
            File folderToRemember = selectedPath.getParentFile() != null
                    ? selectedPath.getParentFile() : selectedPath;
            // The remembered folder is the parent of the selection, so the next browse with an
            // empty path starts beside the last pick.
            Options.getInstance().setTextOption(null, "EvidenceFolder",
                    folderToRemember.getAbsolutePath());
        }

    }

    /**
     * Writes the text into operation.source only when not suspended and the value really differs;
     * operation.source must be non-null for the comparison.
     */
    private void textFieldPathChanged()
    {
        if (!suspended && !operation.source.equals(textFieldPath.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.source = textFieldPath.getText();
        }
    }

    /**
     * The comparison is against evidenceName, but both evidenceName and effectiveEvidenceName
     * receive the new text.
     */
    private void textFieldNameChanged()
    {
        if (!suspended && !operation.evidenceName.equals(textFieldName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.evidenceName = textFieldName.getText();
            operation.effectiveEvidenceName = textFieldName.getText();
        }
    }

    /**
     * The selected item is cast to DateTimeZone and only its ID is stored, so time zones are
     * compared and saved by ID string.
     */
    private void comboBoxTimeZoneActionPerformed(ActionEvent e)
    {
        if (!suspended) {
            DateTimeZone selectedTimeZone = (DateTimeZone) comboBoxTimeZone.getSelectedItem();
            if (!operation.timeZoneId.equals(selectedTimeZone.getID())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.timeZoneId = selectedTimeZone.getID();
            }
        }
    }

    /**
     * Stop is the first option, index 0, which equals JOptionPane.YES_OPTION; Return gives 1 and
     * closing the prompt gives CLOSED_OPTION (-1), and both of those keep the dialog open.
     */
    private void confirmCancel()
    {
        // Confirm cancellation
        LOGGER.info("User requested cancel of Add Evidence");
        String[] options = {
                iu.getString("Execution.StopWorkflow"),
                iu.getString("Execution.ReturnToWorkflow")
        };
        int userResponse = JOptionPane.showOptionDialog(this,
                iu.getString("AddEvidenceExecutionDialog.StopWorkflowConfirmation"),
                this.getTitle(), JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        LOGGER.info("User response (Stop/Return): " + userResponse);
        if (userResponse == JOptionPane.YES_OPTION) {
            canceled = true;
            this.dispose();
        } else {
            // This runs inside windowClosing, before JDialog applies its default close operation,
            // so switching to DO_NOTHING_ON_CLOSE here keeps the window from hiding when the user
            // picks Return.
            setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        }
    }

    /**
     * Validates the source path on disk; on failure an error pane is shown and the dialog stays
     * open, so an empty source ("" never exists) cannot be confirmed.
     */
    private void okButtonActionPerformed(ActionEvent e)
    {
        okButton.grabFocus(); // Take focus from text fields to accept their modifications
        File f = new File(operation.source);
        if (!f.exists()) {
            LOGGER.warn("Content path '" + operation.source + "' is invalid.");
            ErrorInfo info = new ErrorInfo(operation.getName(),
                    iu.getFormattedString("AddEvidenceExecutionDialog.InvalidContentPath",
                            operation.source), null, iu.getString("General.Error"), null,
                    Level.SEVERE, null);
            JXErrorPane.showDialog(this, info);
        } else {
            // The chosen time zone is also saved as the global option, not only on this operation.
            Options.getInstance().setTimeZoneId(operation.timeZoneId);

            canceled = false;

            this.dispose();
        }
    }

    /**
     * Closing the window and pressing Cancel share the same confirmation, so neither closes the
     * dialog without it.
     */
    private void thisWindowClosing(WindowEvent e)
    {
        confirmCancel();
    }

    private void cancelButtonActionPerformed(ActionEvent e)
    {
        confirmCancel();
    }

    private void buttonAddActionPerformed(ActionEvent e)
    {
        // Appends one blank name/value pair at the end of the table and refreshes the Remove
        // button state.
        customMetadataTableModel.appendRow(new String[]{"", ""});
        customMetadataTableSelectionUpdated();
    }

    private void buttonRemoveActionPerformed(ActionEvent e)
    {
        // Removes every selected row in one call; the Remove button is enabled only while at least
        // one row is selected.
        customMetadataTableModel.removeRows(tableCustomMetadata.getSelectedRows());
        customMetadataTableSelectionUpdated();
    }

    /**
     * Replaces the whole custom metadata list with the contents of a two-column tab-separated
     * file; on IOException the error is logged and the existing rows stay unchanged.
     */
    private void buttonLoadCsvActionPerformed(ActionEvent e)
    {
        // Open file chooser
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        FileNameExtensionFilter filter =
                new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv");
        jFileChooser.setFileFilter(filter);
        // setFileFilter also adds each filter to the choosable list, so the txt filter ends up
        // selected while the tsv filter remains available.
        jFileChooser.setFileFilter(
                new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File f = jFileChooser.getSelectedFile();
            LOGGER.info("Selected " + f.getAbsoluteFile());
            try {
                operation.customMetadata = FileUtils.loadTwoColumnTsv(f);
                // updateUi rebuilds the table model around the newly loaded list, and only then is
                // the operation marked modified.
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
     * Writes a changed scope back when not suspended, then relabels the name field: for
     * PATH_CONTENTS_AS_SEPARATE_EVIDENCE it is a prefix, otherwise a name, and for
     * EVIDENCE_LISTING it is hidden and the help button shown instead.
     */
    private void comboBoxSourceScopeActionPerformed(ActionEvent e)
    {
        if (!suspended && !operation.sourceScope
                .equals(comboBoxSourceScope.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sourceScope = (SourceScope) comboBoxSourceScope.getSelectedItem();
        }

        // Update labels
        if (operation.sourceScope == SourceScope.PATH_CONTENTS_AS_SEPARATE_EVIDENCE) {
            labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidencePrefix"));
        } else {
            labelName.setText(iu.getString("AddEvidenceEditorPanel.EvidenceName"));
        }

        // Update controls visibility
        labelName.setVisible(operation.sourceScope != SourceScope.EVIDENCE_LISTING);
        textFieldName.setVisible(operation.sourceScope != SourceScope.EVIDENCE_LISTING);
        buttonEvidenceListingHelp
                .setVisible(operation.sourceScope == SourceScope.EVIDENCE_LISTING);
    }

    /**
     * Compares and stores the charset returned by the combo, marking the operation modified only
     * on a real change while not suspended.
     */
    private void comboBoxSourceEncodingActionPerformed(ActionEvent e)
    {
        if (!suspended && !operation.sourceEncoding
                .equals(comboBoxSourceEncoding.getSelectedCharset())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sourceEncoding = comboBoxSourceEncoding.getSelectedCharset();
        }
    }

    private void buttonEvidenceListingHelpActionPerformed(ActionEvent e)
    {
        // Opens the help at the anchor for evidence listings; the button is visible only when that
        // scope is selected.
        FileUtils.showHelp(operation.getExecutionContext(),
                "#_add_evidence_from_evidence_listing");
    }

    /**
     * Creates the widget tree, wires each widget's event to its handler via lambdas and lays
     * everything out; texts set here for labelName and the title are later replaced at runtime.
     */
    private void initComponents()
    {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        labelPath = new JLabel();
        textFieldPath = new JTextFieldWithPopupMenu();
        buttonBrowse = new JButton();
        labelScope = new JLabel();
        comboBoxSourceScope = new JComboBox<>();
        panelHelp = new JPanel();
        buttonEvidenceListingHelp = new JButton();
        labelName = new JLabel();
        textFieldName = new JTextFieldWithPopupMenu();
        labelTimeZone = new JLabel();
        comboBoxTimeZone = new TimeZoneComboBox();
        labelSourceEncoding = new JLabel();
        comboBoxSourceEncoding = new CharsetComboBox();
        panelCustomPlaceholders = new JPanel();
        panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        buttonLoadTsv = new JButton();
        scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableCustomMetadata = new JTable();
        buttonBar = new JPanel();
        okButton = new JButton();
        cancelButton = new JButton();

        //======== this ========
        setTitle(bundle.getString("AddEvidenceExecutionDialog.this.title"));
        // Routes the window close button to confirmCancel instead of closing at once.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e)
            {
                thisWindowClosing(e);
            }
        });
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(Borders.createEmptyBorder("7dlu, 7dlu, 7dlu, 7dlu"));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                // Column 1 holds labels, 3 the main fields, 5 a growing filler and 7 the Browse
                // button; the row spec gives 13 rows, with components in the odd rows 1 to 11 and
                // gaps between them.
                contentPanel.setLayout(new FormLayout(
                        "default, $lcgap, left:default, $lcgap, default:grow, $lcgap, default",
                        "6*(default, $lgap), default"));

                //---- labelPath ----
                labelPath.setText(bundle.getString("AddEvidenceExecutionDialog.labelPath.text"));
                contentPanel.add(labelPath, CC.xy(1, 1));
                // The path field spans columns 3 to 5, leaving column 7 free for Browse.
                contentPanel.add(textFieldPath, CC.xywh(3, 1, 3, 1));

                //---- buttonBrowse ----
                buttonBrowse
                        .setText(bundle.getString("AddEvidenceExecutionDialog.buttonBrowse.text"));
                buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
                contentPanel.add(buttonBrowse, CC.xy(7, 1));

                //---- labelScope ----
                labelScope.setText(bundle.getString("AddEvidenceExecutionDialog.labelScope.text"));
                contentPanel.add(labelScope, CC.xy(1, 3));

                //---- comboBoxSourceScope ----
                comboBoxSourceScope.addActionListener(e -> comboBoxSourceScopeActionPerformed(e));
                contentPanel.add(comboBoxSourceScope, CC.xy(3, 3));

                //======== panelHelp ========
                {
                    panelHelp.setLayout(new FormLayout("20dlu", "default"));

                    //---- buttonEvidenceListingHelp ----
                    buttonEvidenceListingHelp
                            .setIcon(new ImageIcon(getClass().getResource("/icons/Help16.png")));
                    buttonEvidenceListingHelp
                            .addActionListener(e -> buttonEvidenceListingHelpActionPerformed(e));
                    panelHelp.add(buttonEvidenceListingHelp, CC.xy(1, 1));
                }
                // The help panel sits in column 5 next to the scope combo, in the slot that
                // growing column would otherwise leave empty.
                contentPanel.add(panelHelp, CC.xy(5, 3));

                //---- labelName ----
                labelName.setText(bundle.getString("AddEvidenceExecutionDialog.labelName.text"));
                contentPanel.add(labelName, CC.xy(1, 5));
                // The name field spans columns 3 to 7, the full width right of the labels.
                contentPanel.add(textFieldName, CC.xywh(3, 5, 5, 1));

                //---- labelTimeZone ----
                labelTimeZone
                        .setText(bundle.getString("AddEvidenceExecutionDialog.labelTimeZone.text"));
                contentPanel.add(labelTimeZone, CC.xy(1, 7));

                //---- comboBoxTimeZone ----
                comboBoxTimeZone.addActionListener(e -> comboBoxTimeZoneActionPerformed(e));
                contentPanel.add(comboBoxTimeZone, CC.xywh(3, 7, 5, 1));

                //---- labelSourceEncoding ----
                labelSourceEncoding.setText(
                        bundle.getString("AddEvidenceExecutionDialog.labelSourceEncoding.text"));
                contentPanel.add(labelSourceEncoding, CC.xy(1, 9));

                //---- comboBoxSourceEncoding ----
                comboBoxSourceEncoding
                        .addActionListener(e -> comboBoxSourceEncodingActionPerformed(e));
                contentPanel.add(comboBoxSourceEncoding, CC.xy(3, 9));

                //======== panelCustomPlaceholders ========
                {
                    panelCustomPlaceholders
                            .setBorder(new TitledBorder(bundle.getString(
                                    "AddEvidenceExecutionDialog.panelCustomPlaceholders.border")));
                    panelCustomPlaceholders
                            .setLayout(new FormLayout("${growing-button}", "default, $lgap, default"));

                    //======== panelButtons ========
                    {
                        panelButtons.setLayout(new FormLayout("2*(20dlu, $lcgap), default", "default"));

                        //---- buttonAdd ----
                        buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                        buttonAdd.addActionListener(e -> buttonAddActionPerformed(e));
                        panelButtons.add(buttonAdd, CC.xy(1, 1));

                        //---- buttonRemove ----
                        buttonRemove
                                .setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                        buttonRemove.addActionListener(e -> buttonRemoveActionPerformed(e));
                        panelButtons.add(buttonRemove, CC.xy(3, 1));

                        //---- buttonLoadTsv ----
                        buttonLoadTsv.setText(
                                bundle.getString("AddEvidenceExecutionDialog.buttonLoadTsv.text"));
                        buttonLoadTsv.addActionListener(e -> buttonLoadCsvActionPerformed(e));
                        panelButtons.add(buttonLoadTsv, CC.xy(5, 1));
                    }
                    panelCustomPlaceholders.add(panelButtons, CC.xy(1, 1));

                    //======== scrollPane ========
                    {

                        //======== panelTable ========
                        {
                            panelTable.setBorder(new TitledBorder(""));
                            panelTable.setForeground(new Color(240, 240, 240));
                            panelTable.setLayout(new BorderLayout());

                            //---- tableCustomMetadata ----
                            tableCustomMetadata.setModel(new DefaultTableModel(
                                    new Object[][]{
                                            {null, null},
                                            {null, null},
                                    },
                                    new String[]{
                                            "Test1", null
                                    }
                            ));
                            panelTable.add(tableCustomMetadata, BorderLayout.CENTER);
                        }
                        // panelTable, not the table, is the viewport view, which is why updateUi
                        // adds the table header to panelTable by hand.
                        scrollPane.setViewportView(panelTable);
                    }
                    panelCustomPlaceholders.add(scrollPane, CC.xy(1, 3));
                }
                // The custom metadata panel spans all seven columns in row 11.
                contentPanel.add(panelCustomPlaceholders, CC.xywh(1, 11, 7, 1));
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);

            //======== buttonBar ========
            {
                buttonBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
                // The leading glue column pushes OK and Cancel to the right edge.
                buttonBar.setLayout(new FormLayout("$glue, $button, $rgap, $button", "pref"));

                //---- okButton ----
                okButton.setText(
                        bundle.getString("AddEvidenceExecutionDialog.okButton.text"));
                okButton.addActionListener(e -> okButtonActionPerformed(e));
                buttonBar.add(okButton, CC.xy(2, 1));

                //---- cancelButton ----
                cancelButton.setText(
                        bundle.getString("AddEvidenceExecutionDialog.cancelButton.text"));
                cancelButton.addActionListener(e -> cancelButtonActionPerformed(e));
                buttonBar.add(cancelButton, CC.xy(4, 1));
            }
            dialogPane.add(buttonBar, BorderLayout.SOUTH);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        // Fixed starting size of 640 by 325 pixels, centred over the owner frame.
        setSize(640, 325);
        setLocationRelativeTo(getOwner());
    }

    /**
     * Widget fields are assigned only in initComponents and used by the handlers above.
     */
    private JPanel dialogPane;
    private JPanel contentPanel;
    private JLabel labelPath;
    private JTextFieldWithPopupMenu textFieldPath;
    private JButton buttonBrowse;
    private JLabel labelScope;
    /**
     * Raw JComboBox whose model holds the SourceScope values; its selection is cast back to
     * SourceScope in the scope handler.
     */
    private JComboBox comboBoxSourceScope;
    private JPanel panelHelp;
    private JButton buttonEvidenceListingHelp;
    private JLabel labelName;
    private JTextFieldWithPopupMenu textFieldName;
    private JLabel labelTimeZone;
    private TimeZoneComboBox comboBoxTimeZone;
    private JLabel labelSourceEncoding;
    private CharsetComboBox comboBoxSourceEncoding;
    private JPanel panelCustomPlaceholders;
    private JPanel panelButtons;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JButton buttonLoadTsv;
    private JScrollPane scrollPane;
    private JPanel panelTable;
    private JTable tableCustomMetadata;
    private JPanel buttonBar;
    private JButton okButton;
    private JButton cancelButton;
}
