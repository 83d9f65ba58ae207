/*
 * Runs a user workflow script alongside a workflow execution and calls its
 * workflowExecutionProgress function as the workflow advances; the script's file extension picks
 * Python, JavaScript or Ruby. The constructor builds the engine and binds the version strings, the
 * parameters and a script-facing execution wrapper into engine scope. It routes the script's
 * printed output into the workflow log, then compiles and runs the script once so its functions
 * exist. Of the listener events, only progress reports and finished operations reach the script,
 * both through triggerCallback, which wraps the operation at the given position in a
 * WorkflowExecutionProgressEvent.
 */
package com.selmevik.workflowfornuix.execution.events;

import com.google.common.io.Files;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.LineOutputStream;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.operations.ScriptParameters;
import com.selmevik.workflowfornuix.execution.operations.ScriptWorkflowExecution;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.LogLevel;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.general.WorkflowExecutionEvent;
import com.selmevik.workflowfornuix.ui.general.WorkflowExecutionListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ScriptWorkflowExecutionListener implements WorkflowExecutionListener {
	private static final Logger LOGGER = LogManager.getLogger(WorkflowExecutionListener.class);
	private ExecutionContext executionContext;
	private ScriptContext simpleScriptContext;

	private ScriptEngine scriptEngine;
	private StringBuffer scriptOutput;
	private StringBuffer scriptError;

	private ScriptWorkflowExecution scriptWorkflowExecution;

	private Invocable invocable;

	/**
	 * Throws IllegalArgumentException for an unsupported extension and for a script that cannot be
	 * read, compiled or run, so a listener only exists once its script has loaded.
	 */
	public ScriptWorkflowExecutionListener(String scriptLocation, ExecutionContext executionContext) {
		this.executionContext = executionContext;

		ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
		String fileExtension = Files.getFileExtension(scriptLocation).toLowerCase();

		// Only the extension picks the language: "run.PY" is lower-cased to "py" and gets the
		// python engine.
		switch (Files.getFileExtension(scriptLocation).toLowerCase()){
			case "py":
				scriptEngine = scriptEngineManager.getEngineByName("python");
				break;
			case "js":
				scriptEngine = scriptEngineManager.getEngineByName("ECMAScript");
				break;
			case "rb":
				scriptEngine = scriptEngineManager.getEngineByName("ruby");
				break;
			default:
				throw new IllegalArgumentException("Cannot initialize Workflow Execution script. Unsupported script file extension " + fileExtension);
		}

		// The attributes and writers set on this context below are what the compiled code sees,
		// since it runs against the engine's own context.
		simpleScriptContext = scriptEngine.getContext();

		// SELMEVIK Version
		simpleScriptContext.setAttribute("SELMEVIK_VERSION", executionContext.getVersion(), ScriptContext.ENGINE_SCOPE);

		// Nuix Version
		if (executionContext.nuixVersion != null) {
			simpleScriptContext.setAttribute("NUIX_VERSION", executionContext.nuixVersion.toString(), ScriptContext.ENGINE_SCOPE);
		}

		// Parameters
		ScriptParameters scriptParameters = new ScriptParameters(executionContext, null);

		simpleScriptContext.setAttribute("parameters", scriptParameters, ScriptContext.ENGINE_SCOPE);
		// The same object is bound under a plain and a dollar-prefixed name, so scripts can use
		// either spelling.
		simpleScriptContext.setAttribute("$parameters", scriptParameters, ScriptContext.ENGINE_SCOPE);

		// Workflow Execution
		scriptWorkflowExecution = new ScriptWorkflowExecution(executionContext.workflowExecution);

		simpleScriptContext.setAttribute("workflowExecution", scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);
		simpleScriptContext.setAttribute("$workflowExecution", scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);

		// Snake-case names bind the same wrapper again.
		simpleScriptContext.setAttribute("workflow_execution", scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);
		simpleScriptContext.setAttribute("$workflow_execution", scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);

		// Special script output handling
		scriptOutput = new StringBuffer();
		scriptError = new StringBuffer();

		LineOutputStream lineOutputStream = new LineOutputStream();
		// Each full line the script prints goes to the application log and, prefixed with "> ", to
		// the workflow log.
		lineOutputStream.addListener(line -> {
			LOGGER.info(line);
			executionContext.workflowExecution.log("> " + line);
		});
		// With autoflush, each println flushes straight into the line stream instead of waiting in
		// the writer's buffer.
		simpleScriptContext.setWriter(new PrintWriter(lineOutputStream, true));

		LineOutputStream lineErrorOutputStream = new LineOutputStream();
		// Lines on the error stream go to the workflow log as warnings, without the prefix.
		lineErrorOutputStream.addListener(line -> executionContext.workflowExecution.log(line, LogLevel.WARNING));
		simpleScriptContext.setErrorWriter(new PrintWriter(lineErrorOutputStream, true));

		File file = new File(scriptLocation);
		// ScriptEngine.FILENAME is the standard key engines can use to name the source file, here
		// given as an absolute path.
		simpleScriptContext.setAttribute(ScriptEngine.FILENAME, file.getAbsolutePath(), ScriptContext.ENGINE_SCOPE);

		// Initialize script
		try {
			LOGGER.info("Initializing execution script");
			// Compile
			Compilable compilable = (Compilable) scriptEngine;
			// Compiling needs an engine that implements Compilable; the file text is read with its
			// encoding detected.
			CompiledScript compiledCode = compilable.compile(FileUtils.readFileWithAutodetectEncoding(new File(scriptLocation)));

			// Initialize
			compiledCode.eval();
			invocable = (Invocable) scriptEngine;

			LOGGER.info("Script initialized successfully");
		} catch (ScriptException | IOException e) {
			LOGGER.error("Cannot register script", e);
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {}

	@Override
	public void workflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {}

	@Override
	public void workflowExecutionStateChanged(WorkflowExecutionEvent workflowExecutionEvent, ExecutionState executionState) {}

	@Override
	public void workflowExecutionProgress(WorkflowExecutionEvent workflowExecutionEvent, int operationWithProgressPosition) {
		triggerCallback(operationWithProgressPosition);
	}

	@Override
	public void workflowExecutionPrerequisiteError(WorkflowExecutionEvent workflowExecutionEvent, String errorTitle, String errorMessage, String detailedHtmlErrorMessage, Exception e) {}

	@Override
	public void workflowExecutionLog(WorkflowExecutionEvent workflowExecutionEvent, String logMessage, LogLevel logLevel) {}

	@Override
	public void beforeOperationStart(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {}

	@Override
	public void afterOperationFinish(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, boolean operationIsLast) {
		// After each finished operation, the script is told the execution's current position.
		triggerCallback(executionContext.workflowExecution.getWorkflowExecutionPosition());
	}

	@Override
	public void afterOperationError(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {}

	/**
	 * The position must be a valid index into the workflow's operations list; the event's source
	 * and its workflow execution are the same wrapper.
	 */
	void triggerCallback(int operationWithProgressPosition){
		WorkflowExecutionProgressEvent workflowExecutionProgressEvent = new WorkflowExecutionProgressEvent(scriptWorkflowExecution, executionContext.workflowExecution.getWorkflow().operations.get(operationWithProgressPosition), scriptWorkflowExecution);
		LOGGER.debug("Calling script workflowExecutionProgress " + workflowExecutionProgressEvent);

		boolean functionFound = false;
		if (invocable != null) {
			try {
				// A script without this function is skipped silently, and a script error is only
				// logged, so neither reaches the caller that fired the event.
				invocable.invokeFunction("workflowExecutionProgress", workflowExecutionProgressEvent);
			} catch (ScriptException e) {
				LOGGER.error("Cannot call Workflow Execution script function workflowExecutionProgress", e);
			} catch (NoSuchMethodException ignore) {
			}
		}
	}
}
