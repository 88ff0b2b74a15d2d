package com.melmelix.space.planet;

import com.melmelix.space.SpaceSystem;
import com.melmelix.space.planet.gen.PBody;
import com.melmelix.space.planet.gen.PMat;
import com.melmelix.space.planet.gen.PlanetTerrain;
import com.mojang.serialization.Codec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * A planet's surface, one chunk at a time: the body's terrain from {@link PlanetTerrain}, then
 * every feature placer registered for the body in {@link PlanetFeatures} (settlements, outposts,
 * points of interest).
 */
public class PlanetSurfaceFeature extends Feature<NoneFeatureConfiguration> {

    public PlanetSurfaceFeature(Codec<NoneFeatureConfiguration> codec) {
        super(codec);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        SpaceSystem.Body body = SpaceSystem.bodyOf(level.getLevel().dimension());
        PBody b = body == null ? null : PBody.of(body.name());
        // Only the worlds of bodies the terrain generator knows get a surface.
        if (b == null) return false;
        int cx = context.origin().getX() >> 4;
        int cz = context.origin().getZ() >> 4;
        int x0 = cx << 4, z0 = cz << 4;
        int minY = level.getMinBuildHeight();
        int topY = level.getMaxBuildHeight() - 1;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        PlanetTerrain.generateChunk(b, cx, cz, (x, y, z, mat) -> {
            // Writes clip to this chunk and the build height; air is only written over blocks
            // that are not already empty.
            if (x < x0 || x > x0 + 15 || z < z0 || z > z0 + 15 || y < minY || y > topY) return;
            pos.set(x, y, z);
            if (mat == PMat.AIR && level.isEmptyBlock(pos)) return;
            level.setBlock(pos, PlanetBlocks.get(mat), Block.UPDATE_CLIENTS);
        });
        // The body's own features go on top of the finished terrain.
        for (PlanetFeatures.Placer placer : PlanetFeatures.placers(body)) placer.place(level, cx, cz);
        return true;
    }
}
