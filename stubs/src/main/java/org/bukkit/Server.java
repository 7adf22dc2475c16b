// Stand-in for the Minecraft server (not the real one): one concrete class in place of Bukkit's
// Server interface. It keeps the online players, the console, the plugins, their commands and
// services, and runs a main thread at 20 ticks a second. The methods marked "stand-in" are what
// the console and the tests drive it with; they are not part of Bukkit's API.
package org.bukkit;

import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final File root;
    private final PrintStream out;
    private final Logger logger = Logger.getLogger("Server");
    private final Map<UUID, Player> online = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final ScheduledExecutorService mainThread;
    private final BukkitScheduler scheduler;
    private final Console console = new Console();
    private volatile Thread main;

    /** Stand-in: starts the main thread; plugins get their data folders under root/plugins. */
    public Server(File root, PrintStream out) {
        this.root = root;
        this.out = out;
        mainThread = Executors.newSingleThreadScheduledExecutor(task -> main = new Thread(task, "Server thread"));
        scheduler = new BukkitScheduler(mainThread);
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() { return pluginManager; }

    public ServicesManager getServicesManager() { return servicesManager; }

    public BukkitScheduler getScheduler() { return scheduler; }

    public ConsoleCommandSender getConsoleSender() { return console; }

    public Logger getLogger() { return logger; }

    public File getWorldContainer() { return root; }

    public synchronized Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    public synchronized Player getPlayer(UUID id) { return online.get(id); }

    public synchronized Player getPlayerExact(String name) {
        for (Player p : online.values()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** The exact name, else the online name that starts with it and is closest in length. */
    public synchronized Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) return found;
        String lower = name.toLowerCase(Locale.ROOT);
        for (Player p : online.values()) {
            if (p.getName().toLowerCase(Locale.ROOT).startsWith(lower)
                    && (found == null || p.getName().length() < found.getName().length())) found = p;
        }
        return found;
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Stand-in: the command map, filled from each plugin.yml at load. */
    public void registerCommand(PluginCommand command) {
        // A taken name or alias keeps its first command and, unlike Bukkit, gets no label prefixed
        // with the plugin's name, so the later command cannot be reached under it.
        commands.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command);
        for (String alias : command.getAliases()) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
    }

    /**
     * Runs the command line (without its slash) on the main thread. Called from another thread, it
     * returns once the tasks that the command scheduled have run too.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        boolean done = onMain(() -> {
            String[] words = commandLine.split(" ");
            PluginCommand command = getPluginCommand(words[0]);
            if (command == null) {
                sender.sendMessage("Unknown command. Type \"/help\" for help.");
                return false;
            }
            String[] args = new String[words.length - 1];
            System.arraycopy(words, 1, args, 0, args.length);
            return command.execute(sender, words[0], args);
        });
        onMain(() -> null);
        return done;
    }

    /** Stand-in: tab completion of a partial command line (without its slash); the last word may be empty. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        return onMain(() -> {
            String[] words = commandLine.split(" ", -1);
            PluginCommand command = getPluginCommand(words[0]);
            if (command == null || words.length < 2) return List.of();
            String[] args = new String[words.length - 1];
            System.arraycopy(words, 1, args, 0, args.length);
            return command.tabComplete(sender, words[0], args);
        });
    }

    /** Stand-in: a player of that name joins. */
    public Player join(String name) {
        return onMain(() -> {
            Player player = new Player(this, name);
            synchronized (this) {
                online.put(player.getUniqueId(), player);
            }
            logger.info(name + " joined the game");
            pluginManager.callEvent(new PlayerJoinEvent(player, name + " joined the game"));
            return player;
        });
    }

    /** Stand-in: the player leaves. */
    public void quit(Player player) {
        onMain(() -> {
            pluginManager.callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
            synchronized (this) {
                online.remove(player.getUniqueId());
            }
            logger.info(player.getName() + " left the game");
            return null;
        });
    }

    /** Stand-in for what a client's chat line does: a /command, or public chat on the calling (async) thread. */
    public void chat(Player player, String message) {
        if (message.startsWith("/")) {
            dispatchCommand(player, message.substring(1));
            return;
        }
        // Tasks that the listeners schedule run on the next tick, after the line went out, as on a real server.
        CountDownLatch sent = new CountDownLatch(1);
        mainThread.submit(() -> {
            sent.await();
            return null;
        });
        try {
            AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(true, player, message,
                    new LinkedHashSet<>(getOnlinePlayers()));
            pluginManager.callEvent(event);
            if (!event.isCancelled()) {
                String line = String.format(event.getFormat(), player.getDisplayName(), event.getMessage());
                logger.info(line);
                for (Player recipient : new ArrayList<>(event.getRecipients())) recipient.sendMessage(line);
            }
        } finally {
            sent.countDown();
        }
        onMain(() -> null);
    }

    /** Stand-in: enables every loaded plugin, in the order they were loaded. */
    public void enablePlugins() {
        onMain(() -> {
            for (Plugin plugin : pluginManager.getPlugins()) pluginManager.enablePlugin(plugin);
            return null;
        });
    }

    /** Stand-in: disables every plugin and stops the main thread. */
    public void stop() {
        onMain(() -> {
            pluginManager.disablePlugins();
            return null;
        });
        mainThread.shutdown();
        try {
            mainThread.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Stand-in: runs the work on the main thread and waits for it. Tasks scheduled before it have
     * run by then.
     */
    public <T> T onMain(Callable<T> work) {
        try {
            if (Thread.currentThread() == main) return work.call();
            return mainThread.submit(work).get();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Stand-in: prints what was sent to someone, with their name. */
    public void show(String who, String what) {
        synchronized (out) {
            out.println(who + " <- " + what);
        }
    }

    /** The console: holds every permission and prints what it is sent. */
    public final class Console implements ConsoleCommandSender {

        private final List<String> received = new CopyOnWriteArrayList<>();

        @Override
        public void sendMessage(String message) {
            received.add(message);
            show(getName(), message);
        }

        @Override public String getName() { return "CONSOLE"; }

        /**
         * Always true, unlike a real console, which as an operator still lacks permissions whose
         * default is false.
         */
        @Override public boolean hasPermission(String name) { return true; }

        /** Stand-in: everything the console was sent. */
        public List<String> received() { return received; }
    }
}
