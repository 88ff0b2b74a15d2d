package com.melmelix.watcher.plan;

/**
 * The Dead Earth zone. Terrain and structures are pure functions of block coordinates.
 */
public final class DeadEarthPlan {
    public static final int REACH = 390;
    public static final int FLOOR = 63;
    /** Plaza radius. */
    public static final int ARENA_R = 44;
    /** Broken ring geometry begins just outside the plaza. */
    public static final int RING_R = 56;

    private DeadEarthPlan() {}

    // ---- designed sites ----
    /** Entry point on the plaza. */
    public static final double[] ENTRY = {0.5, FLOOR + 1, 24.5};
    /** Ultron's post, above the plaza. */
    public static final double[] ULTRON = {0.5, FLOOR + 7, -23.5};
    /** Four spawn points, all within the plaza. */
    public static final double[][] SPAWNS = {
        {-2.5, FLOOR + 1, 22.5}, {3.5, FLOOR + 1, 22.5}, {-5.5, FLOOR + 1, 25.5}, {6.5, FLOOR + 1, 25.5}
    };

    private static final long SEED = 3735894567L;

    // ---- terrain ----

    static double hash(long a, long b, long s) {
        // All terrain hashing goes through one shared function; every value here depends only on
        // its inputs and the seed.
        return RealmPlan.hash(a, b, s);
    }

    static double vnoise(double x, double z, long s) {
        int ix = (int) Math.floor(x);
        int iz = (int) Math.floor(z);
        double fx = x - ix;
        double fz = z - iz;
        // The smoothstep 3f² − 2f³ removes creases at lattice cells; the result stays within the
        // range of the four corner hashes.
        fx = fx * fx * (3 - 2 * fx);
        fz = fz * fz * (3 - 2 * fz);
        double a = hash(ix, iz, s), b = hash(ix + 1, iz, s);
        double c = hash(ix, iz + 1, s), d = hash(ix + 1, iz + 1, s);
        return a + (b - a) * fx + (c - a) * fz + (a - b - c + d) * fx * fz;
    }

    /**
     * Ground surface Y: flat out to RING_R + 2, then noise swells fading in over 30 blocks,
     * minus the craters.
     */
    public static int ground(int x, int z) {
        // The +0.5 offsets measure from block centres, keeping the layout symmetric around the
        // origin.
        double r = Math.hypot(x + 0.5, z + 0.5);
        if (r <= RING_R + 2) return FLOOR;
        // The blend factor k rises from 0 at r = 58 to 1 at r = 88, so the swells fade in.
        double k = Math.min(1, (r - RING_R - 2) / 30.0);
        double h = FLOOR + k * (4.0 * (vnoise(x / 38.0, z / 38.0, SEED) - 0.5) * 2.0
                + 1.5 * (vnoise(x / 11.0, z / 11.0, SEED + 1) - 0.5));
        h -= crater(x, z);
        // Floor rounds down, so a negative crater depth lowers the ground by at least one block.
        return (int) Math.floor(h);
    }

    /** Impact craters — {cx, cz, radius}. */
    static final int[][] CRATERS = {
        {92, -70, 16}, {-110, -40, 22}, {60, 120, 12},
        {-70, 110, 18}, {150, 20, 26}, {-170, -130, 20},
        {10, -160, 14}, {200, -150, 18}, {-220, 60, 24},
    };

    /** Crater depression + a thin rim ridge. */
    static double crater(int x, int z) {
        double out = 0;
        for (int[] c : CRATERS) {
            double d = Math.hypot(x + 0.5 - c[0], z + 0.5 - c[1]) / c[2];
            // A radius-20 crater is 6.4 blocks deep at its centre; between 1 and 1.35 radii the
            // negative term raises a rim up to 2.4 blocks.
            if (d < 1) out += c[2] * 0.32 * (1 - d * d);
            else if (d < 1.35) out -= c[2] * 0.12 * Math.sin((d - 1) / 0.35 * Math.PI);
        }
        return out;
    }

    static boolean craterRim(int x, int z) {
        for (int[] c : CRATERS) {
            double d = Math.hypot(x + 0.5 - c[0], z + 0.5 - c[1]) / c[2];
            // The rim test band, 0.9 to 1.3 radii, differs a little from the raised part of
            // crater.
            if (d > 0.9 && d < 1.3) return true;
        }
        return false;
    }

