/*
 * Persists user settings by writing each value both to the Windows registry under the current user
 * hive and to Java Preferences. Reads try the registry first, then Preferences, then a caller
 * default that is written back. An in-memory map keyed by registry path and value name sits in
 * front of registry reads and is filled by every write. The single instance loads diagnostic
 * level, auto-update mode, time zone, user placeholders and email defaults when it is first
 * requested. Int and boolean getters build on the text and registry-int paths, with booleans
 * stored as 1 or 0.
 */
package com.selmevik.utils.general;

import com.selmevik.utils.security.Encryptor;
import com.selmevik.workflowfornuix.execution.workflow.Parameter;
import com.selmevik.workflowfornuix.execution.workflow.StaticParameter;
import com.selmevik.workflowfornuix.utilization.DiagnosticLevel;
import com.selmevik.workflowfornuix.utilization.Key;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class Options {

    private static final Logger LOGGER = LogManager.getLogger(Options.class);
    /**
     * Supplies the localized display text returned by the AutoUpdate constants.
     */
    private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Created lazily by getInstance and null until the first call.
     */
    private static Options instance = null;

    /**
     * Saving an empty list deletes every stored placeholder name and value from index 0 upward,
     * and getParameters then returns the empty list.
     */
    public void clearParameters() {
        setPlaceholders(new ArrayList<>());
    }

    /**
     * Update modes are stored by their toInt code (2, 3 or 4) under the AutoUpdate value and shown
     * to users through localized toString text.
     */
    public enum AutoUpdate {
        NOTIFY {
            @Override
            public String toString() {
                return iu.getString("Options.AutoUpdate.Notify");
            }
            @Override
            public int toInt() { return 2;}
        },
        MANUAL {
            @Override
            public String toString() {
                return iu.getString("Options.AutoUpdate.Manual");
            }
            @Override
            public int toInt() { return 3;}
        },
        NOTIFY_MAJOR {
            @Override
            public String toString() {
                return iu.getString("Options.AutoUpdate.NotifyMajor");
            }
            @Override
            public int toInt() { return 4;}
        };

        /**
         * Each code must stay unique, because loading picks the first constant whose code matches
         * the stored number.
         */
        public abstract int toInt();
    }

    private final String baseRegistryKey = "SOFTWARE\\Selmevik\\Workflow for Nuix";
    private final WinReg.HKEY registryHive = WinReg.HKEY_CURRENT_USER;

    private DiagnosticLevel diagnosticLevel;
    /**
     * Used when the stored DiagnosticLevel is missing or matches no level's code.
     */
    private DiagnosticLevel defaultDiagnosticLevel = DiagnosticLevel.ENHANCED;

    private Options.AutoUpdate autoUpdate;
    /**
     * Used when the stored AutoUpdate is missing or matches no constant's code.
     */
    private Options.AutoUpdate defaultAutoUpdate = AutoUpdate.NOTIFY;

    /**
     * Each entry is a two-element array of name then value, in the order saved as Placeholder0,
     * Placeholder1 and so on.
     */
    private List<String[]> placeholders = new ArrayList<>();

    private String timeZoneId;

    /**
     * Keys are the full registry path, a backslash and the value name. The map holds both String
     * and Integer values, and it also receives values written while the registry is unavailable,
     * so they can still be read back in this session.
     */
    private Map<String, Object> valueCache = new HashMap<>();

    private Options() {
        getStoredOptionsOrDefault();
    }

    /**
     * The constructor loads all stored settings, so the first call reads persistent storage and
     * may write to it.
     */
    public static Options getInstance() {
        if (instance == null) {
            instance = new Options();
        }
        return instance;
    }

    /**
     * Rebuilds the key from the stored id and decrypted secret. If either is missing or decryption
     * fails, a new key is generated and saved with its secret encrypted, so later calls return
     * that same key.
     */
    public Key getKey() {
        Key key = null;
        String keyId = getTextOption("UtilizationKey", "Id", null);
        String keySecret = getTextOption("UtilizationKey", "Secret", null);
        try {
            keySecret = Encryptor.getDefaultEncryptor().decrypt(keySecret);
        } catch (IOException e) {
            LOGGER.error("Cannot get UtilizationKey secret", e);
            keySecret = null;
        }
        
        if (keyId == null || keySecret == null) {
            key = Key.generate();
            setTextOption("UtilizationKey", "Id", key.getId());
            try {
                setTextOption("UtilizationKey", "Secret", Encryptor.getDefaultEncryptor().encrypt(key.getSecret()));
            } catch (IOException e) {
                LOGGER.error("Cannot set UtilizationKey", e);
            }
        } else {
            key = new Key();
            key.setId(keyId);
            key.setSecret(keySecret);
        }
        return key;
    }

    /**
     * Stores the id as plain text and the secret encrypted with the default encryptor, under the
     * UtilizationKey subkey that getKey reads.
     */
    public void setKey(Key key) {
        setTextOption("UtilizationKey", "Id", key.getId());
        try {
            setTextOption("UtilizationKey", "Secret", Encryptor.getDefaultEncryptor().encrypt(key.getSecret()));
        } catch (IOException e) {
            LOGGER.error("Cannot set UtilizationKey", e);
        }
    }



    // Registry Support
    private String getRegistryKey(String subKey) {
        // A null or blank subKey maps to the base key itself; for example, subKey Email gives the
        // base key followed by a backslash and Email.
        String registryKey = baseRegistryKey;
        if (subKey != null && subKey.trim().length() > 0) {
            registryKey += "\\" + subKey;
        }
        return registryKey;
    }

    private String getRegistryTextOption(String subKey, String optionName) {
        String registryKey = getRegistryKey(subKey);
        // A cached entry wins even when it holds null, which setTextOption can cache while
        // clearing an option; getTextOption then moves on to Preferences.
        if (valueCache.containsKey(registryKey + "\\" + optionName)) {
            return (String)valueCache.get(registryKey + "\\" + optionName);
        }
        String optionValue = null;
        try {
            optionValue = Advapi32Util.registryGetStringValue(
                    registryHive,
                    registryKey, optionName);
        } catch (Throwable ex) {
            //don't bother, this is try/catch as on some systems, registry is not supported
        }
        // Only found values are cached, so a missing value is looked up in the registry again on
        // every call.
        if (optionValue != null) {
            valueCache.put(registryKey + "\\" + optionName, optionValue);
        }
        return optionValue;
    }

    // Java Preferences Support
    private final String preferenceRootNodeName = "/com/selmevik/workflow-for-nuix";
    /**
     * Instance field initializers run before the constructor body, so this node is ready when
     * getStoredOptionsOrDefault reads from it.
     */
    Preferences preferences = Preferences.userRoot().node(preferenceRootNodeName);

    /**
     * The key is subKey/optionName, or just optionName when subKey is null. A SecurityException
     * yields null rather than the default.
     */
    public String getJavaPrefTextOption(String subKey, String optionName, String defaultValue) {
        try {
            return preferences.get(((subKey != null) ? (subKey + "/") : "") + optionName, defaultValue);
        } catch (SecurityException e) {
            LOGGER.error("Cannot get preferences key", e);
        }
        return null;
    }

    /**
     * A default used here is also saved, and a null default clears the option from both stores, so
     * a plain read can change stored state.
     */
    public String getTextOption(String subKey, String optionName, String defaultValue) {
        String optionValue = getRegistryTextOption(subKey, optionName);
        if (optionValue == null) {
            optionValue = getJavaPrefTextOption(subKey, optionName, null);
        }

        if (optionValue == null) {
            optionValue = defaultValue;
            setTextOption(subKey, optionName, defaultValue);
        }
        return optionValue;
    }

    /**
     * The cache is updated before the registry is touched, so the value stays readable in this
     * session even when the registry calls throw, as on systems without a registry.
     */
    public void setTextOption(String subKey, String optionName, String optionValue) {
        try {
            String registryKey = getRegistryKey(subKey);
            valueCache.put(registryKey + "\\" + optionName, optionValue);
            if (!Advapi32Util.registryKeyExists(registryHive, registryKey)) {
                Advapi32Util.registryCreateKey(registryHive, registryKey);
            }
            Advapi32Util.registrySetStringValue(registryHive, registryKey, optionName, optionValue);
        } catch (Throwable ex) {
            //don't bother, this is try/catch as on some systems, registry is not supported
            LOGGER.debug("Cannot set registry key " + optionName);
        }

        // A null value removes the option from the registry and Preferences instead of storing it.
        if (optionValue != null) {
            try {
                preferences.put(((subKey != null) ? (subKey + "/") : "") + optionName, optionValue);
            } catch (SecurityException e) {
                LOGGER.error("Cannot update preferences key", e);
            } catch (IllegalArgumentException e) {
                LOGGER.warn("Cannot set value");
            }
            
            // Flushing pushes the change to the backing store now instead of leaving that to the
            // Preferences implementation.
            try {
                preferences.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        } else {
            deleteOption(subKey, optionName);
        }
    }

    /**
     * Mirrors setTextOption, storing a DWORD in the registry and the number through putInt in
     * Preferences. A null value fails when unboxed in the registry call, lands in the catch, and
     * then leads to deleting the option.
     */
    public void setIntOption(String subKey, String optionName, Integer optionValue) {
        try {
            String registryKey = getRegistryKey(subKey);
            valueCache.put(registryKey + "\\" + optionName, optionValue);
            if (!Advapi32Util.registryKeyExists(registryHive, registryKey)) {
                Advapi32Util.registryCreateKey(registryHive, registryKey);
            }
            Advapi32Util.registrySetIntValue(registryHive, registryKey, optionName, optionValue);
        } catch (Throwable ex) {
            //don't bother, this is try/catch as on some systems, registry is not supported
            LOGGER.debug("Cannot set registry key " + optionName);
        }

        if (optionValue != null) {
            try {
                preferences.putInt(((subKey != null) ? (subKey + "/") : "") + optionName, optionValue);
            } catch (SecurityException e) {
                LOGGER.error("Cannot update preferences key", e);
            }
            
            try {
                preferences.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        } else {
            deleteOption(subKey, optionName);
        }
    }

    /**
     * Preferences keeps numbers as text, so the text fallback is what finds them. For example, a
     * Preferences entry of 25 for Email/SMTPServerPort parses to 25, while abc falls through to
     * the default, which is then written back.
     */
    public Integer getIntOption(String subKey, String optionName, Integer defaultValue) {
        Integer optionValue = getRegistryIntOption(subKey, optionName);
        // fall back to a value stored as text
        if (optionValue == null) {
            String textValue = getTextOption(subKey, optionName, null);
            try {
                if (textValue != null) {
                    optionValue = Integer.parseInt(textValue);
                }
            } catch (Exception e) {
                //not a number, the default value is used instead
            }
        }
        if (optionValue == null) {
            optionValue = defaultValue;
            setIntOption(subKey, optionName, defaultValue);
        }
        return optionValue;
    }

    /**
     * Cached Integer values return without a registry call; a missing or unreadable DWORD returns
     * null.
     */
    public Integer getRegistryIntOption(String subKey, String optionName) {
        String registryKey = getRegistryKey(subKey);
        if (valueCache.containsKey(registryKey + "\\" + optionName)) {
            return (Integer)valueCache.get(registryKey + "\\" + optionName);
        }
        Integer optionValue = null;
        try {
            optionValue = Advapi32Util.registryGetIntValue(
                    registryHive,
                    registryKey, optionName);
        } catch (Throwable ex) {
            //don't bother, this is try/catch as on some systems, registry is not supported
        }
        if (optionValue != null) {
            valueCache.put(registryKey + "\\" + optionName, optionValue);
        }
        return optionValue;
    }

    public Boolean getRegistryBoolOption(String subKey, String optionName) {
        Integer intValue = getRegistryIntOption(subKey, optionName);
        if (intValue == null) return null;
        // Only 1 counts as true; 0 and every other stored number count as false.
        return intValue == 1;
    }

    /**
     * When the option is missing, the default is stored as 1 or 0 and returned. A stored 2 returns
     * false.
     */
    public Boolean getBoolOption(String subKey, String optionName, boolean defaultValue) {
        Integer intValue = getIntOption(subKey, optionName, (defaultValue) ? 1:0);
        if (intValue == null) return null;
        if (intValue == 1) return true;
        return false;
    }

    public void setBoolOption(String subKey, String optionName, boolean optionValue) {
        setIntOption(subKey, optionName, (optionValue) ? 1:0);
    }

    /**
     * The cache entry is dropped only after the registry delete succeeds.
     */
    private void deleteRegistryOption(String subKey, String optionName) {
        try {
            String registryKey = getRegistryKey(subKey);
            Advapi32Util.registryDeleteValue(
                    registryHive,
                    registryKey, optionName);
            valueCache.remove(registryKey + "\\" + optionName);
        } catch (Throwable ex) {
            //don't bother, this is try/catch as on some systems, registry is not supported
            LOGGER.debug("Cannot delete registry key");
        }
    }

    /**
     * Clears the option from the registry, the cache and Preferences, then flushes Preferences.
     */
    private void deleteOption(String subKey, String optionName) {
        deleteRegistryOption(subKey, optionName);
        try {
            preferences.remove(((subKey != null) ? (subKey + "/") : "") + optionName);
        } catch (SecurityException e) {
            LOGGER.error("Cannot delete preferences key", e);
        }
        
        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once from the constructor. Each enum lookup starts from its default, so a missing or
     * unmatched code keeps that default; for example, a stored AutoUpdate of 3 selects MANUAL,
     * while 1 leaves NOTIFY.
     */
    private void getStoredOptionsOrDefault() {
        diagnosticLevel = defaultDiagnosticLevel;
        Integer diagnosticLevelInt = getIntOption(null, "DiagnosticLevel", null);
        if (diagnosticLevelInt != null) {
            for (DiagnosticLevel level: DiagnosticLevel.values()) {
                if (level.toInt() == diagnosticLevelInt) {
                    diagnosticLevel = level;
                    break;
                }
            }
        }

        autoUpdate = defaultAutoUpdate;
        Integer autoUpdateInt = getIntOption(null, "AutoUpdate", null);
        if (autoUpdateInt != null) {
            for (AutoUpdate level: AutoUpdate.values()) {
                if (level.toInt() == autoUpdateInt) {
                    autoUpdate = level;
                    break;
                }
            }
        }

        // The JVM's default zone fills in for this session without being saved.
        timeZoneId = getTextOption(null, "TimeZoneId", null);
        if (timeZoneId == null) {
            //by default if no time zone set, we use analyst timezone
            timeZoneId = java.util.TimeZone.getDefault().getID();
        }

        // Declared outside the try so the catch can report which placeholder index stopped
        // loading.
        int i = 0;
        try {
            placeholders = new ArrayList<>();
            placeholders.add(new String[] {"{user_name}", System.getProperty("user.name")});
            // Indices are read in sequence until the first missing name, so a gap ends the list.
            // For example, Placeholder0 and Placeholder2 without Placeholder1 load only
            // Placeholder0.
            while(true) {
                String placeholderName = getTextOption("Placeholders", "Placeholder" + i + " Name", null);
                if (placeholderName == null) break;
                String placeholderValue = getTextOption("Placeholders", "Placeholder" + i + " Value", null);

                // A throwaway parameter is built only to ask whether this name is protected,
                // meaning its stored value is encrypted.
                Parameter dummyParameter = new StaticParameter(placeholderName, placeholderValue);

                if (dummyParameter.isProtected()) {
                    placeholderValue = Encryptor.getDefaultEncryptor().decrypt(placeholderValue);
                    // A null decryption result becomes an empty string.
                    if (placeholderValue == null) {
                        placeholderValue = "";
                    }
                }
                if (i == 0) {
                    //the default placeholder (user_name) is only kept when no placeholder is stored,
                    //otherwise the stored placeholders replace it
                    placeholders.clear();
                }
                placeholders.add(new String[] {placeholderName, placeholderValue});
                i++;
            }
        } catch (Throwable ex) {
            // Any failure, such as a decryption error, ends loading and keeps the placeholders
            // read so far, or only the user_name entry if index 0 failed.
            LOGGER.info("User placeholder " + i + " not defined");
        }

        // The email reads below only store defaults for missing values, so every email setting
        // exists in storage. Their results are not kept in fields.
        updateEmailFrequencyOptions();
        getBoolOption("Email", "NotifyOnWorkflowStart", false);
        getBoolOption("Email", "NotifyOnWorkflowFinish", false);
        getBoolOption("Email", "NotifyOnWorkflowFinishWithWarnings", false);
        getBoolOption("Email", "NotifyOnWorkflowFinishWithErrors", false);
        getBoolOption("Email", "NotifyOnOperationWarning", false);
        getBoolOption("Email", "NotifyOnOperationComplete", false);
        getTextOption("Email", "From", "notifications@mailer.example");
        getTextOption("Email", "To", "{analyst_email}");
        getTextOption("Email", "Subject", "{workflow_state} - {workflow_name} - {case_name}");
        getTextOption("Email", "SMTPServerName", "");
        getIntOption("Email", "SMTPServerPort", 25);
        getBoolOption("Email", "SMTPServerTLS", true);
        getTextOption("Email", "MessageText", "<!DOCTYPE html>\n<html>\n<style>{simple_style_html}</style>\n<body>\n{selmevik_logo_html}\n\n" +
                "<h2>{workflow_state}</h2>\n<h3>Workflow: {workflow_name}</h3>\n{workflow_status_html}\n\n</body>\n</html>\n");
        getBoolOption("Email", "MessageIsHtml", true);
        getBoolOption("Email", "AttackWorkflowLog", false);
        getBoolOption("Email", "AttachLastReport", false);
        getIntOption("Email", "BufferEmailsMinutes", 1);

        getBoolOption("Email", "SMTPAuthentication", false);
        getTextOption("Email", "SMTPUsername","");
        getTextOption("Email", "SMTPPassword","");
    }

    /**
     * Turns a stored Email/Frequency number into individual notification flags and then deletes
     * it. A value of 1 turns on workflow finish, 2 turns on workflow start and finish, and 3 turns
     * on operation complete. Any other number sets nothing but is still deleted.
     */
    private void updateEmailFrequencyOptions() {
        Integer frequency = getIntOption("Email", "Frequency", null);
        if (frequency != null) {
            switch (frequency) {
                case 1:
                    setBoolOption("Email", "NotifyOnWorkflowFinish", true);
                    break;
                case 2:
                    setBoolOption("Email", "NotifyOnWorkflowStart", true);
                    setBoolOption("Email", "NotifyOnWorkflowFinish", true);
                    break;
                case 3:
                    setBoolOption("Email", "NotifyOnOperationComplete", true);
                    break;
            }
            deleteOption("Email", "Frequency");
        }
    }

    /**
     * Returns the internal list itself, so a caller's changes affect it without being saved until
     * setPlaceholders runs.
     */
    public List<String[]> getParameters() {
        return placeholders;
    }

    public AutoUpdate getAutoUpdate() {
        return autoUpdate;
    }

    /**
     * Updates the field and stores the mode's toInt code, which is read back at the next load.
     */
    public void setAutoUpdate(AutoUpdate newAutoUpdate) {
        this.autoUpdate = newAutoUpdate;
        setIntOption(null, "AutoUpdate", newAutoUpdate.toInt());
    }

    public DiagnosticLevel getDiagnosticLevel() {
        return diagnosticLevel;
    }

    public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
        this.diagnosticLevel = diagnosticLevel;
        setIntOption(null, "DiagnosticLevel", diagnosticLevel.toInt());
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    /**
     * A null id clears the stored value, so the next load falls back to the JVM default zone,
     * while the field holds null until then.
     */
    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
        setTextOption(null, "TimeZoneId", timeZoneId);
    }

    /**
     * Each workflow name is a value name under the History subkey, holding that workflow's case
     * location.
     */
    public void setWorkflowCaseLocation(String workflowName, String caseLocation) {
        setTextOption("History", workflowName, caseLocation);
    }

    /**
     * An unknown workflow returns an empty string, and that empty string is stored as its entry.
     */
    public String getWorkflowCaseLocation(String workflowName) {
        return getTextOption("History", workflowName, "");
    }

    /**
     * The given list is kept by reference, not copied. Values whose names are protected are
     * encrypted before saving.
     */
    public void setPlaceholders(List<String[]> placeholders) {
        this.placeholders = placeholders;

        for (int i = 0; i < placeholders.size(); i++) {
            String parameterName = placeholders.get(i)[0];
            setTextOption("Placeholders", "Placeholder" + i + " Name", parameterName);
            String parameterValue = placeholders.get(i)[1];

            Parameter dummyParameter = new StaticParameter(parameterName, parameterValue);

            if (dummyParameter.isProtected()) {
                try {
                    parameterValue = Encryptor.getDefaultEncryptor().encrypt(parameterValue);
                } catch (IOException e) {
                    LOGGER.info("Cannot decrypt parameter value");
                }
            }

            setTextOption("Placeholders", "Placeholder" + i + " Value", parameterValue);
        }
        // Removes leftover entries from an earlier, longer list, starting at the new size and
        // stopping at the first index with neither a name nor a value. For example, shrinking from
        // 5 to 3 entries deletes indices 3 and 4 and stops at 5.
        int i = placeholders.size();
        while (true) {
            boolean valueExists = false;
            if (getTextOption("Placeholders", "Placeholder" + i + " Name", null) != null) {
                deleteOption("Placeholders", "Placeholder" + i + " Name");
                valueExists = true;
            }
            if (getTextOption("Placeholders", "Placeholder" + i + " Value", null) != null) {
                deleteOption("Placeholders", "Placeholder" + i + " Value");
                valueExists = true;
            }
            if (!valueExists) break;
            i++;
        }
    }

    /**
     * True when any of the six notification flags is on; each read also stores false for a missing
     * flag.
     */
    public boolean getIsEmailEnabled() {
        return getBoolOption("Email", "NotifyOnWorkflowStart", false)
            || getBoolOption("Email", "NotifyOnWorkflowFinish", false)
            || getBoolOption("Email", "NotifyOnOperationWarning", false)
            || getBoolOption("Email", "NotifyOnOperationComplete", false)
            || getBoolOption("Email", "NotifyOnWorkflowFinishWithWarnings", false)
            || getBoolOption("Email", "NotifyOnWorkflowFinishWithErrors", false);
    }
}
