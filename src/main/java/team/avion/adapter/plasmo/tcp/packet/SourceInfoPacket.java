/*
 * Write-only wrapper whose body is exactly one PlayerSourceInfo encoding; read throws
 * UnsupportedOperationException.
 */
package team.avion.adapter.plasmo.tcp.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import team.avion.adapter.plasmo.PlasmoPacket;
import team.avion.adapter.plasmo.data.PlayerSourceInfo;

public final class SourceInfoPacket implements PlasmoPacket {
    private PlayerSourceInfo sourceInfo;

    public SourceInfoPacket() {
    }

    public SourceInfoPacket(PlayerSourceInfo sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    /**
     * Returns the info as passed to the constructor, or null for a no-arg instance, since read
     * never sets it.
     */
    public PlayerSourceInfo sourceInfo() {
        return sourceInfo;
    }

    @Override
    public void read(DataInput in) throws IOException {
        throw new UnsupportedOperationException("SourceInfoPacket decoding is not used by VoiceCraft.Java");
    }

    @Override
    public void write(DataOutput out) throws IOException {
        sourceInfo.write(out);
    }
}
