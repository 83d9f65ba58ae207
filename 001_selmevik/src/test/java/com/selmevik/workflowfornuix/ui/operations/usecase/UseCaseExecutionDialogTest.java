package com.selmevik.workflowfornuix.ui.operations.usecase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import com.selmevik.workflowfornuix.execution.operations.UseCaseOperation;
import com.selmevik.workflowfornuix.execution.options.usecase.Method;
import com.selmevik.workflowfornuix.execution.workflow.Workflow;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.File;

import nuix.Case;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.nuix.StandinUtilities;

public class UseCaseExecutionDialogTest {
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	// A failure shows a modal message, so the timeout ends the test instead of waiting for it.
	@Test(timeout = 60000)
	public void okCreatesTheCaseInAnEmptyFolderAndOpensItAfterwards() throws Exception {
		File folder = new File(temporaryFolder.getRoot(), "Matter 12");
		ExecutionContext executionContext = new ExecutionContext(null, null, null, new StandinUtilities(), "9.0.0", false);
		executionContext.initializeBuiltInParameters();
		new WorkflowExecution(executionContext).openWorkflow(new Workflow("Demo"));
		UseCaseOperation operation = new UseCaseOperation();
		operation.setExecutionContext(executionContext);
		operation.caseLocation = folder.getAbsolutePath();

		UseCaseExecutionDialog dialog = new UseCaseExecutionDialog(null, executionContext, operation);
		// The default button is the dialog's OK. doClick runs its listeners before returning, so
		// the case is already on the context when the checks below read it.
		dialog.getRootPane().getDefaultButton().doClick();
		assertFalse(dialog.canceled);
		Case created = executionContext.nuixCase;
		assertEquals("Matter 12", created.getName());
		// Closed before the same folder is opened again by the second dialog.
		created.close();

		operation.method = Method.OPEN;
		new UseCaseExecutionDialog(null, executionContext, operation).getRootPane().getDefaultButton().doClick();
		// A different Case object at the same absolute path shows that the second click opened the
		// folder rather than keeping the first case.
		assertNotSame(created, executionContext.nuixCase);
		assertEquals(folder.getAbsolutePath(), executionContext.nuixCase.getLocation().getAbsolutePath());
	}
}
