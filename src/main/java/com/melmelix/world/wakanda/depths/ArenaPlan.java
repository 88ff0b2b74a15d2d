package com.melmelix.world.wakanda.depths;

/**
 * The arena enclosure and vision chamber, stamped column by column.
 */
public final class ArenaPlan {

    private ArenaPlan() {}

    /** Arc distance to the nearest offset + multiple of period (degrees). */
    static double arc(double r, double ang, double period, double offset) {
        // The double modulo keeps the result in [0, period) even when ang is less than offset; for
        // example ang 5, offset 15, period 30 gives 20, then min(20, 10) = 10 degrees.
        double d = (((ang - offset) % period) + period) % period;
        d = Math.min(d, period - d);
        // Degrees are turned into a length along the circle at radius r, so thresholds like 0.55
        // keep bands about one block wide at any radius.
        return r * Math.toRadians(d);
    }

    /** Vision chamber dome height at radius r. */
    static double domeY(double r) {
        // q is clamped at 1 so sqrt never sees a negative value; the dome drops from -62 at the
        // centre to -74 at r 18.5 and beyond.
        double q = Math.min(1.0, r / 18.5);
        return -74.0 + 12 * Math.sqrt(1 - q * q);
    }

    static void column(DepthsPlan.P p, int x, int z, int u, int v) {
        int du = u;
        // The arena centre sits at v 352 in plan coordinates, and props uses the same cv.
        int dv = v - 352;
        double r = Math.hypot(du, dv);
        // Beyond 63.5 nothing is stamped; the outer wall code repeats this limit.
        if (r > 63.5) return;
        double ang = Math.toDegrees(Math.atan2(dv, du));
        if (ang < 0) ang += 360;

        if (r <= 56) {
            inside(p, x, z, u, v, du, dv, r, ang);
        } else {
            wall(p, x, z, u, v, r, ang);
        }
        // This runs after inside(), so the chamber shapes inside r 19.5 overwrite what the bowl
        // pass wrote there.
        if (r <= 19.5) chamber(p, x, z, u, v, du, dv, r, ang);
    }

    private static short floorBlock(int du, int dv, double r, double ang) {
        if (r <= 3.3) return DM.GLASS; // the pole oculus
        if (r <= 4.6) return DM.LIGHT;
        // The order matters: the oculus and ring bands win over the compass lines, and the step
        // and rail win over the speckled fill.
        if (Math.abs(r - 12) < 0.55 || Math.abs(r - 24) < 0.55 || Math.abs(r - 36) < 0.55) {
            return DM.CHANNEL; // three bands
        }
        if (r > 6.5 && r < 44 && arc(r, ang, 45, 0) < 0.55) return DM.CHANNEL; // compass
        if (r >= 44 && r < 45.5) return DM.PLATE; // step
        if (Math.abs(r - 51) < 0.55) return DM.CHANNEL; // rail
        // The hash gives about one cell in 16 as plate inside r 44; beyond 44 it is always plate.
        return (du * 7 + dv * 13 & 15) != 0 && r <= 44 ? DM.FLOOR : DM.PLATE;
    }

