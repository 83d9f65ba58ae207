/*
 * Runs case operations inside whole unattended workflows and checks the execution state, the log
 * and the case left on disk. Cases are created under a JUnit temporary folder and reopened with a
 * new StandinUtilities case factory to see what was saved. The last test builds a JFrame whose
 * File menu items count how often they fire, and checks the counts after closing the case and the
 * program.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevik.utils.general.Options;
import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.options.usecase.CaseType;
import com.selmevik.workflowfornuix.execution.options.usecase.Method;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import nuix.Case;
import nuix.CompoundCase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.nuix.StandinUtilities;

public class CaseOperationsTest {
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	/**
	 * Only the location, the method and predefined are set; time zone and case type keep their
	 * defaults unless the caller sets them.
	 */
	private static UseCaseOperation useCase(String location, Method method) {
		UseCaseOperation operation = new UseCaseOperation();
		operation.predefined = true;
		operation.caseLocation = location;
		operation.method = method;
		return operation;
	}

	@Test
	public void useCaseCreatesAndOpensCasesAndStopsOnABadLocation() throws Exception {
		String location = new File(temporaryFolder.getRoot(), "Matter 7").getAbsolutePath();
		UseCaseOperation create = useCase(location, Method.CREATE);
		create.timeZoneId = "Europe/Oslo";
		UseCaseOperation open = useCase(location, Method.OPEN);
		open.timeZoneId = "Asia/Tokyo";
		String optionsTimeZone = Options.getInstance().getTimeZoneId();
		WorkflowExecution execution = WorkflowRun.run(WorkflowRun.context(), create, new CloseCaseOperation(), open);
		// A predefined case time zone becomes the program's default; the one from before is put back.
		Options.getInstance().setTimeZoneId(optionsTimeZone);

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		// The (?s) flag lets .* cross line breaks, so the pattern checks that creation in
		// Europe/Oslo, closing and opening in Asia/Tokyo appear in that order.
		assertTrue(execution.getExecutionLog().matches("(?s).*Case created.*\\(Europe/Oslo\\).*Case closed.*Case opened.*\\(Asia/Tokyo\\).*"));
		Case created = new StandinUtilities().getCaseFactory().open(location);
		assertEquals("Matter 7", created.getName());
		// The case was created in Europe/Oslo but reports Asia/Tokyo, so opening it with a time
		// zone changes the saved investigation time zone.
		assertEquals("Asia/Tokyo", created.getInvestigationTimeZone());
		created.close();

		// A relative location ends the run in ERROR, and the log names the path.
		execution = WorkflowRun.run(WorkflowRun.context(), useCase("relative/case", Method.OPEN_CREATE));
		assertEquals(ExecutionState.ERROR, execution.getExecutionState());
		assertTrue(execution.getExecutionLog().contains("The case location must be an absolute path: relative/case"));
		// An existing but empty folder opened with OPEN logs that no case was found; the state is
		// not checked here.
		execution = WorkflowRun.run(WorkflowRun.context(), useCase(temporaryFolder.newFolder().getAbsolutePath(), Method.OPEN));
		assertTrue(execution.getExecutionLog().contains("No case found in"));
	}

	@Test
	public void compoundCaseGetsEachChildOnceAndItsStatisticsAreWritten() throws Exception {
		ExecutionContext child = WorkflowRun.context();
		WorkflowRun.load(child, "Ann", "a.txt", "alpha", "b.txt", "beta");
		String compound = new File(temporaryFolder.getRoot(), "Compound").getAbsolutePath();
		UseCaseOperation create = useCase(compound, Method.CREATE);
		create.caseType = CaseType.COMPOUND;
		AddToCompoundCaseOperation add = new AddToCompoundCaseOperation();
		add.childCaseLocations.add(child.nuixCase.getLocation().getAbsolutePath());
		// The same add operation runs twice with one child location: the second run must log that
		// the case is already in the compound case, and one child must remain.
		WorkflowExecution execution = WorkflowRun.run(WorkflowRun.context(), create, add, add, new ScanCaseStatisticsOperation());

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		assertTrue(execution.getExecutionLog().contains("The case is already in the compound case"));
		CompoundCase reopened = (CompoundCase) new StandinUtilities().getCaseFactory().open(compound);
		assertEquals(1, reopened.getChildCases().size());
		reopened.close();
		// Only the first file listed is read, and listFiles gives no order, so a single statistics
		// file is expected there.
		File[] statistics = new File(compound, "Stores/Statistics").listFiles();
		List<Map<String, Object>> rows = new ObjectMapper().readValue(statistics[0], List.class);
		// For custodian Ann the sizes come from alpha (5 bytes) + beta (4 bytes) = 9. The case id
		// is copied from the first row, so any id matches.
		assertTrue(rows.contains(Map.of("nuixCaseId", rows.get(0).get("nuixCaseId"), "metricType", "Custodian", "metricValue", "Ann",
				"itemsCount", 4, "auditedCount", 2, "physicalCount", 2, "auditedSize", 9, "physicalSize", 9)));

		// Run alone in a new context, add meets the plain case that context() creates and logs
		// that it is not a compound case.
		execution = WorkflowRun.run(WorkflowRun.context(), add);
		assertTrue(execution.getExecutionLog().contains("Cannot add cases; the case is not a compound case"));
	}

	// Needs a display: the workstation window's File menu is what the two operations use.
	@Test
	public void closeCaseAndCloseNuixUseTheWorkstationFileMenu() throws Exception {
		AtomicInteger closedCases = new AtomicInteger();
		AtomicInteger exits = new AtomicInteger();
		JMenu file = new JMenu("File");
		file.setName("File");
		// Each item's name equals its action text, CloseCase or Exit, and its action increments
		// the counter paired with it.
		for (Object[] entry : new Object[][] { { "CloseCase", closedCases }, { "Exit", exits } }) {
			JMenuItem item = file.add(new AbstractAction((String) entry[0]) {
				@Override
				public void actionPerformed(ActionEvent e) {
					((AtomicInteger) entry[1]).incrementAndGet();
				}
			});
			item.setName((String) entry[0]);
		}
		// The frame is never shown; it only needs to exist with this menu bar while the run goes
		// on.
		JFrame workstation = new JFrame();
		workstation.setJMenuBar(new JMenuBar());
		workstation.getJMenuBar().add(file);
		ExecutionContext context = WorkflowRun.context();
		WorkflowExecution execution = WorkflowRun.run(context, new CloseCaseOperation(), new CloseNuixOperation());
		// Disposed as soon as the run ends, so the frame does not outlive the test.
		workstation.dispose();

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		assertTrue(execution.getExecutionLog().matches("(?s).*the Workstation case was closed instead.*Closed Nuix Workstation.*"));
		// Each menu action fired exactly once: one case close and one exit.
		assertEquals(1, closedCases.get());
		assertEquals(1, exits.get());
		// After the run the context no longer holds a workstation case.
		assertNull(context.workstationCase);
	}
}
