/*
 * Includes previously excluded items in the Nuix case on a background thread. The scope is
 * evaluated first. Then either each listed exclusion name is counted and OR-combined into one
 * exclusion:(...) query, or, for ToInclude.ALL, every item with any exclusion is selected. The
 * resulting item set goes to a single bulk include call. The worker thread advances stageId
 * against stageCount, which getPercentageComplete turns into progress, and stageName is added to
 * the printable progress text. Stop requests are checked before the name loop and before each
 * name, and they end the run through trackStopped.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.options.general.ToInclude;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nuix.BulkAnnotater;
import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class IncludeItemsOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(IncludeItemsOperation.class);

    /**
     * The default scope limits inclusion to items with the audited flag. It is evaluated once at
     * start and replaced by the evaluated text.
     */
    public String scope = "flag:audited";
    /**
     * Any value other than ALL uses the names in inclusions; ALL ignores that list and matches any
     * excluded item.
     */
    public ToInclude exclusionsToInclude = ToInclude.SPECIFIC;
    /**
     * Each entry is an array whose first element is read as the exclusion name String; no other
     * element is read here.
     */
    public List<Object[]> inclusions = new ArrayList<>();

    /**
     * These progress fields are written by the worker thread and read by getPercentageComplete.
     * They are transient, so they are not persisted with the operation.
     */
    private transient int stageCount;
    private transient int stageId;
    private transient String stageName;

    /**
     * Seeds three default exclusion names from localized strings, so a new operation includes
     * those exclusion categories unless the list is edited.
     */
    public IncludeItemsOperation() {
        inclusions.add(new String[] {iu.getString("IncludeItemsOperation.Property.LogoImagesInclusion")});
        inclusions.add(new String[] {iu.getString("IncludeItemsOperation.Property.InaccessibleInclusion")});
        inclusions.add(new String[] {iu.getString("IncludeItemsOperation.Property.UnrecognisedInclusion")});
    }

    @Override
    public void startTriggered() throws Exception {
        // This runs on the calling thread before the worker starts, so a ParameterException here
        // is thrown from startTriggered itself.
        scope = executionContext.evalParameters(scope, this);

        startTriggerThread = new Thread(()->{
            try {
                executionContext.closeAllTabs();

                stageId = 0;

                addExecutionLog(iu.getFormattedString("IncludeItemsOperation.Log.ScopeQuery", scope));

                long count = executionContext.nuixCase.count(scope);
                addExecutionLog(iu.getNumeralString("IncludeItemsOperation.Log.ScopeCount", count));

                addExecutionLog(iu.getFormattedString("IncludeItemsOperation.Log.Include", exclusionsToInclude.toString()));

                if (stopRequested) { trackStopped(); return; }

                String queryAndItemsExcludedByList;

                if (exclusionsToInclude != ToInclude.ALL) {
                    // There is one stage per inclusion name plus the final include stage. For
                    // example, three names give stageCount 4, so after two names progress is 2/4 =
                    // 0.5. Names that are blank or fail evaluation never advance stageId.
                    stageCount = inclusions.size() + 1;

                    addExecutionLog(iu.getFormattedString("IncludeItemsOperation.Log.SearchedFor", inclusions.size()));

                    // Collects the names as "a" OR "b" OR ..., with a trailing OR that is trimmed
                    // after the loop.
                    StringBuilder inclusionListQuery = new StringBuilder("exclusion:(");

                    for (Object[] inclusion : inclusions) {
                        if (stopRequested) { trackStopped(); return; }

                        String exclusionName = (String)inclusion[0];

                        try {
                            // A ParameterException only adds a warning and skips this name. An
                            // IOException from counting aborts the whole operation in ERROR.
                            exclusionName = executionContext.evalParameters(exclusionName, this);

                            if (exclusionName.length() == 0) {
                                addExecutionLog(iu.getString("IncludeItemsOperation.Log.SkippedBlankInclusionName"));
                                continue;
                            }

                            stageName = iu.getString("IncludeItemsOperation.Stage.SearchingForItems");

                            // This per-name count is only logged; the actual inclusion uses the
                            // combined query built after the loop.
                            String query = NuixUtils.addAndQuery(scope, "exclusion:\"" + exclusionName + "\"");

                            long excluded = executionContext.nuixCase.count(query);

                            addExecutionLog(iu.getNumeralFormattedString("IncludeItemsOperation.Log.InclusionName", excluded, exclusionName));

                            inclusionListQuery.append("\"").append(exclusionName).append("\" OR ");

                            stageId++;
                        } catch (ParameterException e) {
                            addWarning(e.getLocalizedMessage());
                        } catch (IOException e) {
                            LOGGER.error("Error running query ", e);
                            exception = e;
                            executionState = ExecutionState.ERROR;
                            return;
                        }
                    }

                    // No usable names means there is nothing to include
                    if (!inclusionListQuery.toString().endsWith(" OR ")) { trackFinished(); return; }

                    // Drop the trailing " OR " and close the group
                    inclusionListQuery = new StringBuilder(inclusionListQuery.substring(0, inclusionListQuery.length() - " OR ".length()) + ")");
                    // The group, e.g. exclusion:("A" OR "B"), is joined to the scope by
                    // NuixUtils.addAndQuery.
                    queryAndItemsExcludedByList = NuixUtils.addAndQuery(scope, inclusionListQuery.toString());
                } else {
                    stageCount = 1;
                    // has-exclusion:1 selects items with any exclusion, so the inclusion list is
                    // not consulted.
                    queryAndItemsExcludedByList = NuixUtils.addAndQuery(scope, "has-exclusion:1");
                }

                stageName = iu.getString("IncludeItemsOperation.Stage.IncludingItems");

                try {
                    BulkAnnotater annotator = executionContext.nuixUtilities.getBulkAnnotater();

                    // Result order is irrelevant because the whole set is passed to one bulk
                    // include call.
                    Set<Item> items = executionContext.nuixCase.searchUnsorted(queryAndItemsExcludedByList);

                    annotator.include(items);

                    addExecutionLog(iu.getNumeralString("IncludeItemsOperation.Log.TotalIncluded", items.size()));

                    // The final stage moves stageId toward stageCount; it reaches 1.0 only if
                    // every name advanced a stage.
                    stageId++;
                } catch (IOException e) {
                    LOGGER.error("Error applying inclusion", e);
                    exception = e;
                    executionState = ExecutionState.ERROR;
                    return;
                }

                trackFinished();
            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Examplesoft - Operation " + getName());
        startTriggerThread.start();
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

    /**
     * Returns the fraction of stages done, kept below 1 until FINISHED and above 0 once started.
     * For example, stageId 1 of 4 while running gives 0.25, and 0 stages done while running gives
     * 0.0001.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;

        if (stageCount > 0) {
            percentageComplete = ((double) stageId) / stageCount;
        }

        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999); // In case it rounds up to whole number
        }

        if (executionState != ExecutionState.NOT_STARTED) {
            // Show non-zero progress once execution has begun
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

    /**
     * Builds text such as "25.00% / <stage>"; the percentage is dropped when NaN and the stage
     * name when it is null or empty.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if ((stageName != null) && (stageName.length() > 0)) {
            if (result.length() > 0) {
                result = result + " / ";
            }
            result = result + stageName;
        }

        return result;
    }

    @Override
    public String getName() {
        return iu.getString("IncludeItemsOperation.Property.Name");
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void normalize() {

    }

    /**
     * Returns an empty list, so this operation adds no prerequisite messages.
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        return new ArrayList<>();
    }
}
