/*
 * Runs export operations against a case loaded with three items under one custodian: two text
 * files and an email. Each test sets public fields on fresh operation objects, passes them through
 * run(), and then inspects what was written under a new temporary folder. run() returns the
 * execution log rather than the execution. Misconfigured operations are checked only through
 * messages in that log.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.options.export.LegalExportType;
import com.selmevik.workflowfornuix.execution.options.legalexport.MailType;
import com.selmevik.workflowfornuix.execution.options.sorting.SortOrder;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import nuix.Case;

import org.junit.Before;
import org.junit.Test;

public class ExportOperationsTest {
	private ExecutionContext context;
	private File out;

	@Before
	public void loadCase() throws Exception {
		// A new context and case are built before every test, so item counts and tags never carry
		// over between tests.
		context = WorkflowRun.context();
		// The arguments after the custodian alternate item name and content; the later assertions
		// on file names and indexed words depend on this content.
		WorkflowRun.load(context, "Alice", "a.txt", "alpha words here", "b.eml", "From: x@y.z\nTo: q@r.s\nSubject: Hi\n\nbravo body", "c.txt", "charlie");
		out = Files.createTempDirectory("export").toFile();
	}

	private String run(Operation... operations) throws Exception {
		// nuixCase is reset to the workstation case before every run, so a second run in the same
		// test works on the loaded case whatever an earlier run left in that field.
		context.nuixCase = context.workstationCase;
		return WorkflowRun.run(context, operations).getExecutionLog();
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String read(ZipFile zip, String entry) throws Exception {
		// A missing entry makes getEntry return null, so the read fails with an exception instead
		// of returning empty text.
		return new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
	}

	@Test
	public void exportItemsConsolidatesItsPartsAndRefusesAFolderInUse() throws Exception {
		ExportItemsOperation export = new ExportItemsOperation();
		export.exportFolder = out.getPath();
		// Splitting three items at two per part gives parts of two and one item, which is why two
		// numbered summary reports appear at the top level.
		export.exportSplitAt = 2;
		// With consolidation, both parts share a single Items folder; a native whose text file
		// would clash by name gets a _1 suffix, as in a.txt and a_1.txt.
		export.exportConsolidateSplits = true;
		run(export);
		assertEquals(Set.of("Items", "summary-report_1.html", "summary-report_2.html"), Set.of(out.list()));
		assertEquals(Set.of("a.txt", "a_1.txt", "b.eml", "b.txt", "c.txt", "c_1.txt"), Set.of(new File(out, "Items").list()));
		assertTrue(read(new File(out, "summary-report_1.html")).contains("<td>Alice</td>"));

		ExportItemsOperation again = new ExportItemsOperation();
		again.exportFolder = out.getPath();
		// Exporting into the folder the first run already filled is refused, and the message
		// carries the canonical path rather than the path as given.
		assertTrue(run(again).contains("The export folder is not empty: " + out.getCanonicalPath()));
	}

	@Test
	public void legalExportZipsTheEdrmLoadFileAndHtmlMailOfTheProductionSet() throws Exception {
		AddToProductionSetOperation production = new AddToProductionSetOperation();
		production.scope = "flag:audited";
		production.productionSetName = "Volume 1";
		production.documentIdPrefix = "ABC";
		LegalExportOperation export = new LegalExportOperation();
		// The placeholder resolves to the production set name, which is why the zip is expected
		// under "Volume 1".
		export.exportFolder = out + "/{export_production_set_name}";
		export.legalExportType = LegalExportType.EDRM_XML_ZIP;
		export.mailTypeEnabled = true;
		export.mailType = MailType.HTML;
		run(production, export);
		try (ZipFile zip = new ZipFile(new File(out, "Volume 1/loadfile.zip"))) {
			assertEquals(7, zip.size());
			// DocIDs are the prefix followed by a seven-digit number; the third document gets
			// ABC0000003.
			assertTrue(read(zip, "loadfile.xml").contains("<Document DocID=\"ABC0000003\">"));
			// The mail file's name is not fixed, so it is found by its .html extension.
			String mail = zip.stream().filter(entry -> entry.getName().endsWith(".html")).findFirst().get().getName();
			assertTrue(read(zip, mail).contains("<p>From: x@y.z</p><pre>bravo body</pre>"));
		}

		LegalExportOperation unnamed = new LegalExportOperation();
		// A name made only of blanks counts as unspecified.
		unnamed.productionSetName = " ";
		assertTrue(run(unnamed).contains("Legal Export: The production set name must be specified"));
	}

	@Test
	public void metadataExportWritesTheProfileAsCsvOrAsConcordanceInOrder() throws Exception {
		MetadataExportOperation csv = new MetadataExportOperation();
		csv.scope = "flag:audited";
		csv.exportLocation = out + "/items.csv";
		MetadataExportOperation dat = new MetadataExportOperation();
		dat.scope = csv.scope;
		dat.sortOrder = SortOrder.POSITION;
		dat.exportLocation = out + "/items.dat";
		run(csv, dat);
		List<String> rows = Files.readAllLines(new File(out, "items.csv").toPath());
		assertTrue(rows.get(0).startsWith("\uFEFFName,GUID,Path Name,Kind,Mime Type"));
		assertTrue(rows.stream().anyMatch(row -> row.startsWith("b.eml,") && row.contains(",email,message/rfc822,") && row.endsWith(",Alice")));
		List<String> ordered = Files.readAllLines(new File(out, "items.dat").toPath());
		// Four lines are the header plus one line for each of the three audited items.
		assertEquals(4, ordered.size());
		// Every field starts with the þ quote character; with POSITION order, a.txt comes first
		// and c.txt last.
		assertTrue(ordered.get(1).startsWith("\u00fea.txt\u00fe\u0014") && ordered.get(3).startsWith("\u00fec.txt\u00fe"));

		MetadataExportOperation missing = new MetadataExportOperation();
		missing.metadataProfile = "Missing";
		assertTrue(run(missing).contains("Metadata Export: Cannot find metadata profile Missing"));
	}

	@Test
	public void logicalImageExportZipsTheFilesOfTheScope() throws Exception {
		LogicalImageExportOperation export = new LogicalImageExportOperation();
		export.exportFolder = out.getPath();
		export.scope = "name:b.eml OR name:c.txt";
		run(export);
		try (ZipFile zip = new ZipFile(new File(out, "logical-image.zip"))) {
			// Three lines are the header plus the two items that match the scope.
			assertEquals(3, read(zip, "items.csv").split("\n").length);
			// Each item's file is stored under a numbered evidence folder, so the number is
			// matched with a pattern.
			assertTrue(zip.stream().anyMatch(entry -> entry.getName().matches("Evidence/evidence\\d+/c.txt")));
		}
	}

	@Test
	public void logicalImageExportOfAnEmptyScopeStillFinishesTheImage() throws Exception {
		LogicalImageExportOperation export = new LogicalImageExportOperation();
		export.exportFolder = out.getPath();
		export.scope = "name:nothing.txt";
		run(export);
		try (ZipFile zip = new ZipFile(new File(out, "logical-image.zip"))) {
			// Even with no matching item, the image is finished with a header-only items.csv.
			assertEquals("guid,path,md5\n", read(zip, "items.csv"));
		}
	}

	@Test
	public void caseSubsetExportCopiesTheScopeWithItsTagsIntoANewCase() throws Exception {
		// Only a.txt is tagged, so the scope "tag:Hot" selects just that item.
		context.nuixUtilities.getBulkAnnotater().addTag("Hot", context.nuixCase.searchUnsorted("name:a.txt"));
		CaseSubsetExportOperation export = new CaseSubsetExportOperation();
		export.exportFolder = out.getPath();
		export.scope = "tag:Hot";
		run(export);
		Case subset = context.nuixUtilities.getCaseFactory().open(out);
		assertEquals("Test case Subset", subset.getName());
		// The new case holds three items, but only the item that contains "alpha" keeps the Hot
		// tag.
		assertEquals(3, subset.count(""));
		assertEquals(1, subset.count("tag:Hot AND alpha"));
		subset.close();
	}

	@Test
	public void wordListExportWritesTheSortedWordsOfTheScope() throws Exception {
		WordListExportOperation export = new WordListExportOperation();
		export.scope = "flag:audited";
		export.exportLocation = out + "/words.txt";
		run(export);
		// The words come from all three items, deduplicated and sorted, with a byte order mark
		// before the first line.
		assertEquals(List.of("\uFEFFalpha", "body", "bravo", "charlie", "here", "words"), Files.readAllLines(new File(out, "words.txt").toPath()));

		WordListExportOperation badPattern = new WordListExportOperation();
		// "[" is not a valid regular expression, so the pattern syntax error text reaches the log.
		badPattern.splitRegex = "[";
		assertTrue(run(badPattern).contains("Error:Unclosed character class"));
	}
}
