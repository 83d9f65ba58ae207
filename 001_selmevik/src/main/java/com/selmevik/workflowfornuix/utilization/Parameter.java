/*
 * Pairs a job id with one @Sensitive parameter name and value.
 */
package com.selmevik.workflowfornuix.utilization;

import java.io.Serializable;

/**
 * One name and value of a job's parameters.
 */
public class Parameter implements Serializable {

	/**
	 * Because equals and hashCode are not overridden, instances compare by reference, so two rows
	 * with identical fields are still unequal.
	 */
	private String jobId;
	@Sensitive
	private String parameterName;
	@Sensitive
	private String parameterValue;
	
	public String getJobId() {
		return jobId;
	}
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	public String getParameterName() {
		return parameterName;
	}
	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}
	public String getParameterValue() {
		return parameterValue;
	}
	public void setParameterValue(String parameterValue) {
		this.parameterValue = parameterValue;
	}

}
