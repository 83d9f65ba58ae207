/*
 * Serializable holder for a processing report: case id and name, a global filter, named views and
 * the report time as a long. It offers plain accessors with no validation.
 */
package com.selmevik.workflowfornuix.persistance;

import java.io.Serializable;
import java.util.Map;

public class ProcessingReportPersistence implements Serializable {
	private String caseId;
	private String caseName;
	private String globalFilter;
	private Map<String, ProcessingReportViewPersistence> views;
	private long reportDateTime;

	public String getCaseId() {
		return caseId;
	}

	public void setCaseId(String caseId) {
		this.caseId = caseId;
	}

	public String getCaseName() {
		return caseName;
	}

	public void setCaseName(String caseName) {
		this.caseName = caseName;
	}

	public Map<String, ProcessingReportViewPersistence> getViews() {
		return views;
	}

	/**
	 * Keeps the reference it is given, so later changes to the caller's map show through here.
	 */
	public void setViews(Map<String, ProcessingReportViewPersistence> views) {
		this.views = views;
	}

	public String getGlobalFilter() {
		return globalFilter;
	}

	public void setGlobalFilter(String globalFilter) {
		this.globalFilter = globalFilter;
	}

	public long getReportDateTime() {
		return reportDateTime;
	}

	public void setReportDateTime(long reportDateTime) {
		this.reportDateTime = reportDateTime;
	}

}
