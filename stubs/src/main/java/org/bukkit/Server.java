// Stand-in for Paper's server (org.bukkit.Server): a plain server that loads plugin jars by their
// plugin.yml, runs a main thread at 20 ticks a second for the scheduler, dispatches events and
// plugin messages, and lets its caller add and remove players. No Minecraft game runs in it.
package org.bukkit;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

public final class Server {
    private static final long TICK_NANOS = 50_000_000L;

    private final Path pluginsDirectory;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Messenger messenger = new Messenger();
    private final ServicesManager servicesManager = new ServicesManager();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final Map<UUID, Player> players = new ConcurrentHashMap<>();
    private final List<World> worlds = new CopyOnWriteArrayList<>(List.of(new World("world")));
    private final LinkedBlockingQueue<Runnable> mainQueue = new LinkedBlockingQueue<>();
    private final Thread mainThread;
    private volatile boolean running = true;
    private volatile String minecraftVersion = "1.21.1";

    public Server(Path pluginsDirectory) {
        this.pluginsDirectory = pluginsDirectory;
        // Each new Server replaces the static one without complaint; Paper's Bukkit.setServer
        // throws when a server is already set.
        Bukkit.setServer(this);
        mainThread = new Thread(this::runMainThread, "Server thread");
        mainThread.setDaemon(true);
        mainThread.start();
    }

    private void runMainThread() {
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (running) {
            try {
                Runnable task = mainQueue.poll(Math.max(0L, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (task != null) {
                    task.run();
                }
                if (System.nanoTime() >= nextTick) {
                    nextTick += TICK_NANOS;
                    scheduler.tick();
                }
            } catch (InterruptedException exception) {
                return;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Messenger getMessenger() {
        return messenger;
    }

    public ServicesManager getServicesManager() {
        return servicesManager;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public String getMinecraftVersion() {
        return minecraftVersion;
    }

    public void setMinecraftVersion(String version) {
        minecraftVersion = version;
    }

    public Path getPluginsDirectory() {
        return pluginsDirectory;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public Collection<Player> getOnlinePlayers() {
        // Gives a snapshot copy, unlike Paper, whose collection is a live read-only view of the
        // online players.
        return List.copyOf(players.values());
    }

    public Player getPlayer(UUID id) {
        return players.get(id);
    }

    public Player getPlayer(String name) {
        // Only an exact, case-insensitive name matches here; Paper falls back to the online player
        // whose name most closely starts with the given text.
        return players.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public List<World> getWorlds() {
        return List.copyOf(worlds);
    }

    /** Stand-in surface: the world of that name, made when it does not exist yet. */
    public World getWorld(String name) {
        // Paper's getWorld gives null for a name with no loaded world instead of creating one.
        synchronized (worlds) {
            for (World world : worlds) {
                if (world.getName().equals(name)) {
                    return world;
                }
            }
            World world = new World(name);
            worlds.add(world);
            return world;
        }
    }

    /** Stand-in surface: runs the call on the main thread (at once when already on it) and waits for it. */
    public <T> T callSync(Callable<T> call) {
        if (isPrimaryThread()) {
            try {
                return call.call();
            } catch (RuntimeException exception) {
                throw exception;
            } catch (Exception exception) {
                throw new IllegalStateException(exception);
            }
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        mainQueue.add(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable throwable) {
                result.completeExceptionally(throwable);
            }
        });
        try {
            return result.get(30, TimeUnit.SECONDS);
        } catch (ExecutionException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException(exception.getCause());
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    public void runSync(Runnable task) {
        callSync(() -> {
            task.run();
            return null;
        });
    }

    /** Stand-in surface: a player joins at the location, its client listening on those channels. */
    public Player addPlayer(String name, UUID id, Location location, String... listeningChannels) {
        return callSync(() -> {
            Player player = new Player(this, name, id, location, Set.of(listeningChannels));
            players.put(id, player);
            location.getWorld().add(player);
            log(name + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    /** Stand-in surface: the player leaves. */
    public void removePlayer(Player player) {
        runSync(() -> {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            players.remove(player.getUniqueId());
            player.getWorld().remove(player);
            player.setOnline(false);
            log(player.getName() + " left the game");
        });
    }

    /** Stand-in surface: the player's client sends a plugin message on a channel. */
    public void sendPluginMessage(Player from, String channel, byte[] message) {
        runSync(() -> messenger.dispatchIncoming(from, channel, message));
    }

    /** Stand-in surface: loads and enables every plugin jar in the plugins folder. */
    public void loadPlugins() throws IOException, ReflectiveOperationException {
        Files.createDirectories(pluginsDirectory);
        List<Path> jars;
        try (var files = Files.list(pluginsDirectory)) {
            jars = files.filter(file -> file.toString().endsWith(".jar")).sorted().toList();
        }
        // Each jar is loaded and enabled before the next, in file-name order, with no dependency
        // sorting; Paper loads every plugin first and orders them by their declared dependencies.
        for (Path jar : jars) {
            pluginManager.enablePlugin(pluginManager.loadPlugin(List.of(jar)));
        }
    }

    public void log(String line) {
        System.out.println("[Server] " + line);
    }

    /** Stand-in surface: disables every plugin and stops the main thread. */
    public void shutdown() {
        if (!running) {
            return;
        }
        pluginManager.disablePlugins();
        running = false;
        mainThread.interrupt();
        scheduler.shutdown();
    }

    /**
     * Starts the stand-in with the plugin jars of a folder: {@code <plugins folder> [--voicechat]
     * [--plasmo]}; the flags add the Simple Voice Chat or Plasmo Voice stand-in plugins first. It
     * then reads commands: {@code join <name> [channel...]}, {@code quit <name>}, {@code players},
     * {@code stop}.
     */
    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of(args.length > 0 ? args[0] : "plugins"));
        List<String> flags = Arrays.asList(args);
        StandInPlugins.add(server, flags.contains("--voicechat"), flags.contains("--plasmo"));
        server.loadPlugins();
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdown));
        server.log("Done; commands: join <name> [channel...], quit <name>, players, stop");
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            switch (words[0]) {
                case "join" -> {
                    UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + words[1]).getBytes());
                    server.addPlayer(words[1], id, new Location(server.getWorld("world"), 0, 64, 0),
                            Arrays.copyOfRange(words, 2, words.length));
                }
                case "quit" -> {
                    Player player = server.getPlayer(words[1]);
                    if (player != null) {
                        server.removePlayer(player);
                    }
                }
                case "players" -> server.getOnlinePlayers().forEach(player -> server.log(player.getName() + " " + player.getUniqueId()));
                case "stop" -> {
                    server.shutdown();
                    return;
                }
                default -> server.log("Unknown command " + words[0]);
            }
        }
        Thread.currentThread().join();
    }
}
