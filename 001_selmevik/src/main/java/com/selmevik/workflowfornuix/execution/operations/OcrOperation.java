/*
 * Runs OCR over the case items matched by a search query. startTriggered first resolves workflow
 * parameters into the shared executionContext. It then starts a background thread that searches
 * and temporarily tags the items, configures parallel workers, starts an asynchronous job and
 * keeps requesting remote workers until the job ends. updateState polls that job: it reflects
 * pause transitions and, once the job has finished, reconciles failed items, tags or untags them,
 * stops the background thread and marks the operation finished. Pause, resume and stop are
 * forwarded to the job, and cleanUp removes the per-run temporary tag.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.ConfigurationParser;
import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.options.ocr.Quality;
import com.selmevik.workflowfornuix.execution.options.ocr.Rotation;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.nuix.Version;
import com.selmevik.workflowfornuix.utilization.OperationType;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import nuix.AddedWorkers;
import nuix.BulkAnnotater;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.LicenceException;
import nuix.OcrProcessor;
import nuix.profile.OcrProfile;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Fields marked transient hold per-run state that is shared between the background thread created
 * in startTriggered and the polling methods (updateState, getPercentageComplete,
 * pause/resume/stop), so most of them are null or zero until a run starts.
 */
public class OcrOperation extends MimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation {
	private static final Logger LOGGER = LogManager.getLogger(OcrOperation.class);

	// Operation properties
	public String scope;
	@ExcludeFromPrintableOptions 
	public boolean useOcrProfile;
	@ExcludeFromPrintableOptions 
	public String ocrProfileName;

	@ExcludeFromPrintableOptions 
	public boolean replaceText;
	@ExcludeFromPrintableOptions 
	public Quality quality;
	@ExcludeFromPrintableOptions 
	public Rotation rotation;
	@ExcludeFromPrintableOptions 
	public boolean deskew;
	@ExcludeFromPrintableOptions 
	public List<String> languages;
	@ExcludeFromPrintableOptions 
	public boolean updatePdf;
	@ExcludeFromPrintableOptions 
	public boolean updateDuplicateItems;
	@ExcludeFromPrintableOptions 
	public boolean clearCacheOnCompletion;
	@ExcludeFromPrintableOptions 
	public String customCacheDirectory;
	@ExcludeFromPrintableOptions 
	public int timeoutMinutes;

	@ExcludeFromPrintableOptions 
	public Boolean tagFailedItems;
	@ExcludeFromPrintableOptions 
	public String failedItemTagName;
	@ExcludeFromPrintableOptions 
	public Boolean untagSuccessfulItems;
	
	/**
	 * Null until the background thread starts the asynchronous job; every method that talks to the
	 * job checks for null first.
	 */
	private transient ExportProcessingJob exportProcessingJob;
	private transient long itemsInScopeCount;
	/**
	 * Recreated for each run and backed by a ConcurrentHashMap, because the item event callback
	 * adds to it while updateState reads and extends it.
	 */
	private transient Set<Item> failedItems;
	private transient Set<Item> itemsToUntag;
	/**
	 * Runs the whole processing sequence; updateState interrupts it and joins it for up to 60
	 * seconds once the job has finished.
	 */
	private transient Thread startTriggerThread;
	/**
	 * Number of requested remote workers not yet obtained; updateState compares it with
	 * workflowBrokerWorkersCount to warn about a shortfall.
	 */
	private transient int workersPendingCount;
	private transient List<Item> itemsInScope;
	/**
	 * Last pause state that updateState observed, so the transient warning is raised or cleared
	 * only when that state changes.
	 */
	private transient boolean isPaused;
	/**
	 * Unique per run, so searches on this tag (failed-item reconciliation, utilization scope,
	 * cleanUp) see only the items of this run.
	 */
	private transient String tempTag;

	/**
	 * The profile name is shown only when a profile is used; each of the following custom-setting
	 * getters returns the opposite, so only one group of options is displayed at a time.
	 */
	public boolean getDisplayOcrProfileName()
	{
		return useOcrProfile;
	}
	
	public boolean getDisplayReplaceText()
	{
		return !useOcrProfile;
	}
	
	public boolean getDisplayQuality()
	{
		return !useOcrProfile;
	}
	
	public boolean getDisplayRotation()
	{
		return !useOcrProfile;
	}
	
	public boolean getDisplayDeskew()
	{
		return !useOcrProfile;
	}
	
	public boolean getDisplayLanguages()
	{
		return !useOcrProfile;
	}
	
	public boolean getDisplayUpdatePdf()
	{
		return !useOcrProfile;
	}
	
	public boolean getDisplayUpdateDuplicateItems()
	{
		return !useOcrProfile;
	}
	
	public boolean getDisplayClearCacheOnCompletion()
	{
		return !useOcrProfile;
	}
	
