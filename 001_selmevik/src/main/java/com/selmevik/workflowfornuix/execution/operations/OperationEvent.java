/*
 * Event whose source is the operation that logged a message to its listeners.
 */
package com.selmevik.workflowfornuix.execution.operations;

import java.util.EventObject;

public class OperationEvent extends EventObject {
    public OperationEvent(Object source) {
        super(source);
    }
}
