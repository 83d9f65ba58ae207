package com.selmevik.workflowfornuix.ui.operations.removetext;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.RemoveTextOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.util.ResourceBundle;

import javax.swing.JLabel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 *
 * Panel used to edit a Remove Text operation.
 *
 */
public class RemoveTextPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(RemoveTextPanel.class);

    private RemoveTextOperation operation;

    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;

    public RemoveTextPanel(RemoveTextOperation operation) {
        this.operation = operation;

        // initComponents creates textFieldScope, so it has to run before the listener is
        // registered.
        initComponents();
        
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
    }

    /**
     * Update the UI to reflect the current operation settings.
     *
     * Reflects the scope value in the UI.
     *
     * @see OperationEditorPanel#updateUi()
     */
    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
    }

    /**
     * Handler for a change to the scope text field. Pushes the changes to the operation.
     */
    private void textFieldScopeChanged() {
        // Edits are dropped, not queued, while suspended or with no designer form.
        if(!suspended && workflowDesignerForm != null) {
            // Equal text leaves both the modified flag and the list view untouched.
            if(!operation.scope.equals(textFieldScope.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = textFieldScope.getText();
                
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * The row spec expands to 15 rows (3×2 + 1 + 1 + 3×2 + 1), but only row 1 is used.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, default:grow, $lcgap, default",
            "3*(default, $lgap), default, $nlgap, 3*(default, $lgap), default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("RemoveTextPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));
        // Spanning columns 3 to 5 lets the field reach the right edge even though column 5 holds
        // nothing here.
        add(textFieldScope, CC.xywh(3, 1, 3, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }
}
