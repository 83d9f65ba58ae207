/*
 * Three choices for leaving out report dates that have no values, each shown under its localized
 * name.
 */
package com.selmevik.workflowfornuix.execution.options.report;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum ExcludeDates {
    NONE,
    EDGE_DATES_WITH_NO_VALUES,
    ANY_DATE_WITH_NO_VALUES;

    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }

    /**
     * Compares text with each constant's localized toString, not its name, so the input must be in
     * the current display language. Null or an unmatched string gives NONE.
     */
    public static ExcludeDates fromString(String text) {
        if (text == null)
            return NONE;

        for (ExcludeDates b : ExcludeDates.values())
            if (text.equals("" + b))
                return b;

        return NONE;
    }
}
