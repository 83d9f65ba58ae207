/*
 * Carries one job's record: its identifying ids, priority, execution state, progress, error and
 * warning flags, and its submission, start and end times as nullable epoch milliseconds. Each date
 * getter builds an ISO string from its epoch, or returns null when the epoch is unset. Each
 * matching setter drops its input, so JSON dates never override the epochs. getParameters flattens
 * the parameter map into Parameter rows tagged with the job id. Identity rests on jobId alone.
 */
package com.selmevik.workflowfornuix.utilization;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Job implements Serializable {

	private String jobId;
	
	/**
	 * These are boxed so that null can mean a time is not known; the date getters check for null
	 * before formatting.
	 */
	private Long jobSubmissionEpoch;
	private Long jobStartEpoch;
	private Long jobEndEpoch;
	
	private ExecutionState jobExecutionState;
	
	private double jobPercentageComplete;
	
	// Whether this job had any errors or warnings
	
	private Boolean jobHasErrors;
    /**
     * Like jobHasErrors, this is a Boolean, so it can be null as well as true or false.
     */
    private Boolean jobHasWarnings;
    
    private String matterId;
    private String resourcePoolId;
	private String executionProfileId;
	
	private String engineId;
	private String workflowId;
	
	private Priority jobPriority;
	
	/**
	 * A primitive, so it stays false until it is set.
	 */
	private boolean excludeMetrics;
    
	@Sensitive
	private String jobName;
	@Sensitive
	private String jobSubmittedByUserId;
    @Sensitive
	private String jobModifiedByUserId;
	
	@Sensitive
	private Map<String, String> jobParameters;
	
	public String getJobId() {
		return jobId;
	}
	public void setJobId(String jobId) {
		this.jobId = jobId;
	}
	public String getJobName() {
		return jobName;
	}
	public void setJobName(String jobName) {
		this.jobName = jobName;
	}
	
	public Long getJobSubmissionEpoch() {
		return jobSubmissionEpoch;
	}
	public void setJobSubmissionEpoch(Long jobSubmissionEpoch) {
		this.jobSubmissionEpoch = jobSubmissionEpoch;
	}
	
	public Long getJobStartEpoch() {
		return jobStartEpoch;
	}
	public void setJobStartEpoch(Long jobStartEpoch) {
		this.jobStartEpoch = jobStartEpoch;
	}
	
	public Long getJobEndEpoch() {
		return jobEndEpoch;
	}
	public void setJobEndEpoch(Long jobEndEpoch) {
		this.jobEndEpoch = jobEndEpoch;
	}
	
	public ExecutionState getJobExecutionState() {
		return jobExecutionState;
	}
	public void setJobExecutionState(ExecutionState jobExecutionState) {
		this.jobExecutionState = jobExecutionState;
	}
	
	public double getJobPercentageComplete() {
		return jobPercentageComplete;
	}	
	public void setJobPercentageComplete(double jobPercentageComplete) {
		this.jobPercentageComplete = jobPercentageComplete;
	}
	
	public Boolean getJobHasErrors() {
		return jobHasErrors;
	}
	public void setJobHasErrors(Boolean jobHasErrors) {
		this.jobHasErrors = jobHasErrors;
	}
	
	public Boolean getJobHasWarnings() {
		return jobHasWarnings;
	}
	public void setJobHasWarnings(Boolean jobHasWarnings) {
		this.jobHasWarnings = jobHasWarnings;
	}
	
	public String getJobSubmittedByUserId() {
		return jobSubmittedByUserId;
	}
	public void setJobSubmittedByUserId(String jobSubmittedByUserId) {
		this.jobSubmittedByUserId = jobSubmittedByUserId;
	}
	
	public String getMatterId() {
		return matterId;
	}
	public void setMatterId(String matterId) {
		this.matterId = matterId;
	}
	
	public String getResourcePoolId() {
		return resourcePoolId;
	}
	public void setResourcePoolId(String resourcePoolId) {
		this.resourcePoolId = resourcePoolId;
	}
	
	public String getEngineId() {
		return engineId;
	}
	public void setEngineId(String engineId) {
		this.engineId = engineId;
	}
	public String getWorkflowId() {
		return workflowId;
	}
	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}
	
	public String getExecutionProfileId() {
		return executionProfileId;
	}
	public void setExecutionProfileId(String executionProfileId) {
		this.executionProfileId = executionProfileId;
	}
	
	public String getJobModifiedByUserId() {
		return jobModifiedByUserId;
	}

	public void setJobModifiedByUserId(String jobModifiedByUserId) {
		this.jobModifiedByUserId = jobModifiedByUserId;
	}
	
	public Map<String, String> getJobParameters() {
		return jobParameters;
	}
	public void setJobParameters(Map<String, String> jobParameters) {
		this.jobParameters = jobParameters;
	}
	
	// Flattens the parameter map into one Parameter per entry
	
	@JsonIgnore
	public List<Parameter> getParameters() {
		// Builds a new list on each call. An unset map gives an empty list, and the order follows
		// the map's iteration order. JsonIgnore keeps this view out of JSON, which sees the
		// parameters only through jobParameters.
		List<Parameter> parameters = new ArrayList<>();
		if (jobParameters != null) {
			for (Map.Entry<String, String> entry : jobParameters.entrySet()) {
				Parameter parameter = new Parameter();
				// Each row carries the job id, so it stays tied to this job once it is handled
				// apart from the Job.
				parameter.setJobId(jobId);
				parameter.setParameterName(entry.getKey());
				parameter.setParameterValue(entry.getValue());
				parameters.add(parameter);
			}
		}
		return parameters;
	}
	
	public Priority getJobPriority() {
		return jobPriority;
	}
	public void setJobPriority(Priority jobPriority) {
		this.jobPriority = jobPriority;
	}
	
	public String getJobSubmissionDate() {
		// Joda-Time treats a null instant as the current time, so the null case must return early
		// rather than report a submission happening now.
		if (jobSubmissionEpoch == null) {
			return null;
		}
		return new DateTime(jobSubmissionEpoch).withZone(DateTimeZone.getDefault()).toString();
	}
	
	/**
	 * Drops its argument, because the date always comes from jobSubmissionEpoch.
	 */
	public void setJobSubmissionDate(String date) {
		// empty
	}
	
	public String getJobStartDate() {
		if (jobStartEpoch == null) {
			return null;
		}
		return new DateTime(jobStartEpoch).withZone(DateTimeZone.getDefault()).toString();
	}
	
	/**
	 * Drops its argument; the start date comes from jobStartEpoch.
	 */
	public void setJobStartDate(String date) {
		// empty
	}
	
	public String getJobEndDate() {
		if (jobEndEpoch == null) {
			return null;
		}
		return new DateTime(jobEndEpoch).withZone(DateTimeZone.getDefault()).toString();
	}
	
	/**
	 * JsonProperty binds the jobEndDate property to this setter, since the method name alone would
	 * map it to jobEnd; the value is dropped.
	 */
	@JsonProperty("jobEndDate")
	public void setJobEnd(String date) {
		// empty
	}

	public boolean isExcludeMetrics() {
		return excludeMetrics;
	}
	public void setExcludeMetrics(boolean excludeMetrics) {
		this.excludeMetrics = excludeMetrics;
	}
	
	@Override
	public int hashCode() {
		// Only jobId counts. It must be non-null here and in equals, and equals uses getClass, so
		// subclasses never match.
		return jobId.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		return jobId.equals(((Job) obj).jobId);
	}
	
}
