/*
 * Base for dynamic parameters whose value comes from the case's batch loads. It keeps the
 * ExecutionContext for subclasses, and provides getLastBatchLoadDetails, which their
 * getProtectedValue calls. Missing prerequisites become ParameterNotDefinedException carrying a
 * localized message that includes the parameter name.
 */
package com.selmevik.workflowfornuix.execution.parameters;

import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterNotDefinedException;
import com.selmevik.workflowfornuix.execution.workflow.DynamicParameter;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import nuix.BatchLoadDetails;

public abstract class LastBatchLoadParameter extends DynamicParameter {

	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	protected ExecutionContext executionContext;

	public LastBatchLoadParameter(final String name, final String description, final ExecutionContext executionContext) {
		super(name, description);
		this.executionContext = executionContext;
	}

	protected BatchLoadDetails getLastBatchLoadDetails() throws ParameterNotDefinedException {
		if (executionContext.nuixCase == null) {
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
		}

		// Rejecting an empty list here means the loop below always sets lastBatchLoad, so the
		// method never returns null.
		if (executionContext.nuixCase.getBatchLoads().size() == 0) {
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoBatches", getName()));
		}

		BatchLoadDetails lastBatchLoad = null;
		for (BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads()) {
			// isAfter is strict, so on equal load times the batch listed first wins; loads at
			// 10:00, 12:00 and 12:00 give the first 12:00 batch.
			if (lastBatchLoad == null || batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded())) {
				lastBatchLoad = batchLoadDetails;
			}
		}

		return lastBatchLoad;
	}

}
