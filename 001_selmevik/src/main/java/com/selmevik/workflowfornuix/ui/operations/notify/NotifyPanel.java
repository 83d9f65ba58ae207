/*
 * Edits a NotifyOperation in place through a Swing form with an interactive section and an email
 * section covering addresses, SMTP settings, authentication, message body and attachment flags.
 * The constructor builds the controls, registers a text-change listener per text pane and copies
 * the operation into them with updateUi. Each handler runs only when the inherited suspended flag
 * is clear and a workflowDesignerForm is attached. It then compares its control with the matching
 * operation field and, only on a difference, writes the field, sets modifiedSinceWorkflowSaved and
 * asks the form to refresh its operation list. updateEnabled greys out controls from the
 * operation's interactive, email and smtpAuthentication flags.
 */
package com.selmevik.workflowfornuix.ui.operations.notify;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.utils.ui.JTextComponentChangeListener;
import com.selmevik.utils.ui.JTextPaneWithParameterHighlight;
import com.selmevik.workflowfornuix.execution.operations.NotifyOperation;
import com.selmevik.workflowfornuix.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Keeps no copy of the settings: the operation object is the only store. updateUi moves values
 * from the operation to the controls, and the handlers move them back.
 */
public class NotifyPanel extends OperationEditorPanel {

	private static final Logger LOGGER = LogManager.getLogger(NotifyPanel.class);

	/**
	 * This is the reference the caller passed in, and the handlers write its public fields
	 * directly, so other holders of the same object see each change at once.
	 */
	private NotifyOperation operation;

	/**
	 * initComponents must run first because it creates every control that the listener
	 * registrations and setMultiline calls dereference. updateUi runs last so the controls start
	 * out showing the operation's current values.
	 */
	public NotifyPanel(NotifyOperation operation) {
		this.operation = operation;
		initComponents();
		handlesScrolling = true;
		// Listeners are added before updateUi fills the panes. If that fill raises change events,
		// a pane whose text already equals its field leaves the operation unmarked, because of the
		// equality check in each handler.
		JTextComponentChangeListener.addChangeListener(textFieldFrom, e -> textFieldFromChanged());
		JTextComponentChangeListener.addChangeListener(textFieldTo, e -> textFieldToChanged());
		JTextComponentChangeListener.addChangeListener(textFieldSubject, e -> textFieldSubjectChanged());
		JTextComponentChangeListener.addChangeListener(textFieldSmtpEmailServer, e -> textFieldSmtpEmailServerChanged());
		JTextComponentChangeListener.addChangeListener(editorPaneEmailMessage, e -> textFieldEmailMessageServerChanged());
		JTextComponentChangeListener.addChangeListener(textFieldTitle, e -> textFieldTitleChanged());
		JTextComponentChangeListener.addChangeListener(textFieldPort, e -> textFieldPortChanged());
		JTextComponentChangeListener.addChangeListener(editorPaneInteractiveMessage, e -> textFieldInteractiveMessageServerChanged());
		JTextComponentChangeListener.addChangeListener(textFieldUsername, e -> textFieldUsernameChanged());
		JTextComponentChangeListener.addChangeListener(textFieldPassword, e -> textFieldPasswordChanged());
		
		// Only the two message panes are set to multiline; both sit inside scroll panes that span
		// several grid rows.
		editorPaneInteractiveMessage.setMultiline(true);
		editorPaneEmailMessage.setMultiline(true);
		updateUi();
	}

