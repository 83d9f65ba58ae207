// Stand-in for the Nuix engine API (host program, not rebuilt): the locales and time zone used to compare values.
package com.nuix.common.resources;

import java.util.Locale;

import org.joda.time.DateTimeZone;

public class GlobalisationPreferences {
    private final Locale collationLocale;

    public GlobalisationPreferences(Locale displayLocale, Locale formatLocale, Locale collationLocale, DateTimeZone timeZone) {
        this.collationLocale = collationLocale;
    }

    public Locale getCollationLocale() {
        return collationLocale;
    }
}
