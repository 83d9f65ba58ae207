/*
 * Checks how items are added to production sets and how production sets are deleted, against a
 * case that load() fills with three text items for one custodian before each test. The add()
 * helper builds an operation with fixed numbering settings, and each test changes it before
 * running it through WorkflowRun. numbers() reads the result back as item name to document number,
 * and some tests also search the execution log for expected messages.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.options.productionset.ProductionSetState;
import com.selmevik.workflowfornuix.execution.options.sorting.SortDirection;
import com.selmevik.workflowfornuix.execution.options.sorting.SortField;
import com.selmevik.workflowfornuix.execution.options.sorting.SortOrder;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nuix.Case;
import nuix.Processor;
import nuix.ProductionSetItem;

import org.junit.Before;
import org.junit.Test;

public class ProductionSetOperationsTest {
	private ExecutionContext context;
	/**
	 * The workstation case cast to Case, so tests can search it and read its production sets
	 * directly.
	 */
	private Case kase;

	@Before
	public void load() throws Exception {
		context = WorkflowRun.context();
		WorkflowRun.load(context, "Ann", "a.txt", "alpha", "b.txt", "beta", "c.txt", "gamma");
		kase = (Case) context.workstationCase;
	}

	/**
	 * Baseline settings: position sort, prefix "ABC-", five digits and numbering from 10, so the
	 * first item gets ABC-00010. continuedNumbering is off, so every new set restarts at 10 unless
	 * a test turns it on.
	 */
	private static AddToProductionSetOperation add(String name, String scope) {
		AddToProductionSetOperation add = new AddToProductionSetOperation();
		add.productionSetName = name;
		add.scope = scope;
		add.sortOrder = SortOrder.POSITION;
		add.documentIdPrefix = "ABC-";
		add.documentIdDigits = 5;
		add.continuedNumbering = false;
		add.startNumberingAt = 10;
		return add;
	}

	/** Item name to document number, in production set order. */
	private Map<String, String> numbers(String productionSetName) throws Exception {
		// A LinkedHashMap keeps production set order for the ordering checks that follow; an item
		// name seen twice would overwrite the earlier entry.
		Map<String, String> numbers = new LinkedHashMap<>();
		for (ProductionSetItem item : kase.findProductionSetByName(productionSetName).getProductionSetItems()) {
			numbers.put(item.getItem().getName(), item.getDocumentNumber().toString());
		}
		return numbers;
	}

	@Test
	public void documentIdsFollowPrefixDigitsStartAndSortAndAFrozenSetContinuesInANewSet() throws Exception {
		AddToProductionSetOperation first = add("Prod", "name:a.txt OR name:b.txt");
		// A custom sort whose one field is POSITION DESCENDING reverses position order, so b.txt
		// gets ABC-00010 and a.txt gets ABC-00011.
		first.sortOrder = SortOrder.CUSTOM;
		first.sortFields = new ArrayList<>(List.<Object[]>of(new Object[] { SortField.POSITION, SortDirection.DESCENDING }));
		// Freezing Prod makes the second add, which names Prod again, go into Prod 2. With
		// continuedNumbering on, the second add carries on at ABC-00012 instead of restarting at
		// 10.
		first.freezeProductionSet = true;
		AddToProductionSetOperation second = add("Prod", "name:c.txt");
		second.continuedNumbering = true;

		WorkflowExecution execution = WorkflowRun.run(context, first, second);

		assertEquals(Map.of("b.txt", "ABC-00010", "a.txt", "ABC-00011"), numbers("Prod"));
		// Map equality ignores order, so this line checks separately that b.txt comes first in the
		// set.
		assertEquals("b.txt", numbers("Prod").keySet().iterator().next());
		assertEquals(Map.of("c.txt", "ABC-00012"), numbers("Prod 2"));
		assertTrue(execution.getExecutionLog().contains("Production set Prod is frozen; items were added to Prod 2 instead"));
	}

	@Test
	public void familyNumberingSuffixesDescendantsAndCannotContinueNumbering() throws Exception {
		File attachment = File.createTempFile("attachment", ".txt");
		Files.writeString(attachment.toPath(), "attached");
		Processor processor = ((nuix.SimpleCase) kase).createProcessor();
		// Adds the temp file as a child of a.txt, so flag:audited covers four items and a.txt
		// heads a family of two.
		processor.addChildItems(kase.search("name:a.txt").get(0), List.of(attachment));
		processor.process();
		AddToProductionSetOperation family = add("Family", "flag:audited");
		family.documentIdPrefix = "FAM";
		// With family numbering the child takes its parent's number plus a suffix (FAM00010.001),
		// and the next top-level item moves on to FAM00011.
		family.familyNumbering = true;

		WorkflowRun.run(context, family);
		// These settings are changed only after the run, so the prerequisite check sees family
		// numbering and continued numbering together and refuses that combination.
		family.continuedNumbering = true;
		family.setExecutionContext(context);

		assertEquals(List.of("FAM00010", "FAM00010.001", "FAM00011", "FAM00012"), new ArrayList<>(numbers("Family").values()));
		assertEquals(List.of("Family document ID numbering cannot continue the numbering of earlier production sets"),
				family.getPrerequisites(Operation.PrerequisitesActivity.RUN_INTERACTIVE));
	}

	@Test
	public void boxFolderPageNumbersRollPagesOverIntoTheNextFolder() throws Exception {
		AddToProductionSetOperation pages = add("Pages", "flag:audited");
		pages.prefixBoxFolderPageNumbering = true;
		// With the page cycle set to 2, the page part counts 1 and 2 and then rolls into the next
		// folder. The third item therefore gets .001.002.1, and the log reports .001.002.2 as the
		// next ID.
		pages.documentIdPageCycleTo = 2;

		WorkflowExecution execution = WorkflowRun.run(context, pages);

		assertEquals(List.of("ABC-.001.001.1", "ABC-.001.001.2", "ABC-.001.002.1"), new ArrayList<>(numbers("Pages").values()));
		assertTrue(execution.getExecutionLog().contains("Next document ID: ABC-.001.002.2"));
	}

	@Test
	public void onlyProductionSetsInTheChosenStateAreDeleted() throws Exception {
		AddToProductionSetOperation frozen = add("Frozen", "name:a.txt");
		frozen.freezeProductionSet = true;
		DeleteProductionSetOperation delete = new DeleteProductionSetOperation();
		// Frozen is frozen and Open is not, while Unknown is never created. Because the state
		// filter is FROZEN, only Frozen is deleted, Open stays, and Unknown produces a warning.
		delete.productionSetNames = new ArrayList<>(List.of(new Object[] { "Frozen" }, new Object[] { "Open" }, new Object[] { "Unknown" }));
		delete.productionSetState = ProductionSetState.FROZEN;

		WorkflowExecution execution = WorkflowRun.run(context, frozen, add("Open", "name:b.txt"), delete);

		assertEquals(List.of("Open"), List.of(kase.getProductionSets().get(0).getName()));
		assertTrue(execution.getExecutionLog().contains("Deleted 1 production set"));
		assertTrue(execution.getExecutionLog().contains("Warning:Could not find production set: Unknown"));
	}
}
