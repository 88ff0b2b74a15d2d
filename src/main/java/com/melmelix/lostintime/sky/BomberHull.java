package com.melmelix.lostintime.sky;

import java.util.Optional;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The bomber's hull as boxes relative to its feet, built from the model's
 * cuboids so that clipping and bounds share one definition.
 */
public final class BomberHull {
    private BomberHull() {}

    /** {@code {minX, minY, minZ, maxX, maxY, maxZ}} in model pixels. */
    private static final float[][] MODEL = {
            {-14, 6, -26, 14, 18, 18},
            {-8, 3, -20, 8, 6, 4},
            {-10, 7, -34, 10, 15, -26},
            {-8, 7, 18, 8, 14, 24},
            {14, 8, -24, 26, 15, 16},
            {-26, 8, -24, -14, 15, 16},
            {26, 9, -17, 38, 15, 14},
            {-38, 9, -17, -26, 15, 14},
            {38, 10, -6, 47, 13, 10},
            {-47, 10, -6, -38, 13, 10},
    };

    /** Margin added around every box. */
    private static final double GROW = 0.5;

    private static final AABB[] LOCAL = new AABB[MODEL.length];

    static {
        // Half a block per pixel, X mirrored and Y flipped about 24.
        for (int i = 0; i < MODEL.length; i++) {
            float[] m = MODEL[i];
            // Negating and swapping X keeps min below max after the mirror. With minX -14 and maxX
            // 14 the result is x0 = -7 and x1 = 7.
            double x0 = -m[3] * 0.5, x1 = -m[0] * 0.5;
            // Flipping Y swaps the ends, so maxY gives y0. With Y from 6 to 18 the result is y0 =
            // 3 and y1 = 9 before growing.
            double y0 = (24.0 - m[4]) * 0.5, y1 = (24.0 - m[1]) * 0.5;
            double z0 = m[2] * 0.5, z1 = m[5] * 0.5;
            LOCAL[i] = new AABB(x0, y0, z0, x1, y1, z1).inflate(GROW);
        }
    }

    /**
     * Nearest point where the segment {@code from}→{@code to} hits the hull
     * standing at {@code feet}, or empty when it misses every box. A segment
     * starting inside a box is struck at {@code from}. The result is in the
     * same coordinates as the inputs.
     */
    public static Optional<Vec3> clip(Vec3 feet, Vec3 from, Vec3 to) {
        Vec3 a = from.subtract(feet), b = to.subtract(feet);
        Vec3 best = null;
        double bestD = Double.MAX_VALUE;
        for (AABB box : LOCAL) {
            Optional<Vec3> hit = box.clip(a, b);
            if (hit.isPresent()) {
                // Distances are compared from the start point, so the nearest hit across every box
                // wins, whatever order the boxes are in.
                double d = hit.get().distanceToSqr(a);
                if (d < bestD) {
                    bestD = d;
                    best = hit.get();
                }
            }
            // The contains test runs after the box's clip, and a start inside any box returns from
            // at once, even when an earlier box gave a closer hit.
            if (box.contains(a)) return Optional.of(from);
        }
        return best == null ? Optional.empty() : Optional.of(best.add(feet));
    }

    /** One box enclosing every hull box, placed at {@code feet}. */
    public static AABB bounds(Vec3 feet) {
        // Starting from the first box and merging all of them, that box included, still gives
        // their exact union.
        AABB all = LOCAL[0];
        for (AABB b : LOCAL) all = all.minmax(b);
        return all.move(feet);
    }

    /** {@code dir} normalized and clamped to within {@code maxDeg} of the unit vector {@code fwd}. */
    public static Vec3 cone(Vec3 dir, Vec3 fwd, double maxDeg) {
        Vec3 d = dir.normalize();
        // The dot product is clamped so that rounding can never push acos outside its domain.
        double cos = Mth.clamp(d.dot(fwd), -1.0, 1.0);
        double max = Math.toRadians(maxDeg);
        if (Math.acos(cos) <= max) return d;
        Vec3 perp = d.subtract(fwd.scale(cos));
        // When dir points straight back along fwd there is no single plane to rotate in, so fwd
        // itself is returned.
        if (perp.lengthSqr() < 1e-8) return fwd;
        perp = perp.normalize();
        return fwd.scale(Math.cos(max)).add(perp.scale(Math.sin(max))).normalize();
    }

    /** Hull centre relative to the feet. */
    public static final Vec3 CENTRE = new Vec3(0, 6.0, 0);
}
