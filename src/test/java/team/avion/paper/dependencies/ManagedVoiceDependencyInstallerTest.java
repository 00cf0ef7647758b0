/*
 * Tests the managed dependency installer against a local JDK HttpServer playing a release API: a
 * path ending in "/version" returns the JSON array that start stored in versions, any other path
 * returns the JAR bytes, and every request URI is logged. start enables the plugin with managed
 * dependencies aimed at that server and the Plasmo adapter on, so the install runs while the
 * plugin is enabled. Each test then inspects the plugins directory, the request log and the
 * console. Releases are built as JSON text by release, with hashes computed over JAR by hex.
 */
package team.avion.paper.dependencies;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import team.avion.paper.StandIns;

class ManagedVoiceDependencyInstallerTest {
    /**
     * Served for every non-version path; all expected hashes are digests of these bytes.
     */
    private static final byte[] JAR = "the Plasmo Voice jar".getBytes(UTF_8);

    /**
     * Copy-on-write because the server's handler threads append while the test thread reads.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer api;
    /**
     * Written by the test thread in start and read by handler threads, hence volatile.
     */
    private volatile String versions;

    @BeforeEach
    void serveApi() throws Exception {
        // Port 0 lets the system pick a free port, which base reads back.
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            byte[] body = exchange.getRequestURI().getPath().endsWith("/version") ? versions.getBytes(UTF_8) : JAR;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        api.start();
    }

    @AfterEach
    void stopApi() {
        api.stop(0);
    }

    @Test
    void stagesTheFirstPaperReleaseOfAMissingPluginAndAsksForARestart() throws Exception {
        // The real SHA-512 of JAR, so every listed release passes verification and only the
        // selection is under test.
        String sha512 = "\"sha512\":\"" + hex("SHA-512") + "\"";
        // In list order: a paper beta, a fabric release, then two paper releases; the first paper
        // release must win over both the beta and the later one.
        try (StandIns standIns = start(release("beta", "paper", "beta.jar", sha512) + ","
                + release("release", "fabric", "fabric.jar", sha512) + ","
                + release("release", "paper", "plasmovoice-paper.jar", sha512) + ","
                + release("release", "paper", "older.jar", sha512))) {
            assertArrayEquals(JAR, Files.readAllBytes(standIns.server.getPluginsDirectory().resolve("plasmovoice-paper.jar")));
            // Simple Voice Chat's adapter is disabled, so only Plasmo's project is asked for.
            assertEquals(List.of("/v2/project/1bZhdhsH/version?game_versions=%5B%221.20.4%22%5D", "/files/jar"), requests);
            assertTrue(standIns.console().stream().anyMatch(line -> line.contains("Restart the server")));

            // The staged jar is not loaded yet: a restart is still needed and nothing is downloaded again.
            assertTrue(new ManagedVoiceDependencyInstaller(standIns.plugin).installMissingEnabledDependencies());
            assertEquals(3, requests.size());
        }
    }

    @Test
    void aHashMismatchOrAnUnsafeFileNameStagesNothingAndAsksForNoRestart() throws Exception {
        // SHA-512 wins over a matching SHA-1.
        assertFails(release("release", "paper", "plasmo.jar", "\"sha512\":\"00\",\"sha1\":\"" + hex("SHA-1") + "\""),
                "SHA-512 checksum mismatch");
        // The SHA-512 matches, so only the "../" in the name causes the refusal.
        assertFails(release("release", "paper", "../plasmo.jar", "\"sha512\":\"" + hex("SHA-512") + "\""),
                "unsafe dependency filename");
    }

    /**
     * Besides the exact error line and no restart prompt, no regular file may exist anywhere
     * beside the plugins directory except in the plugin's data folder, so nothing was staged or
     * left half-written.
     */
    private void assertFails(String release, String error) throws Exception {
        try (StandIns standIns = start(release)) {
            List<String> console = standIns.console();
            assertTrue(console.contains("[VoiceCraft.Java] Unable to install PlasmoVoice: " + error), console::toString);
            assertFalse(console.stream().anyMatch(line -> line.contains("Restart the server")));
            Path dataFolder = standIns.plugin.getDataFolder().toPath();
            try (Stream<Path> files = Files.walk(standIns.server.getPluginsDirectory().getParent())) {
                assertEquals(List.of(), files.filter(file -> Files.isRegularFile(file) && !file.startsWith(dataFolder)).toList());
            }
        }
    }

    private StandIns start(String releases) throws Exception {
        // Set before the plugin is enabled, since the install asks for versions during enable.
        versions = "[" + releases + "]";
        StandIns standIns = new StandIns();
        standIns.server.setMinecraftVersion("1.20.4");
        standIns.enablePlugin(Map.of(
                "config.adapters.managed-dependencies.enabled", true,
                "config.adapters.managed-dependencies.api-url", base() + "v2/",
                "config.adapters.plasmo.enabled", true));
        return standIns;
    }

    /**
     * Each release lists a non-primary "other.jar" first with no hashes, so the installer must
     * pick the file flagged primary rather than the first one.
     */
    private String release(String type, String loader, String fileName, String hashes) {
        return "{\"version_type\":\"" + type + "\",\"loaders\":[\"" + loader + "\"],\"files\":["
                + "{\"url\":\"" + base() + "files/other\",\"filename\":\"other.jar\",\"hashes\":{}},"
                + "{\"primary\":true,\"url\":\"" + base() + "files/jar\",\"filename\":\"" + fileName + "\",\"hashes\":{" + hashes + "}}]}";
    }

    private String base() {
        return "http://127.0.0.1:" + api.getAddress().getPort() + "/";
    }

    private static String hex(String algorithm) throws Exception {
        // HexFormat.of() formats lowercase hex.
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(JAR));
    }
}
