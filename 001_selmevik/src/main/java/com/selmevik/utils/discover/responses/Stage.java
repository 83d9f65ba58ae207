package com.selmevik.utils.discover.responses;

/**
 * One stage of an RPF job, with its status such as "Active".
 */
public class Stage {
    private String status;
    private String name;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