    // ---- roads ----
    static final double[][] ROADS = { // {angle, perpOffset, width}
        {0.3, 0, 7}, {1.85, 10, 6},   // 1.85 rad ≈ 106 degrees
        {-0.95, -30, 6}, {2.7, 40, 7}};

    /** 0 = none, 1 = worn road, 2 = road mark — only outside RING_R + 6. */
    static int road(int x, int z) {
        double r = Math.hypot(x, z);
        if (r < RING_R + 6) return 0;
        for (double[] rd : ROADS) {
            double dx = Math.cos(rd[0]), dz = Math.sin(rd[0]);
            // This is the signed distance from the road's centre line, which is shifted by the
            // road's perpendicular offset.
            double perp = Math.abs((x + 0.5) * dz - (z + 0.5) * dx - rd[1]);
            if (perp <= rd[2] / 2) {
                double along = (x + 0.5) * dx + (z + 0.5) * dz;
                // Within 0.6 of the centre line, dashes 3 blocks long alternate with 3-block gaps.
                return perp < 0.6 && Math.floorMod((int) Math.floor(along), 6) < 3 ? 2 : 1;
            }
        }
        return 0;
    }

    // ---- the plaza ----

    /**
     * Three wobbling cracks radiating from the plaza's hub, between r = 6 and RING_R - 6.
     */
    static boolean fissure(double x, double z, double r, double a) {
        if (r < 6 || r > RING_R - 6) return false; // the hub and the outer plaza stay whole
        for (int i = 0; i < 3; i++) {
            double base = 0.7 + i * 2.15;
            double wob = 0.12 * Math.sin(r * 0.45 + i * 3.1) + 0.05 * Math.sin(r * 1.7 + i);
            // The atan2 of sin and cos wraps the angle difference into −PI..PI so cracks can cross
            // the seam.
            double da = Math.abs(Math.atan2(Math.sin(a - base - wob), Math.cos(a - base - wob)));
            // Multiplying the angle by r gives an arc width, so a crack stays roughly 0.3 to 0.8
            // blocks wide at every radius.
            if (da * r < 0.55 + 0.25 * Math.sin(r * 0.9 + i)) return true;
        }
        return false;
    }

    static int plaza(int x, int z) {
        double fx = x + 0.5, fz = z + 0.5;
        double r = Math.hypot(fx, fz);
        double a = Math.atan2(fz, fx); // -PI..PI
        if (fissure(fx, fz, r, a)) return 48; // the FISSURES
        // Outside the three concentric line rings: hub and slab courses
        if (!(Math.abs(r - (ARENA_R - 32)) < 0.8) && !(Math.abs(r - 28) < 0.8)
                && !(Math.abs(r - 44 + 1) < 0.9)) {
            if (r < 4.5) return Math.abs(r - 3) < 0.7 ? 41 : 39; // fountain: ring and basin
            int course = (int) Math.floor(r / 2);
            // Outer courses get more segments, six more per course, so slabs keep a similar width.
            int seg = (int) Math.floor((a + Math.PI) / (Math.PI * 2) * (course * 6 + 8));
            double h = hash(course, seg, SEED + 5);
            if (h < 0.10) return 40;  // cracked slab
            if (h < 0.16) return 30;  // a loose slab in the bedding
            return (course & 1) == 0 ? 38 : 39; // courses alternate
        }
        return 41; // the line rings
    }

    // ---- the broken ring of columns ----
    static final double[][] COLUMNS = new double[18][]; // {cx, cz, height, fall angle or NaN if standing}

    static {
        for (int i = 0; i < COLUMNS.length; i++) {
            // The jitter is under a third of a slot, so columns keep their order around the ring.
            double ang = (i + 0.3 * hash(i, 0, SEED + 9)) / COLUMNS.length * Math.PI * 2;
            // Column radii run from 48 to 52, which is just inside the rubble ring tested in col.
            double rr = RING_R - 8 + hash(i, 1, SEED + 9) * 4;
            double h = 3 + hash(i, 2, SEED + 9) * 9;
            // ~40% have fallen sideways, tangent to the ring
            double fall = hash(i, 3, SEED + 9) < 0.40
                    ? ang + Math.PI / 2 * (hash(i, 4, SEED + 9) < 0.5 ? 1 : -1) : Double.NaN;
            COLUMNS[i] = new double[] {Math.cos(ang) * rr, Math.sin(ang) * rr, h, fall};
        }
    }

