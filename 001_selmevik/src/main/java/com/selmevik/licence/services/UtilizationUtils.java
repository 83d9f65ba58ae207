/*
 * Reports processed data volume to a licence session after a workflow operation. Only operations
 * that expose a utilization scope query are considered. Load-type operations map to LOAD and
 * export-type ones to EXPORT. The audit size of the items matched by the query in the current case
 * is then handed to the session's asynchronous metrics tracking. Any failure is logged and does
 * not reach the caller.
 */
package com.selmevik.licence.services;

import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.workflowfornuix.execution.operations.AddEvidenceOperation;
import com.selmevik.workflowfornuix.execution.operations.ExportItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.LegalExportOperation;
import com.selmevik.workflowfornuix.execution.operations.MimeTypeVolumesUtilizationOperation;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.operations.PromoteToDiscoverOperation;
import com.selmevik.workflowfornuix.execution.operations.ReloadItemsOperation;
import com.selmevik.workflowfornuix.execution.operations.RescanEvidenceRepositoriesOperation;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.ui.general.WorkflowExecutionEvent;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Utilization Utils
 */
public class UtilizationUtils
{
  private static final Logger LOGGER = LogManager.getLogger(UtilizationUtils.class);

  /**
   * Track session volumes
   * 
   * @param licenceSession     licence session
   * @param workflowExecution  workflow execution
   * @param workflowExecutionEvent  workflow execution event
   * @param operation          operation
   * @param operationIsLast    operation is last of job
   */
  public static void trackSessionVolumes(
    LicenceSession licenceSession,
    WorkflowExecution workflowExecution,
    WorkflowExecutionEvent workflowExecutionEvent,
    Operation operation,
    boolean operationIsLast
  ) {
    // Only MimeTypeVolumesUtilizationOperation instances carry a scope query. Any other operation
    // is ignored without logging.
    if (operation instanceof MimeTypeVolumesUtilizationOperation) {
      try {
        MimeTypeVolumesUtilizationOperation mimeTypeVolumesUtilizationOperation = (MimeTypeVolumesUtilizationOperation)operation;
        // The query is read before the activity is known. If the operation type maps to no
        // activity, the query goes unused and nothing is reported.
        String query = mimeTypeVolumesUtilizationOperation.getUtilizationScopeQuery();
        // determine activity and statistics for operation
        Activity activity = null;
        // The instanceof chain takes the first match. Operations of any type not listed leave
        // activity null and are not tracked.
        if (operation instanceof AddEvidenceOperation)
          activity = Activity.LOAD;     // load items
        else if (operation instanceof RescanEvidenceRepositoriesOperation)
          activity = Activity.LOAD;     // rescan load items
        else if (operation instanceof ReloadItemsOperation)
          activity = Activity.LOAD;     // reload items
        else if (operation instanceof LegalExportOperation)
          activity = Activity.EXPORT;
        else if (operation instanceof PromoteToDiscoverOperation)
          activity = Activity.EXPORT;
        else if (operation instanceof ExportItemsOperation)
          activity = Activity.EXPORT;
        // track activity if supported
        if (activity != null) {
          // track volume and activity
          long volumeBytes = workflowExecution.getExecutionContext().nuixCase.getStatistics().getAuditSize(query);
          // The volume is the audit size in bytes of the items matching the scope query, as
          // computed by the case statistics for that query.
          licenceSession.trackMetricsAsync(activity, volumeBytes);
        }
      } catch (Exception e) {
        // Any exception is caught here, including one from a missing case in the execution
        // context, so a utilization failure is only logged.
        LOGGER.error("Cannot handle operation utilization", e);
      }
    }
  }
}
