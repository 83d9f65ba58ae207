/*
 * Combines two digest lists into a new named list with the chosen DigestOperation, on a worker
 * thread started by startTriggered. The worker evaluates the parameter fields, logs the settings
 * and makes one blocking manageDigestLists call on a DigestHelper built for the current case. That
 * helper is the state shared with the other methods: stopTriggered forwards stop requests to it,
 * and the progress methods read its progress and item count while the call runs. getPrerequisites
 * validates the configuration and also sets requiresCase from the result location.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.digestlist.DigestHelper;
import com.selmevik.utils.digestlist.DigestLocation;
import com.selmevik.utils.digestlist.DigestOperation;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ManageDigestListsOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(ManageDigestListsOperation.class);

    /**
     * With these empty defaults, getPrerequisites reports each list name and the result name as
     * not specified until a value is configured.
     */
    public String digestListA = "";
    public String digestListB = "";
    public String resultName = "";
    public DigestOperation digestOperation = DigestOperation.ADD;
    public DigestLocation resultLocation = DigestLocation.CASE;
    /**
     * Passed on to manageDigestLists; when it is true and the result list already exists, the
     * worker also logs that the list is being overwritten.
     */
    public boolean overwriteIfExists = false;

    /**
     * Created by the worker thread and null before it runs, which is why stopTriggered and the
     * progress methods check it for null.
     */
    transient private DigestHelper digestHelper;
    /**
     * Stage label shown by getPrintablePercentageComplete; it is set just before the long-running
     * call.
     */
    transient private String stageName;

    @Override
    protected void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            // Parameters are evaluated inside the worker, so a failing expression ends in the
            // ParameterException handler and sets ERROR rather than propagating out of
            // startTriggered.
            try {
                // Close any open tabs
                executionContext.closeAllTabs();

                // Instantiate digest helper
                digestHelper = new DigestHelper(executionContext.nuixCase);

                // Evaluate parameters
                digestListA = executionContext.evalParameters(digestListA, this);
                digestListB = executionContext.evalParameters(digestListB, this);
                resultName = executionContext.evalParameters(resultName, this);

                // Log event
                addExecutionLog(
                        iu.getFormattedString("ManageDigestListsOperation.Log.DigestListA", this.digestListA));
                addExecutionLog(
                        iu.getFormattedString("ManageDigestListsOperation.Log.DigestListB", this.digestListB));
                addExecutionLog(iu.getFormattedString("ManageDigestListsOperation.Log.Operation",
                        this.digestOperation));
                addExecutionLog(iu.getFormattedString("ManageDigestListsOperation.Log.ResultingDigestListName",
                        this.resultName));
                addExecutionLog(iu.getFormattedString(
                        "ManageDigestListsOperation.Log.ResultingDigestListLocation",
                        this.resultLocation));
                if (this.overwriteIfExists) {
                    // The existence check runs only when overwriting is enabled and only adds a
                    // log entry; the overwrite itself is left to manageDigestLists.
                    if (digestHelper.getDigestListExists(this.resultName, this.resultLocation)) {
                        addExecutionLog(
                                iu.getString(
                                        "ManageDigestListsOperation.Log.OverwritingExistingDigestList"));
                    }
                }

                // Do digest helper operation
                stageName = iu.getString(
                        "ManageDigestListsOperation.Stage.PerformingOperationAndWritingResultingList");
                // Blocks until the helper finishes or honours a stop request; the returned count
                // is logged below as the size of the resulting list.
                int resultCount = digestHelper.manageDigestLists(this.digestListA, this.digestListB, this.digestOperation,
                        this.resultName, this.resultLocation, this.overwriteIfExists);
                // The stop flag is checked only after the call returns, so a stopped run ends as
                // stopped without logging a size.
                if (stopRequested) {
                    trackStopped();
                    return;
                }

                addExecutionLog(
                        iu.getNumeralString("ManageDigestListsOperation.Log.ResultingDigestListSize",
                                resultCount));

                trackFinished();
            } catch (ParameterException e) {
                LOGGER.error("Error evaluating parameters", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            } catch (IllegalArgumentException | IOException e) {
                exception = e;
                executionState = ExecutionState.ERROR;
            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    @Override
    protected void resumeTriggered() {
    }

    @Override
    protected void pauseTriggered() {
    }

    @Override
    protected void stopTriggered() {
        // The field is read once into a local, so the null check and the call use the same
        // reference even while the worker may be assigning it.
        DigestHelper helper = digestHelper;
        if (helper != null) {
            helper.requestStop();
        }
    }

    @Override
    public void updateState() {
    }

    /**
     * Joins the percentage, the stage label and the helper's processed count with " / ", leaving
     * out any part that is empty or zero.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        // Display overall progress (if applicable)
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0d);
        }

        // Display stage name
        if ((stageName != null) && (stageName.length() > 0)) {
            if (result.length() > 0)
                result += " / ";
            result += stageName;
        }

        // Show number of items processed
        long itemsProcessed = 0;
        if (digestHelper != null) {
            itemsProcessed = digestHelper.getItemsProcessed();
        }
        if (itemsProcessed > 0) {
            if (result.length() > 0)
                result += " / ";

            result += iu.getNumeralString("ManageDigestListsOperation.Progress.ItemsProcessed",
                    itemsProcessed);
        }

        return result;
    }

    /**
     * Uses the helper's own progress fraction with the same clamping as the other operations, so a
     * helper reporting 1.0 before trackFinished still shows 99.99%, and a started run never shows
     * 0.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;
        if (digestHelper != null) {
            percentageComplete = digestHelper.getExecutionProgress();
        }

        // Ensure that we always return less than 100% before finishing
        if (executionState != ExecutionState.FINISHED)
            percentageComplete = Math.min(percentageComplete, 0.9999);

        // Return a minimal non-zero value once execution started
        if (executionState != ExecutionState.NOT_STARTED)
            percentageComplete = Math.max(percentageComplete, 0.0001);

        return percentageComplete;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getName() {
        return iu.getString("ManageDigestListsOperation.Property.Name");
    }

    @Override
    public void normalize() {
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        // Digest List A must be specified
        if (this.digestListA.trim().length() == 0)
            prerequisites.add(
                    iu.getString("ManageDigestListsOperation.Prerequisites.DigestListAMustBeSpecified"));

        // Digest List B must be specified
        if (this.digestListB.trim().length() == 0)
            prerequisites.add(
                    iu.getString("ManageDigestListsOperation.Prerequisites.DigestListBMustBeSpecified"));

        // Result name must be specified
        if (this.resultName.trim().length() == 0)
            prerequisites.add(
                    iu.getString("ManageDigestListsOperation.Prerequisites.ResultDigestListNameMustBeSpecified"));

        // Local computer location is only supported on Windows
        if (this.resultLocation == DigestLocation.LOCAL_COMPUTER &&
                !System.getProperty("os.name").contains("Windows")) {
            // os.name is matched by substring, so any Windows variant passes; choosing
            // LOCAL_COMPUTER on any other system adds the unsupported-location message.
            prerequisites.add(
                    iu.getFormattedString(
                            "ManageDigestListsOperation.Prerequisites.LocationNotSupported",
                            DigestLocation.LOCAL_COMPUTER));
        }

        // Each call updates requiresCase as a side effect, and only the CASE location marks the
        // operation as needing an open case.
        this.requiresCase = (resultLocation == DigestLocation.CASE);

        return prerequisites;
    }
}
