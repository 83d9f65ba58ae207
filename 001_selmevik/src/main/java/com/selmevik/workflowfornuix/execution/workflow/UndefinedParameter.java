/*
 * A placeholder for a parameter that has no value, so any attempt to read it fails.
 * getProtectedValue always throws ParameterNotDefinedException, which getValue and getMaskedValue
 * let through and checkIfValueIsValid() turns into IllegalArgumentException.
 */
package com.selmevik.workflowfornuix.execution.workflow;

import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterNotDefinedException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class UndefinedParameter extends Parameter {
    private static final transient Logger LOGGER = LogManager.getLogger(UndefinedParameter.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private String exceptionMessage;

    public UndefinedParameter(String name,  String description, String exceptionMessage) {
        this.name = name;
        this.description = description;
        this.exceptionMessage = exceptionMessage;
    }

    @Override
    public String getProtectedValue() throws ParameterException{
        // The message is the localised "Parameters.Log.Exception" text, formatted with the
        // parameter name and the reason given at construction.
        throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.Exception", new String[]{getName(), exceptionMessage}));
    }
}
