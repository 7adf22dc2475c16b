package net.beltaza.msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.beltaza.msg.lib.text.Text;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

/**
 * Starts the stand-in server in a folder with the plug-in from its plugin.yml, as the console does,
 * after the stand-in plugins named. A settings text, if given, is written as the server's
 * settings.yml first; the bundled file supplies the rest.
 */
final class Harness implements AutoCloseable {

    private static final Map<String, String> STANDINS = Map.of(
            "Vault", "net.milkbowl.vault.Vault",
            "PlaceholderAPI", "me.clip.placeholderapi.PlaceholderAPIPlugin",
            "SKAfk", "standin.SKAfk");

    static {
        // Only warnings reach the build's output; the tests read the plug-in's log themselves.
        for (Handler console : Logger.getLogger("").getHandlers()) console.setLevel(Level.WARNING);
    }

    final Path root;
    final Path data;
    /** What the plug-in logged. */
    final List<String> log = new CopyOnWriteArrayList<>();
    private final String[] standins;
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };
    Server server;
    MsgPlugin plugin;

    Harness(Path root, String settings, String... standins) {
        this.root = root;
        this.data = root.resolve("plugins/SKMsg");
        this.standins = standins;
        if (settings != null) write("settings.yml", settings);
        Logger.getLogger("SKMsg").addHandler(handler);
        start();
    }

    private void start() {
        server = new Server(root.toFile(), new PrintStream(OutputStream.nullOutputStream()));
        PluginManager pm = server.getPluginManager();
        ClassLoader loader = getClass().getClassLoader();
        for (String name : standins) pm.loadPlugin(loader, new PluginDescriptionFile(name, "1", STANDINS.get(name)));
        try (InputStream yml = loader.getResourceAsStream("plugin.yml")) {
            plugin = (MsgPlugin) pm.loadPlugin(loader, new PluginDescriptionFile(yml));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.enablePlugins();
    }

    /** Stops the server, which saves the data, and starts a new one in the same folder. */
    void restart() {
        server.stop();
        start();
    }

    Player join(String name) {
        return server.join(name);
    }

    /** A file in the plug-in's data folder. */
    void write(String file, String text) {
        try {
            Files.createDirectories(data.resolve(file).getParent());
            Files.writeString(data.resolve(file), text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs a console command. */
    List<String> console(String line) {
        server.dispatchCommand(server.getConsoleSender(), line);
        return ((Server.Console) server.getConsoleSender()).received();
    }

    /** Everything the player was sent since the last call, without colour codes, one line each. */
    static String seen(Player player) {
        StringBuilder out = new StringBuilder();
        for (String line : player.received()) out.append(Text.strip(line)).append('\n');
        player.received().clear();
        return out.toString();
    }

    @Override
    public void close() {
        server.stop();
        Logger.getLogger("SKMsg").removeHandler(handler);
    }
}
