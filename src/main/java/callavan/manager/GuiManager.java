/*
 * Builds one page of the admin player list. Each call fetches every account name from
 * DatabaseManager and fills a 54-slot inventory with one head per name for the zero-based page.
 * Arrows are added when an earlier or later page exists, and the title shows the page number
 * counted from 1.
 */
package callavan.manager;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

import callavan.xLogin;

/** La lista de jugadores registrados para administradores; xLogin.onAdminGuiClick pasa las páginas. */
public class GuiManager {
    // Casillas 0-44 para jugadores; la fila de abajo lleva las flechas en 45 y 53.
    private static final int PER_PAGE = 45;
    private final xLogin plugin;

    public GuiManager(xLogin plugin) {
        this.plugin = plugin;
    }

    public void openPlayerList(Player viewer, int page) {
        List<String> names = plugin.getStorage().getPlayerNames();
        Inventory inventory = Bukkit.createInventory(null, 54, "Jugadores (Pag " + (page + 1) + ")");
        // Page p shows the names at indexes p*45 to min(size, (p+1)*45) - 1. For example, with 46
        // names, page 1 shows only index 45, placed in slot 0.
        for (int i = page * PER_PAGE; i < Math.min(names.size(), (page + 1) * PER_PAGE); i++) {
            inventory.setItem(i - page * PER_PAGE, item(Material.PLAYER_HEAD, "&#A9DFBF" + names.get(i)));
        }
        if (page > 0) inventory.setItem(45, item(Material.ARROW, "&ePágina anterior"));
        if (names.size() > (page + 1) * PER_PAGE) inventory.setItem(53, item(Material.ARROW, "&ePágina siguiente"));
        viewer.openInventory(inventory);
    }

    private ItemStack item(Material material, String name) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(plugin.translateHexColorCodes(name));
        item.setItemMeta(meta);
        return item;
    }
}
