/*
 * Plain text field that, when built, registers itself with a new JPopupMenuTextContext.
 */
package com.selmevik.utils.ui;

import javax.swing.JTextField;

public class JTextFieldWithPopupMenu extends JTextField {
	public JTextFieldWithPopupMenu() {
		JPopupMenuTextContext popupMenuTextContext = new JPopupMenuTextContext();
		popupMenuTextContext.add(this);
	}
}
