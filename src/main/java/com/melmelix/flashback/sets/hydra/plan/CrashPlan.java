package com.melmelix.flashback.sets.hydra.plan;

/**
 * The crash site: a flat seabed out to the square edge, with a noise
 * field of ice floes and bergs that is kept clear around the impact
 * point and the camera.
 */
public final class CrashPlan extends Plan {
    public static final CrashPlan INSTANCE = new CrashPlan();
    private CrashPlan() {}

    private static final int MIN_Y = 50;
    private static final int MAX_Y = 100;
    @Override
    public int minY() {
        return MIN_Y;
    }

    @Override
    public int maxY() {
        return MAX_Y;
    }

    public static final int SEA = 62;
    public static final int IMPACT_X = 0, IMPACT_Z = 60;
    public static final int CAMERA_X = 60, CAMERA_Y = SEA + 10, CAMERA_Z = 90;

    /** Chebyshev radius of the site; beyond it only the edge band is drawn. */
    private static final int REACH = 356;

    @Override
    protected void column(int x, int z, int[] col) {
        // Chebyshev distance makes the site square. 357 is one past REACH, so the band is two
        // cells wide, at 356 and 357.
        int m = Math.max(Math.abs(x), Math.abs(z));
        if (m > 357) {
            return;
        }
        put(col, 50, M.c(6));
        // edge band: solid up to just above sea level
        if (m >= 356) {
            fill(col, 51, 63, M.c(10));
            return;
        }
        fill(col, 51, SEA, M.c(13));
        double open = Math.hypot(x - IMPACT_X, z - IMPACT_Z);
        double cam = Math.hypot(x - CAMERA_X, z - CAMERA_Z);
        // The impact falloff reaches zero at 46 cells and subtracts up to 0.6 at the centre,
        // enough to keep n under 0.56 there for any fbm value up to 1.16. The camera pocket only
        // damps by 0.2.
        double n = M.fbm(x, z, 34.0, 601) - Math.max(0.0, (46.0 - open) / 46.0) * 0.6
                // keep a calm pocket around the camera
                - Math.max(0.0, (24.0 - cam) / 24.0) * 0.2;
        if (n < 0.56) {
            return;
        }
        put(col, SEA, M.c(n > 0.62 ? 10 : 11));
        if (n > 0.6) {
            put(col, SEA - 1, M.c(10));
        }
        if (n > 0.64) { // a berg rising above the surface
            // Bergs only rise once n > 0.74; below that berg is 0, so the fill is empty and only
            // the top layers sit at SEA+1.
            int berg = n > 0.74 ? (int) Math.round((n - 0.74) * 90.0
                    * (0.6 + M.noise(x, z, 6.0, 602) * 0.6)) : 0;
            fill(col, SEA + 1, SEA + berg, M.c(M.hash(x, 0, z, 603) % 5
                            == 0 ? 12 : 10));
            put(col, SEA + berg + 1, M.c(7));
            if (M.hash(x, 1, z, 604) % 3 != 0) {
                // The last argument ranges 1..3, assuming M.hash is non-negative.
                put(col, SEA + berg + 2, M.c(8, 0, false, 1 + M.hash(x, 2, z, 605) % 3));
            }
        }
    }

}