    private static void inside(DepthsPlan.P p, int x, int z, int u, int v,
            int du, int dv, double r, double ang) {
        int vy = (int) Math.floor(DepthsSite.vaultY(r));
        boolean oculus = r <= 6;
        // Foundation and floor.
        p.set(u, -180, v, DM.PLATE);
        p.set(u, -179, v, r <= 3.3 ? DM.CORE : DM.PLATE);
        p.set(u, -178, v, floorBlock(du, dv, r, ang));
        // Carve the bowl up to the vault (to -102 through the oculus).
        p.col(u, v, -177, oculus ? -102 : vy, DM.AIR);
        if (!oculus) {
            // Inside r 8 the value 9.0 is only a sentinel that fails the rib test; the collar
            // branch covers that area anyway.
            double rib = r > 8 ? arc(r, ang, 30, 15) : 9.0; // vault ribs
            boolean collar = r <= 9;
            if (collar) {
                // Collar around the oculus.
                p.col(u, v, vy - 3, vy, r > 7.6 ? DM.PLATE : DM.CONDUIT);
                p.set(u, vy - 4, v, DM.LIGHT);
                p.col(u, v, vy + 1, -102, DM.PLATE);
            } else if (rib < 1.4) {
                p.set(u, vy, v, rib < 0.6 ? DM.LIGHT : DM.PLATE);
                p.col(u, v, vy + 1, vy + 3, DM.PLATE);
            } else {
                double dep = DM.N2.fbm(x + 77, z - 31, 11, 2);
                for (int y = vy + 1; y <= vy + 3; y++) {
                    p.set(u, y, v, dep > 0.38 && y == vy + 1 ? DM.DEPOSIT
                            : DM.rock(x, y, z, dep > 0.28 ? 0.3 : 0.1));
                }
                if (dep > 0.42) { // mineral hangings
                    // The hang length grows with the deposit strength and is capped at 6 blocks
                    // below.
                    int hang = (int) ((dep - 0.42) * 34 * DM.h(x, z, 41L));
                    for (int y = vy; y > vy - Math.min(hang, 6); y--) p.set(u, y, v, DM.DEPOSIT);
                }
            }
        }
        // Terrace ring at -168 around the wall foot.
        if (r >= 46) {
            p.set(u, -169, v, DM.PLATE);
            p.set(u, -168, v, r < 47 ? DM.LIGHT
                    : Math.abs(r - 51) < 0.55 ? DM.CHANNEL : DM.FLOOR);
            // This gives posts every 15 degrees, offset by half a step, along the terrace inner
            // edge.
            if (r < 47.7 && arc(r, ang, 15, 7.5) < 0.9) { // posts under the terrace edge
                p.col(u, v, -177, -170, DM.PLATE);
                p.set(u, -173, v, DM.LIGHT);
            }
        }
        if (r >= 50) {
            // Upper ring at -154; the lift shafts stay open.
            boolean hole = false;
            for (double a : ArenaGeo.LIFT_ANG) {
                int[] c = ArenaGeo.polar(53, a);
                // A 3x3 hole around each lift centre; this has to match the 3x3 LIFT boxes in
                // props.
                hole |= Math.abs(du - c[0]) <= 1 && Math.abs(dv - c[1]) <= 1;
            }
            if (!hole) {
                p.set(u, -155, v, DM.PLATE);
                p.set(u, -154, v, r < 51 ? DM.LIGHT : DM.FLOOR);
            }
        }
        // Crane-deck running surface at Y=-138 with sparse access lights.
        if (r > 46.5 && r <= 48.5 || r > 48.5 && arc(r, ang, 30, 0) < 0.8) {
            p.set(u, -138, v, DM.PLATE);
            if (r <= 47.5 && arc(r, ang, 10, 5) < 0.6) p.set(u, -139, v, DM.LIGHT);
        }
    }

    private static void wall(DepthsPlan.P p, int x, int z, int u, int v,
            double r, double ang) {
        // Enclosure wall outside r 56, with a doorway bay every 45 degrees.
        double door = arc(r, ang, 45, 22.5);
        double rib = arc(r, ang, 30, 15);
        boolean bay = door < 2.6 && r <= 61.5;
        // Past 59.5 only the portal area (door < 4.2) is kept; outside 63.5 nothing is stamped.
        if (r > 59.5 && (door >= 4.2 || r > 63.5)) return;
        boolean face = r <= 57.3;
        for (int y = -180; y <= -130; y++) {
            short s;
            // The doorway test comes before the jamb and wall tests so the slot stays open through
            // the whole wall thickness.
            if (bay && y > -178 && y <= -173) {
                s = DM.AIR; // doorway slot
            } else if (bay && y == -178) {
                s = DM.PLATE; // bay sill
            } else if (door < 4.2 && y <= -171 && y >= -178) {
                s = face && y == -172 ? DM.LIGHT : DM.PLATE; // portal jambs
            } else if (r <= 59.5) {
                if (rib < 1.5) {
                    // Wall ribs.
                    s = face && rib < 0.6 ? DM.LIGHT : DM.PLATE;
                } else if (face && (y == -142 || y == -163 || y == -149)) {
                    s = DM.LIGHT; // light bands
                } else if (face && (y >= -169 && y <= -165 || y >= -155 && y <= -151)) {
                    s = DM.PANEL; // panel bands
                } else {
                    double dep = DM.N2.fbm(x + y * 2, z - y, 10, 2);
                    s = dep > 0.4 && y > -177 ? DM.DEPOSIT
                            : DM.rock(x, y, z, 0.12);
                }
            } else {
                continue; // outside 59.5 only the portal stands
            }
            p.set(u, y, v, s);
        }
    }

