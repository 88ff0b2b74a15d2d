package com.melmelix.westview;

import com.melmelix.MelmeLixMod;
import com.melmelix.registry.ModAttachments;
import com.mojang.logging.LogUtils;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Where the Mind gate stands in the End. The site is chosen once per world when the End is
 * first loaded (or first asked for), revealed once a player reaches {@link #REVEAL_STAGE} of
 * the Mind quest, then built over several server ticks: the structure start is generated at
 * the site's chunk, the chunks it touches are generated, its pieces are placed into each of
 * them and the start is registered with its holder chunk.
 */
@EventBusSubscriber(modid = "melmelix")
public class MindGateSite extends SavedData {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String NAME = "melmelix_mind_gate";

    /** Registry path of the gate's structure and structure set. */
    public static final String STRUCTURE = "mind_gate";

    /** Mind quest stage at which the site is revealed. */
    public static final int REVEAL_STAGE = 5;

    /** How far from the End's centre the gate must stand at least. */
    public static final int MIN_DISTANCE = 1100;

    /** How far from the End's centre the gate may stand at most. */
    public static final int MAX_DISTANCE = 3000;

    /** Lowest ground height any probe may report. */
    private static final int MIN_GROUND = 35;

    /** Largest height difference allowed across the probes. */
    private static final int MAX_SLOPE = 8;

    /** Structure chunks generated per server tick while building, so the tick isn't stalled. */
    private static final int CHUNKS_PER_TICK = 2;

    /**
     * Cached across ticks and lookups; cleared when the End unloads so the next world never sees
     * this one's site.
     */
    private static volatile MindGateSite instance;

    /** The chosen site; null ⇒ not yet chosen ({@link #none} distinguishes "chose nothing" from "not asked"). */
    private Site site;

    /** The search found nothing: never ask again. */
    private boolean none;

    /** Transient build progress, not saved. */
    private Job job;

    /** The chosen spot: end-chunk, base (ground level), revealed-to-player flag, build-complete flag. */
    public static final class Site {
        public final long chunk;
        public final BlockPos base;
        public final boolean revealed;
        public final boolean built;

        Site(long chunk, BlockPos base, boolean revealed, boolean built) {
            this.chunk = chunk;
            this.base = base.immutable();
            this.revealed = revealed;
            this.built = built;
        }
    }

    /** The chosen site, if the search has run and won (no side effects). */
    public static Site site() {
        // Reads the cache without loading anything, so this returns null until the End has been
        // loaded or get() has run.
        MindGateSite gate = instance;
        if (gate == null) return null;
        synchronized (gate) { return gate.site; }
    }

    /** Has the Mind gate's site been revealed. False until loaded too. */
    public static boolean revealed(MinecraftServer server) {
        // get() runs first so the data is loaded (and the site chosen) before site() reads the
        // cache.
        Site site = get(server) == null ? null : site();
        return site != null && site.revealed;
    }

    /** Where the gate stands (the portal's centre, not the raw base). */
    public static BlockPos location(MinecraftServer server) {
        if (get(server) == null) return null;
        Site site = site();
        return site == null ? null : MindGateLayout.portalCentre(site.base);
    }

    /** Reveal the site, which lets the gate be built there. */
    public static void reveal(MinecraftServer server) {
        if (server == null) return;
        MindGateSite gate = get(server);
        if (gate == null) return;
        Site site;
        synchronized (gate) {
            site = gate.site;
            if (site == null || site.revealed) return;
            // Site is immutable, so revealing swaps in a new one; readers on other threads see
            // either the old or the new whole object.
            gate.site = new Site(site.chunk, site.base, true, site.built);
            gate.setDirty();
        }
        // Logged outside the lock; site holds the value read before the swap, whose base is the
        // same.
        LOGGER.info("Infinity Bound: the Mind gate is revealed in the End at {}", site.base);
    }

    /** The world's site, loaded (and the site chosen) on first access. Null when there is no End. */
    public static MindGateSite get(MinecraftServer server) {
        MindGateSite gate = instance;
        if (gate != null) return gate;
        ServerLevel end = server.getLevel(Level.END);
        return end == null ? null : load(end);
    }

    /**
     * computeIfAbsent reads the saved data if present, otherwise starts empty; either way the
     * result becomes the cached instance.
     */
    private static MindGateSite load(ServerLevel end) {
        MindGateSite gate = end.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MindGateSite::new, MindGateSite::read, null), NAME);
        instance = gate;
        // Choose the site now unless one is already chosen.
        gate.prepare(end);
        return gate;
    }

    /** The End coming live (first load, after a restart) also picks the site once. */
    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.END) {
            load(level);
        }
    }

    /** The cached instance goes with the End, so a re-entered save reloads its own site data
     *  instead of the last save's. */
    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.END) {
            instance = null;
        }
    }

    /** Scan for a site unless one is already chosen or the attempt already failed. */
    private void prepare(ServerLevel end) {
        // The lock is held only for the check, not for the scan, so other threads reading site()
        // aren't blocked during the search.
        synchronized (this) {
            if (site != null || none) return;
        }
        Site found;
        try {
            found = find(end);
        } catch (RuntimeException e) {
            // A bad world must not take the server down; the search retries next load.
            LOGGER.error("Infinity Bound: couldn't set aside the Mind gate's site", e);
            return;
        }
        synchronized (this) {
            if (found == null) {
                LOGGER.warn("Infinity Bound: no site found for the Mind gate in this world's End");
                // Recorded and saved so later loads never repeat a search that is known to fail.
                none = true;
            } else {
                site = found;
            }
            // Either outcome is saved; a thrown search above saves nothing, so it retries next
            // load.
            setDirty();
        }
    }

    private static Structure structure(RegistryAccess access) {
        return access.registryOrThrow(Registries.STRUCTURE).get(MelmeLixMod.id(STRUCTURE));
    }

    /** Gather the structure set's candidate chunks within the distance band, shuffle them by seed
     *  and take the first one {@link #siteAt} accepts. Only measures, never generates. */
    private static Site find(ServerLevel end) {
        RegistryAccess access = end.registryAccess();
        Structure structure = structure(access);
        StructureSet set = access.registryOrThrow(Registries.STRUCTURE_SET).get(MelmeLixMod.id(STRUCTURE));
        // Any missing registry entry or a different placement kind means there is nothing to
        // search, which counts as "none found".
        if (structure == null || set == null || !(set.placement() instanceof RandomSpreadStructurePlacement spread)) {
            return null;
        }
        ChunkGenerator gen = end.getChunkSource().getGenerator();
        RandomState random = end.getChunkSource().randomState();
        long seed = end.getSeed();

        int spacing = spread.spacing();
        // Regions to scan on each side of the centre. With spacing 32: 3000 / (32 * 16) + 2 = 5 +
        // 2 = 7, so rx and rz run from -7 to 7; the +2 covers regions whose picked chunk lands
        // past the edge.
        int regions = MAX_DISTANCE / (spacing * 16) + 2;
        List<ChunkPos> candidates = new ArrayList<>();
        for (int rx = -regions; rx <= regions; rx++) {
            for (int rz = -regions; rz <= regions; rz++) {
                ChunkPos c = spread.getPotentialStructureChunk(seed, rx * spacing, rz * spacing);
                long x = c.getMiddleBlockX(), z = c.getMiddleBlockZ();
                // Kept as long and compared against squared bounds, so no square root is needed
                // and 3000 * 3000 cannot overflow.
                long d2 = x * x + z * z;
                if (d2 >= (long) MIN_DISTANCE * MIN_DISTANCE && d2 <= (long) MAX_DISTANCE * MAX_DISTANCE) {
                    candidates.add(c);
                }
            }
        }
        // Seeded shuffle: the choice is fixed per world seed.
        Collections.shuffle(candidates, new Random(seed ^ 0x6d696e6447617465L));

        for (ChunkPos c : candidates) {
            BlockPos base = siteAt(end, gen, random, structure, c);
            if (base != null) return new Site(c.toLong(), base, false, false);
        }
        return null;
    }

    /** Probes the ground around the chunk's middle: every height at least MIN_GROUND, spread at
     *  most MAX_SLOPE, and the biome must suit the structure. Returns the base, or null. */
    private static BlockPos siteAt(ServerLevel end, ChunkGenerator gen, RandomState random,
                                   Structure structure, ChunkPos c) {
        int x = c.getMiddleBlockX(), z = c.getMiddleBlockZ();
        // Offsets in blocks from the chunk's middle, wider along x (to ±10) than along z (to ±5).
        int[][] probe = { {0, 0}, {-7, 0}, {7, 0}, {0, -5}, {0, 5}, {-5, -4}, {5, -4}, {-5, 4}, {5, 4}, {-10, 0}, {10, 0} };
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        for (int[] o : probe) {
            int h = gen.getFirstOccupiedHeight(x + o[0], z + o[1], Heightmap.Types.WORLD_SURFACE_WG, end, random);
            // Below MIN_GROUND counts as void or too low; a single bad probe rejects the chunk.
            if (h < MIN_GROUND) return null;
            lo = Math.min(lo, h);
            hi = Math.max(hi, h);
            // Rejects as soon as the spread passes MAX_SLOPE instead of after all probes.
            if (hi - lo > MAX_SLOPE) return null;
        }
        // The base sits at the height of the centre probe, which already passed the checks above.
        int y = gen.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, end, random);
        // Noise biomes are sampled in quarter-block cells, hence QuartPos for all three
        // coordinates.
        Holder<Biome> biome = gen.getBiomeSource().getNoiseBiome(
                QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z), random.sampler());
        if (!structure.biomes().contains(biome)) return null;
        return new BlockPos(x, y, z);
    }

    // --- The build (spread over ticks: a gate's worth of chunks can't land in one) -------------

    /** Transient build progress for the current world. Not saved: after a restart the job starts over. */
    private static final class Job {
        /**
         * Null until the first step; work() uses this to tell the setup step from later ones.
         */
        StructureStart start;
        final Deque<ChunkPos> todo = new ArrayDeque<>();
        final List<ChunkPos> all = new ArrayList<>();
    }

    /**
     * Server-side driver. While the site is hidden, every 40 ticks checks whether any player has
     * reached {@link #REVEAL_STAGE} of the Mind quest and reveals it if so. Once revealed and not
     * yet built, advances the build by one step per tick.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        MindGateSite gate = instance;
        if (gate == null) return;
        Site site = site();
        if (site == null) return;

        // Only one tick in 40 checks players; the return below means no build happens while the
        // site is hidden.
        if (!site.revealed && server.getTickCount() % 40 == 27) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (p.getData(ModAttachments.MIND_QUEST.get()) >= REVEAL_STAGE) {
                    reveal(server);
                    break;
                }
            }
            // The return also skips the tick's build step on the tick the site is revealed;
            // building starts on the next tick.
            return;
        }

        if (!site.revealed || site.built) return;
        ServerLevel end = server.getLevel(Level.END);
        if (end == null) return;
        if (gate.job == null) gate.job = new Job();
        boolean done;
        try {
            done = gate.work(end, site, gate.job);
        } catch (RuntimeException e) {
            LOGGER.error("Infinity Bound: couldn't build the Mind gate at its site", e);
            // A failed build is marked built anyway, so it never retries and never throws every
            // tick.
            done = true;
        }
        if (done) {
            gate.job = null;
            synchronized (gate) {
                if (gate.site != null) {
                    // Rebuilt from gate.site, not the earlier snapshot, so a change made meanwhile
                    // (such as a reveal) is kept.
                    gate.site = new Site(gate.site.chunk, gate.site.base, gate.site.revealed, true);
                    gate.setDirty();
                }
            }
        }
    }

    /** One step per call: create the start, then generate its chunks CHUNKS_PER_TICK per call,
     *  then place the pieces in all of them and register the start. True when finished. */
    private boolean work(ServerLevel level, Site site, Job job) {
        Structure structure = structure(level.registryAccess());
        if (structure == null) return true;
        ChunkPos at = new ChunkPos(site.chunk);
        ChunkGenerator gen = level.getChunkSource().getGenerator();

        if (job.start == null) {
            // The chunk already holds a valid start: nothing to build.
            ChunkAccess chunk = level.getChunk(at.x, at.z, ChunkStatus.STRUCTURE_STARTS, true);
            StructureStart had = chunk == null ? null : chunk.getStartForStructure(structure);
            if (had != null && had.isValid()) return true;

            StructureStart start = structure.generate(level.registryAccess(), gen, gen.getBiomeSource(),
                    level.getChunkSource().randomState(), level.getStructureManager(), level.getSeed(),
                    at, 0, level, b -> true);
            if (!start.isValid()) {
                LOGGER.warn("Infinity Bound: the Mind gate couldn't be placed at {}", at);
                return true;
            }
            job.start = start;
            BoundingBox box = start.getBoundingBox();
            // Shifting block coordinates by 4 gives chunk coordinates, rounding down for
            // negatives, so every chunk the box touches is queued.
            for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++) {
                for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                    ChunkPos c = new ChunkPos(cx, cz);
                    job.todo.add(c);
                    job.all.add(c);
                }
            }
            // The holder chunk also gets a placement pass and a structure reference even if the
            // box misses it.
            if (!job.all.contains(at)) job.all.add(at); // pin the holder chunk even if no piece reached it
            return false;
        }

        if (!job.todo.isEmpty()) {
            for (int i = 0; i < CHUNKS_PER_TICK && !job.todo.isEmpty(); i++) {
                ChunkPos c = job.todo.poll();
                // Two chunks per tick; a box spanning 3 by 3 chunks takes five ticks to generate.
                level.getChunk(c.x, c.z); // full generation
            }
            return false;
        }

        // Everything generated: place the pieces in each chunk, then register the start.
        for (ChunkPos c : job.all) {
            LevelChunk chunk = level.getChunk(c.x, c.z);
            // The box covers the full column of this one chunk, so each piece only writes blocks
            // inside chunk c.
            job.start.placeInChunk(level, level.structureManager(), gen, level.getRandom(),
                    new BoundingBox(
                            c.getMinBlockX(), level.getMinBuildHeight(), c.getMinBlockZ(),
                            c.getMaxBlockX(), level.getMaxBuildHeight(), c.getMaxBlockZ()), c);
            // Points each chunk back at the holder so the structure is found from any chunk it
            // covers.
            chunk.addReferenceForStructure(structure, at.toLong());
            chunk.setUnsaved(true);
        }
        LevelChunk home = level.getChunk(at.x, at.z);
        home.setStartForStructure(structure, job.start);
        home.setUnsaved(true);
        // Let the level know the holder chunk now has a start.
        level.onStructureStartsAvailable(home);
        return true;
    }

    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (site != null) {
            CompoundTag t = new CompoundTag();
            t.putLong("chunk", site.chunk);
            t.put("base", NbtUtils.writeBlockPos(site.base));
            t.putBoolean("revealed", site.revealed);
            t.putBoolean("built", site.built);
            tag.put("site", t);
        }
        tag.putBoolean("none", none);
        return tag;
    }

    private static MindGateSite read(CompoundTag tag, HolderLookup.Provider registries) {
        MindGateSite gate = new MindGateSite();
        // A site without a readable base is dropped; since none is read separately, the search can
        // run again.
        if (tag.contains("site")) {
            CompoundTag t = tag.getCompound("site");
            BlockPos base = NbtUtils.readBlockPos(t, "base").orElse(null);
            if (base != null) {
                gate.site = new Site(t.getLong("chunk"), base, t.getBoolean("revealed"), t.getBoolean("built"));
            }
        }
        gate.none = tag.getBoolean("none");
        return gate;
    }
}
