/*
 * Builds the Swing editor for a UseDiscoverCaseOperation and keeps it two-way bound to that
 * operation's public fields. updateUi copies every stored setting into the widgets. Each widget's
 * listener later copies a user edit back, marks the operation as modified since the workflow was
 * saved, and asks the designer form to refresh the operation list. The handlers share one guard:
 * they write only when the suspended flag is clear, a designer form is attached, and the widget
 * value differs from the stored one, so pushing stored values into widgets is not counted as an
 * edit. Several handlers also recompute which widgets are enabled, chaining through
 * updateCreateCaseEnabled, updateClonedCaseName and updateAssignEnabled so that dependent choices
 * stay consistent.
 */
package com.selmevik.workflowfornuix.ui.operations.usediscovercase;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.AutoCommitIntegerJSpinner;
import com.selmevik.utils.ui.CustomJPanel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.utils.ui.JTextPaneWithPopupMenu;
import com.selmevik.workflowfornuix.execution.operations.UseDiscoverCaseOperation;
import com.selmevik.workflowfornuix.execution.options.usediscovercase.DiscoverFileRepositoryType;
import com.selmevik.workflowfornuix.execution.options.usediscovercase.DiscoverIdentifierType;
import com.selmevik.workflowfornuix.execution.options.usediscovercase.DiscoverUserCaseCategory;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * All settings live in the operation passed to the constructor; the widgets only mirror its
 * fields, and no value is kept in a separate panel field.
 */
public class UseDiscoverCasePanel extends OperationEditorPanel {

