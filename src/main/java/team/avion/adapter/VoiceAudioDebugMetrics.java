/*
 * Keeps per-flow audio counters in windows created on first use and logs one summary line per
 * window through the supplied logger. Every public record method first asks the enabled supplier,
 * so while it returns false no window is created and nothing is counted. Each window method is
 * synchronized on its window and ends with a non-forced flush, which logs only once a second has
 * passed since the window started, so a flow that goes quiet is not logged until its next record
 * or flushAll. After a log all counters reset and a new window begins.
 */
package team.avion.adapter;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Per-flow audio telemetry, summarized and logged once per window.
 */
public final class VoiceAudioDebugMetrics {
    /**
     * A non-forced flush logs only after this many milliseconds since the window started.
     */
    private static final long WINDOW_MILLIS = 1_000L;
    /**
     * A gap between consecutive frames longer than this counts as one stall.
     */
    private static final long STALL_NANOS = 40_000_000L;
    /**
     * A gap shorter than this extends the current burst of closely spaced frames.
     */
    private static final long BURST_NANOS = 5_000_000L;

    private final BooleanSupplier enabled;
    private final Consumer<String> logger;
    /**
     * Windows are keyed by flow name and never removed, so one window lives for each flow ever
     * recorded.
     */
    private final Map<String, Window> windows = new ConcurrentHashMap<>();

    public VoiceAudioDebugMetrics(BooleanSupplier enabled, Consumer<String> logger) {
        this.enabled = Objects.requireNonNull(enabled, "enabled");
        this.logger = Objects.requireNonNull(logger, "logger");
    }

    public void recordFrame(String flow, long sequence, int bytes) {
        if (!enabled.getAsBoolean()) return;
        window(flow).recordFrame(sequence, bytes);
    }

    /**
     * A "fired" end forces a log at once, even if the window is younger than a second.
     */
    public void recordEnd(String flow, String action) {
        if (!enabled.getAsBoolean()) return;
        Window window = window(flow);
        window.recordEnd(action);
        if ("fired".equals(action)) window.flush(true);
    }

    public void recordBatch(String flow, int batchSize, int queueDepth, long exchangeNanos, int responseAudioFrames) {
        if (!enabled.getAsBoolean()) return;
        window(flow).recordBatch(batchSize, queueDepth, exchangeNanos, responseAudioFrames);
    }

    /**
     * Unmatched correlations are counted but add nothing to the latency figures.
     */
    public void recordCorrelation(String flow, boolean matched, long latencyNanos) {
        if (!enabled.getAsBoolean()) return;
        window(flow).recordCorrelation(matched, latencyNanos);
    }

    /**
     * Forces a log for every non-empty window regardless of age; empty windows only restart their
     * clock.
     */
    public void flushAll() {
        if (!enabled.getAsBoolean()) return;
        windows.values().forEach(window -> window.flush(true));
    }

    private Window window(String flow) {
        return windows.computeIfAbsent(flow, Window::new);
    }

    private final class Window {
        private final String flow;
        private long startedMillis = System.currentTimeMillis();

        /**
         * hasSequence tells "no frame yet" apart from a first sequence number of zero.
         */
        private long firstSequence;
        private long lastSequence;
        private boolean hasSequence;
        private long frames;
        private long bytes;
        private long sequenceGaps;
        private long backwards;

        /**
         * Zero means no frame has arrived in this window yet; reset puts it back to zero.
         */
        private long lastArrivalNanos;
        private long arrivalNanos;
        private long arrivalSamples;
        private long maxArrivalNanos;
        private long stalls;
        private long currentBurst;
        private long maxBurst;

        private long endsScheduled;
        private long endsCancelled;
        private long endsFired;

        private long batches;
        private long batchFrames;
        private long maxBatch;
        private long maxQueue;
        private long exchangeNanos;
        private long maxExchangeNanos;
        private long responseFrames;

        private long matched;
        private long unmatched;
        private long latencyNanos;
        private long maxLatencyNanos;

        private Window(String flow) {
            this.flow = flow;
        }

        private synchronized void recordFrame(long sequence, int frameBytes) {
            long now = System.nanoTime();
            if (hasSequence) {
                // After 5, sequence 8 adds two gaps; sequence 5 or lower counts as backwards, and
                // lastSequence still moves to that lower value below.
                if (sequence <= lastSequence) backwards++;
                else if (sequence != lastSequence + 1) sequenceGaps += sequence - lastSequence - 1;
            } else {
                firstSequence = sequence;
                hasSequence = true;
            }

            // Frames 20 ms apart add 20 ms to the average and no stall; a 45 ms gap adds a stall;
            // three frames 2 ms apart after a long gap give a burst of 3.
            if (lastArrivalNanos != 0) {
                long delta = now - lastArrivalNanos;
                arrivalNanos += delta;
                arrivalSamples++;
                maxArrivalNanos = Math.max(maxArrivalNanos, delta);
                if (delta > STALL_NANOS) stalls++;
                if (delta < BURST_NANOS) currentBurst++;
                else currentBurst = 1;
                maxBurst = Math.max(maxBurst, currentBurst);
            } else {
                // The first frame of a window starts a burst of one.
                currentBurst = 1;
                maxBurst = 1;
            }

            lastArrivalNanos = now;
            lastSequence = sequence;
            frames++;
            // Negative sizes add nothing to the byte total.
            bytes += Math.max(0, frameBytes);
            flush(false);
        }

