/*
 * Packet carrying a single source UUID; read and write mirror each other through PlasmoPacketUtil,
 * and sourceId exposes the decoded value.
 */
package team.avion.adapter.plasmo.tcp.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

import team.avion.adapter.plasmo.PlasmoPacket;
import team.avion.adapter.plasmo.PlasmoPacketUtil;

public final class SourceInfoRequestPacket implements PlasmoPacket {
    private UUID sourceId;

    public UUID sourceId() {
        return sourceId;
    }

    @Override
    public void read(DataInput in) throws IOException {
        // No constructor sets sourceId, so it stays null until read runs.
        sourceId = PlasmoPacketUtil.readUuid(in);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        PlasmoPacketUtil.writeUuid(out, sourceId);
    }
}
