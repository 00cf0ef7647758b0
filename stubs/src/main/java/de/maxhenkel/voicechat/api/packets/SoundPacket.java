// Stand-in for Simple Voice Chat's plugin API: audio the server sends to a client.
package de.maxhenkel.voicechat.api.packets;

import java.util.UUID;

public interface SoundPacket {
    UUID getChannelId();

    UUID getSender();

    byte[] getOpusEncodedData();

    long getSequenceNumber();

    /** The volume category, or null for none. */
    String getCategory();

    /** What every sound packet builder sets: T is the builder itself, P the packet it builds. */
    interface Builder<T extends Builder<T, P>, P extends SoundPacket> {
        T channelId(UUID channelId);

        T sender(UUID sender);

        T opusEncodedData(byte[] data);

        T sequenceNumber(long sequenceNumber);

        T category(String category);

        P build();
    }
}
