// Stand-in for Simple Voice Chat's plugin API: one packet of a client's microphone audio.
package de.maxhenkel.voicechat.api.packets;

public interface MicrophonePacket {
    byte[] getOpusEncodedData();

    /** A builder of the entity sound packet the server makes of this packet (speaker, audio, sequence number set). */
    EntitySoundPacket.Builder entitySoundPacketBuilder();
}
