/*
 * Contract for packets that decode themselves from a DataInput and encode themselves into a
 * DataOutput.
 */
package team.avion.adapter.plasmo;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface PlasmoPacket {
    void read(DataInput in) throws IOException;

    void write(DataOutput out) throws IOException;
}
