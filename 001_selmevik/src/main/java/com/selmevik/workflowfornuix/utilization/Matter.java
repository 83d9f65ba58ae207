/*
 * Describes a matter by id, client id, name and an active flag, with identity resting on matterId
 * alone.
 */
package com.selmevik.workflowfornuix.utilization;

import java.io.Serializable;

public class Matter implements Serializable {

	private String matterId;
	private String clientId;
	private boolean matterIsActive;
	@Sensitive
	private String matterName;
	
	public String getMatterId() {
		return matterId;
	}
	public void setMatterId(String matterId) {
		this.matterId = matterId;
	}
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getMatterName() {
		return matterName;
	}
	public void setMatterName(String matterName) {
		this.matterName = matterName;
	}
	/**
	 * Uses a get prefix on a primitive boolean, and bean tools still read it as the property
	 * matterIsActive.
	 */
	public boolean getMatterIsActive() {
		return matterIsActive;
	}
	public void setMatterIsActive(boolean matterIsActive) {
		this.matterIsActive = matterIsActive;
	}
	
	@Override
	public int hashCode() {
		// Client, name and the active flag are ignored; matterId must be non-null here and in
		// equals.
		return matterId.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		return matterId.equals(((Matter) obj).matterId);
	}

}
