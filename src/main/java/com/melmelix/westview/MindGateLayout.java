/*
 * Builds a framed portal structure straight into a world-generation level: an irregular end-stone
 * floor, a 13-row opening filled with the mod's portal block, noisy blackstone and obsidian side
 * frames, a spiked crown, crystal clusters and small floating islands. Every block choice comes
 * from a position-keyed hash noise or from a random source seeded with the base position, so
 * repeated calls with the same base reproduce the same layout. All writes go through set, which
 * drops positions outside the caller's box, so build can be called once per clipping box and each
 * call fills only its own part.
 */
package com.melmelix.westview;

import com.melmelix.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Shared geometry and block placement for the mind gate structure.
 */
public final class MindGateLayout {

    /** Height of the portal opening in blocks. */
    public static final int H = 13;

    /**
     * Used both to lift the crown above the opening and to widen the zone that floating islands
     * must avoid around the gate.
     */
    public static final int HALF = 2;
    private static final int GAP = 2;
    /**
     * The box reaches RX in x and RZ in z either side of the base, DOWN blocks below it and UP
     * above it; with H = 13 that is 29 by 32 by 21 blocks.
     */
    public static final int RX = 14;
    public static final int DOWN = 9;
    public static final int UP = H + 9;
    public static final int RZ = 10;

    private static final BlockState OBSIDIAN = Blocks.OBSIDIAN.defaultBlockState();
    private static final BlockState CRYING = Blocks.CRYING_OBSIDIAN.defaultBlockState();
    private static final BlockState BLACKSTONE = Blocks.BLACKSTONE.defaultBlockState();
    private static final BlockState POLISHED = Blocks.POLISHED_BLACKSTONE.defaultBlockState();
    private static final BlockState GILDED = Blocks.GILDED_BLACKSTONE.defaultBlockState();
    private static final BlockState GOLD = Blocks.GOLD_BLOCK.defaultBlockState();
    private static final BlockState CRYSTAL = Blocks.YELLOW_STAINED_GLASS.defaultBlockState();
    private static final BlockState GLOW = Blocks.OCHRE_FROGLIGHT.defaultBlockState();
    private static final BlockState END_STONE = Blocks.END_STONE.defaultBlockState();
    private static final BlockState END_BRICKS = Blocks.END_STONE_BRICKS.defaultBlockState();
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private MindGateLayout() {}

    /** Bounding box of the whole structure around its base. */
    public static BoundingBox box(BlockPos base) {
        return new BoundingBox(base.getX() - RX, base.getY() - DOWN, base.getZ() - RZ,
                base.getX() + RX, base.getY() + UP, base.getZ() + RZ);
    }

    /**
     * Rows of the opening run from base + 1 to base + 13, so with H = 13 this is base + 7, the
     * middle row v = 6.
     */
    public static BlockPos portalCentre(BlockPos base) {
        return base.above(1 + H / 2);
    }

    /** Left extent of the portal at row v: a 2.5-block sine bulge plus an uneven offset. */
    public static int left(int v) {
        // Row v = 6 gives sin(π·6.5/13) = 1, so 2.5 + 0.1 floors to 2; row 0 gives about 0.30 +
        // 0.10 and floors to 0, making the bottom row a single block wide. The max keeps the
        // extent from going negative.
        return Math.max(0,
                (int) Math.floor(2.5 * Math.sin(Math.PI * (v + 0.5) / H) + (v % 3 == 1 ? 0.45 : 0.1)));
    }

    /**
     * Same bulge with a different jitter: at v = 6 the offset is 0.5, so 2.5 + 0.5 floors to 3 and
     * the widest row spans u = −2..3.
     */
    public static int right(int v) {
        return Math.max(0,
                (int) Math.floor(2.5 * Math.sin(Math.PI * (v + 0.5) / H) + (v % 4 == 2 ? 0.5 : 0.05)));
    }

    /**
     * Mixes the three coordinates with large multipliers, squares the result to spread the bits,
     * then drops the low 16 bits with an unsigned shift so the value is never negative; it also
     * seeds the island random source.
     */
    private static long hash(int x, int y, int z) {
        long h = x * 3129871L ^ z * 116129781L ^ y * 1259L;
        h = h * h * 42317861L + h * 11L;
        return h >>> 16;
    }

    /** Deterministic noise in 0..1 per position and salt. */
    private static double noise(int x, int y, int z, int salt) {
        // Offsetting the coordinates by multiples of the salt gives each salt a different field at
        // the same position; the low 10 bits over 1023 give a value from 0 to 1 inclusive.
        return (hash(x + salt * 31, y - salt * 17, z + salt * 7) & 1023) / 1023.0;
    }

