package com.selmevik.utils.discover.responses;

import java.util.List;

/**
 * A case with only its groups requested.
 */
public class CaseGroups {
    private List<Group> groups;

    public List<Group> getGroups() {
        return groups;
    }

    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }
}
