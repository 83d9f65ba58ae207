package com.selmevik.workflowfornuix.utilization;

import java.io.Serializable;

/**
 * Identity is clientId alone; the other fields don't affect equality.
 */
public class Client implements Serializable {

	private String clientId;
	@Sensitive
	private String clientName;
	
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getClientName() {
		return clientName;
	}
	public void setClientName(String clientName) {
		this.clientName = clientName;
	}
	
	/**
	 * clientId must be non-null before hashing or comparing.
	 */
	@Override
	public int hashCode() {
		return clientId.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		return clientId.equals(((Client) obj).clientId);
	}

}
