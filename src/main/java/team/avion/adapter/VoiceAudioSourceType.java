package team.avion.adapter;

/** Logical source taxonomy retained across platform audio bridges. */
public enum VoiceAudioSourceType {
    /**
     * Carried as metadata only; nothing shown branches on these values.
     */
    PLAYER,
    ENTITY,
    POSITION,
    DIRECT,
    BROADCAST
}
