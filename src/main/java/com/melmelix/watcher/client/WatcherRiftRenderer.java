package com.melmelix.watcher.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.watcher.WatcherRiftEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public class WatcherRiftRenderer extends EntityRenderer<WatcherRiftEntity> {

    static final ResourceLocation COSMOS   = MelmeLixMod.id("textures/entity/watcher/cosmos.png");
    static final ResourceLocation REALITIES = MelmeLixMod.id("textures/entity/watcher/realities.png");

    private static final int FULL = 0xF000F0;

    public WatcherRiftRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0f;
    }

    @Override
    public ResourceLocation getTextureLocation(WatcherRiftEntity e) { return COSMOS; }

    // ---------------- deterministic helpers ----------------

    /** Stable 0..1 hash so every shard/particle picks the same traits each frame. */
    static float hash(int a, int b) {
        // Both inputs are mixed with odd multipliers and xor-shifted, so the result depends only
        // on (a, b). Taking the low 16 bits maps it to 0..1, both ends included.
        int h = a * 0x45d9f3b ^ b * 0x27d4eb2d;
        h ^= h >>> 15;
        h *= 0x2c1b3c6d;
        h ^= h >>> 12;
        return (h & 0xFFFF) / 65535.0f;
    }

    // =================================================================
    // dispatch
    // =================================================================

    @Override
    public void render(WatcherRiftEntity e, float yaw, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        float t = e.tickCount + partial;
        float open = e.openness(partial);
        float half = e.halfSize();

        pose.pushPose();
        // Everything is drawn in the rift's own plane, turned to face the entity's yaw.
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        switch (e.kind()) {
            case 0 -> ripple(pose, buffers, t, open, half);
            case 1 -> wall(e, pose, buffers, t, open, half, partial);
            default -> portal(pose, buffers, t, open, half);
        }
        pose.popPose();
        super.render(e, yaw, partial, pose, buffers, light);
    }

    // =================================================================
    // primitives
    // =================================================================

    /** Textured quad. u0,v0 = top-left, u1,v1 = bottom-right. */
    private static void tquad(VertexConsumer vc, PoseStack.Pose p,
                              float x0, float y0, float x1, float y1, float dz,
                              float u0, float v0, float u1, float v1, int argb) {
        int a = (argb >>> 24) & 0xFF, r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        vc.addVertex(p.pose(), x0, y0, dz).setColor(r, g, b, a).setUv(u0, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(p, 0, 0, 1);
        vc.addVertex(p.pose(), x1, y0, dz).setColor(r, g, b, a).setUv(u1, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(p, 0, 0, 1);
        vc.addVertex(p.pose(), x1, y1, dz).setColor(r, g, b, a).setUv(u1, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(p, 0, 0, 1);
        vc.addVertex(p.pose(), x0, y1, dz).setColor(r, g, b, a).setUv(u0, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(p, 0, 0, 1);
    }

    /**
     * A textured disc, UV-mapped from local position so a texture can be scrolled
     * across the face. {@code scale} controls how many tiles span the disc.
     */
    private static void cosmosDisc(VertexConsumer vc, PoseStack.Pose p, float r, float dz,
                                   float su, float sv, float scale, int argb) {
        final int seg = LowPerf.on() ? 20 : 40;
        int a = (argb >>> 24) & 0xFF, rr = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        for (int i = 0; i < seg; i++) {
            // The angle is computed from i each time rather than stepped, so the last segment
            // closes exactly at TAU with no rounding seam.
            float a0 = TAU * i / seg, a1 = TAU * (i + 1) / seg;
            float x0 = Mth.cos(a0) * r, y0 = Mth.sin(a0) * r;
            float x1 = Mth.cos(a1) * r, y1 = Mth.sin(a1) * r;
            // Each wedge is sent as a quad with the centre repeated, because the buffer takes four
            // vertices per primitive.
            float[][] pts = {{0, 0}, {x0, y0}, {x1, y1}, {0, 0}};
            for (float[] q : pts) {
                // UV from position: center = (su..), edge scaled by `scale`
                float u = q[0] * scale + su, v = -q[1] * scale + sv;
                vc.addVertex(p.pose(), q[0], q[1], dz).setColor(rr, g, b, a).setUv(u, v)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(FULL).setNormal(p, 0, 0, 1);
            }
        }
    }

    private static final float TAU = (float) (Math.PI * 2.0);

    private static void vtx(VertexConsumer vc, Matrix4f m, float x, float y, float z,
                            float r, float g, float b, float a) {
        // Alpha is clamped and multiplied into the RGB while the written alpha stays 1. The glow
        // pass therefore reads colour intensity as brightness, and zero-alpha edges come out
        // black.
        float k = Mth.clamp(a, 0, 1);
        // Only the emissive glow type takes UV, overlay, light and normal. The plain path writes
        // position and colour alone, so the two must match the vertex format of the buffer in use.
        if (LateGlow.emissive()) {
            vc.addVertex(m, x, y, z).setColor(r * k, g * k, b * k, 1f)
                    .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(FULL).setNormal(0, 0, 1);
        } else {
            vc.addVertex(m, x, y, z).setColor(r * k, g * k, b * k, 1f);
        }
    }

    /** A flat ring band in plane z=dz that fades to transparent at its inner and outer edges. */
    static void ring(VertexConsumer vc, Matrix4f m, float r, float w, float dz,
                     float cr, float cg, float cb, float a, float sx, float sy) {
        final int seg = LowPerf.on() ? 24 : 48;
        for (int i = 0; i < seg; i++) {
            float a0 = TAU * i / seg, a1 = TAU * (i + 1) / seg;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // The inner radius is clamped at 0 so a band wider than its radius does not turn
            // inside out.
            float ri = Math.max(0, r - w), ro = r + w;
            // inner transparent -> core bright -> outer transparent
            vtx(vc, m, c0 * ri * sx, s0 * ri * sy, dz, cr, cg, cb, 0);
            vtx(vc, m, c1 * ri * sx, s1 * ri * sy, dz, cr, cg, cb, 0);
            vtx(vc, m, c1 * r  * sx, s1 * r  * sy, dz, cr, cg, cb, a);
            vtx(vc, m, c0 * r  * sx, s0 * r  * sy, dz, cr, cg, cb, a);
            vtx(vc, m, c0 * r  * sx, s0 * r  * sy, dz, cr, cg, cb, a);
            vtx(vc, m, c1 * r  * sx, s1 * r  * sy, dz, cr, cg, cb, a);
            vtx(vc, m, c1 * ro * sx, s1 * ro * sy, dz, cr, cg, cb, 0);
            vtx(vc, m, c0 * ro * sx, s0 * ro * sy, dz, cr, cg, cb, 0);
        }
    }

    /** A line segment as a feathered quad (core bright, edges transparent) in plane z=dz. */
    static void line(VertexConsumer vc, Matrix4f m, float x0, float y0, float x1, float y1,
                     float w, float dz, float cr, float cg, float cb, float a) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = Mth.sqrt(dx * dx + dy * dy);
        // A segment shorter than 1e-4 has no usable direction, and dividing by its length would
        // blow up, so nothing is drawn.
        if (len < 1e-4f) return;
        // The width w is the offset to each side, so the full feathered band is 2w across.
        float nx = -dy / len * w, ny = dx / len * w; // perpendicular
        // outer edges fade to transparent, center bright
        vtx(vc, m, x0 - nx, y0 - ny, dz, cr, cg, cb, 0);
        vtx(vc, m, x1 - nx, y1 - ny, dz, cr, cg, cb, 0);
        vtx(vc, m, x1, y1, dz, cr, cg, cb, a);
        vtx(vc, m, x0, y0, dz, cr, cg, cb, a);
        vtx(vc, m, x0, y0, dz, cr, cg, cb, a);
        vtx(vc, m, x1, y1, dz, cr, cg, cb, a);
        vtx(vc, m, x1 + nx, y1 + ny, dz, cr, cg, cb, 0);
        vtx(vc, m, x0 + nx, y0 + ny, dz, cr, cg, cb, 0);
    }

    /** A filled triangular shard with a brighter edge, in plane z=dz. */
    static void shard(VertexConsumer vc, Matrix4f m, float[] p, float dz, float fill, float edge) {
        // fill
        vtx(vc, m, p[0], p[1], dz, 0.7f, 0.82f, 1f, fill);
        vtx(vc, m, p[2], p[3], dz, 0.7f, 0.82f, 1f, fill);
        vtx(vc, m, p[4], p[5], dz, 0.7f, 0.82f, 1f, fill);
        // The third corner is repeated to form a degenerate quad for the fill. Only two of the
        // three edges get an outline, and the second is dimmer.
        vtx(vc, m, p[4], p[5], dz, 0.7f, 0.82f, 1f, fill);
        // bright feathered outline via two line segments
        line(vc, m, p[0], p[1], p[2], p[3], 0.035f, dz, 0.9f, 0.95f, 1f, edge);
        line(vc, m, p[2], p[3], p[4], p[5], 0.035f, dz, 0.9f, 0.95f, 1f, edge * 0.6f);
    }

    /** Defers an emissive overlay to LateGlow's late pass, if it is deferring. */
    private static void glow(PoseStack pose, LateGlow.Drawer d) {
        // If the late pass is not deferring, the glow layer is skipped entirely rather than drawn
        // now.
        if (LateGlow.deferring()) LateGlow.defer(pose.last(), d);
    }

    // =================================================================
    // ripple
    //   A hole into a scrolling nebula, ringed by expanding ripples and
    //   glinting shards. All in the disc's own plane (Z=0).
    // =================================================================

    private void ripple(PoseStack pose, MultiBufferSource buffers, float t, float open, float half) {
        // Below 0.05 the hole is too small to show, so both the cosmos disc and its rim are
        // skipped.
        float r = half * open;

        // ---- the rift into the cosmos ----
        if (r > 0.05f) {
            VertexConsumer vc = LateGlow.sorted(buffers,
                    RenderType.entityTranslucentEmissive(COSMOS));
            cosmosDisc(vc, pose.last(), r, 0f, t * 0.0015f, t * 0.0007f, 0.12f, 0xFFFFFFFF);
            // second, tinted and faster-scrolling cosmos layer over the first for parallax
            cosmosDisc(vc, pose.last(), r * 0.995f, 0.01f,
                    -t * 0.003f, t * 0.002f, 0.22f, 0x90B8C8FF);
        }

        // ---- everything that catches the light ----
        final float k = open;
        glow(pose, (ps, b) -> {
            Matrix4f m = ps.last().pose();
            VertexConsumer vc = b.getBuffer(LateGlow.glowType());

            // sweeping band ripples
            int rings = LowPerf.on() ? 3 : 6;
            for (int i = 0; i < rings; i++) {
                // Each ring is phase-offset by i/rings and wrapped to 0..1. As f grows the ring
                // widens from 0.4 to 1.9 half-sizes and fades to 0.
                float f = ((t * 0.018f) + i / (float) rings) % 1f;
                float rr = half * (0.4f + f * 1.5f);
                ring(vc, m, rr, 0.10f + f * 0.12f, 0.02f,
                        0.75f, 0.88f, 1f, (1f - f) * 0.45f * (0.3f + 0.7f * k), 1f, 1f);
            }

            // rift rim
            if (r > 0.05f) {
                ring(vc, m, r, 0.16f, 0.03f, 0.85f, 0.92f, 1f, 0.9f, 1f, 1f);
                ring(vc, m, r * 1.05f, 0.45f, 0.02f, 0.45f, 0.55f, 1f, 0.35f, 1f, 1f);
            }

            // -------- shards of the surrounding world --------
            int n = LowPerf.on() ? 9 : 18;
            for (int i = 0; i < n; i++) {
                // each shard owns a slice of the ring and drifts slowly around it
                float ang = TAU * i / n + t * 0.004f * (hash(i, 1) - 0.5f);
                // While closed (k=0) the shards sit at half radius, and they move out to full
                // radius as the rift opens.
                float rad = half * (1.05f + 0.45f * hash(i, 2)) * (0.5f + 0.5f * k);
                float len = half * (0.25f + 0.3f * hash(i, 3));
                float wid = len * 0.45f;

                // a fixed triangular silhouette (jagged, like broken glass)
                float cx = Mth.cos(ang) * rad, cy = Mth.sin(ang) * rad;
                float nxv = -Mth.sin(ang), nyv = Mth.cos(ang);      // tangent
                float txv = Mth.cos(ang),  tyv = Mth.sin(ang);      // radial
                float[] tri = {
                        cx + txv * len * 0.5f,            cy + tyv * len * 0.5f,            // tip
                        cx + nxv * wid - txv * len * 0.5f, cy + nyv * wid - tyv * len * 0.5f,
                        cx - nxv * wid * 0.6f - txv * len * 0.4f,
                        cy - nyv * wid * 0.6f - tyv * len * 0.4f
                };
                // pulsing glint, offset per shard
                float glint = 0.5f + 0.5f * Mth.sin(t * 0.12f + i * 1.9f);
                float fill = 0.07f * k;
                float edge = (0.25f + 0.55f * glint) * k;
                shard(vc, m, tri, 0.04f, fill, edge);
            }
        });
    }

    // =================================================================
    // wall
    //   A sheet showing one scene of the reality texture. At shatter it
    //   breaks into triangular fragments that fly off, tumble and fade,
    //   then the whole sheet fades back in.
    // =================================================================

    private void wall(WatcherRiftEntity e, PoseStack pose, MultiBufferSource buffers,
                      float t, float open, float hw, float partial) {
        float hh = hw * 1.5f;
        float since = e.sinceShatter(partial);

        // floorMod keeps a negative scene index within 0..7. The texture holds a 4x2 grid of
        // scenes, each a quarter wide and half tall; scene 5 gives u0 = 0.25, v0 = 0.5.
        int scene = Math.floorMod(e.scene(), 8);
        float u0 = (scene % 4) / 4f, v0 = (scene / 4) / 2f, du = 0.25f, dv = 0.5f;

        final float cy = 0f; // rift plane centred on the entity

        // Before any shatter (since < 0) the sheet is fully shown. After one, it stays hidden for
        // 40 ticks and eases back in over the next 40: since=60 gives smooth(0.5) = 0.5.
        float whole = since < 0 ? 1f : smooth((since - 40) / 40f);

        // ---- the whole texture, while it's still a wall ----
        if (whole > 0.01f) {
            VertexConsumer vc = LateGlow.sorted(buffers,
                    RenderType.entityTranslucentEmissive(REALITIES));
            int a = (int) (255 * whole * open);
            float drift = 0.012f * Mth.sin(t * 0.01f);
            tquad(vc, pose.last(), -hw, cy - hh, hw, cy + hh, 0f,
                    u0 + drift, v0, u0 + du + drift, v0 + dv, (a << 24) | 0xF0F0FF);
        }

        // ---- fragments drifting off the wall ----
        if (since >= 0 && since < 40) {
            VertexConsumer vc = LateGlow.sorted(buffers,
                    RenderType.entityTranslucentEmissive(REALITIES));
            int nx = LowPerf.on() ? 4 : 6;
            int ny = LowPerf.on() ? 6 : 9;
            float fade = 1f - since / 40f;

            for (int i = 0; i < nx; i++) {
                for (int j = 0; j < ny; j++) {
                    // Each grid cell is split along its diagonal into two triangles; half 0 takes
                    // the lower-right corner and half 1 the upper-left, so together they tile the
                    // cell with no gap.
                    for (int half = 0; half < 2; half++) {
                        float x0 = -hw + (2f * hw) * i / nx;
                        float x1 = -hw + (2f * hw) * (i + 1) / nx;
                        float y0 = -hh + (2f * hh) * j / ny;
                        float y1 = -hh + (2f * hh) * (j + 1) / ny;
                        float cx = (x0 + x1) / 2f, cyp = (y0 + y1) / 2f;
                        // Per-triangle hash seed: i*31+j keeps cells distinct while ny stays below
                        // 31, and the *2+half gives each triangle of a cell its own traits.
                        int idn = (i * 31 + j) * 2 + half;

                        // fragments farther from the centre fly furthest; they also fall and spin
                        float sp = 0.06f + 0.14f * hash(idn, 7);
                        float ox = cx / hw * since * sp * 1.4f + (hash(idn, 8) - 0.5f) * since * 0.05f;
                        // The since*since term adds a fall that speeds up over time. At since=40
                        // it drops 1.44 below the cell's straight-line path.
                        float oy = cyp / hh * since * sp + (hash(idn, 9) - 0.5f) * since * 0.05f - since * since * 0.0009f;
                        float oz = -since * (0.1f + 0.25f * hash(idn, 10));
                        float spin = since * (hash(idn, 11) - 0.5f) * 0.35f;

                        pose.pushPose();
                        pose.translate(cx + ox, cyp + oy, oz);
                        pose.mulPose(Axis.ZP.rotation(spin));
                        pose.mulPose(Axis.YP.rotation(spin * 0.7f));

                        PoseStack.Pose p = pose.last();
                        // two triangles for this cell, in local space
                        float lx0 = x0 - cx, ly0 = y0 - cyp, lx1 = x1 - cx, ly1 = y1 - cyp;
                        float[][] tri = half == 0
                                ? new float[][]{{lx0, ly0}, {lx1, ly0}, {lx1, ly1}}
                                : new float[][]{{lx0, ly0}, {lx1, ly1}, {lx0, ly1}};

                        int a = (int) (230 * fade);
                        for (int q = 0; q < 4; q++) {
                            // Quads are fed four vertices, so a triangle repeats its last corner
                            // (index 2) as the fourth and collapses into a degenerate quad.
                            float[] c = tri[Math.min(q, 2)];
                            // UV from the fragment's original position on the wall
                            float uu = u0 + du * ((c[0] + cx + hw) / (2f * hw));
                            // V is flipped because texture v grows downward while y grows upward.
                            float vv = v0 + dv * (1f - (c[1] + cyp + hh) / (2f * hh));
                            vc.addVertex(p.pose(), c[0], c[1], 0f)
                                    .setColor(235, 240, 255, a)
                                    .setUv(uu, vv)
                                    .setOverlay(OverlayTexture.NO_OVERLAY)
                                    .setLight(FULL).setNormal(p, 0, 0, 1);
                        }
                        pose.popPose();
                    }
                }
            }
        }

        // ---- everything that catches the light ----
        final float o = open;
        glow(pose, (ps, b) -> {
            Matrix4f m = ps.last().pose();
            VertexConsumer vc = b.getBuffer(LateGlow.glowType());

            // The frame stays lit while the sheet is whole, and after a shatter it fades out over
            // 12 ticks: since=6 gives a factor of 0.5.
            float emberA = (0.55f + 0.15f * Mth.sin(t * 0.07f)) * o
                    * Math.max(whole, since >= 0 && since < 12 ? 1f - since / 12f : 0f);

            // frame
            line(vc, m, -hw, -hh, hw, -hh, 0.10f, 0.02f, 0.7f, 0.85f, 1f, emberA);
            line(vc, m,  hw, -hh, hw,  hh, 0.10f, 0.02f, 0.7f, 0.85f, 1f, emberA);
            line(vc, m,  hw,  hh, -hw, hh, 0.10f, 0.02f, 0.7f, 0.85f, 1f, emberA);
            line(vc, m, -hw,  hh, -hw, -hh, 0.10f, 0.02f, 0.7f, 0.85f, 1f, emberA);

            // cracks across the intact sheet
            if (whole > 0.5f) {
                float k = 0.16f * whole * o;
                line(vc, m, -hw, -hh * 0.2f, hw * 0.3f,  hh,        0.05f, 0.02f, 0.8f, 0.9f, 1f, k);
                line(vc, m,  hw * 0.3f,  hh, hw, -hh * 0.45f,        0.05f, 0.02f, 0.8f, 0.9f, 1f, k);
                line(vc, m, -hw * 0.6f, -hh, hw * 0.1f, -hh * 0.1f,  0.05f, 0.02f, 0.8f, 0.9f, 1f, k * 0.8f);
                // a faint moving glint across the surface
                float s = ((t * 0.006f) % 1.6f) - 0.3f;
                float sx = -hw + s * (2f * hw);
                line(vc, m, sx - hw * 0.25f, -hh, sx + hw * 0.25f, hh, hw * 0.12f, 0.025f,
                        0.9f, 0.95f, 1f, 0.22f * whole * o);
            }

            // ---- an expanding, fading ring after the shatter ----
            if (since >= 30 && since < 90) {
                float f = (since - 30) / 60f;
                float rr = hw * (0.2f + f * 1.2f);
                ring(vc, m, rr, 0.2f, 0.03f, 0.8f, 0.9f, 1f, (1f - f) * 0.6f, 1f, 1.5f);
            }
        });
    }

    // =================================================================
    // portal
    //   A textured doorway into the cosmos with a scrolling parallax inner
    //   layer and softly breathing rings.
    // =================================================================

    private void portal(PoseStack pose, MultiBufferSource buffers, float t, float open, float hw) {
        float hh = hw * 1.5f;

        // the cosmos doorway itself — translucent depth layer
        VertexConsumer vc = LateGlow.sorted(buffers,
                RenderType.entityTranslucentEmissive(COSMOS));
        // Opacity follows openness. The inner layer gets 55% of it and its own UV rate and
        // direction, which gives the parallax.
        int a = (int) (255 * open);
        float s = t * 0.004f;
        // outer layer, scrolling one way
        tquad(vc, pose.last(), -hw, -hh, hw, hh, 0f, s, s * 0.5f, s + 0.9f, s * 0.5f + 1.35f, (a << 24) | 0xFFFFFF);
        // inner parallax layer, a different scale + direction → depth
        tquad(vc, pose.last(), -hw * 0.98f, -hh * 0.98f, hw * 0.98f, hh * 0.98f, 0.01f,
                -s * 2f, s, -s * 2f + 1.6f, s + 2.4f, (((int) (a * 0.55f)) << 24) | 0xC8B8FF);

        // the aura — flat rings and frame, deferred to the glow pass
        final float o = open;
        glow(pose, (ps, b) -> {
            Matrix4f m = ps.last().pose();
            VertexConsumer g = b.getBuffer(LateGlow.glowType());

            // breathing silver rings, nested, fading outward
            for (int i = 0; i < 5; i++) {
                // Each ring is 0.9 of its radius in width, so neighbouring rings overlap into a
                // soft fill.
                float rr = hw * (0.15f + 0.12f * i);
                ring(g, m, rr, rr * 0.9f, 0.02f, 0.85f, 0.9f, 1f,
                        (0.30f - i * 0.05f) * o * (0.8f + 0.2f * Mth.sin(t * 0.1f)), 1f, 1.5f);
            }
            // slow pulses travelling inward
            int rings = LowPerf.on() ? 3 : 5;
            for (int i = 0; i < rings; i++) {
                // f is reversed so that radius shrinks over time, making the pulses travel inward,
                // and they brighten as they near the centre.
                float f = 1f - ((t * 0.02f) + i / (float) rings) % 1f;
                float rr = hw * (0.30f + 0.9f * f);
                ring(g, m, rr, 0.12f, 0.03f, 0.7f, 0.8f, 1f, (1f - f) * 0.5f * o, 1f, 1.5f);
            }
            // frame
            line(g, m, -hw, -hh, hw, -hh, 0.14f, 0.02f, 0.85f, 0.9f, 1f, 0.9f * o);
            line(g, m,  hw, -hh, hw,  hh, 0.14f, 0.02f, 0.85f, 0.9f, 1f, 0.9f * o);
            line(g, m,  hw,  hh, -hw, hh, 0.14f, 0.02f, 0.85f, 0.9f, 1f, 0.9f * o);
            line(g, m, -hw,  hh, -hw, -hh, 0.14f, 0.02f, 0.85f, 0.9f, 1f, 0.9f * o);
        });
    }

    /**
     * Smoothstep: the input is clamped to 0..1 and eased, with zero slope at both ends.
     */
    static float smooth(float t) {
        t = Mth.clamp(t, 0f, 1f);
        return t * t * (3f - 2f * t);
    }
}
