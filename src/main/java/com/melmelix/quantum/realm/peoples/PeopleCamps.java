/*
 * Turns a campsite chosen by QuantumCamps into placed blocks, looted chests and spawned villagers
 * and animals, working one chunk at a time during world generation. populate finds the camps near
 * a chunk, tribeOf and sizeOf pick a design key, and plan loads that design from a gzipped text
 * resource on first use and caches it. write then clips every block, chest, person and animal to
 * the chunk being generated, so a camp that spans several chunks is built piece by piece as each
 * chunk runs. Tribe, facing and chest seeds come from position hashes and the camp seed, so
 * running a chunk again gives the same choices.
 */
package com.melmelix.quantum.realm.peoples;

import com.melmelix.MelmeLixMod;
import com.melmelix.quantum.realm.QuantumCamps;
import com.melmelix.quantum.realm.QuantumRegion;
import com.melmelix.quantum.realm.fauna.FaunaRegistry;
import com.melmelix.quantum.realm.fauna.RealmFaunaEntity;
import com.melmelix.world.realm.RealmNoise;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.slf4j.Logger;

/**
 * Each camp's design (its blocks, palette, people, animals and places)
 * lives in a gzipped data resource. This class only READS those files:
 * who lives at a camp and what size it is follow from
 * {@link QuantumCamps}, the plan says how it is built, and people spawn
 * through {@link PeopleSpawner}.
 */
public final class PeopleCamps {
    private PeopleCamps() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Plan radii for sizes 0–2, smallest first; a plan is used only if its
        area fits the campsite radius, else a smaller one is used. */
    public static final int[] RADII = {13, 17, 22};

    /** One camp design, as loaded from its data file. */
    public static final class Plan {
        /**
         * Set, together with height, from the two numbers on the R line; write adds two to radius
         * and uses it as each villager's spawn and home range.
         */
        public int radius;
        public int height;
        /** Palette slot (at {@link #states}) → block state. */
        public final List<BlockState> states = new ArrayList<>();
        /** {@code [dx, dy, dz, paletteSlot]}. */
        public final List<int[]> blocks = new ArrayList<>();
        /** {@code [role ordinal, dx, dy, dz]}, relative to the camp centre. */
        public final List<int[]> folk = new ArrayList<>();
        /** Fauna spots {@code [dx, dy, dz]}, index-paired with {@link #animalIds}. */
        public final List<int[]> animals = new ArrayList<>();
        /**
         * Entry i names the fauna type for animals entry i; each F line appends to both lists at
         * once, which keeps them the same length.
         */
        public final List<String> animalIds = new ArrayList<>();
        /** {@code I} entries by kind (e.g. {@code work}/{@code rest}/{@code sit}),
            relative to the centre. */
        public final Map<String, List<int[]>> places = new HashMap<>();
        /** {@code [dx, dy, dz]} relative to centre — these get loot. */
        public final List<int[]> chests = new ArrayList<>();
    }

    /**
     * Cache keyed by tribe id and size, e.g. facetborn_2; filled on first request and never
     * cleared here.
     */
    private static final Map<String, Plan> PLANS = new ConcurrentHashMap<>();
    /**
     * Sentinel cached for a plan that is absent or fails to parse, because ConcurrentHashMap
     * rejects null values; caching it also stops the load from being tried again on every chunk.
     */
    private static final Plan MISSING = new Plan();

    /** Which tribes may settle each region. */
    private static Tribe[] settlers(QuantumRegion r) {
        // Matches the region by its enum constant name; any region not listed falls to the default
        // and may be settled by all five tribes.
        return switch (r.name()) {
            case "PRISMATIC_PLAIN", "SHARDWOOD", "STILL_HOUR" ->
                new Tribe[]{
                    Tribe.FACETBORN};
            case "AMBER_HOLLOWS" ->
                new Tribe[]{
                    Tribe.FACETBORN,
                    Tribe.BROTHLING};
            case "QUICKSTEP_FLATS" ->
                new Tribe[]{
                    Tribe.WICKWRIGHT,
                    Tribe.DUSKVEIL};
            case "GRAVEWELL" ->
                new Tribe[]{
                    Tribe.WICKWRIGHT};
            case "SHATTERED_REACH" ->
                new Tribe[]{
                    Tribe.WICKWRIGHT,
                    Tribe.DUSKVEIL};
            case "GALE_REACH" ->
                new Tribe[]{
                    Tribe.DUSKVEIL,
                    Tribe.WICKWRIGHT};
            case "SCARLET_WASTES", "OSSUARY_SANDS" ->
                new Tribe[]{
                    Tribe.DUSKVEIL};
            case "TIDAL_EXPANSE", "ORB_SHOALS" ->
                new Tribe[]{
                    Tribe.BROTHLING,
                    Tribe.DUSKVEIL};
            case "AMBER_TENDRILS" ->
                new Tribe[]{
                    Tribe.BROTHLING,
                    Tribe.MYCEL_SEER};
            case "GILDED_GROVE" ->
                new Tribe[]{
                    Tribe.MYCEL_SEER,
                    Tribe.BROTHLING,
                    Tribe.FACETBORN};
            case "SPORE_MEADOW", "FUNGAL_CATHEDRAL" ->
                new Tribe[]{
                    Tribe.MYCEL_SEER};
            default -> new Tribe[]{
                Tribe.FACETBORN,
                Tribe.WICKWRIGHT,
                Tribe.BROTHLING,
                Tribe.DUSKVEIL,
                Tribe.MYCEL_SEER};
        };
    }

