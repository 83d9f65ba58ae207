package com.selmevik.utils.ui;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;

/**
 * Column header drawn by its own instance of the default header renderer, with the given horizontal alignment
 * (a SwingConstants value).
 */
public class HeaderRenderer implements TableCellRenderer {
	private final TableCellRenderer renderer;
	private final int horizontalAlignment;

	public HeaderRenderer(JTable table, int horizontalAlignment) {
		this.renderer = new JTableHeader().getDefaultRenderer();
		this.horizontalAlignment = horizontalAlignment;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		Component component = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (component instanceof JLabel) {
			((JLabel) component).setHorizontalAlignment(horizontalAlignment);
		}
		return component;
	}
}
