package com.melmelix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melmelix.space.fuel.Oil;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;
import org.junit.jupiter.api.Test;

/**
 * The host's data the jobs rest on beyond the mod's own entries: the mod's biome modifiers decorate the
 * host's biomes.
 */
class HostDataPackTest {

    /** Crude oil and oil shale blocks in the chunks of a square, x and z from c0 to c0 + n - 1. */
    private static int[] oil(ServerLevel level, int c0, int n) {
        Block oil = Oil.CRUDE_OIL.get(), shale = Oil.OIL_SHALE.get();
        int[] found = new int[2];
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int cx = c0; cx < c0 + n; cx++) {
            for (int cz = c0; cz < c0 + n; cz++) {
                LevelChunk chunk = level.getChunk(cx, cz);
                for (int y = level.getMinBuildHeight(); y < level.getMaxBuildHeight(); y++) {
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            Block b = chunk.getBlockState(p.set((cx << 4) + x, y, (cz << 4) + z)).getBlock();
                            if (b == oil) found[0]++;
                            else if (b == shale) found[1]++;
                        }
                    }
                }
            }
        }
        return found;
    }

    @Test
    void theOilBiomeModifierPutsCrudeOilInGeneratedOverworldChunks() {
        int[] found = oil(Host.overworld(), 2600, 6);
        assertTrue(found[0] > 0, "crude oil in 36 generated overworld chunks");
        assertTrue(found[1] > 0, "the pockets' oil shale too");
    }
}
