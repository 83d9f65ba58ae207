package com.selmevik.workflowfornuix.execution.parameters;

import com.selmevik.utils.general.InternationalizationUtils;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterNotDefinedException;
import com.selmevik.workflowfornuix.execution.workflow.DynamicParameter;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;

import nuix.ItemSet;
import nuix.ItemSetBatch;

/**
 * Last item set parameter super-class.
 *
 */
public abstract class LastItemSetParameter extends DynamicParameter {

  /** Internationalization utils. */
  private InternationalizationUtils iu = InternationalizationUtils
      .getInstance("WorkflowText");

  /** Execution context. */
  protected ExecutionContext executionContext;

  /**
   * Creates the last item set parameter.
   * 
   * @param name            Name.
   * @param description     Description.
   * @param executionContext Execution context.
   */
  public LastItemSetParameter(final String name, final String description,
      final ExecutionContext executionContext) {
    super(name, description);
    this.executionContext = executionContext;
  }

  /**
   * Gets the last item set batch.
   * 
   * @return Last item set batch.
   * @throws ParameterNotDefinedException Parameter not defined exception.
   */
  protected ItemSetBatch getLastItemSetBatch()
      throws ParameterNotDefinedException {
    // Without an open case this throws instead of returning null, so callers never receive a null
    // batch.
    if (executionContext.nuixCase != null) {
      ItemSetBatch lastItemSetBatch = null;
      // Scans every batch of every item set in the case and keeps the newest by creation time. The
      // isAfter test is strict, so on a tie the batch seen first is kept.
      for (ItemSet itemsSet : executionContext.nuixCase.getAllItemSets()) {
        for (ItemSetBatch itemSetBatch : itemsSet.getBatches()) {
          if ((lastItemSetBatch == null) || (itemSetBatch.getCreated()
              .isAfter(lastItemSetBatch.getCreated()))) {
            lastItemSetBatch = itemSetBatch;
          }
        }
      }
      // A case with no item sets, or only item sets without batches, leaves this null and raises
      // NoItemSetBatches.
      if (lastItemSetBatch != null) {
        return lastItemSetBatch;
      } else {
        throw new ParameterNotDefinedException(iu.getFormattedString(
            "Parameters.Log.NoItemSetBatches", getName()));
      }
    } else {
      throw new ParameterNotDefinedException(
          iu.getFormattedString("Parameters.Log.NoCase", getName()));
    }
  }

}
