/*
 * Adds an evidence repository to the open case through the case's processor, configured from the
 * fields of this operation. startTriggered does the work on a named background thread. It
 * evaluates parameters in the source path and name prefix, then builds a settings map from the
 * custodian mode, the naming mode, the prefix and an optional {data_timezone_id} parameter, and
 * passes that map with the path to newEvidenceRepository. Success ends with trackFinished, while
 * any failure stores the exception and sets the state to ERROR. Pause, resume, stop and progress
 * updates do nothing, and the prerequisite check only demands a non-blank source path.
 */
package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.nuix.NuixUtils;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.options.addevidencerepository.CustodianMode;
import com.selmevik.workflowfornuix.execution.options.addevidencerepository.EvidenceNameMode;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.nuix.Version;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nuix.Processor;
import nuix.SimpleCase;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTimeZone;

public class AddEvidenceRepositoryOperation extends Operation {
    private static final Logger LOGGER = LogManager.getLogger(AddEvidenceRepositoryOperation.class);
    /**
     * Path of the repository to add; it may hold parameters, and the evaluated text replaces it
     * when the operation starts.
     */
    public String source;
    @ExcludeFromPrintableOptions
    public CustodianMode custodianMode;
    /**
     * Used only when custodianMode is CUSTODIAN_AT_LEVEL; the other modes pass a fixed -1 or 1
     * instead.
     */
    @ExcludeFromPrintableOptions
    public int custodianLevel;
    public EvidenceNameMode evidenceNameMode;
    public boolean evidenceNameUsePrefix;
    /**
     * Defaults to a localized text and is sent only when evidenceNameUsePrefix is true; parameters
     * in it are evaluated at start and the result is stored back.
     */
    public String evidenceNamePrefix;
    /**
     * Starts as the configured option value and may be replaced at start by a valid
     * {data_timezone_id} value; it is sent to the processor only for versions 7.6.0 and later.
     */
    public String timeZoneId;
    public String sourceEncoding;
    /**
     * Language and country codes default to the JVM's default locale, for example en and US, and
     * are sent as language and countryCode.
     */
    public String sourceLanguageLocale;
    public String sourceLocalCountry;

    public AddEvidenceRepositoryOperation() {
        source = "";
        custodianMode = CustodianMode.NO_CUSTODIANS;
        custodianLevel = 2;
        evidenceNameMode = EvidenceNameMode.FROM_CONTENT;
        evidenceNameUsePrefix = false;
        evidenceNamePrefix = iu.getString("AddEvidenceRepositoryOperation.Property.Evidence");
        timeZoneId = Options.getInstance().getTimeZoneId();
        sourceEncoding = "UTF-8";
        sourceLanguageLocale = Locale.getDefault().getLanguage();
        sourceLocalCountry = Locale.getDefault().getCountry();
    }

