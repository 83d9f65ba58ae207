/*
 * Exercises the digest-list operations against a case holding three text items, two of which share
 * the text "beta". Those operations add, remove, export, import, intersect and delete lists.
 * load() runs before every test, so each test starts with its own fresh context and case. Results
 * are checked by reading the list's .hash file straight from the case through hashes(). That
 * helper checks the magic bytes and that no MD5 is stored twice.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmevik.utils.digestlist.DigestLocation;
import com.selmevik.utils.digestlist.DigestOperation;
import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.Before;
import org.junit.Test;

public class DigestListOperationsTest {
	/**
	 * Expected lowercase hex MD5s of the item texts. b.txt and c.txt both yield BETA.
	 */
	private static final String ALPHA = DigestUtils.md5Hex("alpha");
	private static final String BETA = DigestUtils.md5Hex("beta");
	private ExecutionContext context;
	private File lists;

	@Before
	public void load() throws Exception {
		context = WorkflowRun.context();
		WorkflowRun.load(context, "Ann", "a.txt", "alpha", "b.txt", "beta", "c.txt", "beta");
		// Case digest lists are stored here as <name>.hash.
		lists = new File(context.workstationCase.getLocation(), "Stores/User Data/Digest Lists");
	}

	/**
	 * createIfDoesntExist is on, so the first add in a workflow creates the list.
	 */
	private static AddItemsToDigestListOperation add(String scope, String listName) {
		AddItemsToDigestListOperation add = new AddItemsToDigestListOperation();
		add.scope = scope;
		add.digestListName = listName;
		add.createIfDoesntExist = true;
		return add;
	}

	/** The hex MD5s stored after the 13-byte header of a case digest list. */
	private Set<String> hashes(String listName) throws Exception {
		byte[] bytes = Files.readAllBytes(new File(lists, listName + ".hash").toPath());
		// Only the four magic bytes are checked; the remaining header bytes up to offset 13 are
		// not inspected.
		assertEquals("F2DL", new String(bytes, 0, 4, "US-ASCII"));
		Set<String> hashes = new HashSet<>();
		// Each record is a raw 16-byte MD5. A 45-byte file holds records at offsets 13 and 29.
		for (int i = 13; i < bytes.length; i += 16) {
			hashes.add(Hex.encodeHexString(Arrays.copyOfRange(bytes, i, i + 16)));
		}
		// Comparing the set size with the record count makes any duplicate record fail the test.
		assertEquals((bytes.length - 13) / 16, hashes.size());
		return hashes;
	}

	@Test
	public void itemsMd5sAreAddedOnceToANewListAndAMissingListIsAnError() throws Exception {
		// "Other" is never created, and creation is switched off for it.
		AddItemsToDigestListOperation missing = add("*", "Other");
		missing.createIfDoesntExist = false;

		// The first add matches only a.txt's text and stores ALPHA. The second add over everything
		// finds ALPHA already present, and b.txt and c.txt share BETA. Each add therefore adds a
		// single new hash.
		WorkflowExecution execution = WorkflowRun.run(context, add("alpha", "List"), add("*", "List"), missing);

		assertEquals(Set.of(ALPHA, BETA), hashes("List"));
		assertTrue(execution.getExecutionLog().contains("Found 2 items without a valid MD5"));
		assertTrue(execution.getExecutionLog().contains("Added 1 hash"));
		assertTrue(execution.getExecutionLog().contains("Digest list Other could not be found"));
	}

	@Test
	public void itemsMd5sAreRemovedFromTheList() throws Exception {
		RemoveItemsFromDigestListOperation remove = new RemoveItemsFromDigestListOperation();
		// Removing by b.txt drops BETA even though c.txt, which has the same hash, is still in the
		// case.
		remove.scope = "name:b.txt";
		remove.digestListName = "List";

		WorkflowExecution execution = WorkflowRun.run(context, add("*", "List"), remove);

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		assertEquals(Set.of(ALPHA), hashes("List"));
	}

	@Test
	public void listIsExportedAsHexLinesAndImportedFromACsvMd5Column() throws Exception {
		File folder = Files.createTempDirectory("digests").toFile();
		DigestListExportOperation export = new DigestListExportOperation();
		export.digestListName = "List";
		export.exportLocation = new File(folder, "out/list.txt").getPath();
		File csv = new File(folder, "in.csv");
		// The MD5 column is found by its "MD5 Digest" header, and an uppercase hex value is
		// accepted. The value "123" is not a valid hash and is counted as invalid.
		Files.writeString(csv.toPath(), "Name, MD5 Digest\nb.txt, " + BETA.toUpperCase() + "\nbad, 123\n");
		DigestListImportOperation imported = new DigestListImportOperation();
		imported.digestListName = "Imported";
		imported.importFromLocation = csv.getPath();

		WorkflowExecution execution = WorkflowRun.run(context, add("*", "List"), export, imported);

		// The output folder "out" does not exist beforehand, so reading the file proves the export
		// created it. Lines are compared as a set because their order is not fixed.
		assertEquals(Set.of(ALPHA, BETA), new HashSet<>(Files.readAllLines(new File(export.exportLocation).toPath())));
		assertEquals(Set.of(BETA), hashes("Imported"));
		assertTrue(execution.getExecutionLog().contains("Found 1 invalid hash"));
	}

	@Test
	public void listsAreIntersectedAndAnExistingResultIsKeptWithoutOverwrite() throws Exception {
		ManageDigestListsOperation intersect = new ManageDigestListsOperation();
		intersect.digestListA = "All";
		intersect.digestListB = "Beta";
		intersect.resultName = "Both";
		intersect.digestOperation = DigestOperation.INTERSECT;
		// This operation leaves digestOperation at its default and targets the same result name.
		// Because "Both" already exists, it is reported and not overwritten.
		ManageDigestListsOperation again = new ManageDigestListsOperation();
		again.digestListA = "All";
		again.digestListB = "Beta";
		again.resultName = "Both";

		WorkflowExecution execution = WorkflowRun.run(context, add("*", "All"), add("beta", "Beta"), intersect, again);

		// All holds ALPHA and BETA and Beta holds only BETA, so the intersection is BETA alone.
		assertEquals(Set.of(BETA), hashes("Both"));
		assertTrue(execution.getExecutionLog().contains("Resulting digest list already exists"));
	}

	@Test
	public void listIsDeletedFromTheChosenLocationsAndOneLocationIsNeeded() throws Exception {
		DeleteDigestListOperation delete = new DeleteDigestListOperation();
		delete.digestListName = "List";
		// Only the case location is chosen.
		delete.digestLocations = new HashSet<>(Set.of(DigestLocation.CASE));
		DeleteDigestListOperation nowhere = new DeleteDigestListOperation();
		nowhere.digestListName = "List";
		nowhere.digestLocations.clear();

		WorkflowRun.run(context, add("*", "List"), delete);

		assertFalse(new File(lists, "List.hash").exists());
		// The prerequisite check is called directly, without running, once the default locations
		// have been cleared.
		assertEquals(List.of("At least one location must be selected"), nowhere.getPrerequisites(Operation.PrerequisitesActivity.RUN_INTERACTIVE));
	}
}
