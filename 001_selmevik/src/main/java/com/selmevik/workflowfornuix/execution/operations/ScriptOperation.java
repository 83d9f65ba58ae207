/*
 * Runs a user script, either inline code or a file, in a javax.script engine on its own thread,
 * exposes workflow objects to it and captures what it prints. startTriggered resets the
 * {last_script_output}, {last_script_error} and {last_script_return_value} built-in parameters and
 * picks an engine by scriptType. It binds the version, parameters, workflow execution, OS
 * execution and any Nuix objects present under several names, routes the script's writers into log
 * lines and buffers, and binds each parameter that evaluates as a variable. After evaluation the
 * output, error text and return value are written back into those three parameters for later
 * operations. setTaskName and setPercentageComplete store progress that
 * getPrintablePercentageComplete formats, and stopTriggered interrupts the script thread and then
 * forcibly stops it.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.LineOutputStream;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterNotDefinedException;
import com.selmevik.workflowfornuix.execution.options.script.ScriptType;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

import nuix.LicenceException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ScriptOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(ScriptOperation.class);

    public ScriptType scriptType;
    public String scriptFileName;
    public String scriptCode;
    public boolean useScriptFile;

    /**
     * Exactly one of these two returns true, matching the source (file or inline code) that
     * startTriggered evaluates.
     */
    public boolean getDisplayScriptFileName(){
        return useScriptFile;
    }

    public boolean getDisplayScriptCode(){
        return !useScriptFile;
    }

    private transient ScriptEngine scriptEngine;
    /**
     * StringBuffer appends are synchronized, which matters because the line listeners fill these
     * buffers from whatever thread the script writes on.
     */
    private transient StringBuffer scriptOutput;
    private transient StringBuffer scriptError;

    /**
     * Written through setTaskName and setPercentageComplete and read only by the progress methods.
     */
    private String taskName;
    private double percentageComplete;


    public ScriptOperation(){
        requiresCase=false;
        scriptType=ScriptType.ECMA_SCRIPT;
        useScriptFile=false;
        scriptCode="";
        scriptFileName="";
    }

    @Override
    public void startTriggered() throws Exception {

        LOGGER.info("Starting execution");

        Runnable runnableScript=() -> {
            String previousLocalVariableBehavior=null;
            String previousLocalContextScope=null;
            try {
                //Setting up output parameters
                //Last script output
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_script_output}",""));
                //Last script error
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_script_error}",""));
                //Last script return value
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_script_return_value}",""));

                //Closing all the open tabs
                executionContext.closeAllTabs();

                //Prepare the script environement
                previousLocalVariableBehavior=System.setProperty("org.jruby.embed.localvariable.behavior","transient");
                previousLocalContextScope=System.setProperty("org.jruby.embed.localcontext.scope","singlethread");
                ScriptEngineManager scriptEngineManager=new ScriptEngineManager();
                // getEngineByName returns null when no engine of that name is installed; eval then
                // throws, and the inner catch below marks the operation ERROR.
                switch(scriptType){
                    case PYTHON:
                        scriptEngine=scriptEngineManager.getEngineByName("python");
                        break;
                    case ECMA_SCRIPT:
                        scriptEngine=scriptEngineManager.getEngineByName("ECMAScript");
                        break;
                    case RUBY:
                        scriptEngine=scriptEngineManager.getEngineByName("ruby");
                        break;
                }

                //Script context
                SimpleScriptContext simpleScriptContext=new SimpleScriptContext();

                //Selmevik Workflow for Nuix version
                simpleScriptContext.setAttribute("SELMEVIK_VERSION", executionContext.getVersion(), ScriptContext.ENGINE_SCOPE);
                // NUIX_VERSION is bound only when the version is known, so scripts must allow for
                // it being absent.
                if(executionContext.nuixVersion!=null){
                    simpleScriptContext.setAttribute("NUIX_VERSION", executionContext.nuixVersion.toString(), ScriptContext.ENGINE_SCOPE);
                }

                //Expose parameters object
                ScriptParameters scriptParameters = new ScriptParameters(executionContext, ScriptOperation.this);
                simpleScriptContext.setAttribute("parameters", scriptParameters, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("$parameters", scriptParameters, ScriptContext.ENGINE_SCOPE);

                //Expose Workflow execution object
                ScriptWorkflowExecution scriptWorkflowExecution = new ScriptWorkflowExecution(executionContext.workflowExecution, ScriptOperation.this);
                simpleScriptContext.setAttribute("workflowExecution", scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("$workflowExecution", scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("workflow_execution", scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("$workflow_execution", scriptWorkflowExecution, ScriptContext.ENGINE_SCOPE);

                //Expose OS Execution
                ScriptOsExecution scriptOsExecution=new ScriptOsExecution();
                simpleScriptContext.setAttribute("osExecution", scriptOsExecution, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("$osExecution", scriptOsExecution, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("os_execution", scriptOsExecution, ScriptContext.ENGINE_SCOPE);
                simpleScriptContext.setAttribute("$os_execution", scriptOsExecution, ScriptContext.ENGINE_SCOPE);

                //Expose Nuix Utilities
                if(executionContext.nuixUtilities!=null){
                    simpleScriptContext.setAttribute("utilities", executionContext.nuixUtilities, ScriptContext.ENGINE_SCOPE);
                    simpleScriptContext.setAttribute("$utilities", executionContext.nuixUtilities, ScriptContext.ENGINE_SCOPE);
                }

                //Expose Nuix Case
                if(executionContext.nuixCase!=null){
                    simpleScriptContext.setAttribute("currentCase", executionContext.nuixCase, ScriptContext.ENGINE_SCOPE);
                    simpleScriptContext.setAttribute("current_case", executionContext.nuixCase, ScriptContext.ENGINE_SCOPE);
                    simpleScriptContext.setAttribute("$currentCase", executionContext.nuixCase, ScriptContext.ENGINE_SCOPE);
                    simpleScriptContext.setAttribute("$current_case", executionContext.nuixCase, ScriptContext.ENGINE_SCOPE);
                }

                //Expose Nuix window
                if(executionContext.nuixWindow!=null){
                    simpleScriptContext.setAttribute("window", executionContext.nuixWindow, ScriptContext.ENGINE_SCOPE);
                    simpleScriptContext.setAttribute("$window", executionContext.nuixWindow, ScriptContext.ENGINE_SCOPE);
                }

                //Redirect script output and error to the operation logger
                scriptOutput=new StringBuffer();
                scriptError=new StringBuffer();
                // Each line this stream emits goes to two listeners, one logging it and one
                // appending it to scriptOutput; lines "a" and "b" give "a\nb".
                LineOutputStream lineOutputStream=new LineOutputStream();
                lineOutputStream.addListener((line) -> addExecutionLog(iu.getFormattedString("ScriptOperation.Log.LineListener",line)));
                lineOutputStream.addListener((line) -> scriptOutput.append(scriptOutput.length() > 0 ? "\n" : "").append(line));
                // Autoflush pushes text to the line stream on println, so lines are logged while
                // the script is still running.
                simpleScriptContext.setWriter(new PrintWriter(lineOutputStream, true));
                LineOutputStream lineErrorOutputStream=new LineOutputStream();
                // Each error line is logged to log4j, joined into scriptError the same way and
                // raised as an operation warning.
                lineErrorOutputStream.addListener((line) -> {
                    LOGGER.warn(line);
                    scriptError.append(scriptError.length() > 0 ? "\n" : "").append(line);
                    addWarning(line);
                });
                simpleScriptContext.setErrorWriter(new PrintWriter(lineErrorOutputStream, true));

                //Expose parameters to script
                for(String placeholder:executionContext.getParameterNames()){
                    try{
                        String unpackedPlaceholder = executionContext.evalParameters(placeholder, ScriptOperation.this,true);
                        //Exclude unevaluated [placeholder]
                        if(!placeholder.equals(unpackedPlaceholder)){
                            String variableName = placeholder.substring(1, placeholder.length() - 1);//Removing placeholder delimiters
                            //Variable cannot be empty
                            if(variableName.length()>0){
                                simpleScriptContext.setAttribute(variableName, unpackedPlaceholder, ScriptContext.ENGINE_SCOPE);
                                simpleScriptContext.setAttribute("$"+variableName, unpackedPlaceholder, ScriptContext.ENGINE_SCOPE);
                            }
                        }
                    }catch (ParameterNotDefinedException e) {
                        LOGGER.debug("Cannot evaluate parameter "+placeholder,e);
                    }
                    catch(ParameterException e){
                        if(e.getCause()!=null && e.getCause() instanceof LicenceException){
                            LOGGER.debug("Cannot evaluate parameter "+placeholder,e);
                            //Do not generate warnings for licence exception
                        }else{
                            LOGGER.warn("Cannot evaluate parameter "+placeholder,e);
                        }
                    }catch(Exception e){
                        addWarning(iu.getFormattedString("ScriptOperation.Warning.CannotSetParameter",placeholder,ExceptionUtils.getExceptionPrintableMessage(e)));
                        LOGGER.warn("Cannot set parameter "+placeholder,e);
                    }
                }
                try{
                    Object scriptResult;
                    if(useScriptFile){
                        // The evaluated path replaces scriptFileName, and ScriptEngine.FILENAME
                        // gives the engine the script's file name.
                        scriptFileName=executionContext.evalParameters(scriptFileName,ScriptOperation.this);
                        File file=new File(scriptFileName);
                        simpleScriptContext.setAttribute(ScriptEngine.FILENAME,file.getAbsolutePath(),ScriptContext.ENGINE_SCOPE);
                        scriptResult=scriptEngine.eval(FileUtils.readFileWithAutodetectEncoding(new File(scriptFileName)),simpleScriptContext);
                    }else{
                        scriptResult=scriptEngine.eval(scriptCode,simpleScriptContext);
                    }
	                // Replacing null with the text "null" keeps toString below from failing and
	                // stores a readable return value.
	                if(scriptResult==null){
		                //Ensure no null as script result
	                	scriptResult="null";
	                }
                    // Flushing moves text still held in the writers into the line streams before
                    // the buffers are read.
                    simpleScriptContext.getWriter().flush();
                    simpleScriptContext.getErrorWriter().flush();
                    //Log script output and return value
                    if(scriptOutput.length()>0){
                        addExecutionLog(iu.getFormattedString("ScriptOperation.Log.ScriptOutput",scriptOutput));
                    }
                    if(scriptError.length()>0){
                        addExecutionLog(iu.getFormattedString("ScriptOperation.Log.ScriptError",scriptError));
                    }
                    //Store script output, error and return value as parameters
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_script_output}",scriptOutput.toString()));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_script_error}",scriptError.toString()));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_script_return_value}",scriptResult.toString()));

                    addExecutionLog(iu.getFormattedString("ScriptOperation.Log.ScriptReturnValue",scriptResult));
                    LOGGER.info("Script completed successfully with return value: "+scriptResult);
                }catch(Exception ex){
                    addExecutionLog(iu.getString("ScriptOperation.Log.ScriptInterrupted"));
                    executionState=ExecutionState.ERROR;
                    exception=ex;
                    //Store script output and failure reason as parameters
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_script_output}",scriptOutput.toString()));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_script_error}","Script failed due to "+ex.getLocalizedMessage()));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{last_script_return_value}",""));
                    return;
                }
            }catch(Exception e){
                LOGGER.error("Operation unchecked exception",e);
                exception=e;
                executionState=ExecutionState.ERROR;
                return;
            }finally{
                //Clean up - reset jruby properties
                if(previousLocalVariableBehavior!=null){
                    System.setProperty("org.jruby.embed.localvariable.behavior",previousLocalVariableBehavior);
                }
                if(previousLocalContextScope!=null){
                    System.setProperty("org.jruby.embed.localcontext.scope",previousLocalContextScope);
                }
            }
            // Reached only when the script evaluated without an exception.
            trackFinished();
        };

        startTriggerThread=new Thread(runnableScript);
        startTriggerThread.setName("Selmevik - Operation "+getName());
        startTriggerThread.start();
    }

    @Override
    public void resumeTriggered() {
        // Only the state changes; nothing here suspends or resumes the script thread.
        executionState=ExecutionState.RUNNING;
    }

    @Override
    public void pauseTriggered() {
        executionState=ExecutionState.PAUSING;
    }

    @Override
    public void stopTriggered() {
        // A watcher thread repeats three steps: interrupt the script thread, wait up to one
        // second, and force a stop if it is still running, calling trackStopped once the thread
        // has ended.
        executionState=ExecutionState.STOPPING;
        Thread thread=new Thread(() -> {
            while(startTriggerThread!=null && startTriggerThread.isAlive()) {

                //Interrupting script thread
                try {
                    LOGGER.info("Interrupting thread");
                    startTriggerThread.interrupt();
                }catch(Throwable e){
	                LOGGER.warn("Cannot interrupt script execution thread",e);
                }

                //Waiting for execution completion
                try{
                    LOGGER.info("Waiting for 1s for execution to complete");
                    startTriggerThread.join(1000);
                }catch(Throwable e){
                    LOGGER.warn(e);
                }

                //Check if we can do a graceful stop
                if(!startTriggerThread.isAlive()){
                    trackStopped();
                    return;
                }

                //Attempting to terminate the thread if still running
                try{
                    LOGGER.info("Stopping thread");
                    startTriggerThread.stop();
                }catch(Throwable e){
                    LOGGER.warn(e);
                }
            }
        });
        thread.setName("Selmevik - Operation " + getName() + " - Stop");
        thread.start();
    }

    @Override
    public void updateState() {
        //Not implemented yet
    }

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result="";
        // The normalized value is multiplied by 100, so 0.256 with task "Indexing" prints "25.60%
        // / Indexing", and 0 prints just "Indexing".
        double percentageComplete=getNormalizedPercentageComplete();
        if(percentageComplete>0){
            result=String.format("%.2f%%",percentageComplete*100.0);
        }
        //Append task name
        if(taskName!=null && taskName.length()>0){
            if(result.length()>0){
                result+=" / ";
            }
            result+=taskName;
        }
        return result;
    }

    @Override
    public String getName() {
        return iu.getString("ScriptOperation.Property.Name");
    }

    @Override
    public String toString(){
        return getName();
    }

    @Override
    public void normalize() {
        //Not implemented yet
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites=new ArrayList<>();
        // Inline code is never checked; only a blank file name is reported, and only when a file
        // is used.
        if(useScriptFile){
            if(scriptFileName.trim().length()==0){
                prerequisites.add(iu.getString("ScriptOperation.Prerequisites.ScriptMustBeSpecified"));
            }
        }
        return prerequisites;
    }

    public void setTaskName(String taskName){
        this.taskName = taskName;
    }

    public void setPercentageComplete(double percentageComplete){
        this.percentageComplete= percentageComplete;
    }
}
