// Stand-in for Plasmo Voice's ServerPlayerSource: a proximity source at a voice player.
package su.plo.voice.api.server.audio.source;

import su.plo.voice.api.server.player.VoiceServerPlayer;
import su.plo.voice.proto.data.audio.source.SourceInfo;

public interface ServerPlayerSource extends ServerProximitySource<SourceInfo> {
    VoiceServerPlayer getPlayer();
}