    /** Per-thread cache of everything about one (x, z) column. */
    private static final class Col {
        int x = Integer.MIN_VALUE, z = Integer.MIN_VALUE, g, top, below;
        int rubbleH; double r;
        int trunk0 = 1, trunk1 = 0, limb1 = -1, limb2 = -1;
        int decor; int[] tower; int towerBase, towerCeil; boolean edgeX, edgeZ; boolean ring;
        final int[] cols = new int[COLUMNS.length]; int nCols;
    }

    /**
     * Each thread keeps one cached column, so asking for the same (x, z) again skips recomputing;
     * any new column overwrites it.
     */
    private static final ThreadLocal<Col> COL = ThreadLocal.withInitial(Col::new);

    // ---- towers ----
    private static final long ARCH_SEED = SEED + 18;
    // One tower per 44-block cell, center jittered; each cell decides its own.
    private static final int ARCH_CELL = 44;
    /** {cx, cz, halfW, halfD, height, shear} for the cell's tower, or null. */
    static int[] tower(int gx, int gz) {
        if (hash(gx, gz, ARCH_SEED + 2) > 0.55) return null; // empty cell
        // The ±9 jitter plus a half-width of at most 10 stays within a neighbouring cell, so col's
        // 3×3 search finds the tower.
        int cx = gx * ARCH_CELL + (int) (hash(gx, gz, ARCH_SEED + 3) * 18) - 9;
        int cz = gz * ARCH_CELL + (int) (hash(gx, gz, ARCH_SEED + 4) * 18) - 9;
        double r = Math.hypot(cx, cz);
        if (r < 120 || r > REACH - 20) return null;
        int hw = 5 + (int) (hash(gx, gz, ARCH_SEED + 5) * 6);   // halfW 5..10
        int hd = 5 + (int) (hash(gx, gz, ARCH_SEED + 6) * 6);   // halfD 5..10
        int h = 20 + (int) (hash(gx, gz, ARCH_SEED + 7) * (r > 200 ? 70 : 45)); // 20..89
        int shear = (int) (hash(gx, gz, ARCH_SEED + 8) * 4); // which side the broken top slopes toward
        return new int[] {cx, cz, hw, hd, h, shear};
    }

    private static Col col(int x, int z) {
        Col c = COL.get();
        // Fields are only valid for the (x, z) last computed; the MIN_VALUE start forces the first
        // fill.
        if (c.x == x && c.z == z) return c;
        c.x = x;
        c.z = z;
        c.r = Math.hypot(x + 0.5, z + 0.5);
        c.g = ground(x, z);
        c.top = topOf(x, z, c.r);
        c.below = c.r <= ARENA_R + 0.5 ? (c.top == 48 ? 61 : 51) : 37;
        // Columns and rubble only in the ring just outside the plaza
        c.ring = c.r > ARENA_R && c.r <= RING_R + 4;
        c.nCols = 0;
        c.rubbleH = 0;
        if (c.ring) {
            double fx = x + 0.5, fz = z + 0.5;
            for (int i = 0; i < COLUMNS.length; i++) {
                double[] cl = COLUMNS[i];
                // The search radius is the column height plus 2.5, covering a fallen shaft's full
                // length.
                if (Math.hypot(fx - cl[0], fz - cl[1]) <= cl[2] + 2.5) c.cols[c.nCols++] = i;
            }
            if (c.r >= ARENA_R + 1 && c.r <= RING_R + 3) {
                double n = vnoise(x / 4.0, z / 4.0, SEED + 12);
                // Noise under 0.55 gives zero or negative height, so there is no rubble; the last
                // factor ramps the pile up over 4 blocks.
                c.rubbleH = (int) Math.floor((n - 0.55) * 9 * Math.min(1, (c.r - ARENA_R - 1) / 4));
            }
        }
        // Sparse single-block decorations beyond the ring
        c.decor = 0;
        if (c.r > RING_R + 4) {
            double k = hash(x, z, SEED + 60);
            c.decor = k < 0.012 ? 47 : k < 0.014 ? 54 : 0;
        }
        treeOf(c, x, z);
        c.tower = null;
        if (c.r > 120 - Math.hypot(10.5, 10.5)) {
            int cs = ARCH_CELL;
            // Offsetting by half a cell centres the search on the nearest cell.
            int gx0 = Math.floorDiv(x + cs / 2, cs), gz0 = Math.floorDiv(z + cs / 2, cs);
            search:
            for (int gx = gx0 - 1; gx <= gx0 + 1; gx++)
                for (int gz = gz0 - 1; gz <= gz0 + 1; gz++) {
                    int[] t = tower(gx, gz);
                    if (t == null || Math.abs(x - t[0]) > t[2] || Math.abs(z - t[1]) > t[3]) continue;
                    c.tower = t;
                    int lx = x - t[0], lz = z - t[1];
                    c.towerBase = ground(t[0], t[1]);
                    double cut = switch (t[5]) {
                        case 0 -> lx;
                        case 1 -> -lx;
                        case 2 -> lz;
                        default -> -lz;
                    };
                    // The roof slopes down 1.4 blocks per block along the shear side; at cut =
                    // −halfW the full height is kept.
                    c.towerCeil = c.towerBase + t[4] - (int) ((cut + t[2]) * 1.4);
                    c.edgeX = Math.abs(lx) == t[2];
                    c.edgeZ = Math.abs(lz) == t[3];
                    break search;
                }
        }
        return c;
    }

