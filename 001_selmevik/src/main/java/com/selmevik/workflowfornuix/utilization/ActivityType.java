/*
 * The five kinds of activity that Activity and ActivityDetails record.
 */
package com.selmevik.workflowfornuix.utilization;

public enum ActivityType {
	
	WORKFLOW_DESIGN,
	ADMINISTRATION,
	JOB_SETUP,
	JOB_MONITORING,
	DATA_UPLOAD;

}
