package com.selmevik.workflowfornuix.execution.options.legalexport;

import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Modes of exporting items in a production set.
 */
public enum ExportMode {
    /**
     * Export all items in a production set.
     */
    PRODUCTION_SET,
    /**
     * Export the items in a production set which actually form part of the
     * production set.
     */
    PRODUCTION_SET_ITEMS,
    /**
     * Export the top level items in the production set along with all of their
     * descendants.
     */
    PRODUCTION_SET_TOP_LEVEL_ITEMS_AND_DESCENDANTS,
    /**
     * Export all items in a production set or in multiple production sets.
     */
    ANY_PRODUCTION_SET;

    /**
     * Localized text is for display only; name() gives the stable mode identifier.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
