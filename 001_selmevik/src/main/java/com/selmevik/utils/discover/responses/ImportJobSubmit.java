package com.selmevik.utils.discover.responses;

/**
 * Holds a single int job id, which stays 0 until it is set.
 */
public class ImportJobSubmit {
    private int rpfJobId;

    public int getRpfJobId() {
        return rpfJobId;
    }

    public void setRpfJobId(int rpfJobId) {
        this.rpfJobId = rpfJobId;
    }
}
