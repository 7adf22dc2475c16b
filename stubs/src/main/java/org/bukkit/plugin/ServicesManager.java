// Stand-in for the Bukkit API (not the real server): one concrete class in place of the interface.
package org.bukkit.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Bukkit, registering here fires no ServiceRegisterEvent.
        providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    /** The provider of the highest priority for the class, or null. */
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        RegisteredServiceProvider<T> best = null;
        for (RegisteredServiceProvider<?> provider : providers) {
            if (provider.getService() == service
                    && (best == null || provider.getPriority().compareTo(best.getPriority()) > 0)) {
                best = (RegisteredServiceProvider<T>) provider;
            }
        }
        return best;
    }

    public void unregisterAll(Plugin plugin) {
        // Unlike Bukkit, no ServiceUnregisterEvent is fired here.
        providers.removeIf(provider -> provider.getPlugin() == plugin);
    }
}
