// Stand-in for Plasmo Voice's VoicePlayer: a player as seen by the voice server.
package su.plo.voice.api.server.player;

import su.plo.slib.api.server.entity.player.McServerPlayer;

public interface VoicePlayer {
    McServerPlayer getInstance();

    /** Whether the player's voice client is connected. */
    boolean hasVoiceChat();
}
