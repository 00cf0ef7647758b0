// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: tasks run on the stand-in server's
// main thread at 20 ticks a second, or on a pool for the asynchronous ones.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService asyncPool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private volatile long currentTick;

    private final class Task implements BukkitTask {
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private final boolean async;
        private long nextTick;
        private volatile boolean cancelled;

        private Task(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextTick = currentTick + Math.max(1L, delay);
            this.period = period;
            this.async = async;
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 1L, -1L, false);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period below 1 repeats every tick here, while Paper runs a task with a negative period
        // only once.
        return schedule(plugin, task, delay, Math.max(1L, period), false);
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, -1L, true);
    }

    public void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    private BukkitTask schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(plugin, runnable, delay, period, async);
        tasks.add(task);
        return task;
    }

    /** Runs one tick's due tasks; called by the server's main thread only. */
    public void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.cancelled || task.nextTick > currentTick) {
                continue;
            }
            if (task.period > 0) {
                task.nextTick = currentTick + task.period;
            } else {
                tasks.remove(task);
            }
            if (task.async) {
                asyncPool.execute(() -> run(task));
            } else {
                run(task);
            }
        }
    }

    private void run(Task task) {
        try {
            task.runnable.run();
        } catch (Throwable throwable) {
            System.err.println("Task of " + task.plugin.getName() + " failed: " + throwable);
            throwable.printStackTrace();
        }
    }

    public void shutdown() {
        tasks.clear();
        asyncPool.shutdownNow();
    }
}
