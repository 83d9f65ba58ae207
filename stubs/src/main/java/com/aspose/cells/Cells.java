// Stand-in for Aspose Cells (not served): the cells of a sheet, with find, row/column insert, delete, copy, merge and grouping (Apache POI).
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.CellCopyPolicy;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class Cells {
	private final Worksheet worksheet;

	Cells(Worksheet worksheet) {
		this.worksheet = worksheet;
	}

	private XSSFSheet sheet() {
		worksheet.applyPending();
		return worksheet.sheet;
	}

	public Cell get(int row, int column) {
		return new Cell(worksheet, row, column);
	}

	/**
	 * Returns the first text cell after the previous match (row by row) that matches, or null.
	 */
	public Cell find(Object what, Cell previous, FindOptions options) {
		for (Row row : sheet()) {
			for (org.apache.poi.ss.usermodel.Cell cell : row) {
				int r = cell.getRowIndex();
				int c = cell.getColumnIndex();
				boolean afterPrevious = previous == null || r > previous.getRow() || (r == previous.getRow() && c > previous.getColumn());
				if (afterPrevious && cell.getCellType() == CellType.STRING && options.matches(cell.getStringCellValue(), String.valueOf(what))) {
					return new Cell(worksheet, r, c);
				}
			}
		}
		return null;
	}

	public void insertRow(int row) {
		XSSFSheet sheet = sheet();
		if (row <= sheet.getLastRowNum()) {
			sheet.shiftRows(row, sheet.getLastRowNum(), 1);
		}
	}

	public void deleteRow(int row) {
		XSSFSheet sheet = sheet();
		removeMergedRegions(sheet, row, row, 0, Integer.MAX_VALUE);
		if (sheet.getRow(row) != null) {
			sheet.removeRow(sheet.getRow(row));
		}
		if (row < sheet.getLastRowNum()) {
			sheet.shiftRows(row + 1, sheet.getLastRowNum(), -1);
		}
	}

	/**
	 * The source argument is ignored and the row is copied within this sheet, unlike Aspose Cells,
	 * which copies from the given source cells, possibly of another sheet.
	 */
	public void copyRow(Cells source, int sourceRow, int destinationRow) {
		XSSFSheet sheet = sheet();
		removeMergedRegions(sheet, destinationRow, destinationRow, 0, Integer.MAX_VALUE);
		sheet.copyRows(sourceRow, sourceRow, destinationRow, new CellCopyPolicy());
	}

	public void insertColumn(int column) {
		XSSFSheet sheet = sheet();
		int lastColumn = lastColumn(sheet);
		if (column <= lastColumn) {
			sheet.shiftColumns(column, lastColumn, 1);
			for (int c = lastColumn; c >= column; c--) {
				sheet.setColumnWidth(c + 1, sheet.getColumnWidth(c));
			}
		}
	}

	public void deleteColumn(int column) {
		XSSFSheet sheet = sheet();
		int lastColumn = lastColumn(sheet);
		removeMergedRegions(sheet, 0, Integer.MAX_VALUE, column, column);
		for (Row row : sheet) {
			if (row.getCell(column) != null) {
				row.removeCell(row.getCell(column));
			}
		}
		if (column < lastColumn) {
			sheet.shiftColumns(column + 1, lastColumn, -1);
			for (int c = column; c < lastColumn; c++) {
				sheet.setColumnWidth(c, sheet.getColumnWidth(c + 1));
			}
		}
	}

	/**
	 * As in copyRow, source is ignored and the column comes from this sheet, unlike Aspose Cells.
	 */
	public void copyColumn(Cells source, int sourceColumn, int destinationColumn) {
		XSSFSheet sheet = sheet();
		for (Row row : sheet) {
			XSSFCell sourceCell = ((XSSFRow) row).getCell(sourceColumn);
			if (sourceCell != null) {
				((XSSFRow) row).createCell(destinationColumn).copyCellFrom(sourceCell, new CellCopyPolicy());
			} else if (row.getCell(destinationColumn) != null) {
				row.removeCell(row.getCell(destinationColumn));
			}
		}
		sheet.setColumnWidth(destinationColumn, sheet.getColumnWidth(sourceColumn));
	}

	public void merge(int firstRow, int firstColumn, int totalRows, int totalColumns) {
		if (totalRows * totalColumns > 1) {
			sheet().addMergedRegion(new CellRangeAddress(firstRow, firstRow + totalRows - 1, firstColumn, firstColumn + totalColumns - 1));
		}
	}

	public void groupRows(int firstRow, int lastRow, boolean hidden) {
		XSSFSheet sheet = sheet();
		sheet.groupRow(firstRow, lastRow);
		for (int r = firstRow; hidden && r <= lastRow; r++) {
			(sheet.getRow(r) == null ? sheet.createRow(r) : sheet.getRow(r)).setZeroHeight(true);
		}
	}

	private static int lastColumn(XSSFSheet sheet) {
		int lastColumn = -1;
		for (Row row : sheet) {
			lastColumn = Math.max(lastColumn, row.getLastCellNum() - 1);
		}
		return lastColumn;
	}

	private static void removeMergedRegions(XSSFSheet sheet, int firstRow, int lastRow, int firstColumn, int lastColumn) {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			if (sheet.getMergedRegion(i).intersects(new CellRangeAddress(firstRow, lastRow, firstColumn, lastColumn))) {
				indexes.add(i);
			}
		}
		sheet.removeMergedRegions(indexes);
	}
}
