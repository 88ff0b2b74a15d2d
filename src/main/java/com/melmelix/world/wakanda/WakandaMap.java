/*
 * Builds a deterministic terrain model from a world seed and answers per-column questions for a
 * world generator: ground height, water, region, roads, sites and waterfalls. The constructor runs
 * a fixed pipeline. It seeds four noise fields, samples and indexes the river centrelines, finds
 * the falls, places the sites on averaged ground, lays and grades the roads against road-free
 * ground, and only then indexes the roads and sets roadsReady. Macro height and region come from
 * layered noise envelopes, sampled on a 4-block lattice cached per 64-block tile. Per-block
 * columns then add roughness, site pads, river carving, sea flooding and road grading, cached per
 * 16x16 chunk.
 */
package com.melmelix.world.wakanda;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Seeded terrain map of Wakanda: macro heights and regions, carved rivers and
 * waterfalls, the road network and the planned sites. Every query is a pure
 * function of the seed and the block coordinates.
 */
public final class WakandaMap {
    // ------------------------------------------------------------------
    // The frame
    // ------------------------------------------------------------------

    public static final int HALF = 4400;

    /**
     * compute fills any column whose floored ground lies below this level with water up to it,
     * unless a river already sets a higher water level there.
     */
    public static final int SEA_LEVEL = 63;

    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;

    public static final int BASE_TOP = 52;

    /** Water level reported for a dry column. */
    public static final int NO_WATER = Integer.MIN_VALUE;

    /**
     * The border squircle's nominal radius, 4300 blocks; borderDistance adds BORDER_WOBBLE times
     * an angular noise value to it before subtracting the point's squircle radius.
     */
    public static final double BORDER_R = HALF - 100;
    public static final double BORDER_WOBBLE = 90;

    /** Jabari territory centre and radius. */
    static final double JX = -1750, JZ = -1850;
    /**
     * jabariNorm divides by this, so a normalised value of 1 lies this many blocks from the warped
     * centre.
     */
    static final double JR = 1780;

    /** Great Mound centre and radius. */
    static final double MX = 1500, MZ = 1500, MR = 750;

    /** Wetland centre. */
    static final double WX = 2280, WZ = 380;

    /** Terrain outside the border, blended in over {@link #OUTER_BLEND} blocks; may be null. */
    public static volatile Outer outer;

    /**
     * macroHeight ramps from inland height to the outer height over this many blocks past the
     * border, and compute fades the fine roughness out over the same distance.
     */
    public static final double OUTER_BLEND = 168;

    /** One shared map per world seed; the cache is cleared once it holds more than four. */
    private static final java.util.Map<Long, WakandaMap> CACHE = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Double-checked lookup: the lock-free get serves the common hit, and the recheck under the
     * lock keeps two threads from both building a map for the same seed. Construction is costly
     * because it samples every river and road and averages ground under every site. Clearing drops
     * all maps at once, so callers holding an older instance keep using it while later calls build
     * a new one.
     */
    public static WakandaMap get(long seed) {
        WakandaMap m = CACHE.get(seed);
        if (m == null) {
            synchronized(CACHE) {
                m = CACHE.get(seed);
                if (m == null) {
                    // Clearing happens when five maps are held, just before the sixth is inserted,
                    // so at most five survive at a time.
                    if (CACHE.size() > 4) CACHE.clear();
                    m = new WakandaMap(seed);
                    CACHE.put(seed, m);
                }
            }
        }
        return m;
    }

    // ------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------

    private final long seed;
    /**
     * Four independent noise fields, each seeded by a different function of the seed, so the
     * terrain layers that read different fields do not share patterns.
     */
    private final WNoise nA, nB, nC, nD;

    /**
     * Built in buildRivers in index order, so each Line's index equals its list position; compute
     * and the Fall records rely on that to address near[] by river index.
     */
    private final List<Line> rivers = new ArrayList<>();

    /**
     * Grows in step with roads inside road(), so a road line's index is also its Road's position
     * in roads.
     */
    private final List<Line> roadLines = new ArrayList<>();

    private final List<Road> roads = new ArrayList<>();
    private final List<Site> sites = new ArrayList<>();
    /**
     * Holds every PLAN site plus golden_city, which is deliberately kept out of sites.
     */
    private final Map<String, Site> siteById = new HashMap<>();
    private final CityPlan city;

    // Spatial indexes: rivers then roads, both 64-block cells.
    private final Map<Long, int[][]> riverCells = new HashMap<>();
    /**
     * Filled only after every road is built; while it is empty, and while roadsReady is false,
     * compute applies no road grading.
     */
    private final Map<Long, int[][]> roadCells = new HashMap<>();

    // River index with extra reach, for region classification.
    private final Map<Long, int[][]> riverCellsWide = new HashMap<>();
    /**
     * Extra reach for the wide river index; macroRegion tests up to hw + 240 around the main
     * river, which can lie beyond the normal hw + vw + 36 cutoff of a segment.
     */
    private static final double WIDE = 260;

    /** Centres of the passes through the border mountains. */
    private final double[][] passes;

    /**
     * Written last in the constructor; compute checks it so that column queries made before the
     * road network exists see no roads.
     */
    private volatile boolean roadsReady;

    // Macro lattice: 64-block tiles with a node every 4 blocks.
    private static final int TILE = 64;
    /**
     * With NODES = TILE / NODE = 16 intervals, a tile keeps 17 nodes per axis, so the bilinear
     * read at i + 1 and the rounded read at index 16 stay inside one tile.
     */
    private static final int NODE = 4;
    private static final int NODES = 16;

    /**
     * The call order is required. Region classification needs riverCellsWide, and site grounds
     * call river(), which reads riverCells. Site pads and fall pools are read by heightNoRoad
     * while the roads are graded. The gates collected by the roads are needed to create the city
     * plan, and roadCells can only be indexed once every road line exists.
     */
    private WakandaMap(long seed) {
        this.seed = seed;
        this.nA = new WNoise(seed);
        this.nB = new WNoise(seed * 31L + 7);
        this.nC = new WNoise(seed * 131L + 11);
        this.nD = new WNoise(seed ^ 0x5DEECE66DL);
        // Four pass centres; pass() returns 1 within 140 blocks of one and 0 beyond 460, and
        // macroHeight uses it to cut the border mountains by up to 75 percent.
        this.passes = new double[][] { { -3850, -180 }, { 220, -3880 }, { 3180, -3480 }, { -370, 3920 } };
        buildRivers();
        index(rivers, riverCells);
        // A second river index with every segment's reach widened by WIDE, used only by
        // macroRegion.
        index(rivers, riverCellsWide, WIDE);
        // Must follow buildRivers, since falls are read off the lip flags of the sampled lines.
        findFalls();
        buildSites();
        List<CityPlan.Gate> gates = new ArrayList<>();
        // Each road() call may append a gate to this list the first time a road leaves it, so the
        // list is complete only after buildRoads returns.
        buildRoads(gates);
        this.city = new CityPlan(gates);
        index(roadLines, roadCells);
        // Published last; until this write a concurrent column query would see roadsReady false
        // and skip roads.
        this.roadsReady = true;
    }

    /** The seed this map was built from. */
    public long seed() {
        return this.seed;
    }

    /** The Golden City's street plan. */
    public CityPlan city() {
        return this.city;
    }

    /** Every planned site, in plan order; the Golden City is only reachable by id. */
    public List<Site> sites() {
        // A read-only view of the internal list; golden_city is absent because buildSites puts it
        // only into siteById.
        return java.util.Collections.unmodifiableList(sites);
    }

    /** Lookup by id, including the Golden City. */
    public Site site(String id) {
        // Returns null for an unknown id, as HashMap.get does.
        return siteById.get(id);
    }

    /** Sites whose xz bounding square intersects the given column box. */
    public List<Site> sitesTouching(int minX, int minZ, int maxX, int maxZ) {
        List<Site> out = new ArrayList<>();
        // Linear scan over the planned sites, so the capital's large box never matches here.
        for (Site s : sites) if (s.touches(minX, minZ, maxX, maxZ)) out.add(s);
        return out;
    }

    /** The road network, in build order. */
    public List<Road> roads() {
        return java.util.Collections.unmodifiableList(roads);
    }

    /** A road's sampled centreline as {x, z, level, half-width}. */
    public double[][] roadPath(int i) {
        // The index follows build order in buildRoads. The level row is the graded deck height
        // from road(), and the arrays are cloned so callers cannot alter the shared line.
        Line l = roadLines.get(i);
        return new double[][] { l.x.clone(), l.z.clone(), l.level.clone(), l.hw.clone() };
    }

    /** Number of rivers; index 0 is the main river. */
    public int riverCount() {
        return rivers.size();
    }

    /** A river's sampled centreline as {x, z, level, half-width}. */
    public double[][] riverPath(int i) {
        // Arrays are cloned; level is constant along each segment between control points, and
        // drops only at waterfalls.
        Line l = rivers.get(i);
        return new double[][] { l.x.clone(), l.z.clone(), l.level.clone(), l.hw.clone() };
    }

// ------------------------------------------------------------------
// Region envelopes
// ------------------------------------------------------------------

    /** Squircle radius: (x^4 + z^4)^(1/4). */
    static double rho(double x, double z) {
        // Uses two square roots to take the fourth root of x^4 + z^4. On an axis it equals |x|,
        // while at (1, 1) it is about 1.19 against a Euclidean 1.41, so a border at fixed rho
        // bulges out towards the diagonals.
        double a = x * x, b = z * z;
        return Math.sqrt(Math.sqrt(a * a + b * b));
    }

    /** Signed distance to the wobbly squircle border; positive inside the nation. */
    public double borderDistance(double x, double z) {
        double r = rho(x, z);
        double ang = Math.atan2(z, x);
        // The wobble is read from noise at a point on a circle chosen by the angle, so it depends
        // only on direction and joins up smoothly where atan2 wraps from pi to -pi.
        double wob = BORDER_WOBBLE * nD.fbm(Math.cos(ang) * 900, Math.sin(ang) * 900, 700, 3);
        return BORDER_R + wob - r;
    }

