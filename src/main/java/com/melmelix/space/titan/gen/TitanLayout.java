package com.melmelix.space.titan.gen;

import com.melmelix.world.asgard.gen.Noise;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The city of Titan as a deterministic scene: a paved heart with a central
 * spire, radial avenues and two ring roads, six satellite plazas, two hulls,
 * towers, domes, a landing pad, avenue gates, rings of homes and garden trees.
 * Everything is built once into parts, surfaces and trees, indexed by chunk,
 * and shared through one instance.
 */
public final class TitanLayout {

    public static final int VERSION = 1;

    public static final int CX = 0, CZ = 0;
    public static final int CITY_R = 300;

    static final int Y = 74;
    static final int PY = 70;

    public enum Kind {
        SPAWN, PLAZA, PATH, HOME, STALL, SEAT, GUARD, HALL, FOUNTAIN
    }

    /** Avenue bearings, degrees. */
    static final double[] AVENUES = {-90, -30, 30, 90, 150, -150};
    /** Plaza bearings, degrees. */
    static final double[] PLAZAS = {-60, 0, 60, 120, 180, -120};
    static final double PLAZA_RING = 128;
    /** Satellite plaza radius and pool radius. */
    static final double SAT_R = 20, SAT_POOL = 8.5;
    static final double AVENUE_HALF = 3.5;

    /** Ring road radii and half-width. */
    static final double RING1 = 74, RING2 = 186, RING_HALF = 4;
    /** The heart's pool ring. */
    static final double POOL_IN = 22, POOL_OUT = 31;

    /** The hull: centre radius, half-width and height. */
    static final double HULL_R = 262, HULL_W = 27, HULL_H = 46;
    /** The landing pad, bearing and distance from the heart. */
    static final double PAD_A = 40, PAD_DIST = 216, PAD_R = 15;
    static final int PAD_Y = 79;

    static final int SPIRE_H = 150;

    static final int MARKET = 1;
    static final int GARDEN = 3;

    // ===================================================================
    //  Accessors
    // ===================================================================

    private static volatile TitanLayout instance;

    /**
     * Double-checked lazy init: the field is volatile so a thread that sees a non-null instance
     * also sees a fully built layout. The constructor does all the building, so the first caller
     * pays for it and later calls only read.
     */
    public static TitanLayout get() {
        TitanLayout l = instance;
        if (l == null) {
            synchronized (TitanLayout.class) {
                l = instance;
                if (l == null) instance = l = new TitanLayout();
            }
        }
        return l;
    }

    private final List<Part> parts = new ArrayList<>();
    private final List<Surf> surfs = new ArrayList<>();
    private final List<TitanTrees.Tree> trees = new ArrayList<>();
    private final Map<Long, List<Part>> partIndex = new HashMap<>();
    private final Map<Long, List<Surf>> surfIndex = new HashMap<>();
    private final Map<Long, List<TitanTrees.Tree>> treeIndex = new HashMap<>();
    private final EnumMap<Kind, List<int[]>> points = new EnumMap<>(Kind.class);
    private final int[] centre = {CX, Y - 3, CZ - 40};
    private final int[] pad;

    /**
     * The build order matters. free() tests homes and garden trees against every part with order
     * 20 to 28 added so far, so the spire, hulls, towers, domes, pad and gates must all exist
     * before homes() and gardenTrees(). Homes also run before garden trees so trees avoid the
     * homes' taken spots. index() must come last, because it sorts parts and files everything by
     * chunk.
     */
    private TitanLayout() {
        for (Kind k : Kind.values()) points.put(k, new ArrayList<>());
        double pa = Math.toRadians(PAD_A);
        // The pad's centre column is rounded from bearing and distance. At 40 degrees and 216
        // blocks that is x = round(165.47) = 165 and z = round(138.84) = 139. Its y is one above
        // the pad's top layer, where a player stands.
        pad = new int[]{(int) Math.round(Math.cos(pa) * PAD_DIST), PAD_Y + 1, (int) Math.round(Math.sin(pa) * PAD_DIST)};
        heart();
        avenuesAndRings();
        for (int i = 0; i < PLAZAS.length; i++) satellite(i);
        hull(-140, 62, -150, 0);
        hull(-40, 62, -30, 1);
        towers();
        dome(-128, 196);
        dome(-52, 196);
        landingPad();
        gates();
        homes();
        gardenTrees();
        index();
    }

    // ===================================================================
    //  Public queries
    // ===================================================================

    public int[] centre() { return centre.clone(); }

    public int[] pad() { return pad.clone(); }

    public List<int[]> points(Kind kind) {
        List<int[]> out = new ArrayList<>();
        for (int[] p : points.get(kind)) out.add(p.clone());
        return out;
    }

    /** Highest standable block in a column: the landing pad's top on the pad,
     * the terrain height elsewhere. */
    public int topAt(int x, int z) {
        // On the pad's disc, the stone top at PAD_Y is the standable height rather than the
        // terrain beneath it.
        if (Math.hypot(x + 0.5 - pad[0], z + 0.5 - pad[2]) <= PAD_R) return PAD_Y;
        return TitanTerrain.heightAt(x, z);
    }

    public int partCount() { return parts.size(); }

    public int treeCount() { return trees.size(); }

    // ===================================================================
    //  Chunk indices (built once): a chunk draws only what touches it
    // ===================================================================

    private static long key(int cx, int cz) {
        // The chunk x goes in the high 32 bits. The chunk z is masked to its low 32 bits so a
        // negative z does not sign-extend over x: (-1, -1) and (0, -1) give different keys.
        return ((long) cx << 32) ^ (cz & 0xffffffffL);
    }

    public boolean touches(int chunkX, int chunkZ) {
        long k = key(chunkX, chunkZ);
        return partIndex.containsKey(k) || surfIndex.containsKey(k) || treeIndex.containsKey(k);
    }

    /** The city surface at a column, if any: the highest priority whose box
     * and covers() hold wins, first added breaking ties. */
    public Surf surfaceAt(int x, int z) {
        // An arithmetic shift floors toward negative infinity, so x = -1 falls in chunk -1, not
        // chunk 0.
        List<Surf> list = surfIndex.get(key(x >> 4, z >> 4));
        if (list == null) return null;
        Surf best = null;
        for (Surf s : list) {
            // The box and covers() are only evaluated for a strictly higher priority. An equal
            // priority never replaces the current best, so on ties the surface added first wins.
            if (best == null || s.prio > best.prio) {
                if (s.inBox(x, z) && s.covers(x, z)) best = s;
            }
        }
        return best;
    }

