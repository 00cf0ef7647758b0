package team.avion.adapter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * Restores the original per-stream order of frames that come back from shared routing.
 *
 * <p>Frames are emitted as soon as they reach the front of their stream FIFO. A returned frame is
 * held only behind an earlier route that has not yet come back, then the whole ready prefix is
 * released. An earlier route that stays missing longer than the maximum wait is dropped from the
 * queue. No silence is synthesized.</p>
 */
public final class VoiceAudioReturnOrderer {

    /**
     * A missing earlier route holds later returned frames for at most 750 ms, checked when another
     * frame returns.
     */
    private static final long DEFAULT_MAX_WAIT_MILLIS = 750L;

    private final Map<UUID, StreamState> streams = new ConcurrentHashMap<>();
    /**
     * Last stream seen per entity; a newer stream for the same entity replaces the mapping.
     */
    private final Map<Integer, UUID> streamsByEntity = new ConcurrentHashMap<>();
    private final long maxWaitNanos;
    private final LongSupplier nanoTime;

    public VoiceAudioReturnOrderer() {
        this(DEFAULT_MAX_WAIT_MILLIS, System::nanoTime);
    }

    VoiceAudioReturnOrderer(long maxWaitMillis, LongSupplier nanoTime) {
        if (maxWaitMillis < 0) {
            throw new IllegalArgumentException("maxWaitMillis must not be negative");
        }
        // Milliseconds become nanoseconds. Example: 750 gives 750,000,000.
        this.maxWaitNanos = maxWaitMillis * 1_000_000L;
        this.nanoTime = nanoTime;
    }

    public void queued(VoiceAudioFrame frame) {
        UUID streamId = frame.source().streamId();
        streamsByEntity.put(frame.source().voiceCraftEntityId(), streamId);
        // Must be called before the frame is routed, or its return is discarded as unknown.
        streams.computeIfAbsent(streamId, ignored -> new StreamState())
                .queued(frame.routeId(), nanoTime.getAsLong());
    }

    /** Returns routed frames that are now eligible for emission in the stream's original order. */
    public List<VoiceAudioFrame> returned(VoiceAudioFrame frame) {
        StreamState state = streams.get(frame.source().streamId());
        // Frames from a stream never queued are dropped, not passed through.
        if (state == null) return List.of();
        return state.returned(frame, nanoTime.getAsLong(), maxWaitNanos);
    }

    /** Emits all held frames immediately. Call before an entity-audio end signal. */
    public List<VoiceAudioFrame> flushEntity(int entityId) {
        UUID streamId = streamsByEntity.get(entityId);
        StreamState state = streamId == null ? null : streams.get(streamId);
        if (state == null) return List.of();
        return state.flush();
    }

    public void clear() {
        streams.clear();
        streamsByEntity.clear();
    }

    private static final class StreamState {
        // A route that never comes back is dropped once it has waited longer than the maximum wait,
        // so it cannot hold the queue forever.
        private final Deque<PendingFrame> order = new ArrayDeque<>();
        private final Map<UUID, PendingFrame> byRouteId = new HashMap<>();

        private synchronized void queued(UUID routeId, long queuedNanos) {
            // A duplicate queue of the same route keeps its first position and time.
            if (byRouteId.containsKey(routeId)) return;
            PendingFrame pending = new PendingFrame(routeId, queuedNanos);
            order.addLast(pending);
            byRouteId.put(routeId, pending);
        }

        private synchronized List<VoiceAudioFrame> returned(VoiceAudioFrame frame, long now, long maxWaitNanos) {
            PendingFrame pending = byRouteId.get(frame.routeId());
            if (pending == null) return List.of();
            // A second return for the same route overwrites the first before release.
            pending.returned = frame;
            return drain(now, maxWaitNanos, false);
        }

        private synchronized List<VoiceAudioFrame> flush() {
            return drain(Long.MAX_VALUE, 0L, true);
        }

        /**
         * Drops each stale, still-missing head; a missing head still within the wait stops the
         * release.
         */
        private List<VoiceAudioFrame> drain(long now, long maxWaitNanos, boolean force) {
            List<VoiceAudioFrame> ready = new ArrayList<>();
            while (!order.isEmpty()) {
                PendingFrame head = order.peekFirst();
                if (head.returned != null) {
                    order.removeFirst();
                    byRouteId.remove(head.routeId);
                    ready.add(head.returned);
                    continue;
                }
                // Compared as a difference so nanoTime wraparound does not break the test.
                if (!force && now - head.queuedNanos < maxWaitNanos) break;
                order.removeFirst();
                byRouteId.remove(head.routeId);
            }
            return ready;
        }
    }

    private static final class PendingFrame {
        private final UUID routeId;
        private final long queuedNanos;
        private VoiceAudioFrame returned;

        private PendingFrame(UUID routeId, long queuedNanos) {
            this.routeId = routeId;
            this.queuedNanos = queuedNanos;
        }
    }
}
