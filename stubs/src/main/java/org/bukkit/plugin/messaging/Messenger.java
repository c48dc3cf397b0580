// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.plugin.messaging;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

public class Messenger {
    private final Set<String> outgoing = ConcurrentHashMap.newKeySet();

    /**
     * Channel names aren't validated, unlike Bukkit, which rejects malformed names.
     */
    public void registerOutgoingPluginChannel(JavaPlugin plugin, String channel) { outgoing.add(plugin.getName() + " " + channel); }
    public boolean isOutgoingChannelRegistered(JavaPlugin plugin, String channel) { return outgoing.contains(plugin.getName() + " " + channel); }
}
