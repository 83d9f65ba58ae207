package com.selmevik.workflowfornuix.ui.general;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Holds one component. Disabling the panel disables every component inside it, and enabling it
 * again gives each one back the enabled state it had before, so the editor's own enabled rules
 * are kept. The earlier state is kept on the components themselves, because a new panel is made
 * for the same editor each time it is shown.
 */
public class DisabledPanel extends JPanel {
	private static final String ENABLED_BEFORE = "DisabledPanel.enabledBefore";

	public DisabledPanel(Component component) {
		super(new BorderLayout());
		add(component, BorderLayout.CENTER);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setEnabled(this, enabled);
	}

	/**
	 * States are saved children first and given back parents first, so a container that passes
	 * its own state on to its children does not overwrite theirs.
	 */
	private static void setEnabled(Container container, boolean enabled) {
		for (Component component : container.getComponents()) {
			if (!enabled && component instanceof Container) {
				setEnabled((Container) component, false);
			}
			if (component instanceof JComponent) {
				JComponent jComponent = (JComponent) component;
				Object enabledBefore = jComponent.getClientProperty(ENABLED_BEFORE);
				if (enabled && enabledBefore != null) {
					jComponent.putClientProperty(ENABLED_BEFORE, null);
					jComponent.setEnabled((Boolean) enabledBefore);
				} else if (!enabled && enabledBefore == null) {
					jComponent.putClientProperty(ENABLED_BEFORE, jComponent.isEnabled());
					jComponent.setEnabled(false);
				}
			}
			if (enabled && component instanceof Container) {
				setEnabled((Container) component, true);
			}
		}
	}
}
