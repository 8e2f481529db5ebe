package com.drarelix.kaizerregen.util;

public final class BlockPosUtil {

    private BlockPosUtil() {}

    /**
     * Packs block-relative coordinates and palette index into a single 64-bit long.
     * Bit allocation:
     * - xRel: 12 bits (0-4095)
     * - zRel: 12 bits (0-4095)
     * - yRel: 12 bits (0-4095)
     * - paletteIndex: 12 bits (0-4095)
     */
    public static long pack(final int xRel, final int yRel, final int zRel, final int paletteIndex) {
        // Inputs outside 0-4095 wrap through the mask, e.g. -1 becomes 4095; bits 48-63 stay zero.
        long packed = 0L;
        packed |= xRel & 0xFFF;
        packed |= (zRel & 0xFFF) << 12;
        // Casting before the shift is required: 4095 shifted 24 or 36 bits overflows an int.
        packed |= (long)(yRel & 0xFFF) << 24;
        packed |= (long)(paletteIndex & 0xFFF) << 36;
        return packed;
    }

    public static int getXRel(final long packed) {
        return (int)(packed & 0xFFFL);
    }

    public static int getZRel(final long packed) {
        return (int)((packed >> 12) & 0xFFFL);
    }

    public static int getYRel(final long packed) {
        return (int)((packed >> 24) & 0xFFFL);
    }

    public static int getPaletteIndex(final long packed) {
        return (int)((packed >> 36) & 0xFFFL);
    }
}
