package team.avion.common.localization;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Messages from the bundled lang/&lt;language&gt;.properties files. A language without a file, or a
 * key missing from it, falls back to English; a key missing there too is returned as is.
 */
public final class Language {
    private static final String DEFAULT_LANGUAGE = "en";
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$[A-Za-z]+");
    private static final Map<String, Properties> MESSAGES = new ConcurrentHashMap<>();

    private Language() {
    }

    /** Replacements come in pairs: a "$name" placeholder, then its value. */
    public static String getMessage(String language, String key, String... replacements) {
        String code = language == null || language.isBlank() ? DEFAULT_LANGUAGE : language.toLowerCase(Locale.ROOT);
        String message = messages(code).getProperty(key, messages(DEFAULT_LANGUAGE).getProperty(key, key));
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            values.put(replacements[i], String.valueOf(replacements[i + 1]));
        }
        // Whole placeholder names are matched, so "$player" never eats the start of "$playerId".
        Matcher matcher = PLACEHOLDER.matcher(message);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            matcher.appendReplacement(result, Matcher.quoteReplacement(values.getOrDefault(matcher.group(), matcher.group())));
        }
        return matcher.appendTail(result).toString();
    }

    private static Properties messages(String language) {
        return MESSAGES.computeIfAbsent(language, code -> {
            Properties properties = new Properties();
            try (InputStream input = Language.class.getClassLoader().getResourceAsStream("lang/" + code + ".properties")) {
                if (input != null) {
                    properties.load(new InputStreamReader(input, StandardCharsets.UTF_8));
                }
            } catch (IOException ignored) {
                // An unreadable file counts as missing, so English is used.
            }
            return properties;
        });
    }
}
