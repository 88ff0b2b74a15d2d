package com.melmelix.quantum.realm;

import com.melmelix.world.realm.RealmNoise;

/**
 * Static geography of the Quantum Realm.
 *
 * <p>Continuous noise is hostile to landmarks, so this world is <em>cellular</em>:
 * large jittered cells each get a region from a weighted deck, and near any
 * hand-placed {@link Anchor} the cell's blend is overruled. That gives us the
 * best of both — a continent of countryside where nothing repeats for long, and
 * each named place still sitting exactly where its quest coordinates say.
 *
 * <p>The route uses a rotated frame: U points from spawn toward the old gate,
 * V runs across it (see {@link #routeT} / {@link #route}).
 */
public final class QuantumLayout {

    private QuantumLayout() {}

    // ─── The playable route ──────────────────────────────────────────
    //
    // The old gate (1408,-1440) fixes the direction of the route frame.
    //
    public static final int    OLD_CHRONO_X    = 1408, OLD_CHRONO_Z = -1440;
    public static final int    CHRONO_X        = 5376, CHRONO_Z     = -5936;   // cell (5,-6)
    public static final int    CHRONO_Y        = 68;
    public static final int    CHRONO_R        = 1088;                    // cell core
    public static final double CHRONO_DIST     = Math.hypot(CHRONO_X, CHRONO_Z);

    // ── Construct Ward — the lab ──────────────────────────────────────
    public static final int CONSTRUCT_X = 640, CONSTRUCT_Z = -4400;
    public static final int CONSTRUCT_Y = 70;
    public static final int CONSTRUCT_R = 312;                    // cell core
    /** The carved flat disc under the lab (must exceed CONSTRUCT_R so the
     *  bowl's rim base is buried, never hovering) — also the zone test. */
    public static final int CONSTRUCT_FLAT_R = 324;               // core + 12-block verge
    /** Flat-to-natural transition band beyond the flat disc (rim never hits air). */
    public static final int CONSTRUCT_EASE   = 60;
    public static final int CONSTRUCT_CLEAR_R  = 400;             // flora asked this far off
    public static final int CONSTRUCT_BIOME_R  = 600;             // whole cell reads as the grove

    //  Neo City — the hanging skyline above the Pillar Void
    public static final int NEOCITY_X = 4150, NEOCITY_Z = -4900;
    public static final int NEOCITY_R      = 200;                 // cell core
    public static final int NEOCITY_CLEAR_R  = 236;               // deco clears the skirt trusses
    public static final int NEOCITY_BIOME_R  = 470;               // abyss blocks read as the Pillar Void
    public static final int NEOCITY_FLOOR_Y = 6;
    public static final int NEOCITY_DECK_Y = 96;

    public static final double KEEP_R0 = 560;
    public static final double KEEP_R1 = 760;
    public static final double HOME_CORE = 340;
    public static final int[] LANTERNREST = {364, -780};
    public static final int[] GLOWMERE    = {1439, -1433};
    public static final int[] FACETSPIRE  = {1763, -2727};
    public static final int[] CINDERHOOK  = {1953, -3951};
    public static final int[] WRECK       = {2704, -4995};
    public static final int[] RUSTMAW     = {4580, -2280};

    //  Nanite Reef 
    // Off-route biome (cell -2,0).
    public static final int NANITE_X = -1450, NANITE_Z = 700;
    public static final int NANITE_R = 380;            // biome blocks around it

    // Unit vectors of the route frame: U toward the old gate, V perpendicular.
    public static final double UX = OLD_CHRONO_X / Math.hypot(OLD_CHRONO_X, OLD_CHRONO_Z);
    public static final double UZ = OLD_CHRONO_Z / Math.hypot(OLD_CHRONO_X, OLD_CHRONO_Z);
    /**
     * V is U rotated a quarter turn, so (U, V) is orthonormal and route(routeT(p), s) lands s
     * blocks to the side of p's projection.
     */
    public static final double VX = -UZ, VZ = UX;

