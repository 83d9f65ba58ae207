/*
 * Adds the MD5 hashes of the items matched by a scope query to a named digest list, working on a
 * background thread. The worker evaluates the parameters, searches the case, and collects the
 * hashes through static DigestHelperUtils calls. It then passes the set to a DigestHelper, or
 * creates the list at digestLocation when the list file is missing and creation is allowed. The
 * transient fields stageName, inDigestHelperUtils and digestHelper are written by the worker and
 * read by the progress methods. Stop requests go to the DigestHelper, and a stop is checked after
 * each of the two phases.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.digestlist.DigestHelper;
import com.selmevik.utils.digestlist.DigestHelperUtils;
import com.selmevik.utils.digestlist.DigestLocation;
import com.selmevik.utils.digestlist.MD5Hash;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.IOException;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AddItemsToDigestListOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(AddItemsToDigestListOperation.class);
	public String scope = "";
	public String digestListName = "";
	@ExcludeFromPrintableOptions
	public boolean createIfDoesntExist = false;
	public DigestLocation digestLocation = DigestLocation.CASE;
	
	/**
	 * Built fresh on the worker thread for each run and null before that, so stopTriggered and the
	 * progress methods test it before use.
	 */
	private transient DigestHelper digestHelper;
	private transient String stageName;
	/**
	 * True only while getMd5HashSetFromItems runs, so progress reporting reads the item counter
	 * from DigestHelperUtils during hashing and from digestHelper afterwards.
	 */
	private transient boolean inDigestHelperUtils;
	
	@Override
	protected void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> {
			try {
				executionContext.closeAllTabs();
				digestHelper = new DigestHelper(executionContext.nuixCase);
				// DigestHelperUtils is used only through static calls, so its logger and state are
				// set here before hashing. This keeps the invalid-MD5 count and the processed
				// count read later limited to this run.
				DigestHelperUtils.setLogger(LOGGER);
				DigestHelperUtils.resetState();
				// The fields are overwritten with their evaluated values, so after start they no
				// longer hold the raw parameter text.
				scope = executionContext.evalParameters(scope, this);
				digestListName = executionContext.evalParameters(digestListName, this);
				
				addExecutionLog(iu.getFormattedString("AddItemsToDigestListOperation.Log.DigestListName", digestListName));
				addExecutionLog(iu.getFormattedString("AddItemsToDigestListOperation.Log.CreateDigestListIfDoesNotExist", createIfDoesntExist));
				
				stageName = iu.getString("AddItemsToDigestListOperation.Stage.GettingMDValues");
				addExecutionLog(iu.getFormattedString("AddItemsToDigestListOperation.Log.ScopeQuery", scope));
				Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
				addExecutionLog(iu.getNumeralString("AddItemsToDigestListOperation.Log.ScopeCount", items.size()));
				
				inDigestHelperUtils = true;
				Set<MD5Hash> md5HashSet = DigestHelperUtils.getMd5HashSetFromItems(items);
				inDigestHelperUtils = false;
				
				// A stop requested during hashing ends the run here, before anything is written to
				// a digest list.
				if (stopRequested) {
					trackStopped();
					return;
				}
				
				// Kept because the log for a newly created list reports this full set size.
				int md5ValuesCount = md5HashSet.size();
				addExecutionLog(iu.getNumeralString("AddItemsToDigestListOperation.Log.MDListSize", md5ValuesCount));
				
				int invalidMd5sCount = DigestHelperUtils.getInvalidMd5sCount();
				if (invalidMd5sCount > 0) {
					addWarning(iu.getNumeralString("AddItemsToDigestListOperation.Warning.Found", invalidMd5sCount));
				}
				
				stageName = iu.getString("AddItemsToDigestListOperation.Stage.AddingMDToDigestList");
				try {
					int addedCount = digestHelper.addToDigestList(digestListName, md5HashSet);
					addExecutionLog(iu.getNumeralString("AddItemsToDigestListOperation.Log.Added", addedCount));
				} catch (NoSuchFileException e) {
					if (!createIfDoesntExist) {
						throw e;
					}
					digestHelper.createDigestList(digestListName, digestLocation, md5HashSet);
					addExecutionLog(iu.getNumeralFormattedString("AddItemsToDigestListOperation.Log.CreatedNewDigestListInLocation", md5ValuesCount, digestLocation));
				}
				
				if (stopRequested) {
					trackStopped();
					return;
				}
				
				trackFinished();
			} catch (ParameterException e) {
				LOGGER.error("Error evaluating parameters", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			} catch (IllegalArgumentException | IOException e) {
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
	
	@Override
	protected void resumeTriggered() { }
	
	@Override
	protected void pauseTriggered() { }
	
	@Override
	protected void stopTriggered() {
		// The field is copied into a local so that the null check and the call use the same
		// reference even if the worker assigns it in between.
		DigestHelper helper = digestHelper;
		if (helper != null) {
			helper.requestStop();
		}
	}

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
			if (result.length() > 0) {
				result += " / ";
			}
			result += stageName;
		}
		
		long itemsProcessed = 0;
		
		if (inDigestHelperUtils) {
			itemsProcessed = DigestHelperUtils.getItemsProcessed();
		} else if (digestHelper != null) {
			itemsProcessed = digestHelper.getItemsProcessed();
		}
		
		if (itemsProcessed > 0) {
			if (result.length() > 0) {
				result += " / ";
			}
			result += iu.getNumeralString("AddItemsToDigestListOperation.Progress.ItemsProcessed", itemsProcessed);
		}
		
		return result;
	}
	
	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0.0;
		
		if (digestHelper != null) {
			// Each phase counts for half. For example, hashing at 1.0 and adding at 0.0 give 0.5.
			percentageComplete =
				(digestHelper.getExecutionProgress() + DigestHelperUtils.getExecutionProgress()) / 2.0;
		}
		
		// The clamps keep an unfinished run below 100% and a started run above 0%. For example,
		// 1.0 while still running is shown as 0.9999.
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
		return iu.getString("AddItemsToDigestListOperation.Property.Name");
	}

	@Override
	public void normalize() { }
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		// LOCAL_COMPUTER is accepted only when the os.name system property contains "Windows".
		if ((digestLocation == DigestLocation.LOCAL_COMPUTER) && (!System.getProperty("os.name").contains("Windows"))) {
			prerequisites.add(iu.getFormattedString("AddItemsToDigestListOperation.Prerequisites.LocationNotSupported", DigestLocation.LOCAL_COMPUTER));
		}
		
		// The check applies to the unevaluated name text, before any parameter substitution.
		if (digestListName.trim().length() == 0) {
			prerequisites.add(iu.getString("AddItemsToDigestListOperation.Prerequisites.DigestListNameMustBeSpecified"));
		}
		
		return prerequisites;
	}
}
