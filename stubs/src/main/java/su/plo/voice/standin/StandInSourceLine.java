// Stand-in for Plasmo Voice's server source line: creates the sources of one named line.
package su.plo.voice.standin;

import su.plo.slib.api.server.entity.McServerEntity;
import su.plo.slib.api.server.position.ServerPos3d;
import su.plo.voice.api.server.audio.line.ServerSourceLine;
import su.plo.voice.api.server.audio.source.ServerBroadcastSource;
import su.plo.voice.api.server.audio.source.ServerDirectSource;
import su.plo.voice.api.server.audio.source.ServerEntitySource;
import su.plo.voice.api.server.audio.source.ServerPlayerSource;
import su.plo.voice.api.server.audio.source.ServerStaticSource;
import su.plo.voice.api.server.player.VoiceServerPlayer;

final class StandInSourceLine implements ServerSourceLine {
    private final StandInVoiceServer server;
    private final String name;

    StandInSourceLine(StandInVoiceServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public ServerPlayerSource createPlayerSource(VoiceServerPlayer player, boolean stereo) {
        return server.added(new StandInSource.PlayerSource(server, this, stereo, player));
    }

    @Override
    public ServerEntitySource createEntitySource(McServerEntity entity, boolean stereo) {
        return server.added(new StandInSource.EntitySource(server, this, stereo, entity));
    }

    @Override
    public ServerStaticSource createStaticSource(ServerPos3d position, boolean stereo) {
        return server.added(new StandInSource.StaticSource(server, this, stereo, position));
    }

    @Override
    public ServerDirectSource createDirectSource(VoiceServerPlayer player, boolean stereo) {
        return server.added(new StandInSource.DirectSource(server, this, stereo, player));
    }

    @Override
    public ServerBroadcastSource createBroadcastSource(boolean stereo) {
        return server.added(new StandInSource.BroadcastSource(server, this, stereo));
    }

    @Override
    public String toString() {
        return "ServerSourceLine{" + name + "}";
    }
}
