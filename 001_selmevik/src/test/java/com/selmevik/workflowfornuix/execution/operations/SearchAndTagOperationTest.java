/*
 * Runs one search-and-tag operation that reads keyword names and queries from a tab-separated file
 * over four items. It then checks the hit and exclusive-hit tags and the single-sheet Excel
 * report. row() joins the text of a row's cells with ';'.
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

import nuix.Case;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

public class SearchAndTagOperationTest {

	/**
	 * A ';' follows every cell, the last one included. Numeric cells print as doubles, such as
	 * 2.0.
	 */
	private static String row(Sheet sheet, int index) {
		StringBuilder cells = new StringBuilder();
		sheet.getRow(index).forEach(cell -> cells.append(cell).append(';'));
		return cells.toString();
	}

	@Test
	public void searchesFromAFileAreTaggedAndCountedInTheExcelReport() throws Exception {
		ExecutionContext context = WorkflowRun.context();
		WorkflowRun.load(context, "Jane", "a.txt", "apple pie", "b.txt", "apple and pear", "c.txt", "pear", "d.txt", "plum");
		File keywords = File.createTempFile("keywords", ".tsv");
		// Each line is a name, a tab, then a query. Nothing has a blank query, so it is skipped
		// and logged.
		Files.write(keywords.toPath(), "Apples\tapple\nPears\tpear\nNothing\t\n".getBytes());
		SearchAndTagOperation operation = new SearchAndTagOperation();
		operation.useKeywordsFile = true;
		operation.keywordsFileName = keywords.getAbsolutePath();
		// Apples hits a.txt and b.txt, and Pears hits b.txt and c.txt. Each exclusive hit is an
		// item hit by one keyword only: a.txt for Apples and c.txt for Pears.
		operation.identifyExclusiveHits = true;
		operation.computeTotals = true;
		operation.writeReport = true;
		operation.reportLocation = keywords.getAbsolutePath() + ".xlsx";

		WorkflowExecution execution = WorkflowRun.run(context, operation);

		assertEquals(ExecutionState.FINISHED, execution.getExecutionState());
		assertTrue(execution.getExecutionLog().contains("Skipped tag Nothing with a blank query"));
		Case kase = (Case) context.workstationCase;
		assertEquals(2, kase.count("tag:\"Searches|Hits|Apples\""));
		assertEquals("a.txt", kase.search("tag:\"Searches|ExclusiveHits|Apples\"").get(0).getName());
		assertEquals("c.txt", kase.search("tag:\"Searches|ExclusiveHits|Pears\"").get(0).getName());
		try (Workbook workbook = WorkbookFactory.create(new File(operation.reportLocation))) {
			Sheet sheet = workbook.getSheetAt(0);
			assertEquals(1, workbook.getNumberOfSheets());
			assertEquals("Search Report", sheet.getSheetName());
			assertEquals("Keyword;Query;Hits;Exclusive hits;Notes;", row(sheet, 1));
			assertEquals("Apples;apple;2.0;1.0;", row(sheet, 2));
			assertEquals("Pears;pear;2.0;1.0;", row(sheet, 3));
			// The table starts in column 1, so the totals sit in the Hits and Exclusive hits
			// columns. They count 3 distinct items (a.txt, b.txt and c.txt), not 4 hits, and 2
			// exclusive hits.
			Row totals = sheet.getRow(5);
			assertEquals("Total", totals.getCell(1).toString());
			assertEquals(3, totals.getCell(3).getNumericCellValue(), 0);
			assertEquals(2, totals.getCell(4).getNumericCellValue(), 0);
		}
	}
}
