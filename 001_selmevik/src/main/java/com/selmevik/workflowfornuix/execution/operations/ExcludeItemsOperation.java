/*
 * Excludes items in a Nuix case by running a list of named queries, each limited to a scope query,
 * and applying each name as the exclusion for the items it matches. The list comes from the
 * exclusions field or, when useExclusionsFile is set, from a two-column TSV file that replaces it.
 * startTriggered evaluates the scope before launching the worker thread, so a parameter error
 * there is thrown to the caller rather than recorded. Each row counts as two progress stages,
 * search and exclude. stopTriggered sets a volatile flag that the worker checks before each row.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nuix.BulkAnnotater;
import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ExcludeItemsOperation extends Operation{
	
	private static final Logger LOGGER = LogManager.getLogger(ExcludeItemsOperation.class);
	
	//UI properties
	public String scope;
	public boolean skipPreviouslyExcluded;
	public boolean useExclusionsFile;
	public String exclusionFileName;
	/**
	 * Each row holds a name at index 0 and a query at index 1; both are read through toString.
	 */
	public List<Object[]> exclusions;

	/**
	 * The file name applies only when useExclusionsFile is true and the inline list only when it
	 * is false, and these two getters report which one applies.
	 */
	public boolean getDisplayExclusionFileName()
	{
		return useExclusionsFile;
	}
	public boolean getDisplayExclusions()
	{
		return !useExclusionsFile;
	}

	//Internals
	private transient int stageCount;
	private transient int stageId;
	private transient String stageName;
	private transient volatile boolean stopTriggered;

	public ExcludeItemsOperation()
	{		
		scope = "flag:audited"; //Default to all audited items
		this.stopTriggered = false;
		
		skipPreviouslyExcluded = true;
		
		this.exclusions = new ArrayList<Object[]>();
		// These three default rows are run unless a file or an edited list replaces them.
		this.exclusions.add(new String[] {"Logo images","kind:image (integer-properties:width:[0 TO 400] OR integer-properties:height:[0 TO 200])"});
		this.exclusions.add(new String[] {"Inaccessible","path-kind:document AND mime-type:filesystem/inaccessible"});
		this.exclusions.add(new String[] {"Unrecognised","kind:unrecognised AND NOT mime-type:text/plain"});
		
		useExclusionsFile = false;
		exclusionFileName = null;
	}

	private void loadListFromFile(File f) throws IOException {
		// The loaded rows overwrite the configured list on this instance, so the file's rows are
		// the ones that run.
		this.exclusions = FileUtils.loadTwoColumnTsv(f);
	}
	
	@Override
	public void startTriggered() throws Exception {
		//Evaluate any variables in query prematurely to ensure any error is caught at the start of the run
		this.scope = executionContext.evalParameters(this.scope,this);
		
		startTriggerThread = new Thread(()->{
			try
			{
				executionContext.closeAllTabs();
				addExecutionLog(this.iu.getFormattedString("ExcludeItemsOperation.Log.ScopeQuery",this.scope));
				long scopeCount = executionContext.nuixCase.count(this.scope);
				addExecutionLog(this.iu.getNumeralString("ExcludeItemsOperation.Log.ScopeCount", scopeCount));
				if(this.useExclusionsFile)
				{
					// A null file name becomes empty before evaluation; getPrerequisites already
					// reports a blank name as missing when this option is on.
					if(exclusionFileName==null) exclusionFileName = "";
					this.exclusionFileName = executionContext.evalParameters(this.exclusionFileName,this);
					this.loadListFromFile(new File(this.exclusionFileName));
					addExecutionLog(this.iu.getFormattedString("ExcludeItemsOperation.Log.ExclusionsFile",this.exclusionFileName));
				}
				
				// With the three default rows, stageCount is 6; after the first row stageId is 2,
				// giving a progress of 2/6, about 0.33.
				stageCount = exclusions.size()*2;
				stageId = 0;
				
				BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
				
				addExecutionLog(this.iu.getFormattedString("ExcludeItemsOperation.Log.SearchedFor",exclusions.size()));
				for(Object[] exclusion:exclusions)
				{
					// The flag is checked only between rows, so a stop takes effect after the
					// current search and exclusion finish.
					if(stopTriggered)
					{
						this.executionState = ExecutionState.STOPPED;
						return;
					}
					
					String exclusionName = exclusion[0].toString().trim();
					// A name that fails to evaluate only adds a warning and keeps its unevaluated
					// text.
					try
					{exclusionName = executionContext.evalParameters(exclusionName,this);}
					catch(ParameterException pexc)
					{addWarning(pexc.getLocalizedMessage());}
					
					String exclusionQuery = exclusion[1].toString().trim();
					try
					{exclusionQuery = executionContext.evalParameters(exclusionQuery,this);}
					catch(ParameterException pexc)
					{addWarning(pexc.getLocalizedMessage());}
					// A ParameterException from this evaluation of the query ends the run with
					// ERROR instead of a warning.
					try
					{exclusionQuery = executionContext.evalParameters(exclusionQuery,this);}
					catch(ParameterException pexc)
					{
						LOGGER.error("Error finding unpacking exclusion query",pexc);
						exception = pexc;
						executionState = ExecutionState.ERROR;
						return;
					}
					
					// Blank rows are skipped and their two stages are removed from stageCount.
					if(exclusionName.length()==0) { addExecutionLog(this.iu.getString("ExcludeItemsOperation.Log.SkippedDueToBlankExclusionName")); stageCount -= 2; continue; }
					// The log line uses the raw name from the row, not the evaluated one.
					if(exclusionQuery.length()==0) { addExecutionLog(this.iu.getFormattedString("ExcludeItemsOperation.Log.ExclusionBlank",exclusion[0])); stageCount -= 2; continue; }
					
					stageName = this.iu.getString("ExcludeItemsOperation.Stage.SearchingForItems");
					String query = NuixUtils.addAndQuery(scope, exclusionQuery);
					// The added has-exclusion:0 clause leaves out items that already carry an
					// exclusion.
					if(skipPreviouslyExcluded){query = NuixUtils.addAndQuery(query,"has-exclusion:0");}
					Set<Item> items;
					try
					{
						items = executionContext.nuixCase.searchUnsorted(query);
						addExecutionLog(this.iu.getNumeralFormattedString("ExcludeItemsOperation.Log.ExclusionNameExcluded",items.size(),exclusionName));
					}
					catch (IOException e)
					{
						LOGGER.error("Error running query " + query, e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}
					// stageId advances once after the search and once after the exclusion, so a
					// failure in between leaves progress partway through the row.
					stageId++;
					
					stageName = this.iu.getString("ExcludeItemsOperation.Stage.ExcludingItems");
					try
					{bulkAnnotater.exclude(exclusionName, items);}
					catch (IOException e)
					{
						LOGGER.error("Error applying exclusion " + exclusionName, e);
						exception = e;
						executionState = ExecutionState.ERROR;
						return;
					}
					stageId++;
				}
				
				trackFinished();
			}
			catch(Exception e){
				LOGGER.error("Operation unchecked exception",e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	public void resumeTriggered() {
	}

	@Override
	public void pauseTriggered() {
	}

	@Override
	public void stopTriggered() {
		this.stopTriggered = true;
	}

	@Override
	public void updateState() {
	}

	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0;
		if (this.stageCount > 0){
			// A stageCount of 0, from an empty list or all blank rows, leaves progress at 0 before
			// the clamps below.
			percentageComplete = (double)this.stageId / this.stageCount;
		}
		//Report as between 0.01% and 99.99% complete
		if (executionState != ExecutionState.FINISHED) percentageComplete = Math.min(percentageComplete, 0.9999);
		if (executionState != ExecutionState.NOT_STARTED) percentageComplete = Math.max(percentageComplete, 0.0001);
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if(!Double.isNaN(percentageComplete))
			result = String.format("%.2f%%",percentageComplete*100);
		//Add on stage information
		if(stageName!=null && stageName.length()>0){
			if(result.length()>0) result+=" / ";
			result += stageName;
		}
		return result;
	}

	@Override
	public String getName() {
		return this.iu.getString("ExcludeItemsOperation.Property.Name");
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void normalize() {}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity)
	{
		List<String> prerequisites = new ArrayList<String>();
		// Only the file mode has a prerequisite, a non-blank file name; inline rows are not
		// checked here.
		if(this.useExclusionsFile)
		{
			if(this.exclusionFileName == null || this.exclusionFileName.trim().length() == 0) prerequisites.add(this.iu.getString("ExcludeItemsOperation.Prerequisites.ExclusionsFileMustBeSpecified"));
		}
		return prerequisites;
	}
}
