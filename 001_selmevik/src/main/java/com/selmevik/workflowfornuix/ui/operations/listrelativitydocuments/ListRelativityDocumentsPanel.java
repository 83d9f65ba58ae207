/*
 * Provides the Swing editor for a ListRelativityDocumentsOperation, with a scope query, an
 * optional tag and an optional text-file export path. Each widget change is copied into the
 * operation's public fields, the operation is flagged as modified since the last workflow save,
 * and the designer form's operation list is refreshed. Writes happen only when the inherited
 * suspended flag is off, the inherited workflowDesignerForm is set, and the widget value differs
 * from the stored one. updateUi pushes the stored values back into the widgets, and each checkbox
 * enables or disables its dependent fields.
 */
package com.selmevik.workflowfornuix.ui.operations.listrelativitydocuments;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.ListRelativityDocumentsOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ListRelativityDocumentsPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(ListRelativityDocumentsPanel.class);
    /**
     * Supplies the localized dialog title and file-filter label for the browse dialog.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The model this panel edits in place; every handler reads and writes its public fields
     * directly rather than through a copy.
     */
    private ListRelativityDocumentsOperation operation;

    // region initComponents
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JCheckBox checkBoxTagMatches;
    private JTextPaneWithParameterHighlight textFieldTag;
    private JCheckBox checkBoxExportMatches;
    private JTextPaneWithParameterHighlight textFieldExportLocation;
    private JButton buttonBrowse;
    // endregion

    public ListRelativityDocumentsPanel(ListRelativityDocumentsOperation operation) {
        this.operation = operation;
        initComponents();

        // Registered after initComponents so the fields exist, and after its default texts are set
        // so those defaults never reach the operation.
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldExportLocation, e -> textFieldSourceFolderScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTag, e -> textFieldTagChanged());
    }

    @Override
    public void updateUi() {
        // Each setText can fire the change listeners, but the text then equals the stored value,
        // so the equality checks leave modifiedSinceWorkflowSaved untouched.
        textFieldScope.setText(operation.scope);
        textFieldExportLocation.setText(operation.exportLocation);
        textFieldTag.setText(operation.tag);
        checkBoxTagMatches.setSelected(operation.tagMatches);
        checkBoxExportMatches.setSelected(operation.exportMatches);

        // Called with null only to refresh enabled states; the checkboxes already match the
        // operation here, so neither handler writes anything back.
        checkBoxTagMatchesActionPerformed(null);
        checkBoxExportMatchesActionPerformed(null);
    }

    /**
     * Opens a save dialog filtered to .txt files and writes the chosen absolute path into the
     * export field, where the field's change listener copies it into the operation.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt");
        jFileChooser.setFileFilter(filter);
        // Preselects whatever the field holds, passed as-is, so placeholder tokens in braces are
        // not expanded before the chooser sees them.
        jFileChooser.setSelectedFile(new File(textFieldExportLocation.getText()));
        if (jFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldExportLocation.setText(selectedPath.getAbsolutePath());
        }
    }

    /**
     * Writes back only on a real change, so repeated events with identical text neither mark the
     * workflow dirty nor refresh the list view.
     */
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
     * Same write-back rule as the scope handler, applied to the export location field.
     */
    private void textFieldSourceFolderScopeChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null && !operation.exportLocation.equals(textFieldExportLocation.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.exportLocation = textFieldExportLocation.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void textFieldTagChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null && !operation.tag.equals(textFieldTag.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.tag = textFieldTag.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * The operation is updated first, and the enabled state below is then read from the operation
     * rather than the checkbox.
     */
    private void checkBoxTagMatchesActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null && operation.tagMatches != checkBoxTagMatches.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.tagMatches = checkBoxTagMatches.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }

        // Runs even while suspended or without a designer form, so the scope and tag fields always
        // follow the stored tagMatches value.
        textFieldScope.setEnabled(operation.tagMatches);
        textFieldTag.setEnabled(operation.tagMatches);
    }

    private void checkBoxExportMatchesActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null && operation.exportMatches != checkBoxExportMatches.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.exportMatches = checkBoxExportMatches.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }

        // The export path and its browse button are usable only when exportMatches is true in the
        // operation.
        textFieldExportLocation.setEnabled(operation.exportMatches);
        buttonBrowse.setEnabled(operation.exportMatches);
    }

    private void initComponents() {
        // region initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");

        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        checkBoxTagMatches = new JCheckBox();
        textFieldTag = new JTextPaneWithParameterHighlight();
        checkBoxExportMatches = new JCheckBox();
        textFieldExportLocation = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();

        // The column spec expands to nine columns (1 label, 3, 5, 7 growing, 9 button, with gaps
        // at even indexes); rows 1, 3 and 5 hold the three lines of controls.
        setLayout(new FormLayout(
            "3*(default, $lcgap), default:grow, $lcgap, default",
            "5*(default, $lgap), default, $nlgap, 3*(default, $lgap), default"));

        labelScope.setText(bundle.getString("ListRelativityDocumentsPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));

        // Initial text only; it is replaced by the operation's scope whenever updateUi runs.
        textFieldScope.setText("flag:audited has-production-set:0");
        add(textFieldScope, CC.xywh(3, 1, 7, 1));

        checkBoxTagMatches.setText(bundle.getString("ListRelativityDocumentsPanel.checkBoxTagMatches.text"));
        checkBoxTagMatches.addActionListener(e -> {
			checkBoxTagMatchesActionPerformed(e);
			checkBoxTagMatchesActionPerformed(e);
		});
        add(checkBoxTagMatches, CC.xy(1, 3));
        add(textFieldTag, CC.xywh(3, 3, 7, 1));

        checkBoxExportMatches.setText(bundle.getString("ListRelativityDocumentsPanel.checkBoxExportMatches.text"));
        checkBoxExportMatches.addActionListener(e -> checkBoxExportMatchesActionPerformed(e));
        add(checkBoxExportMatches, CC.xy(1, 5));

        textFieldExportLocation.setText("{case_folder}\\Export\\{last_production_set_name}");
        // Spans columns 3 to 7 so that column 9 stays free for the browse button on the same row.
        add(textFieldExportLocation, CC.xywh(3, 5, 5, 1));

        buttonBrowse.setText(bundle.getString("ListRelativityDocumentsPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(9, 5));
        // endregion
    }
}
