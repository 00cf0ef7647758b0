// Stand-in for Simple Voice Chat's packet classes: the sound and microphone packets, their builders, positions.
package de.maxhenkel.voicechat.standin;

import java.util.Objects;
import java.util.UUID;

import de.maxhenkel.voicechat.api.Position;
import de.maxhenkel.voicechat.api.packets.EntitySoundPacket;
import de.maxhenkel.voicechat.api.packets.LocationalSoundPacket;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;
import de.maxhenkel.voicechat.api.packets.PacketBuilders;
import de.maxhenkel.voicechat.api.packets.SoundPacket;
import de.maxhenkel.voicechat.api.packets.StaticSoundPacket;

/** The packets are records whose components are named like the getters they implement. */
final class StandInPackets implements PacketBuilders {
    /** The distance a player's voice carries, as the stand-in server is configured. */
    static final float VOICE_DISTANCE = 48.0f;

    /**
     * Builds packet records from plain mutable builder fields, checking only that the channel, the
     * sender and the type's entity UUID or position are set. Opus data defaults to an empty array
     * and is stored as the very array passed in, and distance defaults to the fixed
     * VOICE_DISTANCE. Microphone.entitySoundPacketBuilder uses the speaker's UUID as channel,
     * sender and entity.
     */
    @Override
    public EntitySoundPacket.Builder entitySoundPacketBuilder() {
        return new EntityBuilder();
    }

    @Override
    public LocationalSoundPacket.Builder locationalSoundPacketBuilder() {
        return new LocationalBuilder();
    }

    @Override
    public StaticSoundPacket.Builder staticSoundPacketBuilder() {
        return new StaticBuilder();
    }

    record Point(double getX, double getY, double getZ) implements Position {
    }

    record Microphone(UUID sender, byte[] getOpusEncodedData, long sequenceNumber) implements MicrophonePacket {
        @Override
        public EntitySoundPacket.Builder entitySoundPacketBuilder() {
            return new EntityBuilder().channelId(sender).sender(sender).entityUuid(sender)
                    .opusEncodedData(getOpusEncodedData).sequenceNumber(sequenceNumber);
        }
    }

    record Entity(UUID getChannelId, UUID getSender, byte[] getOpusEncodedData, long getSequenceNumber,
                  String getCategory, UUID getEntityUuid, float getDistance, boolean isWhispering)
            implements EntitySoundPacket {
    }

    record Locational(UUID getChannelId, UUID getSender, byte[] getOpusEncodedData, long getSequenceNumber,
                      String getCategory, Position getPosition, float getDistance) implements LocationalSoundPacket {
    }

    record Static(UUID getChannelId, UUID getSender, byte[] getOpusEncodedData, long getSequenceNumber,
                  String getCategory) implements StaticSoundPacket {
    }

    /** What all builders share; a packet needs a channel and a sender. */
    private abstract static class Builder<T extends SoundPacket.Builder<T, P>, P extends SoundPacket>
            implements SoundPacket.Builder<T, P> {
        UUID channelId;
        UUID sender;
        byte[] opus = new byte[0];
        long sequenceNumber;
        String category;

        abstract T self();

        @Override
        public T channelId(UUID value) {
            channelId = value;
            return self();
        }

        @Override
        public T sender(UUID value) {
            sender = value;
            return self();
        }

        @Override
        public T opusEncodedData(byte[] value) {
            opus = value;
            return self();
        }

        @Override
        public T sequenceNumber(long value) {
            sequenceNumber = value;
            return self();
        }

        @Override
        public T category(String value) {
            category = value;
            return self();
        }

        void check() {
            Objects.requireNonNull(channelId, "channelId");
            Objects.requireNonNull(sender, "sender");
        }
    }

    private static final class EntityBuilder extends Builder<EntitySoundPacket.Builder, EntitySoundPacket>
            implements EntitySoundPacket.Builder {
        private UUID entityUuid;
        private boolean whispering;
        private float distance = VOICE_DISTANCE;

        @Override
        EntitySoundPacket.Builder self() {
            return this;
        }

        @Override
        public EntitySoundPacket.Builder entityUuid(UUID value) {
            entityUuid = value;
            return this;
        }

        @Override
        public EntitySoundPacket.Builder whispering(boolean value) {
            whispering = value;
            return this;
        }

        @Override
        public EntitySoundPacket.Builder distance(float value) {
            distance = value;
            return this;
        }

        @Override
        public EntitySoundPacket build() {
            check();
            Objects.requireNonNull(entityUuid, "entityUuid");
            return new Entity(channelId, sender, opus, sequenceNumber, category, entityUuid, distance, whispering);
        }
    }

    private static final class LocationalBuilder extends Builder<LocationalSoundPacket.Builder, LocationalSoundPacket>
            implements LocationalSoundPacket.Builder {
        private Position position;
        private float distance = VOICE_DISTANCE;

        @Override
        LocationalSoundPacket.Builder self() {
            return this;
        }

        @Override
        public LocationalSoundPacket.Builder position(Position value) {
            position = value;
            return this;
        }

        @Override
        public LocationalSoundPacket.Builder distance(float value) {
            distance = value;
            return this;
        }

        @Override
        public LocationalSoundPacket build() {
            check();
            Objects.requireNonNull(position, "position");
            return new Locational(channelId, sender, opus, sequenceNumber, category, position, distance);
        }
    }

    private static final class StaticBuilder extends Builder<StaticSoundPacket.Builder, StaticSoundPacket>
            implements StaticSoundPacket.Builder {
        @Override
        StaticSoundPacket.Builder self() {
            return this;
        }

        @Override
        public StaticSoundPacket build() {
            check();
            return new Static(channelId, sender, opus, sequenceNumber, category);
        }
    }
}
