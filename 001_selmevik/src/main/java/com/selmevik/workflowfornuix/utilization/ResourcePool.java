/*
 * Holds a resource pool's id and name as one entry of utilization records; equals and hashCode
 * read only resourcePoolId, so two instances with the same id and different names count as one
 * element of a HashSet.
 */
package com.selmevik.workflowfornuix.utilization;

import java.io.Serializable;

/**
 * Identity is resourcePoolId alone; the other fields don't affect equality.
 */
public class ResourcePool implements Serializable {

	private String resourcePoolId;
	@Sensitive
	private String resourcePoolName;
	
	public String getResourcePoolId() {
		return resourcePoolId;
	}
	public void setResourcePoolId(String resourcePoolId) {
		this.resourcePoolId = resourcePoolId;
	}
	public String getResourcePoolName() {
		return resourcePoolName;
	}
	public void setResourcePoolName(String resourcePoolName) {
		this.resourcePoolName = resourcePoolName;
	}
	
	/**
	 * resourcePoolId must be non-null before hashing or comparing.
	 */
	@Override
	public int hashCode() {
		return resourcePoolId.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		// A null id on this side throws NullPointerException, as in hashCode; a null id on the
		// other side just gives false.
		return resourcePoolId.equals(((ResourcePool) obj).resourcePoolId);
	}

}
