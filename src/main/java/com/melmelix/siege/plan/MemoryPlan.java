package com.melmelix.siege.plan;

/**
 * Block plan of the memory world: the old city and its palace, the wild ground
 * south of the wall, the trail, the mine, and the lifted northern mass.
 */
public final class MemoryPlan {
    private MemoryPlan() {}

    // ---- sites ----------------------------------------------------------
    /** Drop point above the palace approach. */
    public static final double[] START = {0.5, 64 + 11, 179.5};
    public static final double[] MARKET = {0.5, 64.0, 124.5};
    public static final double[] COURT = {0.5, 64.0, 48.5};
    public static final double[] LADDER = {10.5, 64.0, 1.5};
    public static final double[] TERRACE = {26.5, 75.0, -43.5};
    public static final double[] GATE = {0.5, 64.0, -64.5};
    public static final double[] BRIDGE = {0.5, 64.0, -112.5};
    public static final double[] TRAILHEAD = {0.5, 64.0 + 4, -200.5};
    public static final double[] PLATEAU = {0.5, 168.0, -1000.5};
    public static final double[] ULTRON = {0.5, 168.0, -1020.5};
    public static final double[] RIDGE_END = {0.5, 124.0, -840.5};

    // ---- trail geometry -------------------------------------------------
    public static double trailX(double z) {
        // u runs from 0 at z=-200 to 1 at z=-330, and the trail is straight (x=0) outside that
        // span. The outer sine gives 1.25 swings and the inner sine pins both ends to x=0. For
        // example, z=-265 gives u=0.5 and x≈-21.2.
        double u = (-200.0 - z) / 130.0; // 0 at z=-200, 1 at z=-330
        if (u <= 0.0 || u >= 1.0) return 0;
        return 30.0 * Math.sin(u * Math.PI * 2.5) * Math.sin(u * Math.PI);
    }

    /**
     * The trail height is clamped to 67 south of z=-200 and to 111 (the mine shelf, PH) past
     * z=-330. For example, z=-265 gives 67+22=89.
     */
    public static int trailY(double z) {
        double u = Math.max(0.0, Math.min(1.0, (-200.0 - z) / 130.0));
        return 67 + (int) Math.round(u * 44.0); // the trail climbs 44 blocks
    }

    /** Ambush spawn points along the trail, placed in the lifted north section. */
    public static double[] ambush(int i) {
        // Ambushes are spaced 33 blocks apart along the trail's old layout, starting at z=-236.
        // They are then moved into the lifted north copy by NORTH and LIFT, so i=0 lands near
        // z=-876, 56 blocks higher.
        double z = -236.0 - i * 33.0;
        // The +1 puts the spawn on top of the roadbed block, and the +0.5 centres it in the block.
        return new double[]{Math.floor(trailX(z)) + 0.5, trailY(z) + 1 + LIFT, z + 0.5 - NORTH};
    }

    // ---- heightfield of the memory world --------------------------------
    private static final long SEED = 85880335L;
    /**
     * These are the half-widths of the blend bands at the south seam (z=-200) and the north seam
     * (z=-840).
     */
    private static final int SEAM_S = 16;
    private static final int SEAM_N = 24;
    public static final int REV = 2352;

    /** Ground of the old layout: city plane, park with the sunken court, cuts, trail and shelf. */
    private static int oldGround(int x, int z) {
        // This must match oldAt, which builds the city only for z >= -62; the wall sits on z
        // -62..-57.
        if (z >= -62) return 63; // the city plane
        if (z > -150) { // old park
            double dc = Math.abs(z + 120);
            // The court is the band |z+120| < 22. Its edge eases down over 7 blocks to a depth of
            // about 20 to 24 blocks.
            if (dc < 22) { // sunken court
                double b = Math.min(1.0, (22 - dc) / 7.0);
                return 63 - (int) Math.round(b * 24.0 * (0.85 + 0.15 * SB.noise(x / 9.0, z / 9.0, SEED)));
            }
            return 63 + (int) Math.round(1.6 * (SB.noise(x / 23.0, z / 23.0, SEED + 1) - 0.5));
        }
        if (z > -200) { // rising cuts toward the trail
            // rise goes from 0 at z=-150 to 1 at z=-200. It fades out the park noise and grows the
            // side cuts.
            double rise = (-150 - z) / 50.0;
            // The cuts start only 10 blocks off the centre line and are capped at 11 blocks before
            // the noise factor.
            double cuts = Math.min(11.0, Math.max(0, Math.abs(x) - 10) * 0.4) * rise
                    * (0.6 + 0.8 * SB.noise(x / 19.0, z / 19.0, SEED + 4));
            return 63 + (int) Math.round(rise * 4.0 + cuts + 1.6 * (SB.noise(x / 23.0, z / 23.0, SEED + 1) - 0.5) * (1 - rise));
        }
        // Between z=-320 and -340 the trail and shelf heights are smoothstep-mixed. Each side is
        // clamped to its own range, so trailGround never sees z below -329 and shelfGround never
        // sees z above -330. At z=-330, t=0.5.
        if (z >= -340 && z <= -320) { // smooth hand-over from trail to shelf
            double t = (-320.0 - z) / 20.0; t = t * t * (3 - 2 * t);
            int tg = trailGround(x, Math.max(z, -329)), sg = shelfGround(x, Math.min(z, -330));
            return (int) Math.round(tg + (sg - tg) * t);
        }
        if (z > -330) return trailGround(x, z);
        return shelfGround(x, z);
    }

    private static int trailGround(int x, int z) {
        int gy = trailY(z);
        double d = Math.abs(x - trailX(z));
        // This half-width of 3.2 is shared with the trail surface and the lantern placement in
        // wild.
        if (d <= 3.2) return gy; // flat roadbed
        // Cliffs beside the road: a lip first, then walls that grow along the trail.
        double lip = (d - 3.2) * 1.35 + 7.0 * SB.noise(x / 13.0, z / 13.0, SEED + 2) * Math.min(1.0, (d - 3.2) / 5.0);
        // aloft reaches 1 at 28 blocks north of the trailhead, so the walls start low at the seam.
        double aloft = Math.min(1.0, (-200 - z) / 28.0);
        // The wall is capped so that gy plus wall stays at or below 137.
        double wall = Math.min(12.0 + 28.0 * aloft, 137.0 - gy)
                + aloft * 9.0 * (SB.noise(x / 21.0, z / 21.0, SEED + 5) - 0.5);
        double v = LandsPlan.soft(lip, wall, 5.0 + 4.0 * aloft)
                - Math.max(0.0, d - 30.0 - 8.0 * aloft) * 0.42;
        return gy + (int) Math.round(Math.max(v, -45.0));
    }

