// Stand-in for the Nuix engine API (host program, not rebuilt): compares metadata values of any type, nulls first.
package com.nuix.common.comparator;

import java.text.Collator;
import java.util.Comparator;

import com.nuix.common.resources.GlobalisationPreferences;

/**
 * Nulls sort first. Strings, values of two different classes or non-Comparable values are compared
 * as toString text by a Collator for the collation locale.
 */
public class UberComparator implements Comparator<Object> {
    private final Collator collator;

    public UberComparator(GlobalisationPreferences preferences) {
        collator = Collator.getInstance(preferences.getCollationLocale());
    }

    @Override
    @SuppressWarnings("unchecked")
    public int compare(Object left, Object right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        if (left instanceof String || right instanceof String || left.getClass() != right.getClass() || !(left instanceof Comparable)) {
            return collator.compare(left.toString(), right.toString());
        }
        return ((Comparable<Object>) left).compareTo(right);
    }
}
