/*
 * Finds or creates a case on a remote case-management REST service and makes it ready for the rest
 * of the workflow. startTriggered does all the work on a background thread. It evaluates the
 * option strings, checks the API token and looks the case up by name, name pattern or numeric id.
 * If the case is missing and cloning is on, it clones a source case into it. It can then wait for
 * the case to become active, assign the current user to the case and to a group, and test read and
 * write access to a Windows file repository. Ids, names and connection details are stored as
 * execution parameters, and progress reaches the progress methods through stageName and
 * percentageComplete.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.discover.DiscoverCaseDoesNotExistException;
import com.selmevik.utils.discover.DiscoverError;
import com.selmevik.utils.discover.DiscoverErrors;
import com.selmevik.utils.discover.DiscoverRestClient;
import com.selmevik.utils.discover.DiscoverRestException;
import com.selmevik.utils.discover.responses.Case;
import com.selmevik.utils.discover.responses.Group;
import com.selmevik.utils.general.ExceptionUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.options.usediscovercase.DiscoverFileRepositoryType;
import com.selmevik.workflowfornuix.execution.options.usediscovercase.DiscoverIdentifierType;
import com.selmevik.workflowfornuix.execution.options.usediscovercase.DiscoverUserCaseCategory;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Operation whose public fields are its configurable options. They are read, and some rewritten,
 * by the worker thread started in startTriggered.
 */
