/*
 * Reduces connection flags to one status, checked in order: not connected, then voice disabled
 * (DEAFENED), then microphone muted, then speaking. A null state skips the two state checks.
 */
package team.avion.paper.voicecraft;

import team.avion.adapter.VoiceCraftPlayerState;

enum PlayerVoiceStatus {
    DISCONNECTED,
    CONNECTED,
    SPEAKING,
    MUTED,
    DEAFENED;

    static PlayerVoiceStatus resolve(boolean connected, boolean speaking, VoiceCraftPlayerState state) {
        if (!connected) {
            return DISCONNECTED;
        }
        if (state != null && state.voiceDisabled()) {
            return DEAFENED;
        }
        if (state != null && state.microphoneMuted()) {
            return MUTED;
        }
        return speaking ? SPEAKING : CONNECTED;
    }
}