        private synchronized void recordEnd(String action) {
            switch (action) {
                case "scheduled" -> endsScheduled++;
                case "cancelled" -> endsCancelled++;
                case "fired" -> endsFired++;
                // Unknown actions change no counter but still let the window flush.
                default -> {
                }
            }
            flush(false);
        }

        private synchronized void recordBatch(int size, int queueDepth, long durationNanos, int responses) {
            batches++;
            batchFrames += Math.max(0, size);
            // Maxima take raw values while the sums clamp negatives to zero.
            maxBatch = Math.max(maxBatch, size);
            maxQueue = Math.max(maxQueue, queueDepth);
            exchangeNanos += Math.max(0, durationNanos);
            maxExchangeNanos = Math.max(maxExchangeNanos, durationNanos);
            responseFrames += Math.max(0, responses);
            flush(false);
        }

        private synchronized void recordCorrelation(boolean isMatched, long durationNanos) {
            if (isMatched) {
                matched++;
                latencyNanos += Math.max(0, durationNanos);
                maxLatencyNanos = Math.max(maxLatencyNanos, durationNanos);
            } else {
                unmatched++;
            }
            flush(false);
        }

        private synchronized void flush(boolean force) {
            long now = System.currentTimeMillis();
            long duration = now - startedMillis;
            // Forced flushes skip the age check.
            if (!force && duration < WINDOW_MILLIS) return;
            // A window with no counted activity is not logged; its clock simply restarts.
            if (frames == 0 && batches == 0
                    && endsScheduled == 0 && endsCancelled == 0 && endsFired == 0
                    && matched == 0 && unmatched == 0) {
                startedMillis = now;
                return;
            }

            // Each average divides whole nanoseconds before converting, so 60,000,000 ns over 3
            // samples gives 20.0 ms; zero counts yield 0 instead of dividing by zero.
            double arrivalAvg = arrivalSamples == 0 ? 0 : nanosToMillis(arrivalNanos / arrivalSamples);
            double exchangeAvg = batches == 0 ? 0 : nanosToMillis(exchangeNanos / batches);
            double latencyAvg = matched == 0 ? 0 : nanosToMillis(latencyNanos / matched);
            // Locale.ROOT keeps the decimal point the same under any default locale; seq prints
            // "first..last" or "-" when no frame arrived.
            logger.accept(String.format(Locale.ROOT,
                    "[AudioDebug] flow=%s windowMs=%d frames=%d bytes=%d seq=%s gaps=%d backwards=%d "
                            + "arrivalMs(avg/max)=%.1f/%.1f stalls=%d burstMax=%d "
                            + "ends(s/c/f)=%d/%d/%d batch(count/frames/max/qmax)=%d/%d/%d/%d "
                            + "exchangeMs(avg/max)=%.1f/%.1f responses=%d correlation(matched/unmatched)=%d/%d "
                            + "latencyMs(avg/max)=%.1f/%.1f",
                    flow, Math.max(0, duration), frames, bytes,
                    hasSequence ? firstSequence + ".." + lastSequence : "-",
                    sequenceGaps, backwards,
                    arrivalAvg, nanosToMillis(maxArrivalNanos), stalls, maxBurst,
                    endsScheduled, endsCancelled, endsFired,
                    batches, batchFrames, maxBatch, maxQueue,
                    exchangeAvg, nanosToMillis(maxExchangeNanos), responseFrames,
                    matched, unmatched, latencyAvg, nanosToMillis(maxLatencyNanos)));
            reset(now);
        }

        /**
         * Called only from flush, which already holds the window lock.
         */
        private void reset(long now) {
            startedMillis = now;
            hasSequence = false;
            frames = bytes = sequenceGaps = backwards = 0;
            lastArrivalNanos = arrivalNanos = arrivalSamples = maxArrivalNanos = stalls = 0;
            currentBurst = maxBurst = 0;
            endsScheduled = endsCancelled = endsFired = 0;
            batches = batchFrames = maxBatch = maxQueue = 0;
            exchangeNanos = maxExchangeNanos = responseFrames = 0;
            matched = unmatched = latencyNanos = maxLatencyNanos = 0;
        }
    }

    private static double nanosToMillis(long nanos) {
        return nanos / 1_000_000.0;
    }
}
