package com.selmevik.workflowfornuix.utilization;

/**
 * Priority of a job.
 */
public enum Priority {

	LOW,
	MEDIUM,
	HIGH;

}
