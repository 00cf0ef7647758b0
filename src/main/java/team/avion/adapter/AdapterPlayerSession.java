package team.avion.adapter;

import java.util.UUID;

/**
 * Immutable snapshot of one connected player, safe to pass across thread boundaries.
 *
 * @param playerId            the player's UUID
 * @param playerName          the player's name
 * @param voiceCraftEntityId  the stable VoiceCraft entity ID assigned to this player
 *                            during the current adapter run. Use this as the entityId when
 *                            calling {@link VoiceCraftAudioBridge#sendEntityAudio}.
 */
public record AdapterPlayerSession(UUID playerId, String playerName, int voiceCraftEntityId) {}