    /** Whether the column lies inside the border. */
    public boolean insideNation(int x, int z) {
        // Tests the column centre, half a block in from its integer corner.
        return borderDistance(x + 0.5, z + 0.5) > 0;
    }

    /**
     * Smoothstep with the edges in either order: t is 0 at e0 and 1 at e1 even when e0 > e1, which
     * gives the falling weights used below. Example: smooth(0, 10, 5) = 0.25 * 2 = 0.5, and
     * smooth(-2550, -3050, -3050) = 1.
     */
    static double smooth(double e0, double e1, double x) {
        double t = (x - e0) / (e1 - e0);
        t = t < 0 ? 0 : t > 1 ? 1 : t;
        return t * t * (3 - 2 * t);
    }

    static double lerp(double a, double b, double t) {
        // t is not clamped; the callers pass weights that are already in [0, 1].
        return a + (b - a) * t;
    }

    /** Normalised distance from the noise-warped Jabari centre; below 1 is Jabari land. */
    double jabariNorm(double x, double z) {
        // The centre is shifted by up to 260 times a noise value at a 1000-block scale, so the
        // Jabari land has a ragged outline rather than a circle.
        double wx = 260 * nB.fbm(x, z, 1000, 3);
        double wz = 260 * nB.fbm(x + 5000, z - 3000, 1000, 3);
        return Math.hypot(x - JX + wx, z - JZ + wz) / JR;
    }

    /** Normalised distance from the noise-warped Great Mound centre. */
    double moundNorm(double x, double z) {
        // A much smaller warp than Jabari's (35 against 260), so the mound stays close to round.
        double wx = 35 * nC.fbm(x, z, 400, 2);
        double wz = 35 * nC.fbm(x - 900, z + 700, 400, 2);
        return Math.hypot(x - MX + wx, z - MZ + wz) / MR;
    }

    /** Savanna score, rising to the south and east and falling in the far west. */
    double savannaScore(double x, double z) {
        // A linear gradient plus noise, scaled by 400. Ignoring the noise, (0, 1000) gives (900 -
        // 300) / 400 = 1.5, while (-1500, 0) gives (-300 - 600) / 400 = -2.25 because of the west
        // penalty of 0.6 per block past x = -500.
        double score = 0.9 * z + 0.25 * x - 300;
        score += 260 * nB.fbm(x - 7000, z + 1300, 1100, 3);
        score -= 0.6 * Math.max(0, -x - 500);
        return score / 400;
    }

    /** Wetland weight around the lower river, 1 at its centre. */
    double wetland(double x, double z) {
        // An ellipse squeezed in z by the 1.25 factor: full weight within 380, none beyond 860.
        // Example: 400 blocks south of the centre gives distance 500, so t = 0.25, smooth = 0.156
        // and the weight is about 0.84.
        return 1 - smooth(380, 860, Math.hypot(x - WX, (z - WZ) * 1.25));
    }

    /** Weight of the northern peaks. */
    double peaks(double x, double z) {
        // Reversed edges: the weight rises as the warped z goes from -2550 down to -3050. It is
        // then masked to the east of x = -1700, reaching full weight past x = -1100.
        double north = smooth(-2550, -3050, z + 140 * nA.fbm(x, z + 400, 900, 2));
        return north * smooth(-1700, -1100, x);
    }

    /** Weight of the valley through the northern peaks around x = 180. */
    double northPass(double x, double z) {
        // Equals 1 within 110 blocks of the warped line x = 180 and 0 beyond 360; macroHeight uses
        // it to cut into the peaks.
        double rough = 70 * nB.fbm(x, z, 700, 2);
        double dx = Math.abs(x - 180 - rough);
        return 1 - smooth(110, 360, dx);
    }

    /** Weight of the eastern steps. */
    double steps(double x, double z) {
        // Rises between warped x 2900 and 3150 and fades once z is more than 1500 to 2200 blocks
        // from z = 300.
        return smooth(2900, 3150, x + 90 * nC.fbm(x, z, 800, 2))
                * (1 - smooth(1500, 2200, Math.abs(z - 300)));
    }

    /** Terraced height of the eastern steps: three risers above a base of 78. */
    static double stepShelf(double x, double z, WNoise n) {
        // j shifts the risers in x. The factor a brings the shift to 0 within 40 blocks of z =
        // 600, where the 'steps' river runs. There the risers sit at x of about 3055–3085,
        // 3305–3335 and 3550–3580, the same spans where that river's control levels drop.
        double j = 110 * n.fbm(x + 1000, z, 900, 2) + 0.00009 * (z - 600) * (z - 600);
        double a = smooth(40, 260, Math.abs(z - 600));
        j *= a;
        double t1 = smooth(3060 - 5, 3090 - 5, x + j);
        double t2 = smooth(3310 - 5, 3340 - 5, x + j);
        double t3 = smooth(3555 - 5, 3585 - 5, x + j);
        // The shelves stand at 78, 92, 124 and 157, one block above the 'steps' river levels of
        // 63, 91, 123 and 156 apart from the lowest.
        return 78 + 14 * t1 + 32 * t2 + 33 * t3;
    }

    /** Weight of the mining country in the south-east. */
    double mining(double x, double z) {
        // A ring band between squircle radii 2450 and 2850, restricted to x above 1100 to 1700 and
        // z above 1200 to 1800, so only the south-east corner of the ring counts.
        return smooth(2450, 2850, rho(x, z)) * smooth(1100, 1700, x) * smooth(1200, 1800, z);
    }

    /** Weight of the western grasslands. */
    double grasslands(double x, double z) {
        // Reversed edge in x: full weight west of warped x = -3100. It fades out south of z = 1500
        // to 2300 and ramps in north to south between z = -2500 and -1600.
        return smooth(-2750, -3100, x + 120 * nD.fbm(x, z, 900, 2))
                * (1 - smooth(1500, 2300, z))
                * smooth(-2500, -1600, z);
    }

    /** Strongest of the border passes at this point. */
    double pass(double x, double z) {
        double p = 0;
        // Takes the strongest pass, so overlapping passes do not add up.
        for (double[] q : passes) p = Math.max(p, 1 - smooth(140, 460, Math.hypot(x - q[0], z - q[1])));
        return p;
    }

    /** Height profile of the Great Mound for normalised radius r, with a notch cut into its side. */
    double moundProfile(double r, double x, double z) {
        double v;
        // r < 0.28 is a bowl from 38 at the centre up to 48. From 0.28 to 0.50 it climbs to a rim
        // of 132, and beyond that it decays to 0 at r = 1.35. Example: r = 0.39 gives 48 + 84 *
        // smooth(0.5) = 90.
        if (r < 0.28) v = 38 + 10 * (r / 0.28) * (r / 0.28);
        else if (r < 0.50) v = 48 + 84 * smooth(0, 1, (r - 0.28) / 0.22);
        else {
            double t = 1 - smooth(0, 1, (r - 0.50) / 0.85);
            v = 132 * Math.pow(t, 1.5);
        }
        if (r > 0.24 && r < 1.35) {
            // Ridged noise roughens the flanks only between about r 0.24 and 1.35, so the bowl
            // floor and the far plain stay smooth.
            v += 16 * nC.ridged(x, z, 150, 3) * (1 - smooth(1.00, 1.35, r)) * smooth(0.24, 0.40, r);
            double ang = Math.atan2(z - 1500, x - 1500);
            // A Gaussian notch 26 blocks deep, centred at angle 2.4 radians from the mound centre
            // and about 0.18 radians wide, and applied only between r 0.30 and 0.90. At the pi
            // wrap the exponent is about -17, so no seam appears there.
            v -= 26 * Math.exp(-Math.pow((ang - 2.4) / 0.18, 2))
                    * smooth(0.30, 0.50, r) * (1 - smooth(0.60, 0.90, r));
        }
        return v;
    }

