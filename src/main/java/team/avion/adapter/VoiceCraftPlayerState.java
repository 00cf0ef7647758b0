package team.avion.adapter;

import java.util.Objects;
import java.util.UUID;

/**
 * Shared VoiceCraft player state. Only a UUID and booleans cross an adapter
 * boundary; each platform keeps ownership of its native player object.
 */
public record VoiceCraftPlayerState(
        UUID playerId,
        boolean voiceDisabled,
        boolean microphoneMuted) {

    public VoiceCraftPlayerState {
        // The UUID is required because state is keyed by player.
        Objects.requireNonNull(playerId, "playerId");
    }
}