    private static int shelfGround(int x, int z) {
        double r = Math.hypot(x, z + 362);
        // Radius 27.5 around (0, -362) is the shelf. The same radius decides the shelf floor in
        // wild and the prop area in mine, so all three must change together. The x<=4 strip keeps
        // the entry run flat.
        if (r < 27.5 || (Math.abs(x) <= 4 && z > -340)) return 111; // flat shelf and its entry run
        double pre = (r - 27.5) * 2.4 + 6.0 * SB.noise(x / 11.0, z / 11.0, SEED + 3);
        double hill = Math.min(30.0, 26.0) + 10.0 * (SB.noise(x / 19.0, z / 19.0, SEED + 6) - 0.5);
        double v = LandsPlan.soft(pre, hill, 7.0) - Math.max(0.0, r - 58.0) * 0.45;
        // The shelf rim never sits less than 2 blocks above the shelf.
        return 111 + (int) Math.round(Math.max(v, 2.0));
    }

    // Eight-slot per-thread cache of recent ground lookups (key, value pairs).
    private static final ThreadLocal<long[]> LAST = ThreadLocal.withInitial(() -> {
        // Long.MIN_VALUE marks a slot as empty.
        long[] a = new long[16]; for (int i = 0; i < 16; i += 2) a[i] = Long.MIN_VALUE; return a;
    });

    public static int ground(int x, int z) {
        // x goes in the high 32 bits and z in the low 32 bits, masked so that a negative z does
        // not sign-extend over x.
        long key = ((long) x << 32) ^ (z & 0xffffffffL);
        // There are two longs per slot, and the slot index comes from the low 3 bits of x*31+z. A
        // collision simply overwrites the slot.
        long[] a = LAST.get(); int i = ((x * 31 + z) & 7) * 2;
        if (a[i] == key) return (int) a[i + 1];
        int g = groundOf(x, z);
        a[i] = key; a[i + 1] = g;
        return g;
    }

    private static int groundOf(int x, int z) {
        int g = rawGround(x, z);
        // Everything north of the wall keeps its raw height, because the paving and buildings
        // assume y=63 there.
        if (z >= -62) return g; // the city plane stays untouched
        // Toward the outer edges (|x| past ~102, z below ~-1014) the ground eases
        // down to a low, noisy shoulder.
        double wob = 10.0 * (SB.noise(x / 17.0, z / 17.0, SEED + 8) - 0.5);
        // The shared wob makes the x edge and the z edge ragged in step. t passes 0 at |x|≈102 and
        // z≈-1014, and reaches 1 after 28 more blocks.
        double adx = Math.abs(x) - 102 + wob, adz = (-1014 - z) + wob;
        double t = Math.max(adx / 28.0, adz / 28.0);
        if (t > 0) {
            t = Math.min(1, t); t = t * t * (3 - 2 * t);
            // The shoulder can only lower the ground, never raise it.
            double shoulder = Math.min(g, 61.0 + 8.0 * SB.noise(x / 13.0, z / 13.0, SEED + 7));
            g = (int) Math.round(g + (shoulder - g) * t);
        }
        return (int) Math.floor(LandsPlan.soft(g, 197.0, 4.0)); // soft cap below 197
    }

    private static int rawGround(int x, int z) {
        final int ZS = -200; // south seam with LandsPlan
        final int ZN = -840; // north seam: beyond it the old layout returns, lifted
        // South seam, z -216..-184: the city's old layout is blended into LandsPlan. Each source
        // is clamped to its own side of z=-200.
        if (z <= ZS + SEAM_S && z >= ZS - SEAM_S)
            return blend(oldGround(x, Math.max(z, ZS + 1)), LandsPlan.ground(x, Math.min(z, ZS - 1)), ZS, SEAM_S, z);
        // North seam, z -864..-816: LandsPlan is blended into the old layout, shifted by 640
        // blocks and raised 56. Here z=-840 samples the old z=-200.
        if (z <= ZN + SEAM_N && z >= ZN - SEAM_N)
            return blend(LandsPlan.ground(x, Math.max(z, ZN)), oldGround(x, Math.min(z, ZN - 1) + 640) + 56, ZN, SEAM_N, z);
        if (z < ZN) return oldGround(x, z + 640) + 56;
        if (z < ZS) return LandsPlan.ground(x, z);
        return oldGround(x, z);
    }

    /** Smoothstep blend of two ground heights across a band of half-width {@code band} centred on {@code z}. */
    private static int blend(int south, int north, int z, int band, int pz) {
        // pz=z+band gives t=0 (south value), and pz=z-band gives t=1 (north value). For example,
        // band 16 at pz=-200 gives 0.5.
        double t = (z + band - pz) / (2.0 * band);
        t = t * t * (3 - 2 * t);
        return (int) Math.round(south + (north - south) * t);
    }

    public static int at(int x, int y, int z) {
        // Z_MIN is -1044, which is the north copy of oldAt's z >= -404 limit (-404-640).
        if (Math.abs(x) > HALF || z > Z_MAX || z < Z_MIN || y < 30) return SB.NONE;
        int g = ground(x, z);
        if (z < -840) { // lifted north section reuses the old layout
            // Below y=30 in the lifted frame, oldAt returns nothing, so plain stone fills up to
            // the ground.
            int yy = y - LIFT;
            if (yy < 30) return y <= g ? SB.STONE : SB.NONE;
            // The ground height is shifted into the old frame as well, so oldAt's y<=g tests line
            // up.
            return oldAt(x, yy, z + NORTH, g - LIFT);
        }
        // LandsPlan gets the ground height that was already computed, so it is not looked up
        // twice.
        if (z < -200) return LandsPlan.at(x, y, z, g);
        return oldAt(x, y, z, g);
    }

    public static double feetY(double x, double z) {
        // floor, not a cast, so that negative coordinates map to the block they lie in.
        return ground((int) Math.floor(x), (int) Math.floor(z)) + 1;
    }

    // ---- stampers -------------------------------------------------------