    /** Vision chamber: cylinder wall, floor and dome. */
    private static void chamber(DepthsPlan.P p, int x, int z, int u, int v,
            int du, int dv, double r, double ang) {
        if (r > 18) {
            // Cylinder wall.
            boolean glass = dv < 0 && Math.abs(du) <= 11; // window on the north side
            for (int y = -101; y <= -71; y++) {
                // Beyond the ribs, panel is the result for every row in the -101..-71 loop.
                short s = arc(r, ang, 30, 15) < 1.1 ? DM.PLATE
                        : y == 36 || y == 56
                                ? DM.LIGHT : DM.PANEL;
                if (glass && y > -86 && y <= -78) {
                    s = Math.abs(du) == 6 ? DM.PLATE : DM.GLASS;
                }
                p.set(u, y, v, s);
            }
            return;
        }
        // The floor of domeY(r) is the last air row; the two shell layers sit just above it.
        int top = (int) Math.floor(domeY(r));
        // Open grate over the pole; floor beyond.
        if (r <= 6) {
            // The lower -101 and -100 rows over the pole are cleared, and the grate at -99 is what
            // you walk on.
            p.col(u, v, -101, -100, DM.AIR);
            p.set(u, -99, v, DM.GRATE);
        } else {
            p.col(u, v, -101, -100, DM.PLATE);
            p.set(u, -99, v, r < 7.2 ? DM.LIGHT
                    : Math.abs(r - 10) < 0.55 || Math.abs(r - 15) < 0.55
                            || arc(r, ang, 45, 0) < 0.55 ? DM.CHANNEL : DM.FLOOR);
        }
        p.col(u, v, -98, top, DM.AIR);
        p.set(u, top + 1, v, r < 2.5 ? DM.CORE
                : arc(r, ang, 45, 22.5) < 0.6 || Math.abs(r - 9) < 0.55 ? DM.LIGHT
                        : DM.PLATE);
        p.set(u, top + 2, v, DM.PLATE);
    }

    /** True inside the oculus aperture. */
    public static boolean oculusCell(int du, int dv) {
        return Math.hypot(du, dv) <= 6;
    }

    // ---- props: stairs, columns, lifts, cranes, debris ----

