/*
 * Saves a workflow holding one PlaceholderOperation with saveToFile and reads it back with
 * fromFile. It checks that the saved text holds a <placeholder> element and that the workflow name
 * and the operation's notes survive the round trip.
 */
package com.selmevik.utils.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.execution.operations.PlaceholderOperation;
import com.selmevik.workflowfornuix.execution.workflow.Workflow;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SerializerFactoryTest {

	@Test
	public void savedWorkflowReadsBack() throws Exception {
		Workflow workflow = new Workflow("Intake");
		PlaceholderOperation placeholder = new PlaceholderOperation();
		placeholder.notes = "first step";
		workflow.operations.add(placeholder);
		File file = File.createTempFile("workflow", ".rfn");
		// The temporary file is removed when the JVM exits, not when the test ends.
		file.deleteOnExit();

		workflow.saveToFile(file.getPath());
		Workflow read = Workflow.fromFile(file.getPath());

		assertTrue(org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8).contains("<placeholder>"));
		assertEquals("Intake", read.name);
		assertEquals("first step", read.operations.get(0).notes);
	}
}
