/*
 * Holds a MAJOR.MINOR.REVISION version with integer major and minor parts and a free-text
 * revision, either given directly or parsed from a string. Comparison orders by major, then minor,
 * then revision text.
 */
package com.selmevik.workflowfornuix.nuix;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class Version implements Comparable<Version> {
    private static final transient Logger LOGGER = LogManager.getLogger(Version.class);

    private int major;
    private int minor;
    private String revision;

    /**
     * Creates Version from integers
     * 
     * @param major    major version
     * @param minor    minor version
     * @param revision revision
     */
    public Version(int major, int minor, String revision) {
        this.major = major;
        this.minor = minor;
        this.revision = revision;
    }

    /**
     * Creates Version from string
     * 
     * @param version version string, which should contain MAJOR.MINOR.REVISION
     *                format
     */
    public Version(String version) {
        // A null string parses as major 0, minor 0 and revision 0-null.
        if (version == null) {
            version = "0.0.0-null";
        }
        String[] splits = version.split("\\.");
        try {
            this.major = Integer.parseInt(splits[0]);
            this.minor = Integer.parseInt(splits[1]);
            this.revision = splits[2];

            for (int i = 3; i < splits.length; ++i) {
                this.revision += "." + splits[i];
            }
        } catch (Exception e) {
            // Fields assigned before the bad part keep their values and the rest stay at 0 or
            // null, so 7.x.1 leaves major 7, minor 0 and revision null.
            LOGGER.error("Cannot parse version " + version + " to MAJOR.MINOR.REVISION format");
        }
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getRevision() {
        return revision;
    }

    public String toMajorMinorString() {
        return major + "." + minor;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + revision;
    }

    @Override
    public int compareTo(@NotNull Version o) {
        // Returns ±1000 when the majors differ and ±100 when the minors differ, so 2.0.x against
        // 1.9.x gives 1000 and 1.3.x against 1.2.x gives 100.
        if (major > o.getMajor()) {
            return 1000;
        }

        if (major < o.getMajor()) {
            return -1000;
        }

        if (minor > o.getMinor()) {
            return 100;
        }

        if (minor < o.getMinor()) {
            return -100;
        }

        // A null revision compares as an empty string.
        return (revision == null ? "" : revision).compareTo(o.getRevision() == null ? "" : o.getRevision());
    }
}
