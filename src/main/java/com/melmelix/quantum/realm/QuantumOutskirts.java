package com.melmelix.quantum.realm;

import com.melmelix.world.realm.RealmNoise;

/**
 * The outskirts: four regions laid in bands along the outward axis, in order Ash Wastes,
 * Blood Canyon, Burning Badlands, then the Infernal Depths nearest the brink. This class
 * blends their weights into a column, shapes their ground, fills their columns and
 * places their small structures.
 */
public final class QuantumOutskirts {
    private QuantumOutskirts() {}

    // ---- Regions, depth-ordered along the outward axis ------------------------------

    public static final int ASH      = QuantumRegion.ASH_WASTES.ordinal();
    public static final int BLOOD    = QuantumRegion.BLOOD_CANYON.ordinal();
    public static final int BURN     = QuantumRegion.BURNING_BADLANDS.ordinal();
    public static final int INFERNAL = QuantumRegion.INFERNAL_DEPTHS.ordinal();

    // ---- Axes: outward is opposite the layout's u axis; the side axis is perpendicular

    public static final double OX = -QuantumLayout.UX, OZ = -QuantumLayout.UZ;   // outward
    /**
     * The side axis is the outward axis turned a quarter turn, so outward() and side() form an
     * orthonormal frame as long as (UX, UZ) is a unit vector.
     */
    public static final double PX = -OZ, PZ = OX;                                // sideways

    /** Outward depths of the band boundaries. */
    public static final double T0      = 1600.0;   // origin of site offsets
    public static final double T_START = 2420.0;   // blend begins
    public static final double T_ASH   = 2450.0;   // Ash Wastes band begins
    public static final double T_BLOOD = 2820.0;
    public static final double T_BURN  = 3220.0;
    public static final double T_INFERNAL = 3620.0, T_BRINK = 4520.0;

    public static final int ABYSS_LAVA = 9;

    /** Half-width of the smooth step between neighbouring bands. */
    private static final double BAND_BLEND = 45.0;
    /** Noise seeds for the band warp and the side dither. */
    private static final long S_W = 26101L;
    private static final long S_S = 26102L;

    /** Z offset of the caldera from Hell's Maw. */
    public static final int CALDERA_DZ = 132;

    public static double outward(double x, double z) { return x * OX + z * OZ; }
    public static double side(double x, double z)    { return x * PX + z * PZ; }

    // ---- Sites: named landmarks placed by outward depth and side offset -------------

    /** A named outskirts site: world position, radius and deck height. */
    public record Site(String id, int x, int z, int r, int deck) {}

    /**
     * The array is built when the class initialises, after the axis constants above it. The
     * caldera calls site() again for hellmaw's position and shifts only world z, not along the
     * outward axis.
     */
    public static final Site[] SITES = {
        site("brokenspur", /*t=*/  905,  40,  46, 67),  // Ash
        site("redgulch",   /*t=*/1385, -30,  52, 56),  // Blood
        site("pyres_rest", /*t=*/1805,  50,  50, 68),  // Burning
        site("hellmaw",    /*t=*/2330,   0,  64, 62),  // Infernal
        // Caldera: Hell's Maw shifted along z.
        new Site("caldera", site("hellmaw", 2330, 0, 64, 62).x,
                            site("hellmaw", 2330, 0, 64, 62).z + CALDERA_DZ, 42, 62),
    };

    /**
     * Depths are given relative to T0, so brokenspur at t=905 sits at outward 2505, inside the Ash
     * band (2450 to 2820), and hellmaw at 2330 sits at 3930, inside the Infernal band.
     */
    private static Site site(String id, double t, double s, int r, int deck) {
        double[] p = at(T0 + t, s);
        return new Site(id, (int) Math.round(p[0]), (int) Math.round(p[1]), r, deck);
    }

    public static double[] at(double outward, double side) {
        return new double[] { OX * outward + PX * side, OZ * outward + PZ * side };
    }

    /**
     * This returns the first site with a matching id, or null for an unknown id.
     */
    public static Site site(String id) {
        for (Site s : SITES) if (s.id.equals(id)) return s;
        return null;
    }