    /** Signed distance along the route; negative is the walk back to spawn. */
    public static double routeT(double x, double z)        { return x * UX + z * UZ; }

    /** The point t along the route and s to one side of it. */
    public static double[] route(double t, double s) {
        return new double[] { t * UX + s * VX, t * UZ + s * VZ };
    }

    // ─── Anchors ─────────────────────────────────────────────────────
    /** A hand-placed region disc. {@code wander} scales the noise wobble applied
     *  to the fade band; zero keeps the edge a clean circle. */
    public record Anchor(QuantumRegion region, double x, double z, double r, double fade, double wander) {
        public Anchor(QuantumRegion region, double x, double z, double r, double fade) {
            // The default wobble is 0.8 of the fade band.
            this(region, x, z, r, fade, 0.8);
        }
    }

    /** Domain warp applied to the position before the cell lookup. */
    private static final double WARP_SCALE = 380;
    private static final double WARP = 300;

    /** Falloff of the boundary blend; seeds farther than 6× this past the nearest are ignored. */
    private static final double BLEND = 30;

    /** Share of cells dealt from WORLDS instead of the weighted pool. */
    private static final double WORLD_SHARE = 0.21;
    private static final QuantumRegion[] WORLDS = {
            QuantumRegion.FUNGAL_CATHEDRAL, QuantumRegion.OSSUARY_SANDS, QuantumRegion.ORB_SHOALS,
            QuantumRegion.PILLAR_VOID,      QuantumRegion.FUNGAL_CATHEDRAL, QuantumRegion.OSSUARY_SANDS,
            QuantumRegion.ORB_SHOALS,
    };

    // ─── The cell grid ───────────────────────────────────────────────
    /** Cell size in blocks. */
    public static final int CELL = 1000;

    private static final long S_WX = 16001L, S_WZ = 16002L;   // the warp field
    private static final long S_CELL = 16003L;                 // region deck
    private static final long S_JX = 16004L, S_JZ = 16005L;    // a seed's place in its cell
    private static final long S_AN = 16006L;                   // wander flavour for anchors

    /**
     * At 1100 this stays within CHRONO_BIOME_R (1128), so the flat disc sits inside the area that
     * reads as the machine.
     */
    public static final int CHRONO_FLAT_R    = CHRONO_R + 12;     // core + 12-block verge
    /** Flat-to-natural transition band beyond the flat disc. */
    public static final int CHRONO_EASE      = 60;
    public static final int CHRONO_CLEAR_R   = 1198;              // flora asked this far off
    public static final int CHRONO_BIOME_R   = 1128;              // whole cell reads as the machine
    public static final int CHRONO_REACH_R   = 1848;
    // ─── Anchored places ─────────────────────────────────────────────
    public static final Anchor[] ANCHORS = {
            new Anchor(QuantumRegion.AMBER_TENDRILS, -1180, -330, 330, 130),
            new Anchor(QuantumRegion.FLOATING_MESAS, 1290, 330, 360, 130),
            new Anchor(QuantumRegion.TIDAL_EXPANSE,   560, 1260, 350, 130),
            new Anchor(QuantumRegion.AMBER_HOLLOWS,  -420, -1280, 330, 130),
            new Anchor(QuantumRegion.FUNGAL_CATHEDRAL, -1500, -1500, 360, 130),
            new Anchor(QuantumRegion.OSSUARY_SANDS,  2050,  1150, 380, 140),
            new Anchor(QuantumRegion.ORB_SHOALS,     2250, -420, 340, 130),
            new Anchor(QuantumRegion.NANITE_REEF,    -1450,  700, 380, 140),
            new Anchor(QuantumRegion.PRISMATIC_PLAIN, LANTERNREST[0], LANTERNREST[1], 250, 110),
            new Anchor(QuantumRegion.SPORE_MEADOW,    GLOWMERE[0], GLOWMERE[1], 300, 120),
            new Anchor(QuantumRegion.SHARDWOOD,       FACETSPIRE[0], FACETSPIRE[1], 280, 120),
            new Anchor(QuantumRegion.QUICKSTEP_FLATS, CINDERHOOK[0], CINDERHOOK[1], 300, 120),
            new Anchor(QuantumRegion.SPORE_MEADOW,    WRECK[0] - 120, WRECK[1] + 120, 240, 100, 0),
            new Anchor(QuantumRegion.GRAVEWELL,       WRECK[0] + 144, WRECK[1] - 149, 120, 80, 0),
            new Anchor(QuantumRegion.PROBABILITY_SEA,  3440, -5220, 230, 110),
            new Anchor(QuantumRegion.SCARLET_WASTES,   RUSTMAW[0], RUSTMAW[1], 330, 140),
            // the spawn grove
            new Anchor(QuantumRegion.GILDED_GROVE,     0, 0,    560, 200, 1.0),
            new Anchor(QuantumRegion.SHATTERED_REACH,          5376, -5936,    1848, 180),
            new Anchor(QuantumRegion.PILLAR_VOID,   4150, -4900,    470, 130, 0.6),
            new Anchor(QuantumRegion.CHRONOPOLIS,   5376, -5936,   1128, 120, 0.5),
            // the lab's grove
            new Anchor(QuantumRegion.GILDED_GROVE,  640, -4400,       600, 150, 0.5),
    };

