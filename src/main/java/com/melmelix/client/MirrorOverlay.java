/*
 * Builds two fixed meshes once from a seeded generator: a branching crack web and a grid of
 * triangular shards, both in a [-1,1] space. Each GUI frame it reads the crack, flash and shatter
 * values and the astral flag for the partial tick, and draws only the active effects. The
 * vignette, cracks and shards go into position-color quad buffers under a shared blend, no-depth,
 * no-cull state. The flash is a plain GUI fill drawn after that state is restored.
 */
package com.melmelix.client;

import com.melmelix.sanctum.SanctumClientState;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * HUD overlay drawn from CPU-built meshes, no texture assets: a crack web
 * growing from the screen center, shards that fly outward on shatter, a
 * white flash, and a tinted screen-edge vignette while astral.
 *
 * <p>The crack segments and shard triangles are baked once at class init.
 * The GUI buffer is flushed before this layer draws its own meshes.
 */
public class MirrorOverlay implements LayeredDraw.Layer {

    // crack segments in [-1,1], drawn as thin quads
    private static final List<float[]> CRACKS = new ArrayList<>();   // x0,y0,x1,y1,dist
    // shard triangles in [-1,1]²
    private static final List<float[]> SHARDS = new ArrayList<>();   // 6 floats/tri

    static {
        // A fixed seed makes the layout identical on every run; the code below consumes it in
        // order, so reordering or adding random draws changes the whole pattern.
        Random r = new Random(9017);
        // cracks: branching random walks from the center
        for (int ray = 0; ray < 11; ray++) {
            // Rays are spaced 2π/11 apart with a Gaussian jitter of 0.15 radians, and each is a
            // 14-step walk at depth 1.
            double a = ray * Math.PI * 2 / 11 + r.nextGaussian() * 0.15;
            grow(r, 0f, 0f, a, 0f, 14, 1);
        }
        // shards: a jittered grid, each cell split into two triangles
        int cols = 7, rows = 5;
        float[][] pts = new float[(cols + 1) * (rows + 1)][2];
        for (int j = 0; j <= rows; j++) {
            for (int i = 0; i <= cols; i++) {
                // Border points keep exact grid positions so the shards tile the full square;
                // inner points jitter by up to ±0.09 in x and ±0.11 in y.
                float jx = (i == 0 || i == cols) ? 0f : (r.nextFloat() - 0.5f) * 0.18f;
                float jy = (j == 0 || j == rows) ? 0f : (r.nextFloat() - 0.5f) * 0.22f;
                pts[j * (cols + 1) + i] = new float[] {
                    -1f + 2f * i / cols + jx, -1f + 2f * j / rows + jy};
            }
        }
        // Each of the 35 cells is split along one random diagonal, a–c or b–d, giving 70 triangles
        // stored two per cell in cell order.
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < cols; i++) {
                float[] a = pts[j * (cols + 1) + i], b = pts[j * (cols + 1) + i + 1];
                float[] c = pts[(j + 1) * (cols + 1) + i + 1], d = pts[(j + 1) * (cols + 1) + i];
                if (r.nextBoolean()) {
                    SHARDS.add(new float[] {a[0], a[1], b[0], b[1], c[0], c[1]});
                    SHARDS.add(new float[] {a[0], a[1], c[0], c[1], d[0], d[1]});
                } else {
                    SHARDS.add(new float[] {a[0], a[1], b[0], b[1], d[0], d[1]});
                    SHARDS.add(new float[] {b[0], b[1], c[0], c[1], d[0], d[1]});
                }
            }
        }
    }

    /**
     * A random walk that stores each step with its starting arc-length distance from the center,
     * which cracks() compares against the reveal reach. Steps are 0.07 to 0.15 long and turn by a
     * Gaussian 0.35 radians. Each step has one chance in four to start a branch turned ±0.9
     * radians, with half the steps (14, 7, 3) and the distance so far; no branching happens at
     * depth 3.
     */
    private static void grow(Random r, float x, float y, double a, float dist,
                             int steps, int depth) {
        for (int i = 0; i < steps; i++) {
            float len = 0.07f + r.nextFloat() * 0.08f;
            a += r.nextGaussian() * 0.35;
            float nx = x + (float) Math.cos(a) * len, ny = y + (float) Math.sin(a) * len;
            CRACKS.add(new float[] {x, y, nx, ny, dist});
            dist += len;
            x = nx;
            y = ny;
            if (depth < 3 && r.nextInt(4) == 0) {
                grow(r, x, y, a + (r.nextBoolean() ? 0.9 : -0.9), dist, steps / 2, depth + 1);
            }
        }
    }

    @Override
    public void render(GuiGraphics g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = delta.getGameTimeDeltaPartialTick(false);
        float crack = SanctumClientState.crack(mc.level, partial);
        float flash = SanctumClientState.flash(mc.level, partial);
        float shatter = SanctumClientState.shatter(mc.level, partial);
        boolean astral = AstralClient.isAstral(mc.player);
        // A shatter of 0 counts as active, so only a negative value hides the shards, unlike crack
        // and flash.
        if (crack <= 0 && flash <= 0 && shatter < 0 && !astral) return;
        g.flush();   // own buffer first — see class doc
        int w = g.guiWidth(), h = g.guiHeight();
        Matrix4f m = g.pose().last().pose();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableDepthTest();
        // Culling is off because the quads have no common winding: line() winds by segment
        // direction and quad() reverses its corner order.
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        // astral state: tinted screen edges
        if (astral) vignette(m, w, h, 1f, 0.85f, 0.45f, 0.35f);
        if (crack > 0) cracks(m, w, h, crack);
        if (shatter >= 0) shards(m, w, h, shatter);
        // Depth test and culling are restored before the fill, which goes through GuiGraphics' own
        // drawing.
        RenderSystem.enableCull();
        RenderSystem.enableDepthTest();
        if (flash > 0) {
            // Alpha is flash times 255, capped at 255 or at 170 in low-performance mode; for
            // example flash 0.5 gives 127.
            int a = Math.min(com.melmelix.client.LowPerf.on() ? 170 : 255, (int) (flash * 255));
            g.fill(0, 0, w, h, (a << 24) | 0xE8F4FF);
        }
    }

    private static void cracks(Matrix4f m, int w, int h, float f) {
        // Crack space maps to pixels by half the larger screen side, so on a wide screen points at
        // y = ±1 lie past the top and bottom edges.
        float cx = w / 2f, cy = h / 2f, sc = Math.max(w, h) / 2f;
        float reach = f * 2.2f;   // grows from the screen center outward
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        // passes: red offset, cyan offset, white core — LowPerf collapses to one white pass
        float[][] passes = com.melmelix.client.LowPerf.on()
                ? new float[][] {{1, 1, 1, 0.95f, 0}}
                : new float[][] {{1, 0.3f, 0.35f, 0.55f, 1.4f}, {0.3f, 0.9f, 1f, 0.55f, -1.4f},
                        {1, 1, 1, 0.95f, 0}};
        for (float[] pass : passes) {
            for (float[] c : CRACKS) {
                if (c[4] > reach) continue;
                float len = Mth.sqrt((c[2] - c[0]) * (c[2] - c[0])
                        + (c[3] - c[1]) * (c[3] - c[1]));
                // A segment is drawn only up to the reach: with start distance 0.5, length 0.1 and
                // reach 0.55, seg is 0.5 and half appears; the 0.001 floor avoids dividing by
                // zero.
                float seg = Math.min(1f, (reach - c[4]) / Math.max(0.001f, len));
                float x0 = cx + c[0] * sc + pass[4], y0 = cy + c[1] * sc;
                float x1 = cx + (c[0] + (c[2] - c[0]) * seg) * sc + pass[4];
                float y1 = cy + (c[1] + (c[3] - c[1]) * seg) * sc;
                // Offset passes are 1.6 pixels wide and shifted ±1.4 pixels in x to form red and
                // cyan fringes; the white core comes last so it lies over them.
                line(b, m, x0, y0, x1, y1, pass[4] == 0 ? 1.0f : 1.6f,
                        pass[0], pass[1], pass[2], pass[3]);
            }
        }
        MeshDraw.draw(b);
    }

    // ---- shatter: shards fly outward with spin, then fade ----
    private static void shards(Matrix4f m, int w, int h, float s) {
        float cx = w / 2f, cy = h / 2f;
        // stay put briefly, then fly outward
        float fly = Math.max(0f, (s - 0.15f) / 0.85f);
        fly *= fly;
        float alpha = 1f - fly;
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        // With a step of 2 only even indices are drawn, the first triangle of each cell, and all
        // of them spin the same way.
        int every = com.melmelix.client.LowPerf.on() ? 2 : 1;   // half the shards on low
        for (int i = 0; i < SHARDS.size(); i += every) {
            float[] t = SHARDS.get(i);
            // centroid + outward vector from screen center, spin accumulates
            float mx = (t[0] + t[2] + t[4]) / 3f, my = (t[1] + t[3] + t[5]) / 3f;
            // Adding 0.4 to the centroid's radius makes central shards still move and outer ones
            // travel farther; offsets scale by half width and half height separately.
            float dist = 0.4f + Mth.sqrt(mx * mx + my * my);
            float ox = mx * fly * 1.8f * dist * w / 2f, oy = my * fly * 1.8f * dist * h / 2f;
            float rot = fly * (i % 2 == 0 ? 1.5f : -1.5f);
            float cs = Mth.cos(rot), sn = Mth.sin(rot);
            float[] col = MirrorDimensionRenderer.hue(i * 0.13f);
            float[][] p = new float[3][2];
            for (int v = 0; v < 3; v++) {
                float lx = (t[v * 2] - mx) * w / 2f, ly = (t[v * 2 + 1] - my) * h / 2f;
                p[v][0] = cx + mx * w / 2f + ox + lx * cs - ly * sn;
                p[v][1] = cy + my * h / 2f + oy + lx * sn + ly * cs;
            }
            float a = 0.28f * alpha;
            // The buffer is in QUADS mode, so each triangle is sent as a quad whose fourth vertex
            // repeats the third.
            b.addVertex(m, p[0][0], p[0][1], 0).setColor(col[0], col[1], col[2], a);
            b.addVertex(m, p[1][0], p[1][1], 0).setColor(0.9f, 0.95f, 1f, a * 0.6f);
            b.addVertex(m, p[2][0], p[2][1], 0).setColor(col[1], col[2], col[0], a);
            b.addVertex(m, p[2][0], p[2][1], 0).setColor(col[1], col[2], col[0], a);   // degenerate fill
            // bright edges as thin quads
            for (int e = 0; e < 3; e++) {
                line(b, m, p[e][0], p[e][1], p[(e + 1) % 3][0], p[(e + 1) % 3][1], 1.2f, 1f, 1f, 1f, 0.8f * alpha);
            }
        }
        MeshDraw.draw(b);
    }

    /**
     * Expands a segment into a quad width pixels across by offsetting both ends along the unit
     * normal (-dy, dx) by half the width; segments shorter than 0.01 are dropped, which also
     * avoids dividing by zero.
     */
    private static void line(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                             float width, float r, float g, float bl, float a) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = Mth.sqrt(dx * dx + dy * dy);
        if (len < 0.01f) return;
        float nx = -dy / len * width * 0.5f, ny = dx / len * width * 0.5f;
        b.addVertex(m, x0 - nx, y0 - ny, 0).setColor(r, g, bl, a);
        b.addVertex(m, x1 - nx, y1 - ny, 0).setColor(r, g, bl, a);
        b.addVertex(m, x1 + nx, y1 + ny, 0).setColor(r, g, bl, a);
        b.addVertex(m, x0 + nx, y0 + ny, 0).setColor(r, g, bl, a);
    }

    // screen-edge fade, four quads
    private static void vignette(Matrix4f m, int w, int h, float r, float g, float bl, float a) {
        // Each strip is 22% of the shorter screen side deep and fades from full alpha at the edge
        // to zero inward; the corners, where two strips overlap, get both.
        float e = Math.min(w, h) * 0.22f;
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS,
                DefaultVertexFormat.POSITION_COLOR);
        quad(b, m, 0, 0, w, 0, w, e, 0, e, r, g, bl, a, a, 0, 0);
        quad(b, m, 0, h - e, w, h - e, w, h, 0, h, r, g, bl, 0, 0, a, a);
        quad(b, m, 0, 0, e, 0, e, h, 0, h, r, g, bl, a, 0, 0, a);
        quad(b, m, w - e, 0, w, 0, w, h, w - e, h, r, g, bl, 0, a, a, 0);
        MeshDraw.draw(b);
    }

    // emits the corners in the order 0, 3, 2, 1
    private static void quad(BufferBuilder b, Matrix4f m, float x0, float y0, float x1, float y1,
                             float x2, float y2, float x3, float y3, float r, float g,
                             float bl, float a0, float a1, float a2, float a3) {
        b.addVertex(m, x0, y0, 0).setColor(r, g, bl, a0);
        b.addVertex(m, x3, y3, 0).setColor(r, g, bl, a3);
        b.addVertex(m, x2, y2, 0).setColor(r, g, bl, a2);
        b.addVertex(m, x1, y1, 0).setColor(r, g, bl, a1);
    }
}
