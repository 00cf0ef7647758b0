/*
 * Tests that enabling and disabling the plugin starts and stops its adapters, and what happens
 * when the VoiceCraft login fails. The first test writes a target properties file into a temp dir
 * and passes it ahead of the build classes, so that file is the one found. It then enables both
 * adapters and checks three things: the Simple Voice Chat port is held, the Plasmo adapter logs
 * that it cannot start, and one VoiceCraft session exists. After disabling, it checks that the
 * port is free again and no sessions remain. The second test uses a wrong token and checks that
 * the plugin stays enabled, is not connected, and logs the refusal.
 */
package team.avion.paper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginStartTest {

    @Test
    void enableConnectsStartsSupportedAdaptersAndDisableStopsThem(@TempDir Path target) throws Exception {
        // This build claims Simple Voice Chat only, so the enabled Plasmo adapter must stay stopped.
        Files.writeString(target.resolve("voicecraft-target.properties"),
                "target=test\nloader=paper\nminecraft=1.21\nadapter.simple-voice-chat=true\nadapter.plasmo=false\n");
        // A port that was free a moment ago is found here, then handed to the adapter through
        // config.
        int port = StandIns.freeUdpPort();
        try (StandIns standIns = new StandIns()) {
            VoiceCraftJava plugin = standIns.enablePlugin(Map.of(
                    "config.adapters.simple-voice-chat.enabled", true,
                    "config.adapters.simple-voice-chat.bind-host", "127.0.0.1",
                    "config.adapters.simple-voice-chat.port", port,
                    "config.adapters.plasmo.enabled", true), target);

            assertTrue(plugin.isEnabled());
            assertTrue(plugin.isConnected());
            assertEquals(1, standIns.voiceCraft.sessionCount());
            // Binding the same loopback port must fail, which shows the adapter holds it.
            assertThrows(SocketException.class, () -> new DatagramSocket(new InetSocketAddress("127.0.0.1", port)).close());
            assertTrue(standIns.console().stream().anyMatch(line -> line.contains("Plasmo Voice adapter is enabled, but no compatible upstream mod exists")));
            assertFalse(standIns.console().stream().anyMatch(line -> line.contains("Started the Plasmo")));

            standIns.server.getPluginManager().disablePlugin(plugin);
            assertFalse(plugin.isEnabled());
            // Binding now succeeds, so disabling released the port.
            new DatagramSocket(new InetSocketAddress("127.0.0.1", port)).close();
            assertEquals(0, standIns.voiceCraft.sessionCount());
        }
    }

    @Test
    void wrongLoginTokenLeavesThePluginRunningButNotConnected() throws Exception {
        // StandIns always logs the plugin in with "secret", so a VoiceCraft expecting "another
        // token" refuses it.
        try (StandIns standIns = new StandIns("another token")) {
            VoiceCraftJava plugin = standIns.enablePlugin(Map.of());

            assertTrue(plugin.isEnabled());
            assertFalse(plugin.isConnected());
            assertTrue(standIns.console().stream().anyMatch(line -> line.contains("VoiceCraft refused the login: invalid login token")));
        }
    }
}
