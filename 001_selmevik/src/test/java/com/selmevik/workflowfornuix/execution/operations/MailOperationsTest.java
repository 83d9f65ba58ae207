/*
 * Tests the e-mail and dialog paths of notification against a GreenMail SMTP server started before
 * each test and stopped after it. emailNotify() builds a non-interactive notify operation aimed at
 * that server, with TLS off. The finish-notification test instead sets the global Options, so it
 * must reset them in finally. The interactive test opens the workflow, waits for the notify dialog
 * and presses Continue to let the run finish.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.selmevik.utils.general.Options;
import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.operations.notify.NotifyDialog;

import java.io.File;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.AbstractButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** E-mail through SMTP, with GreenMail as the server on 127.0.0.1. */
public class MailOperationsTest {
	/**
	 * A dynamic port lets the server bind any free port; the real port is read from getSmtp() once
	 * the server has started.
	 */
	private final GreenMail greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

	@Before
	public void start() {
		greenMail.start();
	}

	@After
	public void stop() {
		greenMail.stop();
	}

	private NotifyOperation emailNotify(String to) {
		NotifyOperation notify = new NotifyOperation();
		notify.interactive = false;
		notify.email = true;
		notify.emailSmtpServer = "127.0.0.1";
		notify.emailSmtpPort = greenMail.getSmtp().getPort();
		notify.emailTLS = false;
		notify.emailTo = to;
		return notify;
	}

	@Test
	public void notifyByEmailWithAttachments() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "apple", "b.txt", "pear");
		TreeCountSizeReportOperation report = new TreeCountSizeReportOperation();
		report.scope = "*";
		report.reportLocation = File.createTempFile("report", ".xlsx").getAbsolutePath();
		greenMail.setUser("lead@example.com", "lead", "secret");
		// Two recipients separated by "; " in one notification.
		NotifyOperation authenticated = emailNotify("lead@example.com; second@example.com");
		authenticated.smtpAuthentication = true;
		authenticated.smtpUsername = "lead";
		authenticated.smtpPassword = "secret";
		NotifyOperation wrongPassword = emailNotify("lead@example.com");
		wrongPassword.smtpAuthentication = true;
		wrongPassword.smtpUsername = "lead";
		wrongPassword.smtpPassword = "wrong";
		WorkflowExecution e = WorkflowRun.run(context, report, authenticated, wrongPassword);
		// GreenMail keeps one copy for each delivered recipient, so the authenticated mail gives
		// two messages and the wrong-password mail adds none.
		assertEquals(2, greenMail.getReceivedMessages().length);
		MimeMessage message = greenMail.getReceivedMessages()[0];
		assertTrue(message.getSubject().matches("workflow.*xml status"));
		MimeMultipart parts = (MimeMultipart) message.getContent();
		// The body parts are the report summary, the execution log so far and the report file as
		// an attachment.
		assertEquals(3, parts.getCount());
		assertTrue(GreenMailUtil.getBody(parts.getBodyPart(0)).contains("Tree Count and Size Report"));
		// The log part includes the Notify step itself, listed as operation 2 of 3.
		assertTrue(GreenMailUtil.getBody(parts.getBodyPart(1)).contains("Starting operation 2/3 Notify"));
		assertEquals(new File(report.reportLocation).getName(), parts.getBodyPart(2).getFileName());
		// The server's 535 reply to the wrong password is copied into the log.
		assertTrue(e.getExecutionLog().contains("Cannot send the email: 535 5.7.8  Authentication credentials invalid"));
	}

	@Test
	public void workflowFinishNotification() throws Exception {
		// Options is a shared singleton, so these settings reach every later workflow in the JVM
		// until reset.
		Options options = Options.getInstance();
		options.setTextOption("Email", "SMTPServerName", "127.0.0.1");
		options.setIntOption("Email", "SMTPServerPort", greenMail.getSmtp().getPort());
		options.setBoolOption("Email", "SMTPServerTLS", false);
		options.setTextOption("Email", "From", "workflow@example.com");
		options.setTextOption("Email", "To", "lead@example.com");
		options.setTextOption("Email", "Subject", "{workflow_name} is {workflow_state}");
		options.setBoolOption("Email", "NotifyOnWorkflowFinish", true);
		try {
			WorkflowRun.run(WorkflowRun.context(), new PlaceholderOperation());
			// The finish notification is not assumed to be sent before run returns, so the test
			// waits up to ten seconds for one message.
			assertTrue(greenMail.waitForIncomingEmail(10000, 1));
			// Both subject placeholders are filled: the workflow file name and its final state.
			assertTrue(greenMail.getReceivedMessages()[0].getSubject().matches("workflow.*xml is Finished"));
		} finally {
			options.setBoolOption("Email", "NotifyOnWorkflowFinish", false);
		}
	}

	@Test
	public void interactiveNotifyDialog() throws Exception {
		NotifyOperation notify = new NotifyOperation();
		notify.interractiveTitle = "{workflow_name} note";
		ExecutionContext context = WorkflowRun.context();
		// A plain run rejects the interactive notification and logs why.
		WorkflowExecution unattended = WorkflowRun.run(context, notify);
		assertTrue(unattended.getExecutionLog().contains("Interactive notification cannot be used in this mode"));
		WorkflowExecution execution = WorkflowRun.open(WorkflowRun.context(), notify);
		// After runWorkflow returns, the workflow stays RUNNING while the dialog waits for
		// Continue.
		execution.runWorkflow(false);
		NotifyDialog dialog = WorkflowRun.window(NotifyDialog.class, AbstractButton.class);
		assertEquals(new File(execution.getWorkflowFilename()).getName() + " note", dialog.getTitle());
		assertEquals(ExecutionState.RUNNING, execution.getExecutionState());
		WorkflowRun.find(dialog, AbstractButton.class, "Continue").doClick();
		// Polls every 50 ms for at most 200 rounds, about ten seconds, until the run stops.
		for (int i = 0; i < 200 && execution.isWorkflowRunning(); i++) {
			Thread.sleep(50);
		}
		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
	}
}
