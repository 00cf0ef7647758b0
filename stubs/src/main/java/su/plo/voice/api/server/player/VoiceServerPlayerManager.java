// Stand-in for Plasmo Voice's server player manager: the voice players of online players.
package su.plo.voice.api.server.player;

import java.util.Optional;
import java.util.UUID;

public interface VoiceServerPlayerManager {
    Optional<VoiceServerPlayer> getPlayerById(UUID playerId);
}
