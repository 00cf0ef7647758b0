// Stand-in for Simple Voice Chat's plugin API: the server side of the API (connections, packets, sending).
package de.maxhenkel.voicechat.api;

import java.util.UUID;

import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.PacketBuilders;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

public interface VoicechatServerApi extends VoicechatApi {
    /** The voice chat connection of an online player (made on demand when the player has none), else null. */
    VoicechatConnection getConnectionOf(UUID playerUuid);

    PacketBuilders createPacket();

    Position createPosition(double x, double y, double z);

    /** Fires an EntitySoundPacketEvent for the receiver and, unless it is cancelled, sends the packet. */
    void sendEntitySoundPacketTo(VoicechatConnection connection, EntitySoundPacket packet);

    /** Fires a LocationalSoundPacketEvent for the receiver and, unless it is cancelled, sends the packet. */
    void sendLocationalSoundPacketTo(VoicechatConnection connection, LocationalSoundPacket packet);

    /** Fires a StaticSoundPacketEvent for the receiver and, unless it is cancelled, sends the packet. */
    void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet);
}
