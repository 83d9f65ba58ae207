/*
 * Holds a grid of ReportMeasure values keyed by two strings, totals per key along each axis, and
 * one grand total. All maps are ConcurrentHashMap, so they reject null keys and values.
 */
package com.selmevik.workflowfornuix.execution.options.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TwoDimensionReportStats extends ReportStats {

	public Map<String, Map<String, ReportMeasure>> stats = new ConcurrentHashMap<String, Map<String, ReportMeasure>>();
	public Map<String, ReportMeasure> verticalTotals = new ConcurrentHashMap<String, ReportMeasure>();
	public Map<String, ReportMeasure> horizontalTotals = new ConcurrentHashMap<String, ReportMeasure>();
	public ReportMeasure totals = new ReportMeasure();

}
