/*
 * Creates Relativity folders listed in a one-column CSV file. startTriggered checks that the file
 * exists and reads the connection settings from workflow parameters. A background thread then
 * parses the file, removes duplicate folder names and puts them on a shared queue. A configurable
 * number of worker threads drain that queue through the REST client, and the background thread
 * joins them before finishing. getPrerequisites requires a UseRelativityWorkspaceOperation earlier
 * in the workflow.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.relativity.RelativityRestClient;
import com.selmevik.utils.relativity.RelativityRestException;
import com.selmevik.workflowfornuix.execution.options.legalexport.EndpointType;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RelativityCreateFoldersOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(RelativityCreateFoldersOperation.class);

    @Override
    public String getName() {
        return this.iu.getString("RelativityCreateFoldersOperation.Property.Name");
    }

    // [[ VOLATILE START ]]
    private transient long foldersInScope;
    /**
     * Incremented for every folder a worker takes from the queue, including folders whose creation
     * produced a warning.
     */
    private transient AtomicInteger foldersCreated = new AtomicInteger();
    private transient Set<Integer> lineIdsFailed;
    private transient String relativityUsername;
    private transient String relativityPassword;
    private transient String relativityWorkspaceId;
    private transient String relativityFolderId;
    private transient String relativityHostname;
    private transient String relativityEndpointType;
    private transient String relativityMetadataThreads;
    private transient File settingsFile;
    /**
     * Shared by all worker threads, each of which removes names from the front until the queue is
     * empty.
     */
    private transient ConcurrentLinkedDeque<String> folderNamesQueue;
    // [[ VOLATILE END ]]

    public String folderListingLocation;

    @Override
    public String toString() {
        return getName();
    }

    public RelativityCreateFoldersOperation() {
        // The default resolves to the most recent metadata export file via parameter evaluation.
        this.folderListingLocation = "{last_metadata_export_file}";
        this.requiresCase = false;
    }

    @Override
    public void normalize() {
        // do nothing
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<String>();
        boolean detectedUseRelativityOperation = false;
        // Walks the workflow in order and stops at this operation, so only a
        // UseRelativityWorkspaceOperation placed before it satisfies the check.
        for(int i = 0; i < this.executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
            Operation o = this.executionContext.workflowExecution.getWorkflow().operations.get(i);
            if(o instanceof UseRelativityWorkspaceOperation) {
                detectedUseRelativityOperation = true;
                break;
            }
            if(o == this) {
                break;
            }
        }

        if(!detectedUseRelativityOperation) {
            prerequisites.add(iu.getString("RelativityCreateFoldersOperation.Prerequisites.MissingUseRelativityWorkspaceOperation"));
        }

        return prerequisites;
    }

    @Override
    public void startTriggered() throws Exception {
        this.folderListingLocation = executionContext.evalParameters(this.folderListingLocation, this);
        File exportLocationFile = new File(folderListingLocation);
        // A missing file fails synchronously from startTriggered, before any thread is started.
        if(!exportLocationFile.exists()) {
            throw new FileNotFoundException(this.iu.getString("RelativityCreateFoldersOperation.Exception.FileNotFound"));
        }

        this.relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
        this.relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
        this.relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
        this.relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}",this);
        this.relativityMetadataThreads = executionContext.evalParameters("{wfn_relativity_metadata_threads}",this);
        this.relativityFolderId = executionContext.evalParameters("{relativity_folder_id}", this);
        
        // The password is read with evalProtectedParameter, unlike the other settings, which use
        // evalParameters.
        this.relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");

        this.foldersCreated = new AtomicInteger(0);
        addExecutionLog(iu.getFormattedString("RelativityCreateFoldersOperation.Log.FolderListingLocation", folderListingLocation)); 

        this.startTriggerThread = new Thread(() -> {
            try {
                this.folderNamesQueue = new ConcurrentLinkedDeque<String>();
                List<CSVRecord> csvRecords;
                try(Reader reader = Files.newBufferedReader(Paths.get(this.folderListingLocation));
                    CSVParser csvParser = new CSVParser(reader, CSVFormat.DEFAULT)) {
                    csvRecords = csvParser.getRecords();
                }
                addExecutionLog(iu.getNumeralString("RelativityCreateFoldersOperation.Log.ReadCsvRecords", csvRecords.size()));

                if(csvRecords.size() > 0) {
                    CSVRecord headerRecord = csvRecords.get(0);

                    // The first record is the header. More than one column is rejected, and the
                    // header text must contain "path", "location" or "folder", ignoring case.
                    if(headerRecord.size() > 1) throw new Exception("Listing file must only contain 1 column, detected " + headerRecord.size() + " columns");

                    String headerName = headerRecord.get(0);
                    if(!(headerName.toLowerCase().contains("path") || headerName.toLowerCase().contains("location") || headerName.toLowerCase().contains("folder"))) {
                        throw new Exception("Listing column header must contain \"Path\", \"Folder\" or \"Location\", detected \"" + headerName + "\"");
                    }

                    // A HashSet removes duplicate trimmed names and blank rows. For example, "A",
                    // " A " and "" yield one folder, "A". The queue order is therefore not the
                    // file order.
                    Set<String> uniqueFolderNames = new HashSet<String>();

                    for(CSVRecord csvRecord : csvRecords) {
                        if(csvRecord == headerRecord) continue;

                        String folderName = csvRecord.get(0).trim();

                        if(folderName.length() > 0) {
                            uniqueFolderNames.add(folderName);
                        }
                    }

                    folderNamesQueue.addAll(uniqueFolderNames);

                    addExecutionLog(iu.getNumeralString("RelativityCreateFoldersOperation.Log.DetectedFolders", uniqueFolderNames.size()));

                    this.foldersInScope = uniqueFolderNames.size();

                    RelativityRestClient relativityRestClient = new RelativityRestClient(EndpointType.valueOf(relativityEndpointType), this.relativityHostname, this.relativityUsername, this.relativityPassword);

                    // A non-numeric thread count or ID throws here and is handled by the outer
                    // catch as an error state.
                    Integer threadCount = Integer.parseInt(this.relativityMetadataThreads);
                    List<Thread> importThreads = new ArrayList<Thread>();

                    Long workspaceId = Long.parseLong(this.relativityWorkspaceId);
                    Long rootFolderId = Long.parseLong(this.relativityFolderId);
                    // An empty queue is fine: each worker hits NoSuchElementException on its first
                    // removeFirst and ends.
                    for(int i = 0; i < threadCount; i++) {
                        Thread thread = new Thread(() -> {
                            try {
                                LOGGER.info("Thread " + Thread.currentThread().getName() + " Starting");
                                while(!stopRequested) {
                                    // removeFirst throws NoSuchElementException when the queue is
                                    // empty, and that exception is how each worker learns the work
                                    // is done.
                                    String folderToCreate = this.folderNamesQueue.removeFirst();

                                    try {
                                        // A REST error on one folder becomes a warning and the
                                        // worker moves on to the next name.
                                        relativityRestClient.getFolderArtifactIdId(workspaceId, rootFolderId, folderToCreate, true);
                                    } catch(RelativityRestException rex) {
                                        addWarning(iu.getFormattedString("RelativityCreateFoldersOperation.Warning.CannotCreateFolder", new Object[] { folderToCreate, rex.getRelativityError().getMessage() }));
                                    }

                                    this.foldersCreated.incrementAndGet();
                                }
                                // Reached only when a stop is requested. It returns before the
                                // "Finished" log line.
                                return;
                            } catch(NoSuchElementException nsee) {
                                // Queue is empty, nothing to do
                            } catch (IOException ioex) {
                                LOGGER.error("Operation unchecked exception", ioex);
                                String message = ExceptionUtils.getExceptionPrintableMessage(ioex);
                                this.exception = new Exception(message);
                                this.executionState = ExecutionState.ERROR;
                                // Clearing the queue makes the other workers hit an empty queue
                                // and stop, so one I/O failure ends the whole run as an error.
                                this.folderNamesQueue.clear();
                            }
                            LOGGER.info("Thread " + Thread.currentThread().getName() + " Finished");
                        });
                        thread.setName("Selmevik - Operation " + this.getName() + " - Create Folders #" + i);
                        importThreads.add(thread);
                        thread.start();
                    }

                    // The background thread waits for every worker before checking the stop flag
                    // or calling trackFinished.
                    for(Thread importThread : importThreads) {
                        importThread.join();
                    }
                }

                if(this.stopRequested) {
                    this.trackStopped();
                    return;
                }
            } catch (InterruptedException iex) {
                LOGGER.error("Aborting operation",iex);
                this.executionState = ExecutionState.ERROR;
                return;
            } catch (Exception ex) {
                LOGGER.error("Operation unchecked exception", ex);
                String message = ExceptionUtils.getExceptionPrintableMessage(ex);
                this.exception = new Exception(message);
                this.executionState = ExecutionState.ERROR;
                return;
            }

            trackFinished();
        });

        this.startTriggerThread.setName("Selmevik - Operation " + this.getName());
        this.startTriggerThread.start();
    }

    @Override
    public void resumeTriggered() {
        
    }

    @Override
    public void pauseTriggered() {
        
    }

    @Override
    public void stopTriggered() {
        
    }

    @Override
    public void updateState() {
        
    }

    @Override
    protected double getPercentageComplete() {
        // Reports a minimal non-zero value while no folders are known yet, which also avoids
        // dividing by zero. Otherwise it returns created over in scope; for example, 3 of 12 gives
        // 0.25.
        if(foldersInScope == 0) return 0.0001;
        double result = 0.0;
        result = (double)this.foldersCreated.get() / (double)this.foldersInScope;
        return result;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = -1;

        percentageComplete = this.getNormalizedPercentageComplete();

        if(!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", 100 * percentageComplete);
        }

        if(result.length() > 0) result += " / ";

        // While foldersInScope is still 0, the listing is shown as being parsed instead of a
        // folder count.
        if(foldersInScope == 0) {
            result += iu.getString("RelativityCreateFoldersOperation.Progress.ParsingListing");
        } else if(foldersCreated != null) {
            result += iu.getNumeralString("RelativityCreateFoldersOperation.Progress.CreatingFolders", foldersCreated.get());
        }

        return result;
    }
}
