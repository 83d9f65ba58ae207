/*
 * Holds one measured block of use: a user's activity of one type, on a matter or on none, starting
 * at a period epoch in milliseconds and lasting a whole number of seconds. Equality and hashing
 * use all five fields. getKey uses only user, matter and type, so several periods of the same
 * activity share one key. The period date is worked out from the epoch on each read and is never
 * stored.
 */
package com.selmevik.workflowfornuix.utilization;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class Activity {
	
	private long activityPeriodEpoch;
	private long activityDuration; // in seconds	
	private String matterId;
	private String userId;
	private ActivityType activityType;

	public long getActivityPeriodEpoch() {
		return activityPeriodEpoch;
	}

	public void setActivityPeriodEpoch(long activityPeriodEpoch) {
		this.activityPeriodEpoch = activityPeriodEpoch;
	}

	public String getActivityPeriodDate() {
		// Turns the stored milliseconds into an ISO-8601 string in the JVM default zone; for
		// example, 0 renders as 1970-01-01T00:00:00.000Z when that zone is UTC.
		return new DateTime(activityPeriodEpoch).withZone(DateTimeZone.getDefault()).toString();
	}

	/**
	 * Drops its argument, because the date always comes from activityPeriodEpoch, so a
	 * deserialized date string changes nothing.
	 */
	public void setActivityPeriodDate(String date) {
		// empty
	}
	
	public long getActivityDuration() {
		return activityDuration;
	}

	public void setActivityDuration(long activityDuration) {
		this.activityDuration = activityDuration;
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
	public int hashCode() {
		// userId and activityType must be non-null here and in equals, or a NullPointerException
		// is thrown; a null matterId is skipped. Both longs are cast to int, which keeps only
		// their low 32 bits.
		int hashCode = userId.hashCode();
		hashCode = hashCode * 7 + activityType.hashCode();
		if (matterId != null) {
			hashCode = hashCode * 7 + matterId.hashCode();
		}
		hashCode = hashCode * 7 + (int) activityPeriodEpoch;
		hashCode = hashCode * 7 + (int) (activityDuration * 1000);
		return hashCode;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Activity o = (Activity) obj;
		return userId.equals(o.userId) && activityType.equals(o.activityType) &&
			   ((matterId == null && o.matterId == null) || (matterId != null && o.matterId != null && matterId.equals(o.matterId)))
			   && activityPeriodEpoch == o.activityPeriodEpoch && activityDuration == o.activityDuration;
	}

	@Override
	public String toString() {
		String onMatter = "";
		// Shows at most the first five characters of the matter id, so abcdefgh prints as abcde.
		if (matterId != null && matterId.length() > 0) {
			onMatter = " on matter " + matterId.substring(0, Math.min(5, matterId.length()));
		}
		return "Activity " + activityType + onMatter + " by user " + userId + " in period " + new DateTime(activityPeriodEpoch).toString() + " for " + activityDuration + " s";
	}

	@JsonIgnore
	public String getKey() {
		// Gives userId@matterId/activityType, for example u1@m7/JOB_SETUP; a null matter shows as
		// the text null.
		return userId + "@" + matterId + "/" + activityType;
	}

}
