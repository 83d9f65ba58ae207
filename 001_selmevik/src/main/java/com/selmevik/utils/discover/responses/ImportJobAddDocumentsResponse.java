/*
 * Mirrors a response whose data object holds an importJobAddDocuments result carrying a document
 * count.
 */
package com.selmevik.utils.discover.responses;

public class ImportJobAddDocumentsResponse {
    private Data data;

    /**
     * Has the same shape as the other response wrappers here, but is keyed by a different field
     * name under data.
     */
    public class Data {
        private Documents importJobAddDocuments;

        public Documents getImportJobAddDocuments() {
            return importJobAddDocuments;
        }

        public void setImportJobAddDocuments(Documents importJobAddDocuments) {
            this.importJobAddDocuments = importJobAddDocuments;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
