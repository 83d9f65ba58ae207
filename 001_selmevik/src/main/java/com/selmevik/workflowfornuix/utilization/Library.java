package com.selmevik.workflowfornuix.utilization;

import java.io.Serializable;

/**
 * Identity is libraryId alone; the other fields don't affect equality.
 */
public class Library implements Serializable {

	private String libraryId;
	@Sensitive
	private String libraryName;
	
	public String getLibraryId() {
		return libraryId;
	}
	public void setLibraryId(String libraryId) {
		this.libraryId = libraryId;
	}
	public String getLibraryName() {
		return libraryName;
	}
	public void setLibraryName(String libraryName) {
		this.libraryName = libraryName;
	}
	
	/**
	 * libraryId must be non-null before hashing or comparing.
	 */
	@Override
	public int hashCode() {
		return libraryId.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		return libraryId.equals(((Library) obj).libraryId);
	}

}
