package com.selmevik.workflowfornuix;

import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.Workflow;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.MainUi;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import nuix.Case;
import nuix.EvidenceContainer;
import nuix.Processor;
import nuix.SimpleCase;

import standin.nuix.StandinUtilities;
import standin.nuix.StandinWindow;

/**
 * Test support: runs operations the way the program joins them, behind the licence window. The
 * workflow is built, saved to a file and opened by {@link WorkflowExecution} against a stand-in
 * case, then run to its end.
 */
public final class WorkflowRun {
	private WorkflowRun() {
	}

	/** A new stand-in case in a new temporary folder. */
	public static ExecutionContext context() throws Exception {
		File folder = Files.createTempDirectory("case").toFile();
		StandinUtilities utilities = new StandinUtilities();
		Case nuixCase = utilities.getCaseFactory().create(new File(folder, "case"), Map.of("name", "Test case"));
		return new ExecutionContext(nuixCase, nuixCase, new StandinWindow(), utilities, StandinUtilities.VERSION, false);
	}

	/**
	 * Loads files into the case with the stand-in host's processor, as evidence named "Evidence"
	 * with the given custodian, and returns the folder holding them. Each pair of arguments is a
	 * file name (may hold sub-folders, "a/b.txt") and its text.
	 */
	public static File load(ExecutionContext context, String custodian, String... namesAndTexts) throws Exception {
		File folder = Files.createTempDirectory("evidence").toFile();
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			File file = new File(folder, namesAndTexts[i]);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), namesAndTexts[i + 1].getBytes("UTF-8"));
		}
		Processor processor = ((SimpleCase) context.nuixCase).createProcessor();
		EvidenceContainer evidence = processor.newEvidenceContainer("Evidence");
		evidence.addFile(folder);
		evidence.setInitialCustodian(custodian);
		evidence.save();
		processor.process();
		return folder;
	}

	/** Saves the operations as a workflow file and opens it, as the execution window does, ready to run. */
	public static WorkflowExecution open(ExecutionContext context, Operation... operations) throws Exception {
		Workflow workflow = new Workflow("Test workflow");
		workflow.operations.addAll(Arrays.asList(operations));
		File file = File.createTempFile("workflow", ".xml");
		workflow.saveToFile(file.getAbsolutePath());
		WorkflowExecution execution = new WorkflowExecution(context);
		execution.openWorkflow(file);
		return execution;
	}

	/**
	 * Saves the operations as a workflow file, opens it and runs it unattended; returns the finished
	 * execution. The engine clears {@code context.nuixCase} at the end; the case stays in
	 * {@code context.workstationCase}.
	 */
	public static WorkflowExecution run(ExecutionContext context, Operation... operations) throws Exception {
		return run(context, workflow -> {
		}, operations);
	}

	/** As {@link #run(ExecutionContext, Operation...)}; {@code opened} gets the workflow opened from the file before it runs. */
	public static WorkflowExecution run(ExecutionContext context, Consumer<Workflow> opened, Operation... operations) throws Exception {
		WorkflowExecution execution = open(context, operations);
		opened.accept(execution.getWorkflow());
		execution.runWorkflow(true);
		long end = System.currentTimeMillis() + 60000;
		while (execution.isWorkflowRunning() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		if (execution.getExecutionState() == ExecutionState.RUNNING) {
			throw new AssertionError("Workflow still running:\n" + execution.getExecutionLog());
		}
		return execution;
	}

	/** Opens the workflow file in a new designer of the main window, as its start does; call on the event thread. */
	public static void design(MainUi mainUi, File file) throws Exception {
		Method startNewDesigner = MainUi.class.getDeclaredMethod("startNewDesigner");
		startNewDesigner.setAccessible(true);
		startNewDesigner.invoke(mainUi);
		mainUi.workflowDesigner.openWorkflow(file);
	}

	/** The first component of the type (and, for a button, with the text) inside the container. */
	public static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			if (type.isInstance(component) && (text == null || text.equals(((AbstractButton) component).getText()))) {
				return type.cast(component);
			}
			T found = component instanceof Container ? find((Container) component, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits up to 30 s for a visible window of the type that holds a component of the other type; null if none comes. */
	public static <T extends Window> T window(Class<T> type, Class<? extends Component> holding) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			for (Window window : Window.getWindows()) {
				if (type.isInstance(window) && window.isVisible() && find(window, holding, null) != null) {
					return type.cast(window);
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	/** Waits for a message or question dialog, answers it with the value (a button's text or an option) and returns its message. */
	public static String answer(Object value) throws Exception {
		JOptionPane pane = find(window(JDialog.class, JOptionPane.class), JOptionPane.class, null);
		SwingUtilities.invokeAndWait(() -> pane.setValue(value));
		return pane.getMessage().toString();
	}

	/** Waits for a file chooser and approves the file in it. */
	public static void choose(File file) throws Exception {
		JFileChooser chooser = find(window(JDialog.class, JFileChooser.class), JFileChooser.class, null);
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}
}
