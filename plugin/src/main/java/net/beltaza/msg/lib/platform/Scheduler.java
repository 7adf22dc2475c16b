package net.beltaza.msg.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Task scheduling through Bukkit's scheduler, on the server's main thread.
 */
public final class Scheduler {

    /** A started repeating task. */
    public interface Task {
        void cancel();
    }

    private static final boolean FOLIA = vorhanden("io.papermc.paper.threadedregions.RegionizedServer");

    private Scheduler() {}

    /** Whether the server is Folia, told by its region class. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Runs {@code task} every {@code period} ticks, the first time after {@code delay} ticks. */
    public static Task timer(Plugin plugin, Runnable task, long delay, long period) {
        return Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period)::cancel;
    }

    /** Runs {@code task} for {@code player} on the server's thread. */
    public static void atEntity(Plugin plugin, Player player, Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }

    private static boolean vorhanden(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
