package com.priviza.util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scheduling abstraction that wraps task execution with error handling
 * and sync/async routing.
 */
public final class TaskScheduler {

    private final JavaPlugin plugin;
    private final ExecutorService asyncExecutor;

    public TaskScheduler(final JavaPlugin plugin) {
        this.plugin = Preconditions.checkNotNull(plugin, "plugin");

        final AtomicInteger threadCount = new AtomicInteger(0);
        final ThreadFactory factory = runnable -> {
            final Thread thread = new Thread(runnable, "PriviZa-Async-" + threadCount.getAndIncrement());
            // Daemon threads keep the pool from holding the JVM open if shutdown is never called.
            thread.setDaemon(true);
            return thread;
        };

        // Two worker threads; further async tasks wait in the executor's unbounded queue.
        this.asyncExecutor = Executors.newFixedThreadPool(2, factory);
    }

    /** Run a task on the main server thread. */
    public void runSync(final Runnable task) {
        Preconditions.checkNotNull(task, "task");
        Bukkit.getScheduler().runTask(plugin, wrapSafe(task));
    }

    /** Run a task on a background thread. */
    public void runAsync(final Runnable task) {
        Preconditions.checkNotNull(task, "task");
        asyncExecutor.execute(wrapSafe(task));
    }

    /** Run a task after a delay on the main thread. */
    public BukkitTask runLater(final Runnable task, final long delayTicks) {
        Preconditions.checkNotNull(task, "task");
        return Bukkit.getScheduler().runTaskLater(plugin, wrapSafe(task), delayTicks);
    }

    /** Run a repeating task on the main thread. */
    public BukkitTask runTimer(final Runnable task, final long delayTicks, final long periodTicks) {
        Preconditions.checkNotNull(task, "task");
        return Bukkit.getScheduler().runTaskTimer(plugin, wrapSafe(task), delayTicks, periodTicks);
    }

    /** Run an async computation and return a CompletableFuture. */
    public <T> CompletableFuture<T> supplyAsync(final Supplier<T> supplier) {
        Preconditions.checkNotNull(supplier, "supplier");
        // The supplier is not passed through wrapSafe. A throw completes the future exceptionally,
        // wrapped in CompletionException, and is seen only by a later handler such as thenSync.
        return CompletableFuture.supplyAsync(supplier, asyncExecutor);
    }

    /**
     * Apply the result of a future on the main thread via callback,
     * logging any failure.
     */
    public <T> void thenSync(final CompletableFuture<T> future, final Consumer<T> consumer) {
        thenSync(future, consumer, throwable -> {
            plugin.getLogger().log(Level.SEVERE, "Unhandled exception in async task", throwable);
        });
    }

    /** Apply the result or failure of a future on the main thread. */
    public <T> void thenSync(final CompletableFuture<T> future,
                             final Consumer<T> consumer,
                             final Consumer<Throwable> errorHandler) {
        Preconditions.checkNotNull(future, "future");
        Preconditions.checkNotNull(consumer, "consumer");
        Preconditions.checkNotNull(errorHandler, "errorHandler");

        // whenComplete runs on whichever thread completes the future, or on the caller if it is
        // already done, so both branches hop to the main thread through runSync.
        future.whenComplete((result, throwable) -> {
            if (throwable != null) {
                runSync(() -> errorHandler.accept(throwable));
            } else {
                runSync(() -> consumer.accept(result));
            }
        });
    }

    /** Gracefully shut down the async executor. */
    public void shutdown() {
        asyncExecutor.shutdown();
        try {
            // Waits up to five seconds for running and queued tasks; after that shutdownNow
            // interrupts workers and drops whatever is still queued.
            if (!asyncExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Async executor did not terminate in time — forcing shutdown");
                asyncExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            asyncExecutor.shutdownNow();
            // Restores the interrupt flag so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Wrap a task in a try/catch to prevent silent failures in async context. */
    private Runnable wrapSafe(final Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Exception e) {
                plugin.getLogger().log(Level.SEVERE, "Exception in scheduled task: " + e.getMessage(), e);
            }
        };
    }
}
