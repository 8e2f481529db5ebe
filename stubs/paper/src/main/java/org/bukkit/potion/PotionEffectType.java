// Stand-in for Bukkit's PotionEffectType: the one effect the plug-in gives.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("slow_falling");
    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
