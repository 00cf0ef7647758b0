/*
 * Downloads the two supported voice plugins when they are enabled in config but not loaded by the
 * server. For each dependency, it queries a Modrinth-style API for versions matching the server's
 * Minecraft version and picks the first release that lists a Paper-family loader. It then
 * downloads that release's primary file into a staging directory and checks the file's SHA-512 or
 * SHA-1 hash. Finally, it moves the file into the plugins directory. The result reports whether
 * any jar was placed or already present, meaning a restart is needed.
 */
package team.avion.paper.dependencies;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;

import team.avion.paper.VoiceCraftJava;

/** Installs voice plugins from Modrinth into the server's plugin directory. */
public final class ManagedVoiceDependencyInstaller {
    private static final URI MODRINTH_API = URI.create("https://api.modrinth.com/v2/");
    /**
     * Loader names a release must list, compared in lower case, for its file to count as loadable
     * on this server.
     */
    private static final Set<String> PAPER_LOADERS = Set.of("paper", "purpur", "folia", "bukkit", "spigot");

    private final VoiceCraftJava plugin;
    private final HttpClient httpClient;

    public ManagedVoiceDependencyInstaller(VoiceCraftJava plugin) {
        this(plugin, HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build());
    }

    /**
     * Package-private so code in this package can supply its own HttpClient instead of the default
     * one with a 10-second connect timeout and redirects followed.
     */
    ManagedVoiceDependencyInstaller(VoiceCraftJava plugin, HttpClient httpClient) {
        this.plugin = plugin;
        this.httpClient = httpClient;
    }

    /** Downloads missing configured dependencies. True means a server restart is required. */
    public boolean installMissingEnabledDependencies() {
        // The master switch defaults to on when the key is absent.
        if (!plugin.getConfig().getBoolean("config.adapters.managed-dependencies.enabled", true)) {
            return false;
        }
        boolean restartRequired = false;
        // The non-short-circuit |= makes sure the second dependency is still attempted after the
        // first one reports a restart.
        restartRequired |= installIfMissing(new Dependency("simple-voice-chat", "voicechat", "9eGKb6K1"));
        restartRequired |= installIfMissing(new Dependency("plasmo", "PlasmoVoice", "1bZhdhsH"));
        if (restartRequired) {
            plugin.Logger.warn("Voice plugin dependency installation completed. Restart the server to activate the native bridges.");
        }
        return restartRequired;
    }

    private boolean installIfMissing(Dependency dependency) {
        String basePath = "config.adapters." + dependency.configId();
        // Skips a dependency when its adapter is disabled (default off), its install switch is off
        // (default on), or a plugin with that name is already loaded.
        if (!plugin.getConfig().getBoolean(basePath + ".enabled", false) ||
            !plugin.getConfig().getBoolean(basePath + ".install.enabled", true) ||
            Bukkit.getPluginManager().getPlugin(dependency.pluginName()) != null) {
            return false;
        }
        try {
            Artifact artifact = resolveArtifact(dependency.projectId(), Bukkit.getMinecraftVersion());
            // The plugins directory is taken as the parent of this plugin's data folder.
            Path pluginsDirectory = plugin.getDataFolder().toPath().getParent();
            Path destination = pluginsDirectory.resolve(safeFileName(artifact.fileName()));
            // A file with the resolved name already present is treated as a staged download from
            // an earlier run, so a restart is still reported.
            if (Files.isRegularFile(destination)) {
                plugin.Logger.warn(dependency.pluginName() + " is already staged at "
                    + destination.getFileName() + "; restart the server to load it.");
                return true;
            }
            Path stagingDirectory = pluginsDirectory.resolve(".voicecraft-downloads");
            Files.createDirectories(stagingDirectory);
            // The temporary file sits in a subdirectory and ends in .download, so a half-written
            // file never appears in the plugins directory as a jar.
            Path temporary = Files.createTempFile(stagingDirectory, dependency.configId() + "-", ".download");
            try {
                download(artifact, temporary);
                try {
                    // Tries an atomic rename first and falls back to a plain move when the file
                    // system rejects atomic moves.
                    Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException ignored) {
                    Files.move(temporary, destination);
                }
            } catch (IOException exception) {
                // Removes the partial download before rethrowing, so the outer handler only logs.
                Files.deleteIfExists(temporary);
                throw exception;
            }
            plugin.Logger.info("Installed official " + dependency.pluginName()
                + " dependency: " + destination.getFileName());
            return true;
        } catch (Exception exception) {
            plugin.Logger.error("Unable to install " + dependency.pluginName() + ": " + exception.getMessage());
            return false;
        }
    }

