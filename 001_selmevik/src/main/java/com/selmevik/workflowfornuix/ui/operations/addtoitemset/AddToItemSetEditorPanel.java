/*
 * Edits one AddToItemSetOperation through a Swing form covering scope, item set name, batch name,
 * description, inclusion strategy, deduplication options and whether to create a new item set. The
 * constructor builds the widgets, attaches change listeners and fills the combo box models.
 * updateUi copies the operation's fields into the widgets, and each listener copies a user edit
 * back into the operation's public fields. Every write-back goes through the same guard, sets
 * modifiedSinceWorkflowSaved and asks workflowDesignerForm to refresh its operation list. A
 * read-only query line is rebuilt from the current deduplication settings whenever either
 * deduplication combo box fires.
 */
package com.selmevik.workflowfornuix.ui.operations.addtoitemset;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.CustomJPanel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.utils.ui.JTextPaneWithPopupMenu;
import com.selmevik.workflowfornuix.execution.operations.AddToItemSetOperation;
import com.selmevik.workflowfornuix.execution.options.itemset.DeduplicateBy;
import com.selmevik.workflowfornuix.execution.options.itemset.DeduplicationMethod;
import com.selmevik.workflowfornuix.execution.options.itemset.InclusionStrategy;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.text.DefaultCaret;

public class AddToItemSetEditorPanel extends OperationEditorPanel {
    /**
     * Supplies the localized dialog texts used at run time, read from the same WorkflowText
     * resource family that initComponents loads for the labels.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * The operation being edited; every handler writes into its public fields directly, so edits
     * take effect as soon as they pass the guard, with no separate apply step.
     */
    private AddToItemSetOperation operation;

    public AddToItemSetEditorPanel(AddToItemSetOperation operation) {
        this.operation = operation;

        // initComponents must run first, because every line after it dereferences the widget
        // fields it creates.
        initComponents();

        // setSelected fires no ActionEvent, so this sets the initial radio choice without reaching
        // the handler or touching the operation.
        radioButtonCreateNewItemSet.setSelected(true);

        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldItemSetName, e -> textFieldItemSetNameChanged());
        JTextComponentChangeListener.addChangeListener(textPaneItemSetDescription, e -> textPaneItemSetDescriptionChanged());
        JTextComponentChangeListener.addChangeListener(textFieldBatchName, e -> textFieldBatchNameChanged());

        // Only SELECTED_ITEMS is offered, so the user cannot pick any other inclusion strategy
        // from this combo box.
        DefaultComboBoxModel<InclusionStrategy> inclusionStrategyComboBoxModel = new DefaultComboBoxModel<>();
        inclusionStrategyComboBoxModel.addElement(InclusionStrategy.SELECTED_ITEMS);
        comboBoxItemsToInclude.setModel(inclusionStrategyComboBoxModel);

