// Stand-in for Aspose Cells (not served): a chart of a sheet (Apache POI); its height counts the rows its frame spans.
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;

public class Chart {
	private final XSSFChart chart;
	private final XSSFClientAnchor anchor;

	Chart(XSSFChart chart, XSSFClientAnchor anchor) {
		this.chart = chart;
		this.anchor = anchor;
	}

	public Title getTitle() {
		return new Title(chart);
	}

	public Frame getChartObject() {
		return new Frame();
	}

	public class Frame {

		public int getHeight() {
			return anchor == null ? 0 : anchor.getRow2() - anchor.getRow1();
		}

		public void setHeight(int height) {
			if (anchor != null) {
				anchor.setRow2(anchor.getRow1() + height);
			}
		}
	}
}
