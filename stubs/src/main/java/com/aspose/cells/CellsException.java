// Stand-in for Aspose Cells (not served): the exception of the workbook calls.
package com.aspose.cells;

public class CellsException extends RuntimeException {

	public CellsException(String message) {
		super(message);
	}
}
