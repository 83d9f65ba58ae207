package com.selmevik.workflowfornuix.execution.options.itemset;

import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Options for determining how incoming evidence is grouped for deduplication.
 */
public enum DeduplicateBy {
    /**
     * Evidence items (not their descendants) are deduplicated.
     */
    INDIVIDUAL {
        @Override
        public String toNuixString() {
            return "INDIVIDUAL";
        }
    },
    /**
     * Evidence items are deduplicated; when deleting a duplicate item, its
     * descendants are deleted too.
     */
    FAMILY {
        @Override
        public String toNuixString() {
            return "FAMILY";
        }
    };

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
    
    /**
     * Each constant returns its own name, and getDeduplicateBy must accept every value returned
     * here.
     */
    public abstract String toNuixString();
    
    /**
     * Exact, case-sensitive match; unknown strings give null, and a null argument throws
     * NullPointerException from the switch.
     */
    public static DeduplicateBy getDeduplicateBy(String nuixString) {
        switch (nuixString) {
            case "INDIVIDUAL":
                return INDIVIDUAL;
            case "FAMILY":
                return FAMILY;
            default:
                return null;
        }
    }
}