    public static final int HALF = 132;
    public static final int Z_MAX = 206;
    /**
     * -4176/4 is -1044.
     */
    public static final int Z_MIN = -4176 / 4;
    public static final int G = 63;
    public static final int PH = 111;          // height of the mine shelf
    public static final int LIFT = 56;         // vertical offset of the north section
    public static final int NORTH = 640;       // z offset of the north section
    public static final int TOP = 203;

    /** Damage factor: full toward the south gate, easing to 0.15 further north. */
    private static double harm(int z) { return Math.max(0.15, Math.min(1.0, (150 - z) / 210.0)); }

    private static int oldAt(int x, int y, int z, int g) {
        if (Math.abs(x) > HALF || z > Z_MAX || z < -404 || y < 30) return SB.NONE;
        if (z < -62) return wild(x, y, z, g);
        // The top block is surface paving, the three below it are dirt, and stone lies deeper. y
        // is G for the surface.
        if (y <= G) return y < G - 3 ? SB.STONE : y < G ? SB.DIRT : paving(x, z);
        int yy = y - G;
        // Nothing in the city rises more than 78 blocks above the plane.
        if (yy > 78) return SB.NONE;
        if (z >= 148) return palace(x, yy, z);
        int r;
        // Order matters. The first stamper that returns a block wins, so the wall overrides the
        // market, the avenue and so on.
        if ((r = wall(x, yy, z)) != SB.NONE) return r;
        if ((r = market(x, yy, z)) != SB.NONE) return r;
        if ((r = avenue(x, yy, z)) != SB.NONE) return r;
        if ((r = quarter(x, yy, z)) != SB.NONE) return r;
        return lots(x, yy, z);
    }

    private static boolean scorched(int x, int z) {
        // The threshold drops as harm grows, so scorch patches cover more ground toward the gate.
        return SB.noise(x / 7.0, z / 7.0, SEED + 10) > 1.0 - 0.34 * harm(z);
    }

    /** GROUND: scorch patches, the market mosaic, the court tiles, the avenue, and lawn elsewhere. */
    private static int paving(int x, int z) {
        boolean burnt = scorched(x, z);
        double mr = Math.hypot(x - 0.5, z - 124.5), cr = Math.hypot(x - 0.5, z - 48.5);
        // The scorch patches are patchy as well: only 70% of scorched cells turn to burnt stone.
        if (burnt && SB.hash(x, z, SEED + 11) < 0.7)
            return SB.hash(x, z, SEED + 12) < 0.12 ? SB.MAGMA
                    : SB.hash(x, z, SEED + 12) < 0.5 ? SB.BASALT
                    : SB.BLACKSTONE_RAW;
        if (mr < 27) { // MARKET: ringed sand mosaic
            if (mr < 5) return SB.CHISELED_SAND;
            // Rings 3 blocks wide cycle through three sands.
            return ((int) (mr / 3) % 3 == 0) ? SB.RED_SAND
                    : ((int) (mr / 3) % 3 == 1) ? SB.SANDSTONE : SB.CUT_SANDSTONE;
        }
        if (cr < 21) { // COURT: checkered tiles with two gilded rings
            if (Math.abs(cr - 14) < .7 || Math.abs(cr - 20) < .7) return SB.GILDED;
            return ((x + z) & 1) == 0 ? SB.BLACKSTONE : SB.DEEP_TILES;
        }
        if (Math.abs(x) <= 8 && z < 150) { // the avenue with its centre line
            // Every fourth block of the centre line is a strip, and the rest are gilded.
            if (x == 0) return z % 4 == 0 ? SB.STRIP : SB.GILDED;
            return Math.abs(x) == 8 ? SB.CHISELED_BLACK : SB.BLACKSTONE;
        }
        if (Math.abs(x) <= 11) return SB.SANDSTONE;
        double n = SB.noise(x / 12.0, z / 12.0, SEED + 13);
        if (n > .7) return SB.GRASS;
        return ((Math.floorDiv(x, 3) + Math.floorDiv(z, 3)) & 1) == 0 ? SB.TC_WHITE : SB.SANDSTONE;
    }

    /** PALACE: the front steps and facade, the forecourt, the spire and the throne hall. */
    private static int palace(int x, int k, int z) {
        int ax = Math.abs(x);
        if (z < 172) { // approach
            if (ax <= 10) { // stairs
                // Each step climbs one level every 2 blocks of z. At z=171 the step is 11, meeting
                // the forecourt top at k=11.
                int s = (z - 148) / 2;
                return k <= s ? (k == s ? (z % 2 == 0 ? SB.SSTAIR_S : SB.SANDSTONE) : SB.SANDSTONE) : SB.NONE;
            }
            if (ax <= 12) { // stair cheeks with lanterns
                // The cheeks stand 2 levels above the adjacent step.
                int r = (z - 148) / 2 + 2;
                if (k <= r) return k == r ? SB.GOLD : SB.BLACKSTONE;
                return k == r + 1 && z % 6 == 0 ? SB.LANTERN : SB.NONE;
            }
            if (ax <= 60 && z >= 168) { // front terrace wall
                return k <= 11 ? (k == 11 ? SB.GILDED : (ax % 10 < 2 ? SB.CHISELED_SAND : SB.BLACK_BRICKS)) : SB.NONE;
            }
            return SB.NONE;
        }
        // The palace is 62 blocks wide from the axis, matching the hall's side wall at ax==62.
        if (ax > 62) return SB.NONE;
        if (z < 188) { // forecourt terrace with parapet and braziers
            if (k <= 11) return k == 11 ? (((x + z) & 1) == 0 ? SB.BLACKSTONE : SB.DEEP_TILES) : SB.BLACK_BRICKS;
            if (z == 172 && ax > 10 && k == 12) return ax % 5 == 0 ? SB.CHISELED_SAND : SB.SAND_SLAB;
            if (k == 12 && (ax == 14 || ax == 30) && (z == 176 || z == 184)) return SB.CHISELED_BLACK;
            if (k == 13 && (ax == 14 || ax == 30) && (z == 176 || z == 184)) return SB.CAMPFIRE;
            return SB.NONE;
        }
        // f counts levels above the forecourt floor (k=11).
        int f = k - 11;
        boolean tree = ax >= 36 && ax <= 44 && z <= 198; // twin spires
        if (tree) {
            // The taper starts at f=40 and moves in by one block every 6 levels. The spires are
            // capped with gold at f=64.
            int taper = f < 40 ? 0 : (f - 40) / 6; // straight shaft, then tapering
            if (ax - 36 >= taper && 44 - ax >= taper && z - 188 >= taper && 198 - z >= taper && f <= 64) {
                boolean bark = ax - 36 == taper || 44 - ax == taper || z - 188 == taper;
                return f == 64 ? SB.GOLD : bark
                        ? (f % 8 == 0 ? SB.GOLD : (f % 4 == 2 && (ax + z) % 2 == 0 ? SB.OCHRE : SB.BLACKSTONE))
                        : SB.PANEL_DARK;
            }
        }
        if (f <= 36 && z <= 196) { // THE THRONE HALL
            if (k <= 11) return SB.BLACK_BRICKS;
            if (z == 188) { // front facade with doorway and lit windows
                if (ax <= 4 && f <= 12) return (ax == 4 || f == 12) ? SB.GOLD : SB.NONE;
                if (ax % 10 == 0) return f == 36 ? SB.GOLD : SB.CHISELED_SAND;
                if (f % 9 >= 3 && f % 9 <= 6 && ax % 10 >= 3 && ax % 10 <= 7)
                    return SB.hash(x / 2, f / 4, SEED + 20) < 0.7 ? SB.OCHRE : SB.TINTED;
                return f % 9 == 0 ? SB.GOLD : (f >= 34 ? SB.PANEL : SB.SANDSTONE);
            }
            // The dais is only 3 blocks deep, stopping at z=192.
            if (ax <= 3 && f <= 11 && z <= 192) return z == 192 ? SB.PANEL_DARK : SB.NONE; // the dais
            return (z == 196 || ax == 62) ? SB.BLACK_BRICKS : (f == 36 ? SB.DEEP_TILES : SB.NONE); // walls and ceiling
        }
        return SB.NONE;
    }

