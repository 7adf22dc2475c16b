// Stand-in for PlaceholderAPI (not the real one).
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    /** The value of %identifier_params%, or null when the expansion does not know it. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** Adds the expansion while PlaceholderAPI is enabled; whether it was added. */
    public boolean register() {
        return Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI") && PlaceholderAPI.register(this);
    }
}
