package com.melmelix.ironman.accelerator.client;

import com.melmelix.client.LateGlow;
import com.melmelix.ironman.accelerator.AcceleratorBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The accelerator's plasma glow: a ring beam and a steered branch while the beam phases
 * run, chasing sparks around the ring while charging, and a core star in the throat.
 *
 * <ul>
 *   <li><b>Charge</b> — in phase {@code 2} a cluster of sparks races around the ring,
 *       growing in number and tail length with the charge fraction.</li>
 *   <li><b>The beam</b> — in phases {@code 3} and {@code 4} a round tube of strips follows
 *       the ring, scaled by the charge and a slight flicker.</li>
 *   <li><b>Steering</b> — the valve's bend angle (fixed at 90° in phase {@code 4}) swings a
 *       lit branch off the beam, with a sprite at its tip.</li>
 * </ul>
 *
 * Every strip and sprite is drawn full-bright; layers below a small floor are skipped, and
 * nothing is drawn at all when there is neither charge nor core glow.
 */
final class AcceleratorGlow {

    /** Whether the emissive translucent render type is used instead of {@code eyes}. */
    private static boolean emissive;

    private AcceleratorGlow() {}

    private static RenderType type(ResourceLocation texture) {
        return emissive ? RenderType.entityTranslucentEmissive(texture)
                : RenderType.eyes(texture);
    }

