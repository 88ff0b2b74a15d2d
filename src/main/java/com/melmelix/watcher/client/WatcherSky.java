/*
 * Draws the sky for one zone and tints its lightmap, with a boolean choosing between a living look
 * and a dead look. In the living look, sky draws stars, three turning nebula sprites, an additive
 * horizon band and flaring glints; in the dead look it draws a dim band, a hazy sun and a moon
 * sprite. SkyDraw supplies the direction vectors, sprites and discs, while band and glow fill a
 * vertex buffer and hand it to MeshDraw. Additive blending is set before the band and glow helpers
 * run and is restored with defaultBlendFunc afterwards. lightmap rewrites the passed colour in
 * place from a texel's sky and block light.
 */
package com.melmelix.watcher.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.SkyDraw;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** The Dead Earth's environment drawn over the shared {@link SkyDraw} primitives. */
public final class WatcherSky {
    private WatcherSky() {}

    private static final ResourceLocation NEBULA_A = MelmeLixMod.id("textures/environment/watcher/nebula_a.png");
    private static final ResourceLocation NEBULA_B = MelmeLixMod.id("textures/environment/watcher/nebula_b.png");
    private static final ResourceLocation MOON = MelmeLixMod.id("textures/environment/watcher/broken_moon.png");

    /** {@code dead} swaps the starry nebula night for a dim sky with a hazy sun and the broken moon. */
    public static void sky(Matrix4f m, float[][] stars, boolean dead, float time) {
        if (!dead) {
            SkyDraw.stars(m, stars, 1f);
            // Scaling time this far down makes the nebulae drift slowly; the third layer uses 0.6
            // of it, so it lags behind the other two.
            float twirl = time * 0.00008f;
            // Three slowly turning nebula layers
            SkyDraw.sprite(m, NEBULA_A, SkyDraw.dir(-1.2f + twirl, 0.42f).mul(94f), 78f, 1f, 1f, 1f, 0.85f);
            SkyDraw.sprite(m, NEBULA_B, SkyDraw.dir(1.7f + twirl, 0.18f).mul(93f), 64f, 1f, 1f, 1f, 0.75f);
            SkyDraw.sprite(m, NEBULA_A, SkyDraw.dir(3.4f + twirl * 0.6f, 0.75f).mul(92f), 52f, 0.7f, 0.8f, 1f, 0.45f);
            // Additive glow band above the horizon
            RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
            // With the SRC_ALPHA, ONE blend set above, the band adds light instead of covering
            // what is already drawn.
            band(m, -0.05f, 0.12f, new float[] {0.36f, 0.24f, 0.62f}, 0.32f); // void-indigo
            // A few glints that flare up in turn
            for (int i = 0; i < 6; i++) {
                // Each glint's phase is offset by 2.3, so they peak at different times; a glint
                // shows only while the sine is above 0.55.
                float tw = Mth.sin(time * 0.05f + i * 2.3f);
                if (tw > 0.55f) {
                    // i % 3 cycles the elevation through 0.08, 0.25 and 0.42.
                    Vector3f at = SkyDraw.dir(i * 1.07f + 0.3f, 0.08f + (i % 3) * 0.17f).mul(95f);
                    // At the peak tw = 1, the excess is 0.45, giving radius 3 + 1.8 = 4.8 and
                    // alpha 0.63.
                    glow(m, at, 3f + 4f * (tw - 0.55f), new float[] {0.85f, 0.90f, 1f}, (tw - 0.55f) * 1.4f);
                }
            }
            // The blend is restored before returning so later drawing is not additive.
            RenderSystem.defaultBlendFunc();
            return;
        }

        // The dead sky: no nebulae, only a faint horizon band and a hazy sun
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        band(m, 0f, 0.08f, new float[] {0.55f, 0.20f, 0.10f}, 0.30f); // the horizon bled out
        Vector3f sun = SkyDraw.dir(0.6f, 0.42f).mul(96f);              // the sun's halo
        glow(m, sun, 26f, new float[] {0.62f, 0.52f, 0.36f}, 0.30f);
        RenderSystem.defaultBlendFunc();
        // The core disc is drawn after the default blend is restored, so it is blended normally
        // over the additive halo.
        SkyDraw.disc(m, sun, 5.5f, new float[] {0.78f, 0.70f, 0.56f}); // its core through the haze
        // …and the broken moon
        SkyDraw.sprite(m, MOON, SkyDraw.dir(-2.3f, 0.55f).mul(95f), 30f, 0.86f, 0.82f, 0.78f, 1f);
    }

