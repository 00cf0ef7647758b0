// Stand-in for Plasmo Voice's PlayerDisconnectPacket: tells clients a voice player left.
package su.plo.voice.proto.packets.tcp.clientbound;

import java.util.UUID;

public final class PlayerDisconnectPacket {
    private final UUID playerId;

    public PlayerDisconnectPacket(UUID playerId) {
        this.playerId = playerId;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    @Override
    public String toString() {
        return "PlayerDisconnectPacket{" + playerId + "}";
    }
}