    /**
     * Block writer for one chunk: ground columns, then wild trees, then the
     * city's own trees, then authored parts in {@link #index()}'s order.
     */
    public static void generateChunk(TVox out, int chunkX, int chunkZ) {
        TitanLayout city = get();
        int x0 = chunkX << 4, z0 = chunkZ << 4;
        int x1 = x0 + 15, z1 = z0 + 15;

        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                TitanTerrain.generateColumn(out, x, z, city);
            }
        }

        for (TitanTrees.Tree t : TitanTrees.wildNear(x0, z0, x1, z1)) {
            TitanTrees.draw(t, out, x0, z0, x1, z1);
        }

        // City trees are filed under every chunk their canopy can reach, so each chunk redraws
        // every tree that might spill into it and clips to its own bounds.
        List<TitanTrees.Tree> mine = city.treeIndex.get(key(chunkX, chunkZ));
        if (mine != null) for (TitanTrees.Tree t : mine) TitanTrees.draw(t, out, x0, z0, x1, z1);

        List<Part> ps = city.partIndex.get(key(chunkX, chunkZ));
        if (ps != null) for (Part p : ps) p.generate(out, x0, z0, x1, z1);
    }

    /** Sorts parts by order (stable, so add order breaks ties) and files every
     * part, surface and tree under each chunk its box touches. */
    private void index() {
        // List.sort is stable, so parts with equal order stay in the order they were added. The
        // order value sets which part overwrites which in generateChunk: spire 20, towers 22,
        // domes 24, hulls 25, gates 27, pad 28, fountains 30, homes 32, stalls 35, lamps 40,
        // benches 41.
        parts.sort((a, b) -> Integer.compare(a.order, b.order));
        for (Part p : parts) {
            // Parts and surfaces are filed by their xz box only. A part is visited by every chunk
            // its box touches, even where at() returns null.
            for (int cx = p.x0 >> 4; cx <= p.x1 >> 4; cx++) {
                for (int cz = p.z0 >> 4; cz <= p.z1 >> 4; cz++) {
                    partIndex.computeIfAbsent(key(cx, cz), k -> new ArrayList<>()).add(p);
                }
            }
        }
        for (Surf s : surfs) {
            for (int cx = s.x0 >> 4; cx <= s.x1 >> 4; cx++) {
                for (int cz = s.z0 >> 4; cz <= s.z1 >> 4; cz++) {
                    surfIndex.computeIfAbsent(key(cx, cz), k -> new ArrayList<>()).add(s);
                }
            }
        }
        for (TitanTrees.Tree t : trees) {
            // A fixed reach of 14 blocks around the trunk is assumed to bound every tree kind's
            // canopy. A wider tree would be cut off at chunk borders it was not filed under.
            int r = 14; // canopy reach around the trunk
            for (int cx = (t.x() - r) >> 4; cx <= (t.x() + r) >> 4; cx++) {
                for (int cz = (t.z() - r) >> 4; cz <= (t.z() + r) >> 4; cz++) {
                    treeIndex.computeIfAbsent(key(cx, cz), k -> new ArrayList<>()).add(t);
                }
            }
        }
    }

    // ===================================================================
    //  The drawing model
    // ===================================================================

    /** An authored volume: points inside the box are asked for a material. */
    public abstract static class Part {
        final int order, x0, y0, z0, x1, y1, z1;

        Part(int order, int x0, int y0, int z0, int x1, int y1, int z1) {
            this.order = order;
            this.x0 = x0;
            this.y0 = y0;
            this.z0 = z0;
            this.x1 = x1;
            this.y1 = y1;
            this.z1 = z1;
        }

        /** The material at a world point, or {@code null} to leave it. */
        abstract TMat at(int x, int y, int z);

        /**
         * Only the xz range is clipped to the chunk. Every y from y0 to y1 is asked, so tall boxes
         * cost their whole height in each column.
         */
        void generate(TVox out, int cx0, int cz0, int cx1, int cz1) {
            int ax = Math.max(x0, cx0), bx = Math.min(x1, cx1);
            int az = Math.max(z0, cz0), bz = Math.min(z1, cz1);
            for (int x = ax; x <= bx; x++) for (int z = az; z <= bz; z++) {
                for (int y = y0; y <= y1; y++) {
                    TMat m = at(x, y, z);
                    // A null answer leaves whatever earlier stages wrote. AIR is written
                    // explicitly and carves space out of terrain or earlier parts.
                    if (m != null) out.set(x, y, z, m);
                }
            }
        }

        /**
         * This is an inclusive box test with the part's box grown by pad on all four sides. Two
         * boxes that only share an edge count as overlapping.
         */
        boolean overlaps(int ax, int az, int bx, int bz, int pad) {
            return ax <= x1 + pad && bx >= x0 - pad && az <= z1 + pad && bz >= z0 - pad;
        }
    }

    /**
     * A ground material over an xz box: {@link #covers} answers exactly, the box
     * only bounds it for the chunk index.
     */
    public abstract static class Surf {
        final int prio, x0, z0, x1, z1;

        Surf(int prio, int x0, int z0, int x1, int z1) {
            this.prio = prio;
            this.x0 = x0;
            this.z0 = z0;
            this.x1 = x1;
            this.z1 = z1;
        }

        boolean inBox(int x, int z) {
            return x >= x0 && x <= x1 && z >= z0 && z <= z1;
        }

        abstract boolean covers(int x, int z);

        public abstract void paint(TVox out, int x, int z, int top);
    }

    private void add(Part p) {
        parts.add(p);
    }

    private void add(Surf s) {
        surfs.add(s);
    }

    private void point(Kind k, double x, int y, double z) {
        // Positions are floored to the block containing them, so a negative coordinate such as
        // -0.5 lands in block -1.
        points.get(k).add(new int[]{(int) Math.floor(x), y, (int) Math.floor(z)});
    }

    private static double rad(double deg) {
        return Math.toRadians(deg);
    }

    /** Signed difference between two angles, radians. */
    static double dAngle(double a, double b) {
        // Java's % keeps the sign of the dividend. The correction then folds the result into [-pi,
        // pi]. For example, a = 3.0 and b = -3.0 give 6.0, which becomes 6.0 - 2pi, about -0.28.
        double d = (a - b) % (2 * Math.PI);
        if (d > Math.PI) d -= 2 * Math.PI;
        else if (d < -Math.PI) d += 2 * Math.PI;
        return d;
    }

    /** Is a point (within {@code extra} breadth) on one of the radial avenues? */
    static boolean onAvenue(double x, double z, double extra) {
        double r = Math.hypot(x, z);
        // Avenues exist only between radius 69 (RING2 - 117) and 330 (RING2 + 144). Inside that
        // they start just past the heart's paved disc.
        if (r < RING2 - 117 || r > RING2 + 144) return false;
        for (double a : AVENUES) {
            double ar = rad(a);
            double along = x * Math.cos(ar) + z * Math.sin(ar);
            double across = -x * Math.sin(ar) + z * Math.cos(ar);
            // The condition along > 0 keeps only the half-line on the avenue's own bearing, not
            // the opposite ray through the centre.
            if (along > 0 && Math.abs(across) <= AVENUE_HALF + extra) return true;
        }
        return false;
    }

    // ===================================================================
    //  The heart: pool ring, causeways, promenade, spire
    // ===================================================================

    private void heart() {
        final int R = 71;

        // The box half-size of 71 bounds the covered disc of radius 70 (RING2 - 116). With
        // priority 10 the heart beats the avenue and ring surface (5), which also refuses r < 70
        // itself.
        add(new Surf(10, -R, -R, R, R) {
            boolean covers(int x, int z) {
                return Math.hypot(x + 0.5, z + 0.5) < RING2 - 116;
            }

            public void paint(TVox out, int x, int z, int top) {
                double px = x + 0.5, pz = z + 0.5;
                double r = Math.hypot(px, pz);
                double a = Math.atan2(pz, px);
                boolean causeway = Math.abs(px) < 2.6 || Math.abs(pz) < 2.6;
                // The rim starts at radius 58 (RING2 - 128). Each 3-block step is about 1.3 slab
                // lip, a plain band, and about 0.6 red seam.
                if (r >= RING2 - 128) {
                    // The outer rim: stepped rings of slab, paving and a red seam.
                    double into = (r - (RING2 - 128)) % 3.0;
                    // The slab lip sits on a block of paving so the half-height slab is not left
                    // over a gap.
                    boolean lip = into < 1.3;
                    boolean port = into > 2.4;
                    out.set(x, top, z, lip ? TMat.PAVE_SLAB
                            : (port ? TMat.PAVE_RED_CUT : TMat.PAVE));
                    if (lip) out.set(x, top - 1, z, TMat.PAVE);
                    return;
                }
                // The causeways are the two 5.2-block-wide strips along the x and z axes. Where
                // they cross the pool they take the paving branch below instead of water.
                if (r >= POOL_IN && r < POOL_OUT && !causeway) {
                    out.set(x, top, z, TMat.WATER);
                    out.set(x, top - 1, z, TMat.WATER);
                    out.set(x, top - 2, z, ((int) Math.floor(r) % 3 == 0)
                            ? TMat.DARK_PRISMARINE : TMat.PRISMARINE);
                    return;
                }
                if ((r >= POOL_IN - 1 && r < POOL_IN) || (r >= POOL_OUT && r < POOL_OUT + 1)) {
                    // Curb stones with a chain of bollards around the pool.
                    out.set(x, top, z, TMat.PAVE_RED_CUT);
                    // There are 28 bollards on the inner curb and 40 on the outer, evenly spaced
                    // by angle. The test keeps columns whose arc distance to the nearest slot is
                    // under half a block.
                    double step = 2 * Math.PI / (r < POOL_IN ? 28 : 40);
                    double k = (a + Math.PI) / step;
                    if (!causeway && Math.abs(k - Math.rint(k)) * step * r < 0.5) {
                        out.set(x, top + 1, z, TMat.BOLLARD);
                    }
                    return;
                }
                if (causeway && r >= POOL_IN && r < POOL_OUT) {
                    // The causeways across the pool, with a centre seam.
                    out.set(x, top, z, (Math.abs(px) < 1.0 || Math.abs(pz) < 1.0)
                            ? TMat.PAVE_RED : TMat.PAVE_CUT);
                    return;
                }
                if (r < POOL_IN) {
                    // Inner concourse: alternating rings of grey and plain paving.
                    int ring = (int) (r / 3.0);
                    out.set(x, top, z, (ring % 2 == 0)
                            ? TMat.PAVE_GREY : TMat.PAVE);
                    return;
                }
                // The promenade around the pool: twelve red rays and a cut band
                // every seventh ring.
                double ray = Math.abs(dAngle(a * 12.0,
                        Math.rint(a * 12.0 / (2.0 * Math.PI)) * 2.0 * Math.PI)) / 12.0 * r;
                // The band counts whole blocks outward from the pool's outer edge. Bands 6, 13, 20
                // and so on (remainder 6) get the cut stone.
                int band = (int) Math.floor(r - POOL_OUT);
                TMat m = ray < 0.55 ? TMat.PAVE_RED
                        : (band % 7 == 7 - 1 ? TMat.PAVE_CUT : TMat.PAVE);
                out.set(x, top, z, m);
            }
        });

        spire();

        // Benches around the promenade facing the centre, every sixth slot left open.
        for (int i = 0; i < 24; i++) {
            // Slots 0, 6, 12 and 18 fall at 0, 90, 180 and 270 degrees, where the causeways meet
            // the promenade, so benches there would block them.
            if (i % 6 == 0) continue;
            double a = i * Math.PI * 2 / 24;
            double r = 46;
            // The facing is turned by pi so each bench faces the centre.
            bench(Math.cos(a) * r, Y - 3, Math.sin(a) * r, a + Math.PI);
            point(Kind.PLAZA, Math.cos(a) * 40 + 0.5, Y - 3,
                    Math.sin(a) * 40 + 0.5);
        }
        // Lanterns on the diagonals, with plaza and spawn points on the same bearings.
        for (int i = 0; i < 8; i++) {
            double a = i * Math.PI / 4 + Math.PI / 8;
            point(Kind.PLAZA, Math.cos(a) * 15, Y - 3, Math.sin(a) * 15);
            point(Kind.SPAWN, Math.cos(a) * 36, Y - 3, Math.sin(a) * 36);
            lamp(Math.cos(a) * 54, Y - 3, Math.sin(a) * 54, TMat.LANTERN);
        }

        point(Kind.GUARD, 0.5, Y - 3, -14.5);
        point(Kind.GUARD, 0.5, Y - 3, 15.5);
        point(Kind.FOUNTAIN, 0.5, Y - 3, 0.5);
    }

    /** The central spire: a tapering shaft with bronze bands, cyan glass
     * strips, arched entries at the base and a lit core, topped by a crown. */
    private void spire() {
        // The box reaches 26 above the shaft to hold the crown, whose mast tops out at k = 24.
        final int base = Y - 3;
        final int H = SPIRE_H;
        add(new Part(20, -14, base, -14, 14, base + H + 26, 14) {
            TMat at(int x, int y, int z) {
                double px = x + 0.5, pz = z + 0.5;
                double r = Math.hypot(px, pz), a = Math.atan2(pz, px);
                int h = y - base;
                // The two bottom layers form a stepped plinth with a slab rim: radius 13.5 at the
                // foot and 11.5 one layer up. The shaft starts at h = 2.
                if (h == 0 && r < 13.5) return (r > 12.3) ? TMat.PAVE_SLAB : TMat.PAVE_RED_CUT;
                if (h == 1 && r < 11.5) return (r > 10.4) ? TMat.PAVE_SLAB : TMat.PAVE_RED_CUT;
                if (h < 2) return null;
                if (h > H) return crown(px, h - H, pz, r);
                double f = h / (double) H;
                // The radius shrinks from 9.2 at the foot to 2.8 at the top. For example, at h =
                // 75 of 150, f = 0.5, and rad = 2.8 + 6.4 * 0.354, about 5.06.
                double rad = 2.8 + 6.4 * Math.pow(1 - f, 1.5);
                // Bands at fixed heights thicken the shaft by one block.
                boolean band = h == 22 || h == 23 || h == 52 || h == 86 || h == 118 || h == 140;
                double outer = rad + (band ? 1.0 : 0.0);
                if (r > outer) return null;
                // Arched entries on the four axes at the foot of the shaft.
                boolean arch = h < 9 && (Math.abs(px) < 2.6 || Math.abs(pz) < 2.6)
                        && (h < 8.0 + Math.sqrt(
                                Math.max(0, 1.0 - Math.pow(Math.min(Math.abs(px), Math.abs(pz)) / 2.6, 2.0))));
                // The core is checked before the hollow, so the lit column runs through the whole
                // height, with a quartz block every sixth layer at h = 3, 9, 15 and so on.
                if (r < 1.3) return (h % 6 == 3) ? TMat.QUARTZ : TMat.SEA_LANTERN; // lit core
                // The shell is the 1.6 blocks inside the tapered radius. Anything deeper is carved
                // to air, except the floor at h = 2.
                if (r < rad - 1.6) {
                    // Hollow inside, with a floor on the first level.
                    if (h == 2) return TMat.PAVE_GREY;
                    return TMat.AIR;
                }
                // The arches only cut the shell here, because the core and the hollow have already
                // returned.
                if (arch && h >= 2) return TMat.AIR;
                // Band layers stick out one block. The protruding ring is bronze, and the shell
                // beneath it is teal.
                if (band) return (r > rad) ? TMat.BRONZE_CUT : TMat.TEAL_CUT;
                // Eight vertical cyan glass strips.
                double strip = Math.abs(dAngle(a * 8.0,
                        Math.rint(a * 8.0 / (2 * Math.PI)) * 2 * Math.PI)) / 8.0 * r;
                // The glass strips stop six layers below the top, and all strips lie above h = 10.
                if (h > 10 && h < H - 6 && strip < 0.75) return TMat.GLASS_CYAN;
                return (h < 6) ? TMat.QUARTZ_BRICKS
                        : ((h % 12 == 0) ? TMat.CALCITE : TMat.QUARTZ);
            }
        });
    }

    /** Above the spire: a glowing orb in a bronze rib cage, then a finial mast. */
    private static TMat crown(double px, int k, double pz, double r) {
        // The orb is centred 7 layers above the shaft's top. Its lantern centre is 1.6 blocks
        // across and its glass shell 3.6.
        double cy = 7;
        double d = Math.sqrt(r * r + (k - cy) * (k - cy));
        if (d < 3.6) return d < 1.6 ? TMat.SEA_LANTERN : TMat.GLASS_CYAN;
        // The ribs are six meridians on a shell whose radius rises from 1.6 to 6.8 at k = 6 and
        // falls back to 1.6 at k = 12. max(r, 1) keeps the arc distance finite at the axis.
        if (k <= 12) {
            double a = Math.atan2(pz, px);
            double rib = Math.abs(dAngle(a * 6.0,
                    Math.rint(a * 6.0 / (2 * Math.PI)) * 2 * Math.PI)) / 6.0 * Math.max(r, 1);
            double shell = 5.2 * Math.sin(Math.PI * Math.min(1.0, k / 12.0)) + 1.6;
            if (rib < 0.60 && Math.abs(r - shell) < 0.7) return TMat.BRONZE;
            return (k <= 1 && r < 3.2) ? TMat.TEAL_CUT : null;
        }
        // From k = 13 the mast is bronze up to 18, end rods from 19 to 23, and a lightning rod at
        // 24.
        if (r < 0.8 && k <= 24) {
            return (k == 24) ? TMat.LIGHTNING_ROD
                    : ((k > 18) ? TMat.END_ROD : TMat.BRONZE_CUT);
        }
        return null;
    }

    private void avenuesAndRings() {
        final int R = 324;
        // Avenue and ring road paving, with red edges and a cut stone every sixth block.
        add(new Surf(5, -R, -R, R, R) {
            boolean covers(int x, int z) {
                double px = x + 0.5, pz = z + 0.5;
                double r = Math.hypot(px, pz);
                // Inside radius 70 the heart surface owns the ground, so this surface steps aside
                // there.
                if (r < RING2 - 116) return false;
                return onAvenue(px, pz, 0) || Math.abs(r - RING1) <= 4
                        || Math.abs(r - RING2) <= 4;
            }

            public void paint(TVox out, int x, int z, int top) {
                double px = x + 0.5, pz = z + 0.5;
                double r = Math.hypot(px, pz);
                boolean ring = Math.abs(r - RING1) <= 4 || Math.abs(r - RING2) <= 4;
                double edge, along;
                if (onAvenue(px, pz, 0)) {
                    // Avenue columns are painted as avenue even where they lie inside a ring road,
                    // so the ring's red edge never cuts across an avenue.
                    edge = 3.5;
                    // Distance across the nearest avenue.
                    double across = 99;
                    along = r;
                    for (double a : AVENUES) {
                        double ar = rad(a);
                        double along1 = px * Math.cos(ar) + pz * Math.sin(ar);
                        double c = -px * Math.sin(ar) + pz * Math.cos(ar);
                        if (along1 > 0 && Math.abs(c) < Math.abs(across)) {
                            across = c;
                        }
                    }
                    // The edge is distance in from the nearest avenue side. Values under 1 are the
                    // red outer band.
                    edge = 3.5 - Math.abs(across);
                } else {
                    double rc = (Math.abs(r - RING1) <= 4) ? RING1 : RING2;
                    edge = 4 - Math.abs(r - rc);
                    // On a ring, 'along' is arc length around that ring, so the cut stones fall
                    // every 6 blocks along the curve rather than every 6 degrees.
                    along = Math.atan2(pz, px) * rc;
                }
                TMat m;
                if (edge < 1.0) m = TMat.PAVE_RED_CUT;
                else m = (Math.floorMod((int) Math.floor(along), 6) == 0)
                        ? TMat.PAVE_CUT : TMat.PAVE;
                if (ring && edge >= 1.0 && Math.floorMod((int) Math.floor(along), 6) == 0) m = TMat.PAVE_CUT;
                out.set(x, top, z, m);
            }
        });

        // The avenues' lining: lanterns on both flanks every 16 blocks and a
        // tree behind each, kept off the ring junction, the plaza ring, the
        // hull zones and the plazas.
        for (int ai = 0; ai < AVENUES.length; ai++) {
            double ar = rad(AVENUES[ai]);
            double c = Math.cos(ar), s = Math.sin(ar);
            for (double d = 84; d < 292; d += 16) {
                // Lamps skip stations within 10 blocks of the outer ring road's junction and
                // within 6 of the plaza ring.
                if (Math.abs(d - RING2) < 10) continue;
                if (Math.abs(d - PLAZA_RING) < 6) continue;
                for (int side = -1; side <= 1; side += 2) {
                    // Lamps stand 5 blocks either side of the centre line, just beyond the
                    // 3.5-block half-width. Trees go further out at 8.5, offset 8 blocks along.
                    double ox = -s * side * 5, oz = c * side * 5;
                    if (!inHullZone(c * d + ox, s * d + oz, 4)) {
                        lamp(c * d + ox, Y + 1, s * d + oz, TMat.LANTERN);
                    }
                    double tx = -s * side * 8.5, tz = c * side * 8.5;
                    double dd = d + 8;
                    // Trees stop before radius 286, ahead of the gates at 294 or more, and stay 12
                    // blocks clear of the outer ring.
                    if (dd >= 286 || Math.abs(dd - RING2) <= 12) continue;
                    if (inHullZone(c * dd + tx, s * dd + tz, 10)) continue;
                    if (nearPlaza(c * dd + tx, s * dd + tz, 6)) continue;
                    tree(c * dd + tx, s * dd + tz,
                            ((ai + (int) (dd / 16)) % 3 == 0)
                                    ? TitanTrees.Kind.BLOSSOM : TitanTrees.Kind.BROADLEAF);
                }
                point(Kind.PATH, c * d, Y + 1, s * d);
                if ((int) (d / 16) % 2 == 0) {
                    point(Kind.SPAWN, c * d, Y + 1, s * d);
                }
            }
        }
        for (int i = 0; i < 36; i++) {
            double a = i * Math.PI * 2 / 36;
            point(Kind.PATH, Math.cos(a) * RING1, Y + 1, Math.sin(a) * RING1);
            if (i % 2 == 0) {
                double ax = Math.cos(a) * RING2, az = Math.sin(a) * RING2;
                // Every second outer-ring path point is dropped where it would fall inside a hull.
                if (!inHullZone(ax, az, 2)) point(Kind.PATH, ax, Y + 1, az);
            }
        }
        // Lanterns along the inner ring road, kept off the avenues.
        for (int i = 0; i < 30; i++) {
            // The half-step keeps lamps off the exact avenue bearings. Radius 79.5 puts them just
            // outside the inner ring road, whose outer edge is 78. The onAvenue margin of 3
            // removes the few that would still crowd an avenue.
            double a = (i + 0.5) * Math.PI * 2 / 30, r = 79.5;
            if (!onAvenue(Math.cos(a) * r, Math.sin(a) * r, 3)) {
                lamp(Math.cos(a) * r, Y + 1, Math.sin(a) * r, TMat.LANTERN);
            }
        }
    }

    private void lamp(double fx, int y, double fz, TMat light) {
        int x = (int) Math.floor(fx), z = (int) Math.floor(fz);
        add(new Part(40, x, y, z, x, y + 3, z) {
            TMat at(int px, int py, int pz) {
                // Three bollard blocks form the post, and the given light sits on top at y + 3.
                return (py - y) < 3 ? TMat.BOLLARD : light;
            }
        });
    }

    private void bench(double fx, int y, double fz, double face) {
        int x = (int) Math.floor(fx), z = (int) Math.floor(fz);
        double c = Math.cos(face), s = Math.sin(face);
        // The block faces along the dominant axis of the facing vector. For example, a facing of
        // 200 degrees gives c = -0.94, so BENCH_E.
        TMat m = Math.abs(c) > Math.abs(s)
                ? ((c > 0) ? TMat.BENCH_W : TMat.BENCH_E)
                : ((s > 0) ? TMat.BENCH_N : TMat.BENCH_S);
        add(new Part(41, x, y, z, x, y, z) {
            TMat at(int px, int py, int pz) {
                return m;
            }
        });
        points.get(Kind.SEAT).add(new int[]{x, y, z});
    }

    private void tree(double fx, double fz, TitanTrees.Kind kind) {
        int x = (int) Math.floor(fx), z = (int) Math.floor(fz);
        // The tree's base height is sampled from the terrain at the trunk when the layout is
        // built. The seed is a hash of the trunk's column, so the tree is the same on every build.
        trees.add(new TitanTrees.Tree(x, z, TitanTerrain.heightAt(x, z), kind,
                Noise.mix(x * 341873128712L + z * 132897987541L)));
    }

    // ===================================================================
    //  Plazas: pool with a bollard rim, fountain, benches, stalls or garden
    // ===================================================================

    /** A plaza centre, floored onto a whole column. */
    static double[] plazaCentre(int i) {
        double a = rad(PLAZAS[i]);
        // The centre is floored and given +0.5, so it sits in the middle of a whole column. Plaza
        // geometry is then symmetric about that block.
        return new double[]{Math.floor(Math.cos(a) * PLAZA_RING) + 0.5, Math.floor(Math.sin(a) * PLAZA_RING) + 0.5};
    }

    /** Is a point within a plaza's radius plus {@code extra}? */
    static boolean nearPlaza(double x, double z, double extra) {
        for (int i = 0; i < PLAZAS.length; i++) {
            double[] c = plazaCentre(i);
            if (Math.hypot(x - c[0], z - c[1]) < SAT_R + extra) return true;
        }
        return false;
    }

    private void satellite(int i) {
        double[] c = plazaCentre(i);
        final double cx = c[0], cz = c[1];
        // The box is 2 blocks larger than SAT_R so the rounded disc fits inside it.
        final int R = (int) SAT_R + 2, y = Y + 1;
        final int ix = (int) Math.floor(cx), iz = (int) Math.floor(cz);
        final boolean garden = i == GARDEN, market = i == MARKET;

        // Priority 8 sits above the avenue and ring surface (5) and the plaza spokes (6), so the
        // disc is drawn over any road that crosses it.
        add(new Surf(8, ix - R, iz - R, ix + R, iz + R) {
            boolean covers(int x, int z) {
                return Math.hypot(x + 0.5 - cx, z + 0.5 - cz) < SAT_R;
            }

            public void paint(TVox out, int x, int z, int top) {
                double dx = x + 0.5 - cx, dz = z + 0.5 - cz;
                double r = Math.hypot(dx, dz), a = Math.atan2(dz, dx);
                if (r < SAT_POOL) {
                    out.set(x, top, z, TMat.WATER);
                    out.set(x, top - 1, z, TMat.WATER);
                    out.set(x, top - 2, z, (r < 3) ? TMat.DARK_PRISMARINE : TMat.PRISMARINE);
                    return;
                }
                if (r < SAT_POOL + 1) {
                    // Curb around the pool with sixteen bollards.
                    out.set(x, top, z, TMat.PAVE_RED_CUT);
                    double step = 2 * Math.PI / 16;
                    double k = (a + Math.PI) / step;
                    if (Math.abs(k - Math.rint(k)) * step * r < 0.5) out.set(x, top + 1, z, TMat.BOLLARD);
                    return;
                }
                // Beds fill the band from 11.5 to 17.5 from the centre. The outermost block of it,
                // past 16.5, is the hedge.
                if (garden && r > SAT_POOL + 3 && r < SAT_R - 2.5 && !onAvenueSpoke(dx, dz)) {
                    if (r > SAT_R - 3.5) {
                        // A hedge ring around the flower beds.
                        out.set(x, top + 1, z, TMat.HEDGE);
                        return;
                    }
                    // Flower beds in 30-degree sectors, cycling four kinds.
                    double kind = Math.floorMod((int) Math.floor((a + Math.PI) / (Math.PI / 6)), 4);
                    TMat bloom = (kind == 0) ? TMat.POPPY
                            : ((kind == 1) ? TMat.CORNFLOWER
                            : ((kind == 2) ? TMat.OXEYE : TMat.ALLIUM));
                    // About 80 percent of bed columns get a flower. The hash is fixed per column,
                    // so the pattern repeats on every build.
                    if (Noise.hash(x, z, 300) < 0.80) out.set(x, top + 1, z, bloom);
                    return;
                }
                // Eight red rays, a red rim and a cut ring every fourth block.
                double ray = Math.abs(dAngle(a * 8.0,
                        Math.rint(a * 8.0 / (2 * Math.PI)) * 2 * Math.PI)) / 8.0 * r;
                // Past radius 18.8 is the red rim. Inside it, rays take priority over the cut
                // rings at whole radii 4, 8, 12 and 16.
                out.set(x, top, z, (r > 18.8) ? TMat.PAVE_RED_CUT
                        : ((ray < 0.5) ? TMat.PAVE_RED
                        : (((int) r % 4 == 0) ? TMat.PAVE_CUT : TMat.PAVE)));
            }

            private boolean onAvenueSpoke(double dx, double dz) {
                // The beds keep the four axis paths clear.
                return Math.abs(dx) < 1.6 || Math.abs(dz) < 1.6;
            }
        });

        // The fountain's plinth starts two layers below the plaza's standing height.
        fountain(ix, y - 2, iz);
        point(Kind.FOUNTAIN, cx, y, cz);

        if (market) {
            // Ten stalls facing inward at radius 15.
            for (int k = 0; k < 10; k++) {
                // The pi/10 offset sets the ten stalls between the axis directions, clear of the
                // four axis paths.
                double a = k * Math.PI * 2 / 10 + Math.PI / 10;
                stall(cx + Math.cos(a) * 15, cz + Math.sin(a) * 15, a, k);
            }
        } else if (!garden) {
            for (int k = 0; k < 8; k++) {
                double a = k * Math.PI / 4 + Math.PI / 8;
                bench(cx + Math.cos(a) * 12, y, cz + Math.sin(a) * 12, a + Math.PI);
                if (k % 2 == 0) lamp(cx + Math.cos(a) * 17.5, y, cz + Math.sin(a) * 17.5, TMat.LANTERN);
            }
        }
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4;
            point(Kind.PLAZA, cx + Math.cos(a) * (SAT_R - 9.5), y, cz + Math.sin(a) * (SAT_R - 9.5));
        }
        point(Kind.SPAWN, cx + SAT_R - 7, y, cz);
        point(Kind.SPAWN, cx - SAT_R + 7, y, cz);
    }

    /** A small tiered fountain on a plinth. */
    private void fountain(int x, int floor, int z) {
        add(new Part(30, x - 2, floor, z - 2, x + 2, floor + 7, z + 2) {
            TMat at(int px, int py, int pz) {
                int dx = px - x, dz = pz - z;
                int h = py - floor;
                int ad = Math.max(Math.abs(dx), Math.abs(dz));
                // The plinth is 3 wide at the bottom layer and a single column up to h = 3. Above
                // that sit a 5 by 5 basin floor, a rim with water, and a lit finial on the centre
                // column.
                if (h < 4) return (ad <= ((h < 1) ? 1 : 0)) ? TMat.PRISMARINE_BRICKS : null;
                if (h == 4) return (ad <= 2) ? TMat.PRISMARINE : null;
                if (h == 5) return (ad == 2) ? TMat.DARK_PRISMARINE
                        : ((ad == 0) ? TMat.PRISMARINE_BRICKS : TMat.WATER);
                if (dx == 0 && dz == 0) return (h == 6) ? TMat.PRISMARINE_BRICKS : TMat.SEA_LANTERN;
                return null;
            }
        });
    }

    private void stall(double fx, double fz, double a, int k) {
        int x = (int) Math.floor(fx), z = (int) Math.floor(fz);
        // fc and fs point from the stall toward the plaza centre. The front is snapped to
        // whichever axis dominates.
        double fc = -Math.cos(a), fs = -Math.sin(a);
        boolean alongX = Math.abs(fc) > Math.abs(fs);
        int fdx = alongX ? (int) Math.signum(fc) : 0, fdz = alongX ? 0 : (int) Math.signum(fs);
        // A striped wool awning, spruce corner posts, goods at the front and
        // a barrel with a lantern at the back.
        final TMat[] stripes = {TMat.WOOL_CYAN, TMat.WOOL_ORANGE,
                TMat.WOOL_PURPLE, TMat.WOOL_YELLOW, TMat.WOOL_RED, TMat.WOOL_LIME};
        final TMat s1 = stripes[k % stripes.length], s2 = TMat.WOOL_WHITE;
        final TMat[] goods = {TMat.MELON, TMat.PUMPKIN, TMat.HAY,
                TMat.BARREL, TMat.BOOKSHELF, TMat.COMPOSTER};
        add(new Part(35, x - 2, Y + 1, z - 2, x + 2, Y + 5, z + 2) {
            TMat at(int px, int py, int pz) {
                int dx = px - x, dz = pz - z;
                int h = py - Y;
                boolean corner = Math.abs(dx) == 2 && Math.abs(dz) == 2;
                if (h == 4) {
                    int lat = alongX ? dz : dx;
                    // The awning stripes run across the stall's lateral axis, alternating between
                    // the stall's own colour and white.
                    return (Math.floorMod(lat, 2) == 0) ? s1 : s2;
                }
                if (h == 5) {
                    return (Math.abs(alongX ? dx : dz) <= 1 && Math.abs(alongX ? dz : dx) <= 2)
                            ? ((Math.floorMod(alongX ? dz : dx, 2) == 0) ? s1 : s2) : null;
                }
                if (corner) return TMat.SPRUCE_PLANKS;
                int front = alongX ? dx * fdx : dz * fdz;
                int lat = alongX ? dz : dx;
                if (h == 1 && front == 1 && Math.abs(lat) <= 1) {
                    // Each stall's goods are rotated by its index k, so neighbouring stalls show
                    // different fronts.
                    return goods[Math.floorMod(k + lat, goods.length)];
                }
                if (h == 1 && front == -1 && lat == 1) return TMat.BARREL;
                if (h == 2 && front == -1 && lat == 1) return TMat.LANTERN;
                // Up to h = 3 the stall's inside is forced to air. Above that, null leaves the
                // rest of the box untouched.
                return (h <= 3) ? TMat.AIR : null;
            }
        });
        points.get(Kind.STALL).add(new int[]{x, Y + 1, z});
    }

    // ===================================================================
    //  The hulls: curved, tapered shells along the outer ring
    // ===================================================================

    /**
     * Is a point (within {@code extra}) inside one of the two hull zones?
     */
    static boolean inHullZone(double x, double z, double extra) {
        double r = Math.hypot(x, z);
        if (Math.abs(r - HULL_R) > HULL_W + 18 + extra) return false;
        double a = Math.toDegrees(Math.atan2(z, x));
        // Half of the hulls' 62-degree span.
        double half = Math.toDegrees(0.5410520681182421) + Math.toDegrees(extra / HULL_R);
        // The two hull centres, -140 and -40 degrees, match the hull() calls. The extra breadth is
        // converted to degrees at HULL_R and added to the half-span.
        return Math.abs(a - -140) < half + 2 || Math.abs(a - -40) < half + 2;
    }

    private void hull(double mid, double span, double avenue, final int idx) {
        final double am = rad(mid);
        final double half = rad(span) / 2.0;
        final double R = HULL_R, reach = HULL_W + 20;
        // L is the arc-length half-length along the hull's centre line. sAv is where the avenue
        // crosses it, measured along the same arc.
        final double L = HULL_R * half, sAv = HULL_R * rad(avenue - mid);
        final int base = Y + 1;

        int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        // The box comes from sampling the inner, centre and outer radii every 0.005 radians. The
        // angle range is padded by 0.06 radians, about 16 blocks at this radius, to take in the
        // engines past the forward end.
        for (double t = -half - 0.06; t <= half + 0.06; t += 0.005) {
            for (double rr = R - reach; rr <= R + reach; rr += reach) {
                int px = (int) Math.floor(Math.cos(am + t) * rr), pz = (int) Math.floor(Math.sin(am + t) * rr);
                x0 = Math.min(x0, px);
                z0 = Math.min(z0, pz);
                x1 = Math.max(x1, px);
                z1 = Math.max(z1, pz);
            }
        }
        final int top = base + (int) HULL_H + 22;
        add(new Part(25, x0 - 2, base - 1, z0 - 2, x1 + 2, top, z1 + 2) {
            TMat at(int x, int y, int z) {
                double px = x + 0.5, pz = z + 0.5;
                double r = Math.hypot(px, pz), u = r - R;
                if (Math.abs(u) > reach) return null;
                // s is arc length from the hull's midpoint, positive toward increasing angle. u is
                // radial offset from the centre line. dAngle wraps correctly for the hull at -140
                // degrees near the plus-or-minus 180 seam.
                double s = R * dAngle(Math.atan2(pz, px), am);
                double h = y - base + 0.5;

                // Engines just past the forward end.
                if (s > L - 10 && s < L + 9) {
                    // The engines are tested before the length cutoff because they extend up to 9
                    // blocks past L.
                    TMat e = engine(s - L, u, h);
                    if (e != null) return e;
                }
                if (Math.abs(s) > L) return null;

                double t = Math.abs(s) / L;
                // The back tapers sooner (exponent 3.2) than the front (exponent 8), which stays
                // nearly full width almost to its end.
                double taper = (s < 0) ? Math.sqrt(Math.max(0, 1 - Math.pow(t, 3.2)))
                        : Math.sqrt(Math.max(0, 1 - Math.pow(t, 8.0)));
                double w = HULL_W * taper, H = HULL_H * Math.sqrt(taper);

                // A rib falls on every ninth block of s. The +1000 moves negative s up before
                // flooring, keeping ribs on the same 9-block grid across s = 0.
                boolean rib = Math.floorMod((int) Math.floor(s + 1000), 9) == 0;
                // A raised spine along the top of the middle section.
                boolean spine = Math.abs(s) < L * 0.42 && Math.abs(u) < 7;
                double spineH = spine ? 5.0 : 0.0;
                double wo = w + (rib ? 1 : 0), ho = H + (rib ? 1 : 0);
                // The cross-section is a half-ellipse of half-width wo and height ho. prof <= 0
                // means outside the width.
                double prof = (wo <= 0) ? -1 : (1 - (u * u) / (wo * wo));
                double hTop = (prof > 0) ? ho * Math.sqrt(prof) : -1;
                if (spine && hTop > 0) hTop = Math.max(hTop, H + spineH - Math.abs(u) * 0.35);

                // A glass dome on top, offset along the hull, with bronze frames.
                double ds = s - ((idx == 0) ? 18 : -18);
                double dd = Math.sqrt(ds * ds + u * u + Math.pow(h - (H + spineH + 1), 2));
                // The dome is drawn before the inside test, so its shell and the air under it
                // override the hull skin. Only the part above H + spineH - 3 is dome.
                if (dd < 15.5 && h > H + spineH - 3) {
                    if (dd > 14.4) {
                        boolean frame = Math.floorMod((int) Math.floor(Math.atan2(u, ds) * 6 / Math.PI * 2), 3) == 0
                                && Math.abs(Math.atan2(u, ds) * 12 / Math.PI - Math.rint(Math.atan2(u, ds) * 12 / Math.PI)) < 0.12;
                        return (frame || Math.abs(h - (H + spineH + 1)) < 0.6) ? TMat.BRONZE_CUT : TMat.GLASS_CYAN;
                    }
                    return (h > H + spineH - 1) ? TMat.AIR : null;
                }

                TMat fin = fin(s, u, h, w, rib, sAv);
                // Fins and the foundation apply only outside the hull's profile. Inside, the
                // arches, doors and hollow take over.
                boolean inside = h >= 0 && hTop > 0 && h <= hTop;
                if (!inside) {
                    if (fin != null) return fin;
                    // Foundation under the hull.
                    if (h < 0 && Math.abs(u) <= w + 1 && w > 2) return TMat.POLISHED_DEEPSLATE;
                    return null;
                }

                // The avenue passes through the hull under an arch.
                double pa = Math.abs(s - sAv);
                // The avenue arch is 6.5 blocks half-wide (6.5 squared is 42.25). It rises from
                // 9.5 at the edges to 13.5 on the avenue line. The floor layer is left as is so
                // the avenue paving shows through.
                if (pa < 6.5 && h < 9.5 + 4 * Math.sqrt(Math.max(0, 1 - pa * pa / 42.25))) {
                    return (h < 1) ? null : TMat.AIR;
                }
                // Side doors on the inner face, either side of the avenue.
                for (double dd0 : new double[]{sAv - 54, sAv + 54, sAv - 100, sAv + 100}) {
                    double pd = Math.abs(s - dd0);
                    // Doors open only through the inner face (u < -w + 4), at 54 and 100 blocks
                    // either side of the avenue. They are 4.5 wide (4.5 squared is 20.25) and up
                    // to 10 high.
                    if (u < -w + 4 && pd < 4.5
                            && h < 7 + 3 * Math.sqrt(Math.max(0, 1 - pd * pd / 20.25)) && h >= 1) {
                        return TMat.AIR;
                    }
                }
                // The hollow is the profile shrunk by 2.2 blocks, which leaves a shell about two
                // blocks thick.
                double wi = w - 2.2, hi = H - 2.2;
                double profIn = (wi <= 0) ? -1 : (1 - (u * u) / (wi * wi));
                boolean hollow = profIn > 0 && h < hi * Math.sqrt(profIn) && h >= 1;
                if (hollow) {
                    // Lights on the ribs just under the inner ceiling.
                    if (rib && Math.floorMod(y - base, 9) == 6 && h + 3.4 > hi * Math.sqrt(profIn)) {
                        return TMat.SEA_LANTERN;
                    }
                    if (!(h + 2.2 > hi * Math.sqrt(profIn)) && rib) return TMat.AIR;
                    return TMat.AIR;
                }
                // The floor layer of the hull has a bronze seam every 9 blocks and a darker tile
                // strip down the middle.
                if (h < 1) {
                    return (Math.floorMod((int) Math.floor(s), 9) == 0) ? TMat.BRONZE_DULL
                            : ((Math.abs(u) < 2) ? TMat.DEEPSLATE_TILES : TMat.POLISHED_DEEPSLATE);
                }
                return skin(x, y, z, s, u, h, H, w, rib, idx);
            }
        });

        // Hall points along both sides, kept clear of the avenue arch.
        for (double s = -L * 0.75; s <= L * 0.6; s += 22) {
            // Hall points stay 10 blocks clear of the avenue arch. One sits just inside the inner
            // wall and one just outside the centre line.
            if (Math.abs(s - sAv) < 10) continue;
            double a = am + s / R;
            point(Kind.HALL, Math.cos(a) * (R - 4), base + 1, Math.sin(a) * (R - 4));
            point(Kind.HALL, Math.cos(a) * (R + 6), base + 1, Math.sin(a) * (R + 6));
        }
        double aa = rad(avenue);
        point(Kind.GUARD, Math.cos(aa) * (R - HULL_W - 3) + 3 * -Math.sin(aa), base,
                Math.sin(aa) * (R - HULL_W - 3) + 3 * Math.cos(aa));
    }

    /** Outer skin: dark base, bronze ribs, window bands on the sides, grates
     * along the top and hashed verdigris patches over teal plating. */
    private static TMat skin(int x, int y, int z, double s, double u, double h, double H, double w,
                             boolean rib, int idx) {
        if (h < 3) return TMat.DARK_PRISMARINE;
        if (rib) return (h > H * 0.85) ? TMat.BRONZE : TMat.BRONZE_CUT;
        double up = h / Math.max(1, H);
        boolean side = Math.abs(u) > w * 0.55;
        // Window bands on the sides, framed by dark sills and lintels.
        int band = (int) Math.floor(h);
        // The window layers come in pairs at h 6 to 7, 15 to 16 and 24 to 25, plus 33. The dark
        // layers directly above and below them frame them. Every ninth column of a window band is
        // a teal mullion.
        if (side && (band == 6 || band == 7 || band == 15 || band == 16
                || band == 24 || band == 25 || band == 33)) {
            return (Math.floorMod((int) Math.floor(s), 9) == 4) ? TMat.TEAL_CUT : TMat.GLASS_CYAN;
        }
        if (side && (band == 5 || band == 8 || band == 14 || band == 17 || band == 23 || band == 26)) {
            return TMat.DARK_PRISMARINE;
        }
        // Grates along the top.
        if (up > 0.82 && Math.floorMod((int) Math.floor(s / 3), 3) == 1 && Math.abs(u) < w * 0.4) {
            return TMat.TEAL_GRATE;
        }
        int ps = (int) Math.floor(s / 4.5), ph = (int) Math.floor(h / 4);
        // Offsetting by idx keeps the two hulls from having the same patch pattern. Patches are
        // 4.5 blocks along by 4 high.
        double n = Noise.hash(ps + idx * 1000, ph, 310);
        if (n < 0.16) return TMat.VERDIGRIS;
        if (n < 0.24) return TMat.VERDIGRIS_CUT;
        return (Noise.hash(ps, ph + idx * 77, 311) < 0.5) ? TMat.TEAL : TMat.TEAL_CUT;
    }

    private static TMat fin(double s, double u, double h, double w, boolean rib, double sAv) {
        // Hull sections narrower than 6 blocks, near the tapered ends, get no fins.
        if (h < 0 || w < 6) return null;
        double out = Math.abs(u) - w;
        if (out < -1) return null;
        if (u > 0) {
            // Sloping fins on the outer side every 40 blocks.
            double fp = Math.floorMod((int) Math.floor(s + 1000), 40);
            if (fp < 2 && out < 17) {
                double topAt = 34 - out * 1.5;
                if (h < topAt && h > topAt - 7 - out * 0.15) {
                    return (h > topAt - 1.2) ? TMat.BRONZE_CUT : TMat.TEAL_CUT;
                }
                if (h < 4 && out > 11 && out < 14) return TMat.DARK_PRISMARINE; // foot bracket
            }
            return null;
        }
        // Short buttresses on the inner side every 27 blocks, clear of the avenue arch.
        double fp = Math.floorMod((int) Math.floor(s + 1000 + 13), 27);
        if (fp < 2 && out < 7 && Math.abs(s - sAv) > 12) {
            double topAt = 16 - out * 2;
            if (h < topAt) {
                return (h > topAt - 1.2) ? TMat.BRONZE_CUT : TMat.DARK_PRISMARINE;
            }
        }
        return null;
    }

    /** Three engine nozzles past the hull's forward end ({@code e} is the
     * distance past it): bronze rims, a glass throat and a lit exhaust. */
    private static TMat engine(double e, double u, double h) {
        // The nozzles are placed by (u, h): two side by side at height 15 and one central at 31.
        double[][] axes = {{-12, 15}, {12, 15}, {0, 31}};
        for (double[] ax : axes) {
            double d = Math.hypot(u - ax[0], h - ax[1]);
            // Each nozzle keeps a radius of 6.4 for the first 4 blocks past the end, then narrows
            // by 0.3 per block.
            double rad = 6.4 - Math.max(0, e - 4) * 0.3;
            if (e < -2 || d > rad) continue;
            // Past 7 blocks is the exhaust face: a lit core inside a dark ring.
            if (e > 7) return (d < 3.8) ? TMat.SEA_LANTERN : TMat.DARK_PRISMARINE;
            if (d > rad - 1.2) return (Math.floorMod((int) Math.floor(e), 4) == 0) ? TMat.BRONZE : TMat.BRONZE_DULL;
            return (e > 5) ? TMat.GLASS_CYAN : TMat.DEEPSLATE_TILES;
        }
        return null;
    }

    private void towers() {
        // Bearing (degrees), distance, radius and height of each tower.
        double[][] spots = {
                {-101, 210, 5, 112}, {-99, 238, 6, 96}, {-102, 266, 5, 84}, {-98, 291, 4, 62},
                {-79, 212, 5, 100}, {-81, 240, 7, 124}, {-78, 268, 5, 80}, {-82, 292, 4, 58}
        };
        int i = 0;
        for (double[] sp : spots) {
            double a = rad(sp[0]);
            int x = (int) Math.floor(Math.cos(a) * sp[1]), z = (int) Math.floor(Math.sin(a) * sp[1]);
            tower(x, z, (int) sp[2], (int) sp[3], i++);
        }
    }

    private void tower(final int x, final int z, final int R, final int H, final int idx) {
        final int base = Y + 1;
        final TMat stone = (idx % 3 == 0) ? TMat.QUARTZ
                : ((idx % 3 == 1) ? TMat.WHITE_TERRACOTTA : TMat.CALCITE);
        // The door faces the city centre.
        double toC = Math.atan2(-z, -x);
        // The door direction is the rounded unit vector toward the centre. Both parts can be
        // nonzero on a diagonal bearing.
        final int ddx = (int) Math.round(Math.cos(toC)), ddz = (int) Math.round(Math.sin(toC));

        add(new Part(22, x - R - 2, Y, z - R - 2, x + R + 2, base + H + 12, z + R + 2) {
            TMat at(int px, int py, int pz) {
                int dx = px - x, dz = pz - z;
                int h = py - base;
                // Below the base is a square red paving pad 2 blocks wider than the tower on each
                // side.
                if (h < 0) return (Math.max(Math.abs(dx), Math.abs(dz)) <= R + 2) ? TMat.PAVE_RED_CUT : null;
                // This is an octagonal distance: the larger of the square and the scaled diamond,
                // so the corners are cut.
                double oct = Math.max(Math.max(Math.abs(dx), Math.abs(dz)), (Math.abs(dx) + Math.abs(dz)) * 0.72);
                // Over the top six layers the radius steps in: R - 1, then one block less every
                // three layers (integer division).
                int rr = (h > H - 6) ? (R - 1 - (h - (H - 6)) / 3) : R; // narrowing toward the top
                if (h >= H) {
                    if (h < H + 2 && oct <= rr) return TMat.TEAL_CUT;
                    if (dx == 0 && dz == 0) return (h < H + 8) ? TMat.CHAIN
                            : ((h < H + 11) ? TMat.LIGHTNING_ROD : null);
                    return null;
                }
                if (oct > rr + 0.01) {
                    if (h == 0 && oct <= R + 2) return null;
                    return null;
                }
                boolean shell = oct > rr - 1;
                if (!shell) {
                    // Every sixth layer is a floor. Above ground each floor has a lantern on the
                    // centre column.
                    if (h % 6 == 0) return (dx == 0 && dz == 0 && h > 0) ? TMat.SEA_LANTERN : TMat.SMOOTH_STONE;
                    return TMat.AIR;
                }
                // The doorway.
                if (h >= 1 && h <= 4 && Math.abs(dx - ddx * R) + Math.abs(dz - ddz * R) <= 1
                        && (ddx == 0 || Math.abs(dz) <= 1) && (ddz == 0 || Math.abs(dx) <= 1)) {
                    return TMat.AIR;
                }
                if (h == H - 6 || h == H - 7) return TMat.BRONZE_CUT; // two bronze bands
                boolean corner = Math.abs(Math.abs(dx) - Math.abs(dz)) <= 1 && Math.abs(dx) > 1;
                // Glass fills the shell above h = 4 except on every fifth layer and the diagonal
                // corner piers.
                if (h > 4 && h % 5 != 0 && !corner) return (idx % 2 == 0) ? TMat.GLASS_BLUE : TMat.GLASS_CYAN;
                if (h % 5 == 0 && h > 4) return TMat.TEAL_CUT;
                return stone;
            }
        });

        point(Kind.SPAWN, x + ddx * (R + 2) + 0.5, base, z + ddz * (R + 2) + 0.5);
    }

    /** A glass dome with teal meridians and a tree inside. */
    private void dome(double aDeg, double d) {
        double a = rad(aDeg);
        final int x = (int) Math.floor(Math.cos(a) * d), z = (int) Math.floor(Math.sin(a) * d);
        final int R = 13, base = Y + 1;
        double toC = Math.atan2(-z, -x);
        add(new Part(24, x - R - 1, base, z - R - 1, x + R + 1, base + R + 1, z + R + 1) {
            TMat at(int px, int py, int pz) {
                double dx = px + 0.5 - (x + 0.5), dz = pz + 0.5 - (z + 0.5);
                double h = py - base + 0.5;
                double dd = Math.sqrt(dx * dx + dz * dz + h * h);
                if (dd > R + 0.5) return null;
                double ang = Math.atan2(dz, dx);
                if (dd > R - 0.6) {
                    // Entrance toward the city centre.
                    if (Math.abs(dAngle(ang, toC)) * R < 2.2 && h < 4.5) return TMat.AIR;
                    if (h < 1) return TMat.TEAL_CUT;
                    double mer = Math.abs(dAngle(ang * 8.0,
                            Math.rint(ang * 8.0 / (2 * Math.PI)) * 2 * Math.PI)) / 8.0 * Math.hypot(dx, dz);
                    // The meridians are eight lines of arc distance. A ring at half the dome's
                    // height is also teal.
                    return (mer < 0.55 || Math.abs(h - R * 0.5) < 0.5) ? TMat.TEAL_CUT : TMat.GLASS;
                }
                // Null instead of air leaves the middle of the dome alone, so the tree drawn
                // earlier in generateChunk is not carved out there: a blossom crown reaches less
                // than 7 blocks from the trunk.
                if (h > 1 && Math.hypot(dx, dz) < 7) return null; // room for the tree
                return (h < 1) ? null : TMat.AIR;
            }
        });

        tree(x, z, TitanTrees.Kind.BLOSSOM);
        point(Kind.PLAZA, x + Math.cos(toC) * 6, base, z + Math.sin(toC) * 6);
    }

    /** The landing pad: a raised stone disc with a lit rim, markings, four
     * light masts, and a ramp down toward the city centre. */
    private void landingPad() {
        final int cx = pad[0], cz = pad[2];
        final int R = (int) PAD_R;
        // Direction toward the city centre.
        double toC = Math.atan2(-cz, -cx);
        final double rc = Math.cos(toC), rs = Math.sin(toC);

        add(new Part(28, cx - R - 14, Y + 1, cz - R - 14, cx + R + 14, Y + 14, cz + R + 14) {
            TMat at(int x, int y, int z) {
                double dx = x + 0.5 - cx, dz = z + 0.5 - cz;
                double r = Math.hypot(dx, dz);
                int h = y - Y;
                if (r <= R) {
                    // Below the top the disc is stone, with its outer block alternating teal and
                    // deepslate by layer.
                    if (y < PAD_Y) return (r > R - 1) ? ((h % 2 == 0) ? TMat.TEAL_CUT : TMat.POLISHED_DEEPSLATE) : TMat.STONE;
                    if (y == PAD_Y) {
                        double a = Math.atan2(dz, dx);
                        if (r > R - 1) {
                            // Grey rim with a light every ten degrees.
                            double k = a / (Math.PI / 18);
                            // k counts ten-degree steps. The light goes where the arc distance to
                            // the nearest step is under 0.6 blocks, giving 36 lights.
                            return (Math.abs(k - Math.rint(k)) * r * Math.PI / 18 < 0.6) ? TMat.SEA_LANTERN
                                    : TMat.GREY_CONCRETE;
                        }
                        // A yellow ring and a white cross.
                        if (r > R - 4.5 && r < R - 3.3) return TMat.YELLOW_CONCRETE;
                        if (r < 7 && (Math.abs(dx - dz) < 1.1 || Math.abs(dx + dz) < 1.1)) return TMat.WHITE_CONCRETE;
                        return TMat.SMOOTH_STONE;
                    }
                    // The four light masts stand at the 45-degree diagonals of the rim. Each is
                    // six bollards with a bulb on top.
                    double a = Math.atan2(dz, dx) - Math.PI / 4;
                    double k = a / (Math.PI / 2);
                    if (r > R - 1.5 && Math.abs(k - Math.rint(k)) * r * Math.PI / 2 < 0.6) {
                        int hh = y - PAD_Y;
                        return (hh < 6) ? TMat.BOLLARD : ((hh == 6) ? TMat.BULB : null);
                    }
                    return null;
                }
                // along points from the pad's centre toward the city centre, and across is
                // perpendicular to it.
                double along = dx * rc + dz * rs, across = -dx * rs + dz * rc;
                // The ramp, rising half a block per block toward the pad.
                if (along > 13 && along < 26 && Math.abs(across) < 3) {
                    // The ramp top falls from 80.5 at along = 13 to 74 at along = 26, so its upper
                    // end meets the pad surface at 79. The pad branch above already wins for r <=
                    // 15, so only the part outside the disc is drawn here.
                    double top = Y + (26 - along) * 0.5;
                    if (y > top + 0.01) return null;
                    // The top half-block of each ramp step is a slab, giving a smooth half-block
                    // slope. The outer block either side is red curb.
                    if (y > top - 0.5) return (Math.abs(across) > 2) ? TMat.PAVE_RED_CUT : TMat.SMOOTH_STONE_SLAB;
                    return (Math.abs(across) > 2) ? TMat.PAVE_RED_CUT : TMat.SMOOTH_STONE;
                }
                return null;
            }
        });

        point(Kind.GUARD, cx + rc * (R + 13) + 2.5 * -rs, Y + 1, cz + rs * (R + 13) + 2.5 * rc);
        point(Kind.SPAWN, cx + rc * (R + 14), Y + 1, cz + rs * (R + 14));
    }

    // ===================================================================
    //  Gates
    // ===================================================================

    /** A gate across the outer end of each avenue: two posts and an arch. */
    private void gates() {
        for (double a : AVENUES) {
            double ar = rad(a);
            final double c = Math.cos(ar), s = Math.sin(ar);
            double d = 294;
            // Pushed further out where the hull would overlap it.
            if (inHullZone(c * d, s * d, 0)) d = 311;
            final double gx = c * d, gz = s * d;
            int x0 = (int) Math.floor(gx) - 10, z0 = (int) Math.floor(gz) - 10;
            add(new Part(27, x0, Y + 1, z0, x0 + 20, Y + 16, z0 + 20) {
                TMat at(int x, int y, int z) {
                    double dx = x + 0.5 - gx, dz = z + 0.5 - gz;
                    double along = dx * c + dz * s, across = -dx * s + dz * c;
                    int h = y - Y;
                    if (Math.abs(along) > 1.6) return null;
                    double aa = Math.abs(across);
                    if (aa > 6.6) return null;
                    if (aa > 4.4) {
                        // The posts, with bronze bands, a light and a rod on top.
                        if (h <= 13) return (h == 13 || h == 7) ? TMat.BRONZE_CUT
                                : ((h == 12) ? TMat.BULB : TMat.TEAL_CUT);
                        return (h == 14 && aa < 5.6) ? TMat.LIGHTNING_ROD : null;
                    }
                    // The arch between the posts.
                    double crown = 10 + 2.5 * Math.sqrt(Math.max(0, 1 - aa * aa / 19.4));
                    if (h >= crown - 1.6 && h <= crown + 0.6 && h <= 13) {
                        return (Math.abs(along) < 0.6) ? TMat.BRONZE : TMat.TEAL_CUT;
                    }
                    return null;
                }
            });
            // The two guards stand 3 blocks inward from the gate, 3 blocks either side of the
            // avenue.
            point(Kind.GUARD, gx - c * 3 + -s * 3, Y + 1, gz - s * 3 + c * 3);
            point(Kind.GUARD, gx - c * 3 - -s * 3, Y + 1, gz - s * 3 - c * 3);
        }
    }

    // ===================================================================
    //  Homes: rings of round houses on lanes, placed where space is free
    // ===================================================================

    /** Angles of the placed homes, one list per pair of lanes. */
    private final List<List<Double>> homeAngles = new ArrayList<>();
    private final List<double[]> taken = new ArrayList<>();

    /** A footprint fits if it is clear of the avenues, plazas, hulls, ring
     * roads, the heart, the city edge, the landing pad, every taken spot and
     * every large part already placed. */
    private boolean free(double x, double z, double r) {
        if (onAvenue(x, z, r + 1)) return false;
        if (nearPlaza(x, z, r + 2)) return false;
        if (inHullZone(x, z, r + 6)) return false;
        double rr = Math.hypot(x, z);
        // Homes stay outside the inner ring road's outer edge, plus two blocks of margin.
        if (rr < RING1 + 4 + r + 2) return false;
        if (Math.abs(rr - RING1) < RING_HALF + r + 1) return false;
        if (Math.abs(rr - RING2) < RING_HALF + r + 1) return false;
        if (rr > CITY_R - r - 4) return false;
        if (Math.hypot(x - pad[0], z - pad[2]) < PAD_R + r + 14) return false;
        // Each taken entry holds x, z and radius. Footprints must stay two blocks apart edge to
        // edge.
        for (double[] t : taken) if (Math.hypot(x - t[0], z - t[1]) < r + t[2] + 2) return false;
        // Only the big set pieces, orders 20 to 28, block a footprint. Lamps, benches, fountains,
        // stalls and other homes are ignored here, and homes are kept apart by 'taken' instead.
        for (Part p : parts) if (p.order <= 28 && p.order >= 20
                && p.overlaps((int) (x - r), (int) (z - r), (int) (x + r), (int) (z + r), 2)) return false;
        return true;
    }

    /** Homes on six lanes in three pairs; each home on the first lane of a
     * pair faces out, on the second faces in. Path points are scattered
     * between the two lanes of a pair on the homes' bearings. */
    private void homes() {
        double[] lanes = {148, 166, 214, 236, 262, 284};
        int n = 0;
        for (int i = 0; i < 3; i++) homeAngles.add(new ArrayList<>());
        for (int li = 0; li < lanes.length; li++) {
            double lr = lanes[li];
            // The count is the lane's circumference over the spacing. For example, lane 148 at 30
            // blocks gives 2pi * 148 / 30, about 31.0, so 30 home slots.
            int count = (int) (2 * Math.PI * lr / ((li < 2) ? 30.0 : 21.0));
            // Each lane is rotated by 0.37 radians more than the last, so slots on paired lanes do
            // not line up.
            double off = li * 0.37;
            boolean laneDrawn = false;
            for (int k = 0; k < count; k++) {
                double a = off + k * 2 * Math.PI / count;
                double x = Math.cos(a) * lr, z = Math.sin(a) * lr;
                // The radius is 4 to 6, fixed per lane and slot by the hash. The footprint tested
                // is one block wider for the eaves.
                int R = 4 + (int) (Noise.hash(li, k, 320) * 3);
                if (!free(x, z, R + 1)) continue;
                taken.add(new double[]{x, z, R + 1});
                // Even lanes, the inner of each pair, face outward. Odd lanes face inward, so the
                // doors of a pair face each other across the lane between them.
                double face = (li % 2 == 0) ? a : a + Math.PI;
                home((int) Math.floor(x), (int) Math.floor(z), R, face, n++);
                homeAngles.get(li / 2).add(a);
                laneDrawn = true;
            }
            // Path points are placed once per pair, after its second lane, on the pair's
            // mid-radius. About 30 percent of the homes' bearings get one.
            if (laneDrawn && li % 2 == 1) {
                double pr = (lanes[li] + lanes[li - 1]) / 2;
                for (double a : homeAngles.get(li / 2)) {
                    if (Noise.hash((long) (a * 1000), li, 321) < 0.30) {
                        point(Kind.PATH, Math.cos(a) * pr, Y + 1, Math.sin(a) * pr);
                    }
                }
            }
        }
        lanePaths(lanes);
    }

    /** The paths between the home lanes and the plaza spokes. */
    private void lanePaths(double[] lanes) {
        // The box of 304 bounds the outermost lane pair's middle at 273 plus its half-gap.
        final int R = 304;
        // Midway between each lane pair: a short arc at each home's bearing and
        // a thin radial path from it across the pair.
        add(new Surf(4, -R, -R, R, R) {
            boolean covers(int x, int z) {
                double px = x + 0.5, pz = z + 0.5;
                double r = Math.hypot(px, pz);
                double a = Math.atan2(pz, px);
                // homeAngles is read when covers() is called, not when the surface is built, so it
                // holds every placed home.
                for (int i = 0; i < lanes.length / 2; i++) {
                    double pr = (lanes[2 * i] + lanes[2 * i + 1]) / 2;
                    double half = (lanes[2 * i + 1] - lanes[2 * i]) / 2;
                    if (Math.abs(r - pr) <= 1.5) {
                        for (double ha : homeAngles.get(i)) {
                            // The short arc spans 9 blocks either side of each home's bearing,
                            // within 1.5 blocks of the pair's mid-radius.
                            if (Math.abs(dAngle(a, ha)) * pr < 9.0) return true;
                        }
                    } else if (Math.abs(r - pr) < half) {
                        for (double ha : homeAngles.get(i)) {
                            // The radial spur is under 0.9 blocks of arc from the home's bearing,
                            // across the whole gap between the two lanes.
                            if (Math.abs(dAngle(a, ha)) * r < 0.9) return true;
                        }
                    }
                }
                return false;
            }
            public void paint(TVox out, int x, int z, int top) {
                out.set(x, top, z, Noise.hash(x, z, 322) < 0.25
                        ? TMat.PAVE_RED_CUT : TMat.PAVE_CUT);
            }
        });
        // Radial paths toward each plaza between the two ring roads.
        add(new Surf(6, -R, -R, R, R) {
            boolean covers(int x, int z) {
                double px = x + 0.5, pz = z + 0.5;
                double r = Math.hypot(px, pz);
                if (r < RING1 || r > RING2) return false;
                for (double pa : PLAZAS) {
                    double ar = rad(pa);
                    double across = -px * Math.sin(ar) + pz * Math.cos(ar);
                    if (px * Math.cos(ar) + pz * Math.sin(ar) > 0 && Math.abs(across) < 2.5) return true;
                }
                return false;
            }
            public void paint(TVox out, int x, int z, int top) {
                double px = x + 0.5, pz = z + 0.5;
                boolean edge = false;
                for (double pa : PLAZAS) {
                    double ar = rad(pa);
                    double across = Math.abs(-px * Math.sin(ar) + pz * Math.cos(ar));
                    // The last plaza spoke that contains the column decides the edge. Spokes never
                    // overlap between the rings, so this is the only one.
                    if (px * Math.cos(ar) + pz * Math.sin(ar) > 0 && across < 2.5) edge = across > 1.6;
                }
                out.set(x, top, z, edge ? TMat.PAVE_RED_CUT : TMat.PAVE);
            }
        });
    }

    private void home(int x, int z, int R, double face, int n) {
        final int base = Y + 1, wallH = (R >= 6) ? 7 : 4;
        final TMat wall = (n % 3 == 0) ? TMat.CALCITE
                : ((n % 3 == 1) ? TMat.PAVE : TMat.WHITE_TERRACOTTA);
        final TMat roof = (n % 2 == 0) ? TMat.TEAL_CUT : TMat.BRONZE_CUT;
        final TMat roof2 = (n % 2 == 0) ? TMat.VERDIGRIS_CUT : TMat.BRONZE_DULL;
        final double fc = Math.cos(face), fs = Math.sin(face);
        // The door's axis is snapped to a cardinal direction for the interior layout. The door
        // itself is cut at the exact facing angle.
        final int ddx = (Math.abs(fc) >= Math.abs(fs)) ? (int) Math.signum(fc) : 0;
        final int ddz = (ddx == 0) ? (int) Math.signum(fs) : 0;

        add(new Part(32, x - R - 1, Y, z - R - 1, x + R + 1, base + wallH + R + 3, z + R + 1) {
            TMat at(int px, int py, int pz) {
                int dx = px - x, dz = pz - z;
                int h = py - base;
                double r = Math.hypot(dx, dz);
                if (r > R + 0.5) return null;
                if (h == -1) return (r > R - 0.5) ? TMat.PAVE_RED_CUT : TMat.OAK_PLANKS;
                boolean wallRing = r > R - 0.9;
                double ang = Math.atan2(dz, dx);
                // This is arc distance along the wall from the door's bearing. The door is about
                // 2.2 blocks wide and 3 high.
                double fromDoor = Math.abs(dAngle(ang, face)) * R;
                if (h < wallH) {
                    if (wallRing) {
                        if (fromDoor < 1.1 && h < 3) return TMat.AIR; // the door
                        if (h == 0) return TMat.PAVE_RED_CUT;
                        // Only the 7-high walls of the larger homes get a red course at h = 3
                        // between their two window rows.
                        if (h == 3 && wallH > 4) return TMat.PAVE_RED_CUT;
                        if ((h == 1 || h == 2 || h == 4 || h == 5)
                                && fromDoor > 2.5) {
                            double k = (ang - face) / (Math.PI / 3);
                            double f = Math.abs(k - Math.rint(k));
                            // Windows fill the wall between six piers placed every 60 degrees from
                            // the door. They are kept 2.5 blocks of arc from the door.
                            if (f > 0.36) return TMat.GLASS; // windows between six piers
                        }
                        return wall;
                    }
                    // Interior: barrel, crafting table and composter by the back wall,
                    // a lantern on the barrel and a carpet in the middle.
                    int bx = -ddx * (R - 2), bz = -ddz * (R - 2);
                    if (h == 0) {
                        if (dx == bx && dz == bz) return TMat.BARREL;
                        if (dx == bx + ddz && dz == bz + ddx) return TMat.CRAFTING;
                        if (dx == bx - ddz && dz == bz - ddx) return TMat.COMPOSTER;
                        if (r < 1.6) return TMat.CARPET_PURPLE;
                    }
                    if (h == 1 && dx == bx && dz == bz) return TMat.LANTERN;
                    return TMat.AIR;
                }
                // Domed roof above the walls; k=0 is the first roof layer.
                int k = h - wallH;
                // The roof is a flattened dome: its height is stretched by the factor 1.3, so it
                // rises about R / 1.14 above the walls.
                double rr2 = r * r + (k + 0.5) * (k + 0.5) * 1.3;
                double dr = Math.sqrt(rr2);
                if (dr > R + 0.5) {
                    // The rod sits on the centre column just above the dome's top.
                    return (k > 0 && r < 0.8 && dr < R + 2.3) ? TMat.LIGHTNING_ROD : null;
                }
                if (dr > R - 0.7) {
                    if (r < 1.2) return TMat.GLASS;
                    // A bronze eave, then two roof materials in sectors.
                    return (k == 0) ? TMat.BRONZE_CUT
                            : ((Math.floorMod((int) Math.floor(Math.atan2(dz, dx) * 4), 3) == 0) ? roof2 : roof);
                }
                return (k == 0 && r < 0.6) ? TMat.LANTERN_HANG : TMat.AIR;
            }
        });

        // The home point is one block inside the house from its centre, toward the door.
        points.get(Kind.HOME).add(new int[]{x + ddx, base, z + ddz});
        // Every third home adds a spawn point outside its door.
        if (n % 3 == 0) point(Kind.SPAWN, x + fc * (R + 2) + 0.5, base, z + fs * (R + 2) + 0.5);
    }

    // ===================================================================
    //  Garden trees
    // ===================================================================

    /**
     * One jittered tree per grid cell where the cell's hash allows it and the
     * spot is free, then two great trees on either side of the north axis.
     */
    private void gardenTrees() {
        int cell = 11;
        // The grid runs from -27 to 27 cells of 11 blocks, which covers the city radius of 300.
        for (int gx = -CITY_R / cell; gx <= CITY_R / cell; gx++) {
            for (int gz = -CITY_R / cell; gz <= CITY_R / cell; gz++) {
                double h = Noise.hash(gx, gz, 330);
                if (h > 0.6) continue;
                // The jitter keeps each trunk between 2 and 9 blocks into its cell, so trees in
                // neighbouring cells stay apart.
                double x = gx * cell + Noise.hash(gx, gz, 331) * (cell - 4) + 2;
                double z = gz * cell + Noise.hash(gx, gz, 332) * (cell - 4) + 2;
                if (!free(x, z, 4)) continue;
                // The fit is tested with radius 4, but only 3 is reserved. Later tests against
                // this spot use 3 + r + 2.
                taken.add(new double[]{x, z, 3});
                double k = Noise.hash(gx, gz, 333);
                tree(x, z, (k < 0.2) ? TitanTrees.Kind.BLOSSOM
                        : ((k < 0.3) ? TitanTrees.Kind.BIRCH
                        : ((k < 0.45) ? TitanTrees.Kind.BUSH : TitanTrees.Kind.BROADLEAF)));
            }
        }
        for (int side = -1; side <= 1; side += 2) {
            double x = side * 26;
            // The great trees stand at x = plus or minus 26, z = 112, if their 9-block footprint
            // is free.
            double z = 112;
            if (free(x, z, 9)) { taken.add(new double[]{x, z, 9}); tree(x, z, TitanTrees.Kind.GREAT); }
        }
    }
}