    /** Tints a lightmap texel: sky-lit texels without block light are shaded, the dead variant
     *  is also desaturated toward grey and darkened further. */
    public static void lightmap(boolean dead, int pixelX, int pixelY, Vector3f c) {
        // Dividing by 15 maps texel indices 0..15 onto 0..1 light levels.
        float sky = pixelY / 15f;
        float block = pixelX / 15f;
        if (!dead) {
            // Mild shade, pushed toward blue
            float shade = 0.25f * sky * (1f - block);
            // Under full sky with no block light, shade is 0.25, which scales red by 0.775, green
            // by 0.7 and blue by 0.925 before adding a small lift. Only blue is clamped to 1.
            c.set(c.x * (1f - shade * 0.9f) + 0.05f * sky,
                    c.y * (1f - shade * 1.2f) + 0.02f * sky,
                    Math.min(1f, c.z * (1f - shade * 0.3f) + 0.10f * sky));
            return;
        }
        // Desaturate toward grey and darken
        float shade = 0.34f * sky * (1f - block);
        // The lerp moves each channel 35% of the way toward this mean. Under full sky, a shade of
        // 0.34 then scales red by 0.728, green by 0.694 and blue by 0.66.
        float grey = (c.x + c.y + c.z) / 3f;
        c.set(
                Mth.lerp(0.35f, c.x, grey) * (1f - shade * 0.80f) + 0.03f * sky,
                Mth.lerp(0.35f, c.y, grey) * (1f - shade * 0.90f) + 0.02f * sky,
                Mth.lerp(0.35f, c.z, grey) * (1f - shade) + 0.01f * sky);
    }

    private static void band(Matrix4f m, float yLow, float yHigh, float[] rgb, float alpha) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        int seg = 48;
        float r = 98f;
        for (int i = 0; i < seg; i++) {
            float a0 = (float) (Math.PI * 2) * i / seg;
            float a1 = (float) (Math.PI * 2) * (i + 1) / seg;
            Vector3f p0 = SkyDraw.dir(a0, yLow).mul(r);
            Vector3f p1 = SkyDraw.dir(a1, yLow).mul(r);
            Vector3f q1 = SkyDraw.dir(a1, yHigh).mul(r);
            Vector3f q0 = SkyDraw.dir(a0, yHigh).mul(r);
            // The lower edge carries the full alpha and the upper edge alpha 0, so each quad fades
            // upward.
            b.addVertex(m, p0.x, p0.y, p0.z).setColor(rgb[0], rgb[1], rgb[2], alpha);
            b.addVertex(m, p1.x, p1.y, p1.z).setColor(rgb[0], rgb[1], rgb[2], alpha);
            b.addVertex(m, q1.x, q1.y, q1.z).setColor(rgb[0], rgb[1], rgb[2], 0f);
            b.addVertex(m, q0.x, q0.y, q0.z).setColor(rgb[0], rgb[1], rgb[2], 0f);
        }
        MeshDraw.draw(b);
    }

    private static void glow(Matrix4f m, Vector3f c, float radius, float[] rgb, float alpha) {
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        BufferBuilder b = Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLE_FAN, DefaultVertexFormat.POSITION_COLOR);
        Vector3f n = new Vector3f(c).normalize();
        // The reference axis must not be near-parallel to n; otherwise the cross product below
        // collapses toward zero near the zenith or nadir.
        Vector3f up = Math.abs(n.y) > 0.95f ? new Vector3f(1f, 0f, 0f) : new Vector3f(0f, 1f, 0f);
        // right and upv span the plane perpendicular to the direction of c, so the disc faces the
        // origin.
        Vector3f right = up.cross(n, new Vector3f()).normalize();
        Vector3f upv = n.cross(right, new Vector3f()).normalize();
        // Only the centre carries alpha, clamped to 0..1; the rim vertices get 0, which gives a
        // radial falloff.
        b.addVertex(m, c.x, c.y, c.z).setColor(rgb[0], rgb[1], rgb[2], Mth.clamp(alpha, 0f, 1f));
        // i runs to 24 inclusive, so the last rim vertex repeats the first and closes the fan.
        for (int i = 0; i <= 24; i++) {
            float a = (float) (Math.PI * 2) * i / 24;
            Vector3f p = new Vector3f(c)
                    .add(new Vector3f(right).mul(Mth.cos(a) * radius))
                    .add(new Vector3f(upv).mul(Mth.sin(a) * radius));
            b.addVertex(m, p.x, p.y, p.z).setColor(rgb[0], rgb[1], rgb[2], 0f);
        }
        MeshDraw.draw(b);
    }
}
