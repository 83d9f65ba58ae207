/*
 * Uploads one or more load files to a Relativity workspace by running an external
 * RelativityClient.exe import for each file in turn, and turns the client's console output into
 * progress, warnings and failed-line counts. startTriggered resolves the connection parameters,
 * then starts a background thread that finds the load files. For each load file that thread writes
 * a temporary JSON settings file and calls uploadLoadfile, which launches the process and starts
 * reader threads. The stdout reader fills the progress counter, record count and failed-line set,
 * which the loop and the percentage getters read afterwards. stopTriggered repeatedly kills the
 * process while the state stays STOPPING.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.security.WinDPAPIEncyptor;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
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

public class RelativityLoadfileUploadOperation extends Operation {
	private static final Logger LOGGER = LogManager.getLogger(RelativityLoadfileUploadOperation.class);
	
	/**
	 * Either a single load file or a folder to search; the default placeholder is resolved in
	 * startTriggered.
	 */
	public String loadfileLocation;
	public String relativityMappingLocation;
	@ExcludeFromPrintableOptions
	public boolean detectExportInParts;
	
	/**
	 * Record count reported by the client for the current load file; 0 means not yet reported,
	 * which both the parser and the progress getters rely on.
	 */
	private transient long linesInScope;
	/**
	 * Line ids reported as failed for the current load file, rebuilt before each upload.
	 */
	private transient Set<Integer> lineIdsFailed;
	/**
	 * Highest progress value parsed from the client output for the current load file.
	 */
	private transient AtomicInteger itemsLoadedMetadata = new AtomicInteger();
	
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
	private transient File settingsFile;
	private transient List<File> loadfiles;
	/**
	 * Index into loadfiles of the file being uploaded; after the last upload it equals
	 * loadfiles.size().
	 */
	private transient int currentLoadfileId;
	
	/**
	 * Set by the output parser when the client reports an unhandled or fatal error, and cleared
	 * before each load file.
	 */
	private transient boolean relativityFatalErrorEncountered;
	
	private transient Process relativityLoadProcess;
	private transient Thread readStandardOutputThread;
	private transient Thread readStandardErrorThread;
	
	public RelativityLoadfileUploadOperation() {
		loadfileLocation = "{last_export_folder}";
		this.relativityMappingLocation = "";
		this.requiresCase = false;
		this.detectExportInParts = true;
	}
	
	@Override
	public void startTriggered() throws Exception {
		this.loadfileLocation = executionContext.evalParameters(this.loadfileLocation,this);
		this.loadfiles = new ArrayList<>();
		
		//Build parameters
		this.relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
		this.relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
		this.relativityFolderId = executionContext.evalParameters("{relativity_folder_id}", this);
		this.relativityMappingLocation = executionContext.evalParameters(this.relativityMappingLocation, this);
		this.relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
		this.relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
		this.relativityImportThreads = executionContext.evalParameters("{wfn_relativity_import_threads}", this);
		this.relativityImportThreadTimeout = executionContext.evalParameters("{wfn_relativity_import_thread_timeout}", this);
		this.relativityImportThreadRetries = executionContext.evalParameters("{wfn_relativity_import_thread_retries}", this);
		this.relativityPatchInvalidEntries = executionContext.evalParameters("{wfn_relativity_patch_invalid_entries}", this);
		
		// The password is fetched through evalProtectedParameter rather than evalParameters like
		// the other values.
		this.relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
		
		// The location is checked before the worker thread starts, so a missing path fails
		// startTriggered directly instead of setting the ERROR state.
		final File exportLocationFile = new File(this.loadfileLocation);
		if(!exportLocationFile.exists()) {
			throw new FileNotFoundException(iu.getFormattedString("RelativityLoadfileUploadOperation.Exception.LocationNotFound", exportLocationFile.getAbsoluteFile()));
		}
		
		// The discovery and upload work runs on this thread, so startTriggered returns at once and
		// the outcome is reported through exception, executionState or trackFinished.
		startTriggerThread = new Thread( () -> {
			try {
				if(exportLocationFile.isFile()) {
					loadfiles.add(exportLocationFile);
				} else if(exportLocationFile.isDirectory()) {
					List<File> candidateFolders = new ArrayList<>();
					candidateFolders.add(exportLocationFile);
					if(detectExportInParts) {
						addExecutionLog(iu.getString("RelativityLoadfileUploadOperation.Log.DetectExportInParts"));
						for(File folder : exportLocationFile.listFiles()) {
							// Subfolders are taken in the order listFiles returns them, which the
							// platform does not guarantee to be sorted, so parts may be uploaded
							// out of name order.
							if(folder.isDirectory() && folder.getName().startsWith("Part")) {
								candidateFolders.add(folder);
							}
						}
					}
					
					for(File folder : candidateFolders) {
						File candidateLoadfile = new File(folder.getAbsolutePath()+"/loadfile.dat");
						if(candidateLoadfile.exists()) {
							addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.DetectedLoadfile", candidateLoadfile.getAbsolutePath()));
							loadfiles.add(candidateLoadfile);
						}
						// Numbered files are probed from 1 upward and the search stops at the
						// first gap: with loadfile_1.dat and loadfile_2.dat present but
						// loadfile_3.dat absent, a loadfile_4.dat is never found.
						for(int i=1;i<999999;i++) {
							candidateLoadfile = new File(folder.getAbsolutePath()+"/loadfile_"+i+".dat");
							if(candidateLoadfile.exists()) {
								addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.DetectedLoadfile", candidateLoadfile.getAbsolutePath()));
								loadfiles.add(candidateLoadfile);
							} else {
								break;
							}
						}
					}
				}
				// An empty list ends the thread with ERROR before any process is started; the
				// finally block still runs but settingsFile is still null here.
				if(loadfiles.size()==0) {
					this.exception = new Exception(iu.getFormattedString("RelativityLoadfileUploadOperation.Exception.NoLoadfilesFoundAt", exportLocationFile.getAbsoluteFile()));
					this.executionState = ExecutionState.ERROR;
					return;
				}

				try {
					// The password is replaced by the output of WinDPAPIEncyptor.encrypt before
					// being passed to the client; if that throws IOException, only a warning is
					// logged and the unchanged value is used.
					this.relativityPassword = new WinDPAPIEncyptor().encrypt(this.relativityPassword);
				} catch (IOException e) {
					LOGGER.warn("Cannot encrypt password", e);
				}
				currentLoadfileId=0;
				for(File loadfile: loadfiles) {
					// Progress is tracked per load file, so the counter starts from zero for each
					// part.
					this.itemsLoadedMetadata = new AtomicInteger(0);
					
					// A NATIVE folder next to the load file decides whether the native copy
					// setting is written into the settings file at all.
					boolean exportFileTypeNative = new File(loadfile.getParentFile().getAbsolutePath()+"/NATIVE").exists(); 
					this.lineIdsFailed = new HashSet<>();
					this.relativityFatalErrorEncountered = false;
	
					//Create settings file
					this.settingsFile = File.createTempFile("SelmevikRelativitySettings", ".json");
					String nativeSettings = "\"NativeCopyMode\":\"CopyFiles\",";
					
					//Native Copy Mode
					final String relativityNativeCopyModeParameterName = "{relativity_native_copy_mode}";
					String relativityNativeCopyMode = executionContext.evalParameters(relativityNativeCopyModeParameterName, this);
					if(relativityNativeCopyMode != relativityNativeCopyModeParameterName) {
						nativeSettings = "\"NativeCopyMode\":\"" + relativityNativeCopyMode + "\",";
						addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.RelativityNativeCopyMode", nativeSettings));
					}
					
					//Overwrite Mode
					String overwriteMode = "Append";
					final String relativityOverwriteModeParameterName = "{relativity_overwrite_mode}";
					String relativityOverwriteMode = executionContext.evalParameters(relativityOverwriteModeParameterName, this);
					if(relativityOverwriteMode != relativityOverwriteModeParameterName) {
						overwriteMode = relativityOverwriteMode;
						addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.RelativityOverwriteMode", overwriteMode));
					}
					
					//Write settings file
					try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.settingsFile), StandardCharsets.UTF_8))) {
						// Writes a single-line JSON object, for example
						// {"OverwriteMode":"Append","SendEmailOnCompletion":"False","TextFieldIsFilePath":"True"}
						// when no NATIVE folder exists and no override applies.
						bufferedWriter.write("{"+ (exportFileTypeNative ? nativeSettings : "") + "\"OverwriteMode\":\"" + overwriteMode + "\",\"SendEmailOnCompletion\":\"False\",\"TextFieldIsFilePath\":\"True\"}");
					}
					
					// Blocks until the client process exits and its standard output has been fully
					// parsed, so lineIdsFailed and the fatal flag below are complete.
					uploadLoadfile(loadfile.getAbsolutePath());

					try {
						settingsFile.delete();
					} catch(Exception e) {
						LOGGER.warn("Cannot delete temporary file",e);
					}
	
					// The warning text depends on whether a fatal error occurred, and in both
					// cases it carries the number of failed line ids.
					if(lineIdsFailed.size()>0 || relativityFatalErrorEncountered) {
						if(relativityFatalErrorEncountered) {
							addWarning(iu.getNumeralString("RelativityLoadfileUploadOperation.Warning.LineIdsCouldNotBeFullyLoadedIntoRelativityError", lineIdsFailed.size()));
						} else {
							addWarning(iu.getNumeralString("RelativityLoadfileUploadOperation.Warning.LineIdsCouldNotBeFullyLoadedIntoRelativity", lineIdsFailed.size()));
						}
					}
					// Resetting to 0 lets the parser accept the next load file's record count,
					// since it only takes the first count while the value is 0.
					this.linesInScope = 0;
					currentLoadfileId++;
				}
			} catch(InterruptedException e) {
				LOGGER.error("Aborting operation");
				stopLoad();
				this.executionState = ExecutionState.ERROR;
			} catch(Exception e) {
				LOGGER.error("Operation unchecked exception", e);
				String message = ExceptionUtils.getExceptionPrintableMessage(e);
				// The password is masked in the stored error message; the value masked is whatever
				// the field holds at that moment, which is the output of WinDPAPIEncyptor.encrypt
				// when that call succeeded.
				if(message != null && relativityPassword != null)
					message = message.replace(relativityPassword, "**********");
				this.exception = new Exception(message);
				this.executionState = ExecutionState.ERROR;
				return;
			} finally {
				// The settings file is also deleted when an upload fails or is stopped.
				if(settingsFile!=null) {
					settingsFile.delete();
				}
			}
			trackFinished();
		});
		startTriggerThread.setName("Selmevik - Operation "+getName());
		startTriggerThread.start();
	}
	
	/**
	 * Parses each line of client standard output, which is always written to the log, and matches
	 * it against progress, error-line, record-count, fatal-error and transfer-mode patterns
	 * independently, so one line can update several counters.
	 */
	private void readOutputStream(BufferedReader standardInputReader) throws IOException {
		String line;
		int lastObservedProgress = 0;
		boolean fatalErrorEncountered = false;
		Pattern progressPattern = Pattern.compile("\\[Progress Info: ?(\\d+)");
		Pattern errorLinePattern = Pattern.compile("error: line: (\\d+)");
		Pattern totalLinesPattern = Pattern.compile("Loadfile records count: (\\d+)");
		Pattern transferModePattern = Pattern.compile("Status - Created transfer client '([^\\']+)' using a best-fit strategy.");
		boolean transferModePatternPrinted = false;
		
		while((line = standardInputReader.readLine()) != null) {
			LOGGER.info(line);
			
			Matcher progressMatcher = progressPattern.matcher(line);
			if (progressMatcher.find()) {
				try {
					lastObservedProgress = Integer.parseInt(progressMatcher.group(1));
					// Math.max keeps the shown progress from going backwards if the client prints
					// a lower value later.
					itemsLoadedMetadata.set(Math.max(itemsLoadedMetadata.get(), Integer.parseInt(progressMatcher.group(1))));
				} catch(Exception e) {
					LOGGER.warn("Cannot extract progress from line", e);
				}
			}
			
			Matcher errorMatcher = errorLinePattern.matcher(line);
			if(errorMatcher.find()) {
				try {
					int lineId = Integer.parseInt(errorMatcher.group(1));
					lineIdsFailed.add(lineId);
				} catch(Exception e) {
					LOGGER.warn("Cannot extract line with error", e);
				}
			}
			
			// On the first fatal line every id from the last progress value up to the record count
			// is marked failed: with 100 records and progress 40, ids 40 to 99 are added, 60 in
			// total.
			if(line.startsWith("Unhandled Exception:") || line.startsWith("exception:") || line.contains("fatal error: ")) {
				if(!fatalErrorEncountered) {
					for(int lineId=lastObservedProgress;lineId<linesInScope;lineId++) {
						lineIdsFailed.add(lineId);
					}
					fatalErrorEncountered = true;
					relativityFatalErrorEncountered = true;
					// The text from the first colon onward, colon included, is added to the
					// warning; later fatal lines are added as plain warnings.
					addWarning(iu.getFormattedString("RelativityLoadfileUploadOperation.Warning.LoadingToRelativityFatalErrors", line.substring(line.indexOf(":"))));
				} else {
					addWarning(line.substring(line.indexOf(":")));
				}
			}
			if(line.startsWith("Loadfile records count:")) {
				Matcher totalRecordsMatcher = totalLinesPattern.matcher(line);
				if(totalRecordsMatcher.find()) {
					try {
						// Only the first record count is used; further counts in the same run are
						// logged as duplicates and ignored.
						if(linesInScope == 0) {
							linesInScope = Long.parseLong(totalRecordsMatcher.group(1));
							addExecutionLog(iu.getNumeralString("RelativityLoadfileUploadOperation.Log.DocumentCount",linesInScope));
						} else {
							LOGGER.warn("Duplicate records in overlay found in line "+line);
						}
					} catch(Exception e) {
						LOGGER.warn("Cannot extract lines in scope",e);
					}
				}
			}
			// The transfer client name is reported once per upload, even if the pattern appears
			// again.
			if(!transferModePatternPrinted) {
				Matcher transferModeMatcher = transferModePattern.matcher(line);
				if(transferModeMatcher.find()) {
					addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.RelativityTransferMode", transferModeMatcher.group(1)));
					transferModePatternPrinted = true;
				}
			}
		}
	}
	
	/**
	 * Every standard error line is logged, but only non-blank lines that do not start with a space
	 * become warnings.
	 */
	private void readErrorStream(BufferedReader errorReader) throws IOException {
		String line;
		while((line = errorReader.readLine()) != null) {
			if(line.trim().length()>0 && !line.startsWith(" ")) {
				addWarning(line);
			}
			LOGGER.warn(line);
		}
	}
	
	/**
	 * Builds the client command line from the fields resolved in startTriggered plus the current
	 * settings file, runs it, and waits until it ends; the positional argument order is fixed by
	 * this list.
	 */
	private void uploadLoadfile(String loadfileLocation) throws IOException, InterruptedException, ParameterException {
		addExecutionLog(iu.getFormattedString("RelativityLoadfileUploadOperation.Log.UploadLoadfile", loadfileLocation));
		
		String relativityServiceEndpoint = executionContext.evalParameters("{wfn_relativity_service_endpoint}", this);
		String relativityClientVersion = executionContext.evalParameters("{wfn_relativity_client_version}", this);
		
		List<String> command = new ArrayList<>();
		command.add(executionContext.binariesLocation + "\\bin\\RelativityClient\\Versions\\"+relativityClientVersion+"\\bin\\RelativityClient.exe");
		command.add("import");
		command.add(relativityEndpointType + "://"+relativityHostname+relativityServiceEndpoint);
		command.add(relativityUsername);
		command.add(relativityPassword);
		// An empty mapping location is passed as the literal argument "none".
		command.add(relativityMappingLocation.length()>0? relativityMappingLocation : "none");
		command.add(settingsFile.getAbsolutePath());
		command.add(loadfileLocation);
		command.add(relativityWorkspaceId);
		command.add(relativityFolderId);
		command.add(relativityImportThreads);
		command.add(relativityImportThreadTimeout);
		command.add(relativityImportThreadRetries);
		command.add(relativityPatchInvalidEntries);
		
		String commandLine = String.join(" ", command);
		// The password argument is masked only in this log line; the process itself receives it in
		// plain form.
		LOGGER.info("Running: " + commandLine.replace(relativityPassword,"[password]"));
		
        // Passing an array runs the executable directly with each element as one argument, so
        // values containing spaces are not split.
        this.relativityLoadProcess = Runtime.getRuntime().exec(command.toArray(new String[0]));
        
		BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getInputStream()));
		BufferedReader errorReader = new BufferedReader(new InputStreamReader(relativityLoadProcess.getErrorStream()));
		
		// Each output stream gets its own reader thread so a full stderr or stdout buffer cannot
		// block the client.
		readStandardOutputThread = new Thread(() -> {
			try {
				readOutputStream(standardInputReader);
			} catch (IOException e) {
				LOGGER.error("Cannot read standard output stream",e);
				addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
			} finally {
				try {
					standardInputReader.close();
				} catch (IOException e) {
					LOGGER.error("Cannot close stream",e);
				}
			}
		});
		readStandardOutputThread.setName("Selmevik Relativity Standard Output Thread");
		readStandardOutputThread.start();
		
		readStandardErrorThread = new Thread(() -> {
			try {
				readErrorStream(errorReader);
			} catch (IOException e) {
				LOGGER.error("Cannot read standard error stream",e);
				addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
			} finally {
				try {
					errorReader.close();
				} catch (IOException e) {
					LOGGER.error("Cannot close stream",e);
				}
			}
		});
		readStandardErrorThread.setName("Selmevik Relativity Standard Error Thread");
		readStandardErrorThread.start();
		
        // waitFor only covers the process; the stderr reader thread is not joined, so late stderr
        // warnings may arrive after this method returns.
        relativityLoadProcess.waitFor();
        // The client's output is read to its end before the failed lines are counted.
        readStandardOutputThread.join();
	}

	@Override
	public void resumeTriggered() {
	}

	@Override
	public void pauseTriggered() {
	}

	@Override
	public void stopTriggered() {
		LOGGER.info("Stop triggered");
		
		Thread t = new Thread ( () -> {
			// Kills the process again every second for as long as the state stays STOPPING.
			while(this.executionState==ExecutionState.STOPPING) {
				stopLoad();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					//Ignore
				}
			}
		});
		
		t.setName("Selmevik - Operation "+getName()+" Stop request");
		t.start();
	}

	@Override
	public void updateState() {
	}
	
	/**
	 * Does nothing until a process has been started; otherwise interrupts the worker thread,
	 * force-kills the client and reports the stop once the process is no longer alive.
	 */
	private void stopLoad() {
		if(this.relativityLoadProcess!=null) {
			LOGGER.info("Attempting to destroy Relativity load process");
			try {
				startTriggerThread.interrupt();
			} catch(Exception e) {
				LOGGER.error("Cannot interrupt thread",e);
			}
			try {
				relativityLoadProcess.destroyForcibly();
			} catch(Exception e) {
				LOGGER.error("Cannot destroy Relativity load process",e);
			}
			
			if(!relativityLoadProcess.isAlive()) {
				trackStopped();
			}
		}
	}
	
	/**
	 * Returns the fraction of the current load file loaded, or 0.0001 before the record count is
	 * known, which also avoids dividing by zero.
	 */
	private double getPartPercentageComplete() {
		if(linesInScope==0) {
			return 0.0001;
		}
		double result = (double)itemsLoadedMetadata.get()/linesInScope;
		LOGGER.debug(result+"\tPart "+currentLoadfileId+"\t"+linesInScope+"\t"+itemsLoadedMetadata.get());
		return result;
	}
	
	@Override
	protected double getPercentageComplete() {
		if(loadfiles.size()>0) {
			// Completed parts count as whole units: with 3 load files, index 1 and half of the
			// current part loaded, the result is (0.5 + 1) / 3 = 0.5.
			return (getPartPercentageComplete() + currentLoadfileId) / loadfiles.size();
		} else {
			return 0.0;
		}
	}
	
	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		
		double percentageComplete = -1;
		
		percentageComplete = getNormalizedPercentageComplete();

		if(!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete*100);
		}
		if(result.length()>0) {
			result += " / ";
		}
		
		if(loadfiles!=null && loadfiles.size()>1) {
			// The index is clamped because it equals loadfiles.size() once the last part has
			// finished.
			File currentLoadfile = loadfiles.get(Math.min(currentLoadfileId, loadfiles.size()-1));
			result += currentLoadfile.getParentFile().getName() + " / ";
		}

		// Until the client reports a record count the text says the load file is still being
		// parsed instead of showing a loaded count.
		if(linesInScope==0) {
			result += iu.getString("RelativityLoadfileUploadOperation.Progress.ParsingLoadfile");
		} else if(itemsLoadedMetadata!=null) {
			result += iu.getNumeralString("RelativityLoadfileUploadOperation.Progress.LoadingProcessed", itemsLoadedMetadata.get());
		}
		return result;
	}
	
	@Override
	public String getName() {
		return iu.getString("RelativityLoadfileUploadOperation.Property.Name");
	}
	
	@Override
	public String toString(){
		return getName();
	}
	
	@Override
	public void normalize() {
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();
		boolean detectedUseRelativityOperation = false;
		// Walks the workflow's operations in order and stops at this operation, so a
		// UseRelativityWorkspaceOperation only counts when it comes before this one.
		for(int i=0;i<executionContext.workflowExecution.getWorkflow().operations.size();i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);
			if (o instanceof UseRelativityWorkspaceOperation) {
				detectedUseRelativityOperation = true;
				break;
			} else if(o==this) {
				break;
			}
		}
		if(!detectedUseRelativityOperation) {
			prerequisites.add(iu.getString("RelativityLoadfileUploadOperation.Prerequisites.MissingUseRelativityWorkspaceOperation"));
		}
		return prerequisites;
	}
}
