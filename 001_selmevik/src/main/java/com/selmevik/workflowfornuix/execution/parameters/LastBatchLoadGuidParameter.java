/*
 * Gives the batch ID of the latest batch load chosen by getLastBatchLoadDetails. That call throws
 * ParameterNotDefinedException when no case is open or the case has no batch loads.
 */
package com.selmevik.workflowfornuix.execution.parameters;

import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

public class LastBatchLoadGuidParameter extends LastBatchLoadParameter {

	public LastBatchLoadGuidParameter(final String name, final String description, final ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	@Override
	public String getProtectedValue() throws ParameterException {
		return this.getLastBatchLoadDetails().getBatchId();
	}
}
