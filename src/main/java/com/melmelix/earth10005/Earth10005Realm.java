package com.melmelix.earth10005;

import com.melmelix.kolkata.GhostBlock;
import com.melmelix.kolkata.KolkataRegistry;
import com.melmelix.world.realm.Realm;
import com.melmelix.world.realm.RealmNoise;
import com.mojang.logging.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Earth-10005's terrain: a ruined city, derived in closed form column by column.
 *
 * A paved plaza out to r=70 with a raised dais at its centre and the sentinels on a ring at r=52,
 * a rubble band to r=84, a city grid of streets, building shells, collapsed heaps and craters out
 * to r=360, and open ground beyond. Sentinel wrecks are read from column-run resources, one set per
 * layout generation.
 */
public class Earth10005Realm extends Realm {

    public static final int GROUND = 64;
    public static final int PLAZA_R = 70;
    public static final int RING_R = 52;
    public static final int CITY_R = 360;
    /** Radius of the raised dais at the plaza's centre. */
    public static final int DAIS_R = 4;
    public static final int SENTINELS = 8;

    private static final int CELL = 30;
    private static final int STREET = 8;
    private static final long SEED = 218_119_079L;

    private static final BlockState AIR = Blocks.AIR.defaultBlockState();
    private static final BlockState STONE = Blocks.STONE.defaultBlockState();
    private static final BlockState DIRT = Blocks.DIRT.defaultBlockState();
    private static final BlockState COARSE = Blocks.COARSE_DIRT.defaultBlockState();
    private static final BlockState GRAVEL = Blocks.GRAVEL.defaultBlockState();
    private static final BlockState COBBLE = Blocks.COBBLESTONE.defaultBlockState();
    private static final BlockState COBBLED_DS = Blocks.COBBLED_DEEPSLATE.defaultBlockState();
    private static final BlockState ANDESITE = Blocks.ANDESITE.defaultBlockState();
    private static final BlockState P_ANDESITE = Blocks.POLISHED_ANDESITE.defaultBlockState();
    private static final BlockState TUFF = Blocks.TUFF.defaultBlockState();
    private static final BlockState BLACKSTONE = Blocks.BLACKSTONE.defaultBlockState();
    private static final BlockState BASALT = Blocks.BASALT.defaultBlockState();
    private static final BlockState SMOOTH_BASALT = Blocks.SMOOTH_BASALT.defaultBlockState();
    private static final BlockState STONE_BRICKS = Blocks.STONE_BRICKS.defaultBlockState();
    private static final BlockState CRACKED_BRICKS = Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
    private static final BlockState SMOOTH_STONE = Blocks.SMOOTH_STONE.defaultBlockState();
    private static final BlockState ASPHALT = Blocks.BLACK_CONCRETE.defaultBlockState();
    private static final BlockState ASPHALT_WORN = Blocks.GRAY_CONCRETE.defaultBlockState();
    private static final BlockState IRON_BARS = Blocks.IRON_BARS.defaultBlockState();
    private static final BlockState RUST = Blocks.WAXED_EXPOSED_CUT_COPPER.defaultBlockState();
    private static final BlockState RUST_DARK = Blocks.WAXED_WEATHERED_CUT_COPPER.defaultBlockState();
    private static final BlockState SMOKE = Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, true);
    private static final BlockState DAIS = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    private static final BlockState DAIS_CRACKED = Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
    private static final BlockState DAIS_RIM = Blocks.POLISHED_BLACKSTONE.defaultBlockState();

    /** Shell wall materials, per building: {main, variant, trim for corners and slab courses}. */
    private static final BlockState[][] WALLS = {
        {STONE_BRICKS, CRACKED_BRICKS, P_ANDESITE},
        {Blocks.LIGHT_GRAY_CONCRETE.defaultBlockState(), Blocks.GRAY_CONCRETE.defaultBlockState(), SMOOTH_STONE},
        {Blocks.BRICKS.defaultBlockState(), Blocks.GRANITE.defaultBlockState(), Blocks.POLISHED_GRANITE.defaultBlockState()},
        {Blocks.DEEPSLATE_BRICKS.defaultBlockState(), Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState(), Blocks.POLISHED_DEEPSLATE.defaultBlockState()},
        {Blocks.MUD_BRICKS.defaultBlockState(), Blocks.PACKED_MUD.defaultBlockState(), Blocks.TUFF_BRICKS.defaultBlockState()},
    };

    // column kinds
    private static final int PLAZA = 0, RUBBLE = 1, STREETS = 2, SHELL = 3, HEAP = 4, CRATER = 5, OPEN = 6;

    /**
     * Layout generations. GEN_NOW is the current layout; the older ones stay readable through
     * {@link #legacyAt}. Up to GEN_2 the sentinels come from {@link LegacySentinels}.
     */
    static final int GEN_2 = 2, GEN_3 = 3, GEN_4 = 4, GEN_5 = 5, GEN_6 = 6, GEN_NOW = 7;

    private static final class Col {
        /**
         * The cache key is (x, z, gen); x and z start at Integer.MIN_VALUE so a fresh Col never
         * matches a real first query at gen 0.
         */
        int x = Integer.MIN_VALUE, z = Integer.MIN_VALUE, gen;
        int kind, ground;
        BlockState top;
        BlockState prop;                 // standing prop above the surface, or null
        int propH;
        boolean wall;                    // on a building's wall
        boolean corner;                  // on two walls at once (a corner pillar)
        boolean floorHere;
        int top2;                        // top of the wall here
        int along;                       // position along the wall (for window spacing)
        int mat;                         // wall material index into WALLS
        long cell;
        int girderLo = 1, girderHi = 0;  // girder span at this column (empty when lo > hi)
        int s0 = -1, s1 = -1;            // sentinels within range, or -1
        int mound;                       // sentinel wreck rubble height at this spot (0 = none)
        short[] solid;                   // sentinel solid runs at this spot, or null
    }

    private static final ThreadLocal<Col> COL = ThreadLocal.withInitial(Col::new);

    /** Sentinel wreck mounds for generations before GEN_5: x, z, radius, height. */
    private static final float[][] MOUNDS_L4 = {
        {25.20875F, 71.47913F, 15.0F, 7.9029F}, {-20.0857F, -50.48346F, 17.0F, 7.0F},
        {-67.41459F, -33.86852F, 15.0F, 7.9029F}, {-18.58422F, 53.26034F, 17.0F, 7.0F},
    };

    /** Radius around each sentinel's ring position within which a column counts it. */
    static final double SENTINEL_R = 27.0;
    private static final double[] SX = new double[SENTINELS];
    private static final double[] SZ = new double[SENTINELS];
    static {
        for (int i = 0; i < SENTINELS; i++) {
            // The half-step offset places the sentinels between the axes, at 22.5°, 67.5°, and so
            // on, rather than on them.
            double a = Math.PI * 2.0 * (i + 0.5) / SENTINELS;
            SX[i] = Math.sin(a) * RING_R;
            SZ[i] = Math.cos(a) * RING_R;
        }
    }

    private static final int TOP_Y = 150;

    @Override public int minY() { return GROUND - 10; }
    @Override public int maxY() { return TOP_Y; }

    /** Only chunks whose centre lies within 384 blocks of the origin belong to this realm. */
    @Override public boolean touches(int chunkX, int chunkZ) {
        // Tests the chunk centre, so a chunk straddling the 384 radius is kept only when its
        // centre is inside.
        double x = chunkX * 16 + 8, z = chunkZ * 16 + 8;
        return x * x + z * z < 384.0 * 384.0;
    }

    @Override public boolean alwaysLand() { return true; }

    @Override public BlockPos landing() {
        return BlockPos.containing(Earth10005.ARRIVAL);
    }

    /** Derives the column at (x, z) for a layout generation; the last result is cached per thread. */
    private static Col column(int x, int z, int gen) {
        Col c = COL.get();
        // A repeat query for the same column and generation returns the cached Col as is; callers
        // must not keep a reference across calls on this thread, since the next different column
        // overwrites it.
        if (c.x == x && c.z == z && c.gen == gen) return c;
        c.x = x; c.z = z; c.gen = gen;
        // Every field that some branches leave untouched must be reset here, or a value from the
        // previous column would leak into this one.
        c.prop = null; c.propH = 0; c.floorHere = false; c.corner = false; c.wall = false;
        c.girderLo = 1; c.girderHi = 0; c.s1 = -1; c.s0 = -1; c.mound = 0;
        c.solid = SentinelSolid.runs(x, z, gen);
        double d = Math.sqrt((x + 0.5) * (x + 0.5) + (z + 0.5) * (z + 0.5));
        double scorch = RealmNoise.fbm(x, z, 22.0, 3, SEED + 3);
        double h = RealmNoise.hash(x, z, SEED + 9);

        // sentinels in range: the first found and the last found
        for (int i = 0; i < SENTINELS; i++) {
            double dx = x + 0.5 - SX[i], dz = z + 0.5 - SZ[i];
            // Only two sentinels are recorded. With the ring at r = 52, sentinel spacing is about
            // 40, so a column can lie within 27 of at most two neighbours.
            if (dx * dx + dz * dz < SENTINEL_R * SENTINEL_R) { if (c.s0 < 0) c.s0 = i; else c.s1 = i; }
        }
        // Mounds are only looked up inside the plaza and the rubble band, so a mound entry further
        // out than PLAZA_R + 14 is never drawn.
        if (d < PLAZA_R + 14) c.mound = mound(x, z, gen);

        if (d < PLAZA_R) {
            c.kind = PLAZA; c.ground = GROUND;
            if (d < DAIS_R + 0.5) {   // the dais: one block raised, with a rim
                c.ground = GROUND + 1;
                c.top = d > DAIS_R - 0.6 ? DAIS_RIM : (h < 0.25 ? DAIS_CRACKED : DAIS);
                return c;
            }
            // rubble piles around a nearby sentinel
            if (c.s0 >= 0) {
                double dx = x + 0.5 - SX[c.s0], dz = z + 0.5 - SZ[c.s0];
                double near = 1.0 - Math.sqrt(dx * dx + dz * dz) / 20.0;
                double pile = RealmNoise.fbm(x, z, 4.0, 2, SEED + 8) * near;
                // From GEN_4 on, rubble piles stay off columns where a sentinel solid starts low
                // nearby, so they do not bury or poke through its base.
                if (pile > 0.28 && !(gen >= GEN_4 && SentinelSolid.nearLow(x, z, gen))) {   // kept clear where a solid reaches low
                    c.ground = GROUND + (pile > 0.42 ? 2 : 1);
                    c.top = rubbleTop(x, z, h, scorch);
                    return c;
                }
            }
            // paving: cracks, scorch, tiled grid
            double crack = RealmNoise.ridge(x, z, 9.0, SEED + 4);
            if (crack > 0.93) c.top = h < 0.5 ? GRAVEL : COARSE;
            else if (scorch > 0.62 || d < 14 && scorch > 0.5) c.top = h < 0.3 ? BASALT : BLACKSTONE;
            else {
                boolean q = (Math.floorMod(x, 4) == 0 || Math.floorMod(z, 4) == 0);
                c.top = q ? (h < 0.5 ? P_ANDESITE : ANDESITE)
                    : (h < 0.18 ? CRACKED_BRICKS : (h < 0.3 ? TUFF : STONE_BRICKS));
            }
            // scattered props, kept off the dais, the sentinels and the spot around (0, 24)
            if (d > 10 && c.s0 < 0 && h < 0.02 && sq(x + 0.5) + sq(z - 24) > 36) { c.prop = h < 0.008 ? IRON_BARS : COBBLE; c.propH = 1; }
            return c;
        }

        // ── the rubble ring ─────────────────────────────────────────
        double ruin = Math.min(1.0, Math.max(0.0, (d - PLAZA_R) / 140.0));    // ruggedness ramp
        if (d < PLAZA_R + 14) {
            c.kind = RUBBLE;
            double mound = RealmNoise.fbm(x, z, 7.0, 3, SEED + 5);
            // The rubble band fades in over 6 blocks from the plaza edge and out over 5 blocks
            // toward the city, so it meets both neighbours at ground level.
            double c0 = Math.min(1.0, (d - PLAZA_R) / 6.0) * Math.min(1.0, (PLAZA_R + 14 - d) / 5.0);
            c.ground = GROUND + (int) Math.round(Math.max(0.0, mound - 0.35) * 9.0 * c0);
            c.top = rubbleTop(x, z, h, scorch);
            if (h < 0.035) { c.prop = h < 0.012 ? IRON_BARS : (h < 0.016 ? SMOKE : null); c.propH = c.prop == IRON_BARS ? 1 + (int) (h * 200) % 3 : 1; }
            return c;
        }

        if (d >= CITY_R) {                    // open ground beyond the city
            c.kind = OPEN; c.ground = GROUND;
            c.top = scorch > 0.6 ? BLACKSTONE : (h < 0.3 ? COARSE : DIRT);
            return c;
        }

        // ── the city proper: cells with streets, blocks that are shells, heaps or craters ──
        int cj = Math.floorDiv(z, CELL);
        // Each row of cells is shifted along x by 11 blocks per row, modulo CELL, so streets do
        // not line up across rows; for example cj = 3 gives a shift of 33 mod 30 = 3.
        int shift = Math.floorMod(cj * 11, CELL);
        int ci = Math.floorDiv(x + shift, CELL);
        int lx = Math.floorMod(x + shift, CELL), lz = Math.floorMod(z, CELL);
        // Packs the cell indices into one long, ci in the high 32 bits and cj masked into the low
        // 32, so negative cj does not smear its sign into ci.
        long cell = ((long) ci << 32) ^ (cj & 0xFFFFFFFFL);
        c.cell = cell;
        double ch = RealmNoise.hash(ci, cj, SEED + 11);
        // The girder is computed from the shifted x, so its cell-local endpoints match the lot
        // layout used below.
        girder(c, x + shift, z, ci, cj, ch);

        if (lx >= STREET && lz >= STREET) {
            // some lots are craters, more of them near the plaza
            if (ch < 0.12 || (ruin < 0.2 && ch < 0.25)) { crater(c, x, z, ci, cj, h, scorch); return c; }
            // Interior bounds fall in 9..14 at the low side and 23..28 at the high side, so a
            // building always stays clear of the street (lx, lz below STREET) and of the cell
            // edge.
            int ix0 = 9 + (int) (RealmNoise.hash(ci, cj, SEED + 12) * 6), ix1 = 28 - (int) (RealmNoise.hash(ci, cj, SEED + 13) * 6);
            int iz0 = 9 + (int) (RealmNoise.hash(ci, cj, SEED + 14) * 6), iz1 = 28 - (int) (RealmNoise.hash(ci, cj, SEED + 15) * 6);
            boolean inside = lx >= ix0 && lx <= ix1 && lz >= iz0 && lz <= iz1;
            double tall = 14 + RealmNoise.hash(ci, cj, SEED + 16) * 40;
            tall *= 0.3 + 0.7 * ruin;   // buildings stand taller further from the plaza
            // Near the plaza, ruin is close to 0, so up to 49% of lots become heaps, against 34%
            // at full ruin.
            if (ch < 0.34 + (1 - ruin) * 0.15) {          // collapsed lots, more common near the plaza
                c.kind = HEAP;
                // collapsed shell: a rubble mound on the same footprint
                double cx = (ix0 + ix1) / 2.0, cz = (iz0 + iz1) / 2.0;
                double rx = (ix1 - ix0) / 2.0 + 2, rz = (iz1 - iz0) / 2.0 + 2;
                double e = Math.max(0.0, 1.0 - Math.sqrt(sq((lx - cx) / rx) + sq((lz - cz) / rz)));
                double n = RealmNoise.fbm(x, z, 6.0, 3, SEED + 17);
                c.ground = GROUND + (int) Math.round(e * (3 + tall * 0.22) * (0.6 + 0.6 * n));
                c.top = rubbleTop(x, z, h, scorch);
                if (inside && (lx == ix0 || lx == ix1 || lz == iz0 || lz == iz1)) {   // jagged wall stubs
                    c.wall = true; c.mat = (int) (RealmNoise.hash(ci, cj, SEED + 18) * WALLS.length);
                    c.top2 = c.ground + (int) Math.round(RealmNoise.fbm(x, z, 4.0, 2, SEED + 19) * 8 - 3);
                    // position along the stub, as the standing shells use it
                    c.along = (lx == ix0 || lx == ix1) ? lz : lx;
                }
                if (h < 0.03) { c.prop = h < 0.015 ? IRON_BARS : (h < 0.02 ? SMOKE : null); c.propH = c.prop == IRON_BARS ? 2 + (int) (h * 400) % 3 : 1; }
                return c;
            }
            c.kind = SHELL;
            c.ground = GROUND;
            c.mat = (int) (RealmNoise.hash(ci, cj, SEED + 18) * WALLS.length);
            if (!inside) {                           // the yard around the building
                double n = RealmNoise.fbm(x, z, 4.0, 2, SEED + 20);
                c.ground += n > 0.6 ? (n > 0.72 ? 2 : 1) : 0;
                c.top = n > 0.6 ? rubbleTop(x, z, h, scorch) : (scorch > 0.62 ? BLACKSTONE : (h < 0.5 ? COARSE : DIRT));
                if (h < 0.015) { c.prop = IRON_BARS; c.propH = 1 + (int) (h * 900) % 2; }
                return c;
            }
            boolean edgeX = (lx == ix0 || lx == ix1), edgeZ = (lz == iz0 || lz == iz1);
            c.wall = edgeX || edgeZ;
            c.corner = edgeX && edgeZ;
            c.along = edgeX ? lz : lx;
            // broken roofline; corners stand a little higher
            double brk = RealmNoise.fbm(x, z, 6.0, 3, SEED + 21);
            c.top2 = GROUND + (int) Math.round(tall * (0.3 + 0.7 * brk)) + (c.corner ? 3 : 0);
            // floors: present where the noise allows, holes elsewhere
            c.floorHere = RealmNoise.fbm(x, z, 5.0, 2, SEED + 22) > 0.42;
            // interior ground: rubble piles
            double n = RealmNoise.fbm(x, z, 3.0, 2, SEED + 23);
            c.ground = GROUND + (c.wall ? 0 : (n > 0.62 ? 2 : (n > 0.5 ? 1 : 0)));
            c.top = c.wall ? WALLS[c.mat][2] : (n > 0.5 ? rubbleTop(x, z, h, scorch) : SMOOTH_STONE);
            if (c.wall && h < 0.14) { c.prop = IRON_BARS; c.propH = 1 + (int) (h * 100) % 3; }
            else if (!c.wall && h < 0.006) { c.prop = SMOKE; c.propH = 1; }
            return c;
        }

        // streets: cracked asphalt, broken where rubble lies
        c.kind = STREETS; c.ground = GROUND;
        double crack = RealmNoise.ridge(x, z, 11.0, SEED + 6);
        c.top = crack > 0.9 ? (h < 0.5 ? GRAVEL : COARSE) : (scorch > 0.66 ? BLACKSTONE : (h < 0.22 ? ASPHALT_WORN : ASPHALT));
        // faded dashed lane marking
        if (lx == 4 && (lz % 4) < 2 && lz >= STREET) {
            c.top = Blocks.WHITE_CONCRETE.defaultBlockState();
            if (scorch > 0.5 || h < 0.4) c.top = ASPHALT_WORN;
        }
        double pile = RealmNoise.fbm(x, z, 5.0, 2, SEED + 7);
        if (pile > 0.68) { c.ground += pile > 0.76 ? 2 : 1; c.top = rubbleTop(x, z, h, scorch); }
        if (h < 0.02) {   // street props: bars, chains, campfires, cobble
            c.prop = h < 0.007 ? IRON_BARS : (h < 0.012 ? Blocks.CHAIN.defaultBlockState().setValue(ChainBlock.AXIS, h < 0.0095 ? Direction.Axis.X : Direction.Axis.Z) : (h < 0.014 ? SMOKE : COBBLE));
            c.propH = c.prop == IRON_BARS ? 1 + (int) (h * 900) % 3 : 1;
        }
        return c;
    }

    private static void crater(Col c, int x, int z, int ci, int cj, double h, double scorch) {
        c.kind = CRATER;
        // Undoes the row shift from column() so the crater centre lands in world x; 19 is about
        // the middle of the lot between the street (0..7) and the cell edge at 29.
        double cx = ci * CELL - Math.floorMod(cj * 11, CELL) + 19 + (RealmNoise.hash(ci, cj, SEED + 30) - 0.5) * 4;
        double cz = cj * CELL + 19 + (RealmNoise.hash(ci, cj, SEED + 31) - 0.5) * 4;
        double r = 8 + RealmNoise.hash(ci, cj, SEED + 32) * 3;
        double dd = Math.sqrt(sq(x + 0.5 - cx) + sq(z + 0.5 - cz)) / r;
        int g = GROUND;
        if (dd < 1.0) g -= (int) Math.round(5 * (1 - dd * dd));
        else if (dd < 1.35) g += (int) Math.round(2 * (1 - Math.abs(dd - 1.15) / 0.2));
        c.ground = Math.min(g, GROUND + 2);
        c.top = dd < 0.7 ? (h < 0.4 ? BASALT : BLACKSTONE) : (dd < 1.0 ? (h < 0.5 ? COARSE : TUFF) : rubbleTop(x, z, h, scorch));
        if (dd < 0.5 && h < 0.02) { c.prop = SMOKE; c.propH = 1; }
    }

    /** A straight sloping girder per selected cell, from high inside the lot down to the street. */
    private static void girder(Col c, int x, int z, int ci, int cj, double ch) {
        double g = RealmNoise.hash(ci, cj, SEED + 40);
        // Cells with g below 0.15 run the girder along x, and 0.15 to 0.30 along z; together they
        // make about 30% of cells.
        if (g > 0.30) return;   // ~30% of cells carry one
        double ax = ci * CELL + 8 + 3 + RealmNoise.hash(ci, cj, SEED + 41) * 16;
        double az = cj * CELL + 8 + 2;
        double ay = GROUND + 9 + RealmNoise.hash(ci, cj, SEED + 42) * 10;
        double bx = ax + (RealmNoise.hash(ci, cj, SEED + 43) - 0.5) * 6;
        double bz = cj * CELL + 1;
        double by = GROUND + 1;          // the low end rests just above the street
        if (g < 0.15) {                  // the girder runs along x instead
            ax = ci * CELL + 8 + 2; az = cj * CELL + 8 + 3 + RealmNoise.hash(ci, cj, SEED + 44) * 16;
            bx = ci * CELL + 1; bz = az + (RealmNoise.hash(ci, cj, SEED + 45) - 0.5) * 6;
        }
        double px = x + 0.5, pz = z + 0.5;
        double dx = bx - ax, dz = bz - az, len2 = dx * dx + dz * dz;
        // Projects the column centre onto the girder segment; t outside [0, 1] means the column is
        // past either end. A near-zero length is treated as t = 0 so it never divides by zero.
        double t = len2 < 1e-6 ? 0 : ((px - ax) * dx + (pz - az) * dz) / len2;
        if (t < 0 || t > 1) return;
        double qx = ax + dx * t, qz = az + dz * t;
        // Only columns within 0.7 blocks of the centre line carry the girder, which keeps it about
        // one block wide.
        if (sq(px - qx) + sq(pz - qz) > 0.7 * 0.7) return;
        double y = ay + (by - ay) * t;
        double slope = Math.abs(by - ay) / Math.max(1.0, Math.sqrt(len2));
        // Widening by half the slope each side keeps a steep girder continuous between
        // neighbouring columns. For example, a 15-block drop over 10 blocks gives slope 1.5 and a
        // span about 2.5 blocks tall.
        c.girderLo = (int) Math.floor(y - 0.5 - slope * 0.5);
        c.girderHi = (int) Math.floor(y + 0.5 + slope * 0.5);
    }

    /** The rubble palette; scorched spots turn to blackstone and basalt. */
    private static BlockState rubbleTop(int x, int z, double h, double scorch) {
        if (scorch > 0.66) return h < 0.5 ? BLACKSTONE : BASALT;
        double k = RealmNoise.hash(x, z, SEED + 50);
        return k < 0.22 ? COBBLE : (k < 0.38 ? CRACKED_BRICKS : (k < 0.5 ? ANDESITE
            : (k < 0.62 ? COBBLED_DS : (k < 0.74 ? GRAVEL : (k < 0.84 ? TUFF
            : (k < 0.92 ? STONE_BRICKS : SMOOTH_BASALT))))));
    }

    private static double sq(double v) { return v * v; }

    // ── 3-D noise helpers ─────────────────────────────────────────────

    private static double hash3(int x, int y, int z, long seed) {
        // Folds y into the x argument of the 2-D hash with a large odd multiplier, so different
        // heights get unrelated values.
        return RealmNoise.hash(x * 31L + y * 2654435761L, z, seed);
    }

    /** Smooth value noise in 3-D (used for holes in shell walls). */
    private static double value3(double x, double y, double z, double s, long seed) {
        double fx = x / s, fy = y / s, fz = z / s;
        int ix = (int) Math.floor(fx), iy = (int) Math.floor(fy), iz = (int) Math.floor(fz);
        double tx = fx - ix, ty = fy - iy, tz = fz - iz;
        // The smoothstep fade makes the trilinear blend continuous in slope across lattice cells.
        tx = tx * tx * (3 - 2 * tx); ty = ty * ty * (3 - 2 * ty); tz = tz * tz * (3 - 2 * tz);
        double v = 0;
        for (int k = 0; k < 8; k++) {
            int ox = k & 1, oy = (k >> 1) & 1, oz = (k >> 2) & 1;
            double w = (ox == 1 ? tx : 1 - tx) * (oy == 1 ? ty : 1 - ty) * (oz == 1 ? tz : 1 - tz);
            v += w * hash3(ix + ox, iy + oy, iz + oz, seed);
        }
        return v;
    }

    @Override
    public BlockState at(int x, int y, int z) {
        return at(x, y, z, GEN_NOW);
    }

    public BlockState legacyAt(int x, int y, int z, int gen) { return at(x, y, z, gen); }

    /** Whether sentinel wreckage touches this column in the current layout or in generations 4 to 6. */
    public static boolean wreckColumn(int x, int z) {
        Col c = column(x, z, GEN_NOW);
        if (c.s0 >= 0 || c.solid != null || c.mound > 0) return true;   // near a sentinel, on its solid or on its mound
        c = column(x, z, GEN_6); if (c.solid != null) return true;
        c = column(x, z, GEN_5); if (c.solid != null) return true;
        c = column(x, z, GEN_4); return c.solid != null || c.mound > 0;
    }

    private BlockState at(int x, int y, int z, int gen) {
        Col c = column(x, z, gen);
        // Up to GEN_2, only the old sentinel models are drawn, and no solid or mound is drawn.
        if (gen <= GEN_2) {
            BlockState s = LegacySentinels.at(c.s0, c.s1, x, y, z);   // the old sentinel models
            if (s != null) return s;
        } else {
            // From GEN_5 on, the mound is checked before the solid, so rubble hides the solid's
            // lower part. Before GEN_5 the solid wins and the mound only fills what the solid
            // leaves empty.
            if (gen >= GEN_5 && c.mound > 0 && y > c.ground && y <= GROUND + c.mound) {   // the wreck mound covers the solid
                return y == GROUND + c.mound ? rubbleTop(x, z, RealmNoise.hash(x, z, SEED + 9), RealmNoise.fbm(x, z, 22.0, 3, SEED + 3)) : rubbleTop(x + y * 7, z - y * 3, hash3(x, y, z, SEED + 62), 0.0);
            }
            // the sentinel solid: full ghost blocks, the top of each run at its stored height
            if (c.solid != null && y > GROUND) { BlockState s = SentinelSolid.at(c.solid, y); if (s != null) return s; }
            if (c.mound > 0 && y > c.ground && y <= GROUND + c.mound)
                return y == GROUND + c.mound ? rubbleTop(x, z, RealmNoise.hash(x, z, SEED + 9), RealmNoise.fbm(x, z, 22.0, 3, SEED + 3))
                    : rubbleTop(x + y * 7, z - y * 3, hash3(x, y, z, SEED + 62), 0.0);
        }
        // The girder is checked before the ground, so where it dips into raised rubble it cuts
        // through it.
        if (y >= c.girderLo && y <= c.girderHi)
            return hash3(x, y, z, SEED + 60) < 0.30 ? RUST_DARK : RUST;
        if (y <= c.ground) {
            if (y == c.ground) return c.top;
            // The two blocks under the surface are a subsoil layer chosen by column kind. A plaza
            // column on the dais is filled with dais brick.
            if (y >= c.ground - 2) return (c.kind == PLAZA || c.kind == STREETS) ? ((c.kind == PLAZA && (c.top == DAIS || c.top == DAIS_CRACKED || c.top == DAIS_RIM)) ? DAIS : STONE)
                : (c.kind == CRATER ? (hash3(x, y, z, SEED + 61) < 0.5 ? BLACKSTONE : TUFF)
                : (y > GROUND ? rubbleTop(x + y * 7, z - y * 3, hash3(x, y, z, SEED + 62), 0.0) : DIRT));
            return STONE;
        }
        if (c.kind == SHELL || (c.kind == HEAP && c.wall)) { BlockState b = shell(c, x, y, z); if (b != null) return b; }
        if (c.prop != null) {
            // Props on a shell wall stand on the wall top rather than the ground, so the bars
            // stick out of the broken roofline.
            int base = (c.kind == SHELL && c.wall) ? c.top2 : c.ground;
            // A campfire prop is only placed on the first block above its base; any higher prop
            // blocks above it become air.
            if (y > base && y <= base + c.propH) return c.prop == SMOKE && y != base + 1 ? AIR : c.prop;
        }
        // Air at or below GROUND carves open space, such as crater bowls. Above GROUND, null
        // leaves the block to whatever the realm places by default.
        return y <= GROUND ? AIR : null;
    }

    /** Shell walls and interior floor slabs; null where open. */
    private static BlockState shell(Col c, int x, int y, int z) {
        BlockState[] m = WALLS[c.mat];
        if (c.wall) {
            if (y > c.top2) return null;   // broken roofline
            // storeys are 5 blocks high; windows sit on the 3rd and 4th block of each
            int storey = Math.floorMod(y - GROUND - 1, 5);
            // Windows are two wide in every four along the wall, with none on corners or on the
            // ground course.
            if (!c.corner && (storey == 2 || storey == 3) && Math.floorMod(c.along, 4) >= 1 && Math.floorMod(c.along, 4) <= 2 && y > GROUND + 1)
                return hash3(x, y, z, SEED + 70) < 0.06 ? IRON_BARS : null;   // window openings, a few barred
            if (!c.corner && value3(x, y, z, 5.0, SEED + 71) > 0.74 && y > GROUND + 1) return null;   // holes blown through the wall
            if (c.corner) return m[2];
            if (storey == 4) return m[2];   // the floor-slab course
            double k = hash3(x, y, z, SEED + 72);
            double soot = RealmNoise.fbm(x + y * 0.5, z - y * 0.5, 9.0, 2, SEED + 73);   // soot streaks climbing the face
            if (soot > 0.66 && k < 0.6) return k < 0.3 ? BLACKSTONE : Blocks.GRAY_CONCRETE.defaultBlockState();
            return k < 0.28 ? m[1] : m[0];
        }
        // interior: a floor slab every 5 blocks above the ground, with holes
        int rel = y - GROUND;
        // Interior slabs sit at GROUND + 5, GROUND + 10, and so on, matching the wall's slab
        // course at storey 4.
        if (rel > 0 && rel % 5 == 0 && c.floorHere) {
            int topHere = c.top2;
            // Floors stop three blocks below the wall top here, so they do not jut out over a
            // broken roofline.
            if (y < topHere - 2) {
                double k = hash3(x, y, z, SEED + 74);
                if (k < 0.10) return null;
                return k < 0.5 ? SMOOTH_STONE : P_ANDESITE;
            }
        }
        return null;
    }

    /** Wreck mound height at a column; generations from GEN_5 on use {@link SentinelLayout#MOUNDS}. */
    private static int mound(int x, int z, int gen) {
        double best = 0;
        for (float[] m : gen >= GEN_5 ? SentinelLayout.MOUNDS : MOUNDS_L4) {
            double dx = x + 0.5 - m[0], dz = z + 0.5 - m[1];
            // dd is the squared distance over the squared radius, and the mound falls off as (1 −
            // dd)^1.3, so its edge meets the ground smoothly.
            double dd = (dx * dx + dz * dz) / (m[2] * m[2]);
            if (dd >= 1) continue;
            double h = m[3] * Math.pow(1 - dd, 1.3) * (0.7 + 0.6 * RealmNoise.fbm(x, z, 5.0, 2, SEED + 140));
            best = Math.max(best, h);
        }
        return (int) Math.round(best);
    }

    /**
     * The sentinel solids, read from column-run resources: per column a list of (from y, to y,
     * top height) runs. One resource per layout generation; the older ones load lazily.
     */
    static final class SentinelSolid {
        private static final String RES = "/data/melmelix/earth_10005/sentinels.cols";
        private static final String RES_L4 = "/data/melmelix/earth_10005/sentinels_l4.cols";
        private static final String RES_L5 = "/data/melmelix/earth_10005/sentinels_l5.cols";
        private static final String RES_STAND_L5 = "/data/melmelix/earth_10005/sentinels_stand_l5.cols";
        private static Map<Long, short[]> legacy5, legacyStand5;   // loaded lazily
        private static final String RES_L6 = "/data/melmelix/earth_10005/sentinels_l6.cols";
        private static final String RES_STAND_L6 = "/data/melmelix/earth_10005/sentinels_stand_l6.cols";
        private static Map<Long, short[]> legacy6, legacyStand6;
        private static final int MAGIC = 0x534E434C, VERSION = 1;
        private static final Map<Long, short[]> COLS = load(RES);
        private static volatile Map<Long, short[]> legacy;
        private static final String RES_STAND = "/data/melmelix/earth_10005/sentinels_stand.cols";
        private static Map<Long, short[]> stand;
        /**
         * The standing-sentinel set loads on first request; the default set is loaded eagerly with
         * the class.
         */
        static synchronized Map<Long, short[]> all(boolean standing) {
            if (!standing) return COLS;
            if (stand == null) stand = load(RES_STAND);
            return stand;
        }
        // cached ghost states by height
        private static final BlockState[] GHOST = new BlockState[25];

        private SentinelSolid() {}

        static short[] runs(int x, int z, int gen) {
            // Same packing as the cell key: x in the high 32 bits and z masked into the low 32.
            long key = ((long) x << 32) ^ (z & 0xFFFFFFFFL);
            if (gen >= GEN_NOW) return COLS.get(key);
            if (gen == GEN_6) return legacy6().get(key);
            if (gen == GEN_5) return legacy5().get(key);
            Map<Long, short[]> l = legacy;
            // Double-checked lazy load. The local l ensures the map is read once after the check;
            // only load happens under the class lock.
            if (l == null) synchronized (SentinelSolid.class) { if (legacy == null) legacy = load(RES_L4); l = legacy; }
            return l.get(key);
        }

        private static synchronized Map<Long, short[]> legacy5() {
            if (legacy5 == null) legacy5 = load(RES_L5);
            return legacy5;
        }

        static synchronized Map<Long, short[]> legacyStand5() {
            if (legacyStand5 == null) legacyStand5 = load(RES_STAND_L5);
            return legacyStand5;
        }

        private static synchronized Map<Long, short[]> legacy6() {
            if (legacy6 == null) legacy6 = load(RES_L6);
            return legacy6;
        }

        static synchronized Map<Long, short[]> legacyStand6() {
            if (legacyStand6 == null) legacyStand6 = load(RES_STAND_L6);
            return legacyStand6;
        }

        static boolean nearLow(int x, int z, int gen) {   // does a solid within 2 blocks start at or below y = GROUND + 3
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
                short[] r = runs(x + dx, z + dz, gen);
                // Each run is three shorts (from, to, top height); the i + 2 bound skips a
                // trailing partial triple.
                if (r != null) for (int i = 0; i + 2 < r.length; i += 3) if (r[i] <= GROUND + 3) return true;
            }
            return false;
        }

        static BlockState at(short[] runs, int y) {
            for (int i = 0; i + 2 < runs.length; i += 3) {
                if (y < runs[i] || y > runs[i + 1]) continue;
                // the top block of a run takes the run's stored height; the blocks below are full (16)
                return ghost(y == runs[i + 1] ? runs[i + 2] : 16);
            }
            return null;
        }

        static BlockState ghost(int px) {
            // The height is clamped to 1..24 to stay inside the GHOST cache and the property
            // range; 0 or a negative byte becomes 1.
            int height = Math.max(1, Math.min(24, px));
            // Concurrent callers may each build and store the same state. That does no harm,
            // because the values are equal.
            BlockState s = GHOST[height];
            if (s == null) {
                s = KolkataRegistry.GHOST.get().defaultBlockState()
                    .setValue(GhostBlock.HEIGHT, height);
                GHOST[height] = s;
            }
            return s;
        }

        private static Map<Long, short[]> load(String res) {
            Map<Long, short[]> out = new HashMap<>();
            try (InputStream raw = Earth10005Realm.class.getResourceAsStream(res)) {
                if (raw == null) throw new IOException("missing " + res);
                DataInputStream in = new DataInputStream(new BufferedInputStream(raw));
                if (in.readInt() != MAGIC || in.readInt() != VERSION) throw new IOException("bad header in " + res);
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    // Coordinates are stored as shorts, so only columns in −32768..32767 can be
                    // listed. The run count is a signed byte, so it must stay within 0..127.
                    int x = in.readShort(), z = in.readShort(), runs = in.readByte();
                    short[] r = new short[runs * 3];
                    for (int k = 0; k < runs; k++) {
                        // The top height is stored as a signed byte; values above 127 read as
                        // negative and are later clamped to 1 by ghost.
                        r[k * 3] = in.readShort(); r[k * 3 + 1] = in.readShort(); r[k * 3 + 2] = (short) in.readByte();
                    }
                    // Repeated entries for one column are concatenated rather than replaced, so a
                    // column may be split across several records.
                    out.merge(((long) x << 32) ^ (z & 0xFFFFFFFFL), r, (a, b) -> { short[] m = Arrays.copyOf(a, a.length + b.length); System.arraycopy(b, 0, m, a.length, b.length); return m; });
                }
            } catch (IOException | RuntimeException ex) {
                LogUtils.getLogger()
                    .error("Earth-10005: the sentinel wrecks' solid {} couldn't be read", res, ex);   // logged; the map stays as far as it was read
            }
            return out;
        }
    }
}
