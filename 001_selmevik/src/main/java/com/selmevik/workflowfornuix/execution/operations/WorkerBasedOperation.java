/*
 * Interface with one method that returns a processing job GUID as a string.
 */
package com.selmevik.workflowfornuix.execution.operations;

public interface WorkerBasedOperation {
	public String getProcessingJobGuid();
}
