/*
 * Gives only the item set name of the batch returned by the inherited getLastItemSetBatch, leaving
 * out the batch name that the sibling batch parameters append.
 */
package com.selmevik.workflowfornuix.execution.parameters;

import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

public class LastItemSetNameParameter extends LastItemSetParameter {

	public LastItemSetNameParameter(final String name, final String description, final ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	@Override
	public String getProtectedValue() throws ParameterException {
		return getLastItemSetBatch().getItemSet().getName();
	}

}
