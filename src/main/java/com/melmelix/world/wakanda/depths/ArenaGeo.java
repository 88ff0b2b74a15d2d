/*
 * Lays out an arena around a fixed world origin at x 900, z 1568, and gives its geometry as
 * offsets from that centre. Angle tables place the arms, pads, machines, lifts, columns and
 * cranes, and polar turns a radius and angle into rounded block offsets. A static block builds the
 * block catalogues for ten platforms and six machines once, when the class loads. Centre and
 * point-set methods return world coordinates through world. ArenaPlan.props stamps the catalogues
 * around its own centre by adding each cell's du and dv.
 */
package com.melmelix.world.wakanda.depths;

import java.util.ArrayList;
import java.util.List;

public final class ArenaGeo {
    /**
     * Six cantilevers on CANT_ANG, then four hung pads on HUNG_ANG, so indices 0-5 and 6-9 select
     * the two builders.
     */
    public static final int PLATFORMS = 10;
    /**
     * Matches MACHINE_ANG; indices 0-3 sit on the pavement at radius 40, and 4-5 on the ring at
     * radius 52.
     */
    public static final int MACHINES = 6;
    public static final int CANTILEVERS = 6;

    private ArenaGeo() {}

    /** Platform arms. */
    static final double[] CANT_ANG = {10, 70, 130, 190, 250, 310};

    /** Hung pads, cardinals. */
    static final double[] HUNG_ANG = {0, 90, 180, 270};

    /**
     * Radius of the hung pad centres, which sit on the cardinal angles.
     */
    public static final int HUNG_R = 22;
    public static final int HUNG_Y = -160;

    /** Machine pads, between arms. */
    static final double[] MACHINE_ANG = {45, 135, 225, 315, 112.5, 292.5};

    /** Stair directions. */
    static final double[] STAIR_ANG = {0, 90, 180, 270};

    /** Lift shafts. */
    static final double[] LIFT_ANG = {45, 135, 225, 315};

    /** Wall columns. */
    static final double[] COLUMN_ANG = {5, 65, 125, 185, 245, 305};

    /** Crane tracks. */
    static final double[] CRANE_ANG = {100, 280};

    public static final int CRANE_Y = -138;

    static double cos(double deg) {
        return Math.cos(Math.toRadians(deg));
    }

    static double sin(double deg) {
        return Math.sin(Math.toRadians(deg));
    }

    /**
     * Rounds each component to the nearest block, so polar(30, 45) gives 21.21 for both
     * components, which becomes (21, 21).
     */
    static int[] polar(double r, double deg) {
        return new int[]{(int) Math.round(r * cos(deg)), (int) Math.round(r * sin(deg))};
    }

    /** Arena offset to world, centred in the block. */
    private static double[] world(double du, double y, double dv) {
        // The 0.5 puts points at block centres, so offset 0 maps to 900.5 and 1568.5.
        return new double[]{900 + du + 0.5, y, 1568 + dv + 0.5};
    }

    // ---- catalogues ----

    public record Cell(int du, int y, int dv, short block) {
        /**
         * Integer block coordinate, so it has no 0.5 shift, unlike world.
         */
        public int x() {
            return 900 + du;
        }

        public int z() {
            return 1568 + dv;
        }
    }

    private static final List<List<Cell>> PLATFORM_CELLS = new ArrayList<>();
    private static final List<List<Cell>> MACHINE_CELLS = new ArrayList<>();
    static {
        // The lists are built once when the class loads and then wrapped by List.copyOf, so
        // callers get unmodifiable lists.
        for (int i = 0; i < PLATFORMS; i++) PLATFORM_CELLS.add(List.copyOf(buildPlatform(i)));
        for (int i = 0; i < MACHINES; i++) MACHINE_CELLS.add(List.copyOf(buildMachine(i)));
    }

    /** Platform i, 0-5 cantilevers (floor -154), 6-9 hung pads (floor -160); offsets from the arena centre. */
    public static List<Cell> platformCells(int i) {
        // The index must be 0-9, since List.get throws for any other value.
        return PLATFORM_CELLS.get(i);
    }

    public static List<Cell> machineCells(int i) {
        return MACHINE_CELLS.get(i);
    }

