// Stand-in for Paper's org.bukkit.plugin.PluginManager: loads plugin jars by their plugin.yml,
// enables and disables plugins on the main thread, and dispatches events to @EventHandler methods.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    /** Looks a plugin's own resources up before its parent's, as a plugin jar's come first. */
    private static final class PluginClassLoader extends URLClassLoader {
        private PluginClassLoader(URL[] urls, ClassLoader parent) {
            super(urls, parent);
        }

        @Override
        public URL getResource(String name) {
            URL own = findResource(name);
            return own != null ? own : super.getResource(name);
        }
    }

    private final Server server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public synchronized List<Plugin> getPlugins() {
        return List.copyOf(plugins.values());
    }

    /** Loads one plugin from a jar or class folder (earlier entries win for resources); not enabled yet. */
    public JavaPlugin loadPlugin(List<Path> classpath) throws IOException, ReflectiveOperationException {
        List<URL> urls = new ArrayList<>();
        for (Path entry : classpath) {
            urls.add(entry.toUri().toURL());
        }
        PluginClassLoader loader = new PluginClassLoader(urls.toArray(URL[]::new), Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream input = loader.getResourceAsStream("plugin.yml")) {
            if (input == null) {
                throw new IOException("No plugin.yml in " + classpath);
            }
            description = new Yaml().load(input);
        }
        // A plugin.yml without a name is not rejected here: the name becomes the text "null",
        // where Paper refuses such a description.
        String name = String.valueOf(description.get("name"));
        Class<?> main = Class.forName(String.valueOf(description.get("main")), true, loader);
        JavaPlugin plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
        addPlugin(plugin, name, loader);
        return plugin;
    }

    /** Adds a plugin object that comes with the stand-ins, as if it had been loaded from a jar. */
    public void addPlugin(JavaPlugin plugin, String name) {
        addPlugin(plugin, name, plugin.getClass().getClassLoader());
    }

    private synchronized void addPlugin(JavaPlugin plugin, String name, ClassLoader loader) {
        plugin.init(server, name, new File(server.getPluginsDirectory().toFile(), name), loader);
        // A second plugin of the same name replaces the first here; Paper refuses to load the
        // duplicate.
        plugins.put(name, plugin);
    }

    public void enablePlugin(Plugin plugin) {
        server.runSync(() -> {
            server.log("Enabling " + plugin.getName());
            try {
                ((JavaPlugin) plugin).setEnabled(true);
            } catch (Throwable throwable) {
                server.log("Error occurred while enabling " + plugin.getName() + ": " + throwable);
                throwable.printStackTrace();
                disablePlugin(plugin);
            }
        });
    }

    public void disablePlugin(Plugin plugin) {
        server.runSync(() -> {
            if (!plugin.isEnabled()) {
                return;
            }
            server.log("Disabling " + plugin.getName());
            try {
                ((JavaPlugin) plugin).setEnabled(false);
            } catch (Throwable throwable) {
                server.log("Error occurred while disabling " + plugin.getName() + ": " + throwable);
                throwable.printStackTrace();
            }
            server.getScheduler().cancelTasks(plugin);
            server.getMessenger().unregisterAll(plugin);
            // Services the plugin registered stay registered; Paper's disable also unregisters
            // them.
            handlers.removeIf(handler -> handler.plugin() == plugin);
        });
    }

    /** Disables every plugin, the last enabled first. */
    public void disablePlugins() {
        List<Plugin> all = new ArrayList<>(getPlugins());
        java.util.Collections.reverse(all);
        all.forEach(this::disablePlugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        }
        // Only public methods are searched, so a non-public @EventHandler method is never
        // registered; Paper also picks up methods the listener class itself declares.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                    && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    public void unregisterAll(Listener listener) {
        handlers.removeIf(handler -> handler.listener() == listener);
    }

    public void callEvent(Event event) {
        // Handlers run in registration order, with no priorities, and from any thread; Paper sorts
        // them by EventPriority and rejects synchronous events called off the main thread.
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                server.log("Could not pass " + event.getClass().getSimpleName() + " to " + handler.plugin().getName()
                        + ": " + exception.getCause());
                exception.getCause().printStackTrace();
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
