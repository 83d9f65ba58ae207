/*
 * Describes a data repository by id, name and location, with identity resting on the id alone.
 */
package com.selmevik.workflowfornuix.utilization;

import java.io.Serializable;

public class DataRepository implements Serializable {

	private String dataRepositoryId;
	@Sensitive
	private String dataRepositoryName;
	@Sensitive
	private String dataRepositoryLocation;
	
	public String getDataRepositoryId() {
		return dataRepositoryId;
	}
	public void setDataRepositoryId(String dataRepositoryId) {
		this.dataRepositoryId = dataRepositoryId;
	}
	public String getDataRepositoryName() {
		return dataRepositoryName;
	}
	public void setDataRepositoryName(String dataRepositoryName) {
		this.dataRepositoryName = dataRepositoryName;
	}
	public String getDataRepositoryLocation() {
		return dataRepositoryLocation;
	}
	public void setDataRepositoryLocation(String dataRepositoryLocation) {
		this.dataRepositoryLocation = dataRepositoryLocation;
	}
	
	@Override
	public int hashCode() {
		// Only the id counts, so two repositories with the same id but different names or
		// locations are equal; a null id throws NullPointerException here and in equals.
		return dataRepositoryId.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Uses getClass rather than instanceof, so an instance of a subclass never equals a
		// DataRepository.
		if (getClass() != obj.getClass()) return false;
		return dataRepositoryId.equals(((DataRepository) obj).dataRepositoryId);
	}

}
