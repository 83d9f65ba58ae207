package com.selmevik.workflowfornuix.ui.operations.detectandassigncustodians;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Shows an item of the tree column by its icon and name, with its type as tooltip. Items inside a
 * top-level item that are not audited are gray.
 */
public class ItemRowCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                   boolean hasFocus, int row, int column) {
        if (!(value instanceof ItemRow)) {
            return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
        }
        ItemRow itemRow = (ItemRow) value;
        JLabel label = (JLabel) super.getTableCellRendererComponent(table, itemRow.getName(), isSelected, hasFocus, row, column);
        label.setIcon(itemRow.getIcon());
        label.setToolTipText(itemRow.getTypeDescription());
        if (!isSelected) {
            label.setForeground(itemRow.isGrayed() ? Color.gray : table.getForeground());
        }
        return label;
    }
}
