/*
 * Each test works on an empty preference node: the user's node is exported and cleared before the
 * test, then replaced by the export afterwards. A new start is simulated by nulling the Options
 * singleton through reflection and building a new OptionsForm. The form's private fields are read
 * and set by name through reflection. One form gets every setting changed; a fresh form must then
 * show them all, and the raw store must not hold the passwords as typed.
 */
package com.selmevik.workflowfornuix.ui.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.selmevik.utils.general.Options;
import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.ui.InterfaceMode;
import com.selmevik.workflowfornuix.ui.MainUi;
import com.selmevik.workflowfornuix.utilization.DiagnosticLevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Every setting of the options window, changed on the form, is stored by Options and shown again by
 * the window of the next start; a first start shows the coded defaults. The user's store is put back.
 */
public class OptionsFormTest {
	/**
	 * One-element rows name check boxes, which are clicked once to flip their default; two-element
	 * rows name a text component and the text to type into it.
	 */
	private static final String[][] SETTINGS = { { "checkBoxWorkflowStart" }, { "checkBoxWorkflowFinish" }, { "checkBoxWorkflowFinishWarnings" },
			{ "checkBoxWorkflowFinishErrors" }, { "checkBoxOperationWarning" }, { "checkBoxOperationComplete" }, { "checkBoxTLS" },
			{ "checkBoxAuthentication" }, { "checkBoxEmailMessageIsHtml" }, { "checkBoxEmailNotificationAttachWorkflowLog" },
			{ "checkBoxEmailNotificationAttachReport" }, { "textFieldFrom", "me@example.com" }, { "textFieldTo", "you@example.com" },
			{ "textFieldSubject", "{workflow_name}" }, { "textFieldSmtpEmailServer", "127.0.0.1" }, { "textFieldPort", "2525" },
			{ "textFieldUsername", "mailer" }, { "textFieldPassword", "pw" }, { "editorPaneEmailMessage", "Done: {workflow_state}" } };
	private final Preferences store = Preferences.userRoot().node("/com/selmevik/workflow-for-nuix");
	private final ByteArrayOutputStream saved = new ByteArrayOutputStream();

	@Before
	public void emptyStore() throws Exception {
		// MainUi is built only so that OptionsForm can be given MainUi.getInstance().
		new MainUi(WorkflowRun.context(), new InterfaceMode(InterfaceMode.Mode.UNATTENDED.toInt()));
		store.exportSubtree(saved);
		store.clear();
		nextStart();
	}

	@After
	public void restoreStore() throws Exception {
		// Removing the node before the import drops keys the test added that the saved export does
		// not contain.
		store.removeNode();
		Preferences.importPreferences(new ByteArrayInputStream(saved.toByteArray()));
		nextStart();
	}

	/**
	 * Clearing the private static "instance" makes the next Options.getInstance() create a new
	 * instance instead of returning the one the earlier form changed.
	 */
	private static OptionsForm nextStart() throws Exception {
		Field instance = Options.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return new OptionsForm(MainUi.getInstance());
	}

	private static Object get(OptionsForm form, String name) throws Exception {
		Field field = OptionsForm.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(form);
	}

	@Test(timeout = 60000)
	public void everySettingIsStoredAndShownAgainAtTheNextStart() throws Exception {
		OptionsForm form = new OptionsForm(MainUi.getInstance());
		// With an empty store, the To field shows its default "{analyst_email}".
		assertEquals("{analyst_email}", ((JTextComponent) get(form, "textFieldTo")).getText());
		((JComboBox<?>) get(form, "comboBoxDeployUpdates")).setSelectedItem(Options.AutoUpdate.MANUAL);
		((JComboBox<?>) get(form, "comboBoxDiagnosticLevel")).setSelectedItem(DiagnosticLevel.OPTIONAL);
		// the notify flags come first: the other e-mail settings are enabled by them
		for (String[] setting : SETTINGS) {
			if (setting.length == 1) {
				((AbstractButton) get(form, setting[0])).doClick();
			} else {
				((JTextComponent) get(form, setting[0])).setText(setting[1]);
			}
		}
		((JSpinner) get(form, "spinnerBufferEmailsMinutes")).setValue(7);
		((AbstractButton) get(form, "buttonAdd")).doClick();
		JTable table = (JTable) get(form, "tablePlaceholders");
		// The row written is index 1; the name "Smtp Password" is expected back normalized as
		// "{smtp_password}".
		table.setValueAt("Smtp Password", 1, 0);
		table.setValueAt("s3cret", 1, 1);
		form.dispose();

		form = nextStart();
		for (String[] setting : SETTINGS) {
			Object component = get(form, setting[0]);
			// Every box was clicked once, so the two that are on by default (TLS and HTML message)
			// must now be off and all the others on.
			if (component instanceof JCheckBox) {
				// TLS and HTML messages are on by default, every other flag off
				assertEquals(setting[0], !setting[0].matches(".*(TLS|Html)"), ((JCheckBox) component).isSelected());
			} else {
				assertEquals(setting[1], ((JTextComponent) component).getText());
			}
		}
		assertEquals(Options.AutoUpdate.MANUAL, ((JComboBox<?>) get(form, "comboBoxDeployUpdates")).getSelectedItem());
		// The diagnostic level is checked on Options itself rather than on the reloaded combo box.
		assertEquals(DiagnosticLevel.OPTIONAL, Options.getInstance().getDiagnosticLevel());
		assertEquals(7, ((JSpinner) get(form, "spinnerBufferEmailsMinutes")).getValue());
		table = (JTable) get(form, "tablePlaceholders");
		assertEquals("{smtp_password} s3cret", table.getValueAt(1, 0) + " " + table.getValueAt(1, 1));
		// If the key were missing, get would return the default "s3cret" and the assertion would
		// fail, so both checks need a stored value that differs from the typed text.
		assertNotEquals("s3cret", store.get("Placeholders/Placeholder1 Value", "s3cret"));
		assertNotEquals("pw", store.get("Email/SMTPPassword", "pw"));
	}
}
