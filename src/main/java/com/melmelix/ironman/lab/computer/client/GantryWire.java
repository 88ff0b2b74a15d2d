package com.melmelix.ironman.lab.computer.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * A rotating gantry wireframe, drawn with flat lines through the GUI's own renderer.
 *
 * <p>The model is an open lattice — a main ring, a lower ring, struts, an inner ring
 * and spokes out to the main ring — with three branching arms, each turning once and
 * ending at a small box. Two renderers below share the same edges:
 * <ul>
 *   <li>{@link #draw(GuiGraphics, float, float, float, float, float)} frames the model
 *       into a rect;</li>
 *   <li>{@link #draw(GuiGraphics, float, float, float, float)} positions it explicitly.</li>
 * </ul>
 * Depth is faked from the projected Z.
 */
final class GantryWire {

    /**
     * Built once before the static block runs, which reads EDGES to measure extents; this field
     * must stay declared above that block.
     */
    private static final List<float[]> EDGES = build();

    private static final float PITCH = 0.44f;      // ≈ 25° downward tilt

    /** Fraction of the target box the model may occupy. */
    private static final float FILL = 0.62f;

    // Model extents on screen (X wide, Y tall) at scale 1 — fixed at class init from
    // the edge set, so the framed renderer sizes the model without eyeballing it.
    private static final float HALF_W;
    /**
     * LOW and HIGH are the extreme projected Y values; they are not symmetric about zero, because
     * the arms rise well above the lattice.
     */
    private static final float LOW;
    private static final float HIGH;

    static {
        float w = 0f;
        float lo = Float.MAX_VALUE;
        float hi = -Float.MAX_VALUE;
        // Sample the full rotation in 5° steps.
        float cp = Mth.cos(PITCH);
        float sp = Mth.sin(PITCH);
        // 72 samples of yaw; a pose between samples can reach slightly beyond these extents, which
        // FILL's margin absorbs.
        for (int d = 0; d < 360; d += 5) {
            float cy = Mth.cos(d * Mth.DEG_TO_RAD);
            float sy = Mth.sin(d * Mth.DEG_TO_RAD);
            for (float[] e : EDGES) {
                // The two endpoints bound an edge's screen footprint, and projection
                // is linear between them.
                for (int k = 0; k <= 3; k += 3) {
                    float[] p = project(e[k], e[k + 1], e[k + 2], cy, sy, cp, sp);
                    w = Math.max(w, Math.abs(p[0]));
                    lo = Math.min(lo, p[1]);
                    hi = Math.max(hi, p[1]);
                }
            }
        }
        HALF_W = w;
        LOW = lo;
        HIGH = hi;
    }

    private GantryWire() {
    }

    // —— model ——————————————————————————————————————————————————————————————————

    /** The lattice plus three branching arms, as line segments in model space. */
    private static List<float[]> build() {
        List<float[]> e = new ArrayList<>();
        float r = 1.0f;     // main ring radius
        float h = 0.22f;    // main ring height
        // Six facets give the hexagonal rings; each facet adds five edges, so the lattice has 30.
        int n = 6;          // facets — low-poly

        for (int i = 0; i < n; i++) {
            float a0 = i * Mth.TWO_PI / n;
            float a1 = (i + 1) * Mth.TWO_PI / n;
            float x0 = r * Mth.cos(a0), z0 = r * Mth.sin(a0);
            float x1 = r * Mth.cos(a1), z1 = r * Mth.sin(a1);
            // Each edge is {x0, y0, z0, x1, y1, z1} in model space, the layout project() and
            // draw() read.
            e.add(new float[]{x0, h, z0, x1, h, z1});          // main ring
            e.add(new float[]{x0, 0f, z0, x1, 0f, z1});       // lower ring
            e.add(new float[]{x0, 0f, z0, x0, h, z0});        // strut

            float ri = 0.55f;    // inner ring
            e.add(new float[]{ri * Mth.cos(a0), h, ri * Mth.sin(a0),
                    ri * Mth.cos(a1), h, ri * Mth.sin(a1)});
            e.add(new float[]{ri * Mth.cos(a0), h, ri * Mth.sin(a0), x0, h, z0}); // cross
        }
        // Three arms, one turn each. Each sweeps out, rises, and turns once.
        for (float deg : new float[]{0, 180, 270}) {
            arm(e, deg * Mth.DEG_TO_RAD);
        }
        return e;
    }

    /**
     * One arm: out and up, one turn, then a short end-run back towards the lattice,
     * ending at a small box. The lattice spans ±1, so the arm reaches past the outer ring.
     */
    private static void arm(List<float[]> e, float a) {
        float ca = Mth.cos(a);
        float sa = Mth.sin(a);

        // Centreline as (radial-out, up) control points.
        float[][] path = {
                // u (radial, outward), y (up)
                {1.40f, 0.00f}, {1.40f, 1.55f},          // sweep out, then up
                {0.80f, 2.15f},                           // the turn, up and in
                {0.45f, 1.45f},                           // end-run back down towards the lattice
        };
        float w = 0.07f;        // tube half-width

        // Root collar: a box where the arm joins the lattice, so it reads as
        // mounted rather than as a floating stroke.
        box(e, ca, sa, 1.40f, 0.00f, 0.18f, 0.12f, 0.18f);

        // Three hops for the four control points; each hop adds two rails and one rung.
        for (int k = 0; k + 1 < path.length; k++) {
            float[] p = path[k];
            float[] q = path[k + 1];
            // Two parallel side rails per hop, plus a rung across its start.
            for (float side : new float[]{-w, w}) {
                e.add(pt(ca, sa, p[0], p[1], side, q[0], q[1], side));
            }
            e.add(pt(ca, sa, p[0], p[1], -w, p[0], p[1], w));
        }

        // Joints: a box at the elbow and a smaller one at the wrist, so they read
        // as structure rather than as where lines happen to meet.
        box(e, ca, sa, path[1][0], path[1][1], 0.10f, 0.10f, 0.10f);   // elbow
        // The wrist box sits at the turn, path[2], not at the free end, which gets its own box
        // below.
        box(e, ca, sa, path[2][0], path[2][1], 0.09f, 0.09f, 0.09f);   // wrist

        // A small box at the free end.
        box(e, ca, sa, 0.45f, 1.38f,
                0.12f, 0.08f, 0.14f);
        // Two short struts from the end box down towards the lattice.
        e.add(pt(ca, sa, 0.45f, 1.30f, -0.10f, 0.38f, 1.12f, -0.10f));
        e.add(pt(ca, sa, 0.45f, 1.30f, 0.10f, 0.38f, 1.12f, 0.10f));
    }

    /**
     * Maps arm-local (u outward, y up, w sideways) to model XYZ by rotating u and w through the
     * arm angle.
     */
    private static float[] pt(float ca, float sa, float u0, float y0, float w0, float u1, float y1, float w1) {
        return new float[]{u0 * ca - w0 * sa, y0, u0 * sa + w0 * ca,
                u1 * ca - w1 * sa, y1, u1 * sa + w1 * ca};
    }

    /** A {@code 2·hu × 2·hy × 2·hw} box, rotated into the arm's frame. */
    private static void box(List<float[]> e, float ca, float sa, float u, float y, float hu, float hy, float hw) {
        float[] us = {u - hu, u + hu};
        float[] ys = {y - hy, y + hy};
        float[] ws = {-hw, hw};
        // The 12 edges of a box: pairs of corners differing in exactly one axis.
        for (int i = 0; i < 8; i++) {
            // Each corner pairs only with corners that have a higher index, so every one of the 12
            // edges is emitted once.
            for (int bit : new int[]{1, 2, 4}) {
                if ((i & bit) != 0) {
                    continue;
                }
                int j = i | bit;
                e.add(pt(ca, sa, us[i & 1], ys[(i >> 1) & 1], ws[(i >> 2) & 1],
                        us[j & 1], ys[(j >> 1) & 1], ws[(j >> 2) & 1]));
            }
        }
    }

    // —— projection ——————————————————————————————————————————————————————————————

    /**
     * Frame the model in a {@code w × h} GUI box and draw it.
     *
     * <p>Scale is measured at the widest and tallest the spinning model can get
     * (see the static initialiser) and {@link #FILL} keeps the gantry inside the box.
     */
    static void draw(GuiGraphics g, float x, float y, float w, float h, float yawDeg) {
        // Uses the smaller of the width-limited and height-limited scales so that both dimensions
        // fit; e.g. in a 200×100 box the height limit usually wins.
        float scale = Math.min((FILL * w) / (2 * HALF_W), (FILL * h) / (HIGH - LOW));
        // Centre on the projected bounding box, not the origin.
        float cx = x + w / 2f;
        // Screen Y grows downward while model Y grows upward, so shifting by the projected
        // midpoint times scale centres the bounding box in the rect.
        float cy = y + h / 2f + (HIGH + LOW) / 2f * scale;
        draw(g, cx, cy, scale, yawDeg);
    }

    /**
     * Draw at an explicit centre and scale — for callers that position the model
     * themselves.
     */
    static void draw(GuiGraphics g, float cx, float cy, float scale, float yawDeg) {
        float yaw = yawDeg * Mth.DEG_TO_RAD;
        float cy0 = Mth.cos(yaw), sy0 = Mth.sin(yaw);
        float cp = Mth.cos(PITCH), sp = Mth.sin(PITCH);

        // Drawing into the GUI buffer means the quads batch with the other GUI fills and follow
        // the current pose.
        VertexConsumer vc = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f m = g.pose().last().pose();

        for (float[] e : EDGES) {
            float[] a = project(e[0], e[1], e[2], cy0, sy0, cp, sp);
            float[] b = project(e[3], e[4], e[5], cy0, sy0, cp, sp);

            // A mean projected Z of 0 gives depth 0.5; nearer edges, with negative Z, brighten
            // toward alpha 255, and farther edges fade toward 110.
            float depth = Mth.clamp(0.5f - (a[2] + b[2]) * 0.25f, 0f, 1f);
            int alpha = (int) (110 + 145 * depth);
            // The line colour is a fixed cyan-white and does not follow EnergyTheme.
            int argb = (alpha << 24) | 0x00D8F0FF;

            seg(vc, m, cx + a[0] * scale, cy - a[1] * scale,
                    cx + b[0] * scale, cy - b[1] * scale, argb);
        }
    }

    /** Yaw about Y, pitch about X; returns {screenX, screenY, depth}. */
    private static float[] project(float x, float y, float z, float cy0, float sy0, float cp, float sp) {
        float x1 = x * cy0 + z * sy0;
        float z1 = -x * sy0 + z * cy0;
        // Pitch is applied after yaw, so the tilt stays fixed relative to the viewer while the
        // model spins.
        float y2 = y * cp + z1 * sp;
        float z2 = -y * sp + z1 * cp;
        return new float[]{x1, y2, z2};
    }

    /** A one-pixel-wide line drawn as a quad; degenerate segments are skipped. */
    private static void seg(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1, int argb) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float len = Mth.sqrt(dx * dx + dy * dy);
        if (len < 0.001f) {
            return;
        }
        // The unit normal scaled to half a pixel on each side gives a quad one pixel wide.
        float nx = -dy / len * 0.5f;
        float ny = dx / len * 0.5f;
        vc.addVertex(m, x0 + nx, y0 + ny, 0).setColor(argb);
        vc.addVertex(m, x1 + nx, y1 + ny, 0).setColor(argb);
        vc.addVertex(m, x1 - nx, y1 - ny, 0).setColor(argb);
        vc.addVertex(m, x0 - nx, y0 - ny, 0).setColor(argb);
    }
}
