// Stand-in for Plasmo Voice's server audio sources: each kind records the frames and ends it sends.
package su.plo.voice.standin;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import su.plo.slib.api.server.entity.McServerEntity;
import su.plo.slib.api.server.position.ServerPos3d;
import su.plo.voice.api.server.audio.line.ServerSourceLine;
import su.plo.voice.api.server.audio.source.ServerAudioSource;
import su.plo.voice.api.server.audio.source.ServerBroadcastSource;
import su.plo.voice.api.server.audio.source.ServerDirectSource;
import su.plo.voice.api.server.audio.source.ServerEntitySource;
import su.plo.voice.api.server.audio.source.ServerPlayerSource;
import su.plo.voice.api.server.audio.source.ServerProximitySource;
import su.plo.voice.api.server.audio.source.ServerStaticSource;
import su.plo.voice.api.server.event.audio.source.ServerSourceAudioPacketEvent;
import su.plo.voice.api.server.player.VoicePlayer;
import su.plo.voice.api.server.player.VoiceServerPlayer;
import su.plo.voice.proto.data.audio.source.SourceInfo;
import su.plo.voice.proto.packets.udp.clientbound.SourceAudioPacket;

public abstract class StandInSource implements ServerAudioSource<SourceInfo> {
    /**
     * A frame the source sent: the encrypted data as sent, the same data decrypted with the
     * server's key (null when it does not decrypt), its sequence number and distance (0 for
     * direct and broadcast sources).
     */
    public record SentFrame(byte[] encrypted, byte[] opus, long sequence, short distance) {
    }

    private final UUID id = UUID.randomUUID();
    private final StandInVoiceServer server;
    private final ServerSourceLine line;
    private final boolean stereo;
    private final List<SentFrame> frames = new CopyOnWriteArrayList<>();
    private final List<Long> ends = new CopyOnWriteArrayList<>();

    StandInSource(StandInVoiceServer server, ServerSourceLine line, boolean stereo) {
        this.server = server;
        this.line = line;
        this.stereo = stereo;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public ServerSourceLine getLine() {
        return line;
    }

    @Override
    public CompletableFuture<SourceInfo> resolveSourceInfo() {
        return CompletableFuture.completedFuture(new SourceInfo(stereo));
    }

    /** Stand-in surface: the frames this source sent (not those cancelled by a listener), oldest first. */
    public List<SentFrame> sentFrames() {
        return List.copyOf(frames);
    }

    /** Stand-in surface: the sequence numbers of the audio ends this source sent, oldest first. */
    public List<Long> sentEnds() {
        return List.copyOf(ends);
    }

    /** Fires ServerSourceAudioPacketEvent and, unless a listener cancelled it, records the frame as sent. */
    boolean sendFrame(byte[] encrypted, long sequence, short distance) {
        byte[] data = encrypted.clone();
        ServerSourceAudioPacketEvent event = server.events()
                .fire(new ServerSourceAudioPacketEvent(this, new SourceAudioPacket(data, sequence), distance));
        if (event.isCancelled()) {
            return false;
        }
        // Frames are only recorded here and never reach a client, unlike Plasmo Voice, whose
        // sources send each frame on to the listening players.
        frames.add(new SentFrame(data, server.decryptOrNull(data), sequence, distance));
        return true;
    }

    boolean sendEnd(long sequence) {
        ends.add(sequence);
        return true;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + id + ", line=" + line.getName() + "}";
    }

    abstract static class Proximity extends StandInSource implements ServerProximitySource<SourceInfo> {
        Proximity(StandInVoiceServer server, ServerSourceLine line, boolean stereo) {
            super(server, line, stereo);
        }

        @Override
        public boolean sendAudioFrame(byte[] encryptedFrame, long sequenceNumber, short distance) {
            return sendFrame(encryptedFrame, sequenceNumber, distance);
        }

        @Override
        public boolean sendAudioEnd(long sequenceNumber, short distance) {
            // The distance is ignored in this stub, unlike Plasmo Voice, which uses it to pick the
            // players who receive the audio end.
            return sendEnd(sequenceNumber);
        }
    }

    static final class PlayerSource extends Proximity implements ServerPlayerSource {
        private final VoiceServerPlayer player;

        PlayerSource(StandInVoiceServer server, ServerSourceLine line, boolean stereo, VoiceServerPlayer player) {
            super(server, line, stereo);
            StandInMinecraft.bukkit(player.getInstance());
            this.player = player;
        }

        @Override
        public VoiceServerPlayer getPlayer() {
            return player;
        }

        @Override
        public ServerPos3d getPosition() {
            return StandInMinecraft.position(StandInMinecraft.bukkit(player.getInstance()));
        }
    }

    static final class EntitySource extends Proximity implements ServerEntitySource {
        private final McServerEntity entity;

        EntitySource(StandInVoiceServer server, ServerSourceLine line, boolean stereo, McServerEntity entity) {
            super(server, line, stereo);
            StandInMinecraft.bukkit(entity);
            this.entity = entity;
        }

        @Override
        public McServerEntity getEntity() {
            return entity;
        }

        @Override
        public ServerPos3d getPosition() {
            return StandInMinecraft.position(StandInMinecraft.bukkit(entity));
        }
    }

    static final class StaticSource extends Proximity implements ServerStaticSource {
        private final ServerPos3d position;

        StaticSource(StandInVoiceServer server, ServerSourceLine line, boolean stereo, ServerPos3d position) {
            super(server, line, stereo);
            this.position = position;
        }

        @Override
        public ServerPos3d getPosition() {
            return position;
        }
    }

    abstract static class Direct extends StandInSource {
        Direct(StandInVoiceServer server, ServerSourceLine line, boolean stereo) {
            super(server, line, stereo);
        }

        public boolean sendAudioFrame(byte[] encryptedFrame, long sequenceNumber) {
            return sendFrame(encryptedFrame, sequenceNumber, (short) 0);
        }

        public boolean sendAudioEnd(long sequenceNumber) {
            return sendEnd(sequenceNumber);
        }
    }

    static final class DirectSource extends Direct implements ServerDirectSource {
        private final VoiceServerPlayer player;

        DirectSource(StandInVoiceServer server, ServerSourceLine line, boolean stereo, VoiceServerPlayer player) {
            super(server, line, stereo);
            this.player = player;
        }

        @Override
        public VoiceServerPlayer getPlayer() {
            return player;
        }
    }

    static final class BroadcastSource extends Direct implements ServerBroadcastSource {
        private volatile Set<VoicePlayer> players = Set.of();

        BroadcastSource(StandInVoiceServer server, ServerSourceLine line, boolean stereo) {
            super(server, line, stereo);
        }

        @Override
        public Set<VoicePlayer> getPlayers() {
            return players;
        }

        @Override
        public void setPlayers(Collection<? extends VoicePlayer> players) {
            this.players = Set.copyOf(players);
        }
    }
}
