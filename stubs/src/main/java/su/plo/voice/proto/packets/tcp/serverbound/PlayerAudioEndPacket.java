// Stand-in for Plasmo Voice's PlayerAudioEndPacket: a client stopped talking.
package su.plo.voice.proto.packets.tcp.serverbound;

public final class PlayerAudioEndPacket {
    private final long sequenceNumber;

    public PlayerAudioEndPacket(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public String toString() {
        return "PlayerAudioEndPacket{" + sequenceNumber + "}";
    }
}
