// Stand-in for the Bukkit API (not the real server): one concrete class in place of Bukkit's Player
// interface. Everything sent to a player is printed with their name and kept in received(). The
// methods marked "stand-in" are how the console and the tests act for the player.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.SoundCategory;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.Permission;

public class Player implements CommandSender, OfflinePlayer, Entity {

    private final Server server;
    private final String name;
    private final UUID uuid;
    private volatile boolean op;
    private final Map<String, Boolean> grants = new ConcurrentHashMap<>();
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Spigot spigot = new Spigot();

    /** Stand-in: an offline-mode player, whose UUID follows from the name as on such a server. */
    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public UUID getUniqueId() { return uuid; }

    @Override public String getName() { return name; }

    public String getDisplayName() { return name; }

    public boolean isOnline() { return server.getPlayer(uuid) == this; }

    public void setOp(boolean value) { op = value; }

    /** Own grants first, else the registered permission's default; an unregistered node is for ops. */
    @Override
    public boolean hasPermission(String node) {
        Boolean own = grants.get(node.toLowerCase());
        if (own != null) return own;
        // Only the exact node is looked up: this stub's permissions carry no children, while in
        // Bukkit a grant of a parent node also sets its children.
        Permission permission = server.getPluginManager().getPermission(node);
        return permission == null ? op : permission.getDefault().getValue(op);
    }

    /** Stand-in for a permissions plugin: grants (or, with false, denies) a node. */
    public void grant(String node, boolean value) { grants.put(node.toLowerCase(), value); }

    /** Stand-in: drops the player's own setting of the node. */
    public void revoke(String node) { grants.remove(node.toLowerCase()); }

    public boolean canSee(Player player) { return !hidden.contains(player.getUniqueId()); }

    @Deprecated
    public void hidePlayer(Player player) { hidden.add(player.getUniqueId()); }

    @Deprecated
    public void showPlayer(Player player) { hidden.remove(player.getUniqueId()); }

    /** Public chat or a /command, as if the client had sent the line. */
    public void chat(String message) { server.chat(this, message); }

    @Override
    public void sendMessage(String message) { receive(message); }

    public void playSound(Entity entity, String sound, SoundCategory category, float volume, float pitch) {
        // Nothing is played; the sound only becomes a recorded line, where Bukkit plays it to the
        // client.
        receive("(sound) " + sound + " " + volume + " " + pitch + " " + category);
    }

    public Spigot spigot() { return spigot; }

    /** Stand-in: everything the player was sent, as printed. */
    public List<String> received() { return received; }

    private void receive(String line) {
        received.add(line);
        server.show(name, line);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Player p && p.uuid.equals(uuid);
    }

    @Override
    public int hashCode() { return uuid.hashCode(); }

    @Override
    public String toString() { return "Player{" + name + "}"; }

    /** Chat components: printed as their text, with the click command and hover text they carry. */
    public class Spigot {

        public void sendMessage(BaseComponent... components) {
            StringBuilder line = new StringBuilder(TextComponent.toLegacyText(components));
            Map<String, String> extras = new LinkedHashMap<>();
            for (BaseComponent component : components) {
                if (component.getClickEvent() != null) extras.putIfAbsent(" [click: ", component.getClickEvent().getValue());
                if (component.getHoverEvent() != null) {
                    StringBuilder hover = new StringBuilder();
                    for (Content content : component.getHoverEvent().getContents()) {
                        if (content instanceof Text text) {
                            hover.append(text.getValue() instanceof BaseComponent[] parts
                                    ? TextComponent.toLegacyText(parts) : String.valueOf(text.getValue()));
                        }
                    }
                    extras.putIfAbsent(" [hover: ", hover.toString());
                }
            }
            extras.forEach((label, value) -> line.append(label).append(value).append(']'));
            receive(line.toString());
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            if (position != ChatMessageType.ACTION_BAR) {
                sendMessage(components);
                return;
            }
            receive("(action bar) " + TextComponent.toLegacyText(components));
        }
    }
}
