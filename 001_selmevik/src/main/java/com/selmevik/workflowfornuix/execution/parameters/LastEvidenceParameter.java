/*
 * Finds the root items that came in with the most recent batch load, counting only batches that
 * contain at least one root item. getLastEvidenceItems reads the case's root items twice: first to
 * collect each root's batch and pick the latest by load time, then to keep the roots that belong
 * to that batch. A missing case, or an IOException from getRootItems, becomes
 * ParameterNotDefinedException, and subclasses format the returned list.
 */
package com.selmevik.workflowfornuix.execution.parameters;

import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterNotDefinedException;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nuix.BatchLoadDetails;
import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class LastEvidenceParameter extends LastBatchLoadParameter {

	private static final transient Logger LOGGER = LogManager.getLogger(LastEvidenceParameter.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	public LastEvidenceParameter(final String name, final String description, final ExecutionContext executionContext) {
		super(name, description, executionContext);
	}

	/**
	 * Unlike the inherited getLastBatchLoadDetails, this ignores batches that added no root items,
	 * so it can pick an older batch than that method does.
	 */
	public List<Item> getLastEvidenceItems() throws ParameterNotDefinedException {
		BatchLoadDetails lastBatchLoad = null;

		List<BatchLoadDetails> batchesWithRootItems = new ArrayList<>();

		if (executionContext.nuixCase == null) {
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoCase", getName()));
		}

		try {
			// Several roots from one batch add that batch more than once; the duplicates do not
			// change which batch is latest.
			for (Item rootItem : executionContext.nuixCase.getRootItems()) {
				BatchLoadDetails batchLoadDetails = rootItem.getBatchLoadDetails();

				batchesWithRootItems.add(batchLoadDetails);
			}
		} catch (IOException e) {
			LOGGER.error("Cannot evaluate parameter " + this.getName(), e);
			// A failure in this first pass is reported as an undefined parameter instead of
			// choosing the latest batch from a partial list.
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoRootItems", getName()));
		}

		// isAfter is strict, so among batches with equal load times the first one collected is
		// kept.
		for (BatchLoadDetails batchLoadDetails : batchesWithRootItems) {
			if (lastBatchLoad == null || batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded())) {
				lastBatchLoad = batchLoadDetails;
			}
		}

		List<Item> lastEvidenceItems = new ArrayList<>();

		try {
			for (Item rootItem : executionContext.nuixCase.getRootItems()) {
				// If the first read found no roots, lastBatchLoad is still null; this relies on
				// the second read also being empty, so that the body never runs and the result is
				// an empty list.
				if (lastBatchLoad.getItems().contains(rootItem)) {
					lastEvidenceItems.add(rootItem);
				}
			}
		} catch (IOException e) {
			LOGGER.error("Cannot evaluate parameter " + this.getName(), e);
			throw new ParameterNotDefinedException(iu.getFormattedString("Parameters.Log.NoRootItems", getName()));
		}

		// The list keeps the order of getRootItems.
		return lastEvidenceItems;

	}
}
