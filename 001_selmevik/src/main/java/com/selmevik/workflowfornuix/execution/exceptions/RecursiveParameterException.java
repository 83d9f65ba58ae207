/*
 * Message-only subtype of ParameterException, so handlers for the parent also catch it.
 */
package com.selmevik.workflowfornuix.execution.exceptions;

public class RecursiveParameterException extends ParameterException {
    public RecursiveParameterException(String message) {
        super(message);
    }

}
