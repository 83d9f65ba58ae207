// Stand-in for JIDE's grid Row (not in jide-oss): one row of a TreeTableModel.
package com.jidesoft.grid;

public interface Row {

	Object getValueAt(int columnIndex);

	Class<?> getCellClassAt(int columnIndex);

	Expandable getParent();

	void setParent(Expandable parent);
}
