/*
 * Keeps licence-session tracking working offline. Events and utilization records that fail to send
 * are written, encrypted, into the factory's "cache" folder under names that tag their kind. Each
 * later call to retryTrackingPreviouslyFailedEvents scans that folder, reads each file back with
 * the matching label and type, resends it, and deletes the file once it is sent. The serialize and
 * deserialize calls share one SerializerUtils instance and must use the same labels. Before each
 * ping the session closes itself if the Nuix licence can no longer be read from the execution
 * context.
 */
package com.selmevik.licence.services;

import com.selmevik.licence.LicenceFactory;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.utilization.DiagnosticLevel;
import com.selmevik.workflowfornuix.utilization.Key;
import com.selmevik.workflowfornuix.utilization.UtilizationRecords;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.ws.rs.core.GenericType;

import nuix.Licence;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class WorkflowLicenceSession extends LicenceSession {

	private static final Logger LOGGER = LogManager.getLogger(WorkflowLicenceSession.class);
	private SerializerUtils serializerUtils;
	
	private ExecutionContext executionContext;
	
	public WorkflowLicenceSession(
			ExecutionContext executionContext,
			Credentials credentials,
			LicenceInfo licenceInfo, Licence nuixLicence,
			Product product, String productVersion, String nuixVersion, Key key,
			DiagnosticLevel diagnosticLevel) {
		super(credentials, licenceInfo, nuixLicence, product, productVersion, nuixVersion, key, diagnosticLevel);
		this.executionContext = executionContext;
		this.serializerUtils = new SerializerUtils();
	}

	@Override
	protected void handleFailedEventTracking(EventInfo eventInfo, Exception e) {
		// The warning is logged only when a REST client exists, but the event is cached in either
		// case.
		if (getServerRestClient() != null) { 
			LOGGER.warn("Cannot send " + eventInfo, e); 
		}
		// Store event in local storage
		Path eventsFolderPath = Paths.get(LicenceFactory.getInstance().getLocation("cache"));
		File eventsFolder = eventsFolderPath.toFile();
		if (!eventsFolder.exists()) { eventsFolder.mkdir(); }
		// For example, session "abc" with type SESSION_PING and sub-session "x" becomes
		// "abc#SESSION_PING#x", and then "abc#SP#x" after the replacements below.
		String filename = eventInfo.getSessionId() + "#" + eventInfo.getType();
		if (eventInfo.getSubSessionId() != null && eventInfo.getSubSessionId().length() > 0) { filename += '#' + eventInfo.getSubSessionId(); }
		// Shortening the four session types gives each of them a name part starting with "S", so
		// their files contain "#S", which is what the retry scan matches on.
		filename = filename.replace("SESSION_START", "SS");
		filename = filename.replace("SESSION_PING", "SP");
		filename = filename.replace("SESSION_END", "SE");
		filename = filename.replace("SESSION_METRICS", "SM");
		try { 
			serializerUtils.serializeEncrypted("session", eventInfo, eventsFolderPath.resolve(filename)); 
		} catch (IOException ex) {
			LOGGER.error("Cannot track failed event " + eventInfo, e);
		}
	}
	
	@Override
	protected void handleFailedUtilizationTracking(UtilizationRecords utilizationRecords, Exception e) {				
		if (getServerRestClient() != null) { 
			LOGGER.warn("Cannot send utilization records " + utilizationRecords, e); 
		}
		// Store utilization records in local storage
		Path eventsFolderPath = Paths.get(LicenceFactory.getInstance().getLocation("cache"));
		File eventsFolder = eventsFolderPath.toFile();
		if (!eventsFolder.exists()) { eventsFolder.mkdir(); }
		// The "#U" suffix is what the retry scan uses to tell utilization files apart from session
		// event files.
		String filename = utilizationRecords.getId() + "#U";
		try { 
			serializerUtils.serializeEncrypted("utilization", utilizationRecords, eventsFolderPath.resolve(filename)); 
		} catch (IOException ex) {
			LOGGER.error("Cannot track failed utilization records " + utilizationRecords, e);
		}				
	}

	@Override
	protected boolean retryTrackingPreviouslyFailedEvents() {
		// This becomes true as soon as any one cached file is resent, even if other files still
		// fail.
		boolean trackedEvents = false;
		File eventsFolder = new File(LicenceFactory.getInstance().getLocation("cache"));
		if (eventsFolder.exists()) {
			for (File f : eventsFolder.listFiles()) {
				// The "session" label and EventInfo type must match what handleFailedEventTracking
				// used when writing the file.
				if (f.getName().contains("#S")) {
					try {
						EventInfo eventInfo = serializerUtils.deserializeEncrypted("session", Paths.get(f.getAbsolutePath()), new GenericType<EventInfo>(){});
						boolean success = tryTrackEvent(eventInfo, false);
						// A file is deleted only after a successful send, so an unsent file stays
						// cached for the next retry.
						if (success) { 
							trackedEvents = true;
						    f.delete();
						}
					} catch (Exception e) {
						// A file that cannot be read or sent is kept in place and only logged at
						// debug level.
						LOGGER.debug("Cannot handle cached event " + f.getName());
					}
				} else if (f.getName().contains("#U")) {
					try {
						UtilizationRecords utilizationRecords = serializerUtils.deserializeEncrypted("utilization", Paths.get(f.getAbsolutePath()), new GenericType<UtilizationRecords>(){});
						boolean success = tryTrackUtilizationRecords(utilizationRecords, false);
						if (success) { 
							trackedEvents = true;
							f.delete();
						}
					} catch (Exception e) {
						LOGGER.debug("Cannot handle cached event " + f.getName());
					}
				}
			}
		}
		return trackedEvents;
	}
	
	@Override
	protected void onBeforePing() {
		// Close the session if the Nuix licence is no longer valid
		if (executionContext != null && executionContext.nuixUtilities != null) {
			boolean licenseInvalid = false;
			try {
				if (executionContext.nuixUtilities.getLicence() == null) { licenseInvalid = true; }
			} catch (Exception e) {
				licenseInvalid = true;
			}
			if (licenseInvalid) {
				LOGGER.info("Nuix License because invalid, stopping Selmevik session");
				this.close();
			}
		}
	}
}
