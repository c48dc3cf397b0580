/*
 * Handles the admin command after a check for the xlogin.admin permission, choosing the action
 * from the first argument in lower case. reload re-reads the config and messages, no argument
 * opens page 0 of the player list, and setspawn stores the sender's position in config.yml. The
 * last two actions work only for players, so the console gets the usage text for them. Each of the
 * three actions writes an ADMIN line through LogManager.
 */
package callavan.commands;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

import callavan.xLogin;

/** /xlogin abre la lista de jugadores; /xlogin reload y /xlogin setspawn. Cada acción queda en el log. */
public class AdminCommand implements CommandExecutor {
    private final xLogin plugin;

    public AdminCommand(xLogin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Denied senders still make the method return true, so Bukkit does not also print the
        // usage text from plugin.yml.
        if (!sender.hasPermission("xlogin.admin")) {
            sender.sendMessage(plugin.getMsg("general.no_permission"));
            return true;
        }
        // With no arguments sub is empty, and only the player-list branch accepts that.
        String sub = args.length > 0 ? args[0].toLowerCase() : "";
        if (sub.equals("reload")) {
            plugin.reloadConfig();
            plugin.setupMessages();
            sender.sendMessage(plugin.getMsg("admin.reloaded"));
            plugin.getLogManager().logAdminAction(sender.getName(), "Recargó la configuración y los mensajes.");
        } else if (sender instanceof Player && sub.isEmpty()) {
            plugin.getGuiManager().openPlayerList((Player) sender, 0);
            plugin.getLogManager().logAdminAction(sender.getName(), "Abrió la lista de jugadores.");
        } else if (sender instanceof Player && sub.equals("setspawn")) {
            // El spawn se guarda en config.yml y onPlayerJoin lleva allí a cada jugador que entra.
            Location loc = ((Player) sender).getLocation();
            plugin.getConfig().set("spawn.world", loc.getWorld().getName());
            plugin.getConfig().set("spawn.x", loc.getX());
            plugin.getConfig().set("spawn.y", loc.getY());
            plugin.getConfig().set("spawn.z", loc.getZ());
            plugin.getConfig().set("spawn.yaw", loc.getYaw());
            plugin.getConfig().set("spawn.pitch", loc.getPitch());
            plugin.saveConfig();
            sender.sendMessage(plugin.getMsg("admin.spawn_set"));
            plugin.getLogManager().logAdminAction(sender.getName(), "Fijó el spawn en " + loc.getWorld().getName() + " " + loc.getX() + " " + loc.getY() + " " + loc.getZ() + ".");
        } else {
            sender.sendMessage(plugin.getMsg("admin.usage"));
        }
        return true;
    }
}
