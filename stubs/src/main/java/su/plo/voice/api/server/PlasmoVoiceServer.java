// Stand-in for Plasmo Voice's PlasmoVoiceServer: the running voice server that add-ons get injected.
package su.plo.voice.api.server;

import su.plo.slib.api.server.McServerLib;
import su.plo.voice.api.addon.AddonsLoader;
import su.plo.voice.api.encryption.Encryption;
import su.plo.voice.api.event.EventBus;
import su.plo.voice.api.server.audio.line.ServerSourceLineManager;
import su.plo.voice.api.server.connection.TcpPacketManager;
import su.plo.voice.api.server.player.VoiceServerPlayerManager;
import su.plo.voice.api.server.socket.UdpConnectionManager;
import su.plo.voice.standin.StandInAddonsLoader;

public interface PlasmoVoiceServer {
    static AddonsLoader getAddonsLoader() {
        return StandInAddonsLoader.INSTANCE;
    }

    EventBus getEventBus();

    VoiceServerPlayerManager getPlayerManager();

    UdpConnectionManager getUdpConnectionManager();

    TcpPacketManager getTcpPacketManager();

    ServerSourceLineManager getSourceLineManager();

    McServerLib getMinecraftServer();

    Encryption getDefaultEncryption();
}
