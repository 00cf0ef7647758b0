// Stand-in for Simple Voice Chat's plugin API: an entity sound packet is about to be sent to one receiver.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;

public interface EntitySoundPacketEvent {
    EntitySoundPacket getPacket();

    VoicechatConnection getReceiverConnection();

    boolean isCancelled();

    void cancel();
}
