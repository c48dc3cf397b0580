// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.event;

public interface Listener {}
