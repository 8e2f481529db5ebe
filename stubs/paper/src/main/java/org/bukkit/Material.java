// Stand-in for Bukkit's Material: air and the few solid blocks the README's example uses.
package org.bukkit;

public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_PLANKS, OAK_STAIRS, GLASS, SAND;

    public boolean isAir() { return this == AIR; }
}