    private static int topOf(int x, int z, double r) {
        if (r <= ARENA_R + 0.5) return plaza(x, z);
        int rd = road(x, z);
        if (rd != 0) return rd == 2 ? 53 : (hash(x >> 1, z >> 1, SEED + 50) < 0.12 ? 44 : 52);
        if (craterRim(x, z)) return hash(x, z, SEED + 51) < 0.5 ? 36 : 35;
        // Surface mix from a coarse and a fine noise
        double n = vnoise(x / 7.0, z / 7.0, SEED + 52);
        double k = vnoise(x / 2.3, z / 2.3, SEED + 53);
        if (r <= RING_R + 2) return k < 0.35 ? 40 : k < 0.6 ? 31 : k < 0.8 ? 50 : 33; // plaza skirt
        if (n > 0.66) return k < 0.6 ? 30 : 31;
        if (n < 0.28) return k < 0.5 ? 34 : 56;
        return k < 0.45 ? 32 : k < 0.7 ? 31 : k < 0.85 ? 33 : 30;
    }

    // ---- dead trees ----
    private static final long TREE_SEED = SEED + 39;
    private static final int TREE_CELL = 17;

    /** The tree pass, writing into the column cache. */
    private static void treeOf(Col c, int x, int z) {
        c.trunk0 = 1;
        c.trunk1 = 0;
        c.limb1 = -1;
        c.limb2 = -1;
        int cs = TREE_CELL;
        // The ±2 footprint and the trunk offset inside a cell can reach only adjacent cells, so
        // the 3×3 scan is enough.
        int gx = Math.floorDiv(x, cs), gz = Math.floorDiv(z, cs);
        for (int i = -1; i <= 1; i++)
            for (int j = -1; j <= 1; j++) {
                int cx = gx + i, cz = gz + j;
                if (hash(cx, cz, TREE_SEED + 1) > 0.28) continue; // most cells are bare
                int tx = cx * cs + (int) (hash(cx, cz, TREE_SEED + 2) * cs);
                int tz = cz * cs + (int) (hash(cx, cz, TREE_SEED + 3) * cs);
                if (Math.abs(x - tx) > 2 || Math.abs(z - tz) > 2) continue;
                // These tests use the tree's own position, so every block of one tree agrees on
                // whether it exists.
                if (Math.hypot(tx, tz) < RING_R + 10 || road(tx, tz) != 0) continue;
                int h = 4 + (int) (hash(cx, cz, TREE_SEED + 4) * 5);
                int g = ground(tx, tz);
                if (x == tx && z == tz) {
                    c.trunk0 = g + 1;
                    c.trunk1 = g + h;
                }
                // Two short limbs near the crown
                if (x == tx + 1 && z == tz || x == tx - 1 && z == tz + 1) c.limb1 = g + h - 1;
                if (x == tx + 2 && z == tz || x == tx - 2 && z == tz + 2) c.limb2 = g + h;
            }
    }

    // ---- block lookup ----