    /** Places a block only inside the box, without neighbour updates. */
    private static void set(WorldGenLevel level, BoundingBox box, BlockPos.MutableBlockPos pos, int x, int y, int z, BlockState state) {
        pos.set(x, y, z);
        // Positions outside box are dropped without error, so callers never need their own bounds
        // check.
        if (box.isInside(pos)) {
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Noise bands: below 0.16 gilded blackstone, 0.16 to 0.22 crying obsidian, up to 0.55
     * obsidian, up to 0.8 blackstone, and polished blackstone above that.
     */
    private static BlockState frame(int x, int y, int z) {
        double n = noise(x, y, z, 3);
        if (n < 0.16) return GILDED;
        if (n < 0.22) return CRYING;
        if (n < 0.55) return OBSIDIAN;
        return n < 0.8 ? BLACKSTONE : POLISHED;
    }

    /**
     * The steps must run in this order: the floor clears everything above itself first, so the
     * later portal, frame, crown and cluster blocks are not removed; the sill and the cluster
     * bases then overwrite floor blocks at the base height.
     */
    public static void build(WorldGenLevel level, BlockPos base, BoundingBox chunkBox) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int bx = base.getX();
        int by = base.getY();
        int bz = base.getZ();
        box(base);

        // ---- elliptical floor: end stone filled below, air cleared above ----
        for (int dx = -10; dx <= 10; dx++) {
            for (int dz = -7; dz <= 7; dz++) {
                // Ellipse test with semi-axes 10 in x and about 6.5 in z; the added noise of up to
                // 0.25 pushes e above 1 near the rim, which gives a ragged edge.
                double e = dx * dx / 100.0 + dz * dz / 42.0 + noise(bx + dx, 0, bz + dz, 5) * 0.25;
                if (e > 1.0) {
                    continue;
                }
                int x = bx + dx;
                int z = bz + dz;
                double n = noise(x, by, z, 6);
                BlockState top = n < 0.12 ? OBSIDIAN : n < 0.2 ? BLACKSTONE : n < 0.65 ? END_BRICKS : END_STONE;
                set(level, chunkBox, pos, x, by, z, top);
                // Depth shrinks toward the rim: e = 0.5 gives 2 + 3 = 5 blocks, e = 0 gives 8, and
                // a rim column still gets 2; the loop also stops at DOWN.
                int depth = 2 + (int) ((1 - e) * 6);
                for (int y = by - 1; y >= by - depth && y >= by - DOWN; y--) {
                    pos.set(x, y, z);
                    // Only air is filled, so existing terrain under the floor is kept and the fill
                    // just plugs gaps.
                    if (chunkBox.isInside(pos) && level.getBlockState(pos).isAir()) {
                        level.setBlock(pos, END_STONE, Block.UPDATE_CLIENTS);
                    }
                }
                // Clears every non-air block up to the top of the box so terrain cannot cut into
                // the gate.
                for (int y = by + 1; y <= by + UP; y++) {
                    pos.set(x, y, z);
                    if (chunkBox.isInside(pos) && !level.getBlockState(pos).isAir()) {
                        level.setBlock(pos, AIR, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }

        // ---- the portal opening ----
        BlockState portal = ModBlocks.MIND_GATE_PORTAL.get().defaultBlockState();
        // Portal blocks form a single layer at z = bz, with row v at height base + 1 + v.
        for (int v = 0; v < H; v++) {
            for (int u = -left(v); u <= right(v); u++) {
                set(level, chunkBox, pos, bx + u, by + 1 + v, bz, portal);
            }
        }

        // ---- sill and side frames ----
        for (int u = -left(0) - 1; u <= right(0) + 1; u++) {
            set(level, chunkBox, pos, bx + u, by, bz, OBSIDIAN);
        }
        // Rows −1 and H + 1 extend the frame one block below and above the opening; vv clamps them
        // to the nearest real row so left and right get valid rows.
        for (int v = -1; v <= H + 1; v++) {
            int vv = Math.max(0, Math.min(H - 1, v));
            for (int side = -1; side <= 1; side += 2) {
                int edge = side < 0 ? -left(vv) : right(vv);
                // The frame starts three blocks out from the portal edge, leaving a two-block gap;
                // at v = 6 on the right, edge 3 puts the first frame block at u = 6.
                int inner = edge + side * 3;
                // Thickness is 2 to 4 blocks, since noise tops out at 1 and 2.5 truncates to 2.
                int thick = 2 + (int) (noise(bx + side, by + v, bz, 7) * 2.5);
                for (int k = 0; k < thick; k++) {
                    int u = inner + side * k;
                    int y = by + 1 + v;
                    set(level, chunkBox, pos, bx + u, y, bz, frame(bx + u, y, bz));
                    // Every column except the outermost is also placed at z ± 1, so the frame is
                    // three blocks deep except at its outer edge.
                    if (k < thick - 1) {
                        set(level, chunkBox, pos, bx + u, y, bz - 1, frame(bx + u, y, bz - 1));
                        set(level, chunkBox, pos, bx + u, y, bz + 1, frame(bx + u, y, bz + 1));
                    }
                }
                // occasional gold or blackstone inlay on the inner edge
                if (v >= 1 && v < H - 1 && noise(bx + side * 3, by + v, bz, 8) < 0.42) {
                    // This sits in the gap, one block inward from the first frame block, and only
                    // on rows 1 to H − 2.
                    int u = inner - side;
                    set(level, chunkBox, pos, bx + u, by + 1 + v, bz,
                            noise(bx, by + v, bz + side, 9) < 0.3 ? GOLD : BLACKSTONE);
                }
                // an outward obsidian run tipped with crystal
                if (noise(bx - side * 5, by + v, bz, 10) < 0.3) {
                    // Length is 1 to 4. The run starts just past the frame's outer block and rises
                    // one block every two steps through k / 2, so a length of 3 places two blocks
                    // level and the crystal one block higher.
                    int len = 1 + (int) (noise(bx, by + v, bz - side, 11) * 3);
                    for (int k = 0; k < len; k++) {
                        int u = inner + side * (thick + k);
                        set(level, chunkBox, pos, bx + u, by + 1 + v + k / 2, bz,
                                k == len - 1 ? CRYSTAL : OBSIDIAN);
                    }
                }
            }
        }

        // ---- crown over the portal with spikes and a glowing centre tip ----
        int top = by + 1 + H;
        for (int u = -4; u <= 4; u++) {
            // |u| / 3 raises the band by one at |u| = 3 and 4, so the crown sits at top + 1 in the
            // middle and at top + 2 at its ends.
            int y0 = top + HALF - 1 + Math.abs(u) / 3;
            set(level, chunkBox, pos, bx + u, y0, bz, frame(bx + u, y0, bz));
            set(level, chunkBox, pos, bx + u, y0 + 1, bz, frame(bx + u, y0 + 1, bz));
            // Spike height is 0 to 5: 0 leaves no spike, and 5 occurs only when the noise is
            // exactly 1.
            int spike = (int) (noise(bx + u, top, bz, 12) * 5);
            for (int k = 0; k < spike; k++) {
                set(level, chunkBox, pos, bx + u, y0 + 2 + k, bz,
                        k == spike - 1 ? (u == 0 ? GLOW : CRYSTAL) : OBSIDIAN);
            }
            // Gold sits directly under the band at row top, one block either side of the centre.
            if (u == -1 || u == 1) {
                set(level, chunkBox, pos, bx + u, y0 - 1, bz, GOLD);
            }
        }

        // ---- crystal clusters on glowing bases ----
        int[][] clusters = {{-6, -3}, {6, 3}, {-7, 3}, {7, -2}, {-3, -5}, {3, 5}, {-9, 0}, {9, 1}};
        for (int[] c : clusters) {
            int x = bx + c[0];
            int z = bz + c[1];
            // Column height is 1 to 5; a column taller than 2 gets an extra crystal one block
            // further out in x at the lowest level.
            int tall = 1 + (int) (noise(x, by, z, 13) * 4);
            set(level, chunkBox, pos, x, by, z, GLOW);
            for (int k = 1; k <= tall; k++) {
                set(level, chunkBox, pos, x, by + k, z, CRYSTAL);
            }
            if (tall > 2) {
                set(level, chunkBox, pos, x + (c[0] > 0 ? 1 : -1), by + 1, z, CRYSTAL);
            }
        }

        // ---- floating islands, seeded from the base position ----
        RandomSource r = RandomSource.create(hash(bx, by, bz));
        // The seed depends only on the base, and no draw depends on the box test, so each call
        // sees the same sequence and the islands match across clipping boxes.
        for (int i = 0; i < 9; i++) {
            // x offsets fall in −11..11, z offsets in −8..8 and heights in base + 3..base + 17, so
            // even a size-2 island with its crystal stays inside the box.
            int x = bx + r.nextInt(23) - RX + 3;
            int z = bz + r.nextInt(17) - RZ + 2;
            int y = by + 3 + r.nextInt(15);
            // Skips spots within 8 blocks in x and 2 in z of the centre; the size and crystal
            // draws are skipped too, and the sequence still stays fixed for a given base.
            if (Math.abs(x - bx) <= HALF + H / 2 && Math.abs(z - bz) <= HALF) {
                continue; // keep clear of the gate itself
            }
            int size = 1 + r.nextInt(2);
            for (int dx = -size; dx <= size; dx++) {
                for (int dy = -1; dy <= 0; dy++) {
                    for (int dz = -size; dz <= size; dz++) {
                        // Two layers: for size 1 the top is a full 3×3 and the bottom only its
                        // centre; for size 2 the top is 5×5 minus the corners (21 blocks) and the
                        // bottom is a 3×3.
                        if (dx * dx + dz * dz + 2 * dy * dy <= size * size + 1) {
                            double n = noise(x + dx, y + dy, z + dz, 14);
                            set(level, chunkBox, pos, x + dx, y + dy, z + dz,
                                    dy < 0 ? END_STONE : n < 0.2 ? GILDED : n < 0.35 ? OBSIDIAN : END_STONE);
                        }
                    }
                }
            }
            // Each island has a one-in-three chance of a crystal on top.
            if (r.nextInt(3) == 0) {
                set(level, chunkBox, pos, x, y + 1, z, CRYSTAL);
            }
        }
    }
}
