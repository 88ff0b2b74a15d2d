package com.melmelix.client;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;

/**
 * Colours of the Bifrost palette: full-saturation band colours and a lower-saturation
 * variant for the block.
 */
public final class BifrostColors {

    /** The Bifrost item colour. */
    public static final int ITEM_COLOR = 0xFFC9B4FF;

    private BifrostColors() {}

    /** Band colour on the hue circle, drifting slowly with {@code time}. */
    public static int band(int i, float time) {
        // Six bands sit a sixth of the hue circle apart; the time term adds a full turn every 250
        // time units, and the modulo keeps the hue below 1 for non-negative inputs.
        float hue = (i / 6.0f + time * 0.004f) % 1.0f;
        return Mth.hsvToRgb(hue, 0.6f, 1.0f);
    }

    /** The block's colour at a position, drawn at lower saturation; the item colour without one. */
    public static int at(BlockPos pos) {
        if (pos == null) return ITEM_COLOR;
        double hue = pos.getX() / 9.0 + pos.getZ() * 0.004;
        // Keeps only the fractional part, so negative coordinates also land in 0..1; for x = -3,
        // hue -1/3 becomes 2/3.
        hue -= Math.floor(hue);
        // The alpha byte is forced to opaque here, while band returns the converter's value
        // without it.
        return 0xFF000000 | Mth.hsvToRgb((float) hue, 0.42f, 1.0f);
    }
}
