/*
 * Exports a named digest list to a file location through a DigestHelper, and does not require a
 * case. The start thread builds the helper from the execution context's case, evaluates parameters
 * into the name and location fields, and runs the export with the overwrite flag. It then logs the
 * helper's item count. The helper is shared with the other methods: stopTriggered forwards stop
 * requests to it, and both progress methods read its progress and item count. A stop is checked
 * both before and after the export.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.digestlist.DigestHelper;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DigestListExportOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(DigestListExportOperation.class);

	// Operation architecture variables

	// @formatter:off

	public String digestListName;

	/**
	 * This is the target path, parameter-evaluated in place at start.
	 */
	public String exportLocation;

	/**
	 * Passed straight to exportDigestList.
	 */
	public boolean overwriteIfExists;

	// Non-user variables

	// @formatter:on

	private transient DigestHelper digestHelper;

	private transient String stageName;

	public DigestListExportOperation() {
		// Marks the operation as runnable without an open case.
		requiresCase = false;

		// @formatter:off

		digestListName = "";

		exportLocation = "";

		overwriteIfExists = false;

		// @formatter:on
	}

	@Override
	protected void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();

				// A new helper is created on each start. It is assigned before the stop check so
				// that stopTriggered can reach it from then on.
				digestHelper = new DigestHelper(executionContext.nuixCase);

				if (stopRequested) {
					trackStopped();
					return;
				}

				// Both fields are overwritten with their evaluated values before they are logged
				// and used.
				digestListName = executionContext.evalParameters(digestListName, this);

				exportLocation = executionContext.evalParameters(exportLocation, this);

				addExecutionLog(iu.getFormattedString("DigestListExportOperation.Log.DigestListName", digestListName));

				addExecutionLog(iu.getFormattedString("DigestListExportOperation.Log.ExportLocation", exportLocation));

				stageName = iu.getString("DigestListExportOperation.Stage.ExportingDigestList");

				digestHelper.exportDigestList(digestListName, exportLocation, overwriteIfExists);

				// If the helper ended early because of a stop, the run is reported as stopped and
				// the size log is skipped.
				if (stopRequested) {
					trackStopped();
					return;
				}

				addExecutionLog(iu.getNumeralString("DigestListExportOperation.Log.DigestListSize", digestHelper.getItemsProcessed()));

				trackFinished();
			} catch (ParameterException e) {
				LOGGER.error("Error evaluating parameters", e);
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
			} catch (IllegalArgumentException | IOException e) {
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception", e);
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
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
		// The field is read once into a local, so the null check and the call both use the same
		// helper even if a new run replaces it.
		var helper = digestHelper;
		if (helper != null) {
			helper.requestStop();
		}
	}

	@Override
	public void updateState() {

	}

	@Override
	public String getPrintablePercentageComplete() {
		var result = "";

		var percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}

			result += stageName;
		}

		// The processed count is appended only once it is above zero, after the percentage and
		// stage parts.
		long itemsProcessed = 0L;
		if (digestHelper != null) {
			itemsProcessed = digestHelper.getItemsProcessed();
		}
		if (itemsProcessed > 0L) {
			if (result.length() > 0) {
				result += " / ";
			}

			result += iu.getNumeralString("DigestListExportOperation.Progress.ItemsProcessed", itemsProcessed);
		}

		return result;
	}

	@Override
	protected double getPercentageComplete() {
		var percentageComplete = 0d;
		if (digestHelper != null) {
			// Uses the helper's own progress figure, clamped below 0.9999 until FINISHED and to at
			// least 0.0001 once started.
			percentageComplete = digestHelper.getExecutionProgress();
		}

		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}
		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}

		return percentageComplete;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public String getName() {
		return iu.getString("DigestListExportOperation.Property.Name");
	}

	@Override
	public void normalize() {

	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		var prerequisites = new ArrayList<String>();

		// Each blank field adds its own message, so two blank fields give two messages.
		if (digestListName.trim().length() == 0) {
			prerequisites.add(iu.getString("DigestListExportOperation.Prerequisites.ListNameMustBeSpecified"));
		}

		if (exportLocation.trim().length() == 0) {
			prerequisites.add(iu.getString("DigestListExportOperation.Prerequisites.ExportLocationMustBeSpecified"));
		}

		return prerequisites;
	}
}
