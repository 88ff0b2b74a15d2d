/*
 * Turns small integer codes into block states through a table that is built on the first call and
 * then reused. The table is published through a volatile field without locking. Two threads may
 * both build it, but the builds fill identical entries, so either result serves. Entries 1 and 16
 * come from JotunRegistry, and the rest are vanilla block defaults.
 */
package com.melmelix.pointbreak.jotun;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Maps palette codes to block states, built on first use. */
public final class JotunPalette {

    private JotunPalette() {}

    private static volatile BlockState[] states;

    /** The block state for a palette code; code 0 and out-of-range codes give null. */
    public static BlockState state(int code) {
        // Reads the volatile field once into a local, so the null check and the lookup use the
        // same array.
        BlockState[] s = states;
        if (s == null) {
            s = build();
            states = s;
        }
        // Example: state(5) gives light blue stained glass, while state(0), state(-1) and
        // state(23) all give null.
        return code >= 0 && code < s.length ? s[code] : null;
    }

    private static BlockState[] build() {
        // Size 23 covers codes 0 to 22. A new code needs a larger array, or state returns null for
        // it.
        BlockState[] s = new BlockState[23];
        s[0] = null;
        s[1] = JotunRegistry.JOTUN_ICE.get().defaultBlockState();
        s[2] = stateOf(Blocks.PACKED_ICE);
        s[3] = stateOf(Blocks.BLUE_ICE);
        s[4] = stateOf(Blocks.SNOW_BLOCK);
        s[5] = stateOf(Blocks.LIGHT_BLUE_STAINED_GLASS);
        s[6] = stateOf(Blocks.SEA_LANTERN);
        s[7] = stateOf(Blocks.BLACKSTONE);
        s[8] = stateOf(Blocks.POLISHED_BASALT);
        s[9] = stateOf(Blocks.SMOOTH_BASALT);
        s[10] = stateOf(Blocks.DEEPSLATE_TILES);
        s[11] = stateOf(Blocks.PRISMARINE);
        s[12] = stateOf(Blocks.DARK_PRISMARINE);
        s[13] = stateOf(Blocks.CYAN_STAINED_GLASS);
        s[14] = stateOf(Blocks.POLISHED_BLACKSTONE);
        s[15] = stateOf(Blocks.DEEPSLATE);
        s[16] = JotunRegistry.CASKET.get().defaultBlockState();
        s[17] = stateOf(Blocks.CHISELED_POLISHED_BLACKSTONE);
        s[18] = stateOf(Blocks.TUFF);
        s[19] = stateOf(Blocks.VERDANT_FROGLIGHT);
        s[20] = stateOf(Blocks.BARRIER);
        s[21] = stateOf(Blocks.CALCITE);
        s[22] = stateOf(Blocks.WATER);
        return s;
    }

    private static BlockState stateOf(Block block) {
        return block.defaultBlockState();
    }
}