	/**
	 * The operation field is the receiver of equals, so emailTo must not be null when an event
	 * arrives. Example: with field "a@x" and pane "a@x" nothing happens; with pane "b@x" the
	 * handler stores "b@x", marks the operation modified and refreshes the list entry once.
	 */
	private void textFieldToChanged() {
		if (!suspended) {
			if (workflowDesignerForm != null) {
				if (!operation.emailTo.equals(textFieldTo.getText())) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.emailTo = textFieldTo.getText();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	/**
	 * Edits made while no designer form is attached are skipped, but the next event compares the
	 * whole pane text. That later event then copies every earlier skipped change into emailFrom at
	 * once.
	 */
	private void textFieldFromChanged() {
		if (!suspended) {
			if (workflowDesignerForm != null) {
				if (!operation.emailFrom.equals(textFieldFrom.getText())) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.emailFrom = textFieldFrom.getText();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	/**
	 * Because of the compare-then-write rule, the list view is refreshed only when the stored
	 * subject really changes.
	 */
	private void textFieldSubjectChanged() {
		if (!suspended) {
			if (workflowDesignerForm != null) {
				if (!operation.emailSubject.equals(textFieldSubject.getText())) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.emailSubject = textFieldSubject.getText();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}


	/**
	 * Stores the server text exactly as typed: nothing here trims or validates it, so surrounding
	 * spaces are kept.
	 */
	private void textFieldSmtpEmailServerChanged() {
		if (!suspended) {
			if (workflowDesignerForm != null) {
				if (!operation.emailSmtpServer.equals(textFieldSmtpEmailServer.getText())) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.emailSmtpServer = textFieldSmtpEmailServer.getText();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	/**
	 * Stores the whole email body as raw text. Whether it is sent as HTML is held separately in
	 * emailMessageIsHtml, which this handler never touches.
	 */
	private void textFieldEmailMessageServerChanged() {
		if (!suspended) {
			if (workflowDesignerForm != null) {
				if (!operation.emailMessage.equals(editorPaneEmailMessage.getText())) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.emailMessage = editorPaneEmailMessage.getText();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	/**
	 * Title text goes to interractiveTitle. updateEnabled leaves this pane enabled only while
	 * operation.interactive is true.
	 */
	private void textFieldTitleChanged() {
		if (!suspended) {
			if (workflowDesignerForm != null) {
				if (!operation.interractiveTitle.equals(textFieldTitle.getText())) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.interractiveTitle = textFieldTitle.getText();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	/**
	 * The port is compared as a number, so text that parses to the stored value counts as no
	 * change. Example: with 25 stored, "025" parses to 25 and nothing happens, while "587" stores
	 * 587 and marks the operation. Text such as " 587", "" or "99999999999" throws and leaves 25
	 * in place, but "-1" parses and is stored.
	 */
	private void textFieldPortChanged() {
		if (!suspended) {
			if (workflowDesignerForm != null) {
				try {
					int parsedInt = Integer.parseInt(textFieldPort.getText());
					if (operation.emailSmtpPort != parsedInt) {
						operation.modifiedSinceWorkflowSaved = true;
						operation.emailSmtpPort = parsedInt;
						workflowDesignerForm.updateOperationListView(operation);
					}
				} catch (NumberFormatException e) {
					// keep the previous port while the text is not a number
				}
			}
		}
	}

	/**
	 * Works like textFieldEmailMessageServerChanged, but for interactiveMessage.
	 */
	private void textFieldInteractiveMessageServerChanged() {
		if (!suspended) {
			if (workflowDesignerForm != null) {
				if (!operation.interactiveMessage.equals(editorPaneInteractiveMessage.getText())) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.interactiveMessage = editorPaneInteractiveMessage.getText();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}
	
	/**
	 * Pushes every operation field into its control, overwriting whatever is shown. setSelected on
	 * a checkbox fires no ActionEvent, so the checkbox handlers do not run here; that is why
	 * updateEnabled is called explicitly at the end.
	 */
	@Override
	public void updateUi() {
		editorPaneInteractiveMessage.setText(operation.interactiveMessage);
		textFieldTitle.setText(operation.interractiveTitle);
		
		checkBoxInteractiveNotification.setSelected(operation.interactive);
		checkBoxAuthentication.setSelected(operation.smtpAuthentication);
		
		textFieldUsername.setText(operation.smtpUsername);
		textFieldPassword.setText(operation.smtpPassword);
		textFieldFrom.setText(operation.emailFrom);
		textFieldTo.setText(operation.emailTo);
		textFieldSubject.setText(operation.emailSubject);
		textFieldSmtpEmailServer.setText(operation.emailSmtpServer);
		// The port is shown in decimal, so 587 becomes "587", which textFieldPortChanged parses
		// back to the same value and treats as no change.
		textFieldPort.setText("" + operation.emailSmtpPort);
		editorPaneEmailMessage.setText(operation.emailMessage);
		
		checkBoxEmailNotification.setSelected(operation.email);
		checkBoxTLS.setSelected(operation.emailTLS);
		checkBoxInteractiveShowWorkbench.setSelected(operation.interactiveShowWorkbench);
		
		checkBoxEmailMessageIsHtml.setSelected(operation.emailMessageIsHtml);
		checkBoxEmailNotificationAttachWorkflowLog.setSelected(operation.attachWorkflowLog);
		checkBoxEmailNotificationAttachReport.setSelected(operation.attachReport);
		
		updateEnabled();
	}

	/**
	 * Stores the interactive flag under the usual guard, then re-evaluates which controls are
	 * enabled.
	 */
	private void checkBoxInteractiveNotificationActionPerformed(ActionEvent e) {
		if(! suspended){
			if(workflowDesignerForm != null){
				if(operation.interactive != checkBoxInteractiveNotification.isSelected()){
					operation.modifiedSinceWorkflowSaved = true;
					operation.interactive = checkBoxInteractiveNotification.isSelected();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}	
		// Runs outside the guard, so it executes even when the write was skipped. Because
		// updateEnabled reads the operation rather than the checkbox, the interactive controls
		// then still follow operation.interactive.
		updateEnabled();
	}

	/**
	 * Enabled states come only from the operation's flags, never from the checkboxes, so callers
	 * must update the operation first. The two section checkboxes are never disabled here, so
	 * either section can always be switched back on.
	 */
	private void updateEnabled() {
		editorPaneInteractiveMessage.setEnabled(operation.interactive);
		textFieldTitle.setEnabled(operation.interactive);
		checkBoxInteractiveShowWorkbench.setEnabled(operation.interactive);
		
		editorPaneEmailMessage.setEnabled(operation.email);
		textFieldFrom.setEnabled(operation.email);
		textFieldTo.setEnabled(operation.email);
		textFieldSubject.setEnabled(operation.email);
		textFieldSmtpEmailServer.setEnabled(operation.email);
		textFieldPort.setEnabled(operation.email);
		checkBoxTLS.setEnabled(operation.email);
		checkBoxEmailMessageIsHtml.setEnabled(operation.email);
		checkBoxEmailNotificationAttachWorkflowLog.setEnabled(operation.email);
		checkBoxEmailNotificationAttachReport.setEnabled(operation.email);
		checkBoxAuthentication.setEnabled(operation.email);
		// Credentials need both switches. Example: email true with smtpAuthentication false
		// disables username and password but leaves the authentication checkbox enabled; email
		// false disables all three whatever smtpAuthentication holds.
		textFieldPassword.setEnabled(operation.email && operation.smtpAuthentication);
		textFieldUsername.setEnabled(operation.email && operation.smtpAuthentication);
	}

	/**
	 * Switching email on or off changes the enabled state of every email control, so updateEnabled
	 * follows the write, as in the interactive and authentication handlers.
	 */
	private void checkBoxEmailNotificationActionPerformed(ActionEvent e) {
		if(! suspended){
			if(workflowDesignerForm != null){
				if(operation.email != checkBoxEmailNotification.isSelected()){
					operation.modifiedSinceWorkflowSaved = true;
					operation.email = checkBoxEmailNotification.isSelected();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
		updateEnabled();
	}

	/**
	 * No enabled state depends on this flag, so unlike the section toggles this handler does not
	 * call updateEnabled.
	 */
	private void checkBoxInteractiveShowWorkbenchActionPerformed(ActionEvent e) {
		if(! suspended){
			if(workflowDesignerForm != null){
				if(operation.interactiveShowWorkbench != checkBoxInteractiveShowWorkbench.isSelected()){
					operation.modifiedSinceWorkflowSaved = true;
					operation.interactiveShowWorkbench = checkBoxInteractiveShowWorkbench.isSelected();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	/**
	 * Also skips updateEnabled, because no other control depends on the TLS flag.
	 */
	private void checkBoxTLSActionPerformed(ActionEvent e) {
		if (!suspended) {
			if (workflowDesignerForm != null) {
				if (operation.emailTLS != checkBoxTLS.isSelected()) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.emailTLS = checkBoxTLS.isSelected();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	/**
	 * Only records the flag; the email body text is left as it is.
	 */
	private void checkBoxEmailMessageIsHtmlActionPerformed(ActionEvent e) {
		if (!suspended) {
			if (workflowDesignerForm != null) {
				if (operation.emailMessageIsHtml != checkBoxEmailMessageIsHtml.isSelected()) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.emailMessageIsHtml = checkBoxEmailMessageIsHtml.isSelected();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	/**
	 * The two attachment flags are stored independently, so both may be set at once.
	 */
	private void checkBoxEmailNotificationAttachWorkflowLogActionPerformed(ActionEvent e) {
		if (!suspended) {
			if (workflowDesignerForm != null) {
				if (operation.attachWorkflowLog != checkBoxEmailNotificationAttachWorkflowLog.isSelected()) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.attachWorkflowLog = checkBoxEmailNotificationAttachWorkflowLog.isSelected();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	private void checkBoxEmailNotificationAttachReportActionPerformed(ActionEvent e) {
		if (!suspended) {
			if (workflowDesignerForm != null) {
				if (operation.attachReport != checkBoxEmailNotificationAttachReport.isSelected()) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.attachReport = checkBoxEmailNotificationAttachReport.isSelected();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	/**
	 * Authentication toggles the username and password panes, so updateEnabled must run afterward.
	 * With email off, those panes stay disabled whatever this flag becomes.
	 */
	private void checkBoxAuthenticationActionPerformed(ActionEvent e) {
		if(! suspended){
			if(workflowDesignerForm != null){
				if(operation.smtpAuthentication != checkBoxAuthentication.isSelected()){
					operation.modifiedSinceWorkflowSaved = true;
					operation.smtpAuthentication = checkBoxAuthentication.isSelected();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
		updateEnabled();
	}

	/**
	 * Stores the username as typed, including an empty string; nothing here requires a value when
	 * authentication is on.
	 */
	private void textFieldUsernameChanged() {
		if (!suspended) {
			if (workflowDesignerForm != null) {
				if (!operation.smtpUsername.equals(textFieldUsername.getText())) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.smtpUsername = textFieldUsername.getText();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	/**
	 * The password is read with getText from a text pane, the same way as every other string
	 * field, and stored as that text.
	 */
	private void textFieldPasswordChanged() {
		if (!suspended) {
			if (workflowDesignerForm != null) {
				if (!operation.smtpPassword.equals(textFieldPassword.getText())) {
					operation.modifiedSinceWorkflowSaved = true;
					operation.smtpPassword = textFieldPassword.getText();
					workflowDesignerForm.updateOperationListView(operation);
				}
			}
		}
	}

	/**
	 * Creates the controls, labels them from the WorkflowText resource bundle and places them on
	 * FormLayout grids. getString throws MissingResourceException for any absent key, which would
	 * abort the constructor.
	 */
	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY
		// //GEN-BEGIN:initComponents
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowText");
		checkBoxInteractiveNotification = new JCheckBox();
		labelTitle = new JLabel();
		textFieldTitle = new JTextPaneWithParameterHighlight();
		labelInteractiveMessage = new JLabel();
		scrollPaneInteractiveMessage = new JScrollPane();
		editorPaneInteractiveMessage = new JTextPaneWithParameterHighlight();
		checkBoxInteractiveShowWorkbench = new JCheckBox();
		checkBoxEmailNotification = new JCheckBox();
		labelFrom = new JLabel();
		textFieldFrom = new JTextPaneWithParameterHighlight();
		labelTo = new JLabel();
		textFieldTo = new JTextPaneWithParameterHighlight();
		labelSubject = new JLabel();
		textFieldSubject = new JTextPaneWithParameterHighlight();
		labelSMTPEmailServer = new JLabel();
		panel1 = new JPanel();
		textFieldSmtpEmailServer = new JTextPaneWithParameterHighlight();
		labelPort = new JLabel();
		textFieldPort = new JTextPaneWithParameterHighlight();
		checkBoxTLS = new JCheckBox();
		panel2 = new JPanel();
		checkBoxAuthentication = new JCheckBox();
		labelUsername = new JLabel();
		textFieldUsername = new JTextPaneWithParameterHighlight();
		labelPassword = new JLabel();
		textFieldPassword = new JTextPaneWithParameterHighlight();
		labelEmailMessage = new JLabel();
		scrollPane2 = new JScrollPane();
		editorPaneEmailMessage = new JTextPaneWithParameterHighlight();
		checkBoxEmailMessageIsHtml = new JCheckBox();
		checkBoxEmailNotificationAttachWorkflowLog = new JCheckBox();
		checkBoxEmailNotificationAttachReport = new JCheckBox();

		// ======== this ========
		setLayout(new FormLayout("2*(default, $lcgap), [50dlu,pref,200dlu]:grow, $lcgap, default", "2*(default, $lgap), default, 1dlu, [40dlu,default], $lgap, default, $pgap, 5*(default, $lgap), default, $ugap, default, $lgap, default:grow, $lgap, default, $ugap, 2*(default, $lgap), default"));

		// ---- checkBoxInteractiveNotification ----
		checkBoxInteractiveNotification.setText(bundle.getString("NotifyPanel.checkBoxInteractiveNotification.text"));
		checkBoxInteractiveNotification.addActionListener(e -> checkBoxInteractiveNotificationActionPerformed(e));
		// Main grid columns: 1 holds section checkboxes, 3 holds labels, 5 holds inputs and grows
		// between 50dlu and 200dlu, and the even columns are gaps. Spanning columns 1 to 5 lets
		// the section checkbox run above the indented labels and inputs.
		add(checkBoxInteractiveNotification, CC.xywh(1, 1, 5, 1));

		// ---- labelTitle ----
		labelTitle.setText(bundle.getString("NotifyPanel.labelTitle.text"));
		add(labelTitle, CC.xy(3, 3));
		add(textFieldTitle, CC.xy(5, 3));

		// ---- labelInteractiveMessage ----
		labelInteractiveMessage.setText(bundle.getString("NotifyPanel.labelInteractiveMessage.text"));
		add(labelInteractiveMessage, CC.xy(3, 5));

		// ======== scrollPaneInteractiveMessage ========
		{
			scrollPaneInteractiveMessage.setViewportView(editorPaneInteractiveMessage);
		}
		// Spans rows 5 to 7, and row 7 has a 40dlu minimum, so the interactive message area is at
		// least that tall even when empty.
		add(scrollPaneInteractiveMessage, CC.xywh(5, 5, 1, 3));

		// ---- checkBoxInteractiveShowWorkbench ----
		checkBoxInteractiveShowWorkbench.setText(bundle.getString("NotifyPanel.checkBoxInteractiveShowWorkbench.text"));
		checkBoxInteractiveShowWorkbench.addActionListener(e -> checkBoxInteractiveShowWorkbenchActionPerformed(e));
		add(checkBoxInteractiveShowWorkbench, CC.xy(5, 9));

		// ---- checkBoxEmailNotification ----
		checkBoxEmailNotification.setText(bundle.getString("NotifyPanel.checkBoxEmailNotification.text"));
		checkBoxEmailNotification.addActionListener(e -> checkBoxEmailNotificationActionPerformed(e));
		add(checkBoxEmailNotification, CC.xywh(1, 11, 5, 1));

		// ---- labelFrom ----
		labelFrom.setText(bundle.getString("NotifyPanel.labelFrom.text"));
		add(labelFrom, CC.xy(3, 13));
		add(textFieldFrom, CC.xy(5, 13));

		// ---- labelTo ----
		labelTo.setText(bundle.getString("NotifyPanel.labelTo.text"));
		add(labelTo, CC.xy(3, 15));
		add(textFieldTo, CC.xy(5, 15));

		// ---- labelSubject ----
		labelSubject.setText(bundle.getString("NotifyPanel.labelSubject.text"));
		add(labelSubject, CC.xy(3, 17));
		add(textFieldSubject, CC.xy(5, 17));

		// ---- labelSMTPEmailServer ----
		labelSMTPEmailServer.setText(bundle.getString("NotifyPanel.labelSMTPEmailServer.text"));
		add(labelSMTPEmailServer, CC.xy(3, 19));

		// ======== panel1 ========
		{
			// The server column grows while the port column is fixed at 25dlu, so the port field
			// stays narrow and the TLS box sits in column 7.
			panel1.setLayout(new FormLayout("default:grow, $ugap, default, $lcgap, 25dlu, $ugap, default", "default"));
			panel1.add(textFieldSmtpEmailServer, CC.xy(1, 1));

			// ---- labelPort ----
			labelPort.setText(bundle.getString("NotifyPanel.labelPort.text"));
			panel1.add(labelPort, CC.xy(3, 1));
			panel1.add(textFieldPort, CC.xy(5, 1));

			// ---- checkBoxTLS ----
			checkBoxTLS.setText(bundle.getString("NotifyPanel.checkBoxTLS.text"));
			checkBoxTLS.addActionListener(e -> checkBoxTLSActionPerformed(e));
			panel1.add(checkBoxTLS, CC.xy(7, 1));
		}
		add(panel1, CC.xy(5, 19));

		// ======== panel2 ========
		{
			// The username field (column 5) and the password field (column 9) both grow and share
			// the extra width. Columns 1, 3 and 7 hold the checkbox and the labels at default
			// width.
			panel2.setLayout(new FormLayout("default, $ugap, default, $lcgap, default:grow, $ugap, default, $lcgap, default:grow", "default"));

			// ---- checkBoxAuthentication ----
			checkBoxAuthentication.setText(bundle.getString("NotifyPanel.checkBoxAuthentication.text"));
			checkBoxAuthentication.addActionListener(e -> checkBoxAuthenticationActionPerformed(e));
			panel2.add(checkBoxAuthentication, CC.xy(1, 1));

			// ---- labelUsername ----
			labelUsername.setText(bundle.getString("NotifyPanel.labelUsername.text"));
			panel2.add(labelUsername, CC.xy(3, 1));
			panel2.add(textFieldUsername, CC.xy(5, 1));

			// ---- labelPassword ----
			labelPassword.setText(bundle.getString("NotifyPanel.labelPassword.text"));
			panel2.add(labelPassword, CC.xy(7, 1));
			panel2.add(textFieldPassword, CC.xy(9, 1));
		}
		add(panel2, CC.xy(5, 21));

		// ---- labelEmailMessage ----
		labelEmailMessage.setText(bundle.getString("NotifyPanel.labelEmailMessage.text"));
		add(labelEmailMessage, CC.xy(3, 23));

		// ======== scrollPane2 ========
		{
			scrollPane2.setViewportView(editorPaneEmailMessage);
		}
		// Spans rows 23 to 25, and row 25 is the main grid's only growing row, so extra vertical
		// space goes to the email body.
		add(scrollPane2, CC.xywh(5, 23, 1, 3));

		// ---- checkBoxEmailMessageIsHtml ----
		checkBoxEmailMessageIsHtml.setText(bundle.getString("NotifyPanel.checkBoxEmailMessageIsHtml.text"));
		checkBoxEmailMessageIsHtml.addActionListener(e -> checkBoxEmailMessageIsHtmlActionPerformed(e));
		// Spans columns 5 to 7, while the two attachment boxes below start at column 3 and span
		// columns 3 to 5.
		add(checkBoxEmailMessageIsHtml, CC.xywh(5, 27, 3, 1));

		// ---- checkBoxEmailNotificationAttachWorkflowLog ----
		checkBoxEmailNotificationAttachWorkflowLog.setText(bundle.getString("NotifyPanel.checkBoxEmailNotificationAttachWorkflowLog.text"));
		checkBoxEmailNotificationAttachWorkflowLog.addActionListener(e -> checkBoxEmailNotificationAttachWorkflowLogActionPerformed(e));
		add(checkBoxEmailNotificationAttachWorkflowLog, CC.xywh(3, 29, 3, 1));

		// ---- checkBoxEmailNotificationAttachReport ----
		checkBoxEmailNotificationAttachReport.setText(bundle.getString("NotifyPanel.checkBoxEmailNotificationAttachReport.text"));
		checkBoxEmailNotificationAttachReport.addActionListener(e -> checkBoxEmailNotificationAttachReportActionPerformed(e));
		add(checkBoxEmailNotificationAttachReport, CC.xywh(3, 31, 3, 1));
		// JFormDesigner - End of component initialization
		// //GEN-END:initComponents
	}

	private JCheckBox checkBoxInteractiveNotification;
	private JLabel labelTitle;
	private JTextPaneWithParameterHighlight textFieldTitle;
	private JLabel labelInteractiveMessage;
	private JScrollPane scrollPaneInteractiveMessage;
	private JTextPaneWithParameterHighlight editorPaneInteractiveMessage;
	private JCheckBox checkBoxInteractiveShowWorkbench;
	private JCheckBox checkBoxEmailNotification;
	private JLabel labelFrom;
	private JTextPaneWithParameterHighlight textFieldFrom;
	private JLabel labelTo;
	private JTextPaneWithParameterHighlight textFieldTo;
	private JLabel labelSubject;
	private JTextPaneWithParameterHighlight textFieldSubject;
	private JLabel labelSMTPEmailServer;
	/**
	 * Holds server, port and TLS in one row, placed in main grid cell (5, 19).
	 */
	private JPanel panel1;
	private JTextPaneWithParameterHighlight textFieldSmtpEmailServer;
	private JLabel labelPort;
	/**
	 * Holds the port as text; the int value reaches operation.emailSmtpPort only after a
	 * successful parse.
	 */
	private JTextPaneWithParameterHighlight textFieldPort;
	private JCheckBox checkBoxTLS;
	/**
	 * Holds the authentication checkbox and the credentials in one row, placed in main grid cell
	 * (5, 21).
	 */
	private JPanel panel2;
	private JCheckBox checkBoxAuthentication;
	private JLabel labelUsername;
	private JTextPaneWithParameterHighlight textFieldUsername;
	private JLabel labelPassword;
	private JTextPaneWithParameterHighlight textFieldPassword;
	private JLabel labelEmailMessage;
	private JScrollPane scrollPane2;
	private JTextPaneWithParameterHighlight editorPaneEmailMessage;
	private JCheckBox checkBoxEmailMessageIsHtml;
	private JCheckBox checkBoxEmailNotificationAttachWorkflowLog;
	private JCheckBox checkBoxEmailNotificationAttachReport;
}
