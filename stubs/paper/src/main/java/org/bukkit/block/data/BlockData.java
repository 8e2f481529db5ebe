// Stand-in for Bukkit's BlockData: a material and its state text, equal when both are.
package org.bukkit.block.data;

import java.util.Objects;

import org.bukkit.Material;

public class BlockData {
    private final Material material;
    private final String states;

    public BlockData(Material material, String states) {
        this.material = material;
        this.states = states;
    }

    public Material getMaterial() { return material; }

    public String getAsString() { return "minecraft:" + material.name().toLowerCase(java.util.Locale.ROOT) + states; }

    @Override
    public boolean equals(Object o) {
        // States compare as raw text, so the same states in another order differ, unlike Bukkit's
        // parsed block data.
        return o instanceof BlockData d && d.material == material && d.states.equals(states);
    }

    @Override
    public int hashCode() { return Objects.hash(material, states); }

    @Override
    public String toString() { return getAsString(); }
}
