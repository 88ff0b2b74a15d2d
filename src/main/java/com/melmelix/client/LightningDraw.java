/*
 * Builds jagged point paths that crawl over a box's surface and renders such paths as tapered
 * ribbons into a caller-supplied vertex consumer under a given matrix. Points from crawl go to
 * bolt, which runs strip once or twice, and each segment becomes two crossed quads emitted twice
 * with opposite winding. Low Performance Mode, read through LowPerf.on(), cuts the two passes to
 * one.
 */
package com.melmelix.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Shared procedural primitives for all lightning renderers: jagged bolt paths and crossed-quad ribbons. */
public final class LightningDraw {
    /**
     * Same RGBA values as the default palette in LightningColours, used by the five-argument bolt.
     */
    private static final float[] CORE = {0.78f, 0.9f, 1.0f, 0.85f};
    private static final float[] HALO = {0.25f, 0.5f, 1.0f, 0.32f};

    private LightningDraw() {
    }

    /**
     * A random jagged path on the surface of the given box, projecting each step to the nearest face.
     * The last step is left off the surface 30% of the time.
     */
    public static List<Vector3f> crawl(RandomSource r, float[] min, float[] max, int steps, float step) {
        List<Vector3f> pts = new ArrayList<>();
        // The start is uniform inside the box and is then snapped to the nearest face, so the
        // returned list holds steps + 1 points.
        Vector3f p = new Vector3f(
                min[0] + r.nextFloat() * (max[0] - min[0]),
                min[1] + r.nextFloat() * (max[1] - min[1]),
                min[2] + r.nextFloat() * (max[2] - min[2]));
        onSurface(p, min, max);
        pts.add(new Vector3f(p));
        Vector3f dir = new Vector3f((float) r.nextGaussian(), (float) r.nextGaussian(), (float) r.nextGaussian()).normalize();
        for (int i = 0; i < steps; i++) {
            Vector3f jitter = new Vector3f((float) r.nextGaussian(), (float) r.nextGaussian(), (float) r.nextGaussian());
            // Adding a 0.8-scaled Gaussian nudge, then renormalising, lets the heading wander
            // gradually rather than jump.
            dir.add(jitter.mul(0.8f)).normalize();
            // Each step's length is between 0.6 and 1.4 times step.
            p.add(new Vector3f(dir).mul(step * (0.6f + r.nextFloat() * 0.8f)));
            // Every step but the last is projected; the last is projected with chance 0.7, so 30%
            // of paths end hanging off the surface.
            if (i < steps - 1 || r.nextFloat() < 0.7f) {
                onSurface(p, min, max);
            }
            pts.add(new Vector3f(p));
        }
        return pts;
    }

    /**
     * Clamps every coordinate into the box, then snaps the single coordinate nearest a face onto
     * it; for box 0..1 and (0.5, 0.9, 0.2), y's gap of 0.1 wins, giving (0.5, 1, 0.2).
     */
    private static void onSurface(Vector3f p, float[] min, float[] max) {
        float[] c = {p.x, p.y, p.z};
        int axis = 0;
        boolean high = false;
        float best = Float.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            c[i] = Math.max(min[i], Math.min(max[i], c[i]));
            float dLow = c[i] - min[i];
            float dHigh = max[i] - c[i];
            if (dLow < best) {
                best = dLow;
                axis = i;
                high = false;
            }
            if (dHigh < best) {
                best = dHigh;
                axis = i;
                high = true;
            }
        }
        c[axis] = high ? max[axis] : min[axis];
        p.set(c[0], c[1], c[2]);
    }

    /** A two-pass bolt: wide translucent halo, narrow hot core. */
    public static void bolt(Matrix4f m, VertexConsumer vc, List<Vector3f> pts, float width, float alpha) {
        bolt(m, vc, pts, width, alpha, CORE, HALO);
    }

    /** The two-pass bolt in a caller-chosen palette; a single core pass in Low Performance Mode. */
    public static void bolt(Matrix4f m, VertexConsumer vc, List<Vector3f> pts,
                            float width, float alpha, float[] core, float[] halo) {
        // One core pass at 1.6 times width replaces the 3.2-times halo plus the core, halving the
        // vertices.
        if (LowPerf.on()) {
            strip(m, vc, pts, width * 1.6f, core, alpha);
            return;
        }
        // The halo goes first so the core is drawn over it.
        strip(m, vc, pts, width * 3.2f, halo, alpha);
        strip(m, vc, pts, width, core, alpha);
    }

    private static void strip(Matrix4f m, VertexConsumer vc, List<Vector3f> pts, float w, float[] c, float alpha) {
        for (int i = 0; i + 1 < pts.size(); i++) {
            Vector3f a = pts.get(i);
            Vector3f b = pts.get(i + 1);
            Vector3f d = new Vector3f(b).sub(a);
            // A near-zero segment has no direction to normalise and is skipped.
            if (d.lengthSquared() < 1.0e-8f) {
                continue;
            }
            d.normalize();
            // The helper axis is swapped when the segment is nearly vertical, so the cross product
            // stays well away from zero.
            Vector3f up = Math.abs(d.y) > 0.9f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
            Vector3f s1 = new Vector3f(d).cross(up).normalize().mul(w);
            Vector3f s2 = new Vector3f(d).cross(s1).normalize().mul(w);
            // Ribbons narrow toward the ends.
            float t0 = taper(i, pts.size());
            // s1 and s2 are perpendicular to the segment and to each other, so the crossed pair
            // shows width from any side.
            float t1 = taper(i + 1, pts.size());
            quad(m, vc, a, b, s1, t0, t1, c, alpha);
            quad(m, vc, a, b, s2, t0, t1, c, alpha);
        }
    }

    private static float taper(int i, int n) {
        // Width runs from 0.35 at the start to a peak of 1.0 near t = 0.435; once t * 1.15 reaches
        // 1 (t about 0.87) it is back to 0.35.
        float t = (float) i / (n - 1);
        return 0.35f + 0.65f * (float) Math.sin(Math.PI * Math.min(1.0, t * 1.15));
    }

    private static void quad(Matrix4f m, VertexConsumer vc, Vector3f a, Vector3f b, Vector3f s, float ta, float tb, float[] c, float alpha) {
        // The final alpha is the palette's own alpha times the caller's fade.
        float al = c[3] * alpha;
        vertex(m, vc, a.x - s.x * ta, a.y - s.y * ta, a.z - s.z * ta, c, al);
        vertex(m, vc, a.x + s.x * ta, a.y + s.y * ta, a.z + s.z * ta, c, al);
        vertex(m, vc, b.x + s.x * tb, b.y + s.y * tb, b.z + s.z * tb, c, al);
        vertex(m, vc, b.x - s.x * tb, b.y - s.y * tb, b.z - s.z * tb, c, al);
        // Reverse winding so both faces render regardless of cull state or camera side.
        vertex(m, vc, b.x - s.x * tb, b.y - s.y * tb, b.z - s.z * tb, c, al);
        vertex(m, vc, b.x + s.x * tb, b.y + s.y * tb, b.z + s.z * tb, c, al);
        vertex(m, vc, a.x + s.x * ta, a.y + s.y * ta, a.z + s.z * ta, c, al);
        vertex(m, vc, a.x - s.x * ta, a.y - s.y * ta, a.z - s.z * ta, c, al);
    }

    private static void vertex(Matrix4f m, VertexConsumer vc, float x, float y, float z, float[] c, float a) {
        vc.addVertex(m, x, y, z).setColor(c[0], c[1], c[2], a);
    }
}
