package team.avion.adapter;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Player-level destination rule for an audio frame once it reaches shared VoiceCraft core. */
public record VoiceAudioAudience(Mode mode, Set<UUID> playerIds) {

    /**
     * PROXIMITY and EVERYONE admit every player here; any distance filtering for PROXIMITY happens
     * elsewhere.
     */
    public enum Mode {
        PROXIMITY,
        INCLUDE,
        EXCLUDE,
        EVERYONE
    }

    public static final VoiceAudioAudience PROXIMITY = new VoiceAudioAudience(Mode.PROXIMITY, Set.of());
    public static final VoiceAudioAudience EVERYONE = new VoiceAudioAudience(Mode.EVERYONE, Set.of());

    public VoiceAudioAudience {
        mode = Objects.requireNonNull(mode, "mode");
        // Copied so later changes to the caller's set cannot alter the rule; a null element makes
        // the copy throw.
        playerIds = Set.copyOf(Objects.requireNonNull(playerIds, "playerIds"));
    }

    /** Whether this rule permits one connected player to receive the audio frame. */
    public boolean allows(UUID playerId) {
        return switch (mode) {
            case PROXIMITY, EVERYONE -> true;
            case INCLUDE -> playerIds.contains(playerId);
            case EXCLUDE -> !playerIds.contains(playerId);
        };
    }
}
