/*
 * Covers the operations that bring items into a case or change them. These include evidence
 * listings with MIME and date filters, deduplication at ingestion, data sets, evidence repository
 * rescans, and reloading, replacing, binary-store population and deletion. Source files come from
 * folder() inside a TemporaryFolder, and each test reads the case left in its context. property()
 * returns "missing" when no item matches and "null" when the item lacks the property, so tests can
 * tell a skipped item from an item without the property.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.options.addevidence.SourceScope;
import com.selmevik.workflowfornuix.execution.options.addevidencerepository.CustodianMode;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.worker.options.DateFilterIntervalType;
import com.selmevik.workflowfornuix.worker.options.DateFilterScope;
import com.selmevik.workflowfornuix.worker.options.MimeTypeFilterType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import nuix.Case;
import nuix.Item;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EvidenceOperationsTest {
	@Rule
	public TemporaryFolder temporaryFolder = new TemporaryFolder();

	/** A new folder holding the files; each pair of arguments is a file path in it and the file's text. */
	private File folder(String... namesAndTexts) throws Exception {
		File folder = temporaryFolder.newFolder();
		// Arguments must come in pairs. An odd count fails on the i + 1 index.
		for (int i = 0; i < namesAndTexts.length; i += 2) {
			File file = new File(folder, namesAndTexts[i]);
			// Parents are created so that nested paths such as "Ann/a.txt" work.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), namesAndTexts[i + 1].getBytes("UTF-8"));
		}
		return folder;
	}

	private static AddEvidenceOperation addEvidence(String source, String evidenceName) {
		AddEvidenceOperation operation = new AddEvidenceOperation();
		operation.predefined = true;
		operation.source = source;
		operation.evidenceName = evidenceName;
		return operation;
	}

	private static String property(Case kase, String name, String property) throws Exception {
		List<Item> items = kase.search("name:" + name);
		// String.valueOf turns an absent property into the text "null".
		return items.isEmpty() ? "missing" : String.valueOf(items.get(0).getProperties().get(property));
	}

	@Test
	public void evidenceListingGivesCustodiansAndMetadataAndTheFiltersDropItems() throws Exception {
		File files = folder("Ann/a.txt", "alpha", "Ann/b.pdf", "beta", "Bob/c.eml", "Date: Tue, 3 Jun 2008 11:05:30 GMT\n\nold",
				"Bob/d.eml", "Date: Mon, 1 Jun 2020 11:05:30 GMT\n\nnew");
		File listing = new File(files, "listing.tsv");
		// Each listing row becomes an evidence container with a name, a path and a custodian. The
		// extra Project column becomes evidence metadata, which the d.eml assertion checks.
		Files.write(listing.toPath(), ("Name\tPath\tCustodian\tProject\nBox A\t" + files + "/Ann\tAnn\tP1\nBox B\t" + files + "/Bob\tBob\tP2\n").getBytes());
		AddEvidenceOperation addEvidence = addEvidence(listing.getAbsolutePath(), "");
		addEvidence.sourceScope = SourceScope.EVIDENCE_LISTING;
		addEvidence.mimeTypeFilterType = MimeTypeFilterType.NO_MATCH;
		// With NO_MATCH, items matching this MIME filter are dropped, so b.pdf is not loaded.
		addEvidence.mimeTypeFilters.add(new String[] { "application/pdf", "*" });
		addEvidence.dateFilterIntervalType = DateFilterIntervalType.AFTER;
		// The date filter applies to top-level communications only. The assertions show c.eml
		// dropped and d.eml kept, while a.txt, which is not a communication, is unaffected.
		addEvidence.dateFilterScope = DateFilterScope.TOP_LEVEL_COMMUNICATION;
		addEvidence.dateFilterAfter = new Date(1577836800000L);
		ExecutionContext context = WorkflowRun.context();
		WorkflowExecution execution = WorkflowRun.run(context, addEvidence);

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		Case kase = context.workstationCase;
		assertEquals("Ann", kase.search("name:a.txt").get(0).getCustodian());
		assertEquals("P2", kase.search("name:d.eml").get(0).getEvidenceMetadata().get("Project"));
		assertEquals(List.of(), kase.search("name:b.pdf OR name:c.eml"));

		assertTrue(WorkflowRun.run(WorkflowRun.context(), addEvidence(files + "/missing", "Box")).getExecutionLog().contains("Path does not exist: " + files + "/missing"));
		// A bare operation has no source and is rejected with this message.
		assertTrue(WorkflowRun.run(WorkflowRun.context(), new AddEvidenceOperation()).getExecutionLog().contains("A source path is required when not prompting at execution"));
	}

	@Test
	public void deduplicationAtIngestionLoadsDuplicatesAsMetadataOrSkipsThem() throws Exception {
		// All three folders contain the text "alpha" plus one file unique to that load.
		AddEvidenceOperation[] loads = { addEvidence(folder("a.txt", "alpha", "b.txt", "beta").getPath(), "One"),
				addEvidence(folder("a2.txt", "alpha", "c.txt", "gamma").getPath(), "Two"),
				addEvidence(folder("a3.txt", "alpha", "d.txt", "delta").getPath(), "Three") };
		Arrays.stream(loads).forEach(load -> load.deduplicationAtIngestion = true);
		// Only the third load skips duplicates entirely. The first two load duplicates as
		// metadata.
		loads[2].deduplicationActionSkipEntirely = true;
		ExecutionContext context = WorkflowRun.context();
		WorkflowExecution execution = WorkflowRun.run(context, loads);

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		Case kase = context.workstationCase;
		// a2.txt is loaded as a metadata-only duplicate. It points to a.txt's GUID and has empty
		// text.
		assertEquals(kase.search("name:a.txt").get(0).getGuid(), property(kase, "a2.txt", "Load duplicate of"));
		assertEquals("", kase.search("name:a2.txt").get(0).getTextObject().toString());
		assertEquals("true", property(kase, "c.txt", "Load original"));
		// a3.txt was skipped, so no item matches. d.txt was loaded but carries no "Load original"
		// property.
		assertEquals("missing", property(kase, "a3.txt", "Load original"));
		assertEquals("null", property(kase, "d.txt", "Load original"));
		// The ingestion deduplication database is kept in the case's stores.
		assertTrue(new File(kase.getLocation(), "Stores/LoadDeduplicationDatabase/hashesToGuids.bin").isFile());
	}

	@Test
	public void dataSetFilesBecomeEvidenceWithTheirMetadataAndUploadHashes() throws Exception {
		File files = folder("a.txt", "alpha", "b.txt", "beta");
		DataSetMetadata dataSet = new DataSetMetadata("Mailbox export", files.getPath(), List.of("Owner"),
				Map.of("a.txt", List.of("Ann"), "b.txt", List.of("Bob")), Map.of("a.txt", Map.of("MD5", "2C1743A391305FBF367DF8E4F069F9F9")));
		AddEvidenceOperation addEvidence = addEvidence("ds-1", "");
		addEvidence.sourceScope = SourceScope.DATASET;
		ExecutionContext context = WorkflowRun.context();
		WorkflowExecution execution = WorkflowRun.run(context,
				workflow -> ((DataSetOperation) workflow.operations.get(0)).setDataSetsMetadata(Map.of("ds-1", dataSet)), addEvidence);

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		Item a = context.workstationCase.search("name:a.txt").get(0);
		assertEquals("Mailbox export", a.getParent().getName());
		assertEquals(Map.of("Data Set ID", "ds-1", "Data Set Name", "Mailbox export"), a.getEvidenceMetadata());
		// The uploaded MD5 is stored in lowercase.
		assertEquals("2c1743a391305fbf367df8e4f069f9f9", a.getCustomMetadata().get("Upload MD5"));

		// With an empty data-set map, the source id cannot be resolved.
		execution = WorkflowRun.run(WorkflowRun.context(), workflow -> ((DataSetOperation) workflow.operations.get(0)).setDataSetsMetadata(Map.of()), addEvidence);
		assertTrue(execution.getExecutionLog().contains("Data set not found: ds-1"));
	}

	@Test
	public void repositoryRescanLoadsNewFoldersOnlyWithTheirCustodians() throws Exception {
		AddEvidenceRepositoryOperation repository = new AddEvidenceRepositoryOperation();
		repository.source = folder("Ann/a.txt", "alpha", "Bob/b.txt", "beta").getPath();
		// Each top folder becomes evidence named after the folder, with that folder name as
		// custodian.
		repository.custodianMode = CustodianMode.CUSTODIAN_PER_FILE;
		ExecutionContext context = WorkflowRun.context();
		WorkflowExecution execution = WorkflowRun.run(context, repository, new RescanEvidenceRepositoriesOperation(), new RescanEvidenceRepositoriesOperation());

		// The second rescan runs after everything was loaded, so it finds nothing new.
		assertTrue(execution.getExecutionLog().matches("(?s).*Found new evidence: (Ann|Bob).*Loaded 6 items.*No new evidence was found in the repository.*"));
		Item a = context.workstationCase.search("name:a.txt").get(0);
		assertEquals("Ann", a.getParent().getName());
		assertEquals("Ann", a.getCustodian());
	}

	@Test
	public void itemsAreReloadedReplacedStoredAndDeleted() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		File source = WorkflowRun.load(context, "Ann", "a.txt", "alpha", "b.txt", "beta", "c.txt", "gamma");
		// The source file is rewritten after loading, so reloading a.txt must pick up the new
		// text.
		Files.write(new File(source, "a.txt").toPath(), "alpha two".getBytes());
		Case kase = context.workstationCase;
		// The replacement file is named after b.txt's GUID, and that is how replace matches it to
		// a single item.
		File replacements = folder(kase.search("name:b.txt").get(0).getGuid() + ".txt", "beta replaced");
		// c.txt is the only tagged item. The assertions show that the delete operation, left at
		// its defaults, removes it.
		context.nuixUtilities.getBulkAnnotater().addTag("Items to delete", kase.search("name:c.txt"));
		ReloadItemsOperation reload = new ReloadItemsOperation();
		reload.scope = "name:a.txt";
		ReplaceItemsOperation replace = new ReplaceItemsOperation();
		replace.sourceFolder = replacements.getPath();
		PopulateBinaryStoreOperation populate = new PopulateBinaryStoreOperation();
		populate.scope = "name:*.txt";
		WorkflowExecution execution = WorkflowRun.run(context, reload, replace, populate, new DeleteItemsOperation());

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		assertTrue(execution.getExecutionLog().matches("(?s).*Reloaded 1 item.*Matched 1 item.*binary store of 3 items.*Deleted 1 item.*"));
		assertEquals("alpha two", kase.search("name:a.txt").get(0).getTextObject().toString());
		assertEquals("beta replaced", kase.search("name:b.txt").get(0).getTextObject().toString());
		assertEquals(List.of(), kase.search("name:c.txt"));
		// The temporary populate folder no longer exists once the run finishes.
		assertFalse(new File(kase.getLocation(), "temp/populate-binary-store").exists());
	}
}
