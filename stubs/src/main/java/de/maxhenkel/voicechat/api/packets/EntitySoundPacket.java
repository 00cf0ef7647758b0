// Stand-in for Simple Voice Chat's plugin API: audio heard from an entity.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public interface EntitySoundPacket extends SoundPacket {
    UUID getEntityUuid();

    float getDistance();

    interface Builder extends SoundPacket.Builder<Builder, EntitySoundPacket> {
        Builder entityUuid(UUID entityUuid);

        Builder whispering(boolean whispering);

        Builder distance(float distance);
    }
}