    /** The site whose ring (widened by margin) contains (x,z), or null. */
    public static Site siteAt(double x, double z, double margin) {
        // This is a cheap reject before the distance scan. On overlapping rings the earlier site
        // in SITES wins.
        if (outward(x, z) < T_START - 200) return null;
        for (Site s : SITES) {
            if (Math.hypot(x - s.x, z - s.z) < s.r + margin) return s;
        }
        return null;
    }

    /** True near the construct or any site pad. */
    public static boolean siteNear(double x, double z, double margin) {
        if (QuantumLayout.constructDist(x, z) < 400 + margin) return true;
        return siteAt(x, z, margin) != null;
    }

    // ---- The band and its blend -----------------------------------------------------

    /** Half-width of the band around its centreline; grows with depth. */
    static double halfWidth(double t) { return 420 + 0.42 * Math.max(0, t - T_START); }

    /** Where a column reads the band from — dithered, so the edge is never a line. */
    private static double warpT(double x, double z) {
        return outward(x, z) + (RealmNoise.fbm(x, z, 210, 2, S_W) - 0.5) * 120;
    }

    /** How strongly the outskirts hold this column, 0..1. */
    static double strength(double x, double z, double tw) {
        // Strength ramps from 0 at outward 2360 to 1 at 2450, then fades sideways between hw-90
        // and hw+70. At t=3420 hw is 840.
        if (tw < T_START - 60) return 0;
        double s = Math.abs(side(x, z) + (RealmNoise.fbm(x, z, 260, 2, S_S) - 0.5) * 160);
        double hw = halfWidth(tw);
        return QuantumRegions.smooth(T_START - 60, T_START + 30, tw)
                * (1 - QuantumRegions.smooth(hw - 90, hw + 70, s));
    }

    /** Cheap test: far enough outward for the outskirts to matter. */
    public static boolean near(double x, double z) { return outward(x, z) > T_START - 160; }

    /** Overlay the four regions into a column's weights, scaled by the band strength. */
    static void apply(double x, double z, float[] w) {
        // Weights are first scaled by 1-k and then receive k spread over the four bands. If w
        // summed to 1 before, it still sums to 1.
        if (!near(x, z)) return;
        double tw = warpT(x, z);
        double k = strength(x, z, tw);
        if (k <= 0.0005) return;
        double[] band = new double[4];
        // MAX_VALUE is a sentinel that leaves the Infernal band open-ended. Ash has no lower edge
        // either.
        double[] edge = { T_ASH, T_BLOOD, T_BURN, T_INFERNAL, Double.MAX_VALUE };
        double sum = 0;
        for (int i = 0; i < 4; i++) {
            double lo = i == 0 ? Double.NEGATIVE_INFINITY : edge[i];
            band[i] = (i == 0 ? 1 : QuantumRegions.smooth(lo - BAND_BLEND, lo + BAND_BLEND, tw))
                    * (i == 3 ? 1 : 1 - QuantumRegions.smooth(edge[i + 1] - BAND_BLEND, edge[i + 1] + BAND_BLEND, tw));
            sum += band[i];
        }
        for (int i = 0; i < w.length; i++) w[i] *= (float) (1 - k);
        int[] ord = { ASH, BLOOD, BURN, INFERNAL };
        // Dividing by sum makes the four band shares add to exactly k even where the smooth steps
        // overlap.
        for (int i = 0; i < 4; i++) w[ord[i]] += (float) (k * band[i] / sum);
    }

    /** How far (x,z) is past the brink, 0..1; 0 before it. */
    public static double brink(double x, double z) {
        if (!near(x, z)) return 0;
        // The brink uses its own finer noise, independent of warpT, and ramps to full over 26
        // blocks.
        double tw = outward(x, z) + (RealmNoise.fbm(x, z, 90, 3, 26103) - 0.5) * 70;
        if (tw < T_BRINK) return 0;
        return strength(x, z, tw) * QuantumRegions.smooth(T_BRINK, T_BRINK + 26, tw);
    }

    // ---- Ground -----------------------------------------------------------------------

