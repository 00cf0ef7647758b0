/*
 * Describes which voice adapters the running build targets, read from a properties resource
 * through a given class loader. load builds an instance from the target, loader and Minecraft
 * version keys plus two adapter flags. When the resource is missing or unreadable, it falls back
 * to an all-unknown instance. The compact constructor normalizes the three strings, and supports
 * maps adapter names and aliases onto the two flags.
 */
package team.avion.common.platform;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;

/** Capability flags loaded from the bundled target properties resource. */
public record TargetCapabilities(
    String target,
    String loader,
    String minecraftVersion,
    boolean simpleVoiceChat,
    boolean plasmoVoice
) {
    public static final String SIMPLE_VOICE_CHAT = "simple-voice-chat";
    public static final String PLASMO_VOICE = "plasmo";
    private static final String RESOURCE = "voicecraft-target.properties";

    /**
     * Null or blank strings become "unknown" and others are trimmed, so "  paper " is stored as
     * "paper"; unsupportedMessage relies on these never being null.
     */
    public TargetCapabilities {
        target = normalized(target, "unknown");
        loader = normalized(loader, "unknown");
        minecraftVersion = normalized(minecraftVersion, "unknown");
    }

    public static TargetCapabilities load(ClassLoader classLoader) {
        Objects.requireNonNull(classLoader, "classLoader");
        Properties properties = new Properties();
        try (InputStream input = classLoader.getResourceAsStream(RESOURCE)) {
            if (input == null) return unknown();
            properties.load(input);
        } catch (IOException ignored) {
            return unknown();
        }
        // A missing adapter key defaults to "false", and parseBoolean treats anything other than
        // case-insensitive "true" as false, so "yes" leaves the adapter off.
        return new TargetCapabilities(
            properties.getProperty("target"),
            properties.getProperty("loader"),
            properties.getProperty("minecraft"),
            Boolean.parseBoolean(properties.getProperty("adapter." + SIMPLE_VOICE_CHAT, "false")),
            Boolean.parseBoolean(properties.getProperty("adapter." + PLASMO_VOICE, "false")));
    }

    public static TargetCapabilities unknown() {
        return new TargetCapabilities("unknown", "unknown", "unknown", false, false);
    }

    public boolean supports(String adapterId) {
        if (adapterId == null) return false;
        // Lower-cased with the root locale so "SVC" matches "svc"; any unrecognised id reports
        // false.
        return switch (adapterId.toLowerCase(Locale.ROOT)) {
            case SIMPLE_VOICE_CHAT, "voicechat", "svc" -> simpleVoiceChat;
            case PLASMO_VOICE, "plasmovoice", "pv" -> plasmoVoice;
            default -> false;
        };
    }

    public String unsupportedMessage(String displayName) {
        return displayName + " adapter is enabled, but no compatible upstream mod exists for Minecraft "
            + minecraftVersion + " on " + loader + " (VoiceCraft target " + target + "). The adapter is disabled.";
    }

    private static String normalized(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value.trim();
    }
}
