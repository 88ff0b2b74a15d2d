package com.melmelix.space.titan.gen;

import com.melmelix.world.asgard.gen.Noise;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Titan forests: parametric trees placed by the world's noise.
 *
 * <ul>
 *   <li><b>BROADLEAF</b> — an oak trunk with a round crown and three side
 *       lobes. The forest's default.</li>
 *   <li><b>GREAT</b> — a 2×2 dark oak trunk with long boughs, a lobed crown
 *       and a root collar.</li>
 *   <li><b>BIRCH</b> — tall pale pole, a small dome. Mostly in groves.</li>
 *   <li><b>BLOSSOM</b> — cherry trunk that shifts over halfway up, under a
 *       wide flat crown.</li>
 *   <li><b>BUSH</b> — low leafy ground cover.</li>
 * </ul>
 *
 * Trees live on a jittered grid (density sampled from a forest field) and are
 * stamped per chunk: each tree is derived from the grid hash alone, so
 * neighbouring chunks stamp the same tree in their margins, and every chunk
 * writes only the part of the tree that falls inside it.
 */
public final class TitanTrees {

    public enum Kind { BROADLEAF, GREAT, BIRCH, BLOSSOM, BUSH }

    public record Tree(int x, int z, int base, Kind kind, long seed) {}

    /** Grid cell and the reach past a chunk edge checked for spillover. */
    static final int CELL = 7;
    /**
     * REACH is the farthest a tree's blocks can sit from its trunk cell; widening a tree's crown
     * or boughs past it makes neighbouring chunks miss part of that tree.
     */
    static final int REACH = 14;

    private TitanTrees() {}

    /** Forest density: zero within 330 blocks of the origin, fading in out to 490. */
    public static double forest(int x, int z) {
        double r = Math.sqrt((double) x * x + (double) z * z);
        if (r < 330) return 0;
        double f = Noise.smoothstep(0.47, 0.64, Noise.fbm(x / 260.0, z / 260.0, 230, 3));
        return f * Noise.smoothstep(330, 490, r);
    }

    /**
     * The deterministic tree (if any) for a 7×7 jittered grid cell. Pure noise
     * — every caller re-derives the identical answer.
     */
    static Tree wild(int gx, int gz) {
        // The jitter offset is in [0, CELL) because the hash is scaled by CELL and truncated, so
        // each tree stays inside its own cell.
        int x = gx * CELL + (int) (Noise.hash(gx, gz, 231) * CELL);
        int z = gz * CELL + (int) (Noise.hash(gx, gz, 232) * CELL);
        double r = Math.sqrt((double) x * x + (double) z * z);
        // This radius is wider than the 330 where forest density starts, so the first 20 blocks of
        // fade-in stay bare.
        if (r < 350) return null;
        double f = forest(x, z);
        // Even at zero density a cell keeps a 3.5% chance, so lone trees appear between forests;
        // at full density the chance is 0.835.
        double chance = 0.035 + 0.80 * f;
        if (Noise.hash(gx, gz, 233) >= chance) return null;
        int base = TitanTerrain.heightAt(x, z);
        // Trees grow only above y 63 and on ground whose slope is at most 2.
        if (base <= 63 || TitanTerrain.slope(x, z, base) > 2) return null;
        // Kind: mostly broadleaf; great/birch/blossom/bush from a grove field.
        double k = Noise.hash(gx, gz, 234);
        double grove = Noise.value(x / 90.0, z / 90.0, 235);
        Kind kind;
        // Great trees need dense forest (f above 0.6), and this check runs before the grove tests
        // so it wins inside groves too.
        if (f > 0.6 && k < 0.13) kind = Kind.GREAT;
        else if (grove > 0.72) kind = k < 0.8 ? Kind.BIRCH : Kind.BROADLEAF;
        else if (grove < 0.20) kind = k < 0.7 ? Kind.BLOSSOM : Kind.BROADLEAF;
        else if (k > 0.86) kind = Kind.BUSH;
        else kind = Kind.BROADLEAF;
        // The seed comes from the grid cell alone, so every chunk that stamps this tree draws it
        // the same way.
        return new Tree(x, z, base, kind, gx * 73856093L ^ gz * 19349663L);
    }

    /** Trees whose canopy can reach into the area, for chunk stamping. */
    public static List<Tree> wildNear(int x0, int z0, int x1, int z1) {
        List<Tree> out = new ArrayList<>();
        // The range is padded by REACH on each side so trees rooted in nearby cells outside the
        // area are still found.
        for (int gx = Math.floorDiv(x0 - REACH, CELL); gx <= Math.floorDiv(x1 + REACH, CELL); gx++)
            for (int gz = Math.floorDiv(z0 - REACH, CELL); gz <= Math.floorDiv(z1 + REACH, CELL); gz++) {
                Tree t = wild(gx, gz);
                if (t != null) out.add(t);
            }
        return out;
    }

