package com.selmevik.utils.general;

public class StringCleaner {

	/**
	 * Document IDs become file names and load-file values, so the prefix keeps only ASCII letters,
	 * digits, '-', '_' and '.': "ABC 2024/01" gives "ABC202401".
	 */
	public static String cleanDocumentIdPrefix(String prefix) {
		return prefix.replaceAll("[^A-Za-z0-9_.-]", "");
	}
}
