/*
 * Tracks one ongoing activity with a start epoch and a last-seen epoch in milliseconds, for a
 * user, an activity type and an optional matter. getKey builds the same user@matter/type text as
 * Activity.getKey, so the two can be matched by key. isExpired checks a clock value passed in by
 * the caller against lastEpoch. Equality and hashing cover all five fields, so moving lastEpoch
 * changes the hash; an instance must not be changed while it sits in a hash-based collection.
 */
package com.selmevik.workflowfornuix.utilization;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.joda.time.DateTime;

// ActivityDetails have a key to identify an ongoing activity of the same user, same matter id, same activity type
// If an activity has not been extended for TIMEOUT then it is considered expired

public class ActivityDetails {

	/**
	 * Milliseconds, the same unit as the epoch fields and the currentMillis passed to isExpired.
	 */
	public static final long TIMEOUT = 60000; // ms
	
	private long startEpoch;
	private long lastEpoch;
	private String matterId;
	private String userId;
	private ActivityType activityType;

	public long getStartEpoch() {
		return startEpoch;
	}

	public void setStartEpoch(long startEpoch) {
		this.startEpoch = startEpoch;
	}

	public long getLastEpoch() {
		return lastEpoch;
	}

	public void setLastEpoch(long lastEpoch) {
		this.lastEpoch = lastEpoch;
	}

	public String getMatterId() {
		return matterId;
	}

	public void setMatterId(String matterId) {
		this.matterId = matterId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public ActivityType getActivityType() {
		return activityType;
	}

	public void setActivityType(ActivityType activityType) {
		this.activityType = activityType;
	}

	@Override
	public String toString() {
		String onMatter = "";
		if (matterId != null && matterId.length() > 0) {
			onMatter = " on matter " + matterId.substring(0, Math.min(5, matterId.length()));
		}
		// Both epochs render in the JVM default zone, and the matter id is cut to five characters.
		return "ActivityDetails " + activityType + onMatter + " by user " + userId + " from " + new DateTime(startEpoch).toString() + " to " + new DateTime(lastEpoch).toString();
	}

	@JsonIgnore
	public String getKey() {
		return userId + "@" + matterId + "/" + activityType;
	}

	@JsonIgnore
	public boolean isExpired(long currentMillis) {
		// The test is strictly greater: with lastEpoch 1000, currentMillis 61000 gives a gap of
		// 60000, which is not expired, while 61001 is expired.
		return (currentMillis - lastEpoch > TIMEOUT);
	}
	
	@Override
	public int hashCode() {
		// userId and activityType must be non-null; startEpoch and lastEpoch are cut down to their
		// low 32 bits.
		int hashCode = userId.hashCode();
		hashCode = hashCode * 7 + activityType.hashCode();
		if (matterId != null) {
			hashCode = hashCode * 7 + matterId.hashCode();
		}
		hashCode = hashCode * 7 + (int) startEpoch;
		hashCode = hashCode * 7 + (int) lastEpoch;
		return hashCode;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ActivityDetails o = (ActivityDetails) obj;
		return userId.equals(o.userId) && activityType.equals(o.activityType) && 
			   ((matterId == null && o.matterId == null) || (matterId != null && o.matterId != null && matterId.equals(o.matterId)))
			   && startEpoch == o.startEpoch && lastEpoch == o.lastEpoch;
	}
	
}
