// Stand-in for Aspose Cells (not served): a sheet of a workbook (Apache POI).
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFSheet;

public class Worksheet {
	final XSSFSheet sheet;
	private final Cells cells = new Cells(this);
	private final Outline outline = new Outline();
	private ConditionalFormattingCollection conditionalFormattings;

	Worksheet(XSSFSheet sheet) {
		this.sheet = sheet;
	}

	public String getName() {
		return sheet.getSheetName();
	}

	public void setName(String name) {
		sheet.getWorkbook().setSheetName(sheet.getWorkbook().getSheetIndex(sheet), name);
	}

	public Cells getCells() {
		return cells;
	}

	public ChartCollection getCharts() {
		return new ChartCollection(sheet);
	}

	public ConditionalFormattingCollection getConditionalFormattings() {
		applyPending();
		conditionalFormattings = new ConditionalFormattingCollection(sheet.getSheetConditionalFormatting());
		return conditionalFormattings;
	}

	public Outline getOutline() {
		return outline;
	}

	public void autoFitColumns(int firstColumn, int lastColumn) {
		autoFitColumns(firstColumn, lastColumn, new AutoFitterOptions());
	}

	public void autoFitColumns(int firstColumn, int lastColumn, AutoFitterOptions options) {
		applyPending();
		for (int c = firstColumn; c <= lastColumn; c++) {
			// With "only auto", a column that was given its own width keeps it.
			if (!options.onlyAuto || sheet.getColumnWidth(c) == sheet.getDefaultColumnWidth() * 256) {
				sheet.autoSizeColumn(c, options.autoFitMergedCells);
			}
		}
	}

	/**
	 * Writes the caller's changes to the conditional format ranges and to the outline into the sheet.
	 */
	void applyPending() {
		if (conditionalFormattings != null) {
			conditionalFormattings.apply();
			conditionalFormattings = null;
		}
		sheet.setRowSumsBelow(outline.SummaryRowBelow);
	}

	public static class Outline {
		public boolean SummaryRowBelow = true;
	}
}
