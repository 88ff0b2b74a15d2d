/*
 * Works out the block id for any cell of a bounded local region using pure functions of the cell
 * and, for the arena, a corruption stage, so nothing is stored. at() rejects heights outside the
 * range, puts stone on the bottom layer and then sends the cell by z to the village side, the
 * cemetery or the wilds between them. Each feature function returns NONE when the cell is outside
 * its footprint, so its caller can try the features in a fixed order and take the first real
 * answer. All variety comes from an integer hash and value noise built on it, so the same cell
 * always gets the same block. When the stage is above zero, a cell inside the arena first gets its
 * uncorrupted block, and corrupt() then rewrites that block.
 */
package com.melmelix.flashback.hellfire.finale;

/**
 * The finale's realm: a cemetery with a cabin at the far end, marsh wilds along a
 * winding road, and a walled village with a church around a central plaza, ringed
 * by a trench and a rise.
 *
 * <p>The whole realm is one function — {@link #at(int,int,int)} maps any local cell
 * to its block id from a few distance fields plus deterministic noise, so nothing
 * has to be stored. {@link #at(int,int,int,int)} additionally applies the staged
 * corruption inside the arena.
 */
public final class FinalePlan {
    /**
     * The class holds only static members, so the private constructor keeps it from being
     * instantiated.
     */
    private FinalePlan() {}

    /**
     * atArea subtracts these from absolute coordinates to get the local coordinates that every
     * other method takes.
     */
    public static final int CX = -390, CZ = -150;   // region centre
    /**
     * in() treats these as inclusive half-extents, so the region spans local x from -130 to 130
     * and local z from -370 to 370.
     */
    public static final int RX = 130, RZ = 370;     // plane half-extents
    /**
     * Surface height. The feature functions measure ly as y - 64, so ly 0 is the ground layer and
     * ly 1 is the first cell above it.
     */
    public static final int FLOOR = 64;
    /**
     * at() returns NONE outside this inclusive range and returns STONE on the MIN_Y layer before
     * any feature is consulted.
     */
    public static final int MIN_Y = 58, MAX_Y = 132;
    /**
     * NONE means "nothing decided here" and tells a caller to fall through to the next feature.
     * AIR is an explicit empty cell that stops the search.
     */
    public static final int NONE = -1;
    public static final int AIR = 0;

    /** Block ids. */
    public static final int STONE=400, DIRT=401, COARSE=402, PATH=403, MUD=404, WATER=405,
        PODZOL=406, ROOTED=407, GRAVEL=408, COBBLE=409, MOSSY=410, PACKED=411, DRY_GRASS=412,
        DEAD_BUSH=413, REED=414, FERN=415, LILY=416, MOSS_C=417, MG_LOG=418, MG_ROOT=419, MG_LEAF=420,
        HANG_ROOT=421, DEAD_LOG=422, COBWEB=423, BOULDER=424, RAIL_POST=425, RAIL_BAR=426, HS_STONE=427,
        HS_MOSSY=428, HS_ANDE=429, HS_SLAB=430, CROSS_POST=431, IRON_FENCE=432, FENCE_PIER=433,
        CRYPT=434, CRYPT_CR=435, CRYPT_MOSS=436, CRYPT_SLAB=437, LANTERN=438, SOUL_LANTERN=439,
        CANDLE=440, LOG_V=441, LOG_X=442, LOG_Z=443, PLANK=444, FLOORB=445, ROOF_N=446, ROOF_S=447,
        ROOF_TOP=448, PANE_X=449, PANE_Z=450, DOOR_LO_E=451, DOOR_HI_E=452, COT=453, COT_SHEET=454,
        COT_PILLOW=455, STOVE=456, FLUE=457, TABLE_LEG=458, TABLE_TOP=459, STOOL=460, BARREL=461,
        SHELF=462, LANTERN_HANG=463, RUG=464, HAY=465, ADOBE=466, ADOBE_B=467, ADOBE_DK=468,
        VIGA_X=469, VIGA_Z=470, ROOF_MUD=471, SHUTTER=472, WELL_ROOF=473, CAULDRON=474, CHAIN=475,
        STUCCO=476, STUCCO_TRIM=477, STUCCO_BASE=478, CH_ROOF_E=479, CH_ROOF_W=480, CH_RIDGE=481,
        CH_BEAM=482, GLASS_R=483, GLASS_B=484, GLASS_Y=485, BELL=486, PEW=487, ALTAR=488, ALTAR_TOP=489,
        AISLE=490, CH_FLOOR=491, CH_FLOOR2=492, CROSS_WOOD=493, GOLD=494, STEP_N=495, SIGN_BOARD=496,
        LIGHT_LOW=497, LIGHT_MID=498, LIGHT_HI=499, SCORCH=500, ASH=501, BLACKSTONE=502, OBSIDIAN=503,
        CRYING=504, BASALT=505, SOUL_SOIL=506, MAGMA=507, VEIN_NODE=508, AMETHYST=509, SCULK=510,
        RUBBLE=511, DEEPSLATE=512, CH_SLAB=513, PEW_BACK=514, GILDED=515, BONE=516, TOMB_TOP=517,
        DOOR_LO_N=518, DOOR_HI_N=519, SAND_D=520, WIRE=521, IRON_FENCE_Z=522, MIRE=523, PLASTER=524,
        PALE_WORN=525, PAVE=526, TILE=527, TILE_SLAB=528, WALL_ST=529, WALL_CR=530, WALL_MS=531,
        SOUL_LAMP=532, TURF=533, SCREE=534;

    // ---- geography (local coords, relative to CX/CZ) -----------------------
    public static final int CEM_X0 = -36, CEM_X1 = 36, CEM_Z0 = -340, CEM_Z1 = -274; // fenced yard
    /**
     * These bounds are the cabin's interior. Its log walls sit one block further out, at x -28 and
     * -18 and at z -325 and -316. CAB_DOOR_Z places the path to the east door.
     */
    public static final int CAB_X0 = -27, CAB_X1 = -19, CAB_Z0 = -324, CAB_Z1 = -317, CAB_H = 4, CAB_DOOR_Z = -320;
    /**
     * swamp() ramps up over 36 blocks from each edge of this band, so the marsh is at full
     * strength only between z -114 and 34.
     */
    public static final int SWAMP_Z0 = -150, SWAMP_Z1 = 70;                        // marsh band
    /**
     * pool() tests dx² + 0.8·dz² ≤ R², so the pool reaches 10 blocks in x and about 11.2 in z.
     */
    public static final int POOL_X = 3, POOL_Z = -22, POOL_R = 10;                 // mire pool
    /**
     * The high-street lamps start just north of this (z > 148).
     */
    public static final int GATE_Z = 140;                                          // village threshold
    /**
     * The plaza disc is paved out to a distance of 24.5 from (0, 250), and the well stands at its
     * centre.
     */
    public static final int PLAZA_Z = 250, PLAZA_R = 24;                           // plaza and its well
    /**
     * The long walls stand at |x| = 10, the facade at z 282 and the back wall at z 326. The altar
     * dais begins three rows before CH_ALTAR_Z, at z 317.
     */
    public static final int CH_HW = 10, CH_Z0 = 282, CH_Z1 = 326, CH_WALL = 15, CH_ALTAR_Z = 320; // church steps at z0
    /**
     * Inclusive box in which corrupt() is applied. It covers the plaza, the church, most houses
     * and the curtain wall, from the bottom layer up to y 100.
     */
    public static final int AR_X0 = -46, AR_X1 = 46, AR_Z0 = 204, AR_Z1 = 332, AR_Y1 = 100; // the corruption arena
    /**
     * Distances from the plaza centre. From stage 3, cells strictly between the two radii are cut
     * into the rift trench.
     */
    public static final int RIFT_R0 = 27, RIFT_R1 = 37;                             // the rift ring radii
    /**
     * rimDist centres its rounded rectangle on z = KN_CZ.
     */
    public static final int KN_CZ = 245, KN_HX = 56, KN_HZ = 99, KN_R = 26;        // the hollow the rise surrounds
    /**
     * The bridge deck covers z 136 to 156. The gatehouse occupies the three rows z 157 to 159
     * around TGATE_Z.
     */
    public static final int BR_Z0 = 136, BR_Z1 = 156, TGATE_Z = 158;               // bridge span / gatehouse
    /**
     * The side runs of the wall stand at |x| = 40. Corner towers are centred on both z ends.
     */
    public static final int CW_X = 40, CW_Z0 = 273, CW_Z1 = 332;                   // square curtain wall

    /**
     * Tests absolute coordinates. For example, (-260, 220) is inside, because |−260 + 390| = 130 ≤
     * RX and |220 + 150| = 370 ≤ RZ, while x = -259 is outside.
     */
    public static boolean in(int ax, int az) { return Math.abs(ax - CX) <= RX && Math.abs(az - CZ) <= RZ; }
    /**
     * Local coordinates, all bounds inclusive.
     */
    public static boolean inArena(int x, int y, int z) {
        return x >= AR_X0 && x <= AR_X1 && z >= AR_Z0 && z <= AR_Z1 && y >= MIN_Y && y <= AR_Y1;
    }

    // ---- noise -------------------------------------------------------------
    static int hash(int x, int z) {
        // Multiply-xor spatial hash followed by two shift-xor mixing steps. Callers mask off
        // different bit ranges (&3, &15, >>>5) to make several independent choices from one value.
        int h = x * 73856093 ^ z * 19349663; h ^= h >>> 13; h *= 1540483477; return h ^ (h >>> 15);
    }
    /**
     * Mixes y into both arguments with different primes, so cells stacked in one column hash
     * independently.
     */
    static int hash3(int x, int y, int z) { return hash(x * 31 + y * 7919, z ^ y * 104729); }
    /**
     * Lattice value in [0, 1] taken from the low 16 bits of the hash. Offsetting both coordinates
     * by multiples of the seed gives each seed its own field.
     */
    private static double rnd(int x, int z, int seed) {
        return ((hash(x + seed * 9176, z - seed * 5021) & 0xffff) / 65535.0);
    }
    /**
     * Value noise in [0, 1]. The lattice spacing is cell blocks, and the four surrounding lattice
     * values are blended bilinearly.
     */
    static double noise(double x, double z, int cell, int seed) {
        double gx = x / cell, gz = z / cell;
        // floor keeps negative coordinates in the correct lattice cell. A plain int cast would
        // round -0.5 up to 0.
        int ix = (int) Math.floor(gx), iz = (int) Math.floor(gz);
        double fx = gx - ix, fz = gz - iz;
        // Smoothstep fade, so the blend has no creases at lattice lines. For example, a fraction
        // of 0.25 becomes 0.15625.
        fx = fx * fx * (3 - 2 * fx); fz = fz * fz * (3 - 2 * fz);
        double a = rnd(ix, iz, seed), b = rnd(ix + 1, iz, seed);
        double c = rnd(ix, iz + 1, seed), d = rnd(ix + 1, iz + 1, seed);
        // Interpolates along x on both rows, then between the rows along z.
        return (a + (b - a) * fx) * (1 - fz) + (c + (d - c) * fx) * fz;
    }
    static double smooth(double a, double b, double v) {
        // Clamped Hermite step. It also works when a > b: smooth(6.5, 1.6, v) is 1 for v ≤ 1.6 and
        // 0 for v ≥ 6.5, which lift uses for the trench profile.
        double t = Math.max(0, Math.min(1, (v - a) / (b - a))); return t * t * (3 - 2 * t);
    }
    /** Centreline of the road as a function of z; straight at both ends. */
    public static double roadX(double z) {
        // The weight rises from 0 to 1 over z -262..-222 and falls back over z 96..136, so outside
        // those stretches the road runs straight along x = 0.
        double k = smooth(-262.0, -222.0, z) * (1 - smooth(96.0, 136.0, z));
        // The swing is 9 blocks with a period of 2π·52 ≈ 327 blocks. At z ≈ -180.3 the sine is 1
        // and k is 1, so the centreline sits at x = 9.
        return 9 * Math.sin((z + 262) / 52.0) * k;
    }
    /**
     * Only the horizontal offset from the centreline at the same z, not the true shortest distance
     * to the curve.
     */
    static double roadDist(int x, int z) { return Math.abs(x - roadX(z)); }
    static double swamp(int x, int z) {
        // The marsh weight is the product of a rising and a falling ramp. At z = -132 the first
        // ramp is at t = 0.5, which gives 0.5.
        return smooth(SWAMP_Z0, SWAMP_Z0 + 36.0, z) * (1 - smooth(70 - 36, 70.0, z)) * 1.0;
    }
    static boolean pool(int x, int z) {
        double dx = x - POOL_X, dz = z - POOL_Z;
        // The 0.8 factor on dz stretches the ellipse along z.
        return dx * dx + dz * dz * 0.8 <= POOL_R * POOL_R;
    }
    /** Marsh water depth: 0 = dry, else the bed sits that many blocks below the floor. */
    static int waterDepth(int x, int z) {
        // Thin marsh edges (weight below 0.15) are kept dry.
        double sw = swamp(x, z);
        if (sw < 0.15) return 0;
        double rd = roadDist(x, z);
        if (pool(x, z)) {
            double dx = x - POOL_X, dz = z - POOL_Z;
            // e is 1 at the pool centre and 0 on its elliptical rim.
            double e = 1 - Math.sqrt(dx * dx + dz * dz * 0.8) / POOL_R;
            // Depth is e·14, rounded and clamped to 1..6, so most of the pool is the full 6 deep.
            // At e = 0.2 it is 3. The road keeps a dry causeway 2.6 blocks either side of its
            // centreline across the pool.
            return rd <= 2.6 ? 0 : (int) Math.max(1, Math.min(6, Math.round(e * 14)));
        }
        // A dry shoulder 3.4 blocks either side of the road, outside the pool.
        if (rd <= 3.4) return 0;
        // Two octaves weighted 0.65 and 0.35, so n stays within [0, 1].
        double n = noise(x, z, 13, 21) * 0.65 + noise(x, z, 5, 23) * 0.35;
        // Where the marsh is weak the wetness is pulled down, for example by 0.25 at a weight of
        // 0.5. Distance from the road adds up to 0.12, at 0.03 per block beyond 3.4, reaching the
        // cap at 7.4.
        double wet = n + (sw - 1) * 0.5 + Math.min(0.12, (rd - 3.4) * 0.03);
        // Wetness above 0.56 gives water one deep, and above 0.70 two deep.
        return wet > 0.56 ? (wet > 0.70 ? 2 : 1) : 0;
    }

