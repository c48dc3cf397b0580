// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** Un mob elige como objetivo a la entidad dada. */
public class EntityTargetLivingEntityEvent extends Event {
    private final Entity target;

    public EntityTargetLivingEntityEvent(Entity target) { this.target = target; }
    public Entity getTarget() { return target; }
}
