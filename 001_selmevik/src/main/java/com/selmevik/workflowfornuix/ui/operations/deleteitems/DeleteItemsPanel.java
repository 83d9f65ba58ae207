/*
 * Edits the scope string of a delete-items operation through a single parameter-highlighting text
 * pane beside a label. Text changes are written to operation.scope only when suspended is not set,
 * a designer form is attached and the text actually differs. Each such change marks the workflow
 * modified and refreshes the operation's entry in the designer's list view, while updateUi pushes
 * the stored scope back into the pane.
 */
package com.selmevik.workflowfornuix.ui.operations.deleteitems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.DeleteItemsOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.util.ResourceBundle;

import javax.swing.JLabel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DeleteItemsPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(DeleteItemsPanel.class);
    private DeleteItemsOperation operation;
    
    /**
     * The listener is attached after initComponents creates the pane; the constructor does not
     * fill the pane, so the stored scope appears once updateUi is called.
     */
    public DeleteItemsPanel(DeleteItemsOperation operation) {
        this.operation = operation;
        initComponents();
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
    }
    
    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
    }
    
    private void textFieldScopeChanged() {
        if(!suspended && workflowDesignerForm!=null) {
            // The equality check stops a write-back of identical text, such as the one updateUi
            // causes, from flagging the workflow as modified.
            if(!operation.scope.equals(textFieldScope.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = textFieldScope.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, default:grow",
            "default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("DeleteItemsPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));
        add(textFieldScope, CC.xy(3, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
