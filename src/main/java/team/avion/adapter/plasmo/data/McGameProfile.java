/*
 * Encodes a player's id and name: the UUID through PlasmoPacketUtil, then the name as
 * length-prefixed modified UTF-8, then a fixed int 0.
 */
package team.avion.adapter.plasmo.data;

import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

import team.avion.adapter.plasmo.PlasmoPacketUtil;

public record McGameProfile(UUID id, String name) {
    public void write(DataOutput out) throws IOException {
        PlasmoPacketUtil.writeUuid(out, id);
        out.writeUTF(name);
        out.writeInt(0);
    }
}
