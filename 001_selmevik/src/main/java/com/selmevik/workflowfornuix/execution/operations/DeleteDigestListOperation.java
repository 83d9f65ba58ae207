/*
 * Deletes a named digest list from a chosen set of storage locations on a background thread. The
 * list name is parameter-evaluated, then a DigestHelper bound to the current case performs the
 * deletion. The helper also supplies the stop request, progress fraction and processed item count
 * used by stopTriggered and both progress methods. Each of these checks digestHelper for null,
 * since it exists only once the worker creates it. getPrerequisites validates the name and
 * locations and also sets requiresCase from whether CASE is selected.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.digestlist.DigestHelper;
import com.selmevik.utils.digestlist.DigestLocation;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DeleteDigestListOperation extends Operation{
	private static final Logger LOGGER = LogManager.getLogger(DeleteDigestListOperation.class);
	public String digestListName = "";
	/**
	 * Defaults to all three locations. The set also decides whether a case is required.
	 */
	public Set<DigestLocation> digestLocations = new HashSet<>();
	/**
	 * A fresh helper is built on each run. It is transient, so it is not saved with the options.
	 */
	private transient DigestHelper digestHelper;
	private transient String stageName;
	
	public DeleteDigestListOperation() {
		this.digestLocations.add(DigestLocation.CASE);
		this.digestLocations.add(DigestLocation.LOCAL_COMPUTER);
		this.digestLocations.add(DigestLocation.USER);
	}

	@Override
	protected void startTriggered() throws Exception {
		this.startTriggerThread = new Thread(()->{
			try {
				this.executionContext.closeAllTabs();
				
				this.digestListName = this.executionContext.evalParameters(this.digestListName, this);
				this.addExecutionLog(iu.getFormattedString("DeleteDigestListOperation.Log.DigestListName", this.digestListName));
				this.addExecutionLog(iu.getFormattedString("DeleteDigestListOperation.Log.DeleteFrom", this.getJoinedDigestLocations()));
				
				this.stageName = iu.getString("DeleteDigestListOperation.Stage.DeletingDigestList");
				this.digestHelper = new DigestHelper(this.executionContext.nuixCase);
				// stopRequested is checked only after this call returns. A stop raised during
				// deletion therefore ends as stopped instead of finished.
				this.digestHelper.deleteDigestList(this.digestListName, this.digestLocations);
				
				if(this.stopRequested) {
					this.trackStopped();
					return;
				}
				
				this.addExecutionLog(iu.getString("DeleteDigestListOperation.Log.DigestListDeletedFromAllLocations"));
				this.trackFinished();
			} catch (ParameterException e) {
				LOGGER.error("Error evaluating parameters", e);
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
			} catch (IOException e) {
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
			}  catch (Exception e) {
				LOGGER.error("Operation unchecked exception", e);
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
			}
		});
		this.startTriggerThread.setName("Selmevik - Operation " + this.getName());
		this.startTriggerThread.start();
	}

	private String getJoinedDigestLocations() {
		// Capacity 3 matches the three locations. HashSet iteration makes the joined order
		// unfixed.
		List<String> locations = new ArrayList<>(3);
		for (DigestLocation location : this.digestLocations) {
			locations.add(location.toString());
		}
		return String.join("; ", locations);
	}

	@Override
	protected void resumeTriggered() {
	}

	@Override
	protected void pauseTriggered() {
	}

	@Override
	protected void stopTriggered() {
		// The helper only exists once deletion has started
		if (this.digestHelper != null) {
			this.digestHelper.requestStop();
		}
	}

	@Override
	public void updateState() {
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = this.getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100.0D);
		}
		if ((this.stageName != null) && (this.stageName.length() > 0)) {
			if (result.length() > 0) {
				result = result + " / ";
			}
			result = result + this.stageName;
		}
		
		// The item count is added only once positive, for example "45.00% / stage / n items".
		long itemsProcessed = 0L;
		if(this.digestHelper != null) {
			itemsProcessed = this.digestHelper.getItemsProcessed();
		}
		
		if(itemsProcessed > 0L) {
			if(result.length() > 0) {
				result = result + " / ";
			}
			
			result += iu.getNumeralString("DeleteDigestListOperation.Progress.ItemsProcessed", itemsProcessed);
		}
		
		return result;
	}

	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0.0;
		if (this.digestHelper != null) {
			// Uses the helper's fraction and applies the same bounds as other operations: never 0
			// once started and never 1 before finishing.
			percentageComplete = this.digestHelper.getExecutionProgress();
		}
		if (this.executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999D);
		}
		if (this.executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001D);
		}
		return percentageComplete;
	}

	@Override
	public String toString() {
		return this.getName();
	}

	@Override
	public String getName() {
		return iu.getString("DeleteDigestListOperation.Property.Name");
	}

	@Override
	public void normalize() {
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();
		if(this.digestListName.trim().length() == 0) {
			prerequisites.add(iu.getString("DeleteDigestListOperation.Prerequisites.DigestListNameMustBeSpecified"));
		}
		if(this.digestLocations.isEmpty()) {
			prerequisites.add(iu.getString("DeleteDigestListOperation.Prerequisites.MinimumOneLocation"));
		}
		// LOCAL_COMPUTER is accepted only when the os.name property contains "Windows".
		if(this.digestLocations.contains(DigestLocation.LOCAL_COMPUTER) && !System.getProperty("os.name").contains("Windows")) {
			prerequisites.add(iu.getFormattedString("DeleteDigestListOperation.Prerequisites.LocationNotSupported", DigestLocation.LOCAL_COMPUTER));
		}
		// Side effect: this method is where requiresCase is kept in step with the selected
		// locations.
		this.requiresCase = this.digestLocations.contains(DigestLocation.CASE);
		return prerequisites;
	}

}
