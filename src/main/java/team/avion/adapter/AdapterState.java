package team.avion.adapter;

/** Current lifecycle state of a {@link VoiceAdapter}. */
public enum AdapterState {
    /**
     * Only the enum order is shown; nothing here enforces which transitions between these states
     * are allowed.
     */
    NEW,
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED,
    FAILED
}
