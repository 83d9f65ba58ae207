package com.selmevik.workflowfornuix.execution.options.generateduplicatefields;

import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Possible output types for deduplication results.
 */
public enum ResultsOutput {
    /**
     * Deduplication results constitute a CSV.
     */
    SAVE_TO_CSV,
    /**
     * Deduplication results are assigned to a custom metadata field.
     */
    ASSIGN_AS_CUSTOM_METADATA;

    /**
     * toString is only for display; name() is the stable identifier of each output type.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
