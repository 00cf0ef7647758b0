// Stand-in for the Plasmo Voice Paper plugin: runs the voice server stand-in and plays Plasmo clients for tests.
package su.plo.voice.standin;

import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

import su.plo.voice.api.server.PlasmoVoiceServer;
import su.plo.voice.api.server.audio.source.ServerAudioSource;
import su.plo.voice.api.server.event.connection.TcpPacketReceivedEvent;
import su.plo.voice.api.server.event.connection.UdpClientConnectedEvent;
import su.plo.voice.api.server.event.connection.UdpClientDisconnectedEvent;
import su.plo.voice.api.server.event.connection.UdpPacketReceivedEvent;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

/**
 * Add it with {@code server.getPluginManager().addPlugin(standIn, "PlasmoVoice")} and enable it
 * with {@code enablePlugin}. Every method below fires its events on the calling thread and needs
 * the plugin enabled.
 */
public final class PlasmoVoiceStandIn extends JavaPlugin implements Listener {
    private volatile StandInVoiceServer server;

    @Override
    public void onEnable() {
        StandInVoiceServer started = new StandInVoiceServer(getServer());
        server = started;
        getServer().getPluginManager().registerEvents(this, this);
        StandInAddonsLoader.INSTANCE.start(started);
    }

    @Override
    public void onDisable() {
        StandInVoiceServer stopped = server;
        if (stopped != null) {
            StandInAddonsLoader.INSTANCE.stop(stopped);
            server = null;
        }
    }

    /** A player who leaves the game loses their voice connection. */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (server != null) {
            disconnect(event.getPlayer());
        }
    }

    /** Stand-in surface: the running voice server, the one injected into add-ons. */
    public PlasmoVoiceServer voiceServer() {
        return running();
    }

    /** Stand-in surface: the player's mod client connects over UDP (UdpClientConnectedEvent). */
    public void connect(Player player) {
        running().events().fire(new UdpClientConnectedEvent(running().connect(player)));
    }

    /** Stand-in surface: the player's UDP connection closes (UdpClientDisconnectedEvent); nothing when not connected. */
    public void disconnect(Player player) {
        StandInVoiceServer voice = running();
        voice.connection(player.getUniqueId()).ifPresent(connection -> {
            voice.events().fire(new UdpClientDisconnectedEvent(connection));
            voice.removeConnection(player.getUniqueId());
        });
    }

    /**
     * Stand-in surface: the connected player's client sends an opus frame, encrypted with the
     * server's key, as a PlayerAudioPacket (UdpPacketReceivedEvent). Returns whether a listener
     * cancelled it.
     */
    public boolean sendPlayerAudio(Player player, byte[] opus, long sequence, short distance) {
        StandInVoiceServer voice = running();
        StandInVoiceServer.Connection connection = voice.connection(player.getUniqueId())
                .orElseThrow(() -> new IllegalStateException(player.getName() + " is not connected to Plasmo Voice"));
        PlayerAudioPacket packet = new PlayerAudioPacket(voice.encrypt(opus), sequence, distance);
        return voice.events().fire(new UdpPacketReceivedEvent(connection, packet)).isCancelled();
    }

    /** Stand-in surface: the online player's client sends a TCP packet (TcpPacketReceivedEvent). */
    public void sendTcp(Player player, Object packet) {
        StandInVoiceServer voice = running();
        voice.events().fire(new TcpPacketReceivedEvent(voice.onlinePlayer(player), packet));
    }

    /**
     * Stand-in surface: another add-on's source (made by this stand-in) sends an opus frame,
     * encrypted with the server's key; fires ServerSourceAudioPacketEvent and, unless cancelled,
     * records it in the source's sentFrames() (distance is ignored for direct and broadcast
     * sources). Returns whether a listener cancelled it.
     */
    public boolean sendSourceAudio(ServerAudioSource<?> source, byte[] opus, long sequence, short distance) {
        if (!(source instanceof StandInSource standIn)) {
            throw new IllegalArgumentException("Not a source of the Plasmo Voice stand-in: " + source);
        }
        boolean direct = standIn instanceof StandInSource.Direct;
        return !standIn.sendFrame(running().encrypt(opus), sequence, direct ? 0 : distance);
    }

    /** Stand-in surface: the TCP packets sent or broadcast to the player while connected, oldest first. */
    public List<Object> tcpSentTo(UUID playerId) {
        return running().tcpSentTo(playerId);
    }

    /** Stand-in surface: every packet broadcast through the TCP packet manager, oldest first. */
    public List<Object> broadcasts() {
        return running().broadcasts();
    }

    /** Stand-in surface: every source created on the source lines, in creation order. */
    public List<StandInSource> sources() {
        return running().sources();
    }

    private StandInVoiceServer running() {
        StandInVoiceServer voice = server;
        if (voice == null) {
            throw new IllegalStateException("The Plasmo Voice stand-in is not enabled");
        }
        return voice;
    }
}
