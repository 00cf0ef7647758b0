// Stand-in for Simple Voice Chat's plugin API: audio heard from a position.
package de.maxhenkel.voicechat.api.packets;

import de.maxhenkel.voicechat.api.Position;

public interface LocationalSoundPacket extends SoundPacket {
    Position getPosition();

    float getDistance();

    interface Builder extends SoundPacket.Builder<Builder, LocationalSoundPacket> {
        Builder position(Position position);

        Builder distance(float distance);
    }
}
