// Stand-in for the Vault plugin (not the real Vault): registers a chat service whose prefixes are
// read from plugins/Vault/prefixes.yml (player name: prefix) at each lookup, so edits show at once.
package net.milkbowl.vault;

import java.io.File;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class Vault extends JavaPlugin {

    @Override
    public void onEnable() {
        File prefixes = new File(getDataFolder(), "prefixes.yml");
        getServer().getServicesManager().register(Chat.class, new Chat() {
            @Override
            public String getPlayerPrefix(Player player) {
                return YamlConfiguration.loadConfiguration(prefixes).getString(player.getName(), "");
            }
        }, this, ServicePriority.Normal);
    }
}
