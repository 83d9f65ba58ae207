/*
 * Each test gets a new designer form and controller, built on the event thread and registered as
 * mainUi.workflowDesigner, plus a new temporary folder for its files. Calls that open a file
 * chooser or a confirmation are started with later, so the test thread can answer them with
 * WorkflowRun.choose or answer and then collect the result from the FutureTask. The
 * WorkflowsFolder option is read before the tests and written back after them.
 */
package com.selmevik.workflowfornuix.ui.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmevik.utils.general.Options;
import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.operations.NotifyOperation;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.operations.TagItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.UntagItemsOperation;
import com.selmevik.workflowfornuix.execution.workflow.Workflow;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.InterfaceMode;
import com.selmevik.workflowfornuix.ui.MainUi;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The designer as MainUi starts it behind the licence window; choosers and prompts are answered as a user would. */
public class WorkflowDesignerTest {

	private static MainUi mainUi;
	private static String workflowsFolder;
	private WorkflowDesignerForm form;
	private WorkflowDesigner designer;
	private File folder;

	@BeforeClass
	public static void setUpClass() throws Exception {
		new MainUi(WorkflowRun.context(), new InterfaceMode(InterfaceMode.Mode.UNATTENDED.toInt()));
		mainUi = MainUi.getInstance();
		workflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
	}

	@AfterClass
	public static void tearDownClass() {
		Options.getInstance().setTextOption(null, "WorkflowsFolder", workflowsFolder);
	}

