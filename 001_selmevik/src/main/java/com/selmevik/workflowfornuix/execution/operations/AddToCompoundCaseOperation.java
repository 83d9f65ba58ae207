/*
 * Adds each listed case directory as a child of the currently open compound case, then closes and
 * reopens the compound case, all on a background thread. The timezone comes from the
 * {case_timezone_id} parameter and is applied only when it resolves to a valid, non-empty ID. A
 * child whose GUID is already present is closed and skipped. stageProgress counts the locations
 * handled and drives getPercentageComplete. normalize trims the location list and removes blank
 * and duplicate entries.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import nuix.Case;
import nuix.CaseFactory;
import nuix.CompoundCase;
import nuix.DuplicateCaseException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTimeZone;

public class AddToCompoundCaseOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(AddToCompoundCaseOperation.class);
	
	/**
	 * Entries may contain parameters; each one is evaluated and trimmed when the run reaches it.
	 */
	public List<String> childCaseLocations = new ArrayList<>();
	
	private transient String stageName;
	/**
	 * Incremented once per location, whether the case was added, skipped as existing, or rejected
	 * as a duplicate.
	 */
	private transient long stageProgress;
	
	@Override
	public void startTriggered() throws Exception {
		LOGGER.info("Starting execution");
		executionContext.closeAllTabs();
		
		stageName = "";
		stageProgress = 0;
		
		startTriggerThread = new Thread(() -> {
			try {
				// Only a compound case can take children; any other case fails the run before any
				// child case is opened.
				if (!executionContext.nuixCase.isCompound()) {
					throw new Exception(iu.getFormattedString("AddToCompoundCaseOperation.Exception.CannotAddSubCases",
						executionContext.nuixCase.getLocation()));
				}
				
				CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();
				
				// Handle timezone setting and convert to ID
				String timeZoneId = null;
				
				String timezoneIdParameter = "{case_timezone_id}";
				String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, this);
				// If evaluation returns the placeholder unchanged, the parameter is undefined and
				// timeZoneId stays null. An ID that DateTimeZone rejects is logged and also leaves
				// it null, so the run continues without a timezone.
				if (!timezoneIdParameter.equals(evaluatedTimezoneIdParameter)) {
					if (evaluatedTimezoneIdParameter.length() > 0) {
						try {
							DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
							timeZoneId = dateTimeZone.getID();
							LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + evaluatedTimezoneIdParameter);
						} catch (Exception e) {
							LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, e);
						}
					} else {
						// An empty value gives "", which the later length checks treat like null,
						// so no timezone is set.
						timeZoneId = "";
					}
				}
				
				for (String caseLocation : childCaseLocations) {
					File caseDirectory = new File(executionContext.evalParameters(caseLocation, this).trim());
					addExecutionLog(iu.getFormattedString("AddToCompoundCaseOperation.Log.AddingCase", caseDirectory.getAbsolutePath()));
					stageName = iu.getFormattedString("AddToCompoundCaseOperation.Stage.AddingCase", caseDirectory.getName());
					
					try {
						Case childCase = caseFactory.open(caseDirectory);
						// It is the compound case, not the child, whose investigation timezone is
						// set here.
						if ((timeZoneId != null) && (timeZoneId.length() > 0)) {
							executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);
						}
						
						boolean childCaseAlreadyExists = false;
						// Matching by GUID catches the same case even when it is opened from a
						// different path.
						for (Case existingChildCase : ((CompoundCase) executionContext.nuixCase).getChildCases()) {
							if (existingChildCase.getGuid().equals(childCase.getGuid())) {
								childCaseAlreadyExists = true;
								break;
							}
						}
						
						if (childCaseAlreadyExists) {
							LOGGER.info("Child case exists in compound case: " + caseDirectory.getPath());
							addExecutionLog(iu.getString("AddToCompoundCaseOperation.Log.ChildCaseExistsInCompoundCase"));
							// The opened child is closed because it will not be attached.
							childCase.close();
							++stageProgress;
							continue;
						} else {
							// A true result raises the incomplete-processing-queue warning. This
							// call runs before the child is attached.
							if (NuixUtils.disablePreviousProcessingQueue(caseDirectory.getAbsolutePath())) {
								addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompleteProcessingQueue",
									caseDirectory.getAbsolutePath()));
							}
							((CompoundCase) executionContext.nuixCase).addChildCase(childCase);
						}
					} catch (DuplicateCaseException e) {
						addWarning(e.getLocalizedMessage());
					}
					
					++stageProgress;
				}
				
				addExecutionLog(iu.getString("AddToCompoundCaseOperation.Log.ReloadingCompoundCase"));
				File compoundCaseLocation = executionContext.nuixCase.getLocation();
				// The compound case is closed and reopened, which replaces
				// executionContext.nuixCase. The timezone is then applied again to the new case
				// object.
				executionContext.nuixCase.close();
				if (NuixUtils.disablePreviousProcessingQueue(compoundCaseLocation.getAbsolutePath())) {
					addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompleteProcessingQueue",
						compoundCaseLocation.getAbsolutePath()));
				}
				executionContext.nuixCase = caseFactory.open(compoundCaseLocation);
				if ((timeZoneId != null) && (timeZoneId.length() > 0)) {
					executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);
					addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.Timezone", FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(timeZoneId))));
				}
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
				addWarning(e.getLocalizedMessage());
				LOGGER.info("Done processing error");
				return;
			}
			
			trackFinished();
		});
		
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}
	
	@Override
	public void resumeTriggered() { }
	
	@Override
	public void pauseTriggered() { }
	
	@Override
	public void stopTriggered() { }

	@Override
	public void updateState() { }
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		if ((stageName != null) && (stageName.length() > 0)) {
			result += " / " + stageName;
		}
		
		return result;
	}
	
	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0.0;
		if ((childCaseLocations != null) && (childCaseLocations.size() > 0)) {
			// Example: with 3 locations and 2 handled, progress is 2 / 3 ≈ 0.6667.
			percentageComplete = (double) stageProgress / (childCaseLocations.size());
		}
		
		return percentageComplete;
	}

	@Override
	public String getName() {
		return iu.getString("AddToCompoundCaseOperation.Property.Name");
	}

	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public void normalize() {
		// Make sure no folder locations are repeated or blank and adjust UI
		LinkedHashSet<String> normalizedLocations = new LinkedHashSet<>();
		for (String location : childCaseLocations) {
			String normalizedLocation = location.trim();
			if (normalizedLocation.length() > 0) {
				normalizedLocations.add(normalizedLocation);
			}
		}
		childCaseLocations.clear();
		childCaseLocations.addAll(normalizedLocations);
		// editorPanel is null when no editor is showing this operation.
		if (editorPanel != null) {
			editorPanel.updateUi();
		}
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		return null;
	}
}
