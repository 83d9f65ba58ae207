/*
 * Notifies about a workflow by email, by an on-screen dialog, or both, from a background thread
 * started by startTriggered. Public fields hold the settings. Each getDisplay getter tells the
 * options UI whether a field is shown, driven by the email, interactive and smtpAuthentication
 * switches. On start the thread resolves placeholders in the settings and sends the email with
 * optional log and report attachments. It then sets progress to half and, when interactive is on,
 * blocks on a semaphore until the dialog window is closed. Pause, resume and stop only set
 * executionState, which the thread checks once at the end before reporting stopped or finished.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.EmailUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.ui.operations.notify.NotifyDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class NotifyOperation extends Operation{
	private static final Logger LOGGER = LogManager.getLogger(NotifyOperation.class);

	// ui properties

	// interractive notification

	public boolean interactive=true;

	/**
	 * Each getDisplay getter controls the field declared just below it; these three fields are
	 * shown only while interactive is true.
	 */
	public boolean getDisplayInterractiveTitle() { return interactive; }
	public String interractiveTitle="Workflow {workflow_name} notification";

	public boolean getDisplayInteractiveMessage() { return interactive; }
	public String interactiveMessage="Notification message\n\n";

	public boolean getDisplayInteractiveShowWorkbench() { return interactive; }
	public boolean interactiveShowWorkbench=false;

	// email notification

	public boolean email=false;

	/**
	 * The email fields are shown only while email is true.
	 */
	public boolean getDisplayEmailFrom() { return email; }
	public String emailFrom="notifications@mail.example";

	public boolean getDisplayEmailTo() { return email; }
	public String emailTo="";

	public boolean getDisplayEmailSubject() { return email; }
	public String emailSubject="{workflow_name} status";

	public boolean getDisplayEmailSmtpServer() { return email; }
	/**
	 * Braced placeholders such as {smtp_server} are resolved by evalParameters when the operation
	 * runs, not when it is configured.
	 */
	public String emailSmtpServer="{smtp_server}";

	public boolean getDisplayEmailTLS() { return email; }
	public boolean emailTLS=true;

	public boolean getDisplayEmailSmtpPort() { return email; }
	public int emailSmtpPort=25;

	public boolean getDisplayEmailMessage() { return email; }
	/**
	 * Left out of the printable options. The body is expanded by evalParametersSingleStep at send
	 * time, so placeholders such as {workflow_status_html} are filled in then.
	 */
	@ExcludeFromPrintableOptions
	public String emailMessage="<!DOCTYPE html>\n" + 
			"<html>\n" + 
			"<style>{simple_style_html}</style>\n" + 
			"<body>\n" + 
			"{selmevik_logo_html}\n" + 
			"\n" + 
			"<h2>Workflow {workflow_name} status</h2>\n" + 
			"{workflow_status_html}\n" +
			"\n" + 
			"</body>\n" + 
			"</html>\n"; 

	public boolean getDisplayEmailMessageIsHtml() { return email; }
	public boolean emailMessageIsHtml=true;

	public boolean getDisplayAttachWorkflowLog() { return email; }
	public boolean attachWorkflowLog=true;

	public boolean getDisplayAttachReport() { return email; }
	public boolean attachReport=true;

	public boolean getDisplaySmtpAuthentication() { return email; }
	public boolean smtpAuthentication=false;

	/**
	 * Username and password are shown only when both email and smtpAuthentication are on.
	 */
	public boolean getDisplaySmtpUsername() { return email && smtpAuthentication; }
	public String smtpUsername = "{smtp_username}";

	public boolean getDisplaySmtpPassword() { return email && smtpAuthentication; }
	@ExcludeFromPrintableOptions
	public String smtpPassword = "{smtp_password}";

	// transient properties

	public transient Semaphore interractiveWindowClosed;
	/**
	 * Progress fraction: 0 until the email step is over and 0.5 after it. getPercentageComplete
	 * clamps it before reporting.
	 */
	private transient double percentageComplete=0;


	public NotifyOperation() {
		// The operation can run without an open case.
		requiresCase=false;
	}

	@Override
	public void startTriggered() throws Exception {
		LOGGER.info("Starting execution");

		NotifyOperation currentOperation=this;

		// All work runs on this thread, so startTriggered returns at once. Every path that does
		// not stop early ends with trackFinished.
		startTriggerThread=new Thread(() -> {
			try {
				if (email) {	// email notification

					// replace email parameters

					emailSmtpServer=executionContext.evalParameters(emailSmtpServer, this);
					emailFrom=executionContext.evalParameters(emailFrom, this);
					emailTo=executionContext.evalParameters(emailTo, this);
					smtpUsername=executionContext.evalParameters(smtpUsername, this);
					// The password is resolved with evalProtectedParameter instead of
					// evalParameters.
					smtpPassword=executionContext.evalProtectedParameter(smtpPassword);

					try {
						// If the subject cannot be resolved, a warning is added and the unresolved
						// subject is kept, so the email is still sent.
						emailSubject=executionContext.evalParameters(emailSubject, this, true);
					} catch (ParameterException e) {
						addWarning(e.getLocalizedMessage());
					}
					emailSubject=emailSubject.replace("Case "+"Case", "Case");	// collapse a duplicated "Case Case" into "Case"

					try {
						// The body catches any exception, not only ParameterException; on failure
						// the template is sent as it is.
						emailMessage=executionContext.evalParametersSingleStep(emailMessage, currentOperation, true);
					} catch (Exception e) {
						addWarning(e.getLocalizedMessage());
					}
					emailMessage=emailMessage.replace("Case "+"Case", "Case");	// same reason as emailSubject

					addExecutionLog(iu.getString("NotifyOperation.Log.EmailNotification"));	// notify via email
					addExecutionLog(iu.getFormattedString("NotifyOperation.Log.EmailServer", emailSmtpServer, emailSmtpPort));
					// Logs "TLS, Authenticated" when both are on and "TLS" when only TLS is set;
					// no options line is logged when neither is on.
					if (emailTLS || smtpAuthentication) {
						List<String> smtpOptions=new ArrayList<String>();
						if (emailTLS) smtpOptions.add("TLS");
						if (smtpAuthentication) smtpOptions.add("Authenticated");
						addExecutionLog(iu.getFormattedString("NotifyOperation.Log.SMTPOptions", String.join(", ", smtpOptions)));
					}
					addExecutionLog(iu.getFormattedString("NotifyOperation.Log.EmailFrom", emailFrom));
					addExecutionLog(iu.getFormattedString("NotifyOperation.Log.EmailTo", emailTo));
					addExecutionLog(iu.getFormattedString("NotifyOperation.Log.EmailSubject", emailSubject));

					String workflowLog=null;
					if (attachWorkflowLog) {
						addExecutionLog(iu.getString("NotifyOperation.Log.AttachWorkflowLogToEmail"));	// setup attaching workflow log
						// The resolved log text is passed to sendEmail; it stays null when
						// attachWorkflowLog is off.
						workflowLog=executionContext.evalParametersSingleStep("{workflow_log}", currentOperation, true);
					}
					String reportFilePath=null;
					if (attachReport) {
						addExecutionLog(iu.getString("NotifyOperation.Log.AttachReportToEmail"));	// setup attaching report
						try {
							// When no reporting operation has run, a ParameterException is thrown,
							// which leaves reportFilePath null and only adds a warning.
							reportFilePath = executionContext.evalParameters("{last_report_file}", this);
							File reportFile = new File(reportFilePath);
							// A path that resolves but points to no file is dropped, so no
							// attachment is attempted.
							if (!reportFile.exists()) {
								addWarning(iu.getFormattedString("NotifyOperation.Warning.CannotAttachReportBecauseFileDoesNotExist", reportFilePath));
								reportFilePath=null;
							}
						} catch (ParameterException e) {
							addWarning(iu.getString("NotifyOperation.Warning.CannotAttachNoReportingOperationExecuted"));
						}
					}

					try {
						// Credentials are passed only when smtpAuthentication is on. A send
						// failure is logged and turned into a warning, and the thread carries on
						// to the interactive step.
						EmailUtils.sendEmail(emailSmtpServer, emailTLS, emailSmtpPort, emailFrom, emailTo, emailSubject, emailMessage, emailMessageIsHtml, workflowLog, reportFilePath, smtpAuthentication ? smtpUsername : null, smtpAuthentication ? smtpPassword : null);
					} catch (Exception e) {
						LOGGER.warn("Cannot send email", e);
						addWarning(iu.getFormattedString("NotifyOperation.Warning.CannotSendEmail", e.getLocalizedMessage()));
					}
				}

				// The halfway mark is reached whether the email was sent, failed or was turned
				// off.
				percentageComplete=0.5;

				if (interactive) {	// interactive notification

					// Created with zero permits, so the acquire below blocks until a permit is
					// released after the window closes.
					interractiveWindowClosed = new Semaphore(0);

					addExecutionLog(iu.getString("NotifyOperation.Log.InteractiveNotification"));	// notify interactively

					try {
						interactiveMessage=executionContext.evalParameters(interactiveMessage, this, true);
						interactiveMessage=interactiveMessage.replace("Case "+"Case", "Case");	// same reason as emailSubject
					} catch (ParameterException e) {
						addWarning(e.getLocalizedMessage());
					}

					try {
						interractiveTitle=executionContext.evalParameters(interractiveTitle, this);
						interractiveTitle=interractiveTitle.replace("Case "+"Case", "Case");	// same reason as emailSubject
					} catch (ParameterException e) {
						addWarning(e.getLocalizedMessage());
					}

					// show workbench

					if (interactiveShowWorkbench) {
						// Opens the workbench tab before the dialog appears.
						executionContext.openTab();
					}

					// show window

					NotifyDialog dialog = new NotifyDialog(currentOperation, executionUiFrame, executionContext.workflowExecution);

					dialog.setVisible(true);
					interractiveWindowClosed.acquire();		// wait for the window to be closed
				}

				// finish

				if (executionState==ExecutionState.STOPPING) {
					// A stop requested while the email was being sent or the dialog was open ends
					// with trackStopped instead of trackFinished.
					trackStopped();
					return;
				}

				if (executionState==ExecutionState.STOPPING) {
					trackStopped();
					return;
				}
			} catch (Exception e) {
				// Unexpected errors are turned into a warning, and the operation still goes on to
				// trackFinished.
				LOGGER.error("Error execution operation", e);
				addWarning(iu.getFormattedString("NotifyOperation.Warning.ErrorExecutionOperation", e.getLocalizedMessage()));
			}

			trackFinished();
		});

		startTriggerThread.setName("Workflow - Operation "+getName());	// name the thread after the operation
		startTriggerThread.start();
	}

	@Override
	public void resumeTriggered() {
		// Only executionState changes; the worker thread checks it for STOPPING alone.
		executionState=ExecutionState.RUNNING;
	}

	@Override
	public void pauseTriggered() {
		executionState=ExecutionState.PAUSING;
	}

	@Override
	public void stopTriggered() {
		// Takes effect only when the worker thread reaches its final state check, which comes
		// after any open dialog has been closed.
		executionState=ExecutionState.STOPPING;
	}

	@Override
	public void updateState() {
	}

	@Override
	protected double getPercentageComplete() {
		// With percentageComplete at 0.5 and a RUNNING state the result stays 0.5. At 0 after
		// start it reports 0.0001, so a started operation never shows zero progress.
		double result=percentageComplete;
		if (executionState!=ExecutionState.FINISHED) result=Math.min(result, 0.9999);	// cap at 99.99% until finished
		if (executionState!=ExecutionState.NOT_STARTED) result=Math.max(result, 0.0001);	// floor at 0.01% once started
		return result;
	}

	@Override
	public String getName() {
		// The display name comes from the localized resources, and toString reuses it.
		return iu.getString("NotifyOperation.Property.Name");
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void normalize() {
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites=new ArrayList<String>();

		// An interactive notification needs someone to close the dialog, so it is reported as a
		// blocker for unattended runs and submissions.
		if ((activity==PrerequisitesActivity.RUN_UNATTENDED || activity==PrerequisitesActivity.SUBMIT_UNATTENDED) && interactive) {
			prerequisites.add(iu.getString("NotifyOperation.Prerequisites.CannotUseInteractiveSetting"));
		}

		return prerequisites;
	}
}
