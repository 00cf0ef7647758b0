// Stand-in for Plasmo Voice's running server: players, UDP connections, TCP packets, source lines and encryption.
package su.plo.voice.standin;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.entity.Player;

import su.plo.slib.api.server.McServerLib;
import su.plo.slib.api.server.entity.player.McServerPlayer;
import su.plo.voice.api.encryption.Encryption;
import su.plo.voice.api.encryption.EncryptionException;
import su.plo.voice.api.event.EventBus;
import su.plo.voice.api.server.PlasmoVoiceServer;
import su.plo.voice.api.server.audio.line.ServerSourceLine;
import su.plo.voice.api.server.audio.line.ServerSourceLineManager;
import su.plo.voice.api.server.connection.TcpPacketManager;
import su.plo.voice.api.server.player.VoiceServerPlayer;
import su.plo.voice.api.server.player.VoiceServerPlayerManager;
import su.plo.voice.api.server.socket.UdpConnection;
import su.plo.voice.api.server.socket.UdpConnectionManager;

final class StandInVoiceServer implements PlasmoVoiceServer {
    /** The voice player of an online Bukkit player; equal for the same Bukkit player. */
    record VoicePlayerImpl(StandInVoiceServer server, Player player) implements VoiceServerPlayer {
        @Override
        public McServerPlayer getInstance() {
            return new StandInMinecraft.PlayerInstance(player);
        }

        @Override
        public boolean hasVoiceChat() {
            return server.connections.containsKey(player.getUniqueId());
        }

        @Override
        public void sendPacket(Object packet) {
            if (hasVoiceChat()) {
                // Nothing goes over the network: the packet is only recorded for the test to read,
                // and only while the player holds a UDP connection here.
                server.tcpSent.computeIfAbsent(player.getUniqueId(), id -> new CopyOnWriteArrayList<>()).add(packet);
            }
        }

        @Override
        public String toString() {
            return "VoiceServerPlayer{" + player.getName() + "}";
        }
    }

    record Connection(VoiceServerPlayer player) implements UdpConnection {
        @Override
        public VoiceServerPlayer getPlayer() {
            return player;
        }
    }

    private final Server bukkit;
    private final StandInEventBus events = new StandInEventBus();
    private final AesEncryption encryption = new AesEncryption();
    private final StandInMinecraft minecraft = new StandInMinecraft();
    private final ServerSourceLine proximity = new StandInSourceLine(this, "proximity");
    private final Map<UUID, Connection> connections = new ConcurrentHashMap<>();
    private final Map<UUID, List<Object>> tcpSent = new ConcurrentHashMap<>();
    private final List<Object> broadcasts = new CopyOnWriteArrayList<>();
    private final List<StandInSource> sources = new CopyOnWriteArrayList<>();
    private final VoiceServerPlayerManager playerManager = this::player;
    private final UdpConnectionManager udpConnectionManager = () -> List.copyOf(connections.values());
    private final TcpPacketManager tcpPacketManager = this::broadcast;
    /**
     * The proximity line is the only line; any other name gives empty, and this stub has no way to
     * add lines, unlike Plasmo Voice, where add-ons register their own.
     */
    private final ServerSourceLineManager sourceLineManager =
            name -> proximity.getName().equals(name) ? Optional.of(proximity) : Optional.empty();

    StandInVoiceServer(Server bukkit) {
        this.bukkit = bukkit;
    }

    @Override
    public EventBus getEventBus() {
        return events;
    }

    @Override
    public VoiceServerPlayerManager getPlayerManager() {
        return playerManager;
    }

    @Override
    public UdpConnectionManager getUdpConnectionManager() {
        return udpConnectionManager;
    }

    @Override
    public TcpPacketManager getTcpPacketManager() {
        return tcpPacketManager;
    }

    @Override
    public ServerSourceLineManager getSourceLineManager() {
        return sourceLineManager;
    }

    @Override
    public McServerLib getMinecraftServer() {
        return minecraft;
    }

    @Override
    public Encryption getDefaultEncryption() {
        return encryption;
    }

    StandInEventBus events() {
        return events;
    }

    /** Every player online on the Paper stand-in has a voice player. */
    Optional<VoiceServerPlayer> player(UUID playerId) {
        Player player = bukkit.getPlayer(playerId);
        return player == null ? Optional.empty() : Optional.of(new VoicePlayerImpl(this, player));
    }

    VoiceServerPlayer onlinePlayer(Player player) {
        return player(player.getUniqueId())
                .orElseThrow(() -> new IllegalStateException(player.getName() + " is not online"));
    }

    Optional<Connection> connection(UUID playerId) {
        return Optional.ofNullable(connections.get(playerId));
    }

    Connection connect(Player player) {
        Connection connection = new Connection(onlinePlayer(player));
        if (connections.putIfAbsent(player.getUniqueId(), connection) != null) {
            throw new IllegalStateException(player.getName() + " is already connected to Plasmo Voice");
        }
        return connection;
    }

    void removeConnection(UUID playerId) {
        connections.remove(playerId);
    }

    void broadcast(Object packet) {
        broadcasts.add(packet);
        connections.values().forEach(connection -> connection.getPlayer().sendPacket(packet));
    }

    List<Object> tcpSentTo(UUID playerId) {
        return List.copyOf(tcpSent.getOrDefault(playerId, List.of()));
    }

    List<Object> broadcasts() {
        return List.copyOf(broadcasts);
    }

    List<StandInSource> sources() {
        return List.copyOf(sources);
    }

    <S extends StandInSource> S added(S source) {
        sources.add(source);
        return source;
    }

    byte[] encrypt(byte[] data) {
        try {
            return encryption.encrypt(data);
        } catch (EncryptionException exception) {
            throw new IllegalStateException(exception);
        }
    }

    byte[] decryptOrNull(byte[] data) {
        try {
            return encryption.decrypt(data);
        } catch (EncryptionException exception) {
            return null;
        }
    }
}
