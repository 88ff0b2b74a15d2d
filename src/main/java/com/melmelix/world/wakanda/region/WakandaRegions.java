/*
 * Places the settlements owned by "WR" on a Wakanda map, and the country roads that join them,
 * into generated chunks. Each seed has one lazily built `State` holding the site list, a ground
 * adapter over the map, per-site plans cached by id, and a single roads plan that needs every
 * site's gate. `generate` collects the plans that reach a chunk, writes their blocks through an
 * `Out` that caches block ids, then hands each spawn to the installed spawner or falls back to
 * vanilla entity ids. `prepare` fills the same caches on a background thread so later chunks can
 * reuse the finished plans.
 */
package com.melmelix.world.wakanda.region;

import com.melmelix.world.wakanda.Region;
import com.melmelix.world.wakanda.Road;
import com.melmelix.world.wakanda.WBlocks;
import com.melmelix.world.wakanda.WakandaChunk;
import com.melmelix.world.wakanda.WakandaMap;
import com.melmelix.world.wakanda.WakandaStructures;
import com.melmelix.world.wakanda.region.gen.Blk;
import com.melmelix.world.wakanda.region.gen.Ground;
import com.melmelix.world.wakanda.region.gen.Out;
import com.melmelix.world.wakanda.region.gen.Plan;
import com.melmelix.world.wakanda.region.gen.RegionGen;
import com.melmelix.world.wakanda.region.gen.Rng;
import com.melmelix.world.wakanda.region.gen.Site;
import com.melmelix.world.wakanda.region.gen.Spawn;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WakandaRegions {
    private WakandaRegions() {}

    /**
     * Returns true when it consumed the spawn. The level is typed as `Object` so this class needs
     * no game level type.
     */
    @FunctionalInterface
    public interface Spawner {
        boolean spawn(Object level, Spawn spawn);
    }

    /**
     * Set by `RegionRegistry.register` and null until then. It is volatile because chunk
     * generation reads it from other threads.
     */
    public static volatile Spawner spawner;

    public static void bootstrap() {
        WakandaStructures.register("wr_regions", 300, WakandaRegions::generate);
        WakandaStructures.register("qa_lights", 890, LightPass::generate);
        WakandaStructures.register("wk_settle", 895, DecoSettle::generate);
    }

    /**
     * Builds the roads first, then every site plan, in a daemon thread that will not keep the game
     * from exiting. Only runtime exceptions are caught and logged; the finished plans stay in the
     * per-seed state for `generate` to reuse.
     */
    public static void prepare(long seed) {
        Thread t = new Thread(() -> {
            try {
                State st = state(WakandaMap.get(seed));
                st.roads();
                for (Site s : st.sites) st.plan(s);
            } catch (RuntimeException e) {
                System.err.println("[melmelix] Wakanda regions warm-up failed: " + e);
            }
        }, "melmelix-wakanda-regions-plan");
        t.setDaemon(true);
        t.start();
    }

    /**
     * One per seed. The site list is filled only in the constructor and only read afterwards.
     */
    static final class State {
        final WakandaMap map;
        final Ground ground;
        final List<Site> sites = new ArrayList<>();
        final Map<String, Plan> plans = new ConcurrentHashMap<>();
        volatile Plan roads;
        volatile CountryRoads net;

        State(WakandaMap map) {
            this.map = map;
            this.ground = new MapGround(map);
            // Keeps only map sites whose type maps to a `Kind` and whose owner is "WR". Each kept
            // site gets an approach direction and a seed hashed from the map seed, the site id's
            // hash and 158.
            for (com.melmelix.world.wakanda.Site s : map.sites()) {
                Site.Kind k = kind(s.type());
                if (k == null) continue;
                if (!"WR".equals(s.owner())) continue;
                int dir = approach(map, s.cx(), s.cz(), s.radius());
                sites.add(new Site(k, s.id(), s.cx(), s.cz(), s.radius(), dir,
                        Rng.hash(map.seed(), s.id().hashCode(), 158L)));
            }
        }

        /**
         * `ConcurrentHashMap.computeIfAbsent` runs the planner at most once per site id, even when
         * the warm-up thread and chunk workers ask at the same time.
         */
        Plan plan(Site s) {
            return plans.computeIfAbsent(s.id(), id -> RegionGen.plan(s, ground));
        }

        /**
         * Double-checked locking on the volatile field, so roads are built once per state and
         * later callers skip the lock.
         */
        Plan roads() {
            Plan r = roads;
            if (r == null) synchronized (this) {
                if (roads == null) roads = buildRoads();
                r = roads;
            }
            return r;
        }

        /**
         * The four listed kinds take the gate their plan defines. Every other kind uses the point
         * r blocks out from the centre along dir, at ground height. For example, x=100, z=200,
         * r=30 with `Blk.dx`=1 and `Blk.dz`=0 gives (130, height(130,200), 200).
         */
        int[] gateOf(Site s) {
            switch (s.kind()) {
                case RIVER_VILLAGE, WARRIOR_FALLS, GREAT_MOUND_MINE, STATION:
                    return plan(s).gate;
                default: {
                    int ex = s.x() + Blk.dx(s.dir()) * s.r();
                    int ez = s.z() + Blk.dz(s.dir()) * s.r();
                    return new int[] { ex, ground.height(ex, ez), ez };
                }
            }
        }

        /**
         * `net` is assigned before `roads` is published in `roads()`, so a caller that has seen
         * roads built can read `net`.
         */
        private Plan buildRoads() {
            CountryRoads cr = new CountryRoads(map, ground);
            Plan p = cr.build(sites, this::gateOf);
            net = cr;
            return p;
        }
    }

    /**
     * One state per map seed, kept for the life of the class.
     */
    private static final Map<Long, State> STATES = new ConcurrentHashMap<>();

    static State state(WakandaMap map) {
        return STATES.computeIfAbsent(map.seed(), k -> new State(map));
    }

    /**
     * Every site's plan, followed by the roads plan last.
     */
    public static List<Plan> plans(WakandaMap map) {
        State st = state(map);
        List<Plan> l = new ArrayList<>();
        for (Site s : st.sites) l.add(st.plan(s));
        l.add(st.roads());
        return l;
    }

    public static List<Site> sites(WakandaMap map) {
        return state(map).sites;
    }

    public static Ground ground(WakandaMap map) {
        return state(map).ground;
    }

    static void generate(WakandaChunk c) {
        State st = state(c.map());
        int cx = c.chunkX(), cz = c.chunkZ();
        // Block coordinates of the chunk's corner; chunk 3 starts at block 48.
        int x0 = cx << 4, z0 = cz << 4;
        List<Plan> plans = new ArrayList<>(2);
        for (Site s : st.sites) {
            // A site is used when its square grown by a margin of r+48 overlaps the chunk. With
            // x=100 and r=40 the margin is 88, so chunks covering X from 12 to 188 qualify.
            int m = s.r() + 48;
            if (x0 + 15 < s.x() - m || x0 > s.x() + m
                    || z0 + 15 < s.z() - m || z0 > s.z() + m) continue;
            plans.add(st.plan(s));
        }
        // The roads plan is added for every chunk, whether or not any site is near.
        Plan roads = st.roads();
        plans.add(roads);
        // Resolved block ids are cached on the block's handle
        Out out = (x, y, z, b) -> {
            int id;
            Object h = b.handle;
            // The first write of a block looks up `WBlocks.id` and stores the Integer on its
            // handle; later writes reuse it.
            if (h instanceof Integer i) id = i;
            else {
                id = WBlocks.id(b.id);
                b.handle = id;
            }
            c.set(x, y, z, id);
        };
        // Lets `CountryRoads` read the blocks of this chunk while it generates. It is removed in
        // finally so the worker thread does not keep this chunk after an exception.
        CountryRoads.READ.set((x, y, z) -> c.getId(x, y, z));
        try {
            RegionGen.generateChunk(out, plans, cx, cz);
        } finally {
            CountryRoads.READ.remove();
        }
        Object level = c.level();
        for (Plan p : plans) {
            for (Spawn s : p.spawnsFor(cx, cz)) {
                Spawner sp = spawner;
                // The spawner is tried only when both a level and a spawner exist. If it declines,
                // plain kinds spawn as "minecraft:<kind>", villager kinds spawn as a plain
                // villager, and boats and labels are dropped. The plan's coordinates are passed
                // unchanged.
                if (level != null && sp != null && sp.spawn(level, s)) continue;
                String k = s.kind();
                if (k.indexOf(':') < 0 && !k.equals("boat")) {
                    c.spawn("minecraft:" + k, s.x(), s.y(), s.z(), s.yaw());
                } else if (k.startsWith("villager:")) {
                    c.spawn("minecraft:villager", s.x(), s.y(), s.z(), s.yaw());
                }
            }
        }
    }

    /**
     * Forces the road network to be built, then reports whether (x, z) lies within 3 of it.
     */
    public static boolean onRoad(WakandaMap map, int x, int z) {
        State st = state(map);
        st.roads();
        CountryRoads n = st.net;
        return n != null && n.near(x, z, 3);
    }

    /**
     * Returns an empty list when no network was built.
     */
    public static List<double[][]> countryRoads(WakandaMap map) {
        State st = state(map);
        st.roads();
        return st.net == null ? List.of() : st.net.export();
    }

    /**
     * Returns null for any other type, and the `State` constructor skips those sites.
     */
    static Site.Kind kind(String type) {
        return switch (type) {
            case "mound_labs" -> Site.Kind.MOUND_LABS;
            case "mining_town" -> Site.Kind.MINING_TOWN;
            case "herb_sanctuary" -> Site.Kind.HERB_SANCTUARY;
            case "jabari_stronghold" -> Site.Kind.JABARI_STRONGHOLD;
            case "river_village" -> Site.Kind.RIVER_VILLAGE;
            case "border_village" -> Site.Kind.BORDER_VILLAGE;
            case "farm_village" -> Site.Kind.FARM_VILLAGE;
            case "merchant_village" -> Site.Kind.MERCHANT_VILLAGE;
            case "jungle_shrine" -> Site.Kind.JUNGLE_SHRINE;
            case "jungle_ruin" -> Site.Kind.JUNGLE_RUIN;
            case "herder_kraal" -> Site.Kind.HERDER_KRAAL;
            case "peak_fort" -> Site.Kind.PEAK_FORT;
            case "quarry_town" -> Site.Kind.QUARRY_TOWN;
            case "great_mound" -> Site.Kind.GREAT_MOUND_MINE;
            case "warrior_falls" -> Site.Kind.WARRIOR_FALLS;
            case "station" -> Site.Kind.STATION;
            case "waystation" -> Site.Kind.WAYSTATION;
            default -> null;
        };
    }

    /**
     * Samples each segment of every map road at about 8-block steps, with n = max(1, len/8)
     * intervals and both ends included. It skips samples inside a box of keepOut+4 around (cx, cz)
     * and keeps the one closest to (x, z). A 20-block segment gives n=2, so samples fall at 0, 10
     * and 20.
     */
    static double[] nearestRoad(WakandaMap map, int x, int z, int cx, int cz, int keepOut) {
        double[] best = null;
        for (Road r : map.roads()) {
            for (int i = 0; i + 1 < r.nodes(); i++) {
                double ax = r.xs()[i], az = r.zs()[i];
                double bx = r.xs()[i + 1], bz = r.zs()[i + 1];
                double len = Math.hypot(bx - ax, bz - az);
                int n = Math.max(1, (int) (len / 8.0));
                for (int k = 0; k <= n; k++) {
                    double px = ax + (bx - ax) * k / n,
                            pz = az + (bz - az) * k / n;
                    if (Math.abs(px - cx) <= keepOut + 4 && Math.abs(pz - cz) <= keepOut + 4) continue;
                    double d = Math.hypot(x - px, z - pz);
                    if (best == null || d < best[2]) best = new double[] { px, pz, d };
                }
            }
        }
        // Returns null when every sample fell inside the box or the map has no roads.
        if (best == null) return null;
        // Snaps the best sample to an actual road block by checking rings of radius 0, 4, and so
        // on up to 24, in eight directions 45 degrees apart. It returns the first hit outside a
        // keepOut+2 box with its distance, or the raw sample if none is found.
        for (int r = 0; r <= 24; r += 4) {
            for (int a = 0; a < 8; a++) {
                int qx = (int) Math.round(best[0] + Math.cos(a * Math.PI / 4) * r),
                        qz = (int) Math.round(best[1] + Math.sin(a * Math.PI / 4) * r);
                if (map.road(qx, qz) != null
                        && (Math.abs(qx - cx) > keepOut + 2 || Math.abs(qz - cz) > keepOut + 2)) {
                    return new double[] { qx, qz, Math.hypot(x - qx, z - qz) };
                }
            }
        }
        return best;
    }

    /**
     * Picks the edge of the site that faces the nearest road. The major axis of the offset gives
     * "best" and the minor axis gives "side", and they are tried in the order best, side, opposite
     * side, opposite best. A road at dx=50, dz=-10 gives best=1 and side=0, so the order is 1, 0,
     * 2, 3. With no road at all the result is 2.
     */
    static int approach(WakandaMap map, int x, int z, int r) {
        double[] n = nearestRoad(map, x, z, x, z, r);
        if (n == null) return 2;
        double dx = n[0] - x, dz = n[1] - z;
        int best = Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? 1 : 3) : (dz > 0 ? 2 : 0);
        int side = Math.abs(dx) > Math.abs(dz) ? (dz > 0 ? 2 : 0) : (dx > 0 ? 1 : 3);
        for (int d : new int[] { best, side, (side + 2) & 3, (best + 2) & 3 }) {
            boolean dry = true;
            // A direction is accepted only if all six points at r+4 through r+24 out from the
            // centre are dry and inside the nation.
            for (int k = 4; k <= 24 && dry; k += 4) {
                int qx = x + Blk.dx(d) * (r + k), qz = z + Blk.dz(d) * (r + k);
                dry = !map.isWater(qx, qz) && map.insideNation(qx, qz);
            }
            if (dry) return d;
        }
        return best;
    }

    /**
     * Adapts `WakandaMap` to the `Ground` interface that `RegionGen` and `CountryRoads` plan
     * against.
     */
    static final class MapGround implements Ground {
        final WakandaMap m;
        MapGround(WakandaMap m) { this.m = m; }

        @Override public int height(int x, int z) { return m.baseHeight(x, z); }
        @Override public int water(int x, int z) {
            int w = m.waterLevel(x, z);
            return w == Integer.MIN_VALUE ? Integer.MIN_VALUE : w;
        }
        @Override public int minY() { return -64; }
        @Override public Region region(int x, int z) { return m.region(x, z); }
        /**
         * Ground is reserved when it lies in the city, outside the nation, or inside any site not
         * owned by "WR", so regions never build over those areas.
         */
        @Override public boolean reserved(int x, int z) {
            if (m.city().contains(x, z) || !m.insideNation(x, z)) return true;
            for (com.melmelix.world.wakanda.Site s : m.sites())
                if (!"WR".equals(s.owner()) && s.contains(x, z)) return true;
            return false;
        }
        @Override public double[] railStop(String siteId) {
            return com.melmelix.world.wakanda.transit.TransitNet.get(m).railStop(siteId);
        }
        @Override public double[] river(int x, int z) {
            com.melmelix.world.wakanda.RiverHit h = m.river(x, z);
            // Packs the river hit as {dist, halfWidth, level, dirX, dirZ}, or null when no river
            // is found.
            return h == null ? null : new double[] { h.dist(), h.halfWidth(), h.level(), h.dirX(), h.dirZ() };
        }
    }
}
