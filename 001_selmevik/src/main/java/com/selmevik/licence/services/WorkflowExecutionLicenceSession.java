/*
 * Ties a licence session to one workflow execution. The constructor registers a listener on the
 * execution. startSchedule then builds the job and its surrounding coordinates (server, engine,
 * resource pool, client, matter, library, workflow, execution profile, user) and reports the job
 * start. After each operation, the listener reports case, prompted parameter and operation
 * utilization, plus job progress. close reports the final job state and detaches the listener
 * before the base session closes. The job field is shared by startSchedule, the listener and
 * close, so startSchedule must run before any operation finishes or close is called, since job is
 * null until then.
 */
package com.selmevik.licence.services;

import com.selmevik.utils.general.Options;
import com.selmevik.utils.general.OsUtils;
import com.selmevik.utils.general.UUIDUtils;
import com.selmevik.utils.nuix.NuixCaseUtils;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.operations.CloseCaseOperation;
import com.selmevik.workflowfornuix.execution.operations.ConfigurationOperation;
import com.selmevik.workflowfornuix.execution.operations.Operation;
import com.selmevik.workflowfornuix.execution.operations.UseCaseOperation;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.LogLevel;
import com.selmevik.workflowfornuix.execution.workflow.Parameter;
import com.selmevik.workflowfornuix.execution.workflow.Parameters;
import com.selmevik.workflowfornuix.execution.workflow.WorkflowExecution;
import com.selmevik.workflowfornuix.nuix.ExecutionContext;
import com.selmevik.workflowfornuix.ui.general.WorkflowExecutionEvent;
import com.selmevik.workflowfornuix.ui.general.WorkflowExecutionListener;
import com.selmevik.workflowfornuix.utilization.Client;
import com.selmevik.workflowfornuix.utilization.DiagnosticLevel;
import com.selmevik.workflowfornuix.utilization.Engine;
import com.selmevik.workflowfornuix.utilization.ExecutionProfile;
import com.selmevik.workflowfornuix.utilization.Job;
import com.selmevik.workflowfornuix.utilization.Key;
import com.selmevik.workflowfornuix.utilization.Library;
import com.selmevik.workflowfornuix.utilization.Matter;
import com.selmevik.workflowfornuix.utilization.MimeTypeVolume;
import com.selmevik.workflowfornuix.utilization.NuixCase;
import com.selmevik.workflowfornuix.utilization.ResourcePool;
import com.selmevik.workflowfornuix.utilization.Server;
import com.selmevik.workflowfornuix.utilization.User;
import com.selmevik.workflowfornuix.utilization.Workflow;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import nuix.HistoryEvent;
import nuix.Licence;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Workflow execution licence session
 */
public class WorkflowExecutionLicenceSession extends WorkflowLicenceSession
{
  private static final Logger LOGGER = LogManager.getLogger(WorkflowExecutionLicenceSession.class);

  private WorkflowExecution workflowExecution;
  /**
   * Utilization record of the case currently in use. It is rebuilt when a case is used or first
   * appears, set to null after CloseCaseOperation, and used to tag operation records with the case
   * id.
   */
  private NuixCase nuixCase;
  /**
   * Created by startSchedule, then updated in place by the listener, handleJobProgress and close.
   */
  private Job job;
  /**
   * Kept so that close can remove exactly the listener this constructor added.
   */
  private WorkflowExecutionListener licenseExecutionListener;
  /**
   * The key is also passed to the base constructor. This copy supplies the id and secret used when
   * deriving device and user ids in startSchedule.
   */
  private Key key;

  /**
   * Constructor
   *
   * @param workflowExecution          workflow execution
   * @param executionContext           execution context
   * @param credentials                credentials
   * @param licenceInfo                licence server info
   * @param nuixLicence                nuix licence descriptor
   * @param product                    product
   * @param productVersion             product version
   * @param nuixVersion                nuix version
   * @param key                        licence key
   * @param diagnosticLevel            diagnostic-level for licence
   */
  public WorkflowExecutionLicenceSession(WorkflowExecution workflowExecution,
                                         ExecutionContext executionContext,
                                         Credentials credentials,
                                         LicenceInfo licenceInfo,
                                         Licence nuixLicence,
                                         Product product,
                                         String productVersion,
                                         String nuixVersion,
                                         Key key,
                                         DiagnosticLevel diagnosticLevel) {
    super(
      executionContext,
      credentials,
      licenceInfo,
      nuixLicence,
      product,
      productVersion,
      nuixVersion,
      key,
      diagnosticLevel
    );
    this.workflowExecution = workflowExecution;
    this.key = key;

    // Only afterOperationFinish and afterOperationError do any work. The other callbacks are left
    // empty.
    licenseExecutionListener = new WorkflowExecutionListener() {

      @Override
      public void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
      }

      @Override
      public void workflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
      }

