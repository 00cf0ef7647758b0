// Stand-in for Plasmo Voice's VoicePlayerInfo: a player entry shown on voice clients.
package su.plo.voice.proto.data.player;

import java.util.UUID;

public final class VoicePlayerInfo {
    private final UUID playerId;
    private final String playerNick;
    private final boolean muted;
    private final boolean voiceDisabled;
    private final boolean microphoneMuted;

    public VoicePlayerInfo(UUID playerId, String playerNick, boolean muted, boolean voiceDisabled,
                           boolean microphoneMuted) {
        this.playerId = playerId;
        this.playerNick = playerNick;
        this.muted = muted;
        this.voiceDisabled = voiceDisabled;
        this.microphoneMuted = microphoneMuted;
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getPlayerNick() {
        return playerNick;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isVoiceDisabled() {
        return voiceDisabled;
    }

    public boolean isMicrophoneMuted() {
        return microphoneMuted;
    }

    @Override
    public String toString() {
        return "VoicePlayerInfo{" + playerId + ", " + playerNick + ", muted=" + muted + ", voiceDisabled="
                + voiceDisabled + ", microphoneMuted=" + microphoneMuted + "}";
    }
}