    @Override
    protected void startTriggered() throws Exception {
        // All work runs on this thread so startTriggered returns at once; results reach the caller
        // only through executionState, exception and trackFinished.
        startTriggerThread = new Thread(() -> {
            try {
                executionContext.closeAllTabs();
                // Evaluation writes back into the fields, so after a start they hold the resolved
                // text rather than the parameter placeholders.
                source = executionContext.evalParameters(source, this);
                evidenceNamePrefix = executionContext.evalParameters(evidenceNamePrefix, this);
                Processor processor;
                // A processor that cannot be created ends the operation early with a localized
                // message, and the original cause goes only to the log.
                try {
                    SimpleCase simpleCase = NuixUtils.getSimpleCase(executionContext.nuixCase);
                    processor = simpleCase.createProcessor();
                } catch (Exception e) {
                    LOGGER.error("Cannot create processor", e);
                    executionState = ExecutionState.ERROR;
                    exception = new Exception(iu.getString("AddEvidenceRepositoryOperation.Exception.CannotAccessNuixProcessor"));
                    return;
                }
                Map<String, Object> parameters = new HashMap<>();
                // Maps the mode to the processor's custodianLevel setting: NO_CUSTODIANS gives -1,
                // CUSTODIAN_PER_FILE gives 1, and CUSTODIAN_AT_LEVEL passes the field, which is 2
                // by default. Any other mode throws, and the outer catch marks the operation as
                // failed.
                if(custodianMode == CustodianMode.NO_CUSTODIANS) {
                    parameters.put("custodianLevel", -1);
                } else if(custodianMode == CustodianMode.CUSTODIAN_PER_FILE) {
                    parameters.put("custodianLevel", 1);
                    addExecutionLog(iu.getString("AddEvidenceRepositoryOperation.Log.CustodianLevelOne"));
                } else if(custodianMode == CustodianMode.CUSTODIAN_AT_LEVEL) {
                    parameters.put("custodianLevel", custodianLevel);
                    addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.CustodianLevel", custodianLevel));
                } else {
                    throw new Exception(iu.getFormattedString("AddEvidenceRepositoryOperation.Exception.UnsupportedCustodianMode", custodianMode));
                }
                if(evidenceNameMode == EvidenceNameMode.FROM_CONTENT) {
                    parameters.put("evidenceContainerNaming", "content");
                    addExecutionLog(iu.getString("AddEvidenceRepositoryOperation.Log.NamingModeFromContent"));
                } else if(evidenceNameMode == EvidenceNameMode.NUMBERED) {
                    parameters.put("evidenceContainerNaming", "numbered");
                    addExecutionLog(iu.getString("AddEvidenceRepositoryOperation.Log.NamingModeNumbered"));
                } else {
                    throw new Exception(iu.getFormattedString("AddEvidenceRepositoryOperation.Exception.UnsupportedEvidenceNameMode", evidenceNameMode));
                }

                if(evidenceNameUsePrefix) {
                    parameters.put("evidenceContainerNamingPrefix", evidenceNamePrefix);
                    addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.NamingPrefix", evidenceNamePrefix));
                } else {
                    // The key is still put, with a null value, so the map always holds a prefix
                    // entry.
                    parameters.put("evidenceContainerNamingPrefix", null);
                }

                // The parameter is only applied when it was defined, i.e. evaluation changed it
                String timezoneIdParameter = "{data_timezone_id}";
                String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, this);
                // An empty result is skipped as well. For example, a value of Europe/Oslo replaces
                // timeZoneId with the ID that DateTimeZone reports, while an unknown ID throws
                // from forID, adds a warning and leaves timeZoneId as it was.
                if(!timezoneIdParameter.equals(evaluatedTimezoneIdParameter) && evaluatedTimezoneIdParameter.length() > 0) {
                    try {
                        DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
                        timeZoneId = dateTimeZone.getID();
                        LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + timezoneIdParameter);
                        addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.SettingDataTimezoneFromParameter", "{data_timezone_id}", FormattingUtils.timeZoneToDisplayName(dateTimeZone)));
                    } catch(Exception e) {
                        LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, e);
                        addWarning(iu.getFormattedString("AddEvidenceRepositoryOperation.Warning.ParameterValue", "{data_timezone_id}", evaluatedTimezoneIdParameter));
                    }
                }

                // Before 7.6.0 only a warning is added, and the time zone, charset, language and
                // country are left out of the map; version 7.4.0, for example, sends just
                // custodianLevel and the two naming keys.
                if(executionContext.nuixVersion.compareTo(new Version("7.6.0")) < 0) {
                    addWarning(iu.getString("AddEvidenceRepositoryOperation.Warning.EvidenceRepositoryTimeZone"));
                } else {
                    addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.SourceTimeZone", FormattingUtils.timeZoneIdToDisplayName(timeZoneId)));
                    parameters.put("timeZone", timeZoneId);

                    addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.SourceEncoding", sourceEncoding));
                    parameters.put("charset", sourceEncoding);

                    addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.SourceLocaleLanguage", sourceLanguageLocale));
                    parameters.put("language", sourceLanguageLocale);

                    addExecutionLog(iu.getFormattedString("AddEvidenceRepositoryOperation.Log.SourceLocaleCountry", sourceLocalCountry));
                    parameters.put("countryCode", sourceLocalCountry);
                }

                // IllegalStateException is caught here so it is logged as a repository failure;
                // other exceptions reach the outer catch, which sets the same ERROR state.
                try {
                    processor.newEvidenceRepository(source, parameters);
                } catch (IllegalStateException e) {
                    LOGGER.error("Cannot add evidence repository", e);
                    exception = e;
                    executionState = ExecutionState.ERROR;
                    return;
                }

                // Reached only when the repository was added without an exception.
                trackFinished();
            } catch(Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    /**
     * Pause, resume, stop and updateState have no effect, and calling them does not touch the
     * worker thread.
     */
    @Override
    protected void resumeTriggered() {

    }

    @Override
    protected void pauseTriggered() {

    }

    @Override
    protected void stopTriggered() {

    }

    @Override
    public void updateState() {
    }

    @Override
    protected double getPercentageComplete() {
        // Always returns 0; no progress is tracked while the repository is added.
        return 0;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        // A NaN value yields an empty string; otherwise a fraction such as 0.5 is shown as 50.00%.
        if(!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }
        return result;
    }

    @Override
    public String getName() {
        return iu.getString("AddEvidenceRepositoryOperation.Property.Name");
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public void normalize() {
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();
        // Checks the text before parameter evaluation; a null, empty or whitespace-only path gives
        // one message.
        if(source == null || source.trim().length() == 0) {
            prerequisites.add(iu.getString("AddEvidenceRepositoryOperation.Prerequisites.RepositoryPathMustBeSpecified"));
        }
        return prerequisites;
    }
}
