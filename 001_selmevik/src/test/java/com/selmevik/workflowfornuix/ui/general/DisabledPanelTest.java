/*
 * DisabledPanel must give each component back its own enabled state, even when a second panel over
 * the same editor disables it after the first one already has.
 */
package com.selmevik.workflowfornuix.ui.general;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmevik.utils.ui.CustomJPanel;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;

public class DisabledPanelTest {

	@Test
	public void enablingGivesBackEachComponentsOwnStateEvenThroughANewPanel() {
		JPanel editor = new JPanel();
		CustomJPanel group = new CustomJPanel();
		JTextField field = new JTextField();
		JButton button = new JButton();
		button.setEnabled(false);
		group.add(field);
		group.add(button);
		editor.add(group);

		new DisabledPanel(editor).setEnabled(false);
		assertFalse(field.isEnabled());
		// The designer makes a new panel for the same editor each time the operation is selected.
		DisabledPanel disabledPanel = new DisabledPanel(editor);
		// This panel finds the field already disabled, yet enabling must turn the field on and
		// leave the button off.
		disabledPanel.setEnabled(false);
		disabledPanel.setEnabled(true);
		assertTrue(field.isEnabled());
		assertFalse(button.isEnabled());
	}
}
