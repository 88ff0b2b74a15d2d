package com.melmelix.quantum.realm.air;

import com.melmelix.quantum.realm.QuantumRegion;
import com.melmelix.quantum.realm.QuantumRegions;
import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.List;

/**
 * Breathable air pockets scattered over a grid of cells. Each cell holds at
 * most one pocket, placed by a stable hash of the cell coordinates.
 */
public final class OxygenPockets {

    private OxygenPockets() {}

    /** Side length of a grid cell; each cell holds at most one pocket. */
    public static final int CELL = 150;
    /** Radius of a pocket's breathable air. */
    public static final int RADIUS = 8;

    /** Hash threshold below which a cell holds a pocket. */
    private static final double CHANCE = 0.70;

    public record Pocket(int x, int z) {}

    /** Regions with open air, where pockets may appear. */
    static boolean open(QuantumRegion r) { return switch (r) {
        case PRISMATIC_PLAIN, SPORE_MEADOW, QUICKSTEP_FLATS,
             GALE_REACH, SCARLET_WASTES, SHATTERED_REACH, ASH_WASTES, BLOOD_CANYON,
             BURNING_BADLANDS, GILDED_GROVE, TIDAL_EXPANSE, OSSUARY_SANDS,
             SHARDWOOD, VIOLET_CANYON, FLOATING_MESAS -> true;
        default -> false;
    }; }

    /**
     * Returns the pocket of cell (cx, cz) or null. The result depends only on the cell
     * coordinates, so repeated calls agree without any cache.
     */
    public static Pocket inCell(int cx, int cz) {
        // About 70% of cells pass this test, assuming the hash is spread over 0..1.
        if (RealmNoise.hash(cx, cz, 73501L) > CHANCE) return null;
        int off = 14;
        // Keeps the pocket 14 blocks inside each cell edge: px ranges over cx*150+14 up to
        // cx*150+135. With CELL 150 that leaves a 122-block span, so a radius-8 pocket never
        // reaches a neighbouring cell and at() only has to check one cell.
        int px = cx * CELL + off + (int) (RealmNoise.hash(cx, cz, 73502L) * (CELL - off * 2));
        int pz = cz * CELL + off + (int) (RealmNoise.hash(cx, cz, 73503L) * (CELL - off * 2));
        // Both coordinates must be within 120 blocks of the origin for the pocket to be dropped; a
        // pocket far out on one axis is kept.
        if (Math.abs(px) < 120 && Math.abs(pz) < 120) return null;   // none near the origin
        return open(QuantumRegions.at(px, pz))
                ? new Pocket(px, pz)
                : null;
    }

    /** The pocket covering {@code (x, z)}, if any. */
    public static Pocket at(double x, double z) {
        int cx = Math.floorDiv((int) Math.floor(x), CELL);
        int cz = Math.floorDiv((int) Math.floor(z), CELL);
        Pocket p = inCell(cx, cz);
        if (p == null) return null;
        double dx = x - (p.x() + 0.5);
        double dz = z - (p.z() + 0.5);
        // Measured from the block centre (+0.5).
        return dx * dx + dz * dz <= RADIUS * RADIUS ? p : null;
    }

    /** Every pocket within {@code reach} blocks of a point on both axes. */
    public static List<Pocket> near(double x, double z, int reach) {
        List<Pocket> out = new ArrayList<>();
        // The cell range covers the whole square of side 2*reach. With a negative reach x0 > x1,
        // so the loop runs no times and the list is empty.
        int x0 = Math.floorDiv((int) Math.floor(x - reach), CELL);
        int x1 = Math.floorDiv((int) Math.floor(x + reach), CELL);
        int z0 = Math.floorDiv((int) Math.floor(z - reach), CELL);
        int z1 = Math.floorDiv((int) Math.floor(z + reach), CELL);
        for (int cx = x0; cx <= x1; cx++) {
            for (int cz = z0; cz <= z1; cz++) {
                Pocket p = inCell(cx, cz);
                // Square (per-axis) test, not a circle, matching the method's contract.
                if (p != null && Math.abs(p.x() - x) <= reach && Math.abs(p.z() - z) <= reach) {
                    out.add(p);
                }
            }
        }
        return out;
    }
}
