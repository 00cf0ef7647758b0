package team.avion.adapter;

/** Current lifecycle state of a {@link VoiceAdapter}. */
public enum AdapterState {
    /**
     * Nothing here enforces which transitions between these states are allowed.
     */
    NEW,
    STARTING,
    RUNNING,
    STOPPING,
    STOPPED,
    FAILED
}