    static void props(DepthsPlan.P p) {
        int cu = 0;
        int cv = 352;
        // The bounds cover the wall radius 56 plus an 8-block margin; when the area being stamped
        // doesn't meet them, every prop is skipped.
        if (!p.hit(cu - 56 - 8, cv - 56 - 8,
                cu + 56 + 8, cv + 56 + 8)) return;

        // Four stair runs up from the floor, with railed edges.
        int[][] dirs = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
        String[] facing = {"east", "south", "west", "north"};
        for (int s = 0; s < 4; s++) {
            int dx = dirs[s][0];
            int dz = dirs[s][1];
            for (int k = 1; k <= 10; k++) {
                int rr = 35 + k;
                // Each step k is one block higher at radius 35 + k, so the top step (k = 10) at r
                // 45 reaches -168, the terrace height.
                int y = -178 + k;
                for (int t = -3; t <= 3; t++) {
                    // (dx, dz) is the run direction and (-dz, dx) is perpendicular to it; t spans
                    // 7 cells across and the rails are at t = ±3.
                    int u = cu + dx * rr - dz * t;
                    int v = cv + dz * rr + dx * t;
                    if (Math.abs(t) == 3) {
                        p.col(u, v, -177, y, DM.PLATE); // edge rail
                        p.set(u, y + 1, v, (k & 1) == 0 ? DM.LIGHT : DM.PLATE);
                    } else {
                        p.col(u, v, -177, y - 1, DM.PLATE); // solid risers
                        p.set(u, y, v, DM.stairs(facing[s]));
                    }
                }
            }
        }

        // Six wall columns, floor to vault.
        for (double a : ArenaGeo.COLUMN_ANG) {
            int[] c = ArenaGeo.polar(53.8, a);
            int top = -131;
            p.cyl(cu + c[0], cv + c[1], 2.2, -177, top, DM.CONDUIT);
            for (int y = -174; y <= top; y += 8) {
                p.cyl(cu + c[0], cv + c[1], 2.2, y, y, DM.LIGHT);
            }
        }

        // Four lift shafts from the terrace up to the upper ring.
        for (double a : ArenaGeo.LIFT_ANG) {
            int[] c = ArenaGeo.polar(53, a);
            p.box(cu + c[0] - 1, -167, cv + c[1] - 1,
                    cu + c[0] + 1, -153, cv + c[1] + 1, DM.LIFT);
            p.box(cu + c[0] - 1, -168, cv + c[1] - 1,
                    cu + c[0] + 1, -168, cv + c[1] + 1, DM.CHANNEL);
        }

        // Lift shaft north of the oculus, up to the vision floor.
        int lu = cu;
        int lv = cv - 52;
        // The shaft casing starts one below the vault surface at r 52, so it sits solidly in the
        // rock.
        int shaftBottom = (int) Math.floor(DepthsSite.vaultY(
                Math.hypot(lu - cu, lv - cv))) - 1;
        p.box(lu - 2, shaftBottom, lv - 2, lu + 2, -98, lv + 2, DM.PLATE);
        p.box(lu - 1, -167, lv - 1, lu + 1, -97, lv + 1, DM.LIFT);
        p.box(lu - 1, -168, lv - 1, lu + 1, -168, lv + 1, DM.CHANNEL);
        for (int t = -2; t <= 2; t++) for (int w = -2; w <= 2; w++) {
            if (Math.abs(t) == 2 || Math.abs(w) == 2) {
                p.set(lu + t, -98, lv + w, DM.LIGHT); // lift hatch ring
            }
        }

        // Conduit caps set in the floor.
        for (int k = 0; k < 8; k++) {
            int[] c = ArenaGeo.conduitCell(k);
            p.box(cu + c[0] - 1, -178, cv + c[1] - 1,
                    cu + c[0] + 1, -178, cv + c[1] + 1, DM.PLATE);
            p.set(cu + c[0], -178, cv + c[1], DM.CONDUIT);
        }

        // Two crane beams at Y=-138 from r 17 to 47, each with a hub hung on chains.
        for (double a : ArenaGeo.CRANE_ANG) {
            double c = ArenaGeo.cos(a);
            double s = ArenaGeo.sin(a);
            for (double rr = 17; rr <= 47; rr += 0.5) {
                for (int t = 0; t <= 1; t++) { // two-block width from the axis out
                    int u = cu + (int) Math.round(rr * c - t * s);
                    int v = cv + (int) Math.round(rr * s + t * c);
                    p.set(u, ArenaGeo.CRANE_Y, v, DM.PLATE);
                    // The cast to int truncates, so both half-steps at rr = 6n, 6n + 0.5 light a
                    // block; usually those round to one cell.
                    if ((int) rr % 6 == 0 && t == 0) {
                        p.set(u, ArenaGeo.CRANE_Y - 1, v, DM.LIGHT);
                    }
                }
            }
            // Hub: a cap, chains and a hung block.
            int[] h = ArenaGeo.polar(20, a);
            int u = cu + h[0];
            int v = cv + h[1];
            p.box(u - 1, ArenaGeo.CRANE_Y - 2, v - 1, u + 1, ArenaGeo.CRANE_Y - 1, v + 1, DM.MACHINE);
            p.col(u, v, ArenaGeo.CRANE_Y - 9, ArenaGeo.CRANE_Y - 3, DM.CHAIN);
            p.box(u - 1, ArenaGeo.CRANE_Y - 12, v - 1, u + 1, ArenaGeo.CRANE_Y - 10, v + 1, DM.MACHINE);
            p.set(u, ArenaGeo.CRANE_Y - 11, v, DM.CORE);
        }

        // Eight crate stacks.
        for (int k = 0; k < 8; k++) {
            int[] c = ArenaGeo.crate(k);
            p.box(cu + c[0], -177, cv + c[1],
                    cu + c[0] + 1, -176, cv + c[1] + 1,
                    (k & 1) == 0 ? DM.MACHINE : DM.BARREL);
        }

        // Platforms and machines, built from the catalogues.
        for (int i = 0; i < 10; i++) for (ArenaGeo.Cell e : ArenaGeo.platformCells(i)) {
            p.set(cu + e.du(), e.y(), cv + e.dv(), e.block());
        }
        for (int i = 0; i < 6; i++) for (ArenaGeo.Cell e : ArenaGeo.machineCells(i)) {
            p.set(cu + e.du(), e.y(), cv + e.dv(), e.block());
        }

        visionProps(p);
    }

