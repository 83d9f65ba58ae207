/*
 * Removes user custom metadata fields from the items matched by a search query, on a background
 * thread. startTriggered evaluates the scope and searches the case. It then walks either every
 * user field the case reports (ALL mode) or the configured names, calling the bulk annotater once
 * per field over the whole item set. The transient counters that thread writes are read by
 * getPercentageComplete and getPrintablePercentageComplete to report progress. Failures the
 * annotater reports per item are tallied in an atomic counter and logged at the end.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.options.general.ToInclude;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.atomic.AtomicLong;

import nuix.BulkAnnotater;
import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Operation - Remove Custom Metadata
 */
public class RemoveCustomMetadataOperation extends Operation {

  private static final Logger LOGGER = LogManager.getLogger(RemoveCustomMetadataOperation.class);

  // Parameters
  public String scope = "flag:audited";
  /**
   * Any value other than ALL takes the listed-names path, which reads only
   * customMetadataFieldNames.
   */
  public ToInclude customMetadataFieldsToRemove = ToInclude.SPECIFIC;
  /**
   * Each row is an Object array whose element 0 is read as a String field name; other elements are
   * not read here. Names may hold parameters evaluated at run time, and blank names are skipped.
   */
  @ExcludeFromPrintableOptions
  public List<Object[]> customMetadataFieldNames = new ArrayList<>(); // First Element (0) is the custom metadata name

  // Other
  private transient int fieldsToRemoveCount;
  /**
   * Counts only fields actually passed to the annotater, so in SPECIFIC mode it leaves out blank
   * names and names the case does not have.
   */
  private transient int fieldsRemovedCount;
  /**
   * Counts every row or field visited, skipped ones included, so it reaches fieldsToRemoveCount
   * after a full pass and drives the progress fraction.
   */
  private transient int fieldsAttemptedToRemoveCount;
  private transient String stageName;

  /**
   * Starts with one empty row, which is skipped at run time because it trims to length zero.
   */
  public RemoveCustomMetadataOperation() {
    // Initialize custom metadata fields
    customMetadataFieldsToRemove = ToInclude.SPECIFIC;
    customMetadataFieldNames = new ArrayList<>();
    customMetadataFieldNames.add(new String[] { "", "" });
  }

