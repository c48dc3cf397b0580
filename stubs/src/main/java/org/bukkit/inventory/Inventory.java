// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.inventory;

public class Inventory {
    private final ItemStack[] items;
    final String title;

    public Inventory(int size, String title) { this.items = new ItemStack[size]; this.title = title; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
    public ItemStack getItem(int slot) { return items[slot]; }

    /** El título y los objetos por casilla, para imprimirlos en una línea. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("'" + title + "'");
        for (int slot = 0; slot < items.length; slot++) if (items[slot] != null) text.append(' ').append(slot).append('=').append(items[slot]);
        return text.toString();
    }
}
