/*
 * Provides the Swing editor for a LogicalImageExportOperation, covering scope, name, export folder
 * and whether family members are included. Each field or checkbox change is copied into the
 * operation's public fields, the workflow is marked modified, and the designer's operation list is
 * refreshed. Writes happen only when not suspended, a designer form is attached, and the value
 * actually differs. The constructor builds the widgets, registers text listeners and then calls
 * updateUi, so the panel shows the operation's values from the start. A read-only, bold query
 * field shows a fixed text that no handler reads or changes.
 */
package com.selmevik.workflowfornuix.ui.operations.logicalimageexport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.LogicalImageExportOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LogicalImageExportPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(LogicalImageExportPanel.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The edited model; all handlers assign straight into its public fields.
     */
    private LogicalImageExportOperation operation;

    // region initComponents
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelName;
    private JTextPaneWithParameterHighlight textFieldName;
    private JLabel labelDirectory;
    private JTextPaneWithParameterHighlight textFieldExportFolder;
    private JButton buttonBrowse;
    private JCheckBox checkBoxIncludeFamilyMembers;
    private JPanel panelQuery;
    private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    // endregion

    public LogicalImageExportPanel(LogicalImageExportOperation operation) {
        this.operation = operation;
        initComponents();

        // Listeners are attached before updateUi runs, so the values it loads pass through the
        // handlers, where the equality checks stop them from flagging a change.
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldName, e -> textFieldNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldExportFolder, e -> textFieldExportFolderChanged());

        // Overwrites the default texts from initComponents with the operation's stored values.
        updateUi();
    }

    /**
     * Stores the name only on a real change, marking the workflow dirty and refreshing its entry
     * in the operation list.
     */
    private void textFieldNameChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null && !operation.name.equals(textFieldName.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.name = textFieldName.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void textFieldScopeChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = textFieldScope.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Package-private, unlike the other handlers, but it follows the same guarded write-back of
     * exportFolder.
     */
    void textFieldExportFolderChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null && !operation.exportFolder.equals(textFieldExportFolder.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.exportFolder = textFieldExportFolder.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Loads the four stored values into the widgets; no controls are enabled or disabled here.
     */
    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
        textFieldExportFolder.setText(operation.exportFolder);
        textFieldName.setText(operation.name);
		checkBoxIncludeFamilyMembers.setSelected(operation.includeFamilies);
    }

    /**
     * Opens a directory-only chooser seeded from the current field text and, on approval, writes
     * the chosen absolute path back into the field.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldExportFolder.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("LogicalImageExportPanel.SelectExportFolder"));

        // Preselecting the same path lets the chooser highlight it; placeholder text in braces is
        // passed unexpanded.
        jFileChooser.setSelectedFile(new File(textFieldExportFolder.getText()));

        // showDialog is used instead of showOpenDialog so the approve button carries the localized
        // "Select" label.
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldExportFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Compares against booleanValue() of the stored Boolean so the check is on primitive values,
     * not object identity; only a real toggle marks the workflow modified.
     */
    private void checkBoxIncludeFamilyMembersActionPerformed(ActionEvent e) {
		if (!suspended) {
			if (workflowDesignerForm != null
					&& checkBoxIncludeFamilyMembers.isSelected() != operation.includeFamilies.booleanValue()) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.includeFamilies = checkBoxIncludeFamilyMembers.isSelected();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

    private void initComponents() {
        // region initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");

        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelName = new JLabel();
        textFieldName = new JTextPaneWithParameterHighlight();
        labelDirectory = new JLabel();
        textFieldExportFolder = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        checkBoxIncludeFamilyMembers = new JCheckBox();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();

        // Expands to nine columns with column 5 growing; with seven row-and-gap pairs plus one row
        // there are fifteen rows, of which rows 1, 3, 5, 7 and 13 are used.
        setLayout(new FormLayout(
            "2*(default, $lcgap), default:grow, 2*($lcgap, default)",
            "7*(default, $lgap), default"));

        labelScope.setText(bundle.getString("LogicalImageExportPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));
        add(textFieldScope, CC.xywh(3, 1, 5, 1));

        labelName.setText(bundle.getString("LogicalImageExportPanel.labelName.text"));
        add(labelName, CC.xy(1, 3));
        add(textFieldName, CC.xywh(3, 3, 5, 1));

        labelDirectory.setText(bundle.getString("LogicalImageExportPanel.labelDirectory.text"));
        add(labelDirectory, CC.xy(1, 5));

        // A default path that updateUi replaces in the constructor.
        textFieldExportFolder.setText("{case_folder}\\Export\\{last_production_set_name}");
        add(textFieldExportFolder, CC.xywh(3, 5, 3, 1));

        buttonBrowse.setText(bundle.getString("LogicalImageExportPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(7, 5));

        checkBoxIncludeFamilyMembers.setText(bundle.getString("LogicalImageExportPanel.checkBoxIncludeFamilyMembers.text"));
		checkBoxIncludeFamilyMembers
				.addActionListener(e -> checkBoxIncludeFamilyMembersActionPerformed(e));
		// Spans columns 1 to 5 so the checkbox label can run under the text fields.
		add(checkBoxIncludeFamilyMembers, CC.xywh(1, 7, 5, 1));

        panelQuery.setLayout(new FormLayout(
            "default, $lcgap, default:grow, $lcgap, default",
            "default"));

        labelQuery.setText(bundle.getString("LogicalImageExportPanel.labelQuery.text"));
        panelQuery.add(labelQuery, CC.xy(1, 1));

        // Shows a fixed value; it is not bound to the operation and has no listener.
        textFieldQuery.setText("{last_export_folder}");
        textFieldQuery.setEditable(false);
        textFieldQuery.setBorder(null);
        // ORs BOLD into the current style, so any existing style bits such as italic are kept.
        textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
        panelQuery.add(textFieldQuery, CC.xy(3, 1));

        // Placed in row 13, which leaves the spec's rows 9 and 11 empty above it.
        add(panelQuery, CC.xywh(1, 13, 7, 1));
        // endregion
    }
}
