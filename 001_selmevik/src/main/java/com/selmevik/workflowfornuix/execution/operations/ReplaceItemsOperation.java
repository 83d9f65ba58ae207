/*
 * Replaces items in the open case with files from a source folder by running a load-processing job
 * on a background thread. startTriggered resolves parameters and worker overrides on the caller's
 * thread. It then starts a thread that builds a Processor, applies configuration, mime-type,
 * profile, parallel, keystore and password settings, matches files to items, and starts the job
 * asynchronously while recruiting remote workers. Progress is shared through processedItems,
 * stageTotalItems, stageId and stageCount, which the matching loop and the itemProcessed callback
 * update and getPercentageComplete reads. updateState polls loadProcessingJob to record the finish
 * or stop; pause, resume and stop also act on that job, which exists only once the thread has
 * called processAsync.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.nuix.filetype.MimeType;
import com.selmevik.utils.general.ConfigurationParser;
import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.options.configuration.KeystoreFile;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.nuix.Version;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import nuix.AddedWorkers;
import nuix.BatchLoadDetails;
import nuix.Item;
import nuix.ItemProcessedCallback;
import nuix.LicenceException;
import nuix.LoadProcessingJob;
import nuix.ProcessedItem;
import nuix.Processor;
import nuix.SimpleCase;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Registered as the processor's item callback, so itemProcessed counts loaded items;
 * getProcessingJobGuid exposes the running job for worker-based tracking.
 */
public class ReplaceItemsOperation extends Operation implements ItemProcessedCallback, WorkerBasedOperation {

    private static final Logger LOGGER = LogManager.getLogger(ReplaceItemsOperation.class);

    //User specified properties
    public String sourceFolder = "";
    /**
     * When true, originals stay and each matching file is added as a child of its item through the
     * manual GUID/MD5 scan; when false, the processor's replaceItemsFromSourceData does the
     * matching and replacing itself.
     */
    public boolean keepOriginal = false;

    //Transient properties
    private transient String stageName;
    /**
     * Progress counter for the current stage, replaced by a new AtomicLong when a stage starts; it
     * is atomic because the partitioned matching tasks increment it in parallel.
     */
    private transient AtomicLong processedItems;        
    /**
     * Denominator for stage progress: first the number of case items being matched, then the
     * number of matched files being loaded.
     */
    private transient long stageTotalItems;
    /**
     * Zero-based index of the running stage out of stageCount: 0 while scanning and matching, 1
     * while loading replacements.
     */
    private transient int stageId;
    private transient int stageCount;
    
    /**
     * Read by the manual matching scan and by the start log; getPrerequisites rejects a
     * configuration where both this and matchItemsByGUID are false.
     */
    public boolean matchItemsByMD5 = true;
    /**
     * GUID matching is tried before MD5, so an item whose GUID matches a file never falls through
     * to its MD5.
     */
    public boolean matchItemsByGUID = true;   

    /**
     * Created by processAsync; it stays null until then, or for good when no files match, so every
     * user checks for null or catches the failure.
     */
    private transient LoadProcessingJob loadProcessingJob;
    /**
     * Kept so updateState can interrupt and join the setup thread once the job has finished.
     */
    private transient Thread startTriggerThread;
    /**
     * Read by updateState: a positive value means requested remote workers were still missing and
     * produces a shortfall warning.
     */
    private transient int workersPendingCount;
    /**
     * Last observed paused state of the job, so updateState raises or clears the transient warning
     * only when that state changes.
     */
    private transient boolean isPaused;

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getName() {
        return iu.getString("ReplaceItemsOperation.Property.Name");
    }
    
    /**
     * Returns the item's parent, cast to Item.
     */
    Item getItemEncryptedSource(Item item)
    {
    	return (Item)item.getParent();
    }

