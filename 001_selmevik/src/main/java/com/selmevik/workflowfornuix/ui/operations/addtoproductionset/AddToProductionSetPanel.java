/*
 * Edits one AddToProductionSetOperation through a Swing form. The constructor builds the widgets,
 * fills the combo and table models, wires listeners and then calls updateUi to copy the
 * operation's fields into the widgets. Each handler writes a widget value back to the operation
 * only when the panel is not suspended, a designer form is attached and the value really differs;
 * it then sets modifiedSinceWorkflowSaved and calls updateOperationListView. Choosing a numbering
 * scheme swaps the sub-panel shown in panelNumbering and forces related options. updateEnabled and
 * updateNumbering then recompute the enabled states and a sample ID preview from the operation's
 * stored values.
 */
package com.selmevik.workflowfornuix.ui.operations.addtoproductionset;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.ui.AutoCommitIntegerJSpinner;
import com.selmevik.utils.ui.CustomJPanel;
import com.selmevik.utils.ui.CustomTableModel;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextFieldAutoSelectAndCopy;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.utils.ui.JTextPaneWithPopupMenu;
import com.selmevik.workflowfornuix.execution.operations.AddToProductionSetOperation;
import com.selmevik.workflowfornuix.execution.options.productionset.InclusionStrategy;
import com.selmevik.workflowfornuix.execution.options.sorting.SortDirection;
import com.selmevik.workflowfornuix.execution.options.sorting.SortField;
import com.selmevik.workflowfornuix.execution.options.sorting.SortOrder;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Editor panel for a single operation. The suspended flag and the workflowDesignerForm field come
 * from OperationEditorPanel, and together they gate every write-back below. Most widgets map one
 * to one onto operation fields, with two exceptions. Both prefix editors write documentIdPrefix.
 * Of the six numbering-scheme radios, five map to boolean flags, and the plain document-ID radio
 * stands for all five flags being false.
 */
public class AddToProductionSetPanel extends OperationEditorPanel {
    private static final Logger LOGGER = LogManager.getLogger(AddToProductionSetPanel.class);
    /**
     * Supplies the localized strings for the table column titles, the dialog texts and the preview
     * labels. The widget labels built in initComponents read a ResourceBundle directly instead of
     * using this helper.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The operation being edited. Handlers read and write its public fields directly and the panel
     * keeps no separate copy of the settings, so updateUi can be rerun at any time to resync the
     * widgets from it.
     */
    private AddToProductionSetOperation operation;
    /**
     * Table model wrapped around operation.sortFields. The TableChangedCallback given to it in the
     * constructor is what marks the operation modified for table edits, and the add and remove
     * buttons go through this model.
     */
    private CustomTableModel sortFieldsTableModel;

    /**
     * initComponents must run first because every later statement dereferences widget fields it
     * creates. Listeners are registered before updateUi, so the values updateUi writes do reach
     * the handlers. The handlers' equality checks keep those writes from marking the operation
     * modified when they match the stored values.
     */
    public AddToProductionSetPanel(AddToProductionSetOperation operation) {
        this.operation = operation;
        initComponents();

        // Edits in the text panes arrive through JTextComponentChangeListener. Each lambda ignores
        // its event and lets the handler reread the widget text itself.
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldProductionSetName, e -> textFieldProductionSetNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDocumentIdPrefix, e -> textFieldDocumentIdPrefixChanged());
        // Both prefix editors are wired, although panelNumbering holds only one of their panels at
        // a time, and both handlers store into the same operation.documentIdPrefix.
        JTextComponentChangeListener.addChangeListener(textFieldDocumentIdPrefix2, e -> textFieldDocumentIdPrefix2Changed());

        JTextComponentChangeListener.addChangeListener(textAreaProductionSetDescription, e -> textAreaProductionSetDescriptionChanged());

        // The inclusion combo box offers only SELECTED_ITEMS.
        DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel();
        comboBoxModel.addElement(InclusionStrategy.SELECTED_ITEMS);
        comboBoxItemsToInclude.setModel(comboBoxModel);

        // Family separators offered are dot, underscore, hyphen and a single space. In the family
        // preview the chosen string sits between the document number and the family counter.
        comboBoxModel = new DefaultComboBoxModel();
        comboBoxModel.addElement(".");
        comboBoxModel.addElement("_");
        comboBoxModel.addElement("-");
        comboBoxModel.addElement(" ");

        comboBoxSeparator.setModel(comboBoxModel);

        // Sort orders come straight from the enum in declaration order. Choosing CUSTOM reveals
        // the sort-field table.
        comboBoxSortOrder.setModel(new DefaultComboBoxModel(SortOrder.values()));

        // This model replaces the one installed in initComponents, so the page delimiters offered
        // at run time are the empty string, dot and hyphen. With the empty string the preview
        // joins the box, folder and page numbers with nothing between them.
        comboBoxModel = new DefaultComboBoxModel();
        comboBoxModel.addElement("");
        comboBoxModel.addElement(".");
        comboBoxModel.addElement("-");

        comboBoxDelimiter.setModel(comboBoxModel);

        // Value listeners feed the numeric handlers. Each handler reads getIntegerValue before its
        // guards and calls updateNumbering after them, so the preview refreshes even while
        // suspended.
        spinnerStartNumberingAt.addValueChangeListener(e -> spinnerStartNumberingAtStateChanged(e));
        spinnerFamilyDigits.addValueChangeListener(e -> spinnerFamilyDigitsStateChanged(e));
        spinnerNumberingDigits.addValueChangeListener(e -> spinnerNumberingDigitsStateChanged(e));
        spinnerBoxStartNumberingAt.addValueChangeListener(e -> spinnerBoxStartNumberingAtStateChanged(e));
        spinnerBoxFrom.addValueChangeListener(e -> spinnerBoxFromStateChanged(e));
        spinnerBoxTo.addValueChangeListener(e -> spinnerBoxToStateChanged(e));

        spinnerFolderStartNumberingAt.addValueChangeListener(e -> spinnerFolderStartNumberingAtStateChanged(e));
        spinnerFolderFrom.addValueChangeListener(e -> spinnerFolderFromStateChanged(e));
        spinnerFolderTo.addValueChangeListener(e -> spinnerFolderToStateChanged(e));

        spinnerPageStartNumberingAt.addValueChangeListener(e -> spinnerPageStartNumberingAtStateChanged(e));
        spinnerPageFrom.addValueChangeListener(e -> spinnerPageFromStateChanged(e));
        spinnerPageTo.addValueChangeListener(e -> spinnerPageToStateChanged(e));

        tableSortFields.setRowSelectionAllowed(true);

        // Column order fixes the row layout: index 0 holds a SortField and index 1 a
        // SortDirection. This matches the Object[] rows in operation.sortFields, the cast in
        // getUnusedField and the cell editors installed below.
        List<String> columnsNames = new ArrayList<>();
        columnsNames.add(iu.getString("General.FieldColumn"));
        columnsNames.add(iu.getString("General.OrderColumn"));

        // The table model invokes this for table edits. It reads workflowDesignerForm when it
        // runs, not when it is created, so the designer form must be attached by the time the user
        // edits the table.
        CustomTableModel.TableChangedCallback tableProcessingStagesChangedCallback = () -> {
            operation.modifiedSinceWorkflowSaved = true;
            workflowDesignerForm.updateOperationListView(operation);
        };

        // normalize runs before sortFields is read, so the null test below sees the operation as
        // normalize leaves it.
        operation.normalize();

        // A missing list is replaced by three rows: top-level effective path ascending, top-level
        // item date descending, then position ascending. The new list is stored on the operation
        // itself, so it is the list that the model and getUnusedField then work on.
        if (operation.sortFields == null) {
            operation.sortFields = new ArrayList<>();
            operation.sortFields.add(new Object[] {SortField.TOP_LEVEL_EFFECTIVE_PATH_NAME, SortDirection.ASCENDING});
            operation.sortFields.add(new Object[] {SortField.TOP_LEVEL_ITEM_DATE, SortDirection.DESCENDING});
            operation.sortFields.add(new Object[] {SortField.POSITION, SortDirection.ASCENDING});
        }

        // The same list object that getUnusedField scans is the one handed to the model here.
        sortFieldsTableModel = new CustomTableModel(columnsNames, operation.sortFields, tableProcessingStagesChangedCallback);
        tableSortFields.setModel(sortFieldsTableModel);

        // panelTable, not the table, is the scroll pane's viewport view, so JTable cannot install
        // its own header into the scroll pane and the header is placed north of the table by hand.
        // Re-adding the table to CENTER keeps it directly below that header in the BorderLayout.
        panelTable.add(tableSortFields.getTableHeader(), BorderLayout.NORTH);
        panelTable.add(tableSortFields, BorderLayout.CENTER);

        // Each cell editor is a combo box over every enum value, so editing a cell can only put a
        // SortField in column 0 or a SortDirection in column 1.
        JComboBox sortFieldComboBox = new JComboBox(SortField.values());

