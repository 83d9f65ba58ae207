package com.selmevik.workflowfornuix.execution.options.legalexport;

import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Whether emails are transcoded upon export.
 */
public enum MailType {
    /**
     * Use the native format (that which they were only viewable through Outlook
     * or Lotus Notes).
     */
    NATIVE,
    /**
     * Transcode emails to the EML format (that which are viewable through any
     * email client).
     */
    EML,
    /**
     * Transcode emails to the HTML format (that which are viewable through a
     * browser).
     */
    HTML,
    /**
     * Transcode emails to the MIME HTML format (that which are viewable through
     * any email client).
     */
    MIME_HTML,
    /**
     * Transcode emails to the MSG format (that which are viewable through
     * Outlook).
     */
    MSG,
    /**
     * Transcode emails to the DXL format (that which are viewable through Lotus
     * Notes).
     */
    DXL,
    /**
     * Transcode emails to the MBOX format (that which are viewable through Opera
     * Mail).
     */
    MBOX,
    /**
     * Transcode emails to the PST format (that which are viewable through
     * Outlook).
     */
    PST,
    /**
     * Transcode emails to the NSF format (that which are viewable through Lotus
     * Notes).
     */
    NSF;

    /**
     * Display text only; toNuixString gives the value passed on for export.
     */
    @Override
    public String toString() {
        return LocalizableEnumUtils.getLocalizedString(this);
    }

    /**
     * Lower-cased constant name, for example MIME_HTML gives "mime_html" and PST gives "pst".
     */
    public String toNuixString() {
        return name().toLowerCase();
    }
}
