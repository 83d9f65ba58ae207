/*
 * Byte-size units, each storing how many bytes make up one unit and showing a localized name.
 */
package com.selmevik.workflowfornuix.execution.options.report;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum SizeUnit {
    /**
     * Decimal units step by 1000 and binary units by 1024. For example, 2,048 bytes divided by
     * KiB's 1024 gives 2.0, and GiB is 1,073,741,824 bytes. Each product still fits in an int
     * before it becomes a double.
     */
    B(1), KB(1000), KiB(1024), MB(1000*1000), MiB(1024*1024), GB(1000*1000*1000), GiB(1024*1024*1024);

    /**
     * Bytes per unit, so a byte count divided by getValue() gives the amount in this unit.
     */
    private final double value;

    private SizeUnit(double value) {
        this.value = value;
    }

    public double getValue() { return value; }

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
   }
}
