package team.avion.adapter;

/** Receives Opus audio routed by the shared remote VoiceCraft service. */
public interface VoiceCraftAudioSink {

    /**
     * Receives one Opus frame with its stream and spatial metadata. By default only the entity ID,
     * timestamp, loudness and payload are forwarded to {@link #receiveEntityAudio}.
     */
    default void receiveAudioFrame(VoiceAudioFrame frame) {
        // The default drops routing, position and sequence metadata; spatial rendering needs an
        // override.
        receiveEntityAudio(
                frame.source().voiceCraftEntityId(),
                frame.timestamp(),
                frame.loudness(),
                frame.opusFrame());
    }

    /** Receives one Opus packet for a VoiceCraft entity. */
    void receiveEntityAudio(int entityId, int timestamp, float loudness, byte[] opusFrame);

    /**
     * Defaults ignore ends and activity, so a sink handling only packets never sees talk stop.
     */
    default void receiveEntityAudioEnd(int entityId, long sequenceNumber) {}

    default void receiveEntityVoiceActivity(int entityId, VoiceActivityState state) {}
}
