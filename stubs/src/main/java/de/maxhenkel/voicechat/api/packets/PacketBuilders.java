// Stand-in for Simple Voice Chat's plugin API: what VoicechatServerApi.createPacket() returns.
package de.maxhenkel.voicechat.api.packets;

public interface PacketBuilders {
    EntitySoundPacket.Builder entitySoundPacketBuilder();

    LocationalSoundPacket.Builder locationalSoundPacketBuilder();

    StaticSoundPacket.Builder staticSoundPacketBuilder();
}
