/*
 * Adds the items matched by a search to a named cluster run in the case, creating the run when it
 * is absent and createIfNotExists allows it. startTriggered evaluates parameters in the scope and
 * run name on the calling thread. A named worker thread then searches with has-exclusion:0 added,
 * looks the run up by name, and calls either addToClusterRun or generateClusterRun. Some failures
 * store the exception and set ERROR instead of calling trackFinished: an empty result, a missing
 * run that may not be created, or a false return. Progress is a fixed value per state plus a stage
 * name.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.ClusterRun;
import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class AddItemsToClusterRunOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(AddItemsToClusterRunOperation.class);
    /**
     * Exact name the run is matched by; parameters in it are evaluated at start and the result is
     * stored back.
     */
    public String clusterRunName;
    /**
     * Sent as resemblanceThreshold only when a new run is created; the prerequisites require it to
     * lie between 0.0 and 1.0 inclusive.
     */
    public double resemblanceThreshold;
    /**
     * Both flags are likewise used only when creating a run, and at least one must be true for the
     * prerequisites to pass.
     */
    public boolean useChainedNearDuplicates;
    public boolean useEmailThreads;
    @ExcludeFromPrintableOptions
    public boolean createIfNotExists;
    /**
     * Search query for the items; the default placeholder {last_evidence_guid} is evaluated at
     * start like the run name.
     */
    public String scope;

    /**
     * Runtime state filled in by the worker thread; transient keeps it out of serialization of the
     * operation.
     */
    private transient ClusterRun clusterRun;
    private transient Set<Item> items;
    private transient Map clusterRunSettings;
    /**
     * Set on the worker thread to the current step and appended to the printable progress.
     */
    private transient String stageName;

    public AddItemsToClusterRunOperation() {
        clusterRunName = "Cluster run";
        resemblanceThreshold = 0.85;
        createIfNotExists = true;
        scope = "path-guid:{last_evidence_guid} AND flag:audited";
        useChainedNearDuplicates = true;
        useEmailThreads = false;
    }

    /**
     * Linear scan over the case's runs that returns the first whose name equals the argument
     * exactly, case-sensitively, or null when none matches.
     */
    private ClusterRun getClusterRun(String clusterRunName) {
        List<ClusterRun> clusterRuns = executionContext.nuixCase.getClusterRuns();
        for (ClusterRun clusterRunCheck : clusterRuns) {
            if (clusterRunCheck.getName().equals(clusterRunName)) {

                return clusterRunCheck;
            }
        }
        return null;
    }

    @Override
    protected void startTriggered() throws Exception {

        // Unlike the work below, tab closing and parameter evaluation happen on the caller's
        // thread before the worker starts, and their exceptions propagate out of startTriggered.
        executionContext.closeAllTabs();
        scope = executionContext.evalParameters(scope, this);
        clusterRunName = executionContext.evalParameters(clusterRunName,this);
        startTriggerThread = new Thread(() -> {
            try {
                boolean clusterRunExisted = false;
                long itemsInOriginalScope = 0;
                // has-exclusion:0 is combined with the scope through addAndQuery, so the item
                // count logged and used below is of the narrowed set.
                items = executionContext.nuixCase.searchUnsorted(NuixUtils.addAndQuery(scope, "has-exclusion:0"));
                itemsInOriginalScope = items.size();
                LOGGER.info("Scope count: " + itemsInOriginalScope);
                addExecutionLog(iu.getFormattedString("AddItemsToClusterRunOperation.Log.ClusterName", clusterRunName));
                addExecutionLog(iu.getFormattedString("AddItemsToClusterRunOperation.Log.ScopeQuery", scope));
                addExecutionLog(iu.getNumeralString("AddItemsToClusterRunOperation.Log.ScopeCount", itemsInOriginalScope));

                // If the lookup throws, the exception is only logged and clusterRunExisted stays
                // false, so the run is handled as missing and may be created.
                try {
                    clusterRun = getClusterRun(clusterRunName);
                    clusterRunExisted = clusterRun != null;
                    addExecutionLog(iu.getFormattedString("AddItemsToClusterRunOperation.Log.ClusterRunExists", clusterRunExisted ? iu.getString("General.Yes") : iu.getString("General.No")));
                } catch (Exception e) {
                    LOGGER.warn(e.getMessage());
                }

                if (clusterRunExisted == false) {
                    LOGGER.warn("Cluster run '" + clusterRunName + "' does not exist");
                    if (createIfNotExists == false) {
                        throw new Exception(iu.getFormattedString("AddItemsToClusterRunOperation.Exception.ClusterRunDoesNotExist", clusterRunName));
                    }
                    LOGGER.info("Building cluster run properties");
                    // Settings are built only for a new run; an existing run is extended with
                    // addToClusterRun and no settings are passed for it.
                    clusterRunSettings = new HashMap();

                    Date dateTime = new Date();
                    LOGGER.info("Setting property 'resemblanceThreshold' to '" + resemblanceThreshold + "'");
                    clusterRunSettings.put("resemblanceThreshold", resemblanceThreshold);
                    LOGGER.info("Setting property 'dateTime' to '" + dateTime + "'");
                    clusterRunSettings.put("dateTime", dateTime);
                    LOGGER.info("Setting property 'useNearDuplicates' to '" + useChainedNearDuplicates + "'");
                    clusterRunSettings.put("useNearDuplicates", useChainedNearDuplicates);
                    LOGGER.info("Setting property 'useEmailThreads' to '" + useEmailThreads + "'");
                    clusterRunSettings.put("useEmailThreads", useEmailThreads);
                }

                // Checked after the settings are built, so an empty scope fails whether or not the
                // run exists; a scope matching 0 items sets ERROR before the case is changed.
                if (itemsInOriginalScope == 0) {
                    throw new Exception(iu.getString("AddItemsToClusterRunOperation.Exception.ClusterRunNoItems"));
                }
                LOGGER.info("Cluster run '" + clusterRunName + "' found");

                if (clusterRunExisted == true) {
                    stageName = iu.getString("AddItemsToClusterRunOperation.Stage.AddingItems");
                    LOGGER.info("Adding items to cluster run");
                    boolean clusterRunItemsAdded = executionContext.nuixCase.addToClusterRun(clusterRunName, items);
                    if (clusterRunItemsAdded == false) {
                        LOGGER.warn("Failed to add items to '" + clusterRunName + "'");
                        throw new Exception(iu.getNumeralString("AddItemsToClusterRunOperation.Exception.FailedToAddItems", itemsInOriginalScope));
                    }
                    LOGGER.info("Added " + itemsInOriginalScope + "items to cluster run '" + clusterRunName + "'");
                    addExecutionLog(iu.getNumeralString("AddItemsToClusterRunOperation.Log.AddedToClusterRun", itemsInOriginalScope));
                } else {
                    stageName = iu.getString("AddItemsToClusterRunOperation.Stage.CreatingClusterRun");
                    LOGGER.info("Creating cluster run");
                    // The run is fetched again after generation, so failure is detected either
                    // from a false return or from the run still being absent.
                    boolean clusterRunCreated = executionContext.nuixCase.generateClusterRun(clusterRunName, items, clusterRunSettings);
                    clusterRun = getClusterRun(clusterRunName);
                    if (clusterRun == null || !clusterRunCreated) {
                        LOGGER.warn("Failed to create cluster run '" + clusterRunName + "'");
                        throw new Exception(iu.getFormattedString("AddItemsToClusterRunOperation.Exception.FailedToCreateClusterRun", clusterRunName));
                    }
                    LOGGER.info("Created cluster run '" + clusterRunName + "' with " + itemsInOriginalScope + " items");
                    addExecutionLog(iu.getNumeralString("AddItemsToClusterRunOperation.Log.CreatedClusterRun", itemsInOriginalScope));

                }
            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception");
                exception = e;
                executionState = ExecutionState.ERROR;
                return;
            }
            trackFinished();
        });
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    /**
     * Pause, resume and stop are only logged, and the worker thread is not affected.
     */
    @Override
    protected void resumeTriggered() {
        LOGGER.warn("Resume triggered - not supported");
    }

    @Override
    protected void pauseTriggered() {
        LOGGER.warn("Pause triggered - not supported");
    }

    @Override
    protected void stopTriggered() {
        LOGGER.warn("Stop triggered - not supported");
    }


    @Override
    public void updateState() {
    }


    @Override
    public String getPrintablePercentageComplete() {
        // Joins the percentage and the stage; a normalized 0.0001 with stage name S gives 0.01% /
        // S, and if either part is missing only the other is shown.
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }
        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) {
                result = result + " / ";
            }
            result = result + stageName;
        }
        return result;
    }

    @Override
    protected double getPercentageComplete() {
        // Returns fixed values, not real progress: 0 before start, 0.0001 in any state other than
        // NOT_STARTED and FINISHED, and 0.9999 once finished.
        double percentageComplete = 0;
        if (executionState == ExecutionState.FINISHED) {
            percentageComplete = 0.9999;
        } else if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = 0.0001;
        }
        return percentageComplete;
    }

    @Override
    public String getName() {
        return iu.getString("AddItemsToClusterRunOperation.Property.Name");
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void normalize() {
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Checks the configured text before evaluation. Each failed rule adds one message, so up
        // to three may be returned, and thresholds of exactly 0.0 or 1.0 pass.
        List<String> prerequisites = new ArrayList<>();
        if(clusterRunName.trim().length() == 0 ) {
            prerequisites.add(iu.getString("AddItemsToClusterRunOperation.Prerequisites.ClusterRunNameMustBeSpecified"));
        }
        if(!useEmailThreads && !useChainedNearDuplicates){
            prerequisites.add(iu.getString("AddItemsToClusterRunOperation.Prerequisites.AtLeastOneOptionMustBeSelected"));
        }
        if(resemblanceThreshold > 1.0 || resemblanceThreshold < 0.0){
            prerequisites.add(iu.getString("AddItemsToClusterRunOperation.Prerequisites.ThresholdMustBeBetween"));
        }
        return prerequisites;
    }
}
