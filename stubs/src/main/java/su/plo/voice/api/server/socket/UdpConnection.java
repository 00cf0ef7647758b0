// Stand-in for Plasmo Voice's UDP server connection: one voice client's UDP connection.
package su.plo.voice.api.server.socket;

import su.plo.voice.api.server.player.VoiceServerPlayer;

public interface UdpConnection {
    VoiceServerPlayer getPlayer();
}
