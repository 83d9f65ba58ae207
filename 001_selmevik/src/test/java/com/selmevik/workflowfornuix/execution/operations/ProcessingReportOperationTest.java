/*
 * Checks that validateNamesUnique repairs a list of view names in place and returns false when it
 * had to change one. Blank names get the default, names are cut to 31 characters, and a duplicate
 * is cut further so that " 2" fits within 31. A second call finds nothing to change and returns
 * true.
 */
package com.selmevik.workflowfornuix.execution.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProcessingReportOperationTest {

	@Test
	public void viewNamesAreFilledCutToSheetLengthAndNumbered() {
		ProcessingReportOperation operation = new ProcessingReportOperation();
		String longName = "Material items by custodian and year";
		List<Object[]> views = new ArrayList<>();
		views.add(new Object[] { "" });
		views.add(new Object[] { longName });
		views.add(new Object[] { longName });

		assertFalse(operation.validateNamesUnique(views, "Custom view"));
		assertEquals("Custom view", views.get(0)[0]);
		assertEquals("Material items by custodian and", views.get(1)[0]);
		assertEquals("Material items by custodian a 2", views.get(2)[0]);
		assertTrue(operation.validateNamesUnique(views, "Custom view"));
	}
}
