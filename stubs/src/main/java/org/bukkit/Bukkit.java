// Stand-in de la API de Bukkit (stubs/).
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    public static PluginManager getPluginManager() { return server.pluginManager; }
    public static BukkitScheduler getScheduler() { return server.scheduler; }
    public static CommandSender getConsoleSender() { return server.console; }
    public static Server.Spigot spigot() { return server.spigot; }
    public static World getWorld(String name) { return server.world.getName().equals(name) ? server.world : null; }
    /**
     * The owner argument is ignored in this stub, unlike Bukkit, which makes it the inventory's
     * holder.
     */
    public static Inventory createInventory(Player owner, int size, String title) { return new Inventory(size, title); }
}
