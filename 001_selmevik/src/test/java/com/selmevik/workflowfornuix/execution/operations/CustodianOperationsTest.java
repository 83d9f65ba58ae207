/*
 * Checks custodian assignment on items first loaded under the custodian "Unknown". One workflow
 * runs a search-based assignment and then detection from folder names. A second test takes each
 * item's custodian from the name of the folder at a fixed depth, after showing that interactive
 * assignment is refused in that mode.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.util.ArrayList;
import java.util.List;

import nuix.Case;

import org.junit.Test;

public class CustodianOperationsTest {

	@Test
	public void custodiansAreAssignedBySearchAndDetectedFromFolderNames() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		// The second argument is the initial custodian, and each following pair is a file path and
		// its text.
		WorkflowRun.load(context, "Unknown", "JohnSmith/a.txt", "apple", "JohnSmith/deep/b.txt", "pear", "misc/c.txt", "pear",
				"marie_curie/d.txt", "radium");
		Case kase = (Case) context.workstationCase;
		SearchAndAssignCustodiansOperation search = new SearchAndAssignCustodiansOperation();
		// Each row holds a custodian name and then a query. The row with a blank name is skipped
		// and logged, so the apple item gets no custodian from the search.
		search.searches = new ArrayList<>(List.of(new String[] { "Pear Owner", "pear" }, new String[] { "", "apple" }));
		DetectAndAssignCustodiansOperation detect = new DetectAndAssignCustodiansOperation();
		detect.scope = "";
		detect.interactiveAssignment = false;
		detect.automaticDetectionFromPST = false;
		detect.automaticDetectionFromFolderName = true;

		WorkflowExecution execution = WorkflowRun.run(context, search, detect);

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		assertTrue(execution.getExecutionLog().contains("Skipped a line with a blank custodian name"));
		assertEquals("Pear Owner", kase.search("name:c.txt").get(0).getCustodian());
		// Four items are John Smith's: the JohnSmith folder, a.txt, the deep folder and b.txt. The
		// name is split from the camel-cased folder name. Marie Curie's two items are the
		// marie_curie folder and d.txt.
		assertEquals(4, kase.count("custodian:\"John Smith\""));
		// Detection runs after the search, so b.txt's "Pear Owner" from the search is replaced by
		// the folder-derived name.
		assertEquals("John Smith", kase.search("name:b.txt").get(0).getCustodian());
		assertEquals(2, kase.count("custodian:\"Marie Curie\""));
		// c.txt keeps the searched custodian, while its misc folder matches no pear search and
		// yields no detected name, so it stays "Unknown".
		assertEquals("Unknown", kase.search("name:misc").get(0).getCustodian());
	}

	@Test
	public void custodiansAreSetFromTheFolderNamesAtTheGivenLevel() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Unknown", "Box 1/a.txt", "apple", "Box 2/b.txt", "pear");
		DetectAndAssignCustodiansOperation detect = new DetectAndAssignCustodiansOperation();
		detect.scope = "";
		detect.automaticDetectionFromPST = false;
		detect.setCustodiansFromFolderName = true;
		detect.setCustodiansFromFolderNameDepth = 2;

		// interactiveAssignment is left at its default on this first run, which is refused with
		// this message. It is then turned off and the operation rerun.
		assertTrue(WorkflowRun.run(context, detect).getExecutionLog().contains("Manual interactive assignment cannot be used in this mode"));
		detect.interactiveAssignment = false;
		WorkflowRun.run(context, detect);

		Case kase = (Case) context.workstationCase;
		assertEquals("Box 1", kase.search("name:a.txt").get(0).getCustodian());
		assertEquals("Box 2", kase.search("name:b.txt").get(0).getCustodian());
	}
}
