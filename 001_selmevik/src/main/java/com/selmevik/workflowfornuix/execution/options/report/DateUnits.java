/*
 * Keys naming the date-range settings held in ReportView's date property maps.
 */
package com.selmevik.workflowfornuix.execution.options.report;

public enum DateUnits {
    START_YEAR,END_YEAR,START_MONTH,END_MONTH,EXCLUDE;
}
