/*
 * Connects a Plasmo Voice server to the plugin's shared audio bridge in both directions. Player
 * UDP audio and native source packets are decrypted, given a VoiceCraft entity or virtual entity,
 * forwarded as VoiceAudioFrame through context.audioBridge(), and then marked cancelled. Frames
 * arriving from other adapters through receiveAudioFrame are encrypted and replayed through Plasmo
 * sources that are created lazily per stream, while the injecting flag keeps this bridge's own
 * listeners from capturing them again. Players reachable only through other transports are
 * projected into Plasmo clients with PlayerInfoUpdatePacket and PlayerDisconnectPacket.
 * onAddonInitialize must run before start, which otherwise fails, and stop or onAddonShutdown undo
 * the registrations.
 */
package team.avion.paper.adapters.plasmo;

import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.entity.Player;

import su.plo.slib.api.server.position.ServerPos3d;
import su.plo.slib.api.server.world.McServerWorld;
import su.plo.voice.api.addon.AddonInitializer;
import su.plo.voice.api.addon.InjectPlasmoVoice;
import su.plo.voice.api.addon.annotation.Addon;
import su.plo.voice.api.encryption.EncryptionException;
import su.plo.voice.api.event.EventPriority;
import su.plo.voice.api.server.PlasmoVoiceServer;
import su.plo.voice.api.server.audio.line.ServerSourceLine;
import su.plo.voice.api.server.audio.source.BaseServerDirectSource;
import su.plo.voice.api.server.audio.source.ServerAudioSource;
import su.plo.voice.api.server.audio.source.ServerBroadcastSource;
import su.plo.voice.api.server.audio.source.ServerDirectSource;
import su.plo.voice.api.server.audio.source.ServerEntitySource;
import su.plo.voice.api.server.audio.source.ServerPlayerSource;
import su.plo.voice.api.server.audio.source.ServerProximitySource;
import su.plo.voice.api.server.event.audio.source.ServerSourceAudioPacketEvent;
import su.plo.voice.api.server.event.connection.TcpPacketReceivedEvent;
import su.plo.voice.api.server.event.connection.UdpClientConnectedEvent;
import su.plo.voice.api.server.event.connection.UdpClientDisconnectedEvent;
import su.plo.voice.api.server.event.connection.UdpPacketReceivedEvent;
import su.plo.voice.api.server.player.VoicePlayer;
import su.plo.voice.api.server.player.VoiceServerPlayer;
import su.plo.voice.proto.data.audio.source.SourceInfo;
import su.plo.voice.proto.data.player.VoicePlayerInfo;
import su.plo.voice.proto.packets.tcp.clientbound.PlayerDisconnectPacket;
import su.plo.voice.proto.packets.tcp.clientbound.PlayerInfoUpdatePacket;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerAudioEndPacket;
import su.plo.voice.proto.packets.tcp.serverbound.PlayerStatePacket;
import su.plo.voice.proto.packets.udp.serverbound.PlayerAudioPacket;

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
 * Bridges native Plasmo Voice audio and VoiceCraft.Java.
 *
 * <p>External VoiceCraft streams are materialized as native Plasmo sources through the public source-line API.
 */
@Addon(id = "voicecraft-java", name = "VoiceCraft.Java Bridge", version = "2.0.0",
        authors = "example-author")
