// Stand-in for Plasmo Voice's ServerDirectSource: a source heard by one player.
package su.plo.voice.api.server.audio.source;

import su.plo.voice.api.server.player.VoiceServerPlayer;
import su.plo.voice.proto.data.audio.source.SourceInfo;

public interface ServerDirectSource extends BaseServerDirectSource<SourceInfo> {
    VoiceServerPlayer getPlayer();
}
