/*
 * Object exposed to scripts as parameters. put stores a value under a normalized name in the
 * execution's custom parameters, and get evaluates any text that contains parameters on behalf of
 * the operation that created the object.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

public class ScriptParameters {

    ExecutionContext executionContext;
    Operation currentOperation;

    public ScriptParameters(ExecutionContext executionContext,Operation currentOperation){
        this.executionContext=executionContext;
        this.currentOperation=currentOperation;
    }

    public String put(String parameterName,String parameterValue){
        String normalizedParameterName=FormattingUtils.normalizeParameterName(parameterName);
        StaticParameter parameter=new StaticParameter(normalizedParameterName,parameterValue);
        executionContext.getExecutionCustomParameters().put(parameter);
        // Recording the name lets later script operations, which loop over getParameterNames, bind
        // the value as a variable.
        executionContext.getParameterNames().add(normalizedParameterName);
        // The normalized name may differ from the one passed in, so scripts get back the name the
        // value is stored under.
        return normalizedParameterName;
    }

    public String get(String parameterName) throws ParameterException{
        return executionContext.evalParameters(parameterName,currentOperation);
    }

}
