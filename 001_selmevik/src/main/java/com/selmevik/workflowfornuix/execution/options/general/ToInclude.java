package com.selmevik.workflowfornuix.execution.options.general;

import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Whether the workflow should process all case subfolders, or just the
 * specified ones.
 */
public enum ToInclude {
    /**
     * The workflow should process all case subfolders.
     */
    ALL,
    /**
     * The workflow should process just the specified case subfolders.
     */
    SPECIFIC;

    /**
     * toString is only for display; name() gives ALL or SPECIFIC for storage and comparison.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
