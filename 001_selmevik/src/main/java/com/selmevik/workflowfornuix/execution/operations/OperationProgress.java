/*
 * Pairs a completion percentage with the moment it was recorded; both values are set once by the
 * constructor and only read afterwards.
 */
package com.selmevik.workflowfornuix.execution.operations;

import org.joda.time.DateTime;

/** Stores progress status for a time instant. */
class OperationProgress {

  private double percentage;
  private DateTime timestamp;

  public OperationProgress(double percentage, DateTime timestamp) {
    this.percentage = percentage;
    this.timestamp = timestamp;
  }

  public double getPercentage() {
    return percentage;
  }

  public DateTime getTimestamp() {
    return timestamp;
  }

}
