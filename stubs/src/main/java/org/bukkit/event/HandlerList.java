// Stand-in for the Bukkit API (not the real server): the handlers of one event class, in priority
// order. register and call are the stand-in's own; the PluginManager uses them.
package org.bukkit.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class HandlerList {

    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();

    private record Handler(Listener listener, Plugin plugin, Method method, EventHandler settings) {}

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public HandlerList() {
        ALL.add(this);
    }

    /** Stand-in: adds one @EventHandler method, after those of the same or a lower priority. */
    public void register(Listener listener, Plugin plugin, Method method) {
        method.setAccessible(true);
        handlers.add(new Handler(listener, plugin, method, method.getAnnotation(EventHandler.class)));
        handlers.sort(Comparator.comparing(handler -> handler.settings().priority()));
    }

    /** Stand-in: calls each handler in turn, skipping a cancelled event where ignoreCancelled is set. */
    public void call(Event event) {
        for (Handler handler : handlers) {
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                handler.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getClass().getSimpleName() + " to " + handler.plugin().getName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL) list.handlers.removeIf(handler -> handler.listener() == listener);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL) list.handlers.removeIf(handler -> handler.plugin() == plugin);
    }
}