    /** A camp in a region settled by more than one tribe goes to one of
        them, stably, picked by a position hash. */
    public static Tribe tribeOf(QuantumCamps.Camp camp) {
        Tribe[] who = settlers(camp.region());
        // Scales the position hash by the tribe count and truncates it to an index, capped at the
        // last slot; e.g. two settlers and a hash of 0.7 give 1.4, so index 1, the second tribe.
        // Salt 22901 keeps this hash separate from the yaw hashes in write.
        return who[(int) Math.min(who.length - 1,
            RealmNoise.hash(camp.x(), camp.z(), 22901L) * who.length)];
    }

    /** Largest plan size whose footprint fits the camp's radius. */
    public static int sizeOf(QuantumCamps.Camp camp) {
        // Clamps the requested size into 0..2, then steps down while the plan radius exceeds the
        // camp radius less one; e.g. size 2 with r 20 drops to 1, since 22 > 19 but 17 ≤ 19. Size
        // 0 is returned even when 13 does not fit.
        int size = Math.max(0, Math.min(2, camp.size()));
        while (size > 0 && RADII[size] > camp.r() - 1) size--;
        return size;
    }

    public static Plan plan(Tribe tribe, int size) {
        // Resource and cache key, e.g. wickwright_1.
        String name = tribe.id + "_" + size;
        // The common path reads without locking; only a miss takes the lock, and the second get
        // inside it stops two threads from both loading the same file.
        Plan p = PLANS.get(name);
        if (p == null) {
            synchronized (PLANS) {
                p = PLANS.get(name);
                if (p == null) PLANS.put(name, p = load(name));
            }
        }
        // Callers get null for a missing or broken plan, and populate skips such camps.
        return p == MISSING ? null : p;
    }

