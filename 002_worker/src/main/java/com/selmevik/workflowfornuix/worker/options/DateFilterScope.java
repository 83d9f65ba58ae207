/*
 * Which items a date filter covers, as held in Configuration.dateFilterScope; toString gives each
 * choice a readable label.
 */
package com.selmevik.workflowfornuix.worker.options;

import java.io.Serializable;

public enum DateFilterScope implements Serializable {
    TOP_LEVEL_COMMUNICATION { public String toString() { return "Top-level communication"; } },
    LOOSE_FILES { public String toString() { return "Loose files"; } },
    TOP_LEVEL_COMMUNICATION_AND_LOOSE_FILES { public String toString() { return "Top-level communication and Loose files"; } }
}
