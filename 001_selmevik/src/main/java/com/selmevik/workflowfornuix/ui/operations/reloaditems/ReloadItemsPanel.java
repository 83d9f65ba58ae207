/*
 * Binds the reload options of a ReloadItemsOperation to a form with a search scope, two
 * encrypted-document checkboxes and an exclusion name. updateUi copies the operation's values into
 * the controls. Each control's handler copies a changed value back, marks the operation modified
 * and refreshes its list entry. Handlers do nothing while the inherited suspended flag is set,
 * while no designer form is attached, or when the control already matches the operation. The
 * exclusion label and field are enabled only while excludeOriginalEncryptedDocuments is true, and
 * the bottom row shows a fixed, read-only query string.
 */
package com.selmevik.workflowfornuix.ui.operations.reloaditems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.ReloadItemsOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * This form allows modifying the information re-load options.
 */
public class ReloadItemsPanel extends OperationEditorPanel {
    /**
     * Logger
     */
    private static final Logger LOGGER = LogManager.getLogger(ReloadItemsPanel.class);

    /**
     * The operation whose fields every handler reads and writes; it is set once in the
     * constructor.
     */
    private ReloadItemsOperation operation;

    /**
     * Instantiates a new Reload items form.
     *
     * @param operation the operation
     */
    public ReloadItemsPanel(ReloadItemsOperation operation) {
        this.operation = operation;
        this.initComponents();

        // Listeners are attached after initComponents, so the default texts it sets do not reach
        // the handlers.
        JTextComponentChangeListener.addChangeListener(textFieldSearchScope, e -> textFieldSearchScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldExclusionName, e -> textFieldExclusionNameChanged());
    }

    /**
     * Text field exclusion name changed.
     *
     */
    void textFieldExclusionNameChanged() {
        // operation.exclusionName must be non-null, since equals is called on it. Text that
        // already equals the stored name changes nothing and does not set the modified flag.
        if (!suspended && workflowDesignerForm != null && !operation.exclusionName.equals(textFieldExclusionName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.exclusionName = textFieldExclusionName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Text field search scope changed.
     *
     */
    void textFieldSearchScopeChanged() {
        // Same pattern as the exclusion name, applied to the scope; operation.scope must be
        // non-null.
        if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldSearchScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldSearchScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Updates UI to reflect operation data.
     */
    @Override
    public void updateUi() {
        // Each setText here can fire the text handlers registered in the constructor. Their
        // equality guard keeps a value that matches the operation from being stored again.
        textFieldSearchScope.setText(operation.scope);
        checkBoxDeleteEncrypted.setSelected(operation.deleteEncryptedInaccessible);
        textFieldExclusionName.setText(operation.exclusionName);
        checkBoxExcludeEncrypted.setSelected(operation.excludeOriginalEncryptedDocuments);
        // The enabled state is derived from the operation field, not from the checkbox, so it is
        // recomputed after the checkbox is set.
        updateExclusionEnabled();
    }

    /**
     * Check box delete encrypted action performed.
     *
     * @param e the action event
     */
    private void checkBoxDeleteEncryptedActionPerformed(ActionEvent e) {
        // Compares the checkbox with the stored flag, so a click that leaves them equal changes
        // nothing.
        if (!suspended && workflowDesignerForm != null && operation.deleteEncryptedInaccessible != checkBoxDeleteEncrypted.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.deleteEncryptedInaccessible = checkBoxDeleteEncrypted.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Check box exclude encrypted action performed.
     *
     * @param e the action event
     */
    private void checkBoxExcludeEncryptedActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.excludeOriginalEncryptedDocuments != checkBoxExcludeEncrypted.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.excludeOriginalEncryptedDocuments = checkBoxExcludeEncrypted.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        // Runs even when the guard skips the update, so the exclusion controls follow the
        // operation's stored flag. While suspended, that flag can differ from the checkbox just
        // clicked.
        updateExclusionEnabled();
    }

    /**
     * Update exclusion enabled.
     */
    private void updateExclusionEnabled() {
        // The label and the field share one enabled state, taken from the operation.
        labelExclusion.setEnabled(operation.excludeOriginalEncryptedDocuments);
        textFieldExclusionName.setEnabled(operation.excludeOriginalEncryptedDocuments);
    }

    /**
     * Lays out an eleven-row grid: scope on row 1, the two checkboxes on rows 3 and 5, the
     * exclusion name on row 7, row 9 empty, and the query panel on row 11.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelSearchScope = new JLabel();
        textFieldSearchScope = new JTextPaneWithParameterHighlight();
        checkBoxDeleteEncrypted = new JCheckBox();
        checkBoxExcludeEncrypted = new JCheckBox();
        labelExclusion = new JLabel();
        textFieldExclusionName = new JTextField();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();

        // ======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, default:grow, 2*($lcgap, default)",
                "5*(default, $lgap), default"));

        // ---- labelSearchScope ----
        labelSearchScope.setText(bundle.getString("ReloadItemsPanel.labelSearchScope.text"));
        add(labelSearchScope, CC.xy(1, 1));

        // ---- textFieldSearchScope ----
        textFieldSearchScope.setText("flag:audited");
        // Spans grid columns 3 to 5, the growing column, the gap and the default column after it.
        add(textFieldSearchScope, CC.xywh(3, 1, 3, 1));

        // ---- checkBoxDeleteEncrypted ----
        checkBoxDeleteEncrypted.setText(bundle.getString("ReloadItemsPanel.checkBoxDeleteEncrypted.text"));
        checkBoxDeleteEncrypted.addActionListener(e -> checkBoxDeleteEncryptedActionPerformed(e));
        // Spans columns 1 to 5, the full width used by the other rows.
        add(checkBoxDeleteEncrypted, CC.xywh(1, 3, 5, 1));

        // ---- checkBoxExcludeEncrypted ----
        checkBoxExcludeEncrypted.setText("Exclude encrypted documents decrypted successfully");
        checkBoxExcludeEncrypted.addActionListener(e -> checkBoxExcludeEncryptedActionPerformed(e));
        add(checkBoxExcludeEncrypted, CC.xywh(1, 5, 3, 1));

        // ---- labelExclusion ----
        labelExclusion.setText("Exclusion:");
        add(labelExclusion, CC.xy(1, 7));
        add(textFieldExclusionName, CC.xywh(3, 7, 3, 1));

        // ======== panelQuery ========
        {
            panelQuery.setLayout(new FormLayout(
                    "default, $lcgap, default:grow",
                    "default"));

            // ---- labelQuery ----
            labelQuery.setText(bundle.getString("ReloadItemsPanel.labelQuery.text"));
            panelQuery.add(labelQuery, CC.xy(1, 1));

            // ---- textFieldQuery ----
            textFieldQuery.setText("batch-load-guid:{last_batch_load_guid}");
            // The query text is fixed here and cannot be edited; nothing in this panel ties it to
            // the operation.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        // Occupies row 11 across columns 1 to 5.
        add(panelQuery, CC.xywh(1, 11, 5, 1));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelSearchScope;
    private JTextPaneWithParameterHighlight textFieldSearchScope;
    private JCheckBox checkBoxDeleteEncrypted;
    private JCheckBox checkBoxExcludeEncrypted;
    private JLabel labelExclusion;
    private JTextField textFieldExclusionName;
    private JPanel panelQuery;
    private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
