/*
 * Event object passed to workflow execution listeners, carrying only its source.
 */
package com.selmevik.workflowfornuix.ui.general;

import java.util.EventObject;

public class WorkflowExecutionEvent extends EventObject {


    public WorkflowExecutionEvent(Object source) {
        super(source);
    }
}
