// Stand-in for Aspose Cells (not served): load options; the stand-in reads .xlsx only.
package com.aspose.cells;

public class LoadOptions {

	public LoadOptions(int loadFormat) {
	}
}
