// Stand-in for JIDE's ListExComboBox (not in jide-oss): a Swing combo box of list items.
package com.jidesoft.combobox;

import javax.swing.JComboBox;

public class ListExComboBox extends JComboBox<Object> {

	public ListExComboBox(Object[] items) {
		super(items);
	}

	public void setPopupVolatile(boolean popupVolatile) {
	}
}
