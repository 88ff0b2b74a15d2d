package com.melmelix.world.wakanda.region;

import com.melmelix.world.wakanda.WBlocks;
import com.melmelix.world.wakanda.WakandaMap;
import com.melmelix.world.wakanda.region.gen.B;
import com.melmelix.world.wakanda.region.gen.Blk;
import com.melmelix.world.wakanda.region.gen.Box;
import com.melmelix.world.wakanda.region.gen.Ground;
import com.melmelix.world.wakanda.region.gen.Kit;
import com.melmelix.world.wakanda.region.gen.Part;
import com.melmelix.world.wakanda.region.gen.Plan;
import com.melmelix.world.wakanda.region.gen.Rng;
import com.melmelix.world.wakanda.region.gen.Site;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * The country roads: a dirt track from each region site's gate to the nearest road of the map,
 * drawn as one plan shared by every chunk. Tracks pave only natural ground, so they never cut
 * through what a site has built, and cross water on plank bridges.
 */
final class CountryRoads {

    /** Reads the block id at a world position of the chunk being generated. */
    @FunctionalInterface
    interface Reader {
        int id(int x, int y, int z);
    }

    /** The reader of the chunk this thread is generating; unset outside chunk generation. */
    static final ThreadLocal<Reader> READ = new ThreadLocal<>();

    /** Track width in blocks. */
    private static final double WIDTH = 3.0;
    private static final Blk[] MATS = {Kit.PATH, Kit.PATH, Kit.COARSE, Blk.of("gravel")};
    /** The only blocks a track paves over. */
    private static final Set<String> NATURAL = Set.of("grass_block", "dirt", "coarse_dirt", "podzol",
            "rooted_dirt", "mud", "sand", "red_sand", "gravel", "stone", "granite", "diorite",
            "andesite", "terracotta", "dirt_path");

    private final WakandaMap map;
    private final Ground ground;
    /** Every track as {ax, az, bx, bz}. */
    private final List<int[]> tracks = new ArrayList<>();

    CountryRoads(WakandaMap map, Ground ground) {
        this.map = map;
        this.ground = ground;
    }

    /** Lays a track from each site's gate to the nearest map road. */
    Plan build(List<Site> sites, Function<Site, int[]> gateOf) {
        Plan p = new Plan(new Site(Site.Kind.WAYSTATION, "country_roads", 0, 0, 0, 2, map.seed()));
        for (Site s : sites) {
            int[] gate = gateOf.apply(s);
            if (gate == null) continue;
            double[] to = WakandaRegions.nearestRoad(map, gate[0], gate[2], s.x(), s.z(), s.r());
            if (to == null) continue;
            int bx = (int) Math.round(to[0]), bz = (int) Math.round(to[1]);
            tracks.add(new int[] {gate[0], gate[2], bx, bz});
            // Legs of at most 24 blocks, so each part only touches a few chunks.
            double len = Math.hypot(bx - gate[0], bz - gate[2]);
            int n = Math.max(1, (int) Math.ceil(len / 24));
            for (int i = 0; i < n; i++) {
                double ta = i / (double) n, tb = (i + 1) / (double) n;
                leg(p, (int) Math.round(gate[0] + (bx - gate[0]) * ta), (int) Math.round(gate[2] + (bz - gate[2]) * ta),
                        (int) Math.round(gate[0] + (bx - gate[0]) * tb), (int) Math.round(gate[2] + (bz - gate[2]) * tb),
                        s.seed());
            }
        }
        return p.done();
    }

    private void leg(Plan p, int ax, int az, int bx, int bz, long seed) {
        int m = (int) Math.ceil(WIDTH / 2) + 2;
        Box box = new Box(Math.min(ax, bx) - m, ground.minY(), Math.min(az, bz) - m,
                Math.max(ax, bx) + m, 319, Math.max(az, bz) + m);
        double half = WIDTH / 2;
        p.add(Part.of(box, Part.ROAD, o -> {
            double vx = bx - ax, vz = bz - az;
            double l2 = Math.max(1e-6, vx * vx + vz * vz);
            for (int x = box.x0(); x <= box.x1(); x++) {
                for (int z = box.z0(); z <= box.z1(); z++) {
                    double t = Math.max(0, Math.min(1, ((x - ax) * vx + (z - az) * vz) / l2));
                    double d = Math.hypot(x - (ax + vx * t), z - (az + vz * t));
                    if (d > half + .5 || ground.reserved(x, z)) continue;
                    boolean edge = d > half - .5;
                    int w = ground.water(x, z);
                    if (w != Ground.NO_WATER) {
                        Kit.bridge(o, ground, x, z, w + 1, edge, (x + z) % 4 == 0, "spruce");
                        continue;
                    }
                    int h = ground.height(x, z);
                    // What the chunk already holds decides: only natural ground is paved.
                    Reader read = READ.get();
                    if (read != null && !NATURAL.contains(WBlocks.name(read.id(x, h, z)))) continue;
                    double r = Rng.unit(seed, x, z);
                    // The outer band frays: about half its columns stay unpaved.
                    if (edge && r < .5) continue;
                    o.set(x, h, z, MATS[(int) (r * MATS.length) % MATS.length]);
                    o.set(x, h + 1, z, B.AIR);
                    o.set(x, h + 2, z, B.AIR);
                }
            }
        }));
    }

    /** Whether a column lies within {@code dist} blocks of a track's edge. */
    boolean near(int x, int z, int dist) {
        double reach = WIDTH / 2 + dist;
        for (int[] t : tracks) {
            double vx = t[2] - t[0], vz = t[3] - t[1];
            double l2 = Math.max(1e-6, vx * vx + vz * vz);
            double u = Math.max(0, Math.min(1, ((x - t[0]) * vx + (z - t[1]) * vz) / l2));
            if (Math.hypot(x - (t[0] + vx * u), z - (t[1] + vz * u)) <= reach) return true;
        }
        return false;
    }

    /** The tracks as poly-lines of {x, z} points, for maps. */
    List<double[][]> export() {
        List<double[][]> out = new ArrayList<>(tracks.size());
        for (int[] t : tracks) out.add(new double[][] {{t[0], t[1]}, {t[2], t[3]}});
        return out;
    }
}
