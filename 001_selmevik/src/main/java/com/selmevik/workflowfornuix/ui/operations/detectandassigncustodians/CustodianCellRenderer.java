/*
 * Draws ItemRow cells as their effective custodian and styles the text by state. The text is
 * italic when the custodian equals the original one and upright when it differs. It is black once
 * a tentative custodian is set and gray otherwise. Values that are not ItemRow objects render the
 * default way.
 */
package com.selmevik.workflowfornuix.ui.operations.detectandassigncustodians;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class CustodianCellRenderer extends DefaultTableCellRenderer {

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                           boolean hasFocus, int row, int column) {
        if (value instanceof ItemRow) {
            ItemRow itemRow = (ItemRow) value;
            JLabel label = (JLabel) super.getTableCellRendererComponent(
                    table,
                    itemRow.getEffectiveCustodian(),
                    isSelected,
                    hasFocus,
                    row,
                    column
            );

            Font font = label.getFont();
            // getEffectiveCustodian must not be null here, because equals is called on it.
            if (!itemRow.getEffectiveCustodian().equals(itemRow.getOriginalCustodian())) {
                // The style is derived from the label's current font by clearing or setting only
                // the italic bit. This matters because the same label is reused for every cell.
                label.setFont(font.deriveFont(font.getStyle() & ~Font.ITALIC));
            } else {
                label.setFont(font.deriveFont(font.getStyle() | Font.ITALIC));
            }

            if (itemRow.getTentativeCustodian() != null) {
                label.setForeground(Color.black);
            } else {
                label.setForeground(Color.gray);
            }
            return label;
        }

        // Cells that do not hold an ItemRow fall back to the standard text rendering of the value.
        return super.getTableCellRendererComponent(
                table,
                value,
                isSelected,
                hasFocus,
                row,
                column
        );
    }
}
