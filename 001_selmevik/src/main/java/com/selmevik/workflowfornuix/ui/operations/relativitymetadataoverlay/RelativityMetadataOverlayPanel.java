/*
 * A Swing form for editing the settings of a RelativityMetadataOverlayOperation: a scope query, a
 * metadata profile, a mapping file, an export location, the split size, and tagging of failed
 * items. The constructor builds the widgets, attaches change listeners to the text panes, and then
 * calls updateUi to copy the operation's fields into the widgets. Each edit handler writes the
 * widget value back into the operation's public fields only when the inherited suspended flag is
 * clear, a workflowDesignerForm is attached, and the value actually differs. It then sets
 * modifiedSinceWorkflowSaved and asks the designer form to refresh its list entry. The check box
 * handlers also enable or disable the widgets that depend on them.
 */
package com.selmevik.workflowfornuix.ui.operations.relativitymetadataoverlay;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.CaseInsensitiveComparator;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.RelativityMetadataOverlayOperation;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.DefaultFormatter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RelativityMetadataOverlayPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(RelativityMetadataOverlayPanel.class);
    /**
     * Used for dialog titles and file filter descriptions at run time; the widget labels in
     * initComponents are read straight from the same bundle through ResourceBundle instead.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The edited operation itself, not a copy: the handlers assign its public fields directly, so
     * every accepted edit is visible at once to anything else holding the operation.
     */
    private RelativityMetadataOverlayOperation operation;

    public RelativityMetadataOverlayPanel(RelativityMetadataOverlayOperation operation) {
        this.operation = operation;
        initComponents();
        // Listeners are attached only after initComponents, because the fields are null before it
        // runs; as a result the default texts set there never reach the handlers.
        JTextComponentChangeListener.addChangeListener(textFieldTagFailedItemsName, e -> textFieldTagFailedItemsNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldExportFolder, e -> textFieldExportFolderChanged());
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldRelativityMappingFile, e -> textFieldRelativityMappingFileChanged());
        // Reaches into the spinner's default editor: its first child is the formatted text field
        // that the number model's editor creates.
        JComponent comp = spinnerSplit.getEditor();
        JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
        DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
        // Commit the spinner value on every valid edit
        formatter.setCommitsOnValidEdit(true);
        // Replaces the placeholder defaults from initComponents with the operation's stored
        // values. The equality checks in the handlers keep this reload from flagging the operation
        // as modified when the stored value comes back unchanged.
        updateUi();
    }

    /**
     * The text pane content is stored unparsed, including any {placeholder} tokens, since
     * JTextPaneWithParameterHighlight only highlights them.
     */
    private void textFieldScopeChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Rebuilds the profile list from the case and utilities held by the operation's execution
     * context. It sorts the names ignoring case, so for example "beta" and "Alpha" become "Alpha",
     * "beta". If anything throws, such as a missing context, it logs a warning and keeps the
     * previous model. A new DefaultComboBoxModel selects its first added element, which is why
     * updateUi sets the real selection afterwards.
     */
    public void updateMetadataProfiles() {
        try {
            DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
            List<String> metadataProfilesNames = new ArrayList<>();
            ExecutionContext executionContext = operation.getExecutionContext();
            LOGGER.info("Execution context: " + executionContext);
            // The names are copied into an ArrayList so the list can be sorted in place before it
            // fills the model.
            for (String metadataProfilesName : NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities)) {
                metadataProfilesNames.add(metadataProfilesName);
            }
            Collections.sort(metadataProfilesNames, new CaseInsensitiveComparator());

            for (String metadataProfilesName : metadataProfilesNames) {
                comboBoxModel.addElement(metadataProfilesName);
            }
            comboBoxMetadataProfile.setModel(comboBoxModel);
        } catch (Exception e) {
            LOGGER.warn("Cannot update metadata profiles", e);
        }
    }

    /**
     * Keeps the tag name used for failed items in sync; this field is only enabled while
     * checkBoxTagFailedItems is selected.
     */
    void textFieldTagFailedItemsNameChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.failedItemTagName.equals(textFieldTagFailedItemsName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.failedItemTagName = textFieldTagFailedItemsName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Fires both on typing and when buttonBrowseActionPerformed writes a chosen path into the
     * pane, so a browse result reaches the operation by this route.
     */
    void textFieldExportFolderChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.exportLocation.equals(textFieldExportFolder.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportLocation = textFieldExportFolder.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * relativityMappingLocation must be non-null here; updateUi turns a null into "" before the
     * first comparison can happen.
     */
    void textFieldRelativityMappingFileChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.relativityMappingLocation.equals(textFieldRelativityMappingFile.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.relativityMappingLocation = textFieldRelativityMappingFile.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Pushes every operation field into its widget. It refreshes the profile list first so that
     * the selection step below searches the current list rather than a stale one.
     */
    @Override
    public void updateUi() {
        updateMetadataProfiles();
        textFieldScope.setText(operation.scope);
        textFieldExportFolder.setText(operation.exportLocation);
        textFieldTagFailedItemsName.setText(operation.failedItemTagName);
        // A null mapping location is normalised to "" on the operation itself, so the equals call
        // in textFieldRelativityMappingFileChanged cannot fail on null.
        if (operation.relativityMappingLocation == null) {
            operation.relativityMappingLocation = "";
        }
        textFieldRelativityMappingFile.setText(operation.relativityMappingLocation);
        try {
            // Linear search for the stored profile name among the loaded profiles. For example, if
            // a workflow saved with profile "Custom" is opened where no such profile exists, a
            // warning is logged and "Custom" is appended so the saved choice stays selected and is
            // not silently replaced. A null metadataProfile throws here and ends up in the warning
            // below.
            Boolean currentItemInList = false;
            for (int i=0; i<comboBoxMetadataProfile.getModel().getSize(); i++) {
                if (operation.metadataProfile.equals(comboBoxMetadataProfile.getModel().getElementAt(i).toString())) {
                    currentItemInList = true;
                    break;
                }
            }
            if (!currentItemInList) {
                LOGGER.warn("Profile " + operation.metadataProfile + " does not exist on current system");
                comboBoxMetadataProfile.addItem(operation.metadataProfile);
            }
            // The addItem and setSelectedItem calls fire comboBoxMetadataProfileActionPerformed,
            // but the name matches the operation, so nothing is marked modified.
            comboBoxMetadataProfile.setSelectedItem(operation.metadataProfile);
        } catch (Exception e) {
            LOGGER.warn("Cannot set profile selection", e);
        }
        // The enabled states below mirror the two check boxes: the split spinner and its label
        // follow exportSplit, and the tag name, the failed-items query line and the untag option
        // follow tagFailedItems.
        checkBoxSplit.setSelected(operation.exportSplit);
        spinnerSplit.setValue(operation.exportSplitAt);
        spinnerSplit.setEnabled(operation.exportSplit);
        labelSplitItems.setEnabled(operation.exportSplit);
        textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
        checkBoxTagFailedItems.setSelected(operation.tagFailedItems);
        checkBoxUntagItemsExportedSuccessfully.setSelected(operation.untagSuccessfulItems);
        labelQueryFailedItems.setEnabled(operation.tagFailedItems);
        textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
        checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);
    }

    /**
     * Opens a save dialog filtered to .dat files and preselected with the current pane text, which
     * may still hold placeholders. On approval it writes the absolute path into the pane, and the
     * change listener then stores it in the operation.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Dat"), "dat");
        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(textFieldExportFolder.getText()));
        if (jFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldExportFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * The combo box is raw, so the selected item is compared and stored through toString.
     */
    private void comboBoxMetadataProfileActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && !operation.metadataProfile.equals(comboBoxMetadataProfile.getSelectedItem().toString())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.metadataProfile = comboBoxMetadataProfile.getSelectedItem().toString();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Stores the check box state, then sets the enabled state from the operation's value. So if
     * the write was skipped, the spinner follows the stored setting rather than the box.
     */
    private void checkBoxSplitActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.exportSplit != checkBoxSplit.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportSplit = checkBoxSplit.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        spinnerSplit.setEnabled(operation.exportSplit);
        labelSplitItems.setEnabled(operation.exportSplit);
    }

    /**
     * The model is a SpinnerNumberModel created with int values, so getValue yields an Integer
     * that unboxes here. Because the formatter commits on every valid edit, each keystroke that
     * forms a valid number arrives here.
     */
    private void spinnerSplitStateChanged(ChangeEvent e) {
        try {
            int spinnerValue = (int) spinnerSplit.getValue();
            if (!suspended && workflowDesignerForm != null && operation.exportSplitAt != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.exportSplitAt = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        } catch (NumberFormatException ex) {
            LOGGER.warn("Cannot convert user input " + spinnerSplit.getValue() + " to int", ex);
        }
    }

    /**
     * Besides storing the flag, it enables or disables the four widgets that only matter when
     * failed items are tagged.
     */
    private void checkBoxTagFailedItemsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.tagFailedItems != checkBoxTagFailedItems.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.tagFailedItems = checkBoxTagFailedItems.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
        labelQueryFailedItems.setEnabled(operation.tagFailedItems);
        textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
        checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);
    }

    /**
     * Only reachable while tagging failed items is on, because updateUi and the tag handler
     * disable this box otherwise.
     */
    private void checkBoxUntagItemsExportedSuccessfullyActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.untagSuccessfulItems != checkBoxUntagItemsExportedSuccessfully.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.untagSuccessfulItems = checkBoxUntagItemsExportedSuccessfully.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Chooses the JSON mapping file, with files only and a .json filter. Both the starting
     * directory and the preselected file come from the current pane text. The approve button gets
     * its own label through showDialog, and on approval the path flows into the operation through
     * the pane's change listener.
     */
    private void buttonRelativityMappingFileBrowseActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();

        jFileChooser.setCurrentDirectory(new File(textFieldRelativityMappingFile.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Json"), "json"));
        jFileChooser.setDialogTitle(iu.getString("RelativityMetadataOverlayPanel.SelectRelativityMappingFile"));
        jFileChooser.setSelectedFile(new File(textFieldRelativityMappingFile.getText()));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldRelativityMappingFile.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Opens the help at this operation's anchor, using the designer form's execution context,
     * which must be attached by then.
     */
    private void buttonConfigurationHelpActionPerformed(ActionEvent e) {
        FileUtils.showHelp(workflowDesignerForm.getExecutionContext(), "#_relativity_metadata_overlay");
    }

    /**
     * Creates every widget, sets its label from the internationalization.WorkflowText bundle, and
     * places it on a seven-column FormLayout: label, growing field, a right-aligned column of at
     * least 80dlu, and a button column.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelMetadataProfile = new JLabel();
        comboBoxMetadataProfile = new JComboBox<>();
        labelMappingFile = new JLabel();
        textFieldRelativityMappingFile = new JTextPaneWithParameterHighlight();
        buttonRelativityMappingFileBrowse = new JButton();
        labelExportFolder = new JLabel();
        textFieldExportFolder = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        checkBoxSplit = new JCheckBox();
        panelQuery2 = new JPanel();
        spinnerSplit = new JSpinner();
        labelSplitItems = new JLabel();
        checkBoxTagFailedItems = new JCheckBox();
        textFieldTagFailedItemsName = new JTextPaneWithParameterHighlight();
        checkBoxUntagItemsExportedSuccessfully = new JCheckBox();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();
        panelQuery3 = new JPanel();
        labelQueryFailedItems = new JLabel();
        textFieldQueryFailedItems = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, default:grow, $lcgap, right:[80dlu,default], $lcgap, right:default",
            "6*(default, $lgap), 18dlu, 3*($lgap, default)"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("RelativityMetadataOverlayPanel.labelScope.text"));
        // The row spec gives content rows 1, 3, 5, 7, 9 and 11 with gaps between them, a fixed
        // 18dlu spacer at row 13, and further content rows 15, 17 and 19.
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        textFieldScope.setText("flag:audited has-production-set:0");
        // A default query that updateUi overwrites with the operation's scope.
        add(textFieldScope, CC.xywh(3, 1, 5, 1));

        //---- labelMetadataProfile ----
        labelMetadataProfile.setText(bundle.getString("RelativityMetadataOverlayPanel.labelMetadataProfile.text"));
        add(labelMetadataProfile, CC.xy(1, 3));

        //---- comboBoxMetadataProfile ----
        comboBoxMetadataProfile.addActionListener(e -> comboBoxMetadataProfileActionPerformed(e));
        add(comboBoxMetadataProfile, CC.xywh(3, 3, 5, 1));

        //---- labelMappingFile ----
        labelMappingFile.setText(bundle.getString("RelativityMetadataOverlayPanel.labelMappingFile.text"));
        add(labelMappingFile, CC.xy(1, 5));
        // The mapping pane spans columns 3 to 5 so that column 7 stays free for its browse button;
        // the export pane below uses the same layout.
        add(textFieldRelativityMappingFile, CC.xywh(3, 5, 3, 1));

        //---- buttonRelativityMappingFileBrowse ----
        buttonRelativityMappingFileBrowse.setText(bundle.getString("RelativityMetadataOverlayPanel.buttonRelativityMappingFileBrowse.text"));
        buttonRelativityMappingFileBrowse.addActionListener(e -> buttonRelativityMappingFileBrowseActionPerformed(e));
        add(buttonRelativityMappingFileBrowse, CC.xy(7, 5));

        //---- labelExportFolder ----
        labelExportFolder.setText(bundle.getString("RelativityMetadataOverlayPanel.labelExportFolder.text"));
        add(labelExportFolder, CC.xy(1, 7));

        //---- textFieldExportFolder ----
        textFieldExportFolder.setText("{case_folder}\\Export\\{last_production_set_name}");
        // The doubled backslash is the Java escape for a single Windows path separator between the
        // placeholder tokens.
        add(textFieldExportFolder, CC.xywh(3, 7, 3, 1));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("RelativityMetadataOverlayPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(7, 7));

        //---- checkBoxSplit ----
        checkBoxSplit.setText(bundle.getString("RelativityMetadataOverlayPanel.checkBoxSplit.text"));
        checkBoxSplit.addActionListener(e -> checkBoxSplitActionPerformed(e));
        add(checkBoxSplit, CC.xy(1, 9));

        //======== panelQuery2 ========
        {
            panelQuery2.setLayout(new FormLayout(
                "50dlu, $lcgap, default:grow, $lcgap, default",
                "default"));

            //---- spinnerSplit ----
            spinnerSplit.setModel(new SpinnerNumberModel(100000, 1, null, 1));
            spinnerSplit.addChangeListener(e -> spinnerSplitStateChanged(e));
            panelQuery2.add(spinnerSplit, CC.xy(1, 1));

            //---- labelSplitItems ----
            labelSplitItems.setText(bundle.getString("RelativityMetadataOverlayPanel.labelSplitItems.text"));
            panelQuery2.add(labelSplitItems, CC.xy(3, 1));
        }
        // The nested panel puts the spinner (50dlu wide) and its label into column 3 of the split
        // row.
        add(panelQuery2, CC.xy(3, 9));

        //---- checkBoxTagFailedItems ----
        checkBoxTagFailedItems.setText(bundle.getString("RelativityMetadataOverlayPanel.checkBoxTagFailedItems.text"));
        checkBoxTagFailedItems.addActionListener(e -> checkBoxTagFailedItemsActionPerformed(e));
        add(checkBoxTagFailedItems, CC.xy(1, 11));
        // The tag name occupies only column 3, leaving columns 5 to 7 for the untag check box on
        // the same row.
        add(textFieldTagFailedItemsName, CC.xy(3, 11));

        //---- checkBoxUntagItemsExportedSuccessfully ----
        checkBoxUntagItemsExportedSuccessfully.setText(bundle.getString("RelativityMetadataOverlayPanel.checkBoxUntagItemsExportedSuccessfully.text"));
        checkBoxUntagItemsExportedSuccessfully.addActionListener(e -> checkBoxUntagItemsExportedSuccessfullyActionPerformed(e));
        add(checkBoxUntagItemsExportedSuccessfully, CC.xywh(5, 11, 3, 1));

        //======== panelQuery ========
        {
            panelQuery.setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "default"));

            //---- labelQuery ----
            labelQuery.setText(bundle.getString("RelativityMetadataOverlayPanel.labelQuery.text"));
            panelQuery.add(labelQuery, CC.xy(1, 1));

            //---- textFieldQuery ----
            textFieldQuery.setText("{last_export_folder}");
            // A read-only, borderless, bold field that shows a placeholder token which can be
            // selected and copied. The OR with Font.BOLD keeps any existing style bits and adds
            // bold.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        // Spans all seven columns in row 15, below the 18dlu spacer row that separates these hints
        // from the inputs.
        add(panelQuery, CC.xywh(1, 15, 7, 1));

        //======== panelQuery3 ========
        {
            panelQuery3.setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "default"));

            //---- labelQueryFailedItems ----
            labelQueryFailedItems.setText(bundle.getString("RelativityMetadataOverlayPanel.labelQueryFailedItems.text"));
            panelQuery3.add(labelQueryFailedItems, CC.xy(1, 1));

            //---- textFieldQueryFailedItems ----
            textFieldQueryFailedItems.setText("tag:\"{last_failed_items_tag_name}\"");
            textFieldQueryFailedItems.setEditable(false);
            textFieldQueryFailedItems.setBorder(null);
            textFieldQueryFailedItems.setFont(textFieldQueryFailedItems.getFont().deriveFont(textFieldQueryFailedItems.getFont().getStyle() | Font.BOLD));
            panelQuery3.add(textFieldQueryFailedItems, CC.xy(3, 1));
        }
        // Occupies row 17; row 19 of the layout is left empty.
        add(panelQuery3, CC.xywh(1, 17, 7, 1));
    }

    /**
     * Widget fields are assigned only in initComponents, so every other method relies on the
     * constructor having called it first.
     */
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelMetadataProfile;
    private JComboBox comboBoxMetadataProfile;
    private JLabel labelMappingFile;
    private JTextPaneWithParameterHighlight textFieldRelativityMappingFile;
    private JButton buttonRelativityMappingFileBrowse;
    private JLabel labelExportFolder;
    private JTextPaneWithParameterHighlight textFieldExportFolder;
    private JButton buttonBrowse;
    private JCheckBox checkBoxSplit;
    private JPanel panelQuery2;
    private JSpinner spinnerSplit;
    private JLabel labelSplitItems;
    private JCheckBox checkBoxTagFailedItems;
    private JTextPaneWithParameterHighlight textFieldTagFailedItemsName;
    private JCheckBox checkBoxUntagItemsExportedSuccessfully;
    private JPanel panelQuery;
    private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    private JPanel panelQuery3;
    private JLabel labelQueryFailedItems;
    private JTextFieldAutoSelectAndCopy textFieldQueryFailedItems;
}
