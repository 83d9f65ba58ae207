/*
 * Removes the MD5 digests of items matched by a search query from a named digest list, on a
 * background thread. startTriggered resets the static state of DigestHelperUtils and uses it to
 * collect an MD5 set from the items. It then passes that set to a DigestHelper built for the case,
 * which returns the count removed. The inDigestHelperUtils flag marks which helper is working, so
 * the progress text reads its item count from the right one. stopTriggered forwards a stop to the
 * DigestHelper, and the stop flag is checked after each of the two phases.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.digestlist.DigestHelper;
import com.selmevik.utils.digestlist.DigestHelperUtils;
import com.selmevik.utils.digestlist.MD5Hash;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Operation - Remove Items from Digest List
 */
public class RemoveItemsFromDigestListOperation extends Operation {

  private static final Logger LOGGER = LogManager.getLogger(RemoveItemsFromDigestListOperation.class);

  // Parameters
  public String scope = "";
  /**
   * A blank name fails getPrerequisites; the scope has no such check.
   */
  public String digestListName = "";

  // Other
  private transient DigestHelper digestHelper;
  private transient String stageName;
  /**
   * True only while the MD5 set is built; progress reads DigestHelperUtils then and the
   * DigestHelper otherwise.
   */
  private transient boolean inDigestHelperUtils;

  @Override
  protected void startTriggered() throws Exception {

    // Execute asynchronously
    startTriggerThread = new Thread(() -> {

      try {
        // Close all tabs
        executionContext.closeAllTabs();

        // The helper is created before parameters are evaluated, so stopTriggered and the progress
        // methods can reach it for the whole run.
        digestHelper = new DigestHelper(executionContext.nuixCase);
        DigestHelperUtils.setLogger(LOGGER);
        // DigestHelperUtils keeps static counters, such as invalid MD5s and items processed, so it
        // is reset here to start this run from zero.
        DigestHelperUtils.resetState();

        // Parse parameters
        scope = executionContext.evalParameters(scope, this);
        digestListName = executionContext.evalParameters(digestListName, this);

        addExecutionLog(iu.getFormattedString("RemoveItemsFromDigestListOperation.Log.DigestListName", digestListName));
        stageName = iu.getString("RemoveItemsFromDigestListOperation.Stage.GettingMD5Values");

        addExecutionLog(iu.getFormattedString("RemoveItemsFromDigestListOperation.Log.ScopeQuery", scope));
        Set<Item> items = executionContext.nuixCase.searchUnsorted(scope);
        int itemCount = items.size();
        addExecutionLog(iu.getNumeralString("RemoveItemsFromDigestListOperation.Log.ScopeCount", itemCount));

        inDigestHelperUtils = true;
        Set<MD5Hash> md5HashSet = DigestHelperUtils.getMd5HashSetFromItems(items);
        inDigestHelperUtils = false;
        // A stop is honoured only once the whole hash set is built; the removal below is then
        // skipped.
        if (stopRequested){
          trackStopped();
          return;
        }

        int md5ValuesCount = md5HashSet.size();
        addExecutionLog(iu.getNumeralString("RemoveItemsFromDigestListOperation.Log.MD5ListSize", md5ValuesCount));
        // This count comes from the static state reset at the start, so it covers only this run's
        // items.
        int invalidMd5sCount = DigestHelperUtils.getInvalidMd5sCount();
        if (invalidMd5sCount > 0){
          addWarning(iu.getNumeralString("RemoveItemsFromDigestListOperation.Warning.InvalidMD5sFound", invalidMd5sCount));
        }

        stageName = iu.getString("RemoveItemsFromDigestListOperation.Stage.RemovingMD5ValuesFromDigestList");
        // The helper's count is logged as returned; a stop requested during removal is seen only
        // after this call returns, and it still skips trackFinished.
        int removedCount = digestHelper.removeFromDigestList(digestListName, md5HashSet);
        addExecutionLog(iu.getNumeralString("RemoveItemsFromDigestListOperation.Log.RemovedFromDigestList", removedCount));

        if (stopRequested){
          trackStopped();
          return;
        }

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
    // Unused
  }

  @Override
  protected void pauseTriggered() {
    // Unused
  }

  @Override
  protected void stopTriggered() {
    // Copied to a local so the null check and the call use the same reference even if the worker
    // thread assigns the field meanwhile.
    DigestHelper helper = digestHelper;
    if (helper != null) {
      helper.requestStop();
    }
  }

  @Override
  public void updateState() {
    // Unused for this operation
  }

  @Override
  public String getPrintablePercentageComplete() {
    String result = "";
    double percentageComplete = getNormalizedPercentageComplete();

    if (!Double.isNaN(percentageComplete)) {
      result = String.format("%.2f%%", percentageComplete * 100);
    }

    if (stageName != null && stageName.length() > 0) {
      if (result.length() > 0) {
        result += " / ";
      }

      result += stageName;
    }

    // Example: with a percentage, a stage name and 1000 items processed, the parts are joined as
    // percentage / stage / count, each separator added only after a part already present.
    long itemsProcessed = 0;
    if (inDigestHelperUtils){
      itemsProcessed = DigestHelperUtils.getItemsProcessed();
    } else if (digestHelper != null){
      itemsProcessed = digestHelper.getItemsProcessed();
    }

    if (itemsProcessed > 0) {
      if (result.length() > 0) {
        result += " / ";
      }

      result += iu.getNumeralString("RemoveItemsFromDigestListOperation.Progress.ItemsProcessed", itemsProcessed);
    }

    return result;
  }

  @Override
  protected double getPercentageComplete() {
    double percentageComplete = 0.0;
    if (digestHelper != null) {
      // The two phases weigh equally: 1.0 from DigestHelperUtils and 0.0 from the DigestHelper
      // gives (0.0 + 1.0) / 2 = 0.5.
      percentageComplete = (digestHelper.getExecutionProgress() + DigestHelperUtils.getExecutionProgress()) / 2.0;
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
  public String toString() {
    return getName();
  }

  @Override
  public String getName() {
    return iu.getString("RemoveItemsFromDigestListOperation.Property.Name");
  }

  @Override
  public void normalize() {
    // No particular normalization required
  }

  @Override
  public List<String> getPrerequisites(PrerequisitesActivity activity) {
    List<String> prerequisites = new ArrayList<>();

    // Checked before parameter evaluation, so a name that only evaluates to blank at run time
    // passes here.
    if (digestListName.trim().length() == 0) {
      prerequisites.add(iu.getString("RemoveItemsFromDigestListOperation.Prerequisites.DigestListNameMustBeSpecified"));
    }

    return prerequisites;
  }
}
