// Stand-in for Plasmo Voice's UdpClientConnectedEvent: a player's voice client connected over UDP.
package su.plo.voice.api.server.event.connection;

import su.plo.voice.api.server.socket.UdpConnection;

public final class UdpClientConnectedEvent {
    private final UdpConnection connection;

    public UdpClientConnectedEvent(UdpConnection connection) {
        this.connection = connection;
    }

    public UdpConnection getConnection() {
        return connection;
    }
}
