// Stand-in for the Bukkit API (not the real server): one concrete class in place of the interface.
// Tasks run on the server's main thread; a tick is 50 ms.
package org.bukkit.scheduler;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {

    private static final long TICK_MILLIS = 50;

    private final ScheduledExecutorService mainThread;

    public BukkitScheduler(ScheduledExecutorService mainThread) {
        this.mainThread = mainThread;
    }

    /** On the main thread, once the work queued before it is done. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return handle(mainThread.submit(guarded(plugin, task)));
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return handle(mainThread.scheduleAtFixedRate(guarded(plugin, task),
                delay * TICK_MILLIS, Math.max(1, period) * TICK_MILLIS, TimeUnit.MILLISECONDS));
    }

    private static BukkitTask handle(Future<?> future) {
        return () -> future.cancel(false);
    }

    /** A failing task is logged and, like on a real server, does not stop a timer. */
    private static Runnable guarded(Plugin plugin, Runnable task) {
        return () -> {
            try {
                // A task of a disabled plugin is silently skipped here, while Bukkit cancels a
                // plugin's tasks when it is disabled and refuses new ones.
                if (plugin.isEnabled()) task.run();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.WARNING, "Task of " + plugin.getName() + " failed", e);
            }
        };
    }
}
