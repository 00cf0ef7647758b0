package team.avion.adapter;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Immutable, transport-neutral presence of one connected player. */
public record VoiceEndpointState(
        UUID playerId,
        String playerName,
        int voiceCraftEntityId,
        Set<String> transports) {

    public VoiceEndpointState {
        playerId = Objects.requireNonNull(playerId, "playerId");
        playerName = Objects.requireNonNull(playerName, "playerName");
        // Copied so the set is immutable; null transport IDs make construction throw.
        transports = Set.copyOf(Objects.requireNonNull(transports, "transports"));
    }

    /** Whether the player is connected through the given transport. */
    public boolean isConnectedThrough(String transportId) {
        // A null transport ID throws from the immutable set rather than returning false.
        return transports.contains(transportId);
    }
}
