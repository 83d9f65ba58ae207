/*
 * Edits the item set name of a delete-item-set operation through one text pane and rejects names
 * containing a semicolon. When the pane's text changes and differs from the stored name, a
 * semicolon brings up an error dialog and is stripped from the pane. Any other text is stored in
 * the operation, which is then marked modified and refreshed in the designer's list view. Nothing
 * is written while suspended is set or no designer form is attached.
 */
package com.selmevik.workflowfornuix.ui.operations.deleteitemset;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.DeleteItemSetOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class DeleteItemSetEditorPanel extends OperationEditorPanel {
    private DeleteItemSetOperation operation;
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    public DeleteItemSetEditorPanel(DeleteItemSetOperation operation) {
        this.operation = operation;
        initComponents();
        JTextComponentChangeListener.addChangeListener(textFieldItemSetName, e -> textFieldItemSetNameChanged());
    }
    
    private void textFieldItemSetNameChanged() {
        if(!suspended && workflowDesignerForm!=null) {
            if(!operation.itemSetName.equals(textFieldItemSetName.getText())) {
                // For example, typing "a;b" shows the dialog and leaves "ab" in the pane; the
                // operation is not touched in this branch, so itemSetName only ever receives text
                // without a semicolon.
                if(textFieldItemSetName.getText().contains(";")) {
                    String[] options = {iu.getString("General.Dialogs.Ok")};
                    // The option dialog is modal and offers a single localized OK button, so the
                    // semicolon is stripped only after the user dismisses it.
                    JOptionPane.showOptionDialog(
                            this,
                            iu.getString("DeleteItemSetEditorPanel.CannotContainSemiColon"),
                            workflowDesignerForm.getWindowName(),
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.ERROR_MESSAGE,
                            null,
                            options,
                            options[0]);
                    // replace removes every semicolon in the text, not only the one just typed.
                    textFieldItemSetName.setText(textFieldItemSetName.getText().replace(";","")); //Remove semi colon
                } else {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.itemSetName = textFieldItemSetName.getText();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    @Override
    public void updateUi() {
        textFieldItemSetName.setText(operation.itemSetName);
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelItemSetName = new JLabel();
        textFieldItemSetName = new JTextPaneWithParameterHighlight();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, [50dlu,pref,200dlu]:grow",
            "default"));

        //---- labelItemSetName ----
        labelItemSetName.setText(bundle.getString("DeleteItemSetEditorPanel.labelItemSetName.text"));
        // The pane's column uses a bounded size with a 50dlu lower bound, the preferred width and
        // a 200dlu upper bound, and is marked to grow with the panel.
        add(labelItemSetName, CC.xy(1, 1));
        add(textFieldItemSetName, CC.xy(3, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelItemSetName;
    private JTextPaneWithParameterHighlight textFieldItemSetName;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