    /** Stamps one tree into voxels clipped to (x0,z0)-(x1,z1) — no leaking past the chunk. */
    public static void draw(Tree t, TVox out, int x0, int z0, int x1, int z1) {
        // Every write goes through this clip, so a tree drawn for one chunk never writes into its
        // neighbours, and y 0 is never written.
        TVox clip = (x, y, z, m) -> {
            if (x >= x0 && x <= x1 && z >= z0 && z <= z1 && y > 0) out.set(x, y, z, m);
        };
        // Adding the kind's ordinal keeps the random streams of different kinds apart even when
        // seeds match. The calls on rnd must stay in the same order, or every tree changes shape.
        Random rnd = new Random(t.seed() * 31L + t.kind().ordinal());
        int bx = t.x(), bz = t.z(), y0 = t.base() + 1;
        // Wood is laid after leaves so trunks always win the overlap.
        List<int[]> wood = new ArrayList<>();

        switch (t.kind()) {
            case BROADLEAF -> {
                // An oak trunk, a round crown, and three lobes on short
                // branches around it.
                int h = 5 + rnd.nextInt(4);
                // For example, h 6 and rr 4.0 give a crown 4 wide and 3.2 tall, centred 6 above
                // the ground.
                double rr = 3.2 + rnd.nextDouble() * 1.6;
                int top = y0 + h;
                blob(clip, bx, top, bz, rr, rr * 0.80, rr,
                        TMat.OAK_LEAVES, TMat.AZALEA_LEAVES, 0.12, t.seed(), x0, z0, x1, z1);
                for (int i = 0; i < 3; i++) {
                    double a = rnd.nextDouble() * Math.PI * 2;
                    double d = rr * 0.60;
                    int cx = bx + (int) Math.round(Math.cos(a) * d);
                    int cz = bz + (int) Math.round(Math.sin(a) * d);
                    blob(clip, cx, top - 1 + rnd.nextInt(2), cz, rr * 0.70, rr * 0.55, rr * 0.70,
                            TMat.OAK_LEAVES, TMat.BLOOM_LEAVES, 0.10, t.seed() + 7 + i, x0, z0, x1, z1);
                    // Each branch runs from 2 below the crown top up to its lobe, so it joins the
                    // trunk inside the leaves.
                    branch(wood, bx, top - 2, bz, cx, top - 1, cz, TMat.OAK_WOOD);
                }
                for (int y = y0; y < top; y++) wood.add(new int[] {bx, y, bz, TMat.OAK_LOG.ordinal()});
            }
            case GREAT -> {
                // A 2×2 dark oak trunk, four or five boughs each ending in a
                // leaf lobe, a crown on top and a root collar.
                int h = 15 + rnd.nextInt(8);
                int top = y0 + h;
                int n = 4 + rnd.nextInt(2);
                double spread = 6.5 + rnd.nextDouble() * 2.5;
                double a0 = rnd.nextDouble() * Math.PI * 2;
                for (int i = 0; i < n; i++) {
                    // The boughs are spaced evenly around the trunk, each nudged by up to ±0.3
                    // radians.
                    double a = a0 + i * Math.PI * 2 / n + (rnd.nextDouble() - 0.5) * 0.6;
                    int from = top - 6 - rnd.nextInt(4);
                    int ex = bx + (int) Math.round(Math.cos(a) * spread);
                    int ez = bz + (int) Math.round(Math.sin(a) * spread);
                    int ey = from + 3 + rnd.nextInt(3);
                    branch(wood, bx, from, bz, ex, ey, ez, TMat.DARK_OAK_WOOD);
                    double rr = 4.2 + rnd.nextDouble() * 1.6;
                    blob(clip, ex, ey + 1, ez, rr, rr * 0.5, rr,
                            TMat.DARK_OAK_LEAVES, TMat.JUNGLE_LEAVES, 0.30, t.seed() + 11 + i, x0, z0, x1, z1);
                }
                blob(clip, bx, top + 1, bz, 5.5, 3.2, 5.5,
                        TMat.DARK_OAK_LEAVES, TMat.JUNGLE_LEAVES, 0.30, t.seed() + 3, x0, z0, x1, z1);
                // The trunk starts one block below the base, so it sinks into the ground under its
                // roots.
                for (int y = y0 - 1; y < top; y++)
                    for (int dx = 0; dx < 2; dx++) for (int dz = 0; dz < 2; dz++)
                        wood.add(new int[] {bx + dx, y, bz + dz, TMat.DARK_OAK_LOG.ordinal()});
                // These eight cells ring the 2×2 trunk, two on each side.
                int[][] roots = {{-1, 0}, {-1, 1}, {2, 0}, {2, 1}, {0, -1}, {1, -1}, {0, 2}, {1, 2}};
                for (int[] rt : roots) {
                    int rh = 1 + rnd.nextInt(3);
                    for (int y = y0 - 1; y < y0 - 1 + rh; y++)
                        wood.add(new int[] {bx + rt[0], y, bz + rt[1], TMat.DARK_OAK_WOOD.ordinal()});
                }
            }
            case BIRCH -> {
                // Pale pole with a small dome.
                int h = 8 + rnd.nextInt(5);
                double rr = 2.2 + rnd.nextDouble() * 0.8;
                blob(clip, bx, y0 + h - 2, bz, rr, 3.6, rr,
                        TMat.BIRCH_LEAVES, TMat.BIRCH_LEAVES, 0.0, t.seed(), x0, z0, x1, z1);
                for (int y = y0; y < y0 + h; y++) wood.add(new int[] {bx, y, bz, TMat.BIRCH_LOG.ordinal()});
            }
            case BLOSSOM -> {
                // A trunk that shifts over halfway up, under a wide flat crown.
                int h = 4 + rnd.nextInt(3);
                int lx = bx + rnd.nextInt(3) - 1, lz = bz + rnd.nextInt(3) - 1;
                for (int y = y0; y < y0 + h; y++) {
                    // With h 5 the shift happens at y0+2 (integer division), so the lower two logs
                    // stand at the base and the upper three at the offset.
                    boolean upper = y >= y0 + h / 2;
                    wood.add(new int[] {upper ? lx : bx, y, upper ? lz : bz, TMat.CHERRY_LOG.ordinal()});
                }
                double rr = 3.8 + rnd.nextDouble() * 1.4;
                // The crown is centred on the shifted column, not the base, so it sits over the
                // upper trunk.
                blob(clip, lx, y0 + h, lz, rr, 2.2, rr,
                        TMat.CHERRY_LEAVES, TMat.CHERRY_LEAVES, 0.0, t.seed(), x0, z0, x1, z1);
                blob(clip, lx + rnd.nextInt(3) - 1, y0 + h + 2, lz + rnd.nextInt(3) - 1,
                        rr * 0.6, 1.6, rr * 0.6,
                        TMat.CHERRY_LEAVES, TMat.CHERRY_LEAVES, 0.0, t.seed() + 1, x0, z0, x1, z1);
            }
            case BUSH -> {
                // Ground cover: a squat leafy dome, no wood.
                double rr = 1.6 + rnd.nextDouble() * 1.2;
                blob(clip, bx, y0, bz, rr, rr * 0.75, rr,
                        TMat.OAK_LEAVES, TMat.AZALEA_LEAVES, 0.30, t.seed(), x0, z0, x1, z1);
            }
        }

        TMat[] mats = TMat.values();
        // Wood goes in last and overwrites leaves placed earlier by the blobs.
        for (int[] w : wood) clip.set(w[0], w[1], w[2], mats[w[3]]);
    }

