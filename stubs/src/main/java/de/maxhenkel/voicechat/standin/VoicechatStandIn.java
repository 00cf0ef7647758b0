// Stand-in for the Simple Voice Chat Bukkit plugin: a voice chat server without network or audio, whose clients tests play.
package de.maxhenkel.voicechat.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerStateChangedEvent;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;

/**
 * Keeps one connection per player and records every packet sent to each player. Its public
 * methods stand for the players' voice chat clients; events fire on the calling thread.
 */
public final class VoicechatStandIn extends JavaPlugin {
    private final Map<UUID, StandInConnection> connections = new ConcurrentHashMap<>();
    private final Map<UUID, AtomicLong> microphoneSequences = new ConcurrentHashMap<>();
    private final Map<UUID, List<SoundPacket>> sent = new HashMap<>();
    private final StandInEvents events = new StandInEvents();
    private final StandInApi api = new StandInApi(this, events);
    private final BukkitVoicechatService service = plugin -> {
        plugin.initialize(api);
        plugin.registerEvents(events);
    };

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(BukkitVoicechatService.class, service, this);
    }

    @Override
    public void onDisable() {
        getServer().getServicesManager().unregister(BukkitVoicechatService.class);
    }

    /** The server API, as add-ons get it. */
    public VoicechatServerApi api() {
        return api;
    }

    /** The player's client, which has the mod, connects; it replaces a connection the server made. */
    public VoicechatConnection connect(Player player) {
        StandInConnection connection = new StandInConnection(player.getUniqueId(), true);
        connection.setConnected(true);
        connections.put(player.getUniqueId(), connection);
        events.fire(PlayerConnectedEvent.class, new StandInEvents.Connected(connection));
        return connection;
    }

    /** The player's client disconnects: its connection is dropped, then the event fires. */
    public void disconnect(Player player) {
        StandInConnection connection = connections.remove(player.getUniqueId());
        if (connection != null) {
            connection.setConnected(false);
            events.fire(PlayerDisconnectedEvent.class, new StandInEvents.Disconnected(player.getUniqueId()));
        }
    }

    /**
     * The player's client sends one microphone packet. Unless a handler cancels its event, the
     * audio goes out as an entity sound packet to every other connected, not disabled connection.
     *
     * @return whether the packet was cancelled
     */
    public boolean microphone(Player player, byte[] opus) {
        StandInConnection sender = clientConnection(player);
        long sequence = microphoneSequences.computeIfAbsent(player.getUniqueId(), id -> new AtomicLong())
                .getAndIncrement();
        StandInPackets.Microphone packet = new StandInPackets.Microphone(player.getUniqueId(), opus, sequence);
        if (events.fire(MicrophonePacketEvent.class, new StandInEvents.Microphone(sender, packet)).isCancelled()) {
            return true;
        }
        EntitySoundPacket sound = packet.entitySoundPacketBuilder().build();
        // Unlike the real plugin, which sends proximity audio only to players within voice
        // distance in the speaker's world, this stub sends it to every other connected, enabled
        // connection wherever they are.
        for (StandInConnection receiver : connections.values()) {
            if (receiver != sender && receiver.isConnected() && !receiver.isDisabled()) {
                api.sendEntitySoundPacketTo(receiver, sound);
            }
        }
        return false;
    }

    /** The player's client turns voice chat off or on. */
    public void setDisabled(Player player, boolean disabled) {
        clientConnection(player).setDisabled(disabled);
        events.fire(PlayerStateChangedEvent.class, new StandInEvents.StateChanged(player.getUniqueId(), disabled));
    }

    /** Every packet sent to the player, oldest first. */
    public List<SoundPacket> sentTo(UUID playerId) {
        synchronized (sent) {
            return List.copyOf(sent.getOrDefault(playerId, List.of()));
        }
    }

    /** The player's connection; one is made (without the mod, not connected) for an online player who has none. */
    VoicechatConnection connectionOf(UUID playerId) {
        if (getServer().getPlayer(playerId) == null) {
            return null;
        }
        return connections.computeIfAbsent(playerId, id -> new StandInConnection(id, false));
    }

    void record(UUID playerId, SoundPacket packet) {
        synchronized (sent) {
            sent.computeIfAbsent(playerId, id -> new ArrayList<>()).add(packet);
        }
    }

    private StandInConnection clientConnection(Player player) {
        StandInConnection connection = connections.get(player.getUniqueId());
        if (connection == null || !connection.isConnected()) {
            throw new IllegalStateException(player.getName() + " has no connected voice chat client");
        }
        return connection;
    }
}
