/*
 * Shows a floating voice-status symbol above each player who looks like a client without a voice
 * mod, and shows it only to other such players nearby. Audio-sink and identity callbacks record
 * which entity id belongs to which player and until when each entity counts as speaking. A
 * repeating task, scheduled by start and reload, reads those maps, resolves a status per eligible
 * player, and spawns, renames, moves, shows or hides one hidden marker armor stand per target.
 * start must run before reload can schedule anything, and stop unregisters everything and clears
 * all state so a later start begins empty.
 */
package team.avion.paper.voicecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

import team.avion.adapter.VoiceActivityState;
import team.avion.adapter.VoiceCraftAudioSink;
import team.avion.adapter.VoiceCraftEntityIdentity;
import team.avion.adapter.VoiceCraftIdentityListener;
import team.avion.adapter.VoiceCraftPlayerState;
import team.avion.adapter.VoiceCraftPlayerStateListener;
import team.avion.paper.VoiceCraftJava;

public final class PlayerVoiceStatusOverlay implements Listener, VoiceCraftAudioSink, VoiceCraftIdentityListener, VoiceCraftPlayerStateListener {
    private static final String CONFIG_PATH = "config.voice.vanilla-status-overlay";
    private static final String OVERLAY_TAG = "voicecraft-status-overlay";

    private final VoiceCraftJava plugin;
    /**
     * One hologram per target player; a plain map, used only from the event handlers, reload, stop
     * and the timer task.
     */
    private final Map<UUID, Hologram> hologramsByTargetId = new HashMap<>();
    /**
     * Filled by the identity callbacks; statusFor uses it to turn a player id into the entity id
     * that audio callbacks report.
     */
    private final Map<UUID, Integer> entityIdsByPlayerId = new ConcurrentHashMap<>();
    /**
     * Speaking deadline in epoch milliseconds per entity; the entity counts as speaking while now
     * is at or before the value.
     */
    private final Map<Integer, Long> speakingUntilByEntityId = new ConcurrentHashMap<>();
    /**
     * Players registered through a mod adapter; they never get a hologram and never see one.
     */
    private final Set<UUID> modVoicePlayers = ConcurrentHashMap.newKeySet();
    /**
     * Time after which a player with no mod identity and no mod channel is treated as vanilla; a
     * missing entry means never, through the Long.MAX_VALUE default in isVanillaClient.
     */
    private final Map<UUID, Long> capabilityKnownAfterByPlayerId = new ConcurrentHashMap<>();
    private BukkitTask task;
    private boolean running;
    private boolean enabled;
    private int updateIntervalTicks;
    private long handshakeGraceMillis;
    private long speakingHoldMillis;
    private double heightOffset;
    private double viewDistanceSquared;
    private Map<PlayerVoiceStatus, StatusStyle> styles = Map.of();

    public PlayerVoiceStatusOverlay(final VoiceCraftJava plugin) {
        this.plugin = plugin;
    }

    /**
     * A second call does nothing while running. Players already online get the current time as
     * their threshold, so they are eligible on the first tick instead of waiting the grace period.
     * running is set before reload because restartTask only schedules while it is true.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        final long now = System.currentTimeMillis();
        plugin.getServer().getOnlinePlayers().forEach(player -> capabilityKnownAfterByPlayerId.put(player.getUniqueId(), now));
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getSessionManager().registerAudioSink(this);
        plugin.getSessionManager().registerIdentityListener(this);
        plugin.getSessionManager().registerPlayerStateListener(this);
        reload();
    }

    /**
     * Existing stands are removed first, so every target is respawned with the new styles and
     * offset on the next tick.
     */
    public void reload() {
        removeAllHolograms();
        enabled = plugin.getConfig().getBoolean(CONFIG_PATH + ".enabled", true);
        updateIntervalTicks = Math.max(1, plugin.getConfig().getInt(CONFIG_PATH + ".update-interval-ticks", 5));
        // The grace is configured in ticks and converted at 50 ms per tick: the default 60 ticks
        // gives 3000 ms, and negative values become 0.
        handshakeGraceMillis = Math.max(0L, plugin.getConfig().getLong(CONFIG_PATH + ".handshake-grace-ticks", 60L)) * 50L;
        speakingHoldMillis = Math.max(100L, plugin.getConfig().getLong(CONFIG_PATH + ".speaking-hold-ms", 600L));
        heightOffset = plugin.getConfig().getDouble(CONFIG_PATH + ".height-offset", 2.55D);
        // The distance is floored at 4 blocks and stored squared for comparison with
        // distanceSquared; the default 48 becomes 2304.
        final double viewDistance = Math.max(4.0D, plugin.getConfig().getDouble(CONFIG_PATH + ".view-distance", 48.0D));
        viewDistanceSquared = viewDistance * viewDistance;
        styles = Map.of(
                PlayerVoiceStatus.DISCONNECTED, style("disconnected", "×", NamedTextColor.DARK_GRAY),
                PlayerVoiceStatus.CONNECTED, style("connected", "○", NamedTextColor.GRAY),
                PlayerVoiceStatus.SPEAKING, style("speaking", "●", NamedTextColor.GREEN),
                PlayerVoiceStatus.MUTED, style("muted", "M", NamedTextColor.RED),
                PlayerVoiceStatus.DEAFENED, style("deafened", "D", NamedTextColor.YELLOW)
        );
        restartTask();
    }

