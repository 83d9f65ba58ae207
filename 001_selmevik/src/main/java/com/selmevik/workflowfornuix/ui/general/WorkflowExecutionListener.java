/*
 * Callbacks that a workflow run reports to: before and after execution setup, state changes,
 * integer progress, and prerequisite failures with a title, description, message and exception. It
 * also covers log lines with a level, and each operation's start, its finish with a success flag,
 * and its error. Implementors must supply all nine methods, as none has a default.
 */
package com.selmevik.workflowfornuix.ui.general;

import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.LogLevel;

public interface WorkflowExecutionListener {

    void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent e);

    void workflowExecutionInitialized(WorkflowExecutionEvent e);

    void workflowExecutionStateChanged(WorkflowExecutionEvent e, ExecutionState state);

    void workflowExecutionProgress(WorkflowExecutionEvent e, int progress);

    void workflowExecutionPrerequisiteError(WorkflowExecutionEvent e, String title, String description, String message, Exception ex);

    void workflowExecutionLog(WorkflowExecutionEvent e, String logMessage, LogLevel loglevel);

    void beforeOperationStart(WorkflowExecutionEvent e, Operation op);
    void afterOperationFinish(WorkflowExecutionEvent e, Operation op, boolean successful);
    void afterOperationError(WorkflowExecutionEvent e, Operation op);
}
