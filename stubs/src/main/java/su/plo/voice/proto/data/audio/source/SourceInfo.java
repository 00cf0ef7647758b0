// Stand-in for Plasmo Voice's SourceInfo: what clients are told about an audio source.
package su.plo.voice.proto.data.audio.source;

public class SourceInfo {
    private final boolean stereo;

    public SourceInfo(boolean stereo) {
        this.stereo = stereo;
    }

    public boolean isStereo() {
        return stereo;
    }
}
