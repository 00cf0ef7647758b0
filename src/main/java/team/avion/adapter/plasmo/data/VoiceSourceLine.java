/*
 * Encodes a source line's display strings, its default volume as an eight-byte double and its
 * weight, then an optional list of player profiles.
 */
package team.avion.adapter.plasmo.data;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;

public record VoiceSourceLine(
        String name,
        String translation,
        String icon,
        double defaultVolume,
        int weight,
        Collection<McGameProfile> players
) {
    public void write(DataOutput out) throws IOException {
        out.writeUTF(name);
        out.writeUTF(translation);
        out.writeUTF(icon);
        out.writeDouble(defaultVolume);
        out.writeInt(weight);
        // A null players collection writes just false; an empty one writes true followed by a
        // count of 0.
        out.writeBoolean(players != null);
        if (players != null) {
            out.writeInt(players.size());
            for (McGameProfile player : players) {
                player.write(out);
            }
        }
    }
}
