// Stand-in for Aspose Cells (not served): the title of a chart (Apache POI).
package com.aspose.cells;

import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;

public class Title {
	private final XSSFChart chart;

	Title(XSSFChart chart) {
		this.chart = chart;
	}

	public String getText() {
		XSSFRichTextString text = chart.getTitleText();
		return text == null ? "" : text.getString();
	}

	public void setText(String text) {
		chart.setTitleText(text);
	}
}