    /** A wood beam from a to b, rasterised along its long axis. */
    private static void branch(List<int[]> wood, int ax, int ay, int az, int bx, int by, int bz, TMat m) {
        // One step per block along the longest axis, so consecutive points never skip a block on
        // any axis.
        int n = Math.max(Math.abs(bx - ax), Math.max(Math.abs(by - ay), Math.abs(bz - az)));
        for (int i = 0; i <= n; i++) {
            // When both ends are the same point, n is 0 and a single block is written instead of
            // dividing by zero.
            double f = n == 0 ? 0 : (double) i / n;
            wood.add(new int[] {
                    (int) Math.round(ax + (bx - ax) * f),
                    (int) Math.round(ay + (by - ay) * f),
                    (int) Math.round(az + (bz - az) * f), m.ordinal()});
        }
    }

    /**
     * A jagged leaf blob with soft 2-material mottle: ~mix of leaves take the
     * secondary tint.
     */
    static void blob(TVox out, int cx, int cy, int cz, double rx, double ry, double rz,
                     TMat leaf, TMat leaf2, double mix, long seed,
                     int x0, int z0, int x1, int z1) {
        // The box is cut to the chunk up front, so terrain lookups happen only for columns that
        // get written.
        int ix0 = Math.max(x0, (int) Math.floor(cx - rx)), ix1 = Math.min(x1, (int) Math.ceil(cx + rx));
        int iz0 = Math.max(z0, (int) Math.floor(cz - rz)), iz1 = Math.min(z1, (int) Math.ceil(cz + rz));
        for (int x = ix0; x <= ix1; x++)
            for (int z = iz0; z <= iz1; z++) {
                int ground = TitanTerrain.heightAt(x, z);
                for (int y = (int) Math.floor(cy - ry); y <= (int) Math.ceil(cy + ry); y++) {
                    if (y <= ground) continue; // never bury leaves in the ground
                    double dx = (x - cx) / rx, dy = (y - cy) / ry, dz = (z - cz) / rz;
                    double d = dx * dx + dy * dy + dz * dz;
                    // The threshold varies from 0.78 to 1.08 per block, which makes the edge of
                    // the ellipsoid ragged.
                    double jag = 0.78 + 0.30 * Noise.hash3(x, y, z, seed & 0xFFFFL);
                    // The mottle uses a fixed salt, not the tree seed, so a given block takes the
                    // same tint whichever tree covers it.
                    if (d < jag) out.set(x, y, z,
                            mix > 0 && Noise.hash3(x, y, z, 240) < mix ? leaf2 : leaf);
                }
            }
    }
}
