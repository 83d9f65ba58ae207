/*
 * Swing editor panel that shows the settings of one OCR operation and writes each user change
 * straight back into that operation object. The constructor builds and lays out the components,
 * fills the rotation and quality choices, attaches text change listeners and then calls updateUi
 * to copy every stored setting into the controls. Every change handler except the browse button
 * follows one pattern: when the inherited suspended flag is off and a designer form is attached,
 * it compares the control with the stored value and, only on a real difference, marks the
 * operation modified, stores the new value and asks the designer form to refresh that operation's
 * list entry. updateEnabled greys out the manual OCR settings while a named OCR profile is in use,
 * and the failed-item tagging controls follow the stored tag flag instead.
 */
package com.selmevik.workflowfornuix.ui.operations.ocr;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.CaseInsensitiveComparator;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.FilterableCheckBoxComboBox;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.OcrOperation;
import com.selmevik.workflowfornuix.execution.options.ocr.Quality;
import com.selmevik.workflowfornuix.execution.options.ocr.Rotation;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatter;

import nuix.profile.OcrProfileStore;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Extends OperationEditorPanel, which supplies the suspended flag and the workflowDesignerForm
 * reference that every handler checks before writing back.
 */
public class OcrPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(OcrPanel.class);
    /**
     * Localised text source used only by the browse dialog; initComponents reads its labels from a
     * ResourceBundle it looks up on its own.
     */
    private InternationalizationUtils iu =
            InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The operation being edited; handlers assign its public fields directly, so whoever holds the
     * same reference sees each change at once.
     */
    private OcrOperation operation;

    public OcrPanel(OcrOperation operation) {
        this.operation = operation;

        // Must run first: every component field is null until initComponents creates it, and the
        // model, listener and updateUi steps below all use those fields.
        initComponents();

        // The rotation and quality choices come from the enum values and are installed before
        // updateUi, so its setSelectedItem calls find the stored constant among the items; a
        // non-editable JComboBox keeps its old selection for an item not in its list.
        comboBoxImageRotation.setModel(
                new DefaultComboBoxModel<Rotation>(Rotation.values())
        );
        comboBoxQuality.setModel(
                new DefaultComboBoxModel<Quality>(Quality.values())
        );

        // These three text components report edits through JTextComponentChangeListener callbacks
        // rather than action listeners, so edits to the failed-item tag name, the scope and the
        // cache directory reach their handlers without pressing Enter.
        JTextComponentChangeListener.addChangeListener(
                textFieldTagFailedItemsName, e -> textFieldTagFailedItemsNameChanged()
        );
        JTextComponentChangeListener.addChangeListener(
                textFieldScope, e -> textFieldScopeChanged()
        );
        JTextComponentChangeListener.addChangeListener(
                textFieldCustomCacheDirectory,
                e -> textFieldCustomCacheDirectoryScopeChanged()
        );
        // Configure spinner so that it commits the value in real-time
        JFormattedTextField ftf =
                (JFormattedTextField) spinnerTimeout.getEditor().getComponent(0);
        ((DefaultFormatter) ftf.getFormatter()).setCommitsOnValidEdit(true);

        // Listeners are already attached here, so any handler that fires while updateUi loads
        // values finds the control equal to the stored value and records no change.
        updateUi();
    }

    @Override
    public void updateUi() {
        // Rebuilt first so the saved profile name is already in the list when it is selected
        // further down; a name missing from the model would leave the selection unchanged.
        updateOcrProfiles();

        textFieldTagFailedItemsName.setText(operation.failedItemTagName);
        textFieldScope.setText(operation.scope);
        // Both radio buttons are driven by the single replaceText flag: false selects append, true
        // selects overwrite.
        radioButtonAppend.setSelected(!operation.replaceText);
        radioButtonOverwrite.setSelected(operation.replaceText);
        // The stored language names go in as an array of objects to select in the multi-select
        // checkbox combo.
        comboBoxLanguages.setSelectedObjects(operation.languages.toArray());
        checkBoxDeskew.setSelected(operation.deskew);
        comboBoxImageRotation.setSelectedItem(operation.rotation);
        comboBoxQuality.setSelectedItem(operation.quality);
        checkBoxUpdateDuplicates.setSelected(operation.updateDuplicateItems);
        checkBoxClearCache.setSelected(operation.clearCacheOnCompletion);
        textFieldCustomCacheDirectory.setText(operation.customCacheDirectory);
        spinnerTimeout.setValue(operation.timeoutMinutes);
        checkBoxUpdatePdf.setSelected(operation.updatePdf);
        checkBoxTagFailedItems.setSelected(operation.tagFailedItems);
        checkBoxUntagItemsExportedSuccessfully.setSelected(operation.untagSuccessfulItems);
        // The tag name field, the failed-items query row and the untag option are usable only
        // while tagging of failed items is on; the tag checkbox handler repeats these four calls
        // when it is toggled.
        textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
        labelQueryFailedItems.setEnabled(operation.tagFailedItems);
        textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
        checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);
        checkBoxOcrProfile.setSelected(operation.useOcrProfile);
        comboBoxOcrProfileName.setSelectedItem(operation.ocrProfileName);

        // Run after all values are loaded so the profile-dependent enabled state matches the
        // stored useOcrProfile flag.
        updateEnabled();
    }

    /**
     * Rebuilds the profile list from the OCR profile store plus the saved name, sorted
     * case-insensitively. Example: store names beta and Alpha with saved name Gamma give Alpha,
     * beta, Gamma; if the store cannot be read the list holds only the saved name, and with an
     * empty saved name too the list ends up empty.
     */
    public void updateOcrProfiles() {
        DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel<String>();
        List<String> ocrProfileNames = new ArrayList<>();

        // If we can obtain OCR profile names from Nuix
        try {
            // Any failure along this chain, such as a missing execution context, a missing store
            // or an exception from the store, is caught as Throwable and only logged, so the panel
            // still opens with whatever names were gathered.
            ExecutionContext executionContext = operation.getExecutionContext();
            OcrProfileStore ocrProfileStore = executionContext.nuixUtilities.getOcrProfileStore();
            ocrProfileNames.addAll(ocrProfileStore.getProfileNames());
        } catch (Throwable t) {
            LOGGER.warn(
                    "Cannot get OCR profile from store",
                    t
            );
        }
        // Include the saved OCR profile name if it does not already exist
        if (
                operation.ocrProfileName.length() > 0
                        && !ocrProfileNames.contains(operation.ocrProfileName)
        ) {
            // Keeps a saved name that the store does not list, or could not supply, selectable so
            // loading the panel does not drop it; the contains check stops a duplicate entry and
            // the length check skips an empty name.
            ocrProfileNames.add(operation.ocrProfileName);
        }
        // Sorting runs after the saved name is appended, so that name lands in alphabetical
        // position rather than at the end.
        Collections.sort(ocrProfileNames, new CaseInsensitiveComparator());
        for (String metadataProfilesName : ocrProfileNames) {
            comboBoxModel.addElement(metadataProfilesName);
        }

        // A fresh model is installed on every call instead of editing the old one, so repeated
        // calls never pile up stale or duplicate names.
        comboBoxOcrProfileName.setModel(comboBoxModel);
    }

    /**
     * When useOcrProfile is true the profile name box is enabled and every manual OCR setting
     * label and control listed below is disabled; when false the reverse holds. The scope field
     * and the failed-item tagging controls are not touched here.
     */
    private void updateEnabled() {
        comboBoxOcrProfileName.setEnabled(operation.useOcrProfile);
        labelClearCache.setEnabled(! operation.useOcrProfile);
        labelImageProprocessing.setEnabled(! operation.useOcrProfile);
        labelImageRotation.setEnabled(! operation.useOcrProfile);
        labelLanguages.setEnabled(! operation.useOcrProfile);
        labelMinutes.setEnabled(! operation.useOcrProfile);
        labelOptimisation.setEnabled(! operation.useOcrProfile);
        labelSetTimeout.setEnabled(! operation.useOcrProfile);
        labelTextModifications.setEnabled(! operation.useOcrProfile);
        labelUpdateDuplicate.setEnabled(! operation.useOcrProfile);
        labelUpdatePDF.setEnabled(! operation.useOcrProfile);
        labelUseCustomCache.setEnabled(! operation.useOcrProfile);
        radioButtonAppend.setEnabled(! operation.useOcrProfile);
        radioButtonOverwrite.setEnabled(! operation.useOcrProfile);
        comboBoxImageRotation.setEnabled(! operation.useOcrProfile);
        comboBoxLanguages.setEnabled(! operation.useOcrProfile);
        comboBoxQuality.setEnabled(! operation.useOcrProfile);
        checkBoxClearCache.setEnabled(! operation.useOcrProfile);
        checkBoxDeskew.setEnabled(! operation.useOcrProfile);
        checkBoxUpdateDuplicates.setEnabled(! operation.useOcrProfile);
        checkBoxUpdatePdf.setEnabled(! operation.useOcrProfile);
        buttonBrowse.setEnabled(! operation.useOcrProfile);
        spinnerTimeout.setEnabled(! operation.useOcrProfile);
    }

    /**
     * Unlike most handlers, the enabling below runs even when the write-back is skipped, and it
     * reads operation.tagFailedItems rather than the checkbox, so while suspended the dependent
     * controls keep matching the stored flag.
     */
    private void checkBoxTagFailedItemsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.tagFailedItems != checkBoxTagFailedItems.isSelected()) {
                // Marked modified only after the comparison finds a real difference, so
                // re-selecting the same state leaves the saved status alone; the designer form
                // then refreshes this operation's list entry.
                operation.modifiedSinceWorkflowSaved = true;
                operation.tagFailedItems = checkBoxTagFailedItems.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }

        textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
        labelQueryFailedItems.setEnabled(operation.tagFailedItems);
        textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
        checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);
    }

    /**
     * Stores whether successfully processed items are untagged; the checkbox is enabled only while
     * failed-item tagging is on, but the stored value is kept when tagging is switched off.
     */
    private void checkBoxUntagItemsExportedSuccessfullyActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (
                    operation.untagSuccessfulItems !=
                            checkBoxUntagItemsExportedSuccessfully.isSelected()
            ) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.untagSuccessfulItems = checkBoxUntagItemsExportedSuccessfully.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Package-private unlike the other handlers; it is reached from the change listener attached
     * in the constructor. equals is called on the stored name, so failedItemTagName must be
     * non-null.
     */
    void textFieldTagFailedItemsNameChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.failedItemTagName.equals(textFieldTagFailedItemsName.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.failedItemTagName = textFieldTagFailedItemsName.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Opens a folder-only chooser starting at the directory currently typed in the cache field.
     * The operation is not written here: setting the field text fires that field's change
     * listener, which stores the path through textFieldCustomCacheDirectoryScopeChanged.
     * Cancelling or closing the dialog leaves the field unchanged.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldCustomCacheDirectory.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("OcrPanel.SelectCustomCacheDirectory"));

        // Show dialog; this method does not return until the dialog is closed
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        // Determine which directory was chosen
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            // The absolute path is stored so the chosen directory does not depend on the process
            // working directory.
            textFieldCustomCacheDirectory.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Stores the scope query exactly as typed; no parsing or validation happens in this panel.
     */
    private void textFieldScopeChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.scope.equals(textFieldScope.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = textFieldScope.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Fired for typed edits and for paths set by the browse button alike, since both change the
     * field text.
     */
    private void textFieldCustomCacheDirectoryScopeChanged() {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.customCacheDirectory.equals(textFieldCustomCacheDirectory.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.customCacheDirectory = textFieldCustomCacheDirectory.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Shared by both radio buttons; the value is read from the overwrite button alone, which is
     * enough because the button group keeps exactly one of the two selected once either has been
     * set.
     */
    private void radioButtonTextModificationsActionPerformed(ActionEvent e) {
        boolean replaceText = radioButtonOverwrite.isSelected();
        if (!suspended && workflowDesignerForm != null) {
            if (operation.replaceText != replaceText) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.replaceText = replaceText;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Builds the selection from toString of each selected object, then compares it with the stored
     * list by joining both with a semicolon and space. The comparison is order-sensitive: selected
     * English and German against stored German and English give different joined strings and count
     * as a change. The new list replaces the stored one rather than editing it in place.
     */
    private void comboBoxLanguagesActionPerformed(ActionEvent e) {
        List<String> languages = new ArrayList<>();
        for (Object o : comboBoxLanguages.getSelectedObjects()) {
            languages.add(o.toString());
        }
        String selectedLanguages = String.join("; ", languages);
        String operationSelectedLanguages = String.join("; ", operation.languages);

        if (!suspended && workflowDesignerForm != null) {
            if (!operationSelectedLanguages.equals(selectedLanguages)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.languages = languages;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Follows the shared compare, mark, store and refresh pattern; this flag enables or disables
     * no other control.
     */
    private void checkBoxDeskewActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.deskew != checkBoxDeskew.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.deskew = checkBoxDeskew.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same pattern as the other checkbox handlers; the checkbox is disabled while an OCR profile
     * is in use, but the stored flag keeps its value.
     */
    private void checkBoxUpdateDuplicatesActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.updateDuplicateItems != checkBoxUpdateDuplicates.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.updateDuplicateItems = checkBoxUpdateDuplicates.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same pattern; like the other manual settings this flag stays stored while a profile is in
     * use, only its control is disabled.
     */
    private void checkBoxClearCacheActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.clearCacheOnCompletion != checkBoxClearCache.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.clearCacheOnCompletion = checkBoxClearCache.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same pattern; the update-PDF flag is stored unchanged when the profile option later greys
     * out its checkbox.
     */
    private void checkBoxUpdatePdfActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.updatePdf != checkBoxUpdatePdf.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.updatePdf = checkBoxUpdatePdf.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * equals is called on the stored Rotation, so it must be non-null; the cast matches the model,
     * which the constructor fills with Rotation values only.
     */
    private void comboBoxImageRotationActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.rotation.equals(comboBoxImageRotation.getSelectedItem())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.rotation = (Rotation) comboBoxImageRotation.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Mirrors the rotation handler; the stored Quality must be non-null and the model holds
     * Quality values only.
     */
    private void comboBoxQualityActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.quality.equals(comboBoxQuality.getSelectedItem())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.quality = (Quality) comboBoxQuality.getSelectedItem();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Because the constructor makes the spinner editor commit on every valid edit, typing a number
     * fires this handler without pressing Enter or leaving the field. The value is read as
     * Integer, matching the model the spinner is given.
     */
    private void spinnerTimeoutStateChanged(ChangeEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.timeoutMinutes != (Integer) spinnerTimeout.getValue()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.timeoutMinutes = (Integer) spinnerTimeout.getValue();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * After the guarded write-back, updateEnabled runs unconditionally and reads the stored flag,
     * switching the manual settings between enabled and disabled.
     */
    private void checkBoxOcrProfileActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (operation.useOcrProfile != checkBoxOcrProfile.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.useOcrProfile = checkBoxOcrProfile.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateEnabled();
    }

    /**
     * Compares and stores toString of the selected item, so the operation keeps a plain profile
     * name string.
     */
    private void comboBoxOcrProfileNameActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (!operation.ocrProfileName.equals(comboBoxOcrProfileName.getSelectedItem().toString())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.ocrProfileName = comboBoxOcrProfileName.getSelectedItem().toString();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Creates every component, places it on a FormLayout grid and wires its listeners; it must run
     * before any other use of the fields, and the initial texts it sets are overwritten by
     * updateUi from the operation.
     */
    private void initComponents() {
        // Labels come from this bundle; the browse dialog uses iu instead.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        checkBoxOcrProfile = new JCheckBox();
        comboBoxOcrProfileName = new JComboBox<>();
        labelTextModifications = new JLabel();
        radioButtonAppend = new JRadioButton();
        radioButtonOverwrite = new JRadioButton();
        labelLanguages = new JLabel();
        comboBoxLanguages = new FilterableCheckBoxComboBox();
        labelImageProprocessing = new JLabel();
        checkBoxDeskew = new JCheckBox();
        labelImageRotation = new JLabel();
        comboBoxImageRotation = new JComboBox<>();
        labelOptimisation = new JLabel();
        comboBoxQuality = new JComboBox<>();
        labelUpdateDuplicate = new JLabel();
        checkBoxUpdateDuplicates = new JCheckBox();
        labelClearCache = new JLabel();
        checkBoxClearCache = new JCheckBox();
        labelUseCustomCache = new JLabel();
        panel1 = new JPanel();
        textFieldCustomCacheDirectory = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        labelSetTimeout = new JLabel();
        panel2 = new JPanel();
        spinnerTimeout = new JSpinner();
        labelMinutes = new JLabel();
        labelUpdatePDF = new JLabel();
        checkBoxUpdatePdf = new JCheckBox();
        checkBoxTagFailedItems = new JCheckBox();
        textFieldTagFailedItemsName = new JTextPaneWithParameterHighlight();
        checkBoxUntagItemsExportedSuccessfully = new JCheckBox();
        panelQuery3 = new JPanel();
        labelQueryFailedItems = new JLabel();
        textFieldQueryFailedItems = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, left:default:grow, 2*($lcgap, default)",
            "2*(default, $lgap), 2*(default), 5*($lgap, default), $nlgap, 5*(default, $lgap), 18dlu, $lgap, default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("OcrPanel.labelScope.text"));
        // In the main grid column 1 holds labels, column 3 grows, and columns 5 and 7 follow after
        // gaps; counting the row spec gives the radio buttons adjacent rows 5 and 6 with no gap, a
        // narrow gap at row 17 and an 18dlu spacer at row 28 before row 30.
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        textFieldScope.setText("mime-type:application/pdf AND NOT content:*");
        // The span of five columns starting at 3 covers columns 3 to 7, the full width to the
        // right of the label.
        add(textFieldScope, CC.xywh(3, 1, 5, 1));

        //---- checkBoxOcrProfile ----
        checkBoxOcrProfile.setText(bundle.getString("OcrPanel.checkBoxOcrProfile.text"));
        // The handler refreshes enabled states after the change, so the profile name box and
        // manual settings flip together.
        checkBoxOcrProfile.addActionListener(e -> checkBoxOcrProfileActionPerformed(e));
        add(checkBoxOcrProfile, CC.xy(1, 3));

        //---- comboBoxOcrProfileName ----
        comboBoxOcrProfileName.addActionListener(e -> comboBoxOcrProfileNameActionPerformed(e));
        add(comboBoxOcrProfileName, CC.xy(3, 3));

        //---- labelTextModifications ----
        labelTextModifications.setText(bundle.getString("OcrPanel.labelTextModifications.text"));
        add(labelTextModifications, CC.xy(1, 5));

        //---- radioButtonAppend ----
        radioButtonAppend.setText(bundle.getString("OcrPanel.radioButtonAppend.text"));
        // Both radio buttons route to one handler, which reads only the overwrite button.
        radioButtonAppend.addActionListener(e -> radioButtonTextModificationsActionPerformed(e));
        add(radioButtonAppend, CC.xy(3, 5));

        //---- radioButtonOverwrite ----
        radioButtonOverwrite.setText(bundle.getString("OcrPanel.radioButtonOverwrite.text"));
        radioButtonOverwrite.addActionListener(e -> radioButtonTextModificationsActionPerformed(e));
        // Row 6 sits directly under row 5 because the row spec has no gap between them.
        add(radioButtonOverwrite, CC.xy(3, 6));

        //---- labelLanguages ----
        labelLanguages.setText(bundle.getString("OcrPanel.labelLanguages.text"));
        add(labelLanguages, CC.xy(1, 8));

        //---- comboBoxLanguages ----
        comboBoxLanguages.setModel(new DefaultComboBoxModel<>(new String[] {
            "Abkhaz",
            "Adyghe",
            "Afrikaans",
            "Agul",
            "Albanian",
            "Altaic",
            "Arabic",
            "ArmenianEastern",
            "ArmenianGrabar",
            "ArmenianWestern",
            "Awar",
            "Aymara",
            "AzeriCyrillic",
            "AzeriLatin",
            "Bashkir",
            "Basque",
            "Belarusian",
            "Bemba",
            "Blackfoot",
            "Breton",
            "Bugotu",
            "Bulgarian",
            "Buryat",
            "Catalan",
            "Chamorro",
            "Chechen",
            "ChinesePRC",
            "ChineseTaiwan",
            "Chukcha",
            "Chuvash",
            "Corsican",
            "CrimeanTatar",
            "Croatian",
            "Crow",
            "Czech",
            "Danish",
            "Dargwa",
            "Dungan",
            "Dutch",
            "DutchBelgian",
            "English",
            "EskimoCyrillic",
            "EskimoLatin",
            "Esperanto",
            "Estonian",
            "Even",
            "Evenki",
            "Faeroese",
            "Fijian",
            "Finnish",
            "French",
            "Frisian",
            "Friulian",
            "GaelicScottish",
            "Gagauz",
            "Galician",
            "Ganda",
            "German",
            "GermanLuxembourg",
            "GermanNewSpelling",
            "Greek",
            "Guarani",
            "Hani",
            "Hausa",
            "Hawaiian",
            "Hebrew",
            "Hungarian",
            "Icelandic",
            "Ido",
            "Indonesian",
            "Ingush",
            "Interlingua",
            "Irish",
            "Italian",
            "Japanese",
            "Kabardian",
            "Kalmyk",
            "KarachayBalkar",
            "Karakalpak",
            "Kasub",
            "Kawa",
            "Kazakh",
            "Khakas",
            "Khanty",
            "Kikuyu",
            "Kirgiz",
            "Kongo",
            "Korean",
            "Koryak",
            "Kpelle",
            "Kumyk",
            "Kurdish",
            "Lak",
            "Lappish",
            "Latin",
            "Latvian",
            "LatvianGothic",
            "Lezgin",
            "Lithuanian",
            "Luba",
            "Macedonian",
            "Malagasy",
            "Malay",
            "Malinke",
            "Maltese",
            "Mansi",
            "Maori",
            "Mari",
            "Maya",
            "Miao",
            "Minankabaw",
            "Mohawk",
            "Mongol",
            "Mordvin",
            "Nahuatl",
            "Nenets",
            "Nivkh",
            "Nogay",
            "Norwegian",
            "NorwegianBokmal",
            "NorwegianNynorsk",
            "Nyanja",
            "Occidental",
            "Ojibway",
            "Ossetic",
            "Papiamento",
            "PidginEnglish",
            "Polish",
            "PortugueseBrazilian",
            "PortugueseStandard",
            "Provencal",
            "Quechua",
            "RhaetoRomanic",
            "Romanian",
            "RomanianMoldavia",
            "Romany",
            "Ruanda",
            "Rundi",
            "Russian",
            "RussianOldSpelling",
            "RussianWithAccent",
            "Samoan",
            "Selkup",
            "SerbianCyrillic",
            "SerbianLatin",
            "Shona",
            "Sioux",
            "Slovak",
            "Slovenian",
            "Somali",
            "Sorbian",
            "Sotho",
            "Spanish",
            "Sunda",
            "Swahili",
            "Swazi",
            "Swedish",
            "Tabassaran",
            "Tagalog",
            "Tahitian",
            "Tajik",
            "Tatar",
            "Thai",
            "Tinpo",
            "Tongan",
            "Tswana",
            "Tun",
            "Turkish",
            "Turkmen",
            "TurkmenLatin",
            "Tuvin",
            "Udmurt",
            "UighurCyrillic",
            "UighurLatin",
            "Ukrainian",
            "UzbekCyrillic",
            "UzbekLatin",
            "Vietnamese",
            "Visayan",
            "Welsh",
            "Wolof",
            "Xhosa",
            "Yakut",
            "Yiddish",
            "Zapotec",
            "Zulu"
        }));
        // Languages are plain strings; the handler stores toString of each selected entry, so
        // these exact spellings are what the operation keeps.
        comboBoxLanguages.addActionListener(e -> comboBoxLanguagesActionPerformed(e));
        add(comboBoxLanguages, CC.xywh(3, 8, 5, 1));

        //---- labelImageProprocessing ----
        labelImageProprocessing.setText(bundle.getString("OcrPanel.labelImageProprocessing.text"));
        add(labelImageProprocessing, CC.xy(1, 10));

        //---- checkBoxDeskew ----
        checkBoxDeskew.setText(bundle.getString("OcrPanel.checkBoxDeskew.text"));
        checkBoxDeskew.addActionListener(e -> checkBoxDeskewActionPerformed(e));
        add(checkBoxDeskew, CC.xy(3, 10));

        //---- labelImageRotation ----
        labelImageRotation.setText(bundle.getString("OcrPanel.labelImageRotation.text"));
        add(labelImageRotation, CC.xy(1, 12));

        //---- comboBoxImageRotation ----
        comboBoxImageRotation.addActionListener(e -> comboBoxImageRotationActionPerformed(e));
        // Left without a model here; the constructor installs the Rotation values after
        // initComponents returns.
        add(comboBoxImageRotation, CC.xy(3, 12));

        //---- labelOptimisation ----
        labelOptimisation.setText(bundle.getString("OcrPanel.labelOptimisation.text"));
        add(labelOptimisation, CC.xy(1, 14));

        //---- comboBoxQuality ----
        comboBoxQuality.addActionListener(e -> comboBoxQualityActionPerformed(e));
        // Also filled by the constructor, with the Quality values, before updateUi selects the
        // stored one.
        add(comboBoxQuality, CC.xy(3, 14));

        //---- labelUpdateDuplicate ----
        labelUpdateDuplicate.setText(bundle.getString("OcrPanel.labelUpdateDuplicate.text"));
        add(labelUpdateDuplicate, CC.xy(1, 16));

        //---- checkBoxUpdateDuplicates ----
        checkBoxUpdateDuplicates.addActionListener(e -> checkBoxUpdateDuplicatesActionPerformed(e));
        add(checkBoxUpdateDuplicates, CC.xy(3, 16));

        //---- labelClearCache ----
        labelClearCache.setText(bundle.getString("OcrPanel.labelClearCache.text"));
        add(labelClearCache, CC.xy(1, 18));

        //---- checkBoxClearCache ----
        checkBoxClearCache.addActionListener(e -> checkBoxClearCacheActionPerformed(e));
        add(checkBoxClearCache, CC.xy(3, 18));

        //---- labelUseCustomCache ----
        labelUseCustomCache.setText(bundle.getString("OcrPanel.labelUseCustomCache.text"));
        add(labelUseCustomCache, CC.xy(1, 20));

        //======== panel1 ========
        {
            panel1.setLayout(new FormLayout(
                "default:grow, $lcgap, default",
                "default"));
            // The directory field takes the growing column while the browse button keeps its
            // default width.
            panel1.add(textFieldCustomCacheDirectory, CC.xy(1, 1));

            //---- buttonBrowse ----
            buttonBrowse.setText(bundle.getString("OcrPanel.buttonBrowse.text"));
            buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
            panel1.add(buttonBrowse, CC.xy(3, 1));
        }
        // Spans columns 3 to 7 so the field and button line up with the full-width rows above.
        add(panel1, CC.xywh(3, 20, 5, 1));

        //---- labelSetTimeout ----
        labelSetTimeout.setText(bundle.getString("OcrPanel.labelSetTimeout.text"));
        add(labelSetTimeout, CC.xy(1, 22));

        //======== panel2 ========
        {
            // The spinner gets a fixed 40dlu column with the minutes label beside it.
            panel2.setLayout(new FormLayout(
                "40dlu, $lcgap, default",
                "default"));

            //---- spinnerTimeout ----
            spinnerTimeout.addChangeListener(e -> spinnerTimeoutStateChanged(e));
            // A change listener rather than an action listener, because JSpinner reports value
            // changes through ChangeEvent.
            panel2.add(spinnerTimeout, CC.xy(1, 1));

            //---- labelMinutes ----
            labelMinutes.setText(bundle.getString("OcrPanel.labelMinutes.text"));
            panel2.add(labelMinutes, CC.xy(3, 1));
        }
        add(panel2, CC.xy(3, 22));

        //---- labelUpdatePDF ----
        labelUpdatePDF.setText(bundle.getString("OcrPanel.labelUpdatePDF.text"));
        add(labelUpdatePDF, CC.xy(1, 24));

        //---- checkBoxUpdatePdf ----
        checkBoxUpdatePdf.addActionListener(e -> checkBoxUpdatePdfActionPerformed(e));
        add(checkBoxUpdatePdf, CC.xy(3, 24));

        //---- checkBoxTagFailedItems ----
        checkBoxTagFailedItems.setText(bundle.getString("OcrPanel.checkBoxTagFailedItems.text"));
        checkBoxTagFailedItems.addActionListener(e -> checkBoxTagFailedItemsActionPerformed(e));
        add(checkBoxTagFailedItems, CC.xy(1, 26));
        // The tag name field spans columns 3 to 5, leaving column 7 for the untag checkbox on the
        // same row.
        add(textFieldTagFailedItemsName, CC.xywh(3, 26, 3, 1));

        //---- checkBoxUntagItemsExportedSuccessfully ----
        checkBoxUntagItemsExportedSuccessfully.setText(bundle.getString("OcrPanel.checkBoxUntagItemsExportedSuccessfully.text"));
        checkBoxUntagItemsExportedSuccessfully.addActionListener(e -> checkBoxUntagItemsExportedSuccessfullyActionPerformed(e));
        add(checkBoxUntagItemsExportedSuccessfully, CC.xy(7, 26));

        //======== panelQuery3 ========
        {
            panelQuery3.setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "default"));

            //---- labelQueryFailedItems ----
            labelQueryFailedItems.setText(bundle.getString("OcrPanel.labelQueryFailedItems.text"));
            panelQuery3.add(labelQueryFailedItems, CC.xy(1, 1));

            //---- textFieldQueryFailedItems ----
            textFieldQueryFailedItems.setText("tag:\"{last_failed_items_tag_name}\"");
            // Shown bold, read-only and borderless, so the query reads as text rather than an
            // input; its text is set only here.
            textFieldQueryFailedItems.setEditable(false);
            textFieldQueryFailedItems.setBorder(null);
            textFieldQueryFailedItems.setFont(textFieldQueryFailedItems.getFont().deriveFont(textFieldQueryFailedItems.getFont().getStyle() | Font.BOLD));
            panelQuery3.add(textFieldQueryFailedItems, CC.xy(3, 1));
        }
        // Spans all seven columns on the last row, below the 18dlu spacer row.
        add(panelQuery3, CC.xywh(1, 30, 7, 1));

        //---- buttonGroupTextModifications ----
        ButtonGroup buttonGroupTextModifications = new ButtonGroup();
        // Grouping makes append and overwrite mutually exclusive, which the shared radio handler
        // relies on when it reads only the overwrite button.
        buttonGroupTextModifications.add(radioButtonAppend);
        buttonGroupTextModifications.add(radioButtonOverwrite);
    }

    /**
     * Component fields are assigned only in initComponents; the raw JComboBox fields hold String
     * profile names, Rotation values and Quality values respectively.
     */
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JCheckBox checkBoxOcrProfile;
    private JComboBox comboBoxOcrProfileName;
    private JLabel labelTextModifications;
    private JRadioButton radioButtonAppend;
    private JRadioButton radioButtonOverwrite;
    private JLabel labelLanguages;
    private FilterableCheckBoxComboBox comboBoxLanguages;
    private JLabel labelImageProprocessing;
    private JCheckBox checkBoxDeskew;
    private JLabel labelImageRotation;
    private JComboBox comboBoxImageRotation;
    private JLabel labelOptimisation;
    private JComboBox comboBoxQuality;
    private JLabel labelUpdateDuplicate;
    private JCheckBox checkBoxUpdateDuplicates;
    private JLabel labelClearCache;
    private JCheckBox checkBoxClearCache;
    private JLabel labelUseCustomCache;
    private JPanel panel1;
    private JTextPaneWithParameterHighlight textFieldCustomCacheDirectory;
    private JButton buttonBrowse;
    private JLabel labelSetTimeout;
    private JPanel panel2;
    private JSpinner spinnerTimeout;
    private JLabel labelMinutes;
    private JLabel labelUpdatePDF;
    private JCheckBox checkBoxUpdatePdf;
    private JCheckBox checkBoxTagFailedItems;
    private JTextPaneWithParameterHighlight textFieldTagFailedItemsName;
    private JCheckBox checkBoxUntagItemsExportedSuccessfully;
    private JPanel panelQuery3;
    private JLabel labelQueryFailedItems;
    private JTextFieldAutoSelectAndCopy textFieldQueryFailedItems;
}
