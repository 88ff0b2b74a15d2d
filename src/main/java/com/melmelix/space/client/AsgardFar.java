package com.melmelix.space.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import java.io.InputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Asgard seen from far away: a terrain island drawn on the sky sphere, with a
 * glow marking it from a distance, streams falling over its rim and a rock
 * underside seen from below.
 *
 * <p>The height comes from a texture: the grey value of each pixel, doubled,
 * read once into a flat array.
 */
public final class AsgardFar {

    private AsgardFar() {}

    private static final ResourceLocation TEX = MelmeLixMod.id("textures/environment/space/asgard_far.png");

    /** Its heightmap. */
    private static final ResourceLocation HEIGHT =
            MelmeLixMod.id("textures/environment/space/asgard_far_height.png");
    private static final ResourceLocation ROCK = MelmeLixMod.id("textures/environment/space/detail_rock.png");
    private static final ResourceLocation GLOW = MelmeLixMod.id("textures/environment/space/glow.png");
    private static final double HALF = 3200.0;
    private static final float S = 40.0F;

    /** The heights, one int a cell, or null until they load. */
    private static int[] heights;
    private static int hn;
    private static boolean failed;

    /** Read the heightmap once; after a failure, don't try again until reset. */
    private static boolean load() {
        // Once loaded, the array is kept; only reset() clears it, so the image is read at most
        // once between resets.
        if (heights != null) return true;
        // A failed read is remembered so a missing or broken image isn't reopened and logged every
        // frame.
        if (failed) return false;
        try (InputStream in = Minecraft.getInstance().getResourceManager().open(HEIGHT);
                var img = NativeImage.read(in)) {
            // A non-square image is cropped to its smaller side, so the grid is always n by n; a
            // 512 by 300 image gives a 300 by 300 grid.
            int n = Math.min(img.getWidth(), img.getHeight());
            int[] h = new int[n * n];
            for (int y = 0; y < n; y++)
                for (int x = 0; x < n; x++)
                    h[y * n + x] = (img.getPixelRGBA(x, y) & 0xFF) * 2;
            hn = n;
            // The array is published last, after hn is set, so heights != null means hn matches
            // it.
            heights = h;
            return true;
        } catch (Exception e) {
            failed = true;
            LogUtils.getLogger().warn("Asgard's far view: couldn't read its heights", e);
            return false;
        }
    }

    /** Forget what was read, so it's loaded again. */
    public static void reset() {
        heights = null;
        failed = false;
        rims = null;
    }

    /** The height under a point in island space, or 0 outside the map. */
    private static int heightAt(double x, double z) {
        // Island space spans -HALF to HALF on each axis; x = 0 maps to column hn / 2, x = -3200 to
        // column 0.
        int px = (int) ((x + HALF) / (HALF * 2) * hn);
        int pz = (int) ((z + HALF) / (HALF * 2) * hn);
        // A height of 0 doubles as "no land", which the mesh and rim code rely on to skip cells.
        if (px < 0 || pz < 0 || px >= hn || pz >= hn) return 0;
        return heights[pz * hn + px];
    }

