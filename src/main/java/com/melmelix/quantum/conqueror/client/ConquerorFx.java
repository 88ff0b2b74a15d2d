/*
 * Draws the Conqueror's spell effects for one frame as translucent, full-bright geometry. render
 * reads the entity's action, action time, disc progress and held positions, and runs one effect
 * routine per action. Every routine sends bands, glows, fans and annuli through one Out sink,
 * which turns them into coloured quads in coordinates relative to the entity's interpolated
 * position. The camera offset is kept in that same frame so ribbons and glows can face the viewer.
 * Random-looking detail comes from hash on a per-entity seed and a two-tick step, so the same
 * state and age always draw the same picture.
 */
package com.melmelix.quantum.conqueror.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.conqueror.ConquerorEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Conqueror VFX: beams, charges, rings, discs and bursts, drawn as translucent bands and glows.
 *
 * <p>All jitter is hashed from the entity id and time instead of frame random, so the effects
 * are deterministic for a given state and age.
 */
final class ConquerorFx {

    /**
     * Bound only on the shader-pack path through entityTranslucentEmissive; the slim path's
     * lightning render type never uses it.
     */
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    // Blue sheath, light-blue body, near-white core.
    private static final float[] SHEATH = {0.10f, 0.36f, 1.00f};
    /**
     * The three palette arrays are passed by reference into every vertex call and mixed into new
     * arrays by mix, so nothing here ever writes into them.
     */
    private static final float[] BODY = {0.32f, 0.68f, 1.00f};
    private static final float[] CORE = {0.90f, 0.97f, 1.00f};

    /**
     * Static helpers only; never instantiated.
     */
    private ConquerorFx() {}

    /** Vertex sink shared by effects: packed path for shader packs, slim path otherwise. */
    private static final class Out {
        /**
         * Buffer taken from the render type that render chose; its vertex format must match the
         * pack flag.
         */
        final VertexConsumer vc;
        final Matrix4f m;
        /**
         * Chooses between the full entity vertex layout and position plus colour only.
         */
        final boolean pack;
        /**
         * Camera position minus the entity base, so it sits in the same relative frame as every
         * point the effects pass in.
         */
        final Vec3 cam;

        Out(VertexConsumer vc, Matrix4f m, boolean pack, Vec3 cam) {
            this.vc = vc;
            this.m = m;
            this.pack = pack;
            this.cam = cam;
        }

        /**
         * Alpha is clamped here so callers can pass products and pulsing sums without range
         * checks; colour components are passed through unchanged.
         */
        void v(Vec3 p, float[] c, float a) {
            a = Mth.clamp(a, 0F, 1F);
            // The entity format needs every element set for each vertex: a centre UV on the white
            // texture, no overlay, full-bright light and a fixed up normal, so the effect is not
            // darkened by world lighting.
            if (pack) {
                vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z)
                        .setColor(c[0], c[1], c[2], a)
                        .setUv(0.5F, 0.5F)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(LightTexture.FULL_BRIGHT)
                        .setNormal(0F, 1F, 0F);
            } else {
                // Position and colour only, the layout used with RenderType.lightning().
                vc.addVertex(m, (float) p.x, (float) p.y, (float) p.z).setColor(c[0], c[1], c[2], a);
            }
        }

        /**
         * Corners are emitted in order with their own alphas, so one quad can fade from one edge
         * to the other.
         */
        void quad(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3, float[] c, float a0, float a1, float a2, float a3) {
            v(p0, c, a0);
            v(p1, c, a1);
            v(p2, c, a2);
            v(p3, c, a3);
            // The slim path repeats the quad with reversed winding so it shows from both sides;
            // the packed path emits it once.
            if (!pack) {
                v(p3, c, a3);
                v(p2, c, a2);
                v(p1, c, a1);
                v(p0, c, a0);
            }
        }

        /** Camera-facing width direction perpendicular to the segment. */
        Vec3 across(Vec3 a, Vec3 b) {
            // Crossing the segment direction with the vector to the camera gives a width direction
            // perpendicular to both, so the ribbon turns its face toward the viewer. For
            // a=(0,0,0), b=(0,0,1) and cam=(0,5,0.5), to is (0,5,0) and s becomes (-5,0,0),
            // normalized to (-1,0,0).
            Vec3 d = b.subtract(a);
            Vec3 to = cam.subtract(a.add(b).scale(0.5));
            Vec3 s = d.cross(to);
            // When the segment points straight at the camera the cross product vanishes; world up
            // is tried next, and +X is used when the segment is also vertical.
            if (s.lengthSqr() < 1.0e-8) {
                s = d.cross(new Vec3(0, 1, 0));
                if (s.lengthSqr() < 1.0e-8) return new Vec3(1, 0, 0);
            }
            return s.normalize();
        }

        /** Camera-facing ribbon between two points (degenerate ends taper to a point). */
        void band(Vec3 a, Vec3 b, float wa, float wb, float[] col, float alphaA, float alphaB) {
            // Two quads run outward from the axis, one on each side; the axis carries alphaA and
            // alphaB and both outer edges carry 0, so the ribbon has soft sides. A width of 0 at
            // one end collapses that end to a point.
            Vec3 s = across(a, b);
            Vec3 sa = s.scale(wa);
            Vec3 sb = s.scale(wb);
            quad(a, b, b.add(sb), a.add(sa), col, alphaA, alphaB, 0F, 0F);
            quad(a, b, b.subtract(sb), a.subtract(sa), col, alphaA, alphaB, 0F, 0F);
        }

        /** Camera-facing radial glow: bright centre, transparent rim. */
        void glow(Vec3 at, float radius, float[] col, float alpha) {
            // A glow at the camera position has no view direction and is skipped.
            Vec3 to = cam.subtract(at);
            if (to.lengthSqr() < 1.0e-6) return;
            to = to.normalize();
            // u and w span the plane facing the camera; when looking straight up or down the cross
            // with up vanishes and +X is used. Because u is built perpendicular to the unit vector
            // to, w comes out unit length.
            Vec3 u = to.cross(new Vec3(0, 1, 0));
            u = u.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : u.normalize();
            Vec3 w = to.cross(u);
            fan(at, u, w, radius, col, alpha, 0F);
        }

