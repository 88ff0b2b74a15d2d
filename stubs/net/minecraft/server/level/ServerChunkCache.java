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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;

/**
 * The chunks of a server level, kept by the level itself: a chunk is generated in steps the first time
 * it is asked for, up to the status asked (its structure starts, then the starts' references, biomes and
 * terrain, then the features and structure pieces of the biomes in it), and stays loaded. Each tick the
 * chunks within the view distance of each player and within the radius of each region ticket are
 * generated in full, nearest first, a few a tick as the host's workers hand them over; then each
 * entity is tracked by the players who may see it, as the host's chunk map does.
 */
public class ServerChunkCache extends ChunkSource {
    /** How far around a player (in chunks) the chunks are kept loaded. */
    private static final int VIEW_DISTANCE = 8;
    /** How many chunks are generated in full a tick, players' first. */
    private static final int CHUNKS_PER_TICK = 64;

    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState = new RandomState();
    private final ChunkGeneratorStructureState generatorState;
    /** Chunks whose features are being placed: asked for again meanwhile, they are handed back as they are. */
    private final Set<Long> decorating = new HashSet<>();
    /** The region tickets: each keeps the chunks within its distance of its chunk loaded. */
    private final Set<Ticket> tickets = new LinkedHashSet<>();

    /** The players tracking each entity. */
    private final Map<Entity, Set<ServerPlayer>> seenBy = new HashMap<>();

    private record Ticket(TicketType<?> type, ChunkPos pos, int distance, Object value) {
    }

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator) {
        this.level = level;
        this.generator = generator;
        this.generatorState = generator == null
                ? ChunkGeneratorStructureState.createForFlat(randomState, level.getSeed(), null, Stream.empty())
                : generator.createState(level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET), randomState,
                        level.getSeed());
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
        return load ? level.getChunk(x, z, status) : level.getChunkIfGenerated(x, z, status);
    }

    /**
     * Takes the chunk on to the status: its structure starts; then the references to the starts around
     * it, its biomes and terrain; then, once the chunks around it have their terrain, its decoration
     * (within those nine chunks) and the chunk is whole: it is loaded (ChunkEvent.Load, as a new chunk).
     */
    public void generate(LevelChunk chunk, ChunkStatus status) {
        if (generator == null) {
            chunk.setPersistedStatus(ChunkStatus.FULL);
            return;
        }
        ChunkPos pos = chunk.getPos();
        if (decorating.contains(pos.toLong())) return;
        StructureManager structures = level.structureManager();
        if (!chunk.getPersistedStatus().isOrAfter(ChunkStatus.STRUCTURE_STARTS)) {
            generator.createStructures(level.registryAccess(), generatorState, structures, chunk,
                    level.getStructureManager());
            chunk.setPersistedStatus(ChunkStatus.STRUCTURE_STARTS);
        }
        if (!status.isOrAfter(ChunkStatus.NOISE)) return;
        if (!chunk.getPersistedStatus().isOrAfter(ChunkStatus.NOISE)) {
            WorldGenRegion region = new WorldGenRegion(level, pos);
            generator.createReferences(region, structures, chunk);
            chunk.fillBiomesFromNoise(generator.getBiomeSource(), randomState.sampler());
            generator.fillFromNoise(new Blender(), randomState, structures, chunk).join();
            generator.buildSurface(region, structures, randomState, chunk);
            chunk.setPersistedStatus(ChunkStatus.NOISE);
        }
        if (!status.isOrAfter(ChunkStatus.FULL) || chunk.getPersistedStatus().isOrAfter(ChunkStatus.FULL)) return;
        for (int x = pos.x - 1; x <= pos.x + 1; x++) {
            for (int z = pos.z - 1; z <= pos.z + 1; z++) {
                level.getChunk(x, z, ChunkStatus.NOISE);
            }
        }
        decorating.add(pos.toLong());
        try {
            generator.applyBiomeDecoration(new WorldGenRegion(level, pos), chunk, structures);
        } finally {
            decorating.remove(pos.toLong());
        }
        chunk.setPersistedStatus(ChunkStatus.FULL);
        for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) {
            chunk.removeBlockEntity(be.getBlockPos());
            level.setBlockEntity(be);
        }
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk, true));
    }

    /** Loads the chunks around the players, then those of the region tickets, nearest first, a few a tick. */
    public void tick(BooleanSupplier hasTimeLeft, boolean tickChunks) {
        int budget = CHUNKS_PER_TICK;
        for (ServerPlayer player : level.players()) {
            budget = load(player.chunkPosition(), VIEW_DISTANCE, budget);
        }
        for (Ticket ticket : List.copyOf(tickets)) {
            budget = load(ticket.pos(), ticket.distance(), budget);
        }
        track();
    }

    /**
     * A player stops tracking an entity once he is out of its type's client tracking range, it is no longer
     * shown to him (broadcastToPlayer), or either is removed or gone to another level: stopSeenByPlayer, then
     * PlayerEvent.StopTracking. A player in range to whom it is shown starts: startSeenByPlayer, then
     * PlayerEvent.StartTracking.
     */
    private void track() {
        for (Entity e : List.copyOf(seenBy.keySet())) {
            for (ServerPlayer player : List.copyOf(seenBy.get(e))) {
                if (!sees(player, e)) {
                    seenBy.get(e).remove(player);
                    e.stopSeenByPlayer(player);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.StopTracking(player, e));
                }
            }
            if (seenBy.get(e).isEmpty()) seenBy.remove(e);
        }
        List<ServerPlayer> players = level.players();
        for (Entity e : level.getAllEntities()) {
            for (ServerPlayer player : players) {
                if (!seenBy.getOrDefault(e, Set.of()).contains(player) && sees(player, e)) {
                    seenBy.computeIfAbsent(e, k -> new HashSet<>()).add(player);
                    e.startSeenByPlayer(player);
                    NeoForge.EVENT_BUS.post(new PlayerEvent.StartTracking(player, e));
                }
            }
        }
    }

    /** Both in this level, the player within the entity's range (across) and the entity shown to him. */
    private boolean sees(ServerPlayer player, Entity e) {
        if (e == player || e.isRemoved() || player.isRemoved() || e.level() != level || player.level() != level) return false;
        double range = e.getType().clientTrackingRange() * 16.0, dx = e.getX() - player.getX(), dz = e.getZ() - player.getZ();
        return dx * dx + dz * dz <= range * range && e.broadcastToPlayer(player);
    }

    /** Generates the missing chunks within the radius of the centre, ring by ring; returns the budget left. */
    private int load(ChunkPos centre, int radius, int budget) {
        for (int r = 0; r <= radius && budget > 0; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r || level.hasChunk(centre.x + dx, centre.z + dz)) continue;
                    level.getChunk(centre.x + dx, centre.z + dz);
                    if (--budget == 0) return 0;
                }
            }
        }
        return budget;
    }

    /** Keeps the chunks within the distance of pos loaded (here every chunk stays loaded once it is). */
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.add(new Ticket(type, pos, distance, value));
    }

    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {
        tickets.remove(new Ticket(type, pos, distance, value));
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
