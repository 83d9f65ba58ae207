// Stand-in for JIDE's BooleanCellEditor (not in jide-oss): a check box table cell editor.
package com.jidesoft.grid;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

public class BooleanCellEditor extends DefaultCellEditor {

	public BooleanCellEditor() {
		super(new JCheckBox());
		((JCheckBox) getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
	}
}