	@Before
	public void openDesigner() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		folder = Files.createTempDirectory("workflows").toFile();
		SwingUtilities.invokeAndWait(() -> {
			form = new WorkflowDesignerForm();
			designer = mainUi.workflowDesigner = new WorkflowDesigner(form, context, mainUi);
			form.controller = designer;
			form.setVisible(true);
			designer.setNewWorkflow();
		});
	}

	@After
	public void closeWindows() {
		Arrays.stream(Window.getWindows()).forEach(Window::dispose);
	}

	/**
	 * Queues the call on the event thread without waiting; get() blocks until the call returns,
	 * which is after the dialogs it opened have been answered.
	 */
	private static <T> FutureTask<T> later(Callable<T> call) {
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeLater(task);
		return task;
	}

	private static String names(Workflow workflow) {
		return workflow.operations.stream().map(o -> o.getName() + (o.disabled ? " (off)" : "")).collect(Collectors.joining(", "));
	}

	/**
	 * The workflow is named after the file without ".rfn", so First.rfn gives the name First
	 * checked later.
	 */
	private static File write(File file, Operation... operations) throws Exception {
		Workflow workflow = new Workflow(file.getName().replace(".rfn", ""));
		workflow.operations.addAll(Arrays.asList(operations));
		workflow.saveToFile(file.getAbsolutePath());
		return file;
	}

	@Test(timeout = 60000)
	public void designerBuildsSavesAndReopensWorkflow() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			designer.addConfigurationOperation(0);
			designer.addTagItemsOperation(1);
			designer.addSearchAndTagOperation(2);
			designer.addNotifyOperation(3);
			designer.addUntagItemsOperation(4);
			// The tag operation, second at this point, has the text field holding
			// "Analysis|ItemsLoaded" changed to "Fruit|Apple"; after reopening, that value is
			// expected in its tagName.
			Arrays.stream(designer.getWorkflow().operations.get(1).editorPanel.getComponents())
					.filter(c -> c instanceof JTextComponent && "Analysis|ItemsLoaded".equals(((JTextComponent) c).getText()))
					.forEach(c -> ((JTextComponent) c).setText("Fruit|Apple"));
			// Starting from Configuration, Tag, Search-and-tag, Notify, Untag, the moves give
			// Notify, Configuration, Tag, Search-and-tag, Untag. Next comes Notify,
			// Search-and-tag, Configuration, Tag, Untag, then Search-and-tag, Configuration, Tag,
			// Untag, Notify. Then Search-and-tag, Configuration, Untag, Tag, Notify, after which
			// Configuration is disabled and Search-and-tag removed.
			designer.moveOperationsToTop(new int[] { 3 });
			designer.moveOperationsDown(new int[] { 1, 2 });
			designer.moveOperationsToBottom(new int[] { 0 });
			designer.moveOperationsUp(new int[] { 3 });
			designer.setEnabled(new int[] { 1 }, false);
			designer.removeOperations(new int[] { 0 });
		});
		assertEquals("Configuration (off), Untag Items, Tag Items, Notify", names(designer.getWorkflow()));
		FutureTask<Boolean> saved = later(designer::saveWorkflowAs);
		// The chosen name has no extension, yet the file reopened below is Fruit.rfn.
		WorkflowRun.choose(new File(folder, "Fruit"));
		assertTrue(saved.get());
		String savedXml = designer.getWorkflow().toXml();
		SwingUtilities.invokeAndWait(() -> {
			designer.setNewWorkflow();
			designer.openWorkflow(new File(folder, "Fruit.rfn"));
		});
		Workflow reopened = designer.getWorkflow();
		assertEquals("Fruit", reopened.name);
		assertEquals("Configuration (off), Untag Items, Tag Items, Notify", names(reopened));
		assertEquals("Fruit|Apple", ((TagItemsOperation) reopened.operations.get(2)).tagName);
		// The reopened workflow must serialize to exactly the XML of the one just saved.
		assertEquals(savedXml, reopened.toXml());
	}

	@Test(timeout = 60000)
	public void closingAsksToSaveOnlyAChangedWorkflow() throws Exception {
		// An unchanged workflow closes without asking.
		assertTrue(designer.safeClose() && !form.isVisible());
		SwingUtilities.invokeAndWait(() -> {
			form.setVisible(true);
			designer.addTagItemsOperation(0);
		});
		FutureTask<Boolean> close = later(designer::safeClose);
		assertEquals("Workflow Untitled has unsaved changes. Save it first?", WorkflowRun.answer("Cancel"));
		assertTrue(!close.get() && form.isVisible());
		close = later(designer::safeClose);
		// Answering Save leads to a file chooser; once the file is saved, the close goes through
		// and the modified flag is cleared.
		WorkflowRun.answer("Save");
		WorkflowRun.choose(new File(folder, "Tags.rfn"));
		assertTrue(close.get() && !form.isVisible() && new File(folder, "Tags.rfn").exists());
		assertFalse(designer.getWorkflow().getWorkflowModifiedSinceLastSave());
		// Typing into an operation's editor marks the workflow as modified again.
		SwingUtilities.invokeAndWait(() -> WorkflowRun.find(designer.getWorkflow().operations.get(0).editorPanel, JTextComponent.class, null).setText("tag:x"));
		assertTrue(designer.getWorkflow().getWorkflowModifiedSinceLastSave());
	}

	@Test(timeout = 60000)
	public void appendKeepsTheOpenWorkflowAndCompareWritesBothReports() throws Exception {
		File first = write(new File(folder, "First.rfn"), new TagItemsOperation());
		File second = write(new File(folder, "Second.rfn"), new NotifyOperation(), new UntagItemsOperation());
		SwingUtilities.invokeAndWait(() -> {
			designer.openWorkflow(first);
			// Appending adds Second's operations after First's, while the name and file path stay
			// those of First and the workflow counts as changed.
			designer.openAppendWorkflow(second);
		});
		assertEquals("Tag Items, Notify, Untag Items", names(designer.getWorkflow()));
		assertEquals("First", designer.getWorkflow().name);
		assertEquals(first.getAbsolutePath(), designer.getWorkflowFilename());
		assertTrue(designer.getWorkflow().getWorkflowModifiedSinceLastSave());
		// Executors.callable adapts compareWithWorkflow to later. It first asks for the workflow
		// to compare with, then for the report file, which is written as diff.html.
		FutureTask<Object> compare = later(Executors.callable(designer::compareWithWorkflow));
		WorkflowRun.choose(second);
		WorkflowRun.choose(new File(folder, "diff"));
		while (!compare.isDone()) {
			Thread.sleep(100);
		}
		String compared = Files.readString(new File(folder, "diff.html").toPath());
		// The report holds a heading with each workflow's name.
		assertTrue(compared.contains("<h1>First</h1>") && compared.contains("<h1>Second</h1>"));
	}
}
