// Stand-in for the host's LevelReader: only the members this mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

/**
 * Chunk, block and collision queries for a level.
 */
public interface LevelReader extends BlockAndTintGetter {
    ChunkAccess getChunk(int x, int z);

    boolean hasChunk(int x, int z);

    int getHeight(Heightmap.Types type, int x, int z);

    Holder<Biome> getBiome(BlockPos pos);

    DimensionType dimensionType();

    RegistryAccess registryAccess();

    boolean isClientSide();

    default ChunkAccess getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    default boolean hasChunksAt(BlockPos from, BlockPos to) {
        return hasChunksAt(from.getX(), from.getZ(), to.getX(), to.getZ());
    }

    default boolean hasChunksAt(int x1, int z1, int x2, int z2) {
        for (int cx = Math.min(x1, x2) >> 4; cx <= Math.max(x1, x2) >> 4; cx++) {
            for (int cz = Math.min(z1, z2) >> 4; cz <= Math.max(z1, z2) >> 4; cz++) {
                if (!hasChunk(cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    default int getSeaLevel() {
        // Fixed at 63 here; the game reads it from the level's generator.
        return 63;
    }

    default boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    default int getMaxLocalRawBrightness(BlockPos pos) {
        // Passes no sky darkening, where the game passes the level's current amount.
        return getRawBrightness(pos, 0);
    }

    default boolean containsAnyLiquid(AABB box) {
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    if (!getBlockState(new BlockPos(x, y, z)).getFluidState().isEmpty()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    default boolean isUnobstructed(Entity entity) {
        // Always true here; the game checks the entity against others' collision boxes.
        return true;
    }

    default boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        return true;
    }

    /**
     * Reads unloaded chunks too, where the game returns an empty stream.
     */
    default java.util.stream.Stream<BlockState> getBlockStatesIfLoaded(AABB box) {
        java.util.List<BlockState> out = new java.util.ArrayList<>();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    out.add(getBlockState(new BlockPos(x, y, z)));
                }
            }
        }
        return out.stream();
    }

    /** True when no block's collision shape overlaps the box. */
    default boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    default boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    /**
     * Blocks only here; the game also counts entities and the world border.
     */
    default boolean noCollision(Entity entity, AABB box) {
        for (int x = (int) Math.floor(box.minX) - 1; x < Math.ceil(box.maxX) + 1; x++) {
            for (int y = (int) Math.floor(box.minY) - 1; y < Math.ceil(box.maxY) + 1; y++) {
                for (int z = (int) Math.floor(box.minZ) - 1; z < Math.ceil(box.maxZ) + 1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    BlockState state = getBlockState(pos);
                    if (state.isAir()) {
                        continue;
                    }
                    for (AABB b : state.getCollisionShape(this, pos, CollisionContext.empty()).toAabbs()) {
                        if (b.move(pos).intersects(box)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }
}
