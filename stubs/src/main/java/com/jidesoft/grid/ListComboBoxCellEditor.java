// Stand-in for JIDE's ListComboBoxCellEditor (not in jide-oss): a table cell editor over a ListExComboBox.
package com.jidesoft.grid;

import com.jidesoft.combobox.ListExComboBox;

import javax.swing.DefaultCellEditor;

public class ListComboBoxCellEditor extends DefaultCellEditor {

	public ListComboBoxCellEditor(Object[] items) {
		super(new ListExComboBox(items));
	}
}
