/*
 * Assigns custodians to case items: each row pairs a custodian name with a query, the query is
 * ANDed with the scope query, and the matching items get that custodian through a BulkAnnotater.
 * startTriggered resolves the scope on the calling thread, then runs all searching and assigning
 * on a background thread. That thread advances stageId against stageCount for progress and ends
 * with trackFinished, or by setting executionState to ERROR or STOPPED. stopTriggered only raises
 * a volatile flag that is checked before each row, so a row already being searched or assigned
 * runs to its end.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nuix.BulkAnnotater;
import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class SearchAndAssignCustodiansOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(SearchAndAssignCustodiansOperation.class);

    /**
     * Query that restricts every row's search. It is parameter-evaluated once, before the worker
     * thread starts.
     */
    public String scope;
    /**
     * Each row holds the custodian name at index 0 and the query at index 1. Both are read through
     * toString and trimmed, and the constructor seeds two example rows.
     */
    public List<Object[]> searches;

    /**
     * Each row has two stages, searching and assigning, so stageCount is twice the row count.
     */
    private transient int stageCount;
    private transient int stageId;
    private transient String stageName;
    /**
     * Volatile because stopTriggered writes it on another thread than the worker that reads it.
     */
    private transient volatile boolean stopTriggered = false;
    private transient long countItemsToProcess;

    public SearchAndAssignCustodiansOperation() {
        scope = "";

        searches = new ArrayList<Object[]>();

        searches.add(new String[] {
                "Smith, John",
                "path-name:\"jsmith.pst\""
        });

        searches.add(new String[] {
                "Johnson, Emma",
                "path-guid:5468e8ff-7641-42de-984d-35d921b136fe"
        });
    }

    @Override
    public void startTriggered() throws Exception {

        // Evaluate some parameters in main thread
        scope = executionContext.evalParameters(scope, this);

        startTriggerThread = new Thread(() -> {
            try {

                executionContext.closeAllTabs();

                // Example: 3 rows give stageCount 6. Skipped rows never advance stageId, so in
                // that case the ratio stays below 1.
                stageCount = searches.size() * 2;
                stageId = 0;

                addExecutionLog(iu.getFormattedString("SearchAndAssignCustodiansOperation.Log.ScopeQuery", scope));
                // This scope search is used only for the logged item count. Each row's search
                // reapplies the scope through addAndQuery.
                Set<Item> scopeItems = executionContext.nuixCase.searchUnsorted(scope);
                countItemsToProcess = scopeItems.size();
                addExecutionLog(
                        iu.getNumeralString("SearchAndAssignCustodiansOperation.Log.ScopeCount", countItemsToProcess));
                BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                for (Object[] search : searches) {
                    if (stopTriggered) {
                        executionState = ExecutionState.STOPPED;
                        return;
                    }

                    String custodianName = search[0].toString().trim();

                    // Evaluate parameters in first column (might be a parameter)
                    try {
                        // If evaluation fails, a warning is added and the raw trimmed text is
                        // kept, so the row is still processed.
                        custodianName = executionContext.evalParameters(custodianName, this);
                    } catch (ParameterException e) {
                        addWarning(iu.getFormattedString("SearchAndAssignCustodiansOperation.Warning.ExceptionMessage",
                                e.getLocalizedMessage()));
                    }

                    String query = search[1].toString().trim();

                    // Evaluate parameters in second column (might be a parameter)
                    try {
                        query = executionContext.evalParameters(query, this);
                    } catch (ParameterException e) {
                        addWarning(iu.getFormattedString("SearchAndAssignCustodiansOperation.Warning.ExceptionMessage",
                                e.getLocalizedMessage()));
                    }
                    // The blank checks run after evaluation, so a parameter that evaluates to
                    // empty also skips the row.
                    if (custodianName.length() == 0) {
                        addExecutionLog(iu.getString("SearchAndAssignCustodiansOperation.Log.SkippedBlankCustodianName"));
                        continue;
                    }

                    if (query.length() == 0) {
                        addExecutionLog(iu.getFormattedString("SearchAndAssignCustodiansOperation.Log.SkippedBlankQuery",
                                search[0]));
                        continue;
                    }

                    stageName = iu.getString("SearchAndAssignCustodiansOperation.Stage.SearchingForItems");
                    query = NuixUtils.addAndQuery(scope, query);
                    Set<Item> items;
                    try {
                        LOGGER.info("Searching for: " + query);
                        // A failing search ends the whole operation in ERROR, and the remaining
                        // rows are not processed.
                        items = executionContext.nuixCase.searchUnsorted(query);
                    } catch (IOException e) {
                        LOGGER.error("Error running query " + query, e);
                        exception = e;
                        executionState = ExecutionState.ERROR;
                        return;
                    }
                    stageId++;

                    stageName = iu.getString("SearchAndAssignCustodiansOperation.Stage.AssigningCustodians");
                    try {
                        bulkAnnotater.assignCustodian(custodianName, items);
                        addExecutionLog(iu.getNumeralFormattedString(
                                "SearchAndAssignCustodiansOperation.Log.AssignedCustodianItems", items.size(),
                                custodianName));
                    } catch (IOException e) {
                        LOGGER.error("Error assigning custodian " + custodianName, e);
                        exception = e;
                        executionState = ExecutionState.ERROR;
                        return;
                    }

                    stageId++;
                }

                // Reports the total row count, including skipped rows.
                addExecutionLog(iu.getNumeralString("SearchAndAssignCustodiansOperation.Log.HandledQueries",
                        searches.size()));

                trackFinished();
            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                this.exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        startTriggerThread.setName("Acme - Operation " + this.getName());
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
        stopTriggered = true;
    }

    @Override
    public void updateState() {

    }

    /**
     * Example: with 4 rows and 3 stages done, 3/8 = 0.375. The value is capped at 0.9999 until
     * FINISHED, and raised to at least 0.0001 once the state leaves NOT_STARTED.
     */
    @Override
    protected double getPercentageComplete() {
        double percentageComplete = 0;

        if (stageCount > 0) {
            percentageComplete = (double) stageId / stageCount;
        }

        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }
        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

    /**
     * Builds text such as "37.50% / " followed by the stage name. The percentage is dropped when
     * it is NaN, and the separator is used only when both parts exist.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = -1;
        percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100d);
        }

        if (stageName != null && stageName.length() > 0) {
            if (result.length() > 0) {
                result += " / ";
            }

            result += stageName;
        }

        return result;
    }

    @Override
    public void normalize() {

    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        return null;
    }

    @Override
    public String getName() {
        return iu.getString("SearchAndAssignCustodiansOperation.Property.Name");
    }

    @Override
    public String toString() {
        return getName();
    }
}