    /** Smooth terrain height before rivers, roads and site pads. */
    double macroHeight(double x, double z) {
        // Sums and blends layers in a fixed order, and the order matters. Additive layers come
        // first, then the layers that replace height by lerp (steps, mining, grasslands). Border
        // mountains and compression follow, then wetland flattening, the flat capital floor and
        // the outer blend.
        double bd = borderDistance(x, z);

        // ---- capital floor rising into the hills ----
        double cn = CityPlan.normOf(x, z);
        // Base 72 inside the city, rising to 94 by normalised city distance 2.
        double vr = smooth(1.0, 2.0, cn);
        double h = 72 + 22 * vr;

        double hills = smooth(1.0, 1.45, cn);
        double wS = smooth(-0.3, 0.6, savannaScore(x, z));
        if (hills > 0) {
            double jungle = 22 * nA.fbm(x, z, 420, 4) + 44 * nA.ridged(x, z, 600, 4) - 10;
            // Positive only where the noise exceeds 0.42, giving isolated bumps of up to about 160
            // times the excess raised to the power 1.3.
            double kop = Math.pow(Math.max(0, nC.fbm(x + 300, z - 800, 160, 3) - 0.42), 1.3) * 160;
            double sav = 5 * nA.fbm(x + 900, z, 600, 3) - 6 + kop;
            // The weight wS picks jungle relief where the savanna score is low and low savanna
            // ground with bumps where it is high.
            h += hills * lerp(jungle, sav, wS);
        }

        // ---- Jabari highlands ----
        double jn = jabariNorm(x, z);
        // Full highland weight inside 0.45 of the Jabari radius and none beyond 1.10.
        double wJ = 1 - smooth(0.45, 1.10, jn);
        if (wJ > 0) {
            h += Math.pow(wJ, 1.2) * (48 + 120 * Math.pow(nB.ridged(x, z, 520, 5), 1.6));
        }

        // Reversed edges: an extra 30 blocks west of warped x = -1880, fading out by -1640.
        double wP = smooth(-1640, -1880, x + 70 * nC.fbm(x, z, 700, 2));
        h += 30 * wP;

        double mn = moundNorm(x, z);
        // The profile is already 0 for r at or beyond 1.35, so this cut skips only zero values.
        if (mn < 1.4) h += moundProfile(mn, x, z);

        double wPk = peaks(x, z);
        if (wPk > 0) {
            double valley = northPass(x, z);
            // Where the pass valley weight is 1, the peaks keep only 18 percent of their height.
            h += wPk * (1 - 0.82 * valley) * (46 + 150 * Math.pow(nB.ridged(x + 4000, z, 480, 5), 1.55));
        }

        double wSt = steps(x, z);
        // Replaces rather than adds: at full weight the terrain becomes the terraced shelf plus 4
        // blocks of noise.
        if (wSt > 0) h = lerp(h, stepShelf(x, z, nC) + 4 * nA.fbm(x, z, 160, 2), wSt);

        // ---- mining country: quantised into 7-block benches ----
        double wM = mining(x, z);
        if (wM > 0) {
            double v = 70 * Math.pow(Math.max(0, nA.fbm(x + 3000, z - 2000, 300, 3) + 0.05), 0.9);
            // Quantises v into 7-block benches with a ramp in the last quarter of each step.
            // Example: v = 17 has fraction 3/7 and gives 14, while v = 20 has fraction 6/7 and
            // gives about 14 + 7 * 0.40 = 16.8. v is never negative, so % gives a fraction in [0,
            // 7).
            double q = Math.floor(v / 7) * 7 + 7 * smooth(0.75, 1, (v % 7) / 7);
            h = lerp(h, 76 + q + 2 * nC.fbm(x, z, 60, 2), wM);
        }

        double wG = grasslands(x, z);
        if (wG > 0) {
            double kop = Math.pow(Math.max(0, nC.fbm(x - 700, z + 300, 180, 3) - 0.5), 1.3) * 120;
            // The weight is reduced by (1 - wJ) so grassland does not flatten the Jabari highlands
            // where they overlap.
            h = lerp(h, 76 + 6 * nA.fbm(x, z, 520, 3) + kop, wG * (1 - wJ));
        }

        // ---- border mountains, lowered at the passes ----
        double wB = 1 - smooth(40, 480, bd);
        // wB is 1 within 40 blocks of the border and everywhere outside it, and 0 beyond 480
        // inside; each pass cuts the ridge by up to 75 percent.
        if (wB > 0) h += wB * (55 + 125 * nD.ridged(x, z, 360, 5)) * (1 - 0.75 * pass(x, z));

        // Compress the highest terrain, capped at 296.
        if (h > 200) h = 200 + (h - 200) * 0.55;
        // Example: raw 300 becomes 255, and raw 400 becomes 310 and then 280. The 296 cap, reached
        // from a raw height of about 473, stays below MAX_Y.
        if (h > 260) h = Math.min(296, 260 + (h - 260) * 0.40);

        double wW = wetland(x, z);
        // Flattens towards a water-table height near 63.6, weighted by (1 - wB) so the wetland
        // never levels the border mountains.
        if (wW > 0) h = lerp(h, 63.6 + 1.7 * nA.fbm(x, z, 70, 3), wW * (1 - wB));

        // ---- flat capital floor ----
        if (cn < 1.15) {
            double floor = 73 + 4 * nB.fbm(x, z, 700, 2) + 2 * nC.fbm(x, z, 180, 2);
            // Fully the floor at city norm 1.0 or less, blending back to the hills by 1.15.
            h = lerp(floor, h, smooth(1.0, 1.15, cn));
        }

        // Outside the border, blend into the outer terrain.
        Outer o = outer;
        // Reads the volatile hook once, so a concurrent change cannot switch it between the null
        // test and the call; a NaN result leaves the inland height in place.
        if (bd < 0 && o != null) {
            double v = o.height(x, z);
            if (!Double.isNaN(v)) h = lerp(h, v, smooth(0, OUTER_BLEND, -bd));
        }
        return h;
    }

    /** Region at a point; earlier checks take precedence. */
    Region macroRegion(double x, double z) {
        // Checks run in a fixed order and the first match wins. For example, a mound point within
        // a river's region reach is RIVER_WETLANDS, and Jabari land inside the border band is
        // BORDERLANDS.
        double bd = borderDistance(x, z);
        if (bd < 0) {
            return Region.OUTER_MOUNTAINS;
        }
        if (CityPlan.normOf(x, z) <= 1.0) {
            return Region.GOLDEN_CITY;
        }
        Near r = nearest(rivers, riverCellsWide, x, z, null, WIDE);
        // Parsed as (near river) || (wetland > 0.3). The main river claims 240 blocks beyond its
        // half width, a tributary 120.
        if (r != null && r.d < r.hw + (r.line.index == 0 ? 240 : 120) || wetland(x, z) > 0.3) {
            return Region.RIVER_WETLANDS;
        }
        if (moundNorm(x, z) < 1.0) {
            return Region.GREAT_MOUND;
        }
        double jn = jabariNorm(x, z);
        double band = 200 + 90 * nD.fbm(x, z, 800, 2);
        // Only Jabari points beyond 0.72 of the radius can become borderland, so the highland core
        // keeps its region even near the border.
        if (bd < band && jn > 0.72) {
            return Region.BORDERLANDS;
        }
        if (jn < 1.0) {
            return Region.JABARI_HIGHLANDS;
        }
        // Peaks count only away from the pass valley, where its weight is below 0.6.
        if (peaks(x, z) > 0.5 && (northPass(x, z) < 0.60)) {
            return Region.NORTHERN_PEAKS;
        }
        if (mining(x, z) > 0.5) {
            return Region.MINING_COUNTRY;
        }
        if (grasslands(x, z) > 0.5) {
            return Region.GRASSLANDS;
        }
        // Since the city itself returned earlier, this is the ring from 1.0 to 1.2 of the city
        // norm.
        if (CityPlan.normOf(x, z) < 1.2) {
            return Region.ROYAL_VALLEY;
        }
        return savannaScore(x, z) > 0.15 ? Region.SAVANNA : Region.JUNGLE;
    }

    /** Height of the terrain outside the border, or NaN where it has none. */
    @FunctionalInterface
    public interface Outer {
        double height(double x, double z);
    }

// ------------------------------------------------------------------
// Macro lattice
// ------------------------------------------------------------------

    private static final class Tile {
        /**
         * Node (i, j) is stored at i * 17 + j, i along x and j along z; region holds the Region
         * ordinal, read back through Region.byOrdinal.
         */
        final float[] h = new float[(NODES + 1) * (NODES + 1)];
        final byte[] region = new byte[(NODES + 1) * (NODES + 1)];
    }

    /**
     * Concurrent map, so parallel reads and puts need no lock.
     */
    private final java.util.Map<Long, Tile> tiles = new java.util.concurrent.ConcurrentHashMap<>();

    private Tile tile(int tx, int tz) {
        // Packs tx into the high 32 bits and tz into the low 32; the mask keeps a negative tz from
        // sign-extending over tx. Example: tz = -1 fills only the low word.
        long key = ((long) tx << 32) ^ (tz & 0xFFFFFFFFL);
        Tile t = tiles.get(key);
        if (t != null) return t;
        t = new Tile();
        for (int i = 0; i <= NODES; i++) for (int j = 0; j <= NODES; j++) {
            // Node 16 of one tile lies on node 0 of the next, so neighbouring tiles agree along
            // their shared edge.
            double x = tx * TILE + i * NODE, z = tz * TILE + j * NODE;
            t.h[i * (NODES + 1) + j] = (float) macroHeight(x, z);
            t.region[i * (NODES + 1) + j] = (byte) macroRegion(x, z).ordinal();
        }
        // Without a lock two threads can build the same tile and the last put wins; past 6000
        // tiles the whole cache is dropped.
        if (tiles.size() > 6000) tiles.clear();
        tiles.put(key, t);
        return t;
    }

    /** Bilinear lattice read, 4-block cells. */
    double macroAt(int x, int z) {
        // floorDiv keeps negative coordinates in the right tile. Example: x = -1 gives tx = -1 and
        // local 63, so fx = 15.75, i = 15 and u = 0.75. i is at most 15, so i + 1 stays inside.
        int tx = Math.floorDiv(x, TILE), tz = Math.floorDiv(z, TILE);
        Tile t = tile(tx, tz);
        double fx = (x - tx * TILE) / (double) NODE, fz = (z - tz * TILE) / (double) NODE;
        int i = (int) fx, j = (int) fz;
        double u = fx - i, v = fz - j;
        int s = NODES + 1;
        double a = t.h[i * s + j], b = t.h[(i + 1) * s + j], c = t.h[i * s + j + 1], d = t.h[(i + 1) * s + j + 1];
        // Interpolates along x on the two rows j and j + 1, then along z.
        return (a * (1 - u) + b * u) * (1 - v) + (c * (1 - u) + d * u) * v;
    }

    /** Region of the nearest lattice node. */
    Region regionNode(int x, int z) {
        int tx = Math.floorDiv(x, TILE), tz = Math.floorDiv(z, TILE);
        Tile t = tile(tx, tz);
        // Rounds to the nearest node, which can be index 16; that is why tiles keep the extra node
        // row.
        int i = (int) Math.round((x - tx * TILE) / (double) NODE), j = (int) Math.round((z - tz * TILE) / (double) NODE);
        return Region.byOrdinal(t.region[i * (NODES + 1) + j]);
    }

// ------------------------------------------------------------------
// Per-block columns
// ------------------------------------------------------------------

    /** Everything the generator asks about one column. */
    static final class Col {
        int h;
        /**
         * Filled by compute; a road tread may reset it to dry.
         */
        int water = Integer.MIN_VALUE; // top water block Y; MIN_VALUE = dry
        int roadY = Integer.MIN_VALUE; // level the road wants, if any
        boolean bridge;
        /**
         * Region ordinal of the dithered lattice region, with the city override applied.
         */
        byte region;
        byte road; // 0 none, 1 on the road or bridge, 2 graded shoulder
        boolean lip; // at a waterfall's upper rim
    }

