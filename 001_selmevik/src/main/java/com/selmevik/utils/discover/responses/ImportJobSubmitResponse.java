/*
 * Mirrors a response whose data object holds an ImportJobSubmit under importJobSubmit.
 */
package com.selmevik.utils.discover.responses;

public class ImportJobSubmitResponse {
    private Data data;

    /**
     * A non-static inner class, so each Data instance needs an enclosing ImportJobSubmitResponse
     * instance.
     */
    public class Data {
        private ImportJobSubmit importJobSubmit;

        public ImportJobSubmit getImportJobSubmit() {
            return importJobSubmit;
        }

        public void setImportJobSubmit(ImportJobSubmit importJobSubmit) {
            this.importJobSubmit = importJobSubmit;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
