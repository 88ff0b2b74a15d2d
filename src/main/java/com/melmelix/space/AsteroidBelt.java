package com.melmelix.space;

import net.minecraft.world.phys.Vec3;

/**
 * The asteroid belt around the sun.
 *
 * Rocks are derived from hashed cells in belt-local space, so the belt stores nothing and turns with
 * {@link SpaceSystem#beltAngle}. {@link #visit} is the single source of the rock set; the collision
 * query {@link #hit} walks the same set.
 */
public final class AsteroidBelt {
    private AsteroidBelt() {}

    /** Edge length of one rock cell, in blocks. */
    public static final double CELL = 170.0;

    /** No rocks beyond this distance from the belt plane. */
    public static final double Y_MAX = 1440.0;

    // ── hashing ─────────────────────────────────────────────────────────────

    public static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /**
     * Keeps the top 53 bits and scales by 2^-53, so the result is a double in [0,1) with no
     * rounding up to 1.
     */
    public static double unit(long h) {
        return (h >>> 11) * 1.1102230246251565e-16; // /2^53 → [0,1)
    }

    // ── density ─────────────────────────────────────────────────────────────

    /**
     * Rock density at belt radius {@code r} and height {@code y}: fades in over 600 blocks at both
     * rims and falls off with a Gaussian away from the plane.
     */
    public static double density(double r, double y) {
        double eIn = (r - SpaceSystem.BELT_INNER) / 600.0;
        double eOut = (SpaceSystem.BELT_OUTER - r) / 600.0;
        // Clamped to [0,1], and the smaller of the two rim distances wins: r = 41,300 gives 0.5,
        // while anything under BELT_INNER gives 0.
        double rr = Math.max(0, Math.min(1, Math.min(eIn, eOut)));
        // The Gaussian width is 540 blocks, so at y = 540 density drops to e^-1 ≈ 0.37.
        double v = y / (SpaceSystem.BELT_HALF_THICKNESS * 0.6);
        return rr * Math.exp(-v * v);
    }

    // ── frames: the belt circles the sun ────────────────────────────────────

    /** Space position → belt-local (relative to the sun, rotated back by the belt angle). */
    public static Vec3 toLocal(Vec3 p, double t) {
        double a = SpaceSystem.beltAngle(t), ca = Math.cos(a), sa = Math.sin(a);
        double px = p.x - SpaceSystem.SUN_X, pz = p.z - SpaceSystem.SUN_Z;
        // This is the inverse of the rotation in toSpace, so toSpace(toLocal(p)) returns p.
        return new Vec3(px * ca + pz * sa, p.y, -px * sa + pz * ca);
    }

    public static Vec3 toSpace(double x, double y, double z, double t) {
        double a = SpaceSystem.beltAngle(t), ca = Math.cos(a), sa = Math.sin(a);
        return new Vec3(SpaceSystem.SUN_X + x * ca - z * sa, y, SpaceSystem.SUN_Z + x * sa + z * ca);
    }

    public static boolean inside(Vec3 p, double margin) {
        double px = p.x - SpaceSystem.SUN_X, pz = p.z - SpaceSystem.SUN_Z;
        double r = Math.sqrt(px * px + pz * pz);
        return r > SpaceSystem.BELT_INNER - margin && r < SpaceSystem.BELT_OUTER + margin
                && Math.abs(p.y) < Y_MAX + margin;
    }

    // ── visiting ────────────────────────────────────────────────────────────

    /** Receives one rock in belt-local coordinates. */
    public interface Visitor {
        void rock(double x, double y, double z, double size, long seed);
    }

