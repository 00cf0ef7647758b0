/*
 * Bridges Simple Voice Chat and the audio bridge in both directions. Microphone and addon sound
 * packets are turned into VoiceAudioFrame objects for the audio bridge, and the original voice
 * chat event is cancelled. Frames coming back through the sink are re-sent as voice chat packets
 * to players whose primary endpoint is this adapter. Players who are reachable only through other
 * transports get projected connection state on their voice chat connections. initialize must
 * supply the server API before any sending works. start wires the listeners and stop unwires them,
 * and all paths share the active flag, the sequence counters and the per-thread injecting flag.
 */
package team.avion.paper.adapters.simplevoicechat;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerConnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;
import de.maxhenkel.voicechat.api.events.PlayerStateChangedEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.SoundPacket;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import team.avion.adapter.AdapterContext;
import team.avion.adapter.AdapterState;
import team.avion.adapter.VoiceAdapter;
import team.avion.adapter.VoiceAudioAudience;
import team.avion.adapter.VoiceAudioDebugMetrics;
import team.avion.adapter.VoiceAudioEndDebouncer;
import team.avion.adapter.VoiceAudioFrame;
import team.avion.adapter.VoiceAudioSource;
import team.avion.adapter.VoiceAudioSourceType;
import team.avion.adapter.VoiceCraftAudioSink;
import team.avion.adapter.VoiceCraftEntityIdentity;
import team.avion.adapter.VoiceCraftIdentityListener;
import team.avion.adapter.VoiceCraftPlayerState;
import team.avion.adapter.VoiceCraftPlayerStateListener;
import team.avion.adapter.VoiceEndpointListener;
import team.avion.adapter.VoiceEndpointState;
import team.avion.paper.VoiceCraftJava;

/**
 * One instance is the voice chat plugin, the adapter, the audio sink and three listeners at once,
 * so events from both sides reach the same shared state.
 */
