// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

/** Tareas por ticks: las síncronas corren en el hilo que llama a tick(), las asíncronas en hilos de trabajo. */
public class BukkitScheduler {
    private static final class Task {
        final Runnable runnable;
        final long period;
        final boolean async;
        long due;

        Task(Runnable runnable, long due, long period, boolean async) { this.runnable = runnable; this.due = due; this.period = period; this.async = async; }
    }

    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    public void runTask(JavaPlugin plugin, Runnable task) { runTaskLater(plugin, task, 1); }
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) { schedule(task, delay, 0, false); }
    public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) { workers.execute(task); }

    /** Programa una tarea dentro de delay ticks (al menos 1) y, con period mayor que 0, cada period ticks. */
    public void schedule(Runnable task, long delay, long period, boolean async) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), period, async));
    }

    public void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.due > currentTick) continue;
            boolean cancelled = task.runnable instanceof BukkitRunnable && ((BukkitRunnable) task.runnable).isCancelled();
            if (task.period > 0 && !cancelled) task.due += task.period;
            else tasks.remove(task);
            if (cancelled) continue;
            if (task.async) {
                workers.execute(task.runnable);
            } else {
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void shutdown() { workers.shutdownNow(); }
}
