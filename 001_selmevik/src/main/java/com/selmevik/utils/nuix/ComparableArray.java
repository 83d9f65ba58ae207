/*
 * Wraps one row of sort-key values with a direction per column so rows can be ordered by several
 * keys at once. CustomFieldsItemExpression.evaluate builds one of these per item, and compareTo
 * walks the columns in order until one of them decides.
 */
package com.selmevik.utils.nuix;

import com.nuix.common.comparator.UberComparator;
import com.selmevik.workflowfornuix.execution.options.sorting.SortDirection;

import org.jetbrains.annotations.NotNull;

public class ComparableArray implements Comparable<ComparableArray> {
    public Object[] data;
    public SortDirection[] sortDirections;
    private UberComparator uberComparator;

    public ComparableArray(Object[] data, SortDirection[] sortDirections, UberComparator uberComparator) {
        this.data = data;
        this.uberComparator = uberComparator;
        this.sortDirections = sortDirections;
    }

    @Override
    public int compareTo(@NotNull ComparableArray o) {
        // Loops over this array's length, so o.data and sortDirections need at least as many
        // entries. Any direction other than ASCENDING swaps the operands. Example: (2024, "a")
        // against (2024, "b"), both ascending, ties on the first column, and the second column
        // gives a negative result.
        for (int i = 0; i < data.length; i++) {
            int result;
            if (sortDirections[i] == SortDirection.ASCENDING) {
                result = uberComparator.compare(data[i], o.data[i]);
            } else {
                result = uberComparator.compare(o.data[i], data[i]);
            }
            if (result != 0) return result;
        }
        return 0;
    }
}