    /** Vision chamber fittings: four pillars, bars, rings and chains. */
    private static void visionProps(DepthsPlan.P p) {
        int cu = 0;
        int cv = 352;
        if (!p.hit(cu - 18, cv - 18, cu + 18, cv + 18)) return;

        // Pillars: 2x2 section, floor to -69.
        for (int q = 0; q < 4; q++) {
            int sx = (q & 1) == 0 ? 1 : -1;
            int sz = q < 2 ? 1 : -1;
            int pu = cu + sx * 9;
            int pv = cv + sz * 9;
            // min and max keep the 2x2 box ordered whichever way sx and sz point.
            p.box(Math.min(pu, pu + sx), -98, Math.min(pv, pv + sz),
                    Math.max(pu, pu + sx), -69, Math.max(pv, pv + sz),
                    DM.PLATE);
            for (int y = -96; y <= -69; y += 4) {
                p.set(pu, y, pv, DM.LIGHT);
            }
            // Diagonal bars from the centre towards each pillar.
            for (int k = 3; k <= 8; k++) {
                p.set(cu + sx * k, -81, cv + sz * k,
                        k == 3 ? DM.LIGHT : DM.CONDUIT);
                p.set(cu + sx * k, -70, cv + sz * k, DM.CONDUIT);
            }
        }

        // Upper rings above the pole.
        p.ring(cu, cv, 6.4, 8.2, -70, DM.CONDUIT);
        p.ring(cu, cv, 6.4, 7.3, -71, DM.LIGHT);

        // Floor ring with lights.
        p.ring(cu, cv, 7.4, 8.8, -98, DM.CONDUIT);
        for (int q = 0; q < 8; q++) {
            int[] c = ArenaGeo.polar(8, 45 * q + 22.5);
            p.set(cu + c[0], -97, cv + c[1], DM.LIGHT);
        }

        // Chains at the four axes.
        for (int[] d : new int[][]{{7, 0}, {-7, 0}, {0, 7}, {0, -7}}) {
            // The chains hang from just under the dome at r 7 (about -65.6 floors to -66) down to
            // the -69 pillar tops.
            p.col(cu + d[0], cv + d[1], -69,
                    (int) Math.floor(domeY(7)), DM.CHAIN);
        }
    }
}
