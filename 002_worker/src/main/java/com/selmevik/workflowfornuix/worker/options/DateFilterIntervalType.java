/*
 * Date filter modes carried in Configuration; each constant overrides toString to return a
 * readable label.
 */
package com.selmevik.workflowfornuix.worker.options;

import java.io.Serializable;

public enum DateFilterIntervalType implements Serializable {
    NONE { public String toString() { return "No filter"; } },
    BETWEEN { public String toString() { return "Between"; } },
    NOT_BETWEEN { public String toString() { return "Not between"; } },
    AFTER { public String toString() { return "After"; } },
    BEFORE { public String toString() { return "Before"; } }
}
