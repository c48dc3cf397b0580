// Stand-in de la API de Bukkit (stubs/).
package org.bukkit;

public enum Material { AIR, ARROW, PLAYER_HEAD }