        // Both deduplication combo boxes list every constant of their enum, in declaration order.
        comboBoxDeduplicateItemsBy.setModel(new DefaultComboBoxModel<>(DeduplicateBy.values()));
        comboBoxDeduplicationMethod.setModel(new DefaultComboBoxModel<>(DeduplicationMethod.values()));
    }

    private void textFieldScopeChanged() {
        // The equality test stops a refresh that writes an unchanged value, such as updateUi
        // loading the stored scope, from marking the operation modified; the other handlers use
        // the same three-part guard.
        if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldItemSetNameChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.itemSetName.equals(textFieldItemSetName.getText())) {
            // A semicolon is rejected: the user sees an error dialog with a single OK button, then
            // the field is set to the text without semicolons, e.g. "Set;A" becomes "SetA". This
            // branch never writes to the operation; only text free of semicolons reaches the else
            // branch and is stored.
            if(textFieldItemSetName.getText().contains(";")) {
                Object[] options = { iu.getString("General.Dialogs.Ok") };
                JOptionPane.showOptionDialog(this, iu.getString("AddToItemSetEditorPanel.CannotContainSemicolon"),
                        workflowDesignerForm.getWindowName(), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE,
                        null, options, options[0]);
                //Remove semicolons and leave the rest
                textFieldItemSetName.setText(textFieldItemSetName.getText().replace(";", ""));
            } else {
                operation.modifiedSinceWorkflowSaved = true;
                operation.itemSetName = textFieldItemSetName.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void textPaneItemSetDescriptionChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.itemSetDescription.equals(textPaneItemSetDescription.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.itemSetDescription = textPaneItemSetDescription.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void textFieldBatchNameChanged() {
        if (!suspended && workflowDesignerForm != null && !operation.batchName.equals(textFieldBatchName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.batchName = textFieldBatchName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * Pushes the operation's current values into every editable widget, overwriting any defaults
     * set in initComponents, such as the "{DATE}" batch name.
     */
    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);

        textFieldItemSetName.setText(operation.itemSetName);
        textPaneItemSetDescription.setText(operation.itemSetDescription);
        textFieldBatchName.setText(operation.batchName);

        // JComboBox.setSelectedItem fires the combo box's ActionListeners, so these calls can run
        // the handlers below; their guards find the values equal and leave the operation
        // unchanged.
        comboBoxDeduplicateItemsBy.setSelectedItem(operation.deduplicateBy);
        comboBoxItemsToInclude.setSelectedItem(operation.inclusionStrategy);
        comboBoxDeduplicationMethod.setSelectedItem(operation.deduplicationMethod);

        // Exactly one radio button is selected, because both belong to one ButtonGroup;
        // createIfNotExists decides which.
        if(operation.createIfNotExists) {
            radioButtonCreateNewItemSet.setSelected(true);
        } else {
            radioButtonOnlyAddToExistingItemSet.setSelected(true);
        }
        // setSelected does not fire the ActionListener, so the handler is called directly with a
        // null event to bring panelNewItemset's enabled state in line with the loaded choice.
        radioButtonExistingItemSetActionPerformed(null);
    }

    /**
     * Shared by both radio buttons; the selection state of radioButtonCreateNewItemSet alone
     * decides the outcome, so the event argument is never read and null is accepted.
     */
    private void radioButtonExistingItemSetActionPerformed(ActionEvent e) {
        // Runs before the guard, so the panel's enabled state is updated even while suspended or
        // before a designer form is attached.
        panelNewItemset.setEnabled(radioButtonCreateNewItemSet.isSelected());

        if (!suspended && workflowDesignerForm != null &&
                operation.createIfNotExists != radioButtonCreateNewItemSet.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.createIfNotExists = radioButtonCreateNewItemSet.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    /**
     * The selected item is cast straight to InclusionStrategy, so the model must hold only
     * InclusionStrategy values.
     */
    private void comboBoxItemsToIncludeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
                !operation.inclusionStrategy.equals(comboBoxItemsToInclude.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.inclusionStrategy = (InclusionStrategy) comboBoxItemsToInclude.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
            // updateUI refreshes the combo box's look-and-feel delegate once the new value has
            // been stored.
            comboBoxItemsToInclude.updateUI();
            // Any strategy other than SELECTED_ITEMS shows a warning with a processor icon; the
            // message is formatted with the chosen strategy as argument 0 and SELECTED_ITEMS as
            // argument 1.
            if(operation.inclusionStrategy != InclusionStrategy.SELECTED_ITEMS) {
                Icon cpuIcon = new ImageIcon(getClass().getResource("/icons/Processor48warning.png"));
                Object[] options = { iu.getString("General.Dialogs.Ok") };
                JOptionPane.showOptionDialog(this,
                        iu.getFormattedString("AddToItemSetEditorPanel.RequireMoreResources",
                                new Object[]{operation.inclusionStrategy.toString(), InclusionStrategy.SELECTED_ITEMS}),
                        workflowDesignerForm.getWindowName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                        cpuIcon, options, options[0]);
            }
        }
    }

    private void comboBoxDeduplicateItemsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
                !operation.deduplicateBy.equals(comboBoxDeduplicateItemsBy.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.deduplicateBy = (DeduplicateBy) comboBoxDeduplicateItemsBy.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
        }

        // Called outside the guard, so the query line is rebuilt from the operation's current
        // fields even when nothing was written back.
        updateTextFieldQuery();
    }

    /**
     * Picks one of three query strings from the operation's fields. Example: method MESSAGE_ID,
     * deduplicateBy FAMILY and usingLegacyWorkaround() true gives the TL/NonTL query; method NONE
     * gives the last_item_set_batch query; any other combination gives the
     * last_item_set_originals_batch query.
     */
    private void updateTextFieldQuery() {
        if((operation.deduplicationMethod == DeduplicationMethod.MESSAGE_ID ||
                operation.deduplicationMethod == DeduplicationMethod.MAPI_SEARCH_KEY) &&
                operation.deduplicateBy == DeduplicateBy.FAMILY &&
                operation.usingLegacyWorkaround()) {
            // With the caret set to NEVER_UPDATE, setText does not move the caret to the end of
            // the long query, and a scroll offset of 0 then shows its beginning. The policy is not
            // set back in the other branches.
            DefaultCaret caret = (DefaultCaret) textFieldQuery.getCaret();
            caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
            textFieldQuery.setText("item-set-batch:(\"{last_item_set_originals_batch} TL\" OR \"{last_item_set_originals_batch} NonTL\")");
            textFieldQuery.setScrollOffset(0);
        } else {
            if (operation.deduplicationMethod == DeduplicationMethod.NONE) {
                textFieldQuery.setText("item-set-batch:\"{last_item_set_batch}\"");
            } else {
                textFieldQuery.setText("item-set-batch:\"{last_item_set_originals_batch}\"");
            }
        }
    }

    /**
     * Follows the same pattern as the deduplicate-by handler: a guarded write, a refresh of the
     * combo box, then an unconditional rebuild of the query line.
     */
    private void comboBoxDeduplicationMethodActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
                !operation.deduplicationMethod.equals(comboBoxDeduplicationMethod.getSelectedItem())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.deduplicationMethod = (DeduplicationMethod) comboBoxDeduplicationMethod.getSelectedItem();
            workflowDesignerForm.updateOperationListView(operation);
            comboBoxDeduplicationMethod.updateUI();
        }
        updateTextFieldQuery();
    }

    /**
     * Builds every widget, sets its text from the internationalization.WorkflowText bundle and
     * places it on FormLayout grids; the handlers are attached here as lambdas.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelItemSetName = new JLabel();
        textFieldItemSetName = new JTextPaneWithParameterHighlight();
        labelItemsToInclude = new JLabel();
        comboBoxItemsToInclude = new JComboBox();
        labelBatchName = new JLabel();
        textFieldBatchName = new JTextPaneWithParameterHighlight();
        label1 = new JLabel();
        radioButtonCreateNewItemSet = new JRadioButton();
        radioButtonOnlyAddToExistingItemSet = new JRadioButton();
        panelNewItemset = new CustomJPanel();
        labelDeduplicateItems = new JLabel();
        comboBoxDeduplicateItemsBy = new JComboBox();
        labelDeduplicatioMethod = new JLabel();
        comboBoxDeduplicationMethod = new JComboBox();
        labelItemSetDescription = new JLabel();
        scrollPaneItemSetDescription = new JScrollPane();
        textPaneItemSetDescription = new JTextPaneWithPopupMenu();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();
        panelQuery2 = new JPanel();
        labelQuery2 = new JLabel();
        textFieldQuery2 = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, [50dlu,pref,200dlu]:grow",
            "4*(default, $lgap), default, $nlgap, default, $ugap, 2*(default), $lgap, default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("AddToItemSetEditorPanel.labelScope.text"));
        add(labelScope, CC.xy(1, 1));
        add(textFieldScope, CC.xy(3, 1));

        //---- labelItemSetName ----
        labelItemSetName.setText(bundle.getString("AddToItemSetEditorPanel.labelItemSetName.text"));
        add(labelItemSetName, CC.xy(1, 3));
        add(textFieldItemSetName, CC.xy(3, 3));

        //---- labelItemsToInclude ----
        labelItemsToInclude.setText(bundle.getString("AddToItemSetEditorPanel.labelItemsToInclude.text"));
        add(labelItemsToInclude, CC.xy(1, 5));

        //---- comboBoxItemsToInclude ----
        comboBoxItemsToInclude.addActionListener(e -> comboBoxItemsToIncludeActionPerformed(e));
        add(comboBoxItemsToInclude, CC.xy(3, 5));

        //---- labelBatchName ----
        labelBatchName.setText(bundle.getString("AddToItemSetEditorPanel.labelBatchName.text"));
        add(labelBatchName, CC.xy(1, 7));

        //---- textFieldBatchName ----
        textFieldBatchName.setText("{DATE}");
        add(textFieldBatchName, CC.xy(3, 7));

        //---- label1 ----
        label1.setText(bundle.getString("AddToItemSetEditorPanel.label1.text"));
        add(label1, CC.xy(1, 9));

        //---- radioButtonCreateNewItemSet ----
        radioButtonCreateNewItemSet.setText(bundle.getString("AddToItemSetEditorPanel.radioButtonCreateNewItemSet.text"));
        radioButtonCreateNewItemSet.addActionListener(e -> radioButtonExistingItemSetActionPerformed(e));
        add(radioButtonCreateNewItemSet, CC.xy(3, 9));

        //---- radioButtonOnlyAddToExistingItemSet ----
        radioButtonOnlyAddToExistingItemSet.setText(bundle.getString("AddToItemSetEditorPanel.radioButtonOnlyAddToExistingItemSet.text"));
        radioButtonOnlyAddToExistingItemSet.addActionListener(e -> radioButtonExistingItemSetActionPerformed(e));
        add(radioButtonOnlyAddToExistingItemSet, CC.xy(3, 11));

        //======== panelNewItemset ========
        {
            panelNewItemset.setBorder(new EtchedBorder());
            // Inner grid: 1dlu margins at the outer edges, labels in column 3, editors in growing
            // column 5. Rows expand to 13: content at 3, 5, 7 and 11, with row 9 set to fill and
            // at least 36dlu high.
            panelNewItemset.setLayout(new FormLayout(
                "1dlu, $lcgap, default, $lcgap, default:grow, $lcgap, 1dlu",
                "1dlu, 2*($lgap, default), $ugap, default, $lgap, fill:[36dlu,default], $ugap, default, $lgap, 1dlu"));

            //---- labelDeduplicateItems ----
            labelDeduplicateItems.setText(bundle.getString("AddToItemSetEditorPanel.labelDeduplicateItems.text"));
            panelNewItemset.add(labelDeduplicateItems, CC.xy(3, 3));

            //---- comboBoxDeduplicateItemsBy ----
            comboBoxDeduplicateItemsBy.addActionListener(e -> comboBoxDeduplicateItemsActionPerformed(e));
            panelNewItemset.add(comboBoxDeduplicateItemsBy, CC.xy(5, 3));

            //---- labelDeduplicatioMethod ----
            labelDeduplicatioMethod.setText(bundle.getString("AddToItemSetEditorPanel.labelDeduplicatioMethod.text"));
            panelNewItemset.add(labelDeduplicatioMethod, CC.xy(3, 5));

            //---- comboBoxDeduplicationMethod ----
            comboBoxDeduplicationMethod.addActionListener(e -> comboBoxDeduplicationMethodActionPerformed(e));
            panelNewItemset.add(comboBoxDeduplicationMethod, CC.xy(5, 5));

            //---- labelItemSetDescription ----
            labelItemSetDescription.setText(bundle.getString("AddToItemSetEditorPanel.labelItemSetDescription.text"));
            panelNewItemset.add(labelItemSetDescription, CC.xy(3, 7));

            //======== scrollPaneItemSetDescription ========
            {
                scrollPaneItemSetDescription.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
                scrollPaneItemSetDescription.setViewportView(textPaneItemSetDescription);
            }
            // The description scroll pane spans columns 5 to 7 and rows 7 to 9, so it reaches into
            // the right margin and the 36dlu-minimum row, which gives it its height.
            panelNewItemset.add(scrollPaneItemSetDescription, CC.xywh(5, 7, 3, 3));
        }
        // Spans all three outer columns in row 13, so the bordered box runs the full width of the
        // form.
        add(panelNewItemset, CC.xywh(1, 13, 3, 1));

        //======== panelQuery ========
        {
            panelQuery.setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "default"));

            //---- labelQuery ----
            labelQuery.setText(bundle.getString("AddToItemSetEditorPanel.labelQuery.text"));
            panelQuery.add(labelQuery, CC.xy(1, 1));

            //---- textFieldQuery ----
            textFieldQuery.setText("item-set-batch:\"{last_item_set_originals_batch}\"");
            // Read-only, borderless and bold, so the query is shown as text to copy rather than as
            // an input.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        add(panelQuery, CC.xywh(1, 14, 3, 1));

        //======== panelQuery2 ========
        {
            panelQuery2.setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "default"));

            //---- labelQuery2 ----
            labelQuery2.setText(bundle.getString("AddToItemSetEditorPanel.labelQuery2.text"));
            panelQuery2.add(labelQuery2, CC.xy(1, 1));

            //---- textFieldQuery2 ----
            textFieldQuery2.setText("item-set-originals:\"{last_item_set_name}\"");
            textFieldQuery2.setEditable(false);
            textFieldQuery2.setBorder(null);
            textFieldQuery2.setFont(textFieldQuery2.getFont().deriveFont(textFieldQuery2.getFont().getStyle() | Font.BOLD));
            panelQuery2.add(textFieldQuery2, CC.xy(3, 1));
        }
        add(panelQuery2, CC.xywh(1, 16, 3, 1));

        //---- buttonGroup1 ----
        ButtonGroup buttonGroup1 = new ButtonGroup();
        buttonGroup1.add(radioButtonCreateNewItemSet);
        buttonGroup1.add(radioButtonOnlyAddToExistingItemSet);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelScope;
    /**
     * Holds the scope text; its change listener writes it to operation.scope.
     */
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelItemSetName;
    private JTextPaneWithParameterHighlight textFieldItemSetName;
    private JLabel labelItemsToInclude;
    /**
     * Raw JComboBox type; the handlers cast the selected item to InclusionStrategy.
     */
    private JComboBox comboBoxItemsToInclude;
    private JLabel labelBatchName;
    private JTextPaneWithParameterHighlight textFieldBatchName;
    private JLabel label1;
    private JRadioButton radioButtonCreateNewItemSet;
    private JRadioButton radioButtonOnlyAddToExistingItemSet;
    /**
     * Enabled only while "create new item set" is selected; holds the deduplication and
     * description fields.
     */
    private CustomJPanel panelNewItemset;
    private JLabel labelDeduplicateItems;
    /**
     * Its handler stores DeduplicateBy and then rebuilds the query line.
     */
    private JComboBox comboBoxDeduplicateItemsBy;
    private JLabel labelDeduplicatioMethod;
    /**
     * Its handler stores DeduplicationMethod and then rebuilds the query line.
     */
    private JComboBox comboBoxDeduplicationMethod;
    private JLabel labelItemSetDescription;
    private JScrollPane scrollPaneItemSetDescription;
    private JTextPaneWithPopupMenu textPaneItemSetDescription;
    private JPanel panelQuery;
    private JLabel labelQuery;
    /**
     * Shows the query produced by updateTextFieldQuery; the user cannot edit it.
     */
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    private JPanel panelQuery2;
    private JLabel labelQuery2;
    private JTextFieldAutoSelectAndCopy textFieldQuery2;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
