package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.execution.workflow.Workflow;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.operations.addevidence.AddEvidenceExecutionDialog;
import com.selmevik.workflowfornuix.ui.operations.configuration.ConfigurationExecutionDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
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

	private static JDialog shown(Class<? extends JDialog> type) throws InterruptedException {
		for (int wait = 0; wait < 300; wait++) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isShowing()) {
					return (JDialog) window;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError(type.getSimpleName() + " not shown");
	}

	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (text == null || text.equals(((JButton) component).getText()))) {
				return type.cast(component);
			}
			T found = component instanceof Container ? find((Container) component, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void configurationAndAddEvidenceAskForTheirSettingsInAnInteractiveRun() throws Exception {
		File source = Files.createTempDirectory("evidence").toFile();
		Files.write(new File(source, "a.txt").toPath(), "alpha".getBytes());
		ConfigurationOperation configuration = new ConfigurationOperation();
		configuration.promptAtExecution = true;
		configuration.parameters.add(0, new StaticParameter("{source_folder}", "/not/chosen/yet"));
		AddEvidenceOperation addEvidence = new AddEvidenceOperation();
		addEvidence.source = "{source_folder}";
		Workflow workflow = new Workflow("Prompts");
		workflow.operations.add(configuration);
		workflow.operations.add(addEvidence);
		File file = File.createTempFile("workflow", ".xml");
		workflow.saveToFile(file.getAbsolutePath());
		ExecutionContext base = WorkflowRun.context();
		ExecutionContext context = new ExecutionContext(base.nuixCase, base.nuixCase, base.nuixWindow, base.nuixUtilities, StandinUtilities.VERSION, true);
		WorkflowExecution execution = new WorkflowExecution(context);
		execution.openWorkflow(file);
		execution.runWorkflow(false);

		JDialog parameters = shown(ConfigurationExecutionDialog.class);
		SwingUtilities.invokeAndWait(() -> {
			find(parameters, JTable.class, null).setValueAt(source.getAbsolutePath(), 0, 1);
			parameters.getRootPane().getDefaultButton().doClick();
		});
		JDialog evidence = shown(AddEvidenceExecutionDialog.class);
		SwingUtilities.invokeAndWait(() -> find(evidence, JButton.class, "OK").doClick());
		while (execution.isWorkflowRunning()) {
			Thread.sleep(50);
		}

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		assertEquals("alpha", base.nuixCase.search("name:a.txt").get(0).getTextObject().toString());
	}
}
