/*
 * Exports the items found by a case search as a Nuix logical image, doing the work on a separate
 * thread once the operation is started. startTriggered resolves the parameter fields and prepares
 * the export folder on the calling thread. The worker then searches the scope, can widen the
 * result to whole families, feeds each item to a LogicalImageExporter and closes it. The worker
 * and the progress methods share stageCount, stageTotal and failedCount, so progress can be
 * reported while the export runs. The outcome is reported through trackFinished or through the
 * exception and executionState fields.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.nuix.Version;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Item;
import nuix.LogicalImageExporter;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class LogicalImageExportOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(LogicalImageExportOperation.class);

    /**
     * The folder, name, case number and evidence number may hold parameter expressions such as
     * {case_folder}; startTriggered replaces each with its evaluated value in place.
     */
    public String exportFolder;
    /**
     * Default scope; whatever query ends up here is further limited to items with no exclusion
     * before the search.
     */
    public String scope = "flag:audited";
    public String name;
    public String caseNumber;
    public String evidenceNumber;
    public Boolean includeFamilies;

    transient Map<String, Integer> stageNameToId;

    // Local tracking variables
    private transient AtomicLong stageCount;
    /**
     * Number of items handed to the exporter after any family expansion; it stays 0 until the
     * search finishes, which holds getPercentageComplete at its floor during the search.
     */
    private transient long stageTotal;

    /**
     * Items whose addItem call threw; they are counted and reported as a warning but do not stop
     * the export.
     */
    private transient AtomicLong failedCount;

    // Constructor to set defaults
    public LogicalImageExportOperation() {
        // evidenceNumber gets no default here, and when it is null after evaluation it is left out
        // of the exporter options.
        exportFolder = "{case_folder}/Export/Logical Image";
        name = "logical-image";
        caseNumber = "{case_name}";
        includeFamilies = true;
    }

    /**
     * Parameters are evaluated here, before the worker starts, so a failing expression propagates
     * out of this method instead of being recorded as an ERROR state by the worker.
     */
    @Override
    public void startTriggered() throws Exception {
        // Evaluate workflow parameter expressions
        scope = executionContext.evalParameters(scope, this);
        exportFolder = executionContext.evalParameters(exportFolder, this);
        name = executionContext.evalParameters(name, this);
        caseNumber = executionContext.evalParameters(caseNumber, this);
        evidenceNumber = executionContext.evalParameters(evidenceNumber, this);

        // Prepare local tracking variables
        failedCount = new AtomicLong(0);
        stageCount = new AtomicLong(0);

        // Determine export folder
        File exportFolderFile = new File(exportFolder);
        if (!exportFolderFile.exists()) {
            // The folder is created only when it is missing, and the canonical path below is taken
            // after creation.
            exportFolderFile.mkdirs();
        }
        exportFolder = exportFolderFile.getCanonicalPath(); // In case non-canonical path is specified, set parameter to canonical
        LOGGER.info("Canonical export folder: " + exportFolder);
        executionContext.getExecutionBuiltInParameters().put(
                new StaticParameter("{last_export_folder}", exportFolder)); // Store last export folder
                                                                             // into built-in parameters

        startTriggerThread = new Thread(() -> {
            LogicalImageExporter logicalImageExporter = null;
            try {
                // Close any open tabs
                executionContext.closeAllTabs();

                // Prepare options
                Map<String, Object> options = new HashMap<>();
                // The null checks keep unset numbers out of the options map, so the exporter
                // receives only keys that have values.
                if (caseNumber != null)
                    options.put("caseNumber", caseNumber);
                if (evidenceNumber != null)
                    options.put("evidenceNumber", evidenceNumber);

                // Create logical image exporter
                logicalImageExporter = executionContext.nuixUtilities.createLogicalImageExporter(exportFolder,
                        name, options);

                // Combines the scope with has-exclusion:0 so that excluded items are not exported;
                // the log entry below shows the scope without this addition.
                final String scopeQuery = NuixUtils.addAndQuery(scope, "has-exclusion:0");

                LOGGER.info("Searching for " + scopeQuery);
                addExecutionLog(iu.getFormattedString("LogicalImageExportOperation.Log.ScopeQuery", scope));
                Set<Item> items = executionContext.nuixCase.searchUnsorted(scopeQuery);
                long itemsInScope = items.size();
                addExecutionLog(iu.getNumeralString("LogicalImageExportOperation.Log.ScopeCount",
                        itemsInScope));

                // Family expansion replaces the search result: for example, 10 hits belonging to
                // families of 25 items in total give a stageTotal of 25, while ScopeCount still
                // logs 10.
                if (includeFamilies) {
                    items = executionContext.nuixUtilities.getItemUtility().findFamilies(items);
                    addExecutionLog(iu.getString("LogicalImageExportOperation.Log.IncludeFamilyMembers"));
                }

                stageTotal = items.size();
                addExecutionLog(iu.getNumeralString("LogicalImageExportOperation.Log.EffectiveCount",
                        stageTotal));

                if (items.size() > 0) {
                    // Add items to exporter
                    for (Item item : items) {
                        // A stop request throws out of the loop, and the catch block below closes
                        // the exporter and sets the ERROR state.
                        if (stopRequested)
                            throw new WorkflowExecutionStopRequested();
                        // A failing item is logged and counted, and the loop continues with the
                        // next item.
                        try {
                            logicalImageExporter.addItem(item);
                        } catch (Exception e) {
                            failedCount.incrementAndGet();
                            LOGGER.error("Cannot export item " + item.getGuid(), e);
                        }
                        // The count rises whether or not addItem succeeded, so stageCount reaches
                        // stageTotal; it drives both the progress and the ExportedCount log.
                        stageCount.incrementAndGet();
                    }

                    addExecutionLog(iu.getNumeralString("LogicalImageExportOperation.Log.ExportedCount",
                            stageCount.get()));

                    // Close exporter
                    logicalImageExporter.close();
                    // Nulling the reference after close keeps the catch block from closing the
                    // exporter a second time if a later step throws.
                    logicalImageExporter = null;

                    if (failedCount.get() != 0) {
                        addWarning(iu.getNumeralString(
                                "LogicalImageExportOperation.Warning.ErrorsDuringExport",
                                failedCount.get()));
                    }

                    if (stageCount.get() > 0) {
                        addExecutionLog(iu.getFormattedString(
                                "LogicalImageExportOperation.Log.ExportName", name));
                        addExecutionLog(iu.getFormattedString(
                                "LogicalImageExportOperation.Log.ExportFolder", exportFolder));
                    }
                    trackFinished();
                } else {
                    addWarning(
                            iu.getString("LogicalImageExportOperation.Warning.NoItemsMatchedSearchQuery"));
                    LOGGER.warn("No items matched search query");
                    // Even when no item matched, the exporter that was already created is closed
                    // before the operation finishes.
                    logicalImageExporter.close();
                    logicalImageExporter = null;
                    trackFinished();
                }
            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                // The reference is still set only when the failure came before one of the normal
                // close calls; a close failure is just logged, so the original exception is the
                // one recorded.
                if (logicalImageExporter != null) {
                    try {
                        logicalImageExporter.close();
                    } catch (Exception closeException) {
                        LOGGER.error("Cannot close logical image exporter", closeException);
                    }
                }
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    @Override
    public void resumeTriggered() {
    }

    @Override
    public void pauseTriggered() {
    }

    @Override
    protected void stopTriggered() {
    }

    @Override
    public void updateState() {
    }

    /**
     * Progress is the share of items processed: 250 of 1000 gives 0.25. It is capped at 0.9999
     * until FINISHED and raised to at least 0.0001 once started, so 100% appears only after
     * trackFinished.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;
        double stagePercentageComplete = 0;

        // stageCount is null before startTriggered and stageTotal is 0 until the search ends, so
        // checking both avoids a null dereference and a division by zero.
        if ((stageTotal > 0) && (stageCount != null)) {
            stagePercentageComplete = (double) stageCount.get() / stageTotal;
        }

        percentageComplete = stagePercentageComplete;

        // Ensure that we always return less than 100% before finishing
        if (executionState != ExecutionState.FINISHED)
            percentageComplete = Math.min(percentageComplete, 0.9999);

        // Return a minimal non-zero value once execution started
        if (executionState != ExecutionState.NOT_STARTED)
            percentageComplete = Math.max(percentageComplete, 0.0001);

        return percentageComplete;
    }

    /**
     * Builds text such as "25.00% / " followed by the exporting label and the processed count; the
     * initializing label is shown while no item has been counted yet.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = -1.0;

        // Display overall progress (if applicable)
        percentageComplete = getNormalizedPercentageComplete();
        // A NaN from the normalized value suppresses the percentage, leaving only the stage text.
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0d);
        }

        // Display stage-specific progress
        if (result.length() > 0)
            result += " / ";
        if ((stageCount == null) || (stageCount.get() == 0)) {
            String exportStage = iu.getString("LogicalImageExportOperation.Progress.Initializing");
            result += exportStage;
        } else {
            String exportStage = iu.getString(
                    "LogicalImageExportOperation.Progress.Exporting");
            result += exportStage;
            result += iu.getNumeralString(
                    "LogicalImageExportOperation.Progress.ItemsProcessed",
                    stageCount.get());
        }

        return result;
    }


    @Override
    public String getName() {
        return iu.getString("LogicalImageExportOperation.Property.Name");
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void normalize() {
    }

    /**
     * Only the two run activities check the version, and other activities get an empty list; a 6.x
     * version compares below 7.0.0 and adds the update message.
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {

            // Check supported Nuix version
            Version requiredNuixVersion = new Version("7.0.0");
            int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
            if (requiredVersionSatisfied < 0)
                prerequisites
                        .add(iu.getString(
                                "LogicalImageExportOperation.Prerequisites.UpdateNuixVersion"));
        }

        return prerequisites;
    }
}
