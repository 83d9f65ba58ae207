/*
 * Replaces the extracted text of the items matched by a search query with an empty string.
 * Parameters are evaluated and tabs closed on the calling thread. A background thread then takes
 * write access to the case, searches, and modifies items in parallel through
 * RemoveTextItemModifierCallback. Each visited item bumps an atomic counter, which the progress
 * methods divide by the scope size.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import nuix.Case;
import nuix.Item;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Operation - Remove Text
 */
public class RemoveTextOperation extends Operation {

  private static final Logger LOGGER = LogManager.getLogger(RemoveTextOperation.class);

  // Parameters
  public String scope = "flag:audited flag:text_stripped NOT kind:document NOT kind:spreadsheet";

  // Other
  private long countItemsToProcess;
  /**
   * Created in startTriggered before the thread starts, and atomic because the parallel stream
   * increments it from several threads; it is null before the first start.
   */
  private AtomicLong countItemsProcessed;

  /**
   * Uses the item's MD5 digest, falling back to the Original MD5 Digest property when the digest
   * is null or empty; if neither exists, the null or empty digest is returned.
   */
  private String getHash(Item item) {
    String md5 = item.getDigests().getMd5();
    if (md5 == null || md5.length() == 0) {
      Object originalMd5Digest = item.getProperties().get("Original MD5 Digest");
      if (originalMd5Digest != null) {
        md5 = originalMd5Digest.toString();
      }
    }

    return md5;
  }

  @Override
  public void startTriggered() throws Exception {

    LOGGER.info("Starting execution");

    // Parse parameters
    scope = executionContext.evalParameters(scope, this);

    addExecutionLog(iu.getFormattedString("RemoveTextOperation.Log.ScopeQuery", scope));

    // Close all tabs
    executionContext.closeAllTabs();

    countItemsProcessed = new AtomicLong(0);

    // Start the operation in a new thread
    startTriggerThread = new Thread(() -> {
      Case writableCase = executionContext.nuixCase;
      // Search and modification run inside withWriteAccess so item.modify can change the case;
      // errors here are recorded as ERROR, and trackFinished is then called after write access
      // ends.
      executionContext.nuixCase.withWriteAccess(() -> {
        try {
          Set<Item> items = writableCase.searchUnsorted(scope);
          countItemsToProcess = items.size();

          addExecutionLog(iu.getNumeralString("RemoveTextOperation.Log.ScopeCount", countItemsToProcess));

          items.parallelStream().forEach(item -> {

            // Stop is checked per item; the return skips only the current item, so each remaining
            // item in the stream still runs this check.
            if (stopRequested) {
              trackStopped();
              return;
            }

            // A failed item is logged with its GUID and still counted, so progress reaches 100%
            // even when items fail.
            try {
              item.modify(new RemoveTextItemModifierCallback(item));
            } catch (Exception e1) {
              LOGGER.error("Cannot process item " + item.getGuid(), e1);
            }
            countItemsProcessed.incrementAndGet();
          });
        } catch (Exception e) {
          LOGGER.error("Operation unchecked exception", e);
          exception = e;
          executionState = ExecutionState.ERROR;
        }
      });
      trackFinished();
    });

    startTriggerThread.setName("Selmevik - Operation " + getName());
    startTriggerThread.start();
  }

  @Override
  public void resumeTriggered() {
    // Unused for this operation
  }

  @Override
  public void pauseTriggered() {
    // Unused for this operation
  }

  @Override
  public void stopTriggered() {
    // Unused for this operation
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

    // The counter is null until startTriggered runs, so before that only the percentage is shown.
    if (countItemsProcessed != null) {
      result += iu.getNumeralString("RemoveTextOperation.Progress.ItemsProcessed", countItemsProcessed.get());
    }

    return result;
  }

  @Override
  protected double getPercentageComplete() {
    // Example: 250 of 1,000 items gives 0.25; an empty scope gives 0, and no min or max clamp is
    // applied here.
    if (countItemsToProcess > 0) {
      return (double)countItemsProcessed.get() / (double)countItemsToProcess;
    } else {
      return 0;
    }
  }

  @Override
  public String getName() {
    return iu.getString("RemoveTextOperation.Property.Name");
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
