// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.event.block;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class BlockBreakEvent extends PlayerEvent {
    public BlockBreakEvent(Player player) { super(player); }
}