    /**
     * The island, as {@link SpaceSkyRenderer} draws it.
     * Returns false only when the heightmap couldn't be loaded.
     */
    static boolean draw(Matrix4f m, Vector3f left, Vector3f up, Vec3 viewer, float fade, float light, float haze,
            float[] fog) {
        if (!load()) return false;

        double cx = 0.0 - viewer.x;
        double cy = 100.0 - viewer.y;
        double cz = 0.0 - viewer.z;
        double d = Math.sqrt(cx * cx + cy * cy + cz * cz);
        // The island's rough angular size; below 0.006 it is too small to mesh and only the glow
        // is drawn.
        double ang = HALF / Math.max(1.0, d);
        RenderSystem.disableCull();

        // A glow marks the island from far off, fading in with distance.
        float mote = (float) Math.min(1.0, Math.max(0.0, (d - 6000.0) / 30000.0));
        if (mote > 0 && d > 1.0) {
            // Scales the island's offset onto the sky sphere of radius S, as vertex() does per
            // point.
            float k = (float) (S / d);
            float hx = (float) (cx * k), hy = (float) (cy * k), hz = (float) (cz * k);
            // The floor on size keeps the glow visible when the island would shrink to a speck.
            float size = Math.max((float) (HALF * 1.5 * k), 0.48000002F);
            SpaceSkyRenderer.additive();
            RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
            RenderSystem.setShaderTexture(0, GLOW);
            BufferBuilder b = Tesselator.getInstance().begin(
                    VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
            SpaceSkyRenderer.sprite(b, m, hx, hy, hz, left, up, size * 2.4F, size * 2.4F, 1.0F, 0.82F, 0.45F, 0.30F * fade * mote);
            SpaceSkyRenderer.sprite(b, m, hx, hy, hz, left, up, size * 0.9F, size * 0.9F, 1.00F, 0.95F, 0.80F, 0.50F * fade * mote);
            MeshDraw.draw(b);
            RenderSystem.defaultBlendFunc();
        }

        if (ang < 0.006) return true;

        boolean low = LowPerf.on();
        /** Grid line count: far out, a coarser mesh; up close, a finer one. */
        int n = d < 30000 ? 96 : (d < 120000 ? 48 : 24);
        if (low) n /= 2;

        /** Vertices nearer than the render distance fade out, leaving the real terrain visible. */
        float rd = Minecraft.getInstance().options.getEffectiveRenderDistance() * 16.0F;
        // The 420-block band starts just inside render distance, so projected terrain fades in
        // where the real chunks end.
        float near0 = rd * 0.92F;
        float near1 = rd * 0.92F + 420.0F;

        // Brightness from the light level, never fully dark.
        float lit = 0.30F + 0.70F * light;
        // Below y = 60 the underside and a full ring of falls are drawn; the order differs so the
        // top is laid down before what hangs beneath it.
        boolean below = viewer.y < 60.0;

        if (!below) falls(m, viewer, fade, near0, near1, false);
        if (below) {
            top(m, viewer, n, fade, lit, haze, fog, near0, near1);
            falls(m, viewer, fade, near0, near1, true);
            under(m, viewer, low ? 24 : 48, fade, lit, near0, near1);
        } else top(m, viewer, n, fade, lit, haze, fog, near0, near1);
        RenderSystem.defaultBlendFunc();
        return true;
    }

    /**
     * Place a vertex at a real world position, projected onto the sky sphere around
     * the viewer. Its alpha fades in between near0 and near1.
     */
    private static void vertex(BufferBuilder b, Matrix4f m, Vec3 viewer, double x, double y, double z,
            float u, float v, float r, float g, float bl, float a, float near0, float near1) {
        double dx = x - viewer.x;
        double dy = y - viewer.y;
        double dz = z - viewer.z;
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        float k = (float) (S / Math.max(0.001, len));
        float fadeIn = len <= near0 ? 0.0F : len >= near1 ? 1.0F : (float) ((len - near0) / (near1 - near0));
        b.addVertex(m, (float) (dx * k), (float) (dy * k), (float) (dz * k)).setUv(u, v)
                .setColor(r, g, bl, a * fadeIn);
    }

    /** The top of the island, drawn from the edges in toward the viewer's cell. */
    private static void top(Matrix4f m, Vec3 viewer, int n, float fade, float lit, float haze, float[] fog,
            float near0, float near1) {
        double step = HALF * 2 / n;
        // The viewer's cell, clamped into the grid so a viewer off the island still sorts cells
        // from the nearest edge.
        int vi = (int) Math.max(0, Math.min(n - 1, Math.floor((viewer.x - 0 + HALF) / step)));
        int vj = (int) Math.max(0, Math.min(n - 1, Math.floor((viewer.z - 0 + HALF) / step)));
        /** Haze blends the color toward the fog. Not all the way: it still reads. */
        float hz = Math.min(0.8F, haze * 0.7F);
        float r = lit * (1 - hz) + fog[0] * hz;
        float g = lit * (1 - hz) + fog[1] * hz;
        float bl = lit * (1 - hz) + fog[2] * hz;
        RenderSystem.defaultBlendFunc();

        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, TEX);
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);