    /**
     * Does nothing unless running; cancels the task, drops every registration and clears every
     * map.
     */
    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        if (task != null) {
            task.cancel();
            task = null;
        }
        plugin.getSessionManager().unregisterAudioSink(this);
        plugin.getSessionManager().unregisterIdentityListener(this);
        plugin.getSessionManager().unregisterPlayerStateListener(this);
        HandlerList.unregisterAll(this);
        removeAllHolograms();
        entityIdsByPlayerId.clear();
        speakingUntilByEntityId.clear();
        modVoicePlayers.clear();
        capabilityKnownAfterByPlayerId.clear();
    }

    /**
     * Each non-empty frame pushes the deadline to now plus the hold time; with the default 600 ms,
     * a frame arriving every 20 ms keeps the entity speaking. Timestamp and loudness do not affect
     * the result.
     */
    @Override
    public void receiveEntityAudio(final int entityId, final int timestamp, final float loudness, final byte[] opusFrame) {
        if (opusFrame != null && opusFrame.length > 0) {
            speakingUntilByEntityId.put(entityId, System.currentTimeMillis() + speakingHoldMillis);
        }
    }

    /**
     * An explicit end clears the deadline at once instead of waiting for the hold time to run out.
     */
    @Override
    public void receiveEntityAudioEnd(final int entityId, final long sequenceNumber) {
        speakingUntilByEntityId.remove(entityId);
    }

    /**
     * Any activity state other than END refreshes the deadline just like an audio frame.
     */
    @Override
    public void receiveEntityVoiceActivity(final int entityId, final VoiceActivityState state) {
        if (state == VoiceActivityState.END) {
            speakingUntilByEntityId.remove(entityId);
        } else {
            speakingUntilByEntityId.put(entityId, System.currentTimeMillis() + speakingHoldMillis);
        }
    }

    @Override
    public void entityIdentityRegistered(final VoiceCraftEntityIdentity identity) {
        entityIdsByPlayerId.put(identity.playerId(), identity.entityId());
        if (isModAdapter(identity.adapterId())) {
            modVoicePlayers.add(identity.playerId());
        }
    }

    @Override
    public void entityIdentityUnregistered(final VoiceCraftEntityIdentity identity) {
        // The two-argument remove drops the mapping only if it still points to this entity id, so
        // a newer registration for the same player survives.
        entityIdsByPlayerId.remove(identity.playerId(), identity.entityId());
        speakingUntilByEntityId.remove(identity.entityId());
        if (isModAdapter(identity.adapterId())) {
            modVoicePlayers.remove(identity.playerId());
        }
    }

    // Voice state is read from the session manager on each tick instead.
    @Override
    public void playerVoiceStateUpdated(final VoiceCraftPlayerState state) {
    }

    /**
     * Starts the grace window: until join time plus the grace, the player is not treated as
     * vanilla, which leaves room for a mod identity or channel to appear.
     */
    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent event) {
        capabilityKnownAfterByPlayerId.put(event.getPlayer().getUniqueId(), System.currentTimeMillis() + handshakeGraceMillis);
    }

    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent event) {
        final UUID playerId = event.getPlayer().getUniqueId();
        removeHologram(playerId);
        // The leaving player is also taken out of every other hologram's viewer set, so on rejoin
        // setVisible sends showEntity again instead of assuming the stand is still shown.
        hologramsByTargetId.values().forEach(hologram -> hologram.visibleTo().remove(playerId));
        capabilityKnownAfterByPlayerId.remove(playerId);
        modVoicePlayers.remove(playerId);
        final Integer entityId = entityIdsByPlayerId.remove(playerId);
        if (entityId != null) {
            speakingUntilByEntityId.remove(entityId);
        }
    }

    /**
     * Always cancels the old task; a new one is scheduled only while enabled, running and the
     * plugin is enabled, with the first run after 1 tick and then every updateIntervalTicks.
     */
    private void restartTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        if (enabled && running && plugin.isEnabled()) {
            task = plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 1L, updateIntervalTicks);
        }
    }

    private void tick() {
        if (!enabled) {
            return;
        }
        final List<Player> onlinePlayers = List.copyOf(plugin.getServer().getOnlinePlayers());
        final long now = System.currentTimeMillis();
        final Set<UUID> eligiblePlayerIds = new HashSet<>();
        for (Player player : onlinePlayers) {
            // An online player without an entry gets a fresh grace window here rather than staying
            // ineligible forever.
            capabilityKnownAfterByPlayerId.putIfAbsent(player.getUniqueId(), now + handshakeGraceMillis);
            if (isVanillaClient(player, now)) {
                eligiblePlayerIds.add(player.getUniqueId());
            }
        }
        // Keys are copied because removeHologram changes the map during the loop; stands of
        // players who left or stopped being eligible are despawned.
        for (UUID targetId : List.copyOf(hologramsByTargetId.keySet())) {
            final Player target = plugin.getServer().getPlayer(targetId);
            if (target == null || !target.isOnline() || !eligiblePlayerIds.contains(targetId)) {
                removeHologram(targetId);
            }
        }

        for (Player target : onlinePlayers) {
            if (!eligiblePlayerIds.contains(target.getUniqueId())) {
                continue;
            }
            updateTarget(target, onlinePlayers, eligiblePlayerIds, now);
        }
    }

    /**
     * A stand that is missing, dead or in another world than the target is replaced by a freshly
     * spawned one in the target's world, with an empty viewer set, so the viewer loop below shows
     * it again.
     */
    private void updateTarget(final Player target, final List<Player> viewers, final Set<UUID> eligiblePlayerIds, final long now) {
        final PlayerVoiceStatus status = statusFor(target, now);
        final StatusStyle style = styles.get(status);
        Hologram hologram = hologramsByTargetId.get(target.getUniqueId());
        if (hologram == null || hologram.armorStand().isDead() || !hologram.armorStand().getWorld().equals(target.getWorld())) {
            removeHologram(target.getUniqueId());
            hologram = spawnHologram(target, status, style);
            hologramsByTargetId.put(target.getUniqueId(), hologram);
        }

        // The name is rewritten only when the status changed; a blank symbol hides the name
        // entirely.
        if (hologram.status() != status) {
            hologram.armorStand().customName(style.component());
            hologram.armorStand().setCustomNameVisible(!style.symbol().isBlank());
            hologram.status(status);
        }

        final Location targetLocation = target.getLocation();
        final Location desiredLocation = targetLocation.clone().add(0.0D, heightOffset, 0.0D);
        // 0.0004 is 0.02 blocks squared, so movements shorter than 0.02 blocks cause no teleport.
        if (hologram.armorStand().getLocation().distanceSquared(desiredLocation) > 0.0004D) {
            hologram.armorStand().teleport(desiredLocation);
        }

        // A viewer sees the stand only if it is not the target, is eligible itself, is in the same
        // world and lies within the view distance, measured from the target's feet.
        for (Player viewer : viewers) {
            final boolean shouldSee = !viewer.getUniqueId().equals(target.getUniqueId())
                    && eligiblePlayerIds.contains(viewer.getUniqueId())
                    && viewer.getWorld().equals(target.getWorld())
                    && viewer.getLocation().distanceSquared(targetLocation) <= viewDistanceSquared;
            setVisible(viewer, hologram, shouldSee);
        }
    }

    /**
     * Visibility is set to false inside the spawn callback, before the stand reaches any player,
     * so it stays hidden until setVisible calls showEntity. It is a small gravity-free marker, is
     * not persistent so it is not saved with the chunk, and carries the overlay tag.
     */
    private Hologram spawnHologram(final Player target, final PlayerVoiceStatus status, final StatusStyle style) {
        final ArmorStand armorStand = target.getWorld().spawn(hologramLocation(target), ArmorStand.class, stand -> {
            stand.setVisibleByDefault(false);
            stand.setVisible(false);
            stand.setMarker(true);
            stand.setSmall(true);
            stand.setGravity(false);
            stand.setSilent(true);
            stand.setInvulnerable(true);
            stand.setCollidable(false);
            stand.setPersistent(false);
            stand.setCanPickupItems(false);
            stand.addScoreboardTag(OVERLAY_TAG);
            stand.customName(style.component());
            stand.setCustomNameVisible(!style.symbol().isBlank());
        });
        return new Hologram(armorStand, status, new HashSet<>());
    }

    /**
     * visibleTo mirrors the stands already shown to each viewer; the boolean returned by add and
     * remove means showEntity or hideEntity is sent only when the state actually changes.
     */
    private void setVisible(final Player viewer, final Hologram hologram, final boolean visible) {
        final UUID viewerId = viewer.getUniqueId();
        if (visible) {
            if (hologram.visibleTo().add(viewerId)) {
                viewer.showEntity(plugin, hologram.armorStand());
            }
        } else if (hologram.visibleTo().remove(viewerId)) {
            viewer.hideEntity(plugin, hologram.armorStand());
        }
    }

    /**
     * Connected if the endpoint registry reports the player or the bind map, keyed by player name,
     * holds true. Speaking uses the deadline: with a deadline of 1000 it is true at now 1000, and
     * at now 1001 it is false and the entry is removed. The value-conditional remove keeps a
     * deadline that a callback refreshed in the meantime.
     */
    private PlayerVoiceStatus statusFor(final Player player, final long now) {
        final boolean connected = plugin.getVoiceEndpointRegistry().isConnected(player.getUniqueId())
                || plugin.getPlayerBinds().getOrDefault(player.getName(), false);
        final VoiceCraftPlayerState state = plugin.getSessionManager().playerVoiceState(player.getUniqueId()).orElse(null);
        boolean speaking = false;
        final Integer entityId = entityIdsByPlayerId.get(player.getUniqueId());
        if (entityId != null ) {
            final Long speakingUntil = speakingUntilByEntityId.get(entityId);
            if (speakingUntil != null && speakingUntil >= now) {
                speaking = true;
            }
            if (speakingUntil != null && speakingUntil < now) {
                speakingUntilByEntityId.remove(entityId, speakingUntil);
            }
        }
        return PlayerVoiceStatus.resolve(connected, speaking, state);
    }

    /**
     * A mod identity or a listened voice-mod channel rules the player out; otherwise the player is
     * vanilla only once now reaches the stored threshold.
     */
    private boolean isVanillaClient(final Player player, final long now) {
        if (modVoicePlayers.contains(player.getUniqueId()) || hasSupportedModChannel(player)) {
            return false;
        }
        return now >= capabilityKnownAfterByPlayerId.getOrDefault(player.getUniqueId(), Long.MAX_VALUE);
    }

    private boolean hasSupportedModChannel(final Player player) {
        return player.getListeningPluginChannels().stream()
                .anyMatch(channel -> channel.startsWith("plasmovoice:") || channel.startsWith("voicechat:"));
    }

    private boolean isModAdapter(final String adapterId) {
        return "plasmo".equals(adapterId) || "simple-voice-chat".equals(adapterId);
    }

    /**
     * Same offset as the position updateTarget compares against, so a fresh stand needs no
     * teleport.
     */
    private Location hologramLocation(final Player player) {
        return player.getLocation().clone().add(0.0D, heightOffset, 0.0D);
    }

    /**
     * Symbol and color come from the config under the given key. The color name is lowercased and
     * looked up among the named colors, and an unknown name falls back to the default color. A
     * null symbol falls back too, but an empty one is kept and then hides the name.
     */
    private StatusStyle style(final String key, final String fallbackSymbol, final NamedTextColor fallbackColor) {
        final String symbol = plugin.getConfig().getString(CONFIG_PATH + ".symbols." + key, fallbackSymbol);
        final String colorName = plugin.getConfig().getString(CONFIG_PATH + ".colors." + key, fallbackColor.toString());
        NamedTextColor color = NamedTextColor.NAMES.value(colorName == null ? "" : colorName.toLowerCase(Locale.ROOT));
        if (color == null) {
            color = fallbackColor;
        }
        final String safeSymbol = symbol == null ? fallbackSymbol : symbol;
        return new StatusStyle(safeSymbol, Component.text(safeSymbol, color));
    }

    /**
     * The stand is despawned only if it is not already dead; the map entry is dropped either way.
     */
    private void removeHologram(final UUID targetId) {
        final Hologram hologram = hologramsByTargetId.remove(targetId);
        if (hologram != null && !hologram.armorStand().isDead()) {
            hologram.armorStand().remove();
        }
    }

    private void removeAllHolograms() {
        for (UUID targetId : List.copyOf(hologramsByTargetId.keySet())) {
            removeHologram(targetId);
        }
    }

    private record StatusStyle(String symbol, Component component) {
    }

    /**
     * Mutable holder for one target's stand, its last rendered status and the ids of viewers it
     * has been shown to.
     */
    private static final class Hologram {
        private final ArmorStand armorStand;
        private PlayerVoiceStatus status;
        private final Set<UUID> visibleTo;

        private Hologram(ArmorStand armorStand, PlayerVoiceStatus status, Set<UUID> visibleTo) {
            this.armorStand = armorStand;
            this.status = status;
            this.visibleTo = visibleTo;
        }

        private ArmorStand armorStand() {
            return armorStand;
        }

        private PlayerVoiceStatus status() {
            return status;
        }

        private void status(PlayerVoiceStatus status) {
            this.status = status;
        }

        private Set<UUID> visibleTo() {
            return visibleTo;
        }
    }
}
