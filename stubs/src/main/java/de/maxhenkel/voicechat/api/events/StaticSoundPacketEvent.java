// Stand-in for Simple Voice Chat's plugin API: a static sound packet is about to be sent to one receiver.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

public interface StaticSoundPacketEvent {
    StaticSoundPacket getPacket();

    VoicechatConnection getReceiverConnection();

    boolean isCancelled();

    void cancel();
}
