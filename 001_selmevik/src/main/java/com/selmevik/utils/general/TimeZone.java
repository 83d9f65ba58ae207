/*
 * Wraps a java.util time zone ID and builds a label from three parts: the zone's raw offset from
 * GMT, its display name with any parenthesised parts removed, and the ID. toString returns that
 * label.
 */
package com.selmevik.utils.general;

public class TimeZone {
    private String timeZoneID;
    private String representation;
    private String displayName;
    private int rawOffset;

    public TimeZone(String timeZoneID) {
        this.timeZoneID = timeZoneID;

        // getTimeZone returns GMT for an ID it does not understand. In that case the offset and
        // name come from GMT, while timeZoneID keeps the text that was passed in.
        java.util.TimeZone timeZone = java.util.TimeZone.getTimeZone(timeZoneID);
        // The raw offset is in milliseconds and leaves out daylight saving time.
        rawOffset = timeZone.getRawOffset();

        String offset = "GMT";
        if (rawOffset != 0) {
            // Example: a raw offset of -12600000 ms gives 3 hours and 210 - 180 = 30 minutes,
            // which is formatted as "GMT-03:30". An offset of zero skips this block and leaves
            // plain "GMT".
            int hoursOffset = Math.abs(rawOffset) / 1000 / 60 / 60;
            int minutesOffset = (Math.abs(rawOffset) / 1000 / 60) - hoursOffset * 60;

            if (rawOffset > 0) {
                offset += "+";
            } else {
                offset += "-";
            }
            
            offset += String.format("%02d:%02d", hoursOffset, minutesOffset);
        }

        // Remove parenthesised parts from the display name
        displayName = timeZone.getDisplayName().replaceAll(" \\([^\\)]+\\)", "");
        representation = "(" + offset + ") " + displayName + " (" + timeZoneID + ")";
    }

    public String GetDisplayName() {
        return displayName;
    }

    public String GetTimeZoneID() {
        return timeZoneID;
    }

    public int GetRawOffset() {
        return rawOffset;
    }

    @Override
    public String toString() {
        return representation;
    }
}
