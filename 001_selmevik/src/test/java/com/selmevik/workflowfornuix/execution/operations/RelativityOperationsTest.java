/*
 * Runs the Relativity operations against a RelativityServer that start() launches with one admin
 * user and a workspace named Matter, and that stop() shuts down after each test. start() also
 * loads three text items and installs the client into a bin folder under a fresh temp folder.
 * Helpers build the use-workspace operation, a default production set, a production, export and
 * upload chain, and files in the temp folder. run() returns the execution log. Tests check the
 * server's folders, documents and fields, and the parameters the operations set.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.options.export.LegalExportType;
import com.selmevik.workflowfornuix.execution.options.legalexport.EndpointType;
import com.selmevik.workflowfornuix.execution.options.script.ScriptType;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.relativity.RelativityClient;
import standin.relativity.RelativityServer;

public class RelativityOperationsTest {
	private ExecutionContext context;
	private RelativityServer server;
	private String host;
	/**
	 * Artifact ID returned by addWorkspace, used to read Matter's folders and documents from the
	 * server.
	 */
	private long workspace;
	private File out;

	@Before
	public void start() throws Exception {
		context = WorkflowRun.context();
		WorkflowRun.load(context, "Alice", "a.txt", "alpha", "b.txt", "bravo", "c.txt", "charlie");
		out = Files.createTempDirectory("relativity").toFile();
		context.binariesLocation = out + "/bin";
		RelativityClient.install(context.binariesLocation, "10.3.170.1");
		server = new RelativityServer();
		// start(0) returns the port it bound, and that port becomes part of the host the
		// operations connect to.
		host = "127.0.0.1:" + server.start(0);
		server.addUser("admin", "secret");
		workspace = server.addWorkspace("Matter");
	}

	@After
	public void stop() {
		server.stop();
	}

	private UseRelativityWorkspaceOperation use(String name, String password) {
		UseRelativityWorkspaceOperation use = new UseRelativityWorkspaceOperation();
		use.hostname = host;
		use.username = "admin";
		use.password = password;
		use.endpointType = EndpointType.HTTP;
		use.workspaceIdentifier = name;
		// A backslash-separated path; the server reports the folders it creates as "Loads" and
		// "Loads/Vol1".
		use.folderPath = "Loads\\Vol1";
		return use;
	}

	private String run(Operation... operations) throws Exception {
		// Resets nuixCase to the workstation case before every run, so each run acts on the case
		// that start() loaded.
		context.nuixCase = context.workstationCase;
		return WorkflowRun.run(context, operations).getExecutionLog();
	}

	/**
	 * The scope flag:audited covers the three loaded items, which the upload test expects as
	 * ABC0000001 to ABC0000003.
	 */
	private static AddToProductionSetOperation production() {
		AddToProductionSetOperation production = new AddToProductionSetOperation();
		production.scope = "flag:audited";
		production.productionSetName = "Volume 1";
		production.documentIdPrefix = "ABC";
		return production;
	}

	/** Production set, Concordance legal export, workspace and load file upload, then the given operation. */
	private Operation[] uploaded(Operation next) {
		LegalExportOperation export = new LegalExportOperation();
		export.exportFolder = out + "/export";
		export.legalExportType = LegalExportType.CONCORDANCE;
		// Order matters: the production set numbers the items before the export writes them, and
		// the workspace is chosen before the upload sends the load file into its folder.
		return new Operation[] {production(), export, use("Matter", "secret"), new RelativityLoadfileUploadOperation(), next};
	}

	private File write(String name, String text) throws Exception {
		return Files.write(new File(out, name).toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	@Test
	public void useWorkspaceCreatesTheFolderPathAndRefusesWrongCredentialsOrWorkspace() throws Exception {
		run(use("Matter", "secret"));
		assertEquals(Set.of("Loads", "Loads/Vol1"), server.getFolders(workspace).keySet());
		// Use-workspace stores the artifact ID of the last folder in the path as the
		// {relativity_folder_id} parameter, as a string.
		assertEquals("" + server.getFolders(workspace).get("Loads/Vol1"), context.getExecutionCustomParameters().get("{relativity_folder_id}").getValue());
		// The same context is reused, so a wrong password or an unknown workspace name fails with
		// its own error message.
		assertTrue(run(use("Matter", "wrong")).contains("Error:Cannot connect to Relativity with supplied credentials"));
		assertTrue(run(use("Other", "secret")).contains("Error:No workspaces match the name provided"));
	}

	@Test
	public void loadfileUploadSendsTheLegalExportIntoTheWorkspaceFolder() throws Exception {
		// The Name field exists before the upload, so the load file's Name column fills it; b.txt
		// is the second document, ABC0000002.
		server.addField(workspace, "Name");
		run(uploaded(new PlaceholderOperation()));
		Map<String, Map<String, Object>> documents = server.getDocuments(workspace);
		assertEquals(Set.of("ABC0000001", "ABC0000002", "ABC0000003"), documents.keySet());
		assertEquals("b.txt", documents.get("ABC0000002").get("Name"));
		assertEquals(server.getFolders(workspace).get("Loads/Vol1"), documents.get("ABC0000002").get("Folder Artifact ID"));
	}

	@Test
	public void metadataOverlayUpdatesLoadedDocumentsAndTagsItemsNotInRelativity() throws Exception {
		run(uploaded(new PlaceholderOperation()));
		server.addField(workspace, "Tags");
		// The Tags field and the Hot tag on a.txt are added after the upload, so only the overlay
		// can carry the tag to ABC0000001.
		context.nuixUtilities.getBulkAnnotater().addTag("Hot", context.workstationCase.searchUnsorted("name:a.txt"));
		run(use("Matter", "secret"), new RelativityMetadataOverlayOperation());
		assertEquals("Hot", server.getDocuments(workspace).get("ABC0000001").get("Tags"));

		server.addWorkspace("Empty");
		// Its own load file, since the default name of the first one holds only the second it was made in.
		RelativityMetadataOverlayOperation overlay = new RelativityMetadataOverlayOperation();
		overlay.exportLocation = "{case_folder}/Export/Empty.dat";
		// The Empty workspace holds none of the three documents, so every item fails to load and
		// each one is tagged under the failed-items tag.
		assertTrue(run(use("Empty", "secret"), overlay).contains("Warning:3 items could not be loaded"));
		assertEquals(3, context.workstationCase.count("tag:\"Acmeflow|Failed Items|Metadata Overlay\""));
	}

	@Test
	public void csvOverlayUpdatesTheNamedDocumentsAndWarnsOfUnknownOnes() throws Exception {
		server.addField(workspace, "Name");
		RelativityCsvOverlayOperation overlay = new RelativityCsvOverlayOperation();
		// One known control number and one unknown one, so one line updates a document and one
		// line is reported as not loaded.
		overlay.overlayLocation = write("overlay.csv", "Control Number,Name\nABC0000002,renamed\nXYZ0000009,lost\n").getPath();
		String log = run(uploaded(overlay));
		assertEquals("renamed", server.getDocuments(workspace).get("ABC0000002").get("Name"));
		assertTrue(log.contains("Warning:1 line could not be loaded"));

		ScriptOperation missingWorkspace = new ScriptOperation();
		missingWorkspace.scriptType = ScriptType.PYTHON;
		// Overwrites the workspace ID parameter set by use-workspace with an ID that no workspace
		// on the server has, so the client exits with code 1.
		missingWorkspace.scriptCode = "parameters.put('{relativity_workspace_id}', '999')";
		assertTrue(run(use("Matter", "secret"), missingWorkspace, overlay).contains("Error:Relativity client exited with code 1"));
	}

	@Test
	public void propertyQuerySetsParametersFromWorkspaceFields() throws Exception {
		RelativityPropertyQueryOperation query = new RelativityPropertyQueryOperation();
		// Each pair maps a parameter name to a workspace field; the Matter workspace reports
		// Status as Active and Name as Matter.
		query.parametersToProperties = new ArrayList<>(List.of(new String[] {"{matter_status}", "Status"}, new String[] {"{matter_name}", "Name"}));
		run(use("Matter", "secret"), query);
		assertEquals("Active", context.getExecutionCustomParameters().get("{matter_status}").getValue());
		assertEquals("Matter", context.getExecutionCustomParameters().get("{matter_name}").getValue());

		query.parametersToProperties = new ArrayList<>(List.<Object[]>of(new String[] {"{x}", "Missing Field"}));
		assertTrue(run(use("Matter", "secret"), query).contains("Error:Could not find the properties: Missing Field"));
	}

	@Test
	public void listDocumentsWritesTheIdentifiersAndTagsTheMatchingItems() throws Exception {
		// A page size of 1 puts each document on its own page, so both IDs appear only if the
		// listing reads past the first page.
		server.setPageSize(1);
		RelativityLoadfileUploadOperation upload = new RelativityLoadfileUploadOperation();
		// The load file holds only ABC0000001 and ABC0000003, so the listing writes those two and
		// only a.txt and c.txt are tagged; the second count shows b.txt stayed untagged.
		upload.loadfileLocation = write("loadfile.csv", "Control Number\nABC0000001\nABC0000003\n").getPath();
		ListRelativityDocumentsOperation list = new ListRelativityDocumentsOperation();
		list.exportLocation = out + "/ids.txt";
		run(production(), use("Matter", "secret"), upload, list);
		assertEquals(List.of("ABC0000001", "ABC0000003"), Files.readAllLines(new File(out, "ids.txt").toPath()));
		assertEquals(2, context.workstationCase.count("tag:\"Items in Relativity\" AND (name:a.txt OR name:c.txt)"));
		assertEquals(2, context.workstationCase.count("tag:\"Items in Relativity\""));
	}

	@Test
	public void createFoldersMakesEachListedPathUnderTheWorkspaceFolder() throws Exception {
		RelativityCreateFoldersOperation create = new RelativityCreateFoldersOperation();
		// A\B is listed twice, yet each folder appears once in the result, and its parent A is
		// created too.
		create.folderListingLocation = write("folders.csv", "Folder Path\nA\\B\nC\nA\\B\n").getPath();
		run(use("Matter", "secret"), create);
		assertEquals(Set.of("Loads", "Loads/Vol1", "Loads/Vol1/A", "Loads/Vol1/A/B", "Loads/Vol1/C"), server.getFolders(workspace).keySet());

		// A header without the expected column makes the operation fail with a header error.
		create.folderListingLocation = write("bad.csv", "Name\nA\n").getPath();
		assertTrue(run(use("Matter", "secret"), create).contains("Error:Listing column header must contain"));
	}
}
