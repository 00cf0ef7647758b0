/*
 * Bridges Simple Voice Chat clients on a Paper server into the VoiceCraft audio bridge.
 * Plugin-message channels carry the secret handshake and voice-state updates. A daemon thread owns
 * a UDP socket: it decodes client packets, moves each session through authenticate, connection
 * check and audio, and runs keepalive and timeout checks after every datagram or one-second
 * receive timeout. Audio coming back from VoiceCraft arrives through receiveEntityAudio and
 * receiveEntityAudioEnd and is sent over UDP to every connected session except the speaker's own.
 * The session manager, the sentStates cache and the running flag are shared by the UDP thread,
 * bridge callbacks and main-thread tasks, and sessions and context only exist once start has run.
 */
package team.avion.paper.adapters.simplevoicechat;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.messaging.PluginMessageListener;

import team.avion.adapter.AdapterContext;
import team.avion.adapter.AdapterState;
import team.avion.adapter.VoiceAdapter;
import team.avion.adapter.VoiceCraftAudioSink;
import team.avion.adapter.VoiceCraftEntityIdentity;
import team.avion.adapter.VoiceCraftIdentityListener;
import team.avion.adapter.VoiceCraftPlayerState;
import team.avion.adapter.VoiceCraftPlayerStateListener;
import team.avion.adapter.simplevoicechat.net.AuthenticatePacket;
import team.avion.adapter.simplevoicechat.net.MicPacket;
import team.avion.adapter.simplevoicechat.net.PlayerSoundPacket;
import team.avion.adapter.simplevoicechat.net.SimplePacket;
import team.avion.adapter.simplevoicechat.net.SimpleVoiceChatPacketType;
import team.avion.adapter.simplevoicechat.net.SimpleVoiceChatSecret;
import team.avion.adapter.simplevoicechat.net.SimpleVoiceChatTcpCodec;
import team.avion.adapter.simplevoicechat.net.SimpleVoiceChatUdpCodec;
import team.avion.adapter.simplevoicechat.net.SimpleVoiceChatUdpEnvelope;
import team.avion.adapter.simplevoicechat.net.SimpleVoiceChatUdpPacket;
import team.avion.adapter.simplevoicechat.session.SimpleVoiceChatClientSession;
import team.avion.adapter.simplevoicechat.session.SimpleVoiceChatSessionManager;
import team.avion.paper.VoiceCraftJava;

/**
 * One instance serves as adapter, audio sink, identity listener, player-state listener,
 * plugin-message listener and Bukkit event listener; start registers it in each role and stop
 * unregisters each of them.
 */
public final class PaperSimpleVoiceChatAdapter implements VoiceAdapter, VoiceCraftAudioSink, VoiceCraftIdentityListener, VoiceCraftPlayerStateListener, PluginMessageListener, Listener {
    /**
     * Multiplier applied to keepAliveMillis to get the session timeout: with the default 1000 ms,
     * a connected session not heard from for 10000 ms is removed in sendKeepAlives. Because this
     * constant is a long, that product is computed as a long rather than an int.
     */
    private static final long KEEP_ALIVE_TIMEOUT_FACTOR = 10;

    /** hold the plugin instance */
    private final VoiceCraftJava plugin;
    /** handle the Plugin Message setup of SVC */
    private final SimpleVoiceChatTcpCodec tcpCodec = new SimpleVoiceChatTcpCodec();
    /** handle the UDP of SVC */
    private final SimpleVoiceChatUdpCodec udpCodec = new SimpleVoiceChatUdpCodec();
    /** track if the adapter is running */
    private final AtomicBoolean running = new AtomicBoolean(false);

    /** track current adapter state */
    private AdapterState state = AdapterState.NEW;
    /** manage active SVC client sessions */
    private SimpleVoiceChatSessionManager sessions;

    /** listen for incoming UDP packets from SVC clients */
    private DatagramSocket udpSocket;
    /** run the blocking UDP loop outside the Minecraft main thread */
    private Thread udpThread;
    /** internal IP address to bind the UDP voice socket to */
    private String bindHost;
    /** public voice host advertised to SVC clients */
    private String voiceHost;
    /** internal UDP port used by VoiceCraft.Java */
    private int udpPort;
    /** public port advertised to SVC clients */
    private int publicPort;
    /** expected Simple Voice Chat compatibility version */
    private int compatibilityVersion;
    /** Maximum Transmission Unit size advertised to SVC clients */
    private int mtuSize;
    /** keepalive interval in milliseconds */
    private int keepAliveMillis;
    /** proximity distance advertised to SVC clients */
    private double voiceDistance;
    /** recording permission sent to SVC clients */
    private boolean allowRecording;
    /** log adapter bridge details when debug mode is enabled */
    private boolean debug;
    /** shared bridge context used to forward audio back to VoiceCraft */
    private AdapterContext context;

    /** track short-window SVC audio traffic for debug summaries */
    private long audioDebugWindowMillis;
    /** count Opus audio frames received from SVC clients */
    private int receivedAudioFrames;
    /** count Opus audio bytes received from SVC clients */
    private int receivedAudioBytes;
    /** count Opus audio frames forwarded to SVC clients */
    private int forwardedAudioFrames;
    /** count Opus audio bytes forwarded to SVC clients */
    private int forwardedAudioBytes;
    /** count SVC empty microphone packets used as audio-end markers */
    private int svcEmptyMicPackets;
    /** count VoiceCraft AUDIO_END packets derived from SVC empty microphone packets */
    private int svcAudioEndsSent;
    /** count AUDIO_END markers cancelled by newer real audio */
    private int svcAudioEndsCancelledByAudio;

