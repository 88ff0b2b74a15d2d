// Stand-in for the host's WorldGenRegion: only the members this mod calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * The level as a chunk's generation sees it: blocks are read and written straight in the chunks (at
 * least their terrain made), with no neighbour updates, so writing next to a chunk never generates it
 * in full. The rest is the level's.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkPos center;

    public WorldGenRegion(ServerLevel level, ChunkPos center) {
        this.level = level;
        this.center = center;
    }

    public ChunkPos getCenter() {
        return center;
    }

    @Override
    public ChunkAccess getChunk(int x, int z) {
        return level.getChunk(x, z, ChunkStatus.NOISE);
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return Math.abs(x - center.x) <= 1 && Math.abs(z - center.z) <= 1;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.VOID_AIR.defaultBlockState();
        return getChunk(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return isOutsideBuildHeight(pos) ? null : getChunk(pos).getBlockEntity(pos);
    }

    /** Writes the state and makes its block entity; a chunk not yet whole gets its block entities on joining. */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos at = pos.immutable();
        ChunkAccess chunk = getChunk(at);
        BlockState old = chunk.setBlockState(at, state, false);
        if (old == null) return true;
        boolean whole = chunk.getPersistedStatus().isOrAfter(ChunkStatus.FULL);
        if (old.getBlock() != state.getBlock() && chunk.getBlockEntity(at) != null) {
            if (whole) level.removeBlockEntity(at);
            else chunk.removeBlockEntity(at);
        }
        if (state.hasBlockEntity() && chunk.getBlockEntity(at) == null && state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = eb.newBlockEntity(at, state);
            if (be != null) {
                if (whole) {
                    level.setBlockEntity(be);
                } else {
                    be.setLevel(level);
                    chunk.setBlockEntity(be);
                }
            }
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // This stub puts water back wherever any fluid is present, lava included, while
        // Minecraft's WorldGenRegion writes air here whatever the fluid.
        return setBlock(pos, getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState()
                : Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        // This stub ignores dropBlock and breaker, so nothing ever drops, unlike Minecraft's
        // WorldGenRegion, which drops the block's resources when dropBlock is set.
        return !getBlockState(pos).isAir() && removeBlock(pos, false);
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15);
    }

    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        Holder<Biome> biome = getChunk(pos).getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
        return biome != null ? biome : level.getBiome(pos);
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        // This stub asks the level, while Minecraft's WorldGenRegion gives 1.0 for every side.
        return level.getShade(direction, shade);
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    @Override
    public DimensionType dimensionType() {
        return level.dimensionType();
    }

    @Override
    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        // This stub adds the entity to the live level at once, while Minecraft's WorldGenRegion
        // adds it to the chunk being generated.
        return level.addFreshEntity(entity);
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        // This stub searches the live level, while Minecraft's WorldGenRegion always gives an
        // empty list.
        return level.getEntities(except, box, filter);
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        // As above, this stub searches the live level where Minecraft's WorldGenRegion gives an
        // empty list.
        return level.getEntities(test, box, filter);
    }

    @Override
    public List<? extends Player> players() {
        // This stub gives the level's players, while Minecraft's WorldGenRegion gives none.
        return level.players();
    }

    @Override
    public RandomSource getRandom() {
        return level.getRandom();
    }

    @Override
    public MinecraftServer getServer() {
        return level.getServer();
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return level.getCurrentDifficultyAt(pos);
    }

    @Override
    public Difficulty getDifficulty() {
        return level.getDifficulty();
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        level.scheduleTick(pos, block, delay);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }
}
