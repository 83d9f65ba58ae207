/*
 * Holds the path, export part number and item count of one load file, each set once by the
 * constructor.
 */
package com.selmevik.workflowfornuix.execution.operations;

public class RelativityLoadDetails {
    public String loadfilePath;
    public int exportPart;
    public int itemsCount;

    public RelativityLoadDetails(String loadfilePath, int exportPart, int itemsCount) {
        this.loadfilePath = loadfilePath;
        this.exportPart = exportPart;
        this.itemsCount = itemsCount;
    }
}
