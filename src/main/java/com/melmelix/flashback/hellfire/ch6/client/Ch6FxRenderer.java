package com.melmelix.flashback.hellfire.ch6.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.flashback.hellfire.ch6.Ch6FxEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

/**
 * Renders a {@link Ch6FxEntity} as additive, textureless shapes drawn with
 * {@code RenderType.lightning()}. The shape is picked by the entity's kind;
 * all animation is computed from the entity's age.
 */
public class Ch6FxRenderer extends EntityRenderer<Ch6FxEntity> {

    /**
     * Effect shapes are thin glowing geometry with no footprint, so the ground shadow is turned
     * off.
     */
    public Ch6FxRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.0f;
    }

    @Override
    public boolean shouldRender(Ch6FxEntity e, Frustum frustum,
                                double camX, double camY, double camZ) {
        // Ignores the frustum; only culls by kind and a 256-block distance.
        return e.kind() >= 0 && e.distanceToSqr(camX, camY, camZ) < 256.0 * 256.0;
    }

    @Override
    public void render(Ch6FxEntity e, float yaw, float pt, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        // The shadow-pass check keeps additive shapes out of shader shadow maps; a negative kind
        // means nothing is drawn, matching shouldRender.
        if (ShaderCompat.shadowPass() || e.kind() < 0) return;
        int kind = e.kind();
        int rgb = e.rgb();
        int life = e.life();
        float size = e.size();
        float width = e.width();
        float age = e.tickCount + pt;
        // k is life progress clamped to 0..1; with life 0 or less it stays 0, so growth and fade
        // driven by k never start. Example: age 30 of life 40 gives k = 0.75.
        float k = life > 0 ? Mth.clamp(age / life, 0f, 1f) : 0f;
        boolean low = LowPerf.on();
        pose.pushPose();
        // Shapes are built in entity space and turned to the entity's yaw.
        pose.mulPose(Axis.YP.rotationDegrees(-e.getYRot()));
        // All seven builders write into the same consumer, so every shape is additive and
        // untextured; unknown kinds fall through to the empty default and add no vertices.
        LateGlow.energy(pose, buffers, RenderType.lightning(), (m, vc) -> {
            switch (kind) {
                case 0 -> ring(m, vc, size, k, age, rgb, low);
                case 1 -> line(m, vc, size, width, k, age, rgb);
                case 2 -> shock(m, vc, size, width, k, rgb, low);
                case 3 -> vortex(m, vc, size, width, age, rgb, low);
                case 4 ->
                    gust(m, vc, size, width, age, rgb);
                case 5 -> twister(m, vc, size, width, age, k, rgb, low);
                case 6 -> wisp(m, vc, size, age, rgb, low);
                default -> {
                }
            }
        });
        pose.popPose();
    }

    // ---------------------------------------------------------------
    // Quad helpers: colour channels, flat quads on y=h, upright walls.
    // ---------------------------------------------------------------

    private static float r(int rgb) {
        return ((rgb >> 16) & 0xFF) / 255f;
    }

    private static float g(int rgb) {
        return ((rgb >> 8) & 0xFF) / 255f;
    }

    private static float b(int rgb) {
        return (rgb & 0xFF) / 255f;
    }

    /**
     * Emits the quad twice, once in each winding, so it is seen from above and below regardless of
     * back-face culling. The corners must go round the quad in order, not criss-cross.
     */
    private static void flat(Matrix4f m, VertexConsumer vc, float h,
                             float x0, float z0, float x1, float z1, float x2, float z2,
                             float x3, float z3, int rgb, float a) {
        float cr = r(rgb), cg = g(rgb), cb = b(rgb);
        vc.addVertex(m, x0, h, z0).setColor(cr, cg, cb, a);
        vc.addVertex(m, x1, h, z1).setColor(cr, cg, cb, a);
        vc.addVertex(m, x2, h, z2).setColor(cr, cg, cb, a);
        vc.addVertex(m, x3, h, z3).setColor(cr, cg, cb, a);
        // The second copy starts from the last corner, reversing the winding of the first four
        // vertices.
        vc.addVertex(m, x3, h, z3).setColor(cr, cg, cb, a);
        vc.addVertex(m, x2, h, z2).setColor(cr, cg, cb, a);
        vc.addVertex(m, x1, h, z1).setColor(cr, cg, cb, a);
        vc.addVertex(m, x0, h, z0).setColor(cr, cg, cb, a);
    }

    /** One angular slice of a flat ring band. */
    private static void arc(Matrix4f m, VertexConsumer vc, float h,
                            float r0, float r1, float a0, float a1, int rgb, float a) {
        float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
        float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
        // Corners run inner-start, outer-start, outer-end, inner-end, keeping the four points in
        // order round the slice.
        flat(m, vc, h, c0 * r0, s0 * r0, c0 * r1, s0 * r1,
                c1 * r1, s1 * r1, c1 * r0, s1 * r0, rgb, a);
    }

    /** Upright double-sided wall between (x0,z0) and (x1,z1). */
    private static void wall(Matrix4f m, VertexConsumer vc, float x0, float z0,
                             float x1, float z1, float y0, float y1,
                             int rgb, float aLow, float aHigh) {
        float cr = r(rgb), cg = g(rgb), cb = b(rgb);
        // The bottom edge takes aLow and the top takes aHigh, so passing 0 for aHigh fades the
        // wall out upward.
        vc.addVertex(m, x0, y0, z0).setColor(cr, cg, cb, aLow);
        vc.addVertex(m, x1, y0, z1).setColor(cr, cg, cb, aLow);
        vc.addVertex(m, x1, y1, z1).setColor(cr, cg, cb, aHigh);
        vc.addVertex(m, x0, y1, z0).setColor(cr, cg, cb, aHigh);
        // Reverse winding of the same four corners gives the back face.
        vc.addVertex(m, x0, y1, z0).setColor(cr, cg, cb, aHigh);
        vc.addVertex(m, x1, y1, z1).setColor(cr, cg, cb, aHigh);
        vc.addVertex(m, x1, y0, z1).setColor(cr, cg, cb, aLow);
        vc.addVertex(m, x0, y0, z0).setColor(cr, cg, cb, aLow);
    }

    /** Deterministic 0..1 hash for seeded per-element variation. */
    private static float hash(int i) {
        // Integer multiply wraps on overflow, which is part of the mixing; the result depends only
        // on i, so equal seeds give equal values on every frame.
        int h = i * 739982445;
        h ^= h >>> 15;
        h *= 1540483477;
        h ^= h >>> 13;
        // Keeps the low 16 bits, so the result spans 0 to 1 inclusive.
        return (h & 0xFFFF) / 65535f;
    }

    // ---------------------------------------------------------------
    // Effect builders
    // ---------------------------------------------------------------

    /** Warning circle: dashed rotating outer ring, a checkered fill disc
     *  that grows with k, and a bright edge on the fill front. */
    private static void ring(Matrix4f m, VertexConsumer vc, float rad,
                             float k, float age, int rgb, boolean low) {
        final float h = 0.04f;
        boolean urgent = k > 0.72f;
        // Below k 0.72 the alpha holds at 0.8; above it, it flips between 1.0 and 0.55 each time
        // age*0.9 crosses a whole number, about once every 1.1 ticks.
        float flash = urgent ? (((int) (age * 0.9f)) & 1) == 0 ? 1.0f : 0.55f : 0.8f;
        int n = low ? 12 : 20;
        float turn = age * 0.03f;
        for (int i = 0; i < n; i++) {
            float a0 = turn + i * Mth.TWO_PI / n;
            // Each dash covers 62% of its slice, leaving a 38% gap.
            float a1 = a0 + Mth.TWO_PI / n * 0.62f;     // dashes with gaps
            arc(m, vc, h, rad - 0.22f, rad, a0, a1, rgb, 0.85f * flash);
        }
        // Rising fill disc, clipped to the ring.
        float fill = rad * k;
        float step = low ? 0.9f : 0.6f;
        // Enough cells to cover the radius in each direction; for example rad 3 and step 0.6 gives
        // 5, a grid of 11 by 11.
        int cells = (int) Math.ceil(rad / step);
        for (int ix = -cells; ix <= cells; ix++) {
            for (int iz = -cells; iz <= cells; iz++) {
                // Skips cells whose index sum is odd, giving the checkerboard; the & applies to
                // the sum ix + iz.
                if ((ix + iz & 1) != 0) continue;
                float cx = ix * step;
                float cz = iz * step;
                float d = Mth.sqrt(cx * cx + cz * cz);
                // Cells are kept inside both the growing fill radius and a margin 0.3 within the
                // outer ring band.
                if (d > fill || d > rad - 0.3f) continue;
                float hh = step * 0.26f;
                flat(m, vc, h, cx - hh, cz - hh, cx - hh, cz + hh,
                        cx + hh, cz + hh, cx + hh, cz - hh, rgb,
                        (0.28f + 0.3f * k) * flash);
            }
        }
        // Bright edge on the fill front.
        if (fill > 0.3f) {
            int t = low ? 16 : 28;
            for (int i = 0; i < t; i++) {
                float a0 = i * Mth.TWO_PI / t;
                float a1 = (i + 1) * Mth.TWO_PI / t;
                arc(m, vc, h + 0.01f, fill - 0.10f, fill, a0, a1,
                        0xFFFFFF, 0.5f * flash);
            }
        }
    }

    /** Warning line: marching dashed edge rails and centerline chevrons
     *  that reach further as k grows. */
    private static void line(Matrix4f m, VertexConsumer vc, float len,
                             float width, float k, float age, int rgb) {
        final float h = 0.04f;
        float hw = width / 2f;
        boolean urgent = k > 0.72f;
        float flash = urgent ? (((int) (age * 0.9f)) & 1) == 0 ? 1.0f : 0.55f : 0.8f;
        // Dashed rails (marching dashes on both edges).
        float dash = 1.2f;
        // Dash phase loops every two dash lengths (2.4), so the rail pattern marches without
        // jumping.
        float run = (age * 0.25f) % (dash * 2f);
        // Starting at -run lets a dash enter partly from behind; clamping to 0..len trims dashes
        // at both ends.
        for (float z = -run; z < len; z += dash * 2f) {
            float z0 = Math.max(0f, z);
            float z1 = Math.min(len, z + dash);
            if (z1 <= z0) continue;
            flat(m, vc, h, -hw, z0, -hw + 0.2f, z0, -hw + 0.2f, z1, -hw, z1, rgb, 0.85f * flash);
            flat(m, vc, h, hw - 0.2f, z0, hw, z0, hw, z1, hw - 0.2f, z1, rgb, 0.85f * flash);
        }
        // Advancing fill chevrons on the centerline.
        float gap = 2.4f;
        float march = (age * 0.3f) % gap;
        // Chevrons reach at least 15% of the length even at k 0, and the whole length at k 1.
        for (float z = march; z < len * Math.max(0.15f, k); z += gap) {
            float w = hw * 0.7f;
            float t = 0.34f;
            // Two quads form the two arms of a chevron that meet at the centerline, with the tip
            // w*0.6 further along z.
            flat(m, vc, h, -w, z, -w, z + t, 0f, z + w * 0.6f + t, 0f, z + w * 0.6f,
                    rgb, (0.3f + 0.4f * k) * flash);
            flat(m, vc, h, 0f, z + w * 0.6f, 0f, z + w * 0.6f + t,
                    w, z + t, w, z, rgb, (0.3f + 0.4f * k) * flash);
        }
    }

    /** Shockwave: a saw-toothed ring growing outward with k and fading as it
     *  grows, with fading walls on its edge and a faint inner rim. */
    private static void shock(Matrix4f m, VertexConsumer vc, float rad,
                              float width, float k, int rgb, boolean low) {
        // Radius grows linearly with k while alpha falls to 0, so the wave is gone when it reaches
        // full size.
        float r1 = rad * k;
        float h = 0.08f;
        float a = (1f - k) * 0.9f;                       // fades as it expands
        int n = low ? 20 : 36;
        for (int i = 0; i < n; i++) {
            float a0 = i * Mth.TWO_PI / n;
            float a1 = a0 + Mth.TWO_PI / n * 0.72f;
            // Saw tooth: alternate band depth per slice.
            float tooth = (i & 1) == 0 ? width : width * 0.55f;
            // The inner radius is clamped at 0 so early, small rings do not turn inside out.
            arc(m, vc, h, Math.max(0f, r1 - tooth), r1, a0, a1, rgb, a);
            // Wall on every slice, taller on every other one.
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
            float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            // aHigh 0 fades the wall out upward; even slices are 0.35 taller than odd ones.
            wall(m, vc, c0 * r1, s0 * r1, c1 * r1, s1 * r1, h,
                    h + 0.5f + ((i & 1) == 0 ? 0.35f : 0f), rgb, a, 0f);
        }
        // Faint rim just inside the ring.
        if (r1 > width * 2f) {
            for (int i = 0; i < n; i += 2) {
                float a0 = i * Mth.TWO_PI / n + 0.1f;
                float a1 = a0 + Mth.TWO_PI / n * 0.5f;
                arc(m, vc, h, r1 - width * 2.2f, r1 - width * 1.7f, a0, a1,
                        0xFFFFFF, a * 0.4f);
            }
        }
    }

    /**
     * Vortex column: three rising spiral strands widening towards the top,
     * counter-rotating link rings around them, a thin vertical beam on the
     * centerline and a rotating dashed ring on the ground.
     */
    private static void vortex(Matrix4f m, VertexConsumer vc, float height,
                               float width, float age, int rgb, boolean low) {
        int strands = 3;
        // At least 8 segments per strand; otherwise 2.2 per block of height, or 1.2 in low-perf
        // mode.
        int steps = Math.max(8, (int) (height * (low ? 1.2f : 2.2f)));
        float rise = age * 0.09f;                 // slow upward motion
        for (int s = 0; s < strands; s++) {
            for (int i = 0; i < steps; i++) {
                // Only the fractional part of rise shifts segments, so t cycles through one
                // segment spacing and loops smoothly.
                float t = (i + (rise % 1f)) / (float) steps;
                float y = t * height;
                // Funnel profile: narrow at the bottom, widening upward,
                // with a slight wobble.
                float rad = width * (0.35f + 0.65f * t)
                        * (0.9f + 0.1f * Mth.sin(age * 0.2f + i));
                float a0 = s * Mth.TWO_PI / strands + t * 7.5f - age * 0.34f;
                float a1 = a0 + 0.42f;
                float x0 = Mth.cos(a0) * rad;
                float z0 = Mth.sin(a0) * rad;
                float x1 = Mth.cos(a1) * rad;
                float z1 = Mth.sin(a1) * rad;
                // Segment height is 1.5 to 2.9 times the spacing, so adjacent segments overlap.
                float h = height / steps * (1.5f + hash(i * 7 + s) * 1.4f);
                float fade = (1f - t * 0.7f) * (0.55f + 0.45f * hash(i * 13 + s * 3
                        + (int) (age * 0.25f)));
                // Hot lower part of the segment.
                wall(m, vc, x0, z0, x1, z1, y, y + h * 0.4f, 0xFFE9A0, fade, fade);
                // Main colour above it.
                wall(m, vc, x0, z0, x1, z1, y + h * 0.4f, y + h * 0.8f, rgb,
                        fade * 0.9f, fade * 0.8f);
                // Narrower fading tip on top.
                wall(m, vc, (x0 * 3f + x1) / 4f, (z0 * 3f + z1) / 4f,
                        (x0 + x1 * 3f) / 4f, (z0 + z1 * 3f) / 4f,
                        y + h * 0.8f, y + h * 1.25f, 0xD2300A, fade * 0.7f, 0f);
            }
        }
        // Link rings spaced up the column, alternating spin direction.
        int rings = Math.max(2, (int) (height / 4.5f));
        for (int q = 0; q < rings; q++) {
            float y = height * (q + 0.5f) / rings;
            float rad = width * (0.4f + 0.6f * (q + 0.5f) / rings) * 1.08f;
            int links = low ? 10 : 18;
            for (int i = 0; i < links; i++) {
                float a0 = i * Mth.TWO_PI / links
                        + age * (0.5f + 0.1f * q) * ((q & 1) == 0 ? 1 : -1);
                float a1 = a0 + Mth.TWO_PI / links * 0.55f;
                float x0 = Mth.cos(a0) * rad, z0 = Mth.sin(a0) * rad;
                float x1 = Mth.cos(a1) * rad, z1 = Mth.sin(a1) * rad;
                boolean flatLink = (i & 1) == 0;
                wall(m, vc, x0, z0, x1, z1,
                        y - (flatLink ? 0.07f : 0.16f),
                        y + (flatLink ? 0.07f : 0.16f),
                        0xFFC860, 0.9f, 0.9f);
            }
        }
        // Thin vertical beam on the centerline.
        float cw = Math.max(0.15f, width * 0.12f);
        // Two crossed walls make the beam visible from any yaw.
        wall(m, vc, -cw, 0f, cw, 0f, 0f, height, 0xFFF2C0, 0.75f, 0f);
        wall(m, vc, 0f, -cw, 0f, cw, 0f, height, 0xFFF2C0, 0.75f, 0f);
        // Ring on the ground.
        for (int i = 0; i < 16; i++) {
            float a0 = i * Mth.TWO_PI / 16f + age * 0.2f;
            float a1 = a0 + Mth.TWO_PI / 16f * 0.6f;
            arc(m, vc, 0.05f, width * 0.7f, width * 0.9f, a0, a1, rgb, 0.7f);
        }
    }

    /**
     * Gust: a bowed curtain of flickering bands with a fainter band behind
     * it, plus streak ribbons trailing backwards.
     */
    private static void gust(Matrix4f m, VertexConsumer vc, float span,
                             float height, float age, int rgb) {
        int n = 9;
        float cr = r(rgb), cg = g(rgb), cb = b(rgb);
        for (int i = 0; i < n; i++) {
            float u0 = (i / (float) n - 0.5f) * span;
            float u1 = (((i + 0.8f) / n) - 0.5f) * span;
            // Parabolic bow: 1.2 at the centre of the span and 0 at both ends, u/span = ±0.5.
            float bow0 = (1f - 4f * (u0 / span) * (u0 / span)) * 1.2f;
            float bow1 = (1f - 4f * (u1 / span) * (u1 / span)) * 1.2f;
            // Bands are tallest in the middle and fall to 35% of full height at the edges.
            float h = height * (0.35f + 0.65f * (1f - Math.abs(((i + 0.4f) / n) - 0.5f) * 2f));
            // The flicker seed changes every 2 ticks.
            float fl = 0.6f + 0.4f * hash(i + (int) (age * 0.5f) * 31);
            // Front band.
            wall(m, vc, u0, bow0, u1, bow1, -h / 2f, h / 2f, rgb, 0.8f * fl, 0.8f * fl);
            // Thin lagging highlight band.
            wall(m, vc, u0, bow0 - 0.5f, u1, bow1 - 0.5f, -h / 3f, h / 3f,
                    0xFFFFFF, 0.3f * fl, 0.3f * fl);
        }
        // Trailing streak ribbons.
        for (int i = 0; i < 6; i++) {
            float u = (hash(i * 5 + 1) - 0.5f) * span * 0.8f;
            float y = (hash(i * 11 + 2) - 0.5f) * height * 0.8f;
            float len = 1.5f + hash(i * 3 + (int) (age * 0.3f)) * 2.5f;
            // Each streak is a double-sided ribbon trailing from z = -0.5 back by len, fading to
            // zero alpha at the far end.
            vc.addVertex(m, u, y - 0.05f, -0.5f).setColor(cr, cg, cb, 0.5f);
            vc.addVertex(m, u, y + 0.05f, -0.5f).setColor(cr, cg, cb, 0.5f);
            vc.addVertex(m, u, y + 0.05f, -0.5f - len).setColor(cr, cg, cb, 0f);
            vc.addVertex(m, u, y - 0.05f, -0.5f - len).setColor(cr, cg, cb, 0f);
            vc.addVertex(m, u, y - 0.05f, -0.5f - len).setColor(cr, cg, cb, 0f);
            vc.addVertex(m, u, y + 0.05f, -0.5f - len).setColor(cr, cg, cb, 0f);
            vc.addVertex(m, u, y + 0.05f, -0.5f).setColor(cr, cg, cb, 0.5f);
            vc.addVertex(m, u, y - 0.05f, -0.5f).setColor(cr, cg, cb, 0.5f);
        }
    }

    /**
     * Twister: grows in over the first 14 ticks and shrinks away in the last
     * part of its life. Stacked rings of wall panels that flare wider and
     * sway towards the top, orbiting debris shards and a ground ring.
     */
    private static void twister(Matrix4f m, VertexConsumer vc, float height,
                                float width, float age, float k, int rgb, boolean low) {
        // Grows in over 14 ticks; in the last 12% of life it scales linearly from 1 down to 0 at k
        // = 1.
        float grow = Mth.clamp(age / 14f, 0f, 1f)
                * (k > 0.88f ? (1f - k) / 0.12f : 1f);
        int rings = low ? 7 : 12;
        for (int i = 0; i < rings; i++) {
            // Needs at least two rings, or this divides by zero; both ring counts here are larger
            // than two.
            float t = i / (float) (rings - 1);
            float y = t * height * grow;
            // Radius grows with t squared, so the flare is strongest near the top.
            float rad = (0.25f + t * t * width) * grow;          // flare wider up top
            float sway = Mth.sin(age * 0.11f + t * 3f) * 0.5f * t;
            float turn = age * (0.5f - 0.25f * t) + i * 0.6f;    // torque twist
            float h = height / rings * 0.62f;
            for (int q = 0; q < 4; q++) {                        // 4 panels per ring
                float a0 = turn + q * Mth.HALF_PI;
                float a1 = a0 + Mth.HALF_PI * 0.78f;
                wall(m, vc, sway + Mth.cos(a0) * rad, Mth.sin(a0) * rad,
                        sway + Mth.cos(a1) * rad, Mth.sin(a1) * rad,
                        y, y + h, rgb, 0.5f - 0.25f * t, 0.34f - 0.2f * t);
            }
        }
        // Debris shards caught in the funnel.
        for (int i = 0; i < (low ? 6 : 12); i++) {
            // The seed does not involve age, so each shard keeps its height while orbiting.
            float t = hash(i * 17 + 3);
            float y = t * height * grow;
            float rad = (0.3f + t * t * width) * 1.15f * grow;
            float a = age * 0.4f + i * 1.9f;
            float x = Mth.cos(a) * rad;
            float z = Mth.sin(a) * rad;
            wall(m, vc, x - 0.12f, z, x + 0.12f, z, y, y + 0.24f, 0xFFFFFF, 0.6f, 0.6f);
        }
        // Ground ring under the funnel.
        for (int i = 0; i < 10; i++) {
            float a0 = i * Mth.TWO_PI / 10f - age * 0.3f;
            float a1 = a0 + Mth.TWO_PI / 10f * 0.6f;
            arc(m, vc, 0.05f, width * 0.5f * grow, width * 0.62f * grow,
                    a0, a1, rgb, 0.5f);
        }
    }

    /** Wisp: a pulsing radial star of flickering blades in the entity's
     *  vertical plane, bright at the base and fading at the tips. */
    private static void wisp(Matrix4f m, VertexConsumer vc, float rad,
                             float age, int rgb, boolean low) {
        int n = low ? 14 : 24;
        float pulse = 1f + Mth.sin(age * 0.2f) * 0.05f;
        float cr = r(rgb), cg = g(rgb), cb = b(rgb);
        for (int i = 0; i < n; i++) {
            float a0 = i * Mth.TWO_PI / n + age * 0.05f;
            float a1 = a0 + Mth.TWO_PI / n * 0.7f;
            // Blade length varies from 0.35 to 1.1, reseeded about every 3 ticks.
            float lick = 0.35f + 0.75f * hash(i * 9 + (int) (age * 0.33f) * 7);
            float r0 = rad * pulse;
            float r1 = r0 + lick;
            float x0 = Mth.cos(a0), y0 = Mth.sin(a0);
            float x1 = Mth.cos(a1), y1 = Mth.sin(a1);
            float thick = 0.25f;                 // inset of the blade base
            for (int side = 0; side < 2; side++) {
                // Both windings so the blade is visible from either side.
                int[] o = side == 0 ? new int[]{0, 1, 2, 3} : new int[]{3, 2, 1, 0};
                float[][] v = new float[][]{
                        {x0 * (r0 - thick), y0 * (r0 - thick), 1f},
                        {x1 * (r0 - thick), y1 * (r0 - thick), 1f},
                        {x1 * r1, y1 * r1, 0f},
                        {x0 * r1, y0 * r1, 0f}};
                for (int q : o) {
                    // The third component marks base corners: those are drawn warm and opaque,
                    // while the tips take the entity colour at zero alpha.
                    boolean core = v[q][2] > 0f;
                    // The shape lies in the entity's local x-y plane at z 0.
                    vc.addVertex(m, v[q][0], v[q][1], 0f)
                            .setColor(core ? 1f : cr, core ? 0.9f : cg,
                                    core ? 0.6f : cb, core ? 0.9f : 0f);
                }
            }
        }
    }

    @Override
    public ResourceLocation getTextureLocation(Ch6FxEntity e) {
        // A texture must be returned, but the lightning render type does not sample it.
        return TextureAtlas.LOCATION_BLOCKS;
    }
}
