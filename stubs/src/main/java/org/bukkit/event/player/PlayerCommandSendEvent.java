// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.event.player;

import java.util.Collection;

import org.bukkit.entity.Player;

/** La lista de comandos que el cliente usa para autocompletar. */
public class PlayerCommandSendEvent extends PlayerEvent {
    private final Collection<String> commands;

    public PlayerCommandSendEvent(Player player, Collection<String> commands) { super(player); this.commands = commands; }
    public Collection<String> getCommands() { return commands; }
}
