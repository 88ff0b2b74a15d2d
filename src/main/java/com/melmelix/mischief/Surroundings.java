package com.melmelix.mischief;

import com.melmelix.mischief.nyc.NycCity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Turns the {@link RingBlocks} codes into block states around the city.
 *
 * <p>The states are resolved once, lazily, on first use.
 */
public final class Surroundings implements NycCity.Surroundings {

    public static final Surroundings INSTANCE = new Surroundings();

    private Surroundings() {}

    private static volatile BlockState[] states;

    private static BlockState state(int code) {
        BlockState[] arr = states;
        // Concurrent first calls may each build the array; both results are the same, and the
        // volatile write publishes a fully filled array.
        if (arr == null) {
            arr = new BlockState[RingBlocks.NAMES.length];
            for (int k = 0; k < arr.length; k++) {
                Block b = BuiltInRegistries.BLOCK.get(
                        ResourceLocation.withDefaultNamespace(RingBlocks.NAMES[k]));
                arr[k] = b.defaultBlockState();
            }
            states = arr;
        }
        // Code -1 and anything outside the palette give null, which is the no-block answer.
        return code >= 0 && code < arr.length ? arr[code] : null;
    }

    // Ring coordinates are relative to the origin at (600000, -632768).

    @Override
    public boolean touches(int chunkX, int chunkZ) {
        // Chunk coordinates are turned into the block corner of the chunk and shifted into ring
        // coordinates.
        return RingBlocks.touches(chunkX * 16 - 600000, chunkZ * 16 + 632768);
    }

    @Override
    public BlockState at(int x, int y, int z) {
        return state(RingBlocks.at(x - 600000, y, z + 632768));
    }
}
