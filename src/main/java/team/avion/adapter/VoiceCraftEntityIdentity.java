package team.avion.adapter;

import java.util.UUID;

/**
 * Shared VoiceCraft identity for one connected player. The adapter retains ownership of its
 * Minecraft player object; this value crosses only integer, UUID, and String boundaries.
 */
public record VoiceCraftEntityIdentity(
        int entityId,
        UUID playerId,
        String playerName,
        String adapterId) {}
