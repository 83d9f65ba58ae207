package com.selmevik.workflowfornuix.execution.workflow;

import com.selmevik.utils.general.EmailUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.security.Encryptor;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.general.WorkflowExecutionEvent;
import com.selmevik.workflowfornuix.ui.general.WorkflowExecutionListener;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;

/**
 * Email notification events.
 *
 */
class EmailNotifications {
	
	/** Logger. */
	private static final Logger LOGGER = LogManager.getLogger(EmailNotifications.class);
	
	/** Workflow execution. */
	private WorkflowExecution workflowExecution;
	
	/** Notification buffer time. */
	private int bufferSeconds;
	
	/** Timer. */
	private Timer timer;
	
	/** Timer task. */
	private TimerTask timerTask;
	
	/**
	 * Email sending date time.
	 * Can be null, meaning there's not email queued up.
	 */
	private DateTime sendEmailBy;

	/**
	 * Create email notifications handler.
	 * 
	 * @param workflowExecution Workflow execution from where messages are received.
	 */
	EmailNotifications(WorkflowExecution workflowExecution) {
		// The listener is registered here, but notificationEvent ignores every event until
		// scheduleNotificationTimer has created a timer task.
		this.workflowExecution = workflowExecution;
		setWorkflowExecutionListener();
	}
	
	/**
	 * Schedules timer to check when email notification are warranted.
	 */
	void scheduleNotificationTimer() {
		int emailBufferMinutesOption = Options.getInstance().getIntOption("Email",
			"BufferEmailsMinutes", 1);
		// Minutes become seconds with a floor of 1. An option of 5 gives 300 seconds; 0 or a
		// negative value gives 1 second.
		bufferSeconds = Math.max(1, 60 * emailBufferMinutesOption);
		// we don't want to send any email until a notification event comes
		sendEmailBy = null;
		LOGGER.debug("Starting notification timer with buffer of " + bufferSeconds  + " seconds");
		// Cancels the previous task so that rescheduling leaves only one task checking the
		// deadline.
		if (timerTask != null) {
			timerTask.cancel();
		}

		timerTask = new TimerTask() {
			@Override
			public void run() {
				checkBufferExpiration();
			}
		};
		// A daemon timer does not keep the JVM alive. It checks the deadline immediately and then
		// once per second.
		timer = new Timer(true);
		timer.scheduleAtFixedRate(timerTask, 0, 1000);
	}

