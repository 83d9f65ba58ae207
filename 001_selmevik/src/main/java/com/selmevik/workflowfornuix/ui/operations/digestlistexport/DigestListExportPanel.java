/*
 * Editor panel for a digest-list export operation. It edits the list name, the export file
 * location and whether an existing file may be overwritten. Text and checkbox edits are written
 * back to the operation only when the panel is not suspended, a designer form is attached and the
 * value differs; the workflow is then marked modified and the operation list refreshed. The browse
 * button offers a save dialog whose explicit-overwrite choice also drives the overwrite flag and
 * checkbox.
 */
package com.selmevik.workflowfornuix.ui.operations.digestlistexport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJFileChooser;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.DigestListExportOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DigestListExportPanel extends OperationEditorPanel {
    
    private static final Logger LOGGER = LogManager.getLogger(DigestListExportPanel.class);

    /**
     * Supplies strings for the file dialog, while initComponents reads control labels straight
     * from the same bundle name.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private DigestListExportOperation operation;

    private JLabel labelDigestListName;
    private JTextPaneWithParameterHighlight textFieldDigestListName;
    private JLabel labelExportLocation;
    private JTextPaneWithParameterHighlight textFieldExportLocation;
    private JButton buttonBrowseExportLocation;
    private JCheckBox checkBoxOverwriteIfExists;

    public DigestListExportPanel(DigestListExportOperation operation) {
        this.operation = operation;
        initComponents();
        JTextComponentChangeListener.addChangeListener(textFieldExportLocation, e -> textFieldExportLocationChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDigestListName, e -> textFieldDigestListNameChanged());
        // Unlike listener-only setup, this fills the controls at construction. Any listener fired
        // here passes through the suspended and designer-form checks.
        updateUi();
    }

    @Override
    public void updateUi() {
        textFieldDigestListName.setText(operation.digestListName);
        textFieldExportLocation.setText(operation.exportLocation);
        checkBoxOverwriteIfExists.setSelected(operation.overwriteIfExists);
    }

    private void textFieldExportLocationChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                String exportLocation = textFieldExportLocation.getText();
                // The local copy means one getText call is used for both the comparison and the
                // stored value.
                if (!operation.exportLocation.equals(exportLocation)) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.exportLocation = exportLocation;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    private void textFieldDigestListNameChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                String listName = textFieldDigestListName.getText();
                if (!operation.digestListName.equals(listName)) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.digestListName = listName;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    /**
     * Handles the browse button and does not check suspended. Choosing a file sets the text, which
     * goes through textFieldExportLocationChanged to update exportLocation.
     */
    private void buttonBrowseExportLocationActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt");
        // Only a filter for .txt files is offered.
        jFileChooser.setFileFilter(filter);
        // Paths.get throws InvalidPathException if the current text is not a valid path on this
        // platform; no file is preselected in that case.
        try {
            jFileChooser.setSelectedFile(Paths.get(textFieldExportLocation.getText()).toFile());
        } catch (InvalidPathException ex) {
            LOGGER.warn("Export location is not a valid path: " + ex.getMessage());
        }
        // Nothing changes when the dialog is cancelled.
        if (jFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            String selectedPath = jFileChooser.getSelectedFile().getAbsolutePath();
            textFieldExportLocation.setText(selectedPath);
            // The overwrite flag is written to the operation even without a designer form; only
            // the list refresh needs the form.
            if (operation.overwriteIfExists != jFileChooser.explicitOverwrite) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.overwriteIfExists = jFileChooser.explicitOverwrite;
                if (workflowDesignerForm != null) {
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
            // The checkbox is synced after the operation. setSelected fires no action event, so
            // checkBoxOverwriteIfExistsActionPerformed does not run again here.
            checkBoxOverwriteIfExists.setSelected(jFileChooser.explicitOverwrite);
        }
    }

    private void checkBoxOverwriteIfExistsActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                boolean overwrite = checkBoxOverwriteIfExists.isSelected();
                // When the value is unchanged, for example after browse has already stored the
                // same flag, nothing is marked modified.
                if (operation.overwriteIfExists != overwrite) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.overwriteIfExists = overwrite;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelDigestListName = new JLabel();
        textFieldDigestListName = new JTextPaneWithParameterHighlight();
        labelExportLocation = new JLabel();
        textFieldExportLocation = new JTextPaneWithParameterHighlight();
        buttonBrowseExportLocation = new JButton();
        checkBoxOverwriteIfExists = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, default:grow, $lcgap, default",
            "2*(default, $lgap), default"));

        //---- labelDigestListName ----
        labelDigestListName.setText(bundle.getString("DigestListExportPanel.labelDigestListName.text"));
        add(labelDigestListName, CC.xy(1, 1));

        //---- textFieldDigestListName ----
        add(textFieldDigestListName, CC.xywh(3, 1, 3, 1));

        //---- labelExportLocation ----
        labelExportLocation.setText(bundle.getString("DigestListExportPanel.labelExportLocation.text"));
        add(labelExportLocation, CC.xy(1, 3));
        // The location field takes only column 3, leaving column 5 for the browse button.
        add(textFieldExportLocation, CC.xy(3, 3));

        //---- buttonBrowseExportLocation ----
        buttonBrowseExportLocation.setText(bundle.getString("DigestListExportPanel.buttonBrowseExportLocation.text"));
        buttonBrowseExportLocation.addActionListener(e -> buttonBrowseExportLocationActionPerformed(e));
        add(buttonBrowseExportLocation, CC.xy(5, 3));

        //---- checkBoxOverwriteIfExists ----
        checkBoxOverwriteIfExists.setText(bundle.getString("DigestListExportPanel.checkBoxOverwriteIfExists.text"));
        checkBoxOverwriteIfExists.addActionListener(e -> checkBoxOverwriteIfExistsActionPerformed(e));
        // The checkbox sits in column 3, aligned under the entry fields rather than the labels.
        add(checkBoxOverwriteIfExists, CC.xy(3, 5));
    }
}
