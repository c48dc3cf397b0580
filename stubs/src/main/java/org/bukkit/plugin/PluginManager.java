// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(EventPriority priority, Method method, Listener listener) {}

    public final Map<String, JavaPlugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    public JavaPlugin getPlugin(String name) { return plugins.get(name); }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found here, whereas Bukkit also registers non-public handler
        // methods that the listener class declares.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler != null) handlers.add(new Handler(handler.priority(), method, listener));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    /** Llama a cada @EventHandler que acepta el evento, por orden de prioridad. */
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
    }
}
