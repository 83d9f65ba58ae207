/*
 * Editor panel for a detect-threading operation that lets the user edit its scope, cluster run
 * name and ignore-immaterial-family-items flag. updateUi copies the operation's values into the
 * controls. Each control's listener writes back only when the panel is not suspended, a designer
 * form is attached and the value actually differs; it then marks the workflow as modified and
 * refreshes the designer's operation list.
 */
package com.selmevik.workflowfornuix.ui.operations.detectthreadingattachmentimplied;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.DetectThreadingAttachmentImpliedOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DetectThreadingAttachmentImpliedPanel extends OperationEditorPanel {

    private static final Logger LOGGER = LogManager.getLogger(DetectThreadingAttachmentImpliedPanel.class);

    private DetectThreadingAttachmentImpliedOperation operation;

    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelClusterName;
    private JTextPaneWithParameterHighlight textFieldClusterRunName;
    private JCheckBox checkBoxIgnoreImmaterialFamilyItems;

    /**
     * The change listeners are registered after initComponents, because the text panes are null
     * until then. The constructor does not fill the controls; updateUi must be called for that.
     */
    public DetectThreadingAttachmentImpliedPanel(DetectThreadingAttachmentImpliedOperation operation) {
        this.operation = operation;
        initComponents();
        JTextComponentChangeListener.addChangeListener(textFieldClusterRunName, e -> textFieldClusterRunNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
    }

    @Override
    public void updateUi() {
        // These setText calls fire the change listeners. When not suspended, the equals checks
        // keep unchanged values from marking the workflow modified.
        textFieldClusterRunName.setText(operation.clusterRunName);
        textFieldScope.setText(operation.scope);
        checkBoxIgnoreImmaterialFamilyItems.setSelected(operation.ignoreImmaterialFamilyItems);
    }

    private void textFieldClusterRunNameChanged() {
        if (!suspended) {
            // With no designer form attached, edits stay in the text pane and do not reach the
            // operation.
            if ((workflowDesignerForm != null) && (!operation.clusterRunName.equals(textFieldClusterRunName.getText()))) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.clusterRunName = textFieldClusterRunName.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void checkBoxIgnoreImmaterialFamilyItemsActionPerformed(ActionEvent e) {
        if (!suspended) {
            // Action events come from user clicks; setSelected in updateUi does not fire them.
            if ((workflowDesignerForm != null) && (operation.ignoreImmaterialFamilyItems != checkBoxIgnoreImmaterialFamilyItems.isSelected())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.ignoreImmaterialFamilyItems = checkBoxIgnoreImmaterialFamilyItems.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void textFieldScopeChanged() {
        if (!suspended) {
            if ((workflowDesignerForm != null) && (!operation.scope.equals(textFieldScope.getText()))) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = textFieldScope.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void initComponents() {
        // Label texts come from the WorkflowText bundle, keyed by panel and control name.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelClusterName = new JLabel();
        textFieldClusterRunName = new JTextPaneWithParameterHighlight();
        checkBoxIgnoreImmaterialFamilyItems = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, [100dlu,default], $lcgap, default:grow",
            "3*(default, $lgap), default, $nlgap, 3*(default, $lgap), default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("DetectThreadingAttachmentImpliedPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        add(textFieldScope, CC.xywh(3, 1, 3, 1));

        //---- labelClusterName ----
        labelClusterName.setText(bundle.getString("DetectThreadingAttachmentImpliedPanel.labelClusterName.text"));
        add(labelClusterName, CC.xy(1, 3));
        // The cluster run name field occupies only column 3.
        add(textFieldClusterRunName, CC.xy(3, 3));

        //---- checkBoxIgnoreImmaterialFamilyItems ----
        checkBoxIgnoreImmaterialFamilyItems.setText(bundle.getString("DetectThreadingAttachmentImpliedPanel.checkBoxIgnoreImmaterialFamilyItems.text"));
        checkBoxIgnoreImmaterialFamilyItems.addActionListener(e -> checkBoxIgnoreImmaterialFamilyItemsActionPerformed(e));
        // The checkbox spans columns 1 to 3 and so starts under the labels.
        add(checkBoxIgnoreImmaterialFamilyItems, CC.xywh(1, 5, 3, 1));
    }
}
