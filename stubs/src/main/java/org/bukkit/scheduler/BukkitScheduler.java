// Stand-in for the Paper server's API (org.bukkit.scheduler.BukkitScheduler): tasks run by the server's tick loop.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs tasks on the main thread, counted in ticks (20 a second).
 */
public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    /**
     * Runs a task on the next tick.
     *
     * @param plugin the owner
     * @param task   the task
     * @return the scheduled task
     */
    public BukkitTask runTask(final Plugin plugin, final Runnable task) {
        return runTaskTimer(plugin, task, 0, 0);
    }

    /**
     * Runs a task after a delay.
     *
     * @param plugin the owner
     * @param task   the task
     * @param delay  the delay in ticks
     * @return the scheduled task
     */
    public BukkitTask runTaskLater(final Plugin plugin, final Runnable task, final long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    /**
     * Runs a task after a delay, then every period.
     *
     * @param plugin the owner
     * @param task   the task
     * @param delay  the delay in ticks
     * @param period the period in ticks, 0 or less to run once
     * @return the scheduled task
     */
    public BukkitTask runTaskTimer(final Plugin plugin, final Runnable task, final long delay, final long period) {
        // Unlike Bukkit, a period of 0 runs once instead of every tick, and a disabled plugin is
        // not refused.
        final BukkitTask scheduled = new BukkitTask(plugin, task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** @return the tasks waiting to run */
    public List<BukkitTask> getPendingTasks() {
        return new ArrayList<>(tasks);
    }

    /**
     * Cancels every task of a plugin.
     *
     * @param plugin the owner
     */
    public void cancelTasks(final Plugin plugin) {
        tasks.removeIf(task -> {
            if (task.getOwner() == plugin) {
                task.cancel();
                return true;
            }
            return false;
        });
    }

    /** Host side: advances one tick and runs the tasks that are due, on the calling (main) thread. */
    public void tick() {
        final long tick = ++currentTick;
        for (final BukkitTask task : tasks) {
            try {
                if (!task.runIfDue(tick)) {
                    tasks.remove(task);
                }
            } catch (final RuntimeException e) {
                tasks.remove(task);
                ((JavaPlugin) task.getOwner()).getLogger().log(Level.WARNING, "Task threw an exception", e);
            }
        }
    }
}
