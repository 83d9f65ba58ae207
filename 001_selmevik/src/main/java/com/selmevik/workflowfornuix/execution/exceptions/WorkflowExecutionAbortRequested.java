/*
 * Unchecked exception with a message, so methods can throw it without declaring it.
 */
package com.selmevik.workflowfornuix.execution.exceptions;

public class WorkflowExecutionAbortRequested extends RuntimeException {
    public WorkflowExecutionAbortRequested(String message) {
        super(message);
    }

}