    /** THE MARKET: a fountain, a ring of eight stall slots (two left open, two wrecked) and a colonnade. */
    private static int market(int x, int k, int z) {
        double r = Math.hypot(x - 0.5, z - 124.5);
        if (r > 27) return SB.NONE;
        if (r < 4.6) { // THE FOUNTAIN
            if (k == 1) return r > 3.4 ? SB.CHISELED_SAND : SB.WATER; // basin rim and water
            if (r < 1.2 && k <= 4) return k == 4 ? SB.SEA_LANTERN : SB.BLACKSTONE; // the spout
            return SB.NONE;
        }
        double theta = Math.atan2(z - 124.5, x - 0.5);
        // The bearing is rounded to the nearest of eight 45-degree slots. Slot 2 faces +z toward
        // the palace and slot 6 faces the court, so both are kept free for the avenue.
        int seg = Math.floorMod(Math.round(theta / (Math.PI / 4)), 8);
        double ct = seg * Math.PI / 4;
        // Stall centres sit on a ring of radius 17 around the fountain.
        int cx = (int) Math.round(0.5 + 17 * Math.cos(ct)), cz = (int) Math.round(124.5 + 17 * Math.sin(ct));
        int dx = x - cx, dz = z - cz;
        if (Math.abs(dx) <= 3 && Math.abs(dz) <= 3 && seg != 2 && seg != 6) { // stalls; the avenue axis stays clear
            boolean wrecked = (seg == 5 || seg == 0);
            int[] c = {SB.WOOL_ORANGE, SB.WOOL_PURPLE, SB.WOOL_YELLOW, SB.WOOL_RED,
                    SB.WOOL_CYAN, SB.WOOL_ORANGE, SB.WOOL_WHITE, SB.WOOL_PURPLE};
            // On wrecked stalls the east posts stand only 1 block tall.
            if (Math.abs(dx) == 3 && Math.abs(dz) == 3) return k <= (wrecked && dx > 0 ? 1 : 3) ? SB.DARK_LOG : SB.NONE; // posts, broken on wrecked stalls
            // A wrecked awning survives only on its west part.
            if (k == 4 && (!wrecked || dx <= -1)) return (dx + dz) % 2 == 0 ? c[seg] : SB.WOOL_WHITE; // striped awning
            if (wrecked && k == 1 && dx >= 0 && SB.hash(x, z, 85880365) < 0.5) // fallen awning and fire
                return SB.hash(x, z, 85880366) < 0.3 ? SB.CAMPFIRE : c[seg];
            if (k == 1 && Math.abs(dx) <= 2 && Math.abs(dz) <= 1) {
                double h = SB.hash(x, z, 85880367);
                return h < 0.3 ? SB.BARREL : h < 0.5 ? SB.MELON
                        : h < 0.62 ? SB.PUMPKIN : h < 0.8 ? SB.HAY : SB.NONE;
            }
        }
        // COLONNADE: a column every 30 degrees on the outer ring.
        if (Math.abs(r - 24.5) < 0.7 && Math.abs(theta - Math.round(theta / (Math.PI / 6)) * (Math.PI / 6)) < .03)
            return k <= 3 ? SB.TRIM : (k == 4 ? SB.LANTERN : SB.NONE);
        return SB.NONE;
    }

