package com.selmevik.workflowfornuix.execution.options.legalexport;

import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Export schemes.
 */
public enum ExportScheme {
    /**
     * Leave attachments on child emails.
     */
    LEAVE_ATTACHMENTS_ON_EMAILS,
    /**
     * Separate attachments from child emails.
     */
    SEPARATE_ATTACHMENTS_FROM_EMAILS;

    /**
     * toString is only for display; name() identifies the scheme.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }
}
