package com.melmelix.world.realm;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

/**
 * Writes a {@link Realm}'s terrain into each freshly generated chunk of its dimension: every cell
 * {@link Realm#at} answers for, then the chunk's entities through {@link Realm#populate}. Dimensions
 * with no realm are left alone.
 */
public class RealmFeature extends Feature<NoneFeatureConfiguration> {

    public RealmFeature() {
        super(NoneFeatureConfiguration.CODEC);
    }

    @Override
    public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        WorldGenLevel level = context.level();
        Realm realm = Realm.of(level.getLevel().dimension());
        if (realm == null) return false;
        ChunkPos chunk = new ChunkPos(context.origin());
        if (!realm.touches(chunk.x, chunk.z)) return false;
        int x0 = chunk.getMinBlockX();
        int z0 = chunk.getMinBlockZ();
        // The realm's bounds are clipped to the build height.
        int y0 = Math.max(realm.minY(), level.getMinBuildHeight());
        int y1 = Math.min(realm.maxY(), level.getMaxBuildHeight() - 1);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = x0; x < x0 + 16; x++)
            for (int z = z0; z < z0 + 16; z++)
                for (int y = y0; y <= y1; y++) {
                    BlockState s = realm.at(x, y, z);
                    // null leaves whatever the generator put there.
                    if (s == null) continue;
                    pos.set(x, y, z);
                    // Clients are told, neighbours are not, so half-built shapes don't react.
                    if (level.getBlockState(pos) != s) level.setBlock(pos, s, Block.UPDATE_CLIENTS);
                }
        realm.populate(level, chunk);
        return true;
    }
}