    //<editor-fold defaultstate="collapsed" desc="comment">
    private UseDiscoverCaseOperation operation;
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="comment">
    private static final Logger LOGGER
            = LogManager.getLogger(UseDiscoverCasePanel.class);
    private InternationalizationUtils iu = 
            InternationalizationUtils.getInstance("WorkflowText");
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="comment">
    public UseDiscoverCasePanel(UseDiscoverCaseOperation operation) {
        this.operation = operation;
        // initComponents must run before anything else here because it creates every widget that
        // the following lines reference; moving a listener registration above it would dereference
        // a null field.
        initComponents();

        // Text listeners are attached only after the widgets exist. Each one forwards document
        // changes to a handler that compares the text with the stored field and writes it back
        // only when they really differ.
        JTextComponentChangeListener.addChangeListener(textFieldApiUrl,
                e -> textFieldApiUrlChanged());
        JTextComponentChangeListener.addChangeListener(textFieldApiToken,
                e -> textFieldApiTokenChanged());
        JTextComponentChangeListener.addChangeListener(textFieldIdentifier,
                e -> textFieldIdentifierChanged());
        JTextComponentChangeListener.addChangeListener(textFieldWindowsFileRepository,
                e -> textFieldWindowsFileRepositoryChanged());
        // The workspace identifier combo offers every DiscoverIdentifierType constant, including
        // NAME_REGEX and ID, and which one is selected later changes what the clone settings
        // allow.
        comboBoxDiscoverWorkspaceIdentifierType.setModel(
                new DefaultComboBoxModel<>(DiscoverIdentifierType.values()));
        comboBoxFileRepositoryType.setModel(
                new DefaultComboBoxModel<>(DiscoverFileRepositoryType.values()));
        // The organization, source case and group combos get only NAME and ID, so any other
        // identifier type cannot be chosen in these combos.
        comboBoxClonedCaseOrganizationIdentifier.setModel(
                new DefaultComboBoxModel<>(new DiscoverIdentifierType[]{
                    DiscoverIdentifierType.NAME,
                    DiscoverIdentifierType.ID
                }));
        comboBoxDiscoverSourceCaseIdentifier.setModel(
                new DefaultComboBoxModel<>(new DiscoverIdentifierType[]{
                    DiscoverIdentifierType.NAME,
                    DiscoverIdentifierType.ID
                }));
        comboBoxAssignUserToGroup.setModel(
                new DefaultComboBoxModel<>(new DiscoverIdentifierType[]{
                    DiscoverIdentifierType.NAME,
                    DiscoverIdentifierType.ID
                }));
        // The case assignment combo lists every DiscoverUserCaseCategory constant.
        comboBoxAssignUserToCase.setModel(
                new DefaultComboBoxModel<>(DiscoverUserCaseCategory.values()));
        JTextComponentChangeListener.addChangeListener(textFieldClonedCaseName,
                e -> textFieldClonedCaseNameChanged());
        JTextComponentChangeListener.addChangeListener(textAreaClonedCaseDescription,
                e -> textAreaClonedCaseDescriptionChanged());

        JTextComponentChangeListener.addChangeListener(textFieldSourceCaseIdentifier,
                e -> textFieldSourceCaseIdentifierChanged());
        JTextComponentChangeListener.addChangeListener(textFieldClonedCaseOrganizationIdentifier,
                e -> textFieldClonedCaseOrganizationIdentifierChanged());
        JTextComponentChangeListener.addChangeListener(textFieldGroupIdentifier,
                e -> textFieldGroupIdentifierChanged());

        // The timeout is seeded before the value listener is added, so seeding runs no handler;
        // initComponents has already limited the spinner model to 1 through 999 in steps of 1.
        spinnerAttemptTimeout.setValue(operation.waitForCaseToBeActiveTimeout);
        // Spinner edits go to spinnerAttemptIntervalStateChanged, which rejects negative values
        // before storing.
        spinnerAttemptTimeout.addValueChangeListener(e -> spinnerAttemptIntervalStateChanged(e));

        // updateUi runs last, after all combo models are installed, so setSelectedItem can find
        // the stored enum values and the enabling rules find every widget in place.
        updateUi();
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="comment">
    @Override
    public void updateUi() {
        // Copies each stored setting into its widget. If these assignments trigger listeners, each
        // handler finds the widget already equal to the stored value and writes nothing, so
        // loading does not mark the operation as modified.
        textFieldClonedCaseName.setText(operation.clonedCaseName);
        textFieldApiUrl.setText(operation.connectApiUrl);
        textFieldApiToken.setText(operation.apiToken);
        comboBoxDiscoverWorkspaceIdentifierType.
                setSelectedItem(operation.caseIdentifierType);
        textFieldIdentifier.setText(operation.caseIdentifier);
        textFieldWindowsFileRepository.setText(operation.windowsFileRepository);
        comboBoxFileRepositoryType.setSelectedItem(operation.discoverFileRepositoryType);
        // The Windows repository path is editable only when the repository type is WINDOWS;
        // comboBoxFileRepositoryTypeActionPerformed re-applies the same rule whenever the type
        // changes.
        textFieldWindowsFileRepository.setEnabled(
                operation.discoverFileRepositoryType.
                equals(DiscoverFileRepositoryType.WINDOWS));
        textAreaClonedCaseDescription.setText(operation.clonedCaseDescription);
        // Both radio buttons are set explicitly from cloneCaseIfNotExists; the button group keeps
        // them exclusive, so exactly one shows the stored choice.
        radioButtonCreateCase.setSelected(operation.cloneCaseIfNotExists);
        radioButtonUseExistingCase.setSelected(!operation.cloneCaseIfNotExists);
        comboBoxDiscoverSourceCaseIdentifier.setSelectedItem(operation.cloneSourceCaseIdentifierType);
        textFieldSourceCaseIdentifier.setText(operation.cloneSourceCaseIdentifier);
        comboBoxClonedCaseOrganizationIdentifier.setSelectedItem(operation.clonedCaseOrgIdentifierType);
        textFieldClonedCaseOrganizationIdentifier.setText(operation.clonedCaseOrgIdentifier);
        checkBoxClonedCaseScheduleMetrics.setSelected(operation.clonedCaseScheduleMetrics);
        checkBoxWaitUntilCaseActive.setSelected(operation.waitForCaseToBeActive);
        checkBoxAssignUserToCase.setSelected(operation.assignUserToCase);
        comboBoxAssignUserToCase.setSelectedItem(operation.assignUserToCaseCategory);
        checkBoxAssignUserToGroup.setSelected(operation.assignUserToGroup);
        comboBoxAssignUserToGroup.setSelectedItem(operation.caseUserGroupIdentifierType);
        textFieldGroupIdentifier.setText(operation.caseUserGroupIdentifier);

        // The next three calls are made for their enabling side effects; with a null event and
        // widgets equal to the stored values, the handlers' guards skip any write.
        // updateCreateCaseEnabled reads cloneCaseIfNotExists to enable the clone panel and the
        // name field.
        updateCreateCaseEnabled();
        // Re-applies the ID rule. When the stored workspace identifier type is ID, this selects
        // the existing-case radio and disables the clone radio, then refreshes the cloned name
        // field.
        comboBoxDiscoverWorkspaceIdentifierTypeActionPerformed(null);
        // Re-applies the waiting rule to the timeout spinner, its label and the assignment
        // widgets; with waiting off it also clears both assignment boxes.
        checkBoxWaitUntilCaseActiveActionPerformed(null);
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="comment">
    private void buttonConfigurationHelpActionPerformed(ActionEvent e) {
        // Opens the help entry at the _set_discover_case anchor, using the designer form's
        // execution context.
        FileUtils.showHelp(workflowDesignerForm.getExecutionContext(), "#_set_discover_case");
    }

    /**
     * Copies the API URL text into the operation. Like the other text handlers, it calls equals on
     * the stored string, so connectApiUrl must be non-null whenever an edit arrives.
     */
    void textFieldApiUrlChanged() {
        if (!suspended && workflowDesignerForm != null && 
                !operation.connectApiUrl.equals(textFieldApiUrl.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.connectApiUrl = textFieldApiUrl.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Applies the same guarded write-back to the API token text.
     */
    void textFieldApiTokenChanged() {
        if (!suspended && workflowDesignerForm != null && 
                !operation.apiToken.equals(textFieldApiToken.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.apiToken = textFieldApiToken.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Stores the case identifier. When the type is a literal name or ID rather than NAME_REGEX and
     * a clone may be created, it also mirrors the identifier into the cloned case name. Example:
     * with type NAME and cloning on, the user types Alpha; caseIdentifier and clonedCaseName both
     * become Alpha.
     */
    void textFieldIdentifierChanged() {
        if (!suspended && workflowDesignerForm != null && 
                !operation.caseIdentifier.equals(textFieldIdentifier.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.caseIdentifier = textFieldIdentifier.getText();
            workflowDesignerForm.updateOperationListView(operation);

            // suspended is raised while the name field is rewritten, so
            // textFieldClonedCaseNameChanged returns at its guard if it is triggered; the name is
            // stored directly below instead. The earlier value is restored rather than cleared, so
            // an outer suspension stays in force.
            boolean oldSuspended = suspended;
            suspended = true;
            if (!operation.caseIdentifierType.equals(
                    DiscoverIdentifierType.NAME_REGEX) &&
                    operation.cloneCaseIfNotExists) {
                textFieldClonedCaseName.setText(textFieldIdentifier.getText());
                // The modified flag was already set above, so this assignment completes the edit
                // without a second list refresh.
                operation.clonedCaseName = textFieldIdentifier.getText();
            }
            suspended = oldSuspended;
        }
    }

    /**
     * Sets the cloned case name field from the identifier type. With NAME_REGEX the identifier is
     * a pattern, so the user types the name, and the field is editable only while cloning is
     * chosen. With any other type the field is locked and shows the identifier when cloning, or is
     * blank when not.
     */
    void updateClonedCaseName() {
        if (operation.caseIdentifierType.equals(DiscoverIdentifierType.NAME_REGEX)) {
            textFieldClonedCaseName.setEnabled(operation.cloneCaseIfNotExists);
        } else {
            textFieldClonedCaseName.setEnabled(false);
            if (operation.cloneCaseIfNotExists) {
                textFieldClonedCaseName.setText(textFieldIdentifier.getText());
            } else {
                textFieldClonedCaseName.setText("");
            }
            // Called directly so that clonedCaseName is brought in line with the field; the usual
            // guards still skip the write while suspended, without a designer form, or when
            // nothing changed. Example: with cloning off and a stored name of Alpha, the field is
            // emptied and clonedCaseName becomes the empty string.
            textFieldClonedCaseNameChanged();
        }
    }

    /**
     * Guarded write-back for the Windows repository path. The field is enabled only for the
     * WINDOWS type, but the stored path is kept when another type is chosen.
     */
    void textFieldWindowsFileRepositoryChanged() {
        if (!suspended && workflowDesignerForm != null && 
                !operation.windowsFileRepository.equals(textFieldWindowsFileRepository.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.windowsFileRepository = textFieldWindowsFileRepository.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Guarded write-back for the cloned case name; updateClonedCaseName also calls it after
     * filling the field automatically.
     */
    void textFieldClonedCaseNameChanged() {
        if (!suspended && workflowDesignerForm != null && 
                !operation.clonedCaseName.equals(textFieldClonedCaseName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.clonedCaseName = textFieldClonedCaseName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Guarded write-back for the cloned case description text.
     */
    void textAreaClonedCaseDescriptionChanged() {
        if (!suspended && workflowDesignerForm != null && 
                !operation.clonedCaseDescription.equals(textAreaClonedCaseDescription.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.clonedCaseDescription = textAreaClonedCaseDescription.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Guarded write-back for the identifier of the case that a clone is made from.
     */
    void textFieldSourceCaseIdentifierChanged() {
        if (!suspended && workflowDesignerForm != null && 
                !operation.cloneSourceCaseIdentifier.equals(textFieldSourceCaseIdentifier.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.cloneSourceCaseIdentifier = textFieldSourceCaseIdentifier.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Guarded write-back for the organization identifier given to a cloned case.
     */
    void textFieldClonedCaseOrganizationIdentifierChanged() {
        if (!suspended && workflowDesignerForm != null && 
                !operation.clonedCaseOrgIdentifier.equals(textFieldClonedCaseOrganizationIdentifier.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.clonedCaseOrgIdentifier = textFieldClonedCaseOrganizationIdentifier.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Guarded write-back for the case group identifier; the field is enabled only while waiting
     * for the case and assigning to a group.
     */
    void textFieldGroupIdentifierChanged() {
        if (!suspended && workflowDesignerForm != null && 
                !operation.caseUserGroupIdentifier.equals(textFieldGroupIdentifier.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.caseUserGroupIdentifier = textFieldGroupIdentifier.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Stores the selected workspace identifier type, comparing by reference because the combo
     * items are the enum constants themselves. The code after the guarded block runs on every
     * call, including updateUi's call with a null event, to keep the clone options consistent with
     * the type.
     */
    private void comboBoxDiscoverWorkspaceIdentifierTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && 
                operation.caseIdentifierType != comboBoxDiscoverWorkspaceIdentifierType.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.caseIdentifierType = (DiscoverIdentifierType) comboBoxDiscoverWorkspaceIdentifierType.
                    getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
        // An ID names an existing case, so cloning is not offered: the existing-case radio is
        // selected and the clone radio is disabled. Example: switching from NAME with cloning on
        // to ID makes the radio handler store cloneCaseIfNotExists as false.
        if (operation.caseIdentifierType.equals(DiscoverIdentifierType.ID)) {
            radioButtonUseExistingCase.setSelected(true);
            // setSelected fires no action event, so the radio handler is invoked directly to store
            // the new choice and refresh the clone panel.
            radioButtonExistingCaseActionPerformed(e);
        }
        radioButtonCreateCase.setEnabled(!operation.caseIdentifierType.equals(
                DiscoverIdentifierType.ID));

        // Refreshes the cloned name field for the new type. For example, moving from NAME_REGEX,
        // where the user edits the name, to NAME locks the field and fills it with the identifier.
        updateClonedCaseName();
    }

    /**
     * Stores the repository type, then enables the Windows path field only for WINDOWS, whether or
     * not anything was written.
     */
    private void comboBoxFileRepositoryTypeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && 
                operation.discoverFileRepositoryType != comboBoxFileRepositoryType.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.discoverFileRepositoryType = (DiscoverFileRepositoryType) comboBoxFileRepositoryType.
                    getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
        textFieldWindowsFileRepository.setEnabled(operation.discoverFileRepositoryType.
                equals(DiscoverFileRepositoryType.WINDOWS));
    }

    private void radioButtonExistingCaseActionPerformed(ActionEvent e) {
        // Shared by both radio buttons. The stored flag is read from the clone radio alone,
        // because the button group makes the other radio its complement.
        if (!suspended && workflowDesignerForm != null && 
                operation.cloneCaseIfNotExists != radioButtonCreateCase.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.cloneCaseIfNotExists = radioButtonCreateCase.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        // Runs even when nothing was written, so the enabled state follows the stored flag after
        // calls from updateUi and from the workspace type handler.
        updateCreateCaseEnabled();
    }

    /**
     * Enables the clone settings panel according to cloneCaseIfNotExists, then refreshes the
     * cloned name field, which depends on the same flag.
     */
    private void updateCreateCaseEnabled() {
        panelCloneCaseSettings.setEnabled(operation.cloneCaseIfNotExists);
        updateClonedCaseName();
    }

    /**
     * Guarded write-back for the type of the source case identifier; its model limits the choice
     * to NAME or ID.
     */
    private void comboBoxDiscoverSourceCaseIdentifierActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && 
                operation.cloneSourceCaseIdentifierType != comboBoxDiscoverSourceCaseIdentifier.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.cloneSourceCaseIdentifierType = (DiscoverIdentifierType) comboBoxDiscoverSourceCaseIdentifier.
                    getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Guarded write-back for the cloned case organization identifier type, which is also limited
     * to NAME or ID.
     */
    private void comboBoxClonedCaseOrganizationIdentifierActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && 
                operation.clonedCaseOrgIdentifierType != 
                comboBoxClonedCaseOrganizationIdentifier.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.clonedCaseOrgIdentifierType = (DiscoverIdentifierType) 
                    comboBoxClonedCaseOrganizationIdentifier.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Guarded write-back for whether metrics are scheduled on the cloned case.
     */
    private void checkBoxClonedCaseScheduleMetricsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && 
                operation.clonedCaseScheduleMetrics != checkBoxClonedCaseScheduleMetrics.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.clonedCaseScheduleMetrics = checkBoxClonedCaseScheduleMetrics.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Stores the wait timeout in minutes, as the label beside the spinner says. Unlike the other
     * handlers, it writes the modified flag and the value but does not call
     * updateOperationListView.
     */
    private void spinnerAttemptIntervalStateChanged(ChangeEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            int value = spinnerAttemptTimeout.getIntegerValue();
            if (operation.waitForCaseToBeActiveTimeout != value) {
                // Negative values are not stored; the spinner is set back to 0 and the stored
                // timeout stays as it was during this call. Example: 15 is stored and the modified
                // flag is set, while -1 only resets the spinner.
                if (value >= 0) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.waitForCaseToBeActiveTimeout = value;
                } else {
                    spinnerAttemptTimeout.setValue(0);
                }
            }
        }
    }
    
    private void checkBoxWaitUntilCaseActiveActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && 
                operation.waitForCaseToBeActive != checkBoxWaitUntilCaseActive.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.waitForCaseToBeActive = checkBoxWaitUntilCaseActive.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        // The timeout spinner and its minutes label follow the stored flag on every call,
        // including the null-event call from updateUi.
        spinnerAttemptTimeout.setEnabled(operation.waitForCaseToBeActive);
        labelAttemptInterval.setEnabled(operation.waitForCaseToBeActive);

        // With waiting off, both assign boxes are cleared and disabled. setSelected() fires no
        // action event, so their handlers are called explicitly to store assignUserToCase and
        // assignUserToGroup as false.
        if (!operation.waitForCaseToBeActive) {
            checkBoxAssignUserToCase.setSelected(false);
            checkBoxAssignUserToCaseActionPerformed(e);
            checkBoxAssignUserToGroup.setSelected(false);
            checkBoxAssignUserToGroupActionPerformed(e);
        }
        // Runs on every path, so the assignment widgets match the stored flags whether or not
        // waiting was just turned off.
        updateAssignEnabled();
    }

    /**
     * Both assignment boxes are usable only while waiting for the case to become active, and each
     * combo, like the group identifier field, also needs its own box checked. Example: with
     * waiting on, assign-to-group checked and assign-to-case unchecked, both boxes, the group
     * combo and the group field are enabled, but the category combo is not.
     */
    private void updateAssignEnabled() {
        checkBoxAssignUserToCase.setEnabled(operation.waitForCaseToBeActive);
        comboBoxAssignUserToCase.setEnabled(operation.waitForCaseToBeActive && operation.assignUserToCase);
        checkBoxAssignUserToGroup.setEnabled(operation.waitForCaseToBeActive);
        comboBoxAssignUserToGroup.setEnabled(operation.waitForCaseToBeActive && operation.assignUserToGroup);
        textFieldGroupIdentifier.setEnabled(operation.waitForCaseToBeActive && operation.assignUserToGroup);
    }

    /**
     * Guarded write-back for the assign-to-case flag. The waiting handler also calls it after
     * clearing the box; there, if the guards pass, it stores false.
     */
    private void checkBoxAssignUserToCaseActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && 
                operation.assignUserToCase != checkBoxAssignUserToCase.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.assignUserToCase = checkBoxAssignUserToCase.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        updateAssignEnabled();
    }

    /**
     * The same pattern for the assign-to-group flag, followed by the enabling refresh that gates
     * the group combo and the identifier field.
     */
    private void checkBoxAssignUserToGroupActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && 
                operation.assignUserToGroup != checkBoxAssignUserToGroup.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.assignUserToGroup = checkBoxAssignUserToGroup.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        updateAssignEnabled();
    }

    /**
     * Guarded write-back for the user category used when assigning to the case.
     */
    private void comboBoxAssignUserToCaseActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && 
                operation.assignUserToCaseCategory != comboBoxAssignUserToCase.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.assignUserToCaseCategory = (DiscoverUserCaseCategory) 
                    comboBoxAssignUserToCase.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Guarded write-back for how the case group is identified, either NAME or ID.
     */
    private void comboBoxAssignUserToGroupActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && 
                operation.caseUserGroupIdentifierType != comboBoxAssignUserToGroup.getSelectedItem()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.caseUserGroupIdentifierType = (DiscoverIdentifierType) 
                    comboBoxAssignUserToGroup.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="comment">    
    private void initComponents() {
        // Creates, labels and lays out every widget and wires the action listeners. The
        // constructor and updateUi apply text listeners, combo models and stored values
        // afterwards. Some label texts come from the WorkflowText bundle and others are literals.
        final ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelConfigurationHelp = new JLabel();
        buttonConfigurationHelp = new JButton();
        labelConnectApi = new JLabel();
        textFieldApiUrl = new JTextPaneWithParameterHighlight();
        labelApiToken = new JLabel();
        textFieldApiToken = new JTextPaneWithParameterHighlight();
        labelWorkspacePath = new JLabel();
        comboBoxDiscoverWorkspaceIdentifierType = new JComboBox<>();
        textFieldIdentifier = new JTextPaneWithParameterHighlight();
        labelFileRepository = new JLabel();
        comboBoxFileRepositoryType = new JComboBox<>();
        textFieldWindowsFileRepository = new JTextPaneWithParameterHighlight();
        labelExistingDiscoverCase = new JLabel();
        radioButtonCreateCase = new JRadioButton();
        radioButtonUseExistingCase = new JRadioButton();
        checkBoxWaitUntilCaseActive = new JCheckBox();
        spinnerAttemptTimeout = new AutoCommitIntegerJSpinner();
        labelAttemptInterval = new JLabel();
        checkBoxAssignUserToCase = new JCheckBox();
        comboBoxAssignUserToCase = new JComboBox<>();
        checkBoxAssignUserToGroup = new JCheckBox();
        comboBoxAssignUserToGroup = new JComboBox<>();
        textFieldGroupIdentifier = new JTextPaneWithParameterHighlight();
        panelCloneCaseSettings = new CustomJPanel();
        labelProductionSetDescription = new JLabel();
        scrollPaneProductionSetDescription = new JScrollPane();
        textAreaClonedCaseDescription = new JTextPaneWithPopupMenu();
        labelClonedCaseName = new JLabel();
        textFieldClonedCaseName = new JTextPaneWithParameterHighlight();
        labelSourceCaseIdentifier = new JLabel();
        comboBoxDiscoverSourceCaseIdentifier = new JComboBox();
        textFieldSourceCaseIdentifier = new JTextPaneWithParameterHighlight();
        labelClonedCaseOrganizationIdentifier = new JLabel();
        comboBoxClonedCaseOrganizationIdentifier = new JComboBox();
        textFieldClonedCaseOrganizationIdentifier = new JTextPaneWithParameterHighlight();
        checkBoxClonedCaseScheduleMetrics = new JCheckBox();
        panelQuery = new JPanel();
        labelQueryCaseId = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();
        panelQuery4 = new JPanel();
        labelQueryDiscoverVersion = new JLabel();
        textFieldQuery3 = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, 30dlu, $lcgap, left:50dlu, $rgap, default, $lcgap, " +
            "left:[80dlu,default]:grow, 2*($lcgap, default)",
            "4*(default, $lgap), default, $pgap, default, $nlgap, default, $pgap, " +
            "2*(default, $lgap), default, $pgap, 2*(default, $lgap), 18dlu, " +
            "3*($lgap, default)"));

        //---- labelConfigurationHelp ----
        labelConfigurationHelp.setText(bundle.getString("UseDiscoverCasePanel.labelConfigurationHelp.text")); // NOI18N
        // The panel grid has 13 columns, with widgets in odd columns and gaps in even ones, and 31
        // rows laid out the same way. CC.xy takes the column and then the row, so this label sits
        // in column 1 of row 1.
        add(labelConfigurationHelp, CC.xy(1, 1));

        //---- buttonConfigurationHelp ----
        buttonConfigurationHelp.setIcon(new ImageIcon(getClass().getResource("/icons/Help16.png"))); // NOI18N
        buttonConfigurationHelp.addActionListener(e -> buttonConfigurationHelpActionPerformed(e));
        add(buttonConfigurationHelp, CC.xy(3, 1));

        //---- labelConnectApi ----
        labelConnectApi.setText(bundle.getString("UseDiscoverCasePanel.labelConnectApi.text")); // NOI18N
        add(labelConnectApi, CC.xy(1, 3));
        // CC.xywh(3, 3, 11, 1) spans columns 3 through 13, so the URL and token fields also take
        // the growing width of column 9.
        add(textFieldApiUrl, CC.xywh(3, 3, 11, 1));

        //---- labelApiToken ----
        labelApiToken.setText(bundle.getString("UseDiscoverCasePanel.labelApiToken.text")); // NOI18N
        add(labelApiToken, CC.xy(1, 5));
        add(textFieldApiToken, CC.xywh(3, 5, 11, 1));

        //---- labelWorkspacePath ----
        labelWorkspacePath.setText(bundle.getString("UseDiscoverCasePanel.labelWorkspacePath.text")); // NOI18N
        add(labelWorkspacePath, CC.xy(1, 7));

        //---- comboBoxDiscoverWorkspaceIdentifierType ----
        comboBoxDiscoverWorkspaceIdentifierType.addActionListener(e -> comboBoxDiscoverWorkspaceIdentifierTypeActionPerformed(e));
        // The type combo covers columns 3 to 5 and the identifier text covers columns 7 to 13; the
        // repository and group rows below use the same split.
        add(comboBoxDiscoverWorkspaceIdentifierType, CC.xywh(3, 7, 3, 1));
        add(textFieldIdentifier, CC.xywh(7, 7, 7, 1));

        //---- labelFileRepository ----
        labelFileRepository.setText("File repository:");
        add(labelFileRepository, CC.xy(1, 9));

        //---- comboBoxFileRepositoryType ----
        comboBoxFileRepositoryType.addActionListener(e -> comboBoxFileRepositoryTypeActionPerformed(e));
        add(comboBoxFileRepositoryType, CC.xywh(3, 9, 3, 1));
        add(textFieldWindowsFileRepository, CC.xywh(7, 9, 7, 1));

        //---- labelExistingDiscoverCase ----
        labelExistingDiscoverCase.setText("Existing case:");
        add(labelExistingDiscoverCase, CC.xy(1, 11));

        //---- radioButtonCreateCase ----
        radioButtonCreateCase.setText("Clone case if it does not already exist");
        radioButtonCreateCase.addActionListener(e -> radioButtonExistingCaseActionPerformed(e));
        // The clone radio spans rows 10 and 11, the paragraph gap plus the row of the Existing
        // case label, so it lines up with that label; the existing-case radio sits alone in row
        // 13.
        add(radioButtonCreateCase, CC.xywh(3, 10, 7, 2));

        //---- radioButtonUseExistingCase ----
        radioButtonUseExistingCase.setText("Only use existing case");
        radioButtonUseExistingCase.addActionListener(e -> radioButtonExistingCaseActionPerformed(e));
        add(radioButtonUseExistingCase, CC.xywh(3, 13, 7, 1));

        //---- checkBoxWaitUntilCaseActive ----
        checkBoxWaitUntilCaseActive.setText("Wait for case to be active:");
        checkBoxWaitUntilCaseActive.addActionListener(e -> checkBoxWaitUntilCaseActiveActionPerformed(e));
        add(checkBoxWaitUntilCaseActive, CC.xy(1, 15));

        //---- spinnerAttemptTimeout ----
        spinnerAttemptTimeout.setModel(new SpinnerNumberModel(1, 1, 999, 1));
        // The spinner model runs from 1 to 999 minutes and starts at 1; the constructor then
        // replaces the value with the stored timeout.
        spinnerAttemptTimeout.addChangeListener(e -> spinnerAttemptIntervalStateChanged(e));
        add(spinnerAttemptTimeout, CC.xy(3, 15));

        //---- labelAttemptInterval ----
        labelAttemptInterval.setText("minutes");
        add(labelAttemptInterval, CC.xywh(5, 15, 5, 1));

        //---- checkBoxAssignUserToCase ----
        checkBoxAssignUserToCase.setText("Assign user to case:");
        checkBoxAssignUserToCase.addActionListener(e -> checkBoxAssignUserToCaseActionPerformed(e));
        add(checkBoxAssignUserToCase, CC.xy(1, 17));

        //---- comboBoxAssignUserToCase ----
        comboBoxAssignUserToCase.addActionListener(e -> comboBoxAssignUserToCaseActionPerformed(e));
        add(comboBoxAssignUserToCase, CC.xywh(3, 17, 3, 1));

        //---- checkBoxAssignUserToGroup ----
        checkBoxAssignUserToGroup.setText("Assign to case group:");
        checkBoxAssignUserToGroup.addActionListener(e -> checkBoxAssignUserToGroupActionPerformed(e));
        add(checkBoxAssignUserToGroup, CC.xy(1, 19));

        //---- comboBoxAssignUserToGroup ----
        comboBoxAssignUserToGroup.addActionListener(e -> comboBoxAssignUserToGroupActionPerformed(e));
        add(comboBoxAssignUserToGroup, CC.xywh(3, 19, 3, 1));
        add(textFieldGroupIdentifier, CC.xywh(7, 19, 7, 1));

        //======== panelCloneCaseSettings ========
        {
            // The clone settings panel has its own grid. Edge columns and rows of 1dlu frame the
            // content, labels go in column 3 and editors in columns 5 to 7, and column 7 grows.
            panelCloneCaseSettings.setBorder(new TitledBorder(
                    bundle.getString("UseDiscoverCasePanel.panelCloneCaseSettings.border_2"))); // NOI18N
            panelCloneCaseSettings.setLayout(new FormLayout(
                "1dlu, 3dlu, default, $lcgap, [50dlu,default], $lcgap, " +
                "default:grow, $lcgap, 1dlu",
                "1dlu, $lgap, default, $lgap, [36dlu,default], 2*($lgap, default), " +
                "$nlgap, default, $lgap, default, $ugap, 1dlu"));

            //---- labelProductionSetDescription ----
            labelProductionSetDescription.setText(bundle.getString("UseDiscoverCasePanel.labelProductionSetDescription.text")); // NOI18N
            panelCloneCaseSettings.add(labelProductionSetDescription, CC.xy(3, 3));

            //======== scrollPaneProductionSetDescription ========
            {

                //---- textAreaClonedCaseDescription ----
                textAreaClonedCaseDescription.setFont(new java.awt.Font("Tahoma", Font.PLAIN, 11)); // NOI18N
                scrollPaneProductionSetDescription.setViewportView(textAreaClonedCaseDescription);
            }
            // The description scroll pane spans columns 5 to 7 and rows 3 to 5, so the 36dlu
            // minimum of row 5 gives it room for several lines beside its single-line label.
            panelCloneCaseSettings.add(scrollPaneProductionSetDescription, CC.xywh(5, 3, 3, 3));

            //---- labelClonedCaseName ----
            labelClonedCaseName.setText("Case name:");
            panelCloneCaseSettings.add(labelClonedCaseName, CC.xy(3, 7));
            panelCloneCaseSettings.add(textFieldClonedCaseName, CC.xywh(5, 7, 3, 1));

            //---- labelSourceCaseIdentifier ----
            labelSourceCaseIdentifier.setText("Source case identifier:");
            panelCloneCaseSettings.add(labelSourceCaseIdentifier, CC.xy(3, 9));

            //---- comboBoxDiscoverSourceCaseIdentifier ----
            comboBoxDiscoverSourceCaseIdentifier.addActionListener(e -> comboBoxDiscoverSourceCaseIdentifierActionPerformed(e));
            panelCloneCaseSettings.add(comboBoxDiscoverSourceCaseIdentifier, CC.xy(5, 9));
            panelCloneCaseSettings.add(textFieldSourceCaseIdentifier, CC.xy(7, 9));

            //---- labelClonedCaseOrganizationIdentifier ----
            labelClonedCaseOrganizationIdentifier.setText("Cloned case organization identifier:");
            panelCloneCaseSettings.add(labelClonedCaseOrganizationIdentifier, CC.xy(3, 11));

            //---- comboBoxClonedCaseOrganizationIdentifier ----
            comboBoxClonedCaseOrganizationIdentifier.addActionListener(e -> comboBoxClonedCaseOrganizationIdentifierActionPerformed(e));
            panelCloneCaseSettings.add(comboBoxClonedCaseOrganizationIdentifier, CC.xy(5, 11));
            panelCloneCaseSettings.add(textFieldClonedCaseOrganizationIdentifier, CC.xy(7, 11));

            //---- checkBoxClonedCaseScheduleMetrics ----
            checkBoxClonedCaseScheduleMetrics.setText("Schedule metrics of the cloned case");
            checkBoxClonedCaseScheduleMetrics.addActionListener(e -> checkBoxClonedCaseScheduleMetricsActionPerformed(e));
            panelCloneCaseSettings.add(checkBoxClonedCaseScheduleMetrics, CC.xywh(3, 13, 5, 1));
        }
        // The clone panel fills row 21 across all 13 columns.
        add(panelCloneCaseSettings, CC.xywh(1, 21, 13, 1));

        //======== panelQuery ========
        {
            panelQuery.setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "default"));

            //---- labelQueryCaseId ----
            labelQueryCaseId.setText(bundle.getString("UseDiscoverCasePanel.labelQueryCaseId.text")); // NOI18N
            panelQuery.add(labelQueryCaseId, CC.xy(1, 1));

            //---- textFieldQuery ----
            textFieldQuery.setText("{discover_case_id}");
            // A read-only, borderless field that shows the text {discover_case_id} in bold, placed
            // with its label in row 27; nothing in this class changes it.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            // deriveFont keeps the current style bits and ORs in BOLD, so an italic font would
            // stay italic.
            textFieldQuery.setFont(
                    textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        add(panelQuery, CC.xywh(1, 27, 13, 1));

        //======== panelQuery4 ========
        {
            panelQuery4.setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "default, $lgap, default"));

            //---- labelQueryDiscoverVersion ----
            labelQueryDiscoverVersion.setText(bundle.getString("UseDiscoverCasePanel.labelQueryDiscoverVersion.text")); // NOI18N
            panelQuery4.add(labelQueryDiscoverVersion, CC.xy(1, 1));

            //---- textFieldQuery3 ----
            textFieldQuery3.setText("{discover_version}");
            textFieldQuery3.setEditable(false);
            textFieldQuery3.setBorder(null);
            textFieldQuery3.setFont(
                    textFieldQuery3.getFont().deriveFont(textFieldQuery3.getFont().getStyle() | Font.BOLD));
            panelQuery4.add(textFieldQuery3, CC.xy(3, 1));
        }
        // The discover version panel goes in row 29, under the case ID panel, and also spans all
        // columns.
        add(panelQuery4, CC.xywh(1, 29, 13, 1));

        //---- buttonGroupExistingCase ----
        ButtonGroup buttonGroupExistingCase = new ButtonGroup();
        // Grouping the two radios makes them mutually exclusive, which
        // radioButtonExistingCaseActionPerformed relies on when it reads only the clone radio.
        buttonGroupExistingCase.add(radioButtonCreateCase);
        buttonGroupExistingCase.add(radioButtonUseExistingCase);
    }

    //<editor-fold defaultstate="collapsed" desc="comment">
    private JLabel labelConfigurationHelp;
    private JButton buttonConfigurationHelp;
    private JLabel labelConnectApi;
    private JTextPaneWithParameterHighlight textFieldApiUrl;
    private JLabel labelApiToken;
    private JTextPaneWithParameterHighlight textFieldApiToken;
    private JLabel labelWorkspacePath;
    /**
     * Raw combo type. Its items are the DiscoverIdentifierType constants installed by the
     * constructor, and the handlers cast the selection back to that type.
     */
    private JComboBox comboBoxDiscoverWorkspaceIdentifierType;
    private JTextPaneWithParameterHighlight textFieldIdentifier;
    private JLabel labelFileRepository;
    private JComboBox comboBoxFileRepositoryType;
    private JTextPaneWithParameterHighlight textFieldWindowsFileRepository;
    private JLabel labelExistingDiscoverCase;
    private JRadioButton radioButtonCreateCase;
    private JRadioButton radioButtonUseExistingCase;
    private JCheckBox checkBoxWaitUntilCaseActive;
    /**
     * Holds the timeout in minutes, which spinnerAttemptIntervalStateChanged reads through
     * getIntegerValue.
     */
    private AutoCommitIntegerJSpinner spinnerAttemptTimeout;
    private JLabel labelAttemptInterval;
    private JCheckBox checkBoxAssignUserToCase;
    private JComboBox comboBoxAssignUserToCase;
    private JCheckBox checkBoxAssignUserToGroup;
    private JComboBox comboBoxAssignUserToGroup;
    private JTextPaneWithParameterHighlight textFieldGroupIdentifier;
    /**
     * Container for all cloned-case widgets; updateCreateCaseEnabled enables it from
     * cloneCaseIfNotExists.
     */
    private CustomJPanel panelCloneCaseSettings;
    private JLabel labelProductionSetDescription;
    private JScrollPane scrollPaneProductionSetDescription;
    private JTextPaneWithPopupMenu textAreaClonedCaseDescription;
    private JLabel labelClonedCaseName;
    private JTextPaneWithParameterHighlight textFieldClonedCaseName;
    private JLabel labelSourceCaseIdentifier;
    private JComboBox comboBoxDiscoverSourceCaseIdentifier;
    private JTextPaneWithParameterHighlight textFieldSourceCaseIdentifier;
    private JLabel labelClonedCaseOrganizationIdentifier;
    private JComboBox comboBoxClonedCaseOrganizationIdentifier;
    private JTextPaneWithParameterHighlight textFieldClonedCaseOrganizationIdentifier;
    private JCheckBox checkBoxClonedCaseScheduleMetrics;
    private JPanel panelQuery;
    private JLabel labelQueryCaseId;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    private JPanel panelQuery4;
    private JLabel labelQueryDiscoverVersion;
    private JTextFieldAutoSelectAndCopy textFieldQuery3;
    //</editor-fold>
    //</editor-fold>
    
}
