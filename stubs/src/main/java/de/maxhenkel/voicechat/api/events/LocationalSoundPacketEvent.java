// Stand-in for Simple Voice Chat's plugin API: a locational sound packet is about to be sent to one receiver.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;

public interface LocationalSoundPacketEvent {
    LocationalSoundPacket getPacket();

    VoicechatConnection getReceiverConnection();

    boolean isCancelled();

    void cancel();
}
