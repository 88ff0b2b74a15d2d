package com.melmelix.world.asgard.gen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Site grading: flat or sloped work zones (pads) that pull the natural
 * terrain height toward the height the buildings need.
 *
 * Pads are registered while building, bucketed per grid cell, then frozen
 * into read-only arrays. One instance is current at a time.
 */
final class Grading {

    /** Set by begin(). */
    private static volatile Grading current;

    private static final int CELL = 32; // grid cell width in blocks

    /** One registered work zone. Plates are axis-aligned boxes; strips are
     *  stadiums — segment plus radius, with heights lerping ya→yb along
     *  their length. */
    static final class Pad {
        final boolean strip;
        final double ax, az, bx, bz, half, ya, yb, blend;
        final int minX, minZ, maxX, maxZ;

        private Pad(boolean strip, double ax, double az, double bx, double bz, double half,
                    double ya, double yb, double blend) {
            this.strip = strip;
            this.ax = ax; this.az = az; this.bx = bx; this.bz = bz; this.half = half;
            this.ya = ya; this.yb = yb; this.blend = blend;
            // The bounding box grows by the blend band plus a 1-block margin, and by the
            // half-width for strips, so every column the pad can touch falls inside it.
            double reach = (strip ? half : 0) + blend + 1;
            minX = (int) Math.floor(Math.min(ax, bx) - reach);
            minZ = (int) Math.floor(Math.min(az, bz) - reach);
            maxX = (int) Math.ceil(Math.max(ax, bx) + reach);
            maxZ = (int) Math.ceil(Math.max(az, bz) + reach);
        }

        /** Distance to the zone — ≤ 0 inside it. */
        double dist(double x, double z) {
            if (!strip) {
                double dx = Math.max(Math.max(ax - x, x - bx), 0);
                double dz = Math.max(Math.max(az - z, z - bz), 0);
                // Plates give the Euclidean distance to the box and 0 inside it. It is never
                // negative, unlike strips, whose inside values go below zero.
                return x >= ax && x <= bx && z >= az && z <= bz ? 0 : Math.sqrt(dx * dx + dz * dz);
            }
            double t = along(x, z);
            double px = ax + (bx - ax) * t, pz = az + (bz - az) * t;
            return Math.hypot(x - px, z - pz) - half;
        }

        /** Inside the zone proper: the box for plates, and for strips the
         *  band within half of the segment, without the round end caps. */
        boolean core(double x, double z) {
            if (!strip) return x >= ax && x <= bx && z >= az && z <= bz;
            double vx = bx - ax, vz = bz - az;
            double len2 = vx * vx + vz * vz;
            // A strip with both ends equal has no core; dist() still treats it as a disc of radius
            // half.
            if (len2 == 0) return false;
            double t = ((x - ax) * vx + (z - az) * vz) / len2;
            return t >= 0 && t <= 1
                    && Math.abs((x - ax) * vz - (z - az) * vx) / Math.sqrt(len2) <= half;
        }

