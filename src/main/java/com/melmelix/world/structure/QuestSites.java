package com.melmelix.world.structure;

import com.melmelix.MelmeLixMod;
import com.melmelix.quest.StoryMode;
import com.melmelix.world.ArtifactRegistry;
import com.melmelix.world.WorldCompat;
import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Where the quest artifacts' sites stand in this world. Each site is found by scanning the
 * structure placement rings outward from the world origin, then held in saved data so it stays
 * stable. Once a site is revealed, its structure is built there a few chunks per tick.
 */
@EventBusSubscriber(modid = "melmelix")
public class QuestSites extends SavedData {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String NAME = "melmelix_quest_sites";
    public static final String SANCTUM = "sanctum";
    public static final String TESSERACT = "tesseract";
    public static final String MJOLNIR = "mjolnir";

    /** Site key → structure and structure set id. */
    private static final Map<String, String> STRUCTURES = new LinkedHashMap<>();
    static {
        // Insertion order is the order prepare() finds sites in, so the Tesseract is placed first
        // and later sites are kept clear of it by tooClose.
        STRUCTURES.put(TESSERACT, "tesseract_formation");
        STRUCTURES.put(SANCTUM, "sanctum_sanctorum");
        STRUCTURES.put(MJOLNIR, "mjolnir_crater");
    }
    /** Claimed positions kept apart from every site, even the ones without structures. */
    private static final String[] OTHERS = {"tonsberg"};
    /**
     * Ring count for the first biome tier; later, fallback tiers scan fewer rings.
     */
    private static final int RINGS = 100;
    private static final int FALLBACK_RINGS = 64;
    /**
     * How many footprint chunks a build loads per server tick, keeping chunk loading spread across
     * ticks.
     */
    private static final int CHUNKS_PER_TICK = 2;
    /**
     * Set when the overworld loads its data and cleared when it unloads; the static lookups read
     * it without loading, so they give null until then.
     */
    private static volatile QuestSites instance;

    /**
     * One site. {@code centre} is the exact block of the structure's centre, or null when it has to
     * be resolved by a heightmap query. {@code revealed} is set once the site may be shown and built.
     */
    public static final class Site {
        public final long chunk;
        public final BlockPos centre;
        public final boolean revealed, built;
        Site(long chunk, BlockPos centre, boolean revealed, boolean built) {
            // The centre is stored immutable, so a mutable position passed in can't change the
            // site afterwards.
            this.chunk = chunk; this.centre = centre == null ? null : centre.immutable();
            this.revealed = revealed; this.built = built;
        }
        /**
         * Sites are immutable; a state change swaps in a copy, so readers outside the lock never
         * see one half-updated.
         */
        Site revealed() { return new Site(chunk, centre, true, built); }
        Site built() { return new Site(chunk, centre, revealed, true); }
    }

    private final Map<String, Site> sites = new java.util.HashMap<>();
    // The builds in progress; not saved.
    private final Map<String, Job> jobs = new java.util.HashMap<>();

    /** Where the site stands in this world, or null before it's been found (or in a flat world). */
    public static Site site(String key) {
        QuestSites q = instance;                       // null until the overworld finds its sites
        if (q == null) return null;
        synchronized (q) { return q.sites.get(key); }
    }

    /** The site's chunk, or null before it's been found. */
    public static net.minecraft.world.level.ChunkPos siteChunk(String key) {
        QuestSites.Site s = site(key);
        return s == null ? null : new net.minecraft.world.level.ChunkPos(s.chunk);
    }

    /** Read-only lookup for steering systems that must never trigger discovery or generation. */
    public static boolean revealed(MinecraftServer server, String key) {
        // Goes through lookup only, never find or load beyond get, so asking never starts a scan
        // or a build.
        Site s = get(server).lookup(key);
        return s != null && s.revealed;
    }

