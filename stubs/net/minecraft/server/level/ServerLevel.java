// Stand-in for the host's ServerLevel: only the members this mod calls.
package net.minecraft.server.level;

import com.mojang.datafixers.util.Pair;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerTickRateManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.end.EndDragonFight;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * A level of a server: it knows its server, its chunk source and saved data, and finds the
 * players among its entities.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final StructureTemplateManager structureTemplateManager = new StructureTemplateManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Holder<DimensionType> dimensionType,
            ChunkGenerator generator, long seed) {
        super(dimension, dimensionType, false);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator);
    }

    /** A level with the default type of its dimension and no chunk generator. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, null, null, 0L);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public ServerTickRateManager tickRateManager() {
        return server.tickRateManager();
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public StructureTemplateManager getStructureManager() {
        return structureTemplateManager;
    }

    /** Keeps the chunk loaded: every chunk stays loaded here. Returns whether that changed. */
    public boolean setChunkForced(int x, int z, boolean forced) {
        return false;
    }

    /** Villages are not tracked here. */
    public boolean isVillage(BlockPos pos) {
        return false;
    }

    /** The end's dragon fight: there is none here. */
    public EndDragonFight getDragonFight() {
        return null;
    }

    // ---- players and entities

    /** The players in this level. */
    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getEntities().getAll()) {
            if (e instanceof ServerPlayer p) {
                out.add(p);
            }
        }
        return out;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) {
            if (filter.test(p)) {
                out.add(p);
            }
        }
        return out;
    }

    /** A player arrives in this level (login or teleport). */
    public void addPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    /** A player leaves this level (logout or teleport). */
    public void removePlayer(ServerPlayer player) {
        removeEntityQuietly(player);
    }

    public Entity getEntity(UUID id) {
        return getEntities().get(id);
    }

    /** Every entity of the type in this level that passes the filter. */
    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getAllEntities()) {
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) {
                out.add(t);
            }
        }
        return out;
    }

    /** The living ender dragons in this level. */
    public List<? extends EnderDragon> getDragons() {
        return getEntities(EntityTypeTest.forClass(EnderDragon.class), EnderDragon::isAlive);
    }

    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        if (getEntity(entity.getUUID()) != null) {
            return false;
        }
        addFreshEntityWithPassengers(entity);
        return true;
    }

    // ---- effects and weather

    /** Particles are drawn by clients: none here. Returns how many players would see them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        return players().size();
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean longDistance,
            double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        return player.level() == this;
    }

    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        setRainLevel(raining ? 1.0F : 0.0F);
        setThunderLevel(thundering ? 1.0F : 0.0F);
    }

    // ---- world generation

    public void onStructureStartsAvailable(ChunkAccess chunk) {
    }

    /** The chunk source generates the chunk up to the status. */
    @Override
    protected void generate(LevelChunk chunk, ChunkStatus status) {
        chunkSource.generate(chunk, status);
    }

    /** The generator's biome source answers for the cell. */
    @Override
    protected Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        ChunkGenerator generator = chunkSource.getGenerator();
        Holder<Biome> biome = generator == null || generator.getBiomeSource() == null ? null
                : generator.getBiomeSource().getNoiseBiome(qx, qy, qz, chunkSource.randomState().sampler());
        return biome != null ? biome : super.getNoiseBiome(qx, qy, qz);
    }

    /**
     * The nearest spot, in square rings of the given horizontal step, whose biome matches: each column is
     * sampled from the height of {@code from} outwards, up and down in turn by the vertical step, within
     * the level's height.
     */
    public Pair<BlockPos, Holder<Biome>> findClosestBiome3d(Predicate<Holder<Biome>> biome, BlockPos from,
            int radius, int horizontalStep, int verticalStep) {
        ChunkGenerator generator = getChunkSource().getGenerator();
        if (generator == null) return null;
        List<Integer> heights = new ArrayList<>();
        heights.add(from.getY());
        for (int d = verticalStep; verticalStep > 0 && d < getHeight(); d += verticalStep) {
            if (from.getY() + d < getMaxBuildHeight()) heights.add(from.getY() + d);
            if (from.getY() - d >= getMinBuildHeight()) heights.add(from.getY() - d);
        }
        for (int r = 0; r <= radius; r += horizontalStep) {
            for (int dx = -r; dx <= r; dx += horizontalStep) {
                for (int dz = -r; dz <= r; dz += horizontalStep) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                    int x = from.getX() + dx;
                    int z = from.getZ() + dz;
                    for (int y : heights) {
                        Holder<Biome> found = generator.getBiomeSource().getNoiseBiome(x >> 2, y >> 2, z >> 2,
                                getChunkSource().randomState().sampler());
                        if (found != null && biome.test(found)) return Pair.of(new BlockPos(x, y, z), found);
                    }
                }
            }
        }
        return null;
    }
}
