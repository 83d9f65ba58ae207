package com.selmevik.workflowfornuix.execution.options.general;

import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Header to use to match metadata lines with items.
 */
public enum MetadataMatchHeader {
    /**
     * Lines in the metadata profile correlate with items according to values
     * in the GUID column.
     */
    GUID,
    
    /**
     * Lines in the metadata profile correlate with items according to values
     * in the DocIDs column.
     */
    DocIDs;

    /**
     * Display text comes from LocalizableEnumUtils; code needing the stable identifier should use
     * name() instead.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
