package com.melmelix.quantum.realm.construct;

import com.melmelix.quantum.realm.construct.foundry.FoundrySite;

/**
 * Where the Quantum Construct stands, and the coordinates its parts are laid out on.
 *
 * <p>Positions inside the site are given as offsets (u along X, v along Z) from the centre
 * ({@link #CX}, {@link #CZ}); {@link #x} and {@link #z} turn them into world coordinates.
 *
 * <ul>
 *   <li>{@link #R_BLEND} 344 - beyond here {@link #blend} is zero.
 *   <li>{@link #R_FOOT}   312 - inside here {@link #blend} is full.
 *   <li>{@link #R_SITE}   300 - the site itself ({@link #inSite}).
 * </ul>
 */
public final class ConstructSite {

    private ConstructSite() {}

    /* ----------------------------------------------------- horizontal (block coords) */

    /** The centre of the site. */
    public static final int CX = 640, CZ = -4400;

    public static final int G = 70;
    public static final int L = 70;

    public static final int R_RING = 200;
    public static final int RING_HALF = 13;
    public static final int R_COURT = 187;
    /** Radius of the site. */
    public static final int R_SITE = 300;
    /** Radius inside which the blend is full. */
    public static final int R_FOOT = 312;
    /** Radius beyond which the blend is zero. */
    public static final int R_BLEND = 344;

    public static final int TOP = 188;
    public static final int Y_TRANSIT = 61, Y_GALLERY = 78, Y_ROOF = 86;

    public static final int WORKS_U = 66;
    public static final int WORKS_V0 = -158, WORKS_V1 = -302;
    public static final int ATRIUM_U = 30, ATRIUM_V0 = -162, ATRIUM_V1 = -185;
    public static final int ATRIUM_H = 22;

    /** The helmet's spot, as an offset {u, y, v}. */
    public static final int[] HELMET = { 3, L + 1, -176 };

    public static final int VEST_V0 = -215, VEST_V1 = -230;

    /* ----------------------------------- the worklab */
    public static final int LAB_V0 = -232, LAB_V1 = -282;
    public static final int LAB_HALF_U = 30, LAB_H = 19, TABLE_V = -266, HATCH_V = -253;

    /* ----------------------------------- the holding cells */
    public static final int HOLD_U = -48, HOLD_HALF = 3, HOLD_V0 = -217, HOLD_V1 = -284, HOLD_H = 6;
    public static final int CELL_W = 7, CELL_D = 7, CELLS = 7, PYM_CELL = 5;

    /** Site offset (u along X, v along Z) to world X and Z. */
    public static int x(int u) { return CX + u; }
    public static int z(int v) { return CZ + v; }
    /** Near bound (along Z) of holding cell {@code i}; cells step 8 blocks towards smaller v. */
    public static int cellV0(int i) { return -222 - i * (CELL_D + 1); }

    public static int[] entrance() { return new int[] { x(0), L + 1, z(-153) }; }

    /** Where arrivals stand: one spot just south of the centre, then four on the diagonals. */
    public static int[][] arrivals() {
        // With WORKS_U 66 the diagonal spots sit at offset 166 on both axes, about 235 blocks from
        // the centre, inside the ring radius 200 plus half-width 13 only along each axis.
        int d = WORKS_U + 100;
        return new int[][] {
            { x(0), L + 1, z(30) },
            { x(d), L + 1, z(-d) },
            { x(d), L + 1, z(d) },
            { x(-d), L + 1, z(d) },
            { x(-d), L + 1, z(-d) },
        };
    }

    /** The helmet's spot in world coordinates. */
    public static int[] helmet() { return new int[] { x(HELMET[0]), HELMET[1], z(HELMET[2]) }; }

    /** The spot inside the cell numbered {@link #PYM_CELL}. */
    public static int[] pymCell() { return new int[] { x(-56), L + 1, z(cellV0(PYM_CELL) - 3) }; }

    /** The lab's door, just past its near wall. */
    public static int[] labDoor() { return new int[] { x(0), L + 1, z(LAB_V0 - 1) }; }

