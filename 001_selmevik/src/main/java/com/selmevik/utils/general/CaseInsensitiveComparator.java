/*
 * Orders strings ignoring case; a null argument throws NullPointerException.
 */
package com.selmevik.utils.general;

import java.util.Comparator;

public class CaseInsensitiveComparator implements Comparator<String> {

	@Override
	public int compare(String a, String b) {
		return a.compareToIgnoreCase(b);
	}
}
