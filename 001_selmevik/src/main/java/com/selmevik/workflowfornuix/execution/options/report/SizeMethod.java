/*
 * Choices of how item size is measured for reports, combining audited, file, text and attachment
 * sizes. Each constant shows its localized name.
 */
package com.selmevik.workflowfornuix.execution.options.report;

import com.selmevik.utils.general.LocalizableEnumUtils;

public enum SizeMethod {
    AUDITED_SIZE,
    FILE_SISE,
    TEXT_SIZE,
    AUDITED_TEXT_SIZE,
    AUDITED_ATTACHMENTS_2X,
    AUDITED_ATTACHMENTS_2X_TEXT_SIZE;

    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
