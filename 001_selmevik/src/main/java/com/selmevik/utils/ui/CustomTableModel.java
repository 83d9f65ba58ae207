package com.selmevik.utils.ui;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * Table model that edits a list of rows in place: each Object[] of the list is one row, one
 * element per column. Every change made through the model calls the callback once; changes the
 * callback itself makes do not call it again.
 */
public class CustomTableModel extends AbstractTableModel {

	public interface TableChangedCallback {
		void valueModified();
	}

	private final List<String> columnNames;
	private final List<Object[]> data;
	private final TableChangedCallback callback;
	/**
	 * One flag per column; null makes every column editable.
	 */
	private final List<Boolean> editable;
	private boolean inCallback = false;

	public CustomTableModel(List<String> columnNames, List<Object[]> data, TableChangedCallback callback) {
		this(columnNames, data, callback, null);
	}

	public CustomTableModel(List<String> columnNames, List<Object[]> data, TableChangedCallback callback, List<Boolean> editable) {
		this.columnNames = columnNames;
		this.data = data;
		this.callback = callback;
		this.editable = editable;
	}

	@Override
	public int getRowCount() {
		return data.size();
	}

	@Override
	public int getColumnCount() {
		return columnNames.size();
	}

	@Override
	public String getColumnName(int column) {
		return columnNames.get(column);
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return editable == null || (column < editable.size() && editable.get(column));
	}

	@Override
	public Object getValueAt(int row, int column) {
		return data.get(row)[column];
	}

	@Override
	public void setValueAt(Object value, int row, int column) {
		Object[] values = data.get(row);
		if (Objects.equals(values[column], value)) {
			return;
		}
		values[column] = value;
		fireTableCellUpdated(row, column);
		tableChanged();
	}

	public void appendRow(Object[] row) {
		data.add(row);
		fireTableRowsInserted(data.size() - 1, data.size() - 1);
		tableChanged();
	}

	public void removeRow(int row) {
		removeRows(new int[] {row});
	}

	/**
	 * Removes the rows at the given indices; indices out of range are skipped. An empty array only
	 * refreshes the table and calls the callback.
	 */
	public void removeRows(int[] rows) {
		int[] sorted = rows.clone();
		Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			if (sorted[i] >= 0 && sorted[i] < data.size()) {
				data.remove(sorted[i]);
			}
		}
		fireTableDataChanged();
		tableChanged();
	}

	/**
	 * Swaps the row with the one above it. With notify false the table and callback are told
	 * later, through setSelectedRows, so several moves count as one change.
	 */
	public void moveRowUp(int row, boolean notify) {
		if (row > 0 && row < data.size()) {
			data.add(row - 1, data.remove(row));
			if (notify) {
				fireTableDataChanged();
				tableChanged();
			}
		}
	}

	public void moveRowDown(int row, boolean notify) {
		moveRowUp(row + 1, notify);
	}

	/**
	 * Refreshes the table after moves, calls the callback and selects the given rows.
	 */
	public void setSelectedRows(int[] rows, JTable table) {
		fireTableDataChanged();
		tableChanged();
		table.clearSelection();
		for (int row : rows) {
			if (row >= 0 && row < table.getRowCount()) {
				table.addRowSelectionInterval(row, row);
			}
		}
	}

	private void tableChanged() {
		if (callback == null || inCallback) {
			return;
		}
		inCallback = true;
		try {
			callback.valueModified();
		} finally {
			inCallback = false;
		}
	}
}
