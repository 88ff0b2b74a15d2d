package com.melmelix.world.asgard.gen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The whole of Asgard at block granularity, decided once and queried cheaply.
 *
 * <p>The capital is laid out from a plaza and canal at the core, an avenue in
 * each cardinal and diagonal direction out to the coast, and five ring roads.
 * The palace, its court and the landmark halls are placed first; city lots,
 * country plots, the bridge to Himinbjorg, woodland, patrols and wildlife
 * follow, and every piece and spawn is then indexed by chunk.</p>
 */
public final class AsgardLayout {

    private static final Piece[] NONE = new Piece[0];
    private static final Spawn[] NO_ONE = new Spawn[0];

    static final int VALHALLA_X = -604;
    static final int VALHALLA_Z = -251;
    static final int BILSKIRNIR_X = 604;
    static final int BILSKIRNIR_Z = -251;
    static final int ARENA_X = -251;
    static final int ARENA_Z = 604;
    static final int BREIDABLIK_X = 251;
    static final int BREIDABLIK_Z = 604;
    static final int ORCHARD_X = -251;
    static final int ORCHARD_Z = -604;

    /**
     * One spawned figure: where it starts, what it is, which way it faces, and
     * its roam radius, or one of {@link #WANDER}, {@link #PATROL} and {@link #ESCORT}.
     */
    public record Spawn(double x, double y, double z, String kind, float yaw, int roam) {}

    // Chunk-indexed tables for the projector.
    private final Map<Long, Piece[]> index = new HashMap<>();
    // The spawns of each chunk, decided once and returned every time the chunk loads.
    private final Map<Long, Spawn[]> people = new HashMap<>();
    // Every piece in the order it was built, which decides (with each piece's
    // order) which one paints over another. Sorted and indexed once the layout settles.
    private final List<Piece> all = new ArrayList<>();
    private final List<Spawn> spawns = new ArrayList<>();

    /** Where plazas and squares sit, as footprint centres. */
    private final List<int[]> gatherings = new ArrayList<>();

    /** The boxes of the bridge and Himinbjorg pieces. */
    private final List<Box> bridgeBoxes = new ArrayList<>();

    // The three city lines the rest of the layout is built to.
    public final int plazaZ;
    public final int bridgeStartZ;
    public final int bridgeEndZ;

    private static final class Holder {
        /**
         * The holder idiom builds the layout lazily, on the first get(), and the JVM's class
         * initialisation makes that happen only once across threads.
         */
        static final AsgardLayout INSTANCE = new AsgardLayout();
    }

    public static AsgardLayout get() {
        return Holder.INSTANCE;
    }

    private AsgardLayout() {
        Landmarks landmarks;
        // Grading starts before anything is built. Every road and platform records into it until
        // it is frozen ahead of indexing.
        grading = Grading.begin();
        // The plaza stands off the island's real radius along the city's south axis.
        int coastSouth = (int) Terrain.coastRadius(Math.PI / 2);
        // The plaza sits 18 blocks inside the southern coast. The bridge starts 26 blocks beyond
        // the plaza's centre, and it ends 40 blocks short of Terrain.HZ.
        plazaZ = coastSouth - 18;
        bridgeStartZ = plazaZ + 26;
        bridgeEndZ = Terrain.HZ - 38 - 2;

        // The great halls occupy ground first, before anything that must avoid them.
        landmarks = new Landmarks(bridgeStartZ);
        landmarks.add(-604, -251, 58);             // Valhalla
        landmarks.add( 604, -251, 40);             // Bilskirnir
        landmarks.add(-251,  604, 50);             // arena
        landmarks.add( 251,  604, 42);             // Breidablik
        landmarks.add(-251, -604, 50);             // orchard
        landmarks.add( 0,    plazaZ, 48);          // the square

        buildStreets(landmarks);                   // canal, avenues, rings

        // The palace has to come before the court, because buildCourt adds the sanctum created
        // here to the court pieces.
        buildPalace();
        buildCourt();
        buildAerie();

        buildLandmarks();                          // Valhalla, Bilskirnir, arena, Breidablik, orchard
        buildCity(landmarks);                      // towers, domes, halls, markets, gardens
        buildCommons(landmarks);                   // farms, hamlets, smithies, training yards, markets, groves

        // Taken before the bridge step, so the loop below picks up exactly the pieces that step
        // added and nothing built earlier.
        int bridgeFrom = all.size();
        buildBridgeAndHiminbjorg();                // plaza, pylons, bridge, Himinbjorg

        // Remember the boxes of everything the bridge step added.
        for (int i = bridgeFrom; i < all.size(); i++) {
            bridgeBoxes.add(all.get(i).box);
        }

        buildCountryside();                        // trees beyond the coast, out to the rim
        buildPatrols(landmarks);                   // knights walk the rings

        // Herds of goats, cows, sheep and rabbits in the wild country.
        buildWildlife();

        // ---------------- query index ----------------
        grading.freeze();

        // Each piece's build position is recorded before sorting so the comparator can break ties
        // between equal orders. Pieces of the same order then paint in the order they were added.
        for (int i = 0; i < all.size(); i++) {
            all.get(i).seq = i;
        }
        // By paint order, ties kept in build order.
        all.sort(Comparator.comparingInt((Piece p1) -> p1.order).thenComparingInt(p1 -> p1.seq));

        Map<Long, List<Piece>> lists = new HashMap<>();
        for (Piece p : all) {
            // An arithmetic shift by 4 floors toward negative infinity, so block -1 falls in chunk
            // -1, not chunk 0. A piece is listed in every chunk its box touches, even partly.
            for (int cx = p.box.x0() >> 4; cx <= p.box.x1() >> 4; cx++) {
                for (int cz = p.box.z0() >> 4; cz <= p.box.z1() >> 4; cz++) {
                    lists.computeIfAbsent(key(cx, cz), k -> new ArrayList<>()).add(p);
                }
            }
        }
        lists.forEach((k, v) -> index.put(k, v.toArray(NONE)));

        // Where things stand is fixed before anyone is spawned, so a body is
        // never placed in a roof or sunk in a road.
        settleSpawns();
        Map<Long, List<Spawn>> who = new HashMap<>();
        for (Spawn sp : spawns) {
            // The coordinate is floored before the cast, so a spawn at x = -0.5 goes to block -1
            // and chunk -1. A plain truncation would give block 0 and the wrong chunk.
            who.computeIfAbsent(key((int) Math.floor(sp.x()) >> 4, (int) Math.floor(sp.z()) >> 4),
                    k -> new ArrayList<>()).add(sp);
        }
        who.forEach((k, v) -> people.put(k, v.toArray(NO_ONE)));
    }

    /** Kinds whose feet are on the ground and can be set back onto it. */
    private static final Set<String> GROUNDED = Set.of("civilian", "farmer", "blacksmith", "tradesman",
            "warrior", "knight", "cow", "sheep", "pig", "chicken", "goat", "rabbit",
            "courtier", "servant", "scholar", "smith");

    public static final int WANDER = -1;
    public static final int PATROL = -2;
    public static final int ESCORT = -3;

    /** What the block is in this column at height {@code y}, colliders decided. */
    private Mat built(int x, int y, int z) {
        // A column starts as stone up to its terrain top, then water up to y = 100, then nothing.
        // A column with no ground (MIN_VALUE) has neither stone nor water.
        int top = Terrain.heightAt(x, z);
        Mat m = top != Integer.MIN_VALUE && y <= top ? Mat.STONE
                : y <= 100 && top != Integer.MIN_VALUE ? Mat.WATER : null;
        // Pieces come in paint order, so the last piece that returns a block at this point wins.
        for (Piece p : piecesFor(x >> 4, z >> 4)) {
            Mat q;
            if (p instanceof Piece.Surface sp) {
                if (x < p.box.x0() || x > p.box.x1() || z < p.box.z0() || z > p.box.z1()
                        || !sp.covers(x, z)) continue;
                // Surface pieces are measured from the terrain top. Layer 0 is the top block, and
                // layers above sp.above are empty.
                int k = y - top;
                q = k < 0 || k > sp.above ? null : sp.surface(x, z, k);
            } else {
                if (x < p.box.x0() || x > p.box.x1() || z < p.box.z0() || z > p.box.z1()
                        || y < p.box.y0() || y > p.box.y1()) continue;
                q = p.at(x, y, z);
            }
            if (q != null) m = q;
        }
        return m;
    }

