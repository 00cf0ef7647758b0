package team.avion.adapter;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Coalesces adapter-native audio-end events before any terminal signal reaches VoiceCraft.
 *
 * <p>The terminal signal runs only after a delay. A later frame for the same key cancels the
 * pending terminal signal, and a newer end for the same key replaces it.</p>
 */
public final class VoiceAudioEndDebouncer<K> implements AutoCloseable {

    /**
     * An end is delivered only after 300 ms with no newer frame or end for its key.
     */
    public static final long DEFAULT_DELAY_MILLIS = 300L;

    /**
     * The generation distinguishes this pending end from a later replacement for the same key.
     */
    private record PendingEnd(long generation, ScheduledFuture<?> future) {}

    private final Map<K, PendingEnd> pendingEnds = new ConcurrentHashMap<>();
    private final AtomicLong generations = new AtomicLong();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final ScheduledExecutorService scheduler;
    private final long delayMillis;

    public VoiceAudioEndDebouncer(String threadName) {
        this(threadName, DEFAULT_DELAY_MILLIS);
    }

    public VoiceAudioEndDebouncer(String threadName, long delayMillis) {
        if (delayMillis < 0) {
            throw new IllegalArgumentException("delayMillis must not be negative");
        }
        this.delayMillis = delayMillis;
        // One daemon thread runs all delayed ends in order and does not keep the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, Objects.requireNonNull(threadName, "threadName"));
            thread.setDaemon(true);
            return thread;
        });
    }

    public void schedule(K key, Runnable task) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(task, "task");
        // After close, new ends are silently dropped rather than rejected.
        if (closed.get()) return;

        // Scheduled before publishing in the map, under a lock that runIfCurrent also takes, so
        // even a task with no delay finds its end published.
        long generation = generations.incrementAndGet();
        PendingEnd previous;
        synchronized (pendingEnds) {
            ScheduledFuture<?> future = scheduler.schedule(
                    () -> runIfCurrent(key, generation, task), delayMillis, TimeUnit.MILLISECONDS);
            PendingEnd replacement = new PendingEnd(generation, future);
            previous = pendingEnds.put(key, replacement);
        }
        // A replaced end is cancelled without interrupting it; if it already started, its
        // generation check makes it a no-op.
        if (previous != null) previous.future().cancel(false);
    }

    /** Cancels a pending terminal signal. Call this when any fresh audio frame arrives for {@code key}. */
    public boolean cancel(K key) {
        // Returns whether a pending end was actually withdrawn, so callers can tell a cancelled
        // end from none.
        PendingEnd pending = pendingEnds.remove(key);
        if (pending == null) return false;
        pending.future().cancel(false);
        return true;
    }

    /** Cancels every pending terminal signal. */
    public void clear() {
        pendingEnds.values().forEach(pending -> pending.future().cancel(false));
        pendingEnds.clear();
    }

    private void runIfCurrent(K key, long generation, Runnable task) {
        PendingEnd pending;
        synchronized (pendingEnds) {
            pending = pendingEnds.get(key);
        }
        // A stale task whose key was replaced or cancelled does nothing.
        if (pending == null || pending.generation() != generation) return;
        // Conditional remove guarantees the task runs at most once even if a cancel races with
        // this check.
        if (!pendingEnds.remove(key, pending)) return;
        task.run();
    }

    @Override
    public void close() {
        // Closing twice is harmless; only the first call clears and stops the scheduler.
        if (closed.compareAndSet(false, true)) {
            clear();
            // shutdownNow drops queued ends, so no terminal signal runs after close.
            scheduler.shutdownNow();
        }
    }
}
