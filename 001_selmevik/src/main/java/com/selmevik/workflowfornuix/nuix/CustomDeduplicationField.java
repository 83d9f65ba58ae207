/*
 * Names the item fields usable as custom deduplication keys and maps a DeduplicationMethod onto
 * them.
 */
package com.selmevik.workflowfornuix.nuix;

import com.selmevik.workflowfornuix.execution.options.itemset.DeduplicationMethod;

public enum CustomDeduplicationField {
    MESSAGE_ID,
    MAPI_SEARCH_KEY;

    /**
     * Returns null for a null method and for any method other than MESSAGE_ID or MAPI_SEARCH_KEY.
     */
    public static CustomDeduplicationField getFromDeduplicationMethod(DeduplicationMethod deduplicationMethod) {
        if (deduplicationMethod == null)
            return null;

        switch (deduplicationMethod) {
        case MESSAGE_ID:
            return MESSAGE_ID;

        case MAPI_SEARCH_KEY:
            return MAPI_SEARCH_KEY;

        default:
            return null;
        }
    }

}
