// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.entity;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.*;

/** Un jugador del servidor stand-in: cada cosa que recibe se imprime en una línea con su nombre. */
public class Player implements Entity, CommandSender {
    private final Server server;
    private final String name;
    private final UUID uniqueId;
    private final InetSocketAddress address;
    private final Set<PotionEffectType> effects = ConcurrentHashMap.newKeySet();
    public volatile Location location;
    public volatile InventoryView openView;
    public volatile boolean online = true, op;

    public Player(Server server, String name, UUID uniqueId, InetSocketAddress address, Location location) {
        this.server = server; this.name = name; this.uniqueId = uniqueId; this.address = address; this.location = location;
    }

    public UUID getUniqueId() { return uniqueId; }
    public String getName() { return name; }
    public InetSocketAddress getAddress() { return address; }
    public Location getLocation() { return location; }
    public boolean isOnline() { return online; }
    /**
     * Any permission is granted exactly when op is set, unlike Bukkit, which checks the player's
     * permission attachments and each permission's default.
     */
    public boolean hasPermission(String permission) { return op; }

    public void sendMessage(String message) { print("mensaje: " + message); }
    public void sendTitle(String title, String subtitle) { print("título: " + title + " | " + subtitle); }

    public void kickPlayer(String message) {
        print("expulsado: " + message);
        server.quit(this);
    }

    public boolean teleport(Location to) {
        // No teleport event is fired and the move always succeeds, unlike Bukkit, which calls
        // PlayerTeleportEvent and returns false when it is cancelled.
        location = to;
        print("teletransportado a " + to);
        return true;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.add(effect.getType());
        print("efecto: " + effect);
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        if (effects.remove(type)) print("efecto retirado: " + type);
    }

    /** Imprime el canal y las cadenas UTF del mensaje, como las lee un proxy BungeeCord. */
    public void sendPluginMessage(JavaPlugin source, String channel, byte[] message) {
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) throw new IllegalArgumentException("Canal no registrado: " + channel);
        StringBuilder text = new StringBuilder();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(message))) {
            while (in.available() > 0) text.append(' ').append(in.readUTF());
        } catch (IOException e) {
            text.append(" (ilegible)");
        }
        print("mensaje de plug-in por " + channel + ":" + text);
    }

    public InventoryView openInventory(Inventory inventory) {
        InventoryOpenEvent event = new InventoryOpenEvent(this);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            print("abrir inventario: cancelado");
            return null;
        }
        openView = new InventoryView(inventory);
        print("inventario abierto: " + inventory);
        return openView;
    }

    public void print(String text) { server.print("[" + name + "] " + text); }
}
