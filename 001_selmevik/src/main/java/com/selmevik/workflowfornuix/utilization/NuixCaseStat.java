/*
 * A plain serializable record that ties one case id and one metric type and value pair to five
 * long counters, each set and read through its getter and setter.
 */
package com.selmevik.workflowfornuix.utilization;

import java.io.Serializable;

/**
 * Counts and sizes of the items of a case that share one metric value, for example one custodian
 * or one month. The metric type says what the value is.
 */
public class NuixCaseStat implements Serializable {

	/**
	 * Links the row to its case by id. No equals or hashCode is defined, so two rows compare by
	 * reference.
	 */
	private String nuixCaseId;
	private String metricType;
	@Sensitive
	private String metricValue;
	/**
	 * The item, audited and physical counts are stored independently; nothing here checks that
	 * they agree or are non-negative.
	 */
	private long itemsCount;
	private long auditedCount;
	private long physicalCount;
	/**
	 * The sizes are longs with no unit fixed here, and they read 0 when never set.
	 */
	private long auditedSize;
	private long physicalSize;
	
	public String getNuixCaseId() {
		return nuixCaseId;
	}
	public void setNuixCaseId(String nuixCaseId) {
		this.nuixCaseId = nuixCaseId;
	}
	public String getMetricType() {
		return metricType;
	}
	public void setMetricType(String metricType) {
		this.metricType = metricType;
	}
	public String getMetricValue() {
		return metricValue;
	}
	public void setMetricValue(String metricValue) {
		this.metricValue = metricValue;
	}
	public long getItemsCount() {
		return itemsCount;
	}
	public void setItemsCount(long itemsCount) {
		this.itemsCount = itemsCount;
	}
	public long getAuditedCount() {
		return auditedCount;
	}
	public void setAuditedCount(long auditedCount) {
		this.auditedCount = auditedCount;
	}
	public long getPhysicalCount() {
		return physicalCount;
	}
	public void setPhysicalCount(long physicalCount) {
		this.physicalCount = physicalCount;
	}
	public long getAuditedSize() {
		return auditedSize;
	}
	public void setAuditedSize(long auditedSize) {
		this.auditedSize = auditedSize;
	}
	public long getPhysicalSize() {
		return physicalSize;
	}
	public void setPhysicalSize(long physicalSize) {
		this.physicalSize = physicalSize;
	}

}
