/*
 * Builds a VoiceCraftServer on an ephemeral port with the given login token, and a Server whose
 * plugins folder is in a new temp dir. enablePlugin loads the plugin from target/classes, with any
 * extra paths ahead of it. It then points the config at that VoiceCraft with token "secret", turns
 * managed dependencies off, and applies the test's values last so they override. close() shuts the
 * server down before VoiceCraft.
 */
package team.avion.paper;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Player;

import voicecraft.server.VoiceCraftServer;

/** Test helper: the VoiceCraft and Paper stand-ins, and the plugin loaded into Paper as Paper would. */
public final class StandIns implements AutoCloseable {
    public final VoiceCraftServer voiceCraft;
    public final Server server;
    public VoiceCraftJava plugin;

    public StandIns(String loginToken) throws IOException {
        voiceCraft = new VoiceCraftServer(0, loginToken);
        voiceCraft.start();
        server = new Server(Files.createTempDirectory("voicecraft-test").resolve("plugins"));
    }

    public StandIns() throws IOException {
        // "secret" matches the token enablePlugin writes, so the default login succeeds.
        this("secret");
    }

    /** Loads and enables the plugin from the build's classes, with these config values set first. */
    public VoiceCraftJava enablePlugin(Map<String, Object> config, Path... resourcesFirst) throws Exception {
        // Paths given first come before target/classes, so their files shadow same-named
        // resources.
        List<Path> classpath = new java.util.ArrayList<>(List.of(resourcesFirst));
        classpath.add(Path.of("target/classes"));
        plugin = (VoiceCraftJava) server.getPluginManager().loadPlugin(classpath);
        plugin.getConfig().set("config.voicecraft.url", "http://127.0.0.1:" + voiceCraft.port());
        plugin.getConfig().set("config.voicecraft.login-token", "secret");
        plugin.getConfig().set("config.adapters.managed-dependencies.enabled", false);
        // Applied after the defaults, so a test can replace any of them.
        config.forEach(plugin.getConfig()::set);
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    public Player join(String name, double x, String... channels) {
        // The UUID is derived from the name, so the same name always gives the same id; only x
        // varies, which sets the distance between players.
        return server.addPlayer(name, UUID.nameUUIDFromBytes(name.getBytes()),
                new Location(server.getWorld("world"), x, 64, 0), channels);
    }

    public List<String> console() {
        return server.getConsoleSender().lines();
    }

    /**
     * The socket closes on return, leaving the port free for the caller to bind.
     */
    public static int freeUdpPort() throws IOException {
        try (DatagramSocket socket = new DatagramSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Polls every 20 ms and fails with the given text after 10 s.
     */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting until " + what);
            }
            Thread.sleep(20L);
        }
    }

    @Override
    public void close() {
        server.shutdown();
        voiceCraft.close();
    }
}
