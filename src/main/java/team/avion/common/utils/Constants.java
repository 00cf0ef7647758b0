/*
 * Holds fixed project metadata strings (name, version label, description and site address) in a
 * class that cannot be instantiated.
 */
package team.avion.common.utils;

public final class Constants {
    public static final String NAME = "VoiceCraft.Java";
    public static final String VERSION = "DEV";
    public static final String DESCRIPTION = "Java-side VoiceCraft bridge with Paper adapters, proxy networking, and managed runtime support.";
    public static final String URL = "https://project-site.example";

    private Constants() {
    }
}
