// Stand-in for the Nuix engine API (host program, not rebuilt): the mime types the engine knows, with their kind.
package com.nuix.filetype;

/**
 * Holds a small fixed list of types, each tied to one kind. fromString needs an exact,
 * case-sensitive match of the type string and gives null for anything else, including a null
 * argument.
 */
public enum MimeType {
    EVIDENCE("application/vnd.nuix-evidence", MimeTypeKind.CONTAINER),
    DIRECTORY("filesystem/directory", MimeTypeKind.CONTAINER),
    ZIP("application/zip", MimeTypeKind.CONTAINER),
    PST("application/vnd.ms-outlook", MimeTypeKind.CONTAINER),
    TEXT("text/plain", MimeTypeKind.DOCUMENT),
    HTML("text/html", MimeTypeKind.DOCUMENT),
    XML("application/xml", MimeTypeKind.DOCUMENT),
    PDF("application/pdf", MimeTypeKind.DOCUMENT),
    WORD("application/msword", MimeTypeKind.DOCUMENT),
    DOCX("application/vnd.openxmlformats-officedocument.wordprocessingml.document", MimeTypeKind.DOCUMENT),
    CSV("text/csv", MimeTypeKind.SPREADSHEET),
    EXCEL("application/vnd.ms-excel", MimeTypeKind.SPREADSHEET),
    XLSX("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", MimeTypeKind.SPREADSHEET),
    POWERPOINT("application/vnd.ms-powerpoint", MimeTypeKind.PRESENTATION),
    PPTX("application/vnd.openxmlformats-officedocument.presentationml.presentation", MimeTypeKind.PRESENTATION),
    EML("message/rfc822", MimeTypeKind.EMAIL),
    MSG("application/vnd.ms-outlook-msg", MimeTypeKind.EMAIL),
    JPEG("image/jpeg", MimeTypeKind.IMAGE),
    PNG("image/png", MimeTypeKind.IMAGE),
    GIF("image/gif", MimeTypeKind.IMAGE),
    MP3("audio/mpeg", MimeTypeKind.MULTIMEDIA),
    MP4("video/mp4", MimeTypeKind.MULTIMEDIA),
    SQLITE("application/x-sqlite3", MimeTypeKind.DATABASE),
    LOG("text/x-log", MimeTypeKind.SYSTEM),
    UNKNOWN("application/octet-stream", MimeTypeKind.UNRECOGNISED);

    private final String type;
    private final MimeTypeKind kind;

    MimeType(String type, MimeTypeKind kind) {
        this.type = type;
        this.kind = kind;
    }

    public MimeTypeKind getKind() {
        return kind;
    }

    @Override
    public String toString() {
        return type;
    }

    public static MimeType fromString(String type) {
        for (MimeType mimeType : values()) {
            if (mimeType.type.equals(type)) {
                return mimeType;
            }
        }
        return null;
    }
}
