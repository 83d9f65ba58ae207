/*
 * Defines an operation that needs no case and completes at once, because starting it marks it
 * finished. Pause, resume, stop, state refresh and normalization do nothing. Its progress value
 * depends only on the execution state, and the printed form comes from the normalized value.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;

import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/** An {@code Operation} that finishes as soon as it is started and does no work. */
public class PlaceholderOperation extends Operation {

  private static final Logger LOGGER = LogManager.getLogger(PlaceholderOperation.class);

  public PlaceholderOperation() {
    requiresCase = false;
  }

  @Override
  public void startTriggered() throws Exception {
    trackFinished();
  }

  @Override
  public void resumeTriggered() {}

  @Override
  public void pauseTriggered() {}

  @Override
  public void stopTriggered() {}

  @Override
  public void updateState() {}

  @Override
  protected double getPercentageComplete() {
    // Starting from 0, the min step never changes the value. The result is therefore 0 when not
    // started and 0.0001 in every other state, FINISHED included.
    double percentageComplete = 0;
    if (executionState != ExecutionState.FINISHED) {
      percentageComplete = Math.min(percentageComplete, 0.9999);
    }
    if (executionState != ExecutionState.NOT_STARTED) {
      percentageComplete = Math.max(percentageComplete, 0.0001);
    }
    return percentageComplete;
  }

  @Override
  public String getPrintablePercentageComplete() {
    String result = "";
    // A NaN value yields an empty string; otherwise a value of 0.0001 prints as "0.01%".
    double percentageComplete = getNormalizedPercentageComplete();
    if (!Double.isNaN(percentageComplete)) {
      result = String.format("%.2f%%", percentageComplete * 100.0);
    }
    return result;
  }

  @Override
  public String getName() {
    return iu.getString("Placeholder.Property.Name");
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public void normalize() {}

  @Override
  public List<String> getPrerequisites(PrerequisitesActivity activity) {
    // Gives null rather than a list for every activity, so callers must handle null.
    return null;
  }

}
