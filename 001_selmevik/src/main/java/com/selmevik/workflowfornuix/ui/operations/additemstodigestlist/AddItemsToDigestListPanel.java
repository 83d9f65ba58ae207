/*
 * Edits an AddItemsToDigestListOperation in place: a search scope, a digest list name, whether the
 * list is created when missing, and a digest location that is enabled only when creation is on.
 * The constructor builds the controls, fills the location combo box with every DigestLocation
 * value, adds text listeners and calls updateUi to show the operation's settings. Each handler
 * writes a differing value back into the operation, marks it modified since the workflow was saved
 * and refreshes the designer form's operation list. Handlers do nothing while the inherited
 * suspended flag is set or no form is attached.
 */
package com.selmevik.workflowfornuix.ui.operations.additemstodigestlist;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.digestlist.DigestLocation;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.AddItemsToDigestListOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Panel for selecting "Add items to Digest List" operation details.
 *
 */
public class AddItemsToDigestListPanel extends OperationEditorPanel {

    private static final Logger LOGGER = LogManager.getLogger(AddItemsToDigestListPanel.class);

    /**
     * The operation whose public fields the handlers overwrite directly.
     */
    private AddItemsToDigestListOperation operation;

    /**
     * Creates a new "Add items to Digest List" operation panel.
     *
     * @param operation Operation to set the settings of
     */
    public AddItemsToDigestListPanel(AddItemsToDigestListOperation operation) {
        this.operation = operation;

        initComponents();
        // Filled after initComponents creates the combo box and before updateUi, so
        // setSelectedItem can find the operation's location among the listed values.
        comboBoxDigestListLocation.setModel(new DefaultComboBoxModel<>(DigestLocation.values()));

        JTextComponentChangeListener.addChangeListener(textFieldSearchScope, e -> textFieldSearchScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDigestListName, e -> textFieldDigestListNameChanged());

        updateUi();
    }

    /**
     * Copies the operation's settings into the controls, then sets the combo box's enabled state
     * from the stored createIfDoesntExist value.
     */
    @Override
    public void updateUi() {
        textFieldSearchScope.setText(operation.scope);
        textFieldDigestListName.setText(operation.digestListName);
        checkBoxCreateIfDoesntExist.setSelected(operation.createIfDoesntExist);
        comboBoxDigestListLocation.setSelectedItem(operation.digestLocation);
        updateEnabled();
    }

    /**
     * Reads the scope text once and stores it only when it differs, so writing back the same text
     * does not mark the workflow modified.
     */
    private void textFieldSearchScopeChanged() {
        if (!suspended && workflowDesignerForm != null) {
            String scope = textFieldSearchScope.getText();
            if (!operation.scope.equals(scope)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = scope;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same pattern as the scope handler, applied to the digest list name.
     */
    private void textFieldDigestListNameChanged() {
        if (!suspended && workflowDesignerForm != null) {
            String listName = textFieldDigestListName.getText();
            if (!operation.digestListName.equals(listName)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.digestListName = listName;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * If the selection made by updateUi reaches this handler, the equals check finds the location
     * already stored and leaves the operation untouched.
     */
    private void comboBoxDigestListScopeActionPerformed(ActionEvent e) {
        DigestLocation location = (DigestLocation) comboBoxDigestListLocation.getSelectedItem();
        if (!suspended && workflowDesignerForm != null && !operation.digestLocation.equals(location)) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.digestLocation = location;
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The operation is updated only under the usual guards, but updateEnabled runs in every case.
     * Because updateEnabled reads operation.createIfDoesntExist rather than the check box, the
     * combo box keeps the enabled state of the stored value while the handlers are suspended.
     */
    private void checkBoxCreateIfDoesntExistActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            boolean selected = checkBoxCreateIfDoesntExist.isSelected();
            if (operation.createIfDoesntExist != selected) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.createIfDoesntExist = selected;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
        updateEnabled();
    }

    /**
     * The location combo box is enabled only when the operation creates a missing list; with
     * createIfDoesntExist false it is greyed out.
     */
    private void updateEnabled() {
        boolean enabled = operation.createIfDoesntExist;

        comboBoxDigestListLocation.setEnabled(enabled);
    }

    /**
     * Lays out four content rows on a seven-column FormLayout. Labels go in column 1, the text
     * panes and the check box span columns 3 to 7, and the location label and combo box sit in
     * columns 3 and 5, indented under the check box.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelSearchScope = new JLabel();
        textFieldSearchScope = new JTextPaneWithParameterHighlight();
        labelDigestListName = new JLabel();
        textFieldDigestListName = new JTextPaneWithParameterHighlight();
        checkBoxCreateIfDoesntExist = new JCheckBox();
        labelDigestListLocation = new JLabel();
        comboBoxDigestListLocation = new JComboBox<>();

        //======== this ========
        setLayout(new FormLayout(
            "3*(default, $lcgap), default:grow",
            "3*(default, $lgap), default"));

        //---- labelSearchScope ----
        labelSearchScope.setText(bundle.getString("AddItemsToDigestListPanel.labelSearchScope.text"));
        add(labelSearchScope, CC.xy(1, 1));
        add(textFieldSearchScope, CC.xywh(3, 1, 5, 1));

        //---- labelDigestListName ----
        labelDigestListName.setText(bundle.getString("AddItemsToDigestListPanel.labelDigestListName.text"));
        add(labelDigestListName, CC.xy(1, 3));
        add(textFieldDigestListName, CC.xywh(3, 3, 5, 1));

        //---- checkBoxCreateIfDoesntExist ----
        checkBoxCreateIfDoesntExist.setText(bundle.getString("AddItemsToDigestListPanel.checkBoxCreateIfDoesntExist.text"));
        checkBoxCreateIfDoesntExist.addActionListener(e -> checkBoxCreateIfDoesntExistActionPerformed(e));
        add(checkBoxCreateIfDoesntExist, CC.xywh(3, 5, 5, 1));

        //---- labelDigestListLocation ----
        labelDigestListLocation.setText(bundle.getString("AddItemsToDigestListPanel.labelDigestListLocation.text"));
        add(labelDigestListLocation, CC.xy(3, 7));

        //---- comboBoxDigestListLocation ----
        comboBoxDigestListLocation.addActionListener(e -> comboBoxDigestListScopeActionPerformed(e));
        add(comboBoxDigestListLocation, CC.xy(5, 7));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelSearchScope;
    private JTextPaneWithParameterHighlight textFieldSearchScope;
    private JLabel labelDigestListName;
    private JTextPaneWithParameterHighlight textFieldDigestListName;
    private JCheckBox checkBoxCreateIfDoesntExist;
    private JLabel labelDigestListLocation;
    private JComboBox comboBoxDigestListLocation;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