    /** The columns of one chunk, indexed by (x & 15) * 16 + (z & 15). */
    private static final class ChunkCols {
        final Col[] cols = new Col[256];
    }

    private final Map<Long, ChunkCols> chunkCache = new java.util.concurrent.ConcurrentHashMap<>();

    private static final int CELL = 64;

    /** The column, computing and caching its whole chunk on a miss. */
    private Col col(int x, int z) {
        // The shift floors for negatives, so x = -1 falls in chunk -1. The key uses the same
        // packing as tile keys.
        int cx = x >> 4, cz = z >> 4;
        long key = ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
        ChunkCols c = chunkCache.get(key);
        if (c == null) {
            ChunkCols n = new ChunkCols();
            for (int i = 0; i < 16; i++) for (int j = 0; j < 16; j++) {
                // Computes all 256 columns with roads, so later reads in the chunk are lookups.
                n.cols[i * 16 + j] = compute((cx << 4) + i, (cz << 4) + j, true);
            }
            // Like the tile cache: no lock, a race may compute a chunk twice, and everything is
            // dropped past 8192 chunks.
            if (chunkCache.size() > 8192) chunkCache.clear();
            chunkCache.put(key, n);
            c = n;
        }
        // The & 15 mask gives local 0–15 for negative coordinates too, matching the fill order
        // above.
        return c.cols[(x & 15) * 16 + (z & 15)];
    }

    public int baseHeight(int x, int z) {
        // Includes roughness, site pads, river carving and road grading once roads are ready.
        return col(x, z).h;
    }

    /** Like {@link #baseHeight}, but does not fill the chunk cache on a miss. */
    public int baseHeightPeek(int x, int z) {
        // Computes a single uncached column on a miss, so a scan over many chunks does not evict
        // or grow the chunk cache.
        long key = ((long) (x >> 4) << 32) ^ ((z >> 4) & 0xFFFFFFFFL);
        ChunkCols c = chunkCache.get(key);
        if (c != null) return c.cols[(x & 15) * 16 + (z & 15)].h;
        return compute(x, z, true).h;
    }

    /** Top water block Y, or {@code Integer.MIN_VALUE} when dry. */
    public int waterLevel(int x, int z) {
        Col c = col(x, z);
        // Water at or below the ground is reported as dry.
        return c.water > c.h ? c.water : Integer.MIN_VALUE;
    }

