/*
 * Exports a named production set from the open Nuix case in parts and loads each exported part
 * into a remote case through DiscoverRestClient. A worker thread started by startTriggered cuts
 * the production set's items into parts of about exportSplitAt items, keeping each top-level
 * family inside one part. It then runs an asynchronous BatchExporter for each part that writes
 * native and text files plus an EDRM XML load file, and hands the finished part to a queue. A
 * single load thread takes the queued parts in order and runs each through staged import work: job
 * creation, file mapping, copying to a Windows share or an Amazon S3 bucket, metadata evaluation
 * and submission. The export and load threads share the failedItems set, a semaphore and counters,
 * and waitForLoad must drain the queue before failed items are tagged and earlier tags removed.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.selmevik.utils.discover.DiscoverRestClient;
import com.selmevik.utils.discover.DocumentMapping;
import com.selmevik.utils.discover.responses.ImportJob;
import com.selmevik.utils.discover.responses.Job;
import com.selmevik.utils.discover.responses.Stage;
import com.selmevik.utils.general.ConfigurationParser;
import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.utils.nuix.ProfileTypeNuix;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflowfornuix.execution.options.export.LegalExportType;
import com.selmevik.workflowfornuix.execution.options.legalexport.ExportScheme;
import com.selmevik.workflowfornuix.execution.options.legalexport.MailType;
import com.selmevik.workflowfornuix.execution.options.promotetodiscover.DocumentIdType;
import com.selmevik.workflowfornuix.execution.options.usediscovercase.DiscoverFileRepositoryType;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.nuix.Version;
import com.selmevik.workflowfornuix.nuix.loadfile.edrm.Document;
import com.selmevik.workflowfornuix.nuix.loadfile.edrm.ExternalFile;
import com.selmevik.workflowfornuix.nuix.loadfile.edrm.Root;
import com.selmevik.workflowfornuix.nuix.loadfile.edrm.Serializer;
import com.selmevik.workflowfornuix.utilization.OperationType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

import nuix.AddedWorkers;
import nuix.BatchExporter;
import nuix.BulkAnnotater;
import nuix.ExportProcessingJob;
import nuix.Item;
import nuix.LicenceException;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSet;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Public non-transient fields are the configurable parameters, many of them holding workflow
 * placeholders that are resolved during bootstrap or on the worker thread. Transient fields hold
 * run state that is shared by the export thread, the load thread, the stop thread and the progress
 * callbacks.
 */
