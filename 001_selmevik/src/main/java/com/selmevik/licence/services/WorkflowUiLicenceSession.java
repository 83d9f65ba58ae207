/*
 * Session used by the workflow UI. It keeps all of its parent's caching, retry and licence-check
 * behaviour and only rewrites the session start event so that the Nuix worker count is reported
 * under a supporting key.
 */
package com.selmevik.licence.services;

import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.utilization.DiagnosticLevel;
import com.selmevik.workflowfornuix.utilization.Key;

import java.util.Map;

import nuix.Licence;

public class WorkflowUiLicenceSession extends WorkflowLicenceSession {

    public WorkflowUiLicenceSession(
			ExecutionContext executionContext,
            Credentials credentials,
            LicenceInfo licenceInfo, Licence nuixLicence,
            Product product, String productVersion, String nuixVersion, Key key,
            DiagnosticLevel diagnosticLevel) {
        super(executionContext, credentials, licenceInfo, nuixLicence, product, productVersion, nuixVersion, key, diagnosticLevel);
    }
	
	@Override
	public EventInfo getSessionStartEvent() {
		EventInfo event = super.getSessionStartEvent();
		
		Map<String, Object> properties = event.getProperties();
		
		// Report the Nuix worker count as supporting workers instead
		Object nuixLicenseWorkerCount = properties.remove("nuixWorkersCount");
		if (nuixLicenseWorkerCount != null) {
			properties.put("supportingNuixWorkersCount", nuixLicenseWorkerCount); 
		}
		
		return event;
	}

}
