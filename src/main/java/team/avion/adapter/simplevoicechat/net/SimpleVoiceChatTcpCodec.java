/*
 * Builds and parses Simple Voice Chat TCP message payloads with SimpleVoiceChatBuffer: it decodes
 * a leading int and a boolean state, and encodes the secret handshake, single and bulk player
 * states and state removal. Single and bulk states share the entry layout written by
 * writePlayerState, and the bulk form prefixes the entry count as a four-byte int.
 */
package team.avion.adapter.simplevoicechat.net;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Predicate;

import team.avion.adapter.VoiceCraftEntityIdentity;

public final class SimpleVoiceChatTcpCodec {
    /**
     * The only value this class writes into the codec byte of the secret message.
     */
    private static final int CODEC_VOIP = 0;

    public int decodeRequestSecret(byte[] data) {
        return new SimpleVoiceChatBuffer(data).readInt();
    }

    public boolean decodeUpdateState(byte[] data) {
        return new SimpleVoiceChatBuffer(data).readBoolean();
    }

    public byte[] encodeSecret(SimpleVoiceChatSecret secret, int serverPort, UUID playerId, int mtuSize,
                               double voiceDistance, int keepAliveMillis, String voiceHost, boolean allowRecording) {
        SimpleVoiceChatBuffer output = new SimpleVoiceChatBuffer();
        // Secret bytes go raw with no length prefix, and the order of writes below defines the
        // wire layout, so reordering shifts every later field.
        output.writeBytes(secret.value());
        output.writeInt(serverPort);
        output.writeUuid(playerId);
        output.writeByte(CODEC_VOIP);
        output.writeInt(mtuSize);
        output.writeDouble(voiceDistance);
        output.writeInt(keepAliveMillis);
        output.writeBoolean(false);
        output.writeUtf(voiceHost);
        output.writeBoolean(allowRecording);
        return output.toByteArray();
    }

    public byte[] encodePlayerState(VoiceCraftEntityIdentity identity, boolean disabled, boolean disconnected) {
        SimpleVoiceChatBuffer output = new SimpleVoiceChatBuffer();
        writePlayerState(output, identity, disabled, disconnected);
        return output.toByteArray();
    }

    public byte[] encodePlayerStates(Collection<VoiceCraftEntityIdentity> identities) {
        // Reports every player as voice-enabled.
        return encodePlayerStates(identities, ignored -> false);
    }

    public byte[] encodePlayerStates(Collection<VoiceCraftEntityIdentity> identities, Predicate<UUID> voiceDisabled) {
        SimpleVoiceChatBuffer output = new SimpleVoiceChatBuffer();
        // The count is taken before iterating, so the collection must not change while encoding or
        // the prefix will not match the entries.
        output.writeInt(identities.size());
        for (VoiceCraftEntityIdentity identity : identities) {
            writePlayerState(output, identity, voiceDisabled.test(identity.playerId()), false);
        }
        return output.toByteArray();
    }

    public byte[] encodeRemovePlayerState(UUID playerId) {
        SimpleVoiceChatBuffer output = new SimpleVoiceChatBuffer();
        output.writeUuid(playerId);
        return output.toByteArray();
    }

    private void writePlayerState(SimpleVoiceChatBuffer output, VoiceCraftEntityIdentity identity, boolean disabled, boolean disconnected) {
        output.writeBoolean(disabled);
        output.writeBoolean(disconnected);
        output.writeUuid(identity.playerId());
        output.writeUtf(identity.playerName());
        // Constant false boolean that closes each player-state entry.
        output.writeBoolean(false);
    }
}
