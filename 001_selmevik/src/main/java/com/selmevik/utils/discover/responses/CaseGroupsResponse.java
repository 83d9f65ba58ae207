/*
 * Mirrors a response whose data object holds a list of CaseGroups under cases.
 */
package com.selmevik.utils.discover.responses;

import java.util.List;

public class CaseGroupsResponse {
    private Data data;

    public class Data {
        private List<CaseGroups> cases;

        public List<CaseGroups> getCases() {
            return cases;
        }

        public void setCases(List<CaseGroups> cases) {
            this.cases = cases;
        }
    }

    public Data getData() {
        return data;
    }

    /**
     * The parameter named cases is the whole Data wrapper, not the list inside it.
     */
    public void setData(Data cases) {
        this.data = cases;
    }
}
