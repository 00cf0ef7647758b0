// Stand-in for Plasmo Voice's TcpPacketReceivedEvent: a voice player's client sent a TCP packet.
package su.plo.voice.api.server.event.connection;

import su.plo.voice.api.server.player.VoiceServerPlayer;

public final class TcpPacketReceivedEvent {
    private final VoiceServerPlayer player;
    private final Object packet;

    public TcpPacketReceivedEvent(VoiceServerPlayer player, Object packet) {
        this.player = player;
        this.packet = packet;
    }

    public VoiceServerPlayer getPlayer() {
        return player;
    }

    public Object getPacket() {
        return packet;
    }
}
