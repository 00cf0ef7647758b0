/*
 * Write-only packet whose body is exactly one VoiceSourceLine encoding, including its optional
 * player list; read throws UnsupportedOperationException.
 */
package team.avion.adapter.plasmo.tcp.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import team.avion.adapter.plasmo.PlasmoPacket;
import team.avion.adapter.plasmo.data.VoiceSourceLine;

public final class SourceLineRegisterPacket implements PlasmoPacket {
    private VoiceSourceLine sourceLine;

    /**
     * Leaves sourceLine null; write dereferences it, so only instances from the one-argument
     * constructor can be sent.
     */
    public SourceLineRegisterPacket() {
    }

    public SourceLineRegisterPacket(VoiceSourceLine sourceLine) {
        this.sourceLine = sourceLine;
    }

    @Override
    public void read(DataInput in) throws IOException {
        throw new UnsupportedOperationException("SourceLineRegisterPacket decoding is not used by VoiceCraft.Java");
    }

    @Override
    public void write(DataOutput out) throws IOException {
        sourceLine.write(out);
    }
}