    static double groundOf(int region, int x, int z) {
        if (region == ASH) {
            double dune = Math.sin((x * 0.6 - z * 0.8) / 13
                    + RealmNoise.fbm(x, z, 70, 2, 26110) * 5) * 2.2;     // dune ripple
            return 65 + RealmNoise.fbm(x, z, 110, 3, 26111) * 9 - 4 + dune;
        }
        if (region == BLOOD)    return groundBlood(x, z);
        if (region == BURN) {
            double butte = QuantumRegions.smooth(0.66, 0.70, RealmNoise.fbm(x, z, 70, 3, 26112)) * 12;
            return 66 + RealmNoise.fbm(x, z, 80, 3, 26113) * 7 - 3 + butte;
        }
        if (region == INFERNAL) return groundInfernal(x, z);
        return 66;  // fallback for other regions
    }

    /** Blood Canyon: mesa plateaus cut by winding canyons, terraced on the walls. */
    static double groundBlood(int x, int z) {
        double plateau = 82 + RealmNoise.fbm(x, z, 90, 3, 26114) * 8;
        double c = RealmNoise.ridge(x + RealmNoise.fbm(x, z, 60, 2, 26115) * 50, z, 150, 26116);
        double cut = QuantumRegions.smooth(0.80, 0.88, c);
        double floor = 50 + RealmNoise.fbm(x, z, 40, 2, 26117) * 4;
        double g = plateau + (floor - plateau) * cut;
        // Terrace walls partly: floor g to a multiple of 6 and keep 30% of the rest. For g=71 the
        // step is 66 and the result is 67.5. Only the transition zone (cut between 0.05 and 0.95)
        // is stepped.
        double step = Math.floor(g / 6) * 6;                 // 6-block steps on the walls
        return cut > 0.05 && cut < 0.95 ? step + (g - step) * 0.3 : g;
    }

    /** Infernal Depths: rolling ground with a sunken river bed and volcanoes. */
    static double groundInfernal(int x, int z) {
        double g = 60 + RealmNoise.fbm(x, z, 90, 3, 26118) * 9 - 3;
        // This noise and its seeds are repeated in column(), so the lava band there lines up with
        // this trough. Both must change together.
        double river = RealmNoise.ridge(x, z + RealmNoise.fbm(x, z, 80, 2, 26119) * 60, 170, 26120);
        g -= QuantumRegions.smooth(0.90, 0.95, river) * 7;   // trough for the lava band
        return g + volcano(x, z);
    }

    // ---- Volcanoes: one cell function shared by the ground plane and the columns ----

    public static final int VOLCANO_CELL = 230;

