package com.selmevik.utils.discover.responses;

/**
 * Holds a single int error count, which stays 0 until it is set.
 */
public class UserCaseAssign {
    private int errorCount;

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }
}