      @Override
      public void workflowExecutionStateChanged(WorkflowExecutionEvent workflowExecutionEvent, ExecutionState executionState) {
      }

      @Override
      public void workflowExecutionProgress(WorkflowExecutionEvent workflowExecutionEvent, int operationWithProgressPosition) {
      }

      @Override
      public void workflowExecutionPrerequisiteError(WorkflowExecutionEvent workflowExecutionEvent, String errorTitle, String errorMessage,
          String detailedHtmlErrorMessage, Exception e) {
      }

      @Override
      public void workflowExecutionLog(WorkflowExecutionEvent workflowExecutionEvent, String logMessage, LogLevel logLevel) {
      }

      @Override
      public void beforeOperationStart(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
      }

      @Override
      public void afterOperationFinish(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, boolean operationIsLast) {
        // handle case info
        if (operation instanceof UseCaseOperation || (WorkflowExecutionLicenceSession.this.nuixCase == null && workflowExecution.getExecutionContext().nuixCase != null)) {
          // The record is rebuilt after every UseCaseOperation, even when a case is already known.
          // It is also rebuilt when the session has no case yet but the execution context now
          // holds one. In all other cases the existing record is kept.
          WorkflowExecutionLicenceSession.this.nuixCase = new NuixCase();
          WorkflowExecutionLicenceSession.this.nuixCase.setNuixCaseName(workflowExecution.getExecutionContext().nuixCase.getName());
          WorkflowExecutionLicenceSession.this.nuixCase.setNuixCaseId(workflowExecution.getExecutionContext().nuixCase.getGuid());
          WorkflowExecutionLicenceSession.this.nuixCase.setNuixCaseLocation(workflowExecution.getExecutionContext().nuixCase.getLocation().getAbsolutePath());
          // The case version is read from the case's location on disk, using its absolute path.
          WorkflowExecutionLicenceSession.this.nuixCase.setNuixCaseVersion(NuixCaseUtils.getNuixCaseVersion(workflowExecution.getExecutionContext().nuixCase.getLocation().getAbsolutePath()));
          if (operation instanceof UseCaseOperation) {
            UseCaseOperation useCaseOperation = (UseCaseOperation)operation;
            // A UseCaseOperation supplies the case creation time directly.
            WorkflowExecutionLicenceSession.this.nuixCase.setNuixCaseCreationEpoch(useCaseOperation.getCaseCreationEpoch());
          }
          else {
            Map<String, Object> historyOptions = new HashMap<>();
            // Without a UseCaseOperation, the creation time is taken from the earliest history
            // event. For that reason the history is requested in ascending start-date order and
            // only its first element is read.
            historyOptions.put("order", "start_date_ascending");
            try {
              Iterable<HistoryEvent> history = workflowExecution.getExecutionContext().nuixCase.getHistory(historyOptions);
              HistoryEvent firstEvent = history.iterator().next();
              WorkflowExecutionLicenceSession.this.nuixCase.setNuixCaseCreationEpoch(firstEvent.getStartDate().getMillis());
            } catch (IOException e) {
              // On this failure the case is still tracked below, just without a creation time.
              LOGGER.warn("Cannot get Nuix case creation time", e);
            }
          }
          // The case is reported once per rebuild, not after every operation.
          tryTrackNuixCaseAsync(WorkflowExecutionLicenceSession.this.nuixCase);
        }

        // record parameter values prompted at execution
        if (operation instanceof ConfigurationOperation) {
          ConfigurationOperation configurationOperation = (ConfigurationOperation)operation;
          // Only parameters prompted at execution are recorded. Each value is put into the job's
          // parameter map, replacing any earlier value under the same name.
          if (configurationOperation.promptAtExecution) {
            for (Parameter parameter : configurationOperation.parameters) {
              try {
                job.getJobParameters().put(
                  parameter.getName(),
                  parameter.getValue()
                );
              } catch (ParameterException e) {
                // A parameter whose value cannot be evaluated is skipped with a warning, and the
                // remaining parameters are still recorded.
                LOGGER.warn("Cannot evaluate parameter " + parameter.getName());
              }
            }
          }
        }

        // track operation
        com.selmevik.workflowfornuix.utilization.Operation operationUtilization = operation.getOperationUtilization(WorkflowExecutionLicenceSession.this.getId());
        // Each mime-type volume is stamped with the operation id so that it can be matched to its
        // operation record.
        if (operationUtilization.getMimeTypeVolumes() != null)
          for (MimeTypeVolume mimeTypeVolume : operationUtilization.getMimeTypeVolumes())
            mimeTypeVolume.setOperationId(operationUtilization.getOperationId());

        // Without a case in use, the record is sent with no case id.
        if (WorkflowExecutionLicenceSession.this.nuixCase != null)
          operationUtilization.setNuixCaseId(WorkflowExecutionLicenceSession.this.nuixCase.getNuixCaseId());

        tryTrackOperationUtilizationAsync(operationUtilization);

        // forget the case once it is closed
        if (operation instanceof CloseCaseOperation) {
          // The case is cleared only after tracking, so the CloseCaseOperation record itself still
          // carries the closed case's id.
          WorkflowExecutionLicenceSession.this.nuixCase = null;
        }

        // Progress is reported after every finished operation. Passing false means no end time is
        // set yet.
        handleJobProgress(false);
      }

