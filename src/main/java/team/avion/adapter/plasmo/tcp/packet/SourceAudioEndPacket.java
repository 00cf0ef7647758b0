/*
 * Write-only packet marking the end of a source's audio: the source UUID, then its sequence number
 * as an 8-byte long; read throws UnsupportedOperationException.
 */
package team.avion.adapter.plasmo.tcp.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

import team.avion.adapter.plasmo.PlasmoPacket;
import team.avion.adapter.plasmo.PlasmoPacketUtil;

public final class SourceAudioEndPacket implements PlasmoPacket {
    private UUID sourceId;
    private long sequenceNumber;

    public SourceAudioEndPacket() {
    }

    public SourceAudioEndPacket(UUID sourceId, long sequenceNumber) {
        this.sourceId = sourceId;
        this.sequenceNumber = sequenceNumber;
    }

    @Override
    public void read(DataInput in) throws IOException {
        throw new UnsupportedOperationException("SourceAudioEndPacket decoding is not used by VoiceCraft.Java");
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // UUID comes first and the long second; PlayerAudioEndPacket puts its long first, so the
        // two layouts are not interchangeable.
        PlasmoPacketUtil.writeUuid(out, sourceId);
        out.writeLong(sequenceNumber);
    }
}
