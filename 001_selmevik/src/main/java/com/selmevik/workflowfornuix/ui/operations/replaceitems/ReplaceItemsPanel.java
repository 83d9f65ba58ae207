package com.selmevik.workflowfornuix.ui.operations.replaceitems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.ReplaceItemsOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 *
 * Panel used to edit a Replace Items operation.
 *
 */
public class ReplaceItemsPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(ReplaceItemsPanel.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private ReplaceItemsOperation operation;

    private JLabel labelMatchItemsBy;
    private JCheckBox checkBoxMatchItemsByMD5;
    private JCheckBox checkBoxMatchItemsByGUID;
    private JLabel labelSourceFolder;
    private JTextPaneWithParameterHighlight textFieldSourceFolder;
    private JButton buttonBrowse;
    private JCheckBox checkBoxKeepOriginal;

    public ReplaceItemsPanel(ReplaceItemsOperation operation) {
        this.operation = operation;

        initComponents();

        // Only the folder text gets a change listener here; keep-original is wired in
        // initComponents, and the MD5 and GUID boxes have no listener.
        JTextComponentChangeListener.addChangeListener(textFieldSourceFolder, e -> textFieldSourceFolderScopeChanged());
    }

    /**
     * Update the UI to reflect the current operation settings.
     *
     * @see OperationEditorPanel#updateUi()
     */
    @Override
    public void updateUi() {
        // Only the folder and keep-original are read back. The MD5 and GUID boxes keep the fixed
        // state set in initComponents.
        textFieldSourceFolder.setText(operation.sourceFolder);
        checkBoxKeepOriginal.setSelected(operation.keepOriginal);
    }

    /**
     * handles the event of the button to select the source folder being pressed
     *
     * @param e the action event from the button being pressed
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        // The current field text seeds both the start directory and the preselection, so the
        // dialog opens near the last choice.
        jFileChooser.setCurrentDirectory(new File(textFieldSourceFolder.getText()));
        // Only folders can be picked, matching what the field holds.
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle( iu.getString("ReplaceItemsPanel.SelectReplacementTextFilesFolderTitle") );
        jFileChooser.setSelectedFile(new File(textFieldSourceFolder.getText()));
        int returnVal = jFileChooser.showDialog( ReplaceItemsPanel.this, iu.getString("General.Dialogs.Select") );

        // Cancel or close leaves both the field and the operation unchanged.
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            // Only the field is written here; the change listener registered in the constructor
            // carries the new path into operation.sourceFolder.
            textFieldSourceFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * handles the event of the source folder text field changing
     *
     * Updates the operation and then the UI
     */
    private void textFieldSourceFolderScopeChanged() {
        // Ignored while suspended or with no designer form, so the operation is left untouched.
        if(!suspended && workflowDesignerForm != null) {
            if(!operation.sourceFolder.equals(textFieldSourceFolder.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.sourceFolder = textFieldSourceFolder.getText();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * handles the event of the check box "MD5" being pressed
     *
     * The checkbox is disabled, so nothing is done here.
     *
     * @param e the event of the check box being pressed
     *
     */
    private void checkBoxMatchItemsByMD5ActionPerformed(ActionEvent e) {
        // not to be implemented, it is disabled
    }

    /**
     * handles the event of the check box "KeepOriginal" being pressed
     *
     * Updates the operation and then the UI
     *
     * @param e the event of the check box being pressed
     *
     */
    private void checkBoxKeepOriginalActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null) {
            // Compares before writing, so a click that ends in the stored state does not mark the
            // workflow modified.
            if(operation.keepOriginal != checkBoxKeepOriginal.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.keepOriginal = checkBoxKeepOriginal.isSelected();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelMatchItemsBy = new JLabel();
        checkBoxMatchItemsByMD5 = new JCheckBox();
        checkBoxMatchItemsByGUID = new JCheckBox();
        labelSourceFolder = new JLabel();
        textFieldSourceFolder = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        checkBoxKeepOriginal = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, default:grow, $lcgap, default",
            "2*(default, $lgap), default, $nlgap, 3*(default, $lgap), default"));

        //---- labelMatchItemsBy ----
        labelMatchItemsBy.setText(bundle.getString("ReplaceItemsPanel.labelMatchItemsBy.text"));
        // Rows expand to 13. Content sits at 1, 3, 5 and 7, and the wider $nlgap at row 6 sets off
        // the keep-original row.
        add(labelMatchItemsBy, CC.xy(1, 1));

        //---- checkBoxMatchItemsByMD5 ----
        checkBoxMatchItemsByMD5.setText(bundle.getString("ReplaceItemsPanel.checkBoxMatchItemsByMD5.text"));
        // Both match options are shown ticked and disabled. They are display-only and are neither
        // stored in nor read from the operation.
        checkBoxMatchItemsByMD5.setSelected(true);
        checkBoxMatchItemsByMD5.setEnabled(false);
        add(checkBoxMatchItemsByMD5, CC.xywh(3, 1, 3, 1));

        //---- checkBoxMatchItemsByGUID ----
        checkBoxMatchItemsByGUID.setText(bundle.getString("ReplaceItemsPanel.checkBoxMatchItemsByGUID.text"));
        checkBoxMatchItemsByGUID.setSelected(true);
        checkBoxMatchItemsByGUID.setEnabled(false);
        add(checkBoxMatchItemsByGUID, CC.xy(3, 3));

        //---- labelSourceFolder ----
        labelSourceFolder.setText(bundle.getString("ReplaceItemsPanel.labelSourceFolder.text"));
        add(labelSourceFolder, CC.xy(1, 5));

        //---- textFieldSourceFolder ----
        textFieldSourceFolder.setText("{case_folder}\\Export\\{last_production_set_name}");
        add(textFieldSourceFolder, CC.xy(3, 5));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("ReplaceItemsPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(5, 5));

        //---- checkBoxKeepOriginal ----
        checkBoxKeepOriginal.setText(bundle.getString("ReplaceItemsPanel.checkBoxKeepOriginal.text"));
        checkBoxKeepOriginal.addActionListener(e -> checkBoxKeepOriginalActionPerformed(e));
        // Spans all five columns, so the checkbox runs under both the label and the field.
        add(checkBoxKeepOriginal, CC.xywh(1, 7, 5, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }
}
