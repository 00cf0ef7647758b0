/*
 * Keeps voice sessions indexed both by player UUID and by entity id, and forwards each non-empty
 * mic packet to the audio bridge. An empty mic packet does not end audio at once: it schedules an
 * audio-end signal 300 ms later on a single daemon thread, and any audio that arrives first
 * cancels it. Each scheduled task carries an identity token, so a task whose entry was removed or
 * replaced sends nothing. close cancels every pending end and stops the executor.
 */
package team.avion.adapter.simplevoicechat.session;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import team.avion.adapter.VoiceCraftAudioBridge;
import team.avion.adapter.simplevoicechat.net.MicPacket;
import team.avion.adapter.simplevoicechat.net.SimpleVoiceChatSecret;

public final class SimpleVoiceChatSessionManager {
    private static final long AUDIO_END_DELAY_MILLIS = 300L;

    private final VoiceCraftAudioBridge audioBridge;
    private final AudioEndDebugMetrics audioEndDebugMetrics;
    /**
     * A daemon thread, so pending audio-end timers never keep the JVM running.
     */
    private final ScheduledExecutorService audioEndExecutor = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "VoiceCraft.Java-SVC-AudioEnd");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<UUID, SimpleVoiceChatClientSession> sessionsByPlayerId = new ConcurrentHashMap<>();
    private final Map<Integer, SimpleVoiceChatClientSession> sessionsByEntityId = new ConcurrentHashMap<>();
    /**
     * At most one pending audio end per player; entries are removed when the end is sent or
     * cancelled.
     */
    private final Map<UUID, PendingAudioEnd> pendingAudioEnds = new ConcurrentHashMap<>();

    public SimpleVoiceChatSessionManager(VoiceCraftAudioBridge audioBridge) {
        this(audioBridge, AudioEndDebugMetrics.NOOP);
    }

    public SimpleVoiceChatSessionManager(VoiceCraftAudioBridge audioBridge, AudioEndDebugMetrics audioEndDebugMetrics) {
        this.audioBridge = audioBridge;
        this.audioEndDebugMetrics = audioEndDebugMetrics == null ? AudioEndDebugMetrics.NOOP : audioEndDebugMetrics;
    }

    public SimpleVoiceChatClientSession createOrReplace(UUID playerId, String playerName, int voiceCraftEntityId) {
        // Removing first drops the old entity-id mapping and cancels any pending audio end, so a
        // replaced session with a new entity id leaves no stale lookup behind.
        this.remove(playerId);
        // Each new session gets a fresh random secret, even when it replaces an existing one.
        SimpleVoiceChatClientSession session = new SimpleVoiceChatClientSession(playerId, playerName, voiceCraftEntityId, SimpleVoiceChatSecret.random());
        this.sessionsByPlayerId.put(playerId, session);
        this.sessionsByEntityId.put(voiceCraftEntityId, session);
        return session;
    }

    public Optional<SimpleVoiceChatClientSession> byPlayerId(UUID playerId) {
        return Optional.ofNullable(this.sessionsByPlayerId.get(playerId));
    }

    public Optional<SimpleVoiceChatClientSession> byEntityId(int entityId) {
        return Optional.ofNullable(this.sessionsByEntityId.get(entityId));
    }

    public Collection<SimpleVoiceChatClientSession> sessions() {
        // A live view of the concurrent map, reflecting later adds and removals.
        return this.sessionsByPlayerId.values();
    }

    public void remove(UUID playerId) {
        SimpleVoiceChatClientSession removed = this.sessionsByPlayerId.remove(playerId);
        if (removed != null) {
            this.sessionsByEntityId.remove(removed.voiceCraftEntityId());
        }
        // Passes false so a removal is not counted in the cancelled-by-audio metric.
        this.cancelPendingAudioEnd(playerId, false);
    }

    public void close() {
        this.pendingAudioEnds.values().forEach(pending -> pending.future().cancel(false));
        this.pendingAudioEnds.clear();
        this.audioEndExecutor.shutdownNow();
    }

    public void forwardAudio(SimpleVoiceChatClientSession session, MicPacket packet) {
        // An empty payload marks the end of talking rather than audio to play.
        if (packet.data().length == 0) {
            this.audioEndDebugMetrics.svcEmptyMicReceived();
            this.scheduleAudioEnd(session, packet.sequenceNumber());
            return;
        }

        this.cancelPendingAudioEnd(session.playerId(), true);
        // Passing the current address refreshes the last-seen time without changing where the
        // session points.
        session.touch(session.remoteAddress());
        // Only the low 16 bits of the sequence number are kept, so sequence 65537 reaches the
        // bridge as 1.
        this.audioBridge.sendEntityAudio(session.voiceCraftEntityId(), (int) (packet.sequenceNumber() & 0xffffL), 1.0F, packet.data());
    }

    private void scheduleAudioEnd(SimpleVoiceChatClientSession session, long sequenceNumber) {
        PendingAudioEnd existing = this.pendingAudioEnds.get(session.playerId());
        // While an end is still waiting, further empty packets neither reset the 300 ms timer nor
        // change its sequence number, so the end goes out 300 ms after the first empty packet.
        if (existing != null && !existing.future().isDone()) {
            return;
        }

        // A fresh object whose identity alone ties the scheduled task to the map entry created
        // with it.
        Object token = new Object();
        ScheduledFuture<?> future = this.audioEndExecutor.schedule(
            () -> this.sendPendingAudioEnd(session.playerId(), session.voiceCraftEntityId(), sequenceNumber, token),
            AUDIO_END_DELAY_MILLIS,
            TimeUnit.MILLISECONDS
        );
        this.pendingAudioEnds.put(session.playerId(), new PendingAudioEnd(future, token));
    }

    private void sendPendingAudioEnd(UUID playerId, int entityId, long sequenceNumber, Object token) {
        PendingAudioEnd pending = this.pendingAudioEnds.get(playerId);
        // A task whose entry was cancelled or replaced by a newer schedule finds a different token
        // or a cancelled future and sends nothing.
        if (pending == null || pending.token() != token || pending.future().isCancelled()) {
            return;
        }
        // The conditional remove makes the send and a concurrent cancel exclusive: if
        // cancelPendingAudioEnd removed the entry first, this fails and no end is sent.
        if (!this.pendingAudioEnds.remove(playerId, pending)) {
            return;
        }

        this.audioBridge.sendEntityAudioEnd(entityId, sequenceNumber);
        this.audioEndDebugMetrics.svcAudioEndSent();
    }

    private void cancelPendingAudioEnd(UUID playerId, boolean cancelledByAudio) {
        PendingAudioEnd pending = this.pendingAudioEnds.remove(playerId);
        // The metric counts only cancels that stopped a task not yet run, and only when incoming
        // audio caused them.
        if (pending != null && pending.future().cancel(false) && cancelledByAudio) {
            this.audioEndDebugMetrics.svcAudioEndCancelledByAudio();
        }
    }

    /**
     * Debug counters for the audio-end flow; every method defaults to doing nothing, which is all
     * NOOP provides.
     */
    public interface AudioEndDebugMetrics {
        AudioEndDebugMetrics NOOP = new AudioEndDebugMetrics() {
        };

        default void svcEmptyMicReceived() {
        }

        default void svcAudioEndSent() {
        }

        default void svcAudioEndCancelledByAudio() {
        }
    }

    private record PendingAudioEnd(ScheduledFuture<?> future, Object token) {
    }
}