    /** Block id at (x,y,z) within the zone, or 0. */
    public static int at(int x, int y, int z) {
        if (Math.abs(x) > REACH || Math.abs(z) > REACH || y < FLOOR - 24) return 0;
        Col c = col(x, z);
        double r = c.r;
        int g = c.g;
        if (y <= g) {
            // Deeper than 4 below the surface there is only fill, with a different block under
            // FLOOR − 20.
            if (y < g - 4) return y < FLOOR - 20 ? 35 : 37;
            if (y == g) return c.top;
            if (r <= ARENA_R + 0.5) return y == g - 1 ? c.below : 37;
            return (r > RING_R + 2) && hash(x, y + z, SEED + 54) < 0.3 ? 32 : 49;
        }
        // The plaza's open-air test uses ARENA_R, while its surface uses ARENA_R + 0.5, so the
        // edge column still gets the plaza top.
        if (r <= ARENA_R) return 0; // open air over the plaza
        // The broken columns and their rubble
        if (c.ring) {
            for (int i = 0; i < c.nCols; i++) {
                // The first column with a match wins where shafts overlap.
                int k = columnPart(COLUMNS[c.cols[i]], x, y, z);
                if (k != 0) return k;
            }
            if (c.rubbleH > 0 && y <= FLOOR + c.rubbleH) {
                double n = hash(x, y * 13 + z, SEED + 13);
                return n < 0.30 ? 50 : n < 0.55 ? 44 : n < 0.75 ? 42 : n < 0.90 ? 33 : 40;
            }
        }
        if (y == g + 1 && c.decor != 0) return c.decor;
        // With no tree the defaults trunk0 = 1 and trunk1 = 0 form an empty range, and −1 limbs
        // never match, because y is at least FLOOR − 24.
        if (y >= c.trunk0 && y <= c.trunk1 || y == c.limb1 || y == c.limb2) return 46; // tree wood
        if (c.tower != null) return towerPart(c, x, y, z, g);
        return 0;
    }

    /** One column. Standing: a shaft with a wider base block and a different top block.
     *  Fallen: a shaft lying along its fall direction, with a stub left at its base. */
    private static int columnPart(double[] cl, int x, int y, int z) {
        double fx = x + 0.5, fz = z + 0.5;
        if (Double.isNaN(cl[3])) {
            double d = Math.hypot(fx - cl[0], fz - cl[1]);
            if (d <= 1.6 && y > FLOOR && y <= FLOOR + cl[2]) {
                if (y == FLOOR + 1) return 59;               // base
                if (d <= 1.1) return y >= FLOOR + (int) cl[2] ? 59 : 58; // shaft, capped at the top
            }
            return 0;
        }
        double dx = Math.cos(cl[3]), dz = Math.sin(cl[3]);
        double along = (fx - cl[0]) * dx + (fz - cl[1]) * dz;
        double side = -(fx - cl[0]) * dz + (fz - cl[1]) * dx;
        // A fallen shaft is a cylinder of radius 1.15 lying along the ground, its axis at FLOOR +
        // 1.5.
        if (along >= 1 && along <= cl[2] + 1 && Math.hypot(side, y - (FLOOR + 1.5)) <= 1.15)
            return hash((int) along, 0, SEED + 11) < 0.2 ? 40 : 58;
        double d = Math.hypot(fx - cl[0], fz - cl[1]);
        return d <= 1.1 && y == FLOOR + 1 ? 58 : 0; // the stub
    }

    // ---- tower shells ----
    private static int towerPart(Col c, int x, int y, int z, int g) {
        int[] t = c.tower;
        int base = c.towerBase;
        // On a slope the foundation fills from the local ground up to the ground height at the
        // tower's centre.
        if (y <= base && y > g) return 43;            // foundation, up to the floor plane
        if (y <= base || y > c.towerCeil) return 0;   // above its slanted top: open air
        int lx = x - t[0], lz = z - t[1];
        boolean corner = c.edgeX && c.edgeZ;
        // Floors are measured from the base, so a plate starts at the base and repeats every 4
        // blocks above it.
        boolean floor = (y - base) % 4 == 0;          // a floor plate every 4 blocks
        boolean pillar = Math.abs(lx) % 4 == 0 && c.edgeZ || Math.abs(lz) % 4 == 0 && c.edgeX;
        if (corner || floor && (c.edgeX || c.edgeZ)) // corners and plate edges
            return hash(x, y, ARCH_SEED + 9 + z) < 0.10 ? 43 : 42;
        if (pillar) return 42;                        // pillars up the facade
        if (floor) { // broken floor plates
            if (hash(lx >> 1, lz >> 1, ARCH_SEED + 10 + y) < 0.55)
                return hash(lx, lz, y) < 0.15 ? 44 : 43;
            return 0; // gaps
        }
        // Open window storeys: about one in four facade cells keeps a bar
        if ((c.edgeX || c.edgeZ) && (y - base) % 4 == 2 && hash(x + z, y, ARCH_SEED + 11) < 0.25)
            return 45;
        return 0;
    }
}