    /** Where the site stands in this world—the structure's centre block; null in flat worlds. */
    public static BlockPos centre(MinecraftServer server, String key) {
        if (WorldCompat.flatOverworld(server)) return null;
        Site s = get(server).lookup(key);
        if (s == null) return null;
        // A stored centre wins; otherwise the centre column of the chunk is used, with its height
        // taken from the generator's worldgen surface heightmap, so no chunk needs loading.
        if (s.centre != null) return s.centre;
        ServerLevel level = server.overworld();
        ChunkPos c = new ChunkPos(s.chunk);
        int x = c.getMiddleBlockX(), z = c.getMiddleBlockZ();
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        int y = gen.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG,
            level, level.getChunkSource().randomState());
        return new BlockPos(x, y, z);
    }

    /** Marks the site as revealed—from here on, its position may be shown and it gets built. */
    public static void reveal(MinecraftServer server, String key) {
        if (WorldCompat.flatOverworld(server)) return;  // no sites in a flat world
        // With story mode off, the Mjolnir site is never revealed.
        if (MJOLNIR.equals(key) && StoryMode.off(server)) return;
        QuestSites q = get(server);
        Site s;
        synchronized (q) {
            s = q.sites.get(key);
            // A second reveal of an already revealed site only notifies the boss test and leaves
            // the saved data alone.
            if (s != null && s.revealed) { com.melmelix.bossfight.BossTest.naturalReveal(server, key); return; }
            if (s == null) return;                     // not found in this world (no suitable land)
            q.sites.put(key, s.revealed());
            q.setDirty();
        }
        // record the site's chunk as the artifact's claim
        ArtifactRegistry.get(server.overworld());
        ArtifactRegistry.claim(key, new ChunkPos(s.chunk));
    }

    private synchronized Site lookup(String key) {
        return sites.get(key);
    }

    public static QuestSites get(MinecraftServer server) {
        QuestSites q = instance;
        return q != null ? q : load(server.overworld());
    }

    private static QuestSites load(ServerLevel overworld) {
        // Data is created or read from the overworld's storage under NAME; instance is set before
        // prepare so any lookups made during prepare see this object.
        QuestSites q = overworld.getDataStorage().computeIfAbsent(new Factory<>(QuestSites::new, QuestSites::read, null), NAME);
        instance = q;
        q.prepare(overworld);
        return q;
    }

    @SubscribeEvent
    public static void onLevelLoad(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD) load(level);
    }

    @SubscribeEvent
    public static void onLevelUnload(LevelEvent.Unload event) {
        // Cleared on unload so a later world on the same server doesn't see this world's sites.
        if (event.getLevel() instanceof ServerLevel level && level.dimension() == Level.OVERWORLD) instance = null;
    }

    private void prepare(ServerLevel level) {
        // No quest sites in a superflat overworld.
        if (WorldCompat.flat(level.getChunkSource().getGenerator())) {
            LOGGER.info("Infinity Bound: superflat overworld; its overworld structures and sites are disabled");
            return;
        }
        ArtifactRegistry registry = ArtifactRegistry.get(level);
        QuestSites.Site crater;
        synchronized (this) { crater = sites.get(MJOLNIR); }
        // An unrevealed Mjolnir site that no longer resolves is dropped so a new one can be found.
        if (crater != null && !crater.revealed && !stillValid(level, MJOLNIR, crater)) {
            synchronized (this) { sites.remove(MJOLNIR); setDirty(); }
        }
        for (String key : STRUCTURES.keySet()) {
            // Sites already held are never searched again, so a site stays put across restarts.
            synchronized (this) { if (sites.containsKey(key)) continue; }
            Site s;
            net.minecraft.world.level.ChunkPos claimed = ArtifactRegistry.claimedChunk(key);
            if (claimed != null) {
                // already claimed: keep that spot, treated as revealed and built
                s = new Site(claimed.toLong(), oldCentre(registry, key), true, true);
            } else {
                s = find(level, key);
                if (s == null) { LOGGER.warn("Infinity Bound: no site found for {} in this world", key); continue; }
            }
            synchronized (this) { sites.put(key, s); setDirty(); }
        }
    }

    /** The centre of a claimed site, taken from the artifact registry; null if unknown. */
    private static BlockPos oldCentre(ArtifactRegistry registry, String key) {
        if (MJOLNIR.equals(key)) return null;     // centre is derived, not placed
        if (TESSERACT.equals(key)) {
            ArtifactRegistry.Entry cave = registry.all().get("tesseract_cave");
            return cave == null ? null : cave.pos;
        }
        ArtifactRegistry.Entry e = registry.all().get(key);
        // A placed site's centre is taken as 24 blocks south (+z) of its registry position.
        return e == null || e.pos == null ? null : e.pos.offset(0, 0, 24);
    }

    private static net.minecraft.world.level.levelgen.structure.Structure structure(
        net.minecraft.core.RegistryAccess access, String key) {
        return access.registryOrThrow(Registries.STRUCTURE).get(MelmeLixMod.id(STRUCTURES.get(key)));
    }

    private Site find(ServerLevel level, String key) {
        net.minecraft.core.RegistryAccess access = level.registryAccess();
        net.minecraft.world.level.levelgen.structure.Structure structure = structure(access, key);
        StructureSet set = access.registryOrThrow(Registries.STRUCTURE_SET)
            .get(MelmeLixMod.id(STRUCTURES.get(key)));
        // Only an ArtifactStructure with a random-spread set can be searched; anything else gives
        // no site.
        if (!(structure instanceof ArtifactStructure artifact)
            || !(set != null && set.placement() instanceof RandomSpreadStructurePlacement spread)) return null;
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        List<java.util.function.Predicate<net.minecraft.core.Holder<Biome>>> tiers =
            WorldCompat.siteTiers(key, gen.getBiomeSource());
        for (int t = 0; t < tiers.size(); t++) {
            // Tiers are tried in order; the first tier that gives a site wins, and later tiers
            // scan FALLBACK_RINGS instead of RINGS.
            Site s = find(level, key, artifact, spread, tiers.get(t), t == 0 ? RINGS : FALLBACK_RINGS);
            if (s != null) {
                if (t > 0) LOGGER.info("Infinity Bound: the {} site stands in a fallback biome (tier {}) in this world", key, t);
                return s;
            }
        }
        return null;
    }

    /** One ring-scan for a tier, from the world centre outward, so the nearest fitting site wins. */
    private Site find(ServerLevel level, String key, ArtifactStructure artifact,
                      RandomSpreadStructurePlacement spread,
                      java.util.function.Predicate<net.minecraft.core.Holder<Biome>> biomes, int rings) {
        net.minecraft.core.RegistryAccess access = level.registryAccess();
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        net.minecraft.world.level.levelgen.RandomState random = level.getChunkSource().randomState();
        long seed = level.getSeed();
        int spacing = spread.spacing();
        for (int r = 0; r <= rings; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    // Only cells whose Chebyshev distance is exactly r are checked, so each ring
                    // costs 8r cells, and ring 0 is the origin cell alone.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;  // ring perimeter only
                    net.minecraft.world.level.ChunkPos chunk =
                        spread.getPotentialStructureChunk(seed, dx * spacing, dz * spacing);
                    if (tooClose(key, chunk)) continue;
                    net.minecraft.world.level.levelgen.structure.Structure.GenerationContext context =
                        new net.minecraft.world.level.levelgen.structure.Structure.GenerationContext(access, gen,
                            gen.getBiomeSource(), random, level.getStructureManager(),
                            seed, chunk, level, biomes);
                    BlockPos centre = artifact.siteFor(context);
                    if (centre != null) return new Site(chunk.toLong(), centre, false, false);
                }
            }
        }
        return null;
    }

    /** Whether a stored site still resolves in its preferred biomes (or in the fallback ones, when
     *  this world has none of the preferred biomes). */
    private static boolean stillValid(ServerLevel level, String key, Site site) {
        net.minecraft.core.RegistryAccess access = level.registryAccess();
        net.minecraft.world.level.levelgen.structure.Structure structure = structure(access, key);
        // A key whose structure is missing or not an ArtifactStructure counts as valid, so it is
        // never dropped.
        if (!(structure instanceof ArtifactStructure artifact)) return true;
        ChunkGenerator gen = level.getChunkSource().getGenerator();
        java.util.function.Predicate<net.minecraft.core.Holder<Biome>> preferred =
            WorldCompat.preferredBiomes(key);
        if (artifact.siteFor(context(level, gen, site, preferred)) != null) {
            return true;
        }
        // Only fall back to the world's best biomes when no preferred biome can generate at all.
        java.util.function.Predicate<net.minecraft.core.Holder<Biome>> best =
            WorldCompat.siteBiomes(key, gen.getBiomeSource());
        boolean hasPreferred = gen.getBiomeSource().possibleBiomes().stream().anyMatch(preferred);
        // Fallback biomes count only when the biome source can produce none of the preferred ones.
        return !hasPreferred && artifact.siteFor(context(level, gen, site, best)) != null;
    }

    private static net.minecraft.world.level.levelgen.structure.Structure.GenerationContext context(
        ServerLevel level, ChunkGenerator gen, Site site,
        java.util.function.Predicate<net.minecraft.core.Holder<Biome>> biomes) {
        return new net.minecraft.world.level.levelgen.structure.Structure.GenerationContext(level.registryAccess(), gen,
            gen.getBiomeSource(), level.getChunkSource().randomState(), level.getStructureManager(),
            level.getSeed(), new ChunkPos(site.chunk), level, biomes);
    }

    /** Whether the chunk lies within 5000 blocks of another site or claimed artifact. */
    private boolean tooClose(String key, net.minecraft.world.level.ChunkPos chunk) {
        // the other sites found so far...
        List<net.minecraft.world.level.ChunkPos> taken = new java.util.ArrayList<>();
        synchronized (this) { sites.forEach((k, s) -> { if (!k.equals(key)) taken.add(new ChunkPos(s.chunk)); }); }
        // ...and every other artifact claimed in the registry
        List<String> others = new java.util.ArrayList<>(List.of(OTHERS));
        others.addAll(STRUCTURES.keySet());
        for (String other : others) {
            net.minecraft.world.level.ChunkPos at =
                other.equals(key) ? null : ArtifactRegistry.claimedChunk(other);
            if (at != null) taken.add(at);
        }
        for (net.minecraft.world.level.ChunkPos at : taken) {
            // Chunk deltas become block deltas in longs, so squaring can't overflow int; for
            // example a 300-chunk gap gives 4800 blocks, and 4800² = 23,040,000, under 25,000,000
            // (5000²), so it is too close.
            long dx = (at.x - chunk.x) * 16L, dz = (at.z - chunk.z) * 16L;
            if (dx * dx + dz * dz < 25_000_000L) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ //
    //  Assembly: a revealed site's structure is generated at its chunk,  //
    //  the chunks in its footprint are loaded a few per tick, and then   //
    //  its pieces are placed into each of them.                          //
    // ------------------------------------------------------------------ //

    private static final class Job {
        net.minecraft.world.level.levelgen.structure.StructureStart start;  // null until generated
        final java.util.ArrayDeque<net.minecraft.world.level.ChunkPos> todo = new java.util.ArrayDeque<>();
        final List<net.minecraft.world.level.ChunkPos> all = new java.util.ArrayList<>(); // footprint + anchor
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        QuestSites q = instance;
        if (q == null || WorldCompat.flatOverworld(server)) return;
        // The sanctum check runs once every 40 ticks, with an offset of 13 into each cycle.
        if (server.getTickCount() % 40 == 13) SanctumSite.check(server);
        java.util.List<String> due = new java.util.ArrayList<>();
        synchronized (q) {
            // with story mode off, Mjolnir is never built
            boolean off = StoryMode.off(server);
            q.sites.forEach((k, s) -> {
                if (s.revealed && !s.built
                    && !(off && MJOLNIR.equals(k))) due.add(k);
            });
        }
        for (String key : due) {
            // Jobs live only in memory; after a restart, an unbuilt revealed site starts its job
            // over.
            Job job = q.jobs.computeIfAbsent(key, k -> new Job());
            boolean done;
            try { done = q.work(server.overworld(), key, job); }
            catch (RuntimeException e) { LOGGER.error("Infinity Bound: couldn't build the " + key + " at its site", e); done = true; }
            if (done) {
                q.jobs.remove(key);
                synchronized (q) {
                    Site s = q.sites.get(key);
                    if (s != null) { q.sites.put(key, s.built()); q.setDirty(); }
                }
            }
        }
    }

    /** Drive one job a step. Returns true when there's nothing left to do. */
    private boolean work(ServerLevel level, String key, Job job) {
        Site site = lookup(key);
        net.minecraft.world.level.levelgen.structure.Structure structure =
            structure(level.registryAccess(), key);
        if (site == null || structure == null) return true;
        ChunkPos at = new ChunkPos(site.chunk);
        ChunkGenerator gen = level.getChunkSource().getGenerator();

        if (job.start == null) {
            // generate the start once, unless the chunk already holds a valid one
            net.minecraft.world.level.chunk.ChunkAccess chunk = level.getChunk(at.x, at.z,
                net.minecraft.world.level.chunk.status.ChunkStatus.STRUCTURE_STARTS, true);
            var had = chunk == null ? null : chunk.getStartForStructure(structure);
            // A chunk that already holds a valid start counts as built, so a restarted job never
            // places the structure twice.
            if (had != null && had.isValid()) return true;     // already built
            var start = structure.generate(level.registryAccess(), gen, gen.getBiomeSource(),
                level.getChunkSource().randomState(), level.getStructureManager(), level.getSeed(),
                at, 0, level, b -> true);
            if (!start.isValid()) { LOGGER.warn("Infinity Bound: the {} couldn't be placed at {}", key, at); return true; }
            job.start = start;
            net.minecraft.world.level.levelgen.structure.BoundingBox box = start.getBoundingBox();
            // Block bounds shift by 4 to chunk coordinates; for example, minX -20 gives chunk -2.
            for (int cx = box.minX() >> 4; cx <= box.maxX() >> 4; cx++)
                for (int cz = box.minZ() >> 4; cz <= box.maxZ() >> 4; cz++) {
                    ChunkPos c = new ChunkPos(cx, cz);
                    job.todo.add(c); job.all.add(c);
                }
            // the anchor chunk among the needed set even if the start's box doesn't reach it
            if (!job.all.contains(at)) job.all.add(at);
            return false;
        }

        if (!job.todo.isEmpty()) {
            // load the footprint a few chunks a tick
            for (int i = 0; i < CHUNKS_PER_TICK && !job.todo.isEmpty(); i++) {
                ChunkPos c = job.todo.poll();
                level.getChunk(c.x, c.z);              // load the chunk fully
            }
            return false;
        }

        // every chunk is loaded: place each chunk's slice of the pieces
        for (ChunkPos c : job.all) {
            net.minecraft.world.level.chunk.LevelChunk levelChunk = level.getChunk(c.x, c.z);
            job.start.placeInChunk(level, level.structureManager(), gen, level.getRandom(),
                new net.minecraft.world.level.levelgen.structure.BoundingBox(
                    c.getMinBlockX(), level.getMinBuildHeight(), c.getMinBlockZ(),
                    c.getMaxBlockX(), level.getMaxBuildHeight(), c.getMaxBlockZ()), c);
            // every placed chunk references the start
            levelChunk.addReferenceForStructure(structure, at.toLong());
            levelChunk.setUnsaved(true);
        }
        // the anchor chunk owns the start, as any generated structure does
        net.minecraft.world.level.chunk.LevelChunk home = level.getChunk(at.x, at.z);
        // Set last, after every chunk is placed, so the start is only recorded once its pieces are
        // in the world.
        home.setStartForStructure(structure, job.start);
        home.setUnsaved(true);
        level.onStructureStartsAvailable(home);
        return true;
    }

    public synchronized CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag all = new CompoundTag();
        sites.forEach((key, s) -> {
            CompoundTag t = new CompoundTag();
            t.putLong("chunk", s.chunk);
            if (s.centre != null) t.put("centre", NbtUtils.writeBlockPos(s.centre));
            t.putBoolean("revealed", s.revealed);
            t.putBoolean("built", s.built);
            all.put(key, t);
        });
        tag.put("sites", all);
        return tag;
    }

    private static QuestSites read(CompoundTag tag, HolderLookup.Provider registries) {
        QuestSites q = new QuestSites();
        CompoundTag all = tag.getCompound("sites");
        for (String key : all.getAllKeys()) {
            CompoundTag t = all.getCompound(key);
            // Missing fields read as 0 or false and a missing centre as null, so a partial entry
            // still loads.
            q.sites.put(key, new Site(t.getLong("chunk"),
                NbtUtils.readBlockPos(t, "centre").orElse(null),
                t.getBoolean("revealed"), t.getBoolean("built")));
        }
        return q;
    }
}
