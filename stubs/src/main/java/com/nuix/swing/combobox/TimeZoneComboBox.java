// Stand-in for the Nuix engine API (host program, not rebuilt): a combo box of time zones.
package com.nuix.swing.combobox;

import javax.swing.JComboBox;

import org.joda.time.DateTimeZone;

public class TimeZoneComboBox extends JComboBox<DateTimeZone> {
    public TimeZoneComboBox() {
        for (String id : DateTimeZone.getAvailableIDs()) {
            addItem(DateTimeZone.forID(id));
        }
    }

    public void setSelectedTimeZone(DateTimeZone timeZone) {
        setSelectedItem(timeZone);
    }
}
