package com.selmevik.workflowfornuix.execution.options.itemset;

import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Deduplication methods.
 */
public enum DeduplicationMethod {
    /**
     * No deduplication method.
     */
    NONE {
        @Override
        public String toNuixString() {
            return "None";
        }
    },
    /**
     * Deduplicate by MD5 across all evidence repositories in case.
     */
    MD5 {
        @Override
        public String toNuixString() {
            return "MD5";
        }
    },
    /**
     * Deduplicate by MD5 per custodian across all evidence repositories in
     * case.
     */
    MD5_PER_CUSTODIAN {
        @Override
        public String toNuixString() {
            return "MD5 Per Custodian";
        }
    },
    /**
     * Deduplicate by MD5 across the best quality evidence repository on a
     * per-custodian basis.
     */
    MD5_RANKED_CUSTODIAN {
        @Override
        public String toNuixString() {
            return "MD5 Ranked Custodian";
        }
    },
    /**
     * Deduplicate by message ID (scripted deduplication).
     */
    MESSAGE_ID {
        // Shares "Scripted" with MAPI_SEARCH_KEY, so the string alone cannot tell the two apart.
        @Override
        public String toNuixString() {
            return "Scripted";
        }
    },
    /**
     * Deduplicate by MAPI search key (scripted deduplication).
     */
    MAPI_SEARCH_KEY {
        @Override
        public String toNuixString() {
            return "Scripted";
        }
    };

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
    
    /**
     * The strings contain spaces and mixed case, for example "MD5 Per Custodian".
     */
    public abstract String toNuixString();
    
    /**
     * Upper-cases the input, so case is ignored, and expects underscore names such as
     * MD5_PER_CUSTODIAN. A null argument throws NullPointerException.
     */
    public static DeduplicationMethod getDeduplicationMethod(String nuixConstantName) {
        switch (nuixConstantName.toUpperCase()) {
            case "NONE":
                return NONE;
            case "MD5":
                return MD5;
            // Only MESSAGE_ID is returned here, so MAPI_SEARCH_KEY never comes back from a
            // "Scripted" value.
            case "SCRIPTED":
                return MESSAGE_ID;
            case "MD5_PER_CUSTODIAN":
                return MD5_PER_CUSTODIAN;
            case "MD5_RANKED_CUSTODIAN":
                return MD5_RANKED_CUSTODIAN;
            // Unknown names give null, so callers must handle a missing method.
            default:
                return null;
        }
    }
}
