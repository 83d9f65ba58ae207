/*
 * Edits a word-list export operation: scope query, split regex, minimum and maximum word length,
 * export file and an optional tag for failed items. The constructor builds the form, attaches
 * change listeners and then calls updateUi, which replaces the designer's default texts and
 * spinner values with the operation's data. Each text, spinner and checkbox handler writes a
 * changed value back into the shared operation and marks it as modified. The text and checkbox
 * handlers also refresh the designer form's list entry. The Browse button writes the chosen path
 * into the export field, and that field's listener then stores it.
 */
package com.selmevik.workflowfornuix.ui.operations.wordlistexport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.AutoCommitIntegerJSpinner;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.WordListExportOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Editor panel bound to one WordListExportOperation; its handlers change the operation's public
 * fields directly.
 */
public class WordListExportPanel extends OperationEditorPanel {

    private static final Logger LOGGER = LogManager.getLogger(OperationEditorPanel.class);
    /**
     * Supplies the localized title and filter description for the Browse dialog.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private WordListExportOperation operation;


    //<editor-fold desc="GUI variables" defaultstate="collapsed">
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelSplitRegex;
    private JTextPaneWithParameterHighlight textFieldSplitRegex;
    private JLabel labelMinLength;
    private AutoCommitIntegerJSpinner spinnerMinLength;
    private JLabel labelCharacters;
    private JLabel labelMaxWordLength;
    private AutoCommitIntegerJSpinner spinnerMaxLength;
    private JLabel labelCharacters2;
    private JLabel labelExportLocation;
    private JTextPaneWithParameterHighlight textFieldExportLocation;
    private JButton buttonBrowse;
    private JCheckBox checkBoxTagFailedItems;
    private JTextPaneWithParameterHighlight textFieldTagFailedItemsName;
    private JPanel panelQuery;
    private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    //</editor-fold>

    public WordListExportPanel(WordListExportOperation operation) {
        this.operation = operation;

        // initComponents sets the bundle's default texts and an initial 768 in both spinners; the
        // updateUi call at the end of the constructor overwrites all of these with the operation's
        // values.
        initComponents();

        // Hook up events
        JTextComponentChangeListener.addChangeListener(textFieldExportLocation, e -> textFieldExportLocationChanged());
        JTextComponentChangeListener.addChangeListener(textFieldScope,
                e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSplitRegex,
                e -> textFieldSplitRegexChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTagFailedItemsName,
                e -> textFieldTagFailedItemsNameChanged());

        // initComponents also registers these handlers through addChangeListener, so a change can
        // reach a handler twice; the equality check in each handler makes the second call change
        // nothing.
        spinnerMinLength.addValueChangeListener(e -> spinnerMinLengthStateChanged(e));
        spinnerMaxLength.addValueChangeListener(e -> spinnerMaxLengthStateChanged(e));

        // Synchronize UI with object data
        updateUi();
    }

    // event handling

    void textFieldExportLocationChanged() {
        // Stores the path only when not suspended, a designer form is attached and the text
        // differs from exportLocation, which must be non-null for equals. Typing and choosing a
        // file through Browse both end up here.
        if (! suspended && workflowDesignerForm != null
                && ! operation.exportLocation.equals(textFieldExportLocation.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exportLocation = textFieldExportLocation.getText();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldScopeChanged() {
        // Same guarded write-back as the export location, applied to the scope query.
        if (! suspended && workflowDesignerForm != null
                && ! operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldSplitRegexChanged() {
        // Stores the raw text unchecked; whether it compiles as a regular expression is not tested
        // on this panel.
        if (! suspended && workflowDesignerForm != null
                && ! operation.splitRegex.equals(textFieldSplitRegex.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.splitRegex = textFieldSplitRegex.getText();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldTagFailedItemsNameChanged() {
        // Stores the tag name even while the checkbox is off and the field is disabled, because
        // updateUi fills the field either way.
        if (! suspended && workflowDesignerForm != null
                && ! operation.failedItemTagName.equals(textFieldTagFailedItemsName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.failedItemTagName = textFieldTagFailedItemsName.getText();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }


    /**
     * Updates the UI components of this panel based on the content of
     * the operation object. This includes the contents of the text fields,
     * spinners and checkboxes.
     */
    @Override
    public void updateUi() {
        // Store values from object in UI elements
        textFieldScope.setText(operation.scope);
        // Spinner values set below go through the same handlers; they write nothing when the
        // operation already holds those values.
        textFieldExportLocation.setText(operation.exportLocation);
        textFieldSplitRegex.setText(operation.splitRegex);
        spinnerMinLength.setValue(operation.minLength);
        spinnerMaxLength.setValue(operation.maxLength);
        textFieldTagFailedItemsName.setText(operation.failedItemTagName);
        checkBoxTagFailedItems.setSelected(operation.tagFailedItems);
        // The tag name field is editable only while tagging failed items is on, matching what the
        // checkbox handler does later.
        textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
    }


