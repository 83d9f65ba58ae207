/*
 * Parameter error subtype that carries only a message, caught as ParameterException.
 */
package com.selmevik.workflowfornuix.execution.exceptions;

public class ParameterNotDefinedException extends ParameterException {
    public ParameterNotDefinedException(String message) {
        super(message);
    }
}
