/*
 * Removes every item matched by a search query, together with its descendants, using parallel
 * workers under case write access. The start thread evaluates the scope, runs an unsorted search,
 * stores the total and then hands fixed-size chunks of items to Parallel workers. Each worker
 * deletes items one by one; a failure on one item is logged and counted but does not end the run.
 * countItemsProcessed is shared between the workers and the progress methods. A stop request is
 * polled before each item and decides whether the run ends as stopped or finished.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class DeleteItemsOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(DeleteItemsOperation.class);

	/**
	 * This is the default query; at start it is replaced in place by its parameter-evaluated form.
	 */
	public String scope = "tag:\"Items to delete\"";

	// Non-user variables

	private transient long countTotalItems;

	/**
	 * An AtomicLong, because several partition workers increment it while the progress methods
	 * read it. It is created fresh on each start and is null before the first run.
	 */
	private transient AtomicLong countItemsProcessed;

	@Override
	protected void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();

				scope = executionContext.evalParameters(scope, this);

				countItemsProcessed = new AtomicLong(0L);
				var countItemsFailed = new AtomicLong(0L);
				var stopped = new AtomicBoolean(false);

				addExecutionLog(iu.getFormattedString("DeleteItemsOperation.Log.ScopeQuery", scope));

				Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);

				countTotalItems = items.size();

				addExecutionLog(iu.getNumeralString("DeleteItemsOperation.Log.ScopeCount", items.size()));

				// Delete items in parallel, in chunks of 1000
				executionContext.nuixCase.withWriteAccess(() -> {
					// Splits the items into chunks of at most 1000. For example, 2500 items become
					// chunks of 1000, 1000 and 500, each handed to a worker.
					Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<Item>(items, 1000);

					Parallel.forEachPartitioned(partitioner, (Iterator<Item> iterator) -> {
						while (iterator.hasNext()) {
							// Each worker checks for a stop before every item and abandons the
							// rest of its chunk; the shared flag later selects trackStopped.
							if (stopRequested) {
								stopped.set(true);
								return;
							}

							var item = iterator.next();

							try {
								LOGGER.info("Deleting item " + item.getGuid() + "\t" + item.getName());

								// Errors are caught per item so that one undeletable item does not
								// end the chunk. The item is still counted as processed below, so
								// progress can reach the total.
								item.removeItemAndDescendants();
							} catch (Exception e) {
								LOGGER.error("Cannot remove item " + item.getGuid(), e);

								countItemsFailed.getAndIncrement();
							}

							countItemsProcessed.getAndIncrement();
						}
					});
				});

				if (countItemsFailed.get() > 0) {
					addWarning(iu.getNumeralString("DeleteItemsOperation.Warning.FailedToDelete",
							countItemsFailed.get()));
				}

				// The deleted count is processed minus failed; for example, 1000 processed with 3
				// failures logs 997.
				addExecutionLog(
						iu.getNumeralString("DeleteItemsOperation.Log.Deleted", countItemsProcessed.get() - countItemsFailed.get()));

				if (stopped.get()) {
					trackStopped();
				} else {
					trackFinished();
				}
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	protected void resumeTriggered() {

	}

	@Override
	protected void pauseTriggered() {

	}

	@Override
	protected void stopTriggered() {

	}

	@Override
	public void updateState() {

	}

	@Override
	protected double getPercentageComplete() {
		var percentageComplete = 0d;

		// This guards against a zero total, where 0/0 would be NaN, and against a run that has not
		// started yet. For example, 250 processed of 1000 gives 0.25.
		if (countTotalItems != 0L && countItemsProcessed != null) {
			percentageComplete = ((double)countItemsProcessed.get()) / ((double)countTotalItems);
		}

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		var result = "";

		var percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		// The count text is added only when a percentage was produced and a run has created the
		// counter.
		if (result.length() > 0 && countItemsProcessed != null) {
			result += iu.getNumeralFormattedString("DeleteItemsOperation.Progress.DeletedItems",
					countItemsProcessed.get(), result);
		}

		return result;
	}

	@Override
	public String getName() {
		return iu.getString("DeleteItemsOperation.Property.Name");
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void normalize() {

	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		return null;
	}
}
