// Stand-in for Plasmo Voice's PlayerInfoUpdatePacket: tells clients about a voice player.
package su.plo.voice.proto.packets.tcp.clientbound;

import su.plo.voice.proto.data.player.VoicePlayerInfo;

public final class PlayerInfoUpdatePacket {
    private final VoicePlayerInfo playerInfo;

    public PlayerInfoUpdatePacket(VoicePlayerInfo playerInfo) {
        this.playerInfo = playerInfo;
    }

    public VoicePlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    @Override
    public String toString() {
        return "PlayerInfoUpdatePacket{" + playerInfo + "}";
    }
}
