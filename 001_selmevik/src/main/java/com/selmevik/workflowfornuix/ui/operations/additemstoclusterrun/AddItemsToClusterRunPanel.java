/*
 * Edits an AddItemsToClusterRunOperation in place through Swing controls. The controls cover a
 * scope query, a cluster run name, a choice between creating a new cluster run or only adding to
 * an existing one, and the near-duplicate, email thread and resemblance threshold settings for a
 * new run. initComponents builds the controls and wires them to the handler methods, and the
 * constructor then adds text change listeners and calls updateUi to copy the operation's values
 * into the controls. Each handler writes a changed value back into the operation, marks it
 * modified since the workflow was saved and asks the inherited workflowDesignerForm to refresh its
 * operation list. Handlers skip this while the inherited suspended flag is set, while no form is
 * attached, or when the value already matches.
 */
package com.selmevik.workflowfornuix.ui.operations.additemstoclusterrun;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.AutoCommitDoubleJSpinner;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.AddItemsToClusterRunOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatter;

/**
 * Panel for selecting "Add items to Cluster Run" operation details.
 *
 */
public class AddItemsToClusterRunPanel extends OperationEditorPanel {
    /**
     * Supplies the localized texts of the semicolon error dialog; the layout texts come from a
     * ResourceBundle opened in initComponents.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The operation being edited; handlers assign its public fields directly, so every accepted
     * change is held in the operation at once.
     */
    private AddItemsToClusterRunOperation operation;

    /**
     * Creates a new "Add items to Cluster Run" operation panel.
     *
     * @param operation Operation to set the settings of
     */
    public AddItemsToClusterRunPanel(AddItemsToClusterRunOperation operation) {
        // Stored first because updateUi, called at the end of the constructor, reads every setting
        // from it.
        this.operation = operation;

        initComponents();
        // Only a starting selection; updateUi below selects whichever radio button matches
        // operation.createIfNotExists.
        radioButtonCreateNewClusterRun.setSelected(true);

        // Added after initComponents because the text panes exist only once it has run.
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldClusterRunName, e -> textFieldClusterRunNameChanged());

        //make sure formattedtextfield is commiting all valid edits for our (cont) spinners using doubles - the default in DefaultFormatter is false
        ((DefaultFormatter)(((JFormattedTextField) spinnerResemblanceThreshold.getEditor().getComponent(0)).getFormatter())).setCommitsOnValidEdit(true);

