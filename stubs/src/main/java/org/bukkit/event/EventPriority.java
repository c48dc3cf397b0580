// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.event;

/** Orden de llamada: LOWEST primero, MONITOR al final. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
