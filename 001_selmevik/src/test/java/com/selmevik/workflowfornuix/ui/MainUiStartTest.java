package com.selmevik.workflowfornuix.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.ui.general.LicenceForm;
import com.selmevik.workflowfornuix.ui.general.WorkflowDesignerForm;

import java.awt.Window;

import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.nuix.StandinUtilities;
import standin.nuix.StandinWindow;

public class MainUiStartTest {

	@Test
	public void designerStartStopsAtTheLicenceWindow() throws Exception {
		new MainUi(null, new StandinWindow(), new StandinUtilities(), StandinUtilities.VERSION, 0);
		SwingUtilities.invokeAndWait(() -> {
		});
		boolean licenceShown = false;
		for (Window window : Window.getWindows()) {
			licenceShown |= window instanceof LicenceForm && window.isVisible();
			assertFalse(window instanceof WorkflowDesignerForm && window.isVisible());
		}
		assertTrue(licenceShown);
	}
}