        for (int pass = 0; pass < 2; pass++) {
            // Two passes walk inward from both edges and stop before the viewer's column, so
            // nearer cells are drawn after farther ones; the viewer's own column is never reached.
            int i0 = pass == 0 ? 0 : n - 1, i1 = pass == 0 ? vi : vi - 1, di = pass == 0 ? 1 : -1;
            for (int i = i0; i != i1; i += di)
                column(b, m, viewer, i, n, vj, step, r, g, bl, fade, near0, near1);
        }
        MeshDraw.draw(b);
    }

    private static void column(BufferBuilder b, Matrix4f m, Vec3 viewer, int i, int n, int vj, double step,
            float r, float g, float bl, float a, float near0, float near1) {
            for (int pass = 0; pass < 2; pass++) {
            // Same ordering along z; the row vj is skipped by both passes, so the cell under the
            // viewer is left out.
            int j0 = pass == 0 ? 0 : n - 1, j1 = pass == 0 ? vj : vj - 1, dj = pass == 0 ? 1 : -1;
            for (int j = j0; j != j1; j += dj) {
                double x0 = -HALF + i * step, z0 = -HALF + j * step;
                double x1 = x0 + step, z1 = z0 + step;
                int h00 = heightAt(x0, z0), h10 = heightAt(x1, z0);
                int h11 = heightAt(x1, z1), h01 = heightAt(x0, z1);
                // A cell with no land at any corner is dropped entirely.
                if (h00 == 0 && h10 == 0 && h11 == 0 && h01 == 0) continue;
                int land = Math.max(Math.max(h00, h10), Math.max(h11, h01));
                // Empty corners are raised to the cell's highest corner so the edge stays flat
                // instead of sloping down to zero.
                int a00 = h00 == 0 ? land : h00;
                int a10 = h10 == 0 ? land : h10;
                int a11 = h11 == 0 ? land : h11;
                int a01 = h01 == 0 ? land : h01;
                float u0 = (float) i / n, u1 = (float) (i + 1) / n;
                float v0 = (float) j / n, v1 = (float) (j + 1) / n;
                vertex(b, m, viewer, 0 + x0, a00, 0 + z0, u0, v0, r, g, bl, a, near0, near1);
                vertex(b, m, viewer, 0 + x0, a01, 0 + z1, u0, v1, r, g, bl, a, near0, near1);
                vertex(b, m, viewer, 0 + x1, a11, 0 + z1, u1, v1, r, g, bl, a, near0, near1);
                vertex(b, m, viewer, 0 + x1, a10, 0 + z0, u1, v0, r, g, bl, a, near0, near1);
            }
            }
    }

    /** The outer edge of the land in one direction: how far out it reaches along a ray. */
    private static double rimAt(double theta) {
        double c = Math.cos(theta), s = Math.sin(theta);
        // Steps inward 50 blocks at a time and stops at a sixteenth of HALF, which is also the
        // result when no land lies on the ray.
        for (double r = HALF; r > HALF * 0.0625; r -= 50.0)
            if (heightAt(c * r, s * r) > 0) return r;
        return HALF * 0.0625;
    }

    private static double[] rims;

    private static double rim(int sector, int sectors) {
        // The cache holds one sector count at a time; calling with a different count rebuilds it,
        // so alternating counts re-scan every time.
        if (rims == null || rims.length != sectors) {
            double[] rr = new double[sectors];
            for (int i = 0; i < sectors; i++) rr[i] = rimAt(i * Math.PI * 2 / sectors);
            rims = rr;
        }
        // Wraps any sector, including s + 1 and negatives, into 0 to sectors - 1.
        return rims[((sector % sectors) + sectors) % sectors];
    }

    /**
     * The underside: a rounded bowl of rock in each sector, following the land's
     * outline and dipping toward the middle.
     */
    private static void under(Matrix4f m, Vec3 viewer, int sectors, float fade, float lit,
            float near0, float near1) {
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, ROCK);
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        int rings = 6;
        float c = 0.36F * (0.55F + 0.45F * lit);
        for (int s = 0; s < sectors; s++) {
            double t0 = s * Math.PI * 2 / sectors, t1 = (s + 1) * Math.PI * 2 / sectors;
            double r0 = rim(s, sectors), r1 = rim(s + 1, sectors);
            for (int k = 0; k < rings; k++) {
                double f0 = (double) k / rings, f1 = (double) (k + 1) / rings;
                // Rings follow a quarter circle: the middle hangs at y = 8 and the rim sits at y =
                // 92, 8 below the top.
                double y0 = 92 - 84 * Math.sqrt(Math.max(0, 1 - f0 * f0));
                double y1 = 92 - 84 * Math.sqrt(Math.max(0, 1 - f1 * f1));
                float sh0 = c * (0.7F + 0.3F * (float) f0), sh1 = c * (0.7F + 0.3F * (float) f1);
                vertex(b, m, viewer, Math.cos(t0) * r0 * f0, y0, Math.sin(t0) * r0 * f0, (float) (f0 * 9.0), s * 0.5F, sh0, sh0 * 0.94F, sh0 * 0.9F, fade, near0, near1);
                vertex(b, m, viewer, Math.cos(t1) * r1 * f0, y0, Math.sin(t1) * r1 * f0, (float) (f0 * 9.0), (s + 1) * 0.5F, sh0, sh0 * 0.94F, sh0 * 0.9F, fade, near0, near1);
                vertex(b, m, viewer, Math.cos(t1) * r1 * f1, y1, Math.sin(t1) * r1 * f1, (float) (f1 * 9.0), (s + 1) * 0.5F, sh1, sh1 * 0.94F, sh1 * 0.9F, fade, near0, near1);
                vertex(b, m, viewer, Math.cos(t0) * r0 * f1, y1, Math.sin(t0) * r0 * f1, (float) (f1 * 9.0), s * 0.5F, sh1, sh1 * 0.94F, sh1 * 0.9F, fade, near0, near1);
            }
        }
        MeshDraw.draw(b);
    }

    /**
     * Glowing streams falling down over the rim, each of a different length,
     * fading out toward their lower end.
     */
    private static void falls(Matrix4f m, Vec3 viewer, float fade, float near0, float near1, boolean wholeRing) {
        int sectors = LowPerf.on() ? 48 : 96;
        SpaceSkyRenderer.additive();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, GLOW);
        BufferBuilder b = Tesselator.getInstance().begin(
                VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        for (int s = 0; s < sectors; s++) {
            double t0 = s * Math.PI * 2 / sectors, t1 = (s + 1) * Math.PI * 2 / sectors;
            double r0 = rim(s, sectors) + 6.0, r1 = rim(s + 1, sectors) + 6.0;
            // A fixed pseudo-random length per sector, between 40 and 260 blocks, so the falls
            // don't flicker between frames.
            double len = 150.0 + 110.0 * Math.sin(s * 1.7) * Math.sin(s * 0.37 + 1.0);
            float a = 0.42F * fade;
            vertex(b, m, viewer, Math.cos(t0) * r0, 100.0, Math.sin(t0) * r0, 0.5F, 0.5F, 0.55F, 0.9F, 1.0F, a, near0, near1);
            vertex(b, m, viewer, Math.cos(t1) * r1, 100.0, Math.sin(t1) * r1, 0.5F, 0.5F, 0.55F, 0.9F, 1.0F, a, near0, near1);
            // The lower end has alpha 0, so each stream fades out along its length.
            vertex(b, m, viewer, Math.cos(t1) * r1, 100.0 - len, Math.sin(t1) * r1, 0.5F, 1.0F, 0.4F, 0.75F, 1.0F, 0.0F, near0, near1);
            vertex(b, m, viewer, Math.cos(t0) * r0, 100.0 - len, Math.sin(t0) * r0, 0.5F, 1.0F, 0.4F, 0.75F, 1.0F, 0.0F, near0, near1);
        }
        MeshDraw.draw(b);
        RenderSystem.defaultBlendFunc();
    }
}
