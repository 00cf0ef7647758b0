/*
 * Builds release API URLs in the GitLab v4 form and picks the server download from the release
 * JSON that such a URL returns. Callers build the URL, fetch and parse it, then pass the parsed
 * element to selectReleaseAsset, which reports every missing or malformed field as an IOException.
 * The helpers hold no state.
 */
package team.avion.paper.voicecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

final class VoiceCraftReleaseResolver {
    private VoiceCraftReleaseResolver() {
    }

    /**
     * One trailing slash is cut from the base. A release of "latest" in any case maps to the
     * permalink path, and any other value is encoded as one segment. A project path "group/voice"
     * becomes "group%2Fvoice", so it fits into a single path segment.
     */
    static String buildReleaseApiUrl(final String baseUrl, final String projectPath, final String release) {
        final String normalizedBaseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        final String releasePath = "latest".equalsIgnoreCase(release)
                ? "permalink/latest"
                : encodePathSegment(release);
        return normalizedBaseUrl + "/api/v4/projects/" + encodePathSegment(projectPath) + "/releases/" + releasePath;
    }

    /**
     * Needs an object root, a string tag_name and an assets.links array, or it throws. Links
     * without a string name and url are skipped. With platform "linux" and architecture "x64", the
     * prefix is "VoiceCraft.Server.Linux.x64". An exact "VoiceCraft.Server.Linux.x64.zip" is
     * returned at once, while a versioned name such as "VoiceCraft.Server.Linux.x64.1.2.zip" is
     * kept as a fallback. The last versioned name in the list wins.
     */
    static ReleaseAsset selectReleaseAsset(final JsonElement releaseJson, final String platform, final String architecture) throws IOException {
        if (releaseJson == null || !releaseJson.isJsonObject()) {
            throw new IOException("VoiceCraft release metadata root is not an object");
        }
        final JsonObject release = releaseJson.getAsJsonObject();
        final String tagName = requiredString(release, "tag_name");
        final JsonObject assets = release.has("assets") && release.get("assets").isJsonObject()
                ? release.getAsJsonObject("assets")
                : null;
        final JsonArray links = assets != null && assets.has("links") && assets.get("links").isJsonArray()
                ? assets.getAsJsonArray("links")
                : null;
        if (links == null) {
            throw new IOException("VoiceCraft release " + tagName + " has no asset links");
        }

        final String assetPrefix = "VoiceCraft.Server." + capitalize(platform) + "." + architecture;
        ReleaseAsset versionedMatch = null;
        for (final JsonElement element : links) {
            if (!element.isJsonObject()) {
                continue;
            }
            final JsonObject link = element.getAsJsonObject();
            final String name = optionalString(link, "name");
            final String url = optionalString(link, "url");
            if (name == null || url == null) {
                continue;
            }
            if (name.equals(assetPrefix + ".zip")) {
                return new ReleaseAsset(tagName, name, url);
            }
            if (name.startsWith(assetPrefix + ".") && name.endsWith(".zip")) {
                versionedMatch = new ReleaseAsset(tagName, name, url);
            }
        }
        if (versionedMatch != null) {
            return versionedMatch;
        }
        throw new IOException("VoiceCraft release " + tagName + " has no server asset for "
                + platform + "/" + architecture + " (expected " + assetPrefix + "[.<version>].zip)");
    }

    private static String requiredString(final JsonObject object, final String propertyName) throws IOException {
        final String value = optionalString(object, propertyName);
        if (value == null) {
            throw new IOException("VoiceCraft release metadata has no " + propertyName);
        }
        return value;
    }

    /**
     * Returns null for an absent property, a non-primitive value or a number or boolean, so only
     * real JSON strings count.
     */
    private static String optionalString(final JsonObject object, final String propertyName) {
        final JsonElement value = object.get(propertyName);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                ? value.getAsString()
                : null;
    }

    /**
     * URLEncoder encodes for forms, turning spaces into "+", so those are rewritten to "%20" for
     * use in a path.
     */
    private static String encodePathSegment(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Uppercases the first character and lowercases the rest, so "LINUX" and "linux" both become
     * "Linux"; an empty string is returned unchanged.
     */
    private static String capitalize(final String value) {
        if (value.isEmpty()) {
            return value;
        }
        return Character.toUpperCase(value.charAt(0)) + value.substring(1).toLowerCase(Locale.ROOT);
    }

    record ReleaseAsset(String tagName, String name, String url) {
    }
}
