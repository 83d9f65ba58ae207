package com.selmevik.workflowfornuix.utilization;

/**
 * Kind of work an operation does, for utilization reporting.
 */
public enum OperationType {

	LOAD,
	OCR,
	IMAGE,
	NATIVE_EXPORT,
	LEGAL_EXPORT,
	OTHER_EXPORT,
	OTHER_WORKER,
	OTHER_NON_WORKER;

}
