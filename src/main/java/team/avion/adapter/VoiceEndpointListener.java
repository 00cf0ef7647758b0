package team.avion.adapter;

import java.util.UUID;

/** Observes public adapter presence without retaining native transport objects. */
public interface VoiceEndpointListener {

    void endpointUpdated(VoiceEndpointState state);

    /**
     * Removal names the player by id and name, not a full state.
     */
    void endpointRemoved(UUID playerId, String playerName);
}
