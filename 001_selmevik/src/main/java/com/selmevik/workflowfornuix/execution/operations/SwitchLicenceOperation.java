/*
 * Releases or switches the Nuix engine licence on a background thread, using option values
 * resolved when the operation starts. startTriggered evaluates the filter, user name, password and
 * server name, then tries to take the worker count from the {local_worker_count} parameter before
 * starting the thread. The thread calls the engine's switchLicence and sets ERROR unless a licence
 * comes back or the source is NONE. Progress is estimated from elapsed time against timeout, with
 * the engine's current message appended.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.options.switchlicence.LicenceSourceType;
import com.selmevik.workflowfornuix.execution.workflow.Engine;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nuix.Licence;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Public fields are the configurable options; the transient fields hold runtime state only and are
 * filled while the operation runs.
 */
public class SwitchLicenceOperation extends Operation {
	
	private static final Logger LOGGER = LogManager.getLogger(SwitchLicenceOperation.class);
	
	public LicenceSourceType licenceSourceType;
	public String filter;
	public int workers;
	public String nmsName;
	public String nmsUsername;
	@ExcludeFromPrintableOptions
	public String nmsPassword;
	public int nmsPort;
	
	/**
	 * Seconds handed to switchLicence, and also the span over which getPercentageComplete scales
	 * elapsed time, so with 300 the raw fraction reaches 1.0 after 300000 ms.
	 */
	public int timeout;
	
	/**
	 * Assigned by the worker thread and read by getPrintablePercentageComplete to show the
	 * engine's message; it stays null until that thread has run.
	 */
	private transient Engine engine;
	private transient String stageName;
	private transient double percentageComplete;
	
	public SwitchLicenceOperation() {
		requiresCase = false;
		
		//Set defaults
		filter = "enterprise-workstation";
		licenceSourceType = LicenceSourceType.NMS;
		workers = 2;
		nmsName = "127.0.0.1";
		nmsPort = 27443;
		nmsUsername = "";
		nmsPassword = "";
		timeout = 300;
	}
	
	@Override
	public void startTriggered() throws Exception {
		filter = executionContext.evalParameters(filter, this);
		nmsUsername = executionContext.evalParameters(nmsUsername, this);
		// The password goes through the protected-parameter evaluator, unlike the other text
		// options, which use evalParameters.
		nmsPassword = executionContext.evalProtectedParameter(nmsPassword);
		nmsName = executionContext.evalParameters(nmsName, this);
		
		// When the evaluated text is not an integer, the exception is swallowed, so the configured
		// workers value stays and the context's parallel settings are left as they were; a value
		// of 4 instead sets workers to 4 and flags parallel settings.
		try {
			executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}", this));
			
			executionContext.workflowParallelSettings = true;
			workers = executionContext.workflowLocalWorkersCount;
			
			addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.SetWorkerCountFromParameter", "{local_worker_count}", executionContext.workflowLocalWorkersCount));
		} catch (Exception e) {}
		
		// The work runs on its own thread so startTriggered returns at once; the thread reports
		// its outcome only through exception, executionState or trackFinished.
		startTriggerThread = new Thread(() -> {
			try {
				boolean licenceAcquired = false;
				
				engine = executionContext.getEngine();
				if (engine != null) {
					// NONE makes the same switchLicence call but ignores its result, and the final
					// check exempts NONE, so releasing never ends in the not-acquired error.
					if (licenceSourceType == LicenceSourceType.NONE) {
						addExecutionLog(iu.getString("SwitchLicenceOperation.Log.ReleaseLicense"));
						engine.switchLicence(filter, licenceSourceType, workers, nmsName, nmsPort, nmsUsername, nmsPassword, timeout);
					} else {
						addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.Filter", filter));
						addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.Source", licenceSourceType));
						addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.Workers", workers));
						if (licenceSourceType == LicenceSourceType.NMS) {
							addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.NuixManagementServerName", nmsName));
							addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.NuixManagementServerPort", nmsPort));
							addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.Username", nmsUsername));
						}
						if (licenceSourceType == LicenceSourceType.CLS) {
							addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.Username", nmsUsername));
						}
						addExecutionLog(iu.getNumeralString("SwitchLicenceOperation.Log.Timeout", timeout));
						
						Licence licence = null;
						// A failure here is only logged; it leaves licence null, which the check
						// below turns into the LicenseNotAcquired error.
						try {
							licence = engine.switchLicence(filter, licenceSourceType, workers, nmsName, nmsPort, nmsUsername, nmsPassword, timeout);
						} catch (Exception e) {
							LOGGER.warn("Cannot acquire licence", e);
						}
						if(licence != null) {
							licenceAcquired = true;
							addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.AcquiredLicense", licence.getDescription(), iu.getNumeralString("SwitchLicenceOperation.Log.AcquiredLicenseWorkers", licence.getWorkers().intValue()),
								licence.isAudited() ? iu.getString("SwitchLicenceOperation.Log.AcquiredLicenseAudited") : ""));
						}
						
					}
				} else {
					addWarning(iu.getString("SwitchLicenceOperation.Warning.EngineControllerNotAvailable"));
				}
				
				// Also reached when no engine exists: with any source but NONE that counts as not
				// acquired, so a missing engine ends in ERROR after the warning, while NONE
				// finishes normally.
				if (!licenceAcquired && licenceSourceType != LicenceSourceType.NONE) {
					exception = new IOException(iu.getString("SwitchLicenceOperation.Exception.LicenseNotAcquired"));
					executionState = ExecutionState.ERROR;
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
	public void resumeTriggered() {}
	
	@Override
	public void pauseTriggered() {}
	
	@Override
	public void stopTriggered() {
		// Stopping relies only on interrupting the worker thread; the thread's code checks no stop
		// flag itself.
		startTriggerThread.interrupt();
	}
	
	@Override
	public void updateState() {}
	
	@Override
	protected double getPercentageComplete() {
		try {
			// Elapsed milliseconds since startDateTime divided by the timeout in milliseconds; 60
			// s into a 300 s timeout gives 0.2. Any exception, such as startDateTime still being
			// null, yields 0.
			percentageComplete = (DateTime.now(DateTimeZone.UTC).getMillis() - startDateTime.getMillis()) / (1000.0d * timeout);
		} catch (Exception e) {
			percentageComplete = 0;
		}
		return percentageComplete;
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		// Appends the engine's message after the percentage, as in "20.00% / message"; nothing is
		// appended before the thread has set engine.
		if (engine != null) {
			stageName = engine.getMessage();
			if (stageName != null && stageName.length() > 0) {
				if (result.length() > 0) {
					result += " / ";
				}
				result += stageName;
			}
		}
		return result;
	}
	
	@Override
	public String getName() {
		return iu.getString("SwitchLicenceOperation.Property.Name");
	}
	
	@Override
	public String toString() {
		return getName();
	}
	
	@Override
	public void normalize() {}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		// Only unattended run or submit passes; any other activity gets one prerequisite message
		// in the list.
		if (activity != PrerequisitesActivity.RUN_UNATTENDED && activity != PrerequisitesActivity.SUBMIT_UNATTENDED) {
			prerequisites.add(iu.getString("SwitchLicenceOperation.Prerequisites.OperationOnlySupportsUnattendedMode"));
		}
		return prerequisites;
	}
}
