/*
 * Imports a list of MD5 hashes from a file into a Nuix digest list, on a worker thread that
 * startTriggered launches. The work runs in two phases. First, DigestHelperUtils reads and
 * validates the hashes from importFromLocation. Then a DigestHelper built for the case imports the
 * resulting set under digestListName at importToLocation. The worker writes stageName and
 * inDigestHelperUtils, which tell getPrintablePercentageComplete which phase is running and whose
 * item counter to show. stopTriggered forwards a stop to the helper, and the worker checks
 * stopRequested after each phase.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.digestlist.DigestHelper;
import com.selmevik.utils.digestlist.DigestHelperUtils;
import com.selmevik.utils.digestlist.DigestLocation;
import com.selmevik.utils.digestlist.MD5Hash;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class DigestListImportOperation extends Operation{

	private static final Logger LOGGER = LogManager.getLogger(DigestListImportOperation.class);
	
	public String digestListName;
	public String importFromLocation;
	/**
	 * This is the target store for the list; getPrerequisites marks the operation as needing a
	 * case only when this value is CASE.
	 */
	public DigestLocation importToLocation;
	public boolean overwriteIfExists;
	
	/**
	 * The helper is created at the start of each run and is null until then, which is why the
	 * progress and stop methods test it before use.
	 */
	private transient DigestHelper digestHelper;
	private transient String stageName;
	/**
	 * This is true only while the file is being read, so progress shows the DigestHelperUtils item
	 * count instead of the helper's.
	 */
	private boolean inDigestHelperUtils;
	
	public DigestListImportOperation()
	{
		digestListName = "";
		importFromLocation = "";
		overwriteIfExists = false;
		importToLocation = DigestLocation.CASE;
	}

	@Override
	protected void startTriggered() throws Exception {
		startTriggerThread = new Thread(()->
		{
			try
			{
				executionContext.closeAllTabs();
				digestHelper = new DigestHelper(executionContext.nuixCase);
				// DigestHelperUtils is used through static calls, so its logger is set and its
				// state is reset here, before the read whose invalid-hash count, item count and
				// progress are queried later.
				DigestHelperUtils.setLogger(LOGGER);
				DigestHelperUtils.resetState();

				//Evaluate parameters
				digestListName = executionContext.evalParameters(digestListName, this);
				importFromLocation = executionContext.evalParameters(importFromLocation, this);

				addExecutionLog(this.iu.getFormattedString("DigestListImportOperation.Log.DigestListName", digestListName));
				addExecutionLog(this.iu.getFormattedString("DigestListImportOperation.Log.OverwriteIfExists", overwriteIfExists));

				//Read MD5 values from file using DigestHelperUtils
				stageName = this.iu.getString("DigestListImportOperation.Stage.ReadingMD5ValuesFromFile");
				inDigestHelperUtils=true;
				Set<MD5Hash> md5HashSet = DigestHelperUtils.getMd5HashSetFromFile(importFromLocation);
				inDigestHelperUtils=false;
				// A stop requested during the read is acted on only here, after the whole file has
				// been read.
				if(stopRequested) { trackStopped(); return; }
				int md5ValuesCount = md5HashSet.size();

				addExecutionLog(this.iu.getFormattedString("DigestListImportOperation.Log.ImportedMD5HashesFrom", importFromLocation));
				addExecutionLog(this.iu.getNumeralString("DigestListImportOperation.Log.MD5ListSize", md5ValuesCount));
				
				// Invalid hashes do not end the run; a count above zero only adds a warning.
				int invalidMd5sCount = DigestHelperUtils.getInvalidMd5sCount();
				if(invalidMd5sCount>0)addWarning(this.iu.getNumeralString("DigestListImportOperation.Warning.FoundInvalidHashes",invalidMd5sCount));
				
				//Import as Nuix digest list using DigestHelper
				stageName = this.iu.getString("DigestListImportOperation.Stage.ImportingAsNuixDigestList");
				digestHelper.importDigestList(digestListName, importToLocation, md5HashSet, overwriteIfExists);
				
				if(stopRequested) { trackStopped(); return; }
				
				addExecutionLog(this.iu.getFormattedString("DigestListImportOperation.Log.DigestListImportedTo", importToLocation));
				
				trackFinished();
			}
			catch(ParameterException pexc)
			{
				// Parameter failures and unchecked exceptions are logged, while
				// IllegalArgumentException and IOException below are only stored; each path sets
				// the state to ERROR without calling trackFinished.
				LOGGER.error("Error evaluating parameters",pexc);
				exception = pexc;
				executionState = ExecutionState.ERROR;
			}
			catch(IllegalArgumentException|IOException e)
			{
				exception = e;
				executionState = ExecutionState.ERROR;
			}
			catch(Exception e)
			{
				LOGGER.error("Operation unchecked exception",e);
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
		// The field is read once into a local because the worker thread assigns it; a stop before
		// the helper exists does nothing here.
		DigestHelper helper = digestHelper;
		if(helper!=null) helper.requestStop();
	}

	@Override
	public void updateState() {
	}
	
	@Override
	public String getPrintablePercentageComplete()
	{
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		// A NaN percentage is left out, and whichever of percentage, stage name and item count are
		// present are joined with " / ".
		if(!Double.isNaN(percentageComplete))
			result = String.format("%.2f%%",percentageComplete*100);
		//Add on stage information
		if(stageName!=null && stageName.length()>0){
			if(result.length()>0) result+=" / ";
			result += stageName;
		}
		//Add on items processed information
		long itemsProcessed = 0;
		if(inDigestHelperUtils){
			itemsProcessed = DigestHelperUtils.getItemsProcessed();
		}
		else{
			if(digestHelper!=null) itemsProcessed = digestHelper.getItemsProcessed();
		}
		if(itemsProcessed>0){
			if(result.length()>0) result+=" / ";
			result += this.iu.getNumeralString("DigestListImportOperation.Progress.ItemsProcessed",itemsProcessed);
		}
		return result;
	}

	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0;
		// The helper's import progress is weighted by 0.25 against the file read, and the sum is
		// divided by 1.25 to rescale it. With an import progress of 0.5 and a read progress of
		// 1.0, the result is (0.125 + 1.0) / 1.25 = 0.9.
		if (digestHelper!=null) {
			//The process can be split into two major sections: MD5 logs processing within DigestHelperUtils and import to Nuix with DigestHelper
			percentageComplete=( (digestHelper.getExecutionProgress()*0.25) + DigestHelperUtils.getExecutionProgress() ) / 1.25;
		}
		// Until FINISHED, the value is capped at 0.9999, and once started it is at least 0.0001,
		// so a running operation never reads as 0% or 100%.
		if (executionState != ExecutionState.FINISHED) percentageComplete = Math.min(percentageComplete, 0.9999);
		if (executionState != ExecutionState.NOT_STARTED) percentageComplete = Math.max(percentageComplete, 0.0001);
		return percentageComplete;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public String getName() {
		return this.iu.getString("DigestListImportOperation.Property.Name");
	}

	@Override
	public void normalize() {		
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		// A blank or whitespace-only name or file path each adds one message.
		if(digestListName.trim().length()==0) prerequisites.add(this.iu.getString("DigestListImportOperation.Prerequisites.DigestListNameMustBeSpecified"));
		if(importFromLocation.trim().length()==0) prerequisites.add(this.iu.getString("DigestListImportOperation.Prerequisites.FileToImportMD5HashesMustBeSpecified"));
		// LOCAL_COMPUTER is accepted only when the os.name system property contains "Windows".
		if(importToLocation == DigestLocation.LOCAL_COMPUTER && !System.getProperty("os.name").contains("Windows")) prerequisites.add(this.iu.getFormattedString("DigestListImportOperation.Prerequisites.LocationNotSupported",DigestLocation.LOCAL_COMPUTER));
		// Each prerequisites check also sets requiresCase to match whether the target is the case.
		requiresCase = importToLocation == DigestLocation.CASE;
		return prerequisites;
	}
}
