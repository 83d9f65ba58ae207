/*
 * Mirrors a response whose data object holds an ImportJobSubmit under submitImportJob, the same
 * payload type that ImportJobSubmitResponse uses.
 */
package com.selmevik.utils.discover.responses;

public class SubmitImportJobResponse {
    private Data data;

    /**
     * Only the field name differs from ImportJobSubmitResponse.Data.
     */
    public class Data {
        private ImportJobSubmit submitImportJob;

        public ImportJobSubmit getSubmitImportJob() {
            return submitImportJob;
        }

        public void setSubmitImportJob(ImportJobSubmit submitImportJob) {
            this.submitImportJob = submitImportJob;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
