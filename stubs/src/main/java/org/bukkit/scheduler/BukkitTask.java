// Stand-in for the Paper server's API (org.bukkit.scheduler.BukkitTask): a task on the server's main thread.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * A task scheduled on the main thread.
 */
public final class BukkitTask {

    private final Plugin owner;
    private final Runnable task;
    private final long period;
    private long nextTick;
    private volatile boolean cancelled;

    BukkitTask(final Plugin owner, final Runnable task, final long nextTick, final long period) {
        this.owner = owner;
        this.task = task;
        this.nextTick = nextTick;
        this.period = period;
    }

    /** @return the plugin that scheduled the task */
    public Plugin getOwner() {
        return owner;
    }

    /** Cancels the task: it does not run again. */
    public void cancel() {
        cancelled = true;
    }

    /** @return whether the task is cancelled */
    public boolean isCancelled() {
        return cancelled;
    }

    /** Runs the task if due; returns whether it stays scheduled. */
    boolean runIfDue(final long tick) {
        if (cancelled) {
            return false;
        }
        if (tick < nextTick) {
            return true;
        }
        task.run();
        nextTick = tick + period;
        return period > 0 && !cancelled;
    }
}
