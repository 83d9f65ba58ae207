/*
 * Runs an external Relativity client as a child process to overlay a load file into a workspace,
 * and reports its progress. startTriggered resolves workflow parameters, then a worker thread
 * writes a temporary JSON settings file and calls loadOverlay, which launches the client and waits
 * for it. Two reader threads parse the client's standard output and error into a progress count, a
 * record total, failed line ids, warnings and log entries. The progress methods and the worker
 * read those fields while or after the readers write them. A stop request kills the process
 * repeatedly for as long as the state stays STOPPING.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.security.WinDPAPIEncyptor;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * No open case is needed (requiresCase is false), but getPrerequisites asks for a
 * UseRelativityWorkspaceOperation earlier in the workflow.
 */
public class RelativityCsvOverlayOperation extends Operation {    
    // Logger
    private final static Logger LOGGER = LogManager.getLogger(RelativityCsvOverlayOperation.class);
    
    /**
     * Holds a parameter expression until startTriggered overwrites it with its evaluated path.
     */
    public String overlayLocation;
    /**
     * Optional mapping file; an empty value is sent to the client as the literal "none".
     */
    public String relativityMappingLocation;
    
    /**
     * Record total reported by the client; 0 means not yet known, and only the first reported
     * total is kept.
     */
    private transient long linesInScope;
    /**
     * Distinct line numbers the client reported as failed, so repeated errors on one line count
     * once in the final warning.
     */
    private transient Set<Integer> lineIdsFailed;
    
    /**
     * Highest progress number seen so far; the output reader thread writes it while the progress
     * methods read it from other threads.
     */
    private transient AtomicInteger itemsLoadedMetadata = new AtomicInteger();
    /**
     * These values are resolved from workflow parameters at start and passed to the client as
     * command-line arguments.
     */
    private transient String relativityUsername;
    /**
     * Holds the protected parameter value, replaced by its encrypted form when encryption
     * succeeds; it is masked in the logged command line and in error messages.
     */
    private transient String relativityPassword;
    private transient String relativityWorkspaceId;
    private transient String relativityHostname;
    private transient String relativityEndpointType;
    private transient String relativityImportThreads;
    private transient String relativityImportThreadTimeout;
    private transient String relativityImportThreadRetries;
    private transient String relativityPatchInvalidEntries;
    
    /**
     * Set once the client is launched; stopLoad does nothing while it is still null.
     */
    private transient Process relativityLoadProcess;
    /**
     * Created by the worker before loadOverlay runs and deleted after it returns or throws.
     */
    private transient File settingsFile;
    
    private transient Thread readStandardOutputThread;
    private transient Thread readStandardErrorThread;
    
    /**
     * Defaults to overlaying the last metadata export file with no mapping file.
     */
    public RelativityCsvOverlayOperation() {
        overlayLocation = "{last_metadata_export_file}";
        relativityMappingLocation = "";
        requiresCase = false;
    }
    
