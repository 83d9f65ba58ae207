/*
 * A checked exception that carries nothing beyond its message text.
 */
package com.selmevik.workflowfornuix.execution.workflow;

public class UserCancelledException extends Exception{
    public UserCancelledException(String message) {
        super(message);
    }
}
