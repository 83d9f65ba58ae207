/*
 * Checks the operations that write custom metadata, tags and custodians onto items in small loaded
 * cases. Each test builds its inputs on disk: metadata CSVs keyed by GUID, a Google Vault XML
 * loaded with the items it describes, or a data-set folder. It then runs the operations in one
 * workflow and reads each item's metadata back. Expected failures are checked as log messages
 * within the same run, so later operations still run after an earlier one logs a problem.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.options.addevidence.SourceScope;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nuix.Case;
import nuix.Item;

import org.junit.Test;

public class MetadataOperationsTest {

	@Test
	public void customMetadataIsAssignedFromCsvRemovedAndDomainFieldsGenerated() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "apple", "b.txt", "pear",
				"d.eml", "From: Jane <jane@acme.com>\nTo: bob@other.org, carl@acme.com\nCc: dan@mail.acme.com\n\nhi");
		Case kase = (Case) context.workstationCase;
		File csv = File.createTempFile("metadata", ".csv");
		Files.write(csv.toPath(), ("GUID,Colour,Size\n" + kase.search("name:a.txt").get(0).getGuid() + ",red,big\n"
				+ kase.search("name:b.txt").get(0).getGuid() + ",green,small\n").getBytes());
		AssignCustomMetadataOperation assign = new AssignCustomMetadataOperation();
		// An empty scope leaves selection to the GUIDs listed in the CSV.
		assign.scope = "";
		assign.metadataFile = csv.getAbsolutePath();
		RemoveCustomMetadataOperation remove = new RemoveCustomMetadataOperation();
		remove.scope = "name:a.txt";
		// Each field name is wrapped in a one-element array; "Weight" was never assigned, so its
		// removal is logged as not found.
		remove.customMetadataFieldNames = new ArrayList<>(List.of(new String[] { "Size" }, new String[] { "Weight" }));
		GenerateDomainFieldsOperation domains = new GenerateDomainFieldsOperation();
		domains.resultsOutputCustomMetadata = true;
		domains.resultsCsvPath = csv.getAbsolutePath() + ".domains.csv";

		File wrongCsv = File.createTempFile("metadata", ".csv");
		// A first column named Name is rejected, because rows must be keyed by GUID or DocID.
		Files.write(wrongCsv.toPath(), "Name,Colour\na.txt,red\n".getBytes());
		AssignCustomMetadataOperation wrongAssign = new AssignCustomMetadataOperation();
		wrongAssign.metadataFile = wrongCsv.getAbsolutePath();

		WorkflowExecution execution = WorkflowRun.run(context, assign, remove, domains, wrongAssign);

		assertTrue(execution.getExecutionLog().contains("Custom metadata field not found: Weight"));
		// Only Size was removed from a.txt; b.txt, outside that scope, keeps both fields.
		assertEquals(Map.of("Colour", "red"), kase.search("name:a.txt").get(0).getCustomMetadata());
		assertEquals(Map.of("Colour", "green", "Size", "small"), kase.search("name:b.txt").get(0).getCustomMetadata());
		Map<String, Object> email = kase.search("name:d.eml").get(0).getCustomMetadata();
		// The domains from From, To and Cc are deduplicated, sorted and joined with "; ".
		assertEquals("acme.com; mail.acme.com; other.org", email.get("All Domains"));
		assertEquals("mail.acme.com", email.get("CC Domains"));
		// The CSV row repeats those values column by column and ends with an empty field.
		assertTrue(Files.readAllLines(new File(domains.resultsCsvPath).toPath()).get(1).endsWith(",acme.com; mail.acme.com; other.org,acme.com; other.org,acme.com,mail.acme.com,"));
		assertTrue(execution.getExecutionLog().contains("The first column must be GUID or DocID"));

		// With both outputs off, the operation has nowhere to write and says so.
		domains.resultsOutputCsv = false;
		domains.resultsOutputCustomMetadata = false;
		assertTrue(WorkflowRun.run(context, domains).getExecutionLog().contains("No output method selected"));
	}

	@Test
	public void appendedCustomMetadataSplitsPreviousValuesOnAPipeLiterally() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "apple");
		Case kase = (Case) context.workstationCase;
		String guid = kase.search("name:a.txt").get(0).getGuid();
		AssignCustomMetadataOperation[] assigns = new AssignCustomMetadataOperation[2];
		String[] colours = { "red", "blue" };
		// Two CSVs each give a different Colour to the same item, and each is appended with "|" as
		// the separator.
		for (int i = 0; i < 2; i++) {
			File csv = File.createTempFile("metadata", ".csv");
			Files.write(csv.toPath(), ("GUID,Colour\n" + guid + "," + colours[i] + "\n").getBytes());
			assigns[i] = new AssignCustomMetadataOperation();
			assigns[i].scope = "";
			assigns[i].metadataFile = csv.getAbsolutePath();
			assigns[i].appendToPreviousMetadata = true;
			assigns[i].separator = "|";
		}

		WorkflowRun.run(context, assigns);

		// The newer value comes first, and "|", which is a regex metacharacter, joins the values
		// literally: blue then red gives "blue|red".
		assertEquals("blue|red", kase.search("name:a.txt").get(0).getCustomMetadata().get("Colour"));
	}

	@Test
	public void googleVaultMetadataIsAssociatedByFileName() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		String xml = "<Root><Batch><Documents><Document DocID=\"1\"><Tags>"
				+ "<Tag TagName=\"#Author\" TagDataType=\"Text\" TagValue=\"jane@example.com\"/>"
				+ "<Tag TagName=\"#DateCreated\" TagDataType=\"DateTime\" TagValue=\"2020-01-02T03:04:05Z\"/>"
				+ "<Tag TagName=\"Labels\" TagDataType=\"Text\" TagValue=\"Native\"/></Tags>"
				+ "<Files><File FileType=\"Native\"><ExternalFile FileName=\"Report.docx\"/></File></Files></Document>"
				+ "<Document DocID=\"2\"><Tags/><Files><File FileType=\"Text\"><ExternalFile FileName=\"Gone.pdf\"/></File></Files></Document>"
				+ "</Documents></Batch></Root>";
		// The XML describes Report.docx and Gone.pdf; only Report.docx is loaded, which leaves one
		// record unmatched.
		WorkflowRun.load(context, "Jane", "metadata.xml", xml, "Report.docx", "report", "Notes.txt", "notes");
		AssociateGoogleVaultMetadataOperation vault = new AssociateGoogleVaultMetadataOperation();
		// Only top-level items are in scope.
		vault.scope = "flag:top_level";

		WorkflowExecution execution = WorkflowRun.run(context, vault);

		assertTrue(execution.getExecutionLog().contains("Could not match 1 metadata record"));
		Case kase = (Case) context.workstationCase;
		Map<String, Object> metadata = kase.search("name:Report.docx").get(0).getCustomMetadata();
		assertEquals("jane@example.com", metadata.get("#Author"));
		// The DateTime value is stored with milliseconds added.
		assertEquals("2020-01-02T03:04:05.000Z", metadata.get("#DateCreated"));
		// Notes.txt has no record in the XML, so it gets no metadata.
		assertTrue(kase.search("name:Notes.txt").get(0).getCustomMetadata().isEmpty());
	}

	/** Data sets are handed to the operations by the program that submits the workflow; here the test does it. */
	@Test
	public void dataSetMetadataBecomesTagsCustomMetadataAndCustodians() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		File folder = Files.createTempDirectory("dataset").toFile();
		Files.write(new File(folder, "a.txt").toPath(), "apple".getBytes());
		Files.write(new File(folder, "b.txt").toPath(), "pear".getBytes());
		// The first column is Custodian, and b.txt has a blank custodian, which gives the "no
		// custodian" count of one.
		DataSetMetadata dataSet = new DataSetMetadata("Set one", folder.getAbsolutePath(), List.of("Custodian", "Department"),
				Map.of("a.txt", List.of("Anna", "Legal"), "b.txt", List.of("", "Sales")), null);
		AddEvidenceOperation add = new AddEvidenceOperation();
		add.predefined = true;
		add.sourceScope = SourceScope.DATASET;
		// The source "DS1" must match the key of the map handed to the operations below.
		add.source = "DS1";
		AssignDataSetMetadataOperation assign = new AssignDataSetMetadataOperation();
		assign.assignAsCustomMetadata = true;
		DetectAndAssignCustodiansOperation detect = new DetectAndAssignCustodiansOperation();
		detect.interactiveAssignment = false;
		detect.automaticDetectionFromPST = false;
		detect.setCustodiansFromDataSetMetadata = true;
		WorkflowExecution execution = WorkflowRun.run(context, workflow -> {
			// Every operation is cast to DataSetOperation, so each operation passed to this run
			// must implement it.
			for (Operation operation : workflow.operations) {
				((DataSetOperation) operation).setDataSetsMetadata(Map.of("DS1", dataSet));
			}
		}, add, assign, detect);

		assertTrue(execution.getExecutionLog().contains("1 data set file has no custodian"));
		Case kase = (Case) context.workstationCase;
		Item a = kase.search("name:a.txt").get(0);
		assertEquals("Anna", a.getCustodian());
		assertEquals("Legal", a.getCustomMetadata().get("Department"));
		// The Custodian column becomes the item's custodian, not a custom metadata field.
		assertFalse(a.getCustomMetadata().containsKey("Custodian"));
		// Department is also written as a tag under "Source", in the form Source|Department|value.
		assertEquals(List.of("Source|Department|Sales"), List.copyOf(kase.search("name:b.txt").get(0).getTags()));
		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
	}
}