    /** Signed distance from the hollow's rounded-rectangle rim -- + outside, - inside. */
    static double rimDist(int x, int z) {
        // This is a signed distance to a 30×73 half-size box centred on (0, KN_CZ), expanded by
        // 26. The zero contour therefore lies at |x| = 56 and |z − 245| = 99, with rounded
        // corners.
        double qx = Math.abs(x) - 30, qz = Math.abs(z - KN_CZ) - 73;
        double ox = Math.max(qx, 0), oz = Math.max(qz, 0);
        // At the hollow centre qx = -30 and qz = -73, giving 0 + (-30) − 26 = -56. At (56, 245)
        // the result is 26 + 0 − 26 = 0, on the rim.
        return Math.sqrt(ox * ox + oz * oz) + Math.min(Math.max(qx, qz), 0) - 26;
    }
    /**
     * Half-width of the trench around the rim. Cells further inside than this after the wander get
     * no lift.
     */
    static final double GUL_W = 6.5;
    /**
     * Height offset from the floor around the village hollow: a flooded trench along
     * the rim and a noisy rise beyond it, kept off the road near the bridge.
     */
    public static int lift(int x, int z) {
        // The rise reaches about 68 blocks south of the rim's south edge at z 146, so nothing
        // south of 78 can be lifted.
        if (z < 78) return 0;
        double sd = rimDist(x, z);
        // The wander moves sd by at most ±1.5, so a raw sd below -8.5 stays under -GUL_W. This
        // skips the noise for the whole hollow interior.
        if (sd < -8.5) return 0;
        sd += (noise(x, z, 9, 95) - 0.5) * 3; // the rim wanders
        if (sd <= -GUL_W) return 0;
        // The trench sits on both sides of the wandering rim. It is 5.3 deep within 1.6 of it and
        // fades to 0 at 6.5, so at sd = 0 the lift rounds to -5, which slopes() floods.
        double g = -5.3 * smooth(GUL_W, 1.6, Math.abs(sd)); // the trench
        double h = 0;
        if (sd > 0) {
            // Only south of z 146, where the bridge approaches, the rise is flattened to nothing
            // within 4.5 of the road and reaches full strength 18 out.
            double corridor = z < 146 ? smooth(4.5, 18, roadDist(x, z)) : 1;
            // Height grows over 5.5..40 outside the rim, with a peak factor of 4..27 from noise.
            // For example, at sd = 20 with both noises at 0.5, the ramp is about 0.381 and the
            // factor 15.5, giving a height of about 5.9.
            h = smooth(5.5, 40, sd)                          // the rise...
                * (4 + 19 * noise(x, z, 37, 91) + 4 * noise(x, z, 13, 93))
                * corridor // ...kept off the road...
                * smooth(78, 114, z);                        // ...and faded in from the south
        }
        // Trench and rise add up, so the outer trench wall blends into the foot of the rise.
        return (int) Math.round(g + h);
    }

    /** Surface block of the trench and the rise: rubble and mud in the trench,
     *  turf and scree on the rise, with rock outcrops where the noise is high. */
    static int slopeGround(int x, int z, int lf) {
        // m takes 16 equal cases, and each ternary chain below splits them into fixed shares, for
        // example 6 in 16 gravel on the trench bed.
        int m = hash(x, z) & 15;
        // At lf ≤ -4 (trench bed) the cell gets gravel, cobble, mossy or mud. Shallower trench
        // sides get scree, cobble, turf, mossy or coarse.
        if (lf < 0) {
            return lf <= -4 ? (m < 6 ? GRAVEL : m < 10 ? COBBLE : m < 13 ? MOSSY : MUD)
                : (m < 5 ? SCREE : m < 8 ? COBBLE : m < 11 ? TURF : m < 13 ? MOSSY : COARSE);
        }
        // Outcrops appear where this noise is above 0.70, or above 0.50 once the rise is 12 or
        // more high.
        double rock = noise(x, z, 7, 97);
        return rock > 0.70 || (lf >= 12 && rock > 0.50)
            ? (m < 6 ? DEEPSLATE : m < 10 ? SCREE : m < 14 ? STONE : COBBLE)
            : (m < 7 ? TURF : m < 9 ? COARSE : m < 10 ? PODZOL : m < 13 ? SCREE : m < 15 ? GRAVEL : STONE);
    }

    /**
     * Columns over lifted ground: water in the deep trench, and on a 9-block grid
     * snags, headstones, broken wall runs, pillars and boulders.
     */
    static int slopes(int x, int y, int z, int lf) {
        // gy is the lifted surface height. The feature code below measures ly from it instead of
        // from 64.
        int gy = 64 + lf;
        // The two layers under the surface are cobble-speckled stone in the trench (1 in 4 cobble)
        // or dirt on the rise. Deeper cells are stone.
        if (y < gy) return y >= gy - 2 ? (lf < 0 ? ((hash3(x, y, z) & 3) == 0 ? COBBLE : STONE) : DIRT) : STONE;
        // Only the surface cell of the deep trench becomes water, at y = 64 + lf. Everything above
        // it is air.
        if (y == gy) return lf <= -5 ? WATER : slopeGround(x, z, lf);
        int ly = y - gy;
        // Cells more than 20 above the surface return NONE rather than AIR.
        if (lf <= -5) return ly <= 20 ? AIR : NONE;          // open air over the flooded trench
        if (ly <= 12) {
            // The ground is split into 9×9 cells, and one hash per cell chooses what stands there.
            // dx and dz are offsets from the cell centre at index·9 + 4.
            int cell = 9, cx = Math.floorDiv(x, cell), cz = Math.floorDiv(z, cell);
            int h = hash(cx * 29 + 11, cz * 37 - 7);
            // kind = h & 31: values 0-3 give a snag, 4-10 headstones, 11-14 a wall run, 15-16 a
            // pillar, 17-18 a boulder, and the rest only ground cover.
            int dx = x - (cx * cell + 4), dz = z - (cz * cell + 4), kind = h & 31, hh = hash3(x, y, z) & 15;
            // The stone mix is chosen per cell of the column, so walls and pillars are speckled.
            int stone = hh < 3 ? WALL_CR : hh < 7 ? WALL_MS : hh < 10 ? COBBLE : WALL_ST;
            if (kind < 4) {                                             // dead snag on the flank
                // snag() assumes ground at y 64, so the query is shifted down by the lift at the
                // trunk position. This places the tree on lifted ground.
                int tl = lift(cx * cell + 4, cz * cell + 4);
                // No snag is placed when its trunk cell lies in the trench at lift -4 or below.
                if (tl > -4) {
                    // Trunk height is 6..9 from bits 5-6, and the branch seed comes from bits
                    // 8-11.
                    int t = snag(x, y - tl, z, cx * cell + 4, cz * cell + 4, 6 + ((h >>> 5) & 3), (h >>> 8) & 15);
                    if (t != NONE) return t;
                }
            }
            else if (kind < 11) { // a row of headstones and cross posts
                // Stones stand at dx = -2, 0 and 2 on the cell's centre row.
                if (dz == 0 && Math.abs(dx) <= 2 && (dx & 1) == 0) {
                    // The shift is 4, 6 or 8 for those dx values, so each stone reads its own
                    // 3-bit value k.
                    int k = (h >>> (6 + dx)) & 7;
                    // k = 0 gives a cross post three high. Values 1-5 give a headstone, and 6-7
                    // leave the spot empty.
                    if (k == 0) return ly <= 2 ? CROSS_POST : AIR;
                    if (k < 6) {
                        // Odd k gives a two-high stone, even k a one-high stone.
                        int tall = 1 + (k & 1);
                        return ly <= tall ? (k < 3 ? HS_STONE : k < 5 ? HS_MOSSY : HS_ANDE) : AIR;
                    }
                }
                // A tomb slab one row south of a stone, present in 1 of 4 cases, read from
                // separate hash bits.
                if (dz == 1 && Math.abs(dx) <= 2 && (dx & 1) == 0 && ly == 1 && ((h >>> (12 + dx)) & 3) == 0) return TOMB_TOP;
            }
            else if (kind < 15) { // a broken wall run with a short return
                boolean runX = ((h >>> 5) & 1) == 0;
                // a runs along the wall and b across it. The run extends 2 or 3 each side of
                // centre.
                int a = runX ? dx : dz, b = runX ? dz : dx, len = 2 + ((h >>> 6) & 1);
                // The straight run, plus a return leg two blocks long on the +b side at the a =
                // -len end.
                if ((b == 0 && Math.abs(a) <= len) || (a == -len && b > 0 && b <= 2)) {
                    // Each column stands 1..4 high, and in half of the cells the return corner is
                    // 2 higher.
                    int stand = 1 + (hash(x * 3 + 1, z * 5 + 2) & 3) + (((h >>> 7) & 1) == 0 && a == -len ? 2 : 0);
                    // The first course above ground is cobble in 6 of 16 cells.
                    if (ly <= stand) return ly == 1 && hh < 6 ? COBBLE : stone;
                }
            }
            else if (kind < 17) { // a stone pillar with rubble beside it
                // Pillar height is 3..6.
                if (dx == 0 && dz == 0) return ly <= 2 + ((h >>> 5) & 3) ? stone : AIR;
                // Rubble on the two cells at dz = 1, dx = 1..2, beside the pillar.
                if (ly == 1 && dz == 1 && dx >= 1 && dx <= 2) return RUBBLE;
            }
            else if (kind < 19) { // a boulder
                // The vertical term is doubled, so the boulder is squat. Its radius is 1.7 or 2.7.
                double d = Math.sqrt(dx * dx + dz * dz + (ly - 0.5) * (ly - 0.5) * 2.0);
                if (d <= 1.7 + ((h >>> 5) & 1)) return BOULDER;
            }
            // Ground cover only: dead bushes in 4 of 64 cells.
            if (ly == 1) { int k = hash(x * 5 + 7, z * 3 + 1) & 63; return k < 4 ? DEAD_BUSH : AIR; }
        }
        return ly <= 20 ? AIR : NONE;
    }

    /** The stone bridge into the village: a cobbled deck with crumbling parapets,
     *  soul lamps on the heads, and piers down into the trench. */
    static int bridge(int x, int y, int z, int lf) {
        // ly counts from 64 even where the terrain is lifted, so the deck stays level with the
        // road across the trench.
        int ax = Math.abs(x), ly = y - 64;
        // Outside the deck footprint (|x| ≤ 4, z 136..156) or more than 5 above it, the bridge has
        // no say.
        if (ax > 4 || z < BR_Z0 || z > BR_Z1 || ly > 5) return NONE;
        int hh = hash3(x, y, z) & 15, stone = hh < 2 ? WALL_CR : hh < 6 ? WALL_MS : hh < 8 ? COBBLE : WALL_ST;
        // The two end rows carry the parapet heads.
        boolean head = z == BR_Z0 || z == BR_Z1;
        if (ly >= 1) {
            if (ax == 4) {                                  // the parapet walls
                // Heads are 3 high with a soul lamp at ly 4. On the north head (z 156) only x = -4
                // keeps its lamp, while the south head has both.
                if (head) return ly <= 3 ? stone : ly == 4 ? (z != BR_Z0 && x >= 0 ? AIR : SOUL_LAMP) : AIR;
                // One hash per 3-block stretch of each parapet, so 1 in 8 stretches are missing.
                boolean gone = (hash(x, Math.floorDiv(z, 3)) & 7) == 0; // gaps in the parapet
                // The parapet is a single course at ly 1, with slab caps on 3 of 4 cells at ly 2.
                return ly == 1 ? (gone ? AIR : stone)
                    : (ly == 2 && !gone && (hash(x, z) & 3) != 0 ? CRYPT_SLAB : AIR); // slab capping
            }
            return AIR;
        }
        // The deck layer: parapet lines get wall stone, and the roadway a
        // cobble/mossy/paving/gravel mix.
        if (ly == 0) { int m = hash(x, z) & 15; return ax == 4 ? stone : (m < 6 ? COBBLE : m < 9 ? MOSSY : m < 13 ? PAVE : GRAVEL); }
        // Returning NONE at or below the terrain lets village() hand the column to slopes().
        if (y <= 64 + lf) return NONE;                    // below the terrain surface: leave it to the terrain
        int mid = (BR_Z0 + BR_Z1) / 2;
        // d is the distance to the nearest of the middle row (146) and the two end rows.
        int d = Math.min(Math.abs(z - mid), Math.min(z - BR_Z0, BR_Z1 - z));
        // reach narrows with depth: the whole underside at ly -1, 2 rows either side at -2, 1 at
        // -3, and only the pier rows below that.
        int reach = ly == -1 ? 99 : ly == -2 ? 2 : ly == -3 ? 1 : 0;
        // On the parapet lines below ly -1, only the pier rows themselves stay solid. For example,
        // at z = 147 (d = 1) there is stone at ly -2 and -3 but air at -4.
        if (d <= reach) return ax == 4 && ly < -1 && d > 0 ? AIR : stone; // deck underside and piers at the ends and middle
        return AIR;
    }

