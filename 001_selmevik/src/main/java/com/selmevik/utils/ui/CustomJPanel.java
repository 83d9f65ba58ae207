package com.selmevik.utils.ui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JPanel;

/**
 * Panel whose enabled state is passed on to every component inside it, nested ones included.
 */
public class CustomJPanel extends JPanel {

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setEnabled(this, enabled);
	}

	private static void setEnabled(Container container, boolean enabled) {
		for (Component component : container.getComponents()) {
			component.setEnabled(enabled);
			if (component instanceof Container && !(component instanceof CustomJPanel)) {
				setEnabled((Container) component, enabled);
			}
		}
	}
}