      @Override
      public void afterOperationError(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
        // drop utilization stats for failed operation
        com.selmevik.workflowfornuix.utilization.Operation operationUtilization = operation.getOperationUtilization(WorkflowExecutionLicenceSession.this.getId());
        // Volumes and case statistics of a failed operation are cleared, so the operation is still
        // reported but adds no measured volume. Job progress is not updated on this path.
        operationUtilization.setMimeTypeVolumes(null);
        operationUtilization.setNuixCaseStats(null);
        if (WorkflowExecutionLicenceSession.this.nuixCase != null)
          operationUtilization.setNuixCaseId(WorkflowExecutionLicenceSession.this.nuixCase.getNuixCaseId());
        tryTrackOperationUtilizationAsync(operationUtilization);
      }
    };
    // Once registered, callbacks can arrive whenever the execution runs operations. close removes
    // this listener again.
    workflowExecution.addWorkflowExecutionListener(licenseExecutionListener);
  }

  @Override
  public synchronized void startSchedule() {
    // get device info
    Server server = new Server();
    server.setServerName(OsUtils.getComputerName());
    // Server, engine and resource pool ids are built from the same computer-name-plus-serial
    // string and the key id. Each uses its own label ("server", "engine", "resourcePool"), so the
    // three ids are derived from different inputs.
    server.setServerId(UUIDUtils.fromString(OsUtils.getComputerName() + OsUtils.getSerialNumber(), "server", key.getId()).toString());
    Engine engine = new Engine();
    engine.setEngineName(OsUtils.getComputerName());
    engine.setEngineId(UUIDUtils.fromString(OsUtils.getComputerName() + OsUtils.getSerialNumber(), "engine", key.getId()).toString());
    engine.setServerId(server.getServerId());
    ResourcePool resourcePool = new ResourcePool();
    resourcePool.setResourcePoolName(OsUtils.getComputerName());
    resourcePool.setResourcePoolId(UUIDUtils.fromString(OsUtils.getComputerName() + OsUtils.getSerialNumber(), "resourcePool", key.getId()).toString());
    // get workflow coordinates
    Client client = new Client();
    // Client, matter and execution profile have no source here. They use the "_Undefined" name,
    // with ids built from that name and their own label.
    client.setClientName("_Undefined");
    client.setClientId(UUIDUtils.fromString("_Undefined", "client").toString());
    Matter matter = new Matter();
    matter.setMatterName("_Undefined");
    matter.setMatterId(UUIDUtils.fromString("_Undefined", "matter").toString());
    matter.setClientId(client.getClientId());
    Library library = new Library();
    // The library name is the absolute path of the folder holding the workflow file. Its id,
    // unlike its name, is built from "_Undefined".
    library.setLibraryName(new File(workflowExecution.getWorkflowFilename()).getParentFile().getAbsolutePath());
    library.setLibraryId(UUIDUtils.fromString("_Undefined", "library").toString());
    Workflow workflow = new Workflow();
    workflow.setWorkflowName(workflowExecution.getWorkflow().name);
    try {
      // The workflow id is built from the workflow XML. If the XML cannot be read, a random UUID
      // is used for this run instead.
      workflow.setWorkflowId(UUIDUtils.fromString(workflowExecution.getWorkflowXml()).toString());
    } catch (IOException e) {
      workflow.setWorkflowId(UUID.randomUUID().toString());
    }
    workflow.setLibraryId(library.getLibraryId());
    ExecutionProfile executionProfile = new ExecutionProfile();
    executionProfile.setExecutionProfileName("_Undefined");
    executionProfile.setExecutionProfileId(UUIDUtils.fromString("_Undefined", "executionProfile").toString());
    User user = new User();
    // The user name is lower-cased before the id is derived from it with the key secret. As a
    // result, login names that differ only in letter case give the same input to getIdFromName.
    user.setUserName(OsUtils.getUserName().toLowerCase());
    user.setUserTimeZone(TimeZone.getDefault().getID());
    user.setUserId(User.getIdFromName(user.getUserName(), key.getSecret()));

    // init job object
    job = new com.selmevik.workflowfornuix.utilization.Job();
    // Each startSchedule call creates a new random job id.
    job.setJobId(UUID.randomUUID().toString());
    job.setEngineId(engine.getEngineId());
    job.setExecutionProfileId(executionProfile.getExecutionProfileId());
    job.setJobExecutionState(ExecutionState.RUNNING);
    job.setJobName(workflowExecution.getWorkflow().name);
    job.setJobPercentageComplete(0.0001);
    job.setJobSubmissionEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
    job.setJobStartEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
    job.setMatterId(matter.getMatterId());
    job.setResourcePoolId(resourcePool.getResourcePoolId());
    job.setJobSubmittedByUserId(user.getUserId());
    job.setWorkflowId(workflow.getWorkflowId());

    // apply user and session variables
    Map<String, String> jobParameters = new HashMap<>();
    for (String[] optionsParameter : Options.getInstance().getParameters()) {
      Parameters parameters = workflowExecution.getExecutionContext().getUserConfigParameters();
      for (Parameter parameter : parameters.getParameters())
        try {
          // A user parameter whose value cannot be evaluated is left out without logging.
          jobParameters.put(
            parameter.getName(),
            parameter.getValue()
          );
        } catch (ParameterException ignored) {
        }
      // Session parameters are copied after user parameters, so a session value replaces a user
      // value under the same name.
      parameters = workflowExecution.getExecutionContext().getSessionConfigParameters();
      for (Parameter parameter : parameters.getParameters())
        try {
          jobParameters.put(
            parameter.getName(),
            parameter.getValue()
          );
        } catch (ParameterException ignored) {
        }
    }
    job.setJobParameters(jobParameters);

    // The job is fully built and assigned before the base schedule starts and before the job start
    // is reported.
    super.startSchedule();

    tryTrackJobStartAsync(client, matter, library, workflow, server, engine, resourcePool, executionProfile, job, user);
  }

  /**
   * Copies the workflow's percentage complete, execution state and error and warning flags into
   * the shared job, then reports it. When jobFinished is true, it also stamps the end time in UTC
   * milliseconds first.
   */
  private void handleJobProgress(boolean jobFinished) {
    if (jobFinished)
      job.setJobEndEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
    job.setJobPercentageComplete(workflowExecution.getWorkflow().getPercentageComplete());
    job.setJobExecutionState(workflowExecution.getExecutionState());
    job.setJobHasErrors(workflowExecution.getHasErrors());
    job.setJobHasWarnings(workflowExecution.getHasWarnings());
    tryTrackJobUpdateAsync(job);
  }

  @Override
  public synchronized void close() {
    // The final job state is reported before the listener is removed and before the base close
    // runs.
    handleJobProgress(true);
    if (licenseExecutionListener != null)
      workflowExecution.removeWorkflowExecutionListener(licenseExecutionListener);
    super.close();
  }

  @Override
  public EventInfo getSessionStartEvent() {
    EventInfo eventInfo = super.getSessionStartEvent();
    // The job id is added only once startSchedule has created the job. Before that, the base event
    // is returned unchanged.
    if (job != null)
      eventInfo.getProperties().put("jobId", job.getJobId());
    return eventInfo;
  }
}
