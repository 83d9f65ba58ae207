package com.selmevik.utils.discover;

import java.util.Map;

/**
 * Files and metadata of one exported item, keyed by its GUID. Paths are relative to the export
 * part folder and are null when the file was not exported.
 */
public class DocumentMapping {
    private String guid;
    private String docId;
    private String nativePath;
    private String textPath;
    private Map<String, String> fields;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getNativePath() {
        return nativePath;
    }

    public void setNativePath(String nativePath) {
        this.nativePath = nativePath;
    }

    public String getTextPath() {
        return textPath;
    }

    public void setTextPath(String textPath) {
        this.textPath = textPath;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }
}
