/*
 * Packet carrying a sequence number, an activation id and a distance; read fills the fields, write
 * emits them in the same order, and the getters expose what was read.
 */
package team.avion.adapter.plasmo.tcp.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

import team.avion.adapter.plasmo.PlasmoPacket;
import team.avion.adapter.plasmo.PlasmoPacketUtil;

public final class PlayerAudioEndPacket implements PlasmoPacket {
    private long sequenceNumber;
    private UUID activationId;
    private short distance;

    public long sequenceNumber() {
        return sequenceNumber;
    }

    public UUID activationId() {
        return activationId;
    }

    public short distance() {
        return distance;
    }

    @Override
    public void read(DataInput in) throws IOException {
        // Order must mirror write: 8-byte long, UUID, then 2-byte short; no constructor sets these
        // fields, so write can only echo a decoded packet.
        sequenceNumber = in.readLong();
        activationId = PlasmoPacketUtil.readUuid(in);
        distance = in.readShort();
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(sequenceNumber);
        PlasmoPacketUtil.writeUuid(out, activationId);
        out.writeShort(distance);
    }
}
