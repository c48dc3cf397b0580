// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.potion;

public enum PotionEffectType { BLINDNESS }
