/*
 * Describes where audio comes from for routing and rendering. The constructor requires streamId
 * and type, turns a null worldId or category into an empty string and rejects a negative distance;
 * playerId and minecraftEntityId may stay null.
 */
package team.avion.adapter;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Transport-neutral metadata for audio that shared VoiceCraft core needs for routing and
 * platform-specific spatial rendering.
 */
public record VoiceAudioSource(
        UUID streamId,
        VoiceAudioSourceType type,
        int voiceCraftEntityId,
        UUID playerId,
        UUID minecraftEntityId,
        String worldId,
        double x,
        double y,
        double z,
        float distance,
        String category,
        boolean stereo) {

    public VoiceAudioSource {
        streamId = Objects.requireNonNull(streamId, "streamId");
        type = Objects.requireNonNull(type, "type");
        worldId = worldId == null ? "" : worldId;
        category = category == null ? "" : category;
        if (distance < 0) {
            throw new IllegalArgumentException("distance must not be negative");
        }
    }

    /**
     * Uses the player UUID as stream, player and Minecraft entity id, with no world, a zero
     * position, no category and mono.
     */
    public static VoiceAudioSource player(int entityId, UUID playerId, float distance) {
        Objects.requireNonNull(playerId, "playerId");
        return new VoiceAudioSource(
                playerId, VoiceAudioSourceType.PLAYER, entityId, playerId,
                playerId, "", 0d, 0d, 0d, distance, "", false);
    }

    /**
     * Empty when the source has no player.
     */
    public Optional<UUID> playerIdentity() {
        return Optional.ofNullable(playerId);
    }

    /**
     * Copies every field but the entity id, so the constructor checks run again.
     */
    public VoiceAudioSource withVoiceCraftEntityId(int entityId) {
        return new VoiceAudioSource(
                streamId, type, entityId, playerId, minecraftEntityId,
                worldId, x, y, z, distance, category, stereo);
    }
}
