/*
 * Text pane that, when built, registers itself with a new JPopupMenuTextContext.
 */
package com.selmevik.utils.ui;

import javax.swing.JTextPane;

public class JTextPaneWithPopupMenu extends JTextPane {
	public JTextPaneWithPopupMenu() {
		JPopupMenuTextContext popupMenuTextContext = new JPopupMenuTextContext();
		popupMenuTextContext.add(this);
	}
}
