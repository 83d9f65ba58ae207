/*
 * MIME type filter modes held in Configuration; toString returns a readable label for each.
 */
package com.selmevik.workflowfornuix.worker.options;

import java.io.Serializable;

public enum MimeTypeFilterType implements Serializable {
    NONE { public String toString() { return "No filter"; } },
    MATCH { public String toString() { return "Matches"; } },
    NO_MATCH { public String toString() { return "Does not match"; } }
}