    private static Plan load(String name) {
        String path = "/data/melmelix/realm_camps/" + name + ".gz";
        // A missing resource leaves raw null, so in is null as well; try-with-resources skips
        // closing null resources.
        try (InputStream raw = PeopleCamps.class.getResourceAsStream(path);
             InputStream in = raw == null ? null : new GZIPInputStream(raw)) {
            if (in == null) {
                LOGGER.warn("Realm camp plan missing: {}", path);
                return MISSING;
            }
            Plan p = new Plan();
            var r = new BufferedReader(new InputStreamReader(
                in, StandardCharsets.US_ASCII));
            // Each line is a one-letter tag followed by space-separated fields; blank lines and
            // unknown tags are ignored. P lines fill palette slots in file order, and their own
            // slot number is not read. Any parse error, such as a missing field or an unknown
            // role, drops to the catch and discards the whole plan.
            for (String line = r.readLine(); line != null; line = r.readLine()) {
                if (line.isEmpty()) continue;
                String[] t = line.split(" ");
                switch (t[0]) {
                    case "R" -> { p.radius = Integer.parseInt(t[1]); p.height = Integer.parseInt(t[2]); }
                    // the block spec is everything after the slot number
                    case "P" -> p.states.add(state(line.substring(line.indexOf(' ', 2) + 1)));
                    // The fourth number indexes states when write places the block, so it has to
                    // name a palette slot the file defines.
                    case "B" -> p.blocks.add(new int[]{Integer.parseInt(t[1]), Integer.parseInt(t[2]),
                        Integer.parseInt(t[3]), Integer.parseInt(t[4])});
                    case "C" -> p.chests.add(new int[]{Integer.parseInt(t[1]), Integer.parseInt(t[2]),
                        Integer.parseInt(t[3])});
                    // Stores the role as its ordinal; write turns it back through
                    // Role.ALL[ordinal].
                    case "N" -> p.folk.add(new int[]{
                        TribefolkEntity.Role
                            .valueOf(t[1].toUpperCase(Locale.ROOT)).ordinal(),
                        Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4])});
                    case "F" -> {
                        p.animalIds.add(t[1]);
                        p.animals.add(new int[]{Integer.parseInt(t[2]), Integer.parseInt(t[3]),
                            Integer.parseInt(t[4])});
                    }
                    // Groups places by their kind word and creates each list on first use; write
                    // reads only the work, rest and sit kinds.
                    case "I" -> p.places.computeIfAbsent(t[1], k -> new ArrayList<>())
                        .add(new int[]{Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4])});
                }
            }
            return p;
        } catch (Exception e) {
            LOGGER.warn("Realm camp plan unreadable: {}", path, e);
            return MISSING;
        }
    }

    /**
     * Parses a block id with optional properties but no NBT; an unknown or malformed spec becomes
     * air, so each P line still adds one palette entry and later slot numbers stay aligned.
     */
    private static BlockState state(String spec) {
        try {
            return BlockStateParser.parseForBlock(
                BuiltInRegistries.BLOCK.asLookup(), spec, false).blockState();
        } catch (Exception e) {
            LOGGER.warn("Realm camp plan: unknown block {}", spec);
            return Blocks.AIR.defaultBlockState();
        }
    }

    /** Writes the camp blocks inside {@code chunk}, fills chests, and
        spawns the camp's people and animals standing in that chunk. */
    public static void populate(WorldGenLevel level,
                                ChunkPos chunk) {
        // Asks QuantumCamps for camps within 12.0 of the chunk centre; each is written clipped to
        // this chunk, so the same camp is visited again from its neighbouring chunks.
        for (QuantumCamps.Camp camp : QuantumCamps.near(chunk.getMiddleBlockX(),
                chunk.getMiddleBlockZ(), 12.0)) {
            var tribe = tribeOf(camp);
            Plan plan = plan(tribe, sizeOf(camp));
            if (plan == null) continue;
            write(level, chunk, camp, tribe, plan);
        }
    }

    private static boolean in(ChunkPos chunk, int x, int z) {
        // The arithmetic shift rounds toward negative infinity, so x = -1 maps to chunk -1,
        // matching Minecraft chunk coordinates.
        return (x >> 4) == chunk.x && (z >> 4) == chunk.z;
    }

    private static void write(WorldGenLevel level,
                              ChunkPos chunk,
                              QuantumCamps.Camp camp,
                              Tribe tribe,
                              Plan plan) {
        var pos = new BlockPos.MutableBlockPos();
        // Blocks at or below one above the floor, or at or above one below the ceiling, are
        // skipped, which keeps plans out of the outermost build layers.
        int minY = level.getMinBuildHeight() + 1;
        int maxY = level.getMaxBuildHeight() - 1;
        int n = plan.blocks.size();
        for (int i = 0; i < n; i++) {
            int[] b = plan.blocks.get(i);
            int x = camp.x() + b[0];
            int y = camp.y() + b[1];
            int z = camp.z() + b[2];
            if (!in(chunk, x, z) || y <= minY || y >= maxY) continue;
            // Flag 2 sends the change to clients without neighbour updates.
            level.setBlock(pos.set(x, y, z), plan.states.get(b[3]), 2);
        }
        // Chests get a loot table, seeded per chest position and camp.
        ResourceKey<LootTable> loot =
            ResourceKey.create(
                Registries.LOOT_TABLE,
                MelmeLixMod.id("chests/realm_camp_" + tribe.id));
        // Runs after the block loop, so the chest block and its block entity are already in place;
        // the seed XORs the packed position with the camp seed, which fixes each chest's loot
        // rolls.
        for (int[] c : plan.chests) {
            int x = camp.x() + c[0], y = camp.y() + c[1], z = camp.z() + c[2];
            if (!in(chunk, x, z)) continue;
            var at = new BlockPos(x, y, z);
            RandomizableContainer.setBlockEntityLootTable(level,
                RandomSource.create(at.asLong() ^ camp.seed()), at, loot);
        }
        // One block above the camp centre; this is the fallback rest spot and the home anchor for
        // every villager.
        BlockPos heart = new BlockPos(camp.x(), camp.y() + 1, camp.z());
        var work = plan.places.getOrDefault("work", List.of());
        var rest = plan.places.getOrDefault("rest", List.of());
        var sit = plan.places.getOrDefault("sit", List.of());
        // Counts every worker in plan order, including those outside this chunk, so each worker
        // gets the same work spot whichever chunk spawns it; e.g. with three work spots the fifth
        // worker (w = 4) takes spot 1.
        int workers = 0;
        int n2 = plan.folk.size();
        for (int i = 0; i < n2; i++) {
            int[] f = plan.folk.get(i);
            int x = camp.x() + f[1], y = camp.y() + f[2], z = camp.z() + f[3];
            var role = TribefolkEntity.Role.ALL[f[0]];
            int w = role == TribefolkEntity.Role.WORKER ? workers++ : 0;
            if (!in(chunk, x, z)) continue;
            var at = new BlockPos(x, y, z);
            // Multiplies a position hash by 360 degrees, giving each spawn spot a fixed facing.
            float yaw = (float) (RealmNoise.hash(x, z, 22902L) * 360.0);
            // A null result means nothing spawned there, and that person is given no places.
            var e = PeopleSpawner.spawn(level, tribe, role, at, yaw, plan.radius + 2);
            if (e == null) continue;
            // Missing places fall back to the spawn spot (work) or the
            // camp heart (rest).
            BlockPos workAt;
            switch (role) {
                // Elders take the first sit place; rest spots rotate by the person's index in
                // folk, not by the worker count.
                case WORKER -> workAt = work.isEmpty() ? at : abs(camp, work.get(w % work.size()));
                case ELDER -> workAt = sit.isEmpty() ? at : abs(camp, sit.get(0));
                default -> workAt = at;
            }
            BlockPos restAt = rest.isEmpty() ? heart : abs(camp, rest.get(i % rest.size()));
            e.places(heart, workAt, restAt);
            e.home(heart, plan.radius + 2);
        }
        int n3 = plan.animals.size();
        for (int i = 0; i < n3; i++) {
            int[] a = plan.animals.get(i);
            int x = camp.x() + a[0], y = camp.y() + a[1], z = camp.z() + a[2];
            if (!in(chunk, x, z)) continue;
            // Looks up the F line's id; an unknown id, an empty holder value or a failed create
            // skips the animal.
            DeferredHolder<EntityType<?>, EntityType<RealmFaunaEntity>> holder =
                FaunaRegistry.TYPES.get(plan.animalIds.get(i));
            EntityType<RealmFaunaEntity> type = holder == null ? null : holder.get();
            RealmFaunaEntity e = type == null ? null : type.create(level.getLevel());
            if (e == null) continue;
            var at = new BlockPos(x, y, z);
            // Centres the animal on its block with a hashed yaw and zero pitch, then finalises it
            // as a structure spawn before adding it to the world.
            e.moveTo(x + 0.5, y, z + 0.5,
                (float) (RealmNoise.hash(x, z, 22903L) * 360.0), 0f);
            e.finalizeSpawn(level, level.getCurrentDifficultyAt(at),
                MobSpawnType.STRUCTURE, null);
            e.settle(at);
            level.addFreshEntity(e);
        }
    }

    private static BlockPos abs(QuantumCamps.Camp camp, int[] p) {
        return new BlockPos(camp.x() + p[0], camp.y() + p[1], camp.z() + p[2]);
    }

    /** The nearest camp of {@code tribe} (any, when null) within
        {@code cells} cells of the given position. */
    public static QuantumCamps.Camp nearest(Tribe tribe,
                                            double x, double z, int cells) {
        // Camps sit on a 360-block grid, and floor division maps x = -10 to cell -1. The scan
        // covers a square of (2 × cells + 1)² cells, e.g. 9 for cells = 1.
        int gx = (int) Math.floor(x / 360), gz = (int) Math.floor(z / 360);
        QuantumCamps.Camp best = null;
        double bd = Double.MAX_VALUE;
        for (int i = -cells; i <= cells; i++) for (int j = -cells; j <= cells; j++) {
            QuantumCamps.Camp c = QuantumCamps.camp(gx + i, gz + j);
            if (c == null || (tribe != null && tribeOf(c) != tribe)) continue;
            // Squared distance is enough for comparing; on a tie the first cell scanned wins, and
            // null is returned when no camp matches.
            double d = (c.x() - x) * (c.x() - x) + (c.z() - z) * (c.z() - z);
            if (d < bd) { bd = d; best = c; }
        }
        return best;
    }
}
