// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: YAML values by dotted path,
// with defaults, read with snakeyaml.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public final class FileConfiguration {
    private final Map<String, Object> root;
    private FileConfiguration defaults;

    private FileConfiguration(Map<String, Object> root) {
        this.root = root;
    }

    public static FileConfiguration load(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return parse(new Yaml().load(reader));
        }
    }

    public static FileConfiguration load(InputStream input) {
        return parse(new Yaml().load(new java.io.InputStreamReader(input, StandardCharsets.UTF_8)));
    }

    @SuppressWarnings("unchecked")
    private static FileConfiguration parse(Object loaded) {
        // A YAML root that is not a map silently gives an empty configuration here, where Paper's
        // YamlConfiguration throws InvalidConfigurationException.
        return new FileConfiguration(loaded instanceof Map<?, ?> map ? (Map<String, Object>) map : new LinkedHashMap<>());
    }

    public void setDefaults(FileConfiguration value) {
        defaults = value;
    }

    @SuppressWarnings("unchecked")
    public synchronized Object get(String path) {
        Object current = root;
        for (String part : path.split("\\.")) {
            if (!(current instanceof Map<?, ?> map)) {
                current = null;
                break;
            }
            // Keys stay as snakeyaml typed them, so a key such as 5 is not found by the text "5";
            // Paper turns every key into a string.
            current = ((Map<String, Object>) map).get(part);
        }
        return current == null && defaults != null ? defaults.get(path) : current;
    }

    @SuppressWarnings("unchecked")
    public synchronized void set(String path, Object value) {
        String[] parts = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = section.get(parts[i]);
            if (!(next instanceof Map<?, ?>)) {
                next = new LinkedHashMap<String, Object>();
                section.put(parts[i], next);
            }
            section = (Map<String, Object>) next;
        }
        section.put(parts[parts.length - 1], value);
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number value ? value.doubleValue() : def;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map<?, ?> ? def : value.toString();
    }

    public List<String> getStringList(String path) {
        // Every element becomes text, nulls and nested maps included; Paper keeps only strings,
        // numbers, booleans and characters.
        return get(path) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of();
    }
}
