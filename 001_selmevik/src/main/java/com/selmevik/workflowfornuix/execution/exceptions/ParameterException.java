/*
 * Checked exception for parameter errors, built from a message or a cause.
 */
package com.selmevik.workflowfornuix.execution.exceptions;

public class ParameterException extends Exception {
    public ParameterException(String message) {
        super(message);
    }

    public ParameterException(Throwable cause) {
        super(cause);
    }

}
