/*
 * Runs the report operations over a case holding a custodian's a.txt, an email and a text file in
 * a sub folder, then reads the resulting workbooks with Apache POI. row() flattens one sheet row
 * into its non-empty formatted cell texts joined by "|", so an assertion can compare a whole row
 * at once. run() points nuixCase at the workstation case before each run and returns the log.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selmevik.workflowfornuix.WorkflowRun;
import com.selmevik.workflowfornuix.execution.options.report.ReportView;
import com.selmevik.workflowfornuix.execution.options.report.SizeUnit;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Before;
import org.junit.Test;

public class ReportOperationsTest {
	private ExecutionContext context;
	private File out;

	@Before
	public void loadCase() throws Exception {
		context = WorkflowRun.context();
		WorkflowRun.load(context, "Alice", "a.txt", "alpha", "sub/b.eml", "From: x@y.z\nTo: q@r.s\nSubject: Hi\n\nbravo", "sub/c.txt", "charlie");
		out = Files.createTempDirectory("report").toFile();
	}

	private String run(Operation... operations) throws Exception {
		context.nuixCase = context.workstationCase;
		return WorkflowRun.run(context, operations).getExecutionLog();
	}

	/** The non-empty cell texts of a row of a sheet, joined by "|". */
	private static String row(File workbookFile, String sheet, int row) throws Exception {
		try (Workbook workbook = WorkbookFactory.create(workbookFile)) {
			List<String> values = new ArrayList<>();
			for (Cell cell : workbook.getSheet(sheet).getRow(row)) {
				// DataFormatter returns the text as the cell displays it, so numbers appear with
				// their cell format, such as 52.00.
				String value = new DataFormatter().formatCellValue(cell);
				if (!value.isEmpty()) {
					values.add(value);
				}
			}
			return String.join("|", values);
		}
	}

	@Test
	public void processingReportCountsTheStagesIntoTheWorkbookAndTheCaseStore() throws Exception {
		AddToProductionSetOperation production = new AddToProductionSetOperation();
		production.scope = "name:a.txt";
		production.productionSetName = "Volume 1";
		ProcessingReportOperation report = new ProcessingReportOperation();
		report.reportLocation = out + "/report.xlsx";
		((ReportView) report.reportViews.get(1)[1]).sizeUnit = SizeUnit.B;
		run(production, report);
		File workbook = new File(out, "report.xlsx");
		assertEquals("Evidence|3|6|3|3|6|1|Evidence|0.00|0.00|0.00|0.00|0.00|0.00", row(workbook, "Processing overview", 2));
		assertEquals("Alice|2|1|3|Alice|12.00|40.00|52.00", row(workbook, "Material items by custodian", 2));
		assertEquals("Document|Text|1|0.00", row(workbook, "Export items by type", 2));
		// The run also stores one file in the case's Stores/Reports folder whose JSON starts with
		// the case GUID.
		File[] stored = new File(context.workstationCase.getLocation(), "Stores/Reports").listFiles();
		assertEquals(1, stored.length);
		assertTrue(new String(Files.readAllBytes(stored[0].toPath()), StandardCharsets.UTF_8).startsWith("{\"caseId\":\"" + context.workstationCase.getGuid()));

		ProcessingReportOperation nowhere = new ProcessingReportOperation();
		// A location made only of whitespace counts as unspecified and is reported in the log.
		nowhere.reportLocation = " ";
		assertTrue(run(nowhere).contains("Processing Report: The report location must be specified"));
	}

	@Test
	public void treeCountSizeReportCountsEachFolderFromTheBundledTemplate() throws Exception {
		TreeCountSizeReportOperation report = new TreeCountSizeReportOperation();
		report.reportLocation = out + "/tree.xlsx";
		// The template path does not exist, so the operation logs a warning yet still writes
		// tree.xlsx, as the row checks show.
		report.customReportTemplatePath = out + "/missing.xlsx";
		report.sizeUnit = SizeUnit.B;
		assertTrue(run(report).contains("Warning:Could not find the report template file: " + out + "/missing.xlsx"));
		File workbook = new File(out, "tree.xlsx");
		assertTrue(row(workbook, "Tree Count and Size", 2).endsWith("|Evidence|52.00|3|2"));
		// Row 4 covers the files directly in the evidence folder (a.txt, 5 bytes, one item), and
		// row 5 covers sub (47 bytes, two items). Together they give the 52 bytes and three items
		// of row 2.
		assertTrue(row(workbook, "Tree Count and Size", 4).matches(".*\\|Evidence\\\\evidence\\d+\\\\\\*\\.\\*\\|5\\.00\\|1\\|0"));
		assertTrue(row(workbook, "Tree Count and Size", 5).matches(".*\\|Evidence\\\\evidence\\d+\\\\sub\\|47\\.00\\|2\\|0\\|.*"));
	}
}
