/*
 * Swing editor panel for one MatchItemsOperation: a scope query, a source text file with a browse
 * button, a tag name, three match-by check boxes and a MatchScope choice of which items to tag.
 * The constructor builds the widgets, attaches text change listeners and fills the combo box, but
 * it does not call updateUi itself. Until updateUi runs, the widgets show the fixed sample text
 * from initComponents rather than the operation's values. Every handler follows one guarded
 * write-back: it acts only when the inherited suspended flag is off, a workflowDesignerForm is
 * attached and the widget differs from the operation. It then stores the value, marks the
 * operation modified and refreshes the form's list view.
 */
package com.selmevik.workflowfornuix.ui.operations.matchitems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.MatchItemsOperation;
import com.selmevik.workflowfornuix.execution.options.matchitems.MatchScope;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class MatchItemsPanel extends OperationEditorPanel {

    private static final Logger LOGGER = LogManager.getLogger(MatchItemsPanel.class);
    /**
     * The browse dialog gets its title, filter and button text from this helper, while the layout
     * texts in initComponents come from a ResourceBundle directly.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private MatchItemsOperation operation;

    public MatchItemsPanel(MatchItemsOperation operation) {
        this.operation = operation;

        initComponents();

        // The second listener is bound to textFieldSourceFile, so a path picked with the browse
        // dialog also reaches the operation through it.
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldSourceFile, e -> textFieldSourceFolderScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTag, e -> textFieldTagChanged());
        // The model is set after initComponents has attached the action listener. Only MatchScope
        // values are in it, so the cast in comboBoxItemsToTagActionPerformed holds.
        comboBoxItemsToTag.setModel(new DefaultComboBoxModel<>(MatchScope.values()));
    }


    /**
     * Copies every operation field into its widget. JCheckBox.setSelected fires no ActionEvent, so
     * restoring the check boxes does not run their handlers.
     */
    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
        textFieldSourceFile.setText(operation.sourceTextFile);
        textFieldTag.setText(operation.tag);
        checkBoxMatchItemsByMD5.setSelected(operation.matchItemsByMD5);
        checkBoxMatchItemsByGUID.setSelected(operation.matchItemsByGUID);
        checkBoxMatchItemsByDocID.setSelected(operation.matchItemsByDocID);
        comboBoxItemsToTag.setSelectedItem(operation.tagScope);
    }


    /**
     * Opens a file chooser that starts from the current text of the source field, limited to
     * single .txt files.
     */
    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        // If the text is not an existing directory, JFileChooser walks up to a usable parent. A
        // text that still holds unresolved {…} placeholders therefore just opens in a fallback
        // folder.
        jFileChooser.setCurrentDirectory(new File(textFieldSourceFile.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY); // only individual files may be selected
        jFileChooser.setDialogTitle(iu.getString("MatchItemsPanel.SelectListFile"));
        jFileChooser.setSelectedFile(new File(textFieldSourceFile.getText()));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt"); // NON-NLS
        jFileChooser.setFileFilter(filter);

        // Cancelling or closing the dialog leaves the field unchanged. On approval the absolute
        // path is written into the field, and the field's change listener then stores it in the
        // operation.
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldSourceFile.setText(selectedPath.getAbsolutePath());
        }
    }


    /**
     * Reads the text twice, once for the comparison and once to store it; operation.scope must be
     * non-null for the equals call.
     */
    private void textFieldScopeChanged() {
        if (!suspended && (workflowDesignerForm != null) && !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }


    /**
     * Same guarded write-back for the source file path; operation.sourceTextFile must be non-null.
     */
    private void textFieldSourceFolderScopeChanged() {
        if (!suspended && (workflowDesignerForm != null) && !operation.sourceTextFile.equals(
                textFieldSourceFile.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sourceTextFile = textFieldSourceFile.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }


    /**
     * Same guarded write-back for the tag name; operation.tag must be non-null.
     */
    private void textFieldTagChanged() {
        if (!suspended && (workflowDesignerForm != null) && !operation.tag.equals(textFieldTag.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.tag = textFieldTag.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }


    /**
     * Runs only on user clicks, since setSelected fires no ActionEvent; the operation's boolean is
     * compared directly, so no null check is needed.
     */
    private void checkBoxMatchItemsByMD5ActionPerformed(ActionEvent e) {
        if (!suspended && (workflowDesignerForm != null) && (operation.matchItemsByMD5 != checkBoxMatchItemsByMD5
                .isSelected())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.matchItemsByMD5 = checkBoxMatchItemsByMD5.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }


    /**
     * Same pattern as the MD5 handler, for matching by GUID.
     */
    private void checkBoxMatchItemsByGUIDActionPerformed(ActionEvent e) {
        if (!suspended && (workflowDesignerForm != null) && (operation.matchItemsByGUID != checkBoxMatchItemsByGUID
                .isSelected())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.matchItemsByGUID = checkBoxMatchItemsByGUID.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }


    /**
     * Same pattern as the MD5 handler, for matching by DocID.
     */
    private void checkBoxMatchItemsByDocIDActionPerformed(ActionEvent e) {
        if (!suspended && (workflowDesignerForm != null) && (operation.matchItemsByDocID != checkBoxMatchItemsByDocID
                .isSelected())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.matchItemsByDocID = checkBoxMatchItemsByDocID.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }


    /**
     * Compares the stored MatchScope with the selected Object before casting. The cast is then
     * needed only when a change is stored, and operation.tagScope must be non-null.
     */
    private void comboBoxItemsToTagActionPerformed(ActionEvent e) {
        if (!suspended && (workflowDesignerForm != null) && !operation.tagScope
                .equals(comboBoxItemsToTag.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.tagScope = (MatchScope) comboBoxItemsToTag.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }


    /**
     * Uses a seven-column grid: label, gap, editor, gap, growing column, gap, button. Labels go in
     * column 1 and editors start at column 3. The scope and tag panes span columns 3 to 7, while
     * the source file pane spans 3 to 5 to leave column 7 for the browse button. Widgets sit on
     * the odd rows 1 to 13, and the row spec defines more rows than these.
     */
    private void initComponents() {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");

        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelMatchItemsBy = new JLabel();
        checkBoxMatchItemsByMD5 = new JCheckBox();
        checkBoxMatchItemsByGUID = new JCheckBox();
        checkBoxMatchItemsByDocID = new JCheckBox();
        labelSourceFolder = new JLabel();
        textFieldSourceFile = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        labelItemsToTag = new JLabel();
        comboBoxItemsToTag = new JComboBox<>();
        labelTag = new JLabel();
        textFieldTag = new JTextPaneWithParameterHighlight();

        //======== this ========
        setLayout(new FormLayout(
            "2*(default, $lcgap), default:grow, $lcgap, default",
            "5*(default, $lgap), default, $nlgap, 3*(default, $lgap), default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("MatchItemsPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        textFieldScope.setText("flag:audited has-production-set:0");
        add(textFieldScope, CC.xywh(3, 1, 5, 1));

        //---- labelMatchItemsBy ----
        labelMatchItemsBy.setText(bundle.getString("MatchItemsPanel.labelMatchItemsBy.text"));
        add(labelMatchItemsBy, CC.xy(1, 3));

        //---- checkBoxMatchItemsByMD5 ----
        checkBoxMatchItemsByMD5.setText(bundle.getString("MatchItemsPanel.checkBoxMatchItemsByMD5.text"));
        checkBoxMatchItemsByMD5.addActionListener(e -> checkBoxMatchItemsByMD5ActionPerformed(e));
        add(checkBoxMatchItemsByMD5, CC.xy(3, 3));

        //---- checkBoxMatchItemsByGUID ----
        checkBoxMatchItemsByGUID.setText(bundle.getString("MatchItemsPanel.checkBoxMatchItemsByGUID.text"));
        checkBoxMatchItemsByGUID.addActionListener(e -> checkBoxMatchItemsByGUIDActionPerformed(e));
        add(checkBoxMatchItemsByGUID, CC.xy(3, 5));

        //---- checkBoxMatchItemsByDocID ----
        checkBoxMatchItemsByDocID.setText(bundle.getString("MatchItemsPanel.checkBoxMatchItemsByDocID.text"));
        checkBoxMatchItemsByDocID.addActionListener(e -> checkBoxMatchItemsByDocIDActionPerformed(e));
        add(checkBoxMatchItemsByDocID, CC.xy(3, 7));

        //---- labelSourceFolder ----
        labelSourceFolder.setText(bundle.getString("MatchItemsPanel.labelSourceFolder.text"));
        add(labelSourceFolder, CC.xy(1, 9));

        //---- textFieldSourceFile ----
        textFieldSourceFile.setText("{case_folder}\\Export\\{last_production_set_name}");
        add(textFieldSourceFile, CC.xywh(3, 9, 3, 1));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("MatchItemsPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(7, 9));

        //---- labelItemsToTag ----
        labelItemsToTag.setText(bundle.getString("MatchItemsPanel.labelItemsToTag.text"));
        add(labelItemsToTag, CC.xy(1, 11));

        //---- comboBoxItemsToTag ----
        comboBoxItemsToTag.addActionListener(e -> comboBoxItemsToTagActionPerformed(e));
        add(comboBoxItemsToTag, CC.xy(3, 11));

        //---- labelTag ----
        labelTag.setText(bundle.getString("MatchItemsPanel.labelTag.text"));
        add(labelTag, CC.xy(1, 13));
        add(textFieldTag, CC.xywh(3, 13, 5, 1));
    }
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelMatchItemsBy;
    private JCheckBox checkBoxMatchItemsByMD5;
    private JCheckBox checkBoxMatchItemsByGUID;
    private JCheckBox checkBoxMatchItemsByDocID;
    private JLabel labelSourceFolder;
    private JTextPaneWithParameterHighlight textFieldSourceFile;
    private JButton buttonBrowse;
    private JLabel labelItemsToTag;
    /**
     * A raw JComboBox, so getSelectedItem returns Object and the handler must cast it to
     * MatchScope.
     */
    private JComboBox comboBoxItemsToTag;
    private JLabel labelTag;
    private JTextPaneWithParameterHighlight textFieldTag;
}
