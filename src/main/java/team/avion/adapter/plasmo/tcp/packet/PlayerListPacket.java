/*
 * Write-only packet listing players: an int count followed by each VoicePlayerInfo encoding; read
 * throws UnsupportedOperationException.
 */
package team.avion.adapter.plasmo.tcp.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

import team.avion.adapter.plasmo.PlasmoPacket;
import team.avion.adapter.plasmo.data.VoicePlayerInfo;

public final class PlayerListPacket implements PlasmoPacket {
    /**
     * Defaults to an empty list, so a no-arg instance writes a count of 0 and no entries.
     */
    private Collection<VoicePlayerInfo> players = List.of();

    public PlayerListPacket() {
    }

    public PlayerListPacket(Collection<VoicePlayerInfo> players) {
        this.players = players;
    }

    @Override
    public void read(DataInput in) throws IOException {
        throw new UnsupportedOperationException("PlayerListPacket decoding is not used by VoiceCraft.Java");
    }

    @Override
    public void write(DataOutput out) throws IOException {
        // The count is taken before iterating, so the collection must not change during write or
        // the count and entries disagree.
        out.writeInt(players.size());
        for (VoicePlayerInfo player : players) {
            player.write(out);
        }
    }
}