    /** Engine tops: cantilever 42 out on its arm (y -153); hung pad centre (-159). */
    public static double[] platformCentre(int i) {
        // Example: for i 0 the arm is at 10 degrees, so 42 blocks out gives (941.86, -153,
        // 1575.79), one block above the deck. Unlike machineCentre, the point is not rounded.
        if (i < 6) {
            return world(42 * cos(CANT_ANG[i]), -153, 42 * sin(CANT_ANG[i]));
        } else {
            double a = HUNG_ANG[i - 6];
            return world(HUNG_R * cos(a), -159, HUNG_R * sin(a));
        }
    }

    /** Machine centre: indices 0-3 on the pavement, 4-5 on the outer ring. */
    public static double[] machineCentre(int i) {
        // A ring machine sits on the terrace at -168 and a pavement machine on the floor at -178.
        boolean ring = i >= 4;
        double r = ring ? 52 : 40;
        int[] c = polar(r, MACHINE_ANG[i]);
        // Polar rounds the centre onto the same integer cell that buildMachine uses. The 3.5
        // offset gives -174.5 on the pavement, which is mid-height of the housing layers -177 to
        // -172.
        return world(c[0], (ring ? -168 : -178) + 3.5, c[1]);
    }

    // ---- builders ----

    private static List<Cell> buildPlatform(int i) {
        List<Cell> out = new ArrayList<>();
        if (i < 6) {
            double c = cos(CANT_ANG[i]);
            double s = sin(CANT_ANG[i]);
            // Scans a square around the centre and rotates each cell into the arm's frame: rho is
            // the distance along the arm and tau the sideways offset.
            for (int du = -52; du <= 52; du++) {
                for (int dv = -52; dv <= 52; dv++) {
                    double rho = du * c + dv * s;
                    double tau = -du * s + dv * c;
                    double r = Math.hypot(du, dv);
                    // Keeps a beam about nine blocks wide, running from rho 33.5 out to radius
                    // 49.6. For example, at 10 degrees the cell (40, 7) gives rho 40.61 and tau
                    // -0.05, so it is kept as a CHANNEL.
                    if (rho < 33.5 || r > 49.6 || Math.abs(tau) > 4.3) continue;
                    // The innermost strip of the beam is lit as its tip.
                    boolean tip = rho < 34.6;
                    boolean edge = Math.abs(tau) > 3.3;
                    short top = tip ? DM.LIGHT
                            : edge ? DM.PLATE
                                    : Math.abs(tau) < 0.6 ? DM.CHANNEL : DM.FLOOR;
                    out.add(new Cell(du, -154, dv, top));
                    // Spine under the outer part of the beam.
                    if (Math.abs(tau) < 1.2 && rho > 38) out.add(new Cell(du, -155, dv, DM.PLATE));
                    // Second spine layer near the end of the beam.
                    if (Math.abs(tau) < 1.2 && rho > 44) out.add(new Cell(du, -156, dv, DM.PLATE));
                }
            }
        } else {
            // Hung pad: a round deck hung on chains.
            double a = HUNG_ANG[i - 6];
            // The pad centre is rounded, so the disc and chains lie on whole blocks.
            int[] c = polar(HUNG_R, a);
            for (int du = -5; du <= 5; du++) {
                for (int dv = -5; dv <= 5; dv++) {
                    double r = Math.hypot(du, dv);
                    // A disc of radius 5.3, with a lit rim beyond 4.3 and a thinner underside
                    // layer at -161.
                    if (r > 5.3) continue;
                    out.add(new Cell(c[0] + du, -160, c[1] + dv,
                            r > 4.3 ? DM.LIGHT : r < 0.6 ? DM.CHANNEL : DM.FLOOR));
                    if (r < 3.6) {
                        out.add(new Cell(c[0] + du, -161, c[1] + dv,
                                r < 1.6 ? DM.CONDUIT : DM.PLATE));
                    }
                }
            }
            // Chains up to the vault.
            for (int[] d : new int[][]{{4, 0}, {-4, 0}, {0, 4}, {0, -4}}) {
                int du = c[0] + d[0];
                int dv = c[1] + d[1];
                // The top comes from the vault height at the chain's own radius. If it is below
                // -159, the loop adds no chain.
                int top = (int) Math.floor(DepthsSite.vaultY(Math.hypot(du, dv)));
                for (int y = -159; y <= top; y++) out.add(new Cell(du, y, dv, DM.CHAIN));
            }
        }
        return out;
    }

