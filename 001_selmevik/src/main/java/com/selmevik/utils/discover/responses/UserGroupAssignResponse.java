package com.selmevik.utils.discover.responses;

import com.selmevik.utils.discover.DiscoverError;

import java.util.List;

/**
 * Mirrors a response that carries both a data object holding a UserGroupAssign and a top-level
 * list of DiscoverError entries.
 */
public class UserGroupAssignResponse {
    private Data data;
    /**
     * Unlike data, this field is public, so it can be read directly as well as through getErrors;
     * it stays null when no errors were set.
     */
    public List<DiscoverError> errors;

    public class Data {
        private UserGroupAssign userGroupAssign;

        public UserGroupAssign getUserGroupAssign() {
            return userGroupAssign;
        }

        public void setUserGroupAssign(UserGroupAssign userGroupAssign) {
            this.userGroupAssign = userGroupAssign;
        }
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public List<DiscoverError> getErrors() {
        return errors;
    }

    public void setErrors(List<DiscoverError> errors) {
        this.errors = errors;
    }
}
