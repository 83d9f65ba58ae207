/*
 * Runs a configured program as a workflow step and turns what it prints into log entries and
 * warnings. startTriggered fills parameters into the location, arguments and working directory and
 * checks that the location exists. It then starts a worker thread, which calls
 * runExternalApplication to launch the process and two reader threads, and then waitForIo to wait
 * for all three. The process and reader threads sit in fields shared with stopLoad, stopTriggered
 * and getPrintablePercentageComplete, so a stop request on another thread can kill the process and
 * interrupt the readers. A nonzero exit value gives a warning, not an error.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class RunExternalApplicationOperation extends Operation {

	private static final Logger LOGGER=LogManager.getLogger(RunExternalApplicationOperation.class);

	/**
	 * These may hold parameter placeholders; startTriggered overwrites them with the evaluated
	 * text, so the fields keep the resolved values after a run.
	 */
	public String applicationLocation;
	public String applicationArguments;
	public String applicationWorkingDirectory;

	private transient boolean externalApplicationFatalErrorOccurred=false;

	private transient Process externalApplicationLoadProcess;
	private transient Thread readStandardOutputThread;
	private transient Thread readStandardErrorThread;

	public RunExternalApplicationOperation() {
		applicationLocation="";
		applicationArguments="";
		applicationWorkingDirectory="";
		requiresCase=false;
	}

	@Override
	protected void startTriggered() throws Exception {
		// The location is always evaluated, while the arguments and working directory are
		// evaluated only when non-empty.
		applicationLocation=executionContext.evalParameters(applicationLocation,this);
		if(applicationArguments!=null && !applicationArguments.equals("")) {
			applicationArguments=executionContext.evalParameters(applicationArguments,this);
		}
		if(applicationWorkingDirectory!=null && !applicationWorkingDirectory.equals("")) {
			applicationWorkingDirectory=executionContext.evalParameters(applicationWorkingDirectory,this);
		}

		File externalApplication=new File(applicationLocation);
		// This check runs on the calling thread, so a missing path makes startTriggered throw
		// before any worker thread exists.
		if(!externalApplication.exists()) {
			throw new FileNotFoundException(iu.getFormattedString("RunExternalApplicationOperation.Exception.FileNotFound",externalApplication.getAbsolutePath()));
		}

		Runnable runnableRunExternalApplication=() -> {
			try {
				// Only a regular file is launched; a directory skips straight to the validity
				// check below and ends in ERROR.
				if(externalApplication.isFile()) {
					runExternalApplication();
					waitForIo();
					// waitForIo sets the interrupt flag again when a stop interrupts it, so the
					// run returns here without trackFinished and stopLoad or stopTriggered finish
					// the stop.
					if(Thread.currentThread().isInterrupted()) {
						return;
					}
					if(externalApplicationFatalErrorOccurred) {
						addWarning(iu.getString("RunExternalApplicationOperation.Warning.FatalError"));
					}else if(externalApplicationLoadProcess!=null){
						// exitValue cannot fail here because waitFor has returned; for example
						// exit 2 is logged as a warning, while exit 0 only goes to the execution
						// log.
						int exitValue=externalApplicationLoadProcess.exitValue();
						if(exitValue!=0) {
							addWarning(iu.getFormattedString("RunExternalApplicationOperation.Log.ExitValue",exitValue));
						}else {
							addExecutionLog(iu.getFormattedString("RunExternalApplicationOperation.Log.ExitValue",exitValue));
						}
					}
				}
				// A path that is not a file, or that canExecute reports as not executable, sets
				// ERROR and returns without trackFinished.
				if(!externalApplication.isFile() || !externalApplication.canExecute()) {
					exception=new Exception(iu.getFormattedString("RunExternalApplicationOperation.Exception.NotValidFile",externalApplication.getAbsolutePath()));
					executionState=ExecutionState.ERROR;
					return;
				}
			}catch(Exception e) {
				LOGGER.error("Operation unchecked exception",e);
				String message=ExceptionUtils.getExceptionPrintableMessage(e);
				exception=new Exception(message);
				executionState=ExecutionState.ERROR;
				stopLoad(true);
				return;
			}
			// Reached only when the file was run and neither the interrupt check nor the validity
			// check returned early.
			trackFinished();
		};

		startTriggerThread=new Thread(runnableRunExternalApplication);
		startTriggerThread.setName("Selmevik - Operation "+getName());
		startTriggerThread.start();
	}

	/**
	 * Each line is copied to the execution log until end of stream; Thread.interrupted also clears
	 * the flag, so a stop ends the loop once.
	 */
	public void readOutputStream(BufferedReader standardInputReader) throws IOException {
		String line="";
		while((line=standardInputReader.readLine())!=null){
			if(Thread.interrupted()) {
				return;
			}
			addExecutionLog(line);
		}
	}

	public void readErrorStream(BufferedReader errorReader) throws IOException {
		String line;
		while((line=errorReader.readLine())!=null){
			if(Thread.interrupted()) {
				return;
			}
			// Blank lines and lines starting with a space are only written to the log4j log and
			// never become operation warnings.
			if(line.trim().length()>0 && !line.startsWith(" ")) {
				addWarning(line);
			}
			LOGGER.warn(line);
		}
	}

	/**
	 * Waits for both reader threads after the process, so every output line is logged before the
	 * exit value. An interrupt ends the wait early, is logged and the interrupt flag is set again.
	 */
	private void waitForIo() {
		try {
			externalApplicationLoadProcess.waitFor();
			readStandardOutputThread.join();
			readStandardErrorThread.join();
		}catch(InterruptedException e) {
			LOGGER.warn("Thread interrupted");
			Thread.currentThread().interrupt();
		}

	}

	/**
	 * Try to run the application
	 * @throws IOException In case of missing application
	 * @throws InterruptedException In case of unexpected failures
	 */
	public void runExternalApplication() throws IOException,InterruptedException {
		addExecutionLog(iu.getFormattedString("RunExternalApplicationOperation.Log.StartingApplication",applicationLocation));

		// The location is passed as one element. The arguments are split on whitespace and quotes
		// are not interpreted.
		String command=applicationLocation+" "+applicationArguments;
		List<String> commandParts=new ArrayList<>();
		commandParts.add(applicationLocation);
		// Example: location /opt/t and arguments "-x 1" give the array [/opt/t, -x, 1].
		StringTokenizer argumentTokenizer=new StringTokenizer(String.valueOf(applicationArguments));
		while(argumentTokenizer.hasMoreTokens()) {
			commandParts.add(argumentTokenizer.nextToken());
		}

		// Staying null makes the child inherit this JVM's working directory; an invalid directory
		// is only logged and the run goes on.
		File activeWorkingDirectory=null;
		if(applicationWorkingDirectory!=null && !applicationWorkingDirectory.equals("")) {
			File workingDirectory=new File(applicationWorkingDirectory);
			if(workingDirectory.exists() && workingDirectory.isDirectory()){
				activeWorkingDirectory=workingDirectory;
			}else{
				addExecutionLog(iu.getFormattedString("RunExternalApplicationOperation.Log.NotValidWorkingDirectory",workingDirectory.getAbsolutePath()));
			}
		}


		LOGGER.info("Command: "+command);
		externalApplicationLoadProcess=Runtime.getRuntime().exec(commandParts.toArray(new String[0]),null,activeWorkingDirectory);

		LOGGER.info("Application Running");
		BufferedReader standardInputReader=new BufferedReader(new InputStreamReader(externalApplicationLoadProcess.getInputStream()));
		BufferedReader errorReader=new BufferedReader(new InputStreamReader(externalApplicationLoadProcess.getErrorStream()));

		// Both pipes are drained on their own threads at the same time, so the child is not
		// blocked writing to a full output or error pipe.
		readStandardOutputThread=new Thread(() -> {
			try {
				readOutputStream(standardInputReader);
			} catch (IOException e) {
				LOGGER.error("Cannot read standard output stream",e);
				addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
			} finally {
				try {
					standardInputReader.close();
				} catch (IOException e) {
					LOGGER.error("Cannot close stream", e);
				}
			}
		});
		readStandardOutputThread.setName("Selmevik Run External Application Standard Output Thread");
		readStandardOutputThread.start();

		readStandardErrorThread=new Thread(() -> {
			try {
				readErrorStream(errorReader);
			} catch (IOException e) {
				LOGGER.error("Cannot read standard error stream",e);
				addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));
			} finally {
				try {
					errorReader.close();
				} catch (IOException e) {
					LOGGER.error("Cannot close stream", e);
				}
			}
		});
		readStandardErrorThread.setName("Selmevik Run External Application Standard Error Thread");
		readStandardErrorThread.start();
	}

	@Override
	protected void resumeTriggered() {
		//Not implemented yet
	}

	@Override
	protected void pauseTriggered() {
		//Not implemented yet
	}

	@Override
	protected void stopTriggered() {
		LOGGER.info("Stop triggered");
		Thread thread=new Thread(() -> {
			while(executionState==ExecutionState.STOPPING){
				stopLoad(false);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					LOGGER.warn("Thread interrupted, attempting to stop process", e);
					Thread.currentThread().interrupt();
				}
			}
		});
		thread.setName("Selmevik - Operation "+getName()+" Stop request");
		thread.start();
	}
	/**
	 * Interrupts the worker thread so waitForIo returns, kills the process and interrupts both
	 * readers; it does nothing before the process has been started.
	 */
	private void stopLoad(boolean silent) {
		if(externalApplicationLoadProcess!=null){
			LOGGER.info("Attempting to destroy external application load process");
			try {
				startTriggerThread.interrupt();
			}catch(Exception e) {
				LOGGER.error("Cannot interrupt thread",e);
			}
			try {
				externalApplicationLoadProcess.destroyForcibly();
			}catch(Exception e) {
				LOGGER.error("Cannot destroy external application process",e);
			}
			if(readStandardErrorThread!=null) {
				readStandardErrorThread.interrupt();
			}
			if(readStandardOutputThread!=null) {
				readStandardOutputThread.interrupt();
			}
			// Right after destroyForcibly the process may still be alive; trackStopped then waits
			// for a later poll from stopTriggered.
			if(!silent && !externalApplicationLoadProcess.isAlive()) {
				trackStopped();
			}
		}
	}

	@Override
	public void updateState() {
		//Not implemented
	}

	@Override
	protected double getPercentageComplete() {
		//Not implemented
		return 0.0;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result="";
		// The text is empty while the process or a reader is still running, "starting" before
		// launch and "finished" only once all three have ended.
		if(externalApplicationLoadProcess==null){
			result=iu.getString("RunExternalApplicationOperation.Progress.StartingApplication");
		}else if(!externalApplicationLoadProcess.isAlive() && readStandardErrorThread!=null && !readStandardErrorThread.isAlive() && readStandardOutputThread!=null && !readStandardOutputThread.isAlive()) {
			result=iu.getString("RunExternalApplicationOperation.Progress.Finished");
		}
		return result;
	}

	@Override
	public String getName() {
		return iu.getString("RunExternalApplicationOperation.Property.Name");
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void normalize() {
		//Not implemented
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();
		// An empty string, null or a single space counts as no location.
		if(applicationLocation==null || applicationLocation.equals("") || applicationLocation.equals(" ")) {
			prerequisites.add(iu.getString("RunExternalApplicationOperation.Prerequisites.ApplicationLocationMustBeSpecified"));
		}
		return prerequisites;
	}

}
