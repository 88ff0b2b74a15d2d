package com.melmelix.mischief.chitauri;

import com.melmelix.kolkata.Kolkata;
import com.melmelix.mischief.nyc.NycCity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HalfTransparentBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "melmelix")
public final class CityDamage {

    private CityDamage() {}

    public static final String NAME = "melmelix_chitauri_city_damage";

    /** Blocks that carving and pane breaking may remove per tick. */
    public static final int TICK_BUDGET = 420;
    /** Recorded-position cap: while the log is this full, no new destruction is done. */
    public static final int MAX_LOG = 240_000;
    /** Blocks restored per tick while mending. */
    public static final int RESTORE_PER_TICK = 2_000;
    /** Simultaneous flung-block entities. */
    public static final int DEBRIS_MAX = 64;
    /** Landed debris blocks are capped separately from carved blocks. */
    public static final int RUBBLE_MAX = 6_000;
    /** Per-tick slice available to shatter and pane breaking. */
    public static final int SOLDIER_BUDGET = 120;
    /** Simultaneous smouldering fires. */
    public static final int SMOULDER_MAX = 48;
    /** Ticks without an invasion or a Leviathan before the district starts mending. */
    public static final int QUIET_TICKS = 100;
    /** Ticks with no player inside the city set before the district mends anyway. */
    public static final int EMPTY_TICKS = 200;

    /** Client updates without neighbour notifications. */
    private static final int FLAGS = Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE;

    private static final int GCT_X = 37, GCT_N = -116, GCT_S = -17, GCT_TOP = 100;

    // ---------------------------------------------------------------------------------------
    // Ownership: the exact set of positions WE changed inside the city-set rect.
    // ---------------------------------------------------------------------------------------

    /**
     * Every position this class changed, grouped by chunk, saved as one long array under
     * {@code pos} together with the rubble count.
     */
    public static final class Data extends SavedData {
        /** chunk-long → block-longs of every position we changed. */
        final Map<Long, Set<Long>> byChunk = new HashMap<>();
        int size;
        /** Landed debris blocks resting in the city (see RUBBLE_MAX). */
        int rubble;

        Data() {}

        boolean has(BlockPos p) {
            Set<Long> s = byChunk.get(ChunkPos.asLong(p.getX() >> 4, p.getZ() >> 4));
            return s != null && s.contains(p.asLong());
        }

        void add(BlockPos p) {
            if (byChunk.computeIfAbsent(ChunkPos.asLong(p.getX() >> 4, p.getZ() >> 4),
                    k -> new HashSet<>()).add(p.asLong())) { size++; setDirty(); }
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            long[] all = new long[size];
            int i = 0;
            // The bound check keeps a drifted size from overrunning the array; if fewer positions
            // exist than size, the copy trims the tail.
            for (Set<Long> s : byChunk.values()) for (long p : s) if (i < all.length) all[i++] = p;
            tag.putLongArray("pos", i == all.length ? all : Arrays.copyOf(all, i));
            tag.putInt("rubble", rubble);
            return tag;
        }

        /**
         * A missing "rubble" key reads as zero, and a missing "pos" key loads an empty log.
         */
        static Data read(CompoundTag tag, HolderLookup.Provider registries) {
            Data d = new Data();
            // Loading goes through add, so size is rebuilt from the stored positions and
            // duplicates in the array count once.
            for (long p : tag.getLongArray("pos")) d.add(BlockPos.of(p));
            d.rubble = tag.getInt("rubble");
            return d;
        }
    }

