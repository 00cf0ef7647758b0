// Stand-in for Plasmo Voice's BaseServerDirectSource: a source heard by chosen players, without distance.
package su.plo.voice.api.server.audio.source;

import su.plo.voice.proto.data.audio.source.SourceInfo;

public interface BaseServerDirectSource<S extends SourceInfo> extends ServerAudioSource<S> {
    /** Sends an encrypted audio frame; false when an event listener cancelled it. */
    boolean sendAudioFrame(byte[] encryptedFrame, long sequenceNumber);

    boolean sendAudioEnd(long sequenceNumber);
}
