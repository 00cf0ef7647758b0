// Stand-in for Plasmo Voice's TCP packet manager: sends TCP packets to voice clients.
package su.plo.voice.api.server.connection;

public interface TcpPacketManager {
    /** Sends the packet to every player whose voice client is connected. */
    void broadcast(Object packet);
}
