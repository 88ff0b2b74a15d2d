package com.melmelix.quantum.realm;

import com.melmelix.world.realm.RealmNoise;

import java.util.ArrayList;
import java.util.List;

/** The reality storms: moving storm cells over the realm, kept away from the
 *  center.
 *
 *  Every storm is a pure function of its grid cell and world time. A cell's
 *  storm runs in one window offset by hash noise; its active span is a
 *  fraction of the window; position moves along a hashed heading; intensity
 *  fades in and out. Nothing is stored, so the same cell and time always give
 *  the same storm. */
public final class QuantumStorms {

    private QuantumStorms() {}

    /** Grid cell size — one candidate storm per cell. */
    public static final int CELL = 520;
    /** Window length in ticks; each cell rolls once per window. */
    public static final int WINDOW = 7200;
    /** Calm radius around the origin. */
    public static final double CALM_R = 650.0;

    /** A storm in world space at one instant. strength 0..1 is its fade envelope. */
    public record Storm(double x, double z, double r, double strength,
                        int gx, int gz, long window) {}

    private static double stormNoise(long a, long b, long seed) {
        return RealmNoise.hash(a, b, seed);
    }

    /** Chance that a cell's storm runs, by the region at the cell center. */
    static double chance(QuantumRegion r) {
        switch (r) {
            case SCARLET_WASTES: return 0.92;
            case SHATTERED_REACH: return 0.45;
            case GRAVEWELL: case QUICKSTEP_FLATS: case GALE_REACH: return 0.20;
            case DRIFT_ISLES: case AMBER_TENDRILS: case PROBABILITY_SEA:
            case FLOATING_MESAS: case TIDAL_EXPANSE: return 0.14;
            case GILDED_GROVE: case CHRONOPOLIS: return 0.03;
            default: return 0.08;
        }
    }

    /** The storm cell (gx,gz) is running right now, or null. */
    public static Storm storm(int gx, int gz, long time) {
        double cx = (gx + 0.5) * CELL, cz = (gz + 0.5) * CELL;
        // Checks the cell center, not the moving storm, so a storm may drift somewhat inside
        // CALM_R.
        if (cx * cx + cz * cz < CALM_R * CALM_R) return null; // the center stays calm
        // Per-cell phase offset so windows in different cells do not all roll over on the same
        // tick.
        long off = (long) (stormNoise(gx, gz, 16600L) * WINDOW);
        long k = Math.floorDiv(time + off, WINDOW);
        // u is the position within the current window, 0..1; floorMod keeps it non-negative for
        // any time.
        double u = Math.floorMod(time + off, WINDOW) / (double) WINDOW;
        // The roll is reseeded each window k, so the same cell can be stormy in one window and
        // calm in the next.
        if (stormNoise(gx * 131L + k, gz, 16601L) > chance(QuantumRegions.at(cx, cz))) return null;
        double start = 0.30 * stormNoise(gx, gz * 131L + k, 16602L);
        // Active span is 0.40..0.70 of the window, starting by 0.30, so it always ends inside the
        // window (at most 1.0).
        double dur = 0.40 + 0.30 * stormNoise(gx + k, gz - k, 16603L);
        if (u < start || u > start + dur) return null;
        double f = (u - start) / dur; // 0..1 through its life
        // fade in/out at the ends so a storm never pops.
        double env = Math.min(1.0, Math.min(f, 1.0 - f) / 0.12);
        env = env * env * (3 - 2 * env);
        double heading = stormNoise(gx - k, gz + k, 16604L) * Math.PI * 2;
        double travel = CELL * 0.5;
        // Drifts half a cell along its heading, centered on the cell: f=0 at -130 blocks, f=1 at
        // +130.
        double x = cx + Math.cos(heading) * travel * (f - 0.5);
        double z = cz + Math.sin(heading) * travel * (f - 0.5);
        // Radius 150..250 blocks.
        double r = 150.0 + stormNoise(gx + 3 * k, gz, 16605L) * 100.0;
        return new Storm(x, z, r, env, gx, gz, k);
    }

    /** The storms that could touch (x,z) at `time` — the 3x3 cell ring. */
    public static List<Storm> near(double x, double z, long time, double reach) {
        List<Storm> out = new ArrayList<>(2);
        // Only neighbors one cell away are checked; since travel stays within 260 blocks of the
        // center and r is at most 250, reach beyond roughly a cell may miss storms.
        int gx = (int) Math.floor(x / CELL), gz = (int) Math.floor(z / CELL);
        for (int i = -1; i <= 1; i++) {
            for (int j = -1; j <= 1; j++) {
                Storm s = storm(gx + i, gz + j, time);
                if (s != null && Math.hypot(x - s.x, z - s.z) < s.r + reach) out.add(s);
            }
        }
        return out;
    }

    /** Storm strength at (x,z): 0..1, the strongest overlapping storm. */
    public static float intensity(double x, double z, long time) {
        float best = 0f;
        for (Storm s : near(x, z, time, 0)) {
            double d = Math.hypot(x - s.x, z - s.z);
            // Full strength inside 55% of the radius, easing to zero at the edge.
            double k = s.strength * (1.0 - QuantumRegions.smooth(s.r * 0.55, s.r, d));
            best = (float) Math.max(best, k);
        }
        return best;
    }

    /** Lightning anchors at an instant near (x,z): each storm throws at most
     *  two strikes this tick, none close to the chronopolis.
     *  Returns {bx, bz, key}. */
    public static List<double[]> strikes(double x, double z, long tick, double reach) {
        List<double[]> out = new ArrayList<>(2);
        for (Storm s : near(x, z, tick, reach)) {
            for (int n = 0; n < 2; n++) {
                // Each strike slot fires with probability 0.035 times the fade envelope.
                if (stormNoise(tick * 7 + n, s.gx * 31L + s.gz, 16610L)
                        > 0.035 * s.strength) continue;
                double a = stormNoise(tick, s.gx * 17L + n, 16611L) * Math.PI * 2;
                // sqrt spreads strikes evenly over the disc's area instead of bunching them at the
                // center.
                double d = Math.sqrt(stormNoise(tick + n, s.gz * 19L, 16612L)) * s.r * 0.85;
                double bx = s.x + Math.cos(a) * d, bz = s.z + Math.sin(a) * d;
                if (Math.hypot(bx - x, bz - z) > reach) continue;
                if (QuantumLayout.nearChronopolis(bx, bz, 16.0)) continue;
                // Masked to a non-negative value.
                out.add(new double[]{bx, bz, (tick * 31L + n * 7 + s.gx * 13L) & 0x7fffffffL});
            }
        }
        return out;
    }
}
