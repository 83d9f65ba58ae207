/*
 * Edits the settings of an untag-items operation: a scope query, a removal method, which tags to
 * remove and a tag prefix. The constructor builds the form, attaches change listeners and fills
 * the combo boxes from the enum values. updateUi copies the operation's fields into the widgets.
 * Each handler writes a changed value back into the shared operation, marks it as modified and
 * asks the designer form to refresh its list entry. The prefix field and its label are enabled
 * only while "tags to remove" is BY_PREFIX.
 */
package com.selmevik.workflowfornuix.ui.operations.untagitems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.UntagItemsOperation;
import com.selmevik.workflowfornuix.execution.options.untagitems.TagsToRemove;
import com.selmevik.workflowfornuix.execution.options.untagitems.UntagItemsMethod;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Editor panel bound to one UntagItemsOperation, which it reads in updateUi and writes from its
 * event handlers.
 */
public class UntagItemsPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(UntagItemsPanel.class);

    /**
     * The operation being edited; every handler changes its public fields directly instead of
     * working on a copy.
     */
    private UntagItemsOperation operation;

    //<editor-fold desc="GUI variables" defaultstate="collapsed">
    private JLabel labelScopeQuery;
    private JTextPaneWithParameterHighlight textFieldScopeQuery;
    private JLabel labelRemoveTagsMethod;
    private JComboBox comboBoxRemoveTagsMethod;
    private JLabel labelTagsToRemove;
    private JComboBox comboBoxTagsToRemove;
    private JLabel labelTagPrefix;
    private JTextPaneWithParameterHighlight textFieldTagPrefix;
    //</editor-fold>

    public UntagItemsPanel(UntagItemsOperation operation) {
        // The operation must be assigned before initComponents and the listeners, because
        // updateEnabled at the end reads operation.tagsToRemove.
        this.operation = operation;

        // The widgets are created here, so the listener and model calls below would hit null
        // fields if they ran first.
        initComponents();

        // Hook up event listeners
        JTextComponentChangeListener.addChangeListener(textFieldTagPrefix,
                e -> textFieldTagPrefixChanged());

        JTextComponentChangeListener.addChangeListener(textFieldScopeQuery,
                e -> textFieldScopeQueryChanged());

        // Set ComboBox content
        comboBoxRemoveTagsMethod.setModel(new DefaultComboBoxModel<>(UntagItemsMethod.values()));
        // The models hold every constant of each enum, so any value stored in the operation can be
        // selected in updateUi.
        comboBoxTagsToRemove.setModel(new DefaultComboBoxModel<>(TagsToRemove.values()));

        // Sets the prefix field's enabled state from the stored operation before the user changes
        // anything.
        updateEnabled();
    }


    /**
     * Updates the UI components of this panel based on the content of
     * the operation object. This includes the contents of the text fields
     * and combo boxes.
     */
    @Override public void updateUi() {
        // setText fires the document listeners hooked up in the constructor, but the handlers
        // change nothing while the text already equals the operation field or while the panel is
        // suspended.
        textFieldTagPrefix.setText(operation.tagPrefix);
        textFieldScopeQuery.setText(operation.scope);

        comboBoxRemoveTagsMethod.setSelectedItem(operation.untagItemsMethod);
        comboBoxTagsToRemove.setSelectedItem(operation.tagsToRemove);
    }


    /**
     * Writes the edited prefix back only when editing is not suspended, a designer form is
     * attached and the text really differs. Without the equality check, reloading the same text
     * would mark the workflow as modified. tagPrefix must be non-null here because equals is
     * called on it.
     */
    private void textFieldTagPrefixChanged() {
        if (! suspended && workflowDesignerForm != null
                && ! operation.tagPrefix.equals(textFieldTagPrefix.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.tagPrefix = textFieldTagPrefix.getText();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same pattern as the prefix handler, applied to the scope query.
     */
    private void textFieldScopeQueryChanged() {
        if (! suspended && workflowDesignerForm != null
                && ! operation.scope.equals(textFieldScopeQuery.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScopeQuery.getText();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Event handling for <code>comboBoxRemoveTagsMethod</code>. Runs when the
     * user makes a selection.
     *
     * @param e The triggering event.
     */
    private void comboBoxRemoveTagsMethodActionPerformed(ActionEvent e) {
        // The comparison uses the enum's equals, so choosing the same method again neither sets
        // the modified flag nor refreshes the list.
        if (! suspended && workflowDesignerForm != null
                && ! operation.untagItemsMethod.equals(comboBoxRemoveTagsMethod.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.untagItemsMethod = (UntagItemsMethod) comboBoxRemoveTagsMethod.getSelectedItem();

            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Event handling for <code>comboBoxTagsToRemove</code>. Runs when the
     * user makes a selection.
     *
     * @param e The triggering event.
     */
    private void comboBoxTagsToRemoveActionPerformed(ActionEvent e) {
        // After the guarded update, updateEnabled runs on every action, including ones the guard
        // skipped.
        if (! suspended && workflowDesignerForm != null
                && ! operation.tagsToRemove.equals(comboBoxTagsToRemove.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.tagsToRemove = (TagsToRemove) comboBoxTagsToRemove.getSelectedItem();

            workflowDesignerForm.updateOperationListView(operation);
        }
        // Reads operation.tagsToRemove, not the combo's selection, so if the guard skipped the
        // update, the prefix field keeps following the stored value.
        updateEnabled();
    }

    /**
     * Update the enabled/disabled state of various UI elements, depending
     * on other selections.
     */
    private void updateEnabled() {
        // Any value other than BY_PREFIX disables both the prefix label and its field.
        boolean enabled = operation.tagsToRemove == TagsToRemove.BY_PREFIX;
        textFieldTagPrefix.setEnabled(enabled);
        labelTagPrefix.setEnabled(enabled);
    }


    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelScopeQuery = new JLabel();
        textFieldScopeQuery = new JTextPaneWithParameterHighlight();
        labelRemoveTagsMethod = new JLabel();
        comboBoxRemoveTagsMethod = new JComboBox();
        labelTagsToRemove = new JLabel();
        comboBoxTagsToRemove = new JComboBox();
        labelTagPrefix = new JLabel();
        textFieldTagPrefix = new JTextPaneWithParameterHighlight();

        //======== this ========
        setLayout(new FormLayout(
            "2*(default, $lcgap), default:grow",
            "3*(default, $lgap), default"));

        //---- labelScopeQuery ----
        labelScopeQuery.setText(bundle.getString("UntagItemsPanel.labelScopeQuery.text"));
        add(labelScopeQuery, CC.xy(1, 1));

        //---- textFieldScopeQuery ----
        add(textFieldScopeQuery, CC.xywh(3, 1, 3, 1));

        //---- labelRemoveTagsMethod ----
        labelRemoveTagsMethod.setText(bundle.getString("UntagItemsPanel.labelRemoveTagsMethod.text"));
        add(labelRemoveTagsMethod, CC.xy(1, 3));

        //---- comboBoxRemoveTagsMethod ----
        comboBoxRemoveTagsMethod.addActionListener(e -> comboBoxRemoveTagsMethodActionPerformed(e));
        add(comboBoxRemoveTagsMethod, CC.xy(3, 3));

        //---- labelTagsToRemove ----
        labelTagsToRemove.setText(bundle.getString("UntagItemsPanel.labelTagsToRemove.text"));
        add(labelTagsToRemove, CC.xy(1, 5));

        //---- comboBoxTagsToRemove ----
        comboBoxTagsToRemove.addActionListener(e -> comboBoxTagsToRemoveActionPerformed(e));
        add(comboBoxTagsToRemove, CC.xy(3, 5));

        //---- labelTagPrefix ----
        labelTagPrefix.setText(bundle.getString("UntagItemsPanel.labelTagPrefix.text"));
        add(labelTagPrefix, CC.xy(1, 7));

        //---- textFieldTagPrefix ----
        add(textFieldTagPrefix, CC.xywh(3, 7, 3, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

}
