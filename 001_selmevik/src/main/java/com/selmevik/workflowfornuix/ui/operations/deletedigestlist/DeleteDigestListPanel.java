/*
 * Edits a delete-digest-list operation: a parameter-highlighting text pane holds the digest list
 * name, and three check boxes choose which of the case, user and local computer locations the list
 * is deleted from. updateUi copies the operation's fields into the controls, and the change and
 * action handlers copy control edits back into the operation. A write-back happens only when
 * suspended is not set, workflowDesignerForm is not null and the new value differs from the stored
 * one. Each real change sets modifiedSinceWorkflowSaved and asks the designer form to refresh the
 * operation's entry in its list view.
 */
package com.selmevik.workflowfornuix.ui.operations.deletedigestlist;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.digestlist.DigestLocation;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.DeleteDigestListOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DeleteDigestListPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(DeleteDigestListPanel.class);
    /**
     * The operation is edited in place; the panel keeps no separate copy of its values, so
     * controls and operation are kept in step only by updateUi and the handlers below.
     */
    private DeleteDigestListOperation operation;
    
    /**
     * The name listener is attached after initComponents because the text pane does not exist
     * before it; updateUi runs last so the controls start out showing the operation's current name
     * and locations.
     */
    public DeleteDigestListPanel(DeleteDigestListOperation operation) {
        this.operation = operation;
        initComponents();
        JTextComponentChangeListener.addChangeListener(textFieldDigestListName, e -> textFieldDigestListNameChanged());
        updateUi();
    }
    
    @Override
    public void updateUi() {
        // Each check box ends up selected exactly when digestLocations contains its location; for
        // example, a collection holding only USER leaves the case and local computer boxes
        // cleared.
        textFieldDigestListName.setText(operation.digestListName);
        checkBoxCaseLocation.setSelected(operation.digestLocations.contains(DigestLocation.CASE));
        checkBoxUserLocation.setSelected(operation.digestLocations.contains(DigestLocation.USER));
        checkBoxLocalComputerLocation.setSelected(operation.digestLocations.contains(DigestLocation.LOCAL_COMPUTER));
    }
    
    /**
     * Runs on every text change in the name pane and writes the text to operation.digestListName.
     */
    private void textFieldDigestListNameChanged() {
        if(!suspended && workflowDesignerForm!=null) {
            String listName = textFieldDigestListName.getText();
            // Comparing first means that writing the same name back, as updateUi does, neither
            // flags the workflow as modified nor refreshes the list view.
            if(!operation.digestListName.equals(listName)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.digestListName = listName;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Keeps CASE in digestLocations in line with the case check box. The contains checks make the
     * handler idempotent: selecting the box when CASE is already present, or clearing it when CASE
     * is absent, changes nothing and leaves the modified flag as it was.
     */
    private void checkBoxCaseLocationActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm!=null) {
            if(checkBoxCaseLocation.isSelected()) {
                if(!operation.digestLocations.contains(DigestLocation.CASE)) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.digestLocations.add(DigestLocation.CASE);
                    workflowDesignerForm.updateOperationListView(operation);
                }
            } else {
                if(operation.digestLocations.contains(DigestLocation.CASE)) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.digestLocations.remove(DigestLocation.CASE);
                    workflowDesignerForm.updateOperationListView(operation);

                }
            }
        }
    }

    /**
     * Same add-or-remove logic as the case handler, applied to DigestLocation.USER.
     */
    private void checkBoxUserLocationActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm!=null) {
            if(checkBoxUserLocation.isSelected()) {
                if(!operation.digestLocations.contains(DigestLocation.USER)) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.digestLocations.add(DigestLocation.USER);
                    workflowDesignerForm.updateOperationListView(operation);
                }
            } else {
                if(operation.digestLocations.contains(DigestLocation.USER)) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.digestLocations.remove(DigestLocation.USER);
                    workflowDesignerForm.updateOperationListView(operation);

                }
            }
        }
    }

    /**
     * Same add-or-remove logic as the case handler, applied to DigestLocation.LOCAL_COMPUTER.
     */
    private void checkBoxLocalComputerLocationActionPerformed(ActionEvent e) {
        if(!suspended && workflowDesignerForm!=null) {
            if(checkBoxLocalComputerLocation.isSelected()) {
                if(!operation.digestLocations.contains(DigestLocation.LOCAL_COMPUTER)) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.digestLocations.add(DigestLocation.LOCAL_COMPUTER);
                    workflowDesignerForm.updateOperationListView(operation);
                }
            } else {
                if(operation.digestLocations.contains(DigestLocation.LOCAL_COMPUTER)) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.digestLocations.remove(DigestLocation.LOCAL_COMPUTER);
                    workflowDesignerForm.updateOperationListView(operation);

                }
            }
        }
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelDigestListName = new JLabel();
        textFieldDigestListName = new JTextPaneWithParameterHighlight();
        labelDeleteFrom = new JLabel();
        checkBoxCaseLocation = new JCheckBox();
        checkBoxUserLocation = new JCheckBox();
        checkBoxLocalComputerLocation = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, default:grow",
            "3*(default, $lgap), default"));

        //---- labelDigestListName ----
        labelDigestListName.setText(bundle.getString("DeleteDigestListPanel.labelDigestListName.text"));
        // The row spec expands to seven rows with content on rows 1, 3, 5 and 7 and gaps between;
        // column 1 holds labels and column 3 the growing controls, so the name pane sits beside
        // its label on row 1 and the three check boxes stack in column 3 on rows 3, 5 and 7.
        add(labelDigestListName, CC.xy(1, 1));
        add(textFieldDigestListName, CC.xy(3, 1));

        //---- labelDeleteFrom ----
        labelDeleteFrom.setText(bundle.getString("DeleteDigestListPanel.labelDeleteFrom.text"));
        add(labelDeleteFrom, CC.xy(1, 3));

        //---- checkBoxCaseLocation ----
        checkBoxCaseLocation.setText(bundle.getString("DeleteDigestListPanel.checkBoxCaseLocation.text"));
        // Action listeners run only on user clicks; setSelected in updateUi fires no ActionEvent
        // on a JCheckBox, so refreshing the boxes never reaches these handlers.
        checkBoxCaseLocation.addActionListener(e -> checkBoxCaseLocationActionPerformed(e));
        add(checkBoxCaseLocation, CC.xy(3, 3));

        //---- checkBoxUserLocation ----
        checkBoxUserLocation.setText(bundle.getString("DeleteDigestListPanel.checkBoxUserLocation.text"));
        checkBoxUserLocation.addActionListener(e -> checkBoxUserLocationActionPerformed(e));
        add(checkBoxUserLocation, CC.xy(3, 5));

        //---- checkBoxLocalComputerLocation ----
        checkBoxLocalComputerLocation.setText(bundle.getString("DeleteDigestListPanel.checkBoxLocalComputerLocation.text"));
        checkBoxLocalComputerLocation.addActionListener(e -> checkBoxLocalComputerLocationActionPerformed(e));
        add(checkBoxLocalComputerLocation, CC.xy(3, 7));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelDigestListName;
    private JTextPaneWithParameterHighlight textFieldDigestListName;
    private JLabel labelDeleteFrom;
    private JCheckBox checkBoxCaseLocation;
    private JCheckBox checkBoxUserLocation;
    private JCheckBox checkBoxLocalComputerLocation;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