        /** Segment parameter 0..1 along a strip. */
        private double along(double x, double z) {
            double vx = bx - ax, vz = bz - az;
            double len2 = vx * vx + vz * vz;
            // Clamped to 0..1, so the far ends take the end heights ya and yb.
            return len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - ax) * vx + (z - az) * vz) / len2));
        }

        double y(double x, double z) { return strip ? ya + (yb - ya) * along(x, z) : ya; }
    }

    /** Live buckets until freeze. */
    private final Map<Long, List<Pad>> building = new HashMap<>();
    /** Frozen cells. */
    private final Map<Long, Pad[]> cells = new HashMap<>();
    private volatile boolean done;

    private Grading() {}

    /** Starts a new grading and makes it current. Callers register zones
     *  via platform()/strip(). */
    static Grading begin() {
        Grading g = new Grading();
        // A later begin() replaces the current grading even if the earlier one was never frozen.
        current = g;
        return g;
    }

    /** The frozen current grading; otherwise asks the layout first and
     *  returns whatever is current then, which may be null. */
    static Grading active() {
        Grading g = current;
        if (g != null && g.done) return g;
        // Calling the layout is expected to build and freeze a grading as a side effect; active()
        // returns current even if it is still unfrozen.
        AsgardLayout.get();
        return current;
    }

    /** True once the pads are frozen. */
    boolean done() { return done; }

    /** Moves the buckets into read-only arrays. */
    void freeze() {
        // Each pad is stored in every cell its bounding box overlaps, so a lookup only needs the
        // one cell holding the column.
        building.forEach((k, v) -> cells.put(k, v.toArray(new Pad[0])));
        building.clear();
        done = true;
    }

    /**
     * Packs cell x into the high 32 bits and cell z into the low 32; the mask stops a negative cz
     * from filling the high bits with sign bits.
     */
    private static long key(int cx, int cz) { return (long) cx << 32 ^ (cz & 0xFFFFFFFFL); }

    private void add(Pad p) {
        for (int cx = Math.floorDiv(p.minX, CELL); cx <= Math.floorDiv(p.maxX, CELL); cx++)
            for (int cz = Math.floorDiv(p.minZ, CELL); cz <= Math.floorDiv(p.maxZ, CELL); cz++)
                building.computeIfAbsent(key(cx, cz), k -> new ArrayList<>()).add(p);
    }

    /** Flat pad over an inclusive block rectangle. */
    void platform(int x0, int z0, int x1, int z1, int y, double blend) {
        // The rectangle grows by half a block on each side, so the block centres x0..x1 lie inside
        // even where blocks meet at the edges.
        add(new Pad(false, x0 - 0.5, z0 - 0.5, x1 + 0.5, z1 + 0.5, 0, y, y, blend));
    }

    /** Sloped strip from (ax, az) to (bx, bz), half-width half, heights
     *  ya→yb along it. */
    void strip(double ax, double az, double bx, double bz, double half, double ya, double yb, double blend) {
        add(new Pad(true, ax, az, bx, bz, half, ya, yb, blend));
    }

    private Pad[] at(int x, int z) {
        long k = key(Math.floorDiv(x, CELL), Math.floorDiv(z, CELL));
        if (done) return cells.get(k);
        List<Pad> l = building.get(k);
        // Before freeze, each call copies the bucket, so pads added later do not show up in an
        // array already returned.
        return l == null ? null : l.toArray(new Pad[0]);
    }

    /** Height of the first pad whose core holds x,z, else NaN. */
    double coreY(int x, int z) {
        Pad[] pads = at(x, z);
        if (pads != null)
            for (Pad p : pads) if (p.core(x, z)) return p.y(x, z);
        return Double.NaN;
    }

    /** True where x,z lies strictly inside some pad's blend band. */
    boolean touches(int x, int z) {
        Pad[] pads = at(x, z);
        if (pads == null) return false;
        for (Pad p : pads) if (p.dist(x, z) < p.blend) return true;
        return false;
    }

    /** Graded surface height. A core column takes its pad's height; else
     *  pads within blend range pull the natural height toward a cubic-
     *  weighted average of their heights, by the strongest weight. */
    int height(int x, int z, int natural) {
        Pad[] pads = at(x, z);
        if (pads == null) return natural;
        double weight = 0, num = 0, den = 0;
        for (Pad p : pads) {
            // The first core hit wins outright, so where cores overlap, the order of registration
            // decides the height.
            if (p.core(x, z)) return (int) Math.round(p.y(x, z));
            double d = Math.max(0, p.dist(x, z));
            if (d >= p.blend) continue;
            double w = 1 - Noise.smoothstep(0, p.blend, d);
            weight = Math.max(weight, w);
            // With w = 0.5 the cube weight is 0.125, so a nearer pad at w = 0.9 (0.729) dominates
            // the average.
            double w3 = w * w * w; // cubic weight favours the nearest pad
            num += w3 * p.y(x, z);
            den += w3;
        }
        if (den == 0) return natural;
        // Only the strongest weight blends toward the average. For example, natural 100, average
        // 120 and weight 0.5 give 110.
        return (int) Math.round(natural + (num / den - natural) * weight);
    }
}
