/*
 * Gives the latest item set batch from the inherited getLastItemSetBatch, written as the item set
 * name, a literal duplicates segment, and the batch name.
 */
package com.selmevik.workflowfornuix.execution.parameters;

import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import nuix.ItemSetBatch;

public class LastItemSetDuplicatesBatchParameter extends LastItemSetParameter {

	public LastItemSetDuplicatesBatchParameter(final String name, final String description, final ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	@Override
	public String getProtectedValue() throws ParameterException {
		ItemSetBatch lastItemSetBatch = getLastItemSetBatch();

		// With item set S and batch B, the value is S;duplicates;B.
		return lastItemSetBatch.getItemSet().getName() + ";duplicates;" + lastItemSetBatch.getName();
	}
}