    public static int[] device() { return FoundrySite.device(); }

    public static int[] table() { return new int[] { x(0), L + 2, z(TABLE_V) }; }
    public static int[] hatch() { return new int[] { x(0), L + 1, z(HATCH_V) }; }

    public static int labCeilingY() { return 92; }

    /** The lab's box: {minX, minY, minZ, maxX, maxY, maxZ}. */
    public static int[] labBox() { return new int[] { x(-LAB_HALF_U), L, z(LAB_V1), x(LAB_HALF_U), L + LAB_H + 1, z(LAB_V0) }; }

    /* ----------------------------------------------------------------- geometry */

    public static double dist(double x, double z) {
        double u = x - CX, v = z - CZ;
        return Math.sqrt(u * u + v * v);
    }

    public static boolean inSite(double x, double z) { return dist(x, z) <= R_SITE; }

    /** Inside the atrium. */
    public static boolean inMain(double x, double y, double z) {
        double u = x - CX, v = z - CZ;
        // The 30.999 and -161.001 bounds keep a body standing on the boundary block's outer edge
        // from counting as inside.
        return Math.abs(u) <= 30.999 && v <= -161.001 && v >= ATRIUM_V1
            && y >= L && y <= L + ATRIUM_H;
    }

    public static boolean inHolding(double x, double y, double z) {
        double u = x - CX - HOLD_U, v = z - CZ;
        return Math.abs(u) <= 12.0 && v <= HOLD_V0 + 1 && v >= HOLD_V1 - 1
            && y >= L && y <= L + HOLD_H + 1;
    }

    /** Inside the cell numbered {@link #PYM_CELL}. */
    public static boolean inPymCell(double x, double y, double z) {
        double u = x - CX - HOLD_U, v = z - CZ;
        int v0 = cellV0(PYM_CELL);
        // Only cells on the low-u side of the hallway count, from 4 to 12 blocks west of HOLD_U.
        return u <= -HOLD_HALF - 1 && u >= -12.0
            && v <= v0 + 0.999 && v >= v0 - CELL_D + 1 && y >= L && y <= L + HOLD_H;
    }

    /** Inside the worklab. */
    public static boolean inLab(double x, double y, double z) {
        double u = x - CX, v = z - CZ;
        return Math.abs(u) <= 30.999 && v <= -231.001 && v >= LAB_V1
            && y >= L && y <= L + LAB_H + 1;
    }

    /** 0..1: full inside {@link #R_FOOT}, zero beyond {@link #R_BLEND}, smoothstepped between. */
    public static double blend(double x, double z) {
        double d = dist(x, z);
        if (d <= R_FOOT) return 1;
        if (d >= R_BLEND) return 0;
        // t runs from 0 at R_BLEND to 1 at R_FOOT; at distance 328, t is 0.5 and the blend is 0.5.
        double t = (R_BLEND - d) / (R_BLEND - R_FOOT);
        return t * t * (3 - 2 * t);
    }

    /** The square around the blend radius: {minX, minZ, maxX, maxZ}. */
    public static int[] footprint() {
        // A square, so it also covers corners beyond R_BLEND where the blend is zero; callers
        // filter by the plan.
        return new int[] { x(-R_BLEND), z(-R_BLEND), x(R_BLEND), z(R_BLEND) };
    }

    /* -------------------------------------------------------- protected boxes */

    /**
     * Protected boxes {minX, minY, minZ, maxX, maxY, maxZ}: the works around the hall up to the
     * given sky height, and the Foundry's first box.
     */
    public static int[][] protectedBoxes(int sky) {
        // Only the Foundry's first box is included; any others it lists are left out here.
        int[] f = FoundrySite.protectedBoxes()[0];
        return new int[][] {
            { x(-WORKS_U - 2), 58, z(WORKS_V1 - 2), x(WORKS_U + 2), sky, z(WORKS_V0 + 2) },
            f,
        };
    }

}
