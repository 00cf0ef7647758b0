package team.avion.paper.voicecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.bukkit.entity.Player;

import team.avion.adapter.VoiceAudioAudience;
import team.avion.adapter.VoiceAudioDebugMetrics;
import team.avion.adapter.VoiceAudioFrame;
import team.avion.adapter.VoiceAudioReturnOrderer;
import team.avion.adapter.VoiceAudioSource;
import team.avion.adapter.VoiceAudioSourceType;
import team.avion.adapter.VoiceCraftAudioBridge;
import team.avion.adapter.VoiceCraftAudioSink;
import team.avion.adapter.VoiceCraftEntityIdentity;
import team.avion.adapter.VoiceCraftIdentityListener;
import team.avion.adapter.VoiceCraftPlayerState;
import team.avion.adapter.VoiceCraftPlayerStateListener;
import team.avion.paper.VoiceCraftJava;

/**
 * The plugin's session with the VoiceCraft server. Every exchange is one HTTP POST of
 * {@code {"token", "packets"}} answered by {@code {"packets"}}; a daemon thread exchanges every 20 ms,
 * taking the queued packets and handling what comes back. Audio sent by the adapters comes back
 * routed, is put back in stream order and goes to every registered sink.
 */
public final class VoiceCraftSessionManager implements VoiceCraftAudioBridge {
    private static final long EXCHANGE_INTERVAL_MILLIS = 20L;
    private static final long RECONNECT_INTERVAL_MILLIS = 1_000L;
    private static final long CREATE_ENTITY_TIMEOUT_MILLIS = 5_000L;
    private static final String FLOW = "voicecraft-link";

    private record SentFrame(VoiceAudioFrame frame, long sentNanos) {
    }

    private final VoiceCraftJava plugin;
    private final URI url;
    private final String loginToken;
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();
    private final ReentrantLock exchangeLock = new ReentrantLock();
    private final Object entityLock = new Object();
    private final Queue<JsonObject> outgoing = new ConcurrentLinkedQueue<>();
    private final VoiceAudioReturnOrderer orderer = new VoiceAudioReturnOrderer();
    private final VoiceAudioDebugMetrics metrics;
    private final Map<UUID, SentFrame> sentFrames = new ConcurrentHashMap<>();
    private final Map<String, CompletableFuture<JsonObject>> pendingRequests = new ConcurrentHashMap<>();
    private final Map<String, Integer> playerEntities = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> virtualEntities = new ConcurrentHashMap<>();
    private final Map<Integer, VoiceCraftEntityIdentity> identities = new ConcurrentHashMap<>();
    private final Map<UUID, VoiceCraftPlayerState> playerStates = new ConcurrentHashMap<>();
    private final CopyOnWriteArrayList<VoiceCraftAudioSink> sinks = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VoiceCraftIdentityListener> identityListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VoiceCraftPlayerStateListener> stateListeners = new CopyOnWriteArrayList<>();
    private volatile String sessionToken = "";
    private volatile boolean connected;
    private volatile boolean outageReported;
    private volatile boolean running;
    private volatile String lastCreateEntityFailure = "";
    private Thread thread;

    public VoiceCraftSessionManager(VoiceCraftJava plugin) {
        this.plugin = plugin;
        this.url = URI.create(plugin.getConfig().getString("config.voicecraft.url", "http://localhost:9050"));
        this.loginToken = plugin.getConfig().getString("config.voicecraft.login-token", "");
        this.metrics = new VoiceAudioDebugMetrics(() -> plugin.getConfig().getBoolean("config.debug", false), plugin.Logger::info);
    }

