package team.avion.adapter;

/** Canonical talking-indicator state bridged across VoiceCraft adapters. */
public enum VoiceActivityState {
    /**
     * Order of declaration has no meaning in the shown code; states are matched by name.
     */
    START,
    TALKING,
    END
}
