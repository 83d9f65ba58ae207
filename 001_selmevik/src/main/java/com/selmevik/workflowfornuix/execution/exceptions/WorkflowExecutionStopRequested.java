/*
 * Unchecked exception, thrown with or without a message and needing no throws clause.
 */
package com.selmevik.workflowfornuix.execution.exceptions;

public class WorkflowExecutionStopRequested extends RuntimeException {
    public WorkflowExecutionStopRequested(String message) {
        super(message);
    }

    public WorkflowExecutionStopRequested() {

    }
}
