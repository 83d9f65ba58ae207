/*
 * Checks adding items to an item set, removing items from it, and deleting it, against a case with
 * five text items under two custodians. Contents are chosen so that "alpha" appears once under
 * each custodian and "beta" twice under the first custodian. This makes MD5 duplicates depend on
 * the deduplication method. add() builds every add operation with the same item set and batch
 * name, so a later add meets the item set and batch an earlier one created. names() collects the
 * item names matching a query in sorted order.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.options.itemset.DeduplicateBy;
import com.selmevik.workflowfornuix.execution.options.itemset.DeduplicationMethod;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import nuix.Case;
import nuix.Item;
import nuix.ItemSetBatch;

import org.junit.Before;
import org.junit.Test;

public class ItemSetOperationsTest {
	private ExecutionContext context;
	private Case kase;

	@Before
	public void load() throws Exception {
		context = WorkflowRun.context();
		WorkflowRun.load(context, "Ann", "a.txt", "alpha", "b.txt", "beta", "c.txt", "beta");
		WorkflowRun.load(context, "Bob", "d.txt", "alpha", "e.txt", "epsilon");
		kase = (Case) context.workstationCase;
	}

	/**
	 * Every add operation targets item set "Review", batch "First", deduplicating individual
	 * items.
	 */
	private static AddToItemSetOperation add(String scope, DeduplicationMethod method) {
		AddToItemSetOperation add = new AddToItemSetOperation();
		add.itemSetName = "Review";
		add.batchName = "First";
		add.scope = scope;
		add.deduplicationMethod = method;
		add.deduplicateBy = DeduplicateBy.INDIVIDUAL;
		return add;
	}

	private Set<String> names(String query) throws Exception {
		Set<String> names = new TreeSet<>();
		for (Item item : kase.search(query)) {
			names.add(item.getName());
		}
		return names;
	}

	@Test
	public void itemsAreDeduplicatedPerCustodianIntoUniquelyNamedBatches() throws Exception {
		// The first operation creates the item set with per-custodian MD5 for the second
		// custodian's items. The second asks for plain MD5, but the existing setting is kept and
		// logged.
		WorkflowExecution execution = WorkflowRun.run(context, add("custodian:Bob AND flag:audited", DeduplicationMethod.MD5_PER_CUSTODIAN),
				add("custodian:Ann AND flag:audited", DeduplicationMethod.MD5));

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		List<String> batches = new ArrayList<>();
		for (ItemSetBatch batch : kase.findItemSetByName("Review").getBatches()) {
			batches.add(batch.getName());
		}
		// "First" is already taken by the first batch, so the second batch is named "First 2".
		assertEquals(List.of("First", "First 2"), batches);
		// Per custodian, alpha under each custodian is not a duplicate, while c.txt repeats
		// b.txt's content under the same custodian.
		assertEquals(Set.of("c.txt"), names("item-set-duplicates:Review"));
		assertTrue(execution.getExecutionLog().contains("The setting of the existing item set was used - Deduplication method: MD5 Per Custodian"));
	}

	@Test
	public void lastItemSetParametersNameTheDuplicatesToRemove() throws Exception {
		RemoveFromItemSetOperation remove = new RemoveFromItemSetOperation();
		// Both placeholders are filled from the item set that the preceding add just created.
		remove.itemSetName = "{last_item_set_name}";
		remove.scope = "item-set-batch:\"{last_item_set_duplicates_batch}\"";
		remove.removeDuplicates = false;

		WorkflowExecution execution = WorkflowRun.run(context, add("flag:audited", DeduplicationMethod.MD5), remove);

		// Plain MD5 over all five items marks c.txt as a duplicate of b.txt and d.txt as a
		// duplicate of a.txt. Removing that duplicates batch leaves a.txt, b.txt and e.txt.
		assertEquals(Set.of("a.txt", "b.txt", "e.txt"), names("item-set:Review"));
		assertTrue(execution.getExecutionLog().contains("Scope query: item-set-batch:\"Review;duplicates;First\""));
		assertTrue(execution.getExecutionLog().contains("Removed 2 items"));
	}

	@Test
	public void itemSetIsDeletedOnceThenReportedMissing() throws Exception {
		DeleteItemSetOperation delete = new DeleteItemSetOperation();
		delete.itemSetName = "Review";

		// The same delete operation runs twice; the second finds no item set and ends the run in
		// error.
		WorkflowExecution execution = WorkflowRun.run(context, add("flag:audited", DeduplicationMethod.MD5), delete, delete);

		assertTrue(kase.getAllItemSets().isEmpty());
		assertEquals(ExecutionState.ERROR, execution.getExecutionState());
		assertTrue(execution.getExecutionLog().contains("Error:Item set does not exist: Review"));
	}

	@Test
	public void messageIdDeduplicationIsScriptedAndItsItemsCannotBeRemoved() throws Exception {
		// m1.eml and m2.eml share one Message-ID, and m3.eml has its own.
		WorkflowRun.load(context, "Cy", "m1.eml", "Message-ID: <1@x>\n\nhello", "m2.eml", "Message-ID: <1@x>\n\nhello again",
				"m3.eml", "Message-ID: <2@x>\n\nbye");
		AddToItemSetOperation add = add("custodian:Cy AND flag:audited", DeduplicationMethod.MESSAGE_ID);
		RemoveFromItemSetOperation remove = new RemoveFromItemSetOperation();
		remove.itemSetName = "Review";

		WorkflowExecution execution = WorkflowRun.run(context, add, remove);

		// Message-ID deduplication is stored on the item set as a scripted method.
		assertEquals("Scripted", kase.findItemSetByName("Review").getSettings().get("deduplication"));
		// m2.eml is the duplicate because m1.eml, with the same Message-ID, was added first.
		assertEquals(Set.of("m2.eml"), names("item-set-duplicates:Review"));
		assertTrue(execution.getExecutionLog().contains("Cannot remove items from an item set with deduplication method Message ID"));
	}
}
