package com.selmevik.workflowfornuix.execution.operations;

import com.selmevik.utils.general.FileUtils;
import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.utils.general.Options;
import com.selmevik.utils.nuix.ProfileTypeNuix;
import com.selmevik.workflowfornuix.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.options.configuration.KeystoreFile;
import com.selmevik.workflowfornuix.execution.options.configuration.NuixSettingsType;
import com.selmevik.workflowfornuix.execution.options.configuration.ParallelProcessingSettingsSource;
import com.selmevik.workflowfornuix.execution.options.configuration.PasswordSettingsType;
import com.selmevik.workflowfornuix.execution.workflow.ExecutionState;
import com.selmevik.workflowfornuix.execution.workflow.Parameter;
import com.selmevik.workflowfornuix.execution.workflow.Parameters;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.execution.workflow.UserCancelledException;
import com.selmevik.workflowfornuix.nuix.Version;
import com.selmevik.workflowfornuix.ui.operations.configuration.ConfigurationExecutionDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ConfigurationOperation extends Operation implements Serializable {
    private static final Logger LOGGER = LogManager.getLogger(ConfigurationOperation.class);

    /**
     * Older form of the configuration-profile switch. normalize maps it onto
     * useConfigurationProfile and then sets it to null, so it carries meaning only in freshly
     * loaded older workflows.
     */
    @ExcludeFromPrintableOptions
    public NuixSettingsType nuixSettingsType;

    /**
     * When true, startTriggered imports profileFilePath as a Java preferences file and publishes
     * the built-in parameter {wfn_use_configuration_profile}.
     */
    public boolean useConfigurationProfile;

    public String profileFilePath;

    public boolean useProcessingProfile;

    /**
     * Defaults to "Default". getPrerequisites checks it against the known processing profile
     * names, and startTriggered publishes it as {wfn_processing_profile_name}.
     */
    public String processingProfileName;

    /**
     * Returns useConfigurationProfile as is. The other getDisplay methods follow the same pattern:
     * each derives a flag from the current settings rather than storing one.
     */
    public boolean getDisplayProfileFilePath(){
        return useConfigurationProfile;
    }

    public boolean getDisplyaProcessingProfileName(){
        return useProcessingProfile;
    }

    /**
     * Older name/value list where each row is {name, value}. normalize turns any rows into
     * StaticParameter entries and then sets this field to null.
     */
    public List<Object[]> placeholders = new ArrayList<>();

    /**
     * Starts with one sample entry from the constructor; normalize replaces the whole list when
     * older placeholders exist.
     */
    public List<StaticParameter> parameters = new ArrayList<>();

    public boolean persistParameters;

    @ExcludeFromPrintableOptions
    public List<Object[]> passwordList = new ArrayList<>();

    public boolean getDisplayPasswordList(){
        return PasswordSettingsType.PASSWORD_LIST.equals(passwordSettingsType);
    }

    @ExcludeFromPrintableOptions
    public List<KeystoreFile> keystoreList = new ArrayList<>();

    @ExcludeFromPrintableOptions
    public String keyStoreFilePath;

    @ExcludeFromPrintableOptions
    public String passwordFilePath;

    @ExcludeFromPrintableOptions
    public PasswordSettingsType passwordSettingsType;

    public ParallelProcessingSettingsSource parallelProcessingSettingsSource;

    public boolean promptAtExecution;

    /**
     * Copied into the context on start. Under the WORKFLOW source getPrerequisites requires this
     * plus workflowBrokerWorkersCount to be above zero.
     */
    @ExcludeFromPrintableOptions
    public int workflowLocalWorkersCount;

    @ExcludeFromPrintableOptions
    public int workflowLocalWorkersMemoryMb;

    @ExcludeFromPrintableOptions
    public String workflowLocalWorkersTempFolder;

    public boolean getDisplayPasswordFilePath(){
        return PasswordSettingsType.PASSWORDS_FILE.equals(passwordSettingsType);
    }

    public boolean getDisplayWorkflowLocalWorkersCount(){
        return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource);
    }

    public boolean getDisplayWorkflowLocalWorkersMemoryMb(){
        return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource);
    }

    public boolean getDisplayWorkflowLocalWorkersTempFolder(){
        return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource);
    }

    @ExcludeFromPrintableOptions
    public String workflowBrokerIp;

    @ExcludeFromPrintableOptions
    public int workflowBrokerPort;

    @ExcludeFromPrintableOptions
    public int workflowBrokerWorkersCount;

    /**
     * The broker fields need the WORKFLOW source and a positive broker worker count. With the
     * count at its default of 0, these flags stay false even under WORKFLOW.
     */
    public boolean getDisplayWorkflowBrokerIp(){
        return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource) && this.workflowBrokerWorkersCount > 0;
    }

    public boolean getDisplayWorkflowBrokerPort(){
        return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource) && this.workflowBrokerWorkersCount > 0;
    }

    public boolean getDisplayWorkflowBrokerWorkersCount(){
        return ParallelProcessingSettingsSource.WORKFLOW.equals(parallelProcessingSettingsSource) && this.workflowBrokerWorkersCount > 0;
    }

    /**
     * Transient, so Java serialization does not write it. It holds the values that
     * protectSensitiveParameters strips from protected or masked parameters until
     * unProtectSensitiveParameters puts them back.
     */
    private transient Map<String, String> sensitiveParameters = new HashMap<>();

    public ConfigurationOperation(){
        super();
        // This step does not need an open case to run.
        requiresCase = false;

        nuixSettingsType = null;
        useConfigurationProfile = false;
        useProcessingProfile = false;
        this.processingProfileName = "Default";
        this.profileFilePath = "";

        // Gives a new operation one example entry so the parameter table is not empty.
        parameters.add(new StaticParameter("{sample_parameter_name}", "Sample Value 123", "Sample Parameter", "This is a sample parameter", ""));
        this.promptAtExecution = false;

        this.passwordFilePath = "";
        this.passwordSettingsType = PasswordSettingsType.NONE;
        this.keyStoreFilePath = "";

        // PROFILE is the default source, so workflowParallelSettings is false in the context
        // unless the user picks WORKFLOW.
        this.parallelProcessingSettingsSource = ParallelProcessingSettingsSource.PROFILE;
        this.workflowLocalWorkersCount = 0;
        this.workflowLocalWorkersMemoryMb = 768;
        this.workflowLocalWorkersTempFolder = "C:\\Temp";
        this.workflowBrokerIp = "";
        this.workflowBrokerPort = 0;
        this.workflowBrokerWorkersCount = 0;
        this.persistParameters = false;
    }

    /**
     * row is an index into parameters. An index outside the list makes List.get throw before the
     * null check. A null entry raises IllegalArgumentException with a localized message, and
     * otherwise the parameter's own validation decides.
     */
    public void checkIfParameterIsValid(int row) throws IllegalArgumentException {
        Parameter parameter = this.parameters.get(row);
        if(parameter==null){
            throw new IllegalArgumentException(iu.getString("ConfigurationOperation.Exception.InvalidParameter"));
        }
        parameter.checkIfValueIsValid();
    }

    /**
     * A null entry counts as neither protected nor masked. An index out of range still throws from
     * List.get.
     */
    public boolean isParamProtectedOrMasked(int row) {
        Parameter parameter = this.parameters.get(row);
        if (parameter == null) {
            return false;
        }
        return parameter.isProtected() || parameter.isMasked();
    }

    /**
     * Stops at the first parameter whose validation throws. An empty list counts as valid.
     */
    public boolean areParamValuesValid(){
        for(Parameter parameter : this.parameters){
            try{
                parameter.checkIfValueIsValid();
            }catch (IllegalArgumentException e){
                return false;
            }
        }
        return true;
    }

    /**
     * Runs the whole step at once. The order matters because later evaluations depend on
     * parameters registered earlier, and the two early returns leave the context partly filled.
     */
    @Override
    public void startTriggered() {
        if(useConfigurationProfile){
            addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.NuixConfigurationProfile",profileFilePath));
        }
        if(useProcessingProfile){
            addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.ProcessingProfile",processingProfileName));
        }
        if(promptAtExecution){
            addExecutionLog(iu.getString("ConfigurationOperation.Log.PromptForConfigurationSettingsAtExecution"));
        }
        if(persistParameters){
            addExecutionLog(iu.getString("ConfigurationOperation.Log.PersistParameters"));
        }
        // A session parameter with the same name overrides the local value. This happens before
        // the dialog is built from this object, so the dialog and all later steps see the session
        // values.
        Parameters sessionParameters = this.executionContext.getSessionConfigParameters();
        for(StaticParameter localParameter : this.parameters){
            Parameter sessionParameter = sessionParameters.get(localParameter.getName());
            if(sessionParameter != null){
                try{
                    localParameter.setValue(sessionParameter.getProtectedValue());
                }catch (ParameterException e){
                    // A failed session value only warns, and the local value stays as configured.
                    LOGGER.error("Cannot evaluate session parameter " + sessionParameter.getFriendlyNameAndName() + " value", e);
                    addWarning(iu.getFormattedString("ConfigurationOperation.Warning.CannotEvaluateJobParameter", sessionParameter.getFriendlyNameAndName(), e.getLocalizedMessage()));
                }
            }
        }
        Parameters executionCustomParameters = this.executionContext.getExecutionCustomParameters();
        // The prompt appears only when running from a workstation. In other runs promptAtExecution
        // has no effect here, and the configured values are used unchanged.
        if(this.promptAtExecution && executionContext.runningFromWorkstation) {
            ConfigurationExecutionDialog dialog = new ConfigurationExecutionDialog(this, this.executionUiFrame);
            dialog.setModal(true);
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
            // On cancel the step is marked ERROR and returns before anything is registered in the
            // context, and trackFinished is never reached.
            if (dialog.canceled) {
                this.executionState = ExecutionState.ERROR;
                this.exception = new UserCancelledException(iu.getString("ConfigurationOperation.Exception.CanceledByUser"));
                return;
            }
        }

        // Registering every parameter first lets the evaluation loop below and the later path
        // evaluations resolve references to these names.
        for(Parameter parameter : this.parameters) {
            executionCustomParameters.put(parameter);
        }

        for(Parameter parameter : this.parameters){
            try{
                // Evaluates the parameter's name through the context to get its effective value,
                // then validates that value. An invalid value adds a warning but does not stop the
                // run.
                String value = this.executionContext.evalParameters(parameter.getName(), this);
                try{
                    parameter.checkIfValueIsValid(value);
                }catch (IllegalArgumentException e){
                    addWarning(iu.getFormattedString("ConfigurationOperation.Warning.EvaluateParameter", parameter.getFriendlyNameAndName(), e.getLocalizedMessage()));
                }
            }catch (ParameterException e){
                LOGGER.error("Parameter " + parameter.getName() + " cannot be evaluated" + e);
                addWarning(iu.getFormattedString("ConfigurationOperation.Warning.CannotEvaluateParameter", parameter.getFriendlyNameAndName(), e.getLocalizedMessage()));
            }
        }

        // Merges into the global options without losing unrelated entries. Order is kept by
        // LinkedHashMap and local values win. For example, options {a}=1,{b}=2 with local {b}=""
        // and {c}=3 become {a}=1,{c}=3.
        if(persistParameters) {
            LOGGER.info("Persisting parameters");
            List<String[]> optionsParameters = Options.getInstance().getParameters();
            Map<String, String> optionsParametersValues = new LinkedHashMap<>();
            for (String[] optionsParameter : optionsParameters) {
                optionsParametersValues.put(optionsParameter[0], optionsParameter[1]);
            }
            for (StaticParameter parameter : this.parameters) {
                // An empty value removes the name from the stored options instead of storing an
                // empty string.
                if(parameter.getProtectedValue().length() == 0) {
                    optionsParametersValues.remove(parameter.getName());
                    continue;
                }
                optionsParametersValues.put(parameter.getName(), parameter.getProtectedValue());
            }
            List<String[]> optionsPlaceholders = new ArrayList<>();
            for(String parameterName : optionsParametersValues.keySet()) {
                optionsPlaceholders.add(new String[] {parameterName, optionsParametersValues.get(parameterName)});
            }
            Options.getInstance().setPlaceholders(optionsPlaceholders);
        }

        try {
            // On failure the unevaluated path is kept and the run goes on with only a warning.
            this.passwordFilePath = this.executionContext.evalParameters(this.passwordFilePath, this);
        } catch (ParameterException e) {
            LOGGER.error("Could not evaluate passwords file path");
            addWarning(iu.getString("ConfigurationOperation.Warning.CouldNotEvaluatePasswordsFilePath"));
        }

        if(this.passwordSettingsType == PasswordSettingsType.PASSWORD_LIST){
            addExecutionLog(iu.getNumeralString("ConfigurationOperation.Log.UsingPasswordListWith",this.passwordList.size()));
        }else if(this.passwordSettingsType == PasswordSettingsType.PASSWORDS_FILE){
            addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.UsingPasswordsFile",this.passwordFilePath));
        }

        try {
            // Evaluated before the {keystore_tsv} override further down, which may replace this
            // value.
            this.keyStoreFilePath = this.executionContext.evalParameters(this.keyStoreFilePath, this);
        } catch (ParameterException e) {
            LOGGER.warn("Could not evaluate keystore tsv file path",e);
            addWarning(iu.getFormattedString("ConfigurationOperation.Warning.CannotEvaluateKeystore",e.getLocalizedMessage()));
        }

        if(useConfigurationProfile) {
            try {
                this.profileFilePath = this.executionContext.evalParameters(this.profileFilePath, this);
            } catch (ParameterException e) {
                addWarning(e.getLocalizedMessage());
            }
            // Published before the file is opened, so the flag stays set in the built-in
            // parameters even if the import below fails.
            this.executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_use_configuration_profile}","true"));
            File preferencesFile = new File(this.profileFilePath);
            InputStream is = null;
            try {
                is = new BufferedInputStream(new FileInputStream(preferencesFile));
                try {
                    // Clear existing export and wizard preferences before importing
                    Preferences.userRoot().node("com/nuix/investigator/export").removeNode();
                    Preferences.userRoot().node("com/nuix/investigator/wizard").removeNode();
                } catch (BackingStoreException e) {
                    LOGGER.warn("Cannot remove user preferences");
                }
                // importPreferences writes into the tree named inside the XML file itself. A
                // failure to remove the old nodes above is only logged, and the import still runs.
                Preferences.importPreferences(is);
                LOGGER.info("Preferences file " + preferencesFile.getAbsolutePath() + " loaded successfully.");
            } catch (InvalidPreferencesFormatException | IOException e) {
                LOGGER.error("Preferences file " + preferencesFile.getAbsolutePath() + " could not be opened.", e);
                // A profile that cannot be read or parsed fails the whole step. State is ERROR and
                // the method returns before keystores, passwords and worker settings reach the
                // context.
                this.exception = new IOException(iu.getFormattedString("ConfigurationOperation.Exception.PreferencesFileCouldNotBeOpened", preferencesFile.getAbsoluteFile(),e.getLocalizedMessage()));
                this.executionState = ExecutionState.ERROR;
                return;
            } finally {
                // Closes the stream on every path, including the early return above. A close
                // failure is only logged.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        LOGGER.warn("Cannot close preferences file", e);
                    }
                }
            }
        }

        if(useProcessingProfile){
            this.executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_processing_profile_name}", this.processingProfileName));
        }

        for(StaticParameter parameter : this.parameters){
            // Logs the masked form, so protected or masked values do not appear in the execution
            // log.
            addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.Parameter", parameter.getFriendlyNameAndName(), parameter.getMaskedValue()));
        }

        // Created only when absent, so several configuration steps in one run add to the same set.
        if(this.executionContext.passwords==null){
            this.executionContext.passwords = new HashSet<>();
        }

        if(this.passwordSettingsType == PasswordSettingsType.PASSWORDS_FILE){
            try {
                // On a load failure the warning is logged and passwordList keeps its previous
                // rows, which are then used below.
                this.passwordList = FileUtils.loadNoColumnTsv(new File(this.passwordFilePath));
            } catch (IOException e) {
                addWarning(iu.getFormattedString("ConfigurationOperation.Warning.CannotLoadPasswordFile", e.getLocalizedMessage()));
                LOGGER.warn("Cannot load password file",e);
            }
        }

        if(this.executionContext.keystoreList == null){
            this.executionContext.keystoreList=new ArrayList<>();
        }

        // An evaluation result equal to the literal "{keystore_tsv}" is treated as the parameter
        // not being defined. A defined path that exists replaces keyStoreFilePath, and a missing
        // one only warns and keeps the configured path.
        String keystoreTsvParameter = "{keystore_tsv}";
        try {
            String evaluatedKeystoreTsvParameter = this.executionContext.evalParameters(keystoreTsvParameter,this);
            if(!evaluatedKeystoreTsvParameter.equals(keystoreTsvParameter)){
                File keystoreTsv = new File(evaluatedKeystoreTsvParameter);
                if(!keystoreTsv.exists()){
                    addWarning(iu.getFormattedString("ConfigurationOperation.Warning.KeystoreTsvNotExists", evaluatedKeystoreTsvParameter));
                }else{
                    this.keyStoreFilePath = evaluatedKeystoreTsvParameter;
                    addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystorePath", keystoreTsvParameter,evaluatedKeystoreTsvParameter));
                }
            }
        } catch (ParameterException e) {
            LOGGER.warn("Could not evaluate parameter",e);
            addWarning(iu.getFormattedString("ConfigurationOperation.Warning.EvaluateParameter",keystoreTsvParameter,e.getLocalizedMessage()));
        }

        // An empty path skips TSV loading entirely. A path that does not exist only warns.
        if(!keyStoreFilePath.equals("")){
            File keystoreFile = new File(keyStoreFilePath);
            if(!keystoreFile.exists()){
                addWarning(iu.getFormattedString("ConfigurationOperation.Warning.KeystoreTsvNotExists",this.keyStoreFilePath));
                LOGGER.warn("Keystore file does not exist");
            }else{
                try{
                    // Row 0 is the header and later rows are keystore entries. Columns are matched
                    // case-insensitively and in any order, and unknown columns are ignored. For
                    // example, the header "Target, PATH, Password, Alias, AliasPassword" gives
                    // targetPos 0 and pathPos 1.
                    List<Object[]> storeList = FileUtils.loadVariableColumnTsv(keystoreFile);
                    String[] header = (String[]) storeList.get(0);
                    int pathPos = -1;
                    int passwordPos = -1;
                    int aliasPos = -1;
                    int aliasPasswordPos = -1;
                    int targetPos = -1;
                    for (int index = 0; index < header.length; index++) {
                        switch (header[index].toLowerCase()) {
                            case "path":
                                if (pathPos != -1) {
                                    throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.DuplicateColumn","Path"));
                                }
                                pathPos = index;
				                // The logged position is one-based, so index 0 is reported as
				                // column 1.
				                LOGGER.info("Detected Path column at: " + (index + 1));
                                break;

                            case "password":
                                if (passwordPos != -1) {
                                    throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.DuplicateColumn","Password"));
                                }
                                passwordPos = index;
				                LOGGER.info("Detected Password column at: " + (index + 1));
                                break;

                            case "alias":
                                if (aliasPos != -1) {
                                    throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.DuplicateColumn","Alias"));
                                }
                                aliasPos = index;
				                LOGGER.info("Detected Alias column at: " + (index + 1));
                                break;

                            case "aliaspassword":
                                if (aliasPasswordPos != -1) {
                                    throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.DuplicateColumn","AliasPassword"));
                                }
                                aliasPasswordPos = index;
				                LOGGER.info("Detected Alias Password column at: " + (index + 1));
                                break;

                            case "target":
                                if (targetPos != -1) {
                                    throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.DuplicateColumn","Target"));
                                }
                                targetPos = index;
                                LOGGER.info("Detected Target column at: " + (index + 1));
                                break;
                        }
                    }
                    // All five columns must be present. Each missing or duplicate column raises an
                    // IOException, which the handler below turns into a warning so no keystores
                    // from this file are added.
                    if(pathPos == -1)
                        throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.ColumnNotFound","Path"));
                    if(passwordPos == -1)
                        throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.ColumnNotFound","Password"));
                    if(aliasPos == -1)
                        throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.ColumnNotFound","Alias"));
                    if(aliasPasswordPos == -1)
                        throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.ColumnNotFound","AliasPassword"));
                    if(targetPos == -1)
                        throw new IOException(iu.getFormattedString("ConfigurationOperation.Exception.ColumnNotFound","Target"));
                    // Maps each keystore path to its position in keystoreList. The map is local to
                    // this load, so it groups rows of the same file only within this TSV.
                    Map<String,Integer> keystoreFilePaths=new HashMap<>();
                    // Starts at 1 to skip the header row.
                    for(int i=1;i<storeList.size();i++){
                        String[] values = (String[]) storeList.get(i);
                        String path = values[pathPos];
                        // This throws IllegalArgumentException rather than IOException, so the
                        // IOException handler below does not catch it. The logged row number is
                        // the data row index, where the header is row 0.
                        if(path == null || path.equals("")){
                            LOGGER.error("Keystore path at row: "+ i + " is not defined.");
                            throw new IllegalArgumentException(iu.getString("ConfigurationOperation.Exception.KeystorePathNotDefined"));
                        }
                        String password = values[passwordPos];
                        String alias = values[aliasPos];
                        String aliasPassword = values[aliasPasswordPos];
                        String target = values[targetPos];
                        // A repeated path adds its alias to the keystore created for the first row
                        // with that path. The password and target of later rows are ignored. For
                        // example, rows (k.jks, p1, a1, x1, t1) and (k.jks, p2, a2, x2, t2) give
                        // one keystore with password p1, target t1 and key passwords {a1:x1,
                        // a2:x2}.
                        if(keystoreFilePaths.containsKey(values[pathPos])){
                            LOGGER.info("Existing keystore: " + path + ", adding aliases");
                            addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.ExistingKeystore", alias, path));
                            int existingKeystoreIndex = keystoreFilePaths.get(path);
                            // Copies the current key-password map, adds the alias and sets the
                            // copy back, rather than changing the map returned by getKeyPasswords.
                            Map<String,Object> keyPasswords = new HashMap<>(this.keystoreList.get(existingKeystoreIndex).getKeyPasswords());
                            if(alias!=null && !alias.equals("")) {
                                keyPasswords.put(alias, aliasPassword);
                            }
                            this.keystoreList.get(existingKeystoreIndex).setKeyPasswords(keyPasswords);
                        }else{
                            LOGGER.info("Adding keystore from: " + path);
                            addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.AddingKeystore", path));
                            Map<String,Object> keyPasswords = new HashMap<>();
                            // A row with an empty alias still creates the keystore, just without a
                            // key password entry.
                            if(alias!=null && !alias.equals("")) {
                                keyPasswords.put(alias, aliasPassword);
                            }
                            this.keystoreList.add(new KeystoreFile(path,password,keyPasswords,target));
                            // Remember where this keystore sits in keystoreList
                            keystoreFilePaths.put(path, this.keystoreList.size() - 1);
                        }
                    }
                } catch (IOException e) {
                    addWarning(iu.getFormattedString("ConfigurationOperation.Warning.CannotLoadKeystore", e.getLocalizedMessage()));
                    LOGGER.warn("Cannot load password file",e);
                }
            }
        }

        try {
            String keystorePath = "{keystore_file_path}";
            // Defines one more keystore from parameters, added after any TSV entries. As with
            // {keystore_tsv}, a result equal to the literal name means the parameter is not set.
            String evaluatedKeystorePath = this.executionContext.evalParameters(keystorePath,this);
            if(!evaluatedKeystorePath.equals(keystorePath)){
                addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystorePath", keystorePath,evaluatedKeystorePath));

                String evaluatedKeystorePassword = this.executionContext.evalParameters("{keystore_file_password}",this);
                String evaluatedKeystoreAlias = this.executionContext.evalParameters("{keystore_file_alias}",this);
                String evaluatedKeystoreAliasPassword = this.executionContext.evalParameters("{keystore_file_alias_password}",this);
                String evaluatedKeystoreTarget = this.executionContext.evalParameters("{keystore_file_target}",this);

                // Each optional part that stays unresolved becomes null. Password values are
                // logged only as asterisks.
                if(evaluatedKeystorePassword.equals("{keystore_file_password}")){
                    evaluatedKeystorePassword = null;
                }else{
                    addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystorePassword","{keystore_file_password}","**********"));
                }

                if(evaluatedKeystoreAlias.equals("{keystore_file_alias}")){
                    evaluatedKeystoreAlias = null;
                }else{
                    addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystoreAlias","{keystore_file_alias}",evaluatedKeystoreAlias));
                }

                if(evaluatedKeystoreAliasPassword.equals("{keystore_file_alias_password}")){
                    evaluatedKeystoreAliasPassword = null;
                }else{
                    addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystoreAliasPassword","{keystore_file_alias_password}","**********"));
                }

                if(evaluatedKeystoreTarget.equals("{keystore_file_target}")){
                    evaluatedKeystoreTarget = null;
                }else{
                    addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.SettingKeystoreTarget","{keystore_file_target}",evaluatedKeystoreTarget));
                }

                HashMap<String,Object> keyPasswords = new HashMap<>();
                // A key password is stored only when an alias resolved. The alias password may
                // itself be null.
                if(evaluatedKeystoreAlias!=null) {
                    keyPasswords.put(evaluatedKeystoreAlias, evaluatedKeystoreAliasPassword);
                }
                this.keystoreList.add(new KeystoreFile(evaluatedKeystorePath, evaluatedKeystorePassword,keyPasswords,evaluatedKeystoreTarget));
            }
        } catch (ParameterException e) {
            LOGGER.warn("Could not evaluate parameter",e);
            addWarning(iu.getFormattedString("ConfigurationOperation.Warning.EvaluateParameter",keyStoreFilePath,e.getLocalizedMessage()));
        }

        // Appends, so keystores from earlier configuration steps in the same run stay in the
        // context list.
        if(this.keystoreList != null && this.keystoreList.size() > 0){
            this.executionContext.keystoreList.addAll(this.keystoreList);
        }

        if(this.passwordSettingsType == PasswordSettingsType.PASSWORD_LIST || this.passwordSettingsType == PasswordSettingsType.PASSWORDS_FILE) {
            if(this.passwordList!=null){
                for(Object[] password : this.passwordList){
                    // Only the first column of each row is used. The context set drops duplicate
                    // passwords.
                    this.executionContext.passwords.add((String) password[0]);
                }
            }else{
                LOGGER.warn("Password list is null");
            }
        }

        // Only the WORKFLOW source turns on workflow parallel settings. The worker values below
        // are copied to the context whatever the source is.
        this.executionContext.workflowParallelSettings = this.parallelProcessingSettingsSource == ParallelProcessingSettingsSource.WORKFLOW;
        this.executionContext.workflowLocalWorkersCount = this.workflowLocalWorkersCount;
        this.executionContext.workflowLocalWorkersMemoryMb = this.workflowLocalWorkersMemoryMb;
        try {
            // On failure the unevaluated folder text is kept and is still copied into the context.
            this.workflowLocalWorkersTempFolder = this.executionContext.evalParameters(this.workflowLocalWorkersTempFolder, this);
        } catch (ParameterException e) {
            addWarning(e.getLocalizedMessage());
        }
        this.executionContext.workflowLocalWorkersTempFolder = this.workflowLocalWorkersTempFolder;

        this.executionContext.workflowBrokerWorkersCount = this.workflowBrokerWorkersCount;
        try {
            this.workflowBrokerIp = this.executionContext.evalParameters(this.workflowBrokerIp, this);
        } catch (ParameterException e) {
            addWarning(e.getLocalizedMessage());
        }
        this.executionContext.workflowBrokerIp = this.workflowBrokerIp;
        this.executionContext.workflowBrokerPort = this.workflowBrokerPort;
        // Worker settings are logged only under the WORKFLOW source. Memory and temp folder are
        // shown only when there are local workers, and the broker address only when there are
        // remote workers.
        if(this.executionContext.workflowParallelSettings){
            addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.LocalWorkersCount", this.workflowLocalWorkersCount));
            if(this.workflowLocalWorkersCount > 0){
                addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.LocalWorkersMemory", String.valueOf(this.workflowLocalWorkersMemoryMb)));
                addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.LocalWorkersTempFolder", this.workflowLocalWorkersTempFolder));
            }
            addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.RemoteWorkersCount", this.workflowBrokerWorkersCount));
            if(this.workflowBrokerWorkersCount > 0){
                addExecutionLog(iu.getFormattedString("ConfigurationOperation.Log.RemoteWorkersBroker", String.valueOf(this.workflowBrokerIp), String.valueOf(this.workflowBrokerPort)));
            }
        }
        // Reached only when neither the dialog was cancelled nor the profile import failed.
        trackFinished();
    }

    /**
     * All the work happens inside startTriggered, so the resume, pause and stop hooks have nothing
     * to act on.
     */
    @Override
    public void resumeTriggered() {

    }

    @Override
    public void pauseTriggered() {

    }

    @Override
    public void stopTriggered() {

    }

    /**
     * Progress is always reported as 0.
     */
    @Override
    protected double getPercentageComplete() {
        return 0;
    }

    @Override
    public String getName() {
        return iu.getString("ConfigurationOperation.Property.Name");
    }

    @Override
    public void updateState() {

    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Upgrades settings loaded from older workflows. The steps run in order: map the settings
     * type, convert placeholders, fill friendly names, normalize names, then refresh the editor.
     */
    @Override
    public void normalize() {
        // Map the legacy settings type onto the configuration profile flag
        if(this.nuixSettingsType == NuixSettingsType.FROM_FILE){
            this.useConfigurationProfile = true;
        }else if(this.nuixSettingsType == NuixSettingsType.NUIX_DEFAULT){
            this.useConfigurationProfile = false;
        }

        // Cleared after mapping, so a second normalize leaves useConfigurationProfile as it is.
        this.nuixSettingsType=null;

        // Convert legacy placeholders into parameters
        if (this.placeholders != null && placeholders.size() > 0) {
            this.parameters = new ArrayList<>();
            for (Object[] p : placeholders) {
                String placeholderName = (String) p[0];
                String placeholderValue = (String) p[1];
                this.parameters.add(new StaticParameter(placeholderName, placeholderValue));
            }
            this.placeholders = null;
        }

        // Make sure each parameter has a friendly name
        for (Parameter parameter : this.parameters) {
            if (parameter.getFriendlyName() == null) {
                parameter.setFriendlyNameFromName();
            }
        }

        // Unlike normalizeParameterNames, this keeps no change log and does not rename clashes
        // with built-in names. It drops any parameter whose normalized name has two characters or
        // fewer.
        this.normalizeParameterNamesStrict();

        // The editor panel may be absent, for example when no editor is open, so it is refreshed
        // only if set.
        if (this.editorPanel != null) {
            this.editorPanel.updateUi();
        }
    }

    /**
     * Collects readable problem messages. An empty list means nothing blocks the given activity.
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();
        for(Parameter p : this.parameters){
            // Only parameters that define a regex have it checked.
            if(p.getRegex() != null && !FormattingUtils.safeIsRegexValid(p.getRegex())){
                prerequisites.add(iu.getFormattedString("ConfigurationOperation.Prerequisites.ParameterRegexInvalid", p.getFriendlyNameAndName(), p.getRegex()));
            }
            // A name whitelisted as a built-in parameter cannot also be defined here.
            if(this.executionContext.getExecutionBuiltInParameters() != null && this.executionContext.getExecutionBuiltInParameters().isWhiteListed(p.getName())){
                prerequisites.add(iu.getFormattedString("ConfigurationOperation.Prerequisites.CantBeUsedAsCustomParameter", p.getFriendlyNameAndName()));
            }
        }

        // Version and profile checks run only for interactive or unattended runs. compareTo below
        // 0 means the running version is older than required, 7.2.0 for password settings and
        // 7.6.0 for a processing profile.
        if(activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
            if(this.passwordSettingsType != PasswordSettingsType.NONE) {
                Version requiredNuixVersion = new Version("7.2.0");
                int requiredVersionSatisfied = this.executionContext.nuixVersion.compareTo(requiredNuixVersion);
                if(requiredVersionSatisfied < 0){
                    prerequisites.add(iu.getString("ConfigurationOperation.Prerequisites.CannotUsePasswordSettings"));
                }
            }
            if(useProcessingProfile){
                Version requiredNuixVersion = new Version("7.6.0");
                int requiredVersionSatisfied = this.executionContext.nuixVersion.compareTo(requiredNuixVersion);
                if(requiredVersionSatisfied < 0){
                    prerequisites.add(iu.getString("ConfigurationOperation.Prerequisites.CannotUseConfigurationProfile"));
                }else{
                    Set<String> existingProcessingProfileNames = new HashSet<>();
                    existingProcessingProfileNames.addAll(this.executionContext.nuixUtilities.getProcessingProfileStore().getProfileNames());
                    // Unattended runs also accept profile names known to the workflow execution,
                    // in addition to the local profile store.
                    if(activity == PrerequisitesActivity.RUN_UNATTENDED){
                        existingProcessingProfileNames.addAll(this.executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.PROCESSING));
                    }
                    if(!existingProcessingProfileNames.contains(processingProfileName)){
                        prerequisites.add(iu.getFormattedString("ConfigurationOperation.Prerequisites.ProcessingProfileDoesNotExist", processingProfileName));
                    }
                }
            }
        }
        if(this.parallelProcessingSettingsSource == ParallelProcessingSettingsSource.WORKFLOW){
            // Under the WORKFLOW source at least one local or broker worker is required. For
            // example, 0 local and 0 broker workers is reported as a problem.
            if((this.workflowLocalWorkersCount + this.workflowBrokerWorkersCount) <= 0){
                prerequisites.add(iu.getString("ConfigurationOperation.Prerequisites.WorkerCountCantBeZero"));
            }
        }

        // Value checks are skipped when prompting, since values can still change in the dialog
        // before the run validates them again.
        if(!promptAtExecution) {
            for (Parameter parameter : this.parameters) {
                try {
                    parameter.checkIfValueIsValid();
                } catch (IllegalArgumentException e) {
                    prerequisites.add(iu.getFormattedString("ConfigurationOperation.Prerequisites.InvalidParameter", parameter.getFriendlyNameAndName(), e.getLocalizedMessage()));
                }
            }
        }
        return prerequisites;
    }

    /**
     * Rewrites each parameter name into normalized form and returns one tab-indented log line per
     * change. A name that normalizes to a built-in parameter gets "_user" appended before
     * normalizing again, and any change marks the workflow as modified since it was saved.
     */
    public List<String> normalizeParameterNames() {
        if(this.parameters == null) {
            this.parameters = new ArrayList<>();
        }
        List<String> changeLog = new ArrayList<>();
        for (Parameter parameter : this.parameters) {
            String parameterName = parameter.getName();
            String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);

            if(executionContext.checkIfBuiltInParameter(normalizedParameterName)){
                normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName + "_user");
            }

            if (!normalizedParameterName.equals(parameterName)) {
                modifiedSinceWorkflowSaved = true;
                LOGGER.info("Changed " + parameterName + " to " + normalizedParameterName);
                changeLog.add("\t" + iu.getFormattedString("ConfigurationOperation.ChangeLog.Changed",parameterName,normalizedParameterName));
                parameter.setName(normalizedParameterName);
            }
        }
        return changeLog;
    }

    /**
     * Builds a fresh list so that parameters with names too short after normalization are dropped,
     * not just renamed.
     */
    private void normalizeParameterNamesStrict() {
        ArrayList<StaticParameter> normalizedParameters = new ArrayList<>();
        if(this.parameters == null) {
            this.parameters = new ArrayList<>();
        }

        for (StaticParameter parameter : this.parameters) {
            String parameterName = parameter.getName();
            String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
            parameter.setName(normalizedParameterName);
            if(normalizedParameterName.length() > 2) {
                normalizedParameters.add(parameter);
            }
        }

        this.parameters = normalizedParameters;
    }

    /**
     * Moves each protected or masked value into sensitiveParameters and sets the parameter's value
     * to null. Until unProtectSensitiveParameters runs, those parameters hold no value.
     */
    public void protectSensitiveParameters(){
        for(StaticParameter localParameter : this.parameters){
            if(localParameter.isProtected() || localParameter.isMasked()){
                this.sensitiveParameters.put(localParameter.getName(), localParameter.getProtectedValue());
                localParameter.setValue(null);
            }
        }
    }

    /**
     * Puts values back by parameter name. A parameter renamed since protection, or one with no
     * stored value, keeps its current value.
     */
    public void unProtectSensitiveParameters(){
        for(StaticParameter localParameter : this.parameters){
            if(localParameter.isProtected() || localParameter.isMasked()){
                String value = this.sensitiveParameters.get(localParameter.getName());
                if(value != null) {
                    localParameter.setValue(value);
                }
            }
        }
    }
}
