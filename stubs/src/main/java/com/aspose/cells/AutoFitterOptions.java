// Stand-in for Aspose Cells (not served): options of Worksheet.autoFitColumns.
package com.aspose.cells;

public class AutoFitterOptions {
	boolean autoFitMergedCells;
	boolean onlyAuto;

	public void setAutoFitMergedCells(boolean autoFitMergedCells) {
		this.autoFitMergedCells = autoFitMergedCells;
	}

	public void setOnlyAuto(boolean onlyAuto) {
		this.onlyAuto = onlyAuto;
	}
}
