// Stand-in for Plasmo Voice's ServerProximitySource: a source heard around a position.
package su.plo.voice.api.server.audio.source;

import su.plo.slib.api.server.position.ServerPos3d;
import su.plo.voice.proto.data.audio.source.SourceInfo;

public interface ServerProximitySource<S extends SourceInfo> extends ServerAudioSource<S> {
    ServerPos3d getPosition();

    /** Sends an encrypted audio frame heard up to that distance; false when an event listener cancelled it. */
    boolean sendAudioFrame(byte[] encryptedFrame, long sequenceNumber, short distance);

    boolean sendAudioEnd(long sequenceNumber, short distance);
}
