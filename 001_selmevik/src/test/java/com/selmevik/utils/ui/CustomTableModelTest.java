/*
 * Checks that CustomTableModel writes edits into the caller's row list and calls the change
 * callback once per change, even when the callback sets a cell itself.
 */
package com.selmevik.utils.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CustomTableModelTest {

	@Test
	public void editsGoToTheListAndCallTheCallbackOncePerChange() {
		List<Object[]> rows = new ArrayList<>();
		rows.add(new String[] {"KW 01", "Plan*"});
		int[] calls = {0};
		CustomTableModel[] model = new CustomTableModel[1];
		// Like the parameter tables, the callback rewrites a cell itself, which must not call it again.
		model[0] = new CustomTableModel(Arrays.asList("Tag", "Query"), rows, () -> {
			calls[0]++;
			model[0].setValueAt(model[0].getValueAt(0, 0).toString().trim(), 0, 0);
		}, Arrays.asList(true, false));

		model[0].setValueAt(" KW 02 ", 0, 0);
		// Setting the trimmed value the cell already holds is not a change, so calls stays 1.
		model[0].setValueAt("KW 02", 0, 0);
		assertEquals("KW 02", rows.get(0)[0]);
		assertEquals(1, calls[0]);
		assertFalse(model[0].isCellEditable(0, 1));

		model[0].appendRow(new String[] {"KW 03", "Budget"});
		model[0].appendRow(new String[] {"KW 04", "Sales"});
		model[0].moveRowUp(2, false);
		// The count rises from 1 to 3 over two appends and one move, so only two of these three
		// steps call the callback.
		assertEquals(3, calls[0]);
		// After the move the rows are [KW 02, KW 04, KW 03]; removing indexes 2 and 0, given out
		// of order, leaves [KW 04], and the removal makes one call, bringing the count to 4.
		model[0].removeRows(new int[] {2, 0});
		assertEquals(1, rows.size());
		assertArrayEquals(new Object[] {"KW 04", "Sales"}, rows.get(0));
		assertEquals(4, calls[0]);
	}
}
