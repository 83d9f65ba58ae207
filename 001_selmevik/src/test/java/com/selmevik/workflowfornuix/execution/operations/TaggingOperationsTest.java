/*
 * Runs the tagging, exclusion, email filter, date range, word count and list matching operations
 * against a small case of three text files and two emails. Each test first calls load() to get a
 * fresh context and case. It then sets the public fields of the operation objects and passes them
 * to WorkflowRun.run, which runs them in the given order. Finally it checks the case's tags,
 * exclusions, search counts and the execution log.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.options.untagitems.UntagItemsMethod;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nuix.Case;

import org.junit.Test;

public class TaggingOperationsTest {
	/**
	 * Both fields are reassigned by load(), so each test must call it before reading either one.
	 */
	private ExecutionContext context;
	private Case kase;

	private void load() throws Exception {
		context = WorkflowRun.context();
		// After the first argument, the arguments come in pairs of file name and content. d.eml
		// carries three acme.com addresses across From, To and Cc and is dated 2020. e.eml carries
		// one acme.com address and is dated 2019.
		WorkflowRun.load(context, "Jane", "a.txt", "apple pie with cream and sugar", "b.txt", "apple tart", "c.txt", "pear",
				"d.eml", "From: Jane <jane@acme.com>\nTo: bob@other.org, Carl <carl@acme.com>\nCc: dan@acme.com\nDate: Mon, 3 Feb 2020 10:00:00 +0000\n\nhi",
				"e.eml", "From: bob@other.org\nTo: jane@acme.com\nDate: Sun, 3 Feb 2019 10:00:00 +0000\n\nreply");
		kase = (Case) context.workstationCase;
	}

	/**
	 * Sets only the scope and the tag name, so every other field of the operation keeps its
	 * default.
	 */
	private static TagItemsOperation tag(String scope, String tagName) {
		TagItemsOperation tag = new TagItemsOperation();
		tag.scope = scope;
		tag.tagName = tagName;
		return tag;
	}

	@Test
	public void tagsAreAddedThenRemovedByPrefixAndEmptiedTagsDeleted() throws Exception {
		load();
		UntagItemsOperation untag = new UntagItemsOperation();
		// Only a.txt and c.txt are in scope, so b.txt keeps its Fruit|Apple tag.
		untag.scope = "name:a.txt OR name:c.txt";
		untag.tagPrefix = "Fruit|";
		untag.untagItemsMethod = UntagItemsMethod.UNTAG_AND_DELETE;
		UntagItemsOperation blank = new UntagItemsOperation();
		// The prefix is a single space, which the operation is expected to reject with a log
		// message.
		blank.tagPrefix = " ";

		// "apple" tags a.txt and b.txt with Fruit|Apple, and "pear" tags c.txt with Fruit. The
		// untag then runs on a.txt and c.txt. The assertions expect both Fruit|Apple on a.txt and
		// the bare Fruit tag on c.txt to go, and every emptied tag to be deleted, so Fruit|Apple
		// on b.txt is the only tag left.
		WorkflowExecution execution = WorkflowRun.run(context, tag("apple", "Fruit|Apple"), tag("pear", "Fruit"), untag);

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		assertEquals(Set.of("Fruit|Apple"), kase.getAllTags());
		assertEquals("b.txt", kase.search("tag:\"Fruit|Apple\"").get(0).getName());
		assertTrue(WorkflowRun.run(context, blank).getExecutionLog().contains("The tag prefix cannot be blank"));
	}

	@Test
	public void emptiedTagWithAStarInItsNameIsDeleted() throws Exception {
		load();
		UntagItemsOperation untag = new UntagItemsOperation();
		untag.tagPrefix = "Fruit";
		untag.untagItemsMethod = UntagItemsMethod.UNTAG_AND_DELETE;

		// The star in the tag name must not stop the emptied tag from being deleted, so the case
		// is expected to end with no tags at all.
		WorkflowExecution execution = WorkflowRun.run(context, tag("apple", "Fruit|Q*1"), untag);

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		assertEquals(Set.of(), kase.getAllTags());
	}

	@Test
	public void itemsAreExcludedByQueryAndOneExclusionIsIncludedAgain() throws Exception {
		load();
		ExcludeItemsOperation exclude = new ExcludeItemsOperation();
		// Each row is {exclusion name, query}. Tarts catches b.txt and Pears catches c.txt. The
		// third row has a blank name and is expected to be skipped with a log line instead of
		// excluding the apple items.
		exclude.exclusions = new ArrayList<>(List.of(new String[] { "Tarts", "tart" }, new String[] { "Pears", "pear" }, new String[] { "", "apple" }));
		IncludeItemsOperation include = new IncludeItemsOperation();
		// An inclusion row holds only an exclusion name. Including Pears brings c.txt back, so
		// Tarts is the only exclusion left and b.txt is the one excluded item.
		include.inclusions = new ArrayList<>(List.<Object[]>of(new String[] { "Pears" }));

		WorkflowExecution execution = WorkflowRun.run(context, exclude, include);

		assertEquals(Set.of("Tarts"), kase.getAllExclusions());
		assertEquals("b.txt", kase.search("has-exclusion:1").get(0).getName());
		assertTrue(execution.getExecutionLog().contains("Skipped a line with a blank exclusion name"));
	}

	@Test
	public void emailsAreFilteredByAddressDomainsAndByDate() throws Exception {
		load();
		FilterEmailsOperation filter = new FilterEmailsOperation();
		// The domain is given in upper case and a blank entry is added. With a threshold of 3,
		// only d.eml, with three acme.com addresses, is expected to get the Acme tag. e.eml, with
		// one, is not.
		filter.addressesList = new ArrayList<>(List.of("ACME.com", " "));
		filter.countAtLeastValue = 3;
		filter.tagPredefinedName = "Acme";
		DateRangeFilterOperation dates = new DateRangeFilterOperation();
		// Limited to communications from 2020-01-01 to 2020-12-31, so d.eml (2020) falls inside
		// and e.eml (2019) falls outside.
		dates.scope = "has-communication:1";
		dates.dateAfter = new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-01");
		dates.dateBefore = new SimpleDateFormat("yyyy-MM-dd").parse("2020-12-31");
		dates.actionName = "In 2020";
		DateRangeFilterOperation nothing = new DateRangeFilterOperation();
		// This scope matches nothing, and the run is expected to say so in the log.
		nothing.scope = "name:missing";

		WorkflowExecution execution = WorkflowRun.run(context, filter, dates, nothing);

		assertEquals("d.eml", kase.search("tag:Acme").get(0).getName());
		assertEquals(1, kase.count("tag:Acme"));
		assertEquals("d.eml", kase.search("tag:\"In 2020\"").get(0).getName());
		assertEquals(1, kase.count("tag:\"In 2020\""));
		assertTrue(execution.getExecutionLog().contains("No items found in scope"));
	}

	@Test
	public void excludedItemsAreLeftOutOfTheWordCountSearch() throws Exception {
		load();
		ExcludeItemsOperation exclude = new ExcludeItemsOperation();
		// a.txt, with six words, is the only file that reaches four words. Once it is excluded,
		// b.txt has two words and c.txt one, so the word search must skip excluded items for the
		// tag count to be 0.
		exclude.exclusions = new ArrayList<>(List.<Object[]>of(new String[] { "Pies", "name:a.txt" }));
		FindItemsWithWordsOperation words = new FindItemsWithWordsOperation();
		words.scope = "flag:audited";
		words.minWordCount = 4;

		WorkflowExecution execution = WorkflowRun.run(context, exclude, words);

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		assertEquals(1, kase.count("has-exclusion:1"));
		assertEquals(0, kase.count("tag:\"Analysis|Items with Words\""));
	}

	@Test
	public void itemsAreMatchedFromAListAndByTheirWordCount() throws Exception {
		load();
		File list = File.createTempFile("list", ".txt");
		// The list has one value per line: c.txt's MD5, the unmatched value ffff, and b.txt's
		// GUID. Both listed items should be tagged Listed, and the log should report one value not
		// matched.
		Files.write(list.toPath(), (kase.search("name:c.txt").get(0).getDigests().getMd5() + "\nffff\n"
				+ kase.search("name:b.txt").get(0).getGuid()).getBytes());
		MatchItemsOperation match = new MatchItemsOperation();
		match.sourceTextFile = list.getAbsolutePath();
		match.tag = "Listed";
		FindItemsWithWordsOperation words = new FindItemsWithWordsOperation();
		words.scope = "flag:audited";
		words.minWordCount = 4;

		// The word operation runs after the match. Only a.txt reaches four words, so it alone gets
		// the Analysis|Items with Words tag.
		WorkflowExecution execution = WorkflowRun.run(context, match, words);

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		assertEquals(2, kase.count("tag:Listed AND (name:b.txt OR name:c.txt)"));
		assertTrue(execution.getExecutionLog().contains("1 value was not matched"));
		assertEquals("a.txt", kase.search("tag:\"Analysis|Items with Words\"").get(0).getName());
		assertEquals(1, kase.count("tag:\"Analysis|Items with Words\""));
	}
}
