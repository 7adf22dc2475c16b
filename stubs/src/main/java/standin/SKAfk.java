// Stand-in for the SKAfk plugin (not the real one): knows who is away, as the console marks them.
package standin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public final class SKAfk extends JavaPlugin {

    private final Map<UUID, Long> awaySince = new ConcurrentHashMap<>();

    /** Since when the player is away, or null while they are not. Asked by other plugins. */
    private Long state(UUID player) {
        return awaySince.get(player);
    }

    public void setAway(UUID player, boolean away) {
        if (away) awaySince.putIfAbsent(player, System.currentTimeMillis());
        else awaySince.remove(player);
    }
}
