/*
 * Empty base type that report statistics classes, such as SingleDimensionReportStats, extend.
 */
package com.selmevik.workflowfornuix.execution.options.report;

public class ReportStats {
    public ReportStats() {
    }
}