    private static boolean roomy(Mat m) {
        // Null and air count as open space. So do low plants such as crops and flowers, which a
        // body can stand in.
        if (m == null || m == Mat.AIR) return true;
        String n = m.name();
        return n.startsWith("SHORT") || n.equals("WHEAT") || n.equals("CARROTS")
                || n.equals("POTATOES") || n.equals("BEETROOTS") || n.equals("POPPY")
                || n.equals("DANDELION") || n.equals("CORNFLOWER") || n.equals("LILY");
    }

    /**
     * A spot is clear when the block below is solid and not water, and the feet and head blocks
     * are both open.
     */
    private boolean clear(int x, int y, int z) {
        Mat floor = built(x, y - 1, z);
        return floor != null && floor != Mat.AIR && floor != Mat.WATER
                && roomy(built(x, y, z)) && roomy(built(x, y + 1, z));
    }

    /** Put each body on open ground — spiralling out a few blocks if it was settled in a doorway or under the eaves. */
    private void settleSpawns() {
        for (int i = 0; i < spawns.size(); i++) {
            Spawn sp = spawns.get(i);
            // Only kinds in GROUNDED are moved. Props, plaques, fliers and set-piece figures keep
            // the positions they were given.
            if (!GROUNDED.contains(sp.kind())) continue;
            int x = (int) Math.floor(sp.x());
            int y = (int) Math.floor(sp.y());
            int z = (int) Math.floor(sp.z());
            if (clear(x, y, z)) continue;
            // The search walks square rings at Chebyshev distance 1 to 6 and takes the first clear
            // cell it finds. Only x and z change; the height never does. If nothing within 6
            // blocks is clear, the spawn stays where it was.
            outer:
            for (int d = 1; d <= 6; d++) {
                for (int dx = -d; dx <= d; dx++) {
                    for (int dz = -d; dz <= d; dz++) {
                        // This keeps only the rim of each square. For d = 1 that is the 8
                        // neighbours; for d = 2 it is 16 cells.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != d) continue;
                        if (clear(x + dx, y, z + dz)) {
                            spawns.set(i, new Spawn(sp.x() + dx, sp.y(), sp.z() + dz,
                                    sp.kind(), sp.yaw(), sp.roam()));
                            break outer;
                        }
                    }
                }
            }
        }
    }

    /**
     * Packs chunk x into the high 32 bits and chunk z into the low 32. The mask stops a negative z
     * from sign-extending over x, so (-1, 0) and (0, -1) get different keys.
     */
    private static long key(int cx, int cz) { return (((long) cx) << 32) ^ (cz & 0xffffffffL); }

    public Piece[] piecesFor(int chunkX, int chunkZ) {
        return index.getOrDefault(key(chunkX, chunkZ), NONE);
    }

    /** The people of a chunk, for the world to instantiate. */
    public Spawn[] spawnsFor(int chunkX, int chunkZ) {
        return people.getOrDefault(key(chunkX, chunkZ), NO_ONE);
    }

    /** The open squares — the plaza and every district square — as footprint centres. */
    public List<int[]> gatherings() { return gatherings; }

    private void gather(int x, int z) { gatherings.add(new int[]{x, z}); }

    /** The radius of the built city. */
    public static double cityRadius() { return 930.0; }

    /** The city's floor level. */
    public static int cityFloor() { return Terrain.GROUND; }

    /** The boxes of the bridge and the pieces built with it. */
    public List<Box> bridgeBoxes() { return Collections.unmodifiableList(bridgeBoxes); }

    private void add(Piece p) { all.add(p); }

    private void person(double x, double y, double z, String kind, float yaw, int roam) {
        spawns.add(new Spawn(x, y, z, kind, yaw, roam));
    }

    private void person(int x, int z, String kind, int roam) {
        // The spawn is centred on its block. Its yaw comes from a position hash, so the same spot
        // always faces the same way.
        person(x + 0.5, Terrain.standY(x, z), z + 0.5, kind,
                (float) (Noise.hash(x, z, 77L) * 360.0), roam);
    }

    /** A loose herd of {@code count} around {@code (x, z)}, each standing on dry ground. */
    private void herd(int x, int z, String kind, int count) {
        for (int i = 0; i < count; i++) {
            // Each animal is offset by up to about ±3 blocks. Using i in the hash gives each
            // member of the herd its own offset.
            int ax = x + (int) Math.round((Noise.hash(x, z + i, 141L) - 0.5) * 6.0);
            int az = z + (int) Math.round((Noise.hash(x + i, z, 142L) - 0.5) * 6.0);
            int top = Terrain.heightAt(ax, az);
            // Animals that would land in water or off the island are dropped, not moved. A herd
            // can therefore come out smaller than count, or empty.
            if (top == Integer.MIN_VALUE || top < 100) continue;
            person(ax + 0.5, top + 1, az + 0.5, kind,
                    (float) (Noise.hash(ax, az, 143L) * 360.0), 0);
        }
    }

    /** The landmark halls and their people. */
    private void buildLandmarks() {
        // ---- Valhalla ----
        add(new CityPieces.Valhalla(-604, -251, 19, 45, 16));

        // ---- Bilskirnir, with a tower at each end ----
        add(new CityPieces.GableHall(604, -251, 13, 30, true, 15, Mat.CREAM, Mat.GOLD, Mat.GOLD_FLUTED));
        add(new CityPieces.Tower(568, -251, 6, 104, 58, 0, Mat.CREAM, Mat.GOLD, Mat.GOLD));
        add(new CityPieces.Tower(640, -251, 6, 104, 58, 1, Mat.CREAM, Mat.GOLD, Mat.GOLD));

        // ---- arena ----
        add(new CityPieces.Arena(-251, 604, 40, 30));
        gather(-205, 604);
        gather(-251, 554);
        for (int i = 0; i < 4; i++) {
            person(-260 + i * 6, 604 + (i % 2 == 0 ? -4 : 4), "warrior", 10);
        }
        // Two warriors about Valhalla.
        person(-604, -221, "warrior", 8);
        person(-601, -271, "warrior", 8);

        // ---- Breidablik, the domed hall ----
        add(new CityPieces.DomeHall(251, 604, 17, 14, 3, Mat.QUARTZ, Mat.SEA_LANTERN, Mat.QUARTZ));

        // Four towers on the diagonals round the dome, their doors facing it.
        for (int k = 0; k < 4; k++) {
            double a = Math.PI / 4 + k * Math.PI / 2;
            // The towers stand 28 blocks out on the diagonals. Rounding 28·cos 45° gives 20, so
            // they sit at (231 or 271, 584 or 624).
            int tx = 251 + (int) Math.round(Math.cos(a) * 28);
            int tz = 604 + (int) Math.round(Math.sin(a) * 28);
            add(new CityPieces.Tower(tx, tz, 4, 104, 44,
                    CityPieces.doorToward(tx, tz, 251, 604), Mat.QUARTZ, Mat.GOLD, Mat.GOLD));
        }

        // ---- the orchard ----
        add(new CityPieces.Orchard(-251, -604, 46));
        // trees gridded through the grove
        for (int dx = -40; dx <= 40; dx += 9) {
            for (int dz = -40; dz <= 40; dz += 9) {
                double d = Math.hypot(dx, dz);
                // Grid points are dropped near the centre and beyond radius 40. So are points
                // within 3 of radius 29.9, which leaves a ring clear, and points within 2 of
                // either axis, which leaves a cross clear.
                if (d < 8 || d > 40 || Math.abs(d - 29.900000000000002) < 3
                        || Math.abs(dx) <= 2 || Math.abs(dz) <= 2) continue;
                add(new CityPieces.Tree(-251 + dx, -604 + dz, 105, 5, 3, Mat.LOG, Mat.BLOSSOM));
            }
        }
        // two farmers keep the grove
        person(-245, -574, "farmer", 12);
        person(-279, -608, "farmer", 12);
    }

    // --------------------------------------------------------------------
    // The street grid
    // --------------------------------------------------------------------

