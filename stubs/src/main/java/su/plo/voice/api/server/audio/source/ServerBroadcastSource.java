// Stand-in for Plasmo Voice's ServerBroadcastSource: a source heard by a set of players (empty: everyone).
package su.plo.voice.api.server.audio.source;

import java.util.Collection;
import java.util.Set;

import su.plo.voice.api.server.player.VoicePlayer;
import su.plo.voice.proto.data.audio.source.SourceInfo;

public interface ServerBroadcastSource extends BaseServerDirectSource<SourceInfo> {
    Set<VoicePlayer> getPlayers();

    void setPlayers(Collection<? extends VoicePlayer> players);
}