    @Override
    public void startTriggered() throws Exception {
        // The resolved path replaces the expression, so the existence check, the logs and the
        // client all see the actual file.
        overlayLocation = executionContext.evalParameters(overlayLocation, this);
        
        File exportLocationFile = new File(overlayLocation);        
        
        // Fails on the calling thread, before any worker thread or temporary file exists.
        if (!exportLocationFile.exists()) {
            throw new FileNotFoundException(iu.getFormattedString("RelativityCsvOverlayOperation.Exception.FileNotFound", exportLocationFile.getAbsoluteFile()));
        }
        
        relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
        relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
        relativityMappingLocation = executionContext.evalParameters(relativityMappingLocation, this);
        relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
        relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
        relativityImportThreads = executionContext.evalParameters("{wfn_relativity_import_threads}", this);
        relativityImportThreadTimeout = executionContext.evalParameters("{wfn_relativity_import_thread_timeout}", this);
        relativityImportThreadRetries = executionContext.evalParameters("{wfn_relativity_import_thread_retries}", this);
        relativityPatchInvalidEntries = executionContext.evalParameters("{wfn_relativity_patch_invalid_entries}", this);
        // Read through the protected-parameter call rather than evalParameters like the other
        // values.
        relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
        
        try {
            WinDPAPIEncyptor winEncryptor = new WinDPAPIEncyptor();
            // If this throws IOException, the value is left unencrypted and is still passed to the
            // client.
            relativityPassword = winEncryptor.encrypt(relativityPassword);
        } catch (IOException e) {
            LOGGER.warn("Cannot encrypt password", e);
        }        
        
        // Initialize variables
        itemsLoadedMetadata = new AtomicInteger(0);
        // The load runs on its own thread, so startTriggered returns as soon as the thread is
        // started.
        startTriggerThread = new Thread(() -> {
            try {                
                // Created fresh for each run, so failures from an earlier run are not counted
                // again.
                lineIdsFailed = new HashSet<>();
                
                settingsFile = File.createTempFile("SelmevikRelativitySettings", ".json");
                try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(settingsFile), StandardCharsets.UTF_8))) {
                    // Overlay mode, no completion email, and text field values are treated as file
                    // paths.
                    bufferedWriter.write("{\"OverwriteMode\":\"Overlay\",\"SendEmailOnCompletion\":\"False\",\"TextFieldIsFilePath\":\"True\"}");
                }
                
                try {
                    loadOverlay(overlayLocation);
                } finally {
                    // Delete settings file
                    try {
                        // Reached whether or not loadOverlay returns normally.
                        settingsFile.delete();
                    } catch (Exception e) {
                        LOGGER.warn("Cannot delete temporary file", e);
                    }
                }
                
                // Failed lines only produce a warning; the operation still goes on to finish
                // normally.
                if (lineIdsFailed.size() > 0) {
                    addWarning(iu.getNumeralString("RelativityCsvOverlayOperation.Warning.OverlayNotFullyLoaded", lineIdsFailed.size()));
                }
            } catch (InterruptedException e) {
                // Raised by waitFor or join inside loadOverlay when the worker is interrupted; the
                // client is killed and the state set to ERROR.
                LOGGER.error("Aborting operation");
                
                stopLoad();
                
                executionState = ExecutionState.ERROR;
            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                String message = ExceptionUtils.getExceptionPrintableMessage(e);
                // Replaces the value that was passed to the client wherever it appears, before the
                // text becomes the operation's exception.
                if (message != null && relativityPassword != null) {
                    message = message.replace(relativityPassword, "**********"); // remove password from exception messages
                }
                exception = new Exception(message);
                executionState = ExecutionState.ERROR;
                
                // Returning here skips trackFinished, so the ERROR state set above stands.
                return;
            }