    static void glow(PoseStack pose, MultiBufferSource.BufferSource buffers, AcceleratorRenderer.Look look, Vector3f cam) {
        // The flag is re-read on every call and every quad of this pass uses the same value, so
        // type() and quad() always agree on the colour encoding.
        emissive = LateGlow.emissive();
        int phase = look.phase();
        float t = look.age();
        float time = look.time();
        float charge = AcceleratorBlockEntity.charge(phase, t);
        float core = AcceleratorBlockEntity.coreGlow(phase, t);
        // In phase 5 the core wobbles by up to 0.05 around its base value, so it can dip to zero
        // or below at the low end.
        if (phase == AcceleratorBlockEntity.READY) core += 0.05f * Mth.sin(time * 0.12f);
        boolean beam = (phase == AcceleratorBlockEntity.BEAM || phase == AcceleratorBlockEntity.LOCKED) && charge > 0f;
        // No charge and no core: nothing at all.
        if (charge <= 0f && core <= 0f) return;

        PoseStack.Pose pp = pose.last();
        // Flicker stays within 0.80 to 1.00, since the product of the two sines is at most 1 in
        // either direction.
        float flick = 0.90f + 0.10f * Mth.sin(time * 1.9f) * Mth.sin(time * 0.7f);

        // ================= the beam: bright inner core + wide outer sheath =================
        VertexConsumer glow = buffers.getBuffer(type(AcceleratorRenderer.WHITE));
        // Set only when a branch is drawn; the tip sprite further down keys off it being non-null.
        Vector3f bendEnd = null;
        if (beam) {
            float k = charge * flick;
            // A full ring of strips, sampled finely enough to read as a round tube.
            int rings = 120;
            for (int i = 0; i < rings; i++) {
                // With 120 segments each strip spans 3 degrees; the last one ends at TWO_PI,
                // closing the ring.
                float a0 = i * Mth.TWO_PI / rings;
                float a1 = (i + 1) * Mth.TWO_PI / rings;
                Vector3f a = AcceleratorRenderer.on(a0, 0f, 0f);
                Vector3f b = AcceleratorRenderer.on(a1, 0f, 0f);
                // Wide blue sheath, then a thin near-white core.
                line(glow, pp, a, b, /*w*/0.110f, 0.12f * k, 0.40f * k, 0.95f * k);
                line(glow, pp, a, b, /*w*/0.028f, 0.75f * k, 0.92f * k, 1.0f * k);
            }

            // The steering valve's angle swings the lit branch off the beam axis; in phase 4
            // it is fixed at a right angle.
            boolean split = phase == AcceleratorBlockEntity.LOCKED;
            float bendDeg = split ? 90f
                    : AcceleratorBlockEntity.bend(look.valve());
            // Bends of half a degree or less draw no branch and leave bendEnd null.
            if (bendDeg > 0.5f) {
                float ba = bendDeg * Mth.DEG_TO_RAD;
                float ux = Mth.cos(ba), uz = Mth.sin(ba);
                float bLen = branch(bendDeg, split);
                Vector3f a = new Vector3f(0f, 1.5f, -6f);
                // The branch starts at the same point the branch-origin sprite uses below, so the
                // two stay aligned.
                bendEnd = new Vector3f(a).add(ux * bLen, 0f, uz * bLen);
                // Fades in over the first 12 degrees of bend.
                float bk = k * Math.min(1f, bendDeg / 12f);
                line(glow, pp, a, bendEnd, 0.130f, 0.12f * bk, 0.40f * bk, 0.95f * bk);
                line(glow, pp, a, bendEnd, 0.030f, 0.80f * bk, 0.94f * bk, 1.0f * bk);
            }
        }
        // Core: the outline of the inner triangle.
        if (core > 0f) {
            // A core of about 0.77 already reaches full brightness.
            float ck = Math.min(1f, core * 1.3f);
            Vector3f[] corner = AcceleratorRenderer.triangle(-0.16f);
            for (int i = 0; i < 3; i++) {
                line(glow, pp, corner[i], corner[(i + 1) % 3], 0.050f * 1f, 0.30f * ck, 0.65f * ck, 1.0f * ck);
                line(glow, pp, corner[i], corner[(i + 1) % 3], 0.022f * 1f, 0.90f * ck, 0.97f * ck, 1.0f * ck);
            }
        }

        // ================= round plasma sprites ==================
        VertexConsumer sp = buffers.getBuffer(type(AcceleratorRenderer.SOFT));

        // Charging: a cluster of sparks chasing around the ring, accelerating over time;
        // at least 3 sparks, more and with longer tails as the charge climbs.
        if (phase == AcceleratorBlockEntity.SPIN) {
            float span = 160f;                    // charge ticks
            // Angle travelled in radians: a steady 0.05 per tick plus a cubic term. At t = 160
            // that is 8 + 0.5 * 160 / 3, about 34.7 rad.
            float travel = 0.05f * t + 0.5f * t * t * t / (3f * span * span);
            // Charge 0 gives 3 sparks and charge 1 gives 16; the cast truncates, so a new spark
            // appears every 1/13 of charge.
            int count = 3 + (int) (13f * charge);
            float tail = 0.05f + 0.50f * charge * charge;
            for (int i = 0; i < count; i++) {
                float a = -Mth.HALF_PI + travel + i * Mth.TWO_PI / count;
                for (int j = 0; j < 4; j++) {
                    // Tail samples fade to 1.00, 0.76, 0.52 and 0.28 of full brightness, trailing
                    // behind the head.
                    float f = 1f - j * 0.24f;
                    float aj = a - j * tail * 0.35f;
                    Vector3f pos = AcceleratorRenderer.on(aj, 0f, 0f);
                    sprite(sp, pp, pos, cam, 0.090f + 0.050f * charge, 0.50f * f, 0.80f * f, 1.0f * f);
                }
            }
        } else if (beam) {
            // three slow sprites circling along the beam itself
            for (int i = 0; i < 3; i++) {
                float a = time * 0.32f + i * Mth.TWO_PI / 3f;
                Vector3f pos = AcceleratorRenderer.on(a, 0f, 0f);
                sprite(sp, pp, pos, cam, 0.20f * charge, 0.60f * charge, 0.85f * charge, 1.0f * charge);
            }
        }

        // A glow at the branch origin, and one at each port: steady while the beam runs,
        // pulsing otherwise.
        if (charge > 0f) {
            float k = charge * flick;
            Vector3f tCore = new Vector3f(0f, 1.5f, -6f);
            sprite(sp, pp, tCore, cam, 0.32f + 0.20f * k, 0.45f * k, 0.30f * k, 0.80f * k);
            for (int gap : AcceleratorRenderer.PORTS) {
                // Ports are indexed in twelfths of the ring starting from the top (minus half pi),
                // with each glow centred in its gap: port 0 sits at -pi/2 + pi/12.
                float ga = -Mth.HALF_PI + (gap + 0.5f) * (Mth.PI / 6f);
                Vector3f gp = AcceleratorRenderer.on(ga, 0f, 0f);
                float pk = beam ? 0.50f * k
                        : 0.22f * k * (0.6f + 0.4f * Mth.sin(time * 0.9f + gap * 1.7f));
                sprite(sp, pp, gp, cam, 0.50f, 0.15f * pk, 0.45f * pk, 1.0f * pk);
            }
        }

        // The branch tip.
        if (bendEnd != null) {
            float k = charge * flick;
            sprite(sp, pp, bendEnd, cam, 0.35f, 0.50f * k, 0.80f * k, 1.0f * k, true);
        }

        // The core drawn as sprites: a halo, a bright centre, and a wide bloom above 0.6.
        if (core > 0f) {
            Vector3f c = new Vector3f(0f, 1.45f, -0.17999999f);
            float k = Math.min(1f, core);
            sprite(sp, pp, c, cam, 0.22f + 0.75f * core, 0.30f * k, 0.60f * k, 0.95f * k, true);
            sprite(sp, pp, c, cam, 0.08f + 0.16f * core, 0.55f * k * k, 0.75f * k * k, 0.95f * k * k, true);
            if (core > 0.6f) {
                float bl = (core - 0.6f) / 0.4f;
                sprite(sp, pp, c, cam, 1.2f + 2.4f * bl, 0.12f * bl, 0.30f * bl, 0.55f * bl, true);
            }
        }
    }

