/*
 * Holds the JSON reply of the cases query, read as getData().getCases().
 */
package com.selmevik.utils.discover.responses;

import java.util.List;

/**
 * Shape is data.cases, a list of Case.
 */
public class CaseResponse {
    private Data data;

    /**
     * Non-static inner class, so every Data instance belongs to an enclosing CaseResponse.
     */
    public class Data {
        private List<Case> cases;

        public List<Case> getCases() {
            return cases;
        }

        public void setCases(List<Case> cases) {
            this.cases = cases;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
