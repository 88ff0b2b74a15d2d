package com.melmelix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** Stroke helpers: a ribbon made of two crossed double-sided strips, and a wobbling tendril
 *  built from a chain of ribbons. */
public final class RibbonDraw {

    private RibbonDraw() {}

    /** A single stroke from a to b, half-width w, in one flat color. */
    public static void ribbon(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b,
                              float w, float r, float g, float bl, float alpha) {
        Vec3 d = b.subtract(a);
        // A stroke shorter than 0.001 is skipped, because normalizing a near-zero vector gives no
        // usable direction.
        if (d.lengthSqr() < 1.0e-6) return;
        d = d.normalize();
        // a reference axis that is never nearly parallel to the stroke
        Vec3 up = Math.abs(d.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        Vec3 s1 = d.cross(up).normalize().scale(w);
        // s2 is perpendicular to both the stroke and s1, so the two strips cross at right angles.
        Vec3 s2 = d.cross(s1).normalize().scale(w);
        // two crossed strips, each written front and back
        for (Vec3 s : new Vec3[] {s1, s2}) {
            Vec3[] q = {a.subtract(s), b.subtract(s), b.add(s), a.add(s)};
            // Writing each quad forward and then reversed gives both windings, so the strip shows
            // from either side even with culling on.
            for (int k : new int[] {0, 1, 2, 3, 3, 2, 1, 0}) {
                vc.addVertex(m, (float) q[k].x, (float) q[k].y, (float) q[k].z)
                        .setColor(r, g, bl, alpha);
            }
        }
    }

    /** A wobbling stroke from a to b, split into segments (fewer in low-performance mode). */
    public static void tendril(VertexConsumer vc, Matrix4f m, Vec3 a, Vec3 b,
                               float w, float time, float r, float g, float bl, float alpha) {
        int n = LowPerf.on() ? 5 : 10;
        Vec3 prev = a;
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            // sin(tπ) is zero at both ends, so the wobble leaves the endpoints a and b fixed.
            double wob = Math.sin(time * 0.6 + i * 1.3) * 0.25 * Math.sin(t * Math.PI);
            // Adding wob to x and subtracting it from z pushes the sideways wobble along a
            // diagonal.
            Vec3 p = a.lerp(b, t).add(wob, Math.cos(time * 0.5 + i) * 0.2 * Math.sin(t * Math.PI), -wob);
            ribbon(vc, m, prev, p, w, r, g, bl, alpha);
            prev = p;
        }
    }
}
