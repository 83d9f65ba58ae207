// Stand-in for the Nuix engine API (host program, not rebuilt): the kinds that mime types belong to.
package com.nuix.filetype;

public enum MimeTypeKind {
    CONTAINER, DOCUMENT, SPREADSHEET, PRESENTATION, EMAIL, IMAGE, MULTIMEDIA, DATABASE, SYSTEM, UNRECOGNISED;

    public String getId() {
        return name().toLowerCase();
    }

    public static MimeTypeKind fromId(String id) {
        for (MimeTypeKind kind : values()) {
            if (kind.getId().equals(id)) {
                return kind;
            }
        }
        return null;
    }
}
