// Stand-in for JIDE's TreeTableModel (not in jide-oss): a table model showing root rows and the children of expanded rows.
package com.jidesoft.grid;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public abstract class TreeTableModel<T extends Row> extends AbstractTableModel {
	private final List<T> roots = new ArrayList<>();
	private final List<Row> visibleRows = new ArrayList<>();

	public TreeTableModel() {
	}

	public TreeTableModel(List<? extends T> rows) {
		roots.addAll(rows);
		refresh();
	}

	/**
	 * Lists the rows again after a row was expanded or collapsed.
	 */
	public void refresh() {
		visibleRows.clear();
		addVisible(roots);
		fireTableDataChanged();
	}

	private void addVisible(List<?> rows) {
		for (Object row : rows) {
			visibleRows.add((Row) row);
			if (row instanceof AbstractExpandableRow) {
				((AbstractExpandableRow) row).treeTableModel = this;
			}
			if (row instanceof Expandable && ((Expandable) row).isExpanded() && ((Expandable) row).hasChildren()) {
				addVisible(((Expandable) row).getChildren());
			}
		}
	}

	public Row getRowAt(int rowIndex) {
		return visibleRows.get(rowIndex);
	}

	public int getRowIndex(Row row) {
		return visibleRows.indexOf(row);
	}

	@Override
	public int getRowCount() {
		return visibleRows.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return visibleRows.get(rowIndex).getValueAt(columnIndex);
	}
}
