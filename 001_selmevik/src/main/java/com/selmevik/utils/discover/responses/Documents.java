package com.selmevik.utils.discover.responses;

/**
 * Holds the document count that a result reports; the count is 0 until it is set.
 */
public class Documents {
    private int documentCount;

    public int getDocumentCount() {
        return documentCount;
    }

    public void setDocumentCount(int documentCount) {
        this.documentCount = documentCount;
    }
}
