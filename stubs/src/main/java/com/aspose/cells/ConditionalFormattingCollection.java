// Stand-in for Aspose Cells (not served): the conditional formats of a sheet (Apache POI).
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.SheetConditionalFormatting;

/**
 * Unlike Aspose Cells, this stub has no add method and only lists the formats the sheet already
 * has.
 */
public class ConditionalFormattingCollection {
	private final List<FormatConditionCollection> formattings = new ArrayList<>();

	ConditionalFormattingCollection(SheetConditionalFormatting sheetFormatting) {
		for (int i = 0; i < sheetFormatting.getNumConditionalFormattings(); i++) {
			formattings.add(new FormatConditionCollection(sheetFormatting.getConditionalFormattingAt(i)));
		}
	}

	public int getCount() {
		return formattings.size();
	}

	public FormatConditionCollection get(int index) {
		return formattings.get(index);
	}

	void apply() {
		for (FormatConditionCollection formatting : formattings) {
			formatting.apply();
		}
	}
}
