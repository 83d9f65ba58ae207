/*
 * Mirrors a response whose data object holds an addDocumentsForImportJob result, a document count
 * wrapped in Documents.
 */
package com.selmevik.utils.discover.responses;

public class AddDocumentsForImportJob {
    private Data data;

    /**
     * A non-static inner class, so each Data instance is tied to an enclosing response instance.
     */
    public class Data {
        private Documents addDocumentsForImportJob;

        public Documents getAddDocumentsForImportJob() {
            return addDocumentsForImportJob;
        }

        public void setAddDocumentsForImportJob(Documents addDocumentsForImportJob) {
            this.addDocumentsForImportJob = addDocumentsForImportJob;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
