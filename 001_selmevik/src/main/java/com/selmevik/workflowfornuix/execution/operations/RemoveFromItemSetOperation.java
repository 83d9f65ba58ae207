/*
 * Removes the items matched by a search query from a named item set, on a background thread.
 * startTriggered evaluates the scope and the set name and looks up the set. On Nuix 7.0.0 or later
 * it rejects sets whose deduplication is MESSAGE_ID or MAPI_SEARCH_KEY, then calls removeItems
 * with an options map. The count removed is not taken from removeItems: it is the difference
 * between item-set query counts taken before and after the call.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.workflowfornuix.execution.options.itemset.DeduplicationMethod;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.nuix.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.Item;
import nuix.ItemSet;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Operation - Remove Items from Item Set
 */
public class RemoveFromItemSetOperation extends Operation {

  private static final Logger LOGGER = LogManager.getLogger(RemoveFromItemSetOperation.class);

  // Parameters
  public String scope = "flag:audited";
  public String itemSetName = "All Items";
  /**
   * Sets the removeDuplicates entry of the options map passed to removeItems.
   */
  public boolean removeDuplicates = true;

  // Other
  private transient String stage;

  @Override
  protected void startTriggered() throws Exception {

    // Execute asynchronously
    startTriggerThread = new Thread(() -> {

      try {
        // Close all tabs
        executionContext.closeAllTabs();

        // Parse parameters
        scope = executionContext.evalParameters(scope, this);
        itemSetName = executionContext.evalParameters(itemSetName, this);

        addExecutionLog(iu.getFormattedString("RemoveFromItemSetOperation.Log.ItemSetName", itemSetName));

        ItemSet itemSet = executionContext.nuixCase.findItemSetByName(itemSetName);

        // A missing set ends the run in ERROR before any search is made, and trackFinished is
        // never reached.
        if (itemSet == null) {
          Exception e = new Exception(iu.getFormattedString("RemoveFromItemSetOperation.Exception.ItemSetDoesNotExist", itemSetName));
          LOGGER.error("Item set " + itemSetName + " does not exist", e);
          exception = e;
          executionState = ExecutionState.ERROR;
          return;
        }

        // Log the scope
        addExecutionLog(iu.getFormattedString("RemoveFromItemSetOperation.Log.ScopeQuery", scope));

        // Execute the scope query
        Set<Item> itemsToRemove = executionContext.nuixCase.searchUnsorted(scope);

        // Log result
        addExecutionLog(iu.getNumeralString("RemoveFromItemSetOperation.Log.ScopeCount", itemsToRemove.size()));

        Map<String, Object> removeOptions = new HashMap<>();
        // The option is always present, false by default, and switched to true below only when
        // removeDuplicates is set.
        removeOptions.put("removeDuplicates", false);

        // The deduplication setting is inspected only on 7.0.0 or later; on older versions the
        // check is skipped and removal goes ahead.
        boolean requiredVersionSatisfied = executionContext.nuixVersion.compareTo(new Version("7.0.0")) >= 0;
        if (requiredVersionSatisfied) {
          DeduplicationMethod deduplicationMethod = DeduplicationMethod.getDeduplicationMethod(itemSet.getSettings().get("deduplication").toString());
          if (deduplicationMethod == DeduplicationMethod.MESSAGE_ID || deduplicationMethod == DeduplicationMethod.MAPI_SEARCH_KEY)
          {
            // Item sets with a custom deduplication method are not supported
            Exception e = new Exception(iu.getFormattedString("RemoveFromItemSetOperation.Exception.CannotRemoveItemsFromItemSetWithCustomDeduplicationMethod", deduplicationMethod));
            LOGGER.error("Cannot remove items from Item Set with custom deduplication method: " + deduplicationMethod, e);
            exception = e;
            executionState = ExecutionState.ERROR;
            return;
          }
        }

        if (removeDuplicates) {
          // stage is set only on this path, so without duplicate removal the progress text never
          // shows a stage name.
          stage = iu.getString("RemoveFromItemSetOperation.Stage.RemovingItems");

          addExecutionLog(iu.getString("RemoveFromItemSetOperation.Log.RemovingItemSetDuplicates"));
          removeOptions.put("removeDuplicates", true);
        }

        // Quoting the name keeps a set name that contains spaces as a single item-set query term.
        long countItemSetItemsInitial = executionContext.nuixCase.count("item-set:\"" + itemSetName + "\"");

        itemSet.removeItems(itemsToRemove, removeOptions);

        long countItemSetItemsFinal = executionContext.nuixCase.count("item-set:\"" + itemSetName + "\"");
        // Example: 500 before and 470 after gives 30 removed; a scope with no items in the set
        // gives 0, which becomes a warning rather than an error.
        long itemsRemoved = countItemSetItemsInitial - countItemSetItemsFinal;

        if (itemsRemoved > 0) {
          addExecutionLog(iu.getNumeralString("RemoveFromItemSetOperation.Log.RemovedItems", countItemSetItemsInitial - countItemSetItemsFinal));
        } else {
          addWarning(iu.getString("RemoveFromItemSetOperation.Warning.ItemSetDidNotContainAnyItemsInScope"));
        }

        trackFinished();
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
  protected double getPercentageComplete() {
    // There is no intermediate measure: this returns 0.0 before start and 0.0001 in every other
    // state, FINISHED included, since the floor still applies.
    double percentageComplete = 0.0;
    if (executionState != ExecutionState.FINISHED) {
      percentageComplete = Math.min(percentageComplete, .9999);
    }

    if (executionState != ExecutionState.NOT_STARTED) {
      percentageComplete = Math.max(percentageComplete, .0001);
    }

    return percentageComplete;
  }

  @Override
  public String getPrintablePercentageComplete() {
    String result = "";
    double percentageComplete = getNormalizedPercentageComplete();

    // A NaN normalized value leaves the percentage out entirely.
    if (!Double.isNaN(percentageComplete)) {
      result = String.format("%.2f%%", percentageComplete * 100);
    }

    // The separator is added whenever a percentage was formatted, even while stage is still null.
    if (result.length() > 0) {
      result += " / ";
    }

    if (stage != null) {
      result += stage;
    }

    return result;
  }

  @Override
  public String getName() {
    return iu.getString("RemoveFromItemSetOperation.Property.Name");
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public void normalize() {
    // No particular normalization required
  }

  @Override
  public List<String> getPrerequisites(PrerequisitesActivity activity) {
    // Only a blank item set name is reported, and it is checked before parameter evaluation; the
    // scope is not checked.
    List<String> prerequisites = new ArrayList<>();

    if (itemSetName.trim().length() == 0) {
      prerequisites.add(iu.getString("RemoveFromItemSetOperation.Prerequisites.ItemSetNameMustBeSpecified"));
    }

    return prerequisites;
  }
}
