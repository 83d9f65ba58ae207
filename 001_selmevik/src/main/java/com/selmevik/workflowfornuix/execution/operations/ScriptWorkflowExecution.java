/*
 * Gives a running script control over its WorkflowExecution: logging, pausing and stopping,
 * splicing operations from another workflow file or XML into the live operation list, and choosing
 * which operation runs next. Script-facing operation ids start at 1, while workflowExecution's
 * position indexes the operation list from 0, so getCurrentOperationId adds one to it.
 * goToOperation hands its id unchanged to setNextWorkflowExecutionPosition. When a ScriptOperation
 * is supplied, log and logWarning are recorded on that operation, and otherwise in the workflow
 * log. setProgress and setTaskName write to that operation.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.workflowfornuix.execution.workflow.Engine;
import com.selmevik.workflowfornuix.execution.workflow.LogLevel;
import com.selmevik.workflowfornuix.execution.workflow.Workflow;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;

import java.io.IOException;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ScriptWorkflowExecution {
    private static final Logger LOGGER = LogManager.getLogger(ScriptWorkflowExecution.class);

    /**
     * Message lookups come from the "WorkflowText" bundle, and the field is excluded from
     * serialization.
     */
    private transient InternationalizationUtils iu = InternationalizationUtils
            .getInstance("WorkflowText");

    WorkflowExecution workflowExecution;

    /**
     * Stays null when the one-argument constructor is used, which is why log and logWarning check
     * it.
     */
    ScriptOperation operation;

    public ScriptWorkflowExecution(WorkflowExecution workflowExecution, ScriptOperation operation) {
        this.workflowExecution = workflowExecution;
        this.operation = operation;
    }

    public ScriptWorkflowExecution(WorkflowExecution workflowExecution) {
        this.workflowExecution = workflowExecution;
    }

    /**
     * Clears the parameters held by the shared Options instance, so the change reaches beyond this
     * execution.
     */
    public void clearStickyParameters() {
        Options.getInstance().clearParameters();
    }

    public void clearPersistentParameters() {
        clearStickyParameters();
    }

    /**
     * Goes to the operation's own execution log when one is set, and otherwise to the workflow
     * log.
     */
    public void log(String message) {
        if(operation != null){
            operation.addExecutionLog(message);
        }
        else{
            workflowExecution.log(message);
        }   
    }

    /**
     * Unlike log, this always writes to the workflow log at INFO level, even when an operation is
     * set.
     */
    public void logInfo(String message) {
        workflowExecution.log(message, LogLevel.INFO);
    }

    public void logWarning(String message) {
        if(operation != null){
            operation.addWarning(message);
        }
        else{
            workflowExecution.log(message, LogLevel.WARNING);
        }
    }

    /**
     * Throws a checked Exception carrying the message, so the failure reaches whoever is running
     * the script.
     */
    public void triggerError(String message) throws Exception {
        throw new Exception(message);
    }

    public void stop() {
        workflowExecution.stopWorkflow();
    }

    /**
     * The workflow is marked paused before the engine is told. A failure to reach the engine is
     * only logged as a warning and not rethrown, so the workflow-level pause stands.
     */
    public void pause() {
        workflowExecution.log("Pausing execution");
        workflowExecution.pauseWorkflow();

        try {
            Engine engine = workflowExecution.getExecutionContext().getEngine();
            if (engine != null) {
                engine.pause();
            }
        } catch (Throwable t) {
            LOGGER.warn("Cannot send pause information to engine", t);
        }
    }

    /**
     * The file is fully parsed before anything is added, and its operations go to the end of the
     * live list, so they run after every existing one.
     */
    public void appendWorkflow(String filename) throws IOException {
        workflowExecution.log("Append workflow file " + filename);

        Workflow currentWorkflow = workflowExecution.getWorkflow();
        Workflow openedWorkflow = Workflow.fromFile(filename);

        for(Operation operation: openedWorkflow.operations){
            workflowExecution.log("Detected new operation " + operation);
            currentWorkflow.operations.add(operation);
        }
    }

    public void appendWorkflowXml(String workflowXml) throws IOException {
        workflowExecution.log("Append workflow XML content");

        Workflow currentWorkflow = workflowExecution.getWorkflow();
        Workflow openedWorkflow = Workflow.fromXml(workflowXml);

        for(Operation operation: openedWorkflow.operations){
            workflowExecution.log("Detected new operation " + operation);
            currentWorkflow.operations.add(operation);
        }
    }

    /**
     * New operations start at the slot after the current position, and i is advanced so they keep
     * their file order. Example: at position 2 with new operations A and B, A lands at index 3 and
     * B at index 4, and the old later operations shift down by two.
     */
    public void insertWorkflow(String filename) throws IOException {
        workflowExecution.log("Insert workflow file " + filename);

        Workflow currentWorkflow = workflowExecution.getWorkflow();
        Workflow openedWorkflow = Workflow.fromFile(filename);

        int i = workflowExecution.getWorkflowExecutionPosition() + 1;
        for(Operation operation: openedWorkflow.operations){
            workflowExecution.log("Detected new operation " + operation);
            currentWorkflow.operations.add(i, operation);
            i++;
        }
    }

    public void insertWorkflowXml(String workflowXml) throws IOException {
        workflowExecution.log("Append workflow XML content");

        Workflow currentWorkflow = workflowExecution.getWorkflow();
        Workflow openedWorkflow = Workflow.fromXml(workflowXml);

        int i = workflowExecution.getWorkflowExecutionPosition() + 1;
        for(Operation operation: openedWorkflow.operations){
            workflowExecution.log("Detected new operation " + operation);
            currentWorkflow.operations.add(i, operation);
            i++;
        }
    }

    /**
     * Scans in list order, counting ids from 1. The first operation whose notes equal the text
     * wins, and a RuntimeException with a localized message is thrown if none match.
     */
    public void goToOperationWithNoteExact(String noteText) throws Exception {
        int operationId = 1;
        for (Operation o : workflowExecution.getWorkflow().operations) {
            if (o.notes.equals(noteText)) {
                goToOperation(operationId);
                return;
            }
            operationId++;
        }

        throw new RuntimeException(
                iu.getFormattedString("ScriptWorkflowExecution.CannotFindOperationWithExactNote", noteText));
    }

    /**
     * Same scan as the exact-note search, but it matches a substring of the notes.
     */
    public void goToOperationWithNoteContaining(String noteText) throws Exception {
        int operationId = 1;
        for (Operation o : workflowExecution.getWorkflow().operations) {
            if (o.notes.contains(noteText)) {
                goToOperation(operationId);
                return;
            }
            operationId++;
        }

        throw new RuntimeException(
                iu.getFormattedString("ScriptWorkflowExecution.CannotFindOperationWithNoteContaining", noteText));
    }

    /**
     * Same scan, but it matches a prefix of the notes.
     */
    public void goToOperationWithNoteStartingWith(String noteText) throws Exception {
        int operationId = 1;
        for (Operation o : workflowExecution.getWorkflow().operations) {
            if (o.notes.startsWith(noteText)) {
                goToOperation(operationId);
                return;
            }
            operationId++;
        }

        throw new RuntimeException(
                iu.getFormattedString("ScriptWorkflowExecution.CannotFindOperationWithNoteStartingWith", noteText));
    }

    public void goToOperation(int id) throws Exception {
        // Accepts ids from 1 to size + 1. Example: with 5 operations, ids 1 to 6 pass, while 0 and
        // 7 are rejected.
        if (id <= 0 || id > workflowExecution.getWorkflow().operations.size() + 1) {
            throw new RuntimeException("Cannot go to operation #" + id + ". Current workflow has "
                    + workflowExecution.getWorkflow().operations.size() + " operations.");
        }

        workflowExecution.log(iu.getFormattedString("ScriptWorkflowExecution.JumpToOperationNumber", id));

        workflowExecution.setNextWorkflowExecutionPosition(id);
    }

    public int getCurrentOperationId() throws Exception {
        return workflowExecution.getWorkflowExecutionPosition() + 1;
    }

    public int getOperationsCount() throws Exception {
        return workflowExecution.getWorkflow().operations.size();
    }

    /**
     * Type names are compared without regard to case, and n counts matches from 1. Example: with
     * three operations of the type and n = 2, it jumps to the id of the second one. If there are
     * fewer matches, the message reports how many were found.
     */
    public void goToNthOperationOfType(int n, String type) throws Exception {
        int i = 0;
        int operationId = 1;
        for (Operation o : workflowExecution.getWorkflow().operations) {
            if (o.getName().toLowerCase().equals(type.toLowerCase())) {
                i++;
                if (i == n) {
                    goToOperation(operationId);
                    return;
                }
            }
            operationId++;
        }

        throw new RuntimeException(iu.getFormattedString("ScriptWorkflowExecution.CannotFindNthOperation", n, type, i));
    }

    /**
     * Completed operations count as whole units and the current one as its fraction, divided by
     * the operation count. Example: with 4 operations, position 1 and the current one at 0.5, the
     * result is (1 + 0.5) / 4 = 0.375. Any failure, such as an empty list making get throw, is
     * logged and gives null.
     */
    public Double getPercentageComplete() {
        try {
            double currentOperationProgress = workflowExecution.getWorkflow().operations
                    .get(workflowExecution.getWorkflowExecutionPosition()).getNormalizedPercentageComplete();
            return (workflowExecution.getWorkflowExecutionPosition() + currentOperationProgress)
                    / workflowExecution.getWorkflow().operations.size();
        } catch (Exception e) {
            LOGGER.error("Cannot compute workflow percentage", e);
        }
        return null;
    }

    public void setProgress(double progress) {
        operation.setPercentageComplete(progress);
    }

    public void setTaskName(String taskName) {
        operation.setTaskName(taskName);
    }
}
