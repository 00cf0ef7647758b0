/*
 * Packet with an empty body: read consumes no bytes and write emits none, so only its type carries
 * meaning.
 */
package team.avion.adapter.plasmo.tcp.packet;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import team.avion.adapter.plasmo.PlasmoPacket;

public final class PlayerInfoRequestPacket implements PlasmoPacket {
    @Override
    public void read(DataInput in) throws IOException {
    }

    @Override
    public void write(DataOutput out) throws IOException {
    }
}
