// Stand-in for Plasmo Voice's SourceAudioPacket: an encrypted audio frame a source sends to clients.
package su.plo.voice.proto.packets.udp.clientbound;

public final class SourceAudioPacket {
    private final byte[] data;
    private final long sequenceNumber;

    public SourceAudioPacket(byte[] data, long sequenceNumber) {
        this.data = data;
        this.sequenceNumber = sequenceNumber;
    }

    /** The encrypted opus frame. */
    public byte[] getData() {
        return data;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }
}