public final class PaperSimpleVoiceChatBridge implements VoiceAdapter, VoiceCraftAudioSink, VoicechatPlugin,
    VoiceEndpointListener, VoiceCraftPlayerStateListener, VoiceCraftIdentityListener {
    /**
     * Passed with every event registration. Each handler checks isCancelled, so a cancellation
     * made by an earlier handler stops capture here.
     */
    private static final int FINAL_EVENT_PRIORITY = -10_000;
    private final VoiceCraftJava plugin;
    /**
     * Makes sure registerPlugin is called at most once across restarts. It is reset only when the
     * Bukkit service is missing, so a later start can try again.
     */
    private final AtomicBoolean registered = new AtomicBoolean();
    /**
     * Gate checked by every handler and sink method. stop clears it first, so late events,
     * scheduled ends and queued projections become no-ops.
     */
    private final AtomicBoolean active = new AtomicBoolean();
    /**
     * Per-player counters used only when a microphone packet cannot give its own sequence number.
     * They are dropped on disconnect and cleared on stop.
     */
    private final Map<UUID, AtomicLong> fallbackSequences = new ConcurrentHashMap<>();
    /**
     * Counters for outgoing sequence numbers. Forwarded frames use the source stream id as the
     * key, and end markers use the speaker's player id.
     */
    private final Map<UUID, AtomicLong> outputSequences = new ConcurrentHashMap<>();
    /**
     * True only while this thread is sending packets into voice chat. Any microphone or sound
     * event raised on the same thread meanwhile is ignored rather than captured again.
     */
    private final ThreadLocal<Boolean> injecting = ThreadLocal.withInitial(() -> Boolean.FALSE);
    private final VoiceAudioDebugMetrics audioDebug;
    /**
     * Moves NEW to STARTING to RUNNING, or to FAILED when the voice chat service is missing, and
     * to STOPPED after stop.
     */
    private volatile AdapterState state = AdapterState.NEW;
    private volatile AdapterContext context;
    /**
     * Set only by initialize, and only when the API is the server API. Every sending path returns
     * early while it is null.
     */
    private volatile VoicechatServerApi voicechat;
    /**
     * Replaced on each start and set to null by stop. Readers copy it to a local before use,
     * because stop may null it between the check and the call.
     */
    private volatile VoiceAudioEndDebouncer<UUID> audioEnds;

    public PaperSimpleVoiceChatBridge(VoiceCraftJava plugin) {
        this.plugin = plugin;
        this.audioDebug = new VoiceAudioDebugMetrics(
            () -> plugin.getConfig().getBoolean("config.debug", false),
            plugin.Logger::info
        );
    }


    @Override
    public String getPluginId() {
        return "voicecraft_java_bridge";
    }

    @Override
    public void initialize(VoicechatApi api) {
        if (api instanceof VoicechatServerApi serverApi) {
            this.voicechat = serverApi;
        }
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(PlayerConnectedEvent.class, this::onPlayerConnected, FINAL_EVENT_PRIORITY);
        registration.registerEvent(PlayerDisconnectedEvent.class, this::onPlayerDisconnected, FINAL_EVENT_PRIORITY);
        registration.registerEvent(PlayerStateChangedEvent.class, this::onPlayerStateChanged, FINAL_EVENT_PRIORITY);
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophonePacket, FINAL_EVENT_PRIORITY);
        registration.registerEvent(EntitySoundPacketEvent.class, this::onEntitySoundPacket, FINAL_EVENT_PRIORITY);
        registration.registerEvent(LocationalSoundPacketEvent.class, this::onLocationalSoundPacket,
                FINAL_EVENT_PRIORITY);
        registration.registerEvent(StaticSoundPacketEvent.class, this::onStaticSoundPacket, FINAL_EVENT_PRIORITY);
    }

    @Override
    public String id() {
        return "simple-voice-chat";
    }

    @Override
    public String displayName() {
        return "Simple Voice Chat (native)";
    }

    @Override
    public AdapterState state() {
        return state;
    }

    @Override
    public void start(AdapterContext context) {
        this.context = context;
        state = AdapterState.STARTING;
        // Closes the previous debouncer before replacing it, so a start without a stop does not
        // leave two of them alive.
        VoiceAudioEndDebouncer<UUID> previousAudioEnds = audioEnds;
        if (previousAudioEnds != null) {
            previousAudioEnds.close();
        }
        audioEnds = new VoiceAudioEndDebouncer<>("VoiceCraft-SVC-AudioEnd");
        if (registered.compareAndSet(false, true)) {
            BukkitVoicechatService service = plugin.getServer().getServicesManager()
                    .load(BukkitVoicechatService.class);
            if (service == null) {
                registered.set(false);
                state = AdapterState.FAILED;
                throw new IllegalStateException("Simple Voice Chat Bukkit service is unavailable");
            }
            service.registerPlugin(this);
        }
        context.audioBridge().registerAudioSink(this);
        // active is set only after the sink is registered and before the listeners, so the
        // replayed identities below see it true and their projections are applied.
        active.set(true);
        context.audioBridge().registerPlayerStateListener(this);
        context.audioBridge().registerIdentityListener(this);
        plugin.getVoiceEndpointRegistry().registerListener(this);
        // Identities registered before this listener existed are replayed through the same
        // callback, so those players also get projected connections.
        context.audioBridge().entityIdentities().forEach(this::entityIdentityRegistered);
        state = AdapterState.RUNNING;
        // Players who already have a connected voice chat connection become endpoints now, since
        // the connect handler only covers later connections.
        bootstrapConnectedPlayers();
    }

    @Override
    public void stop() {
        active.set(false);
        VoiceAudioEndDebouncer<UUID> pendingAudioEnds = audioEnds;
        audioEnds = null;
        if (pendingAudioEnds != null) {
            pendingAudioEnds.close();
        }
        clearProjectedConnections();
        plugin.getVoiceEndpointRegistry().unregisterListener(this);
        if (context != null) {
            context.audioBridge().unregisterAudioSink(this);
            context.audioBridge().unregisterPlayerStateListener(this);
            context.audioBridge().unregisterIdentityListener(this);
        }
        fallbackSequences.clear();
        outputSequences.clear();
        state = AdapterState.STOPPED;
    }

    private void onPlayerConnected(PlayerConnectedEvent event) {
        if (!active.get()) {
            return;
        }
        UUID playerId = event.getConnection().getPlayer().getUuid();
        // The registry call is deferred to the main thread. If the player has left by then,
        // getPlayer returns null and nothing is connected.
        runMain(() -> {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null) {
                plugin.getVoiceEndpointRegistry().connect(id(), player);
            }
        });
    }

    private void onPlayerDisconnected(PlayerDisconnectedEvent event) {
        if (!active.get()) {
            return;
        }
        UUID playerId = event.getPlayerUuid();
        VoiceAudioEndDebouncer<UUID> pendingAudioEnds = audioEnds;
        if (pendingAudioEnds != null) {
            // Drops any pending end and both counters, so a reconnect starts at sequence 0 with no
            // stale end firing.
            pendingAudioEnds.cancel(playerId);
        }
        fallbackSequences.remove(playerId);
        outputSequences.remove(playerId);
        runMain(() -> {
            Player player = plugin.getServer().getPlayer(playerId);
            plugin.getVoiceEndpointRegistry().disconnect(
                    id(), playerId, player == null ? playerId.toString() : player.getName());
        });
    }

    private void onPlayerStateChanged(PlayerStateChangedEvent event) {
        // Voice state is only forwarded for players whose endpoint is connected through this
        // adapter. Other players' state flows the other way, through playerVoiceStateUpdated.
        if (!active.get() || context == null || !plugin.getVoiceEndpointRegistry().isConnected(
                event.getPlayerUuid(), id())) {
            return;
        }
        context.audioBridge().updatePlayerVoiceState(new VoiceCraftPlayerState(
                event.getPlayerUuid(), event.isDisabled(), false));
    }

    private void onMicrophonePacket(MicrophonePacketEvent event) {
        // Once a sender exists, every later path cancels the event. A speaker's microphone audio
        // therefore never uses voice chat's own routing and reaches listeners only through the
        // bridge and receiveAudioFrame.
        if (!active.get() || event.isCancelled() || injecting.get()) {
            return;
        }
        VoicechatConnection sender = event.getSenderConnection();
        if (sender == null) {
            return;
        }
        UUID playerId = sender.getPlayer().getUuid();
        // A sender whose primary endpoint is another transport is silenced here, so they are not
        // heard twice.
        if (!plugin.getVoiceEndpointRegistry().isPrimary(playerId, id())) {
            event.cancel();
            return;
        }
        // Bound entities are looked up by player name, which falls back to the UUID string for
        // offline players.
        OptionalInt entityId = plugin.getSessionManager().getBoundEntityId(playerName(playerId));
        byte[] opus = event.getPacket().getOpusEncodedData();
        if (entityId.isEmpty()) {
            event.cancel();
            return;
        }
        // The sequence is taken before the empty check, so an end marker carries the sequence
        // number of the silent packet that triggered it.
        long sequence = microphoneSequence(playerId, event.getPacket());
        // An empty Opus payload marks the end of speech. The end is scheduled under the player's
        // id, and a voiced packet cancels it at the next check. So voiced, empty, then voiced
        // again before the end fires sends no end at all.
        if (opus == null || opus.length == 0) {
            VoiceAudioEndDebouncer<UUID> pendingAudioEnds = audioEnds;
            if (pendingAudioEnds != null) {
                audioDebug.recordEnd("svc-in", "scheduled");
                pendingAudioEnds.schedule(playerId, () -> {
                    // Checked again because the task runs later, possibly after stop or a restart.
                    if (active.get() && context != null) {
                        context.audioBridge().sendEntityAudioEnd(entityId.getAsInt(), sequence);
                        audioDebug.recordEnd("svc-in", "fired");
                    }
                });
            }
            event.cancel();
            return;
        }
        VoiceAudioEndDebouncer<UUID> pendingAudioEnds = audioEnds;
        // cancel returns whether an end was pending, and only then is the cancellation recorded.
        if (pendingAudioEnds != null && pendingAudioEnds.cancel(playerId)) {
            audioDebug.recordEnd("svc-in", "cancelled");
        }
        audioDebug.recordFrame("svc-in", sequence, opus.length);
        // The timestamp is the low 16 bits of the sequence number.
        int timestamp = (int) (sequence & 0xFFFFL);
        // The hearing range comes from config.voice.proximity-distance, which defaults to 30
        // blocks.
        VoiceAudioSource source = VoiceAudioSource.player(
                entityId.getAsInt(), playerId,
                (float) plugin.getConfig().getDouble("config.voice.proximity-distance", 30.0));
        // Each frame gets a fresh route id, the PROXIMITY audience and loudness 1.0.
        context.audioBridge().sendAudioFrame(new VoiceAudioFrame(
                UUID.randomUUID(), id(), source, VoiceAudioAudience.PROXIMITY,
                sequence, timestamp, 1.0f, opus));
        event.cancel();
    }

    private void onEntitySoundPacket(EntitySoundPacketEvent event) {
        // Entity sound packets sent by other voice chat addons are taken over. The packet is
        // re-routed through a virtual entity and then cancelled, so the receiver hears it only
        // through the bridge.
        if (!shouldCapture(event.isCancelled())) {
            return;
        }
        EntitySoundPacket packet = event.getPacket();
        UUID receiver = receiverId(event.getReceiverConnection());
        VoiceAudioSource source = entitySource(packet);
        captureAddonPacket(packet, source, receiver, packet.getDistance());
        event.cancel();
    }

    private void onLocationalSoundPacket(LocationalSoundPacketEvent event) {
        if (!shouldCapture(event.isCancelled())) {
            return;
        }
        LocationalSoundPacket packet = event.getPacket();
        UUID receiver = receiverId(event.getReceiverConnection());
        Player receiverPlayer = plugin.getServer().getPlayer(receiver);
        // The packet carries no world, so the receiver's world key is used. It is an empty string
        // when the receiver is offline.
        String world = receiverPlayer == null ? "" : receiverPlayer.getWorld().getKey().toString();
        VoiceAudioSource source = new VoiceAudioSource(
                packet.getChannelId(), VoiceAudioSourceType.POSITION, 0, null, null, world,
                packet.getPosition().getX(), packet.getPosition().getY(),
                packet.getPosition().getZ(), packet.getDistance(), packet.getCategory(), false);
        captureAddonPacket(packet, source, receiver, packet.getDistance());
        event.cancel();
    }

    private void onStaticSoundPacket(StaticSoundPacketEvent event) {
        if (!shouldCapture(event.isCancelled())) {
            return;
        }
        SoundPacket packet = event.getPacket();
        UUID receiver = receiverId(event.getReceiverConnection());
        // Static packets have no position, so the source is DIRECT with zero coordinates and
        // distance, and it keeps the packet's sender.
        VoiceAudioSource source = new VoiceAudioSource(
                packet.getChannelId(), VoiceAudioSourceType.DIRECT, 0, packet.getSender(), null, "",
                0.0, 0.0, 0.0, 0.0f, packet.getCategory(), false);
        captureAddonPacket(packet, source, receiver, 0.0f);
        event.cancel();
    }

    private boolean shouldCapture(boolean cancelled) {
        // Capture needs a running bridge, an event that is not cancelled, no injection in progress
        // on this thread, and a context.
        return active.get() && !cancelled && !injecting.get() && context != null;
    }

    /**
     * Each voice chat sound event targets one receiver, so the frame's audience includes only that
     * receiver. The timestamp uses the low 16 bits of the packet's own sequence, and loudness is
     * 0.
     */
    private void captureAddonPacket(SoundPacket packet, VoiceAudioSource source, UUID receiver,
            float distance) {
        byte[] opus = packet.getOpusEncodedData();
        if (receiver == null || opus == null || opus.length == 0) {
            return;
        }
        // The session manager maps the addon source to a routed source. When it returns empty, the
        // packet is dropped.
        Optional<VoiceAudioSource> routed =
                plugin.getSessionManager().getOrCreateVirtualEntity(source, id());
        if (routed.isEmpty()) {
            return;
        }
        VoiceAudioAudience audience = new VoiceAudioAudience(
                VoiceAudioAudience.Mode.INCLUDE, Set.of(receiver));
        context.audioBridge().sendAudioFrame(new VoiceAudioFrame(
                UUID.randomUUID(), id(), routed.get(), audience, packet.getSequenceNumber(),
                (int) (packet.getSequenceNumber() & 0xFFFFL), 0.0f, opus));
    }

    @Override
    public void receiveAudioFrame(VoiceAudioFrame frame) {
        VoicechatServerApi api = voicechat;
        // Empty payloads are not forwarded here. End markers arrive through receiveEntityAudioEnd
        // instead.
        if (!active.get() || api == null || frame.opusFrame().length == 0) {
            return;
        }
        VoiceAudioFrame outputFrame = withOutputSequence(frame);
        audioDebug.recordFrame(
                "svc-out/from-" + frame.originAdapter(),
                outputFrame.sequenceNumber(),
                outputFrame.opusFrame().length);
        // Set around the whole loop, so sending into voice chat cannot feed the same audio back
        // into the bridge.
        injecting.set(true);
        try {
            for (Player player : plugin.getServer().getOnlinePlayers()) {
                if (!plugin.getVoiceEndpointRegistry().isPrimary(player.getUniqueId(), id())
                        || !frame.audience().allows(player.getUniqueId())
                        || frame.source().playerIdentity().map(player.getUniqueId()::equals)
                            .orElse(false)) {
                    continue;
                }
                VoicechatConnection connection = api.getConnectionOf(player.getUniqueId());
                if (connection != null && connection.isConnected() && !connection.isDisabled()) {
                    // A failure for one player is logged, and delivery continues to the rest.
                    try {
                        sendFrameTo(api, connection, outputFrame);
                    } catch (RuntimeException exception) {
                        plugin.Logger.warn("Failed to deliver bridged audio to Simple Voice Chat player "
                                + player.getName() + ": " + exception.getMessage());
                    }
                }
            }
        } finally {
            // remove clears the thread's entry, and withInitial makes later reads return FALSE
            // again.
            injecting.remove();
        }
    }

    @Override
    public void receiveEntityAudio(int entityId, int timestamp, float loudness, byte[] opusFrame) {
        // Audio is delivered through receiveAudioFrame instead.
    }

    @Override
    public void receiveEntityAudioEnd(int entityId, long sequenceNumber) {
        VoicechatServerApi api = voicechat;
        if (!active.get() || api == null || context == null) {
            return;
        }
        context.audioBridge().entityIdentity(entityId).ifPresent(identity -> {
            injecting.set(true);
            try {
                audioDebug.recordEnd("svc-out", "fired");
                // Keyed by the speaker's player id, taking the next number from the same counter
                // map the audio frames use.
                long outputSequence = nextOutputSequence(identity.playerId());
                VoiceAudioFrame end = new VoiceAudioFrame(
                        UUID.randomUUID(), "voicecraft",
                        VoiceAudioSource.player(
                                entityId,
                                identity.playerId(),
                                (float) plugin.getConfig().getDouble("config.voice.proximity-distance", 30.0)),
                        VoiceAudioAudience.PROXIMITY,
                        outputSequence, (int) outputSequence, 0.0f, new byte[0]);
                for (Player player : plugin.getServer().getOnlinePlayers()) {
                    if (!plugin.getVoiceEndpointRegistry().isPrimary(player.getUniqueId(), id())
                            || player.getUniqueId().equals(identity.playerId())) {
                        continue;
                    }
                    VoicechatConnection connection = api.getConnectionOf(player.getUniqueId());
                    if (connection != null && connection.isConnected() && !connection.isDisabled()) {
                        try {
                            sendFrameTo(api, connection, end);
                        } catch (RuntimeException exception) {
                            plugin.Logger.warn("Failed to deliver bridged audio to Simple Voice Chat player "
                                    + player.getName() + ": " + exception.getMessage());
                        }
                    }
                }
            } finally {
                injecting.remove();
            }
        });
    }

    /**
     * Replaces the incoming sequence with this bridge's counter for the stream. For example, when
     * the counter stands at 70000 the frame gets sequence 70000 and timestamp 70000 & 0xFFFF =
     * 4464, and the next frame gets 70001 whatever the origin sent.
     */
    private VoiceAudioFrame withOutputSequence(VoiceAudioFrame frame) {
        long sequence = nextOutputSequence(frame.source().streamId());
        return new VoiceAudioFrame(frame.routeId(), frame.originAdapter(), frame.source(),
                frame.audience(), sequence, (int) (sequence & 0xFFFFL), frame.loudness(),
                frame.opusFrame());
    }

    private long nextOutputSequence(UUID streamId) {
        // computeIfAbsent on the concurrent map creates each counter exactly once. The first call
        // for a stream returns 0.
        return outputSequences.computeIfAbsent(streamId, ignored -> new AtomicLong()).getAndIncrement();
    }

    private long microphoneSequence(UUID playerId, MicrophonePacket packet) {
        try {
            // Builds an entity packet from the microphone packet only to read its sequence number.
            // If building throws, a per-player counter starting at 0 is used instead.
            return packet.entitySoundPacketBuilder().build().getSequenceNumber();
        } catch (RuntimeException ignored) {
            return fallbackSequences.computeIfAbsent(playerId, key -> new AtomicLong()).getAndIncrement();
        }
    }

    @Override
    public void endpointUpdated(VoiceEndpointState endpoint) {
        // Projection touches voice chat connections, so it is always done on the main thread.
        runMain(() -> syncProjectedConnection(endpoint));
    }

    @Override
    public void endpointRemoved(UUID playerId, String playerName) {
        // The projection is always disconnected and enabled, whatever the previous state was.
        runMain(() -> setProjectedConnection(playerId, false, false));
    }

    @Override
    public void playerVoiceStateUpdated(VoiceCraftPlayerState playerState) {
        VoiceEndpointState endpoint = plugin.getVoiceEndpointRegistry().state(playerState.playerId());
        // Only players who have an entity identity and are not connected through this adapter are
        // projected. Their disabled flag mirrors the bridge's voice state.
        if ((endpoint == null || !endpoint.isConnectedThrough(id()))
                && hasIdentity(playerState.playerId())) {
            runMain(() -> setProjectedConnection(
                    playerState.playerId(), true, playerState.voiceDisabled()));
        }
    }

    @Override
    public void entityIdentityRegistered(VoiceCraftEntityIdentity identity) {
        VoiceEndpointState endpoint = plugin.getVoiceEndpointRegistry().state(identity.playerId());
        // A newly bound player who is not on this adapter gets a projected connection. The
        // disabled flag is read when the task runs and defaults to false when no state is known.
        if (endpoint == null || !endpoint.isConnectedThrough(id())) {
            runMain(() -> {
                boolean disabled = context.audioBridge().playerVoiceState(identity.playerId())
                        .map(VoiceCraftPlayerState::voiceDisabled).orElse(false);
                setProjectedConnection(identity.playerId(), true, disabled);
            });
        }
    }

    @Override
    public void entityIdentityUnregistered(VoiceCraftEntityIdentity identity) {
        VoiceEndpointState endpoint = plugin.getVoiceEndpointRegistry().state(identity.playerId());
        // The projection is removed only when the player has no endpoint state or no transports
        // left.
        if (endpoint == null || endpoint.transports().isEmpty()) {
            runMain(() -> setProjectedConnection(identity.playerId(), false, false));
        }
    }

    private void syncProjectedConnection(VoiceEndpointState endpoint) {
        // Endpoints connected through this adapter have real voice chat connections, so only the
        // others are projected. disabled is false when there is no context.
        if (!endpoint.isConnectedThrough(id())) {
            boolean disabled = context == null ? false : context.audioBridge()
                    .playerVoiceState(endpoint.playerId())
                    .map(VoiceCraftPlayerState::voiceDisabled).orElse(false);
            setProjectedConnection(endpoint.playerId(), true, disabled);
        }
    }

    /**
     * Only connections without the mod installed are changed, so a real client's state is never
     * overwritten. A player with no connection object is ignored.
     */
    private void setProjectedConnection(UUID playerId, boolean connected, boolean disabled) {
        VoicechatServerApi api = voicechat;
        // A projection queued before stop must not mark the player connected again afterwards.
        if (api == null || connected && !active.get()) {
            return;
        }
        VoicechatConnection connection = api.getConnectionOf(playerId);
        if (connection != null && !connection.isInstalled()) {
            connection.setConnected(connected);
            connection.setDisabled(disabled);
        }
    }

    private void clearProjectedConnections() {
        // Runs inside stop after active is cleared. This works because disconnecting is not gated
        // on active. distinct sends a single disconnect to a player with several identities.
        if (context == null) {
            return;
        }
        context.audioBridge().entityIdentities().stream()
                .map(VoiceCraftEntityIdentity::playerId)
                .distinct()
                .forEach(playerId -> setProjectedConnection(playerId, false, false));
    }

    private boolean hasIdentity(UUID playerId) {
        // Linear scan of all identities, done on every voice state update.
        return context != null && context.audioBridge().entityIdentities().stream()
                .anyMatch(identity -> identity.playerId().equals(playerId));
    }

    private void sendFrameTo(VoicechatServerApi api, VoicechatConnection connection,
                             VoiceAudioFrame frame) {
        VoiceAudioSource source = frame.source();
        // A blank category is sent as null.
        String category = source.category().isBlank() ? null : source.category();
        // Sources without a player id are sent with their stream id as the sender.
        UUID sender = source.playerId() == null ? source.streamId() : source.playerId();
        switch (source.type()) {
            // PLAYER and ENTITY become entity packets positioned on the Minecraft entity, or on
            // the sender's UUID when the source has none, with whispering always off.
            case PLAYER, ENTITY ->
                    api.sendEntitySoundPacketTo(connection, api.createPacket()
                        .entitySoundPacketBuilder().channelId(source.streamId())
                        .sender(sender)
                        .opusEncodedData(frame.opusFrame())
                        .sequenceNumber(frame.sequenceNumber())
                        .category(category)
                        .entityUuid(source.minecraftEntityId() == null ? sender
                                : source.minecraftEntityId())
                        .whispering(false)
                        .distance(source.distance())
                        .build());
            case POSITION -> api.sendLocationalSoundPacketTo(connection, api.createPacket()
                    .locationalSoundPacketBuilder().channelId(source.streamId())
                    .sender(sender)
                    .opusEncodedData(frame.opusFrame())
                    .sequenceNumber(frame.sequenceNumber())
                    .category(category)
                    .position(api.createPosition(source.x(), source.y(), source.z()))
                    .distance(source.distance())
                    .build());
            // DIRECT and BROADCAST become static packets, which carry no position or distance.
            case DIRECT, BROADCAST -> api.sendStaticSoundPacketTo(connection, api.createPacket()
                    .staticSoundPacketBuilder().channelId(source.streamId())
                    .sender(sender)
                    .opusEncodedData(frame.opusFrame())
                    .sequenceNumber(frame.sequenceNumber())
                    .category(category)
                    .build());
            // Any other source type sends nothing.
            default -> {
            }
        }
    }

    private VoiceAudioSource entitySource(EntitySoundPacket packet) {
        // A player entity with a bound VoiceCraft entity becomes a player source at the packet's
        // distance. Anything else becomes an ENTITY source, with an empty world and zero
        // coordinates when the entity cannot be found.
        Entity entity = findEntity(packet.getEntityUuid());
        if (entity instanceof Player player) {
            OptionalInt entityId = plugin.getSessionManager().getBoundEntityId(player.getName());
            if (entityId.isPresent()) {
                return VoiceAudioSource.player(
                        entityId.getAsInt(), player.getUniqueId(), packet.getDistance());
            }
        }
        Location location = entity == null ? null : entity.getLocation();
        return new VoiceAudioSource(
                packet.getChannelId(), VoiceAudioSourceType.ENTITY, 0, null,
                packet.getEntityUuid(),
                location == null ? "" : location.getWorld().getKey().toString(),
                location == null ? 0.0 : location.getX(),
                location == null ? 0.0 : location.getY(),
                location == null ? 0.0 : location.getZ(),
                packet.getDistance(), packet.getCategory(), false);
    }

    private Entity findEntity(UUID entityId) {
        // Checks each loaded world in turn and returns the first match, or null if no world has
        // the entity.
        for (World world : plugin.getServer().getWorlds()) {
            Entity entity = world.getEntity(entityId);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    private void bootstrapConnectedPlayers() {
        VoicechatServerApi api = voicechat;
        if (api == null) {
            return;
        }
        plugin.getServer().getOnlinePlayers().forEach(player -> {
            // Only connections already marked connected become endpoints. This runs on the thread
            // that called start, not through runMain.
            VoicechatConnection connection = api.getConnectionOf(player.getUniqueId());
            if (connection != null && connection.isConnected()) {
                plugin.getVoiceEndpointRegistry().connect(id(), player);
            }
        });
    }

    private UUID receiverId(VoicechatConnection connection) {
        // A null connection gives a null receiver, which makes captureAddonPacket drop the packet.
        return connection == null ? null : connection.getPlayer().getUuid();
    }

    private String playerName(UUID playerId) {
        Player player = plugin.getServer().getPlayer(playerId);
        // This name is the session manager's key for bound entities.
        return player == null ? playerId.toString() : player.getName();
    }

    private void runMain(Runnable task) {
        // On the main thread the task runs immediately and in order. From any other thread it is
        // scheduled with the Bukkit scheduler for a later tick.
        if (plugin.getServer().isPrimaryThread()) {
            task.run();
        } else {
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }
}