    /**
     * Length of the steered branch for a bend angle in degrees. When split it runs to the
     * exit face; otherwise it runs to the face plane while that crossing stays within the
     * face's half-width, and to the side wall beyond that.
     */
    static float branch(float deg, boolean split) {
        // Branch lengths are measured against a radius of 6, with 0.15 taken off the inner reach.
        float r = 6f;
        float rIn = r - 0.12f - 0.03f;
        if (split) return rIn;
        float phi = deg * Mth.DEG_TO_RAD;
        float s = Mth.sin(phi);
        // Below a sine of 0.001 the face distance would blow up, so near-zero bends go straight to
        // the side-wall case.
        if (s > 1e-3f) {
            float dFace = rIn / s; // distance to the flat exit face
            float x = dFace * Mth.cos(phi);
            // For example 30 degrees gives dFace = 5.85 / 0.5 = 11.7 and x of about 10.1, which is
            // past 0.62, so the side wall is used instead.
            if (Math.abs(x) < 0.62f) return dFace;
        }
        // Too grazing for the face: reach to the side wall instead.
        return Math.max(0.3f, 2f * r * s - 0.3f);
    }

    /** One round strip between two points, drawn as a pair of crossed quads. */
    private static void line(VertexConsumer v, PoseStack.Pose pp, Vector3f a, Vector3f b,
                             float w, float r, float g, float bl) {
        Vector3f d = new Vector3f(b).sub(a);
        // Coincident endpoints have no direction, so nothing is drawn.
        if (d.lengthSquared() < 1e-8f) return;
        d.normalize();
        // Cross with up unless the strip is nearly vertical; there the cross product would vanish,
        // so the x axis is used instead.
        Vector3f e1 = Math.abs(d.y) < 0.9f
                ? new Vector3f(0f, 1f, 0f).cross(d).normalize()
                : new Vector3f(1f, 0f, 0f).cross(d).normalize();
        Vector3f e2 = new Vector3f(d).cross(e1).normalize();
        strip(v, pp, a, b, e1.mul(w), r, g, bl);
        // Two perpendicular offsets make the strip look round from any side.
        strip(v, pp, a, b, e2.mul(w), r, g, bl);
    }

    // One flat quad from a to b, offset by +/- e, sampling the texture's centre.
    private static void strip(VertexConsumer v, PoseStack.Pose pp, Vector3f a, Vector3f b, Vector3f e,
                              float r, float g, float bl) {
        quad(v, pp, a.x - e.x, a.y - e.y, a.z - e.z, b.x - e.x, b.y - e.y, b.z - e.z,
                b.x + e.x, b.y + e.y, b.z + e.z, a.x + e.x, a.y + e.y, a.z + e.z,
                r, g, bl, 0.5f, 0.5f, 0.5f, 0.5f);
    }

    /** A camera-facing sprite at {@code center}. */
    private static void sprite(VertexConsumer v, PoseStack.Pose pp, Vector3f center, Vector3f cam,
                               float size, float r, float g, float bl) {
        sprite(v, pp, center, cam, size, r, g, bl, false);
    }

