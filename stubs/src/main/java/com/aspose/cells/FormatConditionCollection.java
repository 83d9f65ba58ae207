// Stand-in for Aspose Cells (not served): the ranges of one conditional format of a sheet (Apache POI).
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.ConditionalFormatting;
import org.apache.poi.ss.util.CellRangeAddress;

/**
 * Unlike Aspose Cells, whose collection also holds and adds the format conditions themselves, this
 * stub gives only the cell ranges of one format.
 */
public class FormatConditionCollection {
	private final ConditionalFormatting formatting;
	private final List<CellArea> areas = new ArrayList<>();

	FormatConditionCollection(ConditionalFormatting formatting) {
		this.formatting = formatting;
		for (CellRangeAddress range : formatting.getFormattingRanges()) {
			CellArea area = new CellArea();
			area.StartRow = range.getFirstRow();
			area.StartColumn = range.getFirstColumn();
			area.EndRow = range.getLastRow();
			area.EndColumn = range.getLastColumn();
			areas.add(area);
		}
	}

	public int getRangeCount() {
		return areas.size();
	}

	public CellArea getCellArea(int index) {
		return areas.get(index);
	}

	void apply() {
		CellRangeAddress[] ranges = new CellRangeAddress[areas.size()];
		for (int i = 0; i < ranges.length; i++) {
			CellArea area = areas.get(i);
			ranges[i] = new CellRangeAddress(area.StartRow, area.EndRow, area.StartColumn, area.EndColumn);
		}
		formatting.setFormattingRanges(ranges);
	}
}
