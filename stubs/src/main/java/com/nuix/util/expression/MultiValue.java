// Stand-in for the Nuix engine API (host program, not rebuilt): several values of one metadata field.
package com.nuix.util.expression;

import java.util.List;

public class MultiValue {
    private final List<?> values;

    public MultiValue(List<?> values) {
        this.values = values;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for (Object value : values) {
            result.append(result.length() > 0 ? "; " : "").append(value);
        }
        return result.toString();
    }
}
