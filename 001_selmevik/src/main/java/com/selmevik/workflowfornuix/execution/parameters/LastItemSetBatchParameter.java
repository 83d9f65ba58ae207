/*
 * Gives the latest item set batch, as returned by the inherited getLastItemSetBatch, written as
 * the item set name followed by the batch name.
 */
package com.selmevik.workflowfornuix.execution.parameters;

import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import nuix.ItemSetBatch;

public class LastItemSetBatchParameter extends LastItemSetParameter {

	public LastItemSetBatchParameter(final String name, final String description, final ExecutionContext executionContext) {
		super(name, description, executionContext);

	}

	@Override
	public String getProtectedValue() throws ParameterException {
		ItemSetBatch lastItemSetBatch = getLastItemSetBatch();

		// With item set S and batch B, the value is S;B.
		return lastItemSetBatch.getItemSet().getName() + ";" + lastItemSetBatch.getName();
	}
}
