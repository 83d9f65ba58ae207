/*
 * A parameter whose value is a plain string held in memory, set through constructors or setValue.
 * It overrides the value accessors to drop the checked exceptions and to pass a null value
 * through. It also adds a time zone check for the case time zone parameter and prints its
 * non-empty attributes in toString.
 */
package com.selmevik.workflowfornuix.execution.workflow;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.joda.time.DateTimeZone;

public class StaticParameter extends Parameter {

    private static final transient Logger LOGGER = LogManager.getLogger(StaticParameter.class);
    private String value;

    /**
     * Empty strings everywhere but a null friendly name, so getFriendlyNameAndName falls back to
     * the empty name.
     */
    public StaticParameter() {
        this.name = "";
        this.value = "";
        this.friendlyName = null;
        this.description = "";
        this.regex = "";
    }

    public StaticParameter(String name, String value) {
        this.name = name;
        this.value = value;
        this.description = "";
        this.regex = "";

        setFriendlyNameFromName();
    }

    public StaticParameter(String name, String value, String description) {
        this.name = name;
        this.value = value;
        this.description = description;
        this.regex = "";

        setFriendlyNameFromName();
    }

    /**
     * The only constructor that keeps a given friendly name; every other one with a name derives
     * it with setFriendlyNameFromName.
     */
    public StaticParameter(String name, String value, String friendlyName, String description, String regex) {
        this.name = name;
        this.value = value;
        this.friendlyName = friendlyName;
        this.description = description;
        this.regex = regex;
    }

    public StaticParameter(String name, String value, String description, String regex) {
        this.name = name;
        this.value = value;
        this.description = description;
        this.regex = regex;

        setFriendlyNameFromName();
    }


    @Override
    public String getMaskedValue() {
        String protectedValue = getValue();
        // A null value is returned as null; only non-empty values of protected or masked
        // parameters are replaced by asterisks.
        if ((isProtected() || isMasked()) && protectedValue != null && protectedValue.length() > 0) {
            return "**********";
        } else {
            return protectedValue;
        }
    }

    @Override
    public String getValue() {
        String protectedValue = getProtectedValue();
        if (isProtected() && protectedValue != null && protectedValue.length() > 0) {
            return "**********";
        } else {
            return protectedValue;
        }
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getProtectedValue() {
        return value;
    }

    @Override
    public void checkIfValueIsValid(String value) throws IllegalArgumentException {
        // The regex check runs first; then "{case_timezone_id}" must be empty or one of the zone
        // ids Joda-Time reports as available, such as "Europe/Paris".
        super.checkIfValueIsValid(value);
        if (name.equals("{case_timezone_id}") && value.length() > 0 && !DateTimeZone.getAvailableIDs().contains(value)) {
            throw new IllegalArgumentException(value + " is not a valid timezone id, see https://www.joda.org/joda-time/timezones.html.");
        }
        String s = "b";
    }

    @Override
    public String toString() {
        // Each optional attribute is appended only when non-null and non-empty, e.g. name "{x}"
        // with regex "\d+" and nothing else prints "{x}; Regex: '\d+'"; the stored value is
        // labelled as the default value.
        return name +
                (description != null && description.length() > 0 ?"; Description: '" + description + '\'' : "") +
                (regex != null && regex.length() > 0 ? "; Regex: '" + regex + '\'' : "") +
                (friendlyName != null && friendlyName.length() > 0 ? "; Friendly Name: '" + friendlyName + '\'' : "") +
                (min != null && min.length() > 0 ? "; Min: '" + min + '\'' : "") +
                (max != null && max.length() > 0 ? "; Max: '" + max + '\'' : "") +
                (value != null && value.length() > 0 ? "; Default Value: '" + value + '\'' : "");
    }
}