    private Artifact resolveArtifact(String projectId, String minecraftVersion)
        throws IOException, InterruptedException {
        // The game_versions parameter is a JSON array, URL-encoded; for example, 1.21.1 becomes
        // %5B%221.21.1%22%5D.
        String versions = URLEncoder.encode("[\"" + minecraftVersion + "\"]", StandardCharsets.UTF_8);
        // The base URL can be overridden in config; the relative project path is resolved against
        // it.
        URI api = URI.create(plugin.getConfig().getString("config.adapters.managed-dependencies.api-url", MODRINTH_API.toString()));
        URI uri = api.resolve("project/" + projectId + "/version?game_versions=" + versions);
        HttpRequest request = request(uri).GET().build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        requireSuccess(response.statusCode(), "version lookup");
        JsonArray releases = JsonParser.parseString(response.body()).getAsJsonArray();
        for (JsonElement element : releases) {
            JsonObject release = element.getAsJsonObject();
            // Skips versions whose type is not "release", as well as versions without a
            // Paper-family loader; the first match in response order is used.
            if (!"release".equals(release.get("version_type").getAsString()) || !supportsPaper(release)) {
                continue;
            }
            JsonObject file = primaryFile(release.getAsJsonArray("files"));
            JsonObject hashes = file.getAsJsonObject("hashes");
            // Prefers the SHA-512 hash and falls back to SHA-1 only when sha512 is absent.
            Hash hash = hashes.has("sha512")
                ? new Hash("SHA-512", hashes.get("sha512").getAsString())
                : new Hash("SHA-1", hashes.get("sha1").getAsString());
            return new Artifact(
                URI.create(file.get("url").getAsString()),
                file.get("filename").getAsString(),
                hash);
        }
        throw new IOException("no compatible Paper release for Minecraft " + minecraftVersion);
    }

    private boolean supportsPaper(JsonObject release) {
        for (JsonElement loader : release.getAsJsonArray("loaders")) {
            if (PAPER_LOADERS.contains(loader.getAsString().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the file flagged primary if there is one, otherwise the first file, and fails only
     * when the list is empty.
     */
    private JsonObject primaryFile(JsonArray files) throws IOException {
        for (JsonElement element : files) {
            JsonObject file = element.getAsJsonObject();
            if (file.has("primary") && file.get("primary").getAsBoolean()) {
                return file;
            }
        }
        if (!files.isEmpty()) {
            return files.get(0).getAsJsonObject();
        }
        throw new IOException("release does not contain a downloadable file");
    }

    private void download(Artifact artifact, Path target) throws IOException, InterruptedException {
        HttpResponse<byte[]> response = httpClient.send(
            request(artifact.uri()).GET().build(),
            HttpResponse.BodyHandlers.ofByteArray());
        requireSuccess(response.statusCode(), "artifact download");
        byte[] bytes = response.body();
        // HexFormat.of() yields lower-case hex, so the expected value is lower-cased too before
        // the byte-wise comparison with MessageDigest.isEqual.
        String actual = HexFormat.of().formatHex(digest(artifact.hash().algorithm(), bytes));
        if (!MessageDigest.isEqual(
            actual.getBytes(StandardCharsets.US_ASCII),
            artifact.hash().expectedHex().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.US_ASCII))) {
            // On a mismatch nothing is written, and the caller deletes the empty temporary file.
            throw new IOException(artifact.hash().algorithm() + " checksum mismatch");
        }
        // With only TRUNCATE_EXISTING given, the target must already exist, which createTempFile
        // guarantees.
        Files.write(target, bytes, StandardOpenOption.TRUNCATE_EXISTING);
    }

    private HttpRequest.Builder request(URI uri) {
        // Each request gets a 30-second overall timeout on top of the client's connect timeout.
        return HttpRequest.newBuilder(uri)
            .timeout(Duration.ofSeconds(30))
            .header("User-Agent", "VoiceCraft.Java/2.0 (https://project-site.example)");
    }

    private static void requireSuccess(int status, String operation) throws IOException {
        // Any status outside 200–299 fails; for example, 404 gives "version lookup returned HTTP
        // 404".
        if (status < 200 || status >= 300) {
            throw new IOException(operation + " returned HTTP " + status);
        }
    }

    private static byte[] digest(String algorithm, byte[] bytes) throws IOException {
        try {
            // An unknown algorithm name is rethrown as IOException so callers handle a single
            // exception type.
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (Exception exception) {
            throw new IOException("unsupported checksum " + algorithm, exception);
        }
    }

    private static String safeFileName(String value) throws IOException {
        String name = Path.of(value).getFileName().toString();
        // Rejects names with any path component or without a .jar suffix; "../x.jar" fails because
        // its file name "x.jar" differs from the input, while "voicechat.JAR" passes.
        if (!name.equals(value) || !name.toLowerCase(Locale.ROOT).endsWith(".jar")) {
            throw new IOException("unsafe dependency filename");
        }
        return name;
    }

    /**
     * The config id selects the config section, the plugin name is checked against loaded plugins,
     * and the project id is used in the API path.
     */
    private record Dependency(String configId, String pluginName, String projectId) {}
    private record Artifact(URI uri, String fileName, Hash hash) {}
    private record Hash(String algorithm, String expectedHex) {}
}
