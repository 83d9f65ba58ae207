/*
 * Deletes production sets from the case, either all of them or those named in productionSetNames,
 * keeping only those that match the chosen frozen state. The start thread picks one of two loops
 * by productionSetsToDelete and passes each candidate to deleteProductionSet, which applies the
 * state filter. productionSetsProcessed and productionSetsToProcess drive the percentage, and
 * stageName and stageDeleting feed the printable progress. The number deleted is the drop in the
 * case's production-set count between start and end. A stop request is checked before each set,
 * and a name with no matching set adds a warning.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.options.general.ToInclude;
import com.selmevik.workflowfornuix.execution.options.productionset.ProductionSetState;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nuix.ProductionSet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DeleteProductionSetOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(DeleteProductionSetOperation.class);

	// Operation architecture variables

	// @formatter:off

	public List<Object[]> productionSetNames = new ArrayList<>();
	{
		// An instance initializer seeds one row holding two empty strings; only element 0 of each
		// row is read, as the name.
		productionSetNames.add(new String[] { "", "" });
	}

	/**
	 * ALL ignores the name list; SPECIFIC uses only the names in it.
	 */
	public ToInclude productionSetsToDelete = ToInclude.SPECIFIC;

	/**
	 * Applied by deleteProductionSet to every candidate, in both modes.
	 */
	public ProductionSetState productionSetState = ProductionSetState.FROZEN;

	// Non-user variables

	// These set up variables to record setup progress seen by UI updater

	private transient String stageName;
	/**
	 * Holds the name of the set last examined, whether or not it was deleted.
	 */
	private transient String stageDeleting;

	/**
	 * The denominator of the progress ratio: the number of sets in ALL mode, or the number of name
	 * rows, blank ones included, in SPECIFIC mode.
	 */
	private transient int productionSetsToProcess;
	private transient int productionSetsProcessed;

	// @formatter:on

	@Override
	protected void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();

				addExecutionLog(iu.getFormattedString("DeleteProductionSetOperation.Log.ProductionSets",
						getJoinedProductionSetNames(true)));

				addExecutionLog(
						iu.getFormattedString("DeleteProductionSetOperation.Log.ProductionSetState", productionSetState));

				stageName = iu.getString("DeleteProductionSetOperation.Stage.DeletingProductionSets");

				// Reset on each start so that a rerun does not carry over the previous count.
				productionSetsProcessed = 0;

				// The count is taken before deletion so the final log reports the real drop, not
				// the number of calls made.
				int productionSetCountBefore = executionContext.nuixCase.getProductionSets().size();

				if (productionSetsToDelete == ToInclude.ALL) {
					var productionSets = executionContext.nuixCase.getProductionSets();
					productionSetsToProcess = productionSets.size();

					for (var productionSet : productionSets) {
						if (stopRequested) {
							trackStopped();
							return;
						}
						deleteProductionSet(productionSet);
						productionSetsProcessed++;
					}
				} else {
					// Blank rows still advance the counter without a lookup. For example, three
					// rows with one blank reach 3 after at most two lookups.
					productionSetsToProcess = productionSetNames.size();

					for (var productionSetName : productionSetNames) {
						if (stopRequested) {
							trackStopped();
							return;
						}

						String name = (String) productionSetName[0];
						// The result is kept in a local variable, so the configured rows keep
						// their unevaluated parameters for later runs.
						name = executionContext.evalParameters(name, this);
						if (name.trim().length() > 0) {
							var productionSet = executionContext.nuixCase.findProductionSetByName(name);
							// An unknown name gives a warning and the loop goes on; it never fails
							// the operation.
							if (productionSet != null) {
								deleteProductionSet(productionSet);
							} else {
								addWarning(
										iu.getFormattedString("DeleteProductionSetOperation.Warning.CouldNotFindProductionSetWithName", name));
							}
						}
						productionSetsProcessed++;
					}
				}

				int productionSetCountAfter = executionContext.nuixCase.getProductionSets().size();
				// For example, 5 sets before and 3 after logs 2. Sets skipped by the state filter
				// are not counted.
				int productionSetsDeleted = productionSetCountBefore - productionSetCountAfter;
				addExecutionLog(iu.getNumeralString("DeleteProductionSetOperation.Log.DeletedProductionSets", productionSetsDeleted));

				trackFinished();
			} catch (IOException e) {
				LOGGER.error("Error finding Production Set by name", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}

		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	private void deleteProductionSet(ProductionSet productionSet) {
		// Set before filtering, so the progress shows each set as it is examined, even one that
		// will not be deleted.
		stageDeleting = productionSet.getName();

		// Identify if need to delete it based on state

		boolean toDelete = false;

		// FROZEN deletes only frozen sets, UNFROZEN only unfrozen ones, and FROZEN_AND_UNFROZEN
		// deletes every set; any other value deletes nothing.
		switch (productionSetState) {
			case FROZEN:
				if (productionSet.isFrozen()) {
					toDelete = true;
				}
				break;
			case UNFROZEN:
				if (!productionSet.isFrozen()) {
					toDelete = true;
				}
				break;
			case FROZEN_AND_UNFROZEN:
				toDelete = true;
				break;
			default:
				break;
		}

		// Delete if marked

		if (toDelete) {
			productionSet.delete();

			addExecutionLog(
					iu.getFormattedString("DeleteProductionSetOperation.Log.DeletedProductionSet", productionSet.getName()));
		}
	}

	/**
	 * Builds the display text used in the start log. Blank names are dropped, so "A", "" and "B"
	 * become "A; B". ALL mode gives "All" whatever the list holds. A parameter error sets the
	 * ERROR state, keeps the raw name and carries on.
	 */
	private String getJoinedProductionSetNames(boolean evalParameters) {
		var names = new ArrayList<String>();

		for (var productionSetName : productionSetNames) {
			var name = (String) productionSetName[0];

			if (evalParameters) {
				try {
					name = executionContext.evalParameters(name, this);
				} catch (ParameterException e) {
					LOGGER.error("Error evaluating parameter", e);
					exception = e;
					executionState = ExecutionState.ERROR;
				}
			}

			if (name.trim().length() > 0) {
				names.add(name);
			}
		}

		return productionSetsToDelete == ToInclude.ALL ? "All" : String.join("; ", names);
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

		if (productionSetsToProcess > 0) {
			// For example, 1 of 4 processed gives 0.25. This is then held below 0.9999 until
			// FINISHED and at 0.0001 or above once started.
			percentageComplete = ((double)productionSetsProcessed) / productionSetsToProcess;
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
	public String getPrintablePercentageComplete() {
		var percentageComplete = getNormalizedPercentageComplete();
		String result = String.format("%.2f%%", percentageComplete * 100);

		// The current set's name is appended only after the stage name, giving "pct / stage /
		// set".
		if (stageName != null) {
			result += " / " + FormattingUtils.stageToString(stageName);

			if (stageDeleting != null) {
				result += " / " + FormattingUtils.stageToString(stageDeleting);
			}
		}

		return result;
	}

	@Override
	public String getName() {
		return iu.getString("DeleteProductionSetOperation.Property.Name");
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

		// Only SPECIFIC mode needs a name: at least one row must be non-blank, and one message is
		// added if all rows are blank.
		if (productionSetsToDelete == ToInclude.SPECIFIC) {
			// Check that name is not blank
			var allEmpty = true;
			for (var name : productionSetNames) {
				var productionSetName = (String) name[0];
				if (productionSetName.trim().length() != 0) {
					allEmpty = false;
					break;
				}
			}
			if (allEmpty) {
				prerequisites.add(iu.getString("DeleteProductionSetOperation.Prerequisites.NameMustBeSpecified"));
			}
		}

		return prerequisites;
	}
}
