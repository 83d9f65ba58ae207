/*
 * Swing editor that binds the fields of a TagItemsOperation to form controls. The constructor
 * builds the controls, fills the two combo boxes from enum values and attaches change listeners.
 * updateUi then copies the operation's fields into the controls, and each control's handler copies
 * its value back. Every handler writes only when the panel is not suspended, a designer form is
 * attached and the value really differs; it then marks the operation modified and asks the form to
 * refresh the operation's entry. updateEnabled keeps the duplicate-key combo and the threshold
 * spinner and label enabled only while their matching option is on.
 */
package com.selmevik.workflowfornuix.ui.operations.tagitems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.AutoCommitDoubleJSpinner;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.TagItemsOperation;
import com.selmevik.workflowfornuix.execution.options.itemset.DeduplicateBy;
import com.selmevik.workflowfornuix.execution.options.matchitems.MatchScope;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class TagItemsPanel extends OperationEditorPanel {

    private static final Logger LOGGER = LogManager.getLogger(TagItemsPanel.class);
    /**
     * The operation edited in place: handlers assign its public fields directly, so every holder
     * of this same object sees each change at once.
     */
    private TagItemsOperation operation;

    public TagItemsPanel(TagItemsOperation operation) {
        this.operation = operation;
        initComponents();
        // The models can only be set after initComponents has created the combo boxes; the entries
        // follow the enum declaration order.
        comboBoxDuplicatesOfItemsInScopeBy.setModel(new DefaultComboBoxModel<>(DeduplicateBy.values()));
        comboBoxTagScope.setModel(new DefaultComboBoxModel<>(MatchScope.values()));
        // Text panes fire no action events, so a document change listener is what routes typing
        // into the operation.
        JTextComponentChangeListener.addChangeListener(textFieldScope, (ChangeEvent e) -> {
            textFieldScopeChanged();
        });
        JTextComponentChangeListener.addChangeListener(textFieldTagName, (ChangeEvent e) -> {
            textFieldTagChanged();
        });
        ((DefaultFormatter) ((JFormattedTextField)spinnerResemblanceThreshold.getEditor().getComponent(0)).getFormatter()).setCommitsOnValidEdit(true);
    }

    @Override
    public void updateUi() {
        // Handlers fired by these setters compare against the operation's own value, so a control
        // that ends up showing the stored value causes no write.
        textFieldScope.setText(operation.scope);
        textFieldTagName.setText(operation.tagName);
        comboBoxDuplicatesOfItemsInScopeBy.setSelectedItem(operation.duplicatesOfItemsInScopeBy);
        comboBoxTagScope.setSelectedItem(operation.tagScope);
        checkBoxDuplicatesOfItemsInScope.setSelected(operation.matchDuplicatesOfItemsInScope);
        checkBoxItemsInScope.setSelected(operation.matchItemsInScope);
        checkBoxCreateEmptyTags.setSelected(operation.matchCreateEmptyTags);
        checkBoxNearDuplicatesOfItemsInScope.setSelected(operation.matchNearDuplicatesOfItemsInScope);
        spinnerResemblanceThreshold.setValue(operation.nearDuplicatesResemblanceThreshold);
        // Runs last and reads the operation's flags rather than the checkboxes, so enabled states
        // match the loaded operation.
        updateEnabled();
    }

    private void textFieldScopeChanged() {
        // equals is called on operation.scope, so scope must be non-null whenever the text
        // changes.
        if(!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            // Refreshes the workflow list so the operation's row reflects the new scope text.
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldTagChanged() {
        if(!suspended && workflowDesignerForm != null && !operation.tagName.equals(textFieldTagName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.tagName = textFieldTagName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxItemsInScopeActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.matchItemsInScope != checkBoxItemsInScope.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.matchItemsInScope = checkBoxItemsInScope.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Unlike the other checkbox handlers, this one enables or disables the combo itself, and only
     * when the stored flag actually flips.
     */
    private void checkBoxDuplicatesOfItemsInScopeByActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null) {
            boolean isSelected = checkBoxDuplicatesOfItemsInScope.isSelected();
            if(operation.matchDuplicatesOfItemsInScope != isSelected) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.matchDuplicatesOfItemsInScope = isSelected;
                comboBoxDuplicatesOfItemsInScopeBy.setEnabled(isSelected);
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void comboBoxDuplicatesOfItemsInScopeByActionPerformed(ActionEvent e) {
        // Reference comparison is enough for enum constants; the combo model holds only
        // DeduplicateBy values, so the cast below cannot fail.
        if(!suspended && workflowDesignerForm != null && operation.duplicatesOfItemsInScopeBy != comboBoxDuplicatesOfItemsInScopeBy.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.duplicatesOfItemsInScopeBy = (DeduplicateBy) comboBoxDuplicatesOfItemsInScopeBy.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxCreateEmptyTagsActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.matchCreateEmptyTags != checkBoxCreateEmptyTags.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.matchCreateEmptyTags = checkBoxCreateEmptyTags.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void comboBoxTagScopeActionPerformed(ActionEvent e) {
        // Same pattern as the duplicate-key combo: the identity check on MatchScope constants
        // skips redundant writes, and the model guarantees the cast.
        if(!suspended && workflowDesignerForm != null && operation.tagScope != comboBoxTagScope.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.tagScope = (MatchScope) comboBoxTagScope.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Example: with matchNearDuplicatesOfItemsInScope false, the spinner and its label are
     * disabled but the stored threshold is kept unchanged.
     */
    private void updateEnabled() {
        comboBoxDuplicatesOfItemsInScopeBy.setEnabled(operation.matchDuplicatesOfItemsInScope);
        spinnerResemblanceThreshold.setEnabled(operation.matchNearDuplicatesOfItemsInScope);
        labelResemblanceThreshold.setEnabled(operation.matchNearDuplicatesOfItemsInScope);
    }

    private void checkBoxNearDuplicatesOfItemsInScopeActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm != null && operation.matchNearDuplicatesOfItemsInScope != checkBoxNearDuplicatesOfItemsInScope.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.matchNearDuplicatesOfItemsInScope = checkBoxNearDuplicatesOfItemsInScope.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        // Called outside the guard, so the spinner's enabled state is resynced even when no write
        // happened, for example while suspended.
        updateEnabled();
    }

    private void spinnerResemblanceThresholdStateChanged(ChangeEvent e) {

        // The value is read before the guard so the same number is compared and stored.
        double spinnerValue = spinnerResemblanceThreshold.getDoubleValue();
        // Exact double comparison: moving from 0.85 to 0.90 counts as a change, while landing back
        // on the stored value does not.
        if(!suspended && workflowDesignerForm != null && operation.nearDuplicatesResemblanceThreshold != spinnerValue) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.nearDuplicatesResemblanceThreshold = spinnerValue;
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Creates every control, places it on the FormLayout grid and wires its listener; it must run
     * before any control field is touched.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelMatch = new JLabel();
        checkBoxItemsInScope = new JCheckBox();
        checkBoxDuplicatesOfItemsInScope = new JCheckBox();
        comboBoxDuplicatesOfItemsInScopeBy = new JComboBox<>();
        checkBoxNearDuplicatesOfItemsInScope = new JCheckBox();
        spinnerResemblanceThreshold = new AutoCommitDoubleJSpinner();
        labelResemblanceThreshold = new JLabel();
        labelTagScope = new JLabel();
        comboBoxTagScope = new JComboBox<>();
        labelTagName = new JLabel();
        textFieldTagName = new JTextPaneWithParameterHighlight();
        checkBoxCreateEmptyTags = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
                "2*(default, $lcgap), 40dlu, $lcgap, 30dlu, $lcgap, default:grow",
                "4*(default, $lgap), default, $ugap, 3*($lgap, default)"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("TagItemsPanel.labelScope.text"));
        // The column spec expands to nine columns (1 default, 3 default, 5 40dlu, 7 30dlu, 9
        // growing, with gaps at even positions). The row spec expands to sixteen rows with content
        // at odd rows 1 to 9 and even rows 12 to 16.
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        textFieldScope.setText("flag:audited has-production-set:0");
        // Spans columns 3 to 9, so the scope field stretches with the growing last column; its
        // designer default text is replaced by updateUi.
        add(textFieldScope, CC.xywh(3, 1, 7, 1));

        //---- labelMatch ----
        labelMatch.setText(bundle.getString("TagItemsPanel.labelMatch.text"));
        add(labelMatch, CC.xy(1, 3));

        //---- checkBoxItemsInScope ----
        checkBoxItemsInScope.setText(bundle.getString("TagItemsPanel.checkBoxItemsInScope.text"));
        checkBoxItemsInScope.addActionListener(e -> checkBoxItemsInScopeActionPerformed(e));
        add(checkBoxItemsInScope, CC.xy(3, 3));

        //---- checkBoxDuplicatesOfItemsInScope ----
        checkBoxDuplicatesOfItemsInScope.setText(bundle.getString("TagItemsPanel.checkBoxDuplicatesOfItemsInScope.text"));
        checkBoxDuplicatesOfItemsInScope.addActionListener(e -> checkBoxDuplicatesOfItemsInScopeByActionPerformed(e));
        add(checkBoxDuplicatesOfItemsInScope, CC.xy(3, 5));

        //---- comboBoxDuplicatesOfItemsInScopeBy ----
        comboBoxDuplicatesOfItemsInScopeBy.addActionListener(e -> comboBoxDuplicatesOfItemsInScopeByActionPerformed(e));
        // Spans the 40dlu and 30dlu columns plus the gap between them, to the right of its
        // checkbox.
        add(comboBoxDuplicatesOfItemsInScopeBy, CC.xywh(5, 5, 3, 1));

        //---- checkBoxNearDuplicatesOfItemsInScope ----
        checkBoxNearDuplicatesOfItemsInScope.setText("Near-duplicates of items in scope:");
        // Unlike most labels here, this text is set directly rather than from the resource bundle.
        checkBoxNearDuplicatesOfItemsInScope.addActionListener(e -> checkBoxNearDuplicatesOfItemsInScopeActionPerformed(e));
        add(checkBoxNearDuplicatesOfItemsInScope, CC.xy(3, 7));

        //---- spinnerResemblanceThreshold ----
        spinnerResemblanceThreshold.setModel(new SpinnerNumberModel(0.85, 0.0, 1.0, 0.05));
        // The model limits the threshold to 0.0 to 1.0 in 0.05 steps, starting at 0.85. The
        // listener is attached only after the model is installed.
        spinnerResemblanceThreshold.addChangeListener(e -> spinnerResemblanceThresholdStateChanged(e));
        // Sits in the fixed 40dlu column, with its label spanning columns 7 to 9 beside it.
        add(spinnerResemblanceThreshold, CC.xy(5, 7));

        //---- labelResemblanceThreshold ----
        labelResemblanceThreshold.setText("Resemblance threshold");
        add(labelResemblanceThreshold, CC.xywh(7, 7, 3, 1));

        //---- labelTagScope ----
        labelTagScope.setText(bundle.getString("TagItemsPanel.labelTagScope.text"));
        // Row 9 is left empty, and row 10 is a wider unrelated gap that sets the tag options apart
        // from the matching options above.
        add(labelTagScope, CC.xy(1, 12));

        //---- comboBoxTagScope ----
        comboBoxTagScope.addActionListener(e -> comboBoxTagScopeActionPerformed(e));
        add(comboBoxTagScope, CC.xy(3, 12));

        //---- labelTagName ----
        labelTagName.setText(bundle.getString("TagItemsPanel.labelTagName.text"));
        add(labelTagName, CC.xy(1, 14));
        // No listener is attached here; the constructor wires this field to textFieldTagChanged
        // after initComponents returns.
        add(textFieldTagName, CC.xywh(3, 14, 7, 1));

        //---- checkBoxCreateEmptyTags ----
        checkBoxCreateEmptyTags.setText(bundle.getString("TagItemsPanel.checkBoxCreateEmptyTags.text"));
        checkBoxCreateEmptyTags.addActionListener(e -> checkBoxCreateEmptyTagsActionPerformed(e));
        // Spans columns 1 to 3 so the checkbox text can run past the narrow label column.
        add(checkBoxCreateEmptyTags, CC.xywh(1, 16, 3, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelMatch;
    private JCheckBox checkBoxItemsInScope;
    private JCheckBox checkBoxDuplicatesOfItemsInScope;
    /**
     * Declared as a raw JComboBox, so getSelectedItem returns Object and the handlers must cast.
     */
    private JComboBox comboBoxDuplicatesOfItemsInScopeBy;
    private JCheckBox checkBoxNearDuplicatesOfItemsInScope;
    private AutoCommitDoubleJSpinner spinnerResemblanceThreshold;
    private JLabel labelResemblanceThreshold;
    private JLabel labelTagScope;
    private JComboBox comboBoxTagScope;
    private JLabel labelTagName;
    private JTextPaneWithParameterHighlight textFieldTagName;
    private JCheckBox checkBoxCreateEmptyTags;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
