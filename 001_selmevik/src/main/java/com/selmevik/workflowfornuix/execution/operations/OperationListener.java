/*
 * Callbacks that Operation invokes for each logged message with its level, and when execution
 * finishes.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.workflowfornuix.execution.workflow.LogLevel;

public interface OperationListener {
    void operationExecutionLogging(OperationEvent operationEvent, String message, LogLevel logLevel);

    void executionFinished();
}
