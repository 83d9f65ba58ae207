/*
 * Holds an engine's id, the id of its server and a @Sensitive engine name for utilization data,
 * with equality and hashing based on engineId.
 */
package com.selmevik.workflowfornuix.utilization;

import java.io.Serializable;

/**
 * Identity is engineId alone; the other fields don't affect equality.
 */
public class Engine implements Serializable {

	private String engineId;
	/**
	 * Only a server id is kept here; no server object is held.
	 */
	private String serverId;
	@Sensitive
	private String engineName;
	
	public String getEngineId() {
		return engineId;
	}
	public void setEngineId(String engineId) {
		this.engineId = engineId;
	}
	public String getServerId() {
		return serverId;
	}
	public void setServerId(String serverId) {
		this.serverId = serverId;
	}
	public String getEngineName() {
		return engineName;
	}
	public void setEngineName(String engineName) {
		this.engineName = engineName;
	}
	
	/**
	 * engineId must be non-null before hashing or comparing.
	 */
	@Override
	public int hashCode() {
		return engineId.hashCode();
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		// The getClass test comes first, so the cast cannot fail and an instance of a subclass
		// never equals an Engine.
		return engineId.equals(((Engine) obj).engineId);
	}

}