        // Runs last so the controls show the operation's values once all listeners and the spinner
        // formatter are in place.
        updateUi();
    }

    /**
     * Copies the scope text into the operation only when it differs, so text equal to the stored
     * scope, such as that written back by updateUi, does not mark the workflow as modified.
     */
    private void textFieldScopeChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText()) ) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * A name containing a semicolon is never stored: an error dialog with a single OK button is
     * shown and the field is reset to the text with every semicolon removed, so typing "run;1"
     * leaves "run1" in the field. Any other name that differs from the stored one is written to
     * the operation.
     */
    private void textFieldClusterRunNameChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.clusterRunName.equals(textFieldClusterRunName.getText())) {
            if (textFieldClusterRunName.getText().contains(";")) {
                String[] options = {iu.getString("General.Dialogs.Ok")};
                JOptionPane.showOptionDialog(this, iu.getString("AddItemsToClusterRunPanel.CannotContainSemicolon"), workflowDesignerForm.getWindowName(), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
                textFieldClusterRunName.setText(textFieldClusterRunName.getText().replace(";", ""));
            } else {
                operation.modifiedSinceWorkflowSaved = true;
                operation.clusterRunName = textFieldClusterRunName.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Shared by both radio buttons, which a ButtonGroup keeps mutually exclusive, so the
     * create-new button's state alone decides createIfNotExists. The event is never read, which
     * lets updateUi call this with null.
     */
    private void radioButtonExistingClusterRunActionPerformed(ActionEvent e) {
        // Runs before the guard so the new-cluster-run controls follow the selection even when the
        // operation itself is not updated.
        updateEnabled(radioButtonCreateNewClusterRun.isSelected());
        if (!suspended && workflowDesignerForm != null && operation.createIfNotExists != radioButtonCreateNewClusterRun.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.createIfNotExists = radioButtonCreateNewClusterRun.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Check box clicks arrive as action events; the value is stored only when it differs from the
     * operation's.
     */
    private void checkBoxChainedNearDuplicatesActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.useChainedNearDuplicates != checkBoxChainedNearDuplicates.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.useChainedNearDuplicates = checkBoxChainedNearDuplicates.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Same guarded pattern as the chained near-duplicates check box, applied to email threads.
     */
    private void checkBoxEmailThreadsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.useEmailThreads != checkBoxEmailThreads.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.useEmailThreads = checkBoxEmailThreads.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Turns the new-cluster-run panel, its labels, both grouping check boxes and the threshold
     * spinner on or off together. update is true only when a new cluster run is to be created, so
     * choosing to only add to an existing run greys them all out.
     */
    private void updateEnabled(boolean update) {

        panelNewClusterRun.setEnabled(update);
        labelGroupSimilarItemsBy.setEnabled(update);
        checkBoxChainedNearDuplicates.setEnabled(update);
        checkBoxEmailThreads.setEnabled(update);
        labelResemblanceThreshold.setEnabled(update);
        spinnerResemblanceThreshold.setEnabled(update);

    }

    /**
     * Reads the spinner as a double and stores it when it is not exactly equal to the operation's
     * threshold. With the model from initComponents the spinner is bounded to 0.0 through 1.0 and
     * steps by 0.05, so one step down from 0.85 gives about 0.80.
     */
    private void spinnerResemblanceThresholdStateChanged(ChangeEvent e) {
        double spinnerValue = spinnerResemblanceThreshold.getDoubleValue();
        if (!suspended && workflowDesignerForm != null && operation.resemblanceThreshold != (spinnerValue)) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.resemblanceThreshold = spinnerValue;
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Builds every control and places it in a FormLayout grid of a 65dlu label column, a gap and a
     * growing 391dlu field column. Content sits in the odd rows 1 to 9, with gap rows between
     * them. Handler methods are attached here, so this must run before the constructor touches any
     * control.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelScopeQuery = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelClusterRunName = new JLabel();
        textFieldClusterRunName = new JTextPaneWithParameterHighlight();
        label3 = new JLabel();
        radioButtonCreateNewClusterRun = new JRadioButton();
        radioButtonOnlyAddToExistingClusterRun = new JRadioButton();
        panelNewClusterRun = new JPanel();
        labelGroupSimilarItemsBy = new JLabel();
        checkBoxChainedNearDuplicates = new JCheckBox();
        checkBoxEmailThreads = new JCheckBox();
        labelResemblanceThreshold = new JLabel();
        spinnerResemblanceThreshold = new AutoCommitDoubleJSpinner();

        //======== this ========
        setLayout(new FormLayout(
            "65dlu, $lcgap, 391dlu:grow",
            "6*(default, $lgap), default"));

        //---- labelScopeQuery ----
        labelScopeQuery.setText(bundle.getString("AddItemsToClusterRunPanel.labelScopeQuery.text"));
        add(labelScopeQuery, CC.xy(1, 1));
        add(textFieldScope, CC.xy(3, 1));

        //---- labelClusterRunName ----
        labelClusterRunName.setText(bundle.getString("AddItemsToClusterRunPanel.labelClusterRunName.text"));
        add(labelClusterRunName, CC.xy(1, 3));
        add(textFieldClusterRunName, CC.xy(3, 3));

        //---- label3 ----
        label3.setText(bundle.getString("AddItemsToClusterRunPanel.label3.text"));
        add(label3, CC.xy(1, 5));

        //---- radioButtonCreateNewClusterRun ----
        radioButtonCreateNewClusterRun.setText(bundle.getString("AddItemsToClusterRunPanel.radioButtonCreateNewClusterRun.text"));
        radioButtonCreateNewClusterRun.addActionListener(e -> radioButtonExistingClusterRunActionPerformed(e));
        add(radioButtonCreateNewClusterRun, CC.xy(3, 5));

        //---- radioButtonOnlyAddToExistingClusterRun ----
        radioButtonOnlyAddToExistingClusterRun.setText(bundle.getString("AddItemsToClusterRunPanel.radioButtonOnlyAddToExistingClusterRun.text"));
        radioButtonOnlyAddToExistingClusterRun.addActionListener(e -> radioButtonExistingClusterRunActionPerformed(e));
        add(radioButtonOnlyAddToExistingClusterRun, CC.xy(3, 7));

        //======== panelNewClusterRun ========
        {
            // Grouping the new-cluster-run settings in one titled panel lets updateEnabled grey
            // them out together; inside it the labels use column 3 and the check boxes span
            // columns 5 to 7.
            panelNewClusterRun.setBorder(new TitledBorder(bundle.getString("AddItemsToClusterRunPanel.panelNewClusterRun.border")));
            panelNewClusterRun.setLayout(new FormLayout(
                "2dlu, $lcgap, 79dlu, $lcgap, 40dlu, $lcgap, 277dlu",
                "2*(default, $lgap), default"));

            //---- labelGroupSimilarItemsBy ----
            labelGroupSimilarItemsBy.setText(bundle.getString("AddItemsToClusterRunPanel.labelGroupSimilarItemsBy.text"));
            panelNewClusterRun.add(labelGroupSimilarItemsBy, CC.xy(3, 1));

            //---- checkBoxChainedNearDuplicates ----
            checkBoxChainedNearDuplicates.setText(bundle.getString("AddItemsToClusterRunPanel.checkBoxChainedNearDuplicates.text"));
            checkBoxChainedNearDuplicates.addActionListener(e -> checkBoxChainedNearDuplicatesActionPerformed(e));
            panelNewClusterRun.add(checkBoxChainedNearDuplicates, CC.xywh(5, 1, 3, 1));

            //---- checkBoxEmailThreads ----
            checkBoxEmailThreads.setText(bundle.getString("AddItemsToClusterRunPanel.checkBoxEmailThreads.text"));
            checkBoxEmailThreads.addActionListener(e -> checkBoxEmailThreadsActionPerformed(e));
            panelNewClusterRun.add(checkBoxEmailThreads, CC.xywh(5, 3, 3, 1));

            //---- labelResemblanceThreshold ----
            labelResemblanceThreshold.setText(bundle.getString("AddItemsToClusterRunPanel.labelResemblanceThreshold.text"));
            panelNewClusterRun.add(labelResemblanceThreshold, CC.xy(3, 5));

            //---- spinnerResemblanceThreshold ----
            spinnerResemblanceThreshold.setModel(new SpinnerNumberModel(0.85, 0.0, 1.0, 0.05));
            // Attached only after setModel, so installing the model with its 0.85 default cannot
            // call the handler; updateUi later replaces that default with the operation's
            // threshold.
            spinnerResemblanceThreshold.addChangeListener(e -> spinnerResemblanceThresholdStateChanged(e));
            panelNewClusterRun.add(spinnerResemblanceThreshold, CC.xy(5, 5));
        }
        // Spans all three columns in row 9, below the two radio buttons in rows 5 and 7.
        add(panelNewClusterRun, CC.xywh(1, 9, 3, 1));

        //---- buttonGroup1 ----
        ButtonGroup buttonGroup1 = new ButtonGroup();
        // Selecting one radio button of the group deselects the other.
        buttonGroup1.add(radioButtonCreateNewClusterRun);
        buttonGroup1.add(radioButtonOnlyAddToExistingClusterRun);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    /**
     * Updates the items in the UI from the operation.
     */
    @Override
    public void updateUi() {
        // Copies every setting from the operation into the controls; any handler that fires
        // meanwhile compares against the operation, so values equal to its own leave the modified
        // flag untouched.
        textFieldScope.setText(operation.scope);
        textFieldClusterRunName.setText(operation.clusterRunName);
        checkBoxChainedNearDuplicates.setSelected(operation.useChainedNearDuplicates);
        checkBoxEmailThreads.setSelected(operation.useEmailThreads);
        spinnerResemblanceThreshold.setValue(operation.resemblanceThreshold);
        if (operation.createIfNotExists) {
            radioButtonCreateNewClusterRun.setSelected(true);
        } else {
            radioButtonOnlyAddToExistingClusterRun.setSelected(true);
        }
        // setSelected does not fire action events, so the radio handler is called directly to
        // align the enabled state of the new-cluster-run controls with the selection.
        radioButtonExistingClusterRunActionPerformed(null);
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelScopeQuery;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelClusterRunName;
    private JTextPaneWithParameterHighlight textFieldClusterRunName;
    private JLabel label3;
    private JRadioButton radioButtonCreateNewClusterRun;
    private JRadioButton radioButtonOnlyAddToExistingClusterRun;
    private JPanel panelNewClusterRun;
    private JLabel labelGroupSimilarItemsBy;
    private JCheckBox checkBoxChainedNearDuplicates;
    private JCheckBox checkBoxEmailThreads;
    private JLabel labelResemblanceThreshold;
    private AutoCommitDoubleJSpinner spinnerResemblanceThreshold;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
