/*
 * Holds protocol numbers: a UDP magic int, a 2048-byte audio cap and a 32767-byte string cap.
 */
package team.avion.adapter.plasmo;

public final class PlasmoProtocolConstants {
    public static final int UDP_MAGIC = 0x4E9004E9;
    public static final int MAX_AUDIO_BYTES = 2048;
    public static final int MAX_STRING_BYTES = Short.MAX_VALUE;

    private PlasmoProtocolConstants() {
    }
}
