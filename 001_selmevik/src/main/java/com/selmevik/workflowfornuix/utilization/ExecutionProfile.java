/*
 * Holds an execution profile's id and @Sensitive name for utilization data, keyed on the id for
 * equals and hashCode.
 */
package com.selmevik.workflowfornuix.utilization;

import java.io.Serializable;

/**
 * Identity is executionProfileId alone; the other fields don't affect equality.
 */
public class ExecutionProfile implements Serializable {

	private String executionProfileId;
	@Sensitive
	private String executionProfileName;
	
	public String getExecutionProfileId() {
		return executionProfileId;
	}
	public void setExecutionProfileId(String executionProfileId) {
		this.executionProfileId = executionProfileId;
	}
	public String getExecutionProfileName() {
		return executionProfileName;
	}
	public void setExecutionProfileName(String executionProfileName) {
		this.executionProfileName = executionProfileName;
	}
	
	/**
	 * executionProfileId must be non-null before hashing or comparing.
	 */
	@Override
	public int hashCode() {
		// Consistent with equals: equal ids give equal hash codes, so instances work as HashMap
		// keys or HashSet members.
		return executionProfileId.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		// Because getClass is compared first, the cast is safe and instances of a subclass never
		// equal this class.
		return executionProfileId.equals(((ExecutionProfile) obj).executionProfileId);
	}

}
