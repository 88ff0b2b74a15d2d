// Stand-in for the host's Level: only the members this mod calls.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.storage.LevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * A level kept in memory: block states and block entities per chunk, entities by id and uuid.
 * tick(...) advances the clocks and ticks the entities and the ticking block entities.
 */
public abstract class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    private static final RegistryAccess NO_REGISTRIES = new RegistryAccess() {
    };
    private static final Holder<Biome> PLAINS = Holder.direct(new Biome(0x78A7FF, 0xC0D8FF, 0x3F76E4, 0x77AB2F));

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    /**
     * setBlock never reads this flag, so capturedBlockSnapshots is not filled by block changes.
     * NeoForge's level records a BlockSnapshot for each change made while the flag is set.
     */
    public boolean captureBlockSnapshots;
    public final ArrayList<BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();

    private final ResourceKey<Level> dimension;
    private final Holder<DimensionType> dimensionType;
    private final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final List<BlockEntity> tickingBlockEntities = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelLightEngine lightEngine = new LevelLightEngine(this::lightAt);
    private final LevelEntityGetter<Entity> entityGetter = new LevelEntityGetter<>() {
        @Override
        public Entity get(int id) {
            return live(entitiesById.get(id));
        }

        @Override
        public Entity get(UUID id) {
            return live(entitiesByUuid.get(id));
        }

        @Override
        public Iterable<Entity> getAll() {
            List<Entity> out = new ArrayList<>();
            for (Entity e : entitiesById.values()) {
                if (!e.isRemoved() && e.level() == Level.this) {
                    out.add(e);
                }
            }
            return out;
        }
    };
    private DamageSources damageSources;
    private StructureManager structureManager;
    private RecipeManager recipeManager;
    private final LevelData levelData = new LevelData() {
    };
    private final ChunkSource chunkSource = new ChunkSource() {
        @Override
        public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
            return load ? Level.this.getChunk(x, z, status) : getChunkIfGenerated(x, z, status);
        }

        @Override
        public boolean hasChunk(int x, int z) {
            return Level.this.hasChunk(x, z);
        }
    };
    private long gameTime;
    private long dayTime;
    private float rainLevel;
    private float thunderLevel;
    private final List<ScheduledTick> scheduledTicks = new ArrayList<>();

    protected Level() {
        this(OVERWORLD, false);
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this(dimension, null, isClientSide);
    }

    protected Level(ResourceKey<Level> dimension, Holder<DimensionType> dimensionType, boolean isClientSide) {
        this.dimension = dimension;
        this.dimensionType = dimensionType != null ? dimensionType : Holder.direct(defaultType(dimension));
        this.isClientSide = isClientSide;
    }

    public static boolean isInSpawnableBounds(BlockPos pos) {
        return Math.abs(pos.getX()) <= 30000000 && Math.abs(pos.getZ()) <= 30000000 && pos.getY() >= -20000000
                && pos.getY() < 20000000;
    }

    public <T> HolderLookup<T> holderLookup(ResourceKey<? extends net.minecraft.core.Registry<? extends T>> registry) {
        return registryAccess().lookupOrThrow(registry);
    }

    private static ResourceKey<Level> key(String path) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(path));
    }

    private static DimensionType defaultType(ResourceKey<Level> dimension) {
        boolean nether = dimension == NETHER;
        boolean end = dimension == END;
        return new DimensionType(
                nether ? java.util.OptionalLong.of(18000L) : end ? java.util.OptionalLong.of(6000L) : java.util.OptionalLong.empty(),
                !nether && !end, nether, nether, !end && !nether, nether ? 8.0 : 1.0, !nether && !end, nether,
                nether || end ? 0 : -64, nether || end ? 256 : 384, nether ? 128 : nether || end ? 256 : 384, null,
                ResourceLocation.withDefaultNamespace(nether ? "the_nether" : end ? "the_end" : "overworld"),
                nether ? 0.1F : 0.0F, new DimensionType.MonsterSettings(nether, !nether && !end, null, 0));
    }

    private Entity live(Entity e) {
        return e == null || e.isRemoved() || e.level() != this ? null : e;
    }

    // ---- identity, clocks, weather ----

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public Holder<DimensionType> dimensionTypeRegistration() {
        return dimensionType;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType.value();
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long time) {
        this.dayTime = time;
    }

    public float getTimeOfDay(float partialTick) {
        // The dimension's fixed time is not consulted, so the Nether and the End follow the day
        // clock here. In the game, a dimension type with a fixed time computes the time of day
        // from that fixed value.
        double d = ((getDayTime() % 24000L) + partialTick) / 24000.0 - 0.25;
        d = d - Math.floor(d);
        double e = 0.5 - Math.cos(d * Math.PI) / 2.0;
        return (float) (d * 2.0 + e) / 3.0F;
    }

    public int getMoonPhase() {
        return (int) (getDayTime() / 24000L % 8L + 8L) % 8;
    }

    /**
     * Only the position within the 24000-tick day decides here, in any dimension. In the game,
     * isDay is true only in a dimension without fixed time and only while the sky darkening is
     * below 4.
     */
    public boolean isDay() {
        long t = getDayTime() % 24000L;
        return t < 12300L || t > 23850L;
    }

    /**
     * The partial tick is ignored, so this stub never gives a value between the last and the
     * current rain level. The game interpolates between them, and the same holds for
     * getThunderLevel.
     */
    public float getRainLevel(float partialTick) {
        return rainLevel;
    }

    public void setRainLevel(float level) {
        this.rainLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public float getThunderLevel(float partialTick) {
        return thunderLevel * getRainLevel(partialTick);
    }

    public void setThunderLevel(float level) {
        this.thunderLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public boolean isRaining() {
        return rainLevel > 0.2F;
    }

    /**
     * The thunder level alone decides here. In the game, thundering also needs a dimension with
     * sky light and no ceiling.
     */
    public boolean isThundering() {
        return getThunderLevel(1.0F) > 0.9F;
    }

    /** One game tick: the clocks move on, then entities and ticking block entities are ticked. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
            dayTime++;
        }
        if (this instanceof net.minecraft.server.level.ServerLevel server) {
            server.getChunkSource().tick(hasTimeLeft, true);
            runScheduledTicks(server);
            runRandomTicks(server);
            NaturalSpawner.spawnForPlayers(server);
        }
        tickEntities();
        tickBlockEntities();
    }

    private void runScheduledTicks(net.minecraft.server.level.ServerLevel server) {
        if (scheduledTicks.isEmpty()) {
            return;
        }
        List<ScheduledTick> due = new ArrayList<>();
        scheduledTicks.removeIf(t -> {
            if (t.due() <= gameTime) {
                due.add(t);
                return true;
            }
            return false;
        });
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos());
            if (t.block() != null && state.is(t.block())) {
                state.tick(server, t.pos(), random);
            }
        }
    }

    /**
     * About three random ticks per 16x16x16 section a tick of the whole chunks within 8 chunks (128 blocks)
     * of a player, as the game does: each ticking block gets 3/4096 odds.
     */
    private void runRandomTicks(net.minecraft.server.level.ServerLevel server) {
        java.util.Set<Long> near = new java.util.LinkedHashSet<>();
        for (Player p : server.players()) {
            int cx = p.getBlockX() >> 4, cz = p.getBlockZ() >> 4;
            for (int dx = -8; dx <= 8; dx++) {
                for (int dz = -8; dz <= 8; dz++) {
                    near.add(ChunkPos.asLong(cx + dx, cz + dz));
                }
            }
        }
        List<BlockPos> due = new ArrayList<>();
        for (long key : near) {
            LevelChunk chunk = chunks.get(key);
            if (chunk == null || !chunk.getPersistedStatus().isOrAfter(ChunkStatus.FULL)) {
                continue;
            }
            for (BlockPos pos : chunk.randomTickingPositions()) {
                // The random tick speed game rule is never read, and the reach is a fixed 8
                // chunks. The game picks randomTickSpeed positions per section (3 by default)
                // within the simulation distance.
                if (random.nextInt(4096) < 3) {
                    due.add(pos);
                }
            }
        }
        for (BlockPos pos : due) {
            BlockState state = getBlockState(pos);
            if (state.isRandomlyTicking()) {
                state.randomTick(server, pos, random);
            }
        }
    }

    private record ScheduledTick(BlockPos pos, Block block, long due) {
    }

    protected void tickEntities() {
        for (Entity e : new ArrayList<>(entitiesById.values())) {
            if (e.isRemoved() || e.level() != this || e.isPassenger()) {
                continue;
            }
            tickWithPassengers(e);
        }
        List<Entity> gone = new ArrayList<>();
        for (Entity e : entitiesById.values()) {
            if (e.isRemoved()) {
                gone.add(e);
            }
        }
        for (Entity e : gone) {
            removeEntityQuietly(e);
            e.onRemovedFromLevel();
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
        }
    }

    private void tickWithPassengers(Entity e) {
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e)).isCanceled()) {
            e.tick();
            // A rider is set back on its mount after its own tick, as the host's ride tick does.
            if (e.isPassenger()) {
                e.getVehicle().positionRider(e);
            }
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        }
        for (Entity passenger : e.getPassengers()) {
            if (!passenger.isRemoved() && passenger.getVehicle() == e) {
                tickWithPassengers(passenger);
            }
        }
    }

    /** Takes the entity out of this level's maps without marking it removed (it moved to another level). */
    public void removeEntityQuietly(Entity entity) {
        entitiesById.remove(entity.getId(), entity);
        entitiesByUuid.remove(entity.getUUID(), entity);
    }

    public Iterable<Entity> getAllEntities() {
        return getEntities().getAll();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void tickBlockEntities() {
        for (BlockEntity be : new ArrayList<>(tickingBlockEntities)) {
            if (be.isRemoved()) {
                tickingBlockEntities.remove(be);
                continue;
            }
            BlockState state = getBlockState(be.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock eb)) {
                continue;
            }
            BlockEntityTicker ticker = eb.getTicker(this, state, be.getType());
            if (ticker != null) {
                ticker.tick(this, be.getBlockPos(), state, be);
            }
        }
    }

    // ---- chunks and blocks ----

    @Override
    public int getHeight() {
        return dimensionType().height();
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType().minY();
    }

    public int getLogicalHeight() {
        return dimensionType().logicalHeight();
    }

    /** The chunk, generated in full first if it is not yet. */
    public LevelChunk getChunk(int x, int z) {
        return getChunk(x, z, ChunkStatus.FULL);
    }

    /** The chunk, generated at least up to the status first. */
    public LevelChunk getChunk(int x, int z, ChunkStatus status) {
        long key = ChunkPos.asLong(x, z);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(x, z));
            chunks.put(key, chunk);
        }
        if (!chunk.getPersistedStatus().isOrAfter(status)) {
            generate(chunk, status);
        }
        return chunk;
    }

    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return load ? getChunk(x, z, status) : getChunkIfGenerated(x, z, status);
    }

    /** The chunk if it is generated up to the status already, else null. */
    public LevelChunk getChunkIfGenerated(int x, int z, ChunkStatus status) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        return chunk != null && chunk.getPersistedStatus().isOrAfter(status) ? chunk : null;
    }

    /** Takes the chunk on to the status: a level with no generator has only empty chunks. */
    protected void generate(LevelChunk chunk, ChunkStatus status) {
        chunk.setPersistedStatus(ChunkStatus.FULL);
    }

    public StructureManager structureManager() {
        if (structureManager == null) {
            structureManager = new StructureManager(this);
        }
        return structureManager;
    }

    @Override
    public LevelChunk getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos);
    }

    /** Whether the chunk is generated in full (and so loaded). */
    @Override
    public boolean hasChunk(int x, int z) {
        return getChunkIfGenerated(x, z, ChunkStatus.FULL) != null;
    }

    /**
     * True for any position inside the build height, even where no chunk has been made. The game
     * also asks the chunk source whether that chunk is loaded.
     */
    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos);
    }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) <= 30000000 && Math.abs(pos.getZ()) <= 30000000;
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }

    /**
     * Always true here. In the game, only positions in entity-ticking chunks give true.
     */
    public boolean isPositionEntityTicking(BlockPos pos) {
        return true;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return Blocks.VOID_AIR.defaultBlockState();
        }
        return getChunk(pos).getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        BlockPos at = pos.immutable();
        LevelChunk chunk = getChunk(at);
        BlockState old = chunk.setBlockState(at, state, false);
        if (old == null) {
            return false;
        }
        if (old.getBlock() != state.getBlock()) {
            old.onRemove(this, at, state, false);
        }
        if (old.getBlock() != state.getBlock() || !state.hasBlockEntity()) {
            BlockEntity was = chunk.getBlockEntity(at);
            if (was != null && (!state.hasBlockEntity() || old.getBlock() != state.getBlock())) {
                removeBlockEntity(at);
            }
        }
        if (state.hasBlockEntity() && chunk.getBlockEntity(at) == null && state.getBlock() instanceof EntityBlock eb) {
            BlockEntity be = eb.newBlockEntity(at, state);
            if (be != null) {
                setBlockEntity(be);
            }
        } else if (state.hasBlockEntity()) {
            BlockEntity be = chunk.getBlockEntity(at);
            if (be != null) {
                be.setBlockState(state);
            }
        }
        if (!isClientSide && old.getBlock() != state.getBlock()) {
            state.onPlace(this, at, old, false);
        }
        // Only shape updates reach the neighbours. The game also calls neighborChanged on them
        // when UPDATE_NEIGHBORS is set, which this stub never does.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            for (Direction d : Direction.values()) {
                BlockPos n = at.relative(d);
                BlockState ns = getBlockState(n);
                if (ns.isAir()) {
                    continue;
                }
                BlockState updated = ns.updateShape(d.getOpposite(), getBlockState(at), this, n, at);
                if (updated != ns) {
                    setBlock(n, updated, flags & ~Block.UPDATE_NEIGHBORS, recursionLeft - 1);
                }
            }
        }
        return true;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        // Any fluid at the position gives a water block, so lava would turn to water, and
        // movedByPiston is ignored. The game sets the block of the fluid actually there and adds
        // the moved-by-piston flag.
        BlockState fluid = getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState() : Blocks.WATER.defaultBlockState();
        return setBlock(pos, fluid, Block.UPDATE_ALL);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        return destroyBlock(pos, dropBlock, breaker, 512);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock) {
            Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, net.minecraft.world.item.ItemStack.EMPTY);
        }
        // As in removeBlock, any fluid leaves water. The game's destroyBlock also sends the break
        // particles and sound and a block-destroy game event, none of which happen here.
        return setBlock(pos, getFluidState(pos).isEmpty() ? Blocks.AIR.defaultBlockState()
                : Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL, recursionLeft);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) {
            return null;
        }
        BlockEntity be = getChunk(pos).getBlockEntity(pos);
        return be == null || be.isRemoved() ? null : be;
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        LevelChunk chunk = getChunk(pos);
        BlockEntity old = chunk.getBlockEntity(pos);
        if (old != null && old != blockEntity) {
            old.setRemoved();
            tickingBlockEntities.remove(old);
        }
        blockEntity.setLevel(this);
        chunk.setBlockEntity(blockEntity);
        if (!tickingBlockEntities.contains(blockEntity)) {
            tickingBlockEntities.add(blockEntity);
        }
        if (old != blockEntity) {
            blockEntity.onLoad();
        }
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = getChunk(pos);
        BlockEntity be = chunk.getBlockEntity(pos);
        if (be != null) {
            be.setRemoved();
            tickingBlockEntities.remove(be);
            chunk.removeBlockEntity(pos);
        }
    }

    /**
     * Empty, so no block change reaches any client. The game's server level sends the change on.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void blockEvent(BlockPos pos, Block block, int type, int data) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
    }

    /**
     * Always false, so no redstone power is ever seen. The game checks the signal each of the six
     * neighbours sends in.
     */
    public boolean hasNeighborSignal(BlockPos pos) {
        return false;
    }

    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return getChunk(x >> 4, z >> 4).getHeight(type, x & 15, z & 15);
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    @Override
    public boolean canSeeSky(BlockPos pos) {
        return pos.getY() >= getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ());
    }

    private int lightAt(LightLayer layer, BlockPos pos) {
        if (layer == LightLayer.SKY) {
            // Light does not spread here. Sky light is 15 only at or above the column's
            // motion-blocking height, and block light is only the emission of the block itself.
            // The game's light engine propagates and fades both.
            return dimensionType().hasSkyLight() && canSeeSky(pos) ? 15 : 0;
        }
        return getBlockState(pos).getLightEmission();
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    @Override
    public float getShade(Direction direction, boolean shade) {
        return 1.0F;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    /** The biome the chunk holds at the position, or where the chunk has none yet, the level's own. */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        int qx = pos.getX() >> 2, qy = pos.getY() >> 2, qz = pos.getZ() >> 2;
        LevelChunk chunk = chunks.get(ChunkPos.asLong(pos));
        Holder<Biome> biome = chunk == null ? null : chunk.getNoiseBiome(qx, qy, qz);
        return biome != null ? biome : getNoiseBiome(qx, qy, qz);
    }

    /** The biome of a 4x4x4 cell (quart coordinates) before any chunk holds it: plains here. */
    protected Holder<Biome> getNoiseBiome(int qx, int qy, int qz) {
        return PLAINS;
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + Math.max(1, delay)));
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    /**
     * The spawn is derived from the height at x 0, z 0, and its angle is always 0. The game reads
     * both from the level data.
     */
    public BlockPos getSharedSpawnPos() {
        return new BlockPos(0, Math.max(getMinBuildHeight(), getHeight(Heightmap.Types.MOTION_BLOCKING, 0, 0)), 0);
    }

    public float getSharedSpawnAngle() {
        return 0.0F;
    }

    // ---- entities ----

    protected LevelEntityGetter<Entity> getEntities() {
        return entityGetter;
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity == null || entity.isRemoved()) {
            return false;
        }
        if (entity.level() != this) {
            entity.setLevel(this);
        }
        // An item whose own entity lies in its place, as the loader's item hook has it.
        if (entity instanceof net.minecraft.world.entity.item.ItemEntity item
                && item.getItem().getItem().hasCustomEntity(item.getItem())) {
            Entity own = item.getItem().getItem().createEntity(this, item, item.getItem());
            if (own != null) {
                item.discard();
                entity = own;
            }
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) {
            return false;
        }
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
        return true;
    }

    public Entity getEntity(int id) {
        return getEntities().get(id);
    }

    @Override
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : getEntities().getAll()) {
            if (e instanceof Player p) {
                out.add(p);
            }
        }
        return out;
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : getEntities().getAll()) {
            if (e != except && e.getBoundingBox().intersects(box) && (filter == null || filter.test(e))) {
                out.add(e);
            }
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities().getAll()) {
            T t = test.tryCast(e);
            if (t != null && e.getBoundingBox().intersects(box) && (filter == null || filter.test(t))) {
                out.add(t);
            }
        }
        return out;
    }

    @Override
    public boolean isUnobstructed(Entity entity) {
        for (Entity e : getEntities(entity, entity.getBoundingBox())) {
            if (!e.isRemoved() && !e.isSpectator() && e.getVehicle() != entity && entity.getVehicle() != e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isUnobstructed(BlockState state, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        for (AABB b : state.getCollisionShape(this, pos, context).toAabbs()) {
            for (Entity e : getEntities((Entity) null, b.move(pos))) {
                if (!e.isRemoved() && !e.isSpectator() && e.blocksBuilding) {
                    return false;
                }
            }
        }
        return true;
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    public void broadcastDamageEvent(Entity entity, DamageSource source) {
    }

    // ---- the rest of the world ----

    public GameRules getGameRules() {
        return gameRules;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    @Override
    public MinecraftServer getServer() {
        return null;
    }

    @Override
    public RegistryAccess registryAccess() {
        MinecraftServer server = getServer();
        return server != null ? server.registryAccess() : NO_REGISTRIES;
    }

    public DamageSources damageSources() {
        if (damageSources == null) {
            damageSources = new DamageSources(registryAccess());
        }
        return damageSources;
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Only the difficulty goes in here. The game's local difficulty also weighs the day time,
        // the chunk's inhabited time and the moon phase.
        return new DifficultyInstance(getDifficulty());
    }

    @Override
    public Difficulty getDifficulty() {
        // Always normal. The game reads the difficulty from the level data.
        return Difficulty.NORMAL;
    }

    // ---- sound and particles: nothing to draw or hear; explosions ----

    @Override
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
    }

    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
            float volume, float pitch) {
    }

    public void playSound(Entity except, Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
            boolean distanceDelay) {
    }

    public void playLocalSound(Entity at, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy,
            double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy,
            double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean force, double x, double y, double z,
            double dx, double dy, double dz) {
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, false, interaction);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire,
            ExplosionInteraction interaction) {
        return explode(source, null, null, x, y, z, radius, fire, interaction);
    }

    public Explosion explode(Entity source, DamageSource damage, ExplosionDamageCalculator calculator, double x,
            double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // Only the Detonate event is posted. NeoForge first posts the explosion start event, which
        // can cancel the blast. Blocks are also found here by one straight line per block, not by
        // the game's spread of rays.
        Explosion explosion = new Explosion(this, source, x, y, z, radius);
        Vec3 center = explosion.center();
        // The blocks the blast reaches by their explosion resistance, and the entities within twice
        // its radius, go into the event's lists; what is left in them after it is broken and hurt.
        List<BlockPos> blocks = new ArrayList<>();
        int r = (int) Math.ceil(radius);
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(center).offset(-r, -r, -r),
                BlockPos.containing(center).offset(r, r, r))) {
            // Every interaction but NONE breaks blocks, so the mobGriefing rule is never read for
            // MOB blasts. In the game, that rule decides whether a MOB blast breaks anything.
            if (interaction != ExplosionInteraction.NONE && !getBlockState(pos).isAir()
                    && reaches(center, Vec3.atCenterOf(pos), radius)) {
                blocks.add(pos.immutable());
            }
        }
        List<Entity> entities = getEntities((Entity) null, new AABB(center, center).inflate(radius * 2.0F),
                e -> !e.ignoreExplosion(explosion) && e.position().distanceTo(center) <= radius * 2.0F);
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(this, explosion, blocks, entities));
        for (BlockPos pos : blocks) {
            // A blast's drops are popped as they are, without the drops event.
            if (this instanceof net.minecraft.server.level.ServerLevel server) {
                for (var drop : Block.getDrops(getBlockState(pos), server, pos, getBlockEntity(pos), source,
                        net.minecraft.world.item.ItemStack.EMPTY)) {
                    Block.popResource(this, pos, drop);
                }
            }
            destroyBlock(pos, false, source);
            // A fire blast sets fire on a third of the broken places that stand on a solid block.
            if (fire && random.nextInt(3) == 0 && getBlockState(pos).isAir() && getBlockState(pos.below()).isSolid()) {
                setBlock(pos, Blocks.FIRE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        ExplosionDamageCalculator rules = calculator == null ? new ExplosionDamageCalculator() : calculator;
        DamageSource hurt = damage != null ? damage
                : damageSources().explosion(explosion.getDirectSourceEntity(), explosion.getIndirectSourceEntity());
        for (Entity e : entities) {
            // The blast falls off with the distance, to nothing at twice its radius.
            double impact = (1.0 - e.position().distanceTo(center) / (radius * 2.0F))
                    * Explosion.getSeenPercent(center, e);
            if (rules.shouldDamageEntity(explosion, e)) {
                // Damage grows linearly with impact. At impact 0.5 and radius 4 it is 0.5 × 4 × 5
                // = 10. The game's formula, (impact² + impact) / 2 × 7 × 2 × radius + 1, gives
                // 0.375 × 7 × 8 + 1 = 22.
                e.hurt(hurt, (float) (impact * radius * 5.0));
            }
            Vec3 away = e.position().subtract(center);
            away = away.lengthSqr() < 1.0E-8 ? new Vec3(0, 1, 0) : away.normalize();
            e.setDeltaMovement(e.getDeltaMovement().add(away.scale(impact * rules.getKnockbackMultiplier(e))));
            e.hurtMarked = true;
        }
        return explosion;
    }

    /** Whether the blast reaches a block: its strength, the radius, is spent along the straight way to the
     *  block's centre, each step of 0.3 costing 0.3 times one and a tenth of the resistance of the block it is in. */
    private boolean reaches(Vec3 center, Vec3 to, float radius) {
        double length = center.distanceTo(to);
        float left = radius;
        for (double d = 0.0; d <= length && left > 0.0F; d += 0.3) {
            BlockPos at = BlockPos.containing(length == 0.0 ? to : center.lerp(to, d / length));
            BlockState state = getBlockState(at);
            left -= 0.3F * (1.0F + (state.isAir() ? 0.0F : state.getBlock().getExplosionResistance() / 10.0F));
        }
        return left > 0.0F;
    }

    public Explosion explode(Entity source, DamageSource damage, ExplosionDamageCalculator calculator, Vec3 at,
            float radius, boolean fire, ExplosionInteraction interaction) {
        return explode(source, damage, calculator, at.x, at.y, at.z, radius, fire, interaction);
    }

    public void gameEvent(Entity source, Holder<GameEvent> event, Vec3 at) {
    }

    public void gameEvent(Entity source, Holder<GameEvent> event, BlockPos at) {
    }

    public int getSkyDarken() {
        double d = 1.0 - (getRainLevel(1.0F) * 5.0F) / 16.0 - (getThunderLevel(1.0F) * 5.0F) / 16.0;
        double sun = 0.5 + 2.0 * Math.cos(getTimeOfDay(1.0F) * (Math.PI * 2.0));
        d = d * Math.max(0.0, Math.min(1.0, sun));
        return (int) ((1.0 - d) * 11.0);
    }

    public float getSkyDarken(float partialTick) {
        return 1.0F - getSkyDarken() / 11.0F;
    }

    public boolean hasNearbyAlivePlayer(double x, double y, double z, double range) {
        for (Player p : players()) {
            if (p.isAlive() && !p.isSpectator() && p.distanceToSqr(x, y, z) < range * range) {
                return true;
            }
        }
        return false;
    }

    public boolean noBlockCollision(Entity entity, AABB box) {
        return LevelAccessor.super.noCollision(entity, box);
    }

    public RecipeManager getRecipeManager() {
        MinecraftServer server = getServer();
        if (server != null) {
            return server.getRecipeManager();
        }
        if (recipeManager == null) {
            recipeManager = new RecipeManager();
        }
        return recipeManager;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    @Override
    public void close() {
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