    /**
     * Returns as soon as the setup thread starts; failures inside that thread are reported through
     * the exception and executionState fields rather than thrown to the caller.
     */
    @Override
    public void startTriggered() throws Exception {

        //<editor-fold defaultstate="collapsed" desc="0. Initial checks">
        sourceFolder = executionContext.evalParameters(sourceFolder, this);
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="1. Set the stage">
        ReplaceItemsOperation currentOperation = this;
        executionContext.closeAllTabs();
        // The log names the active match keys, e.g. both enabled gives "MD5" and ";GUID", GUID
        // only gives an empty first argument and ";GUID".
        addExecutionLog(iu.getFormattedString("ReplaceItemsOperation.Log.ReplaceItemsBy", matchItemsByMD5 ? "MD5" : "", matchItemsByGUID ? ";GUID" : ""));
        if (keepOriginal) {
            addExecutionLog(iu.getString("ReplaceItemsOperation.Log.KeepOriginalItems"));
        } else {
            addExecutionLog(iu.getString("ReplaceItemsOperation.Log.ReplaceOriginalItems"));
        }

        //<editor-fold defaultstate="collapsed" desc="1a. Check for parameterized settings">
        try{
            // parseInt throws on any non-numeric result, such as a placeholder left unresolved,
            // and the empty catch then leaves the previous count and the parallel flag as they
            // were.
            executionContext.workflowLocalWorkersCount = Integer.parseInt((executionContext.evalParameters("{local_worker_count}", this)));
            // Any successful override turns on workflowParallelSettings, so step 2h applies the
            // workflow's worker settings instead of copying them from the processing profile.
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerCountFromParameter", "{local_worker_count}", executionContext.workflowLocalWorkersCount));
        } catch(Exception ex){

        }

        try{
            // Same pattern as the worker count: only a numeric value for the parameter replaces
            // the worker memory in megabytes.
            executionContext.workflowLocalWorkersMemoryMb = Integer.parseInt((executionContext.evalParameters("{local_worker_memory}", this)));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingLocalWorkerMemoryFromParameter", "{local_worker_memory}", executionContext.workflowLocalWorkersMemoryMb));
        } catch(Exception ex){

        }

        try{
            // A positive broker worker count later makes the job recruit that many remote workers
            // once it is running.
            executionContext.workflowBrokerWorkersCount = Integer.parseInt((executionContext.evalParameters("{broker_worker_count}", this)));
            executionContext.workflowParallelSettings = true;
            addExecutionLog(iu.getFormattedString("General.Log.SettingBrokerWorkerCountFromParameter", "{broker_worker_count}", executionContext.workflowBrokerWorkersCount));
        } catch(Exception ex){

        }

        //Ensure when running as a job we don't get values sticking in from any previous workflow file
        executionContext.jobBrokerIp = null;

        // The temp folder may itself contain parameters; it is resolved here and created in step
        // 2h.
        executionContext.workflowLocalWorkersTempFolder = executionContext.evalParameters(executionContext.workflowLocalWorkersTempFolder, this);
        //</editor-fold>
        //</editor-fold>

        //<editor-fold defaultstate="collapsed" desc="2. Set de processor and its settings">

        //<editor-fold defaultstate="collapsed" desc="2a. Create the main thread">
        startTriggerThread = new Thread(() -> {
            // Everything in the thread is wrapped so that any exception ends in the final catch,
            // which marks the operation as errored.
            try {

                // Two stages drive the percentage: matching (stage 0) and loading replacements
                // (stage 1).
                stageCount = 2;
                stageId = 0;
                stageName = iu.getString("ReplaceItemsOperation.Stage.ScanningFilesForImport");
                processedItems = new AtomicLong(0);

                addExecutionLog(iu.getFormattedString("ReplaceItemsOperation.Log.SourceFolder", sourceFolder));
                //</editor-fold>

                //<editor-fold defaultstate="collapsed" desc="2b. Instantiate the Nuix Processor">
                //Nuix Processor
                Processor processor;
                // Without a processor nothing can run, so a failure here sets ERROR with a
                // readable exception and ends the thread without throwing.
                try {
                    SimpleCase simpleCase = NuixUtils.getSimpleCase(executionContext.nuixCase);
                    processor = simpleCase.createProcessor();
                } catch (Exception ex) {
                    LOGGER.error("Cannot create processor", ex);
                    executionState = ExecutionState.ERROR;
                    exception = new Exception(iu.getString("ReplaceItemsOperation.Exception.CannotAccessNuixProcessor"));

                    return;
                }
                //</editor-fold>

                //<editor-fold defaultstate="collapsed" desc="2c. Instantiate ConfigurationParser">
                //Configuration settings, including processing, mime-type, and parallel processing settings.
                Map<String, Object> processingSettings = new HashMap<>();
                ConfigurationParser configurationParser = new ConfigurationParser();

                // Only a parameter resolving to "true", in any letter case, loads the
                // configuration profile; otherwise processingSettings stays an empty map and the
                // mime-type step is skipped.
                if (executionContext.evalParameters("{wfn_use_configuration_profile}", currentOperation).toLowerCase().equals("true")) {
                    processingSettings = configurationParser.getProperties(executionContext.nuixVersion);
                    processor.setParallelProcessingSettings(configurationParser.getParallelProcessingSettings());
                }
                //</editor-fold>

                //<editor-fold defaultstate="collapsed" desc="2d. Set worker side script">
                String workerSideScriptParameterName = "{wfn_worker_side_script_file}";
                String workerSideScript = executionContext.evalParameters(workerSideScriptParameterName, currentOperation);
                // An unchanged placeholder means the parameter is undefined and the processor's
                // callback is left as is; a defined but empty value removes any callback;
                // otherwise the file's lines, joined with CRLF, become the workerItemCallback
                // setting.
                if (!workerSideScriptParameterName.equals(workerSideScript)) {
                    if (workerSideScript.length() > 0) {
                        addExecutionLog(iu.getFormattedString("ReplaceItemsOperation.Log.WorkerSideScriptFile", workerSideScript));
                        // A missing or unreadable script file throws from readAllLines and ends in
                        // the outer catch as an error.
                        processor.getProcessingSettings().put("workerItemCallback", String.join("\r\n", Files.readAllLines(Paths.get(workerSideScript))));
                    } else {
                        processor.getProcessingSettings().remove("workerItemCallback");
                    }
                }
                //</editor-fold>

                //<editor-fold defaultstate="collapsed" desc="2e. Processing settings">
                processingSettings.put("reportProcessingStatus", "physical_files");
                // These entries join the map that step 2g writes to the log.
                processingSettings.put("calculateAuditedSize", true);
                //</editor-fold>

                //<editor-fold defaultstate="collapsed" desc="2f. Mime type settings">
                if (executionContext.evalParameters("{wfn_use_configuration_profile}", currentOperation).toLowerCase().equals("true")) {
                    // The parser's per-mime-type map is edited in place below, then each of its
                    // entries is applied to the processor.
                    Map<String, Map<String, Object>> mimeTypeSettings = configurationParser.getMimeTypeSettings();

                    try{
                        // The disabledMimeTypes value may be a String array or a single String;
                        // both are turned into an array so one loop handles them.
                        if (processingSettings.keySet().contains("disabledMimeTypes") == true){
                            LOGGER.info("Setting disabled mime-types");
                            Object disabledMimeTypesSetting = processingSettings.get("disabledMimeTypes");

                            String[] disabledMimeTypes;
                            if (disabledMimeTypesSetting instanceof String[]){
                                disabledMimeTypes = (String[])disabledMimeTypesSetting;
                            } else{
                                disabledMimeTypes = new String[1];
                                disabledMimeTypes[0] = (String)disabledMimeTypesSetting;
                            }

                            for (String disabledMimeType : disabledMimeTypes){
                                // An entry such as "kind:X" disables every mime type whose kind id
                                // is X, while a plain entry disables only that mime type.
                                if (disabledMimeType.startsWith("kind:")){
                                    String disabledKindId = disabledMimeType.replace("kind:", "");
                                    // Disabling by kind needs version 7.2.0 or later; on older
                                    // versions the entry only produces a warning and is skipped.
                                    if (executionContext.nuixVersion.compareTo(new Version("7.2.0")) < 0){
                                        addWarning(iu.getFormattedString("ReplaceItemsOperation.Warning.CannotDisableKind", disabledKindId));
                                    } else{
                                        LOGGER.info("Parsing disabled kind ID " + disabledKindId);
                                        for (MimeType mimeType : NuixUtils.getAllMimeTypes()){
                                            if (mimeType.getKind().getId().equals(disabledKindId)){
                                                LOGGER.debug("Handling child mime-type " + mimeType.toString());
                                                // Removing before putting replaces any configured
                                                // settings for the type with a map holding only
                                                // enabled=false.
                                                mimeTypeSettings.remove(mimeType.toString());
                                                Map<String, Object> disabledSetting = new HashMap<>();
                                                disabledSetting.put("enabled", false);
                                                mimeTypeSettings.put(mimeType.toString(), disabledSetting);
                                            }
                                        }
                                    }
                                } else{
                                    LOGGER.info("Parsing disabled mime-type " + disabledMimeType);
                                    // Same replacement as for kinds, keyed by the mime-type name
                                    // exactly as written in the setting.
                                    mimeTypeSettings.remove(disabledMimeType);
                                    Map<String, Object> disabledSetting = new HashMap<>();
                                    disabledSetting.put("enabled", false);
                                    mimeTypeSettings.put(disabledMimeType, disabledSetting);
                                }
                            }
                        }
                    } catch (Exception ex){
                        // A failure here only warns, so the mime-type map built so far is still
                        // applied by the loop below.
                        addWarning(iu.getFormattedString("ReplaceItemsOperation.Warning.ErrorHandlingDisabledMimeTypes", ex.getLocalizedMessage()));
                        LOGGER.error("Error handling disabled mime-types", ex);
                    }

                    // Each mime type is applied on its own; a failure for one is logged as a
                    // warning and the rest still get their settings.
                    for (String mimeType: mimeTypeSettings.keySet()){
                        try{
                            //Debug logging
                            Map<?,?> currentProcessorSetting = processor.getMimeTypeProcessingSettings(mimeType);
                            LOGGER.debug("Current mime-type " + mimeType + " properties");
                            if (currentProcessorSetting != null){
                                for (Object key: currentProcessorSetting.keySet()){
                                    Object v = currentProcessorSetting.get(key);
                                    LOGGER.debug(" " + key + " " + key.getClass().toString() + " = " + v + " " + v.getClass().toString());
                                }
                            }
                            LOGGER.debug("Setting mime-type " + mimeType + " properties  to " + mimeTypeSettings.get(mimeType).toString());
                            // The actual update; the calls before and after it only produce debug
                            // output.
                            processor.setMimeTypeProcessingSettings(mimeType, mimeTypeSettings.get(mimeType));
                            currentProcessorSetting = processor.getMimeTypeProcessingSettings(mimeType);
                            LOGGER.debug("Updated mime-type " + mimeType + " properties");
                            if (currentProcessorSetting != null){
                                for (Object key: currentProcessorSetting.keySet()){
                                    Object v = currentProcessorSetting.get(key);
                                    LOGGER.debug(" " + key + " " + key.getClass().toString() + " = " + v + " " + v.getClass().toString());
                                }
                            }
                            LOGGER.debug(" ");
                            //End debug logging
                        } catch (Exception ex){
                            LOGGER.warn("Cannot set mime-type " + mimeType + " properties.", ex);
                        }
                    }
                }
                //</editor-fold>

                //<editor-fold defaultstate="collapsed" desc="2g. Set processing profile">
                LOGGER.info("Applying processing settings");
                // Logs each entry with its runtime class, writing "n/a" as the type for null
                // values.
                for (String key : processingSettings.keySet()) {
                    Object settingValue = processingSettings.get(key);
                    String settingType;
                    if (settingValue != null) {
                        settingType = settingValue.getClass().toString();
                    } else {
                        settingType = "n/a";
                    }
                    LOGGER.info("# Setting: " + key + "\tValue: " + settingValue + "\tType: " + settingType);

                    // Note: do not use global processingSettings for processor.setProcessingSettings, always set the settings individually
                }

                //Set processingProfile here.
                String processingProfileParameterName = "{wfn_processing_profile_name}";
                String processingProfileName = executionContext.evalParameters(processingProfileParameterName, currentOperation);
                // The profile is set only when the parameter is defined; a profile that cannot be
                // used is fatal, because the IllegalStateException reaches the outer catch and
                // sets ERROR.
                if (!processingProfileParameterName.equals(processingProfileName)) {
                    try {
                        processor.setProcessingProfile(processingProfileName);
                        addExecutionLog(iu.getFormattedString("ReplaceItemsOperation.Log.ProcessingProfile", processingProfileName));
                    } catch (Exception ex) {
                        LOGGER.error("Cannot set profile", ex);
                        throw new IllegalStateException(iu.getFormattedString("AddEvidenceOperation.Error.CannotUseProfile", processingProfileName, ExceptionUtils.getExceptionPrintableMessage(ex)));
                    }

                    // After the profile is applied, these processor settings are overridden:
                    // additionalDigests is removed and the image classification size and labels
                    // are set explicitly.
                    processor.getProcessingSettings().remove("additionalDigests");
                    processor.getProcessingSettings().put("imageClassificationImageWidth", 299);
                    processor.getProcessingSettings().put("imageClassificationImageHeight", 299);
                    processor.getProcessingSettings().put("imageClassificationLabels", "");
                }
                //</editor-fold>

                //<editor-fold defaultstate="collapsed" desc="2h. Parallel processing">
                if (executionContext.workflowParallelSettings) {
                    LOGGER.info("Setting workflow-defined parallel settings");

                    //Fill in global parallel processing settings for workers
                    Map<String, Object> parallelSettings = processor.getParallelProcessingSettings();
                    // A local worker count of zero means remote workers only, so local workers are
                    // turned off and workerCount is cleared.
                    if (executionContext.workflowLocalWorkersCount == 0) {
                        LOGGER.info("Setting runLocalWorkers to false");
                        parallelSettings.put("runLocalWorkers", false);
                        parallelSettings.put("workerCount", null);
                    } else {
                        LOGGER.info("Setting runLocalWorkers to true");
                        parallelSettings.put("runLocalWorkers", true);
                        // The count is capped by the licence, e.g. a licence allowing 8 workers
                        // and a request for 12 gives 8.
                        parallelSettings.put("workerCount", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), executionContext.workflowLocalWorkersCount));
                    }
                    try {
                        // The worker temp folder and any missing parents are created up front;
                        // failure stops the run with a readable exception.
                        Files.createDirectories(Paths.get(executionContext.workflowLocalWorkersTempFolder));
                    } catch (Throwable exc) {
                        throw new Exception(iu.getString("ReplaceItemsOperation.Exception.InvalidWorkerTempFolder"), exc);
                    }
                    parallelSettings.put("workerMemory", executionContext.workflowLocalWorkersMemoryMb);
                    parallelSettings.put("workerTemp", executionContext.workflowLocalWorkersTempFolder);
                    // A broker address in ip:port form is added only when remote broker workers
                    // were requested.
                    if (executionContext.workflowBrokerWorkersCount > 0) {
                        parallelSettings.put("workerBrokerAddress", executionContext.workflowBrokerIp + ":" + executionContext.workflowBrokerPort);
                    }
                    try {
                        processor.setParallelProcessingSettings(parallelSettings);
                    } catch (Throwable exc) {
                        throw new Exception(iu.getString("ReplaceItemsOperation.Exception.CannotSetParallelProcessingSettings"), exc);
                    }
                } else {
                    try {
                        // Without workflow settings, runLocalWorkers and workerCount are copied
                        // from the processing profile's parallel settings; if that fails, only a
                        // warning is logged.
                        processor.getParallelProcessingSettings().put("runLocalWorkers", processor.getProcessingProfile().getParallelProcessingSettings().get("runLocalWorkers"));
                        processor.getParallelProcessingSettings().put("workerCount", processor.getProcessingProfile().getParallelProcessingSettings().get("workerCount"));
                    } catch (Throwable t) {
                        LOGGER.warn("Cannot get job profile worker count");
                    }

                    //Check for lack of local workers.  If profile is set to not use local workers and there is no remote worker specified add in a default remote worker count
                    if (
                            Objects.equals(processor.getParallelProcessingSettings().get("runLocalWorkers"), false) && executionContext.jobBrokerIp == null) {
                        // A profile with local workers off and no job broker would have no
                        // workers, so 10 remote workers are requested and the parallel flag is
                        // raised so the recruitment loop after processAsync runs.
                        executionContext.workflowBrokerWorkersCount = 10;
                        addWarning(iu.getFormattedString("AddEvidenceOperation.Warning.NoLocalWorkers", executionContext.workflowBrokerWorkersCount));

                        //Flag things as no longer being job default - since we are adding in the worker count
                        executionContext.workflowParallelSettings = true;
                    }
                }

                // A null runLocalWorkers defaults to local workers using the full licensed worker
                // count.
                Boolean runLocalWorkers = (Boolean) processor.getParallelProcessingSettings().get("runLocalWorkers");
                if (runLocalWorkers == null) {
                    processor.getParallelProcessingSettings().put("runLocalWorkers", true);
                    processor.getParallelProcessingSettings().put("workerCount", executionContext.nuixUtilities.getLicence().getWorkers());
                    runLocalWorkers = true;
                }
                if (runLocalWorkers) {
                    Integer configurationWorkerCount = (Integer) processor.getParallelProcessingSettings().get("workerCount");
                    if (configurationWorkerCount != null) {
                        // The logged count is the configured one capped by the licence.
                        addExecutionLog(iu.getFormattedString("ReplaceItemsOperation.Log.LocalWorkers", Math.min(executionContext.nuixUtilities.getLicence().getWorkers(), configurationWorkerCount)));
                    }
                }

                // A job-level broker overrides any workerBrokerAddress set above and triggers the
                // open-ended worker loop after processAsync.
                if (executionContext.jobBrokerIp != null) {
                    addExecutionLog(iu.getFormattedString("General.Log.JobRemoteBroker", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort));
                    processor.getParallelProcessingSettings().put("workerBrokerAddress", executionContext.jobBrokerIp + ":" + executionContext.jobBrokerPort);
                }
                //</editor-fold>

                long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                // Baseline reading, compared with the readings updateState logs after the job
                // finishes and after garbage collection.
                LOGGER.info("Memory used before start: " + FormattingUtils.sizeToDisplaySize(memoryUsed));
                //</editor-fold>

                //<editor-fold defaultstate="collapsed" desc="3. Process items">
                processor.whenItemProcessed(currentOperation);
                // A stop requested during setup ends the thread before any keystores, scanning or
                // job are started.
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                if (executionContext.keystoreList != null) {
                    // Each keystore adds only the options it has: an empty file password or
                    // target, or an empty key-password list, is left out of the parameters.
                    for (KeystoreFile kf : executionContext.keystoreList) {
                        File keyFile = new File(kf.getKeystoreFilePath());
                        Map<String, Object> keyParameters = new HashMap<>();

                        if (kf.getKeystoreFilePassword() != null && !kf.getKeystoreFilePassword().equals("")) {
                            keyParameters.put("filePassword", kf.getKeystoreFilePassword());
                        }
                        if (kf.getKeyPasswords().size() > 0) {
                            keyParameters.put("keyPasswords", kf.getKeyPasswords());
                        }
                        if (kf.getTarget() != null && !kf.getTarget().equals("")) {
                            keyParameters.put("target", kf.getTarget());
                        }
                        processor.addKeyStore(keyFile, keyParameters);
                    }
                }

                // Passwords need version 7.2.0 or later; they are converted to char arrays,
                // registered as a named list, and password discovery is set to word-list mode
                // pointing at that same list name.
                if (executionContext.passwords != null && executionContext.passwords.size() > 0) {
                    Version requiredNuixVersion = new Version("7.2.0");
                    int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
                    if (requiredVersionSatisfied < 0) {
                        addWarning(iu.getString("ReplaceItemsOperation.Warning.CannotUsePasswordSettings"));
                    } else {
                        List<char[]> passwordList = new ArrayList<>();
                        for (String password : executionContext.passwords) {
                            passwordList.add(password.toCharArray());
                        }

                        LOGGER.info("Added " + passwordList.size() + " passwords");
                        processor.addPasswordList("SelmevikWorkflowPasswords", passwordList);

                        Map<String, Object> passwordDiscoverySettings = new HashMap<>();
                        passwordDiscoverySettings.put("mode", "word-list");
                        passwordDiscoverySettings.put("word-list", "SelmevikWorkflowPasswords");
                        // Both "word-list" and "wordList" keys carry the list name.
                        passwordDiscoverySettings.put("wordList", "SelmevikWorkflowPasswords");
                        processor.setPasswordDiscoverySettings(passwordDiscoverySettings);
                    }
                }

                // Whichever branch runs, the size of this list sets the loading stage total and
                // decides whether a job starts at all.
                List<File> matchedFiles = new ArrayList<>();
                Map<String, File> fileKeysToFiles = new HashMap<>();
                if (keepOriginal) {
                    File sourceFolderFile = new File(sourceFolder);
                    // A missing source folder throws, which the outer catch turns into an error
                    // state.
                    if (!sourceFolderFile.exists()) {
                        throw new IOException(iu.getFormattedString("ReplaceItemsOperation.Error.CannotAccessFolder", sourceFolder));
                    }

                    stageName = iu.getString("ReplaceItemsOperation.Stage.ScanningFiles");
                    // Only the folder's top level is listed; the key is the lowercased base name,
                    // e.g. "ABC123.pdf" becomes "abc123", and files sharing a base name overwrite
                    // each other so the last one listed wins.
                    for (File sourceFile : sourceFolderFile.listFiles()) {
                        String fileKey = FilenameUtils.getBaseName(sourceFile.getName()).toLowerCase();
                        fileKeysToFiles.put(fileKey, sourceFile);
                    }

                    stageName = iu.getString("ReplaceItemsOperation.Stage.MatchingFilesToItems");
                    Set<Item> caseItems = executionContext.nuixCase.searchUnsorted("");
                    // Matching progress is counted against every item returned by this search.
                    stageTotalItems = caseItems.size();
                    // Concurrent map because partitions of the item set are matched in parallel
                    // and all write here.
                    Map<Item, File> matches = new ConcurrentHashMap<>();
                    // Items are handed to parallel tasks in chunks of 1000.
                    Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(caseItems, 1000);
                    Parallel.forEachPartitioned(partitioner, (Iterator<Item> iterator) -> {
                        while (iterator.hasNext()) {
                            Item item = iterator.next();
                            boolean match = false;

                            // The return leaves only this partition's task; each other task checks
                            // the flag itself, and the check after forEachPartitioned ends the
                            // thread.
                            if (stopRequested) {
                                trackStopped();
                                return;
                            }

                            boolean itemMatched = false;
                            if (matchItemsByGUID) {
                                try {
                                    String guid = item.getGuid();
                                    // The GUID is looked up exactly as returned, so only a file
                                    // whose lowercased base name equals that GUID string matches.
                                    File matchingFile = fileKeysToFiles.get(guid);
                                    if (matchingFile != null) {
                                        matches.put(item, matchingFile);
                                        itemMatched = true;
                                    }
                                } catch (Exception ex) {
                                    // A failure in the GUID lookup is logged and the item can
                                    // still match by MD5 below.
                                    LOGGER.error("Cannot process item " + item.getGuid(), ex);
                                }
                            }
                            // MD5 is tried only when GUID matching is off or found nothing; items
                            // without an MD5 digest are skipped.
                            if (!itemMatched && matchItemsByMD5) {
                                String md5 = item.getDigests().getMd5();
                                if (md5 != null) {
                                    File matchingFile = fileKeysToFiles.get(md5);
                                    if (matchingFile != null) {
                                        matches.put(item, matchingFile);
                                        itemMatched = true;
                                    }
                                }
                            }

                            // Every examined item counts toward progress, matched or not, so the
                            // counter reaches stageTotalItems when the scan is complete.
                            processedItems.incrementAndGet();
                        }
                    });
                    if (stopRequested) {
                        trackStopped();
                        return;
                    }

                    for (Item item : matches.keySet()) {
                        File matchedFile = matches.get(item);
                        // The matched file is queued as a child of its item, leaving the original
                        // item in the case.
                        processor.addChildItems(item, Collections.singletonList(matchedFile));
                        matchedFiles.add(matchedFile);
                    }
                } else {
                    // Without keepOriginal, the processor matches and replaces items from the
                    // folder itself and returns the files it matched.
                    matchedFiles = processor.replaceItemsFromSourceData(sourceFolder);
                }

                // From here the total is the number of matched files, which itemProcessed counts
                // against while the job runs.
                stageTotalItems = matchedFiles.size();

                addExecutionLog(iu.getNumeralString("ReplaceItemsOperation.Log.MatchedCount", stageTotalItems));
                // Zero matches end the operation with a warning and no job, so loadProcessingJob
                // stays null.
                if (stageTotalItems == 0L) {
                    addWarning(iu.getString("ReplaceItemsOperation.Warning.NoItemsMatched"));
                    trackFinished();
                    return;
                } else {
                    // Moves to stage 1 with a fresh counter, so the percentage continues from 50%
                    // upward.
                    stageId += 1;
                    stageName = iu.getString("ReplaceItemsOperation.Stage.LoadingReplacementItems");
                    processedItems = new AtomicLong(0);
                }

                // processAsync returns at once; completion is awaited below and also polled by
                // updateState.
                loadProcessingJob = processor.processAsync();

                // Remote workers are recruited only when workflow settings request broker workers;
                // the outer while(true) retries after recoverable errors and ends at the break.
                if (executionContext.workflowParallelSettings && executionContext.workflowBrokerWorkersCount > 0) {
                    // Local counter of workers still to be added, decremented as the job accepts
                    // workers.
                    int workersPendingCount = executionContext.workflowBrokerWorkersCount;
                    int failedAttemptsToAddWorkers = 0;
                    while (true) {
                        try {
                            // Keeps asking until every requested worker has joined, the job
                            // finishes, or a stop is requested.
                            while (workersPendingCount > 0 && !loadProcessingJob.hasFinished() && !stopRequested) {
                                if (Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedException("Aborting");
                                }
                                LOGGER.info("Attempting to add " + workersPendingCount + " remote workers");
                                // The job may accept fewer workers than asked, and the remainder
                                // is asked for again on the next pass.
                                AddedWorkers addedWorkers = loadProcessingJob.addWorkers(workersPendingCount);
                                int addedWorkersCount = addedWorkers.getCount();
                                InetAddress addedWorkersAddress = addedWorkers.getAddress();
                                LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkersAddress);
                                if (addedWorkersCount > 0) {
                                    if (addedWorkersAddress != null) {
                                        addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
                                    }
                                    workersPendingCount -= addedWorkersCount;
                                } else {
                                    failedAttemptsToAddWorkers++;
                                    // The shortfall warning is issued once, on exactly the tenth
                                    // empty attempt.
                                    if (failedAttemptsToAddWorkers == 10) {
                                        // Workers obtained so far, e.g. 10 requested with 4 still
                                        // pending gives 6.
                                        int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                                        addWarning(iu.getFormattedString("AddEvidenceOperation.Log.AttemptedVsAvailable",
                                                iu.getNumeralString("AddEvidenceOperation.Log.AttemptedToStartWorkers", executionContext.workflowBrokerWorkersCount),
                                                iu.getNumeralString("AddEvidenceOperation.Log.AvailableRemoteWorkersInitially", countAvailable)));
                                    }
                                }

                                LOGGER.info("" + workersPendingCount + " remote workers remain to be added");
                                if (workersPendingCount > 0) {
                                    // The first 60 empty attempts wait one second each; after that
                                    // the loop polls once a minute.
                                    if (failedAttemptsToAddWorkers < 60) {
                                        Thread.sleep(1000);
                                    } else {
                                        Thread.sleep(60000);
                                    }
                                }
                            }
                        } catch (LicenceException ex) {
                            // A licence failure waits and re-enters the outer loop to try again.
                            Thread.sleep(ADD_WORKER_DELAY);
                            continue;
                        } catch (InterruptedException ex) {
                            LOGGER.info("Interrupted ", ex);
                            // An interrupt while the job still runs is rethrown; if the job has
                            // finished, the continue re-enters the loop, whose condition now
                            // fails, and the break ends recruitment.
                            if (!loadProcessingJob.hasFinished()) {
                                throw ex;
                            }
                            //else we will exit the loop
                            continue;
                        } catch (Exception ex) {
                            //If something else goes wrong we'll just try to snooze for a few seconds and try again
                            if (!ExceptionUtils.isCausedByInterrupt(ex)) {
                                // Failures caused by an interrupt retry at once without sleeping
                                // or logging.
                                LOGGER.warn("Cannot add remote workers", ex);
                                Thread.sleep(ADD_WORKER_DELAY);
                            }
                            continue;
                        }
                        // Reached only after the inner loop exits; warns when the job finished or
                        // gave up with workers still missing, but not after a stop.
                        if (!stopRequested && workersPendingCount > 0) {
                            int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                            addWarning(iu.getFormattedString("AddEvidenceOperation.Log.AttemptedVsAvailable",
                                    iu.getNumeralString("AddEvidenceOperation.Log.AttemptedToStartWorkers", executionContext.workflowBrokerWorkersCount),
                                    iu.getNumeralString("AddEvidenceOperation.Log.AvailableRemoteWorkers", countAvailable)));
                        }
                        break;
                    }
                }

                //Keep adding in workers to job until it is finished.
                if (executionContext.jobBrokerIp != null) {
                    // With a job broker, workers are requested in batches of 16 for as long as the
                    // job runs, waiting a second whenever none are added.
                    while (true) {
                        try {
                            while (!loadProcessingJob.hasFinished() && !stopRequested) {
                                if (Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedException("Aborting");
                                }
                                AddedWorkers addedWorkers = loadProcessingJob.addWorkers(16);
                                int addedWorkersCount = addedWorkers.getCount();
                                InetAddress addedWorkersAddress = addedWorkers.getAddress();
                                if (addedWorkersCount > 0) {
                                    LOGGER.info("Added " + addedWorkersCount + " workers on " + addedWorkersAddress);
                                    if (addedWorkersAddress != null) {
                                        addExecutionLog(iu.getFormattedString("General.Log.RemoteWorkers", addedWorkersCount, addedWorkersAddress.toString()));
                                    }
                                } else {
                                    Thread.sleep(1000);
                                }
                            }
                            // Reached only when the inner loop ends normally; every caught
                            // exception below loops back and retries.
                            break;
                        } catch (LicenceException ex) {
                            Thread.sleep(ADD_WORKER_DELAY);
                        } catch (InterruptedException ex) {
                            LOGGER.info("Interrupted ", ex);
                            // As above, an interrupt is rethrown only while the job is still
                            // running.
                            if (!loadProcessingJob.hasFinished()) {
                                throw ex;
                            }
                            //else we will exit the loop
                        } catch (Exception ex) {
                            //If something else goes wrong we'll just try to snooze for a few seconds and try again
                            if (!ExceptionUtils.isCausedByInterrupt(ex)) {
                                LOGGER.warn("Cannot add remote workers", ex);
                                Thread.sleep(ADD_WORKER_DELAY);
                            }
                        }
                    }
                }

                try {
                    LOGGER.info("Waiting for job to complete");
                    // Blocks the setup thread until the job ends; updateState interrupts this
                    // thread after it sees the job finish.
                    loadProcessingJob.waitUntilFinished();
                } catch (Exception ex) {
                    // An unfinished job is aborted on failure; during a stop the failure counts as
                    // a stop, otherwise it is rethrown to the outer catch.
                    if (loadProcessingJob != null) {
                        if (!loadProcessingJob.hasFinished()) {
                            loadProcessingJob.abort();
                        }
                    }
                    if (executionState != ExecutionState.STOPPING) {
                        throw ex;
                    }
                    trackStopped();
                }
                //</editor-fold>
            } catch (Exception ex) {
                // Any failure in setup, matching or loading ends here and is reported through the
                // exception and executionState fields.
                LOGGER.error("Operation unchecked exception", ex);

                exception = ex;
                executionState = ExecutionState.ERROR;

                return;
            }
        });
        //</editor-fold>

        startTriggerThread.setName("Selmevik - Operation " + getName());
        // startTriggered returns right after this call while the thread carries on with the work.
        startTriggerThread.start();
    }

    @Override
    public void resumeTriggered() {
        try {
            // Exceptions are logged and swallowed, so a resume before the job exists leaves only a
            // log entry.
            loadProcessingJob.resume();
        } catch (Exception ex) {
            LOGGER.error("resumeTriggered() triggered", ex);
        }
    }

    @Override
    public void pauseTriggered() {
        try {
            // Same handling as resume: a failure, including a pause before the job exists, is
            // logged and ignored.
            loadProcessingJob.pause();
        } catch (Exception ex) {
            LOGGER.error("resumeTriggered() triggered", ex);
        }
    }

    @Override
    protected void stopTriggered() {
        LOGGER.info("Stop triggered");

        // Sends stop to the job every second while the state is STOPPING; a licence failure sets
        // ERROR, which also ends the loop.
        new Thread(() -> {
            while (executionState == ExecutionState.STOPPING) {
                try {
                    if (loadProcessingJob != null) {
                        LOGGER.info("Sending stop command");
                        loadProcessingJob.stop();
                    }
                } catch (LicenceException ex) {
                    exception = ex;
                    executionState = ExecutionState.ERROR;
                } catch (Exception ex) {
                    LOGGER.warn("Cannot stop job", ex);
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            }
        }).start();
    }

    /**
     * Polled to follow the job: it tracks pause changes, reports finish or stop, and does nothing
     * until a job exists.
     */
    @Override
    public synchronized void updateState() {
        if (loadProcessingJob != null) {
            try {
                // On entering the paused state the warning is added with false; on leaving it the
                // same text is passed with true.
                if (!isPaused && loadProcessingJob.hasPaused()) {
                    isPaused = true;
                    addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", false);
                }

                if (isPaused && !loadProcessingJob.hasPaused()) {
                    isPaused = false;
                    addTransientWarning(getName() + " " + "temporarily halted due to insufficient free disk space.", true);
                }

                // Finish handling applies only while the operation is RUNNING or PAUSING; STOPPING
                // is handled in the else branch.
                if (executionState == ExecutionState.RUNNING || executionState == ExecutionState.PAUSING) {
                    if (loadProcessingJob.hasFinished()) {
                        //Don't warn if user manually stopped the job
                        if (!stopRequested) {
                            if (workersPendingCount > 0) {
                                // Same arithmetic as the recruitment loop: requested minus still
                                // pending.
                                int countAvailable = executionContext.workflowBrokerWorkersCount - workersPendingCount;
                                String countAvailableRendering;
                                // Renders the count, e.g. 0 gives "none were", 1 gives "only 1
                                // was" and 3 gives "only 3 were".
                                if (countAvailable == 0) {
                                    countAvailableRendering = "none were";
                                } else if (countAvailable == 1) {
                                    countAvailableRendering = "only 1 was";
                                } else {
                                    countAvailableRendering = "only " + countAvailable + " were";
                                }
                                addWarning(iu.getFormattedString("ReplaceItemsOperation.Warning.AttemptedToStartRemoteWorkersAvailable", executionContext.workflowBrokerWorkersCount, countAvailableRendering));
                            }
                        }

                        long memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                        LOGGER.info("Memory used after finish: " + FormattingUtils.sizeToDisplaySize(memoryUsed));
                        BatchLoadDetails lastBatchLoad = null;
                        // Scans the case's batch loads for the one with the latest load time.
                        for (BatchLoadDetails batchLoadDetails : executionContext.nuixCase.getBatchLoads()) {
                            if (lastBatchLoad == null) {
                                lastBatchLoad = batchLoadDetails;
                            } else if (batchLoadDetails.getLoaded().isAfter(lastBatchLoad.getLoaded())) {
                                lastBatchLoad = batchLoadDetails;
                            }

                        }
                        // Memory is measured again after a requested garbage collection to log the
                        // clean-up reading.
                        System.gc();
                        memoryUsed = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
                        LOGGER.info("Memory used after clean-up: " + FormattingUtils.sizeToDisplaySize(memoryUsed));

                        if (startTriggerThread != null) {
                            // The setup thread may still be waiting in the worker loops or in
                            // waitUntilFinished, so it is interrupted and then joined for up to 60
                            // seconds.
                            if (startTriggerThread.isAlive()) {
                                LOGGER.info("Interrupting startTriggerThread");
                                startTriggerThread.interrupt(); 
                            }
                        }

                        if (startTriggerThread != null) {
                            try {
                                LOGGER.info("Waiting 60s for startTriggerThread to complete");
                                startTriggerThread.join(60000);
                            } catch (InterruptedException ex) {
                                LOGGER.warn("Could not wait for startTriggerThread to finish", ex);
                                // The rethrown interrupt is caught by the generic catch below, so
                                // trackFinished is skipped and a later poll repeats the finish
                                // handling.
                                throw ex;
                            }
                        }

                        // Recorded after the setup thread has ended or the join timed out.
                        trackFinished();
                    }
                } else if (executionState == ExecutionState.STOPPING) {
                    // A stop is recorded only once the job confirms it has finished.
                    if (loadProcessingJob.hasFinished()) {
                        trackStopped();
                    }
                }
            } catch (LicenceException | IllegalStateException ex) {
                // Licence and illegal-state failures propagate to the caller; any other failure is
                // only logged and retried on the next poll.
                throw ex;
            } catch (Exception ex) {
                LOGGER.error("Error getting job status.", ex);
            }
        }
    }

    /**
     * Combines stage index and stage progress, e.g. stage 1 with 50 of 200 items gives (0.25 + 1)
     * / 2 = 0.625.
     */
    @Override
    protected double getPercentageComplete() {
        double stageProgress = 0d;
        if (processedItems != null) {
            stageProgress = (double) processedItems.get() / (double) stageTotalItems;
        }
        double percentageComplete = (stageProgress + stageId) / (double) stageCount;
        // Held at 0.9999 or below until FINISHED, so the display never shows 100% early.
        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999d);
        }
        // Raised to at least 0.0001 once started, so a running operation never shows 0%.
        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001d);
        }
        return percentageComplete;
    }

    /**
     * Joins the percentage, stage name and item count with " / ", each part left out when absent,
     * e.g. "62.50% / <stage> / <count text>".
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }
        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += stageName;
        }
        // The item count appears only once the current stage has counted at least one item.
        if (processedItems != null && processedItems.get() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }
            result += iu.getNumeralString("ReplaceItemsOperation.Progress.ItemsProcessed", processedItems.get());
        }
        return result;
    }

    @Override
    public void normalize() {

    }

    /**
     * An empty list means the operation can run.
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();
        // The source folder must be non-blank.
        if (sourceFolder.trim().length() == 0) {
            prerequisites.add(iu.getString("ReplaceItemsOperation.Prerequisites.SourceFolderMustBeSpecified"));
        }

        // The version check applies only when the workflow is about to run, interactively or
        // unattended.
        if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
            Version requiredNuixVersion = new Version("7.2.0");
            int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
            if (requiredVersionSatisfied < 0) {
                prerequisites.add(iu.getString("ReplaceItemsOperation.Prerequisites.UpdateNuixToUseFeature"));
            }
        }

        if (matchItemsByMD5 == false && matchItemsByGUID == false) {
            prerequisites.add(iu.getString("ReplaceItemsOperation.Prerequisites.AtLeastOneMatchMustBeSelected"));
        }

        return prerequisites;
    }

    @Override
    public void itemProcessed(ProcessedItem processedItem) {
        // Counts each item the job loads, feeding the stage 1 progress against stageTotalItems.
        processedItems.incrementAndGet();
    }

    @Override
    public String getProcessingJobGuid() {
        // Null before processAsync has run, and also when no files matched.
        if (loadProcessingJob != null) {
            return loadProcessingJob.getJobGuid();
        }
        return null;
    }
}