  @Override
  protected void startTriggered() throws Exception {
    // The work runs on its own thread so startTriggered returns at once; errors are caught inside
    // and recorded in exception and executionState instead of being thrown to the caller.
    startTriggerThread = new Thread(() -> {

      try {

        executionContext.closeAllTabs();

        // The evaluated scope overwrites the field, so later reads see the resolved query rather
        // than the template.
        scope = executionContext.evalParameters(scope, this);

        addExecutionLog(iu.getFormattedString("RemoveCustomMetadataOperation.Log.ScopeQuery", scope));

        // Get items in scope
        Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);

        // Log count
        addExecutionLog(iu.getNumeralString("RemoveCustomMetadataOperation.Log.ScopeCount", items.size()));
        // Names are evaluated here only for the log; each one is evaluated again inside the loop
        // below.
        addExecutionLog(iu.getFormattedString("RemoveCustomMetadataOperation.Log.CustomMetadataFields", getJoinedCustomMetadataFieldNames(true)));

        stageName = iu.getString("RemoveCustomMetadataOperation.Stage.RemovingCustomMetadataFields");

        // An AtomicLong lets the callback lambdas increment a shared count, which a plain local
        // variable captured by a lambda cannot allow.
        final AtomicLong failedCount = new AtomicLong();

        BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();

        // User custom metadata fields present in the case
        SortedSet<String> customMetadataFields = executionContext.nuixCase.getCustomMetadataFields(new String[]{"user"});

        // ALL mode works from the case's user field list; a field counts as removed even if some
        // items failed, and those failures appear only in failedCount.
        if (customMetadataFieldsToRemove == ToInclude.ALL) {

          // The caller wants ALL custom metadata to be removed

          fieldsToRemoveCount = customMetadataFields.size();

          for (String customMetadataFieldName : customMetadataFields) {

            // Stop is polled once per field, not per item, so a removal already handed to the
            // annotater completes first.
            if (stopRequested) {
              trackStopped();
              return;
            }

            bulkAnnotater.removeCustomMetadata(customMetadataFieldName, items, itemEventInfo -> {
              if (itemEventInfo.getFailure() != null) {
                failedCount.incrementAndGet();
              }
            });
            fieldsRemovedCount++;
            fieldsAttemptedToRemoveCount++;
          }
        } else {
          // Progress is measured against all configured rows, blank ones included.
          fieldsToRemoveCount = customMetadataFieldNames.size();

          for (Object[] customMetadataField : customMetadataFieldNames) {

            if (stopRequested) {
              trackStopped();
              return;
            }

            String customMetadataFieldName = (String)customMetadataField[0];

            // Parse parameters
            customMetadataFieldName = executionContext.evalParameters(customMetadataFieldName, this);

            // Example: rows {"", ""} and {"Reviewer", ""} give one skipped row and one lookup; if
            // the case has no user field Reviewer, a warning is added and nothing is removed, yet
            // both rows advance the attempted count to 2 of 2.
            if (customMetadataFieldName.trim().length() > 0) {

              if (!customMetadataFields.contains(customMetadataFieldName)) {
                addWarning(iu.getFormattedString("RemoveCustomMetadataOperation.Warning.CustomMetadataFieldNotFound", customMetadataFieldName));
              } else {

                bulkAnnotater.removeCustomMetadata(customMetadataFieldName, items, itemEventInfo -> {
                  if (itemEventInfo.getFailure() != null) {
                    failedCount.incrementAndGet();
                  }
                });
                fieldsRemovedCount++;
              }
            }

            fieldsAttemptedToRemoveCount++;
          }
        }

        addExecutionLog(iu.getNumeralFormattedString("RemoveCustomMetadataOperation.Log.RemovedCustomMetadataFields", fieldsRemovedCount, iu.getNumeralString("RemoveCustomMetadataOperation.Log.CountedItems", items.size())));

        // The total spans all fields, so one item failing on two fields counts twice.
        long failedToRemoveCount = failedCount.get();
        if (failedToRemoveCount > 0) {
          addExecutionLog(iu.getNumeralString("RemoveCustomMetadataOperation.Log.FailedMetadataFields", failedToRemoveCount));
        }

        trackFinished();

      } catch (ParameterException e) {
        // A parameter that cannot be evaluated ends the run in ERROR without trackFinished; fields
        // already processed stay removed.
        LOGGER.error("Error evaluating parameter", e);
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

  /**
   * Joins non-blank names with "; " for display, or returns All in ALL mode. When evaluation
   * fails, the error is recorded and the unevaluated name is used instead.
   */
  private String getJoinedCustomMetadataFieldNames(boolean evalParameters) {
    List<String> names = new ArrayList<>();
    for (Object[] customMetadaFieldName : customMetadataFieldNames) {
      String name = (String)customMetadaFieldName[0];
      if (evalParameters) {
        try {
          name = executionContext.evalParameters(name, this);
        } catch (ParameterException e) {
          LOGGER.error("Error evaluating parameter", e);
          exception = e;
          executionState = ExecutionState.ERROR;
        }
      }
      if (name.trim().length() > 0) {
        names.add(name);
      }
    }
    return customMetadataFieldsToRemove == ToInclude.ALL ? "All" : String.join("; ", names);
  }

  @Override
  protected void resumeTriggered() {
    // Unused
  }

  @Override
  protected void pauseTriggered() {
    // Unused
  }

  @Override
  protected void stopTriggered() {
    // Unused
  }

  @Override
  public void updateState() {
    // Unused for this operation
  }

  @Override
  public String getPrintablePercentageComplete() {
    double percentageComplete = getNormalizedPercentageComplete();
    String result = String.format("%.2f%%", percentageComplete * 100);

    // stageName stays null until the worker reaches the removal stage, so before that only the
    // percentage is shown.
    if (stageName != null) {
      result += " / " + FormattingUtils.stageToString(stageName);
    }

    return result;
  }

  @Override
  protected double getPercentageComplete() {
    // Example: 2 of 5 rows visited gives 0.4. Unless FINISHED, the value is capped at 0.9999 so
    // 100% never shows early; once started it is raised to at least 0.0001 so a running operation
    // shows above zero.
    double percentageComplete = 0.0;
    if (fieldsToRemoveCount > 0) {
      percentageComplete = (double)fieldsAttemptedToRemoveCount / (double)fieldsToRemoveCount;
    }

    if (executionState != ExecutionState.FINISHED) {
      percentageComplete = Math.min(percentageComplete, .9999);
    }

    if (executionState != ExecutionState.NOT_STARTED) {
      percentageComplete = Math.max(percentageComplete, .0001);
    }

    return percentageComplete;
  }

  @Override
  public String getName() {
    return iu.getString("RemoveCustomMetadataOperation.Property.Name");
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public void normalize() {
    // No particular normalization required
  }

  /**
   * Returns null rather than an empty list, so code reading the result must handle null.
   */
  @Override
  public List<String> getPrerequisites(PrerequisitesActivity activity) {
    // No particular prerequisites required
    return null;
  }
}
