/*
 * Describes a case by id, name, location, creation time in epoch milliseconds and a version
 * string, with identity resting on the id alone. The creation date is worked out from the epoch on
 * each read. Its setter drops its input, so a deserialized date never changes the stored epoch.
 */
package com.selmevik.workflowfornuix.utilization;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class NuixCase implements Serializable {
	
	private String nuixCaseId;
	private long nuixCaseCreationEpoch;
	@Sensitive
	private String nuixCaseName;
	@Sensitive
	private String nuixCaseLocation;
	private String nuixCaseVersion; // This is the Nuix version which the case is currently at
	
	public String getNuixCaseId() {
		return nuixCaseId;
	}
	public void setNuixCaseId(String nuixCaseId) {
		this.nuixCaseId = nuixCaseId;
	}
	
	public String getNuixCaseName() {
		return nuixCaseName;
	}
	public void setNuixCaseName(String nuixCaseName) {
		this.nuixCaseName = nuixCaseName;
	}
	
	public String getNuixCaseLocation() {
		return nuixCaseLocation;
	}
	public void setNuixCaseLocation(String nuixCaseLocation) {
		this.nuixCaseLocation = nuixCaseLocation;
	}
	
	public String getNuixCaseCreationDate() {
		// The epoch is a primitive long, so an unset creation time formats as the epoch origin,
		// midnight on 1 January 1970 UTC, shown in the JVM default zone.
		return new DateTime(nuixCaseCreationEpoch).withZone(DateTimeZone.getDefault()).toString();
	}
	
	/**
	 * Drops its argument, because the date always comes from nuixCaseCreationEpoch.
	 */
	public void setNuixCaseCreationDate(String date) {
		// empty
	}
	
	public long getNuixCaseCreationEpoch() {
		return nuixCaseCreationEpoch;
	}
	public void setNuixCaseCreationEpoch(long nuixCaseCreationEpoch) {
		this.nuixCaseCreationEpoch = nuixCaseCreationEpoch;
	}
	
	public String getNuixCaseVersion() {
		return nuixCaseVersion;
	}
	public void setNuixCaseVersion(String nuixCaseVersion) {
		this.nuixCaseVersion = nuixCaseVersion;
	}
	
	@Override
	public int hashCode() {
		// Name, location, version and creation time are ignored; nuixCaseId must be non-null here
		// and in equals.
		return nuixCaseId.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		return nuixCaseId.equals(((NuixCase) obj).nuixCaseId);
	}

}
