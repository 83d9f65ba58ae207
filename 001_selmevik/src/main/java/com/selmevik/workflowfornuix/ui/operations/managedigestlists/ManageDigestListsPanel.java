/*
 * Swing editor panel that shows and edits one ManageDigestListsOperation: two digest list names, a
 * DigestOperation, a result name, a DigestLocation and an overwrite flag. The constructor builds
 * and lays out the widgets, fills both combo boxes with every enum value, attaches text change
 * listeners, and then calls updateUi to copy the operation's fields into the widgets. Each handler
 * writes its widget's value back into the shared operation only when the inherited suspended flag
 * is off, a workflowDesignerForm is attached and the value really differs. It then marks the
 * operation modified and asks the form to refresh its entry for it.
 */
package com.selmevik.workflowfornuix.ui.operations.managedigestlists;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.digestlist.DigestLocation;
import com.selmevik.utils.digestlist.DigestOperation;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.ManageDigestListsOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ManageDigestListsPanel extends OperationEditorPanel {

    private static final Logger LOGGER = LogManager.getLogger(ManageDigestListsPanel.class);

    /**
     * The panel reads and writes this object's public fields directly, so every change a handler
     * makes is at once visible to anyone holding the same operation.
     */
    private ManageDigestListsOperation operation;

    public ManageDigestListsPanel(ManageDigestListsOperation operation) {
        this.operation = operation;

        initComponents();

        // The models must be filled before updateUi runs, because a non-editable JComboBox ignores
        // setSelectedItem for a value that is not in its model.
        comboBoxDigestOperation.setModel(new DefaultComboBoxModel<>(DigestOperation.values()));
        comboBoxResultLocation.setModel(new DefaultComboBoxModel<>(DigestLocation.values()));
        // These listeners can only be attached after initComponents, because the text panes do not
        // exist before it runs.
        JTextComponentChangeListener.addChangeListener(textFieldDigestListA, e -> textFieldDigestListAChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDigestListB, e -> textFieldDigestListBChanged());
        JTextComponentChangeListener.addChangeListener(textFieldResultName, e -> textFieldResultNameChanged());

        // The setText and setSelectedItem calls in updateUi can reach the handlers, but each value
        // equals the operation's own field, so the equality checks stop them from flagging a
        // change.
        updateUi();
    }


    /**
     * Copies the operation into the widgets, the reverse direction of the handlers below, so
     * calling it after the operation changes elsewhere brings the panel back in line.
     */
    @Override
    public void updateUi() {
        textFieldDigestListA.setText(operation.digestListA);
        textFieldDigestListB.setText(operation.digestListB);
        comboBoxDigestOperation.setSelectedItem(operation.digestOperation);
        textFieldResultName.setText(operation.resultName);
        comboBoxResultLocation.setSelectedItem(operation.resultLocation);
        checkBoxOverwriteIfExists.setSelected(operation.overwriteIfExists);
    }


    /**
     * Called on each edit of the first list field; it expects operation.digestListA to be
     * non-null, since equals is called on it.
     */
    private void textFieldDigestListAChanged() {
        if (!suspended && (workflowDesignerForm != null)) {
            String digestListA = textFieldDigestListA.getText();
            // Only a real difference counts: for example, typing "b" and deleting it again leaves
            // the field equal to the stored value, and that last event changes nothing.
            if (!operation.digestListA.equals(digestListA)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.digestListA = digestListA;
                // The form's operation list is refreshed so it can show the new value and the
                // modified state.
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }


    private void textFieldDigestListBChanged() {
        if (!suspended && (workflowDesignerForm != null)) {
            String digestListB = textFieldDigestListB.getText();
            if (!operation.digestListB.equals(digestListB)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.digestListB = digestListB;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }


    private void textFieldResultNameChanged() {
        if (!suspended && (workflowDesignerForm != null)) {
            String resultName = textFieldResultName.getText();
            if (!operation.resultName.equals(resultName)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.resultName = resultName;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }


    /**
     * The cast holds as long as the model contains only the DigestLocation values set in the
     * constructor. The selection is read before the guard, but it is stored only when the guard
     * passes.
     */
    private void comboBoxResultLocationActionPerformed(ActionEvent e) {
        DigestLocation resultLocation = (DigestLocation) comboBoxResultLocation.getSelectedItem();
        if (!suspended && (workflowDesignerForm != null) && !operation.resultLocation.equals(resultLocation)) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.resultLocation = resultLocation;
            workflowDesignerForm.updateOperationListView(operation);
        }
    }


    /**
     * Same guarded write-back as the location handler, applied to the DigestOperation choice;
     * operation.digestOperation must be non-null for the equals call.
     */
    private void comboBoxDigestOperationActionPerformed(ActionEvent e) {
        DigestOperation digestOperation = (DigestOperation) comboBoxDigestOperation.getSelectedItem();
        if (!suspended && (workflowDesignerForm != null) && !operation.digestOperation.equals(digestOperation)) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.digestOperation = digestOperation;
            workflowDesignerForm.updateOperationListView(operation);
        }
    }


    /**
     * Comparing primitive booleans here means a null operation field cannot break this handler.
     */
    private void checkBoxOverwriteIfExistsActionPerformed(ActionEvent e) {
        if (!suspended && (workflowDesignerForm != null)) {
            boolean selected = checkBoxOverwriteIfExists.isSelected();
            if (operation.overwriteIfExists != selected) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.overwriteIfExists = selected;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }


    /**
     * Lays the widgets out in a three-column grid where the last column grows and even rows are
     * gaps. Labels sit in column 1 on rows 1 to 9. The text panes and the check box span columns 2
     * and 3, so they stretch, while the combo boxes use only column 2. Every label text comes from
     * the internationalization.WorkflowText bundle, and getString throws a
     * MissingResourceException if a key is absent.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");

        labelDigestListA = new JLabel();
        textFieldDigestListA = new JTextPaneWithParameterHighlight();
        labelDigestListB = new JLabel();
        textFieldDigestListB = new JTextPaneWithParameterHighlight();
        labelDigestOperation = new JLabel();
        comboBoxDigestOperation = new JComboBox<>();
        labelResultName = new JLabel();
        textFieldResultName = new JTextPaneWithParameterHighlight();
        labelResultLocation = new JLabel();
        comboBoxResultLocation = new JComboBox<>();
        checkBoxOverwriteIfExists = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
            "2*(default), default:grow",
            "5*(default, $lgap), default"));

        //---- labelDigestListA ----
        labelDigestListA.setText(bundle.getString("ManageDigestListsPanel.labelDigestListA.text"));
        add(labelDigestListA, CC.xy(1, 1));
        add(textFieldDigestListA, CC.xywh(2, 1, 2, 1));

        //---- labelDigestListB ----
        labelDigestListB.setText(bundle.getString("ManageDigestListsPanel.labelDigestListB.text"));
        add(labelDigestListB, CC.xy(1, 3));
        add(textFieldDigestListB, CC.xywh(2, 3, 2, 1));

        //---- labelDigestOperation ----
        labelDigestOperation.setText(bundle.getString("ManageDigestListsPanel.labelDigestOperation.text"));
        add(labelDigestOperation, CC.xy(1, 5));

        //---- comboBoxDigestOperation ----
        comboBoxDigestOperation.addActionListener(e -> comboBoxDigestOperationActionPerformed(e));
        add(comboBoxDigestOperation, CC.xy(2, 5));

        //---- labelResultName ----
        labelResultName.setText(bundle.getString("ManageDigestListsPanel.labelResultName.text"));
        add(labelResultName, CC.xy(1, 7));
        add(textFieldResultName, CC.xywh(2, 7, 2, 1));

        //---- labelResultLocation ----
        labelResultLocation.setText(bundle.getString("ManageDigestListsPanel.labelResultLocation.text"));
        add(labelResultLocation, CC.xy(1, 9));

        //---- comboBoxResultLocation ----
        comboBoxResultLocation.addActionListener(e -> comboBoxResultLocationActionPerformed(e));
        add(comboBoxResultLocation, CC.xy(2, 9));

        //---- checkBoxOverwriteIfExists ----
        checkBoxOverwriteIfExists.setText(bundle.getString("ManageDigestListsPanel.checkBoxOverwriteIfExists.text"));
        checkBoxOverwriteIfExists.addActionListener(e -> checkBoxOverwriteIfExistsActionPerformed(e));
        add(checkBoxOverwriteIfExists, CC.xywh(2, 11, 2, 1));
    }
    /**
     * The combo boxes are raw JComboBox, so getSelectedItem returns Object and the handlers must
     * cast it.
     */
    private JLabel labelDigestListA;
    private JTextPaneWithParameterHighlight textFieldDigestListA;
    private JLabel labelDigestListB;
    private JTextPaneWithParameterHighlight textFieldDigestListB;
    private JLabel labelDigestOperation;
    private JComboBox comboBoxDigestOperation;
    private JLabel labelResultName;
    private JTextPaneWithParameterHighlight textFieldResultName;
    private JLabel labelResultLocation;
    private JComboBox comboBoxResultLocation;
    private JCheckBox checkBoxOverwriteIfExists;
}
