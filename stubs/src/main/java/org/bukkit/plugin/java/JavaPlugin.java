// Stand-in for Paper's org.bukkit.plugin.java.JavaPlugin: a plugin with a data folder and a
// config.yml whose defaults come from the plugin's own config.yml resource.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private File dataFolder;
    private ClassLoader classLoader;
    private FileConfiguration config;
    private volatile boolean enabled;

    /** Called by the stand-in plugin manager before the plugin is enabled. */
    public final void init(Server server, String name, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    protected final ClassLoader getClassLoader() {
        return classLoader;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /** Called by the stand-in plugin manager. */
    public final void setEnabled(boolean value) {
        if (enabled == value) {
            return;
        }
        enabled = value;
        if (value) {
            onEnable();
        } else {
            onDisable();
        }
    }

    public InputStream getResource(String filename) {
        return classLoader.getResourceAsStream(filename);
    }

    public void saveDefaultConfig() {
        Path file = dataFolder.toPath().resolve("config.yml");
        if (Files.exists(file)) {
            return;
        }
        try (InputStream input = getResource("config.yml")) {
            // Without a bundled config.yml this writes nothing, where Bukkit's saveResource throws
            // IllegalArgumentException.
            if (input != null) {
                Files.createDirectories(dataFolder.toPath());
                Files.copy(input, file);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        Path file = dataFolder.toPath().resolve("config.yml");
        try {
            FileConfiguration loaded = Files.exists(file) ? FileConfiguration.load(file) : FileConfiguration.load(InputStream.nullInputStream());
            try (InputStream input = getResource("config.yml")) {
                if (input != null) {
                    loaded.setDefaults(FileConfiguration.load(input));
                }
            }
            config = loaded;
        } catch (IOException exception) {
            // Bukkit's loader logs a config it cannot read and keeps an empty configuration, but
            // here the error is thrown.
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }
}
