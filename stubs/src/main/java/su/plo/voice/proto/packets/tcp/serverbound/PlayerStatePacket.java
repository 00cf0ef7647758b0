// Stand-in for Plasmo Voice's PlayerStatePacket: a client's voice and microphone state.
package su.plo.voice.proto.packets.tcp.serverbound;

public final class PlayerStatePacket {
    private final boolean voiceDisabled;
    private final boolean microphoneMuted;

    public PlayerStatePacket(boolean voiceDisabled, boolean microphoneMuted) {
        this.voiceDisabled = voiceDisabled;
        this.microphoneMuted = microphoneMuted;
    }

    public boolean isVoiceDisabled() {
        return voiceDisabled;
    }

    public boolean isMicrophoneMuted() {
        return microphoneMuted;
    }

    @Override
    public String toString() {
        return "PlayerStatePacket{voiceDisabled=" + voiceDisabled + ", microphoneMuted=" + microphoneMuted + "}";
    }
}
