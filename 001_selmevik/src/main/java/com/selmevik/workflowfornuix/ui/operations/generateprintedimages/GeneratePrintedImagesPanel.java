/*
 * Edits a GeneratePrintedImagesOperation through two text panes and a checkbox. The text panes
 * hold the scope and the imaging profile, and the checkbox sets whether stored images are
 * regenerated. updateUi copies the operation's fields into the widgets. The change and action
 * handlers copy widget values back only when they differ from the stored value; a write sets
 * modifiedSinceWorkflowSaved and asks the designer form to refresh the operation's entry in its
 * list. No write happens while suspended is set or before a designer form is attached.
 */
package com.selmevik.workflowfornuix.ui.operations.generateprintedimages;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.GeneratePrintedImagesOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class GeneratePrintedImagesPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(GeneratePrintedImagesPanel.class);

    /**
     * The handlers assign straight into this object's public fields, so the operation holds each
     * edit as soon as it is accepted.
     */
    private GeneratePrintedImagesOperation operation;

    private javax.swing.JLabel labebScope;
    private com.selmevik.utils.ui.JTextPaneWithParameterHighlight textFieldScope;
    private javax.swing.JLabel labelImagingProfile;
    private com.selmevik.utils.ui.JTextPaneWithParameterHighlight textFieldImagingProfile;
    private javax.swing.JCheckBox checkBoxRegenerateStoredImages;

    public GeneratePrintedImagesPanel(GeneratePrintedImagesOperation operation) {
        this.operation = operation;
        initComponents();

        // Listeners are attached after initComponents because the text panes only exist once it
        // has run.
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldImagingProfile, e -> textFieldImagingProfileChanged());
    }

    void textFieldScopeChanged() {
        if (!suspended && workflowDesignerForm != null) {
            // Comparing first means a notification that leaves the text unchanged, such as
            // updateUi writing the stored value back, does not mark the workflow as modified.
            if (!operation.scope.equals(textFieldScope.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scope = textFieldScope.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    void textFieldImagingProfileChanged() {
        if (!suspended && workflowDesignerForm != null) {
            // A null profile becomes an empty string so equals can be called on it; an empty pane
            // over a null profile then counts as no change, and only non-empty text marks the
            // workflow modified.
            if (operation.imagingProfile == null)
                operation.imagingProfile = "";

            if (!operation.imagingProfile.equals(textFieldImagingProfile.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.imagingProfile = textFieldImagingProfile.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    @Override
    public void updateUi() {
        // suspended is not set here, so if the change listeners fire on these setText calls, it is
        // the equality checks in the handlers that keep the operation from being flagged as
        // modified.
        textFieldScope.setText(operation.scope);
        textFieldImagingProfile.setText(operation.imagingProfile);
        checkBoxRegenerateStoredImages.setSelected(operation.regenerateStoredImages);
    }

    private void checkBoxRegenerateStoredImagesActionPerformed(java.awt.event.ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            // JCheckBox.setSelected does not fire an ActionEvent, so this handler runs on user
            // clicks, not on updateUi; the comparison still makes a repeated state a no-op.
            if (operation.regenerateStoredImages != checkBoxRegenerateStoredImages.isSelected()) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.regenerateStoredImages = checkBoxRegenerateStoredImages.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        final ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labebScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelImagingProfile = new JLabel();
        textFieldImagingProfile = new JTextPaneWithParameterHighlight();
        checkBoxRegenerateStoredImages = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "2*(default, $lgap), default"));

        //---- labebScope ----
        labebScope.setText(bundle.getString("GeneratePrintedImagesPanel.labebScope.text"));
        // The layout has three rows (1, 3, 5) with gap rows between them; column 3 grows, the text
        // panes span columns 3 to 5, and the checkbox spans columns 1 to 3 of the last row.
        add(labebScope, CC.xy(1, 1));

        //---- textFieldScope ----
        add(textFieldScope, CC.xywh(3, 1, 3, 1));

        //---- labelImagingProfile ----
        labelImagingProfile.setText(bundle.getString("GeneratePrintedImagesPanel.labelImagingProfile.text"));
        add(labelImagingProfile, CC.xy(1, 3));

        //---- textFieldImagingProfile ----
        add(textFieldImagingProfile, CC.xywh(3, 3, 3, 1));

        //---- checkBoxRegenerateStoredImages ----
        checkBoxRegenerateStoredImages.setText(bundle.getString("GeneratePrintedImagesPanel.checkBoxRegenerateStoredImages.text"));
        // The checkbox has no document to watch, so its state reaches the operation only through
        // this action listener.
        checkBoxRegenerateStoredImages.addActionListener(e -> checkBoxRegenerateStoredImagesActionPerformed(e));
        add(checkBoxRegenerateStoredImages, CC.xywh(1, 5, 3, 1));
    }
}
