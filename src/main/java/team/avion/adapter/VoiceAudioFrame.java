/*
 * Immutable carrier of one Opus payload and its routing metadata; the constructor rejects nulls
 * and copies the array, and the accessor returns a fresh copy, so no caller can alter the stored
 * payload.
 */
package team.avion.adapter;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/** Opus unit exchanged between platform adapters and shared VoiceCraft core. */
public record VoiceAudioFrame(
        UUID routeId,
        String originAdapter,
        VoiceAudioSource source,
        VoiceAudioAudience audience,
        long sequenceNumber,
        int timestamp,
        float loudness,
        byte[] opusFrame) {

    public VoiceAudioFrame {
        Objects.requireNonNull(routeId, "routeId");
        originAdapter = Objects.requireNonNull(originAdapter, "originAdapter");
        source = Objects.requireNonNull(source, "source");
        audience = Objects.requireNonNull(audience, "audience");
        opusFrame = Arrays.copyOf(Objects.requireNonNull(opusFrame, "opusFrame"), opusFrame.length);
    }

    @Override
    public byte[] opusFrame() {
        // Every call allocates a new copy, so repeated readers should keep the result.
        return Arrays.copyOf(opusFrame, opusFrame.length);
    }
}
