// Stand-in for Aspose Cells (not served): PDF save options; the stand-in writes a plain text PDF.
package com.aspose.cells;

public class PdfSaveOptions {

	public PdfSaveOptions(int saveFormat) {
	}

	public void setAllColumnsInOnePagePerSheet(boolean allColumnsInOnePagePerSheet) {
	}
}