    public record City(String id, Faction faction, int x, int z, int r) {}
    public enum Faction { LUMARI, SPINDLE, SCRAPJAW }
    public static final City[] CITIES = {
            new City("glowmere",  Faction.LUMARI,   GLOWMERE[0], GLOWMERE[1], 60),
            new City("facetspire",Faction.SPINDLE,  FACETSPIRE[0], FACETSPIRE[1], 58),
            new City("rustmaw",   Faction.SCRAPJAW, RUSTMAW[0], RUSTMAW[1], 72),
    };

    // ─── Regions that the deck can deal a cell ───────────────────────
    /** The weighted deck of regions a pool cell can be dealt; weights in POOL_W. */
    private static final QuantumRegion[] POOL = {
            /* common */
            QuantumRegion.PRISMATIC_PLAIN,  QuantumRegion.AMBER_TENDRILS,
            QuantumRegion.VIOLET_CANYON,    QuantumRegion.LATTICE_VOID,
            QuantumRegion.STILL_HOUR,       QuantumRegion.PROBABILITY_SEA,
            /* breathe */
            QuantumRegion.SHARDWOOD,        QuantumRegion.SPORE_MEADOW,
            QuantumRegion.DRIFT_ISLES,      QuantumRegion.QUICKSTEP_FLATS,
            QuantumRegion.GRAVEWELL,        QuantumRegion.GALE_REACH,
            /* rarities */
            QuantumRegion.SCARLET_WASTES,   QuantumRegion.GILDED_GROVE,
            /* verticals */
            QuantumRegion.FLOATING_MESAS,   QuantumRegion.TIDAL_EXPANSE,
            QuantumRegion.AMBER_HOLLOWS,
    };
    /**
     * Must stay the same length and order as POOL. The sum here is 26.0.
     */
    private static final double[] POOL_W = {
            1.6, 1.5, 1.5, 1.0, 1.0, 2.4,
            1.7, 1.7, 1.6, 1.3, 1.2, 1.6,
            1.3, 1.2,
            2.0, 1.8, 1.6,
    };
    private static final double POOL_SUM;
    static { double s = 0; for (double w : POOL_W) s += w; POOL_SUM = s; }

    /** Discs kept clear of decoration: centre x, centre z, radius. */
    public static final double[][] KEEP_CLEAR = {
            { CONSTRUCT_X, CONSTRUCT_Z, CONSTRUCT_CLEAR_R },
            { NEOCITY_X, NEOCITY_Z, NEOCITY_CLEAR_R },
    };

    public static boolean keptClear(double x, double z, double margin) {
        for (double[] k : KEEP_CLEAR) {
            double dx = x - k[0], dz = z - k[1], r = k[2] + margin;
            // The test is a strict less-than on squared distance, so a point exactly on r + margin
            // is not kept clear. A negative margin shrinks the discs.
            if (dx * dx + dz * dz < r * r) return true;
        }
        return false;
    }

