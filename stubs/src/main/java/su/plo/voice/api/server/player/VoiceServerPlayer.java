// Stand-in for Plasmo Voice's VoiceServerPlayer: a voice player the server can send TCP packets to.
package su.plo.voice.api.server.player;

public interface VoiceServerPlayer extends VoicePlayer {
    /** Sends a TCP packet to the player's voice client (dropped when it has no voice chat). */
    void sendPacket(Object packet);
}
