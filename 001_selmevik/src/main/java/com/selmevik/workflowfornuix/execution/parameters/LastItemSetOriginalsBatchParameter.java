/*
 * Gives the latest item set batch from the inherited getLastItemSetBatch, written as the item set
 * name, a literal originals segment, and the batch name.
 */
package com.selmevik.workflowfornuix.execution.parameters;

import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import nuix.ItemSetBatch;

public class LastItemSetOriginalsBatchParameter extends LastItemSetParameter {

	public LastItemSetOriginalsBatchParameter(final String name, final String description, final ExecutionContext executionContext) {
		super(name, description, executionContext);

	}

	@Override
	public String getProtectedValue() throws ParameterException {
		ItemSetBatch lastItemSetBatch = getLastItemSetBatch();

		// With item set S and batch B, the value is S;originals;B.
		return lastItemSetBatch.getItemSet().getName() + ";originals;" + lastItemSetBatch.getName();
	}
}
