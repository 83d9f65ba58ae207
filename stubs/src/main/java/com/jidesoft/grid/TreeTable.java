// Stand-in for JIDE's TreeTable (not in jide-oss): a JTable over a TreeTableModel whose first column indents rows by depth
// and shows a +/- box that expands or collapses a row when clicked.
package com.jidesoft.grid;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.border.AbstractBorder;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Toggles a row only when a press in column 0 lands inside the 16-pixel slot at that row's depth,
 * then relists every row through the model's refresh. Rendering gives column 0 a border indented
 * (depth + 1) × 16 pixels. setSortable, setExpandAllAllowed, setShowTreeLines and
 * setSelectRowWhenToggling ignore their argument here, while JIDE's TreeTable acts on them.
 */
public class TreeTable extends JTable {
	private static final int INDENT = 16;
	private boolean expandable = true;

	public TreeTable(TableModel model) {
		super(model);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				int row = rowAtPoint(e.getPoint());
				if (!expandable || row < 0 || columnAtPoint(e.getPoint()) != 0) {
					return;
				}
				Row treeRow = treeModel().getRowAt(row);
				int handleStart = getCellRect(row, 0, false).x + level(treeRow) * INDENT;
				if (treeRow instanceof Expandable && e.getX() >= handleStart && e.getX() < handleStart + INDENT) {
					expandRow(row, !((Expandable) treeRow).isExpanded());
				}
			}
		});
	}

	private TreeTableModel<?> treeModel() {
		return (TreeTableModel<?>) getModel();
	}

	private static int level(Row row) {
		return row instanceof AbstractExpandableRow ? ((AbstractExpandableRow) row).getLevel() : 0;
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component component = super.prepareRenderer(renderer, row, column);
		if (column == 0 && component instanceof JComponent) {
			((JComponent) component).setBorder(new HandleBorder(treeModel().getRowAt(row)));
		}
		return component;
	}

	public void setSortable(boolean sortable) {
	}

	public void setExpandAllAllowed(boolean expandAllAllowed) {
	}

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}

	public void setShowTreeLines(boolean showTreeLines) {
	}

	public void setSelectRowWhenToggling(boolean selectRowWhenToggling) {
	}

	/**
	 * Expands every root row.
	 */
	public void expandFirstLevel() {
		for (int i = getRowCount() - 1; i >= 0; i--) {
			Row row = treeModel().getRowAt(i);
			if (level(row) == 0 && row instanceof Expandable && ((Expandable) row).hasChildren()) {
				((Expandable) row).setExpanded(true);
			}
		}
		treeModel().refresh();
	}

	public void expandRow(int rowIndex, boolean expand) {
		Row row = treeModel().getRowAt(rowIndex);
		if (row instanceof Expandable) {
			((Expandable) row).setExpanded(expand);
			treeModel().refresh();
		}
	}

	public int getRowIndex(Row row) {
		return treeModel().getRowIndex(row);
	}

	/**
	 * Leaves room for the depth and draws a +/- box for rows that have children.
	 */
	private static class HandleBorder extends AbstractBorder {
		private final Row row;

		HandleBorder(Row row) {
			this.row = row;
		}

		@Override
		public Insets getBorderInsets(Component c, Insets insets) {
			insets.set(0, (level(row) + 1) * INDENT, 0, 0);
			return insets;
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			if (row instanceof Expandable && ((Expandable) row).hasChildren()) {
				int left = x + level(row) * INDENT + 3;
				int top = y + (height - 9) / 2;
				g.setColor(c.getForeground());
				g.drawRect(left, top, 8, 8);
				g.drawLine(left + 2, top + 4, left + 6, top + 4);
				if (!((Expandable) row).isExpanded()) {
					g.drawLine(left + 4, top + 2, left + 4, top + 6);
				}
			}
		}
	}
}
