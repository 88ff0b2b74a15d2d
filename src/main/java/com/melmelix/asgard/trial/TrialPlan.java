package com.melmelix.asgard.trial;

/**
 * The blockmap for the trial arena.
 *
 * <p>{@link #at(int,int,int)} is a pure function of world coordinates that
 * returns one of the block ids below.</p>
 *
 * <p>Geometry:</p>
 * <ul>
 *   <li>Pit: a tiled floor of radius {@link #PIT_R} with a gold centre plate
 *       and a rune ring at {@link #RUNE_R}.</li>
 *   <li>Pit wall up to {@link #WALL_R} with a lamp course and braziers.</li>
 *   <li>Stands: one tier per two blocks out to {@link #STANDS_R}, with
 *       aisles, pillars and hanging lamps.</li>
 *   <li>Dome: falls from {@link #CROWN_Y} at the centre to {@link #SPRING_Y}
 *       at the stands' rim, with an oculus of radius {@link #OCULUS_R}.</li>
 *   <li>Gates: north and south passages through the wall and the stands.</li>
 * </ul>
 */
public final class TrialPlan {

    public static final int VERSION = 4;
    private TrialPlan() {}

    // Block ids returned by at().
    public static final int AIR = 0, ROCK = 1, TUFF = 2, BRICK = 3, TILES = 4,
        CHISELED = 5, PILLAR = 6, GOLD = 7, FLUTED = 8, LAMP = 9,
        RUNE_LIGHT = 10, BRAZIER = 11, BARS = 12, BLACKSTONE = 13,
        POLISHED = 14, STAIR_N = 15, STAIR_S = 16, STAIR_E = 17, STAIR_W = 18,
        SLAB = 19, GOLD_PLATE = 20, DARK_TILES = 21, CHAIN = 22, BARRIER = 23;

    /** Number of block ids. */
    public static final int CODES = 24;

    /** Arena layout in block space. */
    public static final int CX = 0, CZ = 330, FLOOR = 46,
        PIT_R = 30, RUNE_R = 20,
        WALL_R = 33, STANDS_R = 51, OUTER_R = 55, WALL_H = 5,
        OCULUS_R = 6,
        GATE_HW = 3, GATE_H = 7, GATE_LEN = 19,
        GATE_N_Z = 297,
        GATE_S_Z = 363;

    /** Bounding box in world coords. */
    public static final int X0 = -56, X1 = 56, Y0 = 40,
            Y1 = 96, Z0 = 274,
        Z1 = 386;

    /** Dome height at the stands' rim. */
    public static final int SPRING_Y = 72;

    /** Dome height at the centre. */
    public static final int CROWN_Y = 88;

    /** Hammer-smash blast zone, world coords. */
    public static final int SMASH_HW = 8, SMASH_H = 15, SMASH_Z0 = 283, SMASH_Z1 = 301;

    /** Stand pillars: count and radius from centre. */
    public static final int PILLARS = 12, PILLAR_R = 44;

    /** Dome height at radius r: {@link #CROWN_Y} at the centre, falling
     *  quadratically by 16 to the stands' rim and flat beyond. */
    static int domeTop(double r) {
        // u is clamped to 1, so every radius past STANDS_R gives SPRING_Y (72). For example, r =
        // 25.5 gives u = 0.5 and a height of 88 - 4 = 84.
        double u = Math.min(1.0, r / STANDS_R);
        return (int) Math.round(CROWN_Y - 16.0 * u * u);
    }

    /** Top of the stand tier at radius r: one block higher per two blocks
     *  out from the wall, at most eight tiers. */
    static int tierTop(double r) {
        // The tier is (r - WALL_R) / 2, truncated and clamped to 0..8, and is offset by STANDS_R.
        // For example, r = 37 gives t = 2 and a result of 53.
        int t = (int) ((r - WALL_R) / 2); return STANDS_R + Math.min(8, Math.max(0, t));
    }