    /** THE AVENUE: the court with its panthers, lantern posts, and the rubble barricade. */
    private static int avenue(int x, int k, int z) {
        int ax = Math.abs(x);
        if (ax <= 22 && z < 98 && z >= -58) {
            double cr = Math.hypot(x - 0.5, z - 48.5);
            if (cr < 21) { // THE COURT
                for (int q = 0; q < 4; q++) { // panthers on plinths at the four corners
                    int px = (q & 1) == 0 ? 12 : -12, pz = 48 + (q < 2 ? 12 : -12);
                    // x is mirrored for the eastern pair, so the panther model is always built
                    // with the same local orientation.
                    int lx = (x - px) * (px > 0 ? -1 : 1), lz = z - pz; // mirrored so each faces inward
                    if (Math.abs(lx) <= 6 && Math.abs(lz) <= 2) {
                        // The plinth is one block shorter than the 13-block panther footprint, so
                        // the outer ends sit on nothing.
                        if (k == 1) return Math.abs(lx) <= 5 ? SB.CHISELED_BLACK : SB.NONE; // the plinth
                        int panther = HallPlan.panther(lx, k - 2, lz);
                        if (panther != SB.NONE) return panther;
                    }
                }
                if (z == 36 && ax <= 9 && ax >= 2 && k <= 2) // a low bench row
                    return k == 1 ? (ax % 3 == 0 ? SB.TRIM : SB.PANEL_DARK) : (ax % 3 == 1 ? SB.PANEL_DARK : SB.NONE);
                return SB.NONE;
            }
            // Lantern posts every 12 blocks; some are broken down, more so toward the gate.
            if (ax == 10 && Math.floorMod(z, 12) == 0 && z > 12) {
                boolean down = SB.hash(x, z, SEED + 40) < 0.5 * harm(z);
                return k <= (down ? 2 : 5) ? SB.TRIM : (k == 6 && !down ? SB.SEA_LANTERN : SB.NONE);
            }
            if (z >= 0 && z <= 11 && ax <= 11) { // THE BARRICADE: a rubble heap across the avenue
                // The heap peaks near z=5.5 at 7.5 blocks and slopes down by 1.1 per block of z
                // and 0.12 per block of x.
                double shin = 7.5 - Math.abs(z - 5.5) * 1.1 - 0.12 * ax
                        + 2.2 * SB.noise(x / 3.0, z / 3.0, SEED + 41);
                if (k <= shin) {
                    double h = SB.hash3(x, k, z, SEED + 42);
                    return h < 0.08 ? SB.MAGMA : h < 0.3 ? SB.CRACKED_TILES
                            : h < 0.55 ? SB.COBBLED_DEEP : h < 0.7 ? SB.TRIM
                            : h < 0.85 ? SB.CRACKED_BLACK : SB.GRAVEL;
                }
                if (z >= 4 && z <= 7 && k >= 7 && k <= 9 && ax <= 11) // a beam lying across the top
                    return k == 9 ? SB.STRIP : (z == 4 || z == 7 ? SB.TRIM : SB.PANEL_DARK);
                // Fires sit one block above the local rubble top.
                if (k == (int) shin + 1 && SB.hash(x, z, SEED + 43) < 0.07) return SB.CAMPFIRE;
            }
        }
        return SB.NONE;
    }

    /** Buildings of the east quarter: {minX, maxX, minZ, maxZ, roof height}. */
    private static final int[][] ROOF = {
            {12, 28, -6, 8, 9},
            {14, 32, -28, -12, 13},
            {12, 40, -52, -34, 11},
    };

    private static int quarter(int x, int k, int z) {
        if (x < 9 || x > 42 || z > 10 || z < -54) return SB.NONE;
        // Ladders up to the roofs of the first and third buildings.
        if ((x == 11 && z == 1 && k >= 1 && k <= 9) || (x == 11 && z == -43 && k >= 1 && k <= 11)) return SB.LADDER_W;
        if (x >= 19 && x <= 21 && z <= -7 && z >= -11) { // a plank bridge rising between the first two roofs
            // The deck rises one block per z step, from 10 at z=-7 to 13 at z=-10 and -11. This
            // meets the 9 and 13 roof heights of the first two buildings.
            int top = 9 + Math.min(4, -6 - z);
            if (k == top) return x == 20 ? SB.STRIP : SB.TRIM;
            if (k == top - 1) return SB.PANEL_DARK;
        }
        for (int i = 0; i < ROOF.length; i++) {
            int[] b = ROOF[i];
            if (x < b[0] || x > b[1] || z < b[2] || z > b[3]) continue;
            int r = b[4];
            boolean rim = x == b[0] || x == b[1] || z == b[2] || z == b[3];
            if (k > r) { // above the roof: parapet and roof furniture
                if (k == r + 1 && rim) {
                    // The gaps are where the bridge and the ladders meet the parapets.
                    boolean gap = (i == 0 && z == b[2] && x >= 19 && x <= 21)
                            || (i == 1 && ((z == b[3] && x >= 19 && x <= 21) || (z == b[2])))
                            || (i == 2 && (z == b[3] || (x == b[0] && z == -43)));
                    if (gap) return SB.NONE; // openings in the parapet
                    return ((x + z) % 4 == 0) ? SB.CHISELED_SAND : SB.SAND_SLAB;
                }
                if (i == 2 && !rim) { // braziers and a rack on the largest roof
                    if (k == r + 1 && (x == 18 || x == 34) && (z == -48 || z == -38)) return SB.CHISELED_BLACK;
                    if (k == r + 2 && (x == 18 || x == 34) && (z == -48 || z == -38)) return SB.CAMPFIRE;
                    if (k <= r + 2 && z == -44 && x >= 23 && x <= 29)
                        return k == r + 1 ? SB.TRIM : (x % 2 == 1 ? SB.PANEL_DARK : SB.NONE);
                }
                return SB.NONE;
            }
            if (k == r) return rim ? SB.GILDED : (((x + z) & 1) == 0 ? SB.DEEP_TILES : SB.BLACKSTONE);
            if (rim) { // facades: floor bands and windows
                // Windows follow the facade's own axis: z on the east and west faces, x on the
                // others.
                int along = (x == b[0] || x == b[1]) ? z : x;
                if (k % 4 == 0) return i == 2 ? SB.GOLD : SB.COPPER;
                if (Math.floorMod(along, 3) == 1 && k % 4 >= 2)
                    return SB.hash(along, k / 4 + i * 7, SEED + 50) < 0.6 ? SB.OCHRE : SB.TINTED;
                return i == 2 ? SB.BLACK_BRICKS : (i == 1 ? SB.PANEL : SB.SANDSTONE);
            }
            // The interiors are hollow with AIR rather than NONE, so anything under them gets
            // cleared.
            return k % 4 == 0 ? SB.DEEP_TILES : SB.AIR; // a floor every fourth level
        }
        return SB.NONE;
    }

