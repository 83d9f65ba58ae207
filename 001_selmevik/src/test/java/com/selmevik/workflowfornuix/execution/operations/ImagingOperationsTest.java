/*
 * Runs OCR and printed-image generation against small cases and checks item properties, tags and
 * log messages afterwards. Before each test, a fresh temporary folder is set as the user data
 * location through a process-wide system property. profile() writes an empty JSON file into a
 * profile folder there, so a profile can be used only if the test wrote it first. The
 * missing-profile test writes none.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.options.ocr.Quality;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import nuix.Case;

import org.junit.Before;
import org.junit.Test;

import standin.nuix.StandinWindow;

public class ImagingOperationsTest {
	/**
	 * The tag that OCR puts on items it could not process and removes from items that succeed.
	 */
	private static final String FAILED_TAG = "Selmevik|Failed Items|OCR";
	private File userData;

	@Before
	public void profiles() throws Exception {
		userData = Files.createTempDirectory("userdata").toFile();
		// The property is global to the JVM, so each test overwrites the previous test's folder.
		System.setProperty("standin.nuix.userData", userData.getPath());
	}

	private void profile(String folder, String name) throws Exception {
		new File(userData, folder).mkdirs();
		// The file only has to exist; its content is an empty JSON object.
		Files.write(new File(userData, folder + "/" + name + ".json").toPath(), "{}".getBytes());
	}

	@Test
	public void ocrWithProfileTagsFailedItemsAndUntagsSucceededOnes() throws Exception {
		profile("OCR Profiles", "Fast");
		ExecutionContext context = WorkflowRun.context();
		File evidence = WorkflowRun.load(context, "Jane", "a.pdf", "", "b.pdf", "", "c.txt", "has text");
		// Deleting the evidence file after loading makes OCR fail for b.pdf only.
		new File(evidence, "b.pdf").delete();
		Case kase = context.workstationCase;
		// a.pdf is tagged as failed in advance, so the test also checks that a later success
		// removes the tag.
		context.nuixUtilities.getBulkAnnotater().addTag(FAILED_TAG, kase.search("name:a.pdf"));
		OcrOperation operation = new OcrOperation();
		operation.useOcrProfile = true;
		operation.ocrProfileName = "Fast";
		WorkflowExecution execution = WorkflowRun.run(context, operation);
		assertEquals(execution.getExecutionLog(), ExecutionState.FINISHED, execution.getExecutionState());
		// Only the two PDFs are in scope; c.txt already has text and is not OCR-processed.
		assertTrue(execution.getExecutionLog().contains("Scope: 2 items"));
		assertTrue(kase.search("name:a.pdf").get(0).getProperties().containsKey("OCR Processed"));
		assertFalse(kase.search("name:c.txt").get(0).getProperties().containsKey("OCR Processed"));
		assertEquals("b.pdf", kase.search("tag:\"" + FAILED_TAG + "\"").get(0).getName());
		// Afterwards b.pdf carries the only tag left in the case.
		assertEquals(Set.of(FAILED_TAG), kase.getAllTags());
	}

	@Test
	public void ocrWithCustomSettingsBeforeNuix8PassesTheChosenOptions() throws Exception {
		ExecutionContext created = WorkflowRun.context();
		// The version string "7.8.0" sends the operation down its pre-8 path for custom settings.
		ExecutionContext context = new ExecutionContext(created.nuixCase, created.nuixCase, new StandinWindow(), created.nuixUtilities, "7.8.0", false);
		WorkflowRun.load(context, "Jane", "a.pdf", "");
		OcrOperation operation = new OcrOperation();
		operation.quality = Quality.FAST;
		operation.replaceText = false;
		WorkflowExecution execution = WorkflowRun.run(context, operation);
		assertEquals(execution.getExecutionLog(), ExecutionState.FINISHED, execution.getExecutionState());
		String options = context.workstationCase.search("name:a.pdf").get(0).getProperties().get("OCR Processed").toString();
		// FAST quality is recorded as text_extraction_speed, and replaceText set to false is
		// recorded as textModification=append.
		assertTrue(options, options.contains("quality=text_extraction_speed") && options.contains("textModification=append"));
	}

	@Test
	public void generatePrintedImagesSkipsItemsThatHaveThemUnlessRegenerating() throws Exception {
		profile("Imaging Profiles", "Default");
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "a", "b.txt", "b");
		Case kase = context.workstationCase;
		// With no profile set, the operation uses the "Default" imaging profile, which is why the
		// test writes that profile first.
		WorkflowExecution execution = WorkflowRun.run(context, new GeneratePrintedImagesOperation());
		assertEquals(execution.getExecutionLog(), ExecutionState.FINISHED, execution.getExecutionState());
		assertEquals(2, kase.count("has-stored:printed-image"));
		// The print store cache under the case Stores folder must be gone once the run finishes.
		assertFalse(new File(kase.getLocation(), "Stores/SelmevikPrintStoreCache").exists());
		assertTrue(kase.getAllTags().isEmpty());
		context.nuixCase = kase;
		execution = WorkflowRun.run(context, new GeneratePrintedImagesOperation());
		// Both items now have stored images, so a second run without regeneration finds an empty
		// scope.
		assertTrue(execution.getExecutionLog().contains("No items found in scope"));
		GeneratePrintedImagesOperation regenerate = new GeneratePrintedImagesOperation();
		regenerate.regenerateStoredImages = true;
		context.nuixCase = kase;
		execution = WorkflowRun.run(context, regenerate);
		assertTrue(execution.getExecutionLog().contains("Generated images for 2 items"));
	}

	@Test
	public void missingProfilesStopTheRunWithTheirOwnMessages() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.pdf", "");
		OcrOperation ocr = new OcrOperation();
		ocr.useOcrProfile = true;
		ocr.ocrProfileName = "Missing";
		WorkflowExecution execution = WorkflowRun.run(context, ocr);
		// No OCR profile named "Missing" was written, so the run stops with an error.
		assertEquals(ExecutionState.ERROR, execution.getExecutionState());
		assertTrue(execution.getExecutionLog().contains("Cannot use OCR profile Missing"));
		// The second run likewise stops because this test never wrote the "Default" imaging
		// profile.
		context.nuixCase = context.workstationCase;
		execution = WorkflowRun.run(context, new GeneratePrintedImagesOperation());
		assertEquals(ExecutionState.ERROR, execution.getExecutionState());
		assertTrue(execution.getExecutionLog().contains("Cannot set imaging profile Default"));
	}
}
