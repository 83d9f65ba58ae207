package com.selmevik.workflowfornuix.execution.options.generateduplicatefields;

import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Options for determining what artifacts to bring into evidence for
 * deduplication.
 */
public enum DeduplicateBy {
    /**
     * Evidence items (not their descendants) are deduplicated.
     */
    INDIVIDUAL,
    /**
     * Evidence items are deduplicated; when deleting a duplicate item, its
     * descendants are deleted too.
     */
    FAMILY,
    /**
     * Top-level evidence items are deduplicated, comparing their descendants;
     * when deleting a duplicate item, its descendants are deleted too.
     */
    TOP_LEVEL_ITEM;

    /**
     * Same constant names as itemset.DeduplicateBy, but this enum adds TOP_LEVEL_ITEM and has no
     * toNuixString mapping.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