    private static final long S_WORLD = 16007L;

    /** The region dealt to a cell: a WORLDS entry for a WORLD_SHARE of cells,
     *  otherwise a weighted pick from the pool. */
    public static QuantumRegion cellRegion(int gx, int gz) {
        double q = RealmNoise.hash(gx, gz, S_WORLD);
        // q/WORLD_SHARE maps [0, 0.21) onto [0, 1) to pick an entry evenly. Min clamps a rounding
        // edge at the top. Repeated entries in WORLDS raise that region's share; PILLAR_VOID
        // appears once out of seven.
        if (q < WORLD_SHARE) return WORLDS[Math.min(WORLDS.length - 1, (int) (q / WORLD_SHARE * WORLDS.length))];
        // r starts in [0, POOL_SUM) and each pool weight is subtracted in turn. For example, a
        // hash of 0.05 gives about 1.3 and lands on PRISMATIC_PLAIN (1.6). The fallback return
        // only catches floating rounding.
        double r = RealmNoise.hash(gx, gz, S_CELL) * POOL_SUM;
        for (int i = 0; i < POOL.length; i++) {
            r -= POOL_W[i];
            if (r < 0) return POOL[i];
        }
        return POOL[POOL.length - 1];
    }

    /** Where this cell's seed lives: jittered within the middle 70% of its box. */
    public static double[] cellCenter(int gx, int gz) {
        return new double[] {
                gx * CELL + CELL * (0.15 + 0.7 * RealmNoise.hash(gx, gz, S_JX)),
                gz * CELL + CELL * (0.15 + 0.7 * RealmNoise.hash(gx, gz, S_JZ)),
        };
    }

    /** True when the point lies within some anchor's widest reach plus 60 blocks. */
    private static boolean anchored(double x, double z) {
        for (Anchor a : ANCHORS) {
            double dx = x - a.x, dz = z - a.z;
            // The reach is kept in step with the loop in wide(). Changing either the fade term or
            // the wander term means changing both places.
            double r = a.r + a.fade * (1 + a.wander) + 60;
            if (dx * dx + dz * dz < r * r) return true;
        }
        return false;
    }

