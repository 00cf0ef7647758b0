/*
 * Encodes a player's voice status: the UUID via PlasmoPacketUtil, the nick as modified UTF-8, then
 * the muted, voice-disabled and microphone-muted flags as one byte each, in that order.
 */
package team.avion.adapter.plasmo.data;

import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

import team.avion.adapter.plasmo.PlasmoPacketUtil;

public record VoicePlayerInfo(UUID playerId, String playerNick, boolean muted, boolean voiceDisabled, boolean microphoneMuted) {
    public void write(DataOutput out) throws IOException {
        PlasmoPacketUtil.writeUuid(out, playerId);
        out.writeUTF(playerNick);
        out.writeBoolean(muted);
        out.writeBoolean(voiceDisabled);
        out.writeBoolean(microphoneMuted);
    }
}
