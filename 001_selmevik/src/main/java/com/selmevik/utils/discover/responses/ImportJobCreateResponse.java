/*
 * Mirrors a response whose data object holds the ImportJob returned under importJobCreate.
 */
package com.selmevik.utils.discover.responses;

public class ImportJobCreateResponse {
    private Data data;

    public class Data {
        private ImportJob importJobCreate;

        public ImportJob getImportJobCreate() {
            return importJobCreate;
        }

        public void setImportJobCreate(ImportJob importJobCreate) {
            this.importJobCreate = importJobCreate;
        }
    }

    public Data getData() {
        return data;
    }

    /**
     * The cases parameter is the Data wrapper, stored as data.
     */
    public void setData(Data cases) {
        this.data = cases;
    }
}
