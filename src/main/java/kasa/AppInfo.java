/*
 * Holds fixed application identity constants; the two combined strings are concatenated from the
 * title, version and build values when the class is initialised.
 */
package kasa;

import library.dm.Version;

public final class AppInfo {
    public static final String APPLICATION_TITLE = "PC Kasa";
    public static final Version VERSION = new Version("18.05");
    public static final String BUILD = "31.12.2018 13:40";
    public static final String APPLICATION_VERSION = APPLICATION_TITLE + " " + VERSION;
    public static final String APPLICATION_FULL = APPLICATION_TITLE + " " + VERSION + " (build " + BUILD + ")";
    public static final Version API_VERSION = new Version("18.05");
}