    /** Per-(seed,x,z) texture value in [0,1] (the patch dither). */
    public double patch(int x, int z) {
        // Noise at a 13-block scale plus a small per-column hash term centred by the 0.5 offset,
        // then clamped to [0, 1].
        double v = 0.5 + 0.75 * nD.fbm(x + 0.5, z + 0.5, 13, 2)
                + 0.12 * (WNoise.hash(seed + 7, x, z) - 0.5);
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** Region from the macro lattice alone. */
    public Region regionCoarse(int x, int z) {
        // No dither and no city override, unlike region().
        return regionNode(x, z);
    }

    /** The interpolated macro height, floored. */
    public int macroHeightAt(int x, int z) {
        // The lattice value alone, without roughness, pads, rivers or roads.
        return (int) Math.floor(macroAt(x, z));
    }

    /** Whether the column holds water above its ground. */
    public boolean isWater(int x, int z) {
        Col c = col(x, z);
        return c.water > c.h;
    }

// ------------------------------------------------------------------
// Queries
// ------------------------------------------------------------------

    public Region region(int x, int z) {
        // Dithered and overridden as computed in compute, so it can differ from regionCoarse near
        // boundaries.
        return Region.byOrdinal(col(x, z).region);
    }

    /** Whether this column sits at a waterfall's upper rim. */
    public boolean waterfallLip(int x, int z) {
        return col(x, z).lip;
    }

    /** Whether this column is claimed by a site or the capital. */
    public boolean reserved(int x, int z) {
        // The capital is tested through the city plan because its Site is not in the sites list.
        if (city.contains(x, z)) return true;
        for (Site s : sites) if (s.contains(x, z)) return true;
        return false;
    }

    /** The road under this column, or null. */
    public RoadHit road(int x, int z) {
        Col c = col(x, z);
        if (c.road == 0) return null;
        // Looks the nearest road up again for distance and direction, since the column keeps only
        // the road code; null if no road segment reaches here.
        Near n = nearest(roadLines, roadCells, x + 0.5, z + 0.5, null);
        if (n == null) return null;
        // Relies on roads and roadLines sharing indices, which road() keeps by adding to both.
        Road r = roads.get(n.line.index);
        // dx and dz are the unit direction of the matched segment, in the road's node order.
        return new RoadHit(r, n.d, c.roadY, c.bridge, n.dx, n.dz);
    }

    /**
     * The pipeline runs in a fixed order: lattice height plus roughness, site pads, river banks
     * and beds, sea flooding, road grading and region. Each step reads the height left by the one
     * before, so pads are later carved by rivers, and roads override both.
     */
    private Col compute(int x, int z, boolean withRoads) {
        Col c = new Col();
        double px = x + 0.5, pz = z + 0.5;
        double h = macroAt(x, z);

        // Fine roughness grows away from the capital and fades into the outer terrain.
        double cn = CityPlan.normOf(px, pz);
        // 0.6 blocks of roughness in the city, rising to 3.0 by city norm 1.5.
        double rough = 0.6 + 2.4 * smooth(1.0, 1.5, cn);
        // The border distance is only computed beyond this squircle radius, and only when an outer
        // hook is set.
        if (outer != null && rho(px, pz) > 4202.0) {
            double bd = borderDistance(px, pz);
            if (bd < 0) {
                rough *= 1 - smooth(0, OUTER_BLEND, -bd);
            }
        }
        h += rough * nC.fbm(px, pz, 36, 2);

        // ---- site pads: graded sites flatten the ground around their box ----
        for (Site s : sites) {
            if (!s.graded()) continue;
            double dx = Math.max(Math.max(s.x0() - px, px - (s.x1() + 1)), 0);
            double dz = Math.max(Math.max(s.z0() - pz, pz - (s.z1() + 1)), 0);
            double out = Math.hypot(dx, dz);
            double blend = 18 + s.radius() * 0.35;
            if (out < blend) h = lerp(s.y(), h, smooth(0, blend, out));
        }

        // ---- rivers: nearest segment of each river, widened into a pool below each fall ----
        double water = Integer.MIN_VALUE;
        Near[] near = new Near[rivers.size()];
        // Each river's nearest segment is found separately with a fresh Near, so the pool edits
        // below touch only this column's results.
        for (int i = 0; i < rivers.size(); i++) near[i] = nearest(rivers, riverCells, px, pz, rivers.get(i));
        // Inside a fall's pool the lower level applies, widened to the pool radius. d is scaled so
        // the pool rim maps to the channel edge, with depth at least 9 and no lip. A 3-block ring
        // just past the pool, still on the upper level and inside the channel, is flagged as the
        // lip.
        for (Fall f : falls) {
            Near n = near[f.line()];
            if (n == null) continue;
            double dc = Math.hypot(px - f.px(), pz - f.pz());
            if (dc < f.r()) {
                n.level = f.lower();
                n.hw = Math.max(n.hw, f.r());
                n.d = Math.min(n.d, dc * n.hw / f.r());
                n.depth = Math.max(n.depth, 9);
                n.vw = Math.min(n.vw, 24);
                n.lip = false;
            } else if (dc < f.r() + 3 && n.level == f.upper() && n.d < n.hw) {
                n.lip = true;
            }
        }
        // Pull high banks down towards the water and lift low ground beside it.
        for (Near n : near) if (n != null) {
            double L = n.level, hw = n.hw;
            // Ground above L + 1 is scaled towards L + 1, fully at the bank (d up to hw + 1) and
            // not at all from hw + vw. Example: L = 64, hw = 20, vw = 60, d = 50 and h = 100 give
            // a factor of about 0.54 and h of about 83.9.
            if (h > L + 1) h = L + 1 + (h - L - 1) * Math.pow(smooth(hw + 1, hw + n.vw, n.d), 0.85);
            if (h < L + 1 && n.d < hw + 34) {
                // Low ground within 34 blocks of the channel is lifted towards L + 1.2 but never
                // lowered, so banks do not dip below the water.
                h = Math.max(h, lerp(L + 1.2, h, smooth(hw + 6, hw + 34, n.d)));
            }
        }
        // Carve the channel beds and fill them with water.
        boolean lip = false;
        for (Near n : near) {
            if (n == null || n.d >= n.hw) continue;
            double q = n.d / n.hw;
            // A parabolic bed: L - 1 at the edge and L - 1 - depth on the centreline. Example: L =
            // 64, depth 5 and q = 0.5 give 63 - 3.75 = 59.25.
            double bed = n.level - 1 - n.depth * (1 - q * q);
            h = Math.min(h, bed);
            // Where channels overlap, the highest river level wins, while the bed takes the
            // lowest.
            water = Math.max(water, n.level);
            lip |= n.lip;
        }
        // Ground below sea level is flooded up to it.
        int hi = (int) Math.floor(h);
        // Flooding happens only when no river already gives water at sea level or above.
        if (hi < SEA_LEVEL && water < SEA_LEVEL) water = SEA_LEVEL;
        c.h = hi;
        c.water = water == Integer.MIN_VALUE ? Integer.MIN_VALUE : (int) water;
        c.lip = lip;

        // ---- roads: within the half width the tread (or a bridge over
        // water), out to 9 blocks a blended shoulder ----
        if (withRoads && roadsReady && !inCity(x, z)) {
            Near r = nearest(roadLines, roadCells, px, pz, null);
            if (r != null && !roadStopsAt(x, z)) {
                double hw = r.hw;
                int ry = (int) Math.round(r.level);
                boolean wet = c.water > c.h;
                // A bridge needs the deck at least 2 blocks above the water. The ground and water
                // are left alone, so the water still flows under it.
                if (r.d <= hw + 0.5 && wet && ry >= c.water + 2) {
                    c.bridge = true;
                    c.roadY = ry;
                    c.road = 1;
                } else if (r.d <= hw + 0.5) {
                    // The tread replaces the ground and clears water when dry or when the deck is
                    // above the water. Otherwise the water stays and only the road level is
                    // recorded.
                    if (!wet || ry > c.water) {
                        c.h = ry;
                        c.water = Integer.MIN_VALUE;
                    }
                    c.roadY = ry;
                    c.road = 1;
                } else if (r.d <= hw + 9 && !wet) {
                    // Shoulders apply only on dry ground out to hw + 9, blending from the deck at
                    // the tread edge to natural ground. Example: hw = 3.5 and d = 8.25 give t =
                    // 0.5, halfway.
                    double t = smooth(hw + 0.5, hw + 9, r.d);
                    c.h = (int) Math.round(lerp(ry, c.h, t));
                    c.roadY = ry;
                    c.road = 2;
                }
            }
        }

        // ---- region, dithered by a couple of blocks; only the city itself is GOLDEN_CITY ----
        int jx = (int) ((WNoise.hash(seed, x, z) - 0.5) * 5), jz = (int) ((WNoise.hash(seed + 1, x, z) - 0.5) * 5);
        Region reg = inCity(x, z) ? Region.GOLDEN_CITY : regionNode(x + jx, z + jz);
        // A dithered or lattice GOLDEN_CITY outside the city proper becomes ROYAL_VALLEY.
        if (reg == Region.GOLDEN_CITY && !inCity(x, z)) reg = Region.ROYAL_VALLEY;
        c.region = (byte) reg.ordinal();
        return c;
    }

    static boolean inCity(int x, int z) {
        return CityPlan.normOf(x + 0.5, z + 0.5) <= 1.0;
    }

    /** Roads end inside graded sites and within the radius of other sites. */
    private boolean roadStopsAt(int x, int z) {
        for (Site s : sites) {
            // Graded sites stop roads anywhere inside them; other sites stop them only where dist
            // is within the radius.
            if (s.contains(x, z) && (s.graded() || s.dist(x, z) <= s.radius())) return true;
        }
        return false;
    }

    /** Ground height without road grading. */
    int heightNoRoad(int x, int z) {
        // Used while grading roads: the terrain a road is laid on must not include roads.
        return compute(x, z, false).h;
    }

    /** Water level without road grading, or {@code Integer.MIN_VALUE} when dry. */
    int waterNoRoad(int x, int z) {
        Col c = compute(x, z, false);
        return c.water > c.h ? c.water : Integer.MIN_VALUE;
    }

    /** A sampled river or road centreline. */
    static final class Line {
        final String id;
        final int index;
        /**
         * Parallel per-sample arrays; depth and lip matter only for rivers.
         */
        final double[] x, z, level, hw, vw, depth;
        final boolean[] lip; // a waterfall follows this point
        final double reachMax; // widest reach of any point

        Line(String id, int index, double[] x, double[] z, double[] level, double[] hw, double[] vw, double[] depth, boolean[] lip) {
            this.id = id;
            this.index = index;
            this.x = x;
            this.z = z;
            this.level = level;
            this.hw = hw;
            this.vw = vw;
            this.depth = depth;
            this.lip = lip;
            double m = 0;
            // Uses the same 36-block margin as the nearest cutoff and the cell index.
            for (int i = 0; i < x.length; i++) m = Math.max(m, hw[i] + vw[i] + 36);
            this.reachMax = m;
        }
    }

    /** Result of a segment query. */
    static final class Near {
        Line line;
        /**
         * Distance from the query point to the segment.
         */
        double d;
        double level;
        double hw;
        double vw;
        double depth;
        /**
         * dx and dz hold the unit direction of the segment, zero for a degenerate one.
         */
        double dx;
        double dz;
        boolean lip;
    }

    private static long cellKey(int cx, int cz) {
        return ((long) cx << 32) ^ (cz & 0xFFFFFFFFL);
    }

    private static void index(List<Line> lines, Map<Long, int[][]> cells) {
        // Without extra reach; used for riverCells and roadCells.
        index(lines, cells, 0);
    }

    /** Lists every segment in each cell it can reach, widened by {@code extra}. */
    private static void index(List<Line> lines, Map<Long, int[][]> cells, double extra) {
        Map<Long, List<int[]>> tmp = new HashMap<>();
        for (int li = 0; li < lines.size(); li++) {
            Line l = lines.get(li);
            for (int i = 0; i + 1 < l.x.length; i++) {
                // A segment is listed in every 64-block cell its bounding box reaches, grown by
                // the wider end's hw + vw + 36 + extra. nearest reads only the query's own cell,
                // so this growth is what lets it find every segment within its cutoff. Example:
                // (0, 0) to (10, 0) with hw 20 and vw 60 gives reach 116, so cells -2..1 on each
                // axis, 16 in all.
                double reach = Math.max(l.hw[i] + l.vw[i], l.hw[i + 1] + l.vw[i + 1]) + 36 + extra;
                int x0 = (int) Math.floor((Math.min(l.x[i], l.x[i + 1]) - reach) / (double) CELL);
                int x1 = (int) Math.floor((Math.max(l.x[i], l.x[i + 1]) + reach) / (double) CELL);
                int z0 = (int) Math.floor((Math.min(l.z[i], l.z[i + 1]) - reach) / (double) CELL);
                int z1 = (int) Math.floor((Math.max(l.z[i], l.z[i + 1]) + reach) / (double) CELL);
                for (int cx = x0; cx <= x1; cx++) for (int cz = z0; cz <= z1; cz++) {
                    // Each entry is {line index, segment start index}.
                    tmp.computeIfAbsent(cellKey(cx, cz), k -> new ArrayList<>()).add(new int[] { li, i });
                }
            }
        }
        for (var e : tmp.entrySet()) cells.put(e.getKey(), e.getValue().toArray(new int[0][]));
    }

    private Near nearestOne(Line only, Map<Long, int[][]> cells, double px, double pz) {
        // Always searches the rivers list.
        return nearest(rivers, cells, px, pz, only, 0);
    }

    private Near nearest(List<Line> lines, Map<Long, int[][]> cells, double px, double pz, Line only) {
        return nearest(lines, cells, px, pz, only, 0);
    }

    private Near nearest(List<Line> all, Map<Long, int[][]> cells, double px, double pz, Line only, double extra) {
        boolean isRiver = all == rivers;
        // Only the query's own cell is read; index() has already widened each segment into all
        // cells within reach.
        int[][] segs = cells.get(cellKey((int) Math.floor(px / (double) CELL), (int) Math.floor(pz / (double) CELL)));
        if (segs == null) return null;
        Near best = null;
        double bestD = Double.MAX_VALUE;
        for (int[] s : segs) {
            Line l = all.get(s[0]);
            if (only != null && l != only) continue;
            int i = s[1];
            double ax = l.x[i], az = l.z[i], bx = l.x[i + 1], bz = l.z[i + 1];
            double vx = bx - ax, vz = bz - az, len2 = vx * vx + vz * vz;
            // Projects onto the segment and clamps t to [0, 1], so points past either end measure
            // to the nearer endpoint.
            double t = len2 < 1e-9 ? 0 : ((px - ax) * vx + (pz - az) * vz) / len2;
            t = t < 0 ? 0 : t > 1 ? 1 : t;
            double qx = ax + vx * t, qz = az + vz * t;
            double d = Math.hypot(px - qx, pz - qz);
            double hw = l.hw[i] + (l.hw[i + 1] - l.hw[i]) * t;
            double vw = l.vw[i] + (l.vw[i + 1] - l.vw[i]) * t;
            // Ranked by distance from the channel edge, not the centreline. Example: 30 blocks
            // from a river with hw 25 (score 5) beats 12 blocks from one with hw 5 (score 7).
            double score = d - hw;
            // Segments whose reach hw + vw + 36 + extra does not cover the point are ignored, so
            // null means nothing is close.
            if (score < bestD && d < hw + vw + 36 + extra) {
                bestD = score;
                if (best == null) best = new Near();
                best.line = l;
                best.d = d;
                best.hw = hw;
                best.vw = vw;
                best.depth = l.depth[i] + (l.depth[i + 1] - l.depth[i]) * t;
                // River water stays flat along a segment; road levels are interpolated.
                best.level = isRiver ? l.level[i] : l.level[i] + (l.level[i + 1] - l.level[i]) * t;
                // Only the downstream part of a lip segment is flagged, so the rim sits next to
                // the drop.
                best.lip = isRiver && l.lip[i] && t > 0.55;
                double len = Math.sqrt(len2);
                best.dx = len < 1e-9 ? 0 : vx / len;
                best.dz = len < 1e-9 ? 0 : vz / len;
            }
        }
        return best;
    }

    /** The nearest river channel at a point, or null when no river is near. */
    public RiverHit river(double x, double z) {
        // Picks the river whose channel edge is nearest, by the same d - hw rule as nearest.
        Near best = null;
        for (Line l : rivers) {
            Near n = nearestOne(l, riverCells, x, z);
            if (n != null && (best == null || n.d - n.hw < best.d - best.hw)) best = n;
        }
        if (best == null) return null;
        double q = Math.min(1, best.d / best.hw);
        // Same bed shape as compute, with q clamped to 1, so outside the channel the bed is
        // reported as level - 1.
        int bed = (int) Math.floor(best.level - 1 - best.depth * (1 - q * q));
        // The level is truncated to an int.
        return new RiverHit(best.line.id, best.d, best.hw, (int) best.level, bed, best.dx, best.dz);
    }

    public RiverHit river(int x, int z) {
        // Queries the column centre.
        return river(x + 0.5, z + 0.5);
    }

// ------------------------------------------------------------------
// The rivers
// ------------------------------------------------------------------
// Control: {x, z, level, hw, vw, depth}. A drop in level between two
// control points makes a waterfall.

    private static double[] controlPoint(double x, double z, double level, double hw, double vw, double depth) {
        return new double[] { x, z, level, hw, vw, depth };
    }

    /** A waterfall: its point, pool centre (px, pz), pool radius and the levels above and below. */
    record Fall(int line, double x, double z, double px, double pz, double r, double upper, double lower) {}

    private final List<Fall> falls = new ArrayList<>();

    /**
     * A lip flag marks the last sample before a drop. Because the meander taper is 0 at t = 0, the
     * following sample sits exactly on the lower control point. Example: the main river's drop
     * from 102 to 70 gives a fall at (-1762, 428) with r = 30 + 5 = 35 and its pool 17.5 blocks
     * further along.
     */
    private void findFalls() {
        for (Line l : rivers)
            for (int i = 0; i + 1 < l.x.length; i++) {
                if (!l.lip[i]) continue;
                double dx = l.x[i + 1] - l.x[i], dz = l.z[i + 1] - l.z[i], len = Math.max(1e-6, Math.hypot(dx, dz));
                double r = l.hw[i + 1] + 5;
                falls.add(new Fall(l.index, l.x[i + 1], l.z[i + 1], l.x[i + 1] + dx / len * r * 0.5, l.z[i + 1] + dz / len * r * 0.5, r, l.level[i], l.level[i + 1]));
            }
    }

    /** Waterfalls as {x, z, upper level, lower level}. */
    public List<double[]> falls() {
        // Copies the records into arrays so callers cannot change the internal list.
        List<double[]> out = new ArrayList<>();
        for (Fall f : falls) out.add(new double[] { f.x(), f.z(), f.upper(), f.lower() });
        return out;
    }

    /**
     * Rivers are added in index order 0 to 3. Each level drop between control points becomes a
     * fall. The main river drops from 102 to 70 at (-1762, 428), the warrior_falls site centre.
     * The Jabari and 'steps' rivers each have three drops, the south river three smaller ones.
     */
    private void buildRivers() {
        // ---- main river ----
        rivers.add(river("main", 0, 30, new double[][] {
                controlPoint(-2620, 340, 102, 85, 50, 8),
                controlPoint(-2400, 420, 102, 15, 50, 4),
                controlPoint(-2100, 470, 102, 16, 45, 4),
                controlPoint(-1880, 445, 102, 24, 26, 4),
                controlPoint(-1762, 428, 70, 30, 22, 9),
                controlPoint(-1640, 400, 70, 20, 30, 5),
                controlPoint(-1460, 335, 64, 19, 50, 5),
                controlPoint(-1000, 268, 64, 19, 60, 5),
                controlPoint(-500, 300, 64, 20, 60, 5),
                controlPoint(0, 268, 64, 21, 60, 5),
                controlPoint(500, 300, 64, 21, 60, 5),
                controlPoint(1000, 272, 64, 21, 60, 5),
                controlPoint(1520, 322, 64, 22, 70, 5),
                controlPoint(1880, 385, 63, 30, 60, 5),
                controlPoint(2260, 380, 63, 245, 60, 8),
                controlPoint(2600, 340, 63, 170, 60, 7),
                controlPoint(2880, 300, 63, 120, 60, 6)}));

        // ---- Jabari tributary ----
        rivers.add(river("jabari", 1, 18, new double[][] {
                controlPoint(-1560, -2150, 158, 26, 30, 6),
                controlPoint(-1650, -1800, 158, 9, 40, 3),
                controlPoint(-1720, -1450, 128, 13, 30, 7),
                controlPoint(-1800, -1050, 128, 10, 40, 3),
                controlPoint(-1830, -700, 100, 13, 30, 7),
                controlPoint(-1780, -300, 100, 11, 40, 3),
                controlPoint(-1720, 40, 70, 15, 30, 7),
                controlPoint(-1630, 300, 70, 13, 40, 3),
                controlPoint(-1600, 395, 70, 14, 30, 4)}));

        // ---- southern tributary ----
        rivers.add(river("south", 2, 18, new double[][] {
                controlPoint(150, 2480, 92, 24, 30, 6),
                controlPoint(250, 2100, 92, 8, 40, 3),
                controlPoint(420, 1700, 80, 11, 35, 6),
                controlPoint(650, 1250, 80, 10, 40, 3),
                controlPoint(900, 900, 72, 12, 35, 6),
                controlPoint(1150, 620, 72, 12, 40, 3),
                controlPoint(1420, 425, 64, 13, 40, 5),
                controlPoint(1525, 325, 64, 14, 40, 4)}));

        // ---- down the eastern steps ----
        rivers.add(river("steps", 3, 14, new double[][] {
                controlPoint(4020, 760, 156, 26, 30, 6),
                controlPoint(3820, 700, 156, 10, 40, 3),
                controlPoint(3610, 650, 156, 12, 30, 4),
                controlPoint(3530, 628, 123, 16, 26, 8),
                controlPoint(3420, 600, 123, 11, 40, 3),
                controlPoint(3350, 585, 123, 12, 30, 4),
                controlPoint(3285, 566, 91, 16, 26, 8),
                controlPoint(3180, 535, 91, 12, 40, 3),
                controlPoint(3100, 505, 91, 13, 30, 4),
                controlPoint(3030, 470, 63, 24, 30, 6),
                controlPoint(2930, 400, 63, 60, 40, 6)}));
    }

    /** Samples a Catmull-Rom river through the control points with a noise meander. */
    private Line river(String id, int index, double meander, double[][] ctrl) {
        // Segment k runs from control k to k + 1, with its neighbours clamped at the ends for the
        // spline tangents.
        List<double[]> pts = new ArrayList<>();
        List<Boolean> lips = new ArrayList<>();
        int n = ctrl.length;
        double sAcc = 0;
        double[] prev = null;
        for (int k = 0; k + 1 < n; k++) {
            double[] p0 = ctrl[Math.max(0, k - 1)], p1 = ctrl[k], p2 = ctrl[k + 1], p3 = ctrl[Math.min(n - 1, k + 2)];
            double segLen = Math.hypot(p2[0] - p1[0], p2[1] - p1[1]);
            // About one sample per 8 blocks, at least 2; a 400-block segment gets 50 samples.
            int steps = Math.max(2, (int) (segLen / 8));
            boolean fallAhead = p2[2] < p1[2];
            // s stops before steps, so t < 1; the next segment's t = 0 sample, or the final
            // appended point, supplies the segment's end.
            for (int s = 0; s < steps; s++) {
                double t = (double) s / steps;
                double x = catmullRom(p0[0], p1[0], p2[0], p3[0], t);
                double z = catmullRom(p0[1], p1[1], p2[1], p3[1], t);
                if (prev != null) sAcc += Math.hypot(x - prev[0], z - prev[1]);
                prev = new double[] { x, z };
                double distFall = Math.min(t * segLen, (1 - t) * segLen);
                // The meander fades to 0 within 160 blocks of either control point, so falls and
                // confluences land exactly on their control points. The first and last segments
                // also fade over their outer thirds.
                double taper = smooth(0, 160, distFall) * (k == 0 ? smooth(0, 1, t * 3) : 1) * (k == n - 2 ? smooth(0, 1, (1 - t) * 3) : 1);
                if (k == n - 2 && id.equals("main")) taper = 0; // the main river's last stretch runs straight
                // Noise is read along the accumulated arc length, offset per river by index *
                // 1000, and pushed perpendicular to the segment chord.
                double off = meander * nD.fbm(sAcc, index * 1000, 380, 2) * taper;
                double dx = p2[0] - p1[0], dz = p2[1] - p1[1], len = Math.max(1e-6, Math.hypot(dx, dz));
                x += -dz / len * off;
                z += dx / len * off;
                // Half width and depth ease with smoothstep, while reach width changes linearly.
                double hw = lerp(p1[3], p2[3], smooth(0, 1, t)), vw = lerp(p1[4], p2[4], t), dep = lerp(p1[5], p2[5], smooth(0, 1, t));
                pts.add(new double[] { x, z, p1[2], hw, vw, dep });
                // Only the last sample of a segment ending lower is a lip, so findFalls puts each
                // fall at the start of the next segment.
                lips.add(fallAhead && s == steps - 1);
            }
        }
        double[] last = ctrl[n - 1];
        // The final control point is added as is, with no meander.
        pts.add(new double[] { last[0], last[1], last[2], last[3], last[4], last[5] });
        lips.add(false);
        int m = pts.size();
        double[] xs = new double[m], zs = new double[m], lv = new double[m], hw = new double[m], vw = new double[m], dp = new double[m];
        boolean[] lp = new boolean[m];
        for (int i = 0; i < m; i++) {
            double[] q = pts.get(i);
            xs[i] = q[0];
            zs[i] = q[1];
            lv[i] = q[2];
            hw[i] = q[3];
            vw[i] = q[4];
            dp[i] = q[5];
            lp[i] = lips.get(i);
        }
        return new Line(id, index, xs, zs, lv, hw, vw, dp, lp);
    }

    private static double catmullRom(double p0, double p1, double p2, double p3, double t) {
        double t2 = t * t, t3 = t2 * t;
        // Uniform Catmull-Rom: t = 0 gives p1 and t = 1 gives p2, so the curve passes through
        // every node.
        return 0.5 * (2 * p1 + (-p0 + p2) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t2 + (-p0 + 3 * p1 - 3 * p2 + p3) * t3);
    }

    // ------------------------------------------------------------------
    // Sites
    // ------------------------------------------------------------------

    /** Registers a site, optionally jittered by the seed, at its averaged ground level. */
    private void site(String id, String type, String owner, int cx, int cz, int r,
                      boolean graded, int jitter, int minYBelow) {
        if (jitter > 0) {
            // The shift comes from a hash of the seed and the id's hashCode, so a site moves by up
            // to the jitter in each direction, the same way every time for a given seed.
            cx += (int) ((WNoise.hash(seed, id.hashCode(), 1) - 0.5) * 2 * jitter);
            cz += (int) ((WNoise.hash(seed, id.hashCode(), 2) - 0.5) * 2 * jitter);
        }
        int y = siteGround(cx, cz, r);
        // minYBelow: MIN_VALUE keeps the ground level, 0 means 0, otherwise that many blocks below it.
        int ms = minYBelow == Integer.MIN_VALUE ? y : minYBelow == 0 ? 0 : y - minYBelow;
        // The bounding square spans r blocks each way from the centre.
        Site s = new Site(id, type, owner, cx, cz, r,
                cx - r, cz - r, cx + r, cz + r, y, graded, ms);
        sites.add(s);
        siteById.put(id, s);
    }

    /** Average macro height over the site, held just above a nearby river and never below 65. */
    private int siteGround(int cx, int cz, int r) {
        double sum = 0;
        int n = 0;
        // Samples a grid over the middle half of the site. Example: r = 110 gives step 27 and
        // offsets -55, -28, -1, 26 and 53, so 25 samples; r = 25 gives step 6 and again 25.
        int step = Math.max(4, r / 4);
        for (int dx = -r / 2; dx <= r / 2; dx += step) {
            for (int dz = -r / 2; dz <= r / 2; dz += step) {
                sum += macroAt(cx + dx, cz + dz);
                n++;
            }
        }
        double y = sum / n;
        RiverHit h = river(cx, cz);
        if (h != null && h.dist() < r + h.halfWidth() + 20) {
            // Near a river the ground is clamped to between 2 and 4 blocks above the water.
            // Example: level 64 turns 75 into 68 and 60 into 66.
            y = Math.max(h.level() + 2, Math.min(y, h.level() + 4));
        }
        // A floor of 65 keeps sites above sea level before rounding.
        return (int) Math.round(Math.max(y, 65));
    }

// {id, type, owner, cx, cz, r, graded (0/1), jitter, minYBelow}
    public static final Object[][] PLAN = {
            {"warrior_falls", "warrior_falls", "WR", -1762, 428, 170, 0, 0, Integer.MIN_VALUE},
            {"great_mound", "great_mound", "WR", 1500, 1500, 430, 0, 0, 0},
            {"mound_labs", "mound_labs", "WR", 2080, 1470, 95, 1, 0, 60},
            {"mining_town", "mining_town", "WR", 900, 1000, 140, 1, 0, Integer.MIN_VALUE},
            {"herb_sanctuary", "herb_sanctuary", "WR", -1650, 1250, 70, 0, 0, 40},
            {"jabari_stronghold", "jabari_stronghold", "WR", -1350, -1650, 120, 1, 0, Integer.MIN_VALUE},
            // ---- river villages ----
            {"river_village_1", "river_village", "WR", 1720, 300, 110, 1, 0, Integer.MIN_VALUE},
            {"river_village_2", "river_village", "WR", 2150, 120, 100, 1, 0, Integer.MIN_VALUE},
            {"river_village_3", "river_village", "WR", 2420, 640, 100, 1, 0, Integer.MIN_VALUE},
            // ---- border villages ----
            {"border_village_1", "border_village", "WR", -2600, -120, 110, 1, 0, Integer.MIN_VALUE},
            {"border_village_2", "border_village", "WR", 150, -2620, 110, 1, 0, Integer.MIN_VALUE},
            {"border_village_3", "border_village", "WR", 2150, -2350, 110, 1, 0, Integer.MIN_VALUE},
            {"border_village_4", "border_village", "WR", -250, 2650, 110, 1, 0, Integer.MIN_VALUE},
            // ---- farms ----
            {"farm_village_1", "farm_village", "WR", 250, 1600, 140, 1, 0, Integer.MIN_VALUE},
            {"farm_village_2", "farm_village", "WR", 700, 2050, 120, 1, 0, Integer.MIN_VALUE},
            {"merchant_village", "merchant_village", "WR", -1150, 1150, 130, 1, 0, Integer.MIN_VALUE},
            // ---- jungle shrines ----
            {"jungle_shrine_1", "jungle_shrine", "WR", -1350, 1650, 25, 0, 40, Integer.MIN_VALUE},
            {"jungle_shrine_2", "jungle_shrine", "WR", -2050, 850, 25, 0, 40, Integer.MIN_VALUE},
            {"jungle_shrine_3", "jungle_shrine", "WR", -650, -1550, 25, 0, 40, Integer.MIN_VALUE},
            {"jungle_shrine_4", "jungle_shrine", "WR", 1300, -1450, 25, 0, 40, Integer.MIN_VALUE},
            // ---- jungle ruins ----
            {"jungle_ruin_1", "jungle_ruin", "WR", -2250, 1450, 40, 0, 40, Integer.MIN_VALUE},
            {"jungle_ruin_2", "jungle_ruin", "WR", 650, -1850, 40, 0, 40, Integer.MIN_VALUE},
            // ---- stations ----
            {"station_west", "station", "WR", -1650, -255, 40, 1, 0, Integer.MIN_VALUE},
            {"station_jabari", "station", "WR", -1420, -1340, 40, 1, 0, Integer.MIN_VALUE},
            {"station_north", "station", "WR", 150, -1490, 40, 1, 0, Integer.MIN_VALUE},
            {"station_border_n", "station", "WR", 280, -2330, 40, 1, 0, Integer.MIN_VALUE},
            {"station_river", "station", "WR", 1880, -130, 40, 1, 0, Integer.MIN_VALUE},
            {"station_mound", "station", "WR", 1362, 682, 40, 1, 0, Integer.MIN_VALUE},
            {"station_labs", "station", "WR", 2190, 1230, 40, 1, 0, Integer.MIN_VALUE},
            {"station_south", "station", "WR", 410, 1370, 40, 1, 0, Integer.MIN_VALUE},
            {"station_border_s", "station", "WR", 70, 2360, 40, 1, 0, Integer.MIN_VALUE},

            // ---- outer villages, kraals, forts and quarries ----
            {"border_village_5","border_village","WR",-3700,  -170,110,1,0,Integer.MIN_VALUE},
            {"border_village_6","border_village","WR",  210,-3740,110,1,0,Integer.MIN_VALUE},
            {"border_village_7","border_village","WR", 3060,-3330,110,1,0,Integer.MIN_VALUE},
            {"border_village_8","border_village","WR", -350, 3780,110,1,0,Integer.MIN_VALUE},
            {"herder_kraal_1", "herder_kraal", "WR", -3350, 700, 90, 1, 60, Integer.MIN_VALUE},
            {"herder_kraal_2", "herder_kraal", "WR", -3150, -1100, 90, 1, 60, Integer.MIN_VALUE},
            {"herder_kraal_3", "herder_kraal", "WR", 900, 3000, 90, 1, 60, Integer.MIN_VALUE},
            {"herder_kraal_4", "herder_kraal", "WR", -1300, 3250, 90, 1, 60, Integer.MIN_VALUE},
            {"peak_fort_1",    "peak_fort", "WR", -380, -3260, 60, 0, 0, Integer.MIN_VALUE},
            {"peak_fort_2",    "peak_fort", "WR", 800, -3300, 60, 0, 0, Integer.MIN_VALUE},
            {"peak_fort_3",    "peak_fort", "WR", 1900, -3150, 60, 0, 0, Integer.MIN_VALUE},
            {"quarry_town_1",  "quarry_town", "WR", 2650, 2600, 120, 1, 0, Integer.MIN_VALUE},
            {"quarry_town_2",  "quarry_town", "WR", 3350, 1850, 120, 1, 0, Integer.MIN_VALUE},
            {"river_village_4","river_village","WR", 3440,  560, 90,  1, 0, Integer.MIN_VALUE},
            {"river_village_5","river_village","WR", 3200,  590, 80,  1, 0, Integer.MIN_VALUE},
            // ---- waystations ----
            {"waystation_west",      "waystation", "WR", -3150,  -150, 36, 1, 0, Integer.MIN_VALUE},
            {"waystation_north",     "waystation", "WR",   150,-3050, 36, 1, 0, Integer.MIN_VALUE},
            {"waystation_northeast", "waystation", "WR", 2500,-2650, 36, 1, 0, Integer.MIN_VALUE},
            {"waystation_south",     "waystation", "WR",  -150, 3150, 36, 1, 0, Integer.MIN_VALUE},
            {"waystation_east",      "waystation", "WR", 2700,  150, 36, 1, 0, Integer.MIN_VALUE},
            {"waystation_mines",     "waystation", "WR", 2250, 2050, 36, 1, 0, Integer.MIN_VALUE},
    };

    private void buildSites() {
        // Each PLAN row is unboxed in column order; a graded value of 1 means graded.
        for (Object[] r : PLAN) site((String) r[0], (String) r[1], (String) r[2],
                (int) r[3], (int) r[4], (int) r[5], (int) r[6] == 1, (int) r[7], (int) r[8]);
        // The capital is registered by id only; it is not part of the site list.
        Site c = new Site("golden_city", "golden_city", "WC", 0, 0, 1400,
                -1400, -1000, 1400, 1000, 74, false, 74);
        // Registered by id only, so site pads, road stops and sitesTouching, which all iterate
        // sites, leave it out.
        siteById.put(c.id(), c);
    }

// ------------------------------------------------------------------
// The road network
// ------------------------------------------------------------------

    /** Adds a road through the nodes; a road leaving a city gate registers that gate. */
    private void road(List<CityPlan.Gate> gates, String id, int width, String from, String to, int[]... nodes) {
        int n = nodes.length;
        int[] xs = new int[n];
        int[] zs = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = nodes[i][0];
            zs[i] = nodes[i][1];
        }
        Road r = new Road(id, width, xs, zs, from, to);
        // Read before the add, so the index equals this road's position in roads and in roadLines.
        int index = roads.size();
        this.roads.add(r);
        // Only the first road from a gate registers it, at its first node and road-free ground
        // height; later roads from the same gate reuse it.
        if (from.startsWith("gate_") && gates.stream().noneMatch(g -> g.id().equals(from)))
            gates.add(new CityPlan.Gate(from, xs[0], zs[0], heightNoRoad(xs[0], zs[0]), id));
        // Catmull-Rom through the nodes with a meander of 14·fbm·sin(π·t),
        // perpendicular to the segment.
        List<double[]> pts = new ArrayList<>();
        for (int k = 0; k + 1 < n; k++) {
            int[] p0 = nodes[Math.max(0, k - 1)], p1 = nodes[k], p2 = nodes[k + 1], p3 = nodes[Math.min(n - 1, k + 2)];
            double segLen = Math.hypot(p2[0] - p1[0], p2[1] - p1[1]);
            // About one sample per 6 blocks, at least 2.
            int steps = Math.max(2, (int) (segLen / 6));
            for (int s = 0; s < steps; s++) {
                double t = (double) s / steps;
                double x = catmullRom(p0[0], p1[0], p2[0], p3[0], t);
                double z = catmullRom(p0[1], p1[1], p2[1], p3[1], t);
                // sin(pi * t) is 0 at each node, so roads that share a node meet there exactly.
                double w = 14 * nA.fbm(x, z + index * 977, 260, 2) * Math.sin(Math.PI * t);
                double dx = p2[0] - p1[0], dz = p2[1] - p1[1], len = Math.max(1e-6, Math.hypot(dx, dz));
                pts.add(new double[] { x - dz / len * w, z + dx / len * w });
            }
        }
        pts.add(new double[] { nodes[n - 1][0], nodes[n - 1][1] });
        int m = pts.size();
        double[] xs2 = new double[m], zs2 = new double[m], y = new double[m], hw = new double[m], vw = new double[m], dp = new double[m];
        double[] wet = new double[m];
        for (int i = 0; i < m; i++) {
            xs2[i] = pts.get(i)[0];
            zs2[i] = pts.get(i)[1];
            int bx = (int) Math.floor(xs2[i]), bz = (int) Math.floor(zs2[i]);
            // Sampled without road grading, since the road network is still being built.
            y[i] = heightNoRoad(bx, bz);
            int w = waterNoRoad(bx, bz);
            wet[i] = (w == Integer.MIN_VALUE) ? Double.NaN : w;
            hw[i] = width * 0.5;
            // A fixed reach of 10, so each road affects the index out to half width + 10 + 36.
            vw[i] = 10;
        }
        // Smooth the ground profile, keep the deck 4 above any water, and
        // limit the change to 2 blocks per sample.
        double[] sm = new double[m];
        for (int i = 0; i < m; i++) {
            double s = 0;
            int c = 0;
            for (int j = Math.max(0, i - 5); j <= Math.min(m - 1, i + 5); j++) {
                // An 11-sample moving average; wet samples count as at least 4 above the water, so
                // a crossing pulls the deck up ahead of it.
                s += Double.isNaN(wet[j]) ? y[j] : Math.max(y[j], wet[j] + 4);
                c++;
            }
            sm[i] = s / c;
            if (!Double.isNaN(wet[i])) sm[i] = Math.max(sm[i], wet[i] + 4);
        }
        double g = 2.0;
        for (int pass = 0; pass < 3; pass++) {
            // The raising sweeps run first, so dips are filled before peaks are cut. Example: [70,
            // 80] becomes [78, 80]. Slopes end up within 2 blocks per sample of about 6 blocks.
            for (int i = 1; i < m; i++) sm[i] = Math.max(sm[i], sm[i - 1] - g);
            for (int i = m - 2; i >= 0; i--) sm[i] = Math.max(sm[i], sm[i + 1] - g);
            for (int i = 1; i < m; i++) sm[i] = Math.min(sm[i], sm[i - 1] + g);
            for (int i = m - 2; i >= 0; i--) sm[i] = Math.min(sm[i], sm[i + 1] + g);
            // The water clearance is applied again after each pass, since the lowering sweeps can
            // pull a deck down over water.
            for (int i = 0; i < m; i++) if (!Double.isNaN(wet[i])) sm[i] = Math.max(sm[i], wet[i] + 4);
        }
        // Roads have no channel depth, and the lip array stays all false.
        for (int i = 0; i < m; i++) dp[i] = 0;
        roadLines.add(new Line(id, index, xs2, zs2, sm, hw, vw, dp, new boolean[m]));
    }