    /** The north/south gate passages through the pit wall and the stands. */
    static boolean inGate(int x, int y, int z) {
        int dx = x - CX;
        if (Math.abs(dx) <= GATE_HW && y > FLOOR && y <= FLOOR + GATE_H) {
            int dz = z - CZ;
            // Passages run from the pit edge (|dz| = 30) to just past the stands' rim (52), and
            // span heights 47 to 53.
            return Math.abs(dz) >= PIT_R && Math.abs(dz) <= 52;
        }
        return false;
    }

    public static int at(int x, int y, int z) {
        // Anything outside the bounding box is air, before any geometry is computed.
        if (x < X0 || x > X1 || y < Y0 || y > Y1 || z < Z0 || z > Z1) return AIR;
        int dx = x - CX, dz = z - CZ;
        // atan2 returns an angle in -π..π; several tests below rely on that range.
        double r = Math.sqrt((double) dx * dx + (double) dz * dz), ang = Math.atan2(dz, dx);

        // Beyond radius 56 the block is solid hillside.
        if (r > OUTER_R + 1) return ROCK;                    // hillside

        // ---- gates: bars across the wall line, open passage behind ---- //
        if (inGate(x, y, z)) {
            int adz = Math.abs(dz);
            // Bars fill the wall line at or below the cap height, leaving the outer columns at
            // |dx| = 3 and the lintel at y = 52 as chiseled stone.
            if (adz == WALL_R && y <= 51 && Math.abs(dx) <= GATE_HW - 1) return BARS;
            if (adz == WALL_R && (y == 52 || Math.abs(dx) == GATE_HW)) return CHISELED;
            return AIR;
        }
        // cells touching a gate passage form its lining
        if (inGate(x, y - 1, z) || inGate(x, y + 1, z) || inGate(x - 1, y, z) || inGate(x + 1, y, z)) {
            // Lamps sit in the side linings at y = 49, wherever |dz| % 5 == 2 (for example 32, 37,
            // 42).
            if (Math.abs(dx) == GATE_HW + 1 && y == 49 && Math.abs(dz) % 5 == 2) return LAMP;
            return y == 54 ? CHISELED : y == FLOOR ? DARK_TILES : BRICK;
        }

        // ---- forum floor + surround ----------------------------- //
        if (y <= FLOOR) {
            if (y < FLOOR - 1) return ROCK;
            if (y == FLOOR - 1) return TUFF;
            if (r <= PIT_R) {
                if (r <= 3.5) return GOLD_PLATE;
                if (r > RUNE_R - 0.5 && r <= RUNE_R + 0.5) {
                    // rune ring, lit every 45°
                    double a = (ang + Math.PI * 2) % (Math.PI / 4);
                    return a < 0.09 || a > Math.PI / 4 - 0.09 ? RUNE_LIGHT : CHISELED;
                }
                if (r > 9.5 && r <= 10.5) return CHISELED;
                // This is a checkerboard of dark tiles, limited to the band between the gold plate
                // and the inner chiseled ring.
                return ((dx + dz) & 1) == 0 && r > 3.5 && r < 8 ? DARK_TILES : TILES;
            }
            return r <= OUTER_R ? TUFF : ROCK;
        }

        // ---- pit wall: gold cap, lamp course, braziers ---------- //
        if (r > PIT_R && r <= WALL_R) {
            if (y <= 51) {
                if (y == 51) return r <= PIT_R + 1 ? GOLD : BRICK;
                if (r <= PIT_R + 1 && y == 49) {
                    // k is an integer every 15°, giving 24 lamps around the wall.
                    double k = ang / (Math.PI / 12);
                    return Math.abs(k - Math.round(k)) < 0.06 ? LAMP : CHISELED;
                }
                return r <= PIT_R + 1 ? POLISHED : BRICK;
            }
            if (y == 52 && r <= PIT_R + 1) {
                // k is an integer every 30°, giving 12 braziers on the cap.
                double k = ang / (Math.PI / 6);
                if (Math.abs(k - Math.round(k)) < 0.045) return BRAZIER;
            }
        }

        // ---- stands ---------------------------------------------- //
        if (r > WALL_R && r <= STANDS_R) {
            int top = tierTop(r), d = domeTop(r);
            if (y >= d) return y <= d + 2 ? ROCK : ROCK;
            if (y <= top) {
                int ring = (int) ((r - WALL_R) / 2);
                // IEEEremainder gives the signed offset from the nearest 30° line, so abs covers
                // both sides. Aisles stop at r = 42.
                boolean sector = Math.abs(Math.IEEEremainder(ang, Math.PI / 6)) < 0.035 && r < 42;
                if (y == top) return sector ? SLAB : ((ring & 1) == 0 ? POLISHED : TILES);
                if (y == top - 1 && !sector) return BRICK;   // riser faces
                return TUFF;
            }
            // pillars, one per 30° sector at PILLAR_R
            int no = (int) Math.round(ang / (Math.PI / 6));
            double sa = no * Math.PI * 2 / 12;
            double fx = CX + Math.cos(sa) * PILLAR_R, fz = CZ + Math.sin(sa) * PILLAR_R;
            double fr = Math.hypot(x + 0.5 - fx, z + 0.5 - fz);
            if (fr < 1.6) {
                // tierTop(44) = 56, so the pillar base is blackstone up to y = 58.
                int wall = tierTop(PILLAR_R); if (y <= wall + 2) return BLACKSTONE;
                if (y != wall + 3 && y < d - 3) return fr < 0.9 ? FLUTED
                    : (y - wall) % 6 == 0 ? GOLD : POLISHED;
                return CHISELED; // capitals under the dome
            }
            // hanging lamps between the pillars, further out
            double la = (no + 0.5) * Math.PI * 2 / 12;
            double ax = CX + Math.cos(la) * 48,
                az = CZ + Math.sin(la) * 48;
            if (Math.hypot(x + 0.5 - ax, z + 0.5 - az) < 0.8) {
                if (y == d - 1 || y == d - 2) return CHAIN;
                if (y == d - 3) return LAMP;
            }
            // back wall with two rune-lit bands and a gold course
            if (r > STANDS_R - 1) {
                if (y == 67 || y == 65) {
                    // Shifting by π/12 centres the lit marks at 15° + k·30°, between the pillar
                    // angles.
                    double da = Math.abs(Math.IEEEremainder(ang + Math.PI / 12, Math.PI / 6));
                    return da < 0.02 ? RUNE_LIGHT : da < 0.09 ? CHISELED : BRICK;}
                if (y == 71) return GOLD;
                // The back wall stops at the dome's spring height; above it is air.
                return y < SPRING_Y ? BRICK : AIR;}
            return AIR;
        }

        // ---- dome over the pit, with the oculus ------------------ //
        if (r <= WALL_R) {
            int d = domeTop(r);
            if (y > FLOOR + 1 && y < d) return AIR;
            if (y >= d) {
                // The oculus is open up to y = 92, where a barrier layer closes it.
                if (r <= OCULUS_R && y <= 92) return y == 92 ? BARRIER : AIR; // open oculus, capped by barrier
                if (y == d) {
                if (r > OCULUS_R && r <= OCULUS_R + 1.5) return RUNE_LIGHT;
                if (r > OCULUS_R + 1.5 && r <= OCULUS_R + 2.5) return GOLD;
                double tau = Math.abs(Math.IEEEremainder(ang, Math.PI / 6));
                return tau < 0.03 ? CHISELED : (r > WALL_R - 5 ? BRICK : ROCK);}
                return ROCK; }
            return AIR;
        }

        // ---- outer shell beyond the stands ----------------------- //
        if (r <= OUTER_R) {
            // Radius is clamped to the rim, so the height here is always SPRING_Y.
            int d = domeTop(Math.min(r, STANDS_R));
            return y < d + 3 ? (y < SPRING_Y ? BRICK : ROCK) : ROCK;
        }

        return ROCK;
    }
}