	/**
	 * Sets the workflow execution listener.
	 */
	private void setWorkflowExecutionListener() {
		workflowExecution.addWorkflowExecutionListener(new WorkflowExecutionListener() {

			Options options = Options.getInstance();

			/**
			 * Workflow is about to start executing.
			 * 
			 * @param workflowExecutionEvent Event.
			 */
			@Override
			public void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
				// not in use
			}

			/**
			 * Workflow has finished initialization.
			 * 
			 * @param workflowExecutionEvent Event.
			 */
			@Override
			public void workflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
				boolean notifyOnWorkflowStart = options.getBoolOption("Email",
					"NotifyOnWorkflowStart", false);
				if (notifyOnWorkflowStart) {
					// Start notifications are buffered, so they can be merged with warnings that
					// follow within the window.
					notificationEvent(false);
				}
			}

			/**
			 * Execution state has changed.
			 * 
			 * @param workflowExecutionEvent Event.
			 * @param executionState         New execution state.
			 */
			@Override
			public void workflowExecutionStateChanged(WorkflowExecutionEvent workflowExecutionEvent,
					ExecutionState executionState) {
				// Only FINISHED, STOPPED and ERROR count as finished here. CANCELLED and
				// DISCONNECTED do not send finish emails or stop the timer.
				boolean workflowFinished = Arrays.asList(ExecutionState.FINISHED, ExecutionState.STOPPED, ExecutionState.ERROR).contains(executionState);
				boolean workflowHasWarnings = workflowExecution.getWorkflow().hasWarnings();
				boolean notifyOnWorkflowFinish = options.getBoolOption("Email",
					"NotifyOnWorkflowFinish", false);
				boolean notifyOnWorkflowFinishWithWarnings = options.getBoolOption("Email",
					"NotifyOnWorkflowFinishWithWarnings", false);
				boolean notifyOnWorkflowFinishWithErrors = options.getBoolOption("Email",
					"NotifyOnWorkflowFinishWithErrors", false);
				// The branches are exclusive, so at most one immediate email is sent per state
				// change even when several finish options are enabled.
				if (notifyOnWorkflowFinish && workflowFinished) {
					notificationEvent(true);
					// don't combine with notifyOnWorkflowFinishWithWarnings since it's an exclusive option
				} else if (notifyOnWorkflowFinishWithWarnings && workflowFinished && workflowHasWarnings) {
					notificationEvent(true);
					// don't combine with notifyOnWorkflowFinishWithErrors since it's an exclusive option
				} else if (notifyOnWorkflowFinishWithErrors && (executionState == ExecutionState.ERROR)) {
					notificationEvent(true);
				}
				// Stops polling once the workflow ends with no email queued; otherwise the timer
				// stops itself after sending. Finish emails above were already sent
				// immediately, not through the timer.
				synchronized (EmailNotifications.this) {
					if (workflowFinished && (timer != null) && (sendEmailBy == null)) {
						timer.cancel();
						LOGGER.debug("Stopping notification event timer");
					}
				}
			}

			/**
			 * Progress information received from ongoing operation.
			 * 
			 * @param workflowExecutionEvent Event.
			 * @param progressPosition       Position of the operation that sent the progress
			 *                               update.
			 */
			@Override
			public void workflowExecutionProgress(WorkflowExecutionEvent workflowExecutionEvent,
					int progressPosition) {
				// not in use
			}

			/**
			 * Error initializing workflow.
			 * 
			 * @param workflowExecutionEvent Event.
			 * @param logMessage             Error title.
			 * @param exceptionMessage       Error message.
			 * @param htmlLogMessage         Detailed HTML error message.
			 * @param exceptionStack         Error.
			 */
			@Override
			public void workflowExecutionPrerequisiteError(WorkflowExecutionEvent workflowExecutionEvent, final String logMessage, final String exceptionMessage,
			    final String htmlLogMessage, final Exception exceptionStack) {
				boolean notifyOnWorkflowFinish = options.getBoolOption("Email", "NotifyOnWorkflowFinish", false);
				boolean notifyOnWorkflowFinishWithWarnings = options.getBoolOption("Email",
					"NotifyOnWorkflowFinishWithWarnings", false);
				boolean notifyOnWorkflowFinishWithErrors = options.getBoolOption("Email",
					"NotifyOnWorkflowFinishWithErrors", false);
				// A prerequisite error sends immediately if any of the three finish options is
				// enabled, whatever the warning or error filters say.
				if (notifyOnWorkflowFinish || notifyOnWorkflowFinishWithWarnings || notifyOnWorkflowFinishWithErrors) {
					notificationEvent(true);
				}
			}

			/**
			 * Log event.
			 * 
			 * @param workflowExecutionEvent Event.
			 * @param logText                Log text.
			 * @param logLevel               Log level.
			 */
			@Override
			public void workflowExecutionLog(WorkflowExecutionEvent workflowExecutionEvent, String logText,
					LogLevel logLevel) {
				boolean notifyOnOperationWarning = options.getBoolOption("Email",
					"NotifyOnOperationWarning", false);
				// Both persistent and transient warnings queue a buffered email. Resolved
				// transient warnings do not.
				if (notifyOnOperationWarning && ((logLevel == LogLevel.WARNING) || (logLevel == LogLevel.TRANSIENT_WARNING_TRIGGERED))) {
					notificationEvent(false);
				}
			}

			/**
			 * Operation is about to start executing.
			 * 
			 * @param workflowExecutionEvent Event.
			 * @param operation              Operation.
			 */
			@Override
			public void beforeOperationStart(WorkflowExecutionEvent workflowExecutionEvent,
					Operation operation) {
				// not in use
			}

			/**
			 * Operation has finished.
			 * 
			 * @param workflowExecutionEvent Event.
			 * @param operation              Operation.
			 * @param workflowFinished       Whether the operation is the last one.
			 */
			@Override
			public void afterOperationFinish(WorkflowExecutionEvent workflowExecutionEvent,
					Operation operation, boolean workflowFinished) {
				boolean notifyOnOperationComplete = options.getBoolOption("Email",
					"NotifyOnOperationComplete", false);
				if (notifyOnOperationComplete) {
					// An operation-complete email is buffered, except for the last operation,
					// which sends at once.
					notificationEvent(workflowFinished);
				}
			}

			/**
			 * Operation has finished with error.
			 * 
			 * @param workflowExecutionEvent Event.
			 * @param operation              Operation.
			 */
			@Override
			public void afterOperationError(WorkflowExecutionEvent workflowExecutionEvent,
					Operation operation) {
				// not in use
			}
			
		});
	}
	
	/**
	 * Handles notification event.
	 * @param ignoreBufferTimer Ignore buffer timer and send email immediately.
	 */
	private synchronized void notificationEvent(boolean ignoreBufferTimer) {
		// no notification timer has been scheduled
		if (timerTask == null) {
			return;
		}
		
		// Only the first event in a window sets the deadline. Later events join the same email and
		// do not extend it. With a 60 second buffer, events at 0 s and 45 s give one email at 60
		// s.
		if (sendEmailBy == null) {
			sendEmailBy = DateTime.now(DateTimeZone.UTC).plusSeconds(bufferSeconds);
			LOGGER.info("Queuing up notification email for " + sendEmailBy);
		} else {
			LOGGER.info("Notification email already queued up");
		}
		
		if (ignoreBufferTimer) {
			// The deadline is cleared before sending so the timer does not send a second copy of
			// the same notification.
			sendEmailBy = null;
			sendEmail();
		}
	}
	
	/**
	 * Sends the notification email.
	 */
	private void sendEmail() {
		try {
			ExecutionContext executionContext = workflowExecution.getExecutionContext();
			String emailSmtpServer = executionContext.evalParameters(Options.getInstance()
				.getTextOption("Email", "SMTPServerName", ""), null);
			String emailFrom = executionContext.evalParameters(Options.getInstance()
				.getTextOption("Email", "From", ""), null);
			String emailTo = executionContext.evalParameters(Options.getInstance()
				.getTextOption("Email", "To", ""), null);
			String emailSubject = Options.getInstance().getTextOption("Email",
				"Subject", "");
			try {
				// If the subject cannot be evaluated, the raw template is kept and sending
				// continues.
				emailSubject = executionContext.evalParameters(emailSubject, null, true);
			} catch (ParameterException pe) {
				LOGGER.warn("Cannot evaluate parameter,", pe);
			}
			// if case name is not defined get rid of undefined parameter
			emailSubject = emailSubject.replace("Case Case", "Case");
			String emailMessage = Options.getInstance()
				.getTextOption("Email", "MessageText", "");
			try {
				// The message uses single-step evaluation, and any exception keeps the raw
				// template instead of aborting the send.
				emailMessage = executionContext.evalParametersSingleStep(emailMessage, null, true);
			} catch (Exception e) {
				LOGGER.warn("Cannot evaluate parameter,", e);
			}
			// if case name is not defined get rid of undefined parameter
			emailMessage = emailMessage.replace("Case Case", "Case");
			String workflowLog = null;
			if (Options.getInstance().getBoolOption("Email", "AttackWorkflowLog",
				false)) {
				workflowLog = executionContext.evalParametersSingleStep("{workflow_log}", null, true);
			}
			String reportFilePath = null;
			if (Options.getInstance().getBoolOption("Email", "AttachLastReport",
				false)) {
				try {
					reportFilePath = executionContext.evalParameters("{last_report_file}", null);
					File reportFile = new File(reportFilePath);
					// A report path that does not exist on disk is dropped, so the email is sent
					// without an attachment instead of failing.
					if (!reportFile.exists()) {
						reportFilePath = null;
					}
				} catch (ParameterException pe) {
					LOGGER.warn("Cannot attach report because not report was generated");
				}
			}
			boolean smtpAuthentication = Options.getInstance().getBoolOption("Email",
				"SMTPAuthentication", false);
			String username = null;
			String password = null;
			if (smtpAuthentication) {
				username = executionContext.evalParameters(Options.getInstance()
					.getTextOption("Email", "SMTPUsername", ""), null);
				try {
					// The stored password is encrypted. It is decrypted first and then evaluated
					// for parameters. If decryption fails, the password stays null and sending
					// still proceeds.
					password = Encryptor.getDefaultEncryptor()
						.decrypt(Options.getInstance()
							.getTextOption("Email", "SMTPPassword", ""));
					password = executionContext.evalProtectedParameter(password);
				} catch (IOException e) {
					LOGGER.warn("Cannot decrypt SMTPPassword", e);
				}
			}
			// If an option is unset, the defaults are TLS on, port 25 and an HTML body.
			EmailUtils.sendEmail(
				emailSmtpServer,
				Options.getInstance().getBoolOption("Email", "SMTPServerTLS", true),
				Options.getInstance().getIntOption("Email", "SMTPServerPort", 25),
				emailFrom, emailTo, emailSubject, emailMessage,
				Options.getInstance().getBoolOption("Email", "MessageIsHtml", true),
				workflowLog,
				reportFilePath,
				username, password);
		} catch (ParameterException pne) {
			LOGGER.warn("Cannot evaluate parameter,", pne);
		} catch (Exception e) {
			LOGGER.warn("Cannot send email,", e);
		}
		// The deadline is also cleared after a failed send, so a failed email is never retried.
		sendEmailBy = null;
	}

	/**
	 * Checks if the buffer time window has expired, in which case it sends the
	 * email.
	 */
	private void checkBufferExpiration() {
		// Names the timer thread on every tick so it can be recognised in thread dumps.
		Thread.currentThread().setName("Selmevik - Email Timer");
		synchronized (this) {
			if (sendEmailBy != null) {
				// secondsBetween truncates to whole seconds. With 0.9 s left it gives 0, so the
				// email can go out up to a second early.
				int secondsRemaining = Seconds.secondsBetween(DateTime.now(DateTimeZone.UTC), sendEmailBy).getSeconds();
				if (secondsRemaining <= 0) {
					LOGGER.debug("Notification event buffer time expired");
					sendEmail();
					// After the last buffered email of a finished workflow has been sent, polling
					// stops.
					if (Arrays.asList(ExecutionState.FINISHED, ExecutionState.STOPPED, ExecutionState.ERROR).contains(workflowExecution.getExecutionState())) {
						if (timer != null) {
							timer.cancel();
						}
						LOGGER.debug("Stopping notification event timer");					
					}
				}
			}
		}
	}

}
