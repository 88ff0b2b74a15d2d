// Stand-in for the host's ClientLevel: only the members this mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** The client's copy of a level: a level that also keeps the entities it has been told about. */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final ClientLevelData clientLevelData;
    private final ResourceKey<Level> dimensionKey;
    private final Holder<DimensionType> dimensionType;
    private final List<Entity> clientEntities = new ArrayList<>();
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ClientPacketListener connection, ClientLevelData data, ResourceKey<Level> dimension,
                       Holder<DimensionType> dimensionType, int viewDistance, int simulationDistance,
                       Supplier<net.minecraft.util.profiling.ProfilerFiller> profiler, LevelRenderer levelRenderer, boolean debug, long seed) {
        super(dimension, dimensionType, true);
        this.connection = connection;
        this.clientLevelData = data;
        this.dimensionKey = dimension;
        this.dimensionType = dimensionType;
    }

    @Override
    public ClientLevelData getLevelData() {
        return clientLevelData;
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    /** The entity joins this level, where it is found by id and UUID, and is drawn. */
    public void addEntity(Entity entity) {
        clientEntities.remove(entity);
        clientEntities.add(entity);
        addFreshEntity(entity);
    }

    /** The server's level of this dimension, whose chunks and clocks the host sends its client; null with no server. */
    Level serverLevel() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.getLevel(dimensionKey);
    }

    private LevelChunk serverChunk(BlockPos pos) {
        Level at = serverLevel();
        return at == null || isOutsideBuildHeight(pos) ? null : at.getChunkIfGenerated(pos.getX() >> 4, pos.getZ() >> 4, ChunkStatus.FULL);
    }

    /** The block of the server's level where it is loaded, as the host sends its client those chunks and their changes. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = serverChunk(pos);
        return chunk == null ? super.getBlockState(pos) : chunk.getBlockState(pos);
    }

    /** The block entity of the server's level where it is loaded, as the host sends block entities with their chunk. */
    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = serverChunk(pos);
        return chunk == null ? super.getBlockEntity(pos) : chunk.getBlockEntity(pos);
    }

    public Iterable<Entity> entitiesForRendering() {
        clientEntities.removeIf(Entity::isRemoved);
        return clientEntities;
    }

    /** Takes the game time and the day time the server's level sends, or with none moves them on by one tick. */
    public void tickTime() {
        Level at = serverLevel();
        clientLevelData.setGameTime(at == null ? clientLevelData.getGameTime() + 1 : at.getGameTime());
        clientLevelData.setDayTime(at == null ? clientLevelData.getDayTime() + 1 : at.getDayTime());
    }

    /** The game time as the level data holds it. */
    @Override
    public long getGameTime() {
        return clientLevelData.getGameTime();
    }

    /** The day time as the level data holds it. */
    @Override
    public long getDayTime() {
        return clientLevelData.getDayTime();
    }

    public float getShade(Direction direction, boolean shade) {
        return 1.0F;
    }

    public static class ClientLevelData implements LevelData {
        private final Difficulty difficulty;
        private final boolean hardcore;
        private final boolean flat;

        public ClientLevelData(Difficulty difficulty, boolean hardcore, boolean flat) {
            this.difficulty = difficulty;
            this.hardcore = hardcore;
            this.flat = flat;
        }

        private long gameTime;
        private long dayTime;

        public long getGameTime() {
            return gameTime;
        }

        public void setGameTime(long gameTime) {
            this.gameTime = gameTime;
        }

        public long getDayTime() {
            return dayTime;
        }

        public void setDayTime(long dayTime) {
            this.dayTime = dayTime;
        }

        public Difficulty getDifficulty() {
            return difficulty;
        }

        @Override
        public boolean isHardcore() {
            return hardcore;
        }
    }
}
