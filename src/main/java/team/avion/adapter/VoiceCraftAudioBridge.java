package team.avion.adapter;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Narrow access point for adapters that need to package and return VoiceCraft Opus audio. */
public interface VoiceCraftAudioBridge {

    /**
     * Sends one Opus frame with its stream identity, sequence, source and audience. By default only
     * the entity ID, timestamp, loudness and payload are forwarded to {@link #sendEntityAudio}.
     */
    default void sendAudioFrame(VoiceAudioFrame frame) {
        // The default drops routeId, sequence, source details and audience, so implementations
        // needing routing must override this.
        sendEntityAudio(
                frame.source().voiceCraftEntityId(),
                frame.timestamp(),
                frame.loudness(),
                frame.opusFrame());
    }

    /** Sends one Opus packet for a VoiceCraft entity. */
    void sendEntityAudio(int entityId, int timestamp, float loudness, byte[] opusFrame);

    /** Signals that an entity's native capture has ended. */
    default void sendEntityAudioEnd(int entityId, long sequenceNumber) {}

    /** Forwards local or remote talking state for shared talking indicators. */
    default void sendEntityVoiceActivity(int entityId, VoiceActivityState state) {}

    /** Registers a subscriber for remote VoiceCraft audio routed through the shared service. */
    default void registerAudioSink(VoiceCraftAudioSink sink) {}

    /**
     * Defaults do nothing; a bridge without overrides never delivers to sinks or listeners.
     */
    default void unregisterAudioSink(VoiceCraftAudioSink sink) {}

    /** Registers one adapter's callback for shared service endpoint identity changes. */
    default void registerIdentityListener(VoiceCraftIdentityListener listener) {}

    default void unregisterIdentityListener(VoiceCraftIdentityListener listener) {}

    /** Registers one adapter's callback for mute and master-disable changes. */
    default void registerPlayerStateListener(VoiceCraftPlayerStateListener listener) {}

    default void unregisterPlayerStateListener(VoiceCraftPlayerStateListener listener) {}

    /** Publishes one player's shared mute and master-disable state. */
    default void updatePlayerVoiceState(VoiceCraftPlayerState state) {}

    /**
     * Empty by default, meaning no shared state is known for the player.
     */
    default Optional<VoiceCraftPlayerState> playerVoiceState(UUID playerId) {
        return Optional.empty();
    }

    /** Registers the shared service identity for a connected player. */
    default void registerEntityIdentity(VoiceCraftEntityIdentity identity) {}

    /**
     * Keyed by entity ID alone, so a later identity with the same ID replaces the earlier one in
     * any overriding store.
     */
    default void unregisterEntityIdentity(int entityId) {}

    default Optional<VoiceCraftEntityIdentity> entityIdentity(int entityId) {
        return Optional.empty();
    }

    default Collection<VoiceCraftEntityIdentity> entityIdentities() {
        return List.of();
    }
}
