// Stand-in de la API de Bukkit (stubs/).
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration, amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        // No null check on type, unlike Bukkit's constructor.
        this.type = type; this.duration = duration; this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }

    @Override
    public String toString() { return type + " " + duration + " ticks, nivel " + (amplifier + 1); }
}
