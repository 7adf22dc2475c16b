// Stand-in for the Bukkit API (not the real server).
package org.bukkit.command;

import java.util.List;

public abstract class Command {

    private final String name;
    private String usage = "";
    private List<String> aliases = List.of();

    protected Command(String name) {
        this.name = name;
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Always an empty list in this stub, whereas Bukkit's default offers matching names of
        // online players.
        return List.of();
    }

    public String getName() { return name; }

    public String getUsage() { return usage; }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) {
        this.aliases = List.copyOf(aliases);
        return this;
    }
}
