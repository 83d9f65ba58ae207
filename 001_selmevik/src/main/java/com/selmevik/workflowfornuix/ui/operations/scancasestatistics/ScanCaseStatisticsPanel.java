/*
 * Edits the eight boolean scan switches of a ScanCaseStatisticsOperation through a column of
 * checkboxes under one caption label. updateUi copies the operation's flags into the boxes. Each
 * box's action listener copies its state back, marks the operation as modified since the workflow
 * was saved and asks the workflow designer form to refresh that operation's list entry. Write-back
 * is skipped while the inherited suspended flag is set, while no designer form is attached, or
 * when the box already matches the operation, so only a real change dirties the workflow.
 */
package com.selmevik.workflowfornuix.ui.operations.scancasestatistics;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.workflowfornuix.execution.operations.ScanCaseStatisticsOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ScanCaseStatisticsPanel extends OperationEditorPanel
{
    @SuppressWarnings("unused")
    private static final Logger LOGGER = LogManager.getLogger(ScanCaseStatisticsPanel.class);

    /**
     * The operation being edited; the panel reads and writes its public fields directly and keeps
     * no separate copy of the settings.
     */
    private ScanCaseStatisticsOperation operation;

    /**
     * operation is assigned first because updateUi reads it, and initComponents must run before
     * updateUi because the checkbox fields stay null until it creates them.
     */
    public ScanCaseStatisticsPanel(ScanCaseStatisticsOperation operation)
    {
        this.operation = operation;

        initComponents();
        updateUi();
    }

    /**
     * Pushes all eight flags into the boxes; JCheckBox.setSelected fires no ActionEvent, so this
     * refresh never reaches the handlers below and leaves the operation untouched.
     */
    @Override
    public void updateUi()
    {
        checkBoxScanCustodians.setSelected(operation.scanCustodians);
        checkBoxScanDateRanges.setSelected(operation.scanDateRanges);
        checkBoxScanEvidenceContainers.setSelected(operation.scanEvidenceContainers);
        checkBoxScanLanguages.setSelected(operation.scanLanguages);
        checkBoxScanTags.setSelected(operation.scanTags);
        checkBoxItemSets.setSelected(operation.scanItemSets);
        checkBoxProductionSets.setSelected(operation.scanProductionSets);
        checkBoxExclusions.setSelected(operation.scanExclusions);
    }

    /**
     * Handles clicks on the evidence-containers box; the other seven handlers repeat these steps
     * for their own flag.
     */
    private void checkBoxScanEvidenceContainersActionPerformed(ActionEvent e)
    {
        // The inequality test stops a click that leaves the value unchanged, e.g. box selected
        // with scanEvidenceContainers already true, from setting modifiedSinceWorkflowSaved.
        if(!suspended && workflowDesignerForm != null && (checkBoxScanEvidenceContainers.isSelected() != operation.scanEvidenceContainers))
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scanEvidenceContainers = checkBoxScanEvidenceContainers.isSelected();
            // Called after the field is assigned so the refreshed list entry shows the new value.
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxScanCustodiansActionPerformed(ActionEvent e)
    {
        if(!suspended && workflowDesignerForm != null && (checkBoxScanCustodians.isSelected() != operation.scanCustodians))
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scanCustodians = checkBoxScanCustodians.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxScanLanguagesActionPerformed(ActionEvent e)
    {
        if(!suspended && workflowDesignerForm != null && (checkBoxScanLanguages.isSelected() != operation.scanLanguages))
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scanLanguages = checkBoxScanLanguages.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxScanTagsActionPerformed(ActionEvent e)
    {
        if(!suspended && workflowDesignerForm != null && (checkBoxScanTags.isSelected() != operation.scanTags))
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scanTags = checkBoxScanTags.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxScanDateRangesActionPerformed(ActionEvent e)
    {
        if(!suspended && workflowDesignerForm != null && (checkBoxScanDateRanges.isSelected() != operation.scanDateRanges))
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scanDateRanges = checkBoxScanDateRanges.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The box names drop the Scan prefix, but the fields they write are scanItemSets here and
     * scanProductionSets and scanExclusions below.
     */
    private void checkBoxItemSetsActionPerformed(ActionEvent e)
    {
        if(!suspended && workflowDesignerForm != null && (checkBoxItemSets.isSelected() != operation.scanItemSets))
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scanItemSets = checkBoxItemSets.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxProductionSetsActionPerformed(ActionEvent e)
    {
        if(!suspended && workflowDesignerForm != null && (checkBoxProductionSets.isSelected() != operation.scanProductionSets))
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scanProductionSets = checkBoxProductionSets.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Last of the eight handlers; a new flag needs a handler like these, a line in updateUi and a
     * box wired in initComponents.
     */
    private void checkBoxExclusionsActionPerformed(ActionEvent e)
    {
        if(!suspended && workflowDesignerForm != null && (checkBoxExclusions.isSelected() != operation.scanExclusions))
        {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scanExclusions = checkBoxExclusions.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Builds the label and checkboxes, places them on a FormLayout grid and wires each box to its
     * handler; it never reads the operation, so the boxes stay unselected until updateUi runs.
     */
    private void initComponents()
    {
        label1 = new JLabel();
        checkBoxScanEvidenceContainers = new JCheckBox();
        checkBoxScanCustodians = new JCheckBox();
        checkBoxScanLanguages = new JCheckBox();
        checkBoxScanTags = new JCheckBox();
        checkBoxScanDateRanges = new JCheckBox();
        checkBoxItemSets = new JCheckBox();
        checkBoxProductionSets = new JCheckBox();
        checkBoxExclusions = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
            "2*(default, $lcgap), default",
            "8*(default, $lgap), default"));

        //---- label1 ----
        label1.setText("Scan:");
        // The column spec expands to five columns (default, gap, default, gap, default) and the
        // row spec to 17 rows, eight content-plus-gap pairs and one final row; the caption takes
        // column 1 of row 1.
        add(label1, CC.xy(1, 1));

        //---- checkBoxScanEvidenceContainers ----
        checkBoxScanEvidenceContainers.setText("Evidence containers");
        checkBoxScanEvidenceContainers.addActionListener(e -> checkBoxScanEvidenceContainersActionPerformed(e));
        // Checkboxes share column 3 and take odd rows 1, 3, ... 15, leaving the even gap rows
        // empty, so the first box lines up with the caption.
        add(checkBoxScanEvidenceContainers, CC.xy(3, 1));

        //---- checkBoxScanCustodians ----
        checkBoxScanCustodians.setText("Custodians");
        checkBoxScanCustodians.addActionListener(e -> checkBoxScanCustodiansActionPerformed(e));
        add(checkBoxScanCustodians, CC.xy(3, 3));

        //---- checkBoxScanLanguages ----
        checkBoxScanLanguages.setText("Languages");
        checkBoxScanLanguages.addActionListener(e -> checkBoxScanLanguagesActionPerformed(e));
        add(checkBoxScanLanguages, CC.xy(3, 5));

        //---- checkBoxScanTags ----
        checkBoxScanTags.setText("Tags");
        checkBoxScanTags.addActionListener(e -> checkBoxScanTagsActionPerformed(e));
        add(checkBoxScanTags, CC.xy(3, 7));

        //---- checkBoxScanDateRanges ----
        checkBoxScanDateRanges.setText("Date ranges");
        checkBoxScanDateRanges.addActionListener(e -> checkBoxScanDateRangesActionPerformed(e));
        add(checkBoxScanDateRanges, CC.xy(3, 9));

        //---- checkBoxItemSets ----
        checkBoxItemSets.setText("Item sets");
        checkBoxItemSets.addActionListener(e -> checkBoxItemSetsActionPerformed(e));
        add(checkBoxItemSets, CC.xy(3, 11));

        //---- checkBoxProductionSets ----
        checkBoxProductionSets.setText("Production sets");
        checkBoxProductionSets.addActionListener(e -> checkBoxProductionSetsActionPerformed(e));
        add(checkBoxProductionSets, CC.xy(3, 13));

        //---- checkBoxExclusions ----
        checkBoxExclusions.setText("Exclusions");
        checkBoxExclusions.addActionListener(e -> checkBoxExclusionsActionPerformed(e));
        add(checkBoxExclusions, CC.xy(3, 15));
    }

    /**
     * Created in initComponents; label1 is only the caption and has no listener.
     */
    private JLabel label1;
    private JCheckBox checkBoxScanEvidenceContainers;
    private JCheckBox checkBoxScanCustodians;
    private JCheckBox checkBoxScanLanguages;
    private JCheckBox checkBoxScanTags;
    private JCheckBox checkBoxScanDateRanges;
    private JCheckBox checkBoxItemSets;
    private JCheckBox checkBoxProductionSets;
    private JCheckBox checkBoxExclusions;
}
