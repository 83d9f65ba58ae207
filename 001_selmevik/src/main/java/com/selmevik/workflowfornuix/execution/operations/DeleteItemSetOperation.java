/*
 * Deletes one item set, chosen by name, from the open case, on a background thread. startTriggered
 * resolves parameters in itemSetName and looks the set up by that name. If no set has that name,
 * it records an error and stops; otherwise it sets the stage text, deletes the set and reports
 * finished. The operation counts no work, so progress comes only from the execution state and the
 * stage text. getPrerequisites rejects a blank name before the operation runs.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.util.ArrayList;
import java.util.List;

import nuix.ItemSet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DeleteItemSetOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(DeleteItemSetOperation.class);

	/**
	 * Starts as a localized default text; the start thread overwrites it with the
	 * parameter-evaluated value, so later reads see the resolved name.
	 */
	public String itemSetName = iu.getString("DeleteItemSetOperation.Property.ItemSetName");

	// Non-user variables

	private transient String stage;

	@Override
	protected void startTriggered() throws Exception {
		// The work runs on its own thread so startTriggered returns at once; the result is
		// reported only through executionState, exception or trackFinished.
		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();

				itemSetName = executionContext.evalParameters(itemSetName, this);

				addExecutionLog(iu.getFormattedString("DeleteItemSetOperation.Log.ItemSetName", itemSetName));

				ItemSet itemSet = executionContext.nuixCase.findItemSetByName(itemSetName);
				// A missing set is not thrown: the state goes straight to ERROR and the thread
				// returns, so trackFinished is never reached.
				if (itemSet == null) {
					var e = new Exception(
							iu.getFormattedString("DeleteItemSetOperation.Exception.DoesNotExist", itemSetName));
					LOGGER.error("Item set " + itemSetName + " does not exist", e);
					exception = e;
					executionState = ExecutionState.ERROR;
					return;
				}

				stage = iu.getString("DeleteItemSetOperation.Stage.DeletingItemSet");

				executionContext.nuixCase.deleteItemSet(itemSet);

				addExecutionLog(iu.getString("DeleteItemSetOperation.Log.DeletedItemSet"));

				trackFinished();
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
		// The value starts at zero, so the upper clamp has no effect. Once the operation leaves
		// NOT_STARTED, the lower clamp lifts it to 0.0001, whether it is running or finished.
		var percentageComplete = 0d;
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		var result = "";

		var percentageComplete = getNormalizedPercentageComplete();
		// A NaN percentage leaves the text empty, and then no " / " separator is added before the
		// stage.
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (result.length() > 0) {
			result += " / ";
		}

		if (stage != null) {
			result += stage;
		}

		return result;
	}

	@Override
	public String getName() {
		return iu.getString("DeleteItemSetOperation.Property.Name");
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
		var prerequisites = new ArrayList<String>();

		// A name that is empty or only whitespace gives one prerequisite message; an empty list
		// means the operation may run.
		if (itemSetName.trim().length() == 0) {
			prerequisites.add(iu.getString("DeleteItemSetOperation.Prerequisites.NameCannotBeBlank"));
		}

		return prerequisites;
	}
}