    /** Block at absolute area coords (relative to CX/CZ), uncorrupted. */
    public static int atArea(int ax, int y, int az) { return at(ax - CX, y, az - CZ, 0); }
    /**
     * Uncorrupted block at local coordinates.
     */
    public static int at(int x, int y, int z) { return at(x, y, z, 0); }
    public static int at(int x, int y, int z, int stage) {
        if (y < MIN_Y || y > MAX_Y) return NONE;
        // The bottom layer is stone under every feature, including the marsh and the trench.
        if (y == MIN_Y) return STONE;
        // z ≥ 134 takes in the bridge approach, the bridge (136..156) and everything north of it.
        if (z >= 134) {                                     // bridge, village and church
            int c = village(x, y, z);
            // The uncorrupted block is computed first, and corrupt() receives it to keep, alter or
            // replace.
            return stage > 0 && inArena(x, y, z) ? corrupt(x, y, z, c, stage) : c;
        }
        // z ≤ -273 also covers the row just outside the north fence at -274.
        if (z <= CEM_Z1 + 1) return cemetery(x, y, z);      // the cemetery
        // Everything between z -272 and 133.
        return wilds(x, y, z);
    }

    static int wildGround(int x, int z) {
        double sw = swamp(x, z), rd = roadDist(x, z);
        int h = hash(x, z);
        // Road surface within 2.6 of the centreline.
        if (rd <= 2.6) {
            if (sw > 0.3) {
                // Across z -61..-13 the road turns to mire. near peaks at 40 at z = -26, so every
                // cell there is mire (hash bits < 32 < 40). At z = -50 near is 16, so about half
                // the cells are.
                if (z > -62 && z < -12) {                   // mire across the road by the pool
                    int near = 40 - Math.abs(z + 26);
                    if (((h >>> 5) & 31) < Math.max(4, near)) return MIRE;
                }
                // Marsh road: mud in 1 of 8 cells, planks on every third z within 2 blocks of the
                // centre, and packed earth otherwise.
                return (h & 7) == 0 ? MUD : (Math.floorMod(z, 3) == 0 && rd <= 2.0 ? PLANK : PACKED);
            }
            // Dry road: path, with coarse earth on 1 in 4 cells along its outer fringe.
            return rd > 1.9 && (h & 3) == 0 ? COARSE : PATH;
        }
        // Marsh ground: mud or rooted dirt half-and-half near the road, and a five-way mix further
        // out.
        if (sw > 0.15) return rd <= 3.6 ? ((h & 1) == 0 ? MUD : ROOTED)
            : (h & 15) < 6 ? MUD : (h & 15) < 9 ? PODZOL : (h & 15) < 12 ? ROOTED : (h & 15) < 14 ? DIRT : MOSSY;
        int m = h & 15;
        // Dry ground: dry grass, sand, gravel and mostly coarse dirt.
        return m < 3 ? DRY_GRASS : m < 5 ? SAND_D : m < 6 ? GRAVEL : COARSE;
    }
    /** The open wilds between the cemetery and the village. */
    static int wilds(int x, int y, int z) {
        // North of z 78 any nonzero lift hands the whole column to slopes(), which supplies its
        // own underground and cover.
        if (z >= 78) { int lf = lift(x, z); if (lf != 0) return slopes(x, y, z, lf); }
        int wd = waterDepth(x, z);
        if (y <= 64) {
            if (wd > 0) {                                   // marsh water
                // For example, depth 2 puts the bed at y 62, with water at 63 and 64.
                int bed = 64 - wd;
                if (y > bed) return WATER;
                // The bed is mud with rooted dirt in 1 of 4 cells, over one more layer of mud,
                // then stone.
                return y == bed ? ((hash(x, z) & 3) == 0 ? ROOTED : MUD) : (y >= bed - 1 ? MUD : STONE);
            }
            if (y == 64) return wildGround(x, z);
            return y >= 62 ? DIRT : STONE;
        }
        int ly = y - 64;
        double sw = swamp(x, z), rd = roadDist(x, z);
        // Trees are tested before water, road and fence, so a canopy or root that reaches over
        // them takes precedence.
        int t = tree(x, y, z, sw, rd);
        if (t != NONE) return t;
        if (wd > 0) {
            // Lilies grow only on shallow water outside the pool, in 3 of 32 cells.
            if (ly == 1 && wd <= 2 && !pool(x, z)) {
                int h = hash(x * 3 + 1, z * 5 - 2) & 31;
                if (h < 3) return LILY;
            }
            return ly <= 12 ? AIR : NONE;
        }
        // The road is kept clear of everything except tree parts.
        if (rd <= 2.6) return ly <= 12 ? AIR : NONE;
        if (sw <= 0.15) {
            // off lies in [0, 1) only for cells 5..6 blocks from the centreline. Since roadDist is
            // absolute, the fence runs on both sides.
            double off = rd - 5;                                               // fence along the road verge
            if (z > -268 && z < -142 && off >= 0 && off < 1) {
                // Posts stand on every fourth z, 3 high, with 1 in 16 missing. z / 4 truncates, so
                // each post hashes on its own.
                if (Math.floorMod(z, 4) == 0 && ly <= 2 && (hash(x, z / 4) & 15) != 0) return RAIL_POST;
                // Wire at ly 2 along the same verge line, hashed in 4×8 blocks so that 1 in 8 of
                // them sag away.
                if (ly == 2 && (hash(x >> 2, z >> 3) & 7) != 0) return WIRE; // the wire between the posts
            }
            // Boulders sit on a 17-block grid. One cell in 8 gets one, with its centre jittered
            // 4..11 into the cell.
            int bx = Math.floorDiv(x, 17), bz = Math.floorDiv(z, 17), bh = hash(bx * 7 + 3, bz * 11 - 5);
            if ((bh & 7) == 0) {
                int cx = bx * 17 + 4 + ((bh >>> 4) & 7), cz = bz * 17 + 4 + ((bh >>> 8) & 7);
                double d = Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz) + (ly - 0.5) * (ly - 0.5) * 2.2);
                // Only boulders whose centre is more than 9 from the road. The radius is 1.9 or
                // 2.9, flattened by the 2.2 vertical factor.
                if (roadDist(cx, cz) > 9 && d <= 1.9 + ((bh >>> 12) & 1)) return BOULDER;
            }
        }
        if (ly == 1) {
            int h = hash(x * 5 + 7, z * 3 + 1) & 63;
            // Marsh cover is reed, fern, moss carpet and the odd bush, 18 of 64 cells in all. Dry
            // cover is bushes and reeds, 9 of 64.
            if (sw > 0.15) return h < 9 ? REED : h < 14 ? FERN : h < 17 ? MOSS_C : h < 18 ? DEAD_BUSH : AIR;
            return h < 6 ? DEAD_BUSH : h < 9 ? REED : AIR;
        }
        return ly <= 12 ? AIR : NONE;
    }

    /** Wild trees on a jittered grid: mangroves in the marsh, dead snags elsewhere. */
    static int tree(int x, int y, int z, double sw, double rd) {
        int ly = y - 64;
        // Trees are limited to ly 1..14, the tallest mangrove plus its canopy.
        if (ly < 1 || ly > 14) return NONE;
        // Trees sit on an 11-block grid with the trunk jittered 2..9 into the cell.
        int cell = 11, gx = Math.floorDiv(x, cell), gz = Math.floorDiv(z, cell);
        // The 3×3 neighbouring cells are scanned because a crown up to 3.6 wide, or a branch, can
        // reach into the next cell. The first tree in scan order that claims the cell wins.
        for (int ix = gx - 1; ix <= gx + 1; ix++) for (int iz = gz - 1; iz <= gz + 1; iz++) {
            int h = hash(ix * 13 + 5, iz * 17 - 3);
            int tx = ix * cell + 2 + (h & 7), tz = iz * cell + 2 + ((h >>> 3) & 7);
            // Trunks are kept to z -269..126, clear of the cemetery and the village rise.
            if (tz > 126 || tz < -269) continue;             // only between the cemetery and the village
            // Lift is zero south of 78, so the check only matters further north.
            if (tz >= 74 && lift(tx, tz) != 0) continue;      // none on lifted ground
            double tsw = swamp(tx, tz), trd = roadDist(tx, tz);
            // Also excludes a 13×15 box around the pool's centre, beyond the ellipse.
            boolean pl = pool(tx, tz) || (Math.abs(tx - POOL_X) < POOL_R + 3 && Math.abs(tz - POOL_Z) < POOL_R + 5);
            if (trd < 6 || pl) continue; // keep clear of the road and the pool
            // kind takes 16 values. A mangrove needs marsh above 0.40 and kind < 9. A snag takes
            // kind < 13 in weaker marsh above 0.20, and kind < 4 on dry land.
            int kind = (h >>> 6) & 15;
            boolean mangrove = tsw > 0.40 && kind < 9;
            boolean snag = !mangrove && (tsw > 0.20 ? kind < 13 : kind < 4);
            if (!mangrove && !snag) continue;
            int dx = x - tx, dz = z - tz;
            if (mangrove) {
                // Trunk top is 6..9.
                int th = 6 + ((h >>> 10) & 3);
                if (ly <= 3) {                               // the prop roots
                    // ad is the Chebyshev distance. Roots on the four axes sit 2 out at ly 1 and 1
                    // out at ly 2, meeting the trunk, which starts at ly 2.
                    int ad = Math.max(Math.abs(dx), Math.abs(dz));
                    if (ad == 0 && ly >= 2) return MG_LOG;
                    if ((dx == 0 || dz == 0) && ad == 3 - ly && ad >= 1) return MG_ROOT;
                    if (ly == 1 && (dx == 0 || dz == 0) && ad == 2) return MG_ROOT;
                }
                if (dx == 0 && dz == 0 && ly >= 2 && ly <= th) return MG_LOG;
                int cy = ly - th;
                double r = Math.sqrt(dx * dx + dz * dz);
                if (cy >= -1 && cy <= 1) {
                    // Three canopy layers around the trunk top, with radius 2.9 below, 3.6 level
                    // and 2.2 above. Cells in the outer 1.2 of each radius drop out 1 in 4.
                    double rr = cy == 0 ? 3.6 : cy == 1 ? 2.2 : 2.9;
                    if (r <= rr && (r < rr - 1.2 || (hash3(x, y, z) & 3) != 0)) return MG_LEAF;
                }
                if (cy <= -2 && cy >= -4 && r <= 3.4 && r >= 1.0) {
                    int hh = hash(x * 7 + 1, z * 9 + 2) & 15;
                    int len = hh < 7 ? 1 : 0;
                    // With len at most 1, only cy = -2, two below the trunk top, passes -cy-1 ≤
                    // len. Roots therefore hang one block long there, in 7 of 16 cells between 1
                    // and 2.6 from the trunk.
                    if (-cy - 1 <= len && r <= 2.6) return HANG_ROOT;
                }
            } else {
                // Trunk height is 5..8.
                int th = 5 + ((h >>> 10) & 3);
                if (dx == 0 && dz == 0 && ly <= th) return DEAD_LOG;
                // a goes from 0 at two below the trunk top to 3 at one above it.
                int a = (ly - th) + 2;                                    // dead limbs near the trunk top
                if (a >= 0 && a <= 3) {
                    int[][] d = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
                    int da = (h >>> 14) & 3, db = (h >>> 16) & 3;
                    // The main limb steps one block outward per level, so it climbs diagonally.
                    if (a > 0 && dx == d[da][0] * a && dz == d[da][1] * a) return DEAD_LOG;
                    // A second limb in another direction lags one level behind the first.
                    if (db != da && a > 1 && dx == d[db][0] * (a - 1) && dz == d[db][1] * (a - 1)) return DEAD_LOG;
                    // In wetter ground, cobwebs cling beside the trunk at level a = 2 in 1 of 4
                    // cells.
                    if (tsw > 0.3 && a == 2 && Math.abs(dx) + Math.abs(dz) == 1 && (hash3(x, y, z) & 3) == 0) return COBWEB;
                }
            }
        }
        return NONE;
    }

    // ---- the cemetery ------------------------------------------------------
    /** The cabin footprint, walls included. */
    static boolean inCabin(int x, int z) { return x >= CAB_X0 - 1 && x <= CAB_X1 + 1 && z >= CAB_Z0 - 1 && z <= CAB_Z1 + 1; }
    /**
     * Walks, cabin, crypts, snags, grave plots and fence are tried in that order. Out-of-yard
     * cells are resolved before the fence.
     */
    static int cemetery(int x, int y, int z) {
        boolean yard = x >= CEM_X0 && x <= CEM_X1 && z >= CEM_Z0 && z <= CEM_Z1;
        int h = hash(x, z);
        if (y < 64) return y >= 62 ? DIRT : STONE;
        // The lane runs north from z -312 to the gate, 5 wide.
        boolean lane = Math.abs(x) <= 2 && z >= CEM_Z0 + 28;          // graveyard walk from the gate
        // Path from the cabin's east door: z -322..-319, x -17..2.
        boolean cabinPath = z >= CAB_DOOR_Z - 2 && z <= CAB_DOOR_Z + 1 && x >= -17 && x <= CEM_X1 - 34;
        // East-west walk 3 rows wide across z -313..-311, crossing the lane.
        boolean cross = Math.abs(z - (CEM_Z0 + 28)) <= 1 && Math.abs(x) <= 26;       // cross walk
        if (y == 64) {
            // Covers the wall ring too, so the floorboards run under the logs.
            if (inCabin(x, z)) return FLOORB;
            // inCabin(x − 2, z) reaches 2 cells east of the footprint. Since the footprint itself
            // has already returned, this leaves x -17 and -16 beside the east wall.
            if (inCabin(x - 2, z) && z >= CAB_Z0 && z <= CAB_Z1) return PLANK;        // porch by the east door
            if (lane || cabinPath) return (h & 7) == 0 ? COARSE : PATH;
            if (cross) return (h & 3) == 0 ? PATH : GRAVEL;
            if (!yard) { int m = h & 15; return m < 3 ? DRY_GRASS : m < 5 ? SAND_D : COARSE; }
            int m = h & 15;
            return m < 5 ? PODZOL : m < 8 ? DRY_GRASS : m < 10 ? ROOTED : COARSE;
        }
        int ly = y - 64;
        // The cabin is asked first above ground. Its box reaches past the footprint to cover the
        // lean-to and eaves.
        int c = cabin(x, y, z); if (c != NONE) return c;
        if (!yard) {                                                  // brush and snags outside the yard
            if (ly == 1) { int hh = hash(x * 5 + 7, z * 3 + 1) & 63; return hh < 5 ? DEAD_BUSH : AIR; }
            // Two fixed snags outside the yard, at (-52, -300) and (49, -322).
            int t = snag(x, y, z, -52, CEM_Z0 + 40, 7, 5);
            if (t == NONE) t = snag(x, y, z, CEM_X1 + 13, -322, 8, 9);
            return t != NONE ? t : (ly <= 14 ? AIR : NONE);
        }
        boolean edgeX = x == CEM_X0 || x == CEM_X1, edgeZ = z == CEM_Z0 || z == CEM_Z1;
        // Interior cells only; the fence rows are handled after this block.
        if (!edgeX && !edgeZ) {
            // Crypts are centred at (22, -326) and (-8, -333), the second one wider than deep.
            int cr = crypt(x, y, z, CEM_X0 + 58, CEM_Z0 + 14, 3, 4);     // mossy crypts
            if (cr == NONE) cr = crypt(x, y, z, CEM_X0 + 28, CEM_Z0 + 7, 4, 3);
            if (cr != NONE) return cr;
            int t = snag(x, y, z, CEM_X0 + 48, CEM_Z0 + 40, 8, 3);       // snag trees
            if (t == NONE) t = snag(x, y, z, CEM_X0 + 8, CEM_Z0 + 50, 9, 6);
            if (t == NONE) t = snag(x, y, z, CEM_X0 + 66, CEM_Z0 + 34, 7, 10);
            if (t == NONE) t = snag(x, y, z, CEM_X0 + 30, CEM_Z0 + 18, 6, 1);
            if (t != NONE) return t;
            // The walks and a 2-block ring around the cabin stay free of graves.
            if (lane || cabinPath || cross || inCabin(x - 2, z) || inCabin(x, z - 2)
                || inCabin(x, z + 2) || inCabin(x + 2, z)) return ly <= 14 ? AIR : NONE;
            // Grave plots are 4 wide in x and 5 deep in z. gx and gz are positions inside a plot,
            // and row and col index the plot.
            int gz = Math.floorMod(z - CEM_Z0 - 3, 5), gx = Math.floorMod(x - CEM_X0 - 2, 4);
            int row = Math.floorDiv(z - CEM_Z0 - 3, 5), col = Math.floorDiv(x - CEM_X0 - 2, 4);
            int gh = hash(col * 19 + 7, row * 23 - 11);
            // 12 of 16 plots are used, kept a margin away from the fence.
            boolean plot = (gh & 15) < 12 && x > CEM_X0 + 1 && x < CEM_X1 - 1 && z > CEM_Z0 + 2 && z < CEM_Z1 - 3;
            if (plot && gx == 1) {
                // kind 0 is a cross, kind 1 a stone base with a headstone and sometimes a candle,
                // 2-3 a plain headstone, 4-5 mossy and 6-7 andesite.
                int kind = (gh >>> 4) & 7;
                if (gz == 0) {
                    if (kind == 0) return ly <= 2 ? CROSS_POST : (ly == 3 ? AIR : (ly <= 14 ? AIR : NONE));
                    if (kind == 1) return ly == 1 ? CRYPT : ly == 2 ? HS_STONE : ly == 3 ? ((gh >>> 8) & 1) == 0 ? CANDLE : AIR : AIR;
                    int stone = kind < 4 ? HS_STONE : (kind < 6 ? HS_MOSSY : HS_ANDE);
                    // One or two high, from a separate bit.
                    int tall = 1 + ((gh >>> 9) & 1);
                    return ly <= tall ? stone : AIR;
                }
                if (gz == 1 || gz == 2) {                                // tomb slab or a candle
                    // Kinds 2 and 5 get a tomb slab over both rows. Other plots may get a candle
                    // on the first row.
                    if (ly == 1) return (kind == 2 || kind == 5) ? TOMB_TOP : ((gh >>> 10) & 3) == 0 && gz == 1 ? CANDLE : AIR;
                    return ly <= 14 ? AIR : NONE;
                }
            }
            // Bars either side of the kind-0 cross post at ly 2 form its arms.
            if (plot && gz == 0 && ((gh >>> 4) & 7) == 0 && Math.abs(gx - 1) == 1 && ly == 2) return RAIL_BAR; // arms of the cross
            if (ly == 1) { int hh = hash(x * 5 + 7, z * 3 + 1) & 63; return hh < 4 ? DEAD_BUSH : (hh < 6 ? FERN : AIR); }
            return ly <= 14 ? AIR : NONE;
        }
        boolean gate = z == CEM_Z1 && Math.abs(x) <= 2;
        // Offset along the fence line, never negative here. It chooses the bar orientation and
        // spaces the piers.
        int along = edgeX ? z - CEM_Z0 : x - CEM_X0;                             // iron fence: axis follows the wall
        // Piers stand every 6 blocks, at the corners and beside the gate.
        boolean pier = along % 6 == 0 || (z == CEM_Z1 && Math.abs(x) == 3) || (edgeX && edgeZ); // corners/gates
        // The gate opening is left empty at the bottom. Bars at ly 5 across all 5 cells, and at ly
        // 6 across the middle 3, arch over it.
        if (gate) return ly == 5 || (ly == 6 && Math.abs(x) <= 1) ? IRON_FENCE : (ly <= 14 ? AIR : NONE);
        if (pier) {
            boolean gp = z == CEM_Z1 && Math.abs(x) == 3;        // the gate piers are taller and carry lanterns
            int ph = gp ? 5 : 3;
            if (ly <= ph) return FENCE_PIER;
            // Ordinary piers are 3 high with a slab cap on 3 in 4. Gate piers are 5 high with a
            // lantern.
            if (ly == ph + 1) return gp ? LANTERN : ((hash(x, z) & 3) == 0 ? AIR : CRYPT_SLAB);
            return ly <= 14 ? AIR : NONE;
        }
        // One hash per 6-block section per side, so 1 in 8 sections lack their bars.
        boolean gap = (hash(Math.floorDiv(along, 6) * 31 + (edgeX ? x : z), 77) & 7) == 0;
        return ly <= 2 && !gap ? (edgeX ? IRON_FENCE_Z : IRON_FENCE) : (ly <= 14 ? AIR : NONE);
    }
    /** A leafless snag: straight trunk + jagged branch stubs. */
    static int snag(int x, int y, int z, int tx, int tz, int th, int seed) {
        int dx = x - tx, dz = z - tz, ly = y - 64;
        // Limited to a 9×9 box, ly 1..th+2.
        if (Math.abs(dx) > 4 || Math.abs(dz) > 4 || ly < 1 || ly > th + 2) return NONE;
        if (dx == 0 && dz == 0 && ly <= th) return DEAD_LOG;
        int[][] d = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};   // branch directions
        for (int k = 0; k < 3; k++) {
            // Branches point in direction seed + k·step, where step is 1 or 2 from seed bit 1.
            // Branch k starts at height th − 4 + 2k.
            int dir = (seed + k * (1 + ((seed >> 1) & 1))) & 3, base = th - 4 + k * 2;
            // Length is 3 − k plus seed bit k.
            int len = 3 - k + ((seed >> k) & 1);
            // Each branch climbs one level per two blocks out (i = 1, 2 at base + 1, i = 3 at base
            // + 2). With seed 5 and th 7, the branches point +z, -x and -z from bases 3, 5 and 7,
            // with lengths 4, 2 and 2.
            for (int i = 1; i <= len; i++) if (dx == d[dir][0] * i && dz == d[dir][1] * i && ly == base + (i + 1) / 2) return DEAD_LOG;
        }
        return NONE;
    }
    /** A crypt: stone shell with a barred doorway, a tomb slab inside, slab roof and a cross on top. */
    static int crypt(int x, int y, int z, int cx, int cz, int hx, int hz) {
        int dx = x - cx, dz = z - cz, ly = y - 64;
        // The box includes the 1-block eave ring and reaches ly 8.
        if (Math.abs(dx) > hx + 1 || Math.abs(dz) > hz + 1 || ly > 8) return NONE;
        int ax = Math.abs(dx), az = Math.abs(dz);
        // Per-cell mix: cracked 3 in 16, mossy 3 in 16, plain otherwise.
        int hh = hash3(x, y, z) & 15; int stone = hh < 3 ? CRYPT_CR : hh < 6 ? CRYPT_MOSS : CRYPT;
        if (ax <= hx && az <= hz) {
            boolean wall = ax == hx || az == hz;
            if (ly <= 4) {
                // On the +z wall the centre column is open for two blocks, iron bars flank it at
                // ax 1, and the row at ly 3 closes the top.
                if (dz == hz && ax <= 1 && ly <= 3) return ly == 3 && ax == 1 ? stone : dz == hz && ax == 0 && ly <= 2 ? AIR : ax == 1 && ly <= 2 ? IRON_FENCE : stone; // doorway with bars beside it
                // The burial slab is three blocks long along z in the middle of the floor.
                return wall ? stone : (ly == 1 && ax == 0 && az <= 1 ? TOMB_TOP : AIR); // the burial slab
            }
            if (ly == 5) return CRYPT_SLAB;
            // A smaller stone layer, one block in from the walls, sits over the slab roof.
            if (ly == 6 && ax <= hx - 1 && az <= hz - 1) return stone;
            if (ly == 7 && ax == 0 && az == 0) return CROSS_POST;
        }
        // The roof slab at ly 5 overhangs the walls by one block.
        if (ly == 5 && (ax == hx + 1 || az == hz + 1) && ax <= hx + 1 && az <= hz + 1) return CRYPT_SLAB;
        // The lantern hangs at ly 4 from the overhang in front of the door.
        if (dz == hz + 1 && ax == 0 && ly == 4) return SOUL_LANTERN; // lantern over the door
        return NONE;
    }
    /** The cabin: log walls with the door on the east side, gable roof, furniture, and a lean-to outside the door. */
    static int cabin(int x, int y, int z) {
        // The cabin box covers the lean-to (3 east of the wall), the eaves and the flue, ly 1..11.
        int ly = y - 64;
        int x0 = CAB_X0 - 1, x1 = CAB_X1 + 1, z0 = CAB_Z0 - 1, z1 = CAB_Z1 + 1;
        if (x < x0 - 2 || x > x1 + 3 || z < z0 - 2 || z > z1 + 2 || ly < 1 || ly > 11) return NONE;
        // Integer division truncates toward zero, so (-325 + -316) / 2 gives -320.
        int midZ = (z0 + z1) / 2;
        // Gable roof over the walls with eaves, rising towards the ridge at midZ.
        int rz = Math.min(z - (z0 - 1), z1 + 1 - z);
        // rz is 0 on the eave rows (z -326 and -315) and 5 on the ridge rows (-321 and -320). The
        // roof overhangs one block east and west too.
        if (x >= x0 - 1 && x <= x1 + 1 && rz >= 0) {
            int ry = 5 + Math.min(rz, 5);             // roof rises from 5 at the eaves to 10 at the ridge
            // Slopes rise from ly 5 at the eaves to 10 at the ridge. The north half and the south
            // half use separate ids.
            if (ly == ry) return rz >= 5 ? ROOF_TOP : (z <= midZ ? ROOF_N : ROOF_S);
            // The east and west walls continue in planks from ly 5 up to the roof.
            if ((x == x0 || x == x1) && ly > 4 && ly < ry && z >= z0 && z <= z1) return PLANK; // gable ends
            // The flue rises through the roof to two above it. It is checked before the roof's
            // clear air so it can pierce it.
            if (x == -27 && z == -324 && ly > 2 && ly <= ry + 2) return FLUE;    // flue above the stove
            if (ly > ry) return ly <= 14 ? AIR : NONE;
        }
        boolean inside = x > x0 && x < x1 && z > z0 && z < z1;
        boolean wall = ((x == x0 || x == x1 || z == z0 || z == z1) && x >= x0 && x <= x1 && z >= z0 && z <= z1);
        // Walls are 4 high; the roof starts at 5.
        if (wall && ly <= 4) {
            boolean corner = (x == x0 || x == x1) && (z == z0 || z == z1);
            if (corner) return LOG_V;
            // The door is two blocks high in the east wall at z -320, with log above it.
            if (x == x1 && z == -320) return ly == 1 ? DOOR_LO_E : (ly == 2 ? DOOR_HI_E : LOG_Z);
            if (ly == 2 && ((x == x1 && (z == -317 || z == -323)) || (x == x0 && z == -319))) return PANE_Z;
            if (ly == 2 && z == z1 && x == -23) return PANE_X;
            // Log axis follows the wall: z-running logs on the east and west walls, x-running on
            // the north and south.
            return x == x0 || x == x1 ? LOG_Z : LOG_X;
        }
        if (inside) {
            // The interior above the wall top is clear except the beam.
            if (ly > 4) return ly == 5 && x == -23 ? LOG_Z : AIR; // the ridge beam
            if (z == -324 && x >= -25 && x <= -23) return ly == 1 ? COT : (ly == 2 ? (x == -25 ? COT_PILLOW : COT_SHEET) : AIR);
            if (x == -27 && z == -324) return ly == 1 ? STOVE : FLUE;            // stove
            if (x == -27 && z == -323 && ly == 1) return HAY;                    // hay by the stove
            if (z == -318 && x == -24) return ly == 1 ? TABLE_TOP : (ly == 2 ? CANDLE : AIR);
            if (z == -318 && (x == -25 || x == -23) && ly == 1) return STOOL;
            if (x == -27 && (z == -317 || z == -318)) return ly == 1 ? BARREL : (ly == 2 && z == -317 ? BARREL : (ly == 3 && z == -317 ? LANTERN : AIR));
            if (x == -27 && z >= -321 && z <= -320 && ly == 3) return SHELF;     // wall shelf
            if (x == -19 && z == -317 && ly == 1) return BARREL;                 // pantry barrel
            if (x == -23 && z == midZ && ly == 4) return LANTERN_HANG;           // light from the ridge beam
            // The rug fills a 4×3 patch in the middle of the floor.
            if (ly == 1 && x >= -24 && x <= -21 && z >= -322 && z <= -320) return RUG;
            return AIR;
        }
        // Posts stand at x -16 two blocks out from the east wall, on z -323 and -317.
        if (x == x1 + 2 && (z == -323 || z == -317)) return ly <= 3 ? RAIL_POST : (ly == 4 ? PLANK : NONE); // the front lean-to
        // The shed roof at ly 4 spans x -17..-16 over z -323..-317.
        if (x >= x1 + 1 && x <= x1 + 2 && z >= -323 && z <= -317 && ly == 4) return PLANK; // its shed roof
        if (x == x1 + 1 && z == -318 && ly == 3) return LANTERN_HANG;
        if (x == x1 + 1 && z == -322 && ly == 1) return BARREL;
        return NONE;
    }

    // ---- the village -------------------------------------------------------
    /** { x, z, halfX, halfZ, wallH, ruinKind 0=whole 1=sagged 2=broken 3=mostly gone, doorFace 0=-x 1=+x 2=-z 3=+z } */
    static final int[][] HOUSES = {
        {-17, 160, 6, 5, 5, 1, 1}, {16, 163, 5, 6, 4, 2, 0}, {-18, 178, 7, 5, 4, 2, 1},
        {18, 181, 6, 5, 6, 1, 0}, {-16, 196, 5, 5, 5, 3, 1}, {17, 199, 6, 6, 4, 1, 0},
        {-19, 214, 7, 5, 5, 1, 1}, {19, 216, 6, 4, 4, 3, 0}, {-39, 240, 6, 7, 5, 1, 1},
        {-40, 262, 6, 6, 6, 2, 1}, {39, 238, 6, 6, 4, 2, 0}, {40, 259, 6, 7, 5, 1, 0},
        {-33, 222, 4, 4, 4, 3, 3}, {33, 221, 4, 4, 4, 2, 3}, {-30, 284, 6, 5, 4, 2, 2},
        {31, 286, 6, 5, 5, 3, 2}, {-36, 180, 5, 7, 4, 3, 1}, {37, 198, 5, 6, 4, 3, 0},
        {-38, 204, 5, 5, 3, 3, 1}, {38, 172, 5, 5, 4, 2, 0}
    };
    /**
     * The church's bell towers occupy |x| 11..15. TOWER_H + 6 caps the church's height box at ly
     * 34.
     */
    static final int TOWER_X0 = 30 - 19, TOWER_X1 = 30 - 15, TOWER_Z1 = PLAZA_Z + PLAZA_R + 12, TOWER_H = 28;


    static int villageGround(int x, int z) {
        int h = hash(x, z);
        // Straight-line distance from the plaza centre (0, 250).
        double dp = Math.sqrt(x * x + (double) (z - PLAZA_Z) * (z - PLAZA_Z));
        if (dp <= PLAZA_R + 0.5) {
            int ring = (int) Math.floor(dp);
            // Cobble/mossy rings where the floor of the distance is 7, 15 or 23, plus a 3.5-radius
            // centre.
            if (ring % 8 == 7 || dp <= 3.5) return (h & 7) < 2 ? MOSSY : COBBLE;
            int m = h & 15;
            return m < 5 ? PAVE : m < 8 ? COBBLE : m < 11 ? GRAVEL : m < 12 ? MOSSY : COARSE;
        }
        // The high street south of the plaza is 9 wide. Its kerb lines at |x| = 4 take a different
        // mix.
        if (Math.abs(x) <= 4 && z < PLAZA_Z) { int m = h & 15; return Math.abs(x) == 4 ? (m < 5 ? COARSE : m < 9 ? GRAVEL : COBBLE)
            : (m < 7 ? COBBLE : m < 10 ? PAVE : m < 12 ? MOSSY : m < 14 ? GRAVEL : COARSE); }
        // A 13-wide apron joins the plaza to the church steps over z 251..281.
        if (Math.abs(x) <= 6 && z > PLAZA_Z && z < CH_Z0) return (h & 3) == 0 ? COBBLE : ((h & 3) == 1 ? GRAVEL : PAVE); // church apron
        int m = h & 15;
        return m < 6 ? TURF : m < 8 ? COARSE : m < 11 ? GRAVEL : m < 12 ? PODZOL : m < 15 ? SCREE : COBBLE;
    }
    /** The village side: bridge, houses, plaza, church and their surrounds. */
    static int village(int x, int y, int z) {
        // Lift is computed once and handed to both the bridge and slopes.
        int lf = lift(x, z);
        int br = bridge(x, y, z, lf); if (br != NONE) return br;
        if (lf != 0) return slopes(x, y, z, lf);
        if (y < 64) return y >= 62 ? DIRT : STONE;
        // The church is asked before ground, so its steps and floors replace the plaza and apron
        // at ly 0.
        int ch = church(x, y, z); if (ch != NONE) return ch; // the church
        if (y == 64) {
            // The floor under a house is rubble-strewn, strictly inside its walls.
            for (int[] hs : HOUSES) if (Math.abs(x - hs[0]) < hs[2] && Math.abs(z - hs[1]) < hs[3]) {
                int m = hash(x, z) & 7; return m < 3 ? COARSE : (m < 5 ? GRAVEL : (m < 6 ? COBBLE : PAVE));
            }
            return villageGround(x, z);
        }
        int ly = y - 64;
        // Above ground the order is gatehouse, curtain wall, well, houses, lamps, snags and
        // graves. The first feature to answer wins.
        int gt = gatehouse(x, y, z); if (gt != NONE) return gt;

        int cw = curtain(x, y, z); if (cw != NONE) return cw;
        int w = well(x, y, z); if (w != NONE) return w;
        for (int[] hs : HOUSES) { int c = house(x, y, z, hs); if (c != NONE) return c; }
        // Posts stand at |x| = 6 where z mod 22 = 3, which gives z 157, 179, 201 and 223. They are
        // 3 high, and only the west post of each pair carries a lantern.
        if (ly <= 4 && Math.abs(x) == 6 && z > GATE_Z + 8 && z < PLAZA_Z - PLAZA_R - 2 && Math.floorMod(z, 22) == 3)
            return ly <= 3 ? RAIL_POST : (x < 0 ? LANTERN : AIR); // lamps along the high street
        int t = snag(x, y, z, -27, 247, 8, 2); // dead trees
        if (t == NONE) t = snag(x, y, z, 28, 268, 7, 5);
        if (t == NONE) t = snag(x, y, z, -9, 171, 6, 7);
        if (t == NONE) t = snag(x, y, z, 26, 226, 9, 12);
        if (t == NONE) t = snag(x, y, z, -33, 312, 9, 4);
        if (t == NONE) t = snag(x, y, z, 34, 318, 8, 11);
        if (t != NONE) return t;
        // Churchyard plots lie on both sides of the church.
        if (z >= 286 && z <= 324 && Math.abs(x) >= 15 && Math.abs(x) <= 23) { // graves beside the church
            // Plots are 4 wide and 5 deep, measured outward from |x| = 15 so both sides mirror.
            int gx = Math.floorMod(Math.abs(x) - 15, 4), gz = Math.floorMod(z - 286, 5);
            // Adding 100 on the west side gives each side its own hash per plot.
            int gh = hash(Math.floorDiv(Math.abs(x) - 15, 4) * 7 + (x < 0 ? 100 : 0), Math.floorDiv(z - 286, 5) * 13);
            int kind = (gh >>> 2) & 3;
            // 3 of 4 plots are used. kind 0 is a cross with arms, 1-3 a headstone, sometimes with
            // a slab in front.
            if ((gh & 3) != 0) {
                if (kind == 0) {
                    if (gx == 1 && gz == 0) return ly <= 2 ? CROSS_POST : AIR;
                    if (Math.abs(gx - 1) == 1 && gz == 0 && ly == 2) return RAIL_BAR;
                } else {
                    if (gx == 1 && gz == 0) {
                        int tall = 1 + ((gh >>> 5) & 1);
                        return ly <= tall ? (kind == 1 ? HS_STONE : (kind == 2 ? HS_MOSSY : HS_ANDE)) : AIR;
                    }
                    if (gx == 1 && gz == 1 && ly == 1 && ((gh >>> 6) & 1) == 0) return TOMB_TOP;
                }
            }
        }
        double dp = Math.sqrt(x * x + (double) (z - PLAZA_Z) * (z - PLAZA_Z));
        // Bushes are kept off the plaza and the 11-wide street strip.
        if (ly == 1 && dp > PLAZA_R + 1 && Math.abs(x) > 5) { int hh = hash(x * 5 + 7, z * 3 + 1) & 63; return hh < 5 ? DEAD_BUSH : AIR; }
        // Above ground the village clears up to ly 30 and returns NONE beyond it.
        return ly <= 30 ? AIR : NONE; // tall-enough clear
    }
    /** The plaza well. */
    static int well(int x, int y, int z) {
        int ly = y - 64; int dx = x, dz = z - PLAZA_Z;
        int ax = Math.abs(dx), az = Math.abs(dz);
        if (ax > 2 || az > 2 || ly > 6) return NONE;
        // In the 3×3 core, the centre column has a cauldron at ly 1, a chain at 3-4 and the roof
        // at 5. The other core cells have a cobble/mossy rim at ly 1, corner posts to ly 4 and
        // roof at ly 5. The outer ring returns NONE.
        if (ax <= 1 && az <= 1) return ax == 0 && az == 0 ? (ly == 1 ? CAULDRON : (ly == 4 ? CHAIN : (ly == 3 ? CHAIN : (ly == 5 ? WELL_ROOF : AIR)))) : (ly == 1 ? ((hash(x, z) & 1) == 0 ? COBBLE : MOSSY) : (ax == 1 && az == 1 ? (ly <= 4 ? RAIL_POST : (ly == 5 ? WELL_ROOF : AIR)) : (ly == 5 ? WELL_ROOF : AIR)));
        return NONE;
    }
    /** The ruined gatehouse across the road: two towers and a broken arch. */
    static int gatehouse(int x, int y, int z) {
        int ax = Math.abs(x), ly = y - 64, dz = z - TGATE_Z;
        // The gatehouse occupies z 157..159 and |x| ≤ 10, up to ly 12.
        if (ax > 10 || Math.abs(dz) > 1 || ly > 12) return NONE;
        // The bottom two courses are mossy/cobble; higher courses use the cracked/mossy wall mix.
        int hh = hash3(x, y, z) & 15, stone = ly <= 1 ? (hh < 6 ? MOSSY : COBBLE) : (hh < 2 ? WALL_CR : hh < 6 ? WALL_MS : hh < 8 ? COBBLE : WALL_ST);
        if (ax >= 5 && ax <= 7) {
            // The west tower stands to ly 10, with crenels at 11 on alternate cells. The east
            // tower is a stump 5..7 high.
            int top = x > 0 ? 5 + (hash(x, z) & 1) + (ax == 7 ? 1 : 0) : 10;
            if (ly <= top) return stone;
            return x < 0 && ly == 11 && ((ax + dz) & 1) == 0 ? stone : (ly <= 12 ? AIR : NONE);
        }
        if (ax <= 4) {
            // The arch steps in over the opening at ly 7-9 on the middle row only, and is kept
            // only for x ≤ 1.
            if (dz == 0 && ((ly == 7 && ax == 4) || (ly == 8 && ax >= 2) || (ly == 9 && ax <= 3))) return x <= 1 ? stone : AIR;
            return ly <= 12 ? AIR : NONE;
        }
        if (dz == 0) {
            // Wing walls taper outward, one lower per block from |x| = 8. West starts at 5 and
            // east at 3, less a random 0/1, so at x = -10 the wall stands 2 or 3.
            int stand = (x > 0 ? 3 : 5) - (ax - 8) - (hash(x, z) & 1);
            return ly <= stand ? stone : (ly <= 12 ? AIR : NONE);
        }
        return NONE;
    }

    /** The square curtain wall around the church: corner towers and worn runs with crenels. */
    static int curtain(int x, int y, int z) {
        int ax = Math.abs(x), ly = y - 64;
        // The wall's box reaches 3 blocks past its lines and up to ly 16.
        if (ax > CW_X + 3 || z < CW_Z0 - 3 || z > CW_Z1 + 3 || ly > 16) return NONE;
        // The central rectangle returns NONE before any hashing, so the church there is left
        // alone.
        if (ax < CW_X - 3 && z > CW_Z0 + 3 && z < CW_Z1 - 3) return NONE; // the courtyard is open (corners stay)
        int hh = hash3(x, y, z) & 15;
        int stone = ly <= 1 ? (hh < 5 ? MOSSY : hh < 9 ? COBBLE : WALL_ST) : (hh < 2 ? WALL_CR : hh < 6 ? WALL_MS : hh < 8 ? COBBLE : WALL_ST);
        // Corner towers with tiled caps.
        for (int cz = CW_Z0; cz <= CW_Z1; cz += CW_Z1 - CW_Z0) {
            // Tower-local offsets from the corner centre at |x| = 40.
            int tx = ax - CW_X, tz = z - cz, atx = Math.abs(tx), atz = Math.abs(tz);
            if (atx <= 3 && atz <= 3) {
                // Only the front tower on the -x side is a broken stump.
                boolean stump = x < 0 && cz == CW_Z0;
                // Only the -x front tower is a stump, 3..6 high; the others stand to 10.
                int top = stump ? 3 + (hash(x, z) & 3) : 10;
                if (atx <= 2 && atz <= 2) {
                    boolean shell = atx == 2 || atz == 2;
                    // The 5×5 shell is hollow. Full towers have openings at ly 6-7 in the middle
                    // of each face.
                    if (ly <= top) return shell ? (stump ? stone : (((ly == 6 || ly == 7) && (atx == 0 || atz == 0)) ? AIR : stone)) : (ly <= 12 ? AIR : NONE);
                    if (stump) return ly <= 16 ? AIR : NONE;     // open above the stump
                    // Tiled cap: a full 5×5 at 11, 3×3 at 12-13 and a single peak tile at 14.
                    return ly == 11 ? TILE : ly == 12 || ly == 13 ? (atx <= 1 && atz <= 1 ? TILE : AIR)
                        : ly == 14 ? (atx == 0 && atz == 0 ? TILE : AIR) : ly <= 16 ? AIR : NONE;
                }
                // Inside the 7×7 box but outside the shell, the ring at ly 11 becomes the eave
                // slab.
                if (!stump && ly == 11) return TILE_SLAB;                            // the eave ring
                if (stump && ly == 1 && (hash(x * 3, z * 7) & 3) == 0) return RUBBLE;
            }
        }
        boolean side = ax == CW_X && z > CW_Z0 + 2 && z < CW_Z1 - 2;
        boolean back = z == CW_Z1 && ax < CW_X - 2;
        // The front run covers 13 ≤ |x| < 38, leaving a 25-wide gap for the church front.
        boolean front = z == CW_Z0 && ax < CW_X - 2 && ax >= 13; // a gap for the church front
        if (!side && !back && !front) return NONE;
        int along = side ? z : x;
        // Noise is sampled along the run, so each stretch crumbles to its own height.
        double n = noise(along * 1.0, (side ? x : z) * 3.0, 6, 101) * 0.65 + noise(along, 0, 2, 103) * 0.35;
        // Above 0.40 the wall stands full at 6. From 0.30 it stands 4-5, from 0.22 it stands 1-2,
        // and below that it is gone.
        int stand = n > 0.40 ? 6 : (n > 0.30 ? 4 + (hash(x, z) & 1) : (n > 0.22 ? 1 + (hash(x, z) & 1) : 0)); // worn down in places
        if (front && ax <= 15) stand = 8; // the front wall stands full beside the gap
        if (ly <= stand) return stone;
        // Alternate cells get a crenel on top of full-height stretches.
        if (ly == stand + 1 && stand >= 6 && (along & 1) == 0) return stone; // crenels
        // Where the wall is gone, half the cells at ly 1 get rubble.
        if (ly == 1 && stand == 0 && (hash(x * 3, z * 7) & 1) == 0) return RUBBLE;
        return ly <= 16 ? AIR : NONE;
    }
    /** One house: perimeter walls (gaps + decay), gable roof, door, interior bits. */
    static int house(int x, int y, int z, int[] hs) {
        // The HOUSES row gives centre, half-sizes, wall height, ruin kind and door face.
        int dx = x - hs[0], dz = z - hs[1], ly = y - 64;
        int hw = hs[2], hd = hs[3], hh = hs[4], ruin = hs[5], door = hs[6];
        int ax = Math.abs(dx), az = Math.abs(dz);
        // The ridge runs along the longer half-size, along z when the two are equal. span is the
        // half-width across it, a the distance across, al the position along it, and end the
        // half-length. For {-17,160,6,5,…} the ridge runs along x with span 5, so peak is 10.
        boolean ridgeZ = hd >= hw;
        int span = ridgeZ ? hw : hd, a = ridgeZ ? ax : az, al = ridgeZ ? dz : dx, end = ridgeZ ? hd : hw;
        int peak = hh + span;
        if (ax > hw + 1 || az > hd + 1 || ly > peak + 3) return NONE;
        boolean wall = (ax == hw || az == hd) && ax <= hw && az <= hd;
        boolean inside = ax < hw && az < hd;
        // Gable walls are the two walls that cross the ridge.
        boolean gable = wall && Math.abs(al) == end;
        // Seeding with the house x gives each house its own pattern of decay.
        double n = noise(x * 1.0, z * 1.0, 4, 31 + hs[0]) * 0.6 + noise(x, z, 2, 37) * 0.4; // ruin field
        // Gable walls rise in a triangle to hh + span − a.
        int full = gable ? hh + (span - a) : hh;
        // ruin height: whole / sagged / broken / mostly gone
        int stand = ruin == 0 ? full : (ruin == 1 ? full - (n > 0.72 ? 2 : (n > 0.60 ? 1 : 0)) : (ruin == 2 ? (int) Math.round(full * (0.35 + n * 0.7)) : (int) Math.round(hh * (0.05 + n * 0.8))));
        // The chimney stands at the middle of one gable. The parity of the house's x + z picks the
        // end.
        boolean chimney = gable && a == 0 && al == ((((hs[0] + hs[1]) & 1) == 0) ? end : -end); // chimney one gable end
        if (chimney) { stand = ruin <= 2 ? peak + 2 : hh + 2; full = stand; } // chimneys always stand
        // stand keeps the full wall when whole and loses 0-2 courses when sagged. Broken walls
        // keep 35-105% of full and mostly-gone ones 5-85% of hh; ruin 2 with full 5 and n 0.5
        // gives round(3.5) = 4. The clamp keeps it within 0..full.
        stand = Math.max(0, Math.min(full, stand));
        // The chimney continues in adobe above the ordinary wall height.
        if (chimney && ly > hh && ly <= stand) return (hash3(x, y, z) & 3) == 0 ? ADOBE_B : ADOBE;
        // The roof layer is at hh + 1 + span − a, rising from hh + 1 over the eave walls to peak +
        // 1 at the ridge. Mostly-gone houses have no roof.
        if (ax <= hw && az <= hd && ly == hh + 1 + (span - a) && ruin <= 2) {   // gable roof slope
            // A whole house keeps its roof unless n ≥ 0.90, and a sagged one where n < 0.60.
            // Broken roofs never hold.
            boolean holds = ruin == 0 ? n < 0.90 : (ruin == 1 && n < 0.60);
            if (holds) return ROOF_MUD;
            // Where the roof is missing, rafters remain on every third cell along the ridge.
            boolean rafter = Math.floorMod(al, 3) == 0 && (ruin <= 1 ? n < 0.84 : n < 0.50);
            return rafter ? (ridgeZ ? VIGA_X : VIGA_Z) : AIR;
        }
        if (wall) {
            if (ly > stand) return ly <= peak + 3 ? AIR : NONE;
            // door
            boolean dw = switch (door) {
                // Each door is a single column at the middle of its wall.
                case 0 -> dx == -hw && Math.abs(dz) <= 0;
                case 1 -> dx == hw && Math.abs(dz) <= 0;
                case 2 -> dz == -hd && Math.abs(dx) <= 0;
                default -> dz == hd && Math.abs(dx) <= 0;
            };
            // The doorway is two high.
            if (dw && ly <= 2) return AIR;
            // Window openings at ly 2 sit three from the middle on walls whose half-length is at
            // least 5. One in 4 gets a shutter.
            boolean win = ly == 2 && ((az == hd && ax == 3 && hw >= 5) || (ax == hw && az == 3 && hd >= 5));
            if (win) return (hash(x, z) & 3) == 0 ? SHUTTER : AIR;
            int hsh = hash3(x, y, z) & 31;
            // The bottom course uses only dark and banded adobe.
            if (ly == 1) return hsh < 12 ? ADOBE_DK : ADOBE_B;
            if (ly >= 2 && noise(x + z + hs[0], y * 1.6, 3, 43) > 0.56) return PLASTER; // plaster patches
            return hsh < 3 ? ADOBE_DK : (hsh < 11 ? ADOBE_B : ADOBE);
        }
        if (inside) {
            // Ceiling beams at wall-top height sit every third cell along the ridge. Broken houses
            // keep them only where n < 0.50.
            if (ly == hh && ruin <= 2 && Math.floorMod(al, 3) == 0 && (ruin <= 1 || n < 0.50)) return ridgeZ ? VIGA_X : VIGA_Z;
            // Broken and mostly-gone houses have rubble on 9 of 64 floor cells, and any house may
            // have a barrel or cobweb.
            if (ly == 1) { int hsh = hash(x * 3, z * 7) & 63; if (ruin >= 2 && hsh < 9) return RUBBLE; return hsh == 20 ? BARREL : (hsh == 22 ? COBWEB : AIR); }
            return ly <= peak + 3 ? AIR : NONE;
        }
        // Rubble spills into the 1-block ring outside ruined walls.
        if (ly == 1 && ruin >= 2 && (hash(x * 3, z * 7) & 15) < 3) return RUBBLE;
        return NONE;
    }
    /** The church: gabled nave with its facade and rose window at z0, a bell tower on
     *  each front corner, glass bays along the long walls, and the altar dais at the back. */
    static int facadeTop(int ax) { return ax <= 1 ? 30 : (ax <= 2 ? 29 : (ax <= 3 ? 27 : (ax <= 4 ? 25 : (ax <= 5 ? 23 : (ax <= 6 ? 21 : (ax <= 7 ? 20 : (ax <= 8 ? 18 : 17))))))); }
    static int stucco(int x, int y, int z) {
        int h = hash3(x, y, z) & 31, ly = y - 64;
        // The base courses are stucco base, with mossy wall in 9 of 32 cells.
        if (ly <= 1) return (h < 9 ? WALL_MS : STUCCO_BASE);
        if (ly <= 3 && h < 9) return h < 4 ? WALL_MS : STUCCO_BASE;
        double worn = noise(x + z, y * 1.4, 4, 47);
        // Noise makes pale worn patches above 0.66 and bare base showing through above 0.76.
        return worn > 0.76 ? (h < 6 ? STUCCO_BASE : PALE_WORN) : (worn > 0.66 ? PALE_WORN : STUCCO);
    }
    static int church(int x, int y, int z) {
        int ly = y - 64, ax = Math.abs(x);
        // The box covers |x| ≤ 16 (towers and buttresses), z 278..327 and up to ly 34.
        if (ax > CH_HW + 6 || z < CH_Z0 - 4 || z > CH_Z1 + 1 || ly > TOWER_H + 6) return NONE;
        if (z < CH_Z0) {          // front steps
            int s = CH_Z0 - z;
            // Steps rise toward the door. Rows 1-3 in front are a platform at ly 0, with a step at
            // ly 1 on row 2 and at ly 2 on row 1.
            if (ax <= 6 && s <= 3) {
                if (ly == 0) return STUCCO_BASE;
                if (ly == 1 && s <= 2) return s == 2 ? STEP_N : STUCCO_BASE;
                if (ly == 2 && s == 1) return STEP_N;
            }
            if (ly == 0) return NONE;
            return NONE;
        }
        boolean inNave = ax < CH_HW && z > CH_Z0 && z < CH_Z1;
        // Two towers of 5×5 on the front corners, z 282..286.
        boolean tower = ax >= TOWER_X0 && ax <= TOWER_X1 && z >= CH_Z0 && z <= CH_Z0 + 4;
        if (ly == 0) {
            // Floor cells outside the walls and towers return NONE, so village ground shows there.
            if (!tower && ax > CH_HW) return NONE;
            // A one-block aisle runs down x = 0 between checkered flooring.
            if (inNave) return ax == 0 ? AISLE : (((x + z) & 1) == 0 ? CH_FLOOR : CH_FLOOR2);
            return STUCCO_BASE;
        }
        if (tower) {
            // Offsets from each tower's centre at |x| = 13, z 284.
            int tx = ax - (TOWER_X0 + 2), tz = z - (CH_Z0 + 2), atx = Math.abs(tx), atz = Math.abs(tz);
            boolean shell = atx == 2 || atz == 2;
            // Hollow shaft to ly 22 with a trim band every 6 levels. Slits face the front at ly
            // 8-9 and 15-16.
            if (ly < 22 || (ly == 22 && shell)) return shell ? (ly % 6 == 0 && ly > 0 ? STUCCO_TRIM : (atx == 0 && atz == 2 && tz < 0 && (ly == 8 || ly == 9 || ly == 15 || ly == 16) ? AIR : stucco(x, y, z))) : AIR;
            // The open belfry has corner posts only, over a beam floor at ly 22. The bell is at
            // 26, hung from a chain at 27 under a trim ring.
            if (ly <= 27) return (atx == 2 && atz == 2) ? stucco(x, y, z) : (shell && ly == 27 ? STUCCO_TRIM : (ly == 22 && !shell ? CH_BEAM : (atx == 0 && atz == 0 && ly == 26 ? BELL : (atx == 0 && atz == 0 && ly == 27 ? CHAIN : AIR))));
            if (ly == 28) return STUCCO_TRIM;
            if (ly == 29) return TILE;
            // Above the trim the cap steps in: full at 29, 3×3 at 30-31, centre only at 32-33,
            // then the cross.
            if (ly == 30 || ly == 31) return (atx <= 1 && atz <= 1) ? TILE : NONE;
            if (ly == 32 || ly == 33) return (atx == 0 && atz == 0) ? TILE : NONE;
            if (atx == 0 && atz == 0 && ly == 34) return CROSS_POST;
            return NONE;
        }
        if (ax > CH_HW) {
            // Buttresses where (z − 282) mod 6 = 1 and z > 288, which gives z 289, 295, …, 325.
            // The inner block rises to ly 10; the outer one to ly 5 under a slab.
            if (ax == CH_HW + 1 && z > CH_Z0 + 6 && z < CH_Z1 && Math.floorMod(z - CH_Z0, 6) == 1) return ly <= 9 ? stucco(x, y, z) : (ly == 10 ? STUCCO_TRIM : NONE);
            if (ax == CH_HW + 2 && z > CH_Z0 + 6 && z < CH_Z1 && Math.floorMod(z - CH_Z0, 6) == 1) return ly <= 4 ? stucco(x, y, z) : (ly == 5 ? CH_SLAB : NONE);
            return NONE;
        }
        if (z == CH_Z0) {                                        // front gable = the facade
            int top = facadeTop(ax);
            // The cross above the facade is 4 blocks tall at the centre, with arms at top + 3 one
            // block each side.
            if (ly > top) { if (ax == 0 && ly <= top + 4) return CROSS_WOOD; if (ax <= 1 && ly == top + 3) return CROSS_WOOD; return NONE; }
            // Trim outlines the stepped top and the shoulder line at ly 17.
            if (ly == top || (ly == 17 && ax >= 7)) return STUCCO_TRIM;
            // The doorway is 5 wide and 7 high, with trim in its top corners.
            if (ax <= 2 && ly <= 7) return ly == 7 && ax == 2 ? STUCCO_TRIM : AIR; // doorway
            if (ax == 3 && ly <= 7) return STUCCO_TRIM;          // door frame
            if (ax <= 3 && ly == 8) return STUCCO_TRIM;
            double r = Math.sqrt(x * x + (ly - 14.0) * (ly - 14.0));
            // Rose window of radius 3.1 centred at ly 14. A yellow cross divides red and blue
            // quadrants set diagonally, and the ring out to 4.1 is its frame.
            if (r <= 3.1) return ax == 0 || ly == 14 ? GLASS_Y : (((x > 0 ? 1 : 0) == (ly > 14 ? 1 : 0)) ? GLASS_R : GLASS_B);
            if (r <= 4.1) return STUCCO_TRIM;                    // the rose window's frame
            if (ax == 0 && (ly == 23 || ly == 24)) return ly == 24 ? BELL : AIR; // bell in the gable
            return stucco(x, y, z);
        }
        if (z == CH_Z1) {                                        // back wall: cross + windows
            // The back gable falls from 25 at the centre to 15 at the walls, matching the roof.
            int top = 15 + (CH_HW - ax);
            if (ly > top) return NONE;
            if (ax == 0 && ly >= 5 && ly <= 15) return CROSS_WOOD;
            if (ax <= 3 && ly == 12) return CROSS_WOOD;          // cross arms
            // A narrow window at |x| = 6 runs ly 5..11, alternating red and blue under a yellow
            // top.
            if (ax == 6 && ly >= 5 && ly <= 11) return ly == 11 ? GLASS_Y : ((ly & 1) == 0 ? GLASS_R : GLASS_B);
            return stucco(x, y, z);
        }
        if (ax == CH_HW) {                                       // long walls: glass bays
            if (ly > 15) return NONE;
            if (ly == 15) return STUCCO_TRIM;
            int wz = Math.floorMod(z - CH_Z0, 6);
            // Bays fall where (z − 282) mod 6 = 4, at z 292, 298, …, between the buttresses.
            // Colours alternate by height and by z / 6.
            if (wz == 4 && z > CH_Z0 + 4 && ly >= 4 && ly <= 11) return ly == 11 ? GLASS_Y : ((ly + z / 6) & 1) == 0 ? GLASS_R : GLASS_B;
            return stucco(x, y, z);
        }
        // nave interior
        int ry = 15 + (CH_HW - ax);
        // The roof runs from 25 at the ridge to 16 next to the walls. The ridge and the two slopes
        // use separate ids.
        if (ly == ry) return ax == 0 ? CH_RIDGE : (x > 0 ? CH_ROOF_E : CH_ROOF_W);
        if (ly > ry) return NONE;
        // Tie beams at ly 15 line up with the buttresses every 6 rows.
        if (ly == 15 && Math.floorMod(z - CH_Z0, 6) == 1) return CH_BEAM;
        // Chain and hanging lantern below each beam, except the first beam at z 283.
        if (ly == 14 && ax == 0 && Math.floorMod(z - CH_Z0, 6) == 1 && z > CH_Z0 + 3) return CHAIN;
        if (ly == 13 && ax == 0 && Math.floorMod(z - CH_Z0, 6) == 1 && z > CH_Z0 + 3) return LANTERN_HANG;
        boolean dais = z >= CH_ALTAR_Z - 3;
        if (dais) {
            // The dais starts at z 317 with a slab edge. The altar is 5 wide at z 320, with
            // candles on its ends.
            if (ly == 1) return z == CH_ALTAR_Z - 3 ? CH_SLAB : STUCCO_BASE;
            if (z == CH_ALTAR_Z && ax <= 2) return ly == 2 ? ALTAR : (ly == 3 ? (ax == 2 ? CANDLE : ALTAR_TOP) : AIR);
            if (z == CH_ALTAR_Z + 3 && ax == CH_HW - 3 && ly <= 4) return ly == 4 ? CANDLE : RAIL_POST; // candle stands
            return AIR;
        }
        // Pews stand on every third row from z 287 to 314, for |x| 2..8, leaving the aisle clear.
        if (z >= CH_Z0 + 5 && z <= CH_ALTAR_Z - 6 && ax >= 2 && ax <= CH_HW - 2 && ly == 1 && Math.floorMod(z - CH_Z0, 3) == 2)
            return PEW;
        if (z == CH_Z0 + 2 && ax == CH_HW - 2) return ly <= 2 ? RAIL_POST : (ly == 3 ? CANDLE : AIR); // candle stands by the door
        return AIR;
    }

    // ---- corruption --------------------------------------------------------
    public static double plazaDist(int x, int z) {
        // Same distance as the plaza floor uses, shared by the vein, spire and rift code.
        return Math.sqrt(x * x + (double) (z - PLAZA_Z) * (z - PLAZA_Z));
    }
    /** Vein pattern around the plaza: 0 = none, 1 = on a spoke or ring, 2 = where they cross. */
    static int vein(int x, int z) {
        double dp = plazaDist(x, z);
        // Veins reach out to a distance of 43.
        if (dp > 43.0) return 0;
        double ang = Math.atan2(z - PLAZA_Z, x);
        double wob = (noise(x, z, 6, 51) - 0.5) * 0.5;
        double spokes = 7.0;
        // The angle is measured in units of one seventh of a turn, with noise shifting it by up to
        // ±0.25 radians.
        double a = (ang + wob) / (Math.PI * 2) * spokes;
        // fa is the arc length to the nearest spoke (angular offset × radius), so spokes keep
        // about the same width at any distance.
        double fa = Math.abs(a - Math.round(a)) * (Math.PI * 2 / spokes) * Math.max(dp, 1.0);
        // Spokes are under 0.42 blocks from their centre line and start beyond 3 blocks.
        boolean spoke = fa < 0.42 && dp > 3.0;
        double rw = (noise(x, z, 5, 53) - 0.5) * 3.0;
        // Rings lie at distances 11 and 19.5, each wobbling ±1.5 with noise.
        boolean ring = Math.abs(dp + rw - 11.0) < 0.5 || Math.abs(dp + rw - 19.5) < 0.5;
        if (spoke && ring) return 2;
        return !spoke && !ring ? 0 : 1;
    }
    /** Height of the tallest rock spire over (x, z); spires ring the plaza. */
    static int spire(int x, int z, int stage) {
        int best = 0;
        for (int i = 0; i < 14; i++) {
            // 0.4488 ≈ 2π / 14, so the candidates are spaced evenly round the plaza.
            double a = i * 0.4487989505128276 + 0.21;
            // The skip applies only to i = 3 (a ≈ 1.556, sin ≈ 0.9999), the spire that would stand
            // on the +z axis between plaza and church.
            if (Math.abs(Math.sin(a)) > 0.93 && Math.sin(a) > 0) continue; // keep the way to the church open
            // (i·7) % 3 gives a radius of 26..28.
            double r = 26.0 + i * 7 % 3;
            double cx = Math.cos(a) * r, cz = PLAZA_Z + Math.sin(a) * r;
            double d = Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz));
            // (i·5) % 7 gives height 7..13, plus 3 from stage 3.
            int h = 7 + i * 5 % 7 + (stage >= 3 ? 3 : 0);
            double wdt = 2.4 + i % 3 * 0.5;
            // Cones: height falls linearly from h + 1 at the centre to 1 at the rim. For example,
            // h = 10, width 2.4 and d = 1.2 give 6.
            if (d < wdt) best = Math.max(best, (int) Math.round(h * (1.0 - d / wdt) + 1.0));
        }
        return best;
    }
    /** The arena as it decays through the stages: the church breaks apart, veins and scorch
     *  spread from the plaza, spires rise, and from stage 3 a rift ring opens. */
    static int corrupt(int x, int y, int z, int c, int stage) {
        int ly = y - 64, ax = Math.abs(x);
        double dp = plazaDist(x, z);
        int h3 = hash3(x, y, z);
        // The same box as church(), so every church cell passes through this branch.
        if (ax <= CH_HW + 6 && z >= CH_Z0 - 4 && z <= CH_Z1 + 1) {      // the church
            boolean roofCell = c == CH_ROOF_E || c == CH_ROOF_W || c == CH_RIDGE || c == CH_BEAM;
            // The roof surface goes entirely. Of the tie beams, only those at z > 319 survive,
            // which is the beam row at z 325.
            if (roofCell) return z > 319 && (c == CH_BEAM || (h3 & 3) == 0) ? (c == CH_BEAM ? CH_BEAM : AIR) : AIR;
            if (ax == CH_HW && z > CH_Z0 && z < CH_Z1 && ly > 0) {        // long walls break down
                double n = noise(x * 3.0, z, 3, 61) * 0.6 + noise(x, z, 7, 63) * 0.4;
                double along = (z - CH_Z0) / 44.0;
                // The standing height rises along the nave from facade to back, and noise breaks
                // it up. n = 0.5 at z 304 gives round(1 + 4 + 3) = 8. From stage 3 everything is 2
                // lower.
                int stand = (int) Math.round(1.0 + n * 8.0 + along * 6.0) - (stage >= 3 ? 2 : 0);
                if (ly > stand) {
                    // At stage 3 exactly, some of the original wall cells well above the break
                    // stay as floating fragments.
                    if (stage == 3 && ly >= stand + 5 && ly <= 19 && c != AIR && c != NONE && (hash(x, z / 3) & 3) != 0
                        && (h3 & 7) != 0) return c;
                    if (stage == 3 && ly - 4 >= stand + 5 && ly - 4 <= 15) {   // wall pieces lifted into the air
                        // It also samples the church four blocks lower and shows that block here,
                        // so wall pieces appear lifted into the air.
                        int up = church(x, y - 4, z);
                        if (up != NONE && up != AIR && (hash(x, z / 3) & 3) != 0 && (h3 & 7) != 0) return up;
                    }
                    return ly <= 34 ? AIR : c;
                }
                // Standing wall is scorched in 1 of 8 cells.
                return (h3 & 7) == 0 ? SCORCH : c;
            }
            if (z == CH_Z0 && ax <= CH_HW) {                              // facade blown open
                // The hole narrows upward: up to ly 13-14 at the centre and 3-4 at |x| = 5.
                if (ax <= 5 && ly >= 1 && ly <= 13 - ax * 2 + (hash(x, y) & 1)) return AIR;
                if (ly > 0 && (h3 & 31) == 0) return SCORCH;
                // From stage 3 the gable above ly 17 loses alternate pairs of rows in patches.
                if (stage >= 3 && ly > 17 && (hash(x, y / 2) & 3) == 0) return AIR;
                return c;
            }
            boolean inNave = ax < CH_HW && z > CH_Z0 && z < CH_Z1;
            if (inNave) {
                if (ly == 0) {
                    // The vein pattern is re-centred on z 310 (z − 60 = 250) so it runs across the
                    // nave. The -9 leaves it without veins below stage 2.
                    int v = vein(x, z - 60) + (stage >= 2 ? 0 : -9);
                    // Crying obsidian at stage 2 and magma at stage 3, stopping short of the dais
                    // at z 317. Stage 4 falls through to scorch and ash.
                    if (stage >= 2 && stage <= 3 && v > 0 && z < 317) return stage == 3 ? MAGMA : CRYING;
                    return (h3 & 3) == 0 ? SCORCH : (h3 & 15) == 5 ? ASH : c;
                }
                // Altar, candles, dais and air are kept. Pews, hanging lanterns, chains and rail
                // posts go.
                if (c != PEW && c != LANTERN_HANG && c != CHAIN && c != RAIL_POST) {
                    if (ly == 1 && c == AIR && z < 317 && (hash(x * 3, z * 7) & 15) < 2) return RUBBLE;
                    return c;
                }
                // Pews past z 294 leave rubble in 1 of 4 cells.
                return (h3 & 3) == 0 && c == PEW && z > 294 ? RUBBLE : AIR;
            }
            if (ax >= TOWER_X0 && ax <= TOWER_X1 && z <= CH_Z0 + 4 && z >= CH_Z0) {   // towers
                // The west tower is snapped off above ly 17-18.
                if (x < 0 && ly > 17 + (hash(x, z) & 1)) return ly <= 34 ? AIR : c;
                // From stage 3 the east tower's upper storeys are returned unscorched.
                if (stage >= 3 && x > 0 && ly > 21 && ly <= 33 && c != NONE && c != AIR) return c;
                return (h3 & 15) == 0 && ly > 0 && c != AIR && c != NONE ? SCORCH : c;
            }
            // Rubble where the church has no cell at ly 1, such as around the buttresses.
            if (ly == 1 && c == NONE && (hash(x * 3, z * 7) & 7) == 0) return RUBBLE;
        }
        // Debris pile in front of the west tower, tallest near x = -18.
        if (x >= -22 && x <= -15 && z >= 276 && z <= 280 && ly >= 1 && ly <= 3) {   // fallen tower debris
            int k = hash3(x, y, z) & 7;
            if (ly <= 2 - (Math.abs(x + 18) > 2 ? 1 : 0) + (k == 0 ? 1 : 0)) return k < 2 ? STUCCO_TRIM : STUCCO;
        }
        if (ly == 0) {
            // Veins are only drawn on the floor within 28 of the plaza centre.
            int v = dp <= 28.0 ? vein(x, z) : 0;
            if (stage == 1) {                                             // scorch spreading from the church door
                double dd = Math.sqrt(x * x + (double) (z - CH_Z0) * (z - CH_Z0));
                // Stage 1 scorches a wedge south of the church door, widening by 0.9 per row. For
                // example, at z 272 it covers |x| < 13.
                if (dd < 22.0 && z < CH_Z0 && Math.abs(x) < (CH_Z0 - z) * 0.9 + 4.0) {
                    int k = hash(x, z) & 15;
                    return k < 5 ? SCORCH : k < 7 ? ASH : c;
                }
                return c;
            }
            if (stage == 4) {
                // Stage 4 darkens the rift, turns veins to obsidian and ashes part of the plaza
                // disc.
                if (dp > RIFT_R0 && dp < RIFT_R1) return rift(x, y, z, 4);
                return v > 0 ? OBSIDIAN : (hash(x, z) & 7) < 2 && dp < 27.0 ? ASH : c;
            }
            if (stage >= 3 && dp > RIFT_R0 && dp < RIFT_R1) return rift(x, y, z, stage);
            if (dp <= 28.0) {
                if (v == 2) return VEIN_NODE;
                // Stage 2 veins are amethyst and crying obsidian. Stage 3 veins are mostly magma.
                if (v == 1) return stage == 3 ? ((hash(x, z) & 3) == 0 ? CRYING : MAGMA) : ((hash(x, z) & 1) == 0 ? AMETHYST : CRYING);
                int k = hash(x, z) & 31;
                if (stage == 3) return k < 9 ? BLACKSTONE : k < 14 ? SOUL_SOIL : k < 18 ? SCORCH : k < 22 ? DEEPSLATE : c;
                return k < 5 ? BLACKSTONE : k < 8 ? SCORCH : k < 9 ? SCULK : c;
            }
            // Stages 2 and 3 scatter blackstone and scorch out to 45.
            if (stage >= 2 && dp < 45.0) {
                int k = hash(x, z) & 31;
                return k < 6 ? BLACKSTONE : k < 9 ? SCORCH : c;
            }
            return c;
        }
        // Stage 1 only changes the ground layer.
        if (stage == 1) return c;
        if (ly < 0) {
            // The rift trench cuts into the ground below the plaza level.
            if (stage >= 3 && dp > RIFT_R0 && dp < RIFT_R1) return rift(x, y, z, stage);
            return c;
        }
        // The band 26..38 is wider than the rift itself, which clears houses and spires right up
        // to its edges.
        if (stage >= 3 && dp > 26.0 && dp < 38.0) {                       // air over the rift, with floating chunks
            // Chunks are picked per 3×3 column group, 1 in 16.
            int k = hash(Math.floorDiv(x, 3), Math.floorDiv(z, 3));
            if (stage == 3 && (k & 15) == 0 && dp > 29.0 && dp < 35.0) {
                // Stage-3 chunks float at ly 2..5 and are 2-3 high, with a blackstone underside
                // and holes in 1 of 4 cells.
                int fy = 2 + ((k >>> 4) & 3);
                if (ly >= fy && ly <= fy + 1 + ((k >>> 8) & 1) && (hash3(x, y, z) & 3) != 0)
                    return ly == fy ? BLACKSTONE : ((k >>> 9) & 1) == 0 ? COBBLE : BASALT;
            }
            return ly <= 34 ? AIR : c;
        }
        int sp = spire(x, z, stage);
        // From stage 3, spires inside the rift band are suppressed.
        if (sp > 0 && ly <= sp && (stage < 3 || dp >= 38.0 || dp <= 26.0)) {
            int k = h3 & 15;
            // Spires at least 6 high get a crying obsidian tip, or obsidian at stage 4.
            if (ly == sp && sp >= 6) return stage == 4 ? OBSIDIAN : CRYING;
            return k < 6 ? BASALT : k < 11 ? BLACKSTONE : k < 13 ? OBSIDIAN : stage == 4 ? BLACKSTONE : k == 13 ? CRYING : DEEPSLATE;
        }
        if (ax <= 2 && Math.abs(z - PLAZA_Z) <= 2) {                     // the well is gone, a node in its place
            // The well's rim becomes scattered rubble, and the node or obsidian block sits at its
            // centre.
            if (ly == 1 && (ax == 1 || Math.abs(z - PLAZA_Z) == 1) && ((x + z) & 1) == 0) return RUBBLE;
            return ly == 1 && ax == 0 && z == PLAZA_Z ? (stage == 4 ? OBSIDIAN : VEIN_NODE) : AIR;
        }
        // Blocks that are not house materials are kept, except bushes and bones.
        if (c != ADOBE && c != ADOBE_B && c != ADOBE_DK && c != VIGA_X && c != VIGA_Z && c != ROOF_MUD && c != SHUTTER && c != PLASTER) {
            if (c != DEAD_BUSH && c != BONE) return c;
            return AIR;
        }
        double n = noise(x, z, 3, 71);                                     // houses burn down
        // cut is 2..5, or 3..6 from stage 3. Walls keep only ly ≤ max(1, 6 − cut), so n = 0.5
        // gives cut 4 and keeps ly 1-2.
        int cut = 2 + (int) Math.round(n * 3.0) + (stage >= 3 ? 1 : 0);
        return ly > Math.max(1, 6 - cut) ? AIR : (h3 & 15) == 0 ? SCORCH : c;
    }
    /** The rift ring: a trench between RIFT_R0 and RIFT_R1, deepest in the middle, with a glowing bed. */
    static int rift(int x, int y, int z, int stage) {
        double dp = plazaDist(x, z);
        // edge is the distance inward from the nearer ring boundary, 5 at the middle radius of 32.
        double edge = Math.min(dp - RIFT_R0, RIFT_R1 - dp);
        double n = noise(x, z, 4, 81) * 2.0;
        // Depth is edge × 1.6 plus 0..2 of noise, capped at 5. At dp 27.5 this gives 0..2, and at
        // dp 32 it gives 5.
        int depth = (int) Math.min(5.0, Math.floor(edge * 1.6 + n));
        int ly = y - 64;
        // Where the depth rounds to zero the ground stays as a blackstone lip over deepslate.
        if (depth <= 0) return ly == 0 ? BLACKSTONE : ly < 0 ? DEEPSLATE : AIR;
        int bed = -depth;
        if (ly > bed) return AIR;
        if (ly == bed) {
            int k = hash(x, z) & 15;
            if (stage == 4) return k < 4 ? OBSIDIAN : k < 9 ? BLACKSTONE : DEEPSLATE;
            // Deep beds glow with magma. Shallower beds mix magma, crying obsidian and blackstone.
            // Stage 4 beds are dark only.
            return depth >= 4 ? (k < 9 ? MAGMA : k < 12 ? VEIN_NODE : CRYING) : (k < 5 ? MAGMA : k < 8 ? CRYING : BLACKSTONE);
        }
        return DEEPSLATE;
    }
}
