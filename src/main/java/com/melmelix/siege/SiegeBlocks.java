package com.melmelix.siege;

import com.melmelix.siege.plan.SB;
import com.mojang.logging.LogUtils;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;

/// The site voxels: block states by code, parsed on first use and cached.
public final class SiegeBlocks {

    private SiegeBlocks() {}

    private static final Logger LOG = LogUtils.getLogger();

    /**
     * Replaced whole, never grown in place, so a reader that sees a new array also sees its filled
     * slots; empty until the first code is asked for.
     */
    private static volatile BlockState[] states = new BlockState[0];

    /// The state for a flat code, parsed once. Codes at or below [SB#NONE]
    /// give null; a spec that fails to parse falls back to stone.
    public static BlockState state(int code) {
        if (code <= SB.NONE) return null;
        BlockState[] table = states;
        // Lock-free fast path; a miss falls through to the locked, re-checked parse.
        if (code < table.length && table[code] != null) return table[code];
        synchronized (SiegeBlocks.class) {
            table = states;
            if (code >= table.length) {
                // Sized from SB.count(), so a code at or past that count still overflows the
                // array.
                BlockState[] grown = new BlockState[SB.count()];
                System.arraycopy(table, 0, grown, 0, table.length);
                table = grown;
            }
            if (table[code] == null) {
                BlockState parsed;
                try {
                    parsed = BlockStateParser.parseForBlock(
                            BuiltInRegistries.BLOCK.asLookup(), SB.spec(code), false).blockState();
                } catch (Exception e) {
                    LOG.error("Infinity Bound: bad siege block '{}'", SB.spec(code), e);
                    parsed = Blocks.STONE.defaultBlockState();
                }
                table[code] = parsed;
            }
            // Publish only after the slot is filled, so readers never see a grown table with a
            // pending slot.
            states = table;
            return table[code];
        }
    }
}
