package com.selmevik.workflowfornuix.utilization;

import com.selmevik.utils.general.UUIDUtils;

import java.io.Serializable;

/**
 * Identity is userId alone; the other fields don't affect equality.
 */
public class User implements Serializable {

	private String userId;
	private String userTimeZone;
	@Sensitive
	private String userName;
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserTimeZone() {
		return userTimeZone;
	}
	public void setUserTimeZone(String userTimeZone) {
		this.userTimeZone = userTimeZone;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	/**
	 * The id is a UUID derived from the name salted with the key secret, so it stays the same
	 * for one user and key without revealing the name.
	 */
	public static String getIdFromName(String userName, String secret) {
		return UUIDUtils.fromString(userName, secret).toString();
	}
	
	/**
	 * userId must be non-null before hashing or comparing.
	 */
	@Override
	public int hashCode() {
		return userId.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		return userId.equals(((User) obj).userId);
	}

}