    /** Cone height above the base ground at (x,z): at most one jittered volcano per
     *  {@link #VOLCANO_CELL} grid cell, with a crater dipping below the rim. */
    static double volcano(int x, int z) {
        // The 3x3 neighbour scan is needed because a centre is jittered 50 to 179 blocks into its
        // 230-block cell and a radius reaches 77. A cone can therefore spill into the next cell.
        int gx = Math.floorDiv(x, VOLCANO_CELL), gz = Math.floorDiv(z, VOLCANO_CELL);
        double best = 0;
        for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) {
            int[] v = volcanoOf(gx + i, gz + j);
            if (v == null) continue;
            double d = Math.hypot(x + 0.5 - v[0], z + 0.5 - v[1]), r = v[2], hgt = v[3];
            double crater = r * 0.22;
            if (d >= r) continue;
            double cone = hgt * Math.pow(1 - d / r, 1.4);
            // Inside the crater (22% of the radius) the height is held at the rim value and then
            // dips up to 10 blocks toward the centre. For r=50 and h=40 the crater radius is 11
            // and the rim is about 40*0.78^1.4, roughly 28.
            if (d < crater) cone = hgt * Math.pow(1 - crater / r, 1.4) - 10 * (1 - d / crater);
            best = Math.max(best, cone);
        }
        return best;
    }

    /** The cell's volcano: {x, z, radius, height}, or null when the rolls skip it. */
    static int[] volcanoOf(int gx, int gz) {
        // Every roll comes from a hash of the cell, so repeated calls from volcano, craterLava and
        // structures see the same volcano. The vetoes below are re-run on each call.
        if (RealmNoise.hash(gx, gz, 26121) > 0.55) return null;            // roughly half the cells
        int x = gx * VOLCANO_CELL + 50 + (int) (RealmNoise.hash(gx, gz, 26122) * 130);
        int z = gz * VOLCANO_CELL + 50 + (int) (RealmNoise.hash(gx, gz, 26123) * 130);
        int r = 48 + (int) (RealmNoise.hash(gx, gz, 26124) * 30);
        double tw = outward(x, z);
        // Vetoes: too shallow, too close to the brink, too weak a band, or near a site.
        if (tw < T_INFERNAL + 60 || tw > T_BRINK - r - 40) return null;
        if (strength(x, z, tw) < 0.9) return null;
        if (siteNear(x, z, r + 30)) return null;
        int h = 34 + (int) (RealmNoise.hash(gx, gz, 26125) * 22);
        return new int[] { x, z, r, h };
    }

    /** The lava level inside the crater of the volcano covering (x,z), or -1. */
    static int craterLava(int x, int z) {
        int gx = Math.floorDiv(x, VOLCANO_CELL), gz = Math.floorDiv(z, VOLCANO_CELL);
        for (int i = -1; i <= 1; i++) for (int j = -1; j <= 1; j++) {
            int[] v = volcanoOf(gx + i, gz + j);
            if (v == null) continue;
            double d = Math.hypot(x + 0.5 - v[0], z + 0.5 - v[1]);
            double crater = v[2] * 0.22;
            // The lava level is 60 plus the rim height, less 5, taken from the base the cone
            // formula assumes. The first matching cell in scan order wins.
            if (d < crater) return (int) Math.round(60 + v[3] * Math.pow(1 - crater / v[2], 1.4) - 5);
        }
        return -1;
    }

    /** Blend a surface height toward the construct's floor, the brink's low ground and
     *  the site decks. */
    static double flatten(double g, int x, int z) {
        double cd = QuantumLayout.constructDist(x, z);
        // The ground is fully levelled to 70 within 324 blocks and blended out by 384. This test
        // returns before the brink and the sites are considered.
        if (cd < 384) {   // around the construct: level to 70
            double t = 1 - QuantumRegions.smooth(384 - 60, 384, cd);
            return g + (70 - g) * t;
        }
        if (!near(x, z)) return g;
        double b = brink(x, z);
        // Past the brink, heights are pulled toward 2 in proportion to the brink depth.
        if (b > 0) g += (2 - g) * b;   // past the brink the ground drops away
        // Sites are applied in array order, each pulling toward its deck. It is full height inside
        // r and blends out over 18 blocks, so a later overlapping site pulls last.
        for (Site s : SITES) {
            double d = Math.hypot(x + 0.5 - s.x, z + 0.5 - s.z);
            if (d < s.r + 18) {
                double t = 1 - QuantumRegions.smooth(s.r, s.r + 18, d);
                g += (s.deck - g) * t;
            }
        }
        return g;
    }

    // ---- Columns ------------------------------------------------------------------------

    /** Fill one column for the four outskirts regions. Returns false for other regions. */
    static boolean column(byte[] c, int lx, int lz, int x, int z, int g,
                          QuantumRegion r, float[] w) {
        int o = r.ordinal();
        // The ordinal range test depends on the four regions being consecutive in QuantumRegion.
        if (o < ASH || o > INFERNAL) return false;
        boolean pad = siteNear(x, z, 4);
        // Past the brink, the column is rewritten as low rock with lava up to y=9, and surface
        // styling is skipped.
        if (brink(x, z) > 0.5) {   // past the brink: low rock under a wash of lava
            for (int y = 1; y <= g; y++) QuantumShape.set(c, lx, y, lz, y < g - 1 ? 59 : 60);
            for (int y = g + 1; y <= 9; y++) QuantumShape.set(c, lx, y, lz, 61);
            return true;
        }
        if (o == ASH) {
            for (int depth = 0; depth <= 4; depth++) {
                int b;
                if (depth == 0) {
                    b = hash(x, z, 26130) < 0.04 ? 85
                      : RealmNoise.fbm(x, z, 18, 2, 26131) > 0.62 ? 55 : 54;
                } else b = depth < 3 ? 54 : 56;
                if (depth == 0 && !pad && RealmNoise.ridge(x, z, 40, 26132) > 0.965) b = 58;
                QuantumShape.set(c, lx, g - depth, lz, b);
            }
        } else if (o == BLOOD) {
            // Blood columns are filled up to 48 blocks down so that canyon walls show strata. The
            // other regions only lay 5 surface blocks.
            int lo = Math.max(1, g - 48);
            for (int y = lo; y <= g; y++) {
                int depth = g - y, b;
                if (depth == 0 && g < 62) {                    // canyon floor
                    if (hash(x, z, 26133) < 0.08 || RealmNoise.fbm(x, z, 12, 2, 26134) > 0.7)
                        b = 74;
                    else b = 63;
                } else if (depth == 0) {                       // mesa caps
                    b = RealmNoise.fbm(x, z, 20, 2, 26135) > 0.6 ? 66 : 64;
                } else if (depth < 3 && g < 62) b = 62;        // fill under the floor
                else b = band(y, x, z);                        // the rock strata
                QuantumShape.set(c, lx, y, lz, b);
            }
        } else if (o == BURN) {
            boolean fissure = !pad && RealmNoise.ridge(x, z, 34, 26136) > 0.955;
            for (int depth = 0; depth <= 4; depth++) {
                int b;
                if (depth == 0) {
                    if (fissure) b = 60;
                    else if (hash(x, z, 26137) < 0.05) b = 75;
                    else b = RealmNoise.fbm(x, z, 16, 2, 26138) > 0.58 ? 62 : 59;
                } else b = depth < 3 ? 59 : 57;
                QuantumShape.set(c, lx, g - depth, lz, b);
            }
            // Fissure cores get lava on top; elsewhere a rare block with 72 above it.
            if (fissure && RealmNoise.ridge(x, z, 34, 26136) > 0.975) {
                QuantumShape.set(c, lx, g, lz, 61);
            } else if (!pad && !fissure && hash(x, z, 26139) < 0.012) {
                QuantumShape.set(c, lx, g, lz, 62);
                QuantumShape.set(c, lx, g + 1, lz, 72);
            }
        } else if (o == INFERNAL) {
            double river = RealmNoise.ridge(x, z + RealmNoise.fbm(x, z, 80, 2, 26119) * 60,
                    170, 26120);
            for (int depth = 0; depth <= 4; depth++) {
                double f = RealmNoise.fbm(x, z, 22, 2, 26140);
                int b = depth == 0 ? (hash(x, z, 26141) < 0.03 ? 60
                                    : f > 0.64 ? 57 : f < 0.36 ? 71 : 62)
                      : depth < 3 ? 62 : 59;
                QuantumShape.set(c, lx, g - depth, lz, b);
            }
            // Crater lava first, then the river's lava band, then rare vents.
            int lava = craterLava(x, z);
            if (lava > g) {
                for (int y = g + 1; y <= lava; y++) QuantumShape.set(c, lx, y, lz, 61);
                QuantumShape.set(c, lx, g, lz, 60);
            } else if (!pad && river > 0.92) {
                // Lava level from the ground before the river trough was cut.
                int lv = (int) Math.round(groundInfernal(x, z)
                        + QuantumRegions.smooth(0.9, 0.95, river) * 7) - 3;
                for (int y = g + 1; y <= Math.min(lv, g + 4); y++)
                    QuantumShape.set(c, lx, y, lz, 61);
                if (lv > g) QuantumShape.set(c, lx, g, lz, 60);
            } else if (!pad && hasFumarole(x, z) && QuantumShape.get(c, lx, g, lz) == 71) {
                QuantumShape.set(c, lx, g + 1, lz, 73);
            }
        }
        return true;
    }

    /** Rare vent roll for an Infernal column. */
    private static boolean hasFumarole(int x, int z) {
        return hash(x, z, 26142) < 0.01;
    }

    /** Rock strata: an 11-block cycle, offset by noise. */
    static int band(int y, int x, int z) {
        // This gives an 11-block strata cycle shifted by up to ±2 blocks of noise. floorMod keeps
        // k in 0..10 for low y.
        int k = Math.floorMod(y + (int) Math.round(RealmNoise.fbm(x, z, 60, 2, 26143) * 4), 11);
        return k <= 2 ? 64 : k == 3 ? 65 : k <= 5 ? 66 : k == 6 ? 62
             : k <= 8 ? 64 : k == 9 ? 67 : 65;
    }

    private static double hash(long x, long z, long seed) {
        return RealmNoise.hash(x, z, seed);
    }

    // ---- Structures: at most one per 24-block cell ---------------------------------

    private static final int GROW_CELL = 24;

    static void structures(byte[] c, int x0, int z0, int[] ground, float[][] ws) {
        // The chunk is skipped only when its centre and two diagonal points 24 blocks out are all
        // short of the band.
        if (!near(x0 + 8, z0 + 8) && !near(x0 - 24, z0 - 24) && !near(x0 + 40, z0 + 40)) return;
        // Every cell whose structure could reach into this chunk.
        int gx0 = Math.floorDiv(x0 - 12, GROW_CELL), gz0 = Math.floorDiv(z0 - 12, GROW_CELL);
        int gx1 = Math.floorDiv(x0 + 28, GROW_CELL), gz1 = Math.floorDiv(z0 + 28, GROW_CELL);
        for (int gx = gx0; gx <= gx1; gx++) for (int gz = gz0; gz <= gz1; gz++) {
            if (hash(gx, gz, 26150) > 0.42) continue;   // fewer than half the cells get one
            int sx = gx * GROW_CELL + 3 + (int) (hash(gx, gz, 26151) * 18);
            int sz = gz * GROW_CELL + 3 + (int) (hash(gx, gz, 26152) * 18);
            // No structure goes on a site pad, past the brink, or where a crater holds lava.
            if (!near(sx, sz) || siteNear(sx, sz, 14) || brink(sx, sz) > 0 || craterLava(sx, sz) >= 0) continue;
            float[] w = QuantumRegions.weights(sx, sz);
            int best = 0;
            for (int i = 1; i < w.length; i++) if (w[i] > w[best]) best = i;
            // A structure is placed only where one outskirts region clearly dominates, holding at
            // least 0.7 of the weight.
            if (best < ASH || best > INFERNAL || w[best] < 0.7f) continue;
            int gy = (int) Math.round(QuantumShape.ground(w, sx, sz));
            // Seeding by cell makes every chunk that touches the cell draw the same shape, so
            // pieces match across chunk seams.
            long seed = gx * 341873128712L ^ gz * 132897987541L;
            double roll = hash(gx, gz, 26153);
            if (best == ASH) {
                if (roll < 0.55) deadTree(c, x0, z0, sx, gy, sz, seed, 57, 49);
                else if (roll < 0.68) ribs(c, x0, z0, sx, gy, sz, seed);
            } else if (best == BLOOD) {
                // gy < 62 is the same canyon-floor threshold that column() uses.
                if (gy < 62 && roll < 0.5) hoodoo(c, x0, z0, sx, gy, sz, seed);   // canyon floor only
            } else if (best == BURN) {
                if (roll < 0.5) deadTree(c, x0, z0, sx, gy, sz, seed, 59, 57);
                else if (roll < 0.75) spire(c, x0, z0, sx, gy, sz, seed, 57, 60, 2, 7 + (int) (roll * 10));
            } else if (best == INFERNAL) {
                if (roll < 0.45) spire(c, x0, z0, sx, gy, sz, seed, 69, 70, 3, 9 + (int) (roll * 30));
                else if (roll < 0.7) spire(c, x0, z0, sx, gy, sz, seed, 59, 60, 2, 6 + (int) (roll * 12));
            }
        }
    }

    private static void put(byte[] c, int x0, int z0, int x, int y, int z, int b) {
        QuantumShape.set(c, x - x0, y, z - z0, b);
    }

    /** A dead tree: a leaning trunk with a few bare branches. */
    static void deadTree(byte[] c, int x0, int z0, int sx, int gy, int sz, long seed, int trunk, int twig) {
        int height = 5 + (int) (hash(seed, 1, 26160) * 5);
        double lean = hash(seed, 2, 26161) * Math.PI * 2, lx = Math.cos(lean) * 0.25, lz = Math.sin(lean) * 0.25;
        double x = sx, z = sz;
        for (int y = 1; y <= height; y++) {
            put(c, x0, z0, (int) Math.floor(x), gy + y, (int) Math.floor(z), trunk);
            x += lx; z += lz;
        }
        int branches = 2 + (int) (hash(seed, 3, 26162) * 3);
        for (int b = 0; b < branches; b++) {
            double a = hash(seed, 10 + b, 26163) * Math.PI * 2;
            int by = gy + height - 1 - (int) (hash(seed, 20 + b, 26164) * (height / 2.0));
            // Branch roots follow the trunk's lean at their height.
            double bx = sx + lx * (by - gy), bz = sz + lz * (by - gy);
            int len = 2 + (int) (hash(seed, 30 + b, 26165) * 3);
            for (int i = 1; i <= len; i++) {
                put(c, x0, z0, (int) Math.floor(bx + Math.cos(a) * i), by + i / 2,
                        (int) Math.floor(bz + Math.sin(a) * i), i == len ? twig : trunk);
            }
        }
    }

    /** A row of rib arcs rising from the ash, joined by a ridge along the top. */
    static void ribs(byte[] c, int x0, int z0, int sx, int gy, int sz, long seed) {
        double a = hash(seed, 4, 26166) * Math.PI;
        double ux = Math.cos(a), uz = Math.sin(a), vx = -uz, vz = ux;
        int n = 3 + (int) (hash(seed, 5, 26167) * 3);
        double span = 5 + hash(seed, 6, 26168) * 3;
        for (int i = 0; i < n; i++) {
            double cx = sx + ux * (i - (n - 1) / 2.0) * 3, cz = sz + uz * (i - (n - 1) / 2.0) * 3;
            double r = span * (1 - Math.abs(i - (n - 1) / 2.0) / n * 0.6);
            for (int s = -20; s <= 20; s++) {
                double ang = s / 20.0 * Math.PI * 0.5;
                double px = cx + vx * Math.sin(ang) * r, pz = cz + vz * Math.sin(ang) * r;
                int py = gy - 2 + (int) Math.round(Math.cos(ang) * r * 1.2);
                put(c, x0, z0, (int) Math.floor(px), py, (int) Math.floor(pz), 49);
            }
        }
        // the ridge along the arc tops
        for (int i = -n * 2; i <= n * 2; i++) {
            put(c, x0, z0, (int) Math.floor(sx + ux * i * 0.75), gy + (int) Math.round(span * 1.2) - 2,
                    (int) Math.floor(sz + uz * i * 0.75), 49);
        }
    }

    /** Hoodoo: a bulging pillar whose strata follow the painted rock bands. */
    static void hoodoo(byte[] c, int x0, int z0, int sx, int gy, int sz, long seed) {
        int height = 6 + (int) (hash(seed, 7, 26169) * 9);
        double r = 1.2 + hash(seed, 8, 26170) * 1.2;
        for (int y = 1; y <= height; y++) {
            // The radius swings between 0.8r and 1.1r, at most about 2.6, which fits the ±3 loop.
            double rr = r * (0.8 + 0.3 * Math.sin(y * 0.9 + seed));
            for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
                if (dx * dx + dz * dz <= rr * rr) put(c, x0, z0, sx + dx, gy + y, sz + dz,
                        band(gy + y, sx, sz));
            }
        }
        for (int dx = -3; dx <= 3; dx++) for (int dz = -3; dz <= 3; dz++) {
            if (dx * dx + dz * dz <= (r + 1.4) * (r + 1.4))
                put(c, x0, z0, sx + dx, gy + height + 1, sz + dz, 66);
        }
    }

    /** A tapering, slightly bent spire of one block with scattered veins of another. */
    static void spire(byte[] c, int x0, int z0, int sx, int gy, int sz, long seed,
                      int body, int vein, int r, int height) {
        double tx = (hash(seed, 9, 26171) - 0.5) * 3, tz = (hash(seed, 10, 26172) - 0.5) * 3;
        for (int y = -2; y <= height; y++) {
            // Below ground k is 0, so the base is at full width and unbent. The bend grows with k
            // squared toward the tip.
            double k = Math.max(0, (double) y / height);   // full width below ground
            double rr = r * (1 - k) + 0.4, cx = sx + tx * k * k, cz = sz + tz * k * k;
            for (int dx = -r - 1; dx <= r + 1; dx++) for (int dz = -r - 1; dz <= r + 1; dz++) {
                double ex = sx + dx - cx, ez = sz + dz - cz;
                if (ex * ex + ez * ez <= rr * rr) {
                    // The vein roll is hashed on the block position, so it is stable per block.
                    int b = hash(sx + dx, gy + y, sz + dz) < 0.12 ? vein : body;
                    put(c, x0, z0, sx + dx, gy + y, sz + dz, b);
                }
            }
        }
    }
}
