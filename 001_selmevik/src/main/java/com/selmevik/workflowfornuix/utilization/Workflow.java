/*
 * Describes a workflow for utilization records by workflowId, a libraryId string and a name marked
 * @Sensitive; equality and hashing use workflowId alone and require it to be non-null.
 */
package com.selmevik.workflowfornuix.utilization;

import java.io.Serializable;

/**
 * Identity is workflowId alone; the other fields don't affect equality.
 */
public class Workflow implements Serializable {

	private String workflowId;
	private String libraryId;
	@Sensitive
	private String workflowName;
	
	public String getWorkflowId() {
		return workflowId;
	}
	public void setWorkflowId(String workflowId) {
		this.workflowId = workflowId;
	}
	public String getLibraryId() {
		return libraryId;
	}
	public void setLibraryId(String libraryId) {
		this.libraryId = libraryId;
	}
	public String getWorkflowName() {
		return workflowName;
	}
	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}
	
	/**
	 * workflowId must be non-null before hashing or comparing.
	 */
	@Override
	public int hashCode() {
		return workflowId.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		// Two workflows with the same workflowId but different libraryId or name are equal, so a
		// HashSet keeps only the first of them added.
		return workflowId.equals(((Workflow) obj).workflowId);
	}

}
