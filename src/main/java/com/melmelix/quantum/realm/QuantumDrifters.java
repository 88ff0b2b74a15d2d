package com.melmelix.quantum.realm;

import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.List;

/**
 * Drifters: chains of beads circling a tilted, bobbing orbit high above the realm. At most one per grid cell,
 * derived purely from the cell's hashes (salts 298xx), so nothing is stored.
 */
public final class QuantumDrifters {
    /** Grid cell size in blocks. */
    public static final int CELL = 150;

    private QuantumDrifters() {}

    /** One drifter: its orbit, altitude, motion, bead count and size, colour variant and seed. */
    public record Drifter(double cx, double cz, double rx, double rz, double tilt, double alt, double bob,
            double speed, double phase, int beads, double size, int hue, long seed) {}

    /**
     * All values for a drifter come from this hash under different salts, so the same cell always
     * yields the same drifter.
     */
    private static double cellHash(long cellX, long cellZ, long seed) {
        return RealmNoise.hash(cellX, cellZ, seed);
    }

    /** How likely a cell is to hold a drifter at all, by region. */
    static double density(QuantumRegion r) {
        return switch (r) {
            case OSSUARY_SANDS -> 0.75;
            case ORB_SHOALS -> 0.70;
            case PILLAR_VOID -> 0.50;
            case TIDAL_EXPANSE -> 0.40;
            case GILDED_GROVE -> 0.30;
            case QUICKSTEP_FLATS, GALE_REACH, FUNGAL_CATHEDRAL -> 0.15;
            default -> 0.0;
        };
    }

    /** The drifter seeded in grid cell {@code (gx, gz)}, or {@code null} if this cell stands empty. */
    public static Drifter of(int gx, int gz) {
        double k = cellHash(gx, gz, 29800);
        // The 0.75 cutoff must stay at or above the largest value in density(); otherwise cells
        // valid in the densest region would be dropped.
        if (k > 0.75) return null; // no region is denser than this, so skip the region lookup

        // The centre stays within the middle 60% of the cell, so each cell's drifter keeps at
        // least 30 blocks from the cell's edge.
        double cx = gx * CELL + CELL * (0.20 + 0.60 * cellHash(gx, gz, 29801));
        double cz = gz * CELL + CELL * (0.20 + 0.60 * cellHash(gx, gz, 29802));
        QuantumRegion r = QuantumRegions.at(cx, cz);
        // The region test uses the drifter's centre, not the corner of its cell.
        if (k > density(r)) return null;
        // Drifters stay away from Chronopolis and the places kept clear.
        if (QuantumLayout.chronoDist(cx, cz) < 1288 || QuantumLayout.keptClear(cx, cz, 80)) return null;

        double pick = cellHash(gx, gz, 29803);
        double size = 1.6 + pick * pick * 4.2; // squared, so small drifters are the usual ones
        // 4.9 keeps the highest hash value below 5, so the bead count ranges from 3 to 7 and never
        // reaches 8.
        int beads = 3 + (int) (cellHash(gx, gz, 29804) * 4.9); // 3..7 beads
        double rx = 26 + cellHash(gx, gz, 29805) * 44;
        double rz = rx * (0.45 + cellHash(gx, gz, 29806) * 0.50); // never quite round
        double alt = (r == QuantumRegion.FUNGAL_CATHEDRAL ? 176 : r == QuantumRegion.GILDED_GROVE ? 118 : 96)
                + cellHash(gx, gz, 29807) * 62.0;
        int hue = r != QuantumRegion.PILLAR_VOID && r != QuantumRegion.TIDAL_EXPANSE
                ? cellHash(gx, gz, 29808) < 0.25 ? 2 : 0 : 1;
        // Larger drifters turn more slowly. At size 1.6 the divisor is 0.92; at 5.8 it is 1.76.
        // The sign chosen here sets the direction of travel.
        double speed = ((0.001 + cellHash(gx, gz, 29809) * 0.0016)
                / (0.6 + size * 0.2))
                * (cellHash(gx, gz, 29810) < 0.5 ? 1 : -1);
        return new Drifter(cx, cz, rx, rz, cellHash(gx, gz, 29811) * Math.PI, alt,
                4.0 + cellHash(gx, gz, 29812) * 9.0, speed,
                cellHash(gx, gz, 29813) * Math.PI * 2, beads, size, hue,
                gx * 7919L ^ gz * 104729L ^ 0x22_9d1L);
    }

    /** The drifters whose centre lies within {@code reach + 70 * 0.95 * 1.25} of {@code (x, z)}. */
    public static List<Drifter> near(double x, double z, double reach) {
        List<Drifter> out = new ArrayList<>();
        // The margin covers the farthest orbit point: x radius up to 26 + 44 = 70, z radius up to
        // 0.95 of that, swollen by up to 25%, about 83 blocks.
        double m = reach + 70 * 0.95 * 1.25; // margin for the orbit radius
        for (int gx = (int) Math.floor((x - m) / CELL); gx <= (int) Math.floor((x + m) / CELL); gx++) {
            for (int gz = (int) Math.floor((z - m) / CELL); gz <= (int) Math.floor((z + m) / CELL); gz++) {
                Drifter d = of(gx, gz);
                if (d != null && Math.hypot(d.cx - x, d.cz - z) < m) out.add(d);
            }
        }
        return out;
    }

    /** The orbit point at angle {@code a}: x/y/z into {@code out} (len 3). */
    public static void path(Drifter d, double a, double[] out) {
        double ux = Math.cos(a) * d.rx;
        // The z radius swells and shrinks by up to 25% twice per lap, so the orbit is not a plain
        // ellipse.
        double uz = Math.sin(a) * d.rz * (1.0 + 0.25 * Math.sin(a * 2 + d.phase));
        double cs = Math.cos(d.tilt), sn = Math.sin(d.tilt);
        out[0] = d.cx + ux * cs - uz * sn;
        out[2] = d.cz + ux * sn + uz * cs;
        out[1] = d.alt + Math.sin(a * 3 + d.phase) * d.bob;
    }

    /** A bead's radius: shrinking from head to tail, with a small per-bead wobble. */
    public static double beadRadius(Drifter d, int i) {
        double t = (double) i / Math.max(1, d.beads - 1);
        // The head bead is smaller than the ones behind it. From then on, beads taper by up to 62%
        // toward the tail.
        double shape = i == 0 ? 0.72 : 1.0 - 0.62 * Math.max(0.0, t - 1.0 / d.beads);
        return d.size * shape * (0.86 + 0.28 * cellHash(d.seed, i, 29820));
    }

    /** Bead {@code i}'s centre at {@code time}: out[0]=x, out[1]=y, out[2]=z. */
    public static void bead(Drifter d, int i, double time, double[] out) {
        double a = d.phase + time * d.speed;
        // Each bead trails the one before it along the orbit, by their summed radii.
        double back = 0;
        // Neighbouring beads overlap by 8% of their summed radii. This sum is recomputed on every
        // call, so the cost of one call grows with i.
        for (int k = 1; k <= i; k++) back += (beadRadius(d, k - 1) + beadRadius(d, k)) * 0.92;
        // The distance back along the orbit is turned into an angle using the mean radius, floored
        // at 12 so small orbits don't get a large angular gap. The gap always points against the
        // direction of travel.
        path(d, a - Math.signum(d.speed) * back / Math.max(12.0, (d.rx + d.rz) * 0.5), out);
    }
}