    private void buttonBrowseActionPerformed(ActionEvent e) {
        // Prepare file chooser
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt");
        jFileChooser.setFileFilter(filter);
        jFileChooser.setSelectedFile(new File(textFieldExportLocation.getText()));

        // On cancel nothing changes. On approval the absolute path goes into the text field, and
        // the field's change listener then stores it into operation.exportLocation.
        if (jFileChooser.showSaveDialog(this) == CustomJFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldExportLocation.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Unlike the text handlers, this neither checks workflowDesignerForm nor refreshes the list
     * view. It only flags the operation and copies the integer, for example 3 into minLength.
     */
    private void spinnerMinLengthStateChanged(ChangeEvent e) {
        if (! suspended &&
                operation.minLength != spinnerMinLength.getIntegerValue()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.minLength = spinnerMinLength.getIntegerValue();
        }
    }

    /**
     * Same as the minimum-length handler, for maxLength. Nothing here forces maxLength to be at
     * least minLength.
     */
    private void spinnerMaxLengthStateChanged(ChangeEvent e) {
        if (! suspended &&
                operation.maxLength != spinnerMaxLength.getIntegerValue()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.maxLength = spinnerMaxLength.getIntegerValue();
        }
    }

    private void checkBoxTagFailedItemsActionPerformed(ActionEvent e) {
        // Compares booleans directly, so clicking twice back to the original state leaves the
        // second click with nothing to store.
        if (! suspended && workflowDesignerForm != null
                && operation.tagFailedItems != checkBoxTagFailedItems.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.tagFailedItems = checkBoxTagFailedItems.isSelected();

            workflowDesignerForm.updateOperationListView(operation);
        }

        // Runs after the guard, following the stored flag, so a suspended click leaves the name
        // field's state as it was.
        textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelSplitRegex = new JLabel();
        textFieldSplitRegex = new JTextPaneWithParameterHighlight();
        labelMinLength = new JLabel();
        spinnerMinLength = new AutoCommitIntegerJSpinner();
        labelCharacters = new JLabel();
        labelMaxWordLength = new JLabel();
        spinnerMaxLength = new AutoCommitIntegerJSpinner();
        labelCharacters2 = new JLabel();
        labelExportLocation = new JLabel();
        textFieldExportLocation = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        checkBoxTagFailedItems = new JCheckBox();
        textFieldTagFailedItemsName = new JTextPaneWithParameterHighlight();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, 50dlu, $lcgap, default:grow, $lcgap, default",
            "8*(default, $lgap), default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("WordListExportPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        textFieldScope.setText(bundle.getString("WordListExportPanel.textFieldScope.text"));
        add(textFieldScope, CC.xywh(3, 1, 5, 1));

        //---- labelSplitRegex ----
        labelSplitRegex.setText(bundle.getString("WordListExportPanel.labelSplitRegex.text"));
        add(labelSplitRegex, CC.xy(1, 3));

        //---- textFieldSplitRegex ----
        textFieldSplitRegex.setText(bundle.getString("WordListExportPanel.textFieldSplitRegex.text"));
        add(textFieldSplitRegex, CC.xywh(3, 3, 5, 1));

        //---- labelMinLength ----
        labelMinLength.setText(bundle.getString("WordListExportPanel.labelMinLength.text"));
        add(labelMinLength, CC.xy(1, 5));

        //---- spinnerMinLength ----
        spinnerMinLength.setModel(new SpinnerNumberModel(768, 1, null, 1));
        spinnerMinLength.addChangeListener(e -> spinnerMinLengthStateChanged(e));
        add(spinnerMinLength, CC.xy(3, 5));

        //---- labelCharacters ----
        labelCharacters.setText(bundle.getString("WordListExportPanel.labelCharacters.text"));
        add(labelCharacters, CC.xy(5, 5));

        //---- labelMaxWordLength ----
        labelMaxWordLength.setText(bundle.getString("WordListExportPanel.labelMaxWordLength.text"));
        add(labelMaxWordLength, CC.xy(1, 7));

        //---- spinnerMaxLength ----
        spinnerMaxLength.setModel(new SpinnerNumberModel(768, 1, null, 1));
        spinnerMaxLength.addChangeListener(e -> spinnerMaxLengthStateChanged(e));
        add(spinnerMaxLength, CC.xy(3, 7));

        //---- labelCharacters2 ----
        labelCharacters2.setText(bundle.getString("WordListExportPanel.labelCharacters2.text"));
        add(labelCharacters2, CC.xy(5, 7));

        //---- labelExportLocation ----
        labelExportLocation.setText(bundle.getString("WordListExportPanel.labelExportLocation.text"));
        add(labelExportLocation, CC.xy(1, 9));

        //---- textFieldExportLocation ----
        textFieldExportLocation.setText(bundle.getString("WordListExportPanel.textFieldExportLocation.text"));
        // Spans columns 3 to 5 so the Browse button fits in column 7 of the same row.
        add(textFieldExportLocation, CC.xywh(3, 9, 3, 1));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("WordListExportPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(7, 9));

        //---- checkBoxTagFailedItems ----
        checkBoxTagFailedItems.setText(bundle.getString("WordListExportPanel.checkBoxTagFailedItems.text"));
        checkBoxTagFailedItems.addActionListener(e -> checkBoxTagFailedItemsActionPerformed(e));
        add(checkBoxTagFailedItems, CC.xy(1, 11));
        add(textFieldTagFailedItemsName, CC.xywh(3, 11, 5, 1));

        //======== panelQuery ========
        {
            panelQuery.setLayout(new FormLayout(
                "default, $lcgap, default:grow, 2*($lcgap, default)",
                "default"));

            //---- labelQuery ----
            labelQuery.setText(bundle.getString("WordListExportPanel.labelQuery.text"));
            panelQuery.add(labelQuery, CC.xy(1, 1));

            //---- textFieldQuery ----
            textFieldQuery.setText("{last_word_list_export_file}");
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            // OR-ing with BOLD keeps any style already on the font, such as italic, instead of
            // replacing it.
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xywh(3, 1, 5, 1));
        }
        // Spans all seven columns on row 15, below the empty row 13.
        add(panelQuery, CC.xywh(1, 15, 7, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

}
