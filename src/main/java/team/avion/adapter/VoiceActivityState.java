package team.avion.adapter;

/** Canonical talking-indicator state bridged across VoiceCraft adapters. */
public enum VoiceActivityState {
    /**
     * Order of declaration has no meaning; states are matched by name.
     */
    START,
    TALKING,
    END
}
