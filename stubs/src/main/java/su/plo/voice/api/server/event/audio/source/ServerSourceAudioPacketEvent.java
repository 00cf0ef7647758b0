// Stand-in for Plasmo Voice's ServerSourceAudioPacketEvent: a source is about to send an audio frame.
package su.plo.voice.api.server.event.audio.source;

import su.plo.voice.api.server.audio.source.ServerAudioSource;
import su.plo.voice.proto.packets.udp.clientbound.SourceAudioPacket;

public final class ServerSourceAudioPacketEvent {
    /** IGNORED: no listener took the frame over; HANDLED: a listener delivered it itself. */
    public enum Result {
        IGNORED, HANDLED
    }

    private final ServerAudioSource<?> source;
    private final SourceAudioPacket packet;
    private final short distance;
    private volatile boolean cancelled;
    private volatile Result result = Result.IGNORED;

    public ServerSourceAudioPacketEvent(ServerAudioSource<?> source, SourceAudioPacket packet, short distance) {
        this.source = source;
        this.packet = packet;
        this.distance = distance;
    }

    public ServerAudioSource<?> getSource() {
        return source;
    }

    public SourceAudioPacket getPacket() {
        return packet;
    }

    /** The distance the frame is heard at (0 for sources without distance). */
    public short getDistance() {
        return distance;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
