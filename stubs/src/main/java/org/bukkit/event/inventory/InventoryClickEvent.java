// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {
    private final Player whoClicked;
    private final InventoryView view;
    private final int slot;

    public InventoryClickEvent(Player whoClicked, InventoryView view, int slot) { this.whoClicked = whoClicked; this.view = view; this.slot = slot; }
    public Player getWhoClicked() { return whoClicked; }
    public InventoryView getView() { return view; }
    public int getSlot() { return slot; }
    /**
     * Reads only the top inventory, whereas Bukkit can also return an item from the bottom one.
     */
    public ItemStack getCurrentItem() { return view.getTopInventory().getItem(slot); }
}
