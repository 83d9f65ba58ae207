/*
 * Text field that, on any mouse click, selects all its text and shows a menu whose single Copy
 * item copies the selection to the clipboard and then clears the selection.
 */
package com.selmevik.utils.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class JTextFieldAutoSelectAndCopy extends JTextField {
	private static final Logger LOGGER = LogManager.getLogger(JTextFieldAutoSelectAndCopy.class);
	
	public JTextFieldAutoSelectAndCopy() {
		final JTextComponent jTextComponent = this;
		
		JPopupMenu popupMenu = new JPopupMenu();
		final JTextField component = this;

		JMenuItem menuItem = new JMenuItem("Copy");
		menuItem.addActionListener(e -> {
			jTextComponent.copy();
			component.select(0, 0);
        });

		popupMenu.add(menuItem);
		
		this.addMouseListener(new MouseAdapter() {
	        public void mouseClicked(MouseEvent e) {
	        	jTextComponent.selectAll();
	            popupMenu.show(component, e.getX(), e.getY());
	        }
	    });
		
		// Also registered as the component popup, so the platform's popup trigger shows the same
		// menu.
		this.setComponentPopupMenu(popupMenu);
	}
}
