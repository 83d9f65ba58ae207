/*
 * A serializable record of one operation run, linked to its session and case by id and carrying
 * timing, outcome flags and two lists of volume and case statistics. Every accessor just reads or
 * replaces a field. Equality and hashing rest on operationId, so set it before putting an instance
 * into a hash collection.
 */
package com.selmevik.workflowfornuix.utilization;

import java.io.Serializable;
import java.util.List;

/**
 * One run of a workflow operation within a licence session. Identity is operationId alone.
 * Epoch fields are boxed: null means not recorded.
 */
public class Operation implements Serializable {

	private String operationId;
	private String sessionId;
	private String nuixCaseId;
	private String operationName;
	/**
	 * Classifies the run, for example as LOAD or OCR; it is null when never set.
	 */
	private OperationType operationType;
	/**
	 * Both positions are primitive int, so an unset position reads 0 rather than null, unlike the
	 * epochs below.
	 */
	private int operationWorkflowPosition;
	private int operationExecutionPosition;
	private Long operationStartEpoch;
	private Long operationEndEpoch;
	private Long operationNextEventEpoch;
	/**
	 * Warnings and error are separate flags, so one run can carry both.
	 */
	private boolean operationHasWarnings;
	private boolean operationHasError;
	/**
	 * Both lists are null until set. The setters keep the caller's list, so later changes to that
	 * list show here.
	 */
	private List<MimeTypeVolume> mimeTypeVolumes;
	private List<NuixCaseStat> nuixCaseStats;
	
	public String getOperationId() {
		return operationId;
	}
	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	public String getNuixCaseId() {
		return nuixCaseId;
	}
	public void setNuixCaseId(String nuixCaseId) {
		this.nuixCaseId = nuixCaseId;
	}
	public String getOperationName() {
		return operationName;
	}
	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}
	public OperationType getOperationType() {
		return operationType;
	}
	public void setOperationType(OperationType operationType) {
		this.operationType = operationType;
	}
	public int getOperationWorkflowPosition() {
		return operationWorkflowPosition;
	}
	public void setOperationWorkflowPosition(int operationWorkflowPosition) {
		this.operationWorkflowPosition = operationWorkflowPosition;
	}
	public int getOperationExecutionPosition() {
		return operationExecutionPosition;
	}
	public void setOperationExecutionPosition(int operationExecutionPosition) {
		this.operationExecutionPosition = operationExecutionPosition;
	}
	public Long getOperationStartEpoch() {
		return operationStartEpoch;
	}
	public void setOperationStartEpoch(Long operationStartEpoch) {
		this.operationStartEpoch = operationStartEpoch;
	}
	public Long getOperationEndEpoch() {
		return operationEndEpoch;
	}
	public void setOperationEndEpoch(Long operationEndEpoch) {
		this.operationEndEpoch = operationEndEpoch;
	}
	public Long getOperationNextEventEpoch() {
		return operationNextEventEpoch;
	}
	public void setOperationNextEventEpoch(Long operationNextEventEpoch) {
		this.operationNextEventEpoch = operationNextEventEpoch;
	}
	public boolean getOperationHasWarnings() {
		return operationHasWarnings;
	}
	public void setOperationHasWarnings(boolean operationHasWarnings) {
		this.operationHasWarnings = operationHasWarnings;
	}
	public boolean getOperationHasError() {
		return operationHasError;
	}
	public void setOperationHasError(boolean operationHasError) {
		this.operationHasError = operationHasError;
	}
	public List<MimeTypeVolume> getMimeTypeVolumes() {
		return mimeTypeVolumes;
	}
	public void setMimeTypeVolumes(List<MimeTypeVolume> mimeTypeVolumes) {
		this.mimeTypeVolumes = mimeTypeVolumes;
	}
	public List<NuixCaseStat> getNuixCaseStats() {
		return nuixCaseStats;
	}
	public void setNuixCaseStats(List<NuixCaseStat> nuixCaseStats) {
		this.nuixCaseStats = nuixCaseStats;
	}
	
	/**
	 * operationId must be non-null before hashing or comparing.
	 */
	@Override
	public int hashCode() {
		// Throws NullPointerException when operationId is null, as equals does on the receiving
		// side.
		return operationId.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		// The class is checked first, so the cast cannot fail. The other instance's operationId
		// may be null, which yields false.
		return operationId.equals(((Operation) obj).operationId);
	}

}
