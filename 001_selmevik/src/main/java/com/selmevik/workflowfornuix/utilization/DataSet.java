/*
 * Describes a data set by id and name, and links it to a repository and a matter through their id
 * strings; identity rests on dataSetId alone.
 */
package com.selmevik.workflowfornuix.utilization;

import java.io.Serializable;

public class DataSet implements Serializable {

	private String dataSetId;
	private String dataRepositoryId;
	private String matterId;
	@Sensitive
	private String dataSetName;
	
	public String getDataSetId() {
		return dataSetId;
	}
	public void setDataSetId(String dataSetId) {
		this.dataSetId = dataSetId;
	}
	public String getMatterId() {
		return matterId;
	}
	public void setMatterId(String matterId) {
		this.matterId = matterId;
	}
	public String getDataSetName() {
		return dataSetName;
	}
	public void setDataSetName(String dataSetName) {
		this.dataSetName = dataSetName;
	}
	public String getDataRepositoryId() {
		return dataRepositoryId;
	}
	public void setDataRepositoryId(String dataRepositoryId) {
		this.dataRepositoryId = dataRepositoryId;
	}
	
	@Override
	public int hashCode() {
		// Repository, matter and name are ignored, so equal ids mean equal data sets; dataSetId
		// must be non-null for both hashCode and equals.
		return dataSetId.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		return dataSetId.equals(((DataSet) obj).dataSetId);
	}

}
