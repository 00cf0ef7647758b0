package team.avion.adapter;

/** Lifecycle contract shared by every platform-specific VoiceCraft adapter. */
public interface VoiceAdapter extends AutoCloseable {

    /** Stable machine-readable adapter identifier, such as {@code fabric}. */
    String id();

    /** Human-readable adapter name. */
    String displayName();

    /** Current lifecycle state. */
    AdapterState state();

    /** Prepares and starts platform integrations. */
    void start(AdapterContext context) throws Exception;

    /** Stops integrations and releases retained platform references. */
    void stop() throws Exception;

    /** Same as {@link #stop()}. */
    @Override
    default void close() throws Exception {
        // Closing is a plain stop, so try-with-resources stops the adapter and rethrows whatever
        // stop throws.
        stop();
    }
}
