// Stand-in for a Minecraft server's console (not the real server): starts the stand-in server,
// loads the stand-in plugins that the arguments name and the plugin jar, and reads what a user
// types for the players. See the README for its lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPIPlugin;
import net.milkbowl.vault.Vault;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;

public final class Console {

    private static final String HELP = """
            join <name> | quit <name> | op <name> | deop <name>
            grant <name> <node> | revoke <name> <node> | hide <viewer> <name> | show <viewer> <name>
            afk <name> | back <name>                 (with the SKAfk stand-in)
            <name> <text or /command>                the player chats or runs a command
            tab <name> /<partial command>            the player's tab completion
            /<command>                               the console runs a command
            stop""";

    private Console() {}

    /** Arguments: the plugin jar (default plugin/target/SKMsg.jar), then any of vault, placeholderapi, skafk, all. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        String jar = "plugin/target/SKMsg.jar";
        List<String> extras = new ArrayList<>();
        for (String arg : args) {
            if (arg.endsWith(".jar")) jar = arg;
            else extras.add(arg.toLowerCase(Locale.ROOT));
        }
        boolean all = extras.contains("all");
        Server server = new Server(new File("."), System.out);
        PluginManager pm = server.getPluginManager();
        ClassLoader own = Console.class.getClassLoader();
        if (all || extras.contains("vault")) {
            pm.loadPlugin(own, new PluginDescriptionFile("Vault", "1.7.3-standin", Vault.class.getName()));
        }
        if (all || extras.contains("placeholderapi")) {
            pm.loadPlugin(own, new PluginDescriptionFile("PlaceholderAPI", "2.11.6-standin", PlaceholderAPIPlugin.class.getName()));
        }
        if (all || extras.contains("skafk")) {
            pm.loadPlugin(own, new PluginDescriptionFile("SKAfk", "standin", SKAfk.class.getName()));
        }
        pm.loadPlugin(new File(jar));
        server.enablePlugins();
        System.out.println("Ready. Type help for the console's lines.");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.stripLeading();
            if (line.isBlank()) continue;
            if (line.strip().equals("stop")) break;
            try {
                handle(server, line);
            } catch (RuntimeException e) {
                System.out.println("! " + e.getMessage());
            }
        }
        server.stop();
    }

    private static void handle(Server server, String line) {
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
            return;
        }
        String[] words = line.split(" ", 3);
        String arg = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "help" -> System.out.println(HELP);
            case "join" -> server.join(arg);
            case "quit" -> server.quit(online(server, arg));
            case "op", "deop" -> online(server, arg).setOp(words[0].equalsIgnoreCase("op"));
            case "grant" -> online(server, arg).grant(rest, true);
            case "revoke" -> online(server, arg).revoke(rest);
            case "hide" -> online(server, arg).hidePlayer(online(server, rest));
            case "show" -> online(server, arg).showPlayer(online(server, rest));
            case "afk", "back" -> {
                if (!(server.getPluginManager().getPlugin("SKAfk") instanceof SKAfk afk)) {
                    throw new IllegalStateException("SKAfk is not loaded - start with the argument skafk");
                }
                afk.setAway(online(server, arg).getUniqueId(), words[0].equalsIgnoreCase("afk"));
            }
            case "tab" -> System.out.println(server.tabComplete(online(server, arg), rest.replaceFirst("^/", "")));
            default -> {
                Player player = server.getPlayerExact(words[0]);
                if (player == null) throw new IllegalArgumentException("no such line or online player: " + words[0]);
                player.chat(line.substring(words[0].length() + 1));
            }
        }
    }

    private static Player online(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }
}
