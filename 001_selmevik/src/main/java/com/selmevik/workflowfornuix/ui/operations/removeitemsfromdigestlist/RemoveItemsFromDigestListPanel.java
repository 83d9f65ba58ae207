package com.selmevik.workflowfornuix.ui.operations.removeitemsfromdigestlist;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.RemoveItemsFromDigestListOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.util.ResourceBundle;

import javax.swing.JLabel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 *
 * Panel used to edit a Remove Items From Digest List operation.
 *
 */
public class RemoveItemsFromDigestListPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(RemoveItemsFromDigestListPanel.class);

    private RemoveItemsFromDigestListOperation operation;

    private JLabel labelSearchScope;
    private JTextPaneWithParameterHighlight textFieldSearchScope;
    private JLabel labelDigestListName;
    private JTextPaneWithParameterHighlight textFieldDigestListName;

    /**
     * Stores a reference to the operation, not a copy, so the handlers below edit the caller's
     * operation object directly.
     */
    public RemoveItemsFromDigestListPanel(RemoveItemsFromDigestListOperation operation) {
        this.operation = operation;

        // initComponents creates the text panes, so it must run before the listeners are attached
        // or addChangeListener would be given null.
        initComponents();
        
        JTextComponentChangeListener.addChangeListener(textFieldSearchScope, e -> textFieldSearchScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDigestListName, e -> textFieldDigestListNameChanged());
    }

    /**
     * Update the UI to reflect the current operation settings.
     *
     * Reflects the search scope and list name values in the UI.
     *
     * @see OperationEditorPanel#updateUi()
     */
    @Override
    public void updateUi() {
        // If these writes fire the change handlers, the equality checks there keep identical
        // values from marking the workflow modified.
        textFieldSearchScope.setText(operation.scope);
        textFieldDigestListName.setText(operation.digestListName);
    }

    /**
     * Handler for a change to the search scope text field.
     * Pushes the changes to the operation.
     */
    private void textFieldSearchScopeChanged() {
        // Edits made while suspended is set, or before a designer form is attached, are dropped
        // and never reach the operation.
        if(!suspended && workflowDesignerForm != null) {
            String scope = textFieldSearchScope.getText();

            // Only a real difference sets modifiedSinceWorkflowSaved and refreshes the list view;
            // retyping the same text changes nothing.
            if(!operation.scope.equals(scope)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = scope;

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Handler for a change to the list name text field.
     * Pushes the changes to the operation.
     */
    private void textFieldDigestListNameChanged() {
        if(!suspended && workflowDesignerForm != null) {
            String listName = textFieldDigestListName.getText();

            if(!operation.digestListName.equals(listName)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.digestListName = listName;

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Columns: 1 holds labels, 2 is a gap, 3 grows with the panel. Rows 1 and 3 hold content, with
     * gap row 2 between them.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelSearchScope = new JLabel();
        textFieldSearchScope = new JTextPaneWithParameterHighlight();
        labelDigestListName = new JLabel();
        textFieldDigestListName = new JTextPaneWithParameterHighlight();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, default:grow",
            "default, $lgap, default"));

        //---- labelSearchScope ----
        labelSearchScope.setText(bundle.getString("RemoveItemsFromDigestListPanel.labelSearchScope.text"));
        add(labelSearchScope, CC.xy(1, 1));
        add(textFieldSearchScope, CC.xy(3, 1));

        //---- labelDigestListName ----
        labelDigestListName.setText(bundle.getString("RemoveItemsFromDigestListPanel.labelDigestListName.text"));
        add(labelDigestListName, CC.xy(1, 3));
        add(textFieldDigestListName, CC.xy(3, 3));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }
}
