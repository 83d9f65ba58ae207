/*
 * Base class for operation editor panels, holding the state that the designer and the header
 * share: the owning form, the DisabledPanel, a scrolling flag and an update-suspension flag.
 * Panels start suspended, so header edits are ignored until resumeUpdate is called.
 */
package com.selmevik.workflowfornuix.ui.operations;

import com.selmevik.workflowfornuix.ui.general.DesignerForm;
import com.selmevik.workflowfornuix.ui.general.DisabledPanel;

import javax.swing.JPanel;

public abstract class OperationEditorPanel extends JPanel {
    private DisabledPanel disabledPanel;
    public DisabledPanel getDisabledPanel() {
        return disabledPanel;
    }
    public void setDisabledPanel(DisabledPanel disabledPanel) {
        this.disabledPanel = disabledPanel;
    }
    /**
     * Determines whether editor panel handles its own scrolling.
     * @return true if panel handles its own scrolling.
     */
    public boolean getHandlesScrolling() {
        return handlesScrolling;
    }

    /**
     * Starts true; OperationEditorHeader skips writing notes back to the operation while this is
     * set.
     */
    protected boolean suspended = true;

    /**
     * Defaults to false; subclasses can set it to report that they scroll their own content.
     */
    protected boolean handlesScrolling = false;

    protected DesignerForm workflowDesignerForm;

    public void suspendUpdate() {
        suspended = true;
    }

    public void resumeUpdate() {
        suspended = false;
    }

    public abstract void updateUi();

    public DesignerForm getWorkflowEditorForm() {
        return workflowDesignerForm;
    }

    public void setWorkflowEditorForm(DesignerForm workflowDesignerForm) {
        this.workflowDesignerForm = workflowDesignerForm;
    }

    public boolean isSuspended() {
        return suspended;
    }
}
