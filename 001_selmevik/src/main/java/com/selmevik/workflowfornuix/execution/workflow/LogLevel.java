package com.selmevik.workflowfornuix.execution.workflow;

/**
 * Log levels.
 *
 */
public enum LogLevel {
	/** Execution. */
	EXECUTION,
	/** Information. */
	INFO,
	/** Warning. */
	WARNING,
	/** Transient warning triggered. */
	TRANSIENT_WARNING_TRIGGERED,
	/** Transient warning resolved. */
	TRANSIENT_WARNING_RESOLVED,
	/** Non critical error. */
	NON_CRITICAL_ERROR,
	/** Error. */
	ERROR

}
