package com.melmelix.space.titan;

import com.melmelix.space.titan.gen.TMat;
import com.melmelix.space.titan.gen.TitanLayout;
import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * The whole city, emitted one chunk at a time through the raw
 * {@link LevelAccessor}.
 */
public class TitanFeature extends Feature<NoneFeatureConfiguration> {

    public TitanFeature(Codec<NoneFeatureConfiguration> codec) { super(codec); }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        BlockPos origin = context.origin();
        // Shift by 4 floors toward negative infinity, so x = -1 lands in chunk -1, not 0.
        int chunkX = origin.getX() >> 4;
        int chunkZ = origin.getZ() >> 4;
        // 2 = UPDATE_CLIENTS only.
        write(level, chunkX, chunkZ, level.getMinBuildHeight(), 2);

        // The origin chunk stamps the city version on the registry.
        if (chunkX == 0 && chunkZ == 0) {
            // Runs once, when the chunk at 0,0 generates, and records that the current plan is in
            // place so TitanRebuild does not redo it.
            TitanRebuild.built(level.getLevel());
        }
        return true;
    }

    /**
     * Shared by worldgen and the rebuild driver so the two can never build
     * different cities.
     */
    static void write(LevelAccessor level, int chunkX, int chunkZ, int fromY, int flags) {
        // The layout may report blocks outside this chunk; the bounds check keeps writes to this
        // 16x16 column so worldgen stays within the chunk it was given.
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        // Clamped so a fromY below the world floor cannot write under the build limit.
        int minY = Math.max(fromY, level.getMinBuildHeight());
        int maxY = level.getMaxBuildHeight() - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        // Connecting blocks (fences, panes, walls) get their shape from their
        // neighbours in a second pass, once the whole chunk is written.
        List<BlockPos> settle = new ArrayList<>();

        TitanLayout.generateChunk((x, y, z, mat) -> {
            if (x < minX || x > minX + 15 || z < minZ || z > minZ + 15 || y < minY || y > maxY) return;
            pos.set(x, y, z);
            // Writing air where there already is air would change nothing.
            if (mat == TMat.AIR && level.isEmptyBlock(pos)) return;
            level.setBlock(pos, TitanBlocks.get(mat), flags);
            // Copied with immutable() because pos is reused for every block.
            if (mat.connects()) settle.add(pos.immutable());
        }, chunkX, chunkZ);

        for (BlockPos p : settle) {
            BlockState s = level.getBlockState(p);
            BlockState joined = Block.updateFromNeighbourShapes(s, level, p);
            // Writes only when the shape changed, so unconnected blocks cost no extra update.
            if (joined != s) level.setBlock(p, joined, flags);
        }
    }
}
