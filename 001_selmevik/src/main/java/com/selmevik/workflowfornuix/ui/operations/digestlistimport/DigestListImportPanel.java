/*
 * Binds the four settings of a digest list import operation to form controls, in both directions.
 * updateUi copies the operation's fields into the controls. Each control has its own handler that
 * writes its one field back, marks the operation modified and asks the inherited
 * workflowDesignerForm to refresh the operation list. A handler does this only when the panel is
 * not suspended, a designer form is set and the new value differs from the stored one. The browse
 * button only fills the source path field, so a chosen file reaches the operation through that
 * field's handler.
 */
package com.selmevik.workflowfornuix.ui.operations.digestlistimport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.digestlist.DigestLocation;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.DigestListImportOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Editor for the digest list name, the file of MD5 hashes to import, the location of the new list
 * and the overwrite flag. Each edit is written straight to the operation.
 */
public class DigestListImportPanel extends OperationEditorPanel {

    /**
     * Used for the file chooser title and its filter names. The control texts come from the bundle
     * that initComponents reads.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Handlers assign the public fields of this operation directly, so each accepted edit changes
     * the operation at once.
     */
    private DigestListImportOperation operation;

    private JLabel labelDigestListName;
    private JTextPaneWithParameterHighlight textFieldDigestListName;
    private JLabel labelImportFromLocation;
    private JTextPaneWithParameterHighlight textFieldImportFromLocation;
    private JButton buttonBrowseImportFromLocation;
    private JLabel labelImportToLocation;
    private JComboBox<DigestLocation> comboBoxImportToLocation;
    private JCheckBox checkBoxOverwriteIfExists;

    public DigestListImportPanel(DigestListImportOperation operation) {
        this.operation = operation;
        initComponents();
        // The model must hold every DigestLocation before updateUi runs. A non-editable combo box
        // ignores setSelectedItem for an item that is not in its model.
        comboBoxImportToLocation.setModel(new DefaultComboBoxModel<>(DigestLocation.values()));
        // The two text fields report edits through JTextComponentChangeListener. The combo box and
        // the check box got action listeners in initComponents.
        JTextComponentChangeListener.addChangeListener(textFieldDigestListName, e -> textFieldDigestListNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldImportFromLocation, e -> textFieldImportFromLocationChanged());
        // updateUi leaves suspended as it is. The handlers' equality checks are what stop a value
        // that matches the operation from being stored again and marked as modified.
        updateUi();
    }

    @Override
    public void updateUi() {
        textFieldDigestListName.setText(operation.digestListName);
        textFieldImportFromLocation.setText(operation.importFromLocation);
        comboBoxImportToLocation.setSelectedItem(operation.importToLocation);
        checkBoxOverwriteIfExists.setSelected(operation.overwriteIfExists);
    }

    private void textFieldDigestListNameChanged() {
        String listName = textFieldDigestListName.getText();
        // If the panel is suspended, no designer form is attached, or the text equals the stored
        // name, the operation is left alone. For example, typing "B" after an empty name compares
        // "" with "B", stores "B" and sets the modified flag.
        if (!suspended && workflowDesignerForm != null && !operation.digestListName.equals(listName)) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.digestListName = listName;
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldImportFromLocationChanged() {
        String importFromLocation = textFieldImportFromLocation.getText();
        // Same guards as the name handler. A path filled in by the browse button arrives here too.
        if (!suspended && workflowDesignerForm != null && !operation.importFromLocation.equals(importFromLocation)) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.importFromLocation = importFromLocation;
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void comboBoxImportToLocationActionPerformed(ActionEvent e) {
        DigestLocation location = (DigestLocation) comboBoxImportToLocation.getSelectedItem();
        // Enum constants are singletons, so != is the equality test here.
        if (!suspended && workflowDesignerForm != null && operation.importToLocation != location) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.importToLocation = location;
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxOverwriteIfExistsActionPerformed(ActionEvent e) {
        boolean overwrite = checkBoxOverwriteIfExists.isSelected();
        // A click that leaves the box equal to the stored flag, as in updateUi, changes nothing.
        if (!suspended && workflowDesignerForm != null && operation.overwriteIfExists != overwrite) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.overwriteIfExists = overwrite;
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void buttonBrowseImportFromLocationActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
        jFileChooser.addChoosableFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Csv"), "csv"));
        jFileChooser.addChoosableFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"), "tsv"));
        // CSV and TSV are added as choices, and the TXT filter is made the current one, so the
        // dialog opens on text files.
        jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"));
        if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            // Only the field is set. Its change listener then stores the path under the usual
            // guards, and cancelling changes nothing.
            textFieldImportFromLocation.setText(jFileChooser.getSelectedFile().getAbsolutePath());
        }
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelDigestListName = new JLabel();
        textFieldDigestListName = new JTextPaneWithParameterHighlight();
        labelImportFromLocation = new JLabel();
        textFieldImportFromLocation = new JTextPaneWithParameterHighlight();
        buttonBrowseImportFromLocation = new JButton();
        labelImportToLocation = new JLabel();
        comboBoxImportToLocation = new JComboBox<>();
        checkBoxOverwriteIfExists = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, default:grow, $lcgap, default",
            "3*(default, $lgap), default"));

        //---- labelDigestListName ----
        labelDigestListName.setText(bundle.getString("DigestListImportPanel.labelDigestListName.text"));
        add(labelDigestListName, CC.xy(1, 1));
        // Columns 2 and 4 and rows 2, 4 and 6 are gaps, so controls sit at odd indices. The name
        // field spans columns 3 to 5, under the browse button's column.
        add(textFieldDigestListName, CC.xywh(3, 1, 3, 1));

        //---- labelImportFromLocation ----
        labelImportFromLocation.setText(bundle.getString("DigestListImportPanel.labelImportFromLocation.text"));
        add(labelImportFromLocation, CC.xy(1, 3));
        // The path field takes only the growing column 3 and leaves column 5 for the browse
        // button.
        add(textFieldImportFromLocation, CC.xy(3, 3));

        //---- buttonBrowseImportFromLocation ----
        buttonBrowseImportFromLocation.setText(bundle.getString("DigestListImportPanel.buttonBrowseImportFromLocation.text"));
        buttonBrowseImportFromLocation.addActionListener(e -> buttonBrowseImportFromLocationActionPerformed(e));
        add(buttonBrowseImportFromLocation, CC.xy(5, 3));

        //---- labelImportToLocation ----
        labelImportToLocation.setText(bundle.getString("DigestListImportPanel.labelImportToLocation.text"));
        add(labelImportToLocation, CC.xy(1, 5));
        comboBoxImportToLocation.addActionListener(e -> comboBoxImportToLocationActionPerformed(e));
        // Left alignment keeps the combo box at its preferred width instead of stretching it
        // across the growing column.
        add(comboBoxImportToLocation, CC.xy(3, 5, CC.LEFT, CC.DEFAULT));

        //---- checkBoxOverwriteIfExists ----
        checkBoxOverwriteIfExists.setText(bundle.getString("DigestListImportPanel.checkBoxOverwriteIfExists.text"));
        checkBoxOverwriteIfExists.addActionListener(e -> checkBoxOverwriteIfExistsActionPerformed(e));
        // The overwrite box has no label of its own and sits in the field column on the last row.
        add(checkBoxOverwriteIfExists, CC.xy(3, 7));
    }
}
