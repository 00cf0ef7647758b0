/*
 * Encodes one player-bound audio source in a fixed field order that the reader must match, ending
 * with the nested VoicePlayerInfo encoding.
 */
package team.avion.adapter.plasmo.data;

import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

import team.avion.adapter.plasmo.PlasmoPacketUtil;

public record PlayerSourceInfo(
        String addonId,
        UUID sourceId,
        UUID lineId,
        String sourceName,
        byte state,
        boolean stereo,
        boolean iconVisible,
        int angle,
        VoicePlayerInfo playerInfo
) {
    public void write(DataOutput out) throws IOException {
        // A constant type tag is written first, before any field.
        out.writeUTF("PLAYER");
        out.writeUTF(addonId);
        PlasmoPacketUtil.writeUuid(out, sourceId);
        // A null name writes only a false flag; otherwise the flag is true and the name follows.
        out.writeBoolean(sourceName != null);
        if (sourceName != null) {
            out.writeUTF(sourceName);
        }
        out.writeByte(state);
        out.writeBoolean(true);
        writeOpusCodec(out);
        out.writeBoolean(stereo);
        PlasmoPacketUtil.writeUuid(out, lineId);
        out.writeBoolean(iconVisible);
        out.writeInt(angle);
        playerInfo.write(out);
    }

    /**
     * The int 2 must equal the number of key/value string pairs written after it.
     */
    private void writeOpusCodec(DataOutput out) throws IOException {
        out.writeUTF("opus");
        out.writeInt(2);
        out.writeUTF("mode");
        out.writeUTF("VOIP");
        out.writeUTF("bitrate");
        out.writeUTF("48000");
    }
}
