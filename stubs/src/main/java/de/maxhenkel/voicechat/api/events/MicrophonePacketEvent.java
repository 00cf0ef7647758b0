// Stand-in for Simple Voice Chat's plugin API: a client sent a microphone packet; cancelling stops its delivery.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

public interface MicrophonePacketEvent {
    VoicechatConnection getSenderConnection();

    MicrophonePacket getPacket();

    boolean isCancelled();

    void cancel();
}
