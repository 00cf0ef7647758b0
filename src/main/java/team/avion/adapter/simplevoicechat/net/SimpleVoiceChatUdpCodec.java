/*
 * Frames Simple Voice Chat UDP datagrams. decodeClient checks the magic byte, reads the sender's
 * UUID, looks up that player's secret through SecretResolver, decrypts the length-prefixed body
 * and dispatches on its first byte to a typed packet, wrapped with the sender's address.
 * encodeServer writes the type id and body, encrypts them with the given secret and frames them as
 * magic byte plus length-prefixed ciphertext, without the UUID that client frames carry.
 */
package team.avion.adapter.simplevoicechat.net;

import java.net.SocketAddress;
import java.util.UUID;

public final class SimpleVoiceChatUdpCodec {
    public static final byte MAGIC = (byte) 0xFF;
    /**
     * Largest ciphertext length accepted from a client, enforced by readByteArray.
     */
    public static final int MAX_ENCRYPTED_PACKET_SIZE = 4096;

    public SimpleVoiceChatUdpEnvelope decodeClient(byte[] raw, SocketAddress remoteAddress, SecretResolver secrets) throws Exception {
        SimpleVoiceChatBuffer outer = new SimpleVoiceChatBuffer(raw);
        if (outer.readByte() != MAGIC) {
            throw new IllegalArgumentException("Invalid Simple Voice Chat UDP magic");
        }

        UUID playerId = outer.readUuid();
        SimpleVoiceChatSecret secret = secrets.secretFor(playerId);
        // A null from the resolver means the player has no secret; the datagram is rejected before
        // any decryption.
        if (secret == null) {
            throw new IllegalArgumentException("No Simple Voice Chat secret for " + playerId);
        }

        byte[] encrypted = outer.readByteArray(MAX_ENCRYPTED_PACKET_SIZE);
        SimpleVoiceChatBuffer inner = new SimpleVoiceChatBuffer(secret.decrypt(encrypted));
        // The id is read unsigned, so a byte 0xF0 becomes 240 and fails in byId instead of going
        // negative.
        SimpleVoiceChatPacketType type = SimpleVoiceChatPacketType.byId(Byte.toUnsignedInt(inner.readByte()));
        return new SimpleVoiceChatUdpEnvelope(playerId, readPacket(type, inner), remoteAddress);
    }

    public byte[] encodeServer(SimpleVoiceChatUdpPacket packet, SimpleVoiceChatSecret secret) throws Exception {
        SimpleVoiceChatBuffer inner = new SimpleVoiceChatBuffer();
        inner.writeByte(packet.type().id());
        writePacket(packet, inner);

        byte[] encrypted = secret.encrypt(inner.toByteArray());
        SimpleVoiceChatBuffer outer = new SimpleVoiceChatBuffer();
        outer.writeByte(MAGIC);
        outer.writeByteArray(encrypted);
        return outer.toByteArray();
    }

    private SimpleVoiceChatUdpPacket readPacket(SimpleVoiceChatPacketType type, SimpleVoiceChatBuffer input) {
        return switch (type) {
            // Arguments evaluate left to right, which fixes the read order: payload, sequence
            // number, whisper flag.
            case MIC -> new MicPacket(input.readByteArray(MicPacket.MAX_OPUS_PAYLOAD_SIZE), input.readLong(), input.readBoolean());
            case AUTHENTICATE -> {
                UUID playerId = input.readUuid();
                yield new AuthenticatePacket(playerId, SimpleVoiceChatSecret.of(input.readBytes(16)));
            }
            case KEEP_ALIVE, CONNECTION_CHECK, AUTHENTICATE_ACK, CONNECTION_CHECK_ACK -> new SimplePacket(type);
            // Fields are read in the order writePacket writes them, except that the trailing flag
            // byte is not read and whispering is fixed at false.
            case PLAYER_SOUND -> new PlayerSoundPacket(
                    input.readUuid(),
                    input.readUuid(),
                    input.readByteArray(MicPacket.MAX_OPUS_PAYLOAD_SIZE),
                    input.readLong(),
                    false,
                    Float.intBitsToFloat(input.readInt())
            );
        };
    }

    private void writePacket(SimpleVoiceChatUdpPacket packet, SimpleVoiceChatBuffer output) {
        if (packet instanceof MicPacket micPacket) {
            output.writeByteArray(micPacket.data());
            output.writeLong(micPacket.sequenceNumber());
            output.writeBoolean(micPacket.whispering());
        } else if (packet instanceof PlayerSoundPacket playerSoundPacket) {
            output.writeUuid(playerSoundPacket.channelId());
            output.writeUuid(playerSoundPacket.sender());
            output.writeByteArray(playerSoundPacket.data());
            output.writeLong(playerSoundPacket.sequenceNumber());
            output.writeInt(Float.floatToIntBits(playerSoundPacket.distance()));
            // Bit 0 carries whispering; all other bits stay zero.
            byte flags = 0;
            if (playerSoundPacket.whispering()) {
                flags |= 1;
            }
            output.writeByte(flags);
        } else if (packet instanceof AuthenticatePacket authenticatePacket) {
            output.writeUuid(authenticatePacket.playerId());
            // Written without a length prefix; decoding reads exactly 16 bytes here.
            output.writeBytes(authenticatePacket.secret().value());
        }
    }

    /**
     * Supplies the secret used to decrypt a player's datagram; returning null rejects it.
     */
    public interface SecretResolver {
        SimpleVoiceChatSecret secretFor(UUID playerId);
    }
}