    /** A housing: 7x7 (5x5 on the ring) block with a conduit mast on top. */
    private static List<Cell> buildMachine(int i) {
        List<Cell> out = new ArrayList<>();
        boolean ring = i >= 4;
        int[] c = polar(ring ? 52 : 40, MACHINE_ANG[i]);
        // Sets the footprint: half 3 gives 7x7 and half 2 gives 5x5. Layers start one above the
        // base level.
        int half = ring ? 2 : 3;
        int y0 = (ring ? -168 : -178) + 1;
        int h = ring ? 5 : 6;
        for (int du = -half; du <= half; du++) {
            for (int dv = -half; dv <= half; dv++) {
                boolean rim = Math.abs(du) == half || Math.abs(dv) == half;
                boolean corner = Math.abs(du) == half && Math.abs(dv) == half;
                for (int y = 0; y < h; y++) {
                    short b;
                    if (corner) {
                        b = y == h - 1 ? DM.LIGHT : DM.PLATE;
                    } else if (rim) {
                        // The rim includes the corners, but corners are tested first. Layers 2 and
                        // 3 alternate CORE and GLASS by the parity of du+dv, which also holds for
                        // negative sums.
                        b = (y == 2 || y == 3) ? ((du + dv) & 1) == 0 ? DM.CORE : DM.GLASS
                                : DM.MACHINE;
                    } else if (y == h - 1) {
                        b = DM.CONDUIT; // cap spine
                    } else {
                        // On the ring, h is 5, so layer 4 is already the cap and the interior is
                        // never MACHINE.
                        b = y < 4 ? DM.CORE : DM.MACHINE;
                    }
                    out.add(new Cell(c[0] + du, y0 + y, c[1] + dv, b));
                }
            }
        }
        // Mast above the cap.
        for (int y = h; y < h + (ring ? 6 : 3); y++) {
            // The mast starts at layer h, just above the cap, and is six blocks tall on the ring
            // and three on the pavement.
            out.add(new Cell(c[0], y0 + y, c[1], DM.CONDUIT));
        }
        return out;
    }

    // ---- pavement point sets (world coords) ----

    public static List<double[]> conduits() {
        List<double[]> out = new ArrayList<>();
        // Eight points every 45 degrees at radius 30, one block above the floor at -178.
        for (int k = 0; k < 8; k++) {
            int[] c = polar(30, 45 * k);
            out.add(world(c[0], -177, c[1]));
        }
        return out;
    }

    /**
     * The same rounded offsets as conduits, without the world origin.
     */
    public static int[] conduitCell(int k) {
        return polar(30, 45 * k);
    }

    /** Vault doorway centres (45 step). */
    public static List<double[]> doors() {
        List<double[]> out = new ArrayList<>();
        for (int k = 0; k < 8; k++) {
            // Shifting by 22.5 degrees puts each doorway halfway between two 45-degree lines.
            double a = 22.5 + 45 * k;
            out.add(world(53 * cos(a), -177, 53 * sin(a)));
        }
        return out;
    }

    /** Debris: two crane hubs + eight crate stacks (centres, world). */
    public static List<double[]> debris() {
        List<double[]> out = new ArrayList<>();
        // The hub point is 12 below CRANE_Y, which is the level of ArenaPlan's hung block.
        for (double a : CRANE_ANG) out.add(world(20 * cos(a), CRANE_Y - 12, 20 * sin(a)));
        for (int k = 0; k < 8; k++) {
            // Unrounded positions, whereas crate(k) rounds the same angle, so the two can differ
            // by up to half a block.
            double a = 12 + 45 * k;
            out.add(world(38 * cos(a), -176, 38 * sin(a)));
        }
        return out;
    }

    static int[] crate(int k) {
        return polar(38, 12 + 45 * k);
    }
}