        /** Fan disc in the plane spanned by u/w. */
        void fan(Vec3 at, Vec3 u, Vec3 w, float radius, float[] col, float heart, float rim) {
            // Twelve slices; each quad repeats the centre twice, so it draws as a triangle from
            // the centre (alpha heart) to two rim points (alpha rim). With radius 1 and i=3, t is
            // π/2 and p is at + w.
            int n = 12;
            Vec3 prev = at.add(u.scale(radius));
            for (int i = 1; i <= n; i++) {
                double t = Math.PI * 2.0 * i / n;
                Vec3 p = at.add(u.scale(Math.cos(t) * radius)).add(w.scale(Math.sin(t) * radius));
                quad(at, at, p, prev, col, heart, heart, rim, rim);
                prev = p;
            }
        }
    }

    // ——— deterministic jitter ———

    private static float hash(int a, int b) {
        // Integer products wrap on overflow, which is part of the mixing; equal (a, b) always give
        // the same value.
        int h = a * 0x9E3779B1 ^ b * 0x85EBCA6B;
        h ^= h >>> 15;
        h *= 0x2C1B3C6D;
        h ^= h >>> 12;
        // Only the low 16 bits are kept, so the result lies in 0..1 inclusive; 0xFFFF maps to
        // exactly 1.0.
        return (h & 0xFFFF) / 65535F;
    }

    private static float smooth(float k) {
        // Clamping first makes inputs before a ramp start, such as a negative (t - 8) / 16, give
        // 0. Example: k=0.25 gives 0.15625 and k=0.5 gives 0.5.
        k = Mth.clamp(k, 0F, 1F);
        return k * k * (3 - 2 * k);
    }

    private static float[] rgb(int c) {
        // Unpacks 0xRRGGBB and ignores any higher byte; 0x3F9FFF becomes about 0.247, 0.624 and
        // 1.0.
        return new float[] {((c >> 16) & 255) / 255F, ((c >> 8) & 255) / 255F, (c & 255) / 255F};
    }

    private static float[] mix(float[] a, float[] b, float k) {
        // Returns a new array and leaves both inputs alone; k=0 yields a's values and k=1 yields
        // b's.
        return new float[] {Mth.lerp(k, a[0], b[0]), Mth.lerp(k, a[1], b[1]), Mth.lerp(k, a[2], b[2])};
    }

    // ——————————————————————————— entry ———————————————————————————

    static void render(ConquerorEntity e, float pt, PoseStack pose, MultiBufferSource buffers) {
        // The cheap entity reads come first so an idle entity with a closed disc and no held
        // positions costs nothing more.
        int act = e.action();
        float disc = e.disc(pt);
        boolean halo = !e.heldSeen().isEmpty();
        if (act == ConquerorEntity.ACT_NONE && disc <= 0.01F && !halo) return;
        // No effects in the shadow pass.
        if (ShaderCompat.shadowPass()) return;
        // No effects on a dying entity.
        if (e.deathTime > 0) return;

        // This flag picks the render type and the vertex layout Out writes, and the two must
        // agree.
        boolean pack = ShaderCompat.shaderPackOn();
        // World positions are turned into offsets from this interpolated base, so the pose passed
        // in is expected to have its origin at the entity.
        Vec3 base = e.getPosition(pt);
        Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition().subtract(base);
        Out out = new Out(
                buffers.getBuffer(pack ? RenderType.entityTranslucentEmissive(WHITE) : RenderType.lightning()),
                pose.last().pose(),
                pack,
                cam);
        // time drives continuous animation such as pulses and jitter steps; t is the time since
        // the current action started and drives its phases.
        float time = e.tickCount + pt;
        float t = e.actionTime(pt);
        // The per-entity seed keeps two Conquerors from jittering in step.
        int seed = e.getId() * 31;

        // The disc lies flat just above the feet in the X/Z plane, at 0.98 times the entity's
        // scale, with its under-glow on.
        if (disc > 0.01F) {
            discRing(
                    out, new Vec3(0, 0.03, 0), new Vec3(1, 0, 0), new Vec3(0, 0, 1), disc, 0.98F * e.getScale(), time, true);
        }

        Vec3 aim = e.aim(pt);
        switch (act) {
            // Twin fires from both palms and single from one, with i=0 taking the palm(true) side.
            // Both charge for wind ticks, then draw the shot while the entity reports firing.
            case ConquerorEntity.ACT_TWIN, ConquerorEntity.ACT_SINGLE -> {
                boolean gate = act == ConquerorEntity.ACT_TWIN;
                int wind = gate ? 16 : 10;
                int len = gate ? 60 : 36;
                for (int i = 0; i < (gate ? 2 : 1); i++) {
                    Vec3 pw = e.palm(i == 0, aim, pt);
                    if (t < wind) {
                        charge(out, pw.subtract(base), t / wind, time);
                    } else if (ConquerorEntity.firing(act, t)) {
                        // k ramps in over two ticks and fades near the end of len. Twin at t=18
                        // gives 1 * min(1, 38/4 + 0.25) = 1, at t=55 it gives 0.5, and from t=57
                        // it is negative, so shot draws nothing.
                        float k = Math.min(1F, (t - wind) / 2F) * Math.min(1F, (len - 4 - t) / 4F + 0.25F);
                        shot(out, e, base, pw, aim, time, seed + i * 7, gate ? 0.9F : 1.15F, k);
                    }
                }
            }
            case ConquerorEntity.ACT_BLAST -> burst(out, e, base, pt, t, time, seed);
            case ConquerorEntity.ACT_CATCH -> {
                // The ring shifts from the entity's ring colour to blue between t=8 and t=24; at
                // t=16 the mix is halfway.
                float[] from = rgb(e.ringColor());
                float[] col = mix(from, rgb(0x3F9FFF), smooth((t - 8) / 16F));
                Vec3 c = e.chest(pt).subtract(base);
                Vec3 src = aim.subtract(base);
                // Angle in the X/Z plane from the chest toward the aim point, using the same
                // cos-for-x, sin-for-z layout as ring.
                double entry = Math.atan2(src.z - c.z, src.x - c.x);
                // The ring winds from nothing to a full turn over 14 ticks.
                float wound = smooth(t / 14F);
                ring(
                        out,
                        c,
                        1.55F * e.getScale(),
                        entry,
                        wound,
                        spin(t),
                        col,
                        time,
                        seed,
                        1F);
                // Channel from the source to the ring's head, fading out over the first 12 ticks.
                if (t < 12F) {
                    // The channel is capped at 14 blocks and skipped when the source is within 2
                    // blocks of the chest.
                    Vec3 dir = src.subtract(c);
                    double far = Math.min(dir.length(), 14);
                    if (far > 2) {
                        dir = dir.normalize();
                        // This is the angle of the ring's last drawn point, the end that advances
                        // as wound grows, taken at height 0 without the ring's ripple.
                        double a0 = entry - spin(t) + Math.PI * 2 * wound;
                        Vec3 on = c.add(
                                Math.cos(a0) * 1.55 * e.getScale(),
                                0,
                                Math.sin(a0) * 1.55 * e.getScale());
                        // The beam runs from the source to the ring's growing end, uses the ring
                        // colour for sheath and body, and its strength falls from 1 to 0 over the
                        // first 12 ticks.
                        beam(
                                out,
                                c.add(dir.scale(far)),
                                on,
                                time,
                                seed + 3,
                                0.8F,
                                1F - t / 12F,
                                from,
                                from,
                                mix(from, CORE, 0.7F));
                    }
                }
                // The casting palm holds a half-strength charge for the whole catch.
                charge(out, e.palm(true, aim, pt).subtract(base), 0.5F, time);
            }
            case ConquerorEntity.ACT_REDIRECT -> {
                Vec3 c = e.chest(pt).subtract(base);
                Vec3 pw = e.palm(true, aim, pt);
                float wind = 6F;
                if (t < wind) {
                    // For the first 6 ticks the ring unwinds from a full turn to nothing. Its
                    // rotation continues from spin(34), about 20.67 radians, and adds 1.1 radians
                    // per tick.
                    ring(
                            out,
                            c,
                            1.55F * e.getScale(),
                            0,
                            1F - t / wind,
                            spin(34F) + t * 1.1F,
                            rgb(0x3F9FFF),
                            time,
                            seed,
                            1F);
                    // The charge grows from 0.6 to 1 while the ring unwinds.
                    charge(out, pw.subtract(base), 0.6F + 0.4F * t / wind, time);
                } else if (ConquerorEntity.firing(act, t)) {
                    // Ramps in over 2 ticks after the unwind and drops to zero once t reaches 21;
                    // width 1.35 makes this the widest shot.
                    float k = Math.min(1F, (t - wind) / 2F) * Math.min(1F, (20F - t) / 4F + 0.25F);
                    shot(out, e, base, pw, aim, time, seed, 1.35F, k);
                }
            }
            case ConquerorEntity.ACT_HALT -> {
                // Reaches full after 4 ticks and fades from t=28, but the clamp keeps it at least
                // 0.3; at t=34, (36-34)/8 = 0.25 is raised to 0.3.
                float k = Math.min(1F, t / 4F) * Mth.clamp((36F - t) / 8F, 0.3F, 1F);
                Vec3 palm = e.palm(true, aim, pt).subtract(base);
                out.glow(palm, 0.42F, SHEATH, 0.55F * k);
                out.glow(palm, 0.16F, CORE, 0.8F * k);
            }
            case ConquerorEntity.ACT_WAVE -> wave(out, e, base, pt, aim, t, time, seed);
            case ConquerorEntity.ACT_TIME -> timeBurst(out, e, base, pt, t, time, seed);
            case ConquerorEntity.ACT_BARRAGE -> barrage(out, e, base, pt, t, time, seed);
            default -> {}
        }

        // Markers at each held position.
        if (halo) {
            // Each held marker offsets the seed by 11 so neighbouring markers jitter
            // independently.
            int i = 0;
            for (Vec3 at : e.heldSeen()) held(out, at.subtract(base), time, seed + (i++) * 11);
        }
    }

    /** Ring rotation angle after {@code t} ticks. */
    static float spin(float t) {
        // Quadratic, so the ring turns faster over time: t=10 gives 2 + 1.2 = 3.2 radians, and the
        // rate is 0.2 + 0.024·t per tick.
        return 0.2F * t + 0.012F * t * t;
    }

    // ——— shots ———

    private static void shot(Out out, ConquerorEntity e, Vec3 base, Vec3 palm, Vec3 aim, float time, int seed, float width, float k) {
        // aim and palm are world positions here; a near-zero direction or a non-positive strength
        // draws nothing.
        Vec3 dir = aim.subtract(palm);
        if (dir.lengthSqr() < 1.0e-4 || k <= 0F) return;
        dir = dir.normalize();
        Vec3 far = palm.add(dir.scale(34.0));
        // The 34-block ray stops at block collision shapes, ignores fluids and is given the
        // entity, so the beam ends on the first solid block.
        HitResult hit = e.level()
                .clip(new ClipContext(palm, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, e));
        boolean struck = hit.getType() != HitResult.Type.MISS;
        Vec3 end = struck ? hit.getLocation() : far;
        Vec3 a = palm.subtract(base);
        Vec3 b = end.subtract(base);
        beam(out, a, b, time, seed, width, k, SHEATH, BODY, CORE);
        // Adding the seed offsets each hand's pulse phase.
        float throb = 1F + 0.2F * Mth.sin(time * 2.3F + seed);
        out.glow(a, 0.75F * width * throb, SHEATH, 0.6F * k);
        out.glow(a, 0.30F * width, CORE, 0.95F * k);
        // Impact glows and sparks appear only where a block was hit, not at the end of a miss.
        if (struck) {
            out.glow(b, 1.25F * width * throb, SHEATH, 0.55F * k);
            out.glow(b, 0.6F * width * throb, BODY, 0.75F * k);
            out.glow(b, 0.26F * width, CORE, k);
            // Impact corona: deterministic sparks biased back along the shot axis.
            int step = (int) (time / 2F);
            // Sparks are re-rolled every two ticks. Pitch spans (−0.3..0.7)·1.6, about −0.48 to
            // 1.12 radians, so most point upward.
            int n = LowPerf.on() ? 3 : 6;
            for (int i = 0; i < n; i++) {
                double yaw = hash(seed + i, step) * Math.PI * 2.0;
                double pitch = (hash(seed + i + 40, step) - 0.3) * 1.6;
                float len = 0.5F + 0.9F * hash(seed + i + 80, step);
                Vec3 d = new Vec3(
                                Math.cos(yaw) * Math.cos(pitch),
                                Math.sin(pitch),
                                Math.sin(yaw) * Math.cos(pitch))
                        .subtract(dir.scale(0.6))
                        .normalize();
                out.band(b, b.add(d.scale(len)), 0.07F, 0F, CORE, 0.9F * k, 0F);
            }
        }
    }

    /**
     * Layered beam: sheath, body and core bands with a wavering width, plus jittering
     * corkscrew arcs around the axis.
     */
    private static void beam(
            Out out,
            Vec3 a,
            Vec3 b,
            float time,
            int seed,
            float width,
            float k,
            float[] sheath,
            float[] body,
            float[] core) {
        // Beams shorter than 0.05 or with no strength draw nothing.
        double len = a.distanceTo(b);
        if (len < 0.05 || k <= 0F) return;
        boolean low = LowPerf.on();
        // About one segment per 1.5 blocks, clamped to 4..20 (4..10 on low performance); a
        // 34-block beam gives ceil(22.7)=23, clamped to 20.
        int n = Mth.clamp((int) Math.ceil(len / 1.5), 4, low ? 10 : 20);
        Vec3 prev = a;
        float wPrev = wave(0, time, seed);
        for (int i = 1; i <= n; i++) {
            Vec3 p = a.lerp(b, (double) i / n);
            // Widths come from node indices, so adjacent segments share the width at their common
            // node and the ribbon has no steps. The sheath follows the full wave, the body 40% of
            // it and the core none.
            float w = wave(i, time, seed);
            out.band(prev, p, 0.72F * width * wPrev, 0.72F * width * w, sheath, 0.42F * k, 0.42F * k);
            out.band(
                    prev, p, 0.34F * width * (0.6F + 0.4F * wPrev), 0.34F * width * (0.6F + 0.4F * w), body, 0.75F * k, 0.75F * k);
            out.band(prev, p, 0.12F * width, 0.12F * width, core, k, k);
            prev = p;
            wPrev = w;
        }
        // Corkscrew arcs, jittered on a 2-tick step.
        Vec3 d = b.subtract(a).normalize();
        // A helper axis that is not parallel to the beam: +X for near-vertical beams, otherwise
        // up, so the cross product is never near zero.
        Vec3 u = d.cross(Math.abs(d.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize();
        Vec3 v = d.cross(u);
        int step = (int) (time / 2F);
        // About one link per 0.8 blocks, clamped to 6..30 (6..14 on low performance); one filament
        // on low performance, two otherwise, the second offset by π.
        int links = Mth.clamp((int) Math.ceil(len / 0.8), 6, low ? 14 : 30);
        for (int f = 0; f < (low ? 1 : 2); f++) {
            Vec3 prevP = a;
            for (int i = 1; i <= links; i++) {
                Vec3 p = a.lerp(b, (double) i / links);
                // The final link stays on the axis so each filament ends exactly at b, just as it
                // starts at a.
                if (i < links) {
                    double ang =
                            hash(seed + f * 17 + i, step) * Math.PI * 2.0 + i * 0.9 + f * Math.PI;
                    double r = (0.14 + 0.24 * hash(seed + f * 29 + i, step + 5)) * width;
                    p = p.add(u.scale(Math.cos(ang) * r)).add(v.scale(Math.sin(ang) * r));
                }
                out.band(prevP, p, 0.035F, 0.035F, core, 0.85F * k, 0.85F * k);
                prevP = p;
            }
        }
    }

    private static float wave(int i, float time, int seed) {
        // Two travelling sines give a multiplier between 0.55 and 1.45.
        return 1F + 0.3F * Mth.sin(i * 1.9F - time * 1.7F + seed) + 0.15F * Mth.sin(i * 4.3F - time * 3.1F + seed * 0.7F);
    }

    // ——— casts ———

    /** Charge gathering toward the palm: converging sparks + a fattening core glow. */
    private static void charge(Out out, Vec3 palm, float k, float time) {
        // The pulse spans 0.75..1.25, and both glows grow and brighten with k.
        float throb = 1F + 0.25F * Mth.sin(time * 3.1F);
        out.glow(palm, (0.25F + 0.5F * k) * throb, SHEATH, 0.3F + 0.4F * k);
        out.glow(palm, 0.1F + 0.2F * k, CORE, 0.6F + 0.4F * k);
        int step = (int) (time / 2F);
        // Spark directions hash only the index and step, without an entity seed, and are re-rolled
        // every two ticks with pitch within ±1.2 radians.
        for (int i = 0; i < 4; i++) {
            double yaw = hash(i, step) * Math.PI * 2.0;
            double pitch = (hash(i + 9, step) - 0.5) * 2.4;
            Vec3 d = new Vec3(
                    Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
            // Sparks run from outside toward the palm.
            out.band(palm.add(d.scale(0.35 + 0.5 * k)), palm, 0F, 0.05F, BODY, 0F, 0.8F * k);
        }
    }

    // ——— burst ———

    private static void burst(
            Out out, ConquerorEntity e, Vec3 base, float pt, float t, float time, int seed) {
        // Horizontal facing from the interpolated body yaw, with zero pitch; the blast centre sits
        // 0.9 ahead of the chest.
        Vec3 fwd = Vec3.directionFromRotation(0, Mth.lerp(pt, e.yBodyRotO, e.yBodyRot));
        Vec3 c = e.chest(pt).add(fwd.scale(0.9)).subtract(base);
        float wind = 12F;
        if (t < wind) {
            float k = t / wind;
            // Wind-up: charge gathering just in front of the chest.
            charge(out, c.add(fwd.scale(-0.35)), k, time);
            out.glow(c, 0.4F + 0.6F * k, SHEATH, 0.25F * k);
            return;
        }
        // The blast lasts 9 ticks after wind-up and draws nothing afterward.
        float u = (t - wind) / 9F;
        if (u >= 1F) return;
        float fade = (1F - u) * (1F - u);
        // At u=0.5: smooth gives 0.5, r = 6.5·0.575 = 3.74 and fade = 0.25.
        float r = 6.5F * (0.15F + 0.85F * smooth(u)); // expands outward to the blast radius
        // Layered glow: sheath, body, bright core.
        out.glow(c, r * 1.1F, SHEATH, 0.7F * fade);
        out.glow(c, r * 0.6F, BODY, 0.8F * fade);
        out.glow(c, 0.5F + r * 0.2F, CORE, fade);
        // Expanding horizontal shockwave ring.
        int n = LowPerf.on() ? 16 : 28;
        Vec3 prev = c.add(r, 0, 0);
        for (int i = 1; i <= n; i++) {
            double ang = Math.PI * 2.0 * i / n;
            Vec3 p = c.add(Math.cos(ang) * r, 0, Math.sin(ang) * r);
            out.band(prev, p, 0.5F, 0.5F, BODY, 0.8F * fade, 0.8F * fade);
            out.band(prev, p, 0.14F, 0.14F, CORE, fade, fade);
            prev = p;
        }
        // Radial forks.
        for (int i = 0; i < (LowPerf.on() ? 6 : 12); i++) {
            // Fork directions use fixed steps 3, 8 and 13 rather than time, so each fork keeps its
            // direction through the blast and only its length grows with r.
            double yaw = hash(seed + i, 3) * Math.PI * 2.0;
            double pitch = (hash(seed + i, 8) - 0.4) * 1.8;
            Vec3 d = new Vec3(
                    Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
            float len = r * (0.6F + 0.5F * hash(seed + i, 13));
            out.band(c.add(d.scale(len * 0.25)), c.add(d.scale(len)), 0.12F, 0F, CORE, 0.9F * fade, 0F);
        }
    }

    // ——— ring ———

    /**
     * Horizontal partial ring around {@code c}, wound to {@code wound} of a full turn starting
     * at {@code entry - turned}, with a jittered filament alongside and a glow at its head.
     */
    private static void ring(
            Out out,
            Vec3 c,
            float radius,
            double entry,
            float wound,
            float turned,
            float[] col,
            float time,
            int seed,
            float k) {
        // A ring wound under 1% of a turn is skipped.
        if (wound <= 0.01F) return;
        boolean low = LowPerf.on();
        // Segment count scales with the wound fraction with a floor of 3; half a turn gives 20
        // segments, or 11 on low performance.
        int n = Math.max(3, (int) ((low ? 22 : 40) * wound));
        float[] core = mix(col, CORE, 0.75F);
        int step = (int) (time / 2F);
        double head = entry - turned;
        Vec3 prev = null;
        Vec3 prevJ = null;
        float aPrev = 1F;
        for (int i = 0; i <= n; i++) {
            double ang = head + Math.PI * 2.0 * wound * i / n;
            double y = 0.07 * Math.sin(ang * 3.0 + time * 0.3);
            Vec3 p = c.add(Math.cos(ang) * radius, y, Math.sin(ang) * radius);
            // Alpha falls from k at the head to 0.25·k at the tail. Once the ring is fully wound,
            // the floor of 0.55 stops the fade about 60% of the way round.
            float a = k * Math.max(1F - 0.75F * i / n, wound >= 0.99F ? 0.55F : 0F);
            // Jittered filament point.
            double jr = radius + (hash(seed + i, step) - 0.5) * 0.5;
            Vec3 j = c.add(Math.cos(ang) * jr, y + (hash(seed + i + 50, step) - 0.5) * 0.45, Math.sin(ang) * jr);
            // The first point only seeds prev; segments start from the second point. On low
            // performance the filament is drawn only on even indices, leaving gaps.
            if (prev != null) {
                float w = 1F + 0.25F * Mth.sin(i * 1.3F - time * 1.4F);
                // Outer band, inner band, core.
                out.band(prev, p, 0.42F * w, 0.42F * w, col, 0.4F * aPrev, 0.4F * a);
                out.band(prev, p, 0.2F, 0.2F, mix(col, CORE, 0.35F), 0.7F * aPrev, 0.7F * a);
                out.band(prev, p, 0.075F, 0.075F, core, aPrev, a);
                if (!low || (i & 1) == 0) out.band(prevJ, j, 0.03F, 0.03F, core, 0.8F * aPrev, 0.8F * a);
            }
            prev = p;
            prevJ = j;
            aPrev = a;
        }
        // Glow at the ring's head.
        Vec3 h = c.add(Math.cos(head) * radius, 0.07 * Math.sin(head * 3.0 + time * 0.3), Math.sin(head) * radius);
        out.glow(h, 0.55F, col, 0.6F * k);
        out.glow(h, 0.22F, core, 0.9F * k);
    }

    // ——— held marker ———

    /** Faint glow with three short, jittering arcs around a held position. */
    private static void held(Out out, Vec3 at, float time, int seed) {
        out.glow(at, 0.34F, SHEATH, 0.4F);
        int step = (int) (time / 2F);
        for (int i = 0; i < 3; i++) {
            // Each arc starts at a random angle and spans 0.8 to 1.8 radians. The tilt lifts one
            // end and lowers the other by the same amount.
            double a0 = hash(seed + i, step) * Math.PI * 2.0;
            double a1 = a0 + 0.8 + hash(seed + i, step + 3);
            double tilt = (hash(seed + i, step + 7) - 0.5) * 1.2;
            Vec3 p0 = at.add(Math.cos(a0) * 0.22, Math.sin(tilt) * 0.2, Math.sin(a0) * 0.22);
            Vec3 p1 = at.add(Math.cos(a1) * 0.24, -Math.sin(tilt) * 0.2, Math.sin(a1) * 0.24);
            out.band(p0, p1, 0.02F, 0.02F, CORE, 0.8F, 0.8F);
        }
    }

    // ——— discs ———

    /**
     * One disc in the ux/uz plane: a filled body, bright rim bands, an inner ring and rotating
     * spoke segments; {@code under} adds a wider under-glow and counter-rotating inner segments.
     */
    private static void discRing(
            Out out, Vec3 c, Vec3 ux, Vec3 uz, float k, float radius, float time, boolean under) {
        // The radius eases in with smooth(k), and the flicker stays within 0.8..1.0.
        float r = radius * smooth(k);
        float flick = 0.9F + 0.1F * Mth.sin(time * 1.7F);
        // The under-glow sits 0.12 below the disc and reaches 1.7 times its radius, fading to
        // nothing at the edge.
        if (under) out.fan(c.add(0, -0.12, 0), ux, uz, r * 1.7F, SHEATH, 0.3F * k * flick, 0F);
        // Filled body, brighter toward the rim.
        out.fan(c, ux, uz, r, BODY, 0.2F * k, 0.34F * k * flick);
        // The entity's own disc gets 28 segments; barrage discs and low performance use 16. ux and
        // uz need not be horizontal, since barrage passes tilted planes.
        int n = LowPerf.on() ? 16 : (under ? 28 : 16);
        // Rim bands and the inner ring.
        annulus(out, c, ux, uz, r * 0.88F, r, 0, n, n, 0, CORE, 0.2F * k, 0.95F * k * flick);
        annulus(out, c, ux, uz, r, r * 1.12F, 0, n, n, 0, BODY, 0.6F * k * flick, 0F);
        annulus(out, c, ux, uz, r * 0.5F, r * 0.55F, 0, n, n, 0, CORE, 0.6F * k, 0.6F * k);
        // Rotating segments between the inner ring and the rim.
        for (int i = 0; i < n; i += 4) {
            annulus(out, c, ux, uz, r * 0.66F, r * 0.78F, i, i + 2, n, time * 0.06, BODY, 0.75F * k, 0.75F * k);
        }
        if (under) {
            // Inner segments turning the other way.
            for (int i = 0; i < n; i += 7) {
                annulus(out, c, ux, uz, r * 0.3F, r * 0.42F, i, i + 3, n, -time * 0.09, BODY, 0.55F * k, 0.55F * k);
            }
        }
    }

    /** The point at distance {@code r} from {@code c} along {@code d} rotated by {@code ang} about +Y. */
    private static Vec3 arc(Vec3 c, Vec3 d, double ang, double r) {
        // Rotates d about +Y within the X/Z plane and ignores its height. A positive angle turns
        // +X toward +Z: d=(1,0,0) and ang=π/2 give c + (0,0,r).
        double cs = Math.cos(ang);
        double sn = Math.sin(ang);
        return c.add((d.x * cs - d.z * sn) * r, 0, (d.x * sn + d.z * cs) * r);
    }

    // ——— wave ———

    private static void wave(
            Out out, ConquerorEntity e, Vec3 base, float pt, Vec3 aim, float t, float time, int seed) {
        // The fan points horizontally toward the aim; body yaw is used when the aim is directly
        // above or below.
        Vec3 flat = new Vec3(aim.x - base.x, 0, aim.z - base.z);
        Vec3 d = flat.lengthSqr() < 1.0e-4
                ? Vec3.directionFromRotation(0, Mth.lerp(pt, e.yBodyRotO, e.yBodyRot))
                : flat.normalize();
        Vec3 c = new Vec3(0, 0.12, 0);
        // The fan spans ±1.08 radians around d and reaches 26 blocks.
        double half = 1.08;
        double reach = 26.0;
        boolean low = LowPerf.on();
        int n = low ? 12 : 22;

        float wind = 24F;
        if (t < wind) {
            // Wind-up: the fan's two edges extend forward.
            float k = t / wind;
            for (int side = -1; side <= 1; side += 2) {
                // The edge tips grow from 35% to the full reach during wind-up.
                Vec3 tip = arc(c, d, side * half, reach * (0.35 + 0.65 * k));
                out.band(arc(c, d, side * half, 1.2), tip, 0.12F, 0.05F, BODY, 0.7F * k, 0F);
            }
            // Rings rushing forward across the whole fan.
            for (int ring = 0; ring < 3; ring++) {
                // time·0.05 completes a cycle every 20 ticks, and the three rings are a third of a
                // cycle apart. At time 10, ring 0 sits at r = 2 + 24·0.5 = 14 with alpha 0.45·k·(1
                // − 14/26).
                double r = 2 + (reach - 2) * (((time * 0.05) + ring / 3.0) % 1.0);
                float a = 0.45F * k * (float) (1 - r / reach);
                Vec3 prevP = null;
                for (int i = 0; i <= n; i++) {
                    Vec3 p = arc(c, d, -half + 2 * half * i / n, r);
                    if (prevP != null) out.band(prevP, p, 0.1F, 0.1F, SHEATH, a, a);
                    prevP = p;
                }
            }
            // The casting hands sit 0.75 from the chest, turned −1.2 radians from the fan
            // direction.
            Vec3 hands = e.chest(pt).subtract(base).add(arc(Vec3.ZERO, d, -1.2, 0.75));
            charge(out, hands, k, time);
            out.glow(hands, 0.5F + 0.6F * k, SHEATH, 0.3F * k);
            return;
        }

        // The front's distance comes from the entity, so the drawn wall follows its timing. Once
        // the front passes reach + 2 nothing is drawn, and k fades over the last 6 blocks: r=25
        // gives 0.5.
        double r = ConquerorEntity.waveFront(t);
        if (r > reach + 2) return;
        float k = (float) Mth.clamp((reach + 2 - r) / 6, 0, 1);

        // The wall: lower and further back toward the fan's edges.
        float h = 1.4F;
        int step = (int) (time / 2F);
        Vec3 prevLo = null;
        Vec3 prevHi = null;
        float hPrev = h;
        for (int i = 0; i <= n; i++) {
            double ang = -half + 2 * half * i / n;
            double edge = Math.abs(ang) / half;
            // With edge 0 at the centre and 1 at the fan's edges, the sides trail by up to 1.6
            // blocks and fall from 1.4 to 0.77 in height, with a ±20% wobble.
            double ri = r - 1.6 * edge * edge; // edges trail the centre
            float hi = h * (float) (1 - 0.45 * edge * edge) * (1 + 0.2F * Mth.sin(i * 1.7F - time * 1.9F));
            Vec3 lo = arc(c, d, ang, ri);
            Vec3 top = lo.add(0, hi, 0);
            if (prevLo != null) {
                // The wall's top edge has alpha 0, so it fades upward; the base strip covers 35%
                // of the height.
                out.quad(prevLo, lo, top, prevHi, BODY, 0.75F * k, 0.75F * k, 0F, 0F);
                // Bright band along the base of the wall.
                out.quad(prevLo, lo, lo.add(0, hi * 0.35, 0), prevLo.add(0, hPrev * 0.35, 0), CORE, 0.9F * k, 0.9F * k, 0F, 0F);
                // Ground slash along the front.
                out.band(prevLo, lo, 0.5F, 0.5F, SHEATH, 0.6F * k, 0.6F * k);
                out.band(prevLo, lo, 0.13F, 0.13F, CORE, k, k);
                // Sparks rising from the wall.
                if (!low || (i & 1) == 0) {
                    // Sparks reach 0.7..1.6 times the local wall height, drift up to ±0.35
                    // sideways and are re-rolled every two ticks.
                    float len = hi * (0.7F + 0.9F * hash(seed + i, step));
                    Vec3 tip = lo.add(
                            (hash(seed + i, step + 3) - 0.5) * 0.7, len, (hash(seed + i, step + 6) - 0.5) * 0.7);
                    out.band(lo, tip, 0.05F, 0F, CORE, 0.85F * k, 0F);
                }
            }
            prevLo = lo;
            prevHi = top;
            hPrev = hi;
        }
        // Fading echoes behind the wall.
        for (int w = 1; w <= (low ? 2 : 4); w++) {
            // Each echo trails 1.7 further back at a smaller alpha of 0.4·k/w, and echoes stop
            // once their radius falls below 1.
            double rw = r - w * 1.7;
            if (rw < 1) break;
            float a = 0.4F * k / w;
            Vec3 prevP = null;
            for (int i = 0; i <= n; i++) {
                Vec3 p = arc(c, d, -half + 2 * half * i / n, rw);
                if (prevP != null) out.band(prevP, p, 0.3F, 0.3F, SHEATH, a, a);
                prevP = p;
            }
        }
    }

    // ——— time burst ———

    private static void timeBurst(
            Out out, ConquerorEntity e, Vec3 base, float pt, float t, float time, int seed) {
        Vec3 c = new Vec3(0, 0.1, 0);
        Vec3 ux = new Vec3(1, 0, 0);
        Vec3 uz = new Vec3(0, 0, 1);
        float wind = 32F;
        float full = 9.0F; // full radius of the surround
        float[] pale = {0.75F, 0.9F, 1.0F};
        int n = LowPerf.on() ? 20 : 36;

        if (t < wind) {
            float k = t / wind;
            // k² keeps the ring wide early and pulls it in late: k=0.5 gives 9·(1 − 0.215) ≈ 7.07,
            // and the end is 9·0.14 = 1.26.
            float r = full * (1 - 0.86F * k * k); // the ring pulls in mostly toward the end
            float a = 0.35F + 0.65F * k;
            // Stepped rotation in 30° clicks that come faster as the charge completes.
            double turn = Math.floor(time / Math.max(1, 5 - 4 * k)) * 0.5235987755982988;
            // Closing ring with its outer glow.
            annulus(out, c, ux, uz, r - 0.12F, r + 0.12F, 0, n, n, 0, CORE, a, a);
            annulus(out, c, ux, uz, r + 0.12F, r + 0.9F, 0, n, n, 0, SHEATH, 0.5F * a, 0F);
            // Twelve clock-like ticks on the closing ring.
            for (int i = 0; i < 12; i++) {
                double ang = turn + Math.PI * 2 * i / 12.0;
                // Every third tick mark (four in all) reaches further in, to 0.72·r instead of
                // 0.86·r.
                float in = (i % 3 == 0 ? 0.72F : 0.86F) * r;
                out.band(arc(c, ux, ang, in), arc(c, ux, ang, r), 0.09F, 0.09F, pale, 0.9F * a, 0.9F * a);
            }
            // Inner segments turning the other way.
            for (int i = 0; i < n; i += 3) {
                // Arcs of two segments every third index, turning at 1.5 times the tick rate in
                // the opposite direction.
                annulus(out, c, ux, uz, r * 0.56F, r * 0.62F, i, i + 2, n, -turn * 1.5, BODY, 0.7F * a, 0.7F * a);
            }
            // Pulsing outer edge at the full radius.
            float edge = 0.65F + 0.3F * Mth.sin(time * 0.9F);
            annulus(out, c, ux, uz, full - 0.1F, full + 0.1F, 0, n, n, 0, BODY, edge, edge);
            annulus(out, c, ux, uz, full + 0.1F, full + 0.6F, 0, n, n, 0, SHEATH, 0.5F * edge, 0F);
            // Growing glow overhead.
            Vec3 over = new Vec3(0, 3.1 * e.getScale(), 0);
            out.glow(over, 0.5F + 1.2F * k, pale, 0.25F + 0.5F * k);
            out.glow(over, 0.2F + 0.3F * k, CORE, 0.6F + 0.4F * k);
            return;
        }

        // Detonation over 12 ticks.
        float u = (t - wind) / 12F;
        if (u >= 1F) return;
        float fade = (1 - u) * (1 - u);
        Vec3 chest = e.chest(pt).subtract(base);
        out.glow(chest, full * (0.5F + 0.7F * smooth(u)), pale, 0.75F * fade);
        out.glow(chest, full * 0.35F, CORE, fade * fade);
        // Three ripples expanding toward the full radius.
        for (int ring = 0; ring < 3; ring++) {
            // Later ripples move faster and all stop at the full radius. At u=0.5 they sit at
            // 5.22, 6.35 and 7.47.
            float r = full * Math.min(1F, smooth(u) * (1 + 0.25F * ring) + 0.08F);
            float a = fade * (1 - 0.25F * ring);
            annulus(out, c, ux, uz, r - 0.25F, r, 0, n, n, 0, CORE, 0F, a); // bright leading edge
            annulus(out, c, ux, uz, r, r + 0.7F, 0, n, n, 0, BODY, 0.7F * a, 0F); // fading wake
        }
        // Twelve swept streaks turning as they expand.
        for (int i = 0; i < 12; i++) {
            // The streaks turn 2.5 radians over the burst, and each one leans 0.25 radians back
            // from its inner end to its outer end.
            double ang = -u * 2.5 + Math.PI * 2 * i / 12.0;
            float r = full * (0.2F + 0.8F * smooth(u));
            out.band(arc(c, ux, ang, r * 0.8), arc(c, ux, ang - 0.25, r), 0.1F, 0F, pale, 0.9F * fade, 0F);
        }
    }

    // ——— barrage ———

    /**
     * Six discs: idle ones ignite one after another at their slots; launched ones fly from
     * their start to their target with a trailing wake, then burst and fade where they land.
     */
    private static void barrage(
            Out out, ConquerorEntity e, Vec3 base, float pt, float t, float time, int seed) {
        float wind = 18F;
        float size = 0.5F * e.getScale();
        Vec3 fwd = Vec3.directionFromRotation(0, Mth.lerp(pt, e.yBodyRotO, e.yBodyRot));
        // side is the facing direction turned a quarter turn horizontally; waiting discs lie in
        // the side/up plane, facing forward.
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        Vec3 upv = new Vec3(0, 1, 0);

        for (int i = 0; i < 6; i++) {
            float age = e.discAge(i, pt);
            Vec3 from = e.discFrom(i);
            Vec3 to = e.discTo(i);
            // A disc counts as launched only with a non-negative age and both endpoints known.
            if (age < 0 || from == null || to == null) {
                // Not launched yet: ignite at its slot, staggered per disc.
                float k = Mth.clamp((t - i * (wind * 0.6F / 6)) / (wind * 0.4F), 0F, 1F);
                if (k > 0F) {
                    Vec3 at = e.discSlot(i, pt).subtract(base);
                    // Adding i·9 to time keeps the discs' flicker out of step.
                    discRing(out, at, side, upv, k, size, time + i * 9F, false);
                    out.glow(at, size * 1.5F, SHEATH, 0.3F * k);
                }
                continue;
            }
            float flight = 8F;
            Vec3 a = from.subtract(base);
            Vec3 b = to.subtract(base);
            if (age < flight) {
                Vec3 dir = b.subtract(a);
                // Discs with almost no distance to travel draw nothing in flight.
                if (dir.lengthSqr() < 1.0e-4) continue;
                dir = dir.normalize();
                Vec3 across = dir.cross(upv);
                // The disc plane contains the flight direction and a horizontal perpendicular;
                // vertical flights fall back to side.
                across = across.lengthSqr() < 1.0e-6 ? side : across.normalize();
                Vec3 at = a.lerp(b, age / flight);
                // The wake lags 2.2 ticks behind the disc and is clamped at the start point.
                Vec3 tail = a.lerp(b, Math.max(0F, age - 2.2F) / flight);
                // Disc spinning in the plane of its flight direction, with a wake behind it.
                discRing(out, at, dir, across, 1F, size, time * 4F + i * 9F, false);
                out.band(tail, at, 0F, size * 0.9F, SHEATH, 0F, 0.6F);
                out.band(tail, at, 0F, size * 0.3F, CORE, 0F, 0.9F);
                out.glow(at, size * 1.6F, SHEATH, 0.45F);
            } else if (age < flight + 6) {
                // Impact burst fading over 6 ticks where the disc landed.
                float u = (age - flight) / 6F;
                float fade = (1 - u) * (1 - u);
                float r = 2.4F * (0.3F + 0.7F * smooth(u));
                out.glow(b, r * 1.2F, SHEATH, 0.7F * fade);
                out.glow(b, r * 0.6F, BODY, 0.8F * fade);
                out.glow(b, 0.3F + r * 0.2F, CORE, fade);
                for (int j = 0; j < (LowPerf.on() ? 4 : 8); j++) {
                    // Spark directions use fixed steps and a per-disc seed, so each burst keeps
                    // its sparks for its whole fade.
                    double yaw = hash(seed + i * 13 + j, 3) * Math.PI * 2.0;
                    double pitch = (hash(seed + i * 13 + j, 8) - 0.3) * 1.6;
                    Vec3 d = new Vec3(
                            Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
                    out.band(
                            b.add(d.scale(r * 0.2)),
                            b.add(d.scale(r * (0.7 + 0.5 * hash(seed + j, 21)))),
                            0.09F,
                            0F,
                            CORE,
                            0.9F * fade,
                            0F);
                }
            }
        }
    }

    /** Annulus segments [{@code from}..{@code to}) of {@code n} between radii r0..r1 in the ux/uz plane. */
    private static void annulus(
            Out out,
            Vec3 c,
            Vec3 ux,
            Vec3 uz,
            float r0,
            float r1,
            int from,
            int to,
            int n,
            double turn,
            float[] col,
            float inner,
            float outer) {
        // Segment indices from..to of n, with inner alpha at r0 and outer alpha at r1. Indices at
        // or past n wrap round the circle because the angles are periodic.
        for (int i = from; i < to; i++) {
            // turn rotates the whole set of segments; discRing and timeBurst animate segments by
            // passing time-based values here.
            double a0 = turn + Math.PI * 2.0 * i / n;
            double a1 = turn + Math.PI * 2.0 * (i + 1) / n;
            Vec3 d0 = ux.scale(Math.cos(a0)).add(uz.scale(Math.sin(a0)));
            Vec3 d1 = ux.scale(Math.cos(a1)).add(uz.scale(Math.sin(a1)));
            out.quad(
                    c.add(d0.scale(r0)),
                    c.add(d1.scale(r0)),
                    c.add(d1.scale(r1)),
                    c.add(d0.scale(r1)),
                    col,
                    inner,
                    inner,
                    outer,
                    outer);
        }
    }
}
