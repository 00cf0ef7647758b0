// Stand-in for Simple Voice Chat's plugin API: audio heard without a direction.
package de.maxhenkel.voicechat.api.packets;

public interface StaticSoundPacket extends SoundPacket {
    interface Builder extends SoundPacket.Builder<Builder, StaticSoundPacket> {
    }
}
