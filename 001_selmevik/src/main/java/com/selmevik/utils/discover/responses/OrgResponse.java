/*
 * Reply holder read as getData().getOrganizations(), with the same layout as CaseResponse but Org
 * in place of Case.
 */
package com.selmevik.utils.discover.responses;

import java.util.List;

/**
 * Shape is data.organizations, a list of Org.
 */
public class OrgResponse {
    private Data data;

    /**
     * Non-static inner class, as in CaseResponse.
     */
    public class Data {
        /**
         * Null, not empty, until set; check before iterating.
         */
        private List<Org> organizations;

        public List<Org> getOrganizations() {
            return organizations;
        }

        public void setOrganizations(List<Org> organizations) {
            this.organizations = organizations;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }
}
