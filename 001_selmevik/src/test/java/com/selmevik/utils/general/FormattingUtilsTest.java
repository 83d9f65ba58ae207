/*
 * Checks that normalizeParameterName lower-cases and trims the name, turns the spaces and '&'
 * between words into one underscore, and adds braces only when they are missing, so an empty name
 * gives {}.
 */
package com.selmevik.utils.general;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormattingUtilsTest {

	/**
	 * MainUi's unattended run accepts selmevik.parameter.X only when normalizing gives X or {X}.
	 */
	@Test
	public void parameterNamesNormalizeToTheFormTheyAreLookedUpBy() {
		assertEquals("{case_name}", FormattingUtils.normalizeParameterName("case_name"));
		assertEquals("{case_name}", FormattingUtils.normalizeParameterName("{case_name}"));
		assertEquals("{case_name}", FormattingUtils.normalizeParameterName(" Case  Name "));
		assertEquals("{suppress_warnings_search_tag}", FormattingUtils.normalizeParameterName("{suppress_warnings_Search & Tag}"));
		assertEquals("{}", FormattingUtils.normalizeParameterName(""));
	}
}
