/*
 * Event handed to a script's workflowExecutionProgress function. It carries the operation at the
 * reported position and the script-facing workflow execution wrapper, and passes its source to the
 * superclass.
 */
package com.selmevik.workflowfornuix.execution.events;

import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.operations.ScriptWorkflowExecution;
import com.selmevik.workflowfornuix.ui.general.WorkflowExecutionEvent;

public class WorkflowExecutionProgressEvent extends WorkflowExecutionEvent {
    private Operation currentOperation;
    private ScriptWorkflowExecution workflowExecution;

    /**
     * ScriptWorkflowExecutionListener passes its wrapper both as source and as workflowExecution.
     */
    public WorkflowExecutionProgressEvent(Object source, Operation currentOperation, ScriptWorkflowExecution workflowExecution)
    {
        super(source);
        this.currentOperation = currentOperation;
        this.workflowExecution = workflowExecution;
    }

    public Operation getCurrentOperation() {
        return currentOperation;
    }

    public ScriptWorkflowExecution getWorkflowExecution() {
        return workflowExecution;
    }
}
