package com.melmelix.world.realm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Block layouts for Nidavellir's three rings and their leaves.
 *
 * <p>Each ring is built from {@link #SEGMENTS} identical segments. A segment is a
 * rectangular tube with a lit end cap; an aperture segment also carries a flanged
 * housing around a bored-out opening. Pieces are returned in piece-local
 * coordinates as block ids, for the caller to place.
 */
public final class NidavellirRings {

    /** Major radii (blocks) -- spacing 28 > 2*{@link #HALF_W}, so the rings never touch. */
    public static final double[] RADIUS = {218, 246, 274};

    /** Tube half-width. */
    public static final int HALF_W = 10;
    /** Tube half-height. */
    public static final int HALF_H = 7;

    /** Segments around a ring (10 degrees each). */
    public static final int SEGMENTS = 36;
    /** Aperture bore: blocks within this distance of the aperture axis are cleared. */
    public static final double BORE = 7.5;
    /** Outer radius of the aperture housing. */
    public static final double HOUSING = 15.5;

    /** Number of leaves. */
    public static final int LEAVES = 8;
    /** Radius of a leaf. */
    public static final double LEAF_R = 8.0;

    private NidavellirRings() {}

    /** One block of a piece, in piece-local coordinates, with its block id. */
    public record Block(int x, int y, int z, String spec) {}

    /** Half the length of one segment, measured at the tube's outer edge. */
    public static double halfLength(int ring) {
        // Uses the outer-edge radius so adjacent segments overlap on the inner side instead of
        // leaving gaps; for ring 0 this is 228 * tan(5 degrees), about 19.9 blocks.
        return (RADIUS[ring] + HALF_W) * Math.tan(Math.PI / SEGMENTS);
    }

    /** One segment of a ring (piece-local, z in [floor(-halfLen), ceil(halfLen+2)]). {@code aperture}
     *  true adds the housing and bores out its opening. Empty cells are omitted. */
    public static Map<Long, Block> segment(int ring, boolean aperture) {
        Map<Long, Block> out = new LinkedHashMap<>();
        double hl = halfLength(ring);
        // The extra 2 blocks past halfLen let the end cap extend beyond the segment's nominal end,
        // since the cap runs while toEnd > -2.
        for (int z = (int) Math.floor(-hl); z <= Math.ceil(hl + 2); z++) {
            // The y and x ranges cover the housing, which reaches HOUSING + 1 = 16.5 from the axis
            // and HALF_W + 2 = 12 to the side; the tube itself stays within 9 and 11.
            for (int y = -18; y < 18; y++) {
                for (int x = -13; x < 13; x++) {
                    String s = block(ring, aperture, x, y, z, hl);
                    // Cells that share a key overwrite each other, but every cell in this loop is
                    // visited only once.
                    if (s != null) out.put(key(x, y, z), new Block(x, y, z, s));
                }
            }
        }
        return out;
    }

    /** Hash key for a piece-local offset (x,y,z each within +-32k). */
    static long key(int x, int y, int z) {
        // Each coordinate is masked to 16 bits, so offsets outside -32768..32767 wrap around and
        // collide with other cells.
        return ((long) (x & 0xFFFF) << 32) | ((long) (y & 0xFFFF) << 16) | (z & 0xFFFF);
    }

    static String block(int ring, boolean aperture, int x, int y, int z, double hl) {
        // Sampling at cell centres keeps the shapes symmetric about zero, so x = -1 and x = 0 see
        // the same |fx| of 0.5.
        double fx = x + 0.5, fy = y + 0.5, fz = z + 0.5;
        double ax = Math.abs(fx), ay = Math.abs(fy);

        // Aperture housing takes precedence over the tube; "" means a bored-out cell.
        if (aperture) {
            String housed = housing(fx, fy, fz, ax);
            // "" marks a bored cell. It returns null here so the tube and the cap cannot refill
            // the opening.
            if (housed != null) return housed.isEmpty() ? null : housed;
        }

        // end cap with a lit rim
        double toEnd = hl - fz;
        // The cap spans about 6.5 blocks: 4.5 inside the segment end and 2 beyond it. This
        // overrides the fz range check below for those cells.
        if (toEnd < 4.5 && toEnd > -2) {
            if (ax > HALF_W + 1 || ay > 9.0) return null;              // outside the cap
            boolean rim = ax > HALF_W || ay > 8.0;
            if (rim) {
                // toEnd near 0.5 picks the one layer of cells whose centre lies half a block
                // inside the segment end.
                if (Math.abs(toEnd - 0.5) < 0.6 && ay < 1.0)
                    return "sea_lantern";                              // centre light
                if (Math.abs(toEnd - 0.5) < 0.6) return "chiseled_polished_blackstone";
                return "polished_blackstone_bricks";
            }
            return "polished_blackstone_bricks";
        }
        // Any cell outside the segment's length and outside the cap is left empty.
        if (fz < -hl || fz > hl) return null;

        boolean core = ax <= HALF_W && ay <= 5;
        boolean deck = ax <= HALF_W - 1.5 && ay <= 7.0;
        if (!core && !deck) {
            // plated strip just above the deck
            if (ay <= 8.0 && ay > 7.0 && ax <= HOUSING - 8) {
                // The +1200 offset matches plateCoord, so stripZ counts the same 7-block bands.
                // Ring shifts which band gets netherite.
                int stripZ = (int) Math.floor((fz + 1200) / 7.0);
                double p = plateCoord(fz, 7.0);
                // Plates cover band positions 1..6, which leaves a one-block gap at each seam, and
                // they skip the two centre columns where ax is 0.5.
                boolean plate = p > 1 && p < 6 && ax > 0.9;
                if (plate)
                    return Math.floorMod(stripZ + ring, 4) == 0
                        ? "netherite_block" : "polished_deepslate";
            }
            return null;
        }

        // The +1200 offset matches plateCoord, so pz counts the same 6-block panels whose seams
        // sit at panel < 1.
        int pz = (int) Math.floor((fz + 1200) / 6.0);
        int panelCycle = Math.floorMod(pz, 1000);
        double panel = plateCoord(fz, 6.0);
        boolean seam = panel < 1;
        // The side test runs before shoulder and flat, so wall cells with ay <= 5 never reach the
        // later branches.
        boolean side = ax > HALF_W - 1 && ay <= 5;
        boolean shoulder = ax > HALF_W - 2.5 && ay > 5;
        boolean flat = ay > 6.0;

        if (side) { // side walls: panels with a lit centre line
            if (ay < 1) return seam ? "polished_blackstone"
                    : (Math.floorMod(panelCycle + ring, 3) == 0
                        ? "sea_lantern" : "amethyst_block");
            if (ay < 2) return "polished_blackstone";
            return seam ? "polished_blackstone_bricks"
                    : (Math.floorMod(panelCycle, 2) == 0
                        ? "polished_deepslate" : "deepslate_tiles");
        }
        if (shoulder) { // upper corners
            return seam ? "chiseled_polished_blackstone"
                    : (Math.floorMod(panelCycle, 5) == 2
                        ? "netherite_block" : "polished_blackstone_bricks");
        }
        // Centre columns (|fx| 0.5) and seams fall through to polished_blackstone, which draws a
        // cross pattern on the top and bottom faces.
        if (flat) { if (!seam && !(Math.abs(fx) < 0.6)) {  // top and bottom faces
                if (Math.floorMod(panelCycle, 4) == 1 && ax < 2.0 && panel > 2 && panel < 4)
                return "sea_lantern";                              // occasional light
            return Math.floorMod(panelCycle + (fx > 0 ? 1 : 0), 3) == 0
                ? "netherite_block"
                : (Math.floorMod(panelCycle, 2) == 0
                    ? "deepslate_tiles" : "polished_deepslate");
                }
            return "polished_blackstone";                           // seams and centre line
        }
        return "deepslate_tiles";                                   // tube interior
    }

/** Position of {@code fz} within its {@code size}-block band; seams fall on multiples of {@code size}. */
    private static double plateCoord(double fz, double size) {
        // This is a floor-based modulo, so it stays in [0, size) for negative fz too. For example,
        // fz = -0.5 with size 6 gives 1199.5 - 199*6 = 5.5.
        return fz + 1200 - Math.floor((fz + 1200) / size) * size;
    }

/** The aperture housing around the bore. Returns the block spec to place
     *  (null = not part of the housing, "" = air). */
    private static String housing(double fx, double fy, double fz, double ax) {
        // The aperture axis runs along x through the segment centre, so the bore and housing are
        // circles in the y/z plane.
        double rho = Math.hypot(fy, fz);                 // distance from the aperture axis
        if (ax > HALF_W + 2 || rho > HOUSING + 1) return null;       // outside the housing
        // Inside the bore every cell within the housing width is cleared. That covers the whole
        // tube width, so the opening goes straight through.
        if (rho < BORE) return ax <= HALF_W + 2 ? "" : null;   // aperture opening: bored clean
        boolean flange = ax > HALF_W;
        double deg = Math.toDegrees(Math.atan2(fy, fz));          // angle around the axis
        if (flange) {
            if (rho > HOUSING + 1) return null;
            // flanges: notches every 30 degrees
            boolean notch = Math.abs(deg - Math.round(deg / 30.0) * 30.0) < 6;
            if (rho < BORE + 1) return notch ? "sea_lantern" : "gilded_blackstone";
            return (notch && rho > HOUSING - 1) ? "amethyst_block" : "netherite_block";
        }
        // housing body between the flanges
        if (rho > HOUSING) return null;
        // The +100 offset keeps the floor positive for cells in range. Every fourth x-layer of the
        // bore lining is lit.
        if (rho < BORE + 1) return Math.floorMod((int)Math.floor(fx + 100), 4) == 0
            ? "sea_lantern" : "polished_blackstone";
        boolean rib = Math.abs(deg - Math.round(deg / 45.0) * 45.0) < 5;
        if (rib) return "polished_blackstone_bricks";                 // ribs every 45 degrees
        if (rho > HOUSING - 1) return Math.floorMod((int)Math.floor(fx + 100), 3) == 0
            ? "chiseled_polished_blackstone" : "polished_deepslate";
        return "deepslate_tiles";
    }

    /** One leaf: a 57-degree wedge of a radius-8 disc in the y/z plane at x=0, with a
     *  gilded rim, a polished tip edge, an iron centre and a netherite body. */
    public static Map<Long, Block> leaf() {
        // The leaf is a single block thick at x = 0. Its keys use the same packing as segment.
        Map<Long, Block> out = new LinkedHashMap<>();
        double span = 57.0;
        for (int y = -10; y <= 10; y++) {
            for (int z = -10; z <= 10; z++) {
                double fy = y + 0.5, fz = z + 0.5;
                double rho = Math.hypot(fy, fz);
                double deg = Math.toDegrees(Math.atan2(fy, fz));
                if (rho > 8.0) continue;                                       // within the circle
                // The -2 degree slack keeps the cells along the z axis (atan2 slightly negative at
                // y = -1) inside the wedge's base edge.
                if (deg < -2 || deg > span) continue;                          // inside the wedge
                String s;
                if (rho > 6.8) s = "gilded_blackstone";                        // rim ring
                else if (deg > span - 9) s = "polished_blackstone";            // tip edge
                else if (rho < 3.0) s = "iron_block";                          // centre
                else s = "netherite_block";                                    // body
                out.put(key(0, y, z), new Block(0, y, z, s));
            }
        }
        return out;
    }
}