public class PromoteToDiscoverOperation
		extends MimeTypeVolumesUtilizationOperation
		implements RemoteWorkerBasedOperation {
	private static final Logger LOGGER = LogManager.getLogger(PromoteToDiscoverOperation.class);

	// Parameters
	public String productionSetName = "{last_production_set_name}";
	/**
	 * Each getDisplay accessor returns the flag that enables its paired option, and the paired
	 * option is annotated to stay out of printable options.
	 */
	public Boolean metadataProfileEnabled = false;
	public boolean getDisplayMetadataProfile() { return metadataProfileEnabled; }
	@ExcludeFromPrintableOptions
	public String metadataProfile = NuixUtils.getDefaultMetadataProfileName();
	
	public Boolean mailTypeEnabled = false;
	public boolean getDisplayMailType() { return mailTypeEnabled; }
	@ExcludeFromPrintableOptions
	public MailType mailType = MailType.NATIVE;
	
	public Boolean exportSchemeEnabled = false;
	public boolean getDisplayExportScheme() { return exportSchemeEnabled; }
	@ExcludeFromPrintableOptions
	public ExportScheme exportScheme = ExportScheme.LEAVE_ATTACHMENTS_ON_EMAILS;
	
	public boolean runIndexingInDiscover = true;
	public boolean runDeduplicationInDiscover = false;
	/**
	 * This type is passed to createImportJob for every part. With an S3 repository and indexing
	 * enabled, any value other than DISCOVER_SEQUENTIAL raises a warning in bootstrap.
	 */
	public DocumentIdType documentIdType = DocumentIdType.DISCOVER_SEQUENTIAL;
	public String level = "Imports";
	/**
	 * Passed unchanged with level into every import job that createImportJob creates.
	 */
	public int documentsPerLevel = 1000;
	public Boolean exportFileTypeNative = true;
	public Boolean exportFileTypeText = false;
	public String exportFolder = "{case_folder}/Export/{export_production_set_name}_{date_time}";
	/**
	 * This is the target part size and not a hard limit. A part grows past it when the items that
	 * follow share the last item's top-level item.
	 */
	public int exportSplitAt = 10000;
	/**
	 * When true, bootstrap adds the waitForJob load stage, and uploadToDiscover polls the remote
	 * job until it finishes before the next queued part starts.
	 */
	public boolean waitForDiscoverJobToFinish = false;
	public Boolean tagFailedItems = true;
	public boolean getDisplayFailedItemTagName() { return tagFailedItems; }
	@ExcludeFromPrintableOptions
	public String failedItemTagName = "Examplesoft|Failed Items|Promote to Discover|{export_production_set_name}";
	/**
	 * This returns tagFailedItems and not untagSuccessfulItems, and untagging in startTriggered
	 * also requires tagFailedItems to be true.
	 */
	public boolean getDisplayUntagSuccessfulItems() { return tagFailedItems; }
	@ExcludeFromPrintableOptions
	public Boolean untagSuccessfulItems = true;

	// Transient variables
	private transient ImportJob firstImportJob;
	private transient DiscoverRestClient discoverRestClient;
	private transient String apiURL;
	private transient String apiToken;
	private transient int caseId;
	private transient String apiVersion;
	private transient DiscoverFileRepositoryType fileRepositoryType;
	private transient String windowsFileRepository;
	/**
	 * Set by copyFiles for the part being loaded and then reused by addDocumentsForImportJob in
	 * the same upload, so copyFiles must run first.
	 */
	transient String exportFolderName;
	/**
	 * Maps lowercase export stage names to their position. It is rebuilt by exportItems for each
	 * part and read by getPercentageComplete.
	 */
	transient Map<String,Integer> stageNameToId;
	/**
	 * Maps load stage names to their position in uploadToDiscover's sequence, so progress can tell
	 * how many load stages have passed.
	 */
	transient Map<String,Integer> loadStageNameToId;
	transient String loadStageName;
	transient Integer loadStageItemsProcessed;
	transient double maxPercentage = 0;
	private transient ExportProcessingJob exportProcessingJob;
	/**
	 * Fraction of all in-scope items that lie before the current part. It is used to place the
	 * part's own progress inside the overall export progress.
	 */
	private transient double exportPartStartPercentage;
	/**
	 * Fraction of all in-scope items covered by the current part, in the range 0 to 1.
	 */
	private transient double exportPartSizePercentage;
	private transient int exportPart;
	private transient int loadPart;
	/**
	 * Cumulative count of export failures across all parts. startTriggered subtracts the earlier
	 * value from it to find the failures of one part.
	 */
	private transient long failedExportItemCount;
	/**
	 * Synchronized because export item-event callbacks, parallel copy chunks and the load thread
	 * all add to it.
	 */
	private transient Set<Item> failedItems;
	private transient Set<Item> itemsToUntag;
	private transient long itemsInScopeCount;
	private transient long itemsInProductionSet;
	private transient List<AddedWorkers> addedWorkersList;
	private transient File settingsFile;
	private transient String relativityUsername;
	private transient String relativityPassword;
	private transient String relativityWorkspaceId;
	private transient String relativityFolderId;
	private transient String relativityHostname;
	private transient String relativityEndpointType;
	private transient String relativityImportThreads;
	private transient String relativityImportThreadTimeout;
	private transient String relativityImportThreadRetries;
	private transient String relativityPatchInvalidEntries;
	/**
	 * Progress counter for the running load stage. It is replaced with a fresh counter at the
	 * start of each counted stage and set to null for stages that have no per-item count, which
	 * the progress code checks before use.
	 */
	private transient AtomicLong loadItemsProcessedInStage;
	private transient int totalItemsLoadedIntoRelativity;
	/**
	 * Holds indices into itemsInScope. These are turned back into items for tagging after all
	 * loads finish.
	 */
	private transient Set<Integer> loadItemIdsWithErrors;
	private transient List<Item> itemsInScope;
	private transient Thread loadQueueThread;
	/**
	 * Released once for each part the load worker finishes and once for each part it drains on
	 * stop. waitForLoad acquires one permit for each queued part that is not yet counted.
	 */
	private transient Semaphore loadsPending;
	/**
	 * Incremented before each part is put on the queue, so waitForLoad never sees fewer queued
	 * parts than exist.
	 */
	private transient AtomicLong loadsQueued;
	/**
	 * Incremented only by waitForLoad after it acquires a permit, and not by the load worker.
	 */
	private transient AtomicLong loadsCompleted;
	private transient BlockingQueue<DiscoverLoadDetails> loadQueue;
	/**
	 * The part the load thread is working on, or null between parts. getPercentageComplete reads
	 * its share of the items.
	 */
	private transient DiscoverLoadDetails currentDiscoverLoadDetails;
	private transient boolean fatalErrorEncountered;
	/**
	 * Remote workers still to be attached to the current export job. It counts down as addWorkers
	 * calls succeed.
	 */
	private transient int workersPendingCount;
	/**
	 * Remembers the last seen pause state of the export job, so updateState reports only changes
	 * and not every poll.
	 */
	private transient boolean isPaused;
	private transient boolean isProductionProfileExportOptionsUsed;
	private transient String productionProfileExportType;
	private transient ProductionSet productionSet;
	private transient MetadataProfile customMetadataProfile;
	/**
	 * True from Nuix 8.6.0 onward. When it is false, a failure to load the bundled metadata
	 * profile is tolerated instead of aborting the part.
	 */
	private transient boolean discoverMetadataProfileExpected;
	private transient String currentLoadStage;
	
    /**
     * Never returns null. Before the worker thread fills itemsInScope, callers get a new empty
     * list.
     */
    public List<Item> getItemsInScope() {
        if (itemsInScope != null) {
            return itemsInScope;
        } else {
            return new ArrayList<Item>();
        }
    }

	public PromoteToDiscoverOperation() {
	}

	/**
	 * Compares the running Nuix version with 8.6.0. For example, 8.4.0 compares as negative, which
	 * warns that default fields cannot be extracted and marks the bundled profile as optional.
	 */
	private void checkNuixVersion() {
		Version desiredNuixVersion = new Version("8.6.0");
		int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(desiredNuixVersion);
		discoverMetadataProfileExpected = true;
		if (requiredVersionSatisfied < 0) {
			addWarning(iu.getString("PromoteToDiscoverOperation.Warning.CannotExtractDefaultFields"));
			discoverMetadataProfileExpected = false;
		}
	}

	/**
	 * Resets the per-run counters and resolves parameters on the caller's thread before any export
	 * starts. A non-numeric case id or an unknown repository type name throws from parseInt or
	 * valueOf, so startTriggered fails before the worker thread exists.
	 */
	private void bootstrap() throws ParameterException {
		exportPartStartPercentage = 0;
		exportPartSizePercentage = 1;
		failedExportItemCount = 0;
		loadsPending = new Semaphore(0);
		loadsQueued = new AtomicLong(0);
		loadsCompleted = new AtomicLong(0);
		addedWorkersList = new ArrayList<>();

		// Metadata profile
		if (metadataProfileEnabled) {
			// evalParameters returns the placeholder unchanged when no such parameter is defined.
			// In that case the configured profile name is kept, and any other result replaces it.
			String metadataProfileParameterName = "{metadata_profile}";
			String evaluatedMetadataProfileParameter = executionContext.evalParameters(metadataProfileParameterName, this);
			if (!metadataProfileParameterName.equals(evaluatedMetadataProfileParameter)) {
				metadataProfile = evaluatedMetadataProfileParameter;
				addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.CustomMetadataProfile", metadataProfileParameterName, metadataProfile));
			}
			else {
				addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.MetadataProfile", metadataProfile));
			}
			// The custom profile is looked up once here. extractMetadata then evaluates its fields
			// for every item whenever metadataProfileEnabled is true.
			customMetadataProfile = executionContext.nuixUtilities.getMetadataProfileStore().getMetadataProfile(metadataProfile);
		}
		
		// Export file types
		List<String> fileTypes = new ArrayList<>();
		if (exportFileTypeNative) {
			fileTypes.add("Native");
		}
		if (exportFileTypeText) {
			fileTypes.add("Text");
		}
		addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.FileTypes", String.join("; ", fileTypes)));
		
		// Parallel settings
		try {
			executionContext.workflowLocalWorkersCount = Integer.parseInt(executionContext.evalParameters("{local_worker_count}", this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter",
					"{local_worker_count}", executionContext.workflowLocalWorkersCount));
		} catch(Exception e) {}
		try {
			executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt(executionContext.evalParameters("{local_worker_memory}", this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter",
					"{local_worker_memory}", executionContext.workflowLocalWorkersMemoryMb));
		} catch(Exception e) {}
		try {
			executionContext.workflowBrokerWorkersCount = Integer.parseInt(executionContext.evalParameters("{broker_worker_count}", this));
			executionContext.workflowParallelSettings = true;
			addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter",
					"{broker_worker_count}", executionContext.workflowBrokerWorkersCount));
		} catch(Exception e) {}
		try {
			// The port is parsed before the IP is read, so a bad port leaves both unchanged. When
			// broker workers are requested, the explicit job broker is cleared and is never used.
			executionContext.jobBrokerPort = Integer.parseInt(executionContext.evalParameters("{job_worker_broker_port}", this));
			executionContext.jobBrokerIp = executionContext.evalParameters("{job_worker_broker_ip}", this);
			
			if (executionContext.workflowBrokerWorkersCount > 0) {
				executionContext.jobBrokerPort = 0;
				executionContext.jobBrokerIp = null;
				addExecutionLog(iu.getString("General.Log.SkippingJobRemoteBrokerExplicitConfiguration"));
			}
		} catch(Exception e) {}
		// The temp folder setting may itself contain placeholders, so it is resolved in place.
		executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);

		// Discover options
		apiURL = executionContext.evalParameters("{wfn_discover_connect_api_url}", this);
		apiToken = executionContext.evalParameters("{wfn_discover_api_token}", this);
		caseId = Integer.parseInt(executionContext.evalParameters("{discover_case_id}", this));
		apiVersion = executionContext.evalParameters("{discover_version}", this);
		fileRepositoryType = DiscoverFileRepositoryType.valueOf(executionContext.evalParameters("{wfn_discover_file_repository_type}", this));
		windowsFileRepository = executionContext.evalParameters("{wfn_discover_windows_file_repository}", this);

		// These checks only warn and do not stop the run. They flag an S3 upload without indexing
		// while files are exported, and non-sequential numbering while indexing.
		if (fileRepositoryType.equals(DiscoverFileRepositoryType.AMAZON_S3)) {
			if (!runIndexingInDiscover && (exportFileTypeNative || exportFileTypeText)) {
				addWarning(iu.getString("PromoteToDiscoverOperation.Warning.AmazonS3UploadWithoutIndexing"));
			}
			if (!documentIdType.equals(DocumentIdType.DISCOVER_SEQUENTIAL) && runIndexingInDiscover) {
				addWarning(iu.getString("PromoteToDiscoverOperation.Warning.AmazonS3UploadWithProductionSetNumbering"));
			}
		}
		if (runIndexingInDiscover) {
			addExecutionLog(iu.getString("Options.runIndexingInDiscover"));
		}
		if (runDeduplicationInDiscover) {
			addExecutionLog(iu.getString("Options.runDeduplicationInDiscover"));
		}
		// The list order sets each load stage's index for progress. For example, with six stages
		// and copyFiles (index 2) half done, the part's load progress is (2 + 0.5) / 6, about
		// 0.417.
		List<String> loadStageNames = new ArrayList<>();
		loadStageNames.add("initializeJob");
		loadStageNames.add("mapItemsToFiles");
		loadStageNames.add("copyFiles");
		loadStageNames.add("extractMetadata");
		loadStageNames.add("submitMetadata");
		loadStageNames.add("submitJob");
		if (waitForDiscoverJobToFinish) {
			loadStageNames.add("waitForJob");
		}
		loadStageNameToId = new HashMap<>();
		loadStageNameToId = new HashMap<>();
		int id = 0;
		for (String stageName: loadStageNames) {
			loadStageNameToId.put(stageName, id);
			id++;
		}
		// The version check comes last so that discoverMetadataProfileExpected is set before any
		// part is loaded.
		checkNuixVersion();
		executionContext.closeAllTabs();
	}

	/**
	 * bootstrap runs on the calling thread, and the rest runs on a new thread. Failures on that
	 * thread do not propagate; they are stored in exception, and the state is set to ERROR.
	 */
	@Override
	public void startTriggered() throws Exception {
		bootstrap();
		startTriggerThread = new Thread(()-> {
			try {
				// Get "production" (not export) from name
				productionSetName = executionContext.evalParameters(productionSetName, this);

				productionSet = null;
				// Takes the first production set whose name matches exactly. No match throws into
				// the thread's catch block, which records the error.
				for (ProductionSet candidateProductionSet : executionContext.nuixCase.getProductionSets()) {
					if (candidateProductionSet.getName().equals(productionSetName)) {
						productionSet = candidateProductionSet;
						LOGGER.info("Got production set " +candidateProductionSet);
						break;
					}
				}
				if (productionSet == null) {
					throw new Exception(iu.getFormattedString("General.Exception.ProductionSetNotInCase", productionSetName));
				}
				// The name is published as a built-in parameter before exportFolder and
				// failedItemTagName are evaluated, because their defaults contain
				// {export_production_set_name}.
				productionSetName = productionSet.getName();
				executionContext.getExecutionBuiltInParameters().put(
						new StaticParameter("{export_production_set_name}", productionSetName));
				
				level = executionContext.evalParameters(level, this);
				
				failedItems = Collections.synchronizedSet(new HashSet<Item>());
				// itemsToUntag is filled on this thread only, so it is not synchronized.
				itemsToUntag = new HashSet<Item>();
				List<Item> sortedItemsToExport = new ArrayList<>();
				// Get items from production set
				LOGGER.info("Getting all items from production set");
				// Parts are cut in the production set's item order, and the family check below
				// relies on members of a family appearing next to each other.
				sortedItemsToExport = productionSet.getItems();
				itemsInProductionSet = sortedItemsToExport.size();
				itemsInScopeCount = sortedItemsToExport.size();
				
				addExecutionLog(iu.getFormattedString("General.Log.ProductionSetName", productionSetName));
				addExecutionLog(iu.getNumeralString("General.Log.ProductionSetCount", itemsInProductionSet));
				itemsInScope = new ArrayList<>(sortedItemsToExport);

				addExecutionLog(iu.getNumeralString("General.Log.SplitExportAt", exportSplitAt));
				
				// Verify export folder doesn't already exist and has files
				exportFolder = executionContext.evalParameters(exportFolder, this);
				failedItemTagName = executionContext.evalParameters(failedItemTagName, this);
				executionContext.getExecutionBuiltInParameters().put(
						new StaticParameter("{last_failed_items_tag_name}", failedItemTagName));
				
				// The canonical path is published as {last_export_folder}, and every part folder,
				// load file path and copy source is built from it.
				File exportFolderFile = new File(exportFolder);
				exportFolder = exportFolderFile.getCanonicalPath();
				LOGGER.info("Canonical export folder: " +exportFolder);
				executionContext.getExecutionBuiltInParameters().put(
						new StaticParameter("{last_export_folder}", exportFolder));
				
				// An existing folder that is not empty ends the run with ERROR before the REST
				// client or any import job exists. A folder that is missing or empty is accepted.
				if (exportFolderFile.exists() && exportFolderFile.list().length > 0) {
					exception = new IOException(iu.getFormattedString("General.Exception.FolderNotEmpty", exportFolderFile.getCanonicalPath()));
					LOGGER.error("Folder has " +exportFolderFile.list().length+ " items", exception);
					executionState = ExecutionState.ERROR;
					return;
				}
				discoverRestClient = new DiscoverRestClient(apiURL, apiToken);
				
				// Created before any export, so a REST failure here ends the run through the catch
				// block before any files are written.
				firstImportJob = createImportJob(1);
				
				LOGGER.info("Exporting in parts");
				int addedForExport = 0;
				exportPart = 0;
				
				// Each pass exports one part. Because exportItems only queues the load, the next
				// part's export overlaps the previous part's load.
				while (addedForExport < itemsInScope.size()) {
					if (stopRequested) {
						// On stop, the thread still waits for queued loads to drain and the load
						// thread to end before it reports stopped.
						waitForLoad();
						trackStopped();
						return;
					}
					List<Item> partProductionSetItems = new ArrayList<Item>();

					exportPartStartPercentage = (double)addedForExport / itemsInScope.size();
					LOGGER.info("Exported in parts: " +addedForExport+ " of " +itemsInScope.size());
					exportPart++;
					// Initialize items to export to the split size
					int nextItemId = Math.min(addedForExport + exportSplitAt, itemsInScope.size());
					
					partProductionSetItems.addAll(itemsInScope.subList(addedForExport, nextItemId));
					LOGGER.info("Exporting part from " +addedForExport+ " to " +(nextItemId-1));
					addedForExport = nextItemId;
					LOGGER.info("Added to export: " +addedForExport);
					
					// The last item's top-level GUID is null when the part is empty or the item
					// has no top-level item. A null GUID stops the family extension below
					// immediately.
					Item lastItem = null;
					if (partProductionSetItems.size() > 0) {
						lastItem = partProductionSetItems.get(partProductionSetItems.size() - 1);
					}
					String lastTlGuid = null;
					Item lastTopLevelItem = null;
					if (lastItem != null) {
						lastTopLevelItem = lastItem.getTopLevelItem();
					}
					if (lastTopLevelItem != null) {
						lastTlGuid = lastTopLevelItem.getGuid();
					}
					LOGGER.info("Last TL Guid: " + lastTlGuid);

					// Add the following items that share the same top-level item, so that one
					// top-level item is not split in two different parts
					while(itemsInScope.size() > addedForExport) {
						Item nextItem = itemsInScope.get(addedForExport);
						Item nextItemTopLevel = nextItem.getTopLevelItem();
						String nextTlGuid = null;
						if (nextItemTopLevel != null) {
							nextTlGuid = nextItemTopLevel.getGuid();
						}
						LOGGER.info("Next TL Guid: " + nextTlGuid);
						if (lastTlGuid == null || nextTlGuid == null || !lastTlGuid.equals(nextTlGuid)) {
							break;
						}
						partProductionSetItems.add(nextItem);
						addedForExport++;
						LOGGER.info("Adding to export, total: " +addedForExport+ " of " +itemsInScope.size());
					}
					
					// Example: 25000 items, part 1 ending at 10004 gives a start of 0 and a size
					// of 0.40016, and part 2 starts at 0.40016.
					double trancheEndPercentage = (double)addedForExport / itemsInScope.size();
					exportPartSizePercentage = trancheEndPercentage - exportPartStartPercentage;
					LOGGER.info("Exporting part " +exportPart);
					addExecutionLog(iu.getNumeralFormattedString("General.Log.ExportFolderParts", partProductionSetItems.size(), exportFolder, exportPart));
					// exportItems adds this part's failures to the running total, so the
					// difference isolates the part.
					long oldItemsFailedCount = failedExportItemCount;
					// Each part is written to its own subfolder, Part1, Part2 and so on, under the
					// canonical export folder.
					exportItems(exportFolder + "/Part" + exportPart, productionSet, partProductionSetItems);
					long itemsFailedInPart = failedExportItemCount - oldItemsFailedCount;
					if (itemsFailedInPart > 0) {
						addWarning(iu.getNumeralFormattedString("PromoteToDiscoverOperation.Warning.FailedExportingPartDetailed", itemsFailedInPart, exportPart));
					}
				}
				
				LOGGER.info("Exported in parts: " +addedForExport+ " of " +itemsInScope.size());
				if (!stopRequested) {
					// All queued loads must finish before tagging, because the load thread keeps
					// adding to failedItems.
					waitForLoad();
					// Guards against the set never having been created, so size() below cannot
					// fail.
					if (loadItemIdsWithErrors == null) {
						loadItemIdsWithErrors = new HashSet<Integer>();
					}
					// The fatal-error flag only chooses which warning text is used. In both cases
					// the count shown is the number of recorded indices.
					if (loadItemIdsWithErrors.size() > 0 || fatalErrorEncountered) {
						if (fatalErrorEncountered) {
							addWarning(iu.getNumeralString("LegalExportOperation.Warning.ItemsMoreCouldNotBeLoaded", loadItemIdsWithErrors.size()));
						}
						else {
							addWarning(iu.getNumeralString("LegalExportOperation.Warning.ItemsCouldNotBeLoaded", loadItemIdsWithErrors.size()));
						}
						if (tagFailedItems) {
							// Each stored id is an index into itemsInScope, so it maps back to the
							// item loaded at that position.
							for (int lineId: loadItemIdsWithErrors) {
								Item failedItem = itemsInScope.get(lineId);
								if (failedItem != null) {
									failedItems.add(failedItem);
								}
							}
						}
					}
					// One bulk tag call covers failures from export callbacks, file copying,
					// metadata evaluation and whole-part load errors.
					if (tagFailedItems && failedItems.size() > 0) {
						LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
						BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
						bulkAnnotater.addTag(failedItemTagName, failedItems);
						addExecutionLog(iu.getNumeralFormattedString("LegalExportOperation.Log.Tagged", failedItems.size(), failedItemTagName));
					}
					
					if (tagFailedItems && untagSuccessfulItems) {
						// At this point, some items that have been tagged in prior runs might have been successfully
						// added in the last export, untag them
						String query = "tag:\"" + failedItemTagName + "\" and production-set:\"" + productionSetName + "\"";
						LOGGER.info("Searching: " + query);
						Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);
						itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);
						if (itemsToUntag.size() > 0) {
							LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
							BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
							bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
							addExecutionLog(iu.getNumeralFormattedString("LegalExportOperation.Log.Untagged", itemsToUntag.size(), failedItemTagName));
						}
					}
					trackFinished();
				}
				else {
					// Reached when a stop came after the last part was exported. Loads are still
					// drained before the stopped state is reported.
					waitForLoad();
					trackStopped();
				}
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception", e);
				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Examplesoft - Operation " + getName());
		startTriggerThread.start();
	}

	/**
	 * Does nothing if no part was ever queued. Otherwise it acquires one permit for each queued
	 * part not yet counted and bumps loadsCompleted for each, stopping when completed equals
	 * queued. It then interrupts the load thread, which is blocked in take, and joins it. Clearing
	 * the field lets a later queueDiscoverUpload start a new thread.
	 */
	private void waitForLoad() {
		if (loadQueueThread != null) {
			LOGGER.info("Waiting for Discover load thread to complete, queue size: " + loadQueue.size());
			try {
				while (loadsCompleted.get() < loadsQueued.get()) {
					LOGGER.info("Load queue: " + loadQueue.size() + ", Total queued: " + loadsQueued.get() +
							", Total completed: " + loadsCompleted.get());
					LOGGER.info("Waiting for a load to complete");
					// Blocks until the load worker releases a permit in its finally block or
					// releases the drained count on stop.
					loadsPending.acquire();
					LOGGER.info("Finished waiting for load to complete");
					loadsCompleted.incrementAndGet();
				}
			} catch (InterruptedException e) {
				LOGGER.warn("Interrupted while waiting for Discover upload to complete");
			}
			LOGGER.info("Load queue: " + loadQueue.size() + ", Total queued: " + loadsQueued.get() +
					", Total completed: " + loadsCompleted.get());
			LOGGER.info("Loads completed, interrupting Discover load thread");
			// The worker is then idle in loadQueue.take(), and the interrupt makes it return.
			loadQueueThread.interrupt();
			try {
				loadQueueThread.join();
			} catch (InterruptedException e) {
				LOGGER.error("Cannot wait for Discover load thread to complete", e);
			}
		}
		
		loadQueueThread = null;
	}

	/**
	 * Builds a fresh BatchExporter for one part and writes it to exportFolder, which here is the
	 * part folder and shadows the field. The method adds remote workers while the job runs, waits
	 * for it to finish, and queues the part for loading. Stage names are registered in the
	 * exporter's stage order, so progress can turn the current stage into an index.
	 */
	private void exportItems(String exportFolder, ProductionSet productionSet, List<Item> items) throws IOException, InterruptedException {
		BatchExporter batchExporter = executionContext.nuixUtilities.createBatchExporter(exportFolder);
		
		List<String> stageNames = new ArrayList<String>();
		stageNames.add("work_queue");
		ConfigurationParser configurationParser = new ConfigurationParser();
		if (exportFileTypeNative) {
			Map<String,Object> productOptions = configurationParser.getExportProductProperties(LegalExportType.CONCORDANCE.toString(),
					"native");
			// Exported files are named by item GUID. getItemsFiles later recovers each item's GUID
			// from the file name up to the first dot.
			productOptions.put("naming", "guid");
			// Mail format and attachment handling are overridden only when their options are
			// enabled. Otherwise the Concordance defaults from ConfigurationParser stay.
			if (mailTypeEnabled)
				productOptions.put("mailFormat", mailType.toNuixString());
			if (exportSchemeEnabled)
				productOptions.put("includeAttachments", exportScheme == ExportScheme.LEAVE_ATTACHMENTS_ON_EMAILS);
			batchExporter.addProduct("native",productOptions);
			// Exporting natives adds two stages, so the stage count depends on the file types.
			// Natives only gives 7 stages, and natives plus text gives 8.
			stageNames.add("native");
			stageNames.add("stored_email_fixup");
		}
		if (exportFileTypeText) {
			Map<String,Object> productOptions = configurationParser.getExportProductProperties(LegalExportType.CONCORDANCE.toString(),
					"text");
			productOptions.put("naming", "guid");
			batchExporter.addProduct("text", productOptions);
			stageNames.add("text");
		}

		stageNames.add("file_naming");
		stageNames.add("set_file_times");
		stageNames.add("digest");
		stageNames.add("load_files");
		stageNameToId = new HashMap<String,Integer>();
		int id = 0;
		for (String stageName: stageNames) {
			stageNameToId.put(stageName, id);
			id++;
		}

		// The EDRM XML load file is written into the part folder as loadfile.xml, which
		// getItemsFiles parses.
		Map<String,Object> loadFileOptions = new HashMap<String,Object>();
		loadFileOptions.put("metadataProfile", null);
		batchExporter.addLoadFile(LegalExportType.EDRM_XML.toNuixString(), loadFileOptions);
		// Starts from the configured legal-export parallel settings. The workflow values below are
		// layered on top of them.
		batchExporter.setParallelProcessingSettings(configurationParser.getParallelProcessingLegalExportSettings());

		if (executionContext.workflowParallelSettings) {
			LOGGER.info("Setting workflow-defined parallel settings");
			Map<String,Object> parallelSettings = batchExporter.getParallelProcessingSettings();
			// A local worker count of 0 turns local workers off and warns, but still sets
			// workerCount to 1.
			if (executionContext.workflowLocalWorkersCount == 0) {
				LOGGER.info("Setting runLocalWorkers to false");
				parallelSettings.put("runLocalWorkers", false);
				addWarning(iu.getString("LegalExportOperation.Warning.OperationMustUseAtLeastLocalWorker"));
				parallelSettings.put("workerCount", 1);
			}
			else{
				LOGGER.info("Setting runLocalWorkers to true");
				parallelSettings.put("runLocalWorkers", true);
				// Capped by the licence. For example, a licence for 8 workers and a request for 12
				// gives 8.
				parallelSettings.put("workerCount", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(),
						executionContext.workflowLocalWorkersCount));
			}
			// The worker temp folder is created up front. Any failure is rethrown as an
			// IOException, which ends the run.
			try {
				Files.createDirectories(Paths.get(executionContext.workflowLocalWorkersTempFolder));
			} catch (Throwable t) {
				throw new IOException(iu.getString("LegalExportOperation.Exception.InvalidWorkerTempFolder") , t);
			}
			parallelSettings.put("workerMemory", executionContext.workflowLocalWorkersMemoryMb);
			parallelSettings.put("workerTemp", executionContext.workflowLocalWorkersTempFolder);
			if (executionContext.workflowBrokerWorkersCount > 0) {
				parallelSettings.put("workerBrokerAddress", executionContext.workflowBrokerIp + ":" + executionContext.workflowBrokerPort);
			}
			try {
				batchExporter.setParallelProcessingSettings(parallelSettings);
			} catch (Throwable t) {
				throw new IOException(iu.getString("LegalExportOperation.Exception.CannotSetParallelProcessingSettings") , t);
			}
		}
		else if (Objects.equals(batchExporter.getParallelProcessingSettings().get("runLocalWorkers"), false)) {
			addWarning(iu.getString("LegalExportOperation.Warning.NuixProfileSelectedWasConfiguredWithNoLocalWorkers"));
			executionContext.workflowBrokerWorkersCount = 10;
			executionContext.workflowParallelSettings = true;
		}

		// When the profile leaves runLocalWorkers unset, local workers are switched on with the
		// full licensed worker count.
		Boolean runLocalWorkers = (Boolean)batchExporter.getParallelProcessingSettings().get("runLocalWorkers");
		if (runLocalWorkers == null) {
			batchExporter.getParallelProcessingSettings().put("runLocalWorkers", true);
			batchExporter.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
			runLocalWorkers = true;
		}
		if (runLocalWorkers) {
			Integer configurationWorkerCount = (Integer)batchExporter.getParallelProcessingSettings().get("workerCount");
			if (configurationWorkerCount != null) {
				addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.LocalWorkers", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(),
						configurationWorkerCount)));
			}
			Object workerTemp = batchExporter.getParallelProcessingSettings().get("workerTemp");
			// The nuix.worker.tmpdir system property overrides any configured worker temp folder.
			String commandLineWorkerTemp = System.getProperty("nuix.worker.tmpdir");
			if (commandLineWorkerTemp != null) {
				LOGGER.warn("Setting worker temp from command line");
				batchExporter.getParallelProcessingSettings().put("workerTemp", commandLineWorkerTemp);
				workerTemp = commandLineWorkerTemp;
			}
			if (workerTemp != null) {
				addExecutionLog(iu.getFormattedString("LegalExportOperation.Log.WorkerTemp", workerTemp));
			}
			else {
				addExecutionLog(iu.getString("LegalExportOperation.Log.WorkerTempUndefined"));
			}
		}
		if (executionContext.jobBrokerIp != null) {
			addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));
			batchExporter.getParallelProcessingSettings().put("workerBrokerAddress", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
		}
		// Every item the export reports as failed goes into the synchronized failedItems set for
		// tagging at the end.
		if (tagFailedItems) {
			batchExporter.whenItemEventOccurs(itemEventInfo -> {
				if (itemEventInfo.getFailure() != null) {
					failedItems.add(itemEventInfo.getItem());
				}
			});
		}

		// This checks the whole production set and not the part's items. A stop request here ends
		// the part before an export job starts.
		if (productionSet.getItems().size() > 0) {
			if (stopRequested) {
				trackStopped();
				return;
			}
			exportProcessingJob = batchExporter.exportItemsAsync(productionSet, items);
						
			// The GUID is logged without hyphens; getProcessingJobGuid returns it unchanged.
			String processingJobGuid = exportProcessingJob.getJobGuid().replace("-", "");
			LOGGER.info("Processing Job Guid: " + processingJobGuid);

			if (executionContext.workflowParallelSettings) {
				// Keeps requesting the still-missing workers until all are attached, the job
				// finishes, or a stop is requested. For example, if 10 are requested and the first
				// call adds 4, the next request is for 6.
				workersPendingCount = executionContext.workflowBrokerWorkersCount;
				int failedAttemptsToAddWorkers = 0;
				while(workersPendingCount > 0) {
					try {
						if (exportProcessingJob.hasFinished() || stopRequested) {
							break;
						}
						LOGGER.info("Attempting to add " +workersPendingCount+ " remote workers");
						AddedWorkers addedWorkers = exportProcessingJob.addWorkers(workersPendingCount);
						LOGGER.info("Added " + addedWorkers.getCount() + " workers on " + addedWorkers.getAddress());
						int workersAddedCount = addedWorkers.getCount();
						if (workersAddedCount > 0) {
							InetAddress workersAddress = addedWorkers.getAddress();
							if (workersAddress != null) {
								LOGGER.info("Added " + workersAddedCount + " workers on " + addedWorkers.getAddress());
								addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers",
										workersAddedCount, addedWorkers.getAddress().toString()));
							}
							addedWorkersList.add(addedWorkers);
							workersPendingCount -= addedWorkers.getCount();
						}
						else {
							failedAttemptsToAddWorkers++;
							// The warning fires exactly once, at the tenth attempt that adds no
							// workers.
							if (failedAttemptsToAddWorkers == 10) {
								int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
								String countAvailableRendering;
								if (countAvailable == 0) {
									countAvailableRendering = "none";
								} else if (countAvailable == 1) {
									countAvailableRendering = "only 1";
								} else {
									countAvailableRendering = "only " + countAvailable;
								}
								addWarning(iu.getFormattedString(
										"General.Warning.AttemptedToStartInitially", executionContext.workflowBrokerWorkersCount,
										countAvailableRendering));
							}
						}
						LOGGER.info("" +workersPendingCount+ " remote workers remain to be added");
						if (workersPendingCount > 0) {
							// Attempts that add no workers are retried every second up to 60
							// failures, and then every minute.
							if (failedAttemptsToAddWorkers < 60) {
								Thread.sleep(1000);// Retry every second for the first 60 failed attempts
							}
							else {
								Thread.sleep(60000);// Then retry every minute if workers are still missing
							}
						}
					} catch(LicenceException e) {
						try {
							Thread.sleep(ADD_WORKER_DELAY);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}
					} catch(Exception e) {
						// Exceptions caused by an interrupt are retried at once without logging or
						// sleeping.
						if (!ExceptionUtils.isCausedByInterrupt(e)) {
							LOGGER.warn("Cannot add remote workers", e);
							Thread.sleep(ADD_WORKER_DELAY);
						}
					}
				}
				// Reports a shortfall only when the loop ended for reasons other than a stop, such
				// as the job finishing before all workers joined.
				if (!stopRequested && workersPendingCount > 0) {
					int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
					String countAvailableRendering;
					if (countAvailable == 0) {
						countAvailableRendering = "none were";
					} else if (countAvailable == 1) {
						countAvailableRendering = "only 1 was";
					} else {
						countAvailableRendering = "only " + countAvailable + " were";
					}
					addWarning(iu.getFormattedString(
							"General.Warning.AttemptedToStartAvailable", executionContext.workflowBrokerWorkersCount,
							countAvailableRendering));
				}
			}
			
			// With an explicit job broker, the loop keeps asking for up to 16 more workers until
			// the job finishes or a stop is requested. Thread interrupts are rethrown so the part
			// ends.
			if (executionContext.jobBrokerIp != null) {
				while (true) {
					try {
						if (exportProcessingJob.hasFinished() || stopRequested) {
							break;
						}
						if (Thread.currentThread().isInterrupted()) {
							throw new InterruptedException(iu.getString("OcrOperation.Exception.Aborting"));
						}
						AddedWorkers addedWorkers = exportProcessingJob.addWorkers(16);
						InetAddress addedWorkersAddress = addedWorkers.getAddress();
						int addedWorkersCount = addedWorkers.getCount();
						if (addedWorkersCount > 0) {
							workersPendingCount -= addedWorkersCount;
							if (addedWorkersAddress != null) {
								addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers",
										addedWorkersCount, addedWorkersAddress.toString()));
							}
						}
						else{
							Thread.sleep(ADD_WORKER_DELAY);// No workers available yet, wait before retrying
						}
					} catch(LicenceException e) {
						Thread.sleep(ADD_WORKER_DELAY);
					} catch (InterruptedException e) {
						LOGGER.info("Interrupted ", e);
						throw e;
					} catch(Exception e) {
						if (!ExceptionUtils.isCausedByInterrupt(e)) {
							LOGGER.warn("Cannot add remote workers", e);
							Thread.sleep(ADD_WORKER_DELAY);
						}
					}
				}
			}

			try {
				// A part is queued for loading only after its export finishes without an
				// exception.
				exportProcessingJob.waitUntilFinished();
				DiscoverLoadDetails loadDetails = new DiscoverLoadDetails(exportFolder, exportPart, items,
						exportPartSizePercentage, exportPartStartPercentage);
				queueDiscoverUpload(loadDetails);
			}
			catch (Exception e) {
				// If export fails, abort the job if it is still running
				if (exportProcessingJob != null) {
					if (!exportProcessingJob.hasFinished()) {
						exportProcessingJob.abort();
					}
				}
				if (executionState != ExecutionState.STOPPING)
					throw e;
				else
					executionState = ExecutionState.STOPPED;
			}
		}
		else {
			addWarning(iu.getFormattedString("General.Warning.NoItemsWereFoundInProduction", productionSetName));
			LOGGER.warn("No items were found in production " + productionSetName);
		}
		
		// Reading the failed count is wrapped, so a failure here only logs and leaves the running
		// total unchanged.
		try {
			failedExportItemCount += exportProcessingJob.getFailedItemCount();
		} catch(Exception e) {
			LOGGER.warn("Cannot get job failed items", e);
		}
	}

	/**
	 * Lazily creates the queue and a single load thread. Because there is one consumer, parts load
	 * strictly in the order they were queued.
	 */
	private void queueDiscoverUpload(DiscoverLoadDetails loadDetails) {
		if (loadQueue == null) {
			LOGGER.info("Queuing first load");
			loadQueue = new LinkedBlockingQueue<DiscoverLoadDetails>();
		}

		LOGGER.info("Queuing load " + exportPart + " with " + loadDetails.items.size() + " items from " + loadDetails.exportFolder);
		// The counter is raised before the part is added, so waitForLoad cannot finish while this
		// part is still outstanding.
		loadsQueued.incrementAndGet();
		loadQueue.add(loadDetails);
		LOGGER.info("Load queue: " + loadQueue.size() + ", Total queued: " + loadsQueued.get() +
				", Total completed: " + loadsCompleted.get());
		if (loadQueueThread == null) {
			loadQueueThread = new Thread(this::discoverLoadWorker);
			loadQueueThread.setName("Examplesoft - Operation " + getName() + " - Discover Load Queue");
			loadQueueThread.start();
		}
	}

	/**
	 * The job name carries the production set name and part number. All other settings come from
	 * parameters fixed in bootstrap and startTriggered.
	 */
	private ImportJob createImportJob(int exportPart) throws ParameterException, IOException {
		return discoverRestClient.createImportJob(caseId, "Examplesoft " + productionSetName + " part " + exportPart,
				"Documents import job created by Examplesoft workflow "
						+ executionContext.evalParameters("{workflow_name}", this),
				level, documentsPerLevel, runDeduplicationInDiscover,
				runIndexingInDiscover, documentIdType, fileRepositoryType);
	}

	/**
	 * Moves or uploads each item's exported native and text files to the remote repository. Items
	 * with no mapping or whose transfer fails are added to failedItems. The per-stage counter
	 * rises once per item whatever the outcome, and transfer failures do not stop the part.
	 */
	private void copyFiles(ImportJob importJob, DiscoverLoadDetails loadDetails,
			Map<String, DocumentMapping> documentsMapping) throws ParameterException {
		if (!exportFileTypeNative && !exportFileTypeText) {
			return;
		}
		AtomicLong errorCopyingFiles = new AtomicLong(0);
		// {date_time} is resolved at the time of each call, and the resulting relative folder is
		// reused by addDocumentsForImportJob for the same part.
		exportFolderName = executionContext.evalParameters("{export_production_set_name}_{date_time}", this) + "/Part" + loadDetails.exportPart;

		if (fileRepositoryType.equals(DiscoverFileRepositoryType.WINDOWS)) {
			String discoverFolder = executionContext.evalParameters("{wfn_discover_windows_file_repository}\\", this) + exportFolderName;
			addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.CopyToDiscoverFolder", discoverFolder));
			// Items are split into chunks of 1000 and processed in parallel. A stop request throws
			// from inside a chunk to abandon the copy.
			Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(loadDetails.items, 1000);
			Parallel.forEachPartitioned(partitioner,(Iterator<Item> iterator)-> {
				while(iterator.hasNext()) {
					if (stopRequested) {
						throw new WorkflowExecutionStopRequested();
					}
					Item item = iterator.next();
					DocumentMapping documentMapping = documentsMapping.get(item.getGuid());
					if (documentMapping == null) {
						failedItems.add(item);
						LOGGER.warn("Item " + item.getGuid() + " does not have a file mapping");
						continue;
					}
					if (documentMapping.getNativePath() != null) {
						// Mapping paths are relative to the part folder, so the source is the
						// export folder plus PartN plus that path, and the destination keeps the
						// same relative path.
						Path exportedPath = Paths.get(exportFolder, "/Part" + loadDetails.exportPart, documentMapping.getNativePath());
						Path destinationPath = Paths.get(discoverFolder, documentMapping.getNativePath());

						try {
							Files.createDirectories(destinationPath.getParent());
							// The file is moved rather than copied, so a successful transfer
							// removes the local export file.
							Files.move(exportedPath, destinationPath);
						} catch (IOException e) {
							failedItems.add(item);
							LOGGER.warn("Cannot move " + exportedPath.toString() + " to " + destinationPath.toString(), e);
							errorCopyingFiles.incrementAndGet();
						}

					}
					if (documentMapping.getTextPath() != null) {
						Path exportedPath = Paths.get(exportFolder, "/Part" + loadDetails.exportPart, documentMapping.getTextPath());
						Path destinationPath = Paths.get(discoverFolder, documentMapping.getTextPath());

						try {
							Files.createDirectories(destinationPath.getParent());
							Files.move(exportedPath, destinationPath);
						} catch (IOException e) {
							failedItems.add(item);
							LOGGER.warn("Cannot move " + exportedPath.toString() + " to " + destinationPath.toString(), e);
							errorCopyingFiles.incrementAndGet();
						}
					}
					loadItemsProcessedInStage.incrementAndGet();
				}
			});
		}
		else if (fileRepositoryType.equals(DiscoverFileRepositoryType.AMAZON_S3)) {
			addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.CopyToS3",
					importJob.getFileTransferLocationInformation().getBucketName()));
			Regions clientRegion = Regions
					.fromName(importJob.getFileTransferLocationInformation().getRegionEndpoint());
			String bucketName = importJob.getFileTransferLocationInformation().getBucketName();
			BasicSessionCredentials awsCredentials = new BasicSessionCredentials(
					importJob.getFileTransferLocationInformation().getAccessKey(),
					importJob.getFileTransferLocationInformation().getSecretAccessKey(),
					importJob.getFileTransferLocationInformation().getToken());

			AmazonS3 s3Client = AmazonS3ClientBuilder.standard().withCredentials(new AWSStaticCredentialsProvider(awsCredentials))
					.withRegion(clientRegion).build();
			
			// S3 uploads use smaller chunks of 100 items per partition.
			Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(loadDetails.items, 100);
			try {
			Parallel.forEachPartitioned(partitioner,(Iterator<Item> iterator)-> {
				while(iterator.hasNext()) {
					if (stopRequested) {
						throw new WorkflowExecutionStopRequested();
					}
					Item item = iterator.next();
					DocumentMapping documentMapping = documentsMapping.get(item.getGuid());
					if (documentMapping == null) {
						failedItems.add(item);
						LOGGER.warn("Item " + item.getGuid() + " does not have a file mapping");
						continue;
					}
					if (documentMapping.getNativePath() != null) {
						Path exportedPath = Paths.get(exportFolder, "/Part" + loadDetails.exportPart, documentMapping.getNativePath());
						// The key is the root prefix, then the remote folder name, then the
						// relative path, with backslashes turned into forward slashes. For
						// example, prefix p, folder Name_T/Part1 and path NATIVE\a.pdf give
						// p/Name_T/Part1/NATIVE/a.pdf.
						String destinationKey = (importJob.getFileTransferLocationInformation()
								.getRootPrefix() + "/" + exportFolderName + "/" + documentMapping.getNativePath()).replace("\\", "/");
						try {
							PutObjectRequest request = new PutObjectRequest(bucketName, destinationKey, exportedPath.toFile());
							s3Client.putObject(request);
						} catch (SdkClientException e) {
							failedItems.add(item);
							LOGGER.warn("Cannot copy " + exportedPath.toString() + " to " + destinationKey, e);
							errorCopyingFiles.incrementAndGet();
						}
					}
					if (documentMapping.getTextPath() != null) {
						Path exportedPath = Paths.get(exportFolder, "/Part" + loadDetails.exportPart, documentMapping.getTextPath());
						String destinationKey = (importJob.getFileTransferLocationInformation()
								.getRootPrefix() + "/" + exportFolderName + "/" + documentMapping.getTextPath()).replace("\\", "/");

						try {
							PutObjectRequest request = new PutObjectRequest(bucketName, destinationKey, exportedPath.toFile());
							s3Client.putObject(request);
						} catch (SdkClientException e) {
							failedItems.add(item);
							LOGGER.warn("Cannot copy " + exportedPath.toString() + " to " + destinationKey, e);
							errorCopyingFiles.incrementAndGet();
						}
					}
					loadItemsProcessedInStage.incrementAndGet();
				}
			});
			} finally {
				// The S3 client is shut down even when a stop request aborts the parallel upload.
				s3Client.shutdown();
			}
		}
		if (errorCopyingFiles.get() > 0) {
			addWarning(iu.getNumeralFormattedString("PromoteToDiscoverOperation.Warning.FailedCopyingPartDetailed",
					errorCopyingFiles.get(), loadDetails.exportPart));
		}
		// After transfer, the local NATIVE and TEXT folders of the part are deleted, and
		// loadfile.xml stays in place. A failed delete only logs.
		if (exportFileTypeNative) {
			try {
				FileUtils.deleteDirectory(Paths.get(exportFolder, "/Part" + loadDetails.exportPart, "NATIVE").toFile());
			} catch (IOException e) {
				LOGGER.warn("Cannot delete NATIVE folder", e);
			}
		}
		if (exportFileTypeText) {
			try {
				FileUtils.deleteDirectory(Paths.get(exportFolder, "/Part" + loadDetails.exportPart, "TEXT").toFile());
			} catch (IOException e) {
				LOGGER.warn("Cannot delete TEXT folder", e);
			}
		}
	}

	/**
	 * Parses the part's EDRM load file into mappings keyed by item GUID. For example, a file named
	 * abc123.pdf yields the GUID abc123. Documents with no files get no mapping, so copyFiles
	 * marks those items failed. The counter rises once for each document.
	 */
	private Map<String, DocumentMapping> getItemsFiles(DiscoverLoadDetails loadDetails) throws IOException {
		String loadfilePath = loadDetails.exportFolder + "/loadfile.xml";
		Map<String, DocumentMapping> documentsMapping = new HashMap<>();
		Root loadfileRoot = (Root) Serializer.instance().deserialize(new File(loadfilePath));
		for (Document document : loadfileRoot.getBatch().getDocuments()) {
			DocumentMapping documentMapping = new DocumentMapping();
			documentMapping.setDocId(document.getDocId());
			if (document.getFiles() != null) {
				for (com.selmevik.workflowfornuix.nuix.loadfile.edrm.File file : document.getFiles()) {
					ExternalFile externalFile = file.getExternalFile();
					String path = externalFile.getFilePath() + "/" + externalFile.getFileName();
					Path filePath = Paths.get(loadDetails.exportFolder + "/" + path);

					// The GUID is taken from the first file listed for the document, relying on
					// the guid naming that exportItems sets.
					if (documentMapping.getGuid() == null) {
						String[] splits = externalFile.getFileName().split("\\.");
						documentMapping.setGuid(splits[0]);
					}
					// A listed file that is missing on disk leaves its path null. copyFiles then
					// skips it, and extractMetadata marks the item failed if that file type was
					// requested.
					if (!filePath.toFile().exists()) {
						LOGGER.warn("File " + filePath.toFile().getAbsolutePath() + " does not exist");
						path = null;
					}
					// Only Native and Text entries are recorded, and any other file type is
					// ignored.
					switch (file.getFileType()) {
					case "Native":
						documentMapping.setNativePath(path);
						break;
					case "Text":
						documentMapping.setTextPath(path);
						break;
					}
				}
				if (documentMapping.getGuid() != null) {
					documentsMapping.put(documentMapping.getGuid(), documentMapping);
				}
			}
			loadItemsProcessedInStage.incrementAndGet();
		}
		return documentsMapping;
	}

	/**
	 * Copies the bundled export profile template into the case's metadata profile store under a
	 * UTC-timestamped name, loads it, and evaluates its fields for each item in the part. Fields
	 * from the custom profile are added when that profile is enabled. If the template cannot be
	 * loaded, an IOException aborts the part when the profile is expected; otherwise only the
	 * custom fields are used.
	 */
	private void extractMetadata(DiscoverLoadDetails loadDetails, Map<String, DocumentMapping> documentsMapping)
			throws IOException {
		MetadataProfile discoverMetadataProfile = null;
		String profilePath = null;
		InputStream templateStream = null;
		OutputStream outputStream = null;
		try {
			LOGGER.info("Extracting metadata from Discover Profile");
			String profileName = "DiscoverExport_" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC));
			profilePath = executionContext.nuixCase.getLocation() + "/Stores/User Data/Metadata Profiles/" + profileName
					+ ".profile";
			templateStream = this.getClass().getClassLoader()
					.getResourceAsStream("com/nuix/export/legal/discover/Discover Export.profile");
			LOGGER.info("Writing temporary profile " + profilePath);
			outputStream = new FileOutputStream(profilePath);

			byte[] buffer = new byte[1024];
			int bytesRead;
			// The template is copied in 1 KB blocks until read returns -1, which marks the end of
			// the stream.
			while ((bytesRead = templateStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			outputStream.flush();

			discoverMetadataProfile = executionContext.nuixCase.getMetadataProfileStore().getMetadataProfile(profileName);
		}
		catch (Exception e) {
			LOGGER.warn("Cannot get Discover metadata profile", e);
			if (discoverMetadataProfileExpected) {
				throw new IOException("Cannot get Discover metadata profile", e);
			}
		}
		finally {
			if (templateStream != null) {
				templateStream.close();
			}
			if (outputStream != null) {
				outputStream.close();
			}
		}
		LOGGER.info("Evaluating metadata");
		// An item with no mapping gets an empty one, so every item in the part reaches the REST
		// submission with a field map.
		for (Item item: loadDetails.items) {
			boolean itemFailed = false;
			DocumentMapping itemMapping = documentsMapping.get(item.getGuid());
			if (itemMapping == null) {
				itemMapping = new DocumentMapping();
				itemMapping.setGuid(item.getGuid());
				documentsMapping.put(itemMapping.getGuid(), itemMapping);
			}
			Map<String, String> fields = new HashMap<>();

			itemMapping.setFields(fields);
			// For example, with natives enabled and a missing native file, the item is marked
			// failed here, and its metadata is still evaluated and submitted.
			if ((exportFileTypeNative && itemMapping.getNativePath() == null)
					|| (exportFileTypeText && itemMapping.getTextPath() == null)) {
				failedItems.add(item);
				itemFailed = true;
			}

			// Evaluate Discover metadata fields
			if (discoverMetadataProfile != null) {
				for (MetadataItem metadataItem : discoverMetadataProfile.getMetadata()) {
					try {
						String value = metadataItem.evaluate(item);
						// If both profiles define a field with the same name, the custom profile's
						// value wins, because it is evaluated second.
						fields.put(metadataItem.getName(), value);
					} catch (Exception e) {
						LOGGER.warn("Cannot evaluate metadata " + metadataItem.getName() + " for item " + item.getGuid());
						failedItems.add(item);
						itemFailed = true;
					}
				}
			}
			// Evaluate Custom fields
			if (metadataProfileEnabled) {
				for (MetadataItem metadataItem : customMetadataProfile.getMetadata()) {
					try {
						String value = metadataItem.evaluate(item);
						fields.put(metadataItem.getName(), value);
					} catch (Exception e) {
						LOGGER.warn("Cannot evaluate custom metadata " + metadataItem.getName() + " for item " + item.getGuid());
						failedItems.add(item);
						itemFailed = true;
					}
				}
			}
			// The part's failure count rises at most once per item, however many checks or fields
			// failed.
			if (itemFailed) {
				loadDetails.failedItems++;
			}
			loadItemsProcessedInStage.incrementAndGet();
		}
		// The temporary profile file is removed once evaluation is done. profilePath is set as
		// soon as the file path is built, even if loading the profile failed.
		if (profilePath != null) {
			LOGGER.info("Deleting temporary profile " + profilePath);
			Files.delete(Paths.get(profilePath));
		}

	}

	/**
	 * Runs the load stages in order for one part, updating loadStageName and the per-stage counter
	 * that progress reads. Mapping must come before copying, and copying sets exportFolderName,
	 * which the metadata submission then uses. Any exception propagates to discoverLoadWorker,
	 * which fails the whole part.
	 */
	private void uploadToDiscover(DiscoverLoadDetails loadDetails) throws ParameterException, IOException, InterruptedException {
		loadStageName = "initializeJob";
		loadItemsProcessedInStage = null;
		ImportJob importJob;
		// Part 1 reuses the import job created before exporting, and other parts create their own.
		if (loadDetails.exportPart == 1) {
			importJob = firstImportJob;
		}
		else {
			importJob = createImportJob(loadDetails.exportPart);
		}
		
		// Map items to native and text files
		loadStageName = "mapItemsToFiles";
		loadItemsProcessedInStage = new AtomicLong(0);
		Map<String, DocumentMapping> documentsMapping = getItemsFiles(loadDetails);
		
		loadStageName = "copyFiles";
		loadItemsProcessedInStage = new AtomicLong(0);
		copyFiles(importJob, loadDetails, documentsMapping);
		
		loadStageName = "extractMetadata";
		loadItemsProcessedInStage = new AtomicLong(0);
		extractMetadata(loadDetails, documentsMapping);
		
		loadStageName = "submitMetadata";
		loadItemsProcessedInStage = null;
		// Submit document metadata
		DateTimeZone caseDateTimeZone = DateTimeZone.forID(executionContext.nuixCase.getInvestigationTimeZone());
		loadItemsProcessedInStage = new AtomicLong(0);
		discoverRestClient.addDocumentsForImportJob(loadItemsProcessedInStage, caseId, importJob.getRdxJobId(),
				productionSet, loadDetails.items, documentsMapping, exportFolderName,
				loadDetails.exportFolder, fileRepositoryType, level, caseDateTimeZone);
		
		loadStageName = "submitJob";
		loadItemsProcessedInStage = null;
		// Submitting turns the import job into a processing job whose id is used for status
		// polling.
		int rpfJobId = discoverRestClient.submitImportJob(caseId, importJob.getRdxJobId());
		addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.SubmittedJob", rpfJobId));
		
		// Polls every second until the job has a finish date. Succeeded ends the wait, and any
		// other final status throws, so the part counts as failed. A stop request returns at once
		// without waiting.
		if (waitForDiscoverJobToFinish) {
			loadStageName = "waitForJob";
			loadItemsProcessedInStage = null;
			addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.WaitForJob", rpfJobId));
			while(true) {
				if (stopRequested) {
					return;
				}
				Job jobStatus = discoverRestClient.getRpfJobStatus(rpfJobId);
				if (jobStatus.getDateFinished() != null) {
					LOGGER.info("Job Finished");
					if (jobStatus.getStatus().equals("Succeeded")) {
						addExecutionLog(iu.getFormattedString("PromoteToDiscoverOperation.Log.RpfJobSucceeded", rpfJobId));
						break;
					}
					else {
						throw new IOException(iu.getFormattedString("PromoteToDiscoverOperation.Log.RpfJobError", rpfJobId, jobStatus.getStatus()));
					}
				}
				
				// Remembers the name of the last stage reported as Active, for display by
				// getPrintablePercentageComplete.
				currentLoadStage = null;
				for (Stage stage : jobStatus.getStages()) {
					if (stage.getStatus().equals("Active")) {
						currentLoadStage = stage.getName();
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					throw e;
				}
			}
		}
		
		// Clearing the stage tells the progress code that no load is in progress.
		loadStageName = null;
		loadItemsProcessedInStage = null;
	}
	
	/**
	 * The single consumer of loadQueue. It releases exactly one permit per part it takes, in the
	 * finally block, whether the upload succeeds or fails. On stop, it releases one permit for
	 * each part still queued, so waitForLoad's counts match. An interrupt, normally sent by
	 * waitForLoad, ends the thread.
	 */
	private void discoverLoadWorker() {
		int previousTotalItemsLoadedIntoDiscover = 0;
		while (true) {
			if (stopRequested) {
				loadsPending.release(loadQueue.drainTo(new ArrayList<DiscoverLoadDetails>()));
				trackStopped();
				return;
			}
			try {
				// Blocks until a part is queued. An interrupt while idle ends the thread.
				currentDiscoverLoadDetails = loadQueue.take();
			} catch (InterruptedException e) {
				LOGGER.info("Received interrupt while waiting for queue");
				return;
			}
			loadPart = currentDiscoverLoadDetails.exportPart;
			LOGGER.info("Starting loading part " + loadPart + " to Discover");
			try {
				uploadToDiscover(currentDiscoverLoadDetails);
				previousTotalItemsLoadedIntoDiscover += currentDiscoverLoadDetails.items.size();
			} catch (InterruptedException e) {
				LOGGER.info("Received interrupt while waiting for load to complete");
				return;
			} catch (Exception e) {
				// Any upload error marks every item in the part as failed, and that number becomes
				// the part's failure count for the warning below.
				failedItems.addAll(currentDiscoverLoadDetails.items);
				currentDiscoverLoadDetails.failedItems = currentDiscoverLoadDetails.items.size();
				LOGGER.error("Cannot load to Discover", e);
				// The error warning is suppressed once the operation has already stopped.
				if (executionState != ExecutionState.STOPPED) {
					addWarning(iu.getFormattedString("PromoteToDiscoverOperation.Warning.LoadingToDiscoverEncounteredError",
							ExceptionUtils.getExceptionPrintableMessage(e)));
				}
			} finally {
				if(currentDiscoverLoadDetails.failedItems > 0) {
					addWarning(iu.getNumeralFormattedString("PromoteToDiscoverOperation.Warning.FailedUploadingPartDetailed",
							currentDiscoverLoadDetails.failedItems, currentDiscoverLoadDetails.exportPart));
				}
				currentDiscoverLoadDetails = null;
				loadsPending.release();
				LOGGER.info("Finished loading part " + loadPart + " to Discover");
			}
		}
	}

	@Override
	public void resumeTriggered() {

	}

	@Override
	public void pauseTriggered() {

	}

	/**
	 * Starts a helper thread that calls stop on the current export job every second for as long as
	 * the state is STOPPING. A licence error sets ERROR, which ends the loop.
	 */
	@Override
	protected void stopTriggered() {
		LOGGER.info("Stop triggered");
		// Keep sending the stop command while the operation is stopping
		Thread thread = new Thread(() -> {
			while (executionState == ExecutionState.STOPPING) {
				try {
					if (exportProcessingJob != null) {
						LOGGER.info("Sending stop command while job is in state " + exportProcessingJob.getCurrentStage());
						exportProcessingJob.stop();
					}
				} catch (LicenceException e) {
					exception = e;
					executionState = ExecutionState.ERROR;
				} catch (Exception e) {
					// Cannot stop job, ignore
					LOGGER.warn("Cannot stop job");
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		});
		thread.setName("Examplesoft - Operation " + getName() + " Stop request");
		thread.start();

	}

	/**
	 * Polled repeatedly. isPaused makes the disk-space warning call happen once when the job
	 * pauses, with false, and once when it resumes, with true. An export job that has finished
	 * while stopping completes the stop.
	 */
	@Override
	public synchronized void updateState() {
		try {
			if (exportProcessingJob != null) {
				if (!isPaused && exportProcessingJob.hasPaused()) {
					isPaused = true;
					addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", false);
				}
				if (isPaused && !exportProcessingJob.hasPaused()) {
					isPaused = false;
					addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", true);
				}
				if (exportProcessingJob.hasFinished() && executionState == ExecutionState.STOPPING) {
					this.trackStopped();
				}
			}
		} catch (LicenceException e) {
			throw e;
		} catch (Exception e) {
			LOGGER.error("Error getting job status.", e);
		}
	}

	/**
	 * Export progress within a part is (stage index + items done / total items) / stage count,
	 * scaled into the part's share. For example, stage 3 of 7 at 500 of 1000 gives 0.5, and with a
	 * start of 0.4 and a size of 0.4 that becomes 0.6. Load progress is worked out the same way
	 * for the part being loaded, and the result is the mean of the two.
	 */
	@Override
	protected double getPercentageComplete() {
		double partExportPercentage = 0;
		if (exportProcessingJob != null) {
			try {
				int stageCount = stageNameToId.size();
				int currentStage = 0;
				long itemsExported = 0;
				long itemsCount = exportProcessingJob.getTotalItemCount();
				String exportStage = exportProcessingJob.getCurrentStage().toLowerCase();
				if (stageNameToId.containsKey(exportStage))
					currentStage = stageNameToId.get(exportStage);
				itemsExported = exportProcessingJob.getCurrentStageExportedItemsCount();

				double stageExportPercentageComplete = 0;
				if (itemsCount > 0) {
					stageExportPercentageComplete = (double)itemsExported / itemsCount;
				}
				// Stages missing from the map count as index 0, and a job reporting zero items
				// contributes only its stage index.
				partExportPercentage = (stageExportPercentageComplete + currentStage) / stageCount;
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cannot get progress.", e);
				}
			}
		}
		double totalExportPercentage = partExportPercentage * exportPartSizePercentage + exportPartStartPercentage;
		double partLoadPercentage = 0;
		if (loadStageName != null && currentDiscoverLoadDetails != null) {
			try {				
				int stageCount = loadStageNameToId.size();
				int currentStage = 0;
				if (loadStageNameToId.containsKey(loadStageName))
					currentStage = loadStageNameToId.get(loadStageName);
				int itemsCount = currentDiscoverLoadDetails.items.size();
				
				double stageExportPercentageComplete = 0;
				// Stages with a null counter contribute only their stage index.
				if (itemsCount > 0 && loadItemsProcessedInStage != null) {
					stageExportPercentageComplete = (double)loadItemsProcessedInStage.get() / itemsCount;
				}
				partLoadPercentage = (stageExportPercentageComplete + currentStage) / stageCount;
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cannot get progress.", e);
				}
			}
		}
		double totalLoadPercentage = 0;
		if (currentDiscoverLoadDetails != null) {
			totalLoadPercentage = partLoadPercentage * currentDiscoverLoadDetails.partSizePercentage + currentDiscoverLoadDetails.partStartPercentage;
		}
		// Export and load are weighted equally. For example, export at 0.6 and load at 0.2 report
		// 0.4.
		return (totalExportPercentage + totalLoadPercentage) / 2;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();
		
		if (!Double.isNaN(percentageComplete))
			result = String.format("%.2f%%", percentageComplete * 100);
		
		if (exportProcessingJob != null) {
			try {
				String exportStage = "";
				if (!exportProcessingJob.hasFinished() || executionState == ExecutionState.STOPPED) {
					if (exportPart > 0) {
						exportStage = iu.getFormattedString("General.Progress.ExportPart", exportPart);
					}
					try {
						exportStage += FormattingUtils.stageToString(exportProcessingJob.getCurrentStage().toLowerCase());
					}
					catch(Exception e) {
						exportStage +=  iu.getString("General.Progress.Discovering");
					}
					exportStage += iu.getNumeralString("General.Progress.ItemsProcessed", exportProcessingJob.getCurrentStageExportedItemsCount());
				}
				if (loadStageName != null) {
					String loadStage = iu.getFormattedString("General.Progress.ExportPart", loadPart);
					loadStage += iu.getString("PromoteToDiscover.Progress.Stage." + loadStageName);
					if (loadItemsProcessedInStage != null) {
						loadStage += iu.getNumeralString("General.Progress.ItemsProcessed", loadItemsProcessedInStage.get());
					}
					if (loadStageName.equals("waitForJob") && currentLoadStage != null) {
						// A fixed prefix is stripped from the remote stage name to keep the
						// display short.
						loadStage+= " (" + currentLoadStage.replace("DataExchangeJobSubmitter_Stage", "") + ")";
					}
					if (exportStage.length() > 0) {
						exportStage = loadStage + " | " + exportStage;
					}
					else {
						exportStage = loadStage;
					}
				}
				if (result.length() > 0 && exportStage.length() > 0) {
					result += " / ";
				}
				result += exportStage;
			} catch (Exception e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cannot get job stage.", e);
				}
			}
		}
		else {
			String exportStage = iu.getString("General.Progress.Initializing");
			if (result.length() > 0) {
				result += " / ";
			}
			result += exportStage;
		}		
		return result;
	}

	@Override
	public String getName() {
		return iu.getString("PromoteToDiscoverOperation.Property.Name");
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void normalize() {
	}

    /**
     * When a run starts, checks that the custom metadata profile exists in the case or user store.
     * Unattended runs also accept profiles supplied with the workflow. It then scans the
     * workflow's operations up to this one and requires a UseDiscoverCaseOperation to appear
     * earlier; otherwise a prerequisite message is added.
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();
        if (metadataProfileEnabled && (activity == PrerequisitesActivity.RUN_INTERACTIVE 
                || activity == PrerequisitesActivity.RUN_UNATTENDED)) {
            try {
                Set<String> metadataProfileNames = NuixUtils.getMetadataProfileNames(executionContext.nuixCase,
                        executionContext.nuixUtilities);
                if (activity == PrerequisitesActivity.RUN_UNATTENDED) {
                    metadataProfileNames.addAll(executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.METADATA));
                }
                if (!metadataProfileNames.contains(metadataProfile)) {
                    prerequisites.add(iu.getFormattedString("General.Prerequisites.MissingMetadataProfile",
                            metadataProfile));
                }
            }
            catch (Exception e) {
                LOGGER.error("Cannot check prerequisites.", e);
                prerequisites.add(e.getMessage());
            }
        }
        boolean detectedUseCaseOperation = false;
        for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
        	Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);
        	if (o instanceof UseDiscoverCaseOperation) {
        		detectedUseCaseOperation = true;
        		break;
        	}
        	// The scan stops at this operation, so a UseDiscoverCaseOperation placed later does
        	// not count.
        	if (o == this) {
        		break;
        	}
        }
        if (!detectedUseCaseOperation) {
        	prerequisites.add(iu.getString("PromoteToDiscoverOperation.Prerequisites.MissingDiscoverCaseOperation"));
        }
        return prerequisites;
    }

	@Override
	public String getUtilizationScopeQuery() {
		// The scope covers the production set's items that have no exclusion, and it uses the name
		// as resolved at the time of the call.
		String query = "production-set:\"" + productionSetName + "\"";
		query = NuixUtils.addAndQuery(query, "has-exclusion:0");
		return query;
	}

	@Override
	public com.selmevik.workflowfornuix.utilization.Operation getOperationUtilization(String sessionId) {
		com.selmevik.workflowfornuix.utilization.Operation utilization = super.getOperationUtilization(sessionId);
		// Utilization is reported as a legal export and not as a separate operation type.
		utilization.setOperationType(OperationType.LEGAL_EXPORT);
		return utilization;
	}

	@Override
	public String getProcessingJobGuid() {
		// Returns the current or last part's job GUID, with hyphens, or null before the first
		// export job starts.
		if (exportProcessingJob != null) {
			return exportProcessingJob.getJobGuid();
		}
		else {
			return null;
		}
	}

}
