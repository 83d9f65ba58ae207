// Stand-in for Aspose Cells (not served): a range of a conditional format; changed fields are written back to the sheet.
package com.aspose.cells;

public class CellArea {
	public int StartRow;
	public int StartColumn;
	public int EndRow;
	public int EndColumn;
}
