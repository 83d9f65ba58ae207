package com.selmevik.workflowfornuix.ui.operations.replacetext;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.ReplaceTextOperation;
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
 * Panel used to edit a Replace Text operation.
 *
 */
public class ReplaceTextPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(ReplaceTextPanel.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private ReplaceTextOperation operation;

    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelMatchItemsBy;
    private JCheckBox checkBoxMatchItemsByMD5;
    private JCheckBox checkBoxMatchItemsByGUID;
    private JLabel labelSourceFolder;
    private JTextPaneWithParameterHighlight textFieldSourceFolder;
    private JButton buttonBrowse;

    public ReplaceTextPanel(ReplaceTextOperation operation) {
        this.operation = operation;

        initComponents();

        // Both text panes exist only after initComponents, so the listeners must be added after
        // it.
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSourceFolder, e -> textFieldSourceFolderScopeChanged());
    }

    /**
     * Update the UI to reflect the current operation settings.
     *
     * @see OperationEditorPanel#updateUi()
     */
    @Override
    public void updateUi() {
        // All four settings are read back, including both match checkboxes, which here are
        // editable and stored in the operation.
        textFieldScope.setText(operation.scope);
        textFieldSourceFolder.setText(operation.sourceTextFilesFolder);
        checkBoxMatchItemsByMD5.setSelected(operation.matchItemsByMD5);
        checkBoxMatchItemsByGUID.setSelected(operation.matchItemsByGUID);
    }

    /**
     * handles the event of the button to select the folder to restore text data from is pressed
     *
     * @param e the action event from the button being pressed
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        // The current field text seeds the start directory and the preselection.
        jFileChooser.setCurrentDirectory(new File(textFieldSourceFolder.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle( iu.getString("ReplaceTextPanel.SelectReplacementTextFilesFolderTitle") );
        jFileChooser.setSelectedFile(new File(textFieldSourceFolder.getText()));
        int returnVal = jFileChooser.showDialog( ReplaceTextPanel.this, iu.getString("General.Dialogs.Select") );

        // Cancel or close leaves the field and the operation unchanged.
        if(returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            // Only the field is set here; its change listener copies the path into
            // sourceTextFilesFolder and marks the workflow modified.
            textFieldSourceFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * handles the event of the scope text field being changed
     *
     * Updates the operation and then the UI
     */
    private void textFieldScopeChanged() {
        // Edits made while suspended, or with no designer form, never reach the operation.
        if(!suspended && workflowDesignerForm != null) {
            if(!operation.scope.equals(textFieldScope.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = textFieldScope.getText();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * handles the event of the source folder text field changing
     *
     * Updates the operation and then the UI
     */
    private void textFieldSourceFolderScopeChanged() {
        if(!suspended && workflowDesignerForm != null) {
            // Only a real change to the folder text sets the modified flag and refreshes the list
            // view.
            if(!operation.sourceTextFilesFolder.equals(textFieldSourceFolder.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.sourceTextFilesFolder = textFieldSourceFolder.getText();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * handles the event of the check box "MD5" being pressed
     *
     * Updates the operation and then the UI
     *
     * @param e the event of the check box being pressed
     *
     */
    private void checkBoxMatchItemsByMD5ActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null) {
            // Compares first, so a click that ends in the stored state changes nothing.
            if(operation.matchItemsByMD5 != checkBoxMatchItemsByMD5.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.matchItemsByMD5 = checkBoxMatchItemsByMD5.isSelected();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * handles the event of the check box "GUID" being pressed
     *
     * Updates the operation and then the UI
     *
     * @param e the event of the check box being pressed
     *
     */
    private void checkBoxMatchItemsByGUIDActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null) {
            // The two match flags are updated independently. The panel allows both, either or
            // neither to be set.
            if(operation.matchItemsByGUID != checkBoxMatchItemsByGUID.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.matchItemsByGUID = checkBoxMatchItemsByGUID.isSelected();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelMatchItemsBy = new JLabel();
        checkBoxMatchItemsByMD5 = new JCheckBox();
        checkBoxMatchItemsByGUID = new JCheckBox();
        labelSourceFolder = new JLabel();
        textFieldSourceFolder = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, default:grow, $lcgap, default",
            "3*(default, $lgap), default, $nlgap, 3*(default, $lgap), default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("ReplaceTextPanel.labelScope.text"));
        // The row spec expands to 15 rows. Content sits at 1, 3, 5 and 7, and the rows from the
        // $nlgap at 8 onward are empty.
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        textFieldScope.setText("flag:audited has-production-set:0");
        // Spans columns 3 to 5 so the scope field lines up with the right edge of the browse
        // button below.
        add(textFieldScope, CC.xywh(3, 1, 3, 1));

        //---- labelMatchItemsBy ----
        labelMatchItemsBy.setText(bundle.getString("ReplaceTextPanel.labelMatchItemsBy.text"));
        add(labelMatchItemsBy, CC.xy(1, 3));

        //---- checkBoxMatchItemsByMD5 ----
        checkBoxMatchItemsByMD5.setText(bundle.getString("ReplaceTextPanel.checkBoxMatchItemsByMD5.text"));
        checkBoxMatchItemsByMD5.addActionListener(e -> checkBoxMatchItemsByMD5ActionPerformed(e));
        add(checkBoxMatchItemsByMD5, CC.xywh(3, 3, 3, 1));

        //---- checkBoxMatchItemsByGUID ----
        checkBoxMatchItemsByGUID.setText(bundle.getString("ReplaceTextPanel.checkBoxMatchItemsByGUID.text"));
        checkBoxMatchItemsByGUID.addActionListener(e -> checkBoxMatchItemsByGUIDActionPerformed(e));
        add(checkBoxMatchItemsByGUID, CC.xy(3, 5));

        //---- labelSourceFolder ----
        labelSourceFolder.setText(bundle.getString("ReplaceTextPanel.labelSourceFolder.text"));
        add(labelSourceFolder, CC.xy(1, 7));

        //---- textFieldSourceFolder ----
        textFieldSourceFolder.setText("{case_folder}\\Export\\{last_production_set_name}");
        add(textFieldSourceFolder, CC.xy(3, 7));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("ReplaceTextPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(5, 7));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }
}
