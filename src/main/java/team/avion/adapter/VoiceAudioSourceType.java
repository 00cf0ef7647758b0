package team.avion.adapter;

/** Logical source taxonomy retained across platform audio bridges. */
public enum VoiceAudioSourceType {
    PLAYER,
    ENTITY,
    POSITION,
    DIRECT,
    BROADCAST
}
