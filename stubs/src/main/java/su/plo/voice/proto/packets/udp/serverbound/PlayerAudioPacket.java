// Stand-in for Plasmo Voice's PlayerAudioPacket: an encrypted audio frame from a client.
package su.plo.voice.proto.packets.udp.serverbound;

public final class PlayerAudioPacket {
    private final byte[] data;
    private final long sequenceNumber;
    private final short distance;

    public PlayerAudioPacket(byte[] data, long sequenceNumber, short distance) {
        this.data = data;
        this.sequenceNumber = sequenceNumber;
        this.distance = distance;
    }

    /** The encrypted opus frame. */
    public byte[] getData() {
        return data;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    public short getDistance() {
        return distance;
    }
}