	public boolean getDisplayCustomCacheDirectory()
	{
		return !useOcrProfile;
	}

	public boolean getDisplayTimeoutMinutes()
	{
		return !useOcrProfile;
	}
	
	/**
	 * The default scope targets PDF items that have no text content yet.
	 */
	public OcrOperation()
	{
		// Default scope mime type:application/pdf AND NOT content:*
		scope = "mime-type:application/pdf AND NOT content:*";
		
		// Defaults to custom settings; profiles are chosen only when a context with an open case
		// reports Nuix 8.0.0 or newer (for example 8.2.0 gives true and 7.8.7 stays false).
		useOcrProfile = false;
		
		// If the version of Nuix detected supports OCR profiles, we default to using them, else we default to using custom settings
		if ((executionContext != null) &&
			(executionContext.nuixCase != null) &&
			(executionContext.nuixVersion.compareTo(new Version("8.0.0")) >= 0))
		{
			useOcrProfile = true;
		}
		
		ocrProfileName = "Default";
		replaceText = true;
		languages = new ArrayList<String>();
		languages.add("English");
		languages.add("French");
		deskew = true;
		rotation = Rotation.AUTO;
		quality = Quality.HIGH_QUALITY;
		updateDuplicateItems = false;
		clearCacheOnCompletion = true;
		customCacheDirectory = "";
		timeoutMinutes = 90;
		updatePdf = false;
		
		tagFailedItems = true;
		failedItemTagName = "Selmevik|Failed Items|OCR";
		untagSuccessfulItems = true;
	}

	/**
	 * Never returns null: before the background search has run, it returns a new empty list.
	 */
	public List<Item> getItemsInScope()
	{
		if (itemsInScope != null)
		{
			return itemsInScope;
		}
		
		return new ArrayList<Item>();
	}
	