    /** Logs in at once, then keeps exchanging on a daemon thread. */
    public void start() {
        running = true;
        login();
        thread = new Thread(this::run, "VoiceCraft.Java-Link");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        running = false;
        if (thread != null) {
            // Not interrupted: an exchange in flight finishes, so the session can still log out.
            try {
                thread.join(2_000L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        if (connected) {
            try {
                exchange(List.of(packet("logout")));
            } catch (IOException exception) {
                plugin.Logger.debug("VoiceCraft logout failed: " + exception.getMessage());
            }
        }
        markDisconnected();
    }

    public boolean isConnected() {
        return connected;
    }

    private void run() {
        while (running) {
            long started = System.nanoTime();
            try {
                if (connected) {
                    exchangeQueued();
                } else {
                    Thread.sleep(RECONNECT_INTERVAL_MILLIS);
                    login();
                }
                long waitMillis = EXCHANGE_INTERVAL_MILLIS - (System.nanoTime() - started) / 1_000_000L;
                if (waitMillis > 0) {
                    Thread.sleep(waitMillis);
                }
            } catch (InterruptedException exception) {
                return;
            } catch (IOException | RuntimeException exception) {
                connectionLost(exception);
            }
        }
    }

    private void login() {
        if (!running) {
            return;
        }
        JsonObject login = packet("login");
        login.addProperty("loginToken", loginToken);
        try {
            sessionToken = "";
            exchange(List.of(login));
        } catch (IOException | RuntimeException exception) {
            connectionLost(exception);
        }
    }

    private void exchangeQueued() throws IOException {
        List<JsonObject> batch = new ArrayList<>();
        for (JsonObject packet; (packet = outgoing.poll()) != null; ) {
            batch.add(packet);
        }
        long started = System.nanoTime();
        int audioFrames = exchange(batch);
        metrics.recordBatch(FLOW, batch.size(), outgoing.size(), System.nanoTime() - started, audioFrames);
    }

    /** Sends one batch and handles the answer; returns how many audio frames it brought. */
    private int exchange(List<JsonObject> packets) throws IOException {
        exchangeLock.lock();
        try {
            JsonObject body = new JsonObject();
            body.addProperty("token", sessionToken);
            JsonArray array = new JsonArray();
            packets.forEach(array::add);
            body.add("packets", array);
            HttpRequest request = HttpRequest.newBuilder(url)
                    .timeout(Duration.ofMillis(CREATE_ENTITY_TIMEOUT_MILLIS))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> response;
            try {
                response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IOException("interrupted", exception);
            }
            if (response.statusCode() != 200) {
                throw new IOException("VoiceCraft answered HTTP " + response.statusCode());
            }
            int audioFrames = 0;
            for (JsonElement element : JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("packets")) {
                JsonObject packet = element.getAsJsonObject();
                if ("audio".equals(type(packet))) {
                    audioFrames++;
                }
                handle(packet);
            }
            return audioFrames;
        } finally {
            exchangeLock.unlock();
        }
    }

    private void handle(JsonObject packet) {
        switch (type(packet)) {
            case "accept" -> {
                sessionToken = packet.get("token").getAsString();
                connected = true;
                outageReported = false;
                plugin.Logger.info("Connected to VoiceCraft at " + url);
            }
            case "deny" -> {
                if (!outageReported) {
                    plugin.Logger.warn("VoiceCraft refused the login: " + packet.get("reason").getAsString());
                    outageReported = true;
                }
            }
            case "create-entity-response" -> {
                CompletableFuture<JsonObject> pending = pendingRequests.remove(packet.get("requestId").getAsString());
                if (pending != null) {
                    pending.complete(packet);
                }
            }
            case "audio" -> receiveAudio(packet);
            case "audio-end" -> {
                int entityId = packet.get("entityId").getAsInt();
                long sequence = packet.get("sequence").getAsLong();
                // Frames still held for the stream go out before its end.
                deliver(orderer.flushEntity(entityId));
                sinks.forEach(sink -> sink.receiveEntityAudioEnd(entityId, sequence));
            }
            case "bind" -> bind(packet.get("playerName").getAsString(), packet.get("entityId").getAsInt(),
                    packet.get("bound").getAsBoolean());
            case "state" -> onlinePlayer(packet.get("playerName").getAsString()).ifPresent(player ->
                    updatePlayerVoiceState(new VoiceCraftPlayerState(player.getUniqueId(),
                            packet.get("voiceDisabled").getAsBoolean(), packet.get("microphoneMuted").getAsBoolean())));
            default -> plugin.Logger.debug("Ignored a VoiceCraft packet of type " + type(packet));
        }
    }

    private void receiveAudio(JsonObject packet) {
        int entityId = packet.get("entityId").getAsInt();
        if (packet.has("routeId") && !packet.get("routeId").isJsonNull()) {
            SentFrame sent = sentFrames.remove(UUID.fromString(packet.get("routeId").getAsString()));
            if (sent == null) {
                metrics.recordCorrelation(FLOW, false, 0L);
                return;
            }
            metrics.recordCorrelation(FLOW, true, System.nanoTime() - sent.sentNanos());
            deliver(orderer.returned(sent.frame()));
            return;
        }
        // No route id: a VoiceCraft app user speaking.
        VoiceAudioFrame frame = new VoiceAudioFrame(UUID.randomUUID(), "voicecraft", sourceFor(entityId),
                VoiceAudioAudience.PROXIMITY, packet.get("sequence").getAsLong(), packet.get("timestamp").getAsInt(),
                packet.get("loudness").getAsFloat(), Base64.getDecoder().decode(packet.get("data").getAsString()));
        deliver(List.of(frame));
    }

    private void deliver(List<VoiceAudioFrame> frames) {
        for (VoiceAudioFrame frame : frames) {
            sinks.forEach(sink -> sink.receiveAudioFrame(frame));
        }
    }

    private void bind(String playerName, int entityId, boolean bound) {
        plugin.getPlayerBinds().put(playerName, bound);
        if (!bound) {
            unregisterEntityIdentity(entityId);
            return;
        }
        onlinePlayer(playerName).ifPresent(player -> registerEntityIdentity(
                new VoiceCraftEntityIdentity(entityId, player.getUniqueId(), player.getName(), "voicecraft")));
    }

    private Optional<Player> onlinePlayer(String name) {
        return plugin.getServer().getOnlinePlayers().stream()
                .filter(player -> player.getName().equals(name))
                .map(Player.class::cast)
                .findFirst();
    }

    private void connectionLost(Exception exception) {
        if (!outageReported) {
            plugin.Logger.warn("Not connected to VoiceCraft at " + url + ": "
                    + (exception.getMessage() == null ? exception.getClass().getSimpleName() : exception.getMessage()));
            outageReported = true;
        }
        markDisconnected();
    }

    private void markDisconnected() {
        connected = false;
        sessionToken = "";
        // Frames in flight are lost with the session; the entities are kept for the next one.
        outgoing.clear();
        sentFrames.clear();
        orderer.clear();
    }

    @Override
    public void sendAudioFrame(VoiceAudioFrame frame) {
        if (!connected) {
            return;
        }
        orderer.queued(frame);
        sentFrames.put(frame.routeId(), new SentFrame(frame, System.nanoTime()));
        JsonObject packet = packet("audio");
        packet.addProperty("entityId", frame.source().voiceCraftEntityId());
        packet.addProperty("routeId", frame.routeId().toString());
        packet.addProperty("sequence", frame.sequenceNumber());
        packet.addProperty("timestamp", frame.timestamp());
        packet.addProperty("loudness", frame.loudness());
        packet.addProperty("data", Base64.getEncoder().encodeToString(frame.opusFrame()));
        outgoing.add(packet);
    }

    @Override
    public void sendEntityAudio(int entityId, int timestamp, float loudness, byte[] opusFrame) {
        VoiceCraftEntityIdentity identity = identities.get(entityId);
        sendAudioFrame(new VoiceAudioFrame(UUID.randomUUID(), identity == null ? "voicecraft" : identity.adapterId(),
                sourceFor(entityId), VoiceAudioAudience.PROXIMITY, Integer.toUnsignedLong(timestamp), timestamp,
                loudness, opusFrame));
    }

    @Override
    public void sendEntityAudioEnd(int entityId, long sequenceNumber) {
        if (!connected) {
            return;
        }
        JsonObject packet = packet("audio-end");
        packet.addProperty("entityId", entityId);
        packet.addProperty("sequence", sequenceNumber);
        outgoing.add(packet);
    }

    /** The registered player of the entity speaks; an entity nobody registered is a source of its own. */
    private VoiceAudioSource sourceFor(int entityId) {
        VoiceCraftEntityIdentity identity = identities.get(entityId);
        float distance = (float) plugin.getConfig().getDouble("config.voice.proximity-distance", 30.0);
        if (identity != null) {
            return VoiceAudioSource.player(entityId, identity.playerId(), distance);
        }
        UUID streamId = UUID.nameUUIDFromBytes(("voicecraft-entity:" + entityId).getBytes(StandardCharsets.UTF_8));
        return new VoiceAudioSource(streamId, VoiceAudioSourceType.ENTITY, entityId, null, null, "",
                0d, 0d, 0d, distance, "", false);
    }

    public OptionalInt createEntityForPlayer(Player player) {
        synchronized (entityLock) {
            Integer existing = playerEntities.get(player.getName());
            if (existing != null) {
                return OptionalInt.of(existing);
            }
            OptionalInt created = createEntity(player.getName(), player.getWorld().getKey().toString(),
                    player.getLocation().getX(), player.getLocation().getY(), player.getLocation().getZ());
            created.ifPresent(id -> playerEntities.put(player.getName(), id));
            return created;
        }
    }

    public Optional<VoiceAudioSource> getOrCreateVirtualEntity(VoiceAudioSource source, String adapterId) {
        synchronized (entityLock) {
            Integer existing = virtualEntities.get(source.streamId());
            OptionalInt entityId = existing != null ? OptionalInt.of(existing)
                    : createEntity(adapterId + ":" + source.streamId(), source.worldId(), source.x(), source.y(), source.z());
            entityId.ifPresent(id -> virtualEntities.put(source.streamId(), id));
            return entityId.isPresent() ? Optional.of(source.withVoiceCraftEntityId(entityId.getAsInt())) : Optional.empty();
        }
    }

    /** Sends a create-entity request at once and waits up to 5 s for its answer. */
    private OptionalInt createEntity(String name, String worldId, double x, double y, double z) {
        if (!connected) {
            return failCreate("not connected to VoiceCraft");
        }
        String requestId = UUID.randomUUID().toString();
        JsonObject packet = packet("create-entity");
        packet.addProperty("requestId", requestId);
        packet.addProperty("name", name);
        packet.addProperty("worldId", worldId);
        packet.addProperty("x", x);
        packet.addProperty("y", y);
        packet.addProperty("z", z);
        CompletableFuture<JsonObject> answer = new CompletableFuture<>();
        pendingRequests.put(requestId, answer);
        try {
            exchange(List.of(packet));
            JsonObject response = answer.get(CREATE_ENTITY_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
            if (response.has("error")) {
                return failCreate(response.get("error").getAsString());
            }
            lastCreateEntityFailure = "";
            return OptionalInt.of(response.get("entityId").getAsInt());
        } catch (IOException exception) {
            connectionLost(exception);
            return failCreate(exception.getMessage());
        } catch (Exception exception) {
            return failCreate("no answer from VoiceCraft: " + exception);
        } finally {
            pendingRequests.remove(requestId);
        }
    }

    private OptionalInt failCreate(String reason) {
        lastCreateEntityFailure = reason == null ? "" : reason;
        return OptionalInt.empty();
    }

    public String getLastCreateEntityFailure() {
        return lastCreateEntityFailure;
    }

    public OptionalInt getBoundEntityId(String playerName) {
        Integer entityId = playerEntities.get(playerName);
        return entityId == null ? OptionalInt.empty() : OptionalInt.of(entityId);
    }

    public void destroyManagedEntityForPlayer(String playerName) {
        Integer entityId = playerEntities.remove(playerName);
        if (entityId == null) {
            return;
        }
        if (connected) {
            JsonObject packet = packet("destroy-entity");
            packet.addProperty("entityId", entityId);
            outgoing.add(packet);
        }
        unregisterEntityIdentity(entityId);
    }

    public void destroyEntityForPlayer(String playerName) {
        destroyManagedEntityForPlayer(playerName);
    }

    @Override
    public void registerAudioSink(VoiceCraftAudioSink sink) {
        sinks.addIfAbsent(sink);
    }

    @Override
    public void unregisterAudioSink(VoiceCraftAudioSink sink) {
        sinks.remove(sink);
    }

    @Override
    public void registerIdentityListener(VoiceCraftIdentityListener listener) {
        identityListeners.addIfAbsent(listener);
    }

    @Override
    public void unregisterIdentityListener(VoiceCraftIdentityListener listener) {
        identityListeners.remove(listener);
    }

    @Override
    public void registerPlayerStateListener(VoiceCraftPlayerStateListener listener) {
        stateListeners.addIfAbsent(listener);
    }

    @Override
    public void unregisterPlayerStateListener(VoiceCraftPlayerStateListener listener) {
        stateListeners.remove(listener);
    }

    @Override
    public void updatePlayerVoiceState(VoiceCraftPlayerState state) {
        playerStates.put(state.playerId(), state);
        stateListeners.forEach(listener -> listener.playerVoiceStateUpdated(state));
    }

    @Override
    public Optional<VoiceCraftPlayerState> playerVoiceState(UUID playerId) {
        return Optional.ofNullable(playerStates.get(playerId));
    }

    @Override
    public void registerEntityIdentity(VoiceCraftEntityIdentity identity) {
        identities.put(identity.entityId(), identity);
        identityListeners.forEach(listener -> listener.entityIdentityRegistered(identity));
    }

    @Override
    public void unregisterEntityIdentity(int entityId) {
        VoiceCraftEntityIdentity removed = identities.remove(entityId);
        if (removed != null) {
            identityListeners.forEach(listener -> listener.entityIdentityUnregistered(removed));
        }
    }

    @Override
    public Optional<VoiceCraftEntityIdentity> entityIdentity(int entityId) {
        return Optional.ofNullable(identities.get(entityId));
    }

    @Override
    public Collection<VoiceCraftEntityIdentity> entityIdentities() {
        return List.copyOf(identities.values());
    }

    private static JsonObject packet(String type) {
        JsonObject packet = new JsonObject();
        packet.addProperty("type", type);
        return packet;
    }

    private static String type(JsonObject packet) {
        return packet.has("type") ? packet.get("type").getAsString() : "";
    }
}
