/*
 * Write-only packet whose body is one player's UUID; read always throws
 * UnsupportedOperationException, so it can be sent but never received.
 */
package team.avion.adapter.plasmo.tcp.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

import team.avion.adapter.plasmo.PlasmoPacket;
import team.avion.adapter.plasmo.PlasmoPacketUtil;

public final class PlayerDisconnectPacket implements PlasmoPacket {
    private UUID playerId;

    /**
     * Leaves playerId null; only the one-argument constructor gives write a value to send.
     */
    public PlayerDisconnectPacket() {
    }

    public PlayerDisconnectPacket(UUID playerId) {
        this.playerId = playerId;
    }

    @Override
    public void read(DataInput in) throws IOException {
        throw new UnsupportedOperationException("PlayerDisconnectPacket decoding is not used by VoiceCraft.Java");
    }

    @Override
    public void write(DataOutput out) throws IOException {
        PlasmoPacketUtil.writeUuid(out, playerId);
    }
}
