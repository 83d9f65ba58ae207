/*
 * Statistics for a report with one dimension: one ReportMeasure per dimension value in a
 * ConcurrentHashMap, so threads can add buckets at the same time, plus one measure for overall
 * totals.
 */
package com.selmevik.workflowfornuix.execution.options.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SingleDimensionReportStats extends ReportStats {
	public Map<String, ReportMeasure> stats;
	public ReportMeasure totals;
	public SingleDimensionReportStats() {
		super();
		stats = new ConcurrentHashMap<>();
		totals = new ReportMeasure();
	}
}