            // Not reached after an unchecked exception, which returns early above.
            trackFinished();                
        });
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }
    
    /**
     * Reads until end of stream, logging each line and testing it against every pattern, so a
     * single line can update more than one value.
     */
    private void readOutputStream(BufferedReader standardInputReader) throws IOException {
        // Regular expressions for info
        Pattern progressPattern = Pattern.compile("\\[Progress Info: ?(\\d+)");
        Pattern errorLinePattern = Pattern.compile("error: line: (\\d+)");
        Pattern totalLinesPattern = Pattern.compile("Loadfile records count: (\\d+)");
        Pattern transferModePattern = Pattern.compile("Status - Created transfer client '([^\\']+)' using a best-fit strategy.");
        boolean transferModePatternPrinted = false;

        while (true) {
            String line = standardInputReader.readLine();
            if (line == null) {
                break;
            }        
            LOGGER.info(line);

            // parse line
            Matcher progressMatcher = progressPattern.matcher(line);
            if (progressMatcher.find()) {
                try {
                    // Keeps the maximum, so a late or repeated progress line never moves the count
                    // back: 300 followed by 250 leaves 300.
                    itemsLoadedMetadata.set(Math.max(itemsLoadedMetadata.get(), Integer.parseInt(progressMatcher.group(1))));
                } catch (Exception e) {
                    LOGGER.warn("Cannot extract progress from line", e);
                }                    
            }

            Matcher errorMatcher = errorLinePattern.matcher(line);
            if (errorMatcher.find()) {
                try {
                    int lineId = Integer.parseInt(errorMatcher.group(1));
                    lineIdsFailed.add(lineId);
                } catch (Exception e) {
                    LOGGER.warn("Cannot extract line with error", e);
                }
            }

            // Client exception lines are also surfaced to the user as warnings, not just logged.
            if (line.startsWith("Unhandled Exception:") || line.startsWith("exception:")) {
                addWarning(line);
            }

            if (line.startsWith("Loadfile records count:")) {
                Matcher totalRecordsMatcher = totalLinesPattern.matcher(line);
                if (totalRecordsMatcher.find()) {
                    try {
                        // Only the first total is taken; any later total line is logged as a
                        // duplicate and ignored.
                        if(linesInScope == 0) {
                            linesInScope = Long.parseLong(totalRecordsMatcher.group(1));
                            addExecutionLog(iu.getNumeralString("RelativityCsvOverlayOperation.Log.LinesCount", linesInScope));
                        } else {
                            LOGGER.warn("Duplicate records in overlay found in line " + line);
                        }
                    } catch (Exception e) {
                        LOGGER.warn("Cannot extract lines in scope", e);
                    }
                }
            }         
            
            // The transfer client name is logged at most once per read.
            if (!transferModePatternPrinted) {
                Matcher transferModeMatcher = transferModePattern.matcher(line);
                if (transferModeMatcher.find()) {
                    addExecutionLog(iu.getFormattedString("RelativityCsvOverlayOperation.Log.RelativityTransferMode", transferModeMatcher.group(1)));
                    transferModePatternPrinted = true;
                }
            }

        }
    }
    
    // Loops through Process error stream
    private void readErrorStream(BufferedReader errorReader) throws IOException {
        // read error
        while (true) {
            String line = errorReader.readLine();
            if (line == null) {
                break;
            }
            // Blank lines and lines starting with a space are only logged, so indented
            // continuation text does not flood the warnings.
            if (line.trim().length() > 0 && !line.startsWith(" ")) {
                addWarning(line);
            }
            LOGGER.warn(line);
        }
    }
        
    /**
     * Builds the client command, starts the process, drains both of its streams on separate
     * threads and blocks until it exits.
     */
    private void loadOverlay(String overlayLocation) throws IOException, InterruptedException, ParameterException {
        addExecutionLog(iu.getFormattedString("RelativityCsvOverlayOperation.Log.OverlayLocation", overlayLocation));
        
        String relativityServiceEndpoint = executionContext.evalParameters("{wfn_relativity_service_endpoint}", this);
        String relativityClientVersion = executionContext.evalParameters("{wfn_relativity_client_version}", this);
        
        List<String> command = new ArrayList<>();
        // The executable is found under the binaries location in a folder named by the client
        // version parameter, using Windows path separators.
        command.add(executionContext.binariesLocation + "\\bin\\RelativityClient\\Versions\\" + relativityClientVersion + "\\bin\\RelativityClient.exe");
        // The arguments carry no flag names, so each one is identified only by its position in
        // this list.
        command.add("import");
        // The endpoint type becomes the scheme, followed by the hostname and the service endpoint
        // joined with no separator.
        command.add(relativityEndpointType + "://" + relativityHostname + relativityServiceEndpoint);
        command.add(relativityUsername);
        command.add(relativityPassword);
        command.add(relativityMappingLocation.length() > 0 ? relativityMappingLocation : "none");
        command.add(settingsFile.getAbsolutePath());
        command.add(overlayLocation);
        command.add(relativityWorkspaceId);
        command.add("0");
        command.add(relativityImportThreads);
        command.add(relativityImportThreadTimeout);
        command.add(relativityImportThreadRetries);
        command.add(relativityPatchInvalidEntries);
        
        String commandLine = String.join(" ", command);
        
        // The password is hidden only in the logged text; the process still receives it.
        LOGGER.info("Running: " + commandLine.replace(relativityPassword, "[password]"));
        
        // Execute       
        relativityLoadProcess = Runtime.getRuntime().exec(command.toArray(new String[0]));
       
        // Attach standard out / standard error readers
        BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getInputStream()));        
        BufferedReader errorReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getErrorStream()));
        
        // attach threads
        readStandardOutputThread = new Thread(() -> {
            try {
                try {
                    readOutputStream(standardInputReader);
                } catch (IOException e) {
                    LOGGER.error("Cannot read standard output stream", e);
                    addWarning(e.getLocalizedMessage());
                }
            } finally {
                try {
                    standardInputReader.close();
                } catch (IOException e) {
                    LOGGER.error("Cannot close stream", e);
                }
            }
        });
        readStandardOutputThread.setName("Selmevik Relativity Standard Output Thread");
        readStandardOutputThread.start();
        
        readStandardErrorThread = new Thread(() -> {
            try {
                try {
                    readErrorStream(errorReader);
                } catch (IOException e) {
                    LOGGER.error("Cannot read standard error stream", e);
                    addWarning(e.getLocalizedMessage());
                }
            } finally {
                try {
                    errorReader.close();
                } catch (IOException e) {
                    LOGGER.error("Cannot close stream", e);
                }
            }
        });
        readStandardErrorThread.setName("Selmevik Relativity Standard Error Thread");
        readStandardErrorThread.start();
        
        // wait for process to finish
        int exitCode = relativityLoadProcess.waitFor();
        // The client's output is read to its end before the failed lines are counted.
        readStandardOutputThread.join();
        // A client killed by a stop exits non-zero too; that stays a stop.
        if (exitCode != 0 && !stopRequested) {
            // Thrown to the worker, whose catch masks the password and sets the operation to
            // ERROR.
            throw new IOException("Relativity client exited with code " + exitCode);
        }
    }

    @Override
    public void resumeTriggered() {
        // No resume
    }

    @Override
    public void pauseTriggered() {
       // No pause
    }

    /**
     * Kills the client once a second on a new thread for as long as the state remains STOPPING, so
     * a process that survives one attempt is tried again.
     */
    @Override
    public void stopTriggered() {
        LOGGER.info("Stop triggered");
        Thread thread = new Thread(() -> {
            while(executionState == ExecutionState.STOPPING) {
                stopLoad();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {                    
                }
            }
        });
        thread.setName("Selmevik - Operation " + getName() + " Stop request");
        thread.start();
    }
    
    /**
     * Reports stopped only if the process is no longer alive right after the kill; otherwise the
     * loop in stopTriggered tries again a second later.
     */
    private void stopLoad() {
        if (relativityLoadProcess != null) {
            LOGGER.info("Attempting to destroy Relativity load process");
            try {
                relativityLoadProcess.destroyForcibly();
            } catch (Exception e) {
                LOGGER.error("Cannot destroy Relativity load process", e);
            }
            if(!relativityLoadProcess.isAlive()) {
                // stopped
                trackStopped();
            }
        }
    }

    @Override
    public void updateState() {
        // NOOP
    }
    @Override
    protected double getPercentageComplete() {
        if (linesInScope == 0) {
            // Before the total is known, this returns a small non-zero fraction rather than 0.
            return 0.0001;
        }
        // For example, 250 loaded of 1000 in scope gives 0.25.
        return (double) itemsLoadedMetadata.get() / (double) linesInScope;
    }

    @Override
    public String getPrintablePercentageComplete() {
        // For example, a normalized value of 0.25 with 250 items gives "25.00% / " followed by the
        // loading-items text; while the total is unknown, the parsing text follows instead.
        String result = "";
        double percentageComplete = -1;
        
        // Use normalized value
        percentageComplete = getNormalizedPercentageComplete();
        
        // A NaN value leaves out both the percentage and the separator, so only the status text is
        // shown.
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }
        if (result.length() > 0) {
            result += " / ";
        }
        if (linesInScope == 0) {
            result += iu.getString("RelativityCsvOverlayOperation.Progress.ParsingOverlay");
        } else {
            if (itemsLoadedMetadata != null) {
                result += iu.getNumeralString("RelativityCsvOverlayOperation.Progress.LoadingItems", itemsLoadedMetadata.get());
            }
        }
        return result;
    }

    @Override
    public String getName() {
        return iu.getString("RelativityCsvOverlayOperation.Property.Name");
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void normalize() {
        // NOOP
    }
    
    /**
     * Scans from the start of the workflow and stops at this operation, so only a workspace
     * operation placed before it counts; if there is none, one message is returned.
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();        
        // Detect preceding UseRelativityWorkspaceOperation
        boolean detectedUseRelativityOperation = false;
        for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
            Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);
            if (o instanceof UseRelativityWorkspaceOperation) {
                detectedUseRelativityOperation = true;
                break;
            } else if (o == this) {
                // Reached current operation; break
                break;
            }                
        }
        if (!detectedUseRelativityOperation) {
            prerequisites.add(iu.getString("RelativityCsvOverlayOperation.Prerequisites.MissingRelativityWorkspaceOperation"));
        }
        return prerequisites;
    }
}