    /** The road network, in build order; the order gives each road its index. */
    private void buildRoads(List<CityPlan.Gate> gates) {
// ---- from the city gates ----
        road(gates, "west", 7, "gate_west", "border_village_1",
                new int[] { -1400, -60 }, new int[] { -1700, -140 }, new int[] { -2050, -110 },
                new int[] { -2380, -130 }, new int[] { -2600, -120 });
        // Starts on a node of the west road, so the two meet without a gap.
        road(gates, "falls", 5, "station_west", "warrior_falls",
                new int[] { -1700, -140 }, new int[] { -1770, 100 }, new int[] { -1790, 300 });
        road(gates, "jabari", 5, "gate_northwest", "jabari_stronghold",
                new int[] { -1050, -660 }, new int[] { -1250, -950 }, new int[] { -1300, -1250 },
                new int[] { -1350, -1560 });
        road(gates, "north", 7, "gate_north", "border_village_2",
                new int[] { 0, -1000 }, new int[] { 60, -1500 }, new int[] { 120, -2000 },
                new int[] { 150, -2500 }, new int[] { 150, -2620 });
        road(gates, "northeast", 5, "gate_northeast", "border_village_3",
                new int[] { 1050, -660 }, new int[] { 1300, -1100 }, new int[] { 1600, -1650 },
                new int[] { 1950, -2100 }, new int[] { 2150, -2350 });
        road(gates, "east", 7, "gate_east", "river_village_2",
                new int[] { 1400, -40 }, new int[] { 1650, 60 }, new int[] { 1950, 110 },
                new int[] { 2150, 120 });
        road(gates, "riverside", 5, "gate_southeast", "river_village_1",
                new int[] { 1150, 570 }, new int[] { 1400, 520 }, new int[] { 1700, 380 });
        // gate_southeast is already registered by riverside, so the mound road reuses that gate.
        road(gates, "mound", 7, "gate_southeast", "mound_labs",
                new int[] { 1150, 570 }, new int[] { 1250, 760 }, new int[] { 1500, 950 },
                new int[] { 1850, 1150 }, new int[] { 2080, 1470 });
        road(gates, "mine", 7, "station_mound", "mining_town",
                new int[] { 1250, 760 }, new int[] { 1050, 880 }, new int[] { 900, 1000 });
        road(gates, "south", 7, "gate_south", "border_village_4",
                new int[] { 0, 1000 }, new int[] { 150, 1300 }, new int[] { 200, 1420 },
                new int[] { 250, 1600 }, new int[] { 300, 1850 }, new int[] { 0, 2300 }, new int[] { -250, 2650 });
        road(gates, "farms", 5, "farm_village_1", "farm_village_2",
                new int[] { 250, 1600 }, new int[] { 450, 1820 }, new int[] { 700, 2050 });

// ---- on to the outer border villages ----
        road(gates, "west_out", 7, "border_village_1", "border_village_5",
                new int[] { -2600, -120 }, new int[] { -2900, -150 }, new int[] { -3150, -150 },
                new int[] { -3450, -160 }, new int[] { -3700, -170 });
        road(gates, "north_out", 7, "border_village_2", "border_village_6",
                new int[] { 150, -2620 }, new int[] { 160, -2900 }, new int[] { 150, -3050 },
                new int[] { 190, -3400 }, new int[] { 210, -3740 });
        road(gates, "northeast_out", 5, "border_village_3", "border_village_7",
                new int[] { 2150, -2350 }, new int[] { 2500, -2650 }, new int[] { 2800, -3000 },
                new int[] { 3060, -3330 });
        road(gates, "south_out", 7, "border_village_4", "border_village_8",
                new int[] { -250, 2650 }, new int[] { -180, 2950 }, new int[] { -150, 3150 },
                new int[] { -260, 3500 }, new int[] { -350, 3780 });

        // Runs up the eastern steps; its deck is limited to 2 blocks per sample, so it rises
        // across the risers on graded ramps.
        road(gates, "steps", 5, "river_village_3", "river_village_4",
                new int[] { 2420, 640 }, new int[] { 2700, 150 }, new int[] { 2950, 260 },
                new int[] { 3200, 640 }, new int[] { 3440, 660 });
        road(gates, "mines_out", 5, "mound_labs", "quarry_town_1",
                new int[] { 2080, 1470 }, new int[] { 2250, 2050 }, new int[] { 2450, 2350 },
                new int[] { 2650, 2600 });

// ---- outer spurs from the waystations ----
        road(gates, "kraals_west", 5, "waystation_west", "herder_kraal_1",
                new int[] { -3150, -150 }, new int[] { -3250, 250 }, new int[] { -3330, 560 },
                new int[] { -3380, 640 });
        road(gates, "kraals_north", 5, "waystation_west", "herder_kraal_2",
                new int[] { -3150, -150 }, new int[] { -3120, -600 }, new int[] { -3100, -980 });
        road(gates, "peaks_east", 5, "waystation_north", "peak_fort_3",
                new int[] { 150, -3050 }, new int[] { 500, -3180 }, new int[] { 800, -3240 },
                new int[] { 1300, -3160 }, new int[] { 1840, -3110 });
        road(gates, "peaks_west", 5, "waystation_north", "peak_fort_1",
                new int[] { 150, -3050 }, new int[] { -120, -3160 }, new int[] { -320, -3230 });
        road(gates, "kraals_south", 5, "waystation_south", "herder_kraal_4",
                new int[] { -150, 3150 }, new int[] { -700, 3230 }, new int[] { -1260, 3268 });
        road(gates, "kraals_southeast", 5, "waystation_south", "herder_kraal_3",
                new int[] { -150, 3150 }, new int[] { 400, 3100 }, new int[] { 820, 3030 });
        road(gates, "quarry_east", 5, "waystation_mines", "quarry_town_2",
                new int[] { 2250, 2050 }, new int[] { 2800, 1960 }, new int[] { 3230, 1860 });
        // The last road and the only one from gate_southwest, which it registers.
        road(gates, "southwest", 5, "gate_southwest", "herb_sanctuary",
                new int[] { -1050, 660 }, new int[] { -1150, 900 }, new int[] { -1150, 1150 },
                new int[] { -1400, 1230 }, new int[] { -1650, 1250 });
    }
}