    /**
     * The null data-fixer type means the saved tag is read as-is, with no version upgrade step.
     */
    static Data data(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::read, null), NAME);
    }

    public static int logged(ServerLevel level) {
        return Kolkata.isLevel(level) ? data(level).size : 0;
    }

    // ---------------------------------------------------------------------------------------
    // Transient state, cleared when the server stops.
    // ---------------------------------------------------------------------------------------

    private static final class Live {
        long tick = -1;
        int budget;       // shared by carving and pane breaking, reset every tick
        int soldierBudget;// the SOLDIER_BUDGET slice used by shatter and pane breaking
        int sounds;
        int quiet, empty; // ticks since the last battle / since a player was in the district
        boolean mending;
        final List<Debris> debris = new ArrayList<>();
        /** Burning wreckage: embers, smoke and flame where buildings fell. */
        final List<Smoulder> fires = new ArrayList<>();
    }

    private static final Map<ResourceKey<Level>, Live> LIVE = new ConcurrentHashMap<>();

    /**
     * Budgets reset lazily on the first call of each game tick, so every caller in one tick shares
     * the same TICK_BUDGET and SOLDIER_BUDGET pools.
     */
    private static Live live(ServerLevel level) {
        Live l = LIVE.computeIfAbsent(level.dimension(), k -> new Live());
        long now = level.getGameTime();
        if (l.tick != now) { l.tick = now; l.budget = TICK_BUDGET; l.soldierBudget = SOLDIER_BUDGET; l.sounds = 0; }
        return l;
    }

    /** Areas that are never carved: the tower site, the tower arena and two fixed boxes. */
    private static volatile AABB[] guarded;

    /**
     * The boxes are built once and cached; a race between threads only builds an equal array
     * twice.
     */
    private static AABB[] guarded() {
        AABB[] g = guarded;
        if (g == null) {
            AABB site = NycCity.reservedTowerSite();
            g = new AABB[] {
                    // Tower site over the whole vertical span.
                    new AABB(site.minX, 44, site.minZ, site.maxX, 319, site.maxZ).inflate(3),
                    NycCity.towerArena().inflate(3),
                    new AABB(600025, 44, -632776, 600038, 319, -632757).inflate(3),
                    new AABB(599963, 44, -632884, 600038, 100, -632784) };
            guarded = g;
        }
        return g;
    }

    /** Does this box touch any guarded area? */
    public static boolean guardedNear(AABB box) {
        for (AABB g : guarded()) if (g.intersects(box)) return true;
        return false;
    }

    /**
     * Bounds are half-open on the max side, unlike AABB.intersects used by guardedNear.
     */
    private static boolean guarded(int x, int y, int z) {
        for (AABB g : guarded()) {
            if (x >= g.minX && x < g.maxX && y >= g.minY && y < g.maxY && z >= g.minZ && z < g.maxZ)
                return true;
        }
        return false;
    }

    /** Anything we may destroy: inside the city set, between y 63 and 318, outside every guarded area. */
    public static boolean wreckable(Level level, BlockPos p) {
        return Kolkata.isLevel(level) && NycCity.inSet(p.getX(), p.getZ()) &&
                p.getY() >= 63 && p.getY() <= 318 && !guarded(p.getX(), p.getY(), p.getZ());
    }

    // ---------------------------------------------------------------------------------------
    // The deforming carver.
    // ---------------------------------------------------------------------------------------

    /**
     * Carves a rough sphere of city blocks, no lower than y 63, and may start a fire.
     * <p>
     * {@code lead} biases the carve forward so it leaves a trench: a block is skipped when
     * (centre→block)·lead < -0.8.
     * <p>
     * Lofts a few blocks as flying debris. Returns blocks destroyed.
     */
    public static int carve(ServerLevel level, Vec3 c, double r, @Nullable Vec3 lead,
                            int max, int debris, Vec3 fling) {
        return carve0(level, c, r, lead, max, debris, fling, 63, true);
    }

    /**
     * Same deformation as {@link #carve}, but limited by the soldier budget, never below y 64,
     * and without starting fires.
     */
    public static int shatter(ServerLevel level, Vec3 c, double r, int max, int debris) {
        if (!Kolkata.isLevel(level) || !NycCity.inSet(c.x, c.z)) return 0;
        Live live = live(level);
        // Both budgets bound the carve: carve0 caps by the shared tick budget and this call caps
        // by the soldier slice, and only the soldier slice is charged here since carve0 already
        // charges the shared one.
        int n = carve0(level, c, r, null, Math.min(max, live.soldierBudget), debris, Vec3.ZERO, 64, false);
        live.soldierBudget -= n;
        return n;
    }

    /** Breaks one pane of glass or iron bars, logged like any carved block. */
    public static boolean pane(ServerLevel level, BlockPos p) {
        if (!wreckable(level, p) || p.getY() < 64) return false;
        Live live = live(level);
        Data data = data(level);
        // Pane breaking draws from both budgets at once, so it stops when either runs dry.
        if (live.budget <= 0 || live.soldierBudget <= 0 || data.size >= MAX_LOG) return false;
        BlockState st = level.getBlockState(p);
        if (!(st.getBlock() instanceof HalfTransparentBlock || st.getBlock() instanceof IronBarsBlock)
                || st.hasBlockEntity()) return false;
        // Only panes the city plan put here (or that are already logged) may be broken.
        if (!data.has(p)) {
            BlockState plan = NycCity.at(p.getX(), p.getY(), p.getZ());
            if (plan == null || plan.getBlock() != st.getBlock()) return false;
        }
        level.setBlock(p, Blocks.AIR.defaultBlockState(), FLAGS);
        data.add(p);
        live.budget--; live.soldierBudget--;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, st),
                p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 8, 0.3, 0.3, 0.3, 0.12);
        if (live.sounds < 4) { live.sounds++;
            level.playSound(null, p, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 1.4F, 0.8F + level.random.nextFloat() * 0.3F); }
        return true;
    }

    private static int carve0(ServerLevel level, Vec3 c, double r, @Nullable Vec3 lead,
                               int max, int debris, Vec3 fling, int floorY, boolean burns) {
        if (!Kolkata.isLevel(level) || !NycCity.inSet(c.x, c.z)) return 0;
        Live live = live(level);
        Data data = data(level);
        // With max at or below zero nothing is carved and no budget is spent.
        int cap = Math.min(max, live.budget);
        if (cap <= 0 || data.size >= MAX_LOG) return 0;

        // Skip when no loaded column at the centre or the four axis points rises above the
        // sphere's lowest row.
        boolean any = false;
        // A column whose heightmap top is at or below this row holds nothing the sphere could
        // reach; with r = 3 and c.y = 70 the row is 66.5.
        double top = c.y - r - 0.5;
        for (int k = 0; k < 5 && !any; k++) {
            // k = 0 samples the centre, 1 and 2 the points r east and west, 3 and 4 the points r
            // north and south.
            double ax = k == 1 ? r : k == 2 ? -r : 0, az = k == 3 ? r : k == 4 ? -r : 0;
            BlockPos col = BlockPos.containing(c.x + ax, 0, c.z + az);
            any = level.isLoaded(col) && level.getHeight(Heightmap.Types.MOTION_BLOCKING,
                    col.getX(), col.getZ()) > top;
        }
        if (!any) return 0;

        // Guard overlap is computed once; only then does every block ask the per-area test.
        boolean nearGuard = guardedNear(new AABB(c, c).inflate(r + 1));
        int x0 = Mth.floor(c.x - r), x1 = Mth.floor(c.x + r);
        int z0 = Mth.floor(c.z - r), z1 = Mth.floor(c.z + r);
        int y0 = Math.max(Mth.floor(c.y - r), floorY), y1 = Mth.floor(c.y + r);
        // The 0.6 pad admits columns whose block centre lies just outside r, since the jittered
        // edge can reach up to r + 0.6.
        double r2 = (r + 0.6) * (r + 0.6);
        int gone = 0, flung = 0, glass = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // The seed depends on game time and the centre, so two carves in the same tick at the same
        // spot give the same debris and particle rolls.
        RandomLike rnd = new RandomLike(level.getGameTime() * 31L + (long) c.x * 7L + (long) c.z);

carve:  for (int x = x0; x <= x1; x++) for (int z = z0; z <= z1; z++) {
            double dx = x + 0.5 - c.x, dz = z + 0.5 - c.z;
            if (dx * dx + dz * dz > r2) continue;
            for (int y = y0; y <= y1; y++) {
                double dy = y + 0.5 - c.y;
                double d2 = dx * dx + dy * dy + dz * dz;
                // Cheap hashed jitter breaks the ball into boulders without per-frame randomness.
                double edge = r + (hash(x, y, z) - 0.5) * 1.2;
                if (d2 > edge * edge) continue;
                // Only blocks well behind the direction of travel are skipped, so the carve leaves
                // a trench; lead is used unnormalised, so its length scales the cutoff.
                if (lead != null && (dx * lead.x + dy * lead.y + dz * lead.z) < -0.8) continue; // trench bias
                p.set(x, y, z);
                if (nearGuard && guarded(x, y, z)) continue;
                BlockState st = level.getBlockState(p);
                if (st.isAir() || !st.getFluidState().isEmpty() || st.hasBlockEntity()) continue;
                // A negative destroy speed marks blocks that cannot be broken.
                if (st.getDestroySpeed(level, p) < 0) continue;   // bedrock / barriers
                // Unlogged blocks are only carved when they match the city plan.
                if (!data.has(p)) {
                    BlockState plan = NycCity.at(x, y, z);
                    if (plan == null || plan.getBlock() != st.getBlock()) continue;
                }
                level.setBlock(p, Blocks.AIR.defaultBlockState(), FLAGS);
                data.add(p);
                gone++;
                if (st.getBlock() instanceof HalfTransparentBlock || st.getBlock() instanceof IronBarsBlock) glass++;

                // Loft a fraction as flying debris.
                if (flung < debris && live.debris.size() < DEBRIS_MAX && rnd.next() < 0.30
                        && st.isCollisionShapeFullBlock(level, p)) {
                    Vec3 out = new Vec3(dx, Math.max(0.2, dy), dz).normalize();
                    Vec3 v = out.scale(0.25 + rnd.next() * 0.35).add(fling).add(0, 0.15 + rnd.next() * 0.25, 0);
                    Debris e = new Debris(level, new Vec3(x + 0.5, y, z + 0.5), st, v);
                    if (level.addFreshEntity(e)) { live.debris.add(e); flung++; }
                } else if (rnd.next() < 0.30) {
                    // Particles for only part of the removed blocks to keep the cost down.
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, st),
                            x + 0.5, y + 0.5, z + 0.5, 5, 0.4, 0.4, 0.4, 0.15);
                }
                // The break is checked after the block is removed, so exactly cap blocks are taken
                // at most.
                if (gone >= cap) break carve;
            }
        }

        live.budget -= gone;
        if (gone > 0) {
            // Smoke and flame only for larger carves.
            if (gone >= 6 && rnd.next() < 0.6) {
                level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, c.x, c.y, c.z, 3, r * 0.5, r * 0.5, r * 0.5, 0.01);
                level.sendParticles(ParticleTypes.POOF, c.x, c.y, c.z, 8, r * 0.6, r * 0.6, r * 0.6, 0.05);
                level.sendParticles(ParticleTypes.FLAME, c.x, c.y, c.z, 4, r * 0.5, r * 0.4, r * 0.5, 0.02);
            }
            // Sometimes leave burning wreckage behind a carve of at least ten blocks.
            if (burns && gone >= 10 && rnd.next() < 0.22) burn(level, c, 500 + (int)(rnd.next() * 700));
            if (live.sounds < 3) { live.sounds++;
                if (glass > 0) level.playSound(null, c.x, c.y, c.z, SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 2.5F, 0.6F + rnd.next() * 0.3F);
                if (gone - glass > 3) level.playSound(null, c.x, c.y, c.z, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.BLOCKS, 2.0F, 0.45F + rnd.next() * 0.2F);
                if (gone > 24) level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 2.5F, 0.55F); }
        }
        return gone;
    }

    private static double hash(int x, int y, int z) {
        // Deterministic per position, so the same boulder outline appears wherever the same blocks
        // are carved again.
        long h = x * 3129871L ^ z * 116129781L ^ y * 1640531527L;
        h = h * h * 42317861L + h * 11L;
        return ((h >> 16) & 0xFFFFL) / 65536.0;
    }

    private static final class RandomLike {
        long s;
        RandomLike(long seed) { s = seed ^ 0x5DEECE66DL; }
        float next() { s = s * 6364136223846793005L + 1442695040888963407L; return (float) ((s >>> 40) & 0xFFFFFF) / 0x1000000; }
    }

    // ---------------------------------------------------------------------------------------
    // Flying debris: a FallingBlockEntity that may settle into a logged rubble block on landing.
    // ---------------------------------------------------------------------------------------

    static final class Debris extends FallingBlockEntity {
        Debris(ServerLevel level, Vec3 at, BlockState state, Vec3 v) {
            super(EntityType.FALLING_BLOCK, level);
            CompoundTag t = new CompoundTag();
            t.put("BlockState", NbtUtils.writeBlockState(state));
            t.putInt("Time", 1);
            t.putBoolean("DropItem", false);
            t.putBoolean("CancelDrop", true);
            // Reading the tag sets the carried state and a starting Time of 1, and turns off item
            // drops so a broken landing leaves nothing behind.
            readAdditionalSaveData(t);
            setHurtsEntities(0.6F, 6);
            setPos(at.x, at.y, at.z);
            // Setting the previous position to the start stops the client interpolating from the
            // origin on the first frame.
            xo = at.x; yo = at.y; zo = at.z;
            setStartPos(blockPosition());
            setDeltaMovement(v);
        }

        @Override
        public void tick() {
            boolean was = !isRemoved();
            super.tick();
            // Landing is detected as the tick in which the entity goes from live to removed.
            if (was && isRemoved() && level() instanceof ServerLevel sl) landed(sl, this);
        }

        /**
         * Debris is never saved, so it vanishes on unload instead of landing later unlogged.
         */
        @Override public boolean shouldBeSaved() { return false; }
    }

    private static void landed(ServerLevel level, Debris d) {
        BlockState st = d.getBlockState();
        BlockPos at = d.blockPosition();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, st),
                d.getX(), d.getY() + 0.3, d.getZ(), 10, 0.3, 0.2, 0.3, 0.15);
        Data data = data(level);
        // Rubble is capped separately and only placed where destruction is allowed.
        if (!d.onGround() || data.rubble >= RUBBLE_MAX || data.size >= MAX_LOG
                || !wreckable(level, at)) return;
        // Only about three landings in five leave a block.
        if ((at.getX() * 31 + at.getZ() * 17 + d.time) % 5 >= 3) return;
        BlockPos below = at.below();
        if (!level.getBlockState(at).isAir() || !level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)) return;
        // Never place rubble inside a player.
        if (!level.getEntitiesOfClass(net.minecraft.server.level.ServerPlayer.class, new net.minecraft.world.phys.AABB(at)).isEmpty()) return;
        level.setBlock(at, st, FLAGS);
        data.add(at);
        data.rubble++;
    }

    // ---------------------------------------------------------------------------------------
    // Smouldering wreckage: collapse sites register a fire that shows smoke from afar and flames
    // up close. Visual-only: no block is ignited and no damage is dealt.
    // ---------------------------------------------------------------------------------------

    private static final class Smoulder {
        final double x, y, z; final long until;
        Smoulder(double x, double y, double z, long until) { this.x = x; this.y = y; this.z = z; this.until = until; }
    }

    /** Register (or extend) a fire near {@code at}; a second hit on the same site rekindles it. */
    public static void burn(ServerLevel level, Vec3 at, int ticks) {
        if (!Kolkata.isLevel(level)) return;
        Live live = live(level); long until = level.getGameTime() + ticks;
        for (int i = 0; i < live.fires.size(); i++) {
            Smoulder f = live.fires.get(i);
            double dx = f.x - at.x, dy = f.y - at.y, dz = f.z - at.z;
            // Sites within 6 blocks merge; a later end time extends the fire, an earlier one
            // leaves it unchanged.
            if (dx * dx + dy * dy + dz * dz < 36.0) { if (f.until < until) live.fires.set(i, new Smoulder(f.x, f.y, f.z, until)); return; }
        }
        // The oldest fire is dropped when the list is full.
        if (live.fires.size() >= SMOULDER_MAX) live.fires.remove(0);   // bound the per-tick loop
        live.fires.add(new Smoulder(at.x, at.y, at.z, until));
    }

    private static void smoulder(ServerLevel level, Live live) {
        long now = level.getGameTime();
        live.fires.removeIf(f -> f.until < now);
        if (live.fires.isEmpty() || now % 5 != 0) return;
        List<ServerPlayer> players = level.players();
        for (Smoulder f : live.fires) for (ServerPlayer p : players) {
            double d2 = p.distanceToSqr(f.x, f.y, f.z);
            if (d2 > 90_000) continue;   // beyond 300 blocks
            // Signal smoke uses forced visibility so it shows from far away; the close effects are
            // not forced.
            level.sendParticles(p, ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, true, f.x, f.y, f.z, 1, 1.2, 0.6, 1.2, 0.01);
            if (d2 < 64 * 64) {   // close: flame and smoke
                level.sendParticles(p, ParticleTypes.FLAME, false, f.x, f.y - 0.5, f.z, 3, 1.4, 0.6, 1.4, 0.01);
                level.sendParticles(p, ParticleTypes.LARGE_SMOKE, false, f.x, f.y, f.z, 2, 1.2, 0.5, 1.2, 0.02);
                // Falling embers every 20 ticks per site.
                if ((now / 5 + (long) f.x) % 4 == 0)
                    level.sendParticles(p, ParticleTypes.LAVA, false, f.x, f.y - 0.5, f.z, 1, 1.0, 0.3, 1.0, 0.0);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Battle-quiet restore.
    // ---------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !Kolkata.isLevel(level)) return;
        Live live = live(level);
        live.debris.removeIf(Entity::isRemoved);
        smoulder(level, live);

        // Mending continues every tick, but quiet and empty counters only advance every tenth
        // tick, by 10 each time.
        if (level.getGameTime() % 10 != 0) {
            if (live.mending) mend(level, RESTORE_PER_TICK, false);
            return;
        }
        Data data = data(level);
        // An empty log ends mending and resets quiet, so the next battle starts counting afresh.
        if (data.size == 0) { live.mending = false; live.quiet = 0; return; }

        boolean battle = ChitauriInvasion.running(level) || LeviathanReach.count(level) > 0;
        live.quiet = battle ? 0 : live.quiet + 10;
        boolean anyone = false;
        for (ServerPlayer p : level.players()) if (NycCity.inSet(p.getX(), p.getZ())) { anyone = true; break; }
        live.empty = anyone ? 0 : live.empty + 10;

        // With QUIET_TICKS 100 mending starts after ten quiet checks; with EMPTY_TICKS 200, after
        // twenty empty ones.
        live.mending = live.quiet >= QUIET_TICKS || live.empty >= EMPTY_TICKS;
        if (live.mending) { live.fires.clear(); // mending puts out the fires
            mend(level, RESTORE_PER_TICK, false); }
    }

    /**
     * Restores up to {@code max} recorded blocks to the plan in loaded chunks, within about 5 ms
     * per call. With {@code all} set, neither the count nor the time limit applies.
     */
    public static int mend(ServerLevel level, int max, boolean all) {
        Data data = data(level);
        if (data.size == 0) return 0;
        int done = 0;
        long t0 = System.nanoTime();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        Iterator<Map.Entry<Long, Set<Long>>> chunks = data.byChunk.entrySet().iterator();
        // The time limit is only checked between chunks, so one large chunk can run past 5 ms up
        // to max blocks.
        while (chunks.hasNext() && (all || done < max && System.nanoTime() - t0 < 5_000_000L)) {
            Map.Entry<Long, Set<Long>> e = chunks.next();
            long ck = e.getKey();
            // Chunks that are not loaded keep their positions for a later pass.
            if (!level.hasChunk(ChunkPos.getX(ck), ChunkPos.getZ(ck))) continue;
            Iterator<Long> it = e.getValue().iterator();
            while (it.hasNext() && (all || done < max)) {
                p.set(it.next());
                BlockState plan = NycCity.at(p.getX(), p.getY(), p.getZ());
                // A position with no plan block is restored to air.
                BlockState want = plan == null ? Blocks.AIR.defaultBlockState() : plan;
                // Never rebuild a block inside a player; air targets skip the check.
                if (!want.isAir() && !level.getEntitiesOfClass(net.minecraft.server.level.ServerPlayer.class,
                        new net.minecraft.world.phys.AABB(p)).isEmpty()) continue;
                // Writing only when the state differs avoids sending client updates for blocks
                // already correct.
                BlockState now = level.getBlockState(p);
                // A logged position holding a block is landed rubble, so restoring it frees a slot.
                if (!now.isAir() && data.rubble > 0) data.rubble--;
                if (now != want) level.setBlock(p, want, FLAGS);
                it.remove(); data.size--; done++;
            }
            if (e.getValue().isEmpty()) chunks.remove();
        }
        if (done > 0) {
            // Once the count reaches zero (or drifts below it), reset the whole log.
            if (data.size <= 0) { data.size = 0; data.rubble = 0; data.byChunk.clear(); }
            data.setDirty();
        }
        return done;
    }

    // ---------------------------------------------------------------------------------------
    // Lifecycle teardown.
    // ---------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) { LIVE.clear(); }
}
