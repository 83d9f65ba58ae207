package com.selmevik.workflowfornuix.execution.workflow;

import com.selmevik.workflowfornuix.execution.options.switchlicence.LicenceSourceType;

import nuix.Licence;

/**
 * Methods to be supported by SelmevikPlugin engine.
 *
 */
public interface Engine {
	
	/**
	 * Switches the licence.
	 * 
	 * @param serverName               Server name.
	 * @param licenceSourceType        Licence source type.
	 * @param port                     Connection port.
	 * @param username                 Username.
	 * @param retries                  Retries.
	 * @param password                 Password.
	 * @param licenceSearchDescription Licence search description.
	 * @param timeout                  Seconds to timeout.
	 * @return User licence.
	 */
	public Licence switchLicence(String serverName, LicenceSourceType licenceSourceType,
			int port, String username, int retries, String password, String licenceSearchDescription, int timeout);
	
	/**
	 * Gets the last message generated during a licence switching attempt.
	 * 
	 * @return Last licence switching message.
	 */
	public String getMessage();
	
	/**
	 * Pauses the engine.
	 */
	public void pause();

}
