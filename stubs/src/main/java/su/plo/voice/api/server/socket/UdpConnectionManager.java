// Stand-in for Plasmo Voice's UDP connection manager: the open voice client connections.
package su.plo.voice.api.server.socket;

import java.util.Collection;

public interface UdpConnectionManager {
    Collection<UdpConnection> getConnections();
}
