/*
 * Header panel above an operation's editor, holding a user notes text pane bound to the
 * operation's notes. The constructor builds the layout and loads the current notes. It then hooks
 * a change listener that writes edits back to the operation, marks it modified and refreshes the
 * form's operation list. It also creates the DisabledPanel around the editor panel and hands it to
 * that panel.
 */
package com.selmevik.workflowfornuix.ui.general;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithPopupMenu;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class OperationEditorHeader extends JPanel {
    Operation operation;
    OperationEditorPanel operationEditorPanel;
    private DisabledPanel disabledPanel;

    public DisabledPanel getDisabledPanel() {
        return disabledPanel;
    }

    public OperationEditorHeader(Operation operation, OperationEditorPanel operationEditorPanel) {
        // initComponents must run first because it creates editorPaneUserNotes, which the
        // following lines use.
        initComponents();
        this.operation = operation;
        this.operationEditorPanel = operationEditorPanel;
        editorPaneUserNotes.setText(operation.notes);
        // The listener is attached after the initial setText, so loading the existing notes is not
        // written back to the operation as an edit.
        JTextComponentChangeListener.addChangeListener(editorPaneUserNotes, e -> editorPaneUserNotesChanged());
        disabledPanel = new DisabledPanel(operationEditorPanel);
        operationEditorPanel.setDisabledPanel(disabledPanel);
    }

    private void editorPaneUserNotesChanged() {
        // Edits are ignored while the editor panel is suspended, which it is from construction
        // until resumeUpdate, and while no form is attached, since the list view refresh goes
        // through the form.
        if (operationEditorPanel.isSuspended() || operationEditorPanel.getWorkflowEditorForm() == null) return;
        // Comparing first avoids marking the operation modified when a text event leaves the notes
        // unchanged.
        if (!operation.notes.equals(editorPaneUserNotes.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.notes = editorPaneUserNotes.getText();
            operationEditorPanel.getWorkflowEditorForm().updateOperationListView(operation);
        }
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelUserNotes = new JLabel();
        scrollPane = new JScrollPane();
        editorPaneUserNotes = new JTextPaneWithPopupMenu();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "default, $lgap, [12dlu,default]"));

        //---- labelUserNotes ----
        labelUserNotes.setText(bundle.getString("OperationEditorHeader.labelUserNotes.text"));
        add(labelUserNotes, CC.xy(1, 1));

        //======== scrollPane ========
        {
            scrollPane.setViewportView(editorPaneUserNotes);
        }
        // The notes pane sits in the growing third column and spans rows 1 to 3, so it fills the
        // header height beside the label.
        add(scrollPane, CC.xywh(3, 1, 1, 3));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelUserNotes;
    private JScrollPane scrollPane;
    private JTextPaneWithPopupMenu editorPaneUserNotes;
    // JFormDesigner - End of variables declaration  //GEN-END:variables

}