public final class PaperPlasmoVoiceBridge implements VoiceAdapter, VoiceCraftAudioSink, AddonInitializer, 
VoiceEndpointListener, VoiceCraftPlayerStateListener, VoiceCraftIdentityListener {
    private final VoiceCraftJava plugin;
    /**
     * True from start until stop or onAddonShutdown; the event handlers and bridge callbacks
     * return early while it is false.
     */
    private final AtomicBoolean active = new AtomicBoolean();
    /**
     * Set once onAddonInitialize has registered the event listeners; start refuses to run until
     * then.
     */
    private final AtomicBoolean initialized = new AtomicBoolean();
    // Set while this bridge sends audio itself, so its own packet listeners skip those frames.
    private final ThreadLocal<Boolean> injecting = ThreadLocal.withInitial(() -> false);
    /**
     * Native sources keyed by id: both sources seen in Plasmo audio events and sources created for
     * bridge streams, where the key is the frame's stream id.
     */
    private final Map<UUID, ServerAudioSource<?>> nativeSources = new ConcurrentHashMap<>();
    /**
     * VoiceCraft entity id to the native source that last carried its audio, so a later
     * end-of-audio goes out through that same source.
     */
    private final Map<Integer, ServerAudioSource<?>> nativeSourcesByEntityId = new ConcurrentHashMap<>();
    /**
     * Outgoing sequence counter per native source id, shared by audio frames and audio ends so an
     * end follows the last frame's number.
     */
    private final Map<UUID, AtomicLong> outputSequences = new ConcurrentHashMap<>();
    private final VoiceAudioDebugMetrics audioDebug;
    /**
     * Pending end-of-speech tasks keyed by player UUID; a new frame or a disconnect from that
     * player cancels the pending end.
     */
    private final VoiceAudioEndDebouncer<UUID> audioEnds =
            new VoiceAudioEndDebouncer<>("VoiceCraft-Plasmo-AudioEnd");
    /**
     * Filled by the Plasmo add-on injection, so it stays null until the add-on is loaded; several
     * methods check for that.
     */
    @InjectPlasmoVoice
    private PlasmoVoiceServer voiceServer;
    /**
     * NEW until start, then RUNNING, FAILED if start runs before add-on initialization, and
     * STOPPED after stop.
     */
    private volatile AdapterState state = AdapterState.NEW;
    private volatile AdapterContext context;
    public PaperPlasmoVoiceBridge(VoiceCraftJava plugin) {
        this.plugin = plugin;
        // The debug flag is passed as a supplier rather than a fixed value, and metrics are logged
        // through the plugin logger.
        this.audioDebug = new VoiceAudioDebugMetrics(
                () -> plugin.getConfig().getBoolean("config.debug", false), plugin.Logger::info);
    }

    @Override
    public void onAddonInitialize() {
        // All five listeners use HIGHEST priority; each handler checks the active flag itself, so
        // they may stay registered while the adapter is stopped.
        voiceServer.getEventBus().register(this, UdpClientConnectedEvent.class,
                EventPriority.HIGHEST, event -> onClientConnected(event));
        voiceServer.getEventBus().register(this, UdpClientDisconnectedEvent.class,
                EventPriority.HIGHEST, event -> onClientDisconnected(event));
        voiceServer.getEventBus().register(this, UdpPacketReceivedEvent.class, EventPriority.HIGHEST,
                event -> onUdpPacketReceived(event));
        voiceServer.getEventBus().register(this, TcpPacketReceivedEvent.class, EventPriority.HIGHEST,
                event -> onTcpPacketReceived(event));
        voiceServer.getEventBus().register(this, ServerSourceAudioPacketEvent.class,
                EventPriority.HIGHEST, event -> onSourceAudioPacket(event));
        initialized.set(true);
        // start already bootstraps players itself, so this only catches up when the adapter is
        // active at the moment the listeners come up.
        if (active.get()) {
            bootstrapConnectedPlayers();
        }
    }

    @Override
    public void onAddonShutdown() {
        // Cleared first so any handler still running returns early before the maps below are
        // emptied.
        active.set(false);
        if (voiceServer != null) {
            voiceServer.getEventBus().unregister(this);
        }
        // The debouncer is closed here, while stop only clears it.
        audioEnds.close();
        nativeSources.clear();
        nativeSourcesByEntityId.clear();
        outputSequences.clear();
        initialized.set(false);
    }
    
    @Override
    public String id() {
        return "plasmo";
    }
    
    @Override
    public String displayName() {
        return "Plasmo Voice (native)";
    }
    
    @Override
    public AdapterState state() {
        return state;
    }

    @Override
    public void start(AdapterContext context) {
        // Without the add-on API no listener could be registered, so the adapter reports FAILED
        // instead of running half wired.
        if (!initialized.get()) {
            state = AdapterState.FAILED;
            throw new IllegalStateException("Plasmo Voice add-on API is unavailable");
        }
        this.context = context;
        // The sink is registered before active is set, so frames arriving in between are dropped
        // by receiveAudioFrame's active check.
        context.audioBridge().registerAudioSink(this);
        active.set(true);
        context.audioBridge().registerPlayerStateListener(this);
        context.audioBridge().registerIdentityListener(this);
        plugin.getVoiceEndpointRegistry().registerListener(this);
        // Replays identities that existed before start; active is already true here, so each one
        // not connected through Plasmo is broadcast to Plasmo clients.
        context.audioBridge().entityIdentities().forEach(this::entityIdentityRegistered);
        state = AdapterState.RUNNING;
        // Clients that connected to Plasmo before start get their endpoints registered now.
        bootstrapConnectedPlayers();
    }

    @Override
    public void stop() {
        active.set(false);
        // Runs while the context is still set, because it reads the identities from the audio
        // bridge to send one disconnect per projected player.
        clearProjectedPlayers();
        plugin.getVoiceEndpointRegistry().unregisterListener(this);
        if (context != null) {
            context.audioBridge().unregisterAudioSink(this);
            context.audioBridge().unregisterPlayerStateListener(this);
            context.audioBridge().unregisterIdentityListener(this);
        }
        // Only pending ends are dropped; nativeSources keeps its entries.
        audioEnds.clear();
        nativeSourcesByEntityId.clear();
        outputSequences.clear();
        state = AdapterState.STOPPED;
    }
    /**
     * The Plasmo event may fire off the server thread, so the Bukkit player lookup and endpoint
     * registration go through runMain; once connected, the new client is sent every player
     * projected from other transports.
     */
    private void onClientConnected(UdpClientConnectedEvent event) {
        if (!active.get()) return;
        UUID playerId = event.getConnection().getPlayer().getInstance().getUuid();
        runMain(() -> {
            Player player = plugin.getServer().getPlayer(playerId);
            if (player != null) {
                plugin.getVoiceEndpointRegistry().connect(id(), player);
                sendProjectedPlayersTo((VoiceServerPlayer) event.getConnection().getPlayer());
            }
        });
    }

    private void onClientDisconnected(UdpClientDisconnectedEvent event) {
        if (!active.get()) return;
        UUID playerId = event.getConnection().getPlayer().getInstance().getUuid();
        // The pending end is cancelled at once on the event thread, before the main-thread
        // endpoint update.
        if (audioEnds.cancel(playerId)) {
            audioDebug.recordEnd("plasmo-in", "cancelled");
        }
        runMain(() -> {
            Player player = plugin.getServer().getPlayer(playerId);
            // Falls back to the UUID string as the name when the player has already left the
            // server.
            plugin.getVoiceEndpointRegistry().disconnect(id(), playerId,
                player == null ? playerId.toString() : player.getName());
        });
    }

    /**
     * Handles only player audio that is not yet cancelled and was not sent by this bridge; every
     * other packet passes through untouched.
     */
    private void onUdpPacketReceived(UdpPacketReceivedEvent event) {
        if (!active.get() || event.isCancelled() || injecting.get()
                || !(event.getPacket() instanceof PlayerAudioPacket packet)) return;
        UUID playerId = event.getConnection().getPlayer().getInstance().getUuid();
        // When Plasmo is not the player's primary transport, the frame is cancelled and not
        // forwarded.
        if (!plugin.getVoiceEndpointRegistry().isPrimary(playerId, id())) {
            event.setCancelled(true);
            return;
        }
        Player player = plugin.getServer().getPlayer(playerId);
        // The entity id is looked up by player name in the session manager; a missing player or
        // unbound name gives an empty id, and the packet is cancelled below.
        OptionalInt entityId = player == null ? OptionalInt.empty()
                : plugin.getSessionManager().getBoundEntityId(player.getName());
        if (entityId.isEmpty() || packet.getData() == null || packet.getData().length == 0) {
            event.setCancelled(true);
            return;
        }
        // Plasmo packets carry encrypted Opus, so frames are decrypted before they go to the
        // bridge; a failed decrypt returns null and the packet is cancelled.
        byte[] opus = decryptFrame(packet.getData(), "player " + playerId);
        if (opus == null || opus.length == 0) {
            event.setCancelled(true);
            return;
        }
        // A new frame means the player is speaking again, so a scheduled end for them is
        // withdrawn.
        if (audioEnds.cancel(playerId)) {
            audioDebug.recordEnd("plasmo-in", "cancelled");
        }
        audioDebug.recordFrame("plasmo-in", packet.getSequenceNumber(), opus.length);
        VoiceAudioSource source = VoiceAudioSource.player(entityId.getAsInt(), playerId, packet.getDistance());
        // Each frame gets a random id and the proximity audience; the sequence number is passed
        // whole and again as its low 16 bits, e.g. 70000 & 0xffff = 4464.
        context.audioBridge().sendAudioFrame(new VoiceAudioFrame(UUID.randomUUID(), id(),
                source, VoiceAudioAudience.PROXIMITY, packet.getSequenceNumber(), (int) (packet.getSequenceNumber() & 0xffffL), 1f, opus));
        // Forwarded packets are cancelled as well as dropped ones.
        event.setCancelled(true);
    }

    private void onTcpPacketReceived(TcpPacketReceivedEvent event) {
        if (!active.get() || context == null) return;
        UUID playerId = event.getPlayer().getInstance().getUuid();
        // State packets count only for players whose endpoint is connected through this adapter,
        // and update the shared voice-disabled and microphone-muted flags.
        if (event.getPacket() instanceof PlayerStatePacket statePacket
                && plugin.getVoiceEndpointRegistry().isConnected(playerId, id())) {
            context.audioBridge().updatePlayerVoiceState(new VoiceCraftPlayerState(playerId,
                statePacket.isVoiceDisabled(), statePacket.isMicrophoneMuted()));
            return;
        }
        // Audio ends are taken only from players whose primary transport is Plasmo, matching the
        // check on audio frames.
        if (!(event.getPacket() instanceof PlayerAudioEndPacket endPacket)
            || !plugin.getVoiceEndpointRegistry().isPrimary(playerId, id())) {
            return;
        }
        plugin.getSessionManager().getBoundEntityId(event.getPlayer().getInstance().getName())
                .ifPresent(entityId -> {
                    audioDebug.recordEnd("plasmo-in", "scheduled");
                    // The end is scheduled rather than sent, keyed by player so a following frame
                    // or disconnect can cancel it; the task checks active and context again
                    // because it may run after stop.
                    audioEnds.schedule(playerId, () -> {
                        if (!active.get() || context == null) return;
                        context.audioBridge().sendEntityAudioEnd(entityId, endPacket.getSequenceNumber());
                        audioDebug.recordEnd("plasmo-in", "fired");
                    });
                });
    }

    private void onSourceAudioPacket(ServerSourceAudioPacketEvent event) {
        if (!active.get() || event.isCancelled() || injecting.get()) return;
        byte[] encrypted = event.getPacket().getData();
        if (encrypted == null || encrypted.length == 0) return;
        // Sources created by receiveAudioFrame send while injecting is set, so only audio from
        // other native sources reaches this point.
        byte[] opus = decryptFrame(encrypted, "source " + event.getSource().getId());
        if (opus == null || opus.length == 0) return;

        ServerAudioSource<?> nativeSource = event.getSource();
        // Records the source by its native id so a bridge stream with the same id reuses it
        // instead of creating a new one.
        nativeSources.put(nativeSource.getId(), nativeSource);
        VoiceAudioSource source = describeSource(nativeSource, event.getDistance());
        // A source already tied to a bound entity (id above 0) is routed as is; otherwise the
        // session manager supplies a virtual entity, and an empty result leaves the packet to
        // Plasmo.
        Optional<VoiceAudioSource> routed = source.voiceCraftEntityId() > 0 ? Optional.of(source)
                : plugin.getSessionManager().getOrCreateVirtualEntity(source, id());
        if (routed.isEmpty()) return;
        // Unlike player audio, the audience comes from the source type and the loudness argument
        // is 0f.
        context.audioBridge().sendAudioFrame(new VoiceAudioFrame(UUID.randomUUID(), id(),
                routed.get(), audience(nativeSource), event.getPacket().getSequenceNumber(),
                (int) (event.getPacket().getSequenceNumber() & 0xffffL), 0f, opus));
        // Marked handled and cancelled only after the frame was forwarded.
        event.setResult(ServerSourceAudioPacketEvent.Result.HANDLED);
        event.setCancelled(true);
    }

    @Override
    public void receiveAudioFrame(VoiceAudioFrame frame) {
        if (!active.get() || frame.opusFrame().length == 0) return;
        // computeIfAbsent creates one native source per stream id; when creation returns null
        // nothing is stored, the frame is dropped, and the next frame tries again.
        ServerAudioSource<?> source = nativeSources.computeIfAbsent(frame.source().streamId(),
                ignored -> createNativeSource(frame.source(), frame.audience()));
        if (source == null) return;
        // Bridge frames carry plain Opus, which is encrypted with the server's default encryption
        // before Plasmo sends it.
        byte[] encrypted = encryptFrame(frame.opusFrame(), "source "
                + frame.source().streamId());
        if (encrypted == null) return;
        // Remembered per entity so receiveEntityAudioEnd can close the stream on this source.
        nativeSourcesByEntityId.put(frame.source().voiceCraftEntityId(), source);
        long outputSequence = nextOutputSequence(source.getId());
        audioDebug.recordFrame("plasmo-out/from-" + frame.originAdapter(), outputSequence,
                frame.opusFrame().length);
        // Removed in finally so the flag cannot stay set on a reused thread and silence later
        // packets there.
        injecting.set(true);
        try {
            if (source instanceof ServerProximitySource<?> proximity) {
                // Proximity sources need the distance as a short: it is rounded and capped, e.g.
                // 40.6 becomes 41 and 50000 becomes 32767.
                proximity.sendAudioFrame(encrypted, outputSequence,
                        (short) Math.min(Short.MAX_VALUE, Math.round(frame.source().distance())));
            } else if (source instanceof BaseServerDirectSource direct) {
                direct.sendAudioFrame(encrypted, outputSequence);
            }
        } finally { injecting.remove(); }
    }

    @Override
    public void receiveEntityAudio(int entityId, int timestamp, float loudness, byte[] opusFrame) {}

    @Override
    public void receiveEntityAudioEnd(int entityId, long sequenceNumber) {
        // Only entities that have sent a frame through receiveAudioFrame have a source here;
        // others are ignored.
        ServerAudioSource<?> source = nativeSourcesByEntityId.get(entityId);
        if (!active.get() || source == null) return;
        injecting.set(true);
        try {
            audioDebug.recordEnd("plasmo-out", "fired");
            long outputSequence = nextOutputSequence(source.getId());
            if (source instanceof ServerProximitySource<?> proximity) {
                // The end packet takes its distance from config.voice.proximity-distance, 30 when
                // unset, rounded and capped to a short like frame distances.
                proximity.sendAudioEnd(outputSequence, (short) Math.min(Short.MAX_VALUE, Math.round(plugin.getConfig().getDouble("config.voice.proximity-distance", 30.0D))));
            } else if (source instanceof BaseServerDirectSource direct) {
                direct.sendAudioEnd(outputSequence);
            }
        } finally { injecting.remove(); }
    }

    /**
     * Every source is created on the line named proximity; null is returned when that line is
     * missing or the target cannot be resolved, so receiveAudioFrame stores nothing and retries on
     * the next frame.
     */
    private ServerAudioSource<?> createNativeSource(VoiceAudioSource source,
                                                    VoiceAudioAudience audience) {
        ServerSourceLine line = voiceServer.getSourceLineManager()
                .getLineByName("proximity").orElse(null);
        if (line == null) return null;
        return switch (source.type()) {
            // A player known to Plasmo gets a player source when they have voice chat, otherwise
            // an entity source on their own instance; a player unknown to Plasmo yields null.
            case PLAYER -> voiceServer.getPlayerManager().getPlayerById(source.playerId())
                    .map(player -> player.hasVoiceChat()
                            ? (ServerAudioSource<?>) line.createPlayerSource(player, source.stereo())
                            : line.createEntitySource(player.getInstance(), source.stereo()))
                    .orElse(null);
            case ENTITY -> {
                // The Minecraft id is tried as an online Bukkit player; only when it names one
                // does the source follow that entity, otherwise it is fixed at the recorded
                // coordinates.
                Player player = source.minecraftEntityId() == null ? null
                        : plugin.getServer().getPlayer(source.minecraftEntityId());
                yield player == null ? createStaticSource(line, source)
                        : line.createEntitySource(voiceServer.getMinecraftServer()
                                .getEntityByInstance(player), source.stereo());
            }
            case POSITION -> createStaticSource(line, source);
            // Only the first id in the audience is used as the direct target.
            case DIRECT -> audience.playerIds().stream().findFirst()
                    .flatMap(voiceServer.getPlayerManager()::getPlayerById)
                    .map(player -> line.createDirectSource(player, source.stereo()))
                    .orElse(null);
            case BROADCAST -> {
                ServerBroadcastSource broadcast = line.createBroadcastSource(source.stereo());
                // INCLUDE restricts the broadcast to the listed players that Plasmo knows,
                // silently skipping the rest; other modes leave it unrestricted.
                if (audience.mode() == VoiceAudioAudience.Mode.INCLUDE) {
                    Set<VoicePlayer> players = ConcurrentHashMap.newKeySet();
                    audience.playerIds().forEach(id -> voiceServer.getPlayerManager()
                            .getPlayerById(id).ifPresent(players::add));
                    broadcast.setPlayers(players);
                }
                yield broadcast;
            }
        };
    }

    private ServerAudioSource<?> createStaticSource(ServerSourceLine line, VoiceAudioSource source) {
        // The Plasmo world is resolved through any online player whose world key string equals the
        // source's world id, so a world with no players yields no static source.
        Player carrier = plugin.getServer().getOnlinePlayers().stream()
            .filter(player -> player.getWorld().getKey().toString().equals(source.worldId()))
            .findFirst().orElse(null);
        if (carrier == null) return null;
        McServerWorld world = voiceServer.getMinecraftServer().getWorld(carrier.getWorld());
        return line.createStaticSource(new ServerPos3d(world, source.x(), source.y(), source.z()),
            source.stereo());
    }

    private VoiceAudioSource describeSource(ServerAudioSource<?> source, short distance) {
        // The line name travels with the description as its category.
        String category = source.getLine().getName();
        // Order matters: a player source whose player has a bound entity becomes PLAYER, and one
        // without a bound entity falls through to the checks below.
        if (source instanceof ServerPlayerSource playerSource) {
            UUID playerId = playerSource.getPlayer().getInstance().getUuid();
            Player player = plugin.getServer().getPlayer(playerId);
            OptionalInt entityId = player == null ? OptionalInt.empty()
                : plugin.getSessionManager().getBoundEntityId(player.getName());
            if (entityId.isPresent()) {
                return new VoiceAudioSource(source.getId(), VoiceAudioSourceType.PLAYER,
                    entityId.getAsInt(), playerId, playerId, "", 0, 0, 0, distance, category, isStereo(source));
            }
        }
        if (source instanceof ServerEntitySource entitySource) {
            ServerPos3d pos = entitySource.getPosition();
            return positioned(source, VoiceAudioSourceType.ENTITY, entitySource.getEntity().getUuid(),
                pos, distance, category);
        }
        // Proximity sources not matched above are described by position only, with no entity id.
        if (source instanceof ServerProximitySource<?> proximity) {
            return positioned(source, VoiceAudioSourceType.POSITION, null, proximity.getPosition(),
                distance, category);
        }
        if (source instanceof ServerDirectSource direct) {
            UUID playerId = direct.getPlayer().getInstance().getUuid();
            // Direct sources carry the target player's UUID, no position and distance 0.
            return new VoiceAudioSource(source.getId(), VoiceAudioSourceType.DIRECT,
                0, playerId, null, "", 0, 0, 0, 0f, category, isStereo(source));
        }
        // Anything else is described as a broadcast with no player, position or distance.
        return new VoiceAudioSource(source.getId(), VoiceAudioSourceType.BROADCAST,
            0, null, null, "", 0, 0, 0, 0f, category, isStereo(source));
    }

    private VoiceAudioSource positioned(ServerAudioSource<?> source, VoiceAudioSourceType type,
                                        UUID entityId, ServerPos3d pos, short distance,
                                        String category) {
        // The world id is the Bukkit key of the world with the same name as the Plasmo world, or
        // empty when the position has no world; the VoiceCraft entity id is 0, so routing asks for
        // a virtual entity.
        return new VoiceAudioSource(source.getId(), type, 0, null, entityId,
                pos.getWorld() == null ? "" : plugin.getServer().getWorld(pos.getWorld().getName()).getKey().toString(), pos.getX(), pos.getY(),
                pos.getZ(), distance, category, isStereo(source));
    }

    private boolean isStereo(ServerAudioSource<?> source) {
        try {
            // getNow returns at once without waiting, so source info that is not resolved yet, or
            // that fails, counts as mono.
            SourceInfo info = source.resolveSourceInfo().getNow(null);
            return info != null && info.isStereo();
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * A direct source becomes INCLUDE of its target, a broadcast with a player list becomes
     * INCLUDE of those UUIDs, a broadcast without one becomes EVERYONE, and every other source is
     * PROXIMITY.
     */
    private VoiceAudioAudience audience(ServerAudioSource<?> source) {
        if (source instanceof ServerDirectSource direct) {
            return new VoiceAudioAudience(VoiceAudioAudience.Mode.INCLUDE,
                    Set.of(direct.getPlayer().getInstance().getUuid()));
        }
        if (source instanceof ServerBroadcastSource broadcast
                && !broadcast.getPlayers().isEmpty()) {
            Set<UUID> players = ConcurrentHashMap.newKeySet();
            broadcast.getPlayers().forEach(player -> players.add(player.getInstance().getUuid()));
            return new VoiceAudioAudience(VoiceAudioAudience.Mode.INCLUDE, players);
        }
        return source instanceof ServerBroadcastSource
                ? VoiceAudioAudience.EVERYONE : VoiceAudioAudience.PROXIMITY;
    }

    /**
     * A failure is logged and gives null, which every caller treats as a frame to drop.
     */
    private byte[] decryptFrame(byte[] encrypted, String description) {
        try { return voiceServer.getDefaultEncryption().decrypt(encrypted); }
        catch (EncryptionException exception) {
            plugin.Logger.warn("Failed to decrypt Plasmo Voice audio from " + description
                    + ": " + exception.getMessage());
            return null;
        }
    }

    private byte[] encryptFrame(byte[] opus, String description) {
        try { return voiceServer.getDefaultEncryption().encrypt(opus); }
        catch (EncryptionException exception) {
            plugin.Logger.warn("Failed to encrypt Plasmo Voice audio for " + description
                    + ": " + exception.getMessage());
            return null;
        }
    }

    private long nextOutputSequence(UUID sourceId) {
        // getAndIncrement gives 0 for a source's first packet, then 1, 2 and so on.
        return outputSequences.computeIfAbsent(sourceId, ignored -> new AtomicLong()).getAndIncrement();
    }

    @Override
    public void endpointUpdated(VoiceEndpointState endpoint) {
        // Players connected through Plasmo are already real Plasmo players, so only endpoints on
        // other transports are projected.
        if (active.get() && !endpoint.isConnectedThrough(id())) {
            broadcastProjectedPlayer(endpoint);
        }
    }

    @Override
    public void endpointRemoved(UUID playerId, String playerName) {
        if (active.get() && voiceServer != null) {
            // Tells Plasmo clients the player is gone and drops any native source stored under the
            // player's UUID.
            voiceServer.getTcpPacketManager().broadcast(new PlayerDisconnectPacket(playerId));
            nativeSources.remove(playerId);
        }
    }

    @Override
    public void playerVoiceStateUpdated(VoiceCraftPlayerState playerState) {
        VoiceEndpointState endpoint = plugin.getVoiceEndpointRegistry().state(playerState.playerId());
        // The new mute state is pushed only for players not connected through Plasmo, using the
        // first identity that matches the player.
        if (active.get() && (endpoint == null || !endpoint.isConnectedThrough(id()))) {
            context.audioBridge().entityIdentities().stream()
                    .filter(identity -> identity.playerId().equals(playerState.playerId()))
                    .findFirst().ifPresent(this::broadcastProjectedPlayer);
        }
    }

    @Override
    public void entityIdentityRegistered(VoiceCraftEntityIdentity identity) {
        VoiceEndpointState endpoint = plugin.getVoiceEndpointRegistry().state(identity.playerId());
        if (active.get() && (endpoint == null || !endpoint.isConnectedThrough(id()))) {
            broadcastProjectedPlayer(identity);
        }
    }

    @Override
    public void entityIdentityUnregistered(VoiceCraftEntityIdentity identity) {
        VoiceEndpointState endpoint = plugin.getVoiceEndpointRegistry().state(identity.playerId());
        // Only announce the disconnect once no transport still carries the player.
        if (active.get() && (endpoint == null || endpoint.transports().isEmpty())) {
            voiceServer.getTcpPacketManager().broadcast(new PlayerDisconnectPacket(identity.playerId()));
        }
    }

    private void sendProjectedPlayersTo(VoiceServerPlayer receiver) {
        // Uses the same filter as the broadcasts, sending one info packet per identity to a single
        // newly connected client.
        context.audioBridge().entityIdentities().stream().filter(identity -> {
            VoiceEndpointState endpoint = plugin.getVoiceEndpointRegistry().state(identity.playerId());
            return endpoint == null || !endpoint.isConnectedThrough(id());
        }).map(this::projectedPlayerInfo).forEach(info -> receiver.sendPacket(new PlayerInfoUpdatePacket(info)));
    }

    private void broadcastProjectedPlayer(VoiceEndpointState endpoint) {
        // Skipped while Plasmo has not injected the server.
        if (voiceServer != null)
            voiceServer.getTcpPacketManager().broadcast(new PlayerInfoUpdatePacket(projectedPlayerInfo(endpoint)));
    }

    private void broadcastProjectedPlayer(VoiceCraftEntityIdentity identity) {
        if (voiceServer != null)
            voiceServer.getTcpPacketManager().broadcast(new PlayerInfoUpdatePacket(projectedPlayerInfo(identity)));
    }

    private VoicePlayerInfo projectedPlayerInfo(VoiceEndpointState endpoint) {
        // Without a context or stored state, both voice-disabled and microphone-muted are sent as
        // false.
        VoiceCraftPlayerState playerState = context == null ? null
                : context.audioBridge().playerVoiceState(endpoint.playerId()).orElse(null);
        return new VoicePlayerInfo(endpoint.playerId(), endpoint.playerName(), false,
                playerState != null && playerState.voiceDisabled(), playerState != null && playerState.microphoneMuted());
    }

    /**
     * Same as the endpoint variant, built from an identity's player id and name.
     */
    private VoicePlayerInfo projectedPlayerInfo(VoiceCraftEntityIdentity identity) {
        VoiceCraftPlayerState playerState = context == null ? null
                : context.audioBridge().playerVoiceState(identity.playerId()).orElse(null);
        return new VoicePlayerInfo(identity.playerId(), identity.playerName(), false,
                playerState != null && playerState.voiceDisabled(), playerState != null && playerState.microphoneMuted());
    }

    private void clearProjectedPlayers() {
        if (voiceServer == null) return;
        // distinct sends one disconnect per player even when several identities share a player;
        // identities of players connected through Plasmo are included.
        if (context != null) context.audioBridge().entityIdentities().stream().map(VoiceCraftEntityIdentity::playerId)
                .distinct().forEach(playerId -> voiceServer.getTcpPacketManager()
                        .broadcast(new PlayerDisconnectPacket(playerId)));
    }

    private void bootstrapConnectedPlayers() {
        if (!active.get() || voiceServer == null) return;
        // Each existing UDP connection is registered as an endpoint on the main thread, as in
        // onClientConnected, but no projected players are sent.
        voiceServer.getUdpConnectionManager().getConnections().forEach(connection -> {
            UUID playerId = connection.getPlayer().getInstance().getUuid();
            runMain(() -> {
                Player player = plugin.getServer().getPlayer(playerId);
                if (player != null) plugin.getVoiceEndpointRegistry().connect(id(), player);
            });
        });
    }

    /**
     * Runs inline on the server's main thread; from any other thread the task is scheduled with
     * the Bukkit scheduler for the next tick.
     */
    private void runMain(Runnable task) { if (plugin.getServer().isPrimaryThread()) task.run(); else plugin.getServer().getScheduler().runTask(plugin, task); }
}
