/*
 * Mirrors a response whose data object holds the ImportJob returned under createImportJob.
 */
package com.selmevik.utils.discover.responses;

public class CreateImportJobResponse {
    private Data data;

    public class Data {
        private ImportJob createImportJob;

        public ImportJob getCreateImportJob() {
            return createImportJob;
        }

        public void setCreateImportJob(ImportJob createImportJob) {
            this.createImportJob = createImportJob;
        }
    }

    public Data getData() {
        return data;
    }

    /**
     * Despite its name, the cases parameter is the Data wrapper that gets stored as data.
     */
    public void setData(Data cases) {
        this.data = cases;
    }
}