	@Override
	public void startTriggered() throws Exception {
		// Create unique tag to represent items we'll be working with
		tempTag = "_Selmevik_Internal_OCR_" + UUID.randomUUID().toString();
		
		scope = executionContext.evalParameters(scope, this);
		addExecutionLog("Scope query: "+scope);

		// Each worker parameter is optional: if evaluating or parsing it fails, the empty catch
		// leaves the context value as it was, and workflowParallelSettings becomes true only when
		// at least one value is applied.
		try
		{
			executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}", this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter", "{local_worker_count}", executionContext.workflowLocalWorkersCount));
		}
		catch(Exception exc){}
		
		try
		{
			executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}", this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter", "{local_worker_memory}", executionContext.workflowLocalWorkersMemoryMb));
		}
		catch(Exception exc){}
		
		try
		{
			executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}", this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter", "{broker_worker_count}", executionContext.workflowBrokerWorkersCount));
		}
		catch(Exception exc){}
		
		// The job broker address is used only when the port parses. It is cleared again when a
		// broker worker count is set, so the open-ended worker loop later does not run alongside
		// the counted one.
		try
		{
			executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}", this));
			executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}", this);
			
			if(executionContext.workflowBrokerWorkersCount > 0)
			{
				executionContext.jobBrokerPort = 0;
				executionContext.jobBrokerIp = null;
				addExecutionLog(iu.getString("General.Log.SkippingJobRemoteBrokerExplicitConfiguration"));
			}
		}
		catch(Exception exc){}

		executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);
		
		failedItemTagName = executionContext.evalParameters(failedItemTagName, this);
		executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_failed_items_tag_name}", failedItemTagName));

		// A fresh set on each run, so failures from an earlier run of this operation are not
		// carried over.
		failedItems = Collections.newSetFromMap(new ConcurrentHashMap<Item, Boolean>());
		
		// A parameter error here only produces a warning, and the unresolved cache directory
		// string stays in use.
		try
		{
			customCacheDirectory = executionContext.evalParameters(customCacheDirectory, this);
		}
		catch(ParameterException exc)
		{
			addWarning(exc.getLocalizedMessage());
		}
		
		OcrOperation currentOperation = this;
		
		// From here on the work runs off the calling thread; any exception is caught at the end,
		// stored in exception and turns the state to ERROR for the main thread to handle.
		startTriggerThread = new Thread(() -> {
			try
			{
				// Close any open tabs before processing
				executionContext.closeAllTabs();

				OcrProcessor ocrProcessor = executionContext.nuixUtilities.createOcrProcessor();
				// Failure events are collected only when tagging is on; the listener must be
				// registered before processAsync so that no event is missed.
				if(tagFailedItems)
				{
					ocrProcessor.whenItemEventOccurs(itemEventInfo -> {
						// An item has encountered an error during OCR processing (inform user that its content may be missing):
						if(itemEventInfo.getFailure() != null) {
							failedItems.add(itemEventInfo.getItem());
						}
					});
				}

				// Used only when useOcrProfile is false. regeneratePdfs is always "false" and
				// updateText always "true"; the other entries mirror the fields.
				Map<Object,Object> ocrOptions = new Hashtable<Object,Object>();
				ocrOptions.put("regeneratePdfs", "false");
				ocrOptions.put("updateText", "true");
				ocrOptions.put("textModification", replaceText ? "overwrite" : "append");
				ocrOptions.put("languages", languages);
				ocrOptions.put("deskew", deskew ? "true" : "false");
				ocrOptions.put("rotation", rotation.toNuixString());
				ocrOptions.put("quality", quality.toNuixString(executionContext.nuixVersion, updatePdf));
				ocrOptions.put("updateDuplicates", updateDuplicateItems ? "true" : "false");
				ocrOptions.put("clearOcrCache", clearCacheOnCompletion ? "true" : "false");
				if(customCacheDirectory.length() > 0)
				{
					ocrOptions.put("outputDirectory", customCacheDirectory);
				}
				ocrOptions.put("timeout", timeoutMinutes);
				ocrOptions.put("updatePdf", updatePdf ? "true" : "false");
				
				// Collect items and apply tag to them for easy referencing later:
				String itemsToSearchQuery = NuixUtils.addAndQuery(scope, "has-exclusion:0");
				LOGGER.info("Searching for items in scope: "+itemsToSearchQuery);
				itemsInScope = executionContext.nuixCase.search(itemsToSearchQuery);
				itemsInScopeCount = itemsInScope.size();
				LOGGER.info("Got "+itemsInScopeCount+" items");
				addExecutionLog(iu.getNumeralString("OcrOperation.Log.ScopeCount", itemsInScopeCount));
				// Items are tagged with tempTag before any stop check, so cleanUp can find and
				// untag them even if the run stops right after the search.
				if(itemsInScopeCount > 0L)
				{
					LOGGER.info("Tagging "+itemsInScopeCount+" items with tag "+tempTag);
					executionContext.nuixUtilities.getBulkAnnotater().addTag(tempTag, itemsInScope);
				}
				
				if(stopRequested) {
					trackStopped();
					return;
				}
				
				// An empty scope finishes without creating a job, so exportProcessingJob stays
				// null and updateState has nothing to poll.
				if(itemsInScopeCount == 0L) {
					trackFinished();
					return;
				}

				// Display custom options for the case it should be used
				if(!useOcrProfile)
				{
					addExecutionLog((replaceText) ? iu.getFormattedString("OcrOperation.Log.TextModifications", "Overwrite") : iu.getFormattedString("OcrOperation.Log.TextModifications", "Append text"));
					addExecutionLog(iu.getFormattedString("OcrOperation.Log.Languages", String.join("; ", languages)));
					if(deskew) {
						addExecutionLog(iu.getString("OcrOperation.Log.ImagePreprocessingDeskew"));
					}
					
					addExecutionLog(iu.getFormattedString("OcrOperation.Log.ImageRotation", rotation.toString()));
					addExecutionLog(iu.getFormattedString("OcrOperation.Log.Optimisations", quality.toString()));
					if(updateDuplicateItems) {
						addExecutionLog(iu.getString("OcrOperation.Log.UpdateDuplicateItemsInCase"));
					}
				
					if(clearCacheOnCompletion) {
						addExecutionLog(iu.getString("OcrOperation.Log.ClearCacheOnCompletion"));
					}
				
					if(customCacheDirectory.length() > 0) {
						addExecutionLog(iu.getFormattedString("OcrOperation.Log.CustomCacheDirectory", customCacheDirectory));
					}
					addExecutionLog(iu.getFormattedString("OcrOperation.Log.Timeout", timeoutMinutes));
				
					if(updatePdf) {
						addExecutionLog(iu.getString("OcrOperation.Log.UpdateWithOCRedPrintedImage"));
					}
				}
				
				// The configuration profile's parallel settings are applied first when
				// {wfn_use_configuration_profile} is "true" in any letter case; the workflow
				// overrides below are then applied on top of them.
				ConfigurationParser configurationParser = new ConfigurationParser();
				if(
						(executionContext.evalParameters("{wfn_use_configuration_profile}", currentOperation).toLowerCase().equals("true"))
					)
				{
					ocrProcessor.setParallelProcessingSettings(configurationParser.getParallelProcessingSettings());
				}
				
				// If a parallel settings overriding parameter is set in our workflow execution, apply its values to our ocrProcessor
				if(executionContext.workflowParallelSettings)
				{
					LOGGER.info("Setting workflow-defined parallel settings");
					
					Map<String,Object> parallelSettings = ocrProcessor.getParallelProcessingSettings();
					// A local worker count of 0 keeps local workers on with workerCount set to 1,
					// since at least one local worker is required.
					if(executionContext.workflowLocalWorkersCount == 0)
					{
						LOGGER.info("Setting runLocalWorkers to true");
						parallelSettings.put("runLocalWorkers", true);
						addWarning(iu.getString("OcrOperation.Warning.OperationMustUseLeastOneLocalWorker"));
						parallelSettings.put("workerCount", 1);
					}
					else
					{
						LOGGER.info("Setting runLocalWorkers to true");
						parallelSettings.put("runLocalWorkers", true);
						parallelSettings.put("workerCount", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), executionContext.workflowLocalWorkersCount));
					}
					
					try
					{
						// The worker temp folder must exist before it is handed to the processor;
						// any failure is rethrown as a localized exception that ends the run with
						// ERROR.
						Files.createDirectories(Paths.get(executionContext.workflowLocalWorkersTempFolder));
					}
					catch(Throwable exc)
					{
						throw new Exception(iu.getString("OcrOperation.Exception.InvalidWorkerTempFolder"),exc);
					}
					
					parallelSettings.put("workerTemp", executionContext.workflowLocalWorkersTempFolder);
					parallelSettings.put("workerMemory", executionContext.workflowLocalWorkersMemoryMb);
					// The broker address here comes from workflowBrokerIp and workflowBrokerPort,
					// which are not the job broker fields set in startTriggered.
					if(executionContext.workflowBrokerWorkersCount > 0)
					{
						parallelSettings.put("workerBrokerAddress", executionContext.workflowBrokerIp+":"+executionContext.workflowBrokerPort);
					}
					
					try
					{
						ocrProcessor.setParallelProcessingSettings(parallelSettings);
					}
					catch(Throwable thx)
					{
						throw new Exception(iu.getString("OcrOperation.Exception.CannotSetParallelProcessingSettings"), thx);
					}
				}
				else
				{
					// If we don't have a local worker count and the profile has no local workers, then add a 10 remote worker ask
					// and display a warning.
					if(Objects.equals(ocrProcessor.getParallelProcessingSettings().get("runLocalWorkers"), false))
					{
						addWarning(iu.getString("OcrOperation.Warning.NuixProfileConfiguredWithNoLocalWorkers"));
						executionContext.workflowBrokerWorkersCount = 10;
						executionContext.workflowParallelSettings = true;
					}
					else
					{
						ocrProcessor.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
					}
				}
				
				// We may not have overridden any settings so we still do a diagnostic with whatever local worker settings are configured in our OCR profile/settings
				Boolean runLocalWorkers = (Boolean)ocrProcessor.getParallelProcessingSettings().get("runLocalWorkers");
				if(runLocalWorkers == null)
				{
					// If we have not specified this setting at the lower level and not specified a specific value, default to using all available local workers (workflow parameters non defined case)
					ocrProcessor.getParallelProcessingSettings().put("runLocalWorkers", true);
					ocrProcessor.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
					runLocalWorkers = true;
				}

				if(runLocalWorkers) {
					Integer configurationWorkerCount = (Integer)ocrProcessor.getParallelProcessingSettings().get("workerCount");
					if(configurationWorkerCount != null)
					{
						addExecutionLog(
								iu.getFormattedString("OcrOperation.Log.LocalWorkers", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(),configurationWorkerCount))
							);
					}
				}
				
				
				// If the general remote broker parameters are specified, use them:
				if(executionContext.jobBrokerIp != null)
				{
					addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp+":"+executionContext.jobBrokerPort));
					ocrProcessor.getParallelProcessingSettings().put("workerBrokerAddress", executionContext.jobBrokerIp+":"+executionContext.jobBrokerPort);
				}
				
				
				if (useOcrProfile) {
					// Retrieve our ocr profile
					addExecutionLog(iu.getFormattedString("OcrOperation.Log.OCRProfile", ocrProfileName));
					OcrProfile ocrProfile = NuixUtils.getOcrProfile(executionContext.nuixCase, executionContext.nuixUtilities, ocrProfileName);
					
					if(ocrProfile == null)
					{
						LOGGER.error("The OCR profile "+ocrProfileName+" does not exist on the system");
						throw new Exception(iu.getFormattedString("OcrOperation.Exception.CannotUseProfile", ocrProfileName));
					}
					
					// Perform OCR using profile
					exportProcessingJob = ocrProcessor.processAsync(itemsInScope, ocrProfile);
				} else {
					// Perform OCR using specified options
					exportProcessingJob = ocrProcessor.processAsync(itemsInScope, ocrOptions);
				}
				
				String processingJobGuid = exportProcessingJob.getJobGuid().replace("-", "");
				LOGGER.info("Processing Job Guid: "+processingJobGuid);
				
				// Requests the missing remote workers until none are pending, the job finishes or
				// a stop is requested. Only empty answers count as failed attempts: one warning at
				// exactly 10, a 1s pause before 60 and 60s after. Licence errors and other
				// non-interrupt errors wait ADD_WORKER_DELAY.
				if(executionContext.workflowParallelSettings)
				{
					workersPendingCount = executionContext.workflowBrokerWorkersCount;
					int failedAttemptsToAddWorkers = 0;
					while(workersPendingCount > 0)
					{
						try
						{
							if(exportProcessingJob.hasFinished() || stopRequested)
							{
								break;
							}
							
							LOGGER.info("Attempting to add "+workersPendingCount+" remote workers");
							if(Thread.currentThread().isInterrupted())
							{
								throw new InterruptedException(iu.getString("OcrOperation.Exception.Aborting"));
							}
							
							AddedWorkers addedWorkers = exportProcessingJob.addWorkers(workersPendingCount);
							InetAddress addedWorkersAddress = addedWorkers.getAddress();
							int addedWorkersCount = addedWorkers.getCount();
							
							LOGGER.info("Added "+addedWorkersCount+" workers on "+addedWorkersAddress);
							if(addedWorkersCount > 0)
							{
								workersPendingCount -= addedWorkersCount;
								if(addedWorkersAddress != null)
								{
									addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
								}
							}
							else
							{
								failedAttemptsToAddWorkers += 1;
								if(failedAttemptsToAddWorkers == 10)
								{
									// Workers obtained so far: for example, with 10 requested and
									// 7 still pending, countAvailable is 3 and the warning says
									// "only 3".
									int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
									String countAvailableRendering = "none";
									if(countAvailable == 0)
									{
										countAvailableRendering = "none";
									}
									else if(countAvailable == 1)
									{
										countAvailableRendering = "only 1";
									}
									else
									{
										countAvailableRendering = "only "+countAvailable;
									}
									
									addWarning(iu.getFormattedString("OcrOperation.Warning.AttemptedToStartInitially", executionContext.workflowBrokerWorkersCount, countAvailableRendering));
								}
							}
							
							LOGGER.info(""+workersPendingCount+" remote workers remain to be added");
							if(workersPendingCount > 0)
							{
								if(failedAttemptsToAddWorkers < 60)
								{
									Thread.sleep(1000);					
								}
								else
								{
									Thread.sleep(60000);
								}
							}
						}
						catch(LicenceException exc)
						{
							Thread.sleep(ADD_WORKER_DELAY);					
						}
						catch(InterruptedException exc)
						{
							LOGGER.info("Interrupted ",exc);
							throw exc;
						}
						catch(Exception exc)
						{
							// Errors caused by an interrupt are ignored without sleeping, so the
							// loop checks the job state and the interrupt flag again at once.
							if(!ExceptionUtils.isCausedByInterrupt(exc)) {
								LOGGER.warn("Cannot add remote workers",exc);
								Thread.sleep(ADD_WORKER_DELAY);
							}
						}
					}
				}
				
				// With an explicit job broker, this loop asks for 16 workers at a time until the
				// job finishes or a stop is requested. It has no upper limit, and because
				// workersPendingCount is decremented here too, that count can fall below zero,
				// which keeps updateState's shortfall warning off.
				if(executionContext.jobBrokerIp != null)
				{
					while(true)
					{
						try
						{
							if(exportProcessingJob.hasFinished() || stopRequested)
							{
								break;
							}
							
							if(Thread.currentThread().isInterrupted())
							{
								throw new InterruptedException(iu.getString("OcrOperation.Exception.Aborting"));
							}
							
							AddedWorkers addedWorkers = exportProcessingJob.addWorkers(16);
							InetAddress addedWorkersAddress = addedWorkers.getAddress();
							int addedWorkersCount = addedWorkers.getCount();
							
							if(addedWorkersCount > 0)
							{
								workersPendingCount -= addedWorkersCount;
								if(addedWorkersAddress != null)
								{
									addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
								}
							}
							else
							{
								Thread.sleep(ADD_WORKER_DELAY);
							}
						}
						catch(LicenceException exc)
						{
							Thread.sleep(ADD_WORKER_DELAY);
						}
						catch(InterruptedException exc)
						{
							LOGGER.info("Interrupted ",exc);
							throw exc;
						}
						catch(Exception exc)
						{
							if(!ExceptionUtils.isCausedByInterrupt(exc)) {
								LOGGER.warn("Cannot add remote workers",exc);
								Thread.sleep(ADD_WORKER_DELAY);
							}
						}
					}
				}
				
				
				try
				{
					// Block this thread until the job finishes:
					LOGGER.info("Waiting for job to complete");
					exportProcessingJob.waitUntilFinished();
				}
				catch(Exception exc)
				{
					// If waiting fails, an unfinished job is aborted. The error is swallowed and
					// the operation marked stopped only when a stop was in progress; otherwise it
					// reaches the outer catch.
					if ((exportProcessingJob != null) && (!exportProcessingJob.hasFinished())) {
						exportProcessingJob.abort();					
					}

					if (executionState != ExecutionState.STOPPING)
						throw exc;
					
					trackStopped();
				}
			}
			catch(Exception exc)
			{
				LOGGER.error("Operation unchecked exception",exc);
				// Store exception so main thread can react to it:
				exception = exc;
				executionState = ExecutionState.ERROR;
			}
		});
		
		// The thread name includes the localized operation name, so the thread can be picked out
		// in thread dumps and logs.
		startTriggerThread.setName("Selmevik - Operation "+getName());
		startTriggerThread.start();
	}
	
	@Override
	public void resumeTriggered() {
		if(exportProcessingJob != null)
		{
			try
			{
				exportProcessingJob.resume();
			}
			catch(Exception exc)
			{
				LOGGER.error("Cannot resume job.", exc);
			}
		}
	}

	@Override
	public void pauseTriggered() {
		if(exportProcessingJob != null) {
			try
			{
				exportProcessingJob.pause();
			}
			catch(Exception exc)
			{
				LOGGER.error("Cannot pause job.", exc);
			}
		}
	}

	@Override
	protected void stopTriggered()
	{
		LOGGER.info("Stop triggered");
		Thread stopper = new Thread(() -> {
			while(executionState == ExecutionState.STOPPING)
			{
				try
				{
					if(exportProcessingJob != null)
					{
						LOGGER.info("Sending stop command while job is in state "+exportProcessingJob.getCurrentStage());
						exportProcessingJob.stop();
					}
				}
				catch(LicenceException exc)
				{
					this.exception = exc;
					this.executionState = ExecutionState.ERROR;
				}
				catch(Exception exc)
				{
					LOGGER.warn("Cannot stop job");
				}
				
				try
				{
					Thread.sleep(1000);
				}
				catch(InterruptedException exc2)
				{
				}
			}
		});
		stopper.start();
	}

	@Override
	public synchronized void updateState()
	{
		try
		{
			if(exportProcessingJob != null)
			{
				// The pause warning is raised on the change to paused and cleared on the change
				// back; its text always gives low disk space as the reason.
				if(!isPaused && exportProcessingJob.hasPaused())
				{
					isPaused = true;
					addTransientWarning(iu.getFormattedString("OcrOperation.Warning.OperationPausedMessage", getName(),"temporarily halted due to insufficient free disk space."), false);
				}
				
				if(isPaused && !exportProcessingJob.hasPaused())
				{
					isPaused = false;
					addTransientWarning(iu.getFormattedString("OcrOperation.Warning.OperationPausedMessage", getName(),"temporarily halted due to insufficient free disk space."), true);
				}
				
				// A job that finishes during a stop is marked stopped, which also makes the
				// completion block below skip because of its state condition.
				if((exportProcessingJob.hasFinished()) && (executionState == ExecutionState.STOPPING)) {
					trackStopped();
				}

			
				// Completion steps run only while the state is neither FINISHED nor STOPPED, and
				// they end with trackFinished.
				if((exportProcessingJob.hasFinished()) && ((executionState != ExecutionState.FINISHED) && (executionState != ExecutionState.STOPPED))) {
					try
					{
						// Example: 10 workers requested with 4 still pending gives countAvailable
						// 6 and the text "only 6 were".
						if(!stopRequested && (workersPendingCount > 0))
						{
							int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
							String countAvailableRendering = "none were";
							if(countAvailable == 0)
							{
								countAvailableRendering = "none were";
							}
							else if(countAvailable == 1)
							{
								countAvailableRendering = "only 1 was";
							}
							else
							{
								countAvailableRendering = "only "+countAvailable+" were";
							}
							
							addWarning(iu.getFormattedString("OcrOperation.Warning.AttemptedToStartAvailable", executionContext.workflowBrokerWorkersCount, countAvailableRendering));
						}
							
						// Check if the job has failed items
						long failedItemCount = exportProcessingJob.getFailedItemCount();
						// If the job's failure count differs from the number of events received
						// (for example 5 reported and 3 collected), every item in this run that
						// still has no content is added to the failed set.
						if(tagFailedItems && (failedItemCount != failedItems.size()))
						{
							LOGGER.warn("Nuix reported "+failedItemCount+" failed items but only sent failed events for "+failedItems.size()+" items. Adding all items without content to failed set");
							// If we received a differing number of failed events from Nuix, search for items with no content
							String itemsToSearchQuery = NuixUtils.addAndQuery("tag:"+tempTag, "NOT content:*");
							LOGGER.info("Searching for items in scope: "+itemsToSearchQuery);
							Set<Item> itemsWithNoText = executionContext.nuixCase.searchUnsorted(itemsToSearchQuery);
							LOGGER.info("Received "+itemsWithNoText.size()+" items with no text");
							failedItems.addAll(itemsWithNoText);
							LOGGER.info("Items with no text or OCR errors: "+failedItems.size());
						}
						
						// Display warning for items that were not OCRed before moving on to a notice about unchanged status
						if (tagFailedItems)
						{
							if (failedItems.size() > 0)
							{
								addWarning(iu.getNumeralString("OcrOperation.Warning.FailedOCRing", failedItems.size()));
							}
						}
						else
						{
							if (failedItemCount > 0)
							{
								addWarning(iu.getNumeralString("OcrOperation.Warning.FailedOCRing", failedItemCount));
							}
						}
							
						if(tagFailedItems && (failedItems.size() > 0))
						{
							// Apply tag to failed items for easy reference
							LOGGER.info("Tagging "+failedItems.size()+" items with tag "+failedItemTagName);
							BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
							bulkAnnotater.addTag(failedItemTagName, failedItems);
							addExecutionLog(iu.getNumeralFormattedString("OcrOperation.Log.TaggedFailedItem", failedItems.size(), failedItemTagName));
						}
						
						if(tagFailedItems && untagSuccessfulItems)
						{
							// Items that carry the failed tag and belong to this run, minus the
							// items that failed now, are the ones that succeeded this time and
							// lose the tag.
							String query = NuixUtils.addAndQuery("tag:\""+failedItemTagName+"\"", "tag:"+tempTag);
							LOGGER.info("Searching: "+query);
							Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
							itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);
							if(itemsToUntag.size() > 0)
							{
								LOGGER.info("Untagging "+itemsToUntag.size()+" items with tag "+failedItemTagName);
								BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
								bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
								addExecutionLog(iu.getNumeralFormattedString("OcrOperation.Log.UntaggedFailedItem", itemsToUntag.size(), failedItemTagName));
							}
						}

						// The background thread may still be blocked in waitUntilFinished or in a
						// worker loop. It is interrupted and given up to 60 seconds, so that it
						// has ended before the operation is reported finished.
						if((startTriggerThread != null) && (startTriggerThread.isAlive())) {
							LOGGER.info("Interrupting startTriggerThread");
							startTriggerThread.interrupt();
						}

						if(startTriggerThread != null)
						{
							try
							{
								LOGGER.info("Waiting 60s for startTriggerThread to complete");
								startTriggerThread.join(60000);
							}
							catch(InterruptedException exc)
							{
								LOGGER.warn("Could not wait for startTriggerThread to finish", exc);
								throw exc;
							}
						}
						
						trackFinished();
					}
					catch(LicenceException exc)
					{
						throw exc;
					}
					catch(Exception exc)
					{
						LOGGER.error("Error completing operation.",exc);
						exception = exc;
						executionState = ExecutionState.ERROR;
					}
				}
			}		
		}
		catch(LicenceException | IllegalStateException exc)
		{
			throw exc;
		}
		catch(Exception exc)
		{
			LOGGER.error("Error getting job status.",exc);
		}
	}

	@Override
	protected double getPercentageComplete() {
		double percentageComplete = 0.0;
		
		if((exportProcessingJob != null))
		{
			try
			{
				int stageCount = 7;
				int currentStage = 0;
				// Map the current job stage (lower-cased) to its position in the pipeline:
			
				String exportStage = exportProcessingJob.getCurrentStage().toLowerCase();
				switch (exportStage)
				{
					case "native" :
						//Exporting mime-types for OCR
						currentStage = 1;
						break;
					case "stored_email_fixup" : 
						//Fixing stored email data
						currentStage = 2;
						break;
					case "pdf" : 
						//Generating PDFs for OCR
						currentStage = 3;
						break;
					case "ocr" : 
						//Running OCR
						currentStage = 4;
						break;
					case "print_store" : 
						//Storing printed copies
						currentStage = 5;
						break;
					case "text_replacement" : 
						//Replacing text
						currentStage = 6;
						break;
				}
			
				long itemsProcessed = exportProcessingJob.getCurrentStageExportedItemsCount();
				long itemsCount = exportProcessingJob.getTotalItemCount();
				double stagePercentageComplete = 0.0;
				if(itemsCount > 0L) {
					stagePercentageComplete = (1.0d * itemsProcessed) / (1.0d * itemsCount);
				}
				
				// Calculate overall percentage complete based on current stage and how far this stage is to completion:
				percentageComplete = (stagePercentageComplete + currentStage) / stageCount;
				
				// Stays below 100% until the state is FINISHED, and once the run has started it
				// stays above 0, so a started operation never shows exactly 0%.
				if(executionState != ExecutionState.FINISHED)
				{
					percentageComplete = Math.min(percentageComplete, 0.9999);
				}
				
				if(executionState != ExecutionState.NOT_STARTED)
				{
					percentageComplete = Math.max(percentageComplete, 0.0001);
				}
			}
			catch(Exception exc)
			{
				LOGGER.debug("Cannot get progress.",exc);
			}
		}
		
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete))
			result = String.format("%.2f%%",percentageComplete * 100d);
		
		if((exportProcessingJob != null))
		{			
			try
			{
				// Printable stage string based on export stage strings:
				String exportStage = FormattingUtils.stageToString(exportProcessingJob.getCurrentStage().toLowerCase());
				
				if(result.length() > 0)
				{
					result += " / ";
				}
				result += exportStage;
				result += " / ";
				result += iu.getNumeralString("OcrOperation.Progress.ItemsProcessed",exportProcessingJob.getCurrentStageExportedItemsCount());
			}
			catch(Exception exc)
			{
				LOGGER.debug("Cannot get job stage.",exc);
			}
		}
		
		return result;
	}

	@Override
	public String getName() {
		return iu.getString("OcrOperation.Property.Name");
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
		// Error if the appropriate version of Nuix is not used depending on the options we selected because some things can only be done if 
		// Nuix is a certain version or even, can only be done if certain options were set from certain Nuix versions:
		List<String> prerequisites = new ArrayList<String>();
		
		// Version checks apply only when the workflow is about to run, not for other activities.
		if (	(activity == PrerequisitesActivity.RUN_INTERACTIVE) ||
				(activity == PrerequisitesActivity.RUN_UNATTENDED)
			)
		{
			// EnumSet.range includes both end constants and every Quality declared between them,
			// so the 7.4.0 check depends on the enum's declaration order.
			EnumSet<Quality> abbyProfileQualities = EnumSet.range(Quality.DOC_ARCHIVING_ACCURACY,Quality.FIELD_LEVEL_RECOGNITION);
			
			if ((abbyProfileQualities.contains(quality)) &&
				(executionContext.nuixVersion.compareTo(new Version("7.4.0"))<0))
			{
				prerequisites.add(iu.getFormattedString("OcrOperation.Prerequisites.UpdateNuixVersionSevenFourOrNewer",quality.toString()));
			}
			
			if (executionContext.nuixVersion.compareTo(new Version("7.0.0"))<0) {
				prerequisites.add(iu.getString("OcrOperation.Prerequisites.UpdateNuixVersionSevenOrNewer"));
			}
		
			// With a profile, a Nuix version older than 7.8.7 adds a prerequisite; with custom
			// settings, a version of 8.0.0 or newer adds the EightOrNewer message.
			if (useOcrProfile) {
				if (executionContext.nuixVersion.compareTo(new Version("7.8.7"))<0) {
					prerequisites.add(iu.getString("OcrOperation.Prerequisites.UpdateNuixVersionSevenEightSevenOrNewer"));
				}
			} else {
				if (executionContext.nuixVersion.compareTo(new Version("8.0.0"))>=0) {
					prerequisites.add(iu.getString("OcrOperation.Prerequisites.UpdateNuixVersionEightOrNewer"));
				}
			}
		}
		
		return prerequisites;
	}
	
	
	@Override
	public String getUtilizationScopeQuery()
	{
		return "tag:"+tempTag;
	}
	
	@Override
	public void cleanUp()
	{
		super.cleanUp();
		
		try
		{
			LOGGER.info("Searching for tag:"+tempTag);
			Set<Item> taggedItems = executionContext.nuixCase.searchUnsorted("tag:"+tempTag);
			
			if(taggedItems.size() > 0)
			{
				LOGGER.info("Removing tag "+tempTag+" from "+taggedItems.size()+" items");
				executionContext.nuixUtilities.getBulkAnnotater().removeTag(tempTag, taggedItems);
			}
			
			LOGGER.info("Deleting tag"+tempTag);
			executionContext.nuixCase.deleteTag(tempTag);
		}
		catch (IOException e)
		{
			LOGGER.error("Cannot delete tag", e);
			
			addWarning("Cannot remove tag "+tempTag+", "+FormattingUtils.getExceptionPrintableMessage(e));
		}
	}

	@Override
	public com.selmevik.workflowfornuix.utilization.Operation getOperationUtilization(String sessionId)
	{
		com.selmevik.workflowfornuix.utilization.Operation utilization = super.getOperationUtilization(sessionId);
		// The base utilization record is reused and only its type is set to OCR.
		utilization.setOperationType(OperationType.OCR); 
		return utilization;
	}

	@Override
	public String getProcessingJobGuid() {
		if(exportProcessingJob != null)
		{
			return exportProcessingJob.getJobGuid();
		}
		
		return null;
	}
}
