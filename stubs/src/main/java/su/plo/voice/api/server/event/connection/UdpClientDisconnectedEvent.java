// Stand-in for Plasmo Voice's UdpClientDisconnectedEvent: a player's voice client's UDP connection closed.
package su.plo.voice.api.server.event.connection;

import su.plo.voice.api.server.socket.UdpConnection;

public final class UdpClientDisconnectedEvent {
    private final UdpConnection connection;

    public UdpClientDisconnectedEvent(UdpConnection connection) {
        this.connection = connection;
    }

    public UdpConnection getConnection() {
        return connection;
    }
}
