/*
 * Edits a tree table cell holding an ItemRow as an editable combo box of custodian names. Each
 * time editing starts, the list is rebuilt from the case's custodians plus every custodian in the
 * factory's current assignments. Choosing or typing a name stores it as the row's tentative
 * custodian.
 */
package com.selmevik.workflowfornuix.ui.operations.detectandassigncustodians;

import com.jidesoft.combobox.ListExComboBox;
import com.jidesoft.grid.ListComboBoxCellEditor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JTable;

import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class CustodianCellEditor extends ListComboBoxCellEditor {
    private static final Logger LOGGER = LogManager.getLogger(ItemRow.class);

    ItemTreeTableFactory factory;

    public CustodianCellEditor(ItemTreeTableFactory factory) {
        // Starts with an empty list. The real choices are filled in on each edit.
        super(new Object[]{});
        this.factory = factory;
    }

    @Override
    public Component getTableCellEditorComponent(JTable table,
                                                 Object value,
                                                 boolean isSelected,
                                                 int row,
                                                 int column) {
        Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
        if (component instanceof ListExComboBox) {
            ListExComboBox listExComboBox = (ListExComboBox) component;

            Set<String> nuixCustodians = factory.getExecutionContext().nuixCase.getAllCustodians();

            // Creating a new set also sorts the custodians.
            Set<String> allCustodians = new TreeSet<>(nuixCustodians);

            for (Item item: factory.getItemCustodianAssignments().keySet()) {
                String custodianAssignment = factory.getItemCustodianAssignments().get(item);
                allCustodians.add(custodianAssignment);
            }

            // The placeholder is taken out of the sorted set so it can be put first. Example: case
            // {Bob, Alice} and assignments {Carol, [No Custodian]} give [No Custodian], Alice,
            // Bob, Carol.
            allCustodians.remove("[No Custodian]");

            int i = 0;
            String[] custodians = new String[allCustodians.size()+1];
            custodians[i] = "[No Custodian]";

            for (String s: allCustodians) {
                custodians[++i] = s;
            }

            DefaultComboBoxModel comboBoxModel = new DefaultComboBoxModel(custodians);

            // Removes every action listener on the combo. This covers one added during an earlier
            // edit for another row, so a choice cannot update a stale row.
            for (ActionListener actionListener: listExComboBox.getActionListeners()) {
                listExComboBox.removeActionListener(actionListener);
            }

            if (value instanceof ItemRow) {
                LOGGER.debug("Get editor for " + ((ItemRow) value).getName());
                // Selection is stored in the model, so it is set before the model is installed on
                // the combo.
                comboBoxModel.setSelectedItem(((ItemRow) value).getEffectiveCustodian());

                listExComboBox.setEditable(true);
                listExComboBox.setModel(comboBoxModel);
                listExComboBox.setPopupVolatile(true);
                // The listener is bound to this row's ItemRow.
                listExComboBox.addActionListener((e) -> {
                    comboBoxActionPerformed(e, (ItemRow) value);
                });
            }
        }
        return component;
    }

    private void comboBoxActionPerformed(ActionEvent e, ItemRow itemRow) {
        try {
            if (e.getSource() instanceof ListExComboBox) {
                ListExComboBox listExComboBox = (ListExComboBox) e.getSource();

                Object selectedItem = listExComboBox.getSelectedItem();
                if (selectedItem instanceof String) {
                    // The combo is editable, so the value may be typed text. Surrounding spaces
                    // are trimmed. Selections that are not strings are ignored.
                    String tentativeCustodian = ((String) selectedItem).trim();
                    LOGGER.debug("Action performed " + e.getActionCommand() + " for item " + itemRow.getName() +
                            " set value " + tentativeCustodian);

                    // The row is updated only when the value actually changes, including the first
                    // time it is set.
                    if (itemRow.getTentativeCustodian() == null
                            || !itemRow.getTentativeCustodian().equals(tentativeCustodian)) {
                        LOGGER.debug("Setting for item " + itemRow.getName() + " value " + tentativeCustodian);
                        itemRow.setTentativeCustodian(tentativeCustodian);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.error("Error", ex);
        }
    }
}