public class UseDiscoverCaseOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(UseDiscoverCaseOperation.class);

    /**
     * Each getDisplay method returns the option flag that the named option depends on. Because
     * they are computed from the fields, they always agree with the current settings.
     */
    public boolean getDisplayWindowsFileRepository() {
        return DiscoverFileRepositoryType.WINDOWS.equals(discoverFileRepositoryType);
    }

    public boolean getDisplayClonedCaseDescription() {
        return cloneCaseIfNotExists;
    }

    public boolean getDisplayCloneSourceCaseIdentifier() {
        return cloneCaseIfNotExists;
    }

    public boolean getDisplayClonedCaseName() {
        return cloneCaseIfNotExists;
    }

    public boolean getDisplayCloneSourceCaseIdentifierType() {
        return cloneCaseIfNotExists;
    }

    public boolean getDisplayClonedCaseOrgIdentifier() {
        return cloneCaseIfNotExists;
    }

    public boolean getDisplayClonedCaseOrgIdentifierType() {
        return cloneCaseIfNotExists;
    }

    public boolean getDisplayClonedCaseScheduleMetrics() {
        return cloneCaseIfNotExists;
    }

    public boolean getDisplayWaitForCaseToBeActiveTimeout() {
        return waitForCaseToBeActive;
    }

    public boolean getDisplayAssignUserToCaseCategory() {
        return assignUserToCase;
    }

    public boolean getDisplayCaseUserGroupIdentifierType() {
        return assignUserToGroup;
    }
    
    /**
     * Endpoint and token for the REST client. Both may hold placeholders, which are resolved at
     * the start of the run.
     */
    public String connectApiUrl;
    
    @ExcludeFromPrintableOptions
    public String apiToken;

    @ExcludeFromPrintableOptions
    public DiscoverIdentifierType caseIdentifierType;

    /**
     * Interpreted by caseIdentifierType as a literal name, a regular expression, or a decimal id
     * parsed with Integer.parseInt.
     */
    public String caseIdentifier;

    public DiscoverFileRepositoryType discoverFileRepositoryType;
    
    @ExcludeFromPrintableOptions
    public String windowsFileRepository;
    
    public boolean cloneCaseIfNotExists;
    
    @ExcludeFromPrintableOptions
    public String clonedCaseDescription;

    @ExcludeFromPrintableOptions
    public String cloneSourceCaseIdentifier;

    @ExcludeFromPrintableOptions
    public String clonedCaseName;

    @ExcludeFromPrintableOptions
    public DiscoverIdentifierType cloneSourceCaseIdentifierType;

    @ExcludeFromPrintableOptions
    public String clonedCaseOrgIdentifier;

    @ExcludeFromPrintableOptions
    public DiscoverIdentifierType clonedCaseOrgIdentifierType;

    @ExcludeFromPrintableOptions
    public boolean clonedCaseScheduleMetrics;
    
    /**
     * When set, startTriggered polls every five seconds until the case is active or
     * waitForCaseToBeActiveTimeout minutes have passed.
     */
    public boolean waitForCaseToBeActive;

    @ExcludeFromPrintableOptions
    public int waitForCaseToBeActiveTimeout;

    public boolean assignUserToCase;

    @ExcludeFromPrintableOptions
    public DiscoverUserCaseCategory assignUserToCaseCategory;

    public boolean assignUserToGroup;

    @ExcludeFromPrintableOptions
    public DiscoverIdentifierType caseUserGroupIdentifierType;

    @ExcludeFromPrintableOptions
    public String caseUserGroupIdentifier;

    /**
     * Transient, so Java serialization skips both fields. The worker thread writes them and the
     * progress methods read them.
     */
    private transient String stageName;
    private transient double percentageComplete;

    /**
     * Defaults for a new operation. Several strings contain brace placeholders that startTriggered
     * resolves through executionContext before use.
     */
    public UseDiscoverCaseOperation() {
        requiresCase = false;
        connectApiUrl = "https://ringtail.us.nuix.com/ringtail-svc-portal/api/query";
        apiToken = "{discover_api_token_protected}";
        caseIdentifier = "";
        caseIdentifierType = DiscoverIdentifierType.NAME;
        discoverFileRepositoryType = DiscoverFileRepositoryType.AMAZON_S3;
        windowsFileRepository = "\\\\DISCOVER.local\\Repository\\Import\\{discover_case_name}";
        cloneCaseIfNotExists = false;
        clonedCaseDescription = "Case created by workflow";
        cloneSourceCaseIdentifier = "Template Case";
        cloneSourceCaseIdentifierType = DiscoverIdentifierType.NAME;
        clonedCaseOrgIdentifier = "";
        clonedCaseOrgIdentifierType = DiscoverIdentifierType.NAME;
        clonedCaseScheduleMetrics = false;
        waitForCaseToBeActive = false;
        waitForCaseToBeActiveTimeout = 60;
        clonedCaseName = "";
        assignUserToCase = false;
        assignUserToCaseCategory = DiscoverUserCaseCategory.ADMINISTRATOR;
        assignUserToGroup = false;
        caseUserGroupIdentifierType = DiscoverIdentifierType.NAME;
        caseUserGroupIdentifier = "Case Manager";
    }
    
    @Override
    public void startTriggered() throws Exception {
        // The run happens off the calling thread, so startTriggered returns as soon as the thread
        // starts. The outcome is reported through trackFinished, trackStopped, or the exception
        // and executionState fields.
        startTriggerThread = new Thread(() -> {
            try {
                stageName = "";
                // Evaluate parameters from options
                connectApiUrl = executionContext.evalParameters(connectApiUrl, this);
                // The token is resolved as a protected parameter rather than with evalParameters
                // like the other strings.
                apiToken = executionContext.evalProtectedParameter(apiToken);

                // Rejects an empty token, or one that still begins with a brace such as the
                // unresolved default, before any network call is made.
                if (apiToken.length() == 0 || apiToken.startsWith("{")) {
                    throw new ParameterException(iu.getString("UseDiscoverCaseOperation.Error.DiscoverApiKeyIsInvalid"));
                }

                caseIdentifier = executionContext.evalParameters(caseIdentifier, this);
                clonedCaseName = executionContext.evalParameters(clonedCaseName, this);
                clonedCaseDescription = executionContext.evalParameters(clonedCaseDescription, this);
                cloneSourceCaseIdentifier = executionContext.evalParameters(cloneSourceCaseIdentifier, this);
                clonedCaseOrgIdentifier = executionContext.evalParameters(clonedCaseOrgIdentifier, this);
                caseUserGroupIdentifier = executionContext.evalParameters(caseUserGroupIdentifier, this);

                // The resolved URL and token are published so later operations can reuse the same
                // connection.
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_discover_connect_api_url}", connectApiUrl));
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_discover_api_token}", apiToken));

                DiscoverRestClient discoverRestClient = new DiscoverRestClient(connectApiUrl, apiToken);

                try {
                    // Failing to read the service version is not fatal. The version parameter
                    // becomes "unknown" and only a warning is added.
                    String discoverVersion = discoverRestClient.getVersion();

                    addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.DiscoverServiceVersion", discoverVersion));

                    executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_version}", discoverVersion));
                } catch (DiscoverRestException e) {
                    executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_version}", "unknown"));
                    addWarning(iu.getFormattedString("UseDiscoverCaseOperation.Warning.CannotDetermineServiceVersion", e.getMessage()));
                }

                Case discoverCase = null;

                percentageComplete = 0.3;
                stageName = iu.getString("UseDiscoverCaseOperation.Stage.GettingCase");
                try {
                    // All three lookups store the found case's id and name as custom parameters. A
                    // missing case raises DiscoverCaseDoesNotExistException, which the catch below
                    // handles. A bad regex or a non-numeric id throws a different exception, which
                    // reaches the outer catch and ends the run in ERROR.
                    switch(caseIdentifierType) {
                        case NAME:
                            addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseName", caseIdentifier));
                            discoverCase = discoverRestClient.getCase(caseIdentifier);
                            addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseId", discoverCase.getId()));

                            executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_case_id}", "" + discoverCase.getId()));
                            executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_case_name}", "" + discoverCase.getName()));

                            break;
                        case NAME_REGEX:
                            addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseNameRegex", caseIdentifier));
                            discoverCase = discoverRestClient.getCase(Pattern.compile(caseIdentifier));
                            addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseName", discoverCase.getName()));
                            addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseId", discoverCase.getId()));

                            executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_case_id}", "" + discoverCase.getId()));
                            executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_case_name}", "" + discoverCase.getName()));

                            break;
                        case ID:
                            int caseId = Integer.parseInt(caseIdentifier);
                            addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseId", caseId));
                            discoverCase = discoverRestClient.getCase(caseId);
                            addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseName", discoverCase.getName()));

                            executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_case_id}", "" + discoverCase.getId()));
                            executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_case_name}", "" + discoverCase.getName()));

                            break;
                    }
                } catch (DiscoverCaseDoesNotExistException e) {
                    if (cloneCaseIfNotExists) {
                        addExecutionLog(iu.getString("UseDiscoverCaseOperation.Log.CouldNotFindCaseCloning"));

                        stageName = iu.getString("UseDiscoverCaseOperation.Stage.GettingSourceCase");
                        Case discoverSourceCase = null;
                        // A missing source case is turned into a DiscoverRestException with a
                        // specific message, so the outer catch records a readable error.
                        switch (cloneSourceCaseIdentifierType) {
                            case NAME:
                                try {
                                    addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.SourceCaseName", cloneSourceCaseIdentifier));
                                    discoverSourceCase = discoverRestClient.getCase(cloneSourceCaseIdentifier);
                                    addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.SourceCaseId", discoverSourceCase.getId()));
                                } catch (DiscoverCaseDoesNotExistException sde) {
                                    throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.CannotFindCaseWithName", cloneSourceCaseIdentifier))));
                                }

                                break;

                            case ID:
                                try {
                                    int sourceCaseId = Integer.parseInt(cloneSourceCaseIdentifier);
                                    addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.SourceCaseId", sourceCaseId));
                                    discoverSourceCase = discoverRestClient.getCase(sourceCaseId);
                                    addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.SourceCaseName", discoverSourceCase.getName()));
                                } catch (DiscoverCaseDoesNotExistException sde) {
                                    throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.CannotFindCaseWithId", cloneSourceCaseIdentifier))));
                                }

                                break;
                        }

                        // A blank organization identifier leaves organizationId null, and that
                        // null is passed to caseClone.
                        Integer organizationId = null;
                        if (clonedCaseOrgIdentifier.trim().length() > 0) {
                            stageName = iu.getString("UseDiscoverCaseOperation.Stage.GettingOrganization");

                            switch (clonedCaseOrgIdentifierType) {
                                case NAME:
                                    try {
                                        addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.OrganizationName", clonedCaseOrgIdentifier));
                                        organizationId = discoverRestClient.getOrgId(clonedCaseOrgIdentifier);
                                        addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.OrganizationId", organizationId));
                                    } catch (DiscoverCaseDoesNotExistException odce) {
                                        throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.CannotFindOrganizationWithName", clonedCaseOrgIdentifier))));
                                    }

                                    break;

                                case ID:
                                    try {
                                        organizationId = Integer.parseInt(clonedCaseOrgIdentifier);
                                        addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.OrganizationId", organizationId));
                                        // For an id, the organization name is fetched only to
                                        // confirm the id exists and to log it. A missing
                                        // organization becomes a specific error.
                                        String organizationName = discoverRestClient.getOrgName(organizationId);
                                        addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.OrganizationName", organizationName));
                                    } catch (DiscoverCaseDoesNotExistException odce) {
                                        throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.CannotFindOrganizationWithId", clonedCaseOrgIdentifier))));
                                    }

                                    break;
                            }
                        }

                        // For NAME and ID lookups the clone takes caseIdentifier as its name. For
                        // example, ID with "42" produces a case named "42". Only a NAME_REGEX
                        // lookup uses clonedCaseName, because a pattern cannot serve as a name.
                        String caseName = caseIdentifier;
                        if (caseIdentifierType.equals(DiscoverIdentifierType.NAME_REGEX)) {
                            caseName = clonedCaseName;
                        }

                        addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.RequestedCloneCaseName", caseName));

                        // The case returned by the clone replaces the missing one. Its id and name
                        // are published just as for a found case.
                        discoverCase = discoverRestClient.caseClone(caseName, clonedCaseDescription, organizationId, discoverSourceCase.getId(), clonedCaseScheduleMetrics);

                        addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseId", discoverCase.getId()));
                        addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseName", discoverCase.getName()));

                        executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_case_id}", "" + discoverCase.getId()));
                        executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_case_name}", "" + discoverCase.getName()));
                    } else {
                        switch(caseIdentifierType) {
                            case NAME:
                                throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.CannotFindCaseWithName", caseIdentifier))));
                            case NAME_REGEX:
                                throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.CannotFindCaseWithNameRegex", caseIdentifier))));
                            case ID:
                                throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.CannotFindCaseWithId", caseIdentifier))));
                        }
                    }
                }

                percentageComplete = 0.4;
                // The active status is checked once even when waiting is off. That way a failing
                // status call still fails the run, whatever the wait setting.
                boolean caseIsActive = discoverRestClient.getCaseActive(discoverCase.getId());
                if (waitForCaseToBeActive && !caseIsActive) {
                    // The timeout is given in minutes. For example, 60 minutes gives a duration of
                    // 3,600,000 ms and a deadline one hour from now.
                    long duration = waitForCaseToBeActiveTimeout * 60 * 1000;
                    long startTime = System.currentTimeMillis();
                    long timeoutTime = startTime + duration;

                    // Integer division rounds down, so 59.9 minutes left shows as 59.
                    long minutesRemaining = Math.max(0, timeoutTime - System.currentTimeMillis()) / 1000 / 60;

                    stageName = iu.getNumeralString("UseDiscoverCaseOperation.Log.WaitingForCaseToBeActive", minutesRemaining);

                    addExecutionLog(iu.getNumeralString("UseDiscoverCaseOperation.Log.WaitForCaseToBeActive", waitForCaseToBeActiveTimeout));
                    // The loop body runs at least once. A stop request is honoured only here,
                    // before each five-second sleep. It exits the thread through trackStopped and
                    // skips all later steps.
                    do {
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }

                        Thread.sleep(5000);

                        minutesRemaining = Math.max(0, timeoutTime - System.currentTimeMillis()) / 1000 / 60;
                        stageName = iu.getNumeralString("UseDiscoverCaseOperation.Log.WaitingForCaseToBeActive", minutesRemaining);

                        // The wait maps onto progress from 0.4 toward 0.8. For example, after 30
                        // of 60 minutes the fraction is 0.5, so progress is 0.4 + 0.5 × 0.4 = 0.6.
                        double waitPercentageComplete = Math.max(0.0, (double)(System.currentTimeMillis() - startTime) / (double)duration);
                        percentageComplete = 0.4 + (waitPercentageComplete * 0.4);

                        caseIsActive = discoverRestClient.getCaseActive(discoverCase.getId());
                        LOGGER.info("Case active: " + caseIsActive);
                        if (caseIsActive) {
                            break;
                        }
                    } while (System.currentTimeMillis() < timeoutTime);

                    // If the deadline passes without the case becoming active, an IOException is
                    // thrown and the outer catch records ERROR.
                    if (!caseIsActive) {
                        throw new IOException(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseNotActive", caseIdentifier));
                    }
                }

                if (assignUserToCase || assignUserToGroup) {
                    // The current user's id is fetched outside the try blocks. If this call fails,
                    // the whole operation fails, while the assignments themselves only add
                    // warnings.
                    int currentUserId = discoverRestClient.getMeId();

                    // The case and group assignments sit in separate try blocks, so a failed case
                    // assignment does not stop the group assignment.
                    try {
                        if (assignUserToCase) {
                            stageName = iu.getString("UseDiscoverCaseOperation.Stage.AssigningUser");

                            addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.AssignUserToCaseCategory", currentUserId, assignUserToCaseCategory.toConnectApiString()));
                            discoverRestClient.userCaseAssign(currentUserId, discoverCase.getId(), assignUserToCaseCategory);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Cannot assign user case", e);
                        addWarning(iu.getFormattedString("UseDiscoverCaseOperation.Log.AssignUserWarning", ExceptionUtils.getExceptionPrintableMessage(e)));
                    }

                    try {
                        if (assignUserToGroup) {
                            stageName = iu.getString("UseDiscoverCaseOperation.Stage.AssigningUser");

                            int groupId;
                            // NAME looks up the group by name within the found case. Any other
                            // identifier type is parsed as a numeric group id.
                            if (caseUserGroupIdentifierType.equals(DiscoverIdentifierType.NAME)) {
                                Group group = discoverRestClient.getCaseGroup(discoverCase.getId(), caseUserGroupIdentifier);
                                groupId = group.getId();
                                addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.AssigningUserToGroup", currentUserId, caseUserGroupIdentifier));
                            } else {
                                groupId = Integer.parseInt(caseUserGroupIdentifier);
                                addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.AssigningUserToGroupId", currentUserId, groupId));
                            }
                            discoverRestClient.userGroupAssign(currentUserId, discoverCase.getId(), groupId);
                        }
                    } catch (Exception e) {
                        LOGGER.error("Cannot assign user group", e);
                        addWarning(iu.getFormattedString("UseDiscoverCaseOperation.Log.AssignUserWarning", ExceptionUtils.getExceptionPrintableMessage(e)));
                    }
                }

                // The repository type is always published, but the access test runs only for the
                // Windows repository type.
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_discover_file_repository_type}", discoverFileRepositoryType.name()));
                if (discoverFileRepositoryType.equals(DiscoverFileRepositoryType.WINDOWS)) {
                    percentageComplete = 0.8;
                    stageName = iu.getString("UseDiscoverCaseOperation.Stage.TestingRepositoryAccess");

                    // The repository path is resolved here, after the case id and name parameters
                    // have been stored, not with the other options at the start.
                    windowsFileRepository = executionContext.evalParameters(windowsFileRepository, this);

                    Path repositoryPath = Paths.get(windowsFileRepository);
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_discover_windows_file_repository}", repositoryPath.toFile().getAbsolutePath()));

                    // test repository connection
                    Files.list(repositoryPath).close();

                    // test repository write access with a temporary folder
                    Path uploadTestFolder = repositoryPath.resolve("AcmeUploadTest");
                    // A leftover test folder is removed first so that createDirectory does not
                    // fail because the folder already exists. If the leftover folder is not empty,
                    // deleteIfExists throws instead.
                    Files.deleteIfExists(uploadTestFolder);
                    Files.createDirectory(uploadTestFolder);
                    if (!Files.exists(uploadTestFolder)) {
                        throw new IOException("Cannot create folder " + uploadTestFolder.toFile().getAbsolutePath());
                    }
                    Files.delete(uploadTestFolder);
                }

                // Reached only when every step succeeded or was downgraded to a warning.
                trackFinished();
            } catch( Exception exc ) {
                LOGGER.error("Operation unchecked exception", exc);
                exception = exc;
                executionState = ExecutionState.ERROR;
            }
        });

        // The thread is named after the localized operation name.
        startTriggerThread.setName("Acme - Operation " + getName());
        startTriggerThread.start();
    }

    @Override
    public void resumeTriggered() {
        // no resumable behavior in this operation
    }
    
    @Override
    public void pauseTriggered() {
        // no pausable behavior in this operation
    }
    
    @Override
    protected void stopTriggered() {
    }
    
    @Override
    protected double getPercentageComplete() {
        // Returns the raw value set by the worker thread. It ranges from 0.3 at case lookup to 0.8
        // at the repository test, and stays 0 before the lookup stage starts.
        return percentageComplete;
    }
    
    /**
     * Builds text such as "40.00% / stage name". A NaN normalized value omits the percentage, and
     * an empty stage omits the suffix. The local variable shadows the field.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = -1.0;
        percentageComplete = getNormalizedPercentageComplete();
        if(!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100.0);
        }
        if (stageName != null && stageName.length() > 0) {
            result = result + " / " + stageName;
        }
        return result;
    }

    @Override
    public void updateState() {
        // nothing to do in this operation to update the state intermediate results
    }

    @Override
    public String getName() {
        return iu.getString("UseDiscoverCaseOperation.Property.Name");
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void normalize() {
        // nothing to do to normalize given variables
    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        // An empty list means the options are complete. A case identifier is always required, and
        // a source case and a cloned case name are also required whenever cloning is enabled,
        // regardless of identifier type.
        List<String> prerequisites = new ArrayList<String>();
        if (caseIdentifier == null || caseIdentifier.trim().length() == 0) {
            prerequisites.add(iu.getString("UseDiscoverCaseOperation.Prerequisites.CaseIdentifierRequired"));
        }

        if (cloneCaseIfNotExists) {
            if (cloneSourceCaseIdentifier == null || cloneSourceCaseIdentifier.trim().length() == 0) {
                prerequisites.add(iu.getString("UseDiscoverCaseOperation.Prerequisites.SourceCaseIdentifierRequired"));
            }

            if (clonedCaseName == null || clonedCaseName.trim().length() == 0) {
                prerequisites.add(iu.getString("UseDiscoverCaseOperation.Prerequisites.ClonedCaseNameRequired"));
            }
        }

        return prerequisites;
    }
}
