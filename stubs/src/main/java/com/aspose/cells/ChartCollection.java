// Stand-in for Aspose Cells (not served): the charts of a sheet (Apache POI).
package com.aspose.cells;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFGraphicFrame;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class ChartCollection {
	private static final Pattern RELATION_ID = Pattern.compile("r:id=\"([^\"]+)\"");
	private final List<Chart> charts = new ArrayList<>();

	ChartCollection(XSSFSheet sheet) {
		XSSFDrawing drawing = sheet.getDrawingPatriarch();
		if (drawing != null) {
			// A chart's frame (its place on the sheet) names the chart by relation id.
			Map<String, XSSFClientAnchor> anchors = new HashMap<>();
			for (XSSFShape shape : drawing.getShapes()) {
				if (shape instanceof XSSFGraphicFrame) {
					Matcher matcher = RELATION_ID.matcher(((XSSFGraphicFrame) shape).getCTGraphicalObjectFrame().getGraphic().getGraphicData().xmlText());
					if (matcher.find()) {
						anchors.put(matcher.group(1), ((XSSFGraphicFrame) shape).getAnchor());
					}
				}
			}
			for (XSSFChart chart : drawing.getCharts()) {
				// A chart with no matched frame gets a null anchor, so its height reads 0 and
				// cannot be set, unlike Aspose Cells.
				charts.add(new Chart(chart, anchors.get(drawing.getRelationId(chart))));
			}
		}
	}

	public int getCount() {
		return charts.size();
	}

	public Chart get(int index) {
		return charts.get(index);
	}
}
