// Stand-in for Simple Voice Chat's server API: connections, packet builders, and add-on sends through the packet events.
package de.maxhenkel.voicechat.standin;

import java.util.UUID;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EntitySoundPacketEvent;
import de.maxhenkel.voicechat.api.events.LocationalSoundPacketEvent;
import de.maxhenkel.voicechat.api.events.StaticSoundPacketEvent;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.PacketBuilders;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

/**
 * Each send method wraps the packet in its event and fires it through StandInEvents on the
 * caller's thread. Unless the event is cancelled, the packet is appended to VoicechatStandIn's
 * per-player record and never reaches a network.
 */
final class StandInApi implements VoicechatServerApi {
    private final VoicechatStandIn voicechat;
    private final StandInEvents events;
    private final PacketBuilders packets = new StandInPackets();

    StandInApi(VoicechatStandIn voicechat, StandInEvents events) {
        this.voicechat = voicechat;
        this.events = events;
    }

    @Override
    public VoicechatConnection getConnectionOf(UUID playerUuid) {
        return voicechat.connectionOf(playerUuid);
    }

    @Override
    public PacketBuilders createPacket() {
        return packets;
    }

    @Override
    public Position createPosition(double x, double y, double z) {
        return new StandInPackets.Point(x, y, z);
    }

    @Override
    public void sendEntitySoundPacketTo(VoicechatConnection connection, EntitySoundPacket packet) {
        send(EntitySoundPacketEvent.class, new StandInEvents.EntitySound(packet, connection));
    }

    @Override
    public void sendLocationalSoundPacketTo(VoicechatConnection connection, LocationalSoundPacket packet) {
        send(LocationalSoundPacketEvent.class, new StandInEvents.LocationalSound(packet, connection));
    }

    @Override
    public void sendStaticSoundPacketTo(VoicechatConnection connection, StaticSoundPacket packet) {
        send(StaticSoundPacketEvent.class, new StandInEvents.StaticSound(packet, connection));
    }

    /** Fires the packet's event for its receiver on this thread; sends the packet unless a handler cancelled it. */
    private void send(Class<?> eventType, StandInEvents.Sound<?> event) {
        if (!events.fire(eventType, event).isCancelled()) {
            voicechat.record(event.getReceiverConnection().getPlayer().getUuid(), event.getPacket());
        }
    }
}
