/*
 * Write-only packet whose body is exactly one VoicePlayerInfo encoding; read throws
 * UnsupportedOperationException.
 */
package team.avion.adapter.plasmo.tcp.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import team.avion.adapter.plasmo.PlasmoPacket;
import team.avion.adapter.plasmo.data.VoicePlayerInfo;

public final class PlayerInfoUpdatePacket implements PlasmoPacket {
    private VoicePlayerInfo playerInfo;

    /**
     * Leaves playerInfo null; write dereferences it, so send only instances made with the
     * one-argument constructor.
     */
    public PlayerInfoUpdatePacket() {
    }

    public PlayerInfoUpdatePacket(VoicePlayerInfo playerInfo) {
        this.playerInfo = playerInfo;
    }

    @Override
    public void read(DataInput in) throws IOException {
        throw new UnsupportedOperationException("PlayerInfoUpdatePacket decoding is not used by VoiceCraft.Java");
    }

    @Override
    public void write(DataOutput out) throws IOException {
        playerInfo.write(out);
    }
}
