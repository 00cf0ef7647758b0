/*
 * Tracks which transport ids each online player is connected through, keyed by UUID, and ties each
 * player to one voice entity from the plugin's session manager. connect() first marks a transport
 * as pending and then asks for an entity. If that fails, the transport stays pending so
 * retryPending() can try again later. If it succeeds, the transport moves to the connected set,
 * the player's name and entity id are stored, and listeners get the new state. disconnect() drops
 * one transport, and only when the last one goes does it forget the player, tell listeners and
 * destroy the entity.
 */
package team.avion.paper.voicecraft;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

import team.avion.adapter.VoiceCraftEntityIdentity;
import team.avion.adapter.VoiceEndpointListener;
import team.avion.adapter.VoiceEndpointState;
import team.avion.paper.VoiceCraftJava;

public final class PaperVoiceEndpointRegistry {

    private final VoiceCraftJava plugin;
    /**
     * A player's set holds only transports that got an entity, so having a key here means the
     * player has state(), name and entity id entries too.
     */
    private final ConcurrentMap<UUID, Set<String>> transports = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, String> playerNames = new ConcurrentHashMap<>();
    private final ConcurrentMap<UUID, Integer> entityIds = new ConcurrentHashMap<>();
    /**
     * These are transports still waiting for the session manager to create an entity, and
     * retryPending() retries them.
     */
    private final ConcurrentMap<UUID, Set<String>> pendingTransports = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list lets notify loops run while a listener registers or unregisters during
     * its own callback.
     */
    private final List<VoiceEndpointListener> listeners = new CopyOnWriteArrayList<>();

    public PaperVoiceEndpointRegistry(VoiceCraftJava plugin) {
        this.plugin = plugin;
    }

    public OptionalInt connect(String transportId, Player player) {
        // The transport is recorded as pending before the attempt, so a failed creation leaves it
        // queued for retryPending().
        pendingTransports.computeIfAbsent(player.getUniqueId(), ignored -> ConcurrentHashMap.newKeySet()).add(transportId);
        OptionalInt entityId = plugin.getSessionManager().createEntityForPlayer(player);
        // On failure nothing is recorded as connected, and the transport stays pending.
        if (entityId.isEmpty()) {
            return entityId;
        }
        removePending(player.getUniqueId(), transportId);

        // changed is false when this transport was already connected for the player, so a repeat
        // connect does not notify listeners again.
        boolean changed = transports.computeIfAbsent(player.getUniqueId(), ignored -> ConcurrentHashMap.newKeySet())
                .add(transportId);
        playerNames.put(player.getUniqueId(), player.getName());
        entityIds.put(player.getUniqueId(), entityId.getAsInt());
        // An identity is registered only when the session manager has none for this entity id, so
        // the first transport to connect sets the identity's transport field.
        if (plugin.getSessionManager().entityIdentity(entityId.getAsInt()).isEmpty()) {
            plugin.getSessionManager().registerEntityIdentity(new VoiceCraftEntityIdentity(
                    entityId.getAsInt(),
                    player.getUniqueId(),
                    player.getName(),
                    transportId));
        }
        if (changed) {
            notifyUpdated(state(player.getUniqueId()));
        }
        return entityId;
    }

    public void disconnect(String transportId, UUID playerId, String playerName) {
        // The pending entry is cleared first, so a transport that disconnects before it ever
        // connected is no longer retried.
        removePending(playerId, transportId);
        Set<String> connected = transports.get(playerId);
        if (connected == null) {
            return;
        }
        connected.remove(transportId);
        // Other transports still keep the player connected, so the entity stays and listeners only
        // see the smaller transport set.
        if (!connected.isEmpty()) {
            notifyUpdated(state(playerId));
            return;
        }
        // The two-argument remove drops the entry only if it still maps to this same set instance.
        transports.remove(playerId, connected);
        String knownName = playerNames.remove(playerId);
        entityIds.remove(playerId);
        // The stored name is preferred and the caller's name is only a fallback, because the
        // session manager destroys the entity by name.
        notifyRemoved(playerId, knownName == null ? playerName : knownName);
        plugin.getSessionManager().destroyManagedEntityForPlayer(knownName == null ? playerName : knownName);
    }

    public boolean isConnected(UUID playerId, String transportId) {
        Set<String> connected = transports.get(playerId);
        return connected != null && connected.contains(transportId);
    }

    public boolean isConnected(UUID playerId) {
        Set<String> connected = transports.get(playerId);
        return connected != null && !connected.isEmpty();
    }

    /**
     * This returns null if any of the three maps lacks the player, and notifyUpdated() and
     * states() skip null states.
     */
    public VoiceEndpointState state(UUID playerId) {
        Set<String> connected = transports.get(playerId);
        String playerName = playerNames.get(playerId);
        Integer entityId = entityIds.get(playerId);
        if (connected == null || playerName == null || entityId == null) {
            return null;
        }
        return new VoiceEndpointState(playerId, playerName, entityId, connected);
    }

    public Collection<VoiceEndpointState> states() {
        return transports.keySet().stream()
                .map(this::state)
                .filter(Objects::nonNull)
                .toList();
    }

    public void registerListener(VoiceEndpointListener listener) {
        // The contains check stops duplicate registration, and the replay of current states lets a
        // new listener catch up on endpoints that connected earlier.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            states().forEach(listener::endpointUpdated);
        }
    }

    public void unregisterListener(VoiceEndpointListener listener) {
        listeners.remove(listener);
    }

    public void retryPending() {
        pendingTransports.forEach((playerId, waiting) -> {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player == null || !player.isOnline()) {
                // Offline players lose all their pending transports, using the same set-instance
                // guard as disconnect().
                pendingTransports.remove(playerId, waiting);
                return;
            }
            // A copy is iterated because a successful connect() removes entries from waiting
            // through removePending().
            List.copyOf(waiting).forEach(transport -> connect(transport, player));
        });
    }

    public boolean isPrimary(UUID playerId, String transportId) {
        Set<String> connected = transports.get(playerId);
        if (connected == null || !connected.contains(transportId)) {
            return false;
        }
        // The first configured id that the player is connected through wins. For example, with
        // connected {b, a} and priority [c, b], b is primary. With an empty list, the
        // alphabetically first id, a, is primary.
        List<String> priority = plugin.getConfig().getStringList("config.adapters.client-priority");
        for (String candidate : priority) {
            if (connected.contains(candidate)) {
                return candidate.equals(transportId);
            }
        }
        return connected.stream().sorted().findFirst().map(transportId::equals).orElse(false);
    }

    public void clear() {
        // Removals are announced before the maps are cleared, because states() reads those maps.
        // Listeners are cleared last so they still receive these calls.
        states().forEach(state -> notifyRemoved(state.playerId(), state.playerName()));
        transports.clear();
        playerNames.clear();
        entityIds.clear();
        pendingTransports.clear();
        listeners.clear();
    }

    private void notifyUpdated(VoiceEndpointState state) {
        if (state != null) {
            listeners.forEach(listener -> listener.endpointUpdated(state));
        }
    }

    private void notifyRemoved(UUID playerId, String playerName) {
        listeners.forEach(listener -> listener.endpointRemoved(playerId, playerName));
    }

    private void removePending(UUID playerId, String transportId) {
        Set<String> pending = pendingTransports.get(playerId);
        if (pending == null) {
            return;
        }
        pending.remove(transportId);
        // An emptied set is removed so retryPending() stops visiting that player.
        if (pending.isEmpty()) {
            pendingTransports.remove(playerId, pending);
        }
    }
}
