package com.selmevik.workflowfornuix.execution.workflow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevik.utils.general.LocalizableEnumUtils;

/**
 * Workflow/operation execution state.
 *
 */
public enum ExecutionState {
	/** Not started. */
	@JsonProperty
	NOT_STARTED,
	/** Pending user action. */
	@JsonProperty
	PENDING,
	/** Running. */
	@JsonProperty
	RUNNING,
	/** Paused. */
	@JsonProperty
	PAUSED,
	/** Pausing. */
	@JsonProperty
	PAUSING,
	/** Stopped. */
	@JsonProperty
	STOPPED,
	/** Cancelled. */
	@JsonProperty
	CANCELLED,
	/** Stopping. */
	@JsonProperty
	STOPPING,
	/** Finished. */
	@JsonProperty
	FINISHED,
	/** Errored. */
	@JsonProperty
	ERROR,
	/** Disconnected. */
	@JsonProperty
	DISCONNECTED;
	
	@Override
	public String toString() {
		// Returns localized text, so the result varies by locale. Use name() wherever a stable
		// identifier is needed.
		return LocalizableEnumUtils.getLocalizedString(this);
	}
	
}