    /** A camera-facing sprite at {@code center}, optionally moved toward the camera. */
    private static void sprite(VertexConsumer v, PoseStack.Pose pp, Vector3f center, Vector3f cam,
                               float size, float r, float g, float bl, boolean lift) {
        Vector3f toCam = cam == null
                ? new Vector3f(0f, 0f, -1f)
                : new Vector3f(cam).sub(center);
        // A camera sitting on the sprite gives no facing direction, so the sprite is skipped.
        if (toCam.lengthSquared() < 1e-6f) return;
        if (lift && cam != null) {
            // Move the sprite toward the viewer by at most its size and never more than 70%
            // of the distance, shrinking it so its apparent size stays the same.
            float cd = toCam.length();
            // Capping at 70% keeps the sprite in front of the camera and never behind it.
            float lift2 = Math.min(size, 0.7f * cd);
            center = new Vector3f(toCam).mul(lift2 / cd).add(center);
            // Example: size 0.35 at a distance of 5 lifts by 0.35 and scales by 4.65/5, so the
            // sprite is drawn at 0.3255.
            size *= (cd - lift2) / cd;
        }
        toCam.normalize();
        // Near-vertical views fall back to the x axis, the same way line() avoids a degenerate
        // cross product.
        Vector3f right = Math.abs(toCam.y) < 0.98f
                ? new Vector3f(toCam).cross(0f, 1f, 0f).normalize()
                : new Vector3f(1f, 0f, 0f);
        Vector3f up = new Vector3f(right).cross(toCam).normalize();
        Vector3f rs = new Vector3f(right).mul(size);
        Vector3f us = new Vector3f(up).mul(size);
        quad(v, pp,
                center.x - rs.x - us.x, center.y - rs.y - us.y, center.z - rs.z - us.z,
                center.x + rs.x - us.x, center.y + rs.y - us.y, center.z + rs.z - us.z,
                center.x + rs.x + us.x, center.y + rs.y + us.y, center.z + rs.z + us.z,
                center.x - rs.x + us.x, center.y - rs.y + us.y, center.z - rs.z + us.z,
                r, g, bl, 0f, 0f, 1f, 1f);
    }

    // One full-bright quad; without the emissive type the reversed winding is emitted too.
    private static void quad(VertexConsumer v, PoseStack.Pose pp,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             float r, float g, float b, float u0, float v0, float u1, float v1) {
        float a = 1f;
        if (emissive) {
            // Carry brightness in alpha and normalise the colour to its brightest channel.
            float mx = Math.max(r, Math.max(g, b));
            if (mx < 1e-3f) return;            // dark quads are skipped
            // For example a colour of (0.12, 0.40, 0.95) gives an alpha of 1.0 (capped from 1.14)
            // and a colour of about (0.13, 0.42, 1.0).
            a = Math.min(1f, mx * 1.2f);
            r = Math.min(1f, r / mx);
            g = Math.min(1f, g / mx);
            b = Math.min(1f, b / mx);
        } else if (r + g + b < 1e-3f) {
            // dark quads are skipped
            return;
        }
        // Packed light at full block and sky brightness.
        int full = 0xF000F0;
        AccelDraw.v(v, pp, ax, ay, az, u0, v1, r, g, b, a, full, 0f, 1f, 0f);
        AccelDraw.v(v, pp, bx, by, bz, u1, v1, r, g, b, a, full, 0f, 1f, 0f);
        AccelDraw.v(v, pp, cx, cy, cz, u1, v0, r, g, b, a, full, 0f, 1f, 0f);
        AccelDraw.v(v, pp, dx, dy, dz, u0, v0, r, g, b, a, full, 0f, 1f, 0f);
        if (!emissive) {
            // the reversed winding, so the quad shows from either side
            AccelDraw.v(v, pp, dx, dy, dz, u0, v0, r, g, b, a, full, 0f, 1f, 0f);
            AccelDraw.v(v, pp, cx, cy, cz, u1, v0, r, g, b, a, full, 0f, 1f, 0f);
            AccelDraw.v(v, pp, bx, by, bz, u1, v1, r, g, b, a, full, 0f, 1f, 0f);
            AccelDraw.v(v, pp, ax, ay, az, u0, v1, r, g, b, a, full, 0f, 1f, 0f);
        }
    }
}