    /** Fills {@code w} with per-region weights at (x, z): the blended cell map,
     *  with anchors laid over it. */
    static void wide(double x, double z, float[] w) {
        // The warp offset is (fbm − 0.5)·WARP, up to about ±150 blocks per axis, assuming fbm
        // returns values in [0, 1].
        double wx = x + (RealmNoise.fbm(x, z, WARP_SCALE, 2, S_WX) - 0.5) * WARP;
        double wz = z + (RealmNoise.fbm(x, z, WARP_SCALE, 2, S_WZ) - 0.5) * WARP;

        // Math.floor keeps negative coordinates in the right cell: −1 / 1000 → −1, not 0.
        int gx = (int) Math.floor(wx / CELL), gz = (int) Math.floor(wz / CELL);
        double[] d = new double[9];
        QuantumRegion[] reg = new QuantumRegion[9];
        double dmin = Double.MAX_VALUE;
        for (int i = -1, k = 0; i <= 1; i++) for (int j = -1; j <= 1; j++, k++) {
            double[] c = cellCenter(gx + i, gz + j);
            d[k] = Math.hypot(wx - c[0], wz - c[1]);
            reg[k] = cellRegion(gx + i, gz + j);
            dmin = Math.min(dmin, d[k]);
        }
        // Distances are taken relative to the nearest seed, so a boundary sits
        // where two seeds are equidistant.
        double sum = 0, acc[] = new double[w.length];
        for (int k = 0; k < 9; k++) {
            // Falloff is exp(-e/BLEND): a seed 30 blocks farther than the nearest gets weight
            // ~0.37, and past 180 blocks (6×BLEND) it is skipped. The nearest seed always has e =
            // 0 and weight 1, so sum is never zero and the division below is safe from NaN.
            double e = d[k] - dmin;
            if (e > 6 * BLEND) continue;
            double v = Math.exp(-e / BLEND);
            // acc is indexed by region ordinal, so w must be at least as long as QuantumRegion's
            // constant count. Two neighbouring cells dealt the same region add up rather than
            // compete.
            acc[reg[k].ordinal()] += v;
            sum += v;
        }
        for (int i = 0; i < w.length; i++) w[i] = (float) (acc[i] / sum);

        // ── Anchors ──
        if (!anchored(x, z)) return;
        // Anchors feel only a small share of the warp.
        double ax = x + (wx - x) * 0.17, az = z + (wz - z) * 0.17;
        // One shared wobble tap, sampled lazily.
        double wob = Double.NaN;
        for (Anchor a : ANCHORS) {
            double ad = Math.hypot(ax - a.x, az - a.z);
            // The cheap reject uses the widest possible reach (wobble at +1 pushes the edge out by
            // fade×wander). After the wobble is applied the real edge is r + fade, checked again
            // below.
            if (ad >= a.r + a.fade * (1 + a.wander)) continue;
            if (a.wander > 0) {
                // The wobble is sampled at the raw (x, z), not the partly warped point, and is
                // shared by every anchor at this position. It is drawn only once some anchor with
                // wander > 0 is in range, so points away from such anchors skip the fbm call.
                if (Double.isNaN(wob)) wob = RealmNoise.fbm(x, z, 130, 3, S_AN) * 2 - 1;
                ad += wob * a.fade * a.wander;
                if (ad >= a.r + a.fade) continue;
            }
            // s is 1 inside r and falls to 0 across the fade band. Because each anchor rescales
            // all weights by (1 − s) and then adds s, the weights keep summing to 1, and anchors
            // later in ANCHORS overrule earlier ones where they overlap.
            double s = 1 - QuantumRegions.smooth(a.r, a.r + a.fade, ad);
            // scale every weight down, then give the anchor's region the freed share
            for (int i = 0; i < w.length; i++) w[i] *= (float) (1 - s);
            w[a.region.ordinal()] += (float) s;
        }
    }

    /** The centre of the cell nearest the origin (within ±14 cells) that is
     *  dealt {@code region} and still reads as it there; null if none. */
    public static double[] nearestCell(QuantumRegion region) {
        double[] best = null;
        double bd = Double.MAX_VALUE;
        for (int gx = -14; gx <= 14; gx++) {
            for (int gz = -14; gz <= 14; gz++) {
                if (cellRegion(gx, gz) != region) continue;
                double[] c = cellCenter(gx, gz);
                double d = c[0] * c[0] + c[1] * c[1];
                // A cell can be dealt the region yet be painted over by an anchor at its seed. The
                // second test drops such cells, so a null result means none of the 29×29 cells
                // qualified.
                if (d < bd && QuantumRegions.at(c[0], c[1]) == region) {
                    bd = d;
                    best = c;
                }
            }
        }
        return best;
    }

    public static City cityAt(double x, double z, double margin) {
        for (City c : CITIES) {
            // The first matching city in CITIES order wins. The result is null when the point is
            // near none of them.
            if (Math.hypot(x - c.x, z - c.z) < c.r + margin) return c;
        }
        return null;
    }

    public static double constructDist(double x, double z) {
        return Math.hypot(x - CONSTRUCT_X, z - CONSTRUCT_Z);
    }

    public static boolean nearConstruct(double x, double z, double margin) {
        return constructDist(x, z) < CONSTRUCT_R + margin;
    }

    public static double neoCityDist(double x, double z) {
        return Math.hypot(x - NEOCITY_X, z - NEOCITY_Z);
    }

    public static double chronoDist(double x, double z) {
        return Math.hypot(x - CHRONO_X, z - CHRONO_Z);
    }

    public static boolean nearChronopolis(double x, double z, double margin) {
        return chronoDist(x, z) < CHRONO_R + margin;
    }
}
