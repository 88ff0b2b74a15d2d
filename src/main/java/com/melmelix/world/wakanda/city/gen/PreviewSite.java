package com.melmelix.world.wakanda.city.gen;

/**
 * The desktop preview's site: a fixed oval basin with fractal terrain and a river.
 */
public final class PreviewSite implements CitySite {
    private final long seed;

    public PreviewSite(long seed) {
        this.seed = seed;
    }

    @Override
    public long seed() {
        return seed;
    }

    @Override
    public int minX() {
        return -1400;
    }

    @Override
    public int maxX() {
        return 1400;
    }

    @Override
    public int minZ() {
        return -1000;
    }

    @Override
    public int maxZ() {
        return 1000;
    }

    @Override
    public double edge(double x, double z) {
        return ellipseEdge(x, z, 1400, 1000);
    }

    /** Approximate signed distance to the ellipse with radii rx and rz, centred on the
     *  origin: positive inside, zero on it, negative outside. */
    public static double ellipseEdge(double x, double z, double rx, double rz) {
        // n is the ellipse-normalised radius: 1 on the ellipse, below 1 inside.
        double n = Math.sqrt(x / rx * (x / rx) + z / rz * (z / rz));
        // At the centre the ray direction is undefined, so the smaller radius is returned.
        if (n < 1e-9) return Math.min(rx, rz);
        double dir = Math.hypot(x, z) / n; // distance from the centre to the ellipse along this ray
        // Example: x = 700, z = 0 with rx 1400 gives n 0.5, dir 1400 and a distance of 700.
        return (1.0 - n) * dir;
    }

    double riverZ(double x) {
        // The river winds about z = 280, swinging by up to 30 blocks.
        return 280 + 22 * Math.sin(x / 300 + 0.6) + 8 * Math.sin(x / 110 + seed % 7);
    }

    double riverHalf(double x) {
        return 20 + 2 * Math.sin(x / 230);
    }

    @Override
    public int baseHeight(int x, int z) {
        double d = Math.abs(z - riverZ(x));
        double hw = riverHalf(x);
        double base = 72 + 5 * (CNoise.fbm(x / 260.0, z / 260.0, seed, 3) - 0.5) * 2;
        // Terrain rises beyond the outer margin.
        double out = Math.max(0, Math.max(Math.abs(x) - 1450, 0) + Math.max(Math.abs(z) - 1050, 0));
        base += out * 0.35 * (0.6 + CNoise.fbm(x / 90.0, z / 90.0, seed + 3, 3));
        // The bed runs from Y 60 at the centre line to 62 at the edge, below the water at 64.
        if (d < hw) return 60 + (int) (3 * d / hw);           // the river bed
        if (d < hw + 10) {                                    // and a sloped bank up from it
            double t = (d - hw) / 10;
            // The bank blends linearly from Y 66 at the water's edge to the terrain height 10
            // blocks out.
            return (int) Math.round(66 + (base - 66) * t);
        }
        return (int) Math.round(base);
    }

    @Override
    public int waterSurface(int x, int z) {
        // Uses the same centre line and half-width as baseHeight, so water covers exactly the bed.
        return Math.abs(z - riverZ(x)) < riverHalf(x) ? 64 : NO_WATER;
    }

    @Override
    public int[][] roadEntries() {
        return new int[][]{
                {-1400, -60}, {-1050, -660},
                {0, -1000}, {1050, -660}, {1400, -40}, {1150, 570},
                {0, 1000}, {-1050, 660}};
    }
}