    /** THE CITY WALL: towers, crenellations, and the torn gate arch. */
    private static int wall(int x, int k, int z) {
        // The wall occupies z -62..-57. Only the two outer faces get decoration.
        if (z > -57 || z < -62) return SB.NONE;
        int ax = Math.abs(x);
        // Towers stand where ax is 40..43, 84..87 and 128..131, plus the gate jambs at 7..9.
        boolean tower = Math.floorMod(ax, 44) >= 40 || (ax <= 9 && ax >= 7);
        int crest = tower ? 19 : 14;
        if (k > crest + 1) return SB.NONE;
        if (ax <= 6) { // THE GATE: an arch, torn open on its east side
            // The arch peaks at 10 on the axis and falls to about 5.7 at ax=6. Noise tears the
            // east side higher.
            double arch = 10.0 - ax * ax * 0.12;
            double torn = (x > 2 ? 2.5 * SB.noise(k / 2.0, z / 2.0, SEED + 60) : 0.0);
            if (k <= arch + torn) // the opening, with some rubble and fire on the floor
                return k == 1 && x > 3 && SB.hash(x, z, SEED + 61) < .5 ? (SB.hash(x, z, SEED + 62) < .4 ? SB.CAMPFIRE : SB.COBBLED_DEEP) : SB.NONE;
            if (k <= arch + torn + 1) return x > 2 ? (SB.hash3(x, k, z, SEED + 63) < .4 ? SB.MAGMA : SB.CRACKED_BLACK) : SB.GOLD;
        }
        if (k == crest + 1) // crenellation
            return ((z == -57 || z == -62) && (x + z) % 2 == 0) ? SB.CHISELED_SAND : (tower && (z == -57 || z == -62) ? SB.SAND_SLAB : SB.NONE);
        if (k == crest) return SB.GILDED;
        if (z != -57 && z != -62) return SB.BLACK_BRICKS; // wall core
        if (k == 10 || k == 11) return (Math.floorMod(x, 4) < 2) == (k == 10) ? SB.SANDSTONE : SB.RED_SAND; // checkered band
        if (tower && k > 12 && ax % 2 == 0) return SB.OCHRE; // tower windows
        return SB.hash3(x, k, z, SEED + 64) < 0.2 * harm(z) ? SB.CRACKED_BLACK : SB.BLACK_BRICKS;
    }

    /** THE LOTS: a 22-block grid of groves, towers, stepped blocks and domes, some with a blast crater. */
    private static int lots(int x, int k, int z) {
        int ax = Math.abs(x);
        if (ax < 13 || z > 150 || z < -54) return SB.NONE;
        // The lots use a 22-block grid, mirrored in x; side keeps the two halves distinct.
        int i = Math.floorDiv(ax - 13, 22), j = Math.floorDiv(z + 54, 22), side = x < 0 ? 1 : 0;
        // i is capped at 4 so that columns stay within |x|<=123, inside HALF.
        int cx = 13 + i * 22 + 11, cz = -54 + j * 22 + 11;
        if (i > 4 || Math.hypot(cx, cz - 124.5) < 38 // keep clear of the market
                || Math.hypot(cx, cz - 48.5) < 30 // and of the court
                || (side == 0 && cx < 54 && cz < 20)) return SB.NONE; // and of the east quarter
        // id seeds every per-lot hash, so a lot's type, colour, height and crater stay stable.
        long id = i * 131L + j * 17L + side * 977L;
        double type = SB.hash(id, 1, SEED + 70);
        int lx = ax - cx, lz = z - cz;
        double r = Math.hypot(lx, lz);
        int[] shades = { SB.SANDSTONE, SB.TC_ORANGE, SB.PANEL,
                         SB.TC_WHITE, SB.CUT_SANDSTONE, SB.TC_YELLOW };
        int body = shades[(int) (SB.hash(id, 2, SEED + 70) * shades.length)];
        // For example, the hash at 0.5 with i>0 gives 12+13+6=31.
        int h = 12 + (int) (SB.hash(id, 3, SEED + 70) * 26) + (i == 0 ? 0 : 6); // inner lots are lower
        // THE BITE: damaged lots get a noisy spherical crater, more often toward the gate.
        double jh = SB.hash(id, 4, SEED + 70);
        // The crater odds use the lot centre's harm, up to 0.8 near the gate.
        boolean bitten = jh < harm(cz) * 0.8;
        double sx = (SB.hash(id, 5, SEED + 70) - .5) * 10, sy = h * (.45 + .4 * SB.hash(id, 6, SEED + 70)),
               sz = (SB.hash(id, 7, SEED + 70) - .5) * 10, sr = 3.5 + 2.5 * SB.hash(id, 8, SEED + 70);
        // sd is the signed distance to a noisy sphere. Negative is inside the crater, and 99 means
        // no crater.
        double sd = bitten ? Math.sqrt((lx - sx) * (lx - sx) + (k - sy) * (k - sy) + (lz - sz) * (lz - sz)) - sr - 1.2 * SB.noise((x + k) / 2.5, (z - k) / 2.5, SEED + 71) : 99;

        if (type < 0.14) { // GROVE: a grid of small acacias
            // Trees sit every 7 blocks, offset by 3 from the lot centre.
            if (k <= 7 && Math.abs(lx) % 7 == 3 && Math.abs(lz) % 7 == 3) return k <= 4 ? SB.ACACIA_LOG : SB.NONE;
            if (k == 5 || k == 6) return Math.hypot(Math.abs(lx) % 7 - 3, Math.abs(lz) % 7 - 3) < (k == 5 ? 3.2 : 2) ? SB.ACACIA_LEAVES : SB.NONE;
            return SB.NONE;
        }
        int taper;
        if (type < 0.60) { // round tower with a gold crown
            double rad = 7.2 - (k > h - 4 ? 0 : 0) + ((k >= h - 2 && k <= h) ? 1.4 : 0);
            if (k > h + 3 || r > rad) return SB.NONE;
            if (k > h) return r < 3.2 - (k - h) * 0.9 ? SB.GOLD : SB.NONE; // spire
            boolean wall = r > rad - 1.1;
            taper = !wall ? (k % 4 == 0 ? SB.DEEP_TILES : SB.AIR)
                : (k <= 3 ? SB.BLACKSTONE : (k == h ? SB.GOLD
                    : (k >= h - 2 ? SB.PANEL_DARK
                    : (k % 4 == 0 ? SB.COPPER
                       : (k % 4 >= 2 && (Math.round(Math.atan2(lz, lx) * 5) & 1) == 0
                            ? (SB.hash(id + (int) Math.round(Math.atan2(lz, lx) * 5), k / 4, SEED + 72) < 0.65 ? SB.OCHRE : SB.TINTED)
                            : body)))));
        } else if (type < 0.86) { // stepped block in three tiers
            int t1 = h / 3, t2 = 2 * h / 3;
            int half = k <= t1 ? 8 : (k <= t2 ? 6 : 4);
            int m = Math.max(Math.abs(lx), Math.abs(lz));
            // Bushes sit on the tier ledges just outside the upper tiers.
            if (k > h || m > half) return k == (m > 6 ? t1 : t2) + 1 && m <= (m > 6 ? 8 : 6) && SB.hash(x, z, SEED + 73) < 0.25 ? SB.AZALEA : SB.NONE;
            boolean wall = m == half || k == t1 || k == t2 || k == h;
            taper = !wall ? (k % 4 == 0 ? SB.DEEP_TILES : SB.AIR)
                : (k == h || k == t1 || k == t2 ? SB.GILDED
                    : (k <= 2 ? SB.BLACK_BRICKS
                    : (k % 4 >= 2 && Math.floorMod(lx + lz, 3) != 0
                        ? (SB.hash(id * 3 + lx - lz, k / 4, SEED + 74) < 0.6 ? SB.OCHRE : SB.TINTED)
                        : body)));
        } else if (k <= 6) { // DOME: drum below
            if (r > 8.2) return SB.NONE;
            taper = r > 7.1 ? (k == 6 ? SB.GOLD
                : (k >= 3 && (Math.round(Math.atan2(lz, lx) * 4) & 1) == 0 ? SB.OCHRE : body)) : SB.AIR;
        } else { // dome cap
            // Vertical distance is stretched by √1.6, which flattens the cap.
            double dr = Math.sqrt(r * r + (k - 6) * (k - 6) * 1.6);
            if (dr > 8.2) return SB.NONE;
            taper = dr > 7.0 ? (k >= 11 ? SB.GOLD : SB.PANEL_DARK) : SB.AIR;
        }
        // The crater: hollowed out with rubble on the floor, scorched at its rim.
        if (sd < 0) return k <= 1 + (int) (SB.hash(x, z, SEED + 75) * 2.4) && r < 9 ? SB.COBBLED_DEEP : SB.AIR;
        // Only solid blocks near the crater surface are scorched; air and empty cells are left
        // alone.
        if (sd < 1.3 && taper != SB.AIR && taper != SB.NONE)
            return SB.hash3(x, k, z, SEED + 76) < .3 ? SB.MAGMA : SB.hash3(x, k, z, SEED + 77) < .5 ? SB.CRACKED_BLACK : SB.BASALT;
        return taper;
    }

