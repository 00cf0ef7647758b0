package team.avion.adapter;

/** Receives shared VoiceCraft player mute and master-disable changes. */
@FunctionalInterface
public interface VoiceCraftPlayerStateListener {
    /**
     * One call per change; the full state is passed, not a diff.
     */
    void playerVoiceStateUpdated(VoiceCraftPlayerState state);
}
