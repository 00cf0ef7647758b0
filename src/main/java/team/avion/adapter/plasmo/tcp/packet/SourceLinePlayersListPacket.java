/*
 * Write-only packet pairing a source line's UUID with its players: the UUID, an int count, then
 * each McGameProfile encoding; read throws UnsupportedOperationException.
 */
package team.avion.adapter.plasmo.tcp.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.UUID;

import team.avion.adapter.plasmo.PlasmoPacket;
import team.avion.adapter.plasmo.PlasmoPacketUtil;
import team.avion.adapter.plasmo.data.McGameProfile;

public final class SourceLinePlayersListPacket implements PlasmoPacket {
    private UUID lineId;
    private Collection<McGameProfile> players;

    public SourceLinePlayersListPacket() {
    }

    public SourceLinePlayersListPacket(UUID lineId, Collection<McGameProfile> players) {
        this.lineId = lineId;
        this.players = players;
    }

    @Override
    public void read(DataInput in) throws IOException {
        throw new UnsupportedOperationException("SourceLinePlayersListPacket decoding is not used by VoiceCraft.Java");
    }

    @Override
    public void write(DataOutput out) throws IOException {
        PlasmoPacketUtil.writeUuid(out, lineId);
        // Unlike VoiceSourceLine there is no presence flag, so players must be non-null; a no-arg
        // instance has null players and write throws NullPointerException at size().
        out.writeInt(players.size());
        for (McGameProfile player : players) {
            player.write(out);
        }
    }
}