    /** The plaza's platform, the canal, the eight avenues and the ring roads, with the outer roads graded. */
    private void buildStreets(Landmarks landmarks) {
        // The plaza's ground is levelled to 104 across a 76-block square, with a 36-block blend.
        grading.platform(-38, plazaZ - 38, 38, plazaZ + 38, 104, 36.0);
        add(new CityPieces.Canal(394.0, 410.0));
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4;
            double end = Terrain.coastRadius(a) - 8.0;
            add(new CityPieces.Avenue(a, 388.0, end));
            gradeAvenue(k, a, end);
        }
        for (double r : RING_ROADS) {
            add(new CityPieces.RingRoad(r, landmarks));
            // Only rings beyond the city radius of 930 (1080 and 1250) are graded. The inner rings
            // lie on city ground.
            if (r > 930) gradeRing(r);
        }
    }

    private static boolean nearAvenue(double x, double z, double margin) {
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4;
            double along = x * Math.cos(a) + z * Math.sin(a);
            double perp = Math.abs(-x * Math.sin(a) + z * Math.cos(a));
            // This counts only the outward half of each avenue line (along > 0). A point on the
            // far side of the centre is not near that avenue.
            if (along > 0 && perp < margin) return true;
        }
        return false;
    }

    // The ring roads, by ground distance from the city centre.
    static final double[] RING_ROADS = {540, 700, 860, 1080, 1250};
    static final double CITY_IN = 420.0;

    private static boolean nearRing(double r, double margin) {
        for (double ring : RING_ROADS) if (Math.abs(r - ring) < margin) return true;
        return false;
    }

    /** Each avenue's graded profile: station radii and bed heights. */
    private final double[][] avenueRadii = new double[8][];
    private final double[][] avenueBeds = new double[8][];

    private WizardPieces.Sanctum sanctum;

    // Stations along a graded road are about ROAD_STEP blocks apart, and the bed
    // may climb at most ROAD_GRADE blocks per block between them.
    private static final double ROAD_STEP = 16;
    private static final double ROAD_GRADE = 0.25;

    /** Cap how fast a profile climbs — forward then back, which bounds it both ways. */
    private static void limitGrade(double[] ys, boolean[] fixed, double step) {
        // The allowed change per station is ROAD_GRADE times the station spacing. At the nominal
        // 16-block step, that is 4 blocks.
        double m = ROAD_GRADE * step;
        // A forward pass alone can only hold a rise to the left neighbour. The backward pass then
        // bounds each station against its right neighbour. Fixed stations are never changed, so
        // the slope next to them may still exceed the cap.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 1; i < ys.length; i++) {
                if (!fixed[i]) ys[i] = Math.max(ys[i - 1] - m, Math.min(ys[i - 1] + m, ys[i]));
            }
            for (int i = ys.length - 2; i >= 0; i--) {
                if (!fixed[i]) ys[i] = Math.max(ys[i + 1] - m, Math.min(ys[i + 1] + m, ys[i]));
            }
        }
    }

    // The radius from which avenues are graded onto the ground.
    private static final double ROAD_FROM = 890;

    /** Grade one avenue, and lay the bed beneath it. */
    private void gradeAvenue(int k, double a, double end) {
        // There is at least one segment. The stations split the run from ROAD_FROM to the avenue's
        // end evenly, about ROAD_STEP apart. For example, an end at 1210 gives ceil(320 / 16) = 20
        // segments of 16 blocks.
        int n = Math.max(1, (int) Math.ceil((end - ROAD_FROM) / ROAD_STEP));
        double[] rs = new double[n + 1], ys = new double[n + 1];
        boolean[] fixed = new boolean[n + 1];
        double cos = Math.cos(a), sin = Math.sin(a);
        for (int i = 0; i <= n; i++) {
            rs[i] = ROAD_FROM + (end - ROAD_FROM) * i / n;
            ys[i] = Terrain.roadBed(cos * rs[i], sin * rs[i]);
        }
        // Station 0 is pinned to street level, so the graded part joins the city streets flush.
        ys[0] = 104.0;                                          // it starts at the city's street level
        fixed[0] = true;
        // Ground already given a core height is kept as it stands.
        for (int i = 1; i <= n; i++) {
            double c = grading.coreY((int) Math.round(cos * rs[i]), (int) Math.round(sin * rs[i]));
            // NaN means no core height has been recorded here yet. Anything recorded by earlier
            // grading is kept and pinned.
            if (!Double.isNaN(c)) { ys[i] = c; fixed[i] = true; }
        }
        limitGrade(ys, fixed, (end - ROAD_FROM) / n);
        // The profile is stored so gradeRing can pin each ring's ends to the avenue beds at the
        // ring's radius. The avenues must therefore be graded before any ring.
        avenueRadii[k] = rs;
        avenueBeds[k] = ys;
        for (int i = 0; i < n; i++) {
            roadBed(cos * rs[i], sin * rs[i], cos * rs[i + 1], sin * rs[i + 1], 5.5, ys[i], ys[i + 1]);
        }
    }

    /** Cut and fill the ground under a road between two stations of its profile. */
    private void roadBed(double ax, double az, double bx, double bz, double half,
                         double ya, double yb) {
        double len = Math.hypot(bx - ax, bz - az);
        // This is the unit normal to the segment, used to sample the ground beside the road. A
        // zero-length segment gets a zero normal.
        double nx = len == 0 ? 0 : -(bz - az) / len;
        double nz = len == 0 ? 0 : (bx - ax) / len;
        // The cut and fill spread the farther the natural ground beside the road
        // lies from the bed.
        double deepest = 0;
        // Five samples along the segment, each taken on both sides, 2 blocks beyond the road's
        // half-width. Water and ground below 104 are skipped.
        for (int i = 0; i <= 4; i++) {
            double t = i / 4.0;
            double px = ax + (bx - ax) * t, pz = az + (bz - az) * t;
            double y = ya + (yb - ya) * t;
            for (int side = -1; side <= 1; side += 2) {
                int h = Terrain.naturalHeight((int) Math.round(px + nx * side * (half + 2)),
                        (int) Math.round(pz + nz * side * (half + 2)));
                if (h == Integer.MIN_VALUE || h < 104) continue;
                deepest = Math.max(deepest, Math.abs(h - y));
            }
        }
        // The blend is 5 + 2.5 per block of the worst height gap, held between 8 and 26. A 4-block
        // gap gives a 15-block blend.
        grading.strip(ax, az, bx, bz, half, ya, yb, Math.max(8, Math.min(26, 5 + deepest * 2.5)));
    }

    /** The profile along an avenue, interpolated from its stations. */
    private double avenueBed(int k, double r) {
        double[] rs = avenueRadii[k], ys = avenueBeds[k];
        // Radii before the first station or after the last take that end station's height. Between
        // stations the height is interpolated linearly.
        if (r <= rs[0]) return ys[0];
        for (int i = 0; i < rs.length - 1; i++) {
            if (r <= rs[i + 1]) return ys[i] + (ys[i + 1] - ys[i]) * (r - rs[i]) / (rs[i + 1] - rs[i]);
        }
        return ys[ys.length - 1];
    }

    /** Grade each eighth of a ring road between the avenues, and lay its bed. */
    private void gradeRing(double ring) {
        // This is an angle: 6.5 blocks of arc at this radius. At a ring of 1080 it is about 0.006
        // radians.
        double verge = 6.5 / ring;                 // the ring stops its width short of each avenue, which runs across it
        for (int k = 0; k < 8; k++) {
            double a0 = k * Math.PI / 4, a1 = a0 + Math.PI / 4;
            // Station 0 and station n lie on the avenues. Stations 1 to n-1 spread over the arc
            // between the verges. For ring 1080, the usable arc is about 848 − 13 = 835 blocks, so
            // n = 53 + 2 = 55.
            int n = Math.max(3, (int) Math.ceil((a1 - a0 - 2 * verge) * ring / ROAD_STEP) + 2);
            double[] as = new double[n + 1], ys = new double[n + 1];
            boolean[] fixed = new boolean[n + 1];
            as[0] = a0; as[n] = a1;
            for (int j = 1; j < n; j++) as[j] = a0 + verge + (a1 - a0 - 2 * verge) * (j - 1) / (n - 2);
            for (int j = 0; j <= n; j++) ys[j] = Terrain.roadBed(Math.cos(as[j]) * ring, Math.sin(as[j]) * ring);
            // Pinned to the avenues at both ends, and graded between.
            ys[0] = ys[1] = avenueBed(k, ring);
            double avenueBed = avenueBed((k + 1) % 8, ring);
            ys[n - 1] = avenueBed;
            ys[n] = avenueBed;
            fixed[n] = true; fixed[n - 1] = true;
            fixed[1] = true; fixed[0] = true;
            // The spacing passed in is the arc length between interior stations. The short verge
            // segments at the ends are pinned, so the cap does not apply to them.
            limitGrade(ys, fixed, ring * (a1 - a0 - 2 * verge) / (n - 2));
            for (int j = 0; j < n; j++) {
                roadBed(Math.cos(as[j]) * ring, Math.sin(as[j]) * ring,
                        Math.cos(as[j + 1]) * ring, Math.sin(as[j + 1]) * ring, 4.5, ys[j], ys[j + 1]);
            }
        }
    }

    /** The palace: a field of spires round the great spire, its hall, vault, forge and sanctum, and their people. */
    private void buildPalace() {
        // Fixed seeds make the layout identical on every run.
        Random rnd = new Random(10840621L);
        double spacing = 12.0;
        for (int j = -19; j <= 19; j++) {
            // Rows are 0.866 (about √3/2) of the spacing apart, and odd rows shift by half a
            // spacing. This gives a hexagonal lattice.
            double z = j * spacing * 0.866;
            for (int i = -27; i <= 27; i++) {
                double x = i * spacing + ((j & 1) == 1 ? spacing / 2.0 : 0.0);
                // All four draws come before the ellipse test. Each lattice cell therefore uses
                // the same random numbers whether or not it is kept, and adding or moving a test
                // does not reshuffle the rest.
                double jx = (rnd.nextDouble() - 0.5) * 1.6 * 2.0;
                double jz = (rnd.nextDouble() - 0.5) * 1.6 * 2.0;
                double jh = rnd.nextDouble() - 0.5;
                boolean beacon = rnd.nextDouble() < 0.3;
                double px = x + jx, pz = z + jz;
                // Spires fill an ellipse, tallest and widest toward its centre.
                double rho = Math.sqrt(px / 300.0 * (px / 300.0) + pz / 184.0 * (pz / 184.0));
                if (rho > 1.0 || rho < 0.05) continue;
                double inner = 1.0 - rho;
                // Near the centre, with rho = 0.05 and jh = 0, the top is about 115 + 2·(18 +
                // 378·0.87) ≈ 809. At the rim it is 115 + 36 = 151, plus or minus 6 from jitter.
                int top = (int) (115.0 + 2.0 * (18.0 + 378.0 * Math.pow(inner, 2.7) + jh * (6.0 + 26.0 * inner)));
                double radius = 2.0 * (3.4 + 2.6 * inner);
                add(new PalacePieces.Spire((int) Math.round(px), (int) Math.round(pz), radius, top, 12,
                        beacon && rho < 0.4));
            }
        }
        add(new PalacePieces.Spire(0, 0, 18.0, 895, 16, true));
        add(new PalacePieces.HallVault());
        add(new PalacePieces.Carve());
        add(new PalacePieces.Furnish());
        add(new PalacePieces.GrandStairs());
        add(new VaultPieces.Vault());
        person(0.5, 118.3, -37.7, "odin", 0.0F, 0);
        for (int z : PalacePieces.KNIGHT_Z) {
            person(5.5, 115.0, z + 0.5, "knight", 90.0F, 0);
            person(-4.5, 115.0, z + 0.5, "knight", -90.0F, 0);
        }
        person(-10.5, 115.0, 196.5, "knight", 0.0F, 0);
        person(11.5, 115.0, 196.5, "knight", 0.0F, 0);
        for (double[] g : VaultPieces.GUARDS) {
            person(g[0], 72.0, g[1], "einherjar", 0.0F, 0);
        }
        person(-80.5, 115.0, -54.5, "warrior", 90.0F, 6);
        person(-74.5, 115.0, -54.5, "warrior", -90.0F, 6);
        person(78.0, 134.0, PalacePieces.MAP_Z, "map", 0.0F, 0);
        person(PalacePieces.PLAN_X, 132.0, -70.0, "plan", 90.0F, 0);
        PalacePieces.hallPeople(this::person);
        add(new ForgePieces.Forge());
        person(ForgePieces.AT_ANVIL[0], 308.0, ForgePieces.AT_ANVIL[1], "orc_smith", (float) ForgePieces.AT_ANVIL[2], 0);
        for (int[] f : ForgePieces.toolFrames()) {
            person(f[0] + 0.5, f[1], f[2] + 0.5, "tool_frame", f[3], f[4]);
        }
        sanctum = new WizardPieces.Sanctum();
        add(sanctum);
        person(WizardPieces.AT_COUNTER[0], 308.0, WizardPieces.AT_COUNTER[1], "elf_wizard",
                (float) WizardPieces.AT_COUNTER[2], 0);
        for (int i = 0; i < ForgePieces.LABELS.length; i++) {
            double[] at = ForgePieces.LABEL_AT[i];
            person(at[0], at[1], at[2], "label", 0.0F, i);
        }
    }

    /** The court: heavens, observatory, rotunda, the royal wings and the star forge, with their props and people. */
    private void buildCourt() {
        // Marks where the court's pieces begin, so that only they are copied into the court list below.
        int from = all.size();
        add(new CourtPieces.Heavens());
        add(new CourtPieces.Observatory());
        add(new CourtPieces.Rotunda());
        for (int i = 0; i < CourtPieces.RAVENS.length; i++) {
            double[] r = CourtPieces.RAVENS[i];
            person(r[0], r[1], r[2], "prop", 0.0F, prop(PROP_RAVEN, i));
        }
        for (int[] c : CourtPieces.COURTIERS) {
            person(c[0] + 0.5, 115.0, c[1] + 0.5, "courtier", c[0] > 0 ? -90.0F : 90.0F, 5);
        }
        person(CourtPieces.ARMILLARY[0], CourtPieces.ARMILLARY[1], CourtPieces.ARMILLARY[2], "prop", 0.0F,
                prop(PROP_ARMILLARY, 0));
        add(new RoyalWings.Heroes());
        add(new RoyalWings.Treasury());
        add(new RoyalWings.Library());
        add(new RoyalWings.Chambers());
        // Plaques in the order plaqueKey reads them: the statues in pairs, Bor, then the room doors.
        int plaque = 0;
        for (int i = 0; i < RoyalWings.STATUE_X.length; i++) {
            int sx = -RoyalWings.STATUE_X[i];
            person(sx + 0.5, 117.3, 83.7, "plaque", 0.0F, plaque++);
            person(sx + 0.5, 117.3, 125.3, "plaque", 0.0F, plaque++);
        }
        person(-92.3, 118.3, 104.5, "plaque", 0.0F, plaque++);
        // These eight doors must stay in step with ROOM_PLAQUES, entry for entry.
        double[][] doors = {{-27.5, 119.6, 104.5}, {28.5, 119.6, 104.5}, {-15.5, 119.6, -120.5}, {16.5, 119.6, -120.5},
                {0.5, 465.2, -93.5}, {74.5, 312.0, -85.5}, {74.5, 312.0, -57.5}, {0.5, 120.6, -101.5}};
        for (double[] d : doors) {
            person(d[0], d[1], d[2], "plaque", 0.0F, plaque++);
        }
        for (int side = -1; side <= 1; side += 2) {
            person(side * 41 + 0.5, 115.0, 98.5, "guard", side > 0 ? -90.0F : 90.0F, 0);
            person(side * 41 + 0.5, 115.0, 110.5, "guard", side > 0 ? -90.0F : 90.0F, 0);
        }
        person(-58.5, 115.0, 108.5, "courtier", 90.0F, 8);
        person(-80.5, 115.0, 99.5, "courtier", 90.0F, 8);
        int[][] cases = RoyalWings.treasuryCases();
        for (int i = 0; i < cases.length; i++) {
            int[] c = cases[i];
            person(c[0] + 0.5, 115 + c[2], c[1] + 0.5, "prop", 0.0F, prop(PROP_CASE, i));
        }
        person(-61.5, 120.0, -139.5, "prop", 0.0F, prop(PROP_BOOKS, 0));
        person(-44.5, 115.0, -156.5, "scholar", 0.0F, 6);
        person(-70.5, 115.0, -124.5, "scholar", 180.0F, 6);
        person(-88.5, 115.0, -140.5, "scholar", 90.0F, 6);
        person(60.5, 115.0, -150.5, "servant", 0.0F, 6);
        person(64.5, 115.0, 12.5, "servant", 90.0F, 10);
        person(84.5, 115.0, 13.5, "servant", -90.0F, 10);
        person(96.5, 115.0, 30.5, "servant", 0.0F, 6);
        add(new StarForgePieces.StarForge());
        person(104.5, 322.0, -71.5, "prop", 0.0F, prop(PROP_STAR, 0));
        for (double[] sp : StarForgePieces.smithSpots()) {
            person(sp[0], 308.0, sp[1], "smith", (float) sp[2], 3);
        }
        person(-83.5, 316.0, -71.5, "prop", 0.0F, prop(PROP_ORRERY, 0));
        double[][] portals = WizardPieces.portalCentres();
        for (int i = 0; i < portals.length; i++) {
            person(portals[i][0], portals[i][1], portals[i][2], "prop", -90.0F, prop(PROP_PORTAL, i));
        }
        for (int i = 0; i < WizardPieces.CASES.length; i++) {
            int[] c = WizardPieces.CASES[i];
            person(c[0] + 0.5, 310.0, -72 + c[1] + 0.5, "prop", 0.0F, prop(PROP_CASE, 100 + i));
        }
        for (int[] b : WizardPieces.BOOKS) {
            person(b[0] + 0.5, 307 + b[1], -72 + b[2] + 0.5, "prop", 0.0F, prop(PROP_BOOKS, b[1] > 10 ? 2 : 1));
        }
        person(4.5, 462.0, -106.5, "scholar", 180.0F, 4);
        person(-2.5, 115.0, -100.5, "guard", 180.0F, 0);
        person(3.5, 115.0, -100.5, "guard", 180.0F, 0);
        for (int i = from; i < all.size(); i++) {
            court.add(all.get(i));
        }
        court.add(sanctum);
        // Sorted by paint order only. List.sort is stable, so pieces with equal orders keep the
        // order they were added here.
        court.sort(Comparator.comparingInt(p -> p.order));
    }

    /** Choose and lay the city's lots: towers, domed halls, gabled halls, markets and gardens. */
    private void buildCity(Landmarks landmarks) {
        // As in the palace, all of a cell's draws are taken before any test, so each lattice cell
        // keeps its own draws.
        Random rnd = new Random(53685L);
        // The plot lattice, kept clear of the avenues, the rings and the landmarks.
        int step = 22;
        int reach = 930;
        for (int gx = -reach; gx <= reach; gx += step) {
            for (int gz = -reach; gz <= reach; gz += step) {
                // The centre is jittered by up to ±3 blocks around the 22-block lattice.
                int cx = gx + (int) Math.round((rnd.nextDouble() - 0.5) * 6);
                int cz = gz + (int) Math.round((rnd.nextDouble() - 0.5) * 6);

                double type = rnd.nextDouble();
                double s1 = rnd.nextDouble(), s2 = rnd.nextDouble(), s3 = rnd.nextDouble(), s4 = rnd.nextDouble();
                double r = Math.hypot(cx, cz);
                double coast = Terrain.coastRadius(Math.atan2(cz, cx));
                // Lots lie between radius 432 and whichever is smaller: 914 or 18 blocks inside
                // the coast.
                if (r < 432 || r > Math.min(coast - 18, 914)) continue;
                if (nearAvenue(cx, cz, 15)) continue;
                if (nearRing(r, 14)) continue;
                if (landmarks.blocks(cx, cz, 12)) continue;

                int door = CityPieces.doorToward(cx, cz, 0, 0);       // face the hub
                Mat wall = s4 < 0.60 ? Mat.CREAM : s4 < 0.85 ? Mat.GOLD : Mat.QUARTZ;
                Mat trim = wall == Mat.GOLD ? Mat.GOLD_FLUTED : Mat.GOLD;

                if (type < 0.34) {                                     // tower
                    int radius = 4 + (int) (s1 * 4);
                    // The skyline tapers with distance from the centre.
                    double scale = 26 + 95 * Math.exp(-(r - 420) / 200.0);
                    int height = (int) (scale * (0.55 + 0.7 * s2));
                    // Kept low on the southern axis toward the plaza.
                    if (cz > 0 && Math.abs(cx) < 80) height = Math.min(height, 30);
                    boolean square = s3 < 0.3;                         // some towers hold a square floor plan
                    int roof = s3 > 0.75 ? 1 : 0;
                    add(new CityPieces.Tower(cx, cz, radius, 104, height, door, wall, trim, Mat.GOLD,
                            square, roof, true));
                } else if (type < 0.58) {                              // domed hall
                    int hr = 6 + (int) (s1 * 3);
                    add(new CityPieces.DomeHall(cx, cz, hr, 8 + (int) (s2 * 4), door,
                            wall == Mat.GOLD ? Mat.CREAM : wall, Mat.GOLD, Mat.GOLD));
                    int use = CityPieces.domeUse(cx, cz);
                    if (use == 0) {
                        if (s4 < 0.6) person(cx + 2, cz - 3, "civilian", 4);
                        gather(cx, cz);
                    } else if (use == 1) {
                        person(cx + hr - 3, cz, "tradesman", 3);
                        if (s4 < 0.4) person(cx - 3, cz + 3, "civilian", 5);
                        gather(cx, cz);
                    }
                } else if (type < 0.86) {                              // gabled hall
                    int hw = 4 + (int) (s1 * 3), hl = 7 + (int) (s2 * 3);
                    boolean alongX = s3 < 0.5;
                    add(new CityPieces.GableHall(cx, cz, hw, hl, alongX, 8 + (int) (s2 * 4), Mat.CREAM, Mat.GOLD, Mat.GOLD_FLUTED));
                    int use = CityPieces.gableUse(cx, cz);
                    if (use == 0) {                                    // a shop, its keeper facing the front
                        int[] at = CityPieces.keeperSpot(cx, cz, hl, alongX);
                        String[] keepers = {"farmer", "blacksmith", "warrior", "tradesman"};
                        String keeper = keepers[CityPieces.shopKeeper(cx, cz)];
                        int f = CityPieces.frontOf(cx, cz, alongX);
                        // When alongX, the keeper faces ±90 degrees. Otherwise the keeper faces 0
                        // or 180. The sign follows which side the front is on.
                        float yaw = alongX ? (float) (f > 0 ? -90 : 90) : (f > 0 ? 0 : 180);
                        person(at[0] + 0.5, 105.0, at[1] + 0.5, keeper, yaw, 2);
                        gather(cx, cz);
                    } else if (use == 1 && s4 < 0.4) {
                        person(cx, cz, "civilian", 3);
                    }
                } else if (s1 < 0.35) {
                    // A market square with its traders.
                    add(new CommonsPieces.Market(cx, cz, true));
                    marketFolk(cx, cz, false);
                    gather(cx, cz);
                } else {                                               // trees around a garden
                    add(new CityPieces.Garden(cx, cz, 9));
                    for (int k = 0; k < 3; k++) {
                        double a = s1 * Math.PI * 2 + k * Math.PI * 2 / 3;
                        add(new CityPieces.Tree(cx + (int) Math.round(Math.cos(a) * 6),
                                cz + (int) Math.round(Math.sin(a) * 6), 105, 5 + (int) (s2 * 3), 3,
                                Mat.LOG, s3 < 0.3 ? Mat.BLOSSOM : Mat.LEAVES));
                    }
                    if (s4 < 0.15) person(cx + 3, cz + 3, "civilian", -1);
                }
            }
        }
    }

    // --------------------------------------------------------------------
    // Terrain that fits what we build on it.
    //
    // Roads grade the ground along their beds and plots under their platforms;
    // both record into one grading, which is frozen before the layout is indexed.
    // --------------------------------------------------------------------

    private final Grading grading;

    /** One country plot: its centre, kind, random draws, and the floor height it was graded to. */
    private record Plot(int cx, int cz, int kind, double s1, double s2, double s3, double s4, int y) {}

    /** The country plots beyond the city: farms, hamlets, smithies, training yards, markets and groves. */
    private void buildCommons(Landmarks landmarks) {
        Random rnd = new Random(49313L);
        int step = 46;
        // The lattice runs 80 blocks past the coast radius at angle 0. Plots beyond the coast at
        // their own angle are skipped below.
        int reach = (int) (Terrain.coastRadius(0) + 80);
        // First choose and grade every plot, then build them all.
        List<Plot> plots = new ArrayList<>();
        for (int gx = -reach; gx <= reach; gx += step) {
            for (int gz = -reach; gz <= reach; gz += step) {
                int cx = gx + (int) Math.round((rnd.nextDouble() - 0.5) * 10);
                int cz = gz + (int) Math.round((rnd.nextDouble() - 0.5) * 10);
                double type = rnd.nextDouble();
                double s1 = rnd.nextDouble(), s2 = rnd.nextDouble();
                double s3 = rnd.nextDouble(), s4 = rnd.nextDouble();
                double r = Math.hypot(cx, cz);
                double coast = Terrain.coastRadius(Math.atan2(cz, cx));
                if (r < 948 || r > coast - 24) continue;
                if (nearAvenue(cx, cz, 24)) continue;
                if (nearRing(r, 22)) continue;
                if (landmarks.blocks(cx, cz, 22)) continue;

                // Kind shares: farm 34%, hamlet 28%, smithy 10%, training yard 8%, market 7%,
                // grove 13%.
                int kind = type < 0.34 ? 0 : type < 0.62 ? 1 : type < 0.72 ? 2
                        : type < 0.80 ? 3 : type < 0.87 ? 4 : 5;
                Plot plot = new Plot(cx, cz, kind, s1, s2, s3, s4, 104);
                if (kind == 5) {
                    // Groves only need 30 blocks of relief and get no platform. Their stored y of
                    // 104 is never used, because the trees follow the natural ground.
                    if (buildable(cx - 14, cz - 14, cx + 14, cz + 14, 30)) plots.add(plot);
                    continue;
                }
                int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
                // The footprint is the union of the plot's part boxes, padded by one block,
                // measured at street level before any shift.
                for (Piece p : partsOf(plot)) {
                    x0 = Math.min(x0, p.box.x0() - 1); z0 = Math.min(z0, p.box.z0() - 1);
                    x1 = Math.max(x1, p.box.x1() + 1); z1 = Math.max(z1, p.box.z1() + 1);
                }
                if (!buildable(x0, z0, x1, z1, 12)) continue;
                int y = platform(cx, cz, x0, z0, x1, z1);
                // A plot whose core heights disagree gets MIN_VALUE and is dropped. It has still
                // been checked, but no building goes on it.
                if (y != Integer.MIN_VALUE) plots.add(new Plot(cx, cz, kind, s1, s2, s3, s4, y));
            }
        }
        for (Plot p : plots) buildPlot(p);
    }

    /** Whether a footprint is dry land clear of the coast, with no more than {@code range} blocks of relief. */
    private static boolean buildable(int x0, int z0, int x1, int z1, int range) {
        int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
        // Sampling is every 6 blocks, clamped to the far edge, so the last row and column are
        // always tested even when the size is not a multiple of 6.
        for (int x = x0; x <= x1 + 5; x += 6) for (int z = z0; z <= z1 + 5; z += 6) {
            int sx = Math.min(x, x1), sz = Math.min(z, z1);
            int h = Terrain.naturalHeight(sx, sz);
            if (h == Integer.MIN_VALUE || h < 104) return false;
            if (Math.hypot(sx, sz) >= Terrain.coastRadius(Math.atan2(sz, sx)) - 5) return false;
            lo = Math.min(lo, h);
            hi = Math.max(hi, h);
        }
        return hi - lo <= range;
    }

    /**
     * Level a lot, with a lane strip to the nearest road, and return its floor
     * height, or {@link Integer#MIN_VALUE} when the core heights inside it disagree.
     */
    private int platform(int cx, int cz, int x0, int z0, int x1, int z1) {
        // Core heights already fixed inside the footprint win over the natural ground.
        double forced = Double.NaN;
        double forcedLo = Double.MAX_VALUE, forcedHi = -Double.MAX_VALUE;
        double sum = 0; int count = 0;
        for (int x = x0; x <= x1; x += 2) for (int z = z0; z <= z1; z += 2) {
            // Core heights are read on the rim and on a 4-block grid inside. The natural mean uses
            // a 6-block grid.
            boolean rim = x == x0 || z == z0 || x + 2 > x1 || z + 2 > z1;
            if (rim || ((x - x0) % 4 == 0 && (z - z0) % 4 == 0)) {
                double c = grading.coreY(x, z);
                if (!Double.isNaN(c)) {
                    // The floor takes the first core height found. The spread check below keeps
                    // the rest within 1.5 blocks of it.
                    forced = Double.isNaN(forced) ? c : forced;
                    forcedLo = Math.min(forcedLo, c); forcedHi = Math.max(forcedHi, c);
                }
            }
            if ((x - x0) % 6 == 0 && (z - z0) % 6 == 0) {
                sum += Terrain.naturalHeight(x, z); count++;
            }
        }
        if (forcedHi - forcedLo > 1.5) return Integer.MIN_VALUE;      // two floors inside one lot is not a thing we build
        // The nearest road, and the lane from there.
        int[] to = nearestRoad(cx, cz);
        boolean lane = to != null && Math.hypot(to[0] - cx, to[1] - cz) < 60;
        // Where the lane leaves the footprint.
        double ex = cx, ez = cz;
        if (lane) {
            double vx = to[0] - cx, vz = to[1] - cz, t = 1;
            // This clips the ray toward the road to the footprint's box, half a block outside it.
            // t is the fraction of the way to the road where the lane leaves the lot. It is never
            // negative.
            if (vx != 0) t = Math.min(t, ((vx > 0 ? x1 + .5 : x0 - .5) - cx) / vx);
            if (vz != 0) t = Math.min(t, ((vz > 0 ? z1 + .5 : z0 - .5) - cz) / vz);
            t = Math.max(0, t);
            ex = cx + vx * t; ez = cz + vz * t;
        }
        int roadY = lane ? Terrain.heightAt(to[0], to[1]) : 104;
        int y;
        if (!Double.isNaN(forced)) {
            y = (int) Math.round(forced);
        } else {
            // The mean ground, kept within a walkable climb of the road.
            y = (int) Math.round(count == 0 ? Terrain.naturalHeight(cx, cz) : sum / count);
            if (lane) {
                // The floor may differ from the road by 0.4 blocks per block of lane, and by at
                // least 1. A 20-block lane allows ±8.
                int climb = Math.max(1, (int) (Math.hypot(to[0] - ex, to[1] - ez) * 0.4));
                y = Math.max(roadY - climb, Math.min(roadY + climb, y));
            }
            // A graded floor is never set below street level, 104.
            y = Math.max(104, y);
        }
        // The blend around the platform widens with how far the ground at its edge lies from it.
        int deepest = 0;
        for (int x = x0; x <= x1; x += 3) {
            deepest = Math.max(deepest, Math.max(Math.abs(Terrain.naturalHeight(x, z0) - y),
                    Math.abs(Terrain.naturalHeight(x, z1) - y)));
        }
        for (int z = z0; z <= z1; z += 3) {
            deepest = Math.max(deepest, Math.max(Math.abs(Terrain.naturalHeight(x0, z) - y),
                    Math.abs(Terrain.naturalHeight(x1, z) - y)));
        }
        // The blend is 6 + 2.5 per block of the worst edge gap, held between 8 and 30. A 5-block
        // gap gives an 18-block blend.
        grading.platform(x0, z0, x1, z1, y, Math.max(8, Math.min(30, 6 + deepest * 2.5)));
        // The lane strip is 2 blocks wide each side. It runs from the platform height at the
        // footprint's edge to the road's height.
        if (lane) grading.strip(ex, ez, to[0], to[1], 2, y, roadY, 6);
        return y;
    }

    /** The pieces a plot is made of, laid at street level. */
    private static List<Piece> partsOf(Plot p) {
        // This must be fully decided by the plot's fields. It is called once to measure the
        // footprint and again to build, and both calls must give the same pieces.
        List<Piece> parts = new ArrayList<>();
        int cx = p.cx(), cz = p.cz();
        double s1 = p.s1(), s2 = p.s2(), s3 = p.s3(), s4 = p.s4();
        switch (p.kind()) {
            case 0 -> {                                            // farm
                int hw = 9 + (int) (s1 * 4), hl = 6 + (int) (s2 * 3);
                parts.add(new CommonsPieces.Farm(cx - 4, cz, hw, hl, cx * 31L + cz));
                // The farmhouse, beside the field.
                parts.add(new CommonsPieces.House(cx + hw + 4, cz - 6, 3, 5, false, 1, Mat.SPRUCE_PLANKS));
                parts.add(new CommonsPieces.Pasture(cx - 4, cz - hl - 8, 6, 4));
            }
            case 1 -> {                                            // hamlet
                int n = 2 + (s1 < 0.5 ? 1 : 0);
                for (int i = 0; i < n; i++) {
                    double a = s2 * Math.PI * 2 + i * Math.PI * 2 / n;
                    int hx = cx + (int) Math.round(Math.cos(a) * 11);
                    int hz = cz + (int) Math.round(Math.sin(a) * 11);
                    boolean ax = Math.abs(Math.cos(a)) > Math.abs(Math.sin(a));
                    int doorSign = ax ? (Math.cos(a) > 0 ? -1 : 1) : (Math.sin(a) > 0 ? -1 : 1);
                    Mat wall = ((i + (int) (s4 * 3)) % 3 == 0 ? Mat.STRIPPED_LOG : Mat.SPRUCE_PLANKS);
                    parts.add(new CommonsPieces.House(hx, hz, 3 + (int) (s3 * 2), 5 + (int) (s4 * 2), ax, doorSign, wall));
                }
                parts.add(new CityPieces.Tree(cx, cz, 105, 6, 3, Mat.LOG, s4 < 0.2 ? Mat.BLOSSOM : Mat.LEAVES));
            }
            case 2 -> {
                parts.add(new CommonsPieces.Smithy(cx, cz, 1));
                parts.add(new CommonsPieces.House(cx, cz - 15, 3, 5, true, 1, Mat.STRIPPED_LOG));
            }
            case 3 -> parts.add(new CommonsPieces.TrainingYard(cx, cz, 13));
            case 4 -> parts.add(new CommonsPieces.Market(cx, cz));
            default -> {}
        }
        return parts;
    }

    /** Build one plot in full: its works, its kind's people, and its lane. */
    private void buildPlot(Plot p) {
        int cx = p.cx(), cz = p.cz();
        double s1 = p.s1(), s2 = p.s2(), s3 = p.s3(), s4 = p.s4();
        if (p.kind() == 5) {                                       // grove, trees on the natural ground
            for (int k = 0; k < 4; k++) {
                double a = s1 * Math.PI * 2 + k * Math.PI / 2;
                int d = 5 + (int) (Noise.hash(cx, k, 94) * 9);
                int tx = cx + (int) Math.round(Math.cos(a) * d);
                int tz = cz + (int) Math.round(Math.sin(a) * d);
                add(new CityPieces.Tree(tx, tz, Terrain.heightAt(tx, tz) + 1, 5 + (int) (s2 * 4), 3,
                        Mat.LOG, s3 < 0.15 ? Mat.BLOSSOM : Mat.LEAVES));
            }
            return;
        }
        // Every piece rides the graded platform rather than the natural ground.
        int dy = p.y() - 104;
        for (Piece piece : partsOf(p)) add(piece.shifted(dy));
        switch (p.kind()) {
            case 0 -> {
                // This repeats the farm sizes from partsOf, so the herd lands in the pasture and
                // the farmer beside the field.
                int hw = 9 + (int) (s1 * 4), hl = 6 + (int) (s2 * 3);
                String[] stock = {"cow", "sheep", "pig", "cow", "sheep", "chicken"};
                herd(cx - 4, cz - hl - 8, stock[(int) (s3 * stock.length)], 3 + (int) (s4 * 2));
                person(cx - 4 + hw + 2, cz + 2, "farmer", 16);
            }
            case 1 -> { if (s4 < 0.3) person(cx + 3, cz + 2, "civilian", s4 < 0.15 ? -1 : 10); }
            case 2 -> person(cx + 1, cz + 3, "blacksmith", 5);
            case 3 -> { if (s4 < 0.7) person(cx - 2, cz + 2, "warrior", 8);
                        if (s4 < 0.3) person(cx + 3, cz - 1, "warrior", 8); }
            case 4 -> { gather(cx, cz);
                        marketFolk(cx, cz, true); }
            default -> {}
        }
        int[] to = nearestRoad(cx, cz);
        // This uses the same 60-block reach as platform(), so a lane piece is laid only where a
        // lane strip was graded.
        if (to != null && Math.hypot(to[0] - cx, to[1] - cz) < 60) add(new CommonsPieces.Lane(cx, cz, to[0], to[1]));
    }

    /**
     * A market square's own people: a keeper at each booth facing out, and
     * buyers walking the open ground between them.
     */
    private void marketFolk(int cx, int cz, boolean wanderer) {
        // Mirrors the booth centres in {@code CommonsPieces.Market}.
        String[] keepers = {"tradesman", "farmer", "tradesman", "farmer"};
        for (int side = 0; side < 4; side++) {
            // Sides 0 and 1 are booths 8 blocks to +z and −z. Sides 2 and 3 are booths 8 blocks to
            // +x and −x. Each keeper faces outward.
            int sign = side % 2 == 0 ? 1 : -1;
            double x = side < 2 ? cx + 1.5 : cx + 8 * sign + 0.5;
            double z = side < 2 ? cz + 8 * sign + 0.5 : cz + 1.5;
            float yaw = side < 2 ? (sign > 0 ? 180f : 0f) : (sign > 0 ? 90f : -90f);
            person(x, Terrain.standY((int) Math.floor(x), (int) Math.floor(z)), z, keepers[side], yaw, 2);
        }
        // The buyers among them.
        person(cx - 4, cz + 4, "civilian", 6);
        person(cx + 4, cz - 4, "civilian", 6);
        if (Noise.hash(cx, cz, 171) < 0.6) person(cx - 4, cz - 4, "civilian", 6);
        // Optionally a trader who wanders beyond the square.
        if (wanderer) person(cx + 4, cz + 4, "tradesman", -1);
    }

    private static int[] nearestRoad(int x, int z) {
        double best = Double.MAX_VALUE;
        int[] out = null;
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4, along = x * Math.cos(a) + z * Math.sin(a);
            // Only the outward half of each avenue is a candidate. The foot of the perpendicular
            // is the road point.
            if (along <= 0) continue;
            double px = Math.cos(a) * along, pz = Math.sin(a) * along;
            double d = Math.hypot(px - x, pz - z);
            if (d < best) { best = d; out = new int[]{(int) Math.round(px), (int) Math.round(pz)}; }
        }
        double r = Math.hypot(x, z);                 // only the rings outside the city count
        for (double ring : RING_ROADS) {
            double d = Math.abs(r - ring);
            // Rings inside the city radius are ignored. The point is projected radially onto the
            // ring.
            if (d < best && ring > 930) { best = d; out = new int[]{(int) Math.round(x / r * ring), (int) Math.round(z / r * ring)}; }
        }
        return out;
    }

    /** The plaza, its pylons, the bridge, and Himinbjorg at the far end. */
    private void buildBridgeAndHiminbjorg() {
        add(new CityPieces.Plaza(0, plazaZ, 34));
        gather(0, plazaZ - 10);
        add(new CityPieces.Pylon(-18, plazaZ + 18, 7, 128));
        add(new CityPieces.Pylon(18, plazaZ + 18, 7, 128));
        add(new CityPieces.Bridge(bridgeStartZ, bridgeEndZ + 2));
        person(-6.5, 105.0, plazaZ + 20.5, "knight", 180.0F, 0);
        person(7.5, 105.0, plazaZ + 20.5, "knight", 180.0F, 0);
        int hz = Terrain.HZ;
        int from = all.size();
        // Piers stand every 48 blocks, starting 24 past the bridge's start and stopping at least
        // 12 before its end.
        for (int pz = bridgeStartZ + 24; pz < bridgeEndZ - 12; pz += 48) {
            add(new HiminbjorgPieces.Pier(pz));
        }
        add(HiminbjorgPieces.Clear.island());
        add(HiminbjorgPieces.Clear.jetty());
        add(new HiminbjorgPieces.Court());
        add(new HiminbjorgPieces.Dome());
        add(new HiminbjorgPieces.Chamber());
        for (int i = from; i < all.size(); i++) {
            himinbjorg.add(all.get(i));
        }
        himinbjorg.sort(Comparator.comparingInt(p -> p.order));
        person(-6.5, 105.0, hz - 30.5, "guard", 180.0F, 0);
        person(7.5, 105.0, hz - 30.5, "guard", 180.0F, 0);
    }

    /** The piers and Himinbjorg pieces, in paint order. */
    private final List<Piece> himinbjorg = new ArrayList<>();

    public List<Piece> himinbjorgPieces() { return Collections.unmodifiableList(himinbjorg); }

    // --------------------------------------------------------------------
    // The court's pieces, props and plaques
    // --------------------------------------------------------------------

    /** The court's pieces and the wizard's sanctum, in paint order. */
    private final List<Piece> court = new ArrayList<>();

    public List<Piece> courtPieces() { return Collections.unmodifiableList(court); }

    /** The library alone, out of the court's pieces. */
    public List<Piece> libraryPieces() {
        List<Piece> out = new ArrayList<>();
        for (Piece p : court) if (p instanceof RoyalWings.Library) out.add(p);
        return Collections.unmodifiableList(out);
    }

    /** The court refit. */
    public List<Piece> courtRefitPieces() { return courtRefit; }

    private final List<Piece> courtRefit = List.of(new HiminbjorgPieces.CourtRefit());

    /** The keys of the room plaques that follow the statue plaques. */
    private static final String[] ROOM_PLAQUES =
            {"hall_heroes", "hall_treasury", "hall_library", "hall_chambers",
             "hall_observatory", "hall_star_forge", "hall_star_forge", "hall_rotunda"};

    /** The text key of plaque {@code i}: the hero statues, then Bor, then the rooms. */
    public static String plaqueKey(int i) {
        if (i < Statues.HEROES.length)
            return "hero_" + RoyalWings.heroAt(RoyalWings.STATUE_X[i / 2], i % 2 == 0 ? -1 : 1).key();
        if (i == Statues.HEROES.length) return "hero_" + Statues.BOR.key();
        int k = i - Statues.HEROES.length - 1;
        return k >= 0 && k < ROOM_PLAQUES.length ? ROOM_PLAQUES[k] : "hall_heroes";
    }

    // Prop variants; a prop's roam value is {@code variant * 1000 + param}.
    public static final int PROP_RAVEN = 0;
    public static final int PROP_ORRERY = 1;
    public static final int PROP_BOOKS = 2;
    public static final int PROP_STAR = 3;
    public static final int PROP_PORTAL = 4;
    public static final int PROP_CASE = 5;
    public static final int PROP_ARMILLARY = 6;
    /**
     * The variant is read as roam / 1000 and the parameter as roam % 1000. A parameter of 1000 or
     * more would spill into the variant. The wizard's cases use 100 + i, giving 5100 + i.
     */
    static int prop(int variant, int param) { return variant * 1000 + param; }

    public static final Set<String> PALACE_SPAWN_KINDS = Set.of("prop", "courtier", "servant",
            "scholar", "guard", "smith", "plaque");

    /** Every spawn in the layout. */
    public List<Spawn> allSpawns() { return Collections.unmodifiableList(spawns); }

    /**
     * These match the kind numbers used in buildCommons and partsOf: 0 farm up to 5 grove.
     */
    private static final int FARM = 0, HAMLET = 1, SMITHY = 2, YARD = 3, MARKET = 4, GROVE = 5;

    private void buildAerie() {
        add(new AeriePieces.Aerie());
        for (int slot = 0; slot < 8; slot++) {
            int[] st = AeriePieces.STALLS[slot];
            person(AeriePieces.x(st[0]), 115.0, AeriePieces.z(st[1]),
                    "pegasus", 0, slot);
            int[] b = AeriePieces.BEDS[slot];
            person(AeriePieces.x(b[0]), 115.0, AeriePieces.z(b[1] - 3),
                    "valkyrie", 180, slot);
        }
        for (int[] st : AeriePieces.STANDS) {
            person(AeriePieces.x(st[0]), 115.0, AeriePieces.z(st[1]),
                    "valkyrie_stand", -90, 0);
        }
    }

    /** Knights patrolling the ring roads, more groups on the longer rings. */
    private void buildPatrols(Landmarks landmarks) {
        for (double ring : RING_ROADS) {
            // Roughly one group per 320 blocks of circumference: 10 groups on the 540 ring, 24 on
            // the 1250 ring.
            int groups = (int) (Math.PI * 2 * ring / 320);
            for (int g = 0; g < groups; g++) {
                // Offsetting each ring's start by ring · 0.01 radians keeps the groups on
                // different rings from lining up radially.
                double a = (g + 0.5) * Math.PI * 2 / groups + ring * 0.01;
                int x = (int) Math.round(Math.cos(a) * ring), z = (int) Math.round(Math.sin(a) * ring);
                if (!Terrain.isCityGround(x, z) || landmarks.blocks(x, z, 6)) continue;
                // The first knight leads the patrol (PATROL). The others follow as escorts
                // (ESCORT), and a third joins about half the time.
                person(x, z, "knight", -2);
                person(x + 2, z + 1, "knight", -3);
                if (Noise.hash(x, z, 151) < 0.5) person(x - 2, z + 1, "knight", -3);
            }
        }
    }

    /** Herds in the wild country beyond the coast, out to the rim of the built world. */
    private void buildWildlife() {
        int rim = 3120;
        for (int gx = -rim; gx <= rim; gx += 64) {
            // Only the northern half, z ≤ 0, is scanned, so herds are never placed to the south.
            for (int gz = -rim; gz <= 0; gz += 64) {
                if (Noise.hash(gx, gz, 161) > 0.11) continue;        // about a cell in nine carries a herd
                int x = gx + (int) (Noise.hash(gx, gz, 162) * 40) - 20;
                int z = gz + (int) (Noise.hash(gx, gz, 163) * 40) - 20;
                double r = Math.hypot(x, z);
                // Herds stay more than 30 blocks beyond the coast and at least 140 inside the rim.
                if (r > rim - 140 || r < Terrain.coastRadius(Math.atan2(z, x)) + 30) continue;
                int top = Terrain.heightAt(x, z);
                if (top == Integer.MIN_VALUE || top <= 104) continue;
                double pick = Noise.hash(gx, gz, 164);
                if (top > 250) {                                     // high ground belongs to the goats
                    herd(x, z, "goat", 2 + (int) (pick * 3));
                } else if (pick < 0.35) {
                    herd(x, z, "cow", 3 + (int) (pick * 6));
                } else if (pick < 0.70) {
                    // Counts come from pick's slice of the range, so each kind's herd size spans
                    // its own small range. Sheep have 3 to 5.
                    herd(x, z, "sheep", 3 + (int) ((pick - 0.35) * 8));
                } else {
                    herd(x, z, "rabbit", 2 + (int) ((pick - 0.70) * 8));
                }
            }
        }
    }

    /** Scattered trees beyond the coast, out to the rim, with the odd blossom tree. */
    private void buildCountryside() {
        int rim = 3120;
        for (int gx = -rim; gx <= rim; gx += 13) {
            // Rows stop at z = −60, so trees are only placed north of that line.
            for (int gz = -rim; gz <= -60; gz += 13) {
                double h = Noise.hash(gx, gz, 61);
                if (h > 0.50) continue;                              // thin copse, real clearings
                int x = gx + (int) (Noise.hash(gx, gz, 62) * 8) - 4;
                int z = gz + (int) (Noise.hash(gx, gz, 63) * 8) - 4;
                double r = Math.hypot(x, z);
                if (r > rim || r < Terrain.coastRadius(Math.atan2(z, x)) + 12) continue;
                int top = Terrain.heightAt(x, z);
                // Only on dry, fairly level ground below the heights.
                if (top == Integer.MIN_VALUE || top < 105 || top > 260) continue;
                // Level means within 2 blocks over 2 blocks in x and in z. Trees are skipped on
                // steeper slopes.
                if (Math.abs(top - Terrain.heightAt(x + 2, z)) > 2
                        || Math.abs(top - Terrain.heightAt(x, z + 2)) > 2) continue;
                double s = Noise.hash(gx, gz, 64);
                Mat leaves = s < 0.12 ? Mat.BLOSSOM : Mat.LEAVES;
                add(new CityPieces.Tree(x, z, top + 1, 5 + (int) (s * 5), 2 + (int) (s * 2.5), Mat.LOG, leaves));
            }
        }
    }
}
