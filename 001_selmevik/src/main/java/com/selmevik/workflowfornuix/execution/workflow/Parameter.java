/*
 * Abstract base for named workflow parameters whose kind is read from the suffix of the braced
 * name, such as "_password}" or "_date}", or from a fixed set of number names. Subclasses supply
 * only getProtectedValue. getValue masks protected values on top of it, and getMaskedValue also
 * masks masked ones, so display code goes through getMaskedValue. Validation pulls the value
 * through getValue, then checks it against the optional regex and reports every failure as
 * IllegalArgumentException. Min and max are kept as strings, set either directly or from "min:max"
 * text by updateMinMax.
 */
package com.selmevik.workflowfornuix.execution.workflow;

import com.selmevik.utils.general.FormattingUtils;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterException;
import com.selmevik.workflowfornuix.execution.exceptions.ParameterNotDefinedException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public abstract class Parameter {
    private static final transient Logger LOGGER = LogManager.getLogger(Parameter.class);
    /**
     * Names, braces included, that count as numbers even without the "_number}" suffix; isNumber
     * checks this set after the suffix test.
     */
    private static final Set<String> numberParameters = new HashSet<>(Arrays.asList(
            "{local_worker_count}",
            "{local_worker_memory}",
            "{broker_worker_count}",
            "{job_worker_broker_port}",
            "{docid_start_numbering_at}",
            "{docid_digits}",
            "{docid_family_digits}",
            "{box_start_at}",
            "{box_cycle_from}",
            "{box_cycle_to}",
            "{folder_start_at}",
            "{folder_cycle_from}",
            "{folder_cycle_to}",
            "{page_start_at}",
            "{page_cycle_from}",
            "{page_cycle_to}"));
    protected String name;
    protected String description;
    protected String regex;
    protected String friendlyName;
    protected String min;
    protected String max;

    public boolean isProtected() {
        // Each suffix test includes the closing brace, so "{db_password}" is protected but
        // "{db_password" is not.
        return name.endsWith("_password}") || name.endsWith("_protected}");
    }

    public boolean isMasked() {
        return name.endsWith("_masked}");
    }

    public boolean isNumber() {
        return name.endsWith("_number}") || numberParameters.contains(name);
    }

    public boolean isBoolean() {
        return name.endsWith("_boolean}");
    }

    public boolean isDate() {
        return name.endsWith("_date}");
    }

    public boolean isDateTime() {
        return name.endsWith("_datetime}");
    }

    public boolean isDataSet() {
        return name.endsWith("_dataset}");
    }

    public boolean isLock() {
        return name.endsWith("_lock}");
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Combines the display name with the raw name for labels, e.g. "Source Folder /
     * {source_folder}"; a null or empty friendly name yields the raw name alone.
     */
    public String getFriendlyNameAndName() {
        if (friendlyName == null || friendlyName.length() == 0) {
            return name;
        } else {
            return friendlyName + " / " + name;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    /**
     * Builds on getValue, so a protected value arrives already masked and only masked parameters
     * get a new mask here; an empty value is returned unchanged.
     */
    public String getMaskedValue() throws ParameterException {
        String protectedValue = getValue();
        if ((isProtected() || isMasked()) && protectedValue.length() > 0) {
            return "**********";
        } else {
            return protectedValue;
        }
    }

    /**
     * Protected parameters hide any non-empty value behind a fixed run of asterisks; the real text
     * is only reachable through getProtectedValue.
     */
    public String getValue() throws ParameterException {
        String protectedValue = getProtectedValue();
        if (isProtected() && protectedValue.length() > 0) {
            return "**********";
        } else {
            return protectedValue;
        }
    }

    public abstract String getProtectedValue() throws ParameterNotDefinedException, ParameterException;

    /**
     * A null value is checked as the empty string, and a ParameterException from reading the value
     * is wrapped, so callers only deal with IllegalArgumentException.
     */
    public void checkIfValueIsValid() throws IllegalArgumentException {
        try {
            String parameterValue = getValue();
            if (parameterValue == null) {
                parameterValue = "";
            }
            checkIfValueIsValid(parameterValue);
        }
        catch (ParameterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void checkIfValueIsValid(String value) throws IllegalArgumentException {
        // With no regex, or one of only whitespace, any value passes, null included.
        if (regex == null || regex.trim().length() == 0) {
            return;
        }
        try {
            if (value == null ) {
                throw new IllegalArgumentException("is null.");
            }
            boolean matchesRegex = FormattingUtils.safeMatchesRegex(value, getRegex());
            if (!matchesRegex) {
                throw new IllegalArgumentException("does not match regex " + getRegex());
            }
        }
        catch (IllegalArgumentException e) {
            // Rethrown unchanged so the null and mismatch messages reach the caller instead of
            // being reported as a bad regex.
            throw e;
        }
        catch (Exception e) {
            // Any other failure during matching is blamed on the regex itself, logged with the
            // parameter name and turned into an IllegalArgumentException.
            LOGGER.warn("Parameter " + name + " regex " + regex + " is invalid", e);
            throw new IllegalArgumentException("regex " + regex + " is invalid");
        }
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }

    /**
     * Parses "min:max": "5:10" sets both bounds, "null:20" clears min and sets max to 20, and "5"
     * touches only min. A part that is neither an integer nor the word null leaves that bound as
     * it was.
     */
    public void updateMinMax(String update) {
        String[] split = update.split(":");
        String min = split[0];
        if (FormattingUtils.isInteger(min)) {
            setMin(min);
        } else if (min.equals("null")) {
            setMin(null);
        }

        if (split.length > 1) {
            String max = split[1];
            if (FormattingUtils.isInteger(max)) {
                setMax(max);
            } else if (max.equals("null")) {
                setMax(null);
            }
        }
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    /**
     * Strips the braces and a "_masked" or "_protected" suffix, turns underscores into spaces and
     * capitalises each word, e.g. "{source_folder_masked}" becomes "Source Folder"; a "_password"
     * suffix is kept as a word.
     */
    public void setFriendlyNameFromName() {
        friendlyName = name.replace("{", "");
        friendlyName = friendlyName.replace("_masked}", "}");
        friendlyName = friendlyName.replace("_protected}", "}");
        friendlyName = friendlyName.replace("}", "");
        friendlyName = friendlyName.replace("_", " ");
        friendlyName = WordUtils.capitalizeFully(friendlyName);
    }
    /**
     * Same steps as setFriendlyNameFromName, for a name that has no Parameter object.
     */
    public static String getFriendlyNameFromName(String name) {
        String friendlyName = name.replace("{", "");
        friendlyName = friendlyName.replace("_masked}", "}");
        friendlyName = friendlyName.replace("_protected}", "}");
        friendlyName = friendlyName.replace("}", "");
        friendlyName = friendlyName.replace("_", " ");
        friendlyName = WordUtils.capitalizeFully(friendlyName);
        return friendlyName;
    }
}
