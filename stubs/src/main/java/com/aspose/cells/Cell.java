// Stand-in for Aspose Cells (not served): one cell of a sheet, by row and column (Apache POI).
package com.aspose.cells;

import java.util.Calendar;
import java.util.Date;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;

public class Cell {
	private final Worksheet worksheet;
	private final int row;
	private final int column;

	Cell(Worksheet worksheet, int row, int column) {
		this.worksheet = worksheet;
		this.row = row;
		this.column = column;
	}

	public int getRow() {
		return row;
	}

	public int getColumn() {
		return column;
	}

	public String getStringValue() {
		XSSFRow sheetRow = worksheet.sheet.getRow(row);
		XSSFCell cell = sheetRow == null ? null : sheetRow.getCell(column);
		// A formula cell gives its formula text here, since DataFormatter is called without an
		// evaluator, unlike Aspose Cells, where getStringValue gives the formatted result.
		return cell == null ? "" : new DataFormatter().formatCellValue(cell);
	}

	public void setValue(Object value) {
		XSSFRow sheetRow = worksheet.sheet.getRow(row);
		if (sheetRow == null) {
			sheetRow = worksheet.sheet.createRow(row);
		}
		XSSFCell cell = sheetRow.getCell(column);
		if (cell == null) {
			cell = sheetRow.createCell(column);
		}
		if (value == null) {
			cell.setBlank();
		} else if (value instanceof Number) {
			cell.setCellValue(((Number) value).doubleValue());
		} else if (value instanceof Date) {
			cell.setCellValue((Date) value);
		} else if (value instanceof Calendar) {
			cell.setCellValue((Calendar) value);
		} else {
			try {
				cell.setCellValue(value.toString());
			} catch (IllegalArgumentException e) {
				throw new CellsException(e.getMessage());
			}
		}
	}

	@Override
	public String toString() {
		return new CellReference(row, column).formatAsString() + ": " + getStringValue();
	}
}
