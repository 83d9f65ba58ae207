/*
 * Tests the WorkflowExecution lifecycle: running, pausing and resuming from saved state, stopping,
 * checking prerequisites, and reporting errors and warnings in the log and status text. Workflows
 * are built with WorkflowRun.open and started with runWorkflow(true), which returns while the
 * operations continue. The tests therefore poll isWorkflowRunning or the execution position before
 * checking states.
 */
package com.selmevik.workflowfornuix.execution.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.operations.PlaceholderOperation;
import com.selmevik.workflowfornuix.execution.operations.RunExternalApplicationOperation;
import com.selmevik.workflowfornuix.execution.operations.ScriptOperation;
import com.selmevik.workflowfornuix.execution.operations.TagItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.UseCaseOperation;
import com.selmevik.workflowfornuix.execution.options.script.ScriptType;
import com.selmevik.workflowfornuix.execution.options.usecase.Method;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.File;

import nuix.Case;

import org.junit.Test;

public class WorkflowExecutionTest {

	/**
	 * The prerequisite error is compared with the text taken from the WorkflowText bundle.
	 */
	private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * An ECMAScript operation that only sleeps, which gives a test a window to pause or stop in
	 * the middle of a run.
	 */
	private static ScriptOperation sleep(int milliseconds) {
		ScriptOperation script = new ScriptOperation();
		script.scriptType = ScriptType.ECMA_SCRIPT;
		script.scriptCode = "java.lang.Thread.sleep(" + milliseconds + ")";
		return script;
	}

	private static void waitWhile(WorkflowExecution execution, boolean running) throws InterruptedException {
		// Polls every 50 ms, at most 400 times (about 20 s), while the running flag still equals
		// the given value. It returns silently on timeout and leaves the failure to the assertions
		// that follow.
		for (int i = 0; i < 400 && running == execution.isWorkflowRunning(); i++) {
			Thread.sleep(50);
		}
	}

	@Test
	public void pauseSavesStateAndResumeRunsTheRest() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "apple pie", "b.txt", "pear");
		UseCaseOperation useCase = new UseCaseOperation();
		useCase.predefined = true;
		useCase.method = Method.OPEN;
		// The use-case operation opens, by its path, the case that was just loaded.
		useCase.caseLocation = context.nuixCase.getLocation().getAbsolutePath();
		TagItemsOperation tag = new TagItemsOperation();
		tag.scope = "apple";
		tag.tagName = "After";
		RunExternalApplicationOperation warns = new RunExternalApplicationOperation();
		// ls on a missing folder is expected to finish the operation with a warning.
		warns.applicationLocation = "/bin/ls";
		warns.applicationArguments = "/no/such/folder";
		WorkflowExecution execution = WorkflowRun.open(context, useCase, warns, sleep(1500), tag);
		execution.runWorkflow(true);
		// Waits up to about 5 s for position 2, the sleep operation, so that the pause lands
		// during the sleep and before the tag operation.
		for (int i = 0; i < 100 && execution.getWorkflowExecutionPosition() < 2; i++) {
			Thread.sleep(50);
		}
		execution.pauseWorkflow();
		waitWhile(execution, true);
		assertEquals(ExecutionState.PAUSED, execution.getExecutionState());
		// A zero count confirms that the tag operation did not run before the pause took effect.
		assertEquals(0, ((Case) context.workstationCase).count("tag:After"));
		assertTrue(execution.getHasWarnings());

		// A new execution on the same context loads the saved state. The second operation's
		// warnings must carry over unchanged, and only the remaining tag operation is left to run.
		WorkflowExecution resumed = new WorkflowExecution(context);
		resumed.openWorkflowSavedSate(execution.saveState());
		resumed.runWorkflow(true);
		waitWhile(resumed, true);
		assertEquals(resumed.getExecutionLog(), ExecutionState.FINISHED, resumed.getExecutionState());
		assertTrue(resumed.getExecutionLog().contains("Resuming workflow "));
		assertEquals(execution.getWorkflow().operations.get(1).getWarningMessages(), resumed.getWorkflow().operations.get(1).getWarningMessages());
		// The case is opened again from disk to count the After tag that the resumed run wrote.
		assertEquals(1, context.nuixUtilities.getCaseFactory().open(new File(useCase.caseLocation)).count("tag:After"));
	}

	@Test
	public void stopEndsTheRunAfterTheCurrentOperation() throws Exception {
		WorkflowExecution execution = WorkflowRun.open(WorkflowRun.context(), sleep(5000), new PlaceholderOperation());
		execution.runWorkflow(true);
		// One second into the five-second sleep. The placeholder after it is expected to stay
		// NOT_STARTED.
		Thread.sleep(1000);
		execution.stopWorkflow();
		waitWhile(execution, true);
		assertEquals(ExecutionState.STOPPED, execution.getExecutionState());
		assertEquals(ExecutionState.NOT_STARTED, execution.getWorkflow().operations.get(1).executionState);
		assertTrue(execution.getWorkflowStatusText().contains("Stopped"));
	}

	@Test
	public void unmetPrerequisitesStopTheRunBeforeItStarts() throws Exception {
		// The external application operation has no location set, so prerequisites fail. ERROR is
		// asserted right after runWorkflow, and even the first operation stays NOT_STARTED.
		WorkflowExecution execution = WorkflowRun.open(WorkflowRun.context(), new PlaceholderOperation(), new RunExternalApplicationOperation());
		execution.runWorkflow(true);
		assertEquals(ExecutionState.ERROR, execution.getExecutionState());
		assertTrue(execution.getExecutionLog().contains(iu.getString("WorkflowExecution.Error.PrerequisitesNotSatisfied")));
		assertEquals(ExecutionState.NOT_STARTED, execution.getWorkflow().operations.get(0).executionState);
	}

	@Test
	public void operationErrorHaltsAndWarningsAreReported() throws Exception {
		RunExternalApplicationOperation warns = new RunExternalApplicationOperation();
		warns.applicationLocation = "/bin/ls";
		warns.applicationArguments = "/no/such/folder";
		RunExternalApplicationOperation fails = new RunExternalApplicationOperation();
		fails.applicationLocation = "/no/such/application";
		// warns finishes with a warning, fails stops the run with an error, and the placeholder
		// never runs.
		WorkflowExecution execution = WorkflowRun.open(WorkflowRun.context(), warns, fails, new PlaceholderOperation());
		execution.runWorkflow(true);
		waitWhile(execution, true);
		assertEquals(ExecutionState.ERROR, execution.getExecutionState());
		assertTrue(execution.getHasWarnings() && execution.getHasErrors());
		assertTrue(execution.getExecutionLog().contains("Execution stopped at operation Run External Application"));
		String[] status = execution.getWorkflowStatusText().split("\n");
		assertTrue(status[1].endsWith("Finished") && status[2].endsWith("Error") && status[3].endsWith("Not started"));
		// The HTML status is expected to include the failing application's path.
		assertTrue(execution.getWorkflowStatusHtml().contains("/no/such/application"));
	}
}
