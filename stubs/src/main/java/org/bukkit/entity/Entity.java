// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.entity;

public interface Entity {}