    /** THE WILD GROUND south of the wall: the causeway, park, groves, trail and mine. */
    private static int wild(int x, int y, int z, int g) {
        int ax = Math.abs(x);
        // THE CAUSEWAY over the sunken court, with a broken-out section in the middle.
        if (z <= -54 - 43 && z >= -54 - 89 && ax <= 5) {
            boolean cut = z <= -54 - 65 && z >= -54 - 70; // the collapsed section
            if (y == G && !cut) return ax == 5 ? SB.CHISELED_BLACK : (x == 0 ? SB.GILDED
                    : (z == -54 - 64 || z == -54 - 71) ? SB.CRACKED_BLACK : SB.BLACKSTONE); // deck, cracked at the break
            if (y == G + 1 && ax == 5 && !cut) return Math.floorMod(z, 6) == 0 ? SB.CHISELED_SAND : SB.BLACK_SLAB; // railing
            if (y == G + 2 && ax == 5 && Math.floorMod(z, 12) == 0 && !cut) return SB.SEA_LANTERN;
            // The piers run only between the ground and the deck.
            if (y < G && y > g && ax <= 2 && (z == -54 - 50 || z == -54 - 82 || z == -54 - 61 || z == -54 - 73))
                return SB.BLACK_BRICKS; // piers
            if (y == G - 1 && !cut && ax <= 4) return SB.TRIM; // deck underside
        }
        // The mine tunnel, cut through whatever ground lies around it.
        if (z <= -387 && y > 111 && Math.hypot(x, y - 111 - 7.0) < 9.6) return mine(x, y, z, g);
        if (y <= g) {
            // The veins, tuff and deepslate below the surface are only south of z=-200.
            if (y < g - 3) return z < -200 ? (vein(x, y, z) ? SB.VEIN
                : (SB.hash3(x, y, z, SEED + 81) < 0.25 ? SB.TUFF : SB.DEEPSLATE)) : SB.STONE;
            if (z < -200) { // trail and mine country
                if (z < -330 && Math.hypot(x, z + 362) < 27.5) { // the mine shelf floor
                    double vn = Math.abs(SB.noise(x / 6.0, z / 6.0, SEED + 82) - .5);
                    return y < g ? SB.DEEPSLATE
                            : (vn < .035 ? SB.VEIN : (SB.hash(x, z, SEED + 83) < .3 ? SB.TUFF : SB.POLISHED_DEEP));
                }
                double off = Math.abs(x - trailX(z));
                if (y == g && off <= 3.2 && z > -330) return scorched(x, z) ? SB.BASALT : (SB.hash(x, z, SEED + 84) < .5 ? SB.GRAVEL : SB.COARSE); // the trail surface
                boolean vein = vein(x, y, z);
                return vein ? SB.VEIN
                    : (y - G > 60 && y == g ? SB.SNOW // snow on the high tops
                        : (SB.hash3(x, y, z, SEED + 81) < 0.3 ? SB.TUFF
                            : (y == g && SB.hash(x, z, SEED + 85) < 0.2 ? SB.MOSS : SB.STONE)));
            }
            if (y == g) {
                if (ax <= 3 && g >= G - 1) return scorched(x, z) ? SB.BASALT : (SB.hash(x, z, SEED + 86) < .6 ? SB.PACKED_MUD : SB.COARSE); // the park path
                return g < G - 3 ? (SB.hash(x, z, SEED + 87) < .5 ? SB.STONE : SB.ANDESITE)
                    : (scorched(x, z) ? SB.COARSE : SB.GRASS);
            }
            return g < G - 3 ? SB.STONE : SB.DIRT;
        }
        // The court is flooded up to y=43, which is 20 below the plane.
        if (z > -150 && y <= 43) return SB.WATER; // the flooded court
        // Above the ground past z=-330, everything belongs to the mine.
        if (z < -330) return mine(x, y, z, g);
        int k = y - g;
        // THE GROVE: at most one acacia per 18-block cell, some burnt to stumps.
        if (z > -200 && k <= 8 && g >= G - 1) {
            // The cells are centred on multiples of 18. The tree is jittered ±5 within its cell.
            int g18x = Math.floorDiv(x + 9, 18), g18z = Math.floorDiv(z + 9, 18);
            if (SB.hash(g18x, g18z, SEED + 90) < 0.5) {
                int gx = g18x * 18 + (int) (SB.hash(g18x, g18z, SEED + 91) * 10) - 5;
                int gz = g18z * 18 + (int) (SB.hash(g18x, g18z, SEED + 92) * 10) - 5;
                if (Math.abs(gx) > 9 && Math.abs(gz + 120) > 26 && gz < -70) { // off the path, the court and the wall
                    int dx = x - gx, dz = z - gz, trunk = 5 + (int) (SB.hash(g18x, g18z, SEED + 93) * 3);
                    boolean weary = SB.hash(g18x, g18z, SEED + 94) < 0.3;
                    // The trunk height is measured from the tree's own ground, so the whole tree
                    // stands level on a slope.
                    int th = (y - ground(gx, gz));
                    if (dx == 0 && dz == 0 && th >= 1 && th <= (weary ? 2 : trunk)) return SB.ACACIA_LOG;
                    if (weary) { // a burnt stump with a fire on top
                        if (dx == 0 && dz == 0 && th == 3) return SB.CAMPFIRE;
                        return SB.NONE;
                    }
                    double cr = Math.hypot(dx, dz);
                    if ((th == trunk + 1 && cr < 4.6) || (th == trunk + 2 && cr < 2.8)) return SB.ACACIA_LEAVES;
                }
            }
            if (k == 1 && ax > 3) { // ground cover: grass, or small fires on scorched ground
                double h = SB.hash(x, z, SEED + 95);
                return scorched(x, z) ? (h < 0.03 ? SB.CAMPFIRE : SB.NONE) : (h < 0.3 ? SB.SHORT_GRASS : SB.NONE);
            }
        }
        // Lanterns along the trail's edge every 16 blocks.
        if (z <= -200 && k == 1 && Math.abs(x - trailX(z)) > 3.2 && Math.abs(x - trailX(z)) < 4.4
                && Math.floorMod(z, 16) == 0) return SB.hash(z, 0, SEED + 96) < .55 ? SB.SOUL_LANTERN : SB.NONE;
        return SB.NONE;
    }