    /** avoid resending identical VoiceChat state packets to the same receiver */
    private final Set<String> sentStates = ConcurrentHashMap.newKeySet();

    /**
     * Only keeps the plugin reference; configuration, the socket and all registrations are
     * deferred until start.
     */
    public PaperSimpleVoiceChatAdapter(VoiceCraftJava plugin) {
        this.plugin = plugin;
    }

    /**
     * This id is also stamped as the source adapter on identities this class creates, and it is
     * the route key sent with proxy UDP route register and unregister messages.
     */
    @Override
    public String id() { return "simple-voice-chat"; }

    @Override
    public String displayName() { return "Simple Voice Chat"; }

    @Override
    public AdapterState state() { return state; }

    @Override
    public void start(AdapterContext context) throws Exception {
        // Makes a repeated start a no-op. running only becomes true after the socket binds, so if
        // binding throws, the state is left at STARTING and a later start tries again from the
        // beginning.
        if (running.get()) return;
        this.state = AdapterState.STARTING;
        this.context = context;
        // The metric callbacks route the session manager's audio-end events into the synchronized
        // debug counters below.
        this.sessions = new SimpleVoiceChatSessionManager(context.audioBridge(), new SimpleVoiceChatSessionManager.AudioEndDebugMetrics() {
            @Override public void svcEmptyMicReceived() { debugSvcEmptyMicReceived(); }
            @Override public void svcAudioEndSent() { debugSvcAudioEndSent(); }
            @Override public void svcAudioEndCancelledByAudio() { debugSvcAudioEndCancelledByAudio(); }
        });
        this.bindHost = plugin.getConfig().getString("config.adapters.simple-voice-chat.bind-host", "0.0.0.0");
        this.udpPort = plugin.getConfig().getInt("config.adapters.simple-voice-chat.port", 24455);
        this.voiceHost = plugin.getConfig().getString("config.adapters.simple-voice-chat.public.host", "");
        int configuredPublicPort = plugin.getConfig().getInt("config.adapters.simple-voice-chat.public.port", 0);
        // A public port of 0 or less falls back to the bind port: port 24455 with public.port 0
        // advertises 24455 to clients.
        this.publicPort = configuredPublicPort > 0 ? configuredPublicPort : udpPort;
        this.compatibilityVersion = plugin.getConfig().getInt("config.adapters.simple-voice-chat.compatibility-version", 20);
        this.mtuSize = plugin.getConfig().getInt("config.adapters.simple-voice-chat.mtu-size", 1024);
        this.keepAliveMillis = plugin.getConfig().getInt("config.adapters.simple-voice-chat.keep-alive-ms", 1000);
        this.voiceDistance = plugin.getConfig().getDouble("config.voice.proximity-distance", 30.0);
        this.allowRecording = plugin.getConfig().getBoolean("config.adapters.simple-voice-chat.allow-recording", true);
        this.debug = plugin.getConfig().getBoolean("config.debug", false);
        // The socket is bound before the thread starts so runUdpLoop never sees a null socket. The
        // 1000 ms timeout makes receive return regularly, so the loop can re-check running and
        // send keepalives even when no traffic arrives.
        this.udpSocket = new DatagramSocket(new InetSocketAddress(bindHost, udpPort));
        this.udpSocket.setSoTimeout(1000);
        // Must be set before the thread starts, because runUdpLoop exits as soon as it reads
        // false.
        this.running.set(true);
        this.udpThread = new Thread(this::runUdpLoop, "VoiceCraft.Java-SimpleVoiceChat-UDP");
        // Daemon, so a loop that is still running cannot hold the JVM open at shutdown.
        this.udpThread.setDaemon(true);
        this.udpThread.start();
        // Clients ask for their secret on request_secret and report mute changes on update_state;
        // both arrive in onPluginMessageReceived.
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "voicechat:request_secret", this);
        plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, "voicechat:update_state", this);
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "voicechat:secret");
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "voicechat:state");
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "voicechat:states");
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, "voicechat:remove_state");
        // Needed for onPlayerQuit, which tears down a leaving player's session.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // Bridge callbacks can fire from here on. They pass their running check immediately,
        // because running was set earlier, even though state only becomes RUNNING afterwards.
        context.audioBridge().registerAudioSink(this);
        context.audioBridge().registerIdentityListener(this);
        context.audioBridge().registerPlayerStateListener(this);
        this.state = AdapterState.RUNNING;
        plugin.Logger.infoLocalized("adapter.listening",
                "$adapter", "Simple Voice Chat",
                "$bindHost", bindHost,
                "$bindPort", Integer.toString(udpPort),
                "$publicHost", voiceHost.isBlank() ? "<minecraft host>" : voiceHost,
                "$publicPort", Integer.toString(publicPort));
        // Players who were already online with the client mod get a secret without rejoining. This
        // runs as a main-thread task, after all channels are registered.
        bootstrapOnlinePlayers();
    }

    @Override
    public void stop() {
        // getAndSet lets only one caller perform teardown; a stop on an adapter that never
        // started, or one already stopped, just records STOPPED.
        if (!running.getAndSet(false)) {
            state = AdapterState.STOPPED;
            return;
        }
        state = AdapterState.STOPPING;
        // Drops the quit listener first, so a quit during teardown cannot clean up a session a
        // second time.
        HandlerList.unregisterAll(this);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, "voicechat:request_secret", this);
        plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, "voicechat:update_state", this);
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, "voicechat:secret");
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, "voicechat:state");
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, "voicechat:states");
        plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, "voicechat:remove_state");
        if (context != null) {
            context.audioBridge().unregisterAudioSink(this);
            context.audioBridge().unregisterIdentityListener(this);
            context.audioBridge().unregisterPlayerStateListener(this);
        }
        if (sessions != null) {
            // Entities are destroyed only when the plugin is still enabled but the adapter has
            // been switched off in config. During plugin shutdown isEnabled is false, so no async
            // task is scheduled for a disabled plugin.
            boolean destroyEntities = plugin.isEnabled() && !plugin.getConfig().getBoolean("config.adapters.simple-voice-chat.enabled", false);
            // Iterates over a copy because cleanupSession removes each session from the manager
            // during the loop.
            for (SimpleVoiceChatClientSession session : List.copyOf(sessions.sessions())) {
                cleanupSession(session, pluginMessageCarrier(session.playerId()), destroyEntities);
            }
        }
        // Closing the socket makes a blocked receive throw SocketException; since running is
        // already false, the loop exits without logging a warning.
        if (udpSocket != null) udpSocket.close();
        if (udpThread != null) {
            // Waits at most two seconds for the loop to finish; teardown continues either way.
            try { udpThread.join(2000); }
            catch (InterruptedException exception) { Thread.currentThread().interrupt(); }
        }
        // Closed only after the join, so a UDP loop that has exited no longer touches the manager.
        if (sessions != null) {
            sessions.close();
        }
        state = AdapterState.STOPPED;
    }

    @Override
    public void receiveEntityAudio(int entityId, int timestamp, float loudness, byte[] opusFrame) {
        // Empty or null frames are dropped here; end of speech is signalled separately through
        // receiveEntityAudioEnd.
        if (!running.get() || opusFrame == null || opusFrame.length == 0) return;
        Optional<SimpleVoiceChatClientSession> sourceSession = sessions.byEntityId(entityId);
        // Resolves who is speaking in three steps: the bridge's identity registry first, then a
        // local SVC session owning that entity id, then a synthetic identity tagged "voicecraft"
        // whose UUID is derived from the entity id.
        VoiceCraftEntityIdentity sourceIdentity = context.audioBridge().entityIdentity(entityId)
                .orElseGet(() -> sourceSession.map(session -> new VoiceCraftEntityIdentity(
                                entityId, session.playerId(), session.playerName(), id()))
                        .orElseGet(() -> new VoiceCraftEntityIdentity(
                                entityId, syntheticSourceId(entityId), "VoiceCraft-" + entityId, "voicecraft")));
        UUID sourceId = sourceIdentity.playerId();
        // The same UUID fills both id fields of the sound packet. The timestamp is read as
        // unsigned, so -1 becomes 4294967295.
        PlayerSoundPacket packet = new PlayerSoundPacket(
                sourceId,
                sourceId,
                opusFrame,
                Integer.toUnsignedLong(timestamp),
                false,
                (float) voiceDistance);
        // Only sessions that passed the connection check and have a known address can receive
        // audio.
        for (SimpleVoiceChatClientSession receiver : sessions.sessions()) {
            if (!receiver.connected() || receiver.remoteAddress() == null) continue;
            // Skips the speaker's own session so an SVC player does not hear themselves. Sources
            // without an SVC session are sent to every connected receiver.
            if (sourceSession.map(source -> receiver.playerId().equals(source.playerId())).orElse(false)) continue;
            try {
                // The state message is only queued on the main thread, while the UDP frame goes
                // out immediately on this thread.
                sendStateIfNeeded(receiver, sourceIdentity);
                sendUdpPacket(packet, receiver);
                debugForwardedAudio(opusFrame.length);
            } catch (Exception exception) {
                plugin.Logger.warnLocalized("adapter.audio-forward-failed",
                        "$adapter", "Simple Voice Chat",
                        "$player", receiver.playerName(),
                        "$error", exception.getMessage());
            }
        }
    }

    @Override
    public void entityIdentityRegistered(VoiceCraftEntityIdentity identity) {
        // Plugin messages are sent from a main-thread task; the running and isEnabled checks avoid
        // scheduling work during shutdown.
        if (!running.get() || !plugin.isEnabled()) return;
        runPluginTask(() -> broadcastState(identity));
    }

    @Override
    public void entityIdentityUnregistered(VoiceCraftEntityIdentity identity) {
        if (!running.get() || !plugin.isEnabled()) return;
        // Cache keys have the form receiver:source, so this clears every pair in which the
        // departing player was either side. If the player registers again, states are sent afresh.
        sentStates.removeIf(key -> key.startsWith(identity.playerId() + ":") || key.endsWith(":" + identity.playerId()));
        runPluginTask(() -> broadcastRemoveState(identity.playerId()));
    }

    @Override
    public void playerVoiceStateUpdated(VoiceCraftPlayerState state) {
        if (!running.get() || !plugin.isEnabled()) return;
        // Only the first identity carrying that player's UUID is broadcast; if the player has no
        // registered identity, nothing is sent.
        context.audioBridge().entityIdentities().stream()
                .filter(identity -> identity.playerId().equals(state.playerId()))
                .findFirst()
                .ifPresent(identity -> runPluginTask(() -> broadcastState(identity)));
    }

    private UUID syntheticSourceId(int entityId) {
        // Name-based UUID, so a given entity id always yields the same source UUID; audio frames
        // and the later end marker for that entity therefore share a source id.
        return UUID.nameUUIDFromBytes(("voicecraft-entity:" + entityId).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        try {
            // Any decoding or handling exception for either channel is caught below and logged
            // with the player's name, so a malformed message cannot escape this handler.
            if ("voicechat:request_secret".equals(channel)) {
                int clientCompatibilityVersion = tcpCodec.decodeRequestSecret(message);
                // The client's compatibility version must match exactly. On a mismatch no secret
                // is sent, so that client never learns the UDP host, port or secret.
                if (clientCompatibilityVersion != compatibilityVersion) {
                    plugin.Logger.warnLocalized("adapter.incompatible-version",
                            "$adapter", "Simple Voice Chat",
                            "$player", player.getName(),
                            "$clientVersion", Integer.toString(clientCompatibilityVersion),
                            "$serverVersion", Integer.toString(compatibilityVersion));
                    return;
                }
                handleRequestSecret(player);
            } else if ("voicechat:update_state".equals(channel)) {
                boolean voiceDisabled = tcpCodec.decodeUpdateState(message);
                // The decoded flag is forwarded to the bridge as the player's voice-disabled
                // state; the third argument is always false here.
                context.audioBridge().updatePlayerVoiceState(new VoiceCraftPlayerState(player.getUniqueId(), voiceDisabled, false));
            }
        } catch (Exception exception) {
            plugin.Logger.warnLocalized("adapter.packet-decode-failed",
                    "$adapter", "Simple Voice Chat",
                    "$player", player.getName(),
                    "$error", exception.getMessage());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Only players who had an SVC session trigger cleanup. The leaving player is still usable
        // as the carrier for the route-unregister message.
        if (sessions.byPlayerId(event.getPlayer().getUniqueId()).isPresent()) {
            SimpleVoiceChatClientSession session = sessions.byPlayerId(event.getPlayer().getUniqueId()).orElse(null);
            if (session != null) {
                cleanupSession(session, event.getPlayer(), false);
            }
            // The entity is destroyed directly here, which is why cleanupSession is told not to
            // schedule its own destruction.
            plugin.getSessionManager().destroyEntityForPlayer(event.getPlayer().getName());
        }
    }

    private void handleRequestSecret(Player player) {
        // A secret is refused until the plugin reports it is connected.
        if (!plugin.isConnected()) {
            plugin.Logger.warnLocalized("adapter.join-before-connected",
                    "$adapter", "Simple Voice Chat",
                    "$player", player.getName());
            return;
        }
        Optional<SimpleVoiceChatClientSession> existingSession = sessions.byPlayerId(player.getUniqueId());
        // A repeated request reuses the existing session, keeping its secret and entity id, and
        // only re-registers the route and resends the secret.
        if (existingSession.isPresent()) {
            registerProxyUdpRoute(player, existingSession.get());
            sendSecret(player, existingSession.get());
            debugLocalized("adapter-debug.secret-resent",
                    "$adapter", "Simple Voice Chat",
                    "$player", player.getName(),
                    "$entity", Integer.toString(existingSession.get().voiceCraftEntityId()));
            return;
        }
        // An empty result means entity creation failed. The session manager's last failure text is
        // appended after ": " (for example ": timeout"), and a blank reason adds nothing.
        OptionalInt entityId = plugin.getSessionManager().createEntityForPlayer(player);
        if (entityId.isEmpty()) {
            String reason = plugin.getSessionManager().getLastCreateEntityFailure();
            plugin.Logger.warnLocalized("adapter.entity-create-failed",
                    "$adapter", "Simple Voice Chat",
                    "$player", player.getName(),
                    "$reason", reason.isBlank() ? "" : ": " + reason);
            return;
        }
        SimpleVoiceChatClientSession session = sessions.createOrReplace(player.getUniqueId(), player.getName(), entityId.getAsInt());
        VoiceCraftEntityIdentity identity = new VoiceCraftEntityIdentity(
                entityId.getAsInt(),
                player.getUniqueId(),
                player.getName(),
                id());
        // The identity is registered with the bridge before the secret leaves, so the entity is
        // known there before any UDP traffic from this client arrives.
        context.audioBridge().registerEntityIdentity(identity);
        registerProxyUdpRoute(player, session);
        sendSecret(player, session);
        debugLocalized("adapter-debug.secret-sent",
                "$adapter", "Simple Voice Chat",
                "$player", player.getName(),
                "$entity", Integer.toString(entityId.getAsInt()));
    }

    private void bootstrapOnlinePlayers() {
        // A player whose client registered the request_secret channel is treated as running the
        // voice mod and goes through the normal secret flow.
        runPluginTask(() -> plugin.getServer().getOnlinePlayers().stream()
                .filter(player -> player.getListeningPluginChannels().contains("voicechat:request_secret"))
                .forEach(this::handleRequestSecret));
    }

    private void registerProxyUdpRoute(Player player, SimpleVoiceChatClientSession session) {
        // Asks the message handler to route this player's UDP traffic, keyed by adapter id and
        // player UUID, to the internal port rather than the public one.
        plugin.getMessageHandler().sendUdpRouteRegister(player, id(), session.playerId().toString(), udpPort);
    }

    private void unregisterProxyUdpRoute(Player player, SimpleVoiceChatClientSession session) {
        plugin.getMessageHandler().sendUdpRouteUnregister(player, id(), session.playerId().toString());
    }

    private void sendSecret(Player player, SimpleVoiceChatClientSession session) {
        // The client is given the public port and public host, not the bind address. A null host
        // is sent as an empty string.
        byte[] payload = tcpCodec.encodeSecret(
                session.secret(),
                publicPort,
                player.getUniqueId(),
                mtuSize,
                voiceDistance,
                keepAliveMillis,
                voiceHost == null ? "" : voiceHost,
                allowRecording);
        sendSecretPacket(player, payload);
    }

    private void sendSecretPacket(Player player, byte[] payload) {
        // A raw custom-payload packet is tried first; if reflection fails, the standard Bukkit
        // plugin message is used instead.
        if (sendNmsCustomPayload(player, "voicechat:secret", payload)) {
            debugLocalized("adapter-debug.secret-nms-sent",
                    "$adapter", "Simple Voice Chat",
                    "$player", player.getName());
            return;
        }
        player.sendPluginMessage(plugin, "voicechat:secret", payload);
        debugLocalized("adapter-debug.secret-bukkit-sent",
                "$adapter", "Simple Voice Chat",
                "$player", player.getName());
    }

    private void sendInitialStates(Player player) {
        // All known identities and their voice-disabled flags go out in one message. Players with
        // no stored state are reported as not disabled.
        byte[] payload = tcpCodec.encodePlayerStates(
                context.audioBridge().entityIdentities(),
                playerId -> context.audioBridge().playerVoiceState(playerId)
                        .map(VoiceCraftPlayerState::voiceDisabled)
                        .orElse(false));
        player.sendPluginMessage(plugin, "voicechat:states", payload);
    }

    private void sendStateIfNeeded(SimpleVoiceChatClientSession receiver, VoiceCraftEntityIdentity identity) {
        // A receiver is never sent its own state.
        if (receiver.playerId().equals(identity.playerId())) return;
        String key = receiver.playerId() + ":" + identity.playerId();
        // Set.add is atomic, so each receiver/source pair is sent at most once even when several
        // threads call this.
        if (!sentStates.add(key)) return;
        runPluginTask(() -> {
            Player player = plugin.getServer().getPlayer(receiver.playerId());
            if (player != null && player.isOnline()) {
                sendState(player, identity);
                return;
            }
            // If the receiver has gone offline by the time the task runs, the key is removed so a
            // later frame can try again.
            sentStates.remove(key);
        });
    }

    private void broadcastState(VoiceCraftEntityIdentity identity) {
        // Unlike sendStateIfNeeded, this does not skip the identity's own player and does not
        // consult sentStates.
        for (SimpleVoiceChatClientSession receiver : sessions.sessions()) {
            Player player = plugin.getServer().getPlayer(receiver.playerId());
            if (player == null || !player.isOnline()) continue;
            sendState(player, identity);
        }
    }

    private void sendState(Player player, VoiceCraftEntityIdentity identity) {
        // A player with no recorded voice state is reported as enabled.
        boolean voiceDisabled = context.audioBridge().playerVoiceState(identity.playerId())
                .map(VoiceCraftPlayerState::voiceDisabled)
                .orElse(false);
        player.sendPluginMessage(plugin, "voicechat:state", tcpCodec.encodePlayerState(identity, voiceDisabled, false));
    }

    private void broadcastRemoveState(UUID playerId) {
        // Encoded once and reused for every receiver.
        byte[] payload = tcpCodec.encodeRemovePlayerState(playerId);
        for (SimpleVoiceChatClientSession receiver : sessions.sessions()) {
            Player player = plugin.getServer().getPlayer(receiver.playerId());
            if (player == null || !player.isOnline()) continue;
            player.sendPluginMessage(plugin, "voicechat:remove_state", payload);
        }
    }

    private boolean sendNmsCustomPayload(Player player, String channel, byte[] payload) {
        // Builds an identifier for the channel, wraps the bytes in a DiscardedPayload and then in
        // a ClientboundCustomPayloadPacket, and sends it through the server player's connection
        // obtained via getHandle. Any exception along the way, including missing classes on other
        // server versions, leads to a return of false.
        try {
            Object identifier = createIdentifier(channel);
            Class<?> discardedPayloadClass = Class.forName("net.minecraft.network.protocol.common.custom.DiscardedPayload");
            // The constructor is looked up by the runtime class of whichever identifier type
            // createIdentifier found.
            Constructor<?> discardedPayloadConstructor = discardedPayloadClass.getConstructor(identifier.getClass(), byte[].class);
            Object discardedPayload = discardedPayloadConstructor.newInstance(identifier, payload);
            Class<?> packetClass = Class.forName("net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket");
            Class<?> customPayloadClass = Class.forName("net.minecraft.network.protocol.common.custom.CustomPacketPayload");
            Object packet = packetClass.getConstructor(customPayloadClass).newInstance(discardedPayload);
            Object handle = player.getClass().getMethod("getHandle").invoke(player);
            Object connection = handle.getClass().getField("connection").get(handle);
            Method send = connection.getClass().getMethod("send", Class.forName("net.minecraft.network.protocol.Packet"));
            send.invoke(connection, packet);
            return true;
        } catch (Exception exception) {
            debugLocalized("adapter-debug.secret-fallback",
                    "$adapter", "Simple Voice Chat",
                    "$type", exception.getClass().getSimpleName(),
                    "$error", exception.getMessage());
            return false;
        }
    }

    private Object createIdentifier(String channel) throws Exception {
        // Splits at the first colon only: "voicechat:secret" becomes namespace "voicechat" and
        // path "secret". A channel with no colon is rejected.
        String[] parts = channel.split(":", 2);
        if (parts.length != 2) {
            throw new IllegalArgumentException("Invalid channel " + channel);
        }
        Class<?> identifierClass;
        // Tries the Identifier class name first and falls back to ResourceLocation, so either
        // naming of the server's resource class works.
        try { identifierClass = Class.forName("net.minecraft.resources.Identifier"); }
        catch (ClassNotFoundException exception) { identifierClass = Class.forName("net.minecraft.resources.ResourceLocation"); }
        Method factory = identifierClass.getMethod("fromNamespaceAndPath", String.class, String.class);
        return factory.invoke(null, parts[0], parts[1]);
    }

    private void runUdpLoop() {
        // One receive buffer is reused for every datagram. Datagrams longer than 4096 bytes are
        // truncated by the socket.
        byte[] buffer = new byte[4096];
        while (running.get()) {
            DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
            try {
                udpSocket.receive(datagram);
                // Each payload is copied into its own array of the exact length, so the handler
                // never sees a buffer that the next receive overwrites.
                byte[] payload = new byte[datagram.getLength()];
                System.arraycopy(datagram.getData(), datagram.getOffset(), payload, 0, datagram.getLength());
                handleUdpDatagram(payload, datagram.getSocketAddress());
                // Keepalive and timeout checks run after every datagram as well as on every
                // timeout; sendKeepAlives itself enforces the interval.
                sendKeepAlives();
            } catch (SocketTimeoutException ignored) {
                sendKeepAlives();
            } catch (SocketException exception) {
                // Closing the socket in stop lands here; a warning is logged only if the adapter
                // is still meant to be running.
                if (running.get()) {
                    plugin.Logger.warnLocalized("adapter.udp-socket-failed",
                            "$adapter", "Simple Voice Chat",
                            "$error", exception.getMessage());
                }
            } catch (Exception exception) {
                // Decode or handling failures for one datagram are logged, and the loop keeps
                // receiving.
                plugin.Logger.warnLocalized("adapter.udp-handle-typed-failed",
                        "$adapter", "Simple Voice Chat",
                        "$type", exception.getClass().getSimpleName(),
                        "$error", exception.getMessage());
            }
        }
    }

    private void handleUdpDatagram(byte[] payload, SocketAddress remoteAddress) throws Exception {
        // The codec is given a lookup from player UUID to that session's secret, returning null
        // for unknown players.
        SimpleVoiceChatUdpEnvelope envelope = udpCodec.decodeClient(
                payload,
                remoteAddress,
                playerId -> sessions.byPlayerId(playerId).map(SimpleVoiceChatClientSession::secret).orElse(null));
        Optional<SimpleVoiceChatClientSession> optionalSession = sessions.byPlayerId(envelope.playerId());
        if (optionalSession.isEmpty()) {
            debugLocalized("adapter-debug.unknown-player", "$adapter", "Simple Voice Chat", "$playerId", envelope.playerId().toString());
            return;
        }
        SimpleVoiceChatClientSession session = optionalSession.get();
        // Authentication requires both the packet's player id and its secret to match the session.
        // On success the sender's address becomes the session address and an ACK is sent.
        if (envelope.packet() instanceof AuthenticatePacket authenticatePacket) {
            debugLocalized("adapter-debug.svc-packet-decoded",
                    "$type", envelope.packet().type().toString(),
                    "$player", session.playerName(),
                    "$remote", remoteAddress.toString());
            if (!authenticatePacket.playerId().equals(session.playerId())) {
                debugLocalized("adapter-debug.auth-player-mismatch", "$playerId", authenticatePacket.playerId().toString());
                return;
            }
            if (!authenticatePacket.secret().equals(session.secret())) {
                debugLocalized("adapter-debug.auth-secret-mismatch", "$player", session.playerName());
                return;
            }
            session.touch(remoteAddress);
            session.markAuthenticated();
            sendUdpPacket(new SimplePacket(SimpleVoiceChatPacketType.AUTHENTICATE_ACK), session);
            debugLocalized("adapter-debug.authenticated", "$adapter", "Simple Voice Chat", "$player", session.playerName());
            return;
        }
        // A connection check is accepted only after authentication and only from the authenticated
        // address. It marks the session connected, acknowledges, and queues the full state list
        // for that player.
        if (envelope.packet() instanceof SimplePacket simplePacket && simplePacket.type() == SimpleVoiceChatPacketType.CONNECTION_CHECK) {
            if (!session.authenticated() || !remoteAddress.equals(session.remoteAddress())) {
                debugLocalized("adapter-debug.check-before-auth", "$adapter", "Simple Voice Chat", "$player", session.playerName());
                return;
            }
            session.touch(remoteAddress);
            debugLocalized("adapter-debug.svc-packet-decoded",
                    "$type", envelope.packet().type().toString(),
                    "$player", session.playerName(),
                    "$remote", remoteAddress.toString());
            session.markConnected();
            sendUdpPacket(new SimplePacket(SimpleVoiceChatPacketType.CONNECTION_CHECK_ACK), session);
            runPluginTask(() -> {
                Player player = plugin.getServer().getPlayer(session.playerId());
                if (player != null && player.isOnline()) sendInitialStates(player);
            });
            debugLocalized("adapter-debug.validated", "$adapter", "Simple Voice Chat", "$player", session.playerName());
            return;
        }
        // Every other packet type requires a connected session and a source address equal to the
        // recorded one; anything else is dropped.
        if (!session.connected() || !remoteAddress.equals(session.remoteAddress())) {
            debugLocalized("adapter-debug.before-validation", "$adapter", "Simple Voice Chat", "$player", session.playerName());
            return;
        }
        if (envelope.packet() instanceof SimplePacket simplePacket && simplePacket.type() == SimpleVoiceChatPacketType.KEEP_ALIVE) {
            session.touch(remoteAddress);
            debugLocalized("adapter-debug.keepalive-received", "$adapter", "Simple Voice Chat", "$player", session.playerName());
            return;
        }
        // Mic audio refreshes liveness and is handed to the session manager for forwarding. Packet
        // types not handled above are ignored.
        if (envelope.packet() instanceof MicPacket micPacket) {
            session.touch(remoteAddress);
            debugReceivedAudio(micPacket.data().length);
            sessions.forwardAudio(session, micPacket);
        }
    }

    private void sendKeepAlives() {
        // Example with keepAliveMillis 1000: a connected session last seen 10000 ms ago is
        // removed, and otherwise a keepalive is sent once 1000 ms have passed since the last one.
        // Sessions that are not yet connected are skipped, so they are never timed out here.
        long now = System.currentTimeMillis();
        for (SimpleVoiceChatClientSession session : sessions.sessions()) {
            if (session.remoteAddress() == null || !session.connected()) continue;
            if (now - session.lastSeenMillis() >= keepAliveMillis * KEEP_ALIVE_TIMEOUT_FACTOR) {
                debugLocalized("adapter-debug.session-timeout", "$adapter", "Simple Voice Chat", "$player", session.playerName());
                // Runs on the UDP thread; the proxy route is unregistered later in a main-thread
                // task.
                cleanupExpiredSession(session);
                continue;
            }
            if (now - session.lastKeepAliveSentMillis() < keepAliveMillis) continue;
            try {
                sendUdpPacket(new SimplePacket(SimpleVoiceChatPacketType.KEEP_ALIVE), session);
                session.markKeepAliveSent();
            } catch (Exception exception) {
                plugin.Logger.warnLocalized("adapter.keepalive-send-failed",
                        "$adapter", "Simple Voice Chat",
                        "$player", session.playerName(),
                        "$error", exception.getMessage());
            }
        }
    }

    private void sendUdpPacket(SimpleVoiceChatUdpPacket packet, SimpleVoiceChatClientSession session) throws Exception {
        // Each packet is encoded with the receiving session's secret and sent to its recorded
        // address, so callers must only pass sessions whose address is set.
        byte[] encoded = udpCodec.encodeServer(packet, session.secret());
        DatagramPacket datagram = new DatagramPacket(encoded, encoded.length);
        datagram.setSocketAddress(session.remoteAddress());
        udpSocket.send(datagram);
    }

    private void cleanupExpiredSession(SimpleVoiceChatClientSession session) {
        // Removes the session, drops its identity from the bridge and destroys the entity on the
        // calling thread; only the route unregister, which needs a player carrier, is deferred to
        // the main thread.
        sessions.remove(session.playerId());
        context.audioBridge().unregisterEntityIdentity(session.voiceCraftEntityId());
        plugin.getSessionManager().destroyEntityForPlayer(session.playerName());
        runPluginTask(() -> unregisterProxyUdpRoute(pluginMessageCarrier(session.playerId()), session));
    }

    private void cleanupSession(SimpleVoiceChatClientSession session, Player carrier, boolean destroyEntity) {
        sessions.remove(session.playerId());
        // The route is unregistered immediately, so the carrier must be valid at the time of the
        // call.
        unregisterProxyUdpRoute(carrier, session);
        context.audioBridge().unregisterEntityIdentity(session.voiceCraftEntityId());
        if (destroyEntity) {
            // Entity destruction runs asynchronously, and only when the caller requests it.
            plugin.getServer().getScheduler().runTaskAsynchronously(plugin,
                    () -> plugin.getSessionManager().destroyEntityForPlayer(session.playerName()));
        }
    }

    @Override
    public void receiveEntityAudioEnd(int entityId, long sequenceNumber) {
        // Uses the same three-step source resolution as receiveEntityAudio. An empty frame marks
        // the end of speech, and no state message is sent here.
        if (!running.get()) return;
        Optional<SimpleVoiceChatClientSession> sourceSession = sessions.byEntityId(entityId);
        VoiceCraftEntityIdentity sourceIdentity = context.audioBridge().entityIdentity(entityId)
                .orElseGet(() -> sourceSession.map(session -> new VoiceCraftEntityIdentity(
                                entityId, session.playerId(), session.playerName(), id()))
                        .orElseGet(() -> new VoiceCraftEntityIdentity(
                                entityId, syntheticSourceId(entityId), "VoiceCraft-" + entityId, "voicecraft")));
        UUID sourceId = sourceIdentity.playerId();
        PlayerSoundPacket packet = new PlayerSoundPacket(
                sourceId,
                sourceId,
                new byte[0],
                sequenceNumber & 0xFFFFL,
                false,
                (float) voiceDistance);
        for (SimpleVoiceChatClientSession receiver : sessions.sessions()) {
            if (!receiver.connected() || receiver.remoteAddress() == null) continue;
            if (sourceSession.map(source -> receiver.playerId().equals(source.playerId())).orElse(false)) continue;
            try {
                sendUdpPacket(packet, receiver);
            } catch (Exception exception) {
                plugin.Logger.warnLocalized("adapter.audio-finish-failed",
                        "$adapter", "Simple Voice Chat",
                        "$player", receiver.playerName(),
                        "$error", exception.getMessage());
            }
        }
    }

    private Player pluginMessageCarrier(UUID preferredPlayerId) {
        // Plugin messages travel over a player's connection, so any online player is used when the
        // preferred one is gone; the result is null when nobody is online.
        Player preferred = plugin.getServer().getPlayer(preferredPlayerId);
        if (preferred != null && preferred.isOnline()) return preferred;
        return plugin.getServer().getOnlinePlayers().stream().findFirst().orElse(null);
    }

    private void runPluginTask(Runnable task) {
        // Skips scheduling for a disabled plugin, and swallows the exception Bukkit throws if the
        // plugin is disabled between the check and the call.
        if (!plugin.isEnabled()) return;
        try {
            plugin.getServer().getScheduler().runTask(plugin, task);
        } catch (IllegalPluginAccessException ignored) {
        }
    }

    private void debugLocalized(String key, String... replacements) {
        // Debug lines are logged at info level only when the debug setting was on at start.
        if (debug) plugin.Logger.info("[SimpleVoiceChatAdapter] " + plugin.Logger.localized(key, replacements));
    }

    /**
     * Synchronized because the counters are updated from the UDP thread and from bridge callbacks
     * at the same time.
     */
    private synchronized void debugReceivedAudio(int bytes) {
        if (!debug) return;
        receivedAudioFrames++;
        receivedAudioBytes += bytes;
        flushAudioDebugIfNeeded();
    }

    private synchronized void debugForwardedAudio(int bytes) {
        if (!debug) return;
        forwardedAudioFrames++;
        forwardedAudioBytes += bytes;
        flushAudioDebugIfNeeded();
    }

    private synchronized void debugSvcEmptyMicReceived() {
        if (!debug) return;
        svcEmptyMicPackets++;
        flushAudioDebugIfNeeded();
    }

    private synchronized void debugSvcAudioEndSent() {
        if (!debug) return;
        svcAudioEndsSent++;
        flushAudioDebugIfNeeded();
    }

    private synchronized void debugSvcAudioEndCancelledByAudio() {
        if (!debug) return;
        svcAudioEndsCancelledByAudio++;
        flushAudioDebugIfNeeded();
    }

    /**
     * Called only from the synchronized counters, so it runs under their lock. The first event
     * opens the window without logging. Later events log a summary once at least 1000 ms have
     * passed and then reset: an event at 5000 opens the window, one at 5600 only counts, and one
     * at 6100 logs a duration of 1100 and starts a new window.
     */
    private void flushAudioDebugIfNeeded() {
        long now = System.currentTimeMillis();
        if (audioDebugWindowMillis == 0) {
            audioDebugWindowMillis = now;
            return;
        }
        if (now - audioDebugWindowMillis < 1000) return;
        plugin.Logger.infoLocalized("adapter.svc-audio-summary",
                "$duration", Long.toString(now - audioDebugWindowMillis),
                "$receivedFrames", Long.toString(receivedAudioFrames),
                "$receivedBytes", Long.toString(receivedAudioBytes),
                "$forwardedFrames", Long.toString(forwardedAudioFrames),
                "$forwardedBytes", Long.toString(forwardedAudioBytes),
                "$emptyMic", Long.toString(svcEmptyMicPackets),
                "$audioEndSent", Long.toString(svcAudioEndsSent),
                "$audioEndCancelled", Long.toString(svcAudioEndsCancelledByAudio));
        audioDebugWindowMillis = now;
        receivedAudioFrames = 0;
        receivedAudioBytes = 0;
        forwardedAudioFrames = 0;
        forwardedAudioBytes = 0;
        svcEmptyMicPackets = 0;
        svcAudioEndsSent = 0;
        svcAudioEndsCancelledByAudio = 0;
    }
}
