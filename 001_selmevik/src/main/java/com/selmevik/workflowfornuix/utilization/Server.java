package com.selmevik.workflowfornuix.utilization;

import java.io.Serializable;

/**
 * Identity is serverId alone; the other fields don't affect equality.
 */
public class Server implements Serializable {

	private String serverId;
	@Sensitive
	private String serverName;
	
	public String getServerId() {
		return serverId;
	}
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	public String getServerName() {
		return serverName;
	}
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	/**
	 * serverId must be non-null before hashing or comparing.
	 */
	@Override
	public int hashCode() {
		return serverId.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		return serverId.equals(((Server) obj).serverId);
	}

}
