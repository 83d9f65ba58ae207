/*
 * Starts MainUi with the standin window and utilities, with LicenceServer answering licence calls
 * where one is made. Without a licence, only the licence window may appear. The licence manager
 * must report the missing licence, refuse a bad activation and an unsigned licence file, and close
 * every window.
 */
package com.selmevik.workflowfornuix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmevik.licence.LicenceCheckTest;
import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.ui.general.LicenceForm;
import com.selmevik.workflowfornuix.ui.general.WorkflowDesignerForm;

import java.awt.Window;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import standin.licenceserver.LicenceServer;
import standin.nuix.StandinUtilities;
import standin.nuix.StandinWindow;

public class MainUiStartTest {

	/**
	 * Expected messages are built from the same "WorkflowText" bundle the forms use, so the tests
	 * follow the texts rather than fixed wording.
	 */
	private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	@After
	public void closeWindows() {
		Arrays.stream(Window.getWindows()).forEach(Window::dispose);
	}

	@Test
	public void designerStartStopsAtTheLicenceWindow() throws Exception {
		new MainUi(null, new StandinWindow(), new StandinUtilities(), StandinUtilities.VERSION, 0);
		// The empty task runs after whatever MainUi queued on the event thread, so the windows are
		// checked once startup has shown them.
		SwingUtilities.invokeAndWait(() -> {
		});
		boolean licenceShown = false;
		for (Window window : Window.getWindows()) {
			licenceShown |= window instanceof LicenceForm && window.isVisible();
			assertFalse(window instanceof WorkflowDesignerForm && window.isVisible());
		}
		assertTrue(licenceShown);
	}

	@Test(timeout = 60000)
	public void licenceManagerShowsTheStateAndRefusesFileAndActivation() throws Exception {
		LicenceServer licenceServer = new LicenceServer(0);
		System.setProperty("selmevik.licence.server", licenceServer.getAddress());
		try {
			new MainUi(null, new StandinWindow(), new StandinUtilities(), StandinUtilities.VERSION, InterfaceMode.Mode.LICENCE.toInt());
			LicenceForm form = WorkflowRun.window(LicenceForm.class, JTextArea.class);
			assertTrue(WorkflowRun.find(form.getContentPane(), JTextArea.class, null).getText().contains("System ID"));
			assertEquals(iu.getFormattedString("Licence.Format.Invalid", iu.getString("Licence.Error.NoLicenceFound")),
					WorkflowRun.find(WorkflowRun.find(form, JScrollPane.class, null), JTextArea.class, null).getText());

			// invokeLater rather than invokeAndWait, because the click opens a modal message that
			// would block. The test thread answers that message with WorkflowRun.answer, and the
			// result is compared with the expected text.
			SwingUtilities.invokeLater(() -> {
				WorkflowRun.find(form, JTextField.class, null).setText("LIC-1");
				WorkflowRun.find(form, JPasswordField.class, null).setText("key");
				WorkflowRun.find(form, AbstractButton.class, "Activate").doClick();
			});
			assertEquals(iu.getFormattedString("Licence.Format.Invalid", iu.getString("Licence.Format.InvalidIdOrKey")), WorkflowRun.answer(JOptionPane.OK_OPTION));

			SwingUtilities.invokeLater(() -> WorkflowRun.find(form, AbstractButton.class, "Load licence file...").doClick());
			// The chosen licence file is unsigned, so loading it is refused with the
			// invalid-signature message.
			WorkflowRun.choose(LicenceCheckTest.unsignedLicenceFile(Files.createTempDirectory("licence").toFile()));
			assertEquals(iu.getFormattedString("Licence.Format.Invalid", iu.getString("Licence.Error.InvalidSignature")), WorkflowRun.answer(JOptionPane.OK_OPTION));

			SwingUtilities.invokeAndWait(() -> WorkflowRun.find(form, AbstractButton.class, "Close").doClick());
			SwingUtilities.invokeAndWait(() -> {
			});
			// Once Close has run, no window may still be visible.
			assertFalse(Arrays.stream(Window.getWindows()).anyMatch(Window::isVisible));
		} finally {
			licenceServer.stop();
			System.clearProperty("selmevik.licence.server");
		}
	}
}