        tableSortFields.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(sortFieldComboBox));
        tableSortFields.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox(SortDirection.values())));

        // Swing's terminateEditOnFocusLost client property makes the table stop editing when focus
        // leaves it. A half-finished cell edit is then committed to the model instead of staying
        // open.
        tableSortFields.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        // A selection change only re-evaluates the remove button.
        tableSortFields.getSelectionModel().addListSelectionListener(event -> {
            tableSortFieldsSelectionUpdated();
        });

        // Last step: copy the operation into the widgets, then derive the layout, enabled states
        // and preview from it.
        updateUi();
    }

    /**
     * Enables remove only while one or more rows are selected. Called on selection changes, after
     * add and remove, and from updateUi, so the button state follows the table in every path.
     */
    private void tableSortFieldsSelectionUpdated() {
        buttonRemove.setEnabled(tableSortFields.getSelectedRows().length > 0);
        repaint();
        revalidate();
    }

    /**
     * Every write-back handler below follows this pattern. It does nothing while suspended or
     * before a designer form is attached, and nothing when the text equals the stored scope, so a
     * programmatic setText with the same value never flags the workflow as modified.
     * operation.scope must be non-null because equals is called on it.
     */
    private void textFieldScopeChanged() {
        if (!suspended) {
            if (this.workflowDesignerForm != null) {
                if (!operation.scope.equals(this.textFieldScope.getText())) {
                    this.operation.modifiedSinceWorkflowSaved = true;
                    this.operation.scope = this.textFieldScope.getText();
                    this.workflowDesignerForm.updateOperationListView(this.operation);
                }
            }
        }
    }

    /**
     * Same flow for the production set name. The list view is refreshed only after the new name is
     * stored, so it sees the new value.
     */
    private void textFieldProductionSetNameChanged() {
        if (!suspended) {
            if (this.workflowDesignerForm != null) {
                if (!operation.productionSetName.equals(this.textFieldProductionSetName.getText())) {
                    this.operation.modifiedSinceWorkflowSaved = true;
                    this.operation.productionSetName = this.textFieldProductionSetName.getText();
                    this.workflowDesignerForm.updateOperationListView(this.operation);
                }
            }
        }
    }

    /**
     * Same flow for the description text. productionSetDescription must be non-null because equals
     * is called on it.
     */
    private void textAreaProductionSetDescriptionChanged() {
        if (!suspended) {
            if (this.workflowDesignerForm != null) {
                if (!operation.productionSetDescription.equals(this.textAreaProductionSetDescription.getText())) {
                    this.operation.modifiedSinceWorkflowSaved = true;
                    this.operation.productionSetDescription = this.textAreaProductionSetDescription.getText();
                    this.workflowDesignerForm.updateOperationListView(this.operation);
                }
            }
        }
    }

    /**
     * Unlike the handlers above, a prefix change also refreshes the sample preview. It does so
     * even when suspended or detached, but updateNumbering reads the stored prefix, so in those
     * cases the preview still shows the old one.
     */
    private void textFieldDocumentIdPrefixChanged() {
        if (!suspended) {
            if (this.workflowDesignerForm != null) {
                if (!operation.documentIdPrefix.equals(this.textFieldDocumentIdPrefix.getText())) {
                    this.operation.modifiedSinceWorkflowSaved = true;
                    this.operation.documentIdPrefix = this.textFieldDocumentIdPrefix.getText();
                    this.workflowDesignerForm.updateOperationListView(this.operation);
                }
            }
        }

        updateNumbering();
    }

    /**
     * Second prefix editor, inside the box/folder/page panel. It writes the same field as the
     * first, so after an edit the other editor shows stale text until
     * radioButtonNumberingSchemeActionPerformed or updateUi copies operation.documentIdPrefix back
     * into both.
     */
    private void textFieldDocumentIdPrefix2Changed() {
        if (!suspended) {
            if (this.workflowDesignerForm != null) {
                if (!operation.documentIdPrefix.equals(this.textFieldDocumentIdPrefix2.getText())) {
                    this.operation.modifiedSinceWorkflowSaved = true;
                    this.operation.documentIdPrefix = this.textFieldDocumentIdPrefix2.getText();
                    this.workflowDesignerForm.updateOperationListView(this.operation);
                }
            }
        }

        updateNumbering();
    }

    /**
     * Copies every operation value into its widget. Many of these calls fire the write-back
     * handlers, but the equality checks there see matching values and store nothing. setSelected
     * on a radio button or check box fires no ActionEvent, which is why the scheme handler is
     * called explicitly further down.
     */
    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
        textFieldProductionSetName.setText(operation.productionSetName);
        comboBoxItemsToInclude.setSelectedItem(operation.inclusionStrategy);
        comboBoxSortOrder.setSelectedItem(operation.sortOrder);

        // createIfNotExistsOrFrozen true selects "create new", and false selects "only add to
        // existing".
        radioButtonCreateNewProductionSet.setSelected(operation.createIfNotExistsOrFrozen);
        radioButtonOnlyAddToExistingProductionSet.setSelected(!operation.createIfNotExistsOrFrozen);

        textAreaProductionSetDescription.setText(operation.productionSetDescription);

        // The document-ID radio is selected first as the fallback. Because all six scheme radios
        // share a ButtonGroup, any later setSelected(true) deselects it, so it stays selected only
        // when all five flags are false. If several flags were true, the one set last wins, in the
        // order family, filename, folder/page, box/folder/page, page.
        radioButtonNumberingSchemeDocumentId.setSelected(true);
        radioButtonNumberingSchemeFamilyDocumentId.setSelected(operation.familyNumbering);
        radioButtonNumberingSchemeFilenameDocumentId.setSelected(operation.filenameNumbering);
        radioButtonNumberingSchemePrefixFolderPage.setSelected(operation.prefixFolderPageNumbering);
        radioButtonNumberingSchemePrefixBoxFolderPage.setSelected(operation.prefixBoxFolderPageNumbering);
        radioButtonNumberingSchemePrefixPage.setSelected(operation.prefixPageNumbering);
        textFieldDocumentIdPrefix.setText(operation.documentIdPrefix);
        spinnerNumberingDigits.setValue(operation.documentIdDigits);
        comboBoxSeparator.setSelectedItem(operation.familySeparator);
        spinnerFamilyDigits.setValue(operation.familyDigits);
        // Continued numbering and start-at are set as complementary choices from the same flag.
        radioButtonContinuedNumbering.setSelected(operation.continuedNumbering);
        radioButtonStartNumberingAt.setSelected(!operation.continuedNumbering);
        spinnerStartNumberingAt.setValue(operation.startNumberingAt);
        checkBoxPromptForNumberingAtExecution.setSelected(operation.promptForNumberingAtExecution);

        checkBoxFreezeProductionSet.setSelected(operation.freezeProductionSet);

        // The second prefix editor shows the same stored prefix as the first.
        textFieldDocumentIdPrefix2.setText(operation.documentIdPrefix);
        // Box, folder and page values. updateNumbering pads each start value to the digit count of
        // the matching To value.
        spinnerBoxStartNumberingAt.setValue(operation.documentIdBoxStart);
        spinnerFolderStartNumberingAt.setValue(operation.documentIdFolderStart);
        spinnerPageStartNumberingAt.setValue(operation.documentIdPageStart);
        spinnerBoxFrom.setValue(operation.documentIdBoxCycleFrom);
        spinnerFolderFrom.setValue(operation.documentIdFolderCycleFrom);
        spinnerPageFrom.setValue(operation.documentIdPageCycleFrom);
        spinnerBoxTo.setValue(operation.documentIdBoxCycleTo);
        spinnerFolderTo.setValue(operation.documentIdFolderCycleTo);
        spinnerPageTo.setValue(operation.documentIdPageCycleTo);

        // JComboBox.setSelectedItem ignores a value that is not in a non-editable combo's model,
        // so a stored delimiter outside the offered list leaves the current selection unchanged.
        comboBoxDelimiter.setSelectedItem(operation.pageDelimiter);

        // Order matters here. The scheme handler first rebuilds panelNumbering and may force
        // start-at numbering and freezing. updateEnabled and updateNumbering then read the
        // resulting state, and the selection refresh sets the remove button. The null event is
        // only passed along by the handler.
        radioButtonNumberingSchemeActionPerformed(null);
        updateEnabled();
        updateNumbering();
        tableSortFieldsSelectionUpdated();

        // The sort-field table is shown only for CUSTOM, the same rule
        // comboBoxSortOrderActionPerformed applies.
        if (operation.sortOrder == SortOrder.CUSTOM) {
            panelSortFields.setVisible(true);
        } else {
            panelSortFields.setVisible(false);
        }
    }

    /**
     * Stores the chosen strategy and then, for anything but SELECTED_ITEMS, shows a one-button
     * warning formatted with the chosen strategy's text and SELECTED_ITEMS. The value is stored
     * before the dialog appears, so the choice stands whatever the user clicks.
     */
    private void comboBoxItemsToIncludeActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (!operation.inclusionStrategy.equals(this.comboBoxItemsToInclude.getSelectedItem())) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.inclusionStrategy = (InclusionStrategy) this.comboBoxItemsToInclude.getSelectedItem();
                    workflowDesignerForm.updateOperationListView(operation);
                    // updateUI reapplies the look-and-feel delegate to the combo box after the
                    // change.
                    comboBoxItemsToInclude.updateUI();

                    if (operation.inclusionStrategy != InclusionStrategy.SELECTED_ITEMS) {
                        Icon cpuIcon = new javax.swing.ImageIcon(getClass().getResource("/icons/Processor48warning.png"));
                        // Because an options array is supplied, JOptionPane shows exactly this one
                        // button, and the YES_NO_OPTION argument adds no others.
                        final String[] options = {iu.getString("General.Dialogs.Ok")};
                        JOptionPane.showOptionDialog(this,
                                iu.getFormattedString("AddToProductionSetPanel.RequireMoreResources", new Object[] {operation.inclusionStrategy.toString(), InclusionStrategy.SELECTED_ITEMS}),
                                workflowDesignerForm.getWindowName(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                                cpuIcon, options, options[0]);
                    }
                }
            }
        }
    }

    /**
     * Panel visibility is recomputed even when the stored order did not change, but only inside
     * the suspended and form guards. repaint and revalidate re-lay out the form, because showing
     * or hiding the sort panel changes the space it takes.
     */
    private void comboBoxSortOrderActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (!operation.sortOrder.equals(this.comboBoxSortOrder.getSelectedItem())) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.sortOrder = (SortOrder) this.comboBoxSortOrder.getSelectedItem();
                    workflowDesignerForm.updateOperationListView(operation);
                }

                if (operation.sortOrder == SortOrder.CUSTOM) {
                    panelSortFields.setVisible(true);
                } else {
                    panelSortFields.setVisible(false);
                }

                repaint();
                revalidate();
            }
        }
    }

    /**
     * Both existing-set radios call this handler. Only the create-new button is read, since after
     * a click the ButtonGroup leaves the other button as its opposite. updateEnabled runs outside
     * the guards, so enabled states follow the radios even while suspended.
     */
    private void radioButtonExistingProductionSetActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.createIfNotExistsOrFrozen != this.radioButtonCreateNewProductionSet.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.createIfNotExistsOrFrozen = this.radioButtonCreateNewProductionSet.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        updateEnabled();
    }

    /**
     * Both the continued and the start-at radios call this handler. Continued numbering combined
     * with family numbering is refused: a warning is shown, start-at is reselected and the method
     * returns before storing anything. operation.continuedNumbering, the enabled states and the
     * preview therefore all stay as they were.
     */
    private void radioButtonNumberingActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (this.radioButtonContinuedNumbering.isSelected() && operation.familyNumbering) {
                    final String[] options = {iu.getString("General.Dialogs.Ok")};
                    // With a null parent component the dialog is shown with JOptionPane's default
                    // frame and is not positioned relative to this panel.
                    JOptionPane.showOptionDialog(null, iu.getString("AddToProductionSetPanel.ContinuedNumberingNotSupported"),
                            iu.getString("General.Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                            null, options, options[0]);

                    this.radioButtonStartNumberingAt.setSelected(true);
                    return;
                }

                // Runs only after the family check has passed, so a stored true here never
                // coexists with familyNumbering through this path.
                if (operation.continuedNumbering != this.radioButtonContinuedNumbering.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.continuedNumbering = this.radioButtonContinuedNumbering.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        // updateEnabled toggles the start-at spinner. updateNumbering switches the preview between
        // the stored start and the example value 500.
        updateEnabled();
        updateNumbering();
    }

    /**
     * The value is read before the guards so it can be compared with the stored start. The preview
     * refresh afterwards uses operation.startNumberingAt, so while suspended it reflects the
     * stored value, not the spinner.
     */
    private void spinnerStartNumberingAtStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerStartNumberingAt.getIntegerValue();
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.startNumberingAt != spinnerValue) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.startNumberingAt = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        updateNumbering();
    }

    /**
     * Syncs the five scheme flags from the radios and then rebuilds panelNumbering for the
     * selected scheme. There is no flag for the plain document-ID radio; it corresponds to all
     * five flags being false. Every scheme radio calls this handler, and updateUi calls it with a
     * null event.
     */
    private void radioButtonNumberingSchemeActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                // Each flag is compared and stored separately. Switching from family to filename
                // therefore changes two flags, and the operation is marked modified and the list
                // view refreshed twice.
                if (operation.familyNumbering != this.radioButtonNumberingSchemeFamilyDocumentId.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.familyNumbering = this.radioButtonNumberingSchemeFamilyDocumentId.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }

                if (operation.filenameNumbering != this.radioButtonNumberingSchemeFilenameDocumentId.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.filenameNumbering = this.radioButtonNumberingSchemeFilenameDocumentId.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }

                if (operation.prefixFolderPageNumbering != this.radioButtonNumberingSchemePrefixFolderPage.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.prefixFolderPageNumbering = this.radioButtonNumberingSchemePrefixFolderPage.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }

                if (operation.prefixBoxFolderPageNumbering != this.radioButtonNumberingSchemePrefixBoxFolderPage.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.prefixBoxFolderPageNumbering = this.radioButtonNumberingSchemePrefixBoxFolderPage.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }

                if (operation.prefixPageNumbering != this.radioButtonNumberingSchemePrefixPage.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.prefixPageNumbering = this.radioButtonNumberingSchemePrefixPage.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        // Both alternative panels are removed before one is re-added at the same cell, columns 1
        // to 2 of row 1, so repeated calls never stack them. Container.remove does nothing for a
        // component that is not a child, so removing the absent panel is harmless.
        panelNumbering.remove(panelDocIdNumberingScheme);
        panelNumbering.remove(panelPrefixBoxFolderPageNumberingScheme);

        // Both prefix editors are refreshed from the stored prefix, so whichever panel becomes
        // visible shows the current value. These setText calls fire the prefix handlers, which
        // find the text equal and store nothing.
        textFieldDocumentIdPrefix.setText(operation.documentIdPrefix);
        textFieldDocumentIdPrefix2.setText(operation.documentIdPrefix);

        // Family numbering forces start-at numbering and a frozen set. Selecting start-at in code
        // fires no ActionEvent, so radioButtonNumberingActionPerformed is called directly. With
        // start-at selected its family check is not triggered, and continuedNumbering is stored as
        // false. The freeze check box and its handler work the same way.
        if (operation.familyNumbering) {
            panelNumbering.add(panelDocIdNumberingScheme, CC.xywh(1, 1, 2, 1));
            radioButtonStartNumberingAt.setSelected(true);
            radioButtonNumberingActionPerformed(e);
            checkBoxFreezeProductionSet.setSelected(true);
            checkBoxFreezeProductionSetActionPerformed(e);
        } else if (operation.filenameNumbering) {
            checkBoxFreezeProductionSet.setSelected(true);
            checkBoxFreezeProductionSetActionPerformed(e);
            checkBoxPromptForNumberingAtExecution.setSelected(false);
            checkBoxPromptForNumberingAtExecutionActionPerformed(e);
        } else if (operation.prefixBoxFolderPageNumbering || operation.prefixFolderPageNumbering) {
            panelNumbering.add(panelPrefixBoxFolderPageNumberingScheme, CC.xywh(1, 1, 2, 1));
        } else if (operation.prefixPageNumbering) {
            panelNumbering.add(panelDocIdNumberingScheme, CC.xywh(1, 1, 2, 1));
            radioButtonStartNumberingAt.setSelected(true);
            radioButtonNumberingActionPerformed(e);
            checkBoxFreezeProductionSet.setSelected(true);
            checkBoxFreezeProductionSetActionPerformed(e);
        } else {
            // Plain document-ID numbering: the document-ID panel, with no forced options.
            panelNumbering.add(panelDocIdNumberingScheme, CC.xywh(1, 1, 2, 1));
        }

        // Components were removed and added, so revalidate is needed to re-lay out panelNumbering.
        // Enabled states and the preview are recomputed last, after any forced options above have
        // been stored.
        repaint();
        revalidate();
        updateEnabled();
        updateNumbering();
    }

    /**
     * The spinner model limits digits to 1 to 20. The preview uses the value as the zero-padded
     * width: 7 digits and a start of 42 give 0000042.
     */
    private void spinnerNumberingDigitsStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerNumberingDigits.getIntegerValue();
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.documentIdDigits != spinnerValue) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.documentIdDigits = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        updateNumbering();
    }

    /**
     * familySeparator must be non-null here. The stored string goes between the number and the
     * family counter in the family preview.
     */
    private void comboBoxSeparatorActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (!operation.familySeparator.equals(this.comboBoxSeparator.getSelectedItem())) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.familySeparator = (String) this.comboBoxSeparator.getSelectedItem();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        updateNumbering();
    }

    /**
     * Width of the family counter in the preview: with 2 digits the first three descendants end in
     * 01, 02 and 03.
     */
    private void spinnerFamilyDigitsStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerFamilyDigits.getIntegerValue();
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.familyDigits != spinnerValue) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.familyDigits = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        updateNumbering();
    }

    /**
     * Only stores the flag. Neither the preview nor the enabled states depend on it, so neither is
     * refreshed.
     */
    private void checkBoxPromptForNumberingAtExecutionActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.promptForNumberingAtExecution != checkBoxPromptForNumberingAtExecution.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.promptForNumberingAtExecution = checkBoxPromptForNumberingAtExecution.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    /**
     * Recomputes enabled states from the existing-set radio, the numbering radios and the
     * operation's scheme flags, and changes no values. Because it mixes widget state with stored
     * flags, the result is consistent only when the two agree, which the scheme handler brings
     * about whenever it is not suspended.
     */
    private void updateEnabled() {
        panelNewProductionSet.setEnabled(radioButtonCreateNewProductionSet.isSelected());
        // panelNumbering is a plain JPanel, and JPanel.setEnabled does not reach its children, so
        // the controls inside are enabled one by one below.
        panelNumbering.setEnabled(radioButtonCreateNewProductionSet.isSelected());

        // The separator and family-digit controls are enabled only for a new set that uses family
        // numbering.
        labelNumberingSchemeFamilySeparator.setEnabled(radioButtonCreateNewProductionSet.isSelected() && radioButtonNumberingSchemeFamilyDocumentId.isSelected());
        labelNumberingSchemeFamilyDigits.setEnabled(radioButtonCreateNewProductionSet.isSelected() && radioButtonNumberingSchemeFamilyDocumentId.isSelected());
        comboBoxSeparator.setEnabled(radioButtonCreateNewProductionSet.isSelected() && radioButtonNumberingSchemeFamilyDocumentId.isSelected());
        spinnerFamilyDigits.setEnabled(radioButtonCreateNewProductionSet.isSelected() && radioButtonNumberingSchemeFamilyDocumentId.isSelected());

        // The start-at spinner needs all three conditions: create-new selected, start-at selected
        // and a scheme other than filename. Selecting continued numbering therefore disables it,
        // while its stored value is kept.
        spinnerStartNumberingAt.setEnabled(radioButtonCreateNewProductionSet.isSelected() && radioButtonStartNumberingAt.isSelected() && !operation.filenameNumbering);
        // The continued radio and the freeze box are locked for the family, filename and page-only
        // schemes. For these three the scheme handler forces freezing, and for family and
        // page-only it also forces start-at numbering.
        radioButtonContinuedNumbering.setEnabled(!operation.familyNumbering && !operation.filenameNumbering && !operation.prefixPageNumbering);
        // The start-at radio is always enabled, so there is always a way back from continued
        // numbering.
        radioButtonStartNumberingAt.setEnabled(true);

        checkBoxFreezeProductionSet.setEnabled(!operation.familyNumbering && !operation.filenameNumbering && !operation.prefixPageNumbering);
        // Filename numbering disables the prefix, digits and prompt controls; their stored values
        // are kept.
        textFieldDocumentIdPrefix.setEnabled(!operation.filenameNumbering);
        spinnerNumberingDigits.setEnabled(!operation.filenameNumbering);
        checkBoxPromptForNumberingAtExecution.setEnabled(!operation.filenameNumbering);

        // Only the box row depends on the scheme here. The folder and page rows are left enabled
        // because their panel is shown only for the two schemes that use them.
        labelBox.setEnabled(operation.prefixBoxFolderPageNumbering);
        labelBoxFrom.setEnabled(operation.prefixBoxFolderPageNumbering);
        labelBoxStartAt.setEnabled(operation.prefixBoxFolderPageNumbering);
        labelBoxTo.setEnabled(operation.prefixBoxFolderPageNumbering);
        spinnerBoxFrom.setEnabled(operation.prefixBoxFolderPageNumbering);
        spinnerBoxTo.setEnabled(operation.prefixBoxFolderPageNumbering);
        spinnerBoxStartNumberingAt.setEnabled(operation.prefixBoxFolderPageNumbering);
    }

    /**
     * Builds the sample ID text from the operation's stored values, not from the widgets, and sets
     * which sample labels and fields are visible for the scheme. Every numbering handler calls it,
     * mostly outside its suspended guard.
     */
    private void updateNumbering() {
        int startingDocId = operation.startNumberingAt;
        // Continued numbering has no known start, so the preview uses an arbitrary example value
        if (operation.continuedNumbering) {
            // Example: with continued numbering and 7 digits the preview runs SAMPL0000500,
            // SAMPL0000501, and so on, whatever startNumberingAt holds.
            startingDocId = 500;
        }

        // Only the exact lowercase {case_prefix} token becomes SAMPL, because String.replace is
        // case-sensitive; any other text in the prefix appears in the sample as typed.
        // documentIdPrefix must be non-null.
        String docIdPrefix = operation.documentIdPrefix.replace("{case_prefix}", "SAMPL");

        // Filename numbering hides both sample fields and their labels and writes no text.
        if (operation.filenameNumbering) {
            textFieldSampleNumberingTopLevel.setVisible(false);
            textFieldSampleNumberingDescendants.setVisible(false);

            labelNumberingSampleTopLevel.setVisible(false);
            labelNumberingSampleDescendants.setVisible(false);
        } else if (operation.prefixBoxFolderPageNumbering) {
            textFieldSampleNumberingTopLevel.setVisible(true);
            textFieldSampleNumberingDescendants.setVisible(false);

            labelNumberingSampleTopLevel.setVisible(true);
            labelNumberingSampleTopLevel.setText(iu.getString("AddToProductionSetPanel.Sample"));
            labelNumberingSampleDescendants.setVisible(false);

            String sampleOutcomeTopLevel = docIdPrefix;
            sampleOutcomeTopLevel += operation.pageDelimiter;
            // A To value from 1 to 9 has a log10 below 1, so the width is 1; the spinners' minimum
            // of 1 keeps log10 at zero or above. A start longer than the width is printed in full,
            // because %0Nd pads but never truncates.
            sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdBoxCycleTo))) + "d", operation.documentIdBoxStart);
            sampleOutcomeTopLevel += operation.pageDelimiter;
            sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdFolderCycleTo))) + "d", operation.documentIdFolderStart);
            sampleOutcomeTopLevel += operation.pageDelimiter;
            sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdPageCycleTo))) + "d", operation.documentIdPageStart);

            textFieldSampleNumberingTopLevel.setText(sampleOutcomeTopLevel);
        } else if (operation.prefixFolderPageNumbering) {
            textFieldSampleNumberingTopLevel.setVisible(true);
            textFieldSampleNumberingDescendants.setVisible(false);

            labelNumberingSampleTopLevel.setVisible(true);
            labelNumberingSampleTopLevel.setText(iu.getString("AddToProductionSetPanel.Sample"));
            labelNumberingSampleDescendants.setVisible(false);

            String sampleOutcomeTopLevel = docIdPrefix;
            sampleOutcomeTopLevel += operation.pageDelimiter;
            sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdFolderCycleTo))) + "d", operation.documentIdFolderStart);
            sampleOutcomeTopLevel += operation.pageDelimiter;
            sampleOutcomeTopLevel += String.format("%0" + (1 + (int) Math.floor(Math.log10(operation.documentIdPageCycleTo))) + "d", operation.documentIdPageStart);

            textFieldSampleNumberingTopLevel.setText(sampleOutcomeTopLevel);
        } else {
            textFieldSampleNumberingTopLevel.setVisible(true);
            textFieldSampleNumberingDescendants.setVisible(true);

            labelNumberingSampleTopLevel.setVisible(true);
            labelNumberingSampleTopLevel.setText(iu.getString("AddToProductionSetPanel.TopLevelDocumentSample"));
            labelNumberingSampleDescendants.setVisible(true);

            String sampleOutcomeTopLevel, sampleOutcomeDescendants;

            if (operation.familyNumbering) {
                sampleOutcomeTopLevel = docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId);
                sampleOutcomeDescendants = docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId) + operation.familySeparator + String.format("%0" + operation.familyDigits + "d", 1);
                sampleOutcomeDescendants += ", ";
                sampleOutcomeDescendants += docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId) + operation.familySeparator + String.format("%0" + operation.familyDigits + "d", 2);
                sampleOutcomeDescendants += ", ";
                sampleOutcomeDescendants += docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId) + operation.familySeparator + String.format("%0" + operation.familyDigits + "d", 3);
                sampleOutcomeDescendants += ", ...";
            } else {
                sampleOutcomeTopLevel = docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", startingDocId);
                sampleOutcomeDescendants = docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", ++startingDocId);
                sampleOutcomeDescendants += ", ";
                sampleOutcomeDescendants += docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", ++startingDocId);
                sampleOutcomeDescendants += ", ";
                sampleOutcomeDescendants += docIdPrefix + String.format("%0" + operation.documentIdDigits + "d", ++startingDocId);
                sampleOutcomeDescendants += ", ...";
            }

            textFieldSampleNumberingTopLevel.setText(sampleOutcomeTopLevel);
            textFieldSampleNumberingDescendants.setText(sampleOutcomeDescendants);
        }
    }

    /**
     * Only stores the flag. The scheme handler also calls this after setting the box in code, to
     * force freezing.
     */
    private void checkBoxFreezeProductionSetActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.freezeProductionSet != checkBoxFreezeProductionSet.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.freezeProductionSet = checkBoxFreezeProductionSet.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    /**
     * In the preview the box start is padded to the Box To width. A start of 12 with To 9 has
     * width 1 and prints as 12 in full.
     */
    private void spinnerBoxStartNumberingAtStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerBoxStartNumberingAt.getIntegerValue();
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.documentIdBoxStart != spinnerValue) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.documentIdBoxStart = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        updateNumbering();
    }

    /**
     * Folder start; its preview width comes from Folder To.
     */
    private void spinnerFolderStartNumberingAtStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerFolderStartNumberingAt.getIntegerValue();
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.documentIdFolderStart != spinnerValue) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.documentIdFolderStart = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        updateNumbering();
    }

    /**
     * Page start; its preview width comes from Page To.
     */
    private void spinnerPageStartNumberingAtStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerPageStartNumberingAt.getIntegerValue();
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.documentIdPageStart != spinnerValue) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.documentIdPageStart = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        updateNumbering();
    }

    /**
     * The From values are stored, but updateNumbering reads only the start and To values, so this
     * refresh leaves the sample unchanged.
     */
    private void spinnerBoxFromStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerBoxFrom.getIntegerValue();
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.documentIdBoxCycleFrom != spinnerValue) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.documentIdBoxCycleFrom = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        updateNumbering();
    }

    /**
     * Folder From is stored only; the preview does not read it.
     */
    private void spinnerFolderFromStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerFolderFrom.getIntegerValue();
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.documentIdFolderCycleFrom != spinnerValue) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.documentIdFolderCycleFrom = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        updateNumbering();
    }

    /**
     * Page From is stored only; the preview does not read it.
     */
    private void spinnerPageFromStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerPageFrom.getIntegerValue();
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.documentIdPageCycleFrom != spinnerValue) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.documentIdPageCycleFrom = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        updateNumbering();
    }

    /**
     * Changing To changes the padding width: raising Box To from 99 to 100 widens the box segment
     * from 2 to 3 digits.
     */
    private void spinnerBoxToStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerBoxTo.getIntegerValue();
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.documentIdBoxCycleTo != spinnerValue) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.documentIdBoxCycleTo = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        updateNumbering();
    }

    /**
     * Folder To sets the folder segment width in the preview.
     */
    private void spinnerFolderToStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerFolderTo.getIntegerValue();
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.documentIdFolderCycleTo != spinnerValue) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.documentIdFolderCycleTo = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        updateNumbering();
    }

    /**
     * Page To sets the page segment width in the preview.
     */
    private void spinnerPageToStateChanged(ChangeEvent e) {
        int spinnerValue = spinnerPageTo.getIntegerValue();
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.documentIdPageCycleTo != spinnerValue) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.documentIdPageCycleTo = spinnerValue;
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        updateNumbering();
    }

    /**
     * The empty-string entry is stored like any other choice. With the values from the box example
     * it makes the preview SAMPL007010001. pageDelimiter must be non-null because equals is called
     * on it.
     */
    private void comboBoxDelimiterActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (!operation.pageDelimiter.equals(this.comboBoxDelimiter.getSelectedItem())) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.pageDelimiter = (String) this.comboBoxDelimiter.getSelectedItem();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        updateNumbering();
    }

    private void spinnerStartNumberingAtFocusLost(FocusEvent e) {
        spinnerBoxStartNumberingAtStateChanged(null);
    }

    /**
     * Returns the first SortField, in enum declaration order, that appears in column 0 of no row
     * of operation.sortFields, or null when every value is taken. Rows are compared with equals,
     * so a field listed twice still counts as a single used value.
     */
    private SortField getUnusedField() {
        SortField candidateSortField = null;

        for (SortField tentativeSortField : SortField.values()) {
            boolean unique = true;

            for (Object[] operationSortField : operation.sortFields) {
                if (tentativeSortField.equals((SortField) operationSortField[0])) {
                    unique = false;
                    break;
                }
            }

            if (unique) {
                candidateSortField = tentativeSortField;
                break;
            }
        }

        return candidateSortField;
    }

    private void buttonAddActionPerformed(ActionEvent e) {
        // getUnusedField is evaluated twice, each time as a full scan; both calls return the same
        // value because nothing changes in between. With an empty list the first enum value is
        // always free, so a row is always appended in that case.
        if (getUnusedField() != null) {
            sortFieldsTableModel.appendRow(new Object[] {getUnusedField(), SortDirection.ASCENDING});
        }

        // The last row is selected whether or not a row was appended, so when every field is taken
        // the existing last row gets the selection.
        tableSortFields.setRowSelectionInterval(tableSortFields.getRowCount() - 1, tableSortFields.getRowCount() - 1);
        tableSortFieldsSelectionUpdated();
    }

    private void buttonRemoveActionPerformed(ActionEvent e) {
        // All selected row indices go to the model in one call, and the remove button is then
        // re-evaluated from the new selection.
        sortFieldsTableModel.removeRows(tableSortFields.getSelectedRows());
        tableSortFieldsSelectionUpdated();
    }

    /**
     * Creates every widget, lays them out with JGoodies FormLayout and registers action and change
     * listeners; it stores no operation values. The literal texts set on fields here are
     * overwritten by updateUi and updateNumbering. panelPrefixBoxFolderPageNumberingScheme is
     * built but not added to any container here.
     */
    private void initComponents() {
        // ResourceBundle.getString throws MissingResourceException for an absent key, so every
        // label key used below must exist in this bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
        labelScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelProductionSetName = new JLabel();
        textFieldProductionSetName = new JTextPaneWithParameterHighlight();
        labelItemsToInclude = new JLabel();
        comboBoxItemsToInclude = new JComboBox<>();
        labelSortMethod = new JLabel();
        comboBoxSortOrder = new JComboBox<>();
        panelSortFields = new JPanel();
        panelButtons = new JPanel();
        buttonAdd = new JButton();
        buttonRemove = new JButton();
        scrollPane = new JScrollPane();
        panelTable = new JPanel();
        tableSortFields = new JTable();
        labelExistingProductionSet = new JLabel();
        radioButtonCreateNewProductionSet = new JRadioButton();
        radioButtonOnlyAddToExistingProductionSet = new JRadioButton();
        panelNewProductionSet = new CustomJPanel();
        labelProductionSetDescription = new JLabel();
        scrollPaneProductionSetDescription = new JScrollPane();
        textAreaProductionSetDescription = new JTextPaneWithPopupMenu();
        labelNumberingScheme = new JLabel();
        radioButtonNumberingSchemeDocumentId = new JRadioButton();
        radioButtonNumberingSchemeFamilyDocumentId = new JRadioButton();
        radioButtonNumberingSchemeFilenameDocumentId = new JRadioButton();
        radioButtonNumberingSchemePrefixPage = new JRadioButton();
        radioButtonNumberingSchemePrefixFolderPage = new JRadioButton();
        radioButtonNumberingSchemePrefixBoxFolderPage = new JRadioButton();
        checkBoxFreezeProductionSet = new JCheckBox();
        panelNumbering = new JPanel();
        panelDocIdNumberingScheme = new CustomJPanel();
        labelNumberingSchemePrefix = new JLabel();
        labelNumberingSchemeNumberingDigits = new JLabel();
        labelNumberingSchemeFamilySeparator = new JLabel();
        labelNumberingSchemeFamilyDigits = new JLabel();
        textFieldDocumentIdPrefix = new JTextPaneWithParameterHighlight();
        spinnerNumberingDigits = new AutoCommitIntegerJSpinner();
        comboBoxSeparator = new JComboBox<>();
        spinnerFamilyDigits = new AutoCommitIntegerJSpinner();
        radioButtonContinuedNumbering = new JRadioButton();
        radioButtonStartNumberingAt = new JRadioButton();
        spinnerStartNumberingAt = new AutoCommitIntegerJSpinner();
        panelNumberingSample = new JPanel();
        labelNumberingSampleTopLevel = new JLabel();
        textFieldSampleNumberingTopLevel = new JTextFieldAutoSelectAndCopy();
        labelNumberingSampleDescendants = new JLabel();
        textFieldSampleNumberingDescendants = new JTextFieldAutoSelectAndCopy();
        checkBoxPromptForNumberingAtExecution = new JCheckBox();
        panelQuery = new JPanel();
        labelQuery = new JLabel();
        textFieldQuery = new JTextFieldAutoSelectAndCopy();
        panelQuery2 = new JPanel();
        labelQuery2 = new JLabel();
        textFieldQuery2 = new JTextFieldAutoSelectAndCopy();
        panelPrefixBoxFolderPageNumberingScheme = new CustomJPanel();
        labelNumberingSchemePrefix2 = new JLabel();
        textFieldDocumentIdPrefix2 = new JTextPaneWithParameterHighlight();
        labelBox = new JLabel();
        labelBoxStartAt = new JLabel();
        spinnerBoxStartNumberingAt = new AutoCommitIntegerJSpinner();
        labelBoxFrom = new JLabel();
        spinnerBoxFrom = new AutoCommitIntegerJSpinner();
        labelBoxTo = new JLabel();
        spinnerBoxTo = new AutoCommitIntegerJSpinner();
        labelFolder = new JLabel();
        labelFolderStartAt = new JLabel();
        spinnerFolderStartNumberingAt = new AutoCommitIntegerJSpinner();
        labelFolderFrom = new JLabel();
        spinnerFolderFrom = new AutoCommitIntegerJSpinner();
        labelFolderTo = new JLabel();
        spinnerFolderTo = new AutoCommitIntegerJSpinner();
        labelPage = new JLabel();
        labelPageStartAt = new JLabel();
        spinnerPageStartNumberingAt = new AutoCommitIntegerJSpinner();
        labelPageFrom = new JLabel();
        spinnerPageFrom = new AutoCommitIntegerJSpinner();
        labelPageTo = new JLabel();
        spinnerPageTo = new AutoCommitIntegerJSpinner();
        labelDelimiter = new JLabel();
        comboBoxDelimiter = new JComboBox<>();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, [50dlu,pref,200dlu]:grow",
            "5*(default, $lgap), default, $nlgap, default, $ugap, default, 18dlu, 4*(default, $lgap), default"));

        //---- labelScope ----
        labelScope.setText(bundle.getString("AddToProductionSetPanel.labelScope.text"));
        // Main grid: label column 1, a gap, and a growing field column 3 bounded between 50 and
        // 200 dlu. Odd rows hold content and even rows gaps. Rows 1, 3, 5 and 7 are scope, name,
        // inclusion and sort order; the sort panel sits on row 9, the existing-set choice on 11
        // and 13, and the new-set panel and query panels on 15, 17 and 19.
        add(labelScope, CC.xy(1, 1));

        //---- textFieldScope ----
        textFieldScope.setText("flag:audited has-production-set:0");
        // The constructor's updateUi call overwrites this text and the name text below from the
        // operation.
        add(textFieldScope, CC.xy(3, 1));

        //---- labelProductionSetName ----
        labelProductionSetName.setText(bundle.getString("AddToProductionSetPanel.labelProductionSetName.text"));
        add(labelProductionSetName, CC.xy(1, 3));

        //---- textFieldProductionSetName ----
        textFieldProductionSetName.setText("Production 1");
        add(textFieldProductionSetName, CC.xy(3, 3));

        //---- labelItemsToInclude ----
        labelItemsToInclude.setText(bundle.getString("AddToProductionSetPanel.labelItemsToInclude.text"));
        add(labelItemsToInclude, CC.xy(1, 5));

        //---- comboBoxItemsToInclude ----
        comboBoxItemsToInclude.addActionListener(e -> comboBoxItemsToIncludeActionPerformed(e));
        add(comboBoxItemsToInclude, CC.xy(3, 5));

        //---- labelSortMethod ----
        labelSortMethod.setText(bundle.getString("AddToProductionSetPanel.labelSortOrder.text"));
        add(labelSortMethod, CC.xy(1, 7));

        //---- comboBoxSortOrder ----
        comboBoxSortOrder.addActionListener(e -> comboBoxSortOrderActionPerformed(e));
        add(comboBoxSortOrder, CC.xy(3, 7));

        //======== panelSortFields ========
        {
            // Titled box holding the add and remove buttons above the table. It spans all three
            // columns of row 9 and is hidden unless the sort order is CUSTOM.
            panelSortFields.setBorder(new TitledBorder(bundle.getString("AddToProductionSetPanel.panelSortFields.border")));
            panelSortFields.setLayout(new FormLayout(
                "${growing-button}",
                "default, $lgap, default"));

            //======== panelButtons ========
            {
                panelButtons.setLayout(new FormLayout(
                    "2*(20dlu, $lcgap), default",
                    "default"));

                //---- buttonAdd ----
                buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
                buttonAdd.addActionListener(e -> buttonAddActionPerformed(e));
                panelButtons.add(buttonAdd, CC.xy(1, 1));

                //---- buttonRemove ----
                buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
                buttonRemove.addActionListener(e -> buttonRemoveActionPerformed(e));
                panelButtons.add(buttonRemove, CC.xy(3, 1));
            }
            panelSortFields.add(panelButtons, CC.xy(1, 1));

            //======== scrollPane ========
            {

                //======== panelTable ========
                {
                    panelTable.setBorder(new TitledBorder(""));
                    panelTable.setForeground(new Color(240, 240, 240));
                    panelTable.setLayout(new BorderLayout());

                    //---- tableSortFields ----
                    tableSortFields.setModel(new DefaultTableModel(
                        new Object[][] {
                            {null, null},
                            {null, null},
                        },
                        new String[] {
                            "Test1", null
                        }
                    ));
                    // This two-row model only lasts until the constructor installs the
                    // CustomTableModel, after which the constructor also re-adds the table
                    // together with its header.
                    panelTable.add(tableSortFields, BorderLayout.CENTER);
                }
                scrollPane.setViewportView(panelTable);
            }
            panelSortFields.add(scrollPane, CC.xy(1, 3));
        }
        add(panelSortFields, CC.xywh(1, 9, 3, 1));

        //---- labelExistingProductionSet ----
        labelExistingProductionSet.setText(bundle.getString("AddToProductionSetPanel.labelExistingProductionSet.text"));
        add(labelExistingProductionSet, CC.xy(1, 11));

        //---- radioButtonCreateNewProductionSet ----
        radioButtonCreateNewProductionSet.setText(bundle.getString("AddToProductionSetPanel.radioButtonCreateNewProductionSet.text"));
        radioButtonCreateNewProductionSet.addActionListener(e -> radioButtonExistingProductionSetActionPerformed(e));
        add(radioButtonCreateNewProductionSet, CC.xy(3, 11));

        //---- radioButtonOnlyAddToExistingProductionSet ----
        radioButtonOnlyAddToExistingProductionSet.setText(bundle.getString("AddToProductionSetPanel.radioButtonOnlyAddToExistingProductionSet.text"));
        radioButtonOnlyAddToExistingProductionSet.addActionListener(e -> radioButtonExistingProductionSetActionPerformed(e));
        add(radioButtonOnlyAddToExistingProductionSet, CC.xy(3, 13));

        //======== panelNewProductionSet ========
        {
            panelNewProductionSet.setBorder(new TitledBorder(bundle.getString("AddToProductionSetPanel.panelNewProductionSet.border")));
            // Inner grid with 1 dlu borders, label column 3, and content in columns 5 to 7, where
            // column 7 grows. The description pane spans rows 3 to 5, with row 5 at least 36 dlu
            // high. The scheme radios sit on rows 7 to 17, freeze on 19, numbering on 21 and the
            // prompt on 23.
            panelNewProductionSet.setLayout(new FormLayout(
                "1dlu, 3dlu, 2*(default, $lcgap), default:grow, $lcgap, 1dlu",
                "1dlu, $lgap, default, $lgap, [36dlu,default], $lgap, 3*(default, $nlgap), 3*(default, $lgap), default, $ugap, default, $lgap, default, $ugap, 1dlu, $lgap, default"));

            //---- labelProductionSetDescription ----
            labelProductionSetDescription.setText(bundle.getString("AddToProductionSetPanel.labelProductionSetDescription.text"));
            panelNewProductionSet.add(labelProductionSetDescription, CC.xy(3, 3));

            //======== scrollPaneProductionSetDescription ========
            {

                //---- textAreaProductionSetDescription ----
                textAreaProductionSetDescription.setFont(new Font("Tahoma", Font.PLAIN, 11));
                scrollPaneProductionSetDescription.setViewportView(textAreaProductionSetDescription);
            }
            panelNewProductionSet.add(scrollPaneProductionSetDescription, CC.xywh(5, 3, 3, 3));

            //---- labelNumberingScheme ----
            labelNumberingScheme.setText(bundle.getString("AddToProductionSetPanel.labelNumberingScheme.text"));
            panelNewProductionSet.add(labelNumberingScheme, CC.xy(3, 7));

            //---- radioButtonNumberingSchemeDocumentId ----
            radioButtonNumberingSchemeDocumentId.setText(bundle.getString("AddToProductionSetPanel.radioButtonNumberingSchemeDocumentId.text"));
            // All six scheme radios call the same handler. It reads every button rather than the
            // event source, so which radio fired does not matter.
            radioButtonNumberingSchemeDocumentId.addActionListener(e -> radioButtonNumberingSchemeActionPerformed(e));
            panelNewProductionSet.add(radioButtonNumberingSchemeDocumentId, CC.xy(5, 7));

            //---- radioButtonNumberingSchemeFamilyDocumentId ----
            radioButtonNumberingSchemeFamilyDocumentId.setText(bundle.getString("AddToProductionSetPanel.radioButtonNumberingSchemeFamilyDocumentId.text"));
            radioButtonNumberingSchemeFamilyDocumentId.addActionListener(e -> radioButtonNumberingSchemeActionPerformed(e));
            panelNewProductionSet.add(radioButtonNumberingSchemeFamilyDocumentId, CC.xy(5, 9));

            //---- radioButtonNumberingSchemeFilenameDocumentId ----
            radioButtonNumberingSchemeFilenameDocumentId.setText(bundle.getString("AddToProductionSetPanel.radioButtonNumberingSchemeFilenameDocumentId.text"));
            radioButtonNumberingSchemeFilenameDocumentId.addActionListener(e -> radioButtonNumberingSchemeActionPerformed(e));
            panelNewProductionSet.add(radioButtonNumberingSchemeFilenameDocumentId, CC.xy(5, 11));

            //---- radioButtonNumberingSchemePrefixPage ----
            radioButtonNumberingSchemePrefixPage.setText(bundle.getString("AddToProductionSetPanel.radioButtonNumberingSchemePrefixPage.text"));
            radioButtonNumberingSchemePrefixPage.addActionListener(e -> radioButtonNumberingSchemeActionPerformed(e));
            panelNewProductionSet.add(radioButtonNumberingSchemePrefixPage, CC.xy(5, 13));

            //---- radioButtonNumberingSchemePrefixFolderPage ----
            radioButtonNumberingSchemePrefixFolderPage.setText(bundle.getString("AddToProductionSetPanel.radioButtonNumberingSchemePrefixFolderPage.text"));
            radioButtonNumberingSchemePrefixFolderPage.addActionListener(e -> radioButtonNumberingSchemeActionPerformed(e));
            panelNewProductionSet.add(radioButtonNumberingSchemePrefixFolderPage, CC.xy(5, 15));

            //---- radioButtonNumberingSchemePrefixBoxFolderPage ----
            radioButtonNumberingSchemePrefixBoxFolderPage.setText(bundle.getString("AddToProductionSetPanel.radioButtonNumberingSchemePrefixBoxFolderPage.text"));
            radioButtonNumberingSchemePrefixBoxFolderPage.addActionListener(e -> radioButtonNumberingSchemeActionPerformed(e));
            panelNewProductionSet.add(radioButtonNumberingSchemePrefixBoxFolderPage, CC.xy(5, 17));

            //---- checkBoxFreezeProductionSet ----
            checkBoxFreezeProductionSet.setText(bundle.getString("AddToProductionSetPanel.checkBoxFreezeProductionSet.text"));
            checkBoxFreezeProductionSet.addActionListener(e -> checkBoxFreezeProductionSetActionPerformed(e));
            // The freeze check box spans columns 3 to 7. updateEnabled locks it for the family,
            // filename and page-only schemes.
            panelNewProductionSet.add(checkBoxFreezeProductionSet, CC.xywh(3, 19, 5, 1));

            //======== panelNumbering ========
            {
                // Two cells. The swappable scheme panel spans the fixed 300 dlu column and the gap
                // (xywh 1,1,2,1), and the sample panel sits in the growing column 3.
                panelNumbering.setLayout(new FormLayout(
                    "300dlu, $lcgap, default:grow",
                    "default"));

                //======== panelDocIdNumberingScheme ========
                {
                    // Prefix, digits, separator and family digits sit in columns 2, 4, 6 and 8,
                    // with their labels on row 1 and controls on row 3; the numbering radios
                    // follow on rows 5 and 7.
                    panelDocIdNumberingScheme.setLayout(new FormLayout(
                        "1dlu, [60dlu,default], 3*($lcgap, default)",
                        "4*(default, $lgap), default"));

                    //---- labelNumberingSchemePrefix ----
                    labelNumberingSchemePrefix.setText(bundle.getString("AddToProductionSetPanel.labelNumberingSchemePrefix.text"));
                    panelDocIdNumberingScheme.add(labelNumberingSchemePrefix, CC.xy(2, 1));

                    //---- labelNumberingSchemeNumberingDigits ----
                    labelNumberingSchemeNumberingDigits.setText(bundle.getString("AddToProductionSetPanel.labelNumberingSchemeNumberingDigits.text"));
                    panelDocIdNumberingScheme.add(labelNumberingSchemeNumberingDigits, CC.xy(4, 1));

                    //---- labelNumberingSchemeFamilySeparator ----
                    labelNumberingSchemeFamilySeparator.setText(bundle.getString("AddToProductionSetPanel.labelNumberingSchemeFamilySeparator.text"));
                    panelDocIdNumberingScheme.add(labelNumberingSchemeFamilySeparator, CC.xy(6, 1));

                    //---- labelNumberingSchemeFamilyDigits ----
                    labelNumberingSchemeFamilyDigits.setText(bundle.getString("AddToProductionSetPanel.labelNumberingSchemeFamilyDigits.text"));
                    panelDocIdNumberingScheme.add(labelNumberingSchemeFamilyDigits, CC.xy(8, 1));

                    //---- textFieldDocumentIdPrefix ----
                    textFieldDocumentIdPrefix.setText("{CASE_PREFIX}");
                    panelDocIdNumberingScheme.add(textFieldDocumentIdPrefix, CC.xy(2, 3));

                    //---- spinnerNumberingDigits ----
                    spinnerNumberingDigits.setModel(new SpinnerNumberModel(7, 1, 20, 1));
                    // Model: default 7, range 1 to 20, step 1. The upper bound caps the padded
                    // width used by the preview.
                    spinnerNumberingDigits.addChangeListener(e -> spinnerNumberingDigitsStateChanged(e));
                    panelDocIdNumberingScheme.add(spinnerNumberingDigits, CC.xy(4, 3));

                    //---- comboBoxSeparator ----
                    comboBoxSeparator.addActionListener(e -> comboBoxSeparatorActionPerformed(e));
                    panelDocIdNumberingScheme.add(comboBoxSeparator, CC.xy(6, 3));

                    //---- spinnerFamilyDigits ----
                    spinnerFamilyDigits.setModel(new SpinnerNumberModel(2, 1, 20, 1));
                    // Family digits default to 2, range 1 to 20.
                    spinnerFamilyDigits.addChangeListener(e -> spinnerFamilyDigitsStateChanged(e));
                    panelDocIdNumberingScheme.add(spinnerFamilyDigits, CC.xy(8, 3));

                    //---- radioButtonContinuedNumbering ----
                    radioButtonContinuedNumbering.setText(bundle.getString("AddToProductionSetPanel.radioButtonContinuedNumbering.text"));
                    // Continued numbering is selected here only until updateUi sets the pair from
                    // operation.continuedNumbering.
                    radioButtonContinuedNumbering.setSelected(true);
                    radioButtonContinuedNumbering.addActionListener(e -> radioButtonNumberingActionPerformed(e));
                    panelDocIdNumberingScheme.add(radioButtonContinuedNumbering, CC.xywh(2, 5, 3, 1));

                    //---- radioButtonStartNumberingAt ----
                    radioButtonStartNumberingAt.setText(bundle.getString("AddToProductionSetPanel.radioButtonStartNumberingAt.text"));
                    radioButtonStartNumberingAt.addActionListener(e -> radioButtonNumberingActionPerformed(e));
                    panelDocIdNumberingScheme.add(radioButtonStartNumberingAt, CC.xy(2, 7));

                    //---- spinnerStartNumberingAt ----
                    spinnerStartNumberingAt.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
                    // The start-at model has minimum 1 and a null maximum, which leaves it without
                    // an upper bound.
                    spinnerStartNumberingAt.addChangeListener(e -> spinnerStartNumberingAtStateChanged(e));
                    panelDocIdNumberingScheme.add(spinnerStartNumberingAt, CC.xywh(4, 7, 3, 1));
                }
                panelNumbering.add(panelDocIdNumberingScheme, CC.xywh(1, 1, 2, 1));

                //======== panelNumberingSample ========
                {
                    // Two label and field pairs, top-level and descendants, separated by an
                    // unrelated-component gap.
                    panelNumberingSample.setLayout(new FormLayout(
                        "default:grow",
                        "2*(default), $ugap, 2*(default)"));

                    //---- labelNumberingSampleTopLevel ----
                    labelNumberingSampleTopLevel.setText(bundle.getString("AddToProductionSetPanel.labelNumberingSampleTopLevel.text"));
                    panelNumberingSample.add(labelNumberingSampleTopLevel, CC.xy(1, 1));

                    //---- textFieldSampleNumberingTopLevel ----
                    textFieldSampleNumberingTopLevel.setText("Test1, Test2");
                    // Read-only, borderless and bold. The field's text comes from updateNumbering,
                    // which also hides it for filename numbering.
                    textFieldSampleNumberingTopLevel.setEditable(false);
                    textFieldSampleNumberingTopLevel.setBorder(null);
                    textFieldSampleNumberingTopLevel.setFont(textFieldSampleNumberingTopLevel.getFont().deriveFont(textFieldSampleNumberingTopLevel.getFont().getStyle() | Font.BOLD));
                    panelNumberingSample.add(textFieldSampleNumberingTopLevel, CC.xy(1, 2));

                    //---- labelNumberingSampleDescendants ----
                    labelNumberingSampleDescendants.setText(bundle.getString("AddToProductionSetPanel.labelNumberingSampleDescendants.text"));
                    panelNumberingSample.add(labelNumberingSampleDescendants, CC.xy(1, 4));

                    //---- textFieldSampleNumberingDescendants ----
                    textFieldSampleNumberingDescendants.setText("Test1, Test2");
                    textFieldSampleNumberingDescendants.setEditable(false);
                    textFieldSampleNumberingDescendants.setBorder(null);
                    textFieldSampleNumberingDescendants.setFont(textFieldSampleNumberingDescendants.getFont().deriveFont(textFieldSampleNumberingDescendants.getFont().getStyle() | Font.BOLD));
                    panelNumberingSample.add(textFieldSampleNumberingDescendants, CC.xy(1, 5));
                }
                // The sample panel stays in column 3 while the scheme panels are swapped in the
                // cell to its left.
                panelNumbering.add(panelNumberingSample, CC.xy(3, 1));
            }
            // Spans columns 3 to 9 of the new-set grid, including the right border column.
            panelNewProductionSet.add(panelNumbering, CC.xywh(3, 21, 7, 1));

            //---- checkBoxPromptForNumberingAtExecution ----
            checkBoxPromptForNumberingAtExecution.setText(bundle.getString("AddToProductionSetPanel.checkBoxPromptForNumberingAtExecution.text"));
            checkBoxPromptForNumberingAtExecution.addActionListener(e -> checkBoxPromptForNumberingAtExecutionActionPerformed(e));
            // The prompt check box is forced off by the filename scheme and disabled by
            // updateEnabled for it.
            panelNewProductionSet.add(checkBoxPromptForNumberingAtExecution, CC.xywh(3, 23, 5, 1));
        }
        add(panelNewProductionSet, CC.xywh(1, 15, 3, 1));

        //======== panelQuery ========
        {
            panelQuery.setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "default"));

            //---- labelQuery ----
            labelQuery.setText(bundle.getString("AddToProductionSetPanel.labelQuery.text"));
            panelQuery.add(labelQuery, CC.xy(1, 1));

            //---- textFieldQuery ----
            textFieldQuery.setText("production-set:\"{last_production_set_name}\"");
            // Read-only, bold and borderless, showing fixed query text that contains the
            // {last_production_set_name} parameter; nothing in this panel changes it.
            textFieldQuery.setEditable(false);
            textFieldQuery.setBorder(null);
            textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
            panelQuery.add(textFieldQuery, CC.xy(3, 1));
        }
        add(panelQuery, CC.xywh(1, 17, 3, 1));

        //======== panelQuery2 ========
        {
            panelQuery2.setLayout(new FormLayout(
                "default, $lcgap, default:grow",
                "default"));

            //---- labelQuery2 ----
            labelQuery2.setText(bundle.getString("AddToProductionSetPanel.labelQuery2.text"));
            panelQuery2.add(labelQuery2, CC.xy(1, 1));

            //---- textFieldQuery2 ----
            textFieldQuery2.setText("{last_production_set_name}");
            // Same presentation as the query field, for the bare {last_production_set_name} text.
            textFieldQuery2.setEditable(false);
            textFieldQuery2.setBorder(null);
            textFieldQuery2.setFont(textFieldQuery2.getFont().deriveFont(textFieldQuery2.getFont().getStyle() | Font.BOLD));
            panelQuery2.add(textFieldQuery2, CC.xy(3, 1));
        }
        add(panelQuery2, CC.xywh(1, 19, 3, 1));

        //======== panelPrefixBoxFolderPageNumberingScheme ========
        {
            // Not added anywhere here; radioButtonNumberingSchemeActionPerformed places it in
            // panelNumbering for the box/folder/page and folder/page schemes. Its grid has numeric
            // rows for box (3), folder (5) and page (7), each with start, from and to spinners in
            // columns 6, 10 and 14, which have a 40 dlu minimum width. The delimiter sits on row
            // 9.
            panelPrefixBoxFolderPageNumberingScheme.setLayout(new FormLayout(
                "1dlu, 2*(default, $lcgap), [40dlu,default], $lcgap, default, $lcgap, [40dlu,default], $lcgap, default, $lcgap, [40dlu,default]",
                "5*(default, $lgap), default"));

            //---- labelNumberingSchemePrefix2 ----
            labelNumberingSchemePrefix2.setText(bundle.getString("AddToProductionSetPanel.labelNumberingSchemePrefix2.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelNumberingSchemePrefix2, CC.xy(2, 1));

            //---- textFieldDocumentIdPrefix2 ----
            textFieldDocumentIdPrefix2.setText("{CASE_PREFIX}");
            // The second prefix editor spans columns 4 to 8.
            panelPrefixBoxFolderPageNumberingScheme.add(textFieldDocumentIdPrefix2, CC.xywh(4, 1, 5, 1));

            //---- labelBox ----
            labelBox.setText(bundle.getString("AddToProductionSetPanel.labelBox.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelBox, CC.xy(2, 3));

            //---- labelBoxStartAt ----
            labelBoxStartAt.setText(bundle.getString("AddToProductionSetPanel.labelBoxStartAt.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelBoxStartAt, CC.xy(4, 3));

            //---- spinnerBoxStartNumberingAt ----
            spinnerBoxStartNumberingAt.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
            // Every box, folder and page spinner uses this model shape: value 1, minimum 1, no
            // maximum, step 1. The minimum of 1 keeps the To values valid arguments for the log10
            // width calculation in updateNumbering.
            spinnerBoxStartNumberingAt.addChangeListener(e -> spinnerBoxStartNumberingAtStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerBoxStartNumberingAt, CC.xy(6, 3));

            //---- labelBoxFrom ----
            labelBoxFrom.setText(bundle.getString("AddToProductionSetPanel.labelBoxFrom.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelBoxFrom, CC.xy(8, 3));

            //---- spinnerBoxFrom ----
            spinnerBoxFrom.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
            spinnerBoxFrom.addChangeListener(e -> spinnerBoxFromStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerBoxFrom, CC.xy(10, 3));

            //---- labelBoxTo ----
            labelBoxTo.setText(bundle.getString("AddToProductionSetPanel.labelBoxTo.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelBoxTo, CC.xy(12, 3));

            //---- spinnerBoxTo ----
            spinnerBoxTo.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
            spinnerBoxTo.addChangeListener(e -> spinnerBoxToStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerBoxTo, CC.xy(14, 3));

            //---- labelFolder ----
            labelFolder.setText(bundle.getString("AddToProductionSetPanel.labelFolder.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelFolder, CC.xy(2, 5));

            //---- labelFolderStartAt ----
            labelFolderStartAt.setText(bundle.getString("AddToProductionSetPanel.labelFolderStartAt.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelFolderStartAt, CC.xy(4, 5));

            //---- spinnerFolderStartNumberingAt ----
            spinnerFolderStartNumberingAt.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
            spinnerFolderStartNumberingAt.addChangeListener(e -> spinnerFolderStartNumberingAtStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerFolderStartNumberingAt, CC.xy(6, 5));

            //---- labelFolderFrom ----
            labelFolderFrom.setText(bundle.getString("AddToProductionSetPanel.labelFolderFrom.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelFolderFrom, CC.xy(8, 5));

            //---- spinnerFolderFrom ----
            spinnerFolderFrom.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
            spinnerFolderFrom.addChangeListener(e -> spinnerFolderFromStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerFolderFrom, CC.xy(10, 5));

            //---- labelFolderTo ----
            labelFolderTo.setText(bundle.getString("AddToProductionSetPanel.labelFolderTo.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelFolderTo, CC.xy(12, 5));

            //---- spinnerFolderTo ----
            spinnerFolderTo.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
            spinnerFolderTo.addChangeListener(e -> spinnerFolderToStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerFolderTo, CC.xy(14, 5));

            //---- labelPage ----
            labelPage.setText(bundle.getString("AddToProductionSetPanel.labelPage.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelPage, CC.xy(2, 7));

            //---- labelPageStartAt ----
            labelPageStartAt.setText(bundle.getString("AddToProductionSetPanel.labelPageStartAt.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelPageStartAt, CC.xy(4, 7));

            //---- spinnerPageStartNumberingAt ----
            spinnerPageStartNumberingAt.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
            spinnerPageStartNumberingAt.addChangeListener(e -> spinnerPageStartNumberingAtStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerPageStartNumberingAt, CC.xy(6, 7));

            //---- labelPageFrom ----
            labelPageFrom.setText(bundle.getString("AddToProductionSetPanel.labelPageFrom.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelPageFrom, CC.xy(8, 7));

            //---- spinnerPageFrom ----
            spinnerPageFrom.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
            spinnerPageFrom.addChangeListener(e -> spinnerPageFromStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerPageFrom, CC.xy(10, 7));

            //---- labelPageTo ----
            labelPageTo.setText(bundle.getString("AddToProductionSetPanel.labelPageTo.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelPageTo, CC.xy(12, 7));

            //---- spinnerPageTo ----
            spinnerPageTo.setModel(new SpinnerNumberModel(Integer.valueOf(1), Integer.valueOf(1), null, Integer.valueOf(1)));
            spinnerPageTo.addChangeListener(e -> spinnerPageToStateChanged(e));
            panelPrefixBoxFolderPageNumberingScheme.add(spinnerPageTo, CC.xy(14, 7));

            //---- labelDelimiter ----
            labelDelimiter.setText(bundle.getString("AddToProductionSetPanel.labelDelimiter.text"));
            panelPrefixBoxFolderPageNumberingScheme.add(labelDelimiter, CC.xy(2, 9));

            //---- comboBoxDelimiter ----
            comboBoxDelimiter.setModel(new DefaultComboBoxModel<>(new String[] {
                ".",
                ",",
                "_"
            }));
            // The constructor replaces the model set above with its own delimiter list. The
            // listener registered here stays on the combo box and handles the replacement model as
            // well.
            comboBoxDelimiter.addActionListener(e -> comboBoxDelimiterActionPerformed(e));
            panelPrefixBoxFolderPageNumberingScheme.add(comboBoxDelimiter, CC.xy(4, 9));
        }

        //---- buttonGroupExistingProductionSet ----
        ButtonGroup buttonGroupExistingProductionSet = new ButtonGroup();
        // ButtonGroups make each set of radios mutually exclusive. The groups are locals but stay
        // reachable, because ButtonGroup.add stores the group in each button's model.
        buttonGroupExistingProductionSet.add(radioButtonCreateNewProductionSet);
        buttonGroupExistingProductionSet.add(radioButtonOnlyAddToExistingProductionSet);

        //---- buttonGroupNumberingScheme ----
        ButtonGroup buttonGroupNumberingScheme = new ButtonGroup();
        // One group holds all six scheme radios, which is what lets updateUi rely on a later
        // setSelected(true) deselecting the document-ID fallback.
        buttonGroupNumberingScheme.add(radioButtonNumberingSchemeDocumentId);
        buttonGroupNumberingScheme.add(radioButtonNumberingSchemeFamilyDocumentId);
        buttonGroupNumberingScheme.add(radioButtonNumberingSchemeFilenameDocumentId);
        buttonGroupNumberingScheme.add(radioButtonNumberingSchemePrefixPage);
        buttonGroupNumberingScheme.add(radioButtonNumberingSchemePrefixFolderPage);
        buttonGroupNumberingScheme.add(radioButtonNumberingSchemePrefixBoxFolderPage);

        //---- buttonGroupNumbering ----
        ButtonGroup buttonGroupNumbering = new ButtonGroup();
        // The continued and start-at radios form their own group, so selecting start-at in code
        // deselects continued.
        buttonGroupNumbering.add(radioButtonContinuedNumbering);
        buttonGroupNumbering.add(radioButtonStartNumberingAt);
    }

    /**
     * Widget fields are assigned in initComponents and are null before it runs, which is why the
     * constructor calls it first.
     */
    private JLabel labelScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelProductionSetName;
    private JTextPaneWithParameterHighlight textFieldProductionSetName;
    private JLabel labelItemsToInclude;
    private JComboBox comboBoxItemsToInclude;
    private JLabel labelSortMethod;
    private JComboBox comboBoxSortOrder;
    private JPanel panelSortFields;
    private JPanel panelButtons;
    private JButton buttonAdd;
    private JButton buttonRemove;
    private JScrollPane scrollPane;
    private JPanel panelTable;
    private JTable tableSortFields;
    private JLabel labelExistingProductionSet;
    private JRadioButton radioButtonCreateNewProductionSet;
    private JRadioButton radioButtonOnlyAddToExistingProductionSet;
    private CustomJPanel panelNewProductionSet;
    private JLabel labelProductionSetDescription;
    private JScrollPane scrollPaneProductionSetDescription;
    private JTextPaneWithPopupMenu textAreaProductionSetDescription;
    private JLabel labelNumberingScheme;
    private JRadioButton radioButtonNumberingSchemeDocumentId;
    private JRadioButton radioButtonNumberingSchemeFamilyDocumentId;
    private JRadioButton radioButtonNumberingSchemeFilenameDocumentId;
    private JRadioButton radioButtonNumberingSchemePrefixPage;
    private JRadioButton radioButtonNumberingSchemePrefixFolderPage;
    private JRadioButton radioButtonNumberingSchemePrefixBoxFolderPage;
    private JCheckBox checkBoxFreezeProductionSet;
    /**
     * The container whose first cell holds either panelDocIdNumberingScheme or
     * panelPrefixBoxFolderPageNumberingScheme, depending on the scheme.
     */
    private JPanel panelNumbering;
    private CustomJPanel panelDocIdNumberingScheme;
    private JLabel labelNumberingSchemePrefix;
    private JLabel labelNumberingSchemeNumberingDigits;
    private JLabel labelNumberingSchemeFamilySeparator;
    private JLabel labelNumberingSchemeFamilyDigits;
    private JTextPaneWithParameterHighlight textFieldDocumentIdPrefix;
    private AutoCommitIntegerJSpinner spinnerNumberingDigits;
    private JComboBox comboBoxSeparator;
    private AutoCommitIntegerJSpinner spinnerFamilyDigits;
    private JRadioButton radioButtonContinuedNumbering;
    private JRadioButton radioButtonStartNumberingAt;
    private AutoCommitIntegerJSpinner spinnerStartNumberingAt;
    private JPanel panelNumberingSample;
    private JLabel labelNumberingSampleTopLevel;
    private JTextFieldAutoSelectAndCopy textFieldSampleNumberingTopLevel;
    private JLabel labelNumberingSampleDescendants;
    private JTextFieldAutoSelectAndCopy textFieldSampleNumberingDescendants;
    private JCheckBox checkBoxPromptForNumberingAtExecution;
    private JPanel panelQuery;
    private JLabel labelQuery;
    private JTextFieldAutoSelectAndCopy textFieldQuery;
    private JPanel panelQuery2;
    private JLabel labelQuery2;
    private JTextFieldAutoSelectAndCopy textFieldQuery2;
    private CustomJPanel panelPrefixBoxFolderPageNumberingScheme;
    private JLabel labelNumberingSchemePrefix2;
    /**
     * Second editor for operation.documentIdPrefix, shown in the box/folder/page panel.
     */
    private JTextPaneWithParameterHighlight textFieldDocumentIdPrefix2;
    private JLabel labelBox;
    private JLabel labelBoxStartAt;
    private AutoCommitIntegerJSpinner spinnerBoxStartNumberingAt;
    private JLabel labelBoxFrom;
    private AutoCommitIntegerJSpinner spinnerBoxFrom;
    private JLabel labelBoxTo;
    private AutoCommitIntegerJSpinner spinnerBoxTo;
    private JLabel labelFolder;
    private JLabel labelFolderStartAt;
    private AutoCommitIntegerJSpinner spinnerFolderStartNumberingAt;
    private JLabel labelFolderFrom;
    private AutoCommitIntegerJSpinner spinnerFolderFrom;
    private JLabel labelFolderTo;
    private AutoCommitIntegerJSpinner spinnerFolderTo;
    private JLabel labelPage;
    private JLabel labelPageStartAt;
    private AutoCommitIntegerJSpinner spinnerPageStartNumberingAt;
    private JLabel labelPageFrom;
    private AutoCommitIntegerJSpinner spinnerPageFrom;
    private JLabel labelPageTo;
    private AutoCommitIntegerJSpinner spinnerPageTo;
    private JLabel labelDelimiter;
    /**
     * Its entries are strings compared with operation.pageDelimiter by equals.
     */
    private JComboBox<String> comboBoxDelimiter;
}
