package com.selmevik.workflowfornuix.execution.options.generateduplicatefields;

import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Options for determining what tag and duplicate fields to include in outputs
 * of the workflow.
 */
public enum FieldsInclusiveness {
    /**
     * All tag and duplicate fields are included in outputs of the workflow.
     */
    ALL,
    /**
     * Tag and duplicate pairs of fields are included in outputs of the workflow.
     */
    ALTERNATE,
    /**
     * All tag and duplicate pairs of fields are included in outputs of the
     * workflow.
     */
    ALL_ALTERNATE;

    /**
     * Localized text is for display; comparing or persisting values should go through name()
     * rather than this string.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
