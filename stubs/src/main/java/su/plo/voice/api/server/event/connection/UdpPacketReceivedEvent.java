// Stand-in for Plasmo Voice's UdpPacketReceivedEvent: a UDP packet came in from a voice client.
package su.plo.voice.api.server.event.connection;

import su.plo.voice.api.server.socket.UdpConnection;

public final class UdpPacketReceivedEvent {
    private final UdpConnection connection;
    private final Object packet;
    private volatile boolean cancelled;

    public UdpPacketReceivedEvent(UdpConnection connection, Object packet) {
        this.connection = connection;
        this.packet = packet;
    }

    public UdpConnection getConnection() {
        return connection;
    }

    public Object getPacket() {
        return packet;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