    /** Thin ore veins that widen toward the mine. */
    private static boolean vein(int x, int y, int z) {
        // Width ramps from 0 at z=-240 to full at z=-350.
        double t = Math.max(0, Math.min(1, (-240.0 - z) / 110));
        double w = SB.noise(x / 8.0 + y / 5.0, z / 8.0 - y / 7.0, SEED + 80);
        return Math.abs(w - 0.5) < 0.004 + 0.024 * t;
    }

    // ---- the mine -------------------------------------------------------
    /** THE MINE: the tunnel, the two towers on the shelf, and scattered props. */
    private static int mine(int x, int y, int z, int g) {
        int k = y - PH;
        double r = Math.hypot(x, z + 362);
        double trr = Math.hypot(x, k - 7.0);
        if (z <= -387) { // the tunnel
            // Radius 7.6 is the open bore, and 7.6 to 9.6 is the frame near the mouth.
            if (trr < 7.6) {
                if (z <= -402) return ((x + k) & 1) == 0 ? SB.SEA_LANTERN : SB.GLASS_BLUE; // lit end wall
                if (trr > 6.4 && z < -390) { double h = SB.hash3(x, y, z, SEED + 100); return h < 0.35 ? SB.VEIN : (h < 0.5 ? SB.VIBRANIUM : SB.NONE); } // ore in the tunnel wall
                // The barrier starts above a line that rises 0.4 per block toward the west.
                if (z == -390 && x < -1) { if (k > 2.0 + (x + 8) * 0.4 && SB.hash3(x, y, z, SEED + 101) < 0.85) return (x + k) % 3 == 0 ? SB.GOLD : SB.NETHERITE; } // sloped barrier on the west side
                if (z >= -391 && z <= -389 && x > 1) if (k <= 2 && SB.hash3(x, y, z, SEED + 102) < 0.6) return SB.hash3(x, y, z, SEED + 103) < 0.5 ? SB.MAGMA : SB.NETHERITE; // low debris on the east side
                return SB.NONE;
            }
            if (trr < 9.6 && z >= -389) { // the tunnel mouth frame
                double a = Math.atan2(k - 7.0, x);
                if (x > 3 && k < 9 && SB.hash3(x, y, z, SEED + 104) < 0.5) return SB.hash3(x, y, z, SEED + 105) < 0.5 ? SB.MAGMA : SB.BASALT; // damaged east side
                return ((int) Math.round(a * 6) & 1) == 0 ? (trr > 8.6 ? SB.GOLD : SB.STRIP) : SB.TRIM;
            }
        }
        // Outside the shelf radius, only the tunnel above has any blocks.
        if (r >= 27.5) return SB.NONE;
        if (k < 1) return SB.NONE;
        for (int s = -1; s <= 1; s += 2) { // two towers: a tall one to the west, a short one to the east
            // The tower centres are at x=±17, z=-379. The west tower is 12 tall and the east tower
            // is 4.
            int bx_ = s * 17, by_ = -379;
            int lx = x - bx_, lz = z - by_;
            if (Math.abs(lx) <= 2 && Math.abs(lz) <= 2) {
                int top = s < 0 ? 12 : 4;
                if (k <= top && Math.abs(lx) == 2 && Math.abs(lz) == 2) return SB.TRIM; // corner posts
                if (k == top && (Math.abs(lx) == 2 || Math.abs(lz) == 2)) return s < 0 ? SB.STRIP : SB.CRACKED_BLACK; // top ring
                if (k % 4 == 0 && k < top && (Math.abs(lx) == 2 || Math.abs(lz) == 2)) return SB.PANEL_DARK;
            }
            // The beam runs 11 blocks east from the west tower's top.
            if (s < 0 && k == 12 && z == by_ && x > bx_ && x < bx_ + 12) return SB.TRIM; // beam from the west tower's top
            // A diagonal line of boards on the ground east of the east tower.
            if (s > 0 && k == 1 && Math.abs(z - by_ + (x - bx_) / 2) <= 1 && x > bx_ + 2 && x < bx_ + 12 - 5) return SB.TRIM;
        }
        if (k == 1) {
            double h = SB.hash(x, z, SEED + 106);
            if (r > 20 && r < 26 && z > -372) return h < 0.05 ? SB.BARREL : (h < 0.08 ? SB.VIBRANIUM : h < 0.10 ? SB.SOUL_LANTERN : SB.NONE);
            if (scorched(x, z) && h < 0.05) return SB.CAMPFIRE;
        }
        return SB.NONE;
    }

}
