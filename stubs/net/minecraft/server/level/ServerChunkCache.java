// Stand-in for the host's ServerChunkCache: only the members this mod calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;

import java.util.stream.Stream;

/**
 * The chunks of a server level: every chunk is kept by the level itself and stays loaded, so
 * tickets and tracking do nothing here.
 */
public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    private final ChunkGeneratorStructureState generatorState;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.generatorState = ChunkGeneratorStructureState.createForFlat(randomState, level.getSeed(), null, Stream.empty());
    }

    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    public ChunkGeneratorStructureState getGeneratorState() {
        return generatorState;
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return level.hasChunk(x, z);
    }

    /** The chunk if it is there already, else null. */
    public LevelChunk getChunkNow(int x, int z) {
        return level.hasChunk(x, z) ? level.getChunk(x, z) : null;
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return load || level.hasChunk(x, z) ? level.getChunk(x, z) : null;
    }

    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
    }

    public void addEntity(Entity entity) {
    }

    public void removeEntity(Entity entity) {
    }

    public void move(ServerPlayer player) {
    }

    public void broadcast(Entity entity, Packet<?> packet) {
    }

    public void blockChanged(BlockPos pos) {
    }
}