    /**
     * Emit every rock in the cells within {@code reach} blocks (belt-local) of the point. Each CELL cube
     * holds up to three rocks; each one is present when its hash falls below a share of the local density.
     */
    public static void visit(double lx, double ly, double lz, double reach, Visitor v) {
        // Cheap out: is the point/reach anywhere near the belt at all?
        double rv = Math.sqrt(lx * lx + lz * lz);
        // The margin adds one CELL beyond reach because a rock may sit anywhere inside its cell,
        // so a cell centre can lie up to a cell away from the rock it holds.
        if (rv < SpaceSystem.BELT_INNER - reach - CELL
                || rv > SpaceSystem.BELT_OUTER + reach + CELL
                || Math.abs(ly) > Y_MAX + reach + CELL) return;

        int x0 = (int) Math.floor((lx - reach) / CELL), x1 = (int) Math.floor((lx + reach) / CELL);
        int z0 = (int) Math.floor((lz - reach) / CELL), z1 = (int) Math.floor((lz + reach) / CELL);
        // Y is clamped to ±Y_MAX before flooring, so the loop never visits layers outside the belt
        // slab however large reach is.
        int y0 = (int) Math.floor(Math.max(-Y_MAX, ly - reach) / CELL);
        int y1 = (int) Math.floor(Math.min(Y_MAX, ly + reach) / CELL);

        for (int cx = x0; cx <= x1; cx++)
            for (int cz = z0; cz <= z1; cz++) {
                double mx = (cx + 0.5) * CELL, mz = (cz + 0.5) * CELL;
                double r = Math.sqrt(mx * mx + mz * mz);
                // Cells are culled on their centre's radius from the belt-local origin (the sun),
                // with one cell of slack past each rim, matching the rim fade in density.
                if (r < SpaceSystem.BELT_INNER - 170) continue;
                if (r > SpaceSystem.BELT_OUTER + 170) continue;
                for (int cy = y0; cy <= y1; cy++) {
                    double dens = density(r, (cy + 0.5) * CELL);
                    // The test uses the cell's centre height, so every rock in a cell shares one
                    // density value.
                    if (dens <= 0.01) continue; // open sky — empty cells cost one compare
                    // The cell hash depends only on integer cell coordinates, so the same cell
                    // always yields the same rocks; hit relies on this to see exactly what visit
                    // emits elsewhere.
                    long h0 = mix(cx * -7046029254386353131L ^ cz * -4417276706812531889L
                            ^ cy * 1609587929392839161L ^ 0x3D1);
                    // Up to three rocks per cell, each with its own chance: at full density 0.8,
                    // 0.35 and 0.15, so about 1.3 rocks on average.
                    int n = (unit(h0) < dens * 0.8 ? 1 : 0) + (unit(mix(h0 + 1)) < dens * 0.35 ? 1 : 0)
                            + (unit(mix(h0 + 2)) < dens * 0.15 ? 1 : 0);
                    for (int i = 0; i < n; i++) {
                        // Offsets start at 62 so per-rock hashes stay clear of h0+1 and h0+2,
                        // which decide the rock count.
                        long h = mix(h0 + 31 * (i + 2));
                        double x = cx * CELL + unit(h) * CELL;
                        double y = cy * CELL + unit(mix(h + 1)) * CELL;
                        double z = cz * CELL + unit(mix(h + 2)) * CELL;
                        // the odd boulder, a crowd of pebbles — the power skews toward pebbles
                        double big = unit(mix(h + 3));
                        // About 6% are boulders of 26 to 62 blocks; the rest are 4 to 20, and the
                        // 2.2 power makes half of them smaller than about 6.9.
                        double size = big > 0.94 ? 26 + 36 * unit(mix(h + 4))
                                : 4 + 16 * Math.pow(unit(mix(h + 4)), 2.2);
                        v.rock(x, y, z, size, h);
                    }
                }
            }
    }

    // ── point vs belt ───────────────────────────────────────────────────────

    /** Collision radius of a rock of this size. */
    public static double hitRadius(double size) {
        return size * 0.5;
    }

    /**
     * Deepest penetration of a sphere ({@code p}, {@code hull}, space coordinates) into the rock field,
     * as [rock x,y,z, hit-sphere radius, push-out distance] — null when clear.
     */
    public static double[] hit(Vec3 p, double hull, double t) {
        // The 80-block margin exceeds the query reach of 70, so points this close to the belt
        // still reach rocks just past its edge.
        if (!inside(p, 80)) return null;
        Vec3 l = toLocal(p, t);
        // best[4] begins at 0, so only a real overlap with positive depth is recorded.
        double[] best = new double[5]; // lx,ly,lz,rockHitR,depth
        best[4] = 0;
        boolean[] any = {false};
        // Reach 70 is assumed to cover the hull plus the largest hit radius (31); a larger hull
        // could miss rocks.
        visit(l.x, l.y, l.z, 70, (x, y, z, size, seed) -> {
            double hr = hitRadius(size);
            double dx = l.x - x, dy = l.y - y, dz = l.z - z;
            double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double depth = hr + hull - d;
            if (depth > best[4]) {
                best[0] = x; best[1] = y; best[2] = z; best[3] = hr; best[4] = depth;
                any[0] = true;
            }
        });
        if (!any[0]) return null;
        Vec3 c = toSpace(best[0], best[1], best[2], t);
        return new double[]{c.x, c.y, c.z, best[3], best[4]};
    }
}
