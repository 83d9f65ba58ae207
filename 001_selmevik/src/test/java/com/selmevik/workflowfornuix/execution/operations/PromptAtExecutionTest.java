/*
 * Runs a configuration operation and an add-evidence operation interactively; each stops at its
 * execution dialog. The test answers both dialogs from the test thread through the Swing event
 * thread. The {source_folder} parameter starts with a path that does not exist and is changed in
 * the first dialog to a temp folder holding a.txt, which add evidence then reads through that
 * parameter. The test then polls until the run ends and checks that it finished and that a.txt's
 * text is in the case.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.operations.addevidence.AddEvidenceExecutionDialog;
import com.selmevik.workflowfornuix.ui.operations.configuration.ConfigurationExecutionDialog;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import standin.nuix.StandinUtilities;

// Needs a display: the run stops at each operation's execution dialog until it is answered.
public class PromptAtExecutionTest {

	@Test
	public void configurationAndAddEvidenceAskForTheirSettingsInAnInteractiveRun() throws Exception {
		File source = Files.createTempDirectory("evidence").toFile();
		Files.write(new File(source, "a.txt").toPath(), "alpha".getBytes());
		ConfigurationOperation configuration = new ConfigurationOperation();
		configuration.promptAtExecution = true;
		// Inserted at index 0 so that it becomes row 0 of the dialog's table, which the test edits
		// in column 1.
		configuration.parameters.add(0, new StaticParameter("{source_folder}", "/not/chosen/yet"));
		AddEvidenceOperation addEvidence = new AddEvidenceOperation();
		addEvidence.source = "{source_folder}";
		ExecutionContext base = WorkflowRun.context();
		// The base context's nuixCase fills both case arguments, so the interactive context works
		// on the same case that the final search reads.
		ExecutionContext context = new ExecutionContext(base.nuixCase, base.nuixCase, base.nuixWindow, base.nuixUtilities, StandinUtilities.VERSION, true);
		WorkflowExecution execution = WorkflowRun.open(context, configuration, addEvidence);
		// runWorkflow(false) returns while the run waits at its dialogs, which lets this thread
		// find and answer them.
		execution.runWorkflow(false);

		JDialog parameters = WorkflowRun.window(ConfigurationExecutionDialog.class, JButton.class);
		// The table edit and the click run inside invokeAndWait, so Swing components are touched
		// only on the event dispatch thread and the click is handled before the next dialog is
		// looked up.
		SwingUtilities.invokeAndWait(() -> {
			WorkflowRun.find(parameters, JTable.class, null).setValueAt(source.getAbsolutePath(), 0, 1);
			parameters.getRootPane().getDefaultButton().doClick();
		});
		JDialog evidence = WorkflowRun.window(AddEvidenceExecutionDialog.class, JButton.class);
		SwingUtilities.invokeAndWait(() -> WorkflowRun.find(evidence, JButton.class, "OK").doClick());
		// Polls every 50 ms until the run stops; this loop has no time limit.
		while (execution.isWorkflowRunning()) {
			Thread.sleep(50);
		}

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		assertEquals("alpha", base.nuixCase.search("name:a.txt").get(0).getTextObject().toString());
	}
}
