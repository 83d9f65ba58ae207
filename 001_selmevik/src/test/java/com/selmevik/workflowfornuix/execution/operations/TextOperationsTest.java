/*
 * Runs the replace text, redact text and remove text operations and their validation errors. Each
 * test loads a fresh case of small text files and runs one operation through WorkflowRun.run. It
 * then reads the stored text back with textsAfterReopen, which closes and reopens the case so that
 * the assertions see what was written to the case.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import nuix.Case;
import nuix.Item;

import org.junit.Test;

public class TextOperationsTest {

	/** Closes the case, opens it again and returns the stored text of each file item by name. */
	private static Map<String, String> textsAfterReopen(ExecutionContext context) throws Exception {
		Case kase = context.workstationCase;
		// This closes the context's case, so a test must finish all of its runs on the context
		// before calling this method.
		kase.close();
		Case reopened = context.nuixUtilities.getCaseFactory().open(kase.getLocation());
		Map<String, String> texts = new TreeMap<>();
		for (Item item : reopened.search("flag:audited")) {
			// Keys are item names, so two items with the same name would overwrite each other in
			// the map.
			texts.put(item.getName(), item.getTextObject().toString());
		}
		reopened.close();
		return texts;
	}

	private static File file(String text) throws Exception {
		File file = File.createTempFile("redactions", ".tsv");
		// The text is written as UTF-8, so patterns with non-ASCII characters reach the operation
		// unchanged.
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}

	@Test
	public void replaceTextFromFilesNamedByMd5OrGuid() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "old a", "b.txt", "old b", "c.txt", "old c");
		Case kase = context.workstationCase;
		File folder = Files.createTempDirectory("texts").toFile();
		new File(folder, "sub").mkdir();
		// a.txt's file in the top folder uses the upper-case MD5 and an upper-case .TXT extension.
		// b.txt's file sits in the sub folder and uses its GUID without hyphens. c.txt has no
		// file. Both files must be found for the log to say 2 items, and c.txt must keep its old
		// text.
		Files.write(new File(folder, kase.search("name:a.txt").get(0).getDigests().getMd5().toUpperCase() + ".TXT").toPath(), "new a".getBytes());
		Files.write(new File(folder, "sub/" + kase.search("name:b.txt").get(0).getGuid().replace("-", "") + ".txt").toPath(), "new b".getBytes());
		ReplaceTextOperation operation = new ReplaceTextOperation();
		operation.scope = "flag:audited";
		operation.sourceTextFilesFolder = folder.getPath();
		WorkflowExecution execution = WorkflowRun.run(context, operation);
		assertEquals(execution.getExecutionLog(), ExecutionState.FINISHED, execution.getExecutionState());
		assertTrue(execution.getExecutionLog().contains("Replaced the text of 2 items"));
		assertEquals(Map.of("a.txt", "new a", "b.txt", "new b", "c.txt", "old c"), textsAfterReopen(context));
	}

	@Test
	public void redactTextWithNamedPatternsAndTagsRedactedItems() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "call 555-1234 now", "b.txt", "SECRET plan and secret", "c.txt", "nothing");
		RedactTextOperation operation = new RedactTextOperation();
		operation.scope = "flag:audited";
		// The header row names the columns Name and Regex. Each following line maps a replacement
		// label to a pattern. The expected text shows "secret" replacing both SECRET and secret in
		// b.txt, and two items, a.txt and b.txt, getting the Match tag.
		operation.redactionDefinitionFile = file("Name\tRegex\n[PHONE]\t\\d{3}-\\d{4}\n[HIDDEN]\tsecret\n").getPath();
		WorkflowExecution execution = WorkflowRun.run(context, operation);
		assertEquals(execution.getExecutionLog(), ExecutionState.FINISHED, execution.getExecutionState());
		assertEquals(2, context.workstationCase.count("tag:\"Selmevik|RedactText|Match\""));
		assertEquals(Map.of("a.txt", "call [PHONE] now", "b.txt", "[HIDDEN] plan and [HIDDEN]", "c.txt", "nothing"), textsAfterReopen(context));
	}

	@Test
	public void redactionFileWithoutHeaderIsNumberedAndCaseSensitive() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "Red red", "b.txt", "blue");
		RedactTextOperation operation = new RedactTextOperation();
		operation.scope = "flag:audited";
		// With no header, each line is a pattern, and its label is [Redaction N] by line number.
		// "red" replaces only the lower-case word in "Red red", so matching is expected to be
		// case-sensitive here.
		operation.redactionDefinitionFile = file("red\nblue\n").getPath();
		WorkflowRun.run(context, operation);
		assertEquals(Map.of("a.txt", "Red [Redaction 1]", "b.txt", "[Redaction 2]"), textsAfterReopen(context));
	}

	@Test
	public void removeTextEmptiesTheItemsInScope() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "keep", "b.txt", "drop", "c.txt", "drop too");
		RemoveTextOperation operation = new RemoveTextOperation();
		// The scope is the text search "drop", which matches b.txt and c.txt. Both end with empty
		// text, and a.txt keeps its text.
		operation.scope = "drop";
		WorkflowExecution execution = WorkflowRun.run(context, operation);
		assertEquals(execution.getExecutionLog(), ExecutionState.FINISHED, execution.getExecutionState());
		assertEquals(Map.of("a.txt", "keep", "b.txt", "", "c.txt", ""), textsAfterReopen(context));
	}

	@Test
	public void mistakesStopTheRunWithTheirOwnMessages() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "text");
		ReplaceTextOperation replace = new ReplaceTextOperation();
		replace.matchItemsByMD5 = false;
		replace.matchItemsByGUID = false;
		// Both match options are off and no folder is set. The log is expected to carry both
		// messages, so validation reports every problem found rather than only the first.
		WorkflowExecution execution = WorkflowRun.run(context, replace);
		assertEquals(ExecutionState.ERROR, execution.getExecutionState());
		assertTrue(execution.getExecutionLog().contains("At least one match option must be selected"));
		assertTrue(execution.getExecutionLog().contains("The folder of text files must be specified"));
		RedactTextOperation redact = new RedactTextOperation();
		// The header has Pattern and Name but no Regex column, so the run must stop with that
		// message.
		redact.redactionDefinitionFile = file("Pattern\tName\ntext\tX\n").getPath();
		// The second run uses the same context, so nuixCase is set back to the workstation case
		// before it.
		context.nuixCase = context.workstationCase;
		execution = WorkflowRun.run(context, redact);
		assertEquals(ExecutionState.ERROR, execution.getExecutionState());
		assertTrue(execution.getExecutionLog().contains("The redaction file must have a Regex column"));
		// Neither failed run may change the text as it was loaded.
		assertEquals(Map.of("a.txt", "text"), textsAfterReopen(context));
	}
}
