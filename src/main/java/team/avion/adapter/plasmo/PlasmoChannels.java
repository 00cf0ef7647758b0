/*
 * Holds three channel identifier strings sharing one prefix: main, installed-flag and service.
 */
package team.avion.adapter.plasmo;

public final class PlasmoChannels {
    public static final String MAIN = "plasmo:voice/v2";
    public static final String FLAG = "plasmo:voice/v2/installed";
    public static final String SERVICE = "plasmo:voice/v2/service";

    private PlasmoChannels() {
    }
}
