/*
 * Binds a Swing form to one PromoteToDiscoverOperation so its settings can be edited: production
 * set name, metadata profile, mail conversion, export scheme, Discover indexing and deduplication,
 * document ID layout, exported file types, export folder and split size, and tagging of failed
 * items. The constructor builds the controls, fills the enum combo boxes, attaches listeners and
 * then calls updateUi, which copies the operation's fields into the controls. Each listener goes
 * the other way. When the inherited suspended flag is false, workflowDesignerForm is set and the
 * control's value differs from the stored one, it writes the value into the operation, flags it as
 * modified since the last save and asks the designer form to refresh that operation's list entry.
 */
package com.selmevik.workflowfornuix.ui.operations.promotetodiscover;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.CaseInsensitiveComparator;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.utils.ui.CustomJPanel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.PromoteToDiscoverOperation;
import com.selmevik.workflowfornuix.execution.options.legalexport.ExportScheme;
import com.selmevik.workflowfornuix.execution.options.legalexport.MailType;
import com.selmevik.workflowfornuix.execution.options.promotetodiscover.DocumentIdType;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PromoteToDiscoverPanel extends OperationEditorPanel {

    /**
     * Used for warnings when the profile list or selection cannot be set, when a spinner value
     * cannot be converted, and for an info line that prints the execution context on every profile
     * refresh.
     */
    private static final Logger LOGGER = LogManager.getLogger(PromoteToDiscoverPanel.class);
    /**
     * Resolves localized strings from the "WorkflowText" bundle. In this class it is used only for
     * the folder chooser's title and button text; every other label is set in English in
     * initComponents.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The operation being edited. Listeners write into its public fields directly, and updateUi
     * reads them back, so the panel and the operation share this one object for its whole
     * lifetime.
     */
    private PromoteToDiscoverOperation operation;
    /**
     * The order of steps matters. The controls must exist before their models and listeners are
     * set. The text listeners are attached only after initComponents, so the template defaults it
     * writes into the text fields do not reach the operation. updateUi runs last and replaces
     * those defaults with the operation's own values.
     */
    public PromoteToDiscoverPanel(PromoteToDiscoverOperation operation) {
        this.operation = operation;
        initComponents();
        // Each enum combo box gets a fresh model holding every constant of its enum, in
        // declaration order. The selected constant is stored in the operation as the enum value
        // itself, not as its text.
        comboBoxDocIdType.setModel(new DefaultComboBoxModel<>(DocumentIdType.values()));
        comboBoxMailType.setModel(new DefaultComboBoxModel<>(MailType.values()));
        comboBoxExportScheme.setModel(new DefaultComboBoxModel<>(ExportScheme.values()));

        // A single change listener on each text field forwards every document edit, whether typed
        // or set by code, to the matching handler. The handler decides whether the operation
        // actually changes.
        JTextComponentChangeListener.addChangeListener(textFieldProductionSetName, e -> {textFieldProductionSetNameChanged();});
        JTextComponentChangeListener.addChangeListener(textFieldLevel, e -> {textFieldLevelChanged();});
        JTextComponentChangeListener.addChangeListener(textFieldTagFailedItemsName, e -> {textFieldTagFailedItemsNameChanged();});
        JTextComponentChangeListener.addChangeListener(textFieldExportFolder, e -> {textFieldExportFolderChanged();});

        //Make sure user input of the integer spinners is committed on every valid edit
        JComponent comp = spinnerSplit.getEditor();
        // The default spinner editor holds a JFormattedTextField as its first child. Its formatter
        // normally commits a value only on Enter or focus loss.
        JFormattedTextField field = (JFormattedTextField) comp.getComponent(0);
        DefaultFormatter formatter = (DefaultFormatter) field.getFormatter();
        // With commit-on-valid-edit, each keystroke that forms a valid number updates the spinner
        // value at once and fires its change listener. Without it, a typed value not yet committed
        // would be missing from the operation if the workflow were saved straight away.
        formatter.setCommitsOnValidEdit(true);

        // The documents-per-level spinner gets the same commit-on-valid-edit treatment as the
        // split spinner above.
        comp = spinnerDocsPerLevel.getEditor();
        field = (JFormattedTextField) comp.getComponent(0);
        formatter = (DefaultFormatter) field.getFormatter();
        formatter.setCommitsOnValidEdit(true);

        // Pushes the operation's stored values into the controls so the panel opens showing the
        // current settings instead of the template defaults.
        updateUi();
    }

    /**
     * Rebuilds the metadata profile combo box from the profiles the open case reports. Names are
     * sorted case-insensitively, so "alpha", "Beta" and "gamma" keep that order instead of having
     * "Beta" first. A new model replaces the old one, which drops any placeholder entry that
     * updateUi added earlier. If anything throws, for example while reading the execution context,
     * the warning is logged and the previous model stays in place.
     */
    public void updateMetadataProfiles() {
        try {
            //Create an updated, sorted list of the metadata profiles
            DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
            List<String> metadataProfilesNames = new ArrayList<>();
            ExecutionContext executionContext = operation.getExecutionContext();
            LOGGER.info("Execution context: " + executionContext);
            // The profile names come through the operation's execution context, using its case and
            // utilities objects. The names are copied into a list because they must be sorted
            // before they go into the model.
            for(String metadataProfilesName : NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities)) {
                metadataProfilesNames.add(metadataProfilesName);
            }
            Collections.sort(metadataProfilesNames, new CaseInsensitiveComparator());
            for(String metadataProfilesName : metadataProfilesNames) {
                comboBoxModel.addElement(metadataProfilesName);
            }
            // Swapping in the whole model at once replaces the entries in one step rather than
            // clearing and re-adding them item by item on the live combo box.
            this.comboBoxMetadataProfile.setModel(comboBoxModel);
        } catch (Exception e) {
            LOGGER.warn("Cannot update metadata profiles", e);
        }
    }

    /**
     * The string handlers keep the same rule. They call equals on the operation's current value,
     * so that field must be non-null. Writing only when the text differs means updateUi setting a
     * field to its stored value does not mark the workflow as modified.
     */
    void textFieldProductionSetNameChanged() {
        if(!suspended && workflowDesignerForm != null && !operation.productionSetName.equals(textFieldProductionSetName.getText())) {
            // The modified flag is set before the new value is stored, and the designer's list
            // view is refreshed only after both are in place, so the list reflects the new value.
            operation.modifiedSinceWorkflowSaved = true;
            operation.productionSetName = textFieldProductionSetName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Stores the level path text. Its default template in initComponents is
     * "Imports/{export_production_set_name}", but updateUi overwrites it with the operation's
     * value.
     */
    void textFieldLevelChanged() {
        if(!suspended && workflowDesignerForm != null && !operation.level.equals(textFieldLevel.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.level = textFieldLevel.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Stores the name of the tag for failed items. The field can be edited only while the
     * tag-failed-items box is ticked, because its enabled state follows operation.tagFailedItems.
     */
    void textFieldTagFailedItemsNameChanged() {
        if(!suspended && workflowDesignerForm != null && !operation.failedItemTagName.equals(textFieldTagFailedItemsName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.failedItemTagName = textFieldTagFailedItemsName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Fires both for typed edits and when the Browse dialog writes a chosen path into the field.
     * Either way the folder reaches the operation through this single path.
     */
    void textFieldExportFolderChanged() {
        if(!suspended && workflowDesignerForm != null && !operation.exportFolder.equals(textFieldExportFolder.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportFolder = textFieldExportFolder.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Copies every operation field into its control and sets which controls are enabled. The
     * profile list is refreshed first, so the check for a missing profile below runs against what
     * the case currently offers. Setting values here fires the control listeners, but their value
     * comparisons stop them from changing the operation when a value is the same.
     */
    @Override
    public void updateUi() {
        updateMetadataProfiles();
        checkBoxOverwriteMetadataProfile.setSelected(operation.metadataProfileEnabled);
        textFieldProductionSetName.setText(operation.productionSetName);
        comboBoxMetadataProfile.setEnabled(operation.metadataProfileEnabled);

        // Each optional combo box is enabled only when its checkbox flag is set. The selection is
        // still written while it is disabled, so the stored value shows when the box is ticked
        // again.
        checkBoxConvertMail.setSelected(operation.mailTypeEnabled);
        comboBoxMailType.setSelectedItem(operation.mailType);
        comboBoxMailType.setEnabled(operation.mailTypeEnabled);

        checkBoxExportScheme.setSelected(operation.exportSchemeEnabled);
        comboBoxExportScheme.setSelectedItem(operation.exportScheme);
        comboBoxExportScheme.setEnabled(operation.exportSchemeEnabled);

        checkBoxRunIndexing.setSelected(operation.runIndexingInDiscover);
        checkBoxRunDeduplication.setSelected(operation.runDeduplicationInDiscover);
        comboBoxDocIdType.setSelectedItem(operation.documentIdType);
        textFieldLevel.setText(operation.level);
        spinnerDocsPerLevel.setValue(operation.documentsPerLevel);
        checkBoxFileTypeNative.setSelected(operation.exportFileTypeNative);
        checkBoxFileTypeText.setSelected(operation.exportFileTypeText);
        textFieldExportFolder.setText(operation.exportFolder);
        spinnerSplit.setValue(operation.exportSplitAt);
        checkBoxWaitForDiscover.setSelected(operation.waitForDiscoverJobToFinish);
        checkBoxTagFailedItems.setSelected(operation.tagFailedItems);
        textFieldTagFailedItemsName.setText(operation.failedItemTagName);
        checkBoxUntagItemsExportedSuccessfully.setSelected(operation.untagSuccessfulItems);
        // The query label and field, the tag name field and the untag checkbox all follow
        // operation.tagFailedItems. This matches the enabling done in
        // checkBoxTagFailedItemsActionPerformed.
        labelQueryFailedItems.setEnabled(operation.tagFailedItems);
        textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
        textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
        checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);

        //In case the profile selected does no longer exist
        try {
            // A non-editable JComboBox ignores setSelectedItem for an item not found in its model.
            // The stored profile name is therefore searched for by its string form first.
            Boolean currentItemInList = false;
            for(int i = 0; i < comboBoxMetadataProfile.getModel().getSize(); i++) {
                if(operation.metadataProfile.equals(comboBoxMetadataProfile.getModel().getElementAt(i).toString())) {
                    currentItemInList = true;
                    break;
                }
            }
            // When the saved profile is not offered by this case, say "Legal" on a system that
            // lacks it, the name is appended to the end of the list so it can still be shown and
            // kept. It is not dropped or replaced by the first entry.
            if(!currentItemInList) {
                LOGGER.warn("Profile " + operation.metadataProfile + " does not exist on current system");
                comboBoxMetadataProfile.addItem(operation.metadataProfile);
            }
            // Because of the append above, this selection always finds its item. Any exception
            // thrown in this block, for example by calling equals on a null profile name, is
            // logged, and the selection is left as it was.
            comboBoxMetadataProfile.setSelectedItem(operation.metadataProfile);
        } catch (Exception e) {
            LOGGER.warn("Cannot set profile selection", e);
        }
    }

    /**
     * Opens a folder-only chooser that starts from the text currently in the export folder field.
     * That text may be a template such as "{case_folder}\Export\..." and not a real path, in which
     * case the chooser picks its own starting location.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldExportFolder.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("PromoteToDiscoverPanel.SelectExportFolder"));
        jFileChooser.setSelectedFile(new File(textFieldExportFolder.getText()));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            // The chosen absolute path is written into the text field, not into the operation. The
            // field's change listener then stores it through textFieldExportFolderChanged, under
            // the same guard as typing.
            textFieldExportFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * The toString comparison lets either a sorted name or an appended placeholder match
     * operation.metadataProfile. Re-selecting the stored name does not mark the workflow as
     * modified.
     */
    private void comboBoxMetadataProfileActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && !operation.metadataProfile.equals(comboBoxMetadataProfile.getSelectedItem().toString())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.metadataProfile = comboBoxMetadataProfile.getSelectedItem().toString();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The checkbox handlers share one pattern. They compare the operation's boolean with the box's
     * state and write only on a mismatch. Native and text are independent flags, so both, either
     * or neither may be set here.
     */
    private void checkBoxFileTypeNativeActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && !(operation.exportFileTypeNative == checkBoxFileTypeNative.isSelected())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportFileTypeNative = checkBoxFileTypeNative.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxFileTypeTextActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && !(operation.exportFileTypeText == checkBoxFileTypeText.isSelected())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportFileTypeText = checkBoxFileTypeText.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The spinner's model holds Integer values, so the cast unboxes one. The catch only logs when
     * the conversion throws NumberFormatException, and the operation is left unchanged.
     */
    private void spinnerSplitStateChanged(ChangeEvent e) {
        try {
            int spinnerValue = (int)spinnerSplit.getValue();
            // Because commits happen on every valid edit, typing 2500 can fire here for 2, 25, 250
            // and 2500 in turn. Each step replaces exportSplitAt and refreshes the list entry.
            if(!suspended && workflowDesignerForm != null && operation.exportSplitAt != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.exportSplitAt = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }catch(NumberFormatException ex) {
            LOGGER.warn("Cannot convert user input " + spinnerSplit.getValue() + " to int", ex);
        }
    }

    /**
     * Enabling of the dependent controls is driven by operation.tagFailedItems, not by the box
     * itself. So when the guard blocks the write, because the panel is suspended or has no
     * designer form, they keep the state of the stored flag.
     */
    private void checkBoxTagFailedItemsActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.tagFailedItems != checkBoxTagFailedItems.isSelected()) {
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
     * Stores whether successfully exported items have the failed-item tag removed. This box is
     * enabled only while tagging of failed items is on.
     */
    private void checkBoxUntagItemsExportedSuccessfullyActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.untagSuccessfulItems != checkBoxUntagItemsExportedSuccessfully.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.untagSuccessfulItems = checkBoxUntagItemsExportedSuccessfully.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The combo boxes hold enum constants, so the reference comparison with != is an equality
     * test. The cast back to MailType matches the model built from MailType.values() in the
     * constructor.
     */
    private void comboBoxMailTypeActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.mailType != comboBoxMailType.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.mailType = (MailType)comboBoxMailType.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same pattern as the mail type handler, for the ExportScheme model set in the constructor.
     */
    private void comboBoxExportSchemeActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.exportScheme != comboBoxExportScheme.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportScheme = (ExportScheme)comboBoxExportScheme.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The combo box is enabled or disabled after the guarded write, from the operation's flag.
     * This keeps the combo box matched to what updateUi would show.
     */
    private void checkBoxConvertMailActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.mailTypeEnabled != checkBoxConvertMail.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.mailTypeEnabled = checkBoxConvertMail.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        // Enabling is applied even when the guard blocked the write, so the combo box always
        // matches the stored flag.
        comboBoxMailType.setEnabled(operation.mailTypeEnabled);
    }

    /**
     * Same pattern as the mail checkbox, controlling whether the export scheme combo box is
     * active.
     */
    private void checkBoxExportSchemeActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.exportSchemeEnabled != checkBoxExportScheme.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportSchemeEnabled = checkBoxExportScheme.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        comboBoxExportScheme.setEnabled(operation.exportSchemeEnabled);
    }

    /**
     * Governs only whether the profile combo box is enabled. The chosen profile name stays in
     * operation.metadataProfile whether or not this flag is set.
     */
    private void checkBoxOverwriteMetadataProfileActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.metadataProfileEnabled != checkBoxOverwriteMetadataProfile.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.metadataProfileEnabled = checkBoxOverwriteMetadataProfile.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        comboBoxMetadataProfile.setEnabled(operation.metadataProfileEnabled);
    }

    /**
     * Stores whether indexing runs in Discover, under the usual guard.
     */
    private void checkBoxRunIndexingActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.runIndexingInDiscover != checkBoxRunIndexing.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.runIndexingInDiscover = checkBoxRunIndexing.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Stores whether deduplication runs in Discover, under the usual guard.
     */
    private void checkBoxRunDeduplicationActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.runDeduplicationInDiscover != checkBoxRunDeduplication.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.runDeduplicationInDiscover = checkBoxRunDeduplication.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Identity comparison against the selected DocumentIdType constant, as for the other enum
     * combo boxes.
     */
    private void comboBoxDocIdTypeActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.documentIdType != comboBoxDocIdType.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.documentIdType = (DocumentIdType)comboBoxDocIdType.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The spinner model limits this value to 500 through 10000. A typed value outside that range
     * is not committed, so it never reaches this handler.
     */
    private void spinnerDocsPerLevelStateChanged(ChangeEvent e) {
        try {
            int spinnerValue = (int) spinnerDocsPerLevel.getValue();
            if (!suspended && workflowDesignerForm != null && operation.documentsPerLevel != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.documentsPerLevel = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }catch(NumberFormatException ex) {
            LOGGER.warn("Cannot convert user input " + spinnerDocsPerLevel.getValue() + " to int", ex);
        }
    }

    /**
     * Stores whether the operation waits for the Discover job to finish, under the usual guard.
     */
    private void checkBoxWaitForDiscoverActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.waitForDiscoverJobToFinish != checkBoxWaitForDiscover.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.waitForDiscoverJobToFinish = checkBoxWaitForDiscover.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Creates and lays out every control and wires each one to its handler. The main FormLayout
     * has seven columns: label, a gap, a growing column 3, a gap, column 5 at least 80dlu, a gap,
     * and column 7. Components sit on odd rows, and the even rows are gaps. Row 19 and the last
     * row stay empty, and row 31 is a fixed 18dlu spacer above the query line.
     */
    private void initComponents() {
        labelProductionSetName = new JLabel();
        textFieldProductionSetName = new JTextPaneWithParameterHighlight();
        checkBoxOverwriteMetadataProfile = new JCheckBox();
        panelMetadataProfile = new JPanel();
        comboBoxMetadataProfile = new JComboBox<>();
        checkBoxConvertMail = new JCheckBox();
        panelConvertMail = new JPanel();
        comboBoxMailType = new JComboBox<>();
        checkBoxExportScheme = new JCheckBox();
        panelExportScheme = new JPanel();
        comboBoxExportScheme = new JComboBox<>();
        checkBoxRunIndexing = new JCheckBox();
        checkBoxRunDeduplication = new JCheckBox();
        labelDocIdType = new JLabel();
        panelDocIdType = new JPanel();
        comboBoxDocIdType = new JComboBox<>();
        labelLevel = new JLabel();
        textFieldLevel = new JTextPaneWithParameterHighlight();
        labelDocsPerLeval = new JLabel();
        panelQuery4 = new JPanel();
        spinnerDocsPerLevel = new JSpinner();
        panelFileTypes = new CustomJPanel();
        checkBoxFileTypeNative = new JCheckBox();
        checkBoxFileTypeText = new JCheckBox();
        labelExportFolder = new JLabel();
        textFieldExportFolder = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        labelSplitExportAt = new JLabel();
        panelQuery2 = new JPanel();
        spinnerSplit = new JSpinner();
        labelSplitItems = new JLabel();
        checkBoxWaitForDiscover = new JCheckBox();
        checkBoxTagFailedItems = new JCheckBox();
        textFieldTagFailedItemsName = new JTextPaneWithParameterHighlight();
        checkBoxUntagItemsExportedSuccessfully = new JCheckBox();
        panelQuery3 = new JPanel();
        labelQueryFailedItems = new JLabel();
        textFieldQueryFailedItems = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, default:grow, $lcgap, right:[80dlu,default], $lcgap, right:default",
            "4*(default, $lgap), default, $rgap, default, $lgap, default, $rgap, 6*(default, $lgap), default, $rgap, default, $lgap, 18dlu, 2*($lgap, default)"));

        //---- labelProductionSetName ----
        labelProductionSetName.setText("Production set name:");
        // The template texts set below are only defaults shown until updateUi replaces them with
        // the operation's values.
        add(labelProductionSetName, CC.xy(1, 1));

        //---- textFieldProductionSetName ----
        textFieldProductionSetName.setText("{last_production_set_name}");
        // Spanning five columns from column 3 covers columns 3 through 7, so the field runs to the
        // right edge of the form.
        add(textFieldProductionSetName, CC.xywh(3, 1, 5, 1));

        //---- checkBoxOverwriteMetadataProfile ----
        checkBoxOverwriteMetadataProfile.setText("Custom metadata profile:");
        checkBoxOverwriteMetadataProfile.addActionListener(e -> checkBoxOverwriteMetadataProfileActionPerformed(e));
        add(checkBoxOverwriteMetadataProfile, CC.xy(1, 3));

        //======== panelMetadataProfile ========
        {
            panelMetadataProfile.setLayout(new FormLayout(
                "left:50dlu:grow, $lcgap, default",
                "default"));

            //---- comboBoxMetadataProfile ----
            comboBoxMetadataProfile.addActionListener(e -> comboBoxMetadataProfileActionPerformed(e));
            panelMetadataProfile.add(comboBoxMetadataProfile, CC.xy(1, 1));
        }
        // Each optional combo box sits in its own small FormLayout panel. The box takes the
        // left-aligned growing cell, at least 50dlu wide, instead of stretching across the whole
        // form.
        add(panelMetadataProfile, CC.xy(3, 3));

        //---- checkBoxConvertMail ----
        checkBoxConvertMail.setText("Convert mail, contacts, calendars to:");
        checkBoxConvertMail.addActionListener(e -> checkBoxConvertMailActionPerformed(e));
        add(checkBoxConvertMail, CC.xy(1, 5));

        //======== panelConvertMail ========
        {
            panelConvertMail.setLayout(new FormLayout(
                "left:50dlu:grow, $lcgap, default",
                "default"));

            //---- comboBoxMailType ----
            comboBoxMailType.addActionListener(e -> comboBoxMailTypeActionPerformed(e));
            panelConvertMail.add(comboBoxMailType, CC.xy(1, 1));
        }
        add(panelConvertMail, CC.xy(3, 5));

        //---- checkBoxExportScheme ----
        checkBoxExportScheme.setText("Export scheme:");
        checkBoxExportScheme.addActionListener(e -> checkBoxExportSchemeActionPerformed(e));
        add(checkBoxExportScheme, CC.xy(1, 7));

        //======== panelExportScheme ========
        {
            panelExportScheme.setLayout(new FormLayout(
                "left:50dlu:grow, $lcgap, default",
                "default"));

            //---- comboBoxExportScheme ----
            comboBoxExportScheme.addActionListener(e -> comboBoxExportSchemeActionPerformed(e));
            panelExportScheme.add(comboBoxExportScheme, CC.xy(1, 1));
        }
        add(panelExportScheme, CC.xy(3, 7));

        //---- checkBoxRunIndexing ----
        checkBoxRunIndexing.setText("Run indexing in Discover");
        checkBoxRunIndexing.addActionListener(e -> checkBoxRunIndexingActionPerformed(e));
        add(checkBoxRunIndexing, CC.xy(1, 9));

        //---- checkBoxRunDeduplication ----
        checkBoxRunDeduplication.setText("Run deduplication in Discover");
        checkBoxRunDeduplication.addActionListener(e -> checkBoxRunDeduplicationActionPerformed(e));
        add(checkBoxRunDeduplication, CC.xy(1, 11));

        //---- labelDocIdType ----
        labelDocIdType.setText("Document ID strategy:");
        add(labelDocIdType, CC.xy(1, 13));

        //======== panelDocIdType ========
        {
            panelDocIdType.setLayout(new FormLayout(
                "left:50dlu:grow, $lcgap, default",
                "default"));

            //---- comboBoxDocIdType ----
            comboBoxDocIdType.addActionListener(e -> comboBoxDocIdTypeActionPerformed(e));
            panelDocIdType.add(comboBoxDocIdType, CC.xy(1, 1));
        }
        add(panelDocIdType, CC.xy(3, 13));

        //---- labelLevel ----
        labelLevel.setText("Level:");
        add(labelLevel, CC.xy(1, 15));

        //---- textFieldLevel ----
        textFieldLevel.setText("Imports/{export_production_set_name}");
        add(textFieldLevel, CC.xywh(3, 15, 5, 1));

        //---- labelDocsPerLeval ----
        labelDocsPerLeval.setText("Documents per level:");
        add(labelDocsPerLeval, CC.xy(1, 17));

        //======== panelQuery4 ========
        {
            panelQuery4.setLayout(new FormLayout(
                "50dlu, $lcgap, default, $ugap, default",
                "default"));

            //---- spinnerDocsPerLevel ----
            spinnerDocsPerLevel.setModel(new SpinnerNumberModel(1000, 500, 10000, 1));
            // The initial value is 1000, within 500 to 10000, stepping by 1. updateUi replaces it
            // with operation.documentsPerLevel.
            spinnerDocsPerLevel.addChangeListener(e -> spinnerDocsPerLevelStateChanged(e));
            panelQuery4.add(spinnerDocsPerLevel, CC.xy(1, 1));
        }
        add(panelQuery4, CC.xy(3, 17));

        //======== panelFileTypes ========
        {
            // The inner layout puts 1dlu margins around one content column. Rows 3 and 5 hold the
            // two checkboxes.
            panelFileTypes.setBorder(new TitledBorder("Filetypes"));
            panelFileTypes.setLayout(new FormLayout(
                "1dlu, $lcgap, default, $lcgap, 1dlu",
                "1dlu, 2*($lgap, default), default"));

            //---- checkBoxFileTypeNative ----
            checkBoxFileTypeNative.setText("Native");
            checkBoxFileTypeNative.addActionListener(e -> checkBoxFileTypeNativeActionPerformed(e));
            panelFileTypes.add(checkBoxFileTypeNative, CC.xy(3, 3));

            //---- checkBoxFileTypeText ----
            checkBoxFileTypeText.setText("Text");
            checkBoxFileTypeText.addActionListener(e -> checkBoxFileTypeTextActionPerformed(e));
            panelFileTypes.add(checkBoxFileTypeText, CC.xy(3, 5));
        }
        // Spans all seven columns on row 21, under the empty row 19.
        add(panelFileTypes, CC.xywh(1, 21, 7, 1));

        //---- labelExportFolder ----
        labelExportFolder.setText("Temporary export folder:");
        add(labelExportFolder, CC.xy(1, 23));

        //---- textFieldExportFolder ----
        textFieldExportFolder.setText("{case_folder}\\Export\\{last_production_set_name}");
        // Spans columns 3 through 5, leaving column 7 free for the Browse button on the same row.
        add(textFieldExportFolder, CC.xywh(3, 23, 3, 1));

        //---- buttonBrowse ----
        buttonBrowse.setText("Browse");
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(7, 23));

        //---- labelSplitExportAt ----
        labelSplitExportAt.setText("Split export at:");
        add(labelSplitExportAt, CC.xy(1, 25));

        //======== panelQuery2 ========
        {
            panelQuery2.setLayout(new FormLayout(
                "50dlu, $lcgap, default, $ugap, default",
                "default"));

            //---- spinnerSplit ----
            spinnerSplit.setModel(new SpinnerNumberModel(100000, 1, null, 1));
            // The minimum is 1 and the maximum is null, so the split size has no upper bound. The
            // initial value is 100000.
            spinnerSplit.addChangeListener(e -> spinnerSplitStateChanged(e));
            panelQuery2.add(spinnerSplit, CC.xy(1, 1));

            //---- labelSplitItems ----
            labelSplitItems.setText("items");
            panelQuery2.add(labelSplitItems, CC.xy(3, 1));
        }
        add(panelQuery2, CC.xy(3, 25));

        //---- checkBoxWaitForDiscover ----
        checkBoxWaitForDiscover.setText("Wait for Discover job to finish");
        checkBoxWaitForDiscover.addActionListener(e -> checkBoxWaitForDiscoverActionPerformed(e));
        add(checkBoxWaitForDiscover, CC.xy(1, 27));

        //---- checkBoxTagFailedItems ----
        checkBoxTagFailedItems.setText("Tag failed items as:");
        checkBoxTagFailedItems.addActionListener(e -> checkBoxTagFailedItemsActionPerformed(e));
        add(checkBoxTagFailedItems, CC.xy(1, 29));
        // The tag name field shares row 29 with its checkbox, and the untag checkbox fills columns
        // 5 through 7 of that row.
        add(textFieldTagFailedItemsName, CC.xy(3, 29));

        //---- checkBoxUntagItemsExportedSuccessfully ----
        checkBoxUntagItemsExportedSuccessfully.setText("Untag items exported successfully");
        checkBoxUntagItemsExportedSuccessfully.addActionListener(e -> checkBoxUntagItemsExportedSuccessfullyActionPerformed(e));
        add(checkBoxUntagItemsExportedSuccessfully, CC.xywh(5, 29, 3, 1));

        //======== panelQuery3 ========
        {
            panelQuery3.setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "default"));

            //---- labelQueryFailedItems ----
            labelQueryFailedItems.setText("Query to retrieve failed items:");
            panelQuery3.add(labelQueryFailedItems, CC.xy(1, 1));

            //---- textFieldQueryFailedItems ----
            textFieldQueryFailedItems.setText("tag:\"{last_failed_items_tag_name}\"");
            // The query text is a fixed template that is never rewritten here. It is shown
            // read-only without a border, so it looks like a label that can still be selected.
            textFieldQueryFailedItems.setEditable(false);
            textFieldQueryFailedItems.setBorder(null);
            // ORing in Font.BOLD keeps any existing style, such as italic, and adds bold.
            textFieldQueryFailedItems.setFont(textFieldQueryFailedItems.getFont().deriveFont(textFieldQueryFailedItems.getFont().getStyle() | Font.BOLD));
            panelQuery3.add(textFieldQueryFailedItems, CC.xy(3, 1));
        }
        // Spans all seven columns on row 33, below the 18dlu spacer row.
        add(panelQuery3, CC.xywh(1, 33, 7, 1));
    }

    /**
     * Control fields are created in initComponents and must not be used before it runs. The combo
     * boxes use raw types, so their selected items are cast back to the enum or string by each
     * handler.
     */
    private JCheckBox checkBoxRunDeduplication;
    private JLabel labelProductionSetName;
    private JTextPaneWithParameterHighlight textFieldProductionSetName;
    private JCheckBox checkBoxOverwriteMetadataProfile;
    private JPanel panelMetadataProfile;
    private JComboBox comboBoxMetadataProfile;
    private JCheckBox checkBoxConvertMail;
    private JPanel panelConvertMail;
    private JComboBox comboBoxMailType;
    private JCheckBox checkBoxExportScheme;
    private JPanel panelExportScheme;
    private JComboBox comboBoxExportScheme;
    private JCheckBox checkBoxRunIndexing;
    private JLabel labelDocIdType;
    private JPanel panelDocIdType;
    private JComboBox comboBoxDocIdType;
    private JLabel labelLevel;
    private JTextPaneWithParameterHighlight textFieldLevel;
    private JLabel labelDocsPerLeval;
    private JPanel panelQuery4;
    private JSpinner spinnerDocsPerLevel;
    private CustomJPanel panelFileTypes;
    private JCheckBox checkBoxFileTypeNative;
    private JCheckBox checkBoxFileTypeText;
    private JLabel labelExportFolder;
    private JTextPaneWithParameterHighlight textFieldExportFolder;
    private JButton buttonBrowse;
    private JLabel labelSplitExportAt;
    private JPanel panelQuery2;
    private JSpinner spinnerSplit;
    private JLabel labelSplitItems;
    private JCheckBox checkBoxWaitForDiscover;
    private JCheckBox checkBoxTagFailedItems;
    private JTextPaneWithParameterHighlight textFieldTagFailedItemsName;
    private JCheckBox checkBoxUntagItemsExportedSuccessfully;
    private JPanel panelQuery3;
    private JLabel labelQueryFailedItems;
    private JTextFieldAutoSelectAndCopy textFieldQueryFailedItems;
}
