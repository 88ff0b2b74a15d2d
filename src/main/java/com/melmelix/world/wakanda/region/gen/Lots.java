package com.melmelix.world.wakanda.region.gen;

import java.util.ArrayList;
import java.util.List;

/**
 * Lot bookkeeping: the plots placed so far and a clearance test for new ones.
 */
public final class Lots {

    public record Lot(int x, int z, int r, int y) {}

    public final List<Lot> lots = new ArrayList<>();

    public boolean free(int x, int z, int r, int gap) {
        for (Lot l : lots) {
            double d = Math.hypot(x - l.x, z - l.z);
            // Clearance counts both radii plus the gap; touching circles with gap 0 are still
            // accepted.
            if (d < r + l.r + gap) return false;
        }
        return true;
    }

    public Lot add(int x, int z, int r, int y) {
        Lot l = new Lot(x, z, r, y);
        lots.add(l);
        return l;
    }

    /* ------------------------------------------------------------------ */
    /*  Site quality: what the ground under a footprint is worth           */
    /* ------------------------------------------------------------------ */

    /**
     * Samples the ground within radius r and returns
     * {mean height, height spread, wet samples, reserved samples, min height, max height}.
     */
    public static int[] survey(Ground g, int cx, int cz, int r) {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE, sum = 0, n = 0;
        int wet = 0, res = 0;
        // Samples on a grid with step r/3 (at least 1), so cost stays near constant as r grows; r
        // = 9 samples every 3 blocks.
        for (int dx = -r; dx <= r; dx += Math.max(1, r / 3))
            for (int dz = -r; dz <= r; dz += Math.max(1, r / 3)) {
                // The + r slack lets points just outside the exact circle count, filling in the
                // rim.
                if (dx * dx + dz * dz > r * r + r) continue;
                int h = g.height(cx + dx, cz + dz);
                min = Math.min(min, h);
                max = Math.max(max, h);
                sum += h;
                n++;
                if (g.water(cx + dx, cz + dz) != Integer.MIN_VALUE) wet++;
                if (g.reserved(cx + dx, cz + dz)) res++;
            }
        // The mean guards n with max(1, n); with no samples min and max stay at their extremes and
        // the spread overflows.
        return new int[] { Math.round((float) sum / Math.max(1, n)), max - min, wet, res, min, max };
    }
}
