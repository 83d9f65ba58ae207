/*
 * Mirrors a response whose data object holds a caseClone result.
 */
package com.selmevik.utils.discover.responses;

public class CaseCloneResponse {
    private Data data;

    /**
     * A non-static inner class, so each Data instance belongs to an enclosing CaseCloneResponse
     * instance.
     */
    public class Data {
        private CaseClone caseClone;

        public CaseClone getCaseClone() {
            return caseClone;
        }

        public void setCaseClone(CaseClone caseClone) {
            this.caseClone = caseClone;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
