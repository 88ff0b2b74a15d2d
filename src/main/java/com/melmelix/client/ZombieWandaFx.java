/*
 * Draws Wanda's stage effects each frame, choosing them by stage. In the rise stage it layers
 * rifts with beams, converging souls, a smoke storm with red arcs, and an expanding crimson sphere
 * at the rip. In the zombie stage three souls orbit her, and whenever the drag rift is open a
 * ground fissure with reeling souls and tendrils is added. Every position is taken relative to her
 * interpolated position, so the pose stack is expected to sit at her origin. Phase ticks drive the
 * scripted timeline and total ticks drive continuous motion. LowPerf.on() thins loops and drops
 * layers, and shadow passes draw nothing.
 */
package com.melmelix.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.westview.WandaEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Wanda's stage FX: the stage-4 rise (rifts, beams, souls, smoke storm and the
 *  crimson burst at the rip), the souls orbiting her in stage 5, and the drag rift. */
final class ZombieWandaFx {
    /**
     * Flat tint texture: the tear and fissure vertices all sample its centre, so their colour
     * comes only from the vertex colour.
     */
    static final ResourceLocation WHITE = MelmeLixMod.id(
            "textures/misc/white.png");
    /**
     * Soft round sprite drawn on the eyes layer for every glow, including those inside the tear
     * and over the fissure.
     */
    static final ResourceLocation GLOW = MelmeLixMod.id(
            "textures/misc/soft_glow.png");
    static final ResourceLocation SOUL = MelmeLixMod.id(
            "textures/entity/damned_soul.png");
    static final ResourceLocation SMOKE = MelmeLixMod.id(
            "textures/misc/smoke_puff.png");
    static final ResourceLocation WISP = MelmeLixMod.id(
            "textures/misc/smoke_wisp.png");
    static final ResourceLocation SKULL = MelmeLixMod.id(
            "textures/entity/damned_skull.png");
    static final ResourceLocation SKULL_EYES = MelmeLixMod.id(
            "textures/entity/damned_skull_eyes.png");
    /**
     * Texture wrapped on the spinning sphere at the rip.
     */
    static final ResourceLocation CHAOS = MelmeLixMod.id(
            "textures/environment/crimson_veil.png");

    /**
     * Number of souls converging during the rise; low tier skips odd indices, so only half are
     * drawn.
     */
    private static final int SOULS = 16;
    /**
     * Number of souls reeling in during the drag, thinned by odd index on low tier the same way.
     */
    private static final int DRAG_SOULS = 10;

    /**
     * Static helpers only, so no instance is ever made.
     */
    private ZombieWandaFx() {}

    /** True while the FX spread far from her: during stage 4 or while the drag
     *  rift is open. */
    static boolean wide(WandaEntity w) {
        // Samples the drag rift at partial 0, which is the tick-boundary value; any positive
        // openness counts as open.
        return w.stage() == WandaEntity.STAGE_RISE || w.dragRift(0f) > 0f;
    }

    /** All stage FX in one call: the stage-4 rise, the stage-5 orbiting souls,
     *  and the drag rift. */
    static void draw(WandaEntity w, float partial, PoseStack pose,
                     MultiBufferSource buffer) {
        // Bails out before any pose push, so shadow maps get no FX and the stack stays balanced.
        if (ShaderCompat.shadowPass()) return;
        Vec3 origin = w.getPosition(partial);
        // t keeps running across stages and feeds spin, sway and flicker; pt restarts with the
        // phase and is what timeline thresholds such as 75, 125 and 245 are tested against.
        float t = w.tickCount + partial;
        float pt = w.phaseTicks() + partial;
        if (w.stage() == WandaEntity.STAGE_RISE) rise(w, origin, pt, t, pose, buffer);
        else if (w.stage() == WandaEntity.STAGE_ZOMBIE) {
            // three souls orbiting her at bobbing heights
            float h = w.getBbHeight();
            for (int i = 0; i < 3; i++) {
                // 2.09 rad is about a third of a turn, so the three souls sit roughly 120 degrees
                // apart.
                float a = t * 0.05f + i * 2.09f;
                // Orbit radius grows with hitbox width so the souls clear her body at any scale.
                float r = 1.2f + w.getBbWidth();
                Vec3 at = new Vec3(Mth.cos(a) * r,
                        h * (0.3f + 0.25f * Mth.sin(t * 0.03f + i * 1.7f)),
                        Mth.sin(a) * r);
                // Offsetting each soul's time by 13 ticks puts their sway and smoke spin out of
                // step.
                soul(pose, buffer, at, 1f, 0.75f, t + i * 13);
            }
        }
        // Tested apart from the stage branch, so the drag fissure can draw on top of either
        // stage's FX.
        float open = w.dragRift(partial);
        if (open > 0f) drag(w, origin, open, pt, t, pose, buffer);
    }

    // ------------------------------------------------------------------ stage 4

    private static void rise(WandaEntity w, Vec3 origin, float pt, float t,
                             PoseStack pose, MultiBufferSource buffer) {
        // Read once so every loop in the rise thins the same way within a frame.
        boolean low = LowPerf.on();
        float h = w.getBbHeight();
        // Chest point at 55% of hitbox height, the target for beams, sparks and the beam glow.
        Vec3 chest = new Vec3(0, h * 0.55, 0);
        // beam strength: fades in from tick 75, cut off at the rip (245)
        float beams = Mth.clamp((pt - 75f) / 15f, 0f, 1f)
                * (1f - Mth.clamp((pt - 245f) / 6f, 0f, 1f));
        // Beam strength ramps 0 to 1 over pt 75 to 90 and back to 0 over 245 to 251; at pt 82.5 it
        // is 0.5. Five rifts are drawn.
        for (int i = 0; i < 5; i++) {
            // pt minus phaseTicks is just the partial tick, so the rift's openness is interpolated
            // within the current tick.
            float open = w.riftOpen(i, pt - w.phaseTicks());
            if (open <= 0f) continue;
            // Rift positions are in world space; subtracting her origin gives coordinates in her
            // local frame.
            Vec3 rel = WandaEntity.riftPos(i).subtract(origin);
            // Facing is the vector from the rift back to her, so each tear turns toward her; the t
            // offset of 17 per rift desyncs their jags.
            tear(pose, buffer, rel, rel.scale(-1), 4.5f, 8f, open, t + i * 17);
            // Beams only start once a rift is more than 40% open.
            if (beams > 0f && open > 0.4f) {
                // lightning from the rift toward her chest
                VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
                // Normal tier draws k = 0, 1, 2; low tier draws only k = 1, the central bolt.
                for (int k = low ? 1 : 0; k < (low ? 2 : 3); k++) {
                    // k = 0 shifts the start by (-0.8, -1.2), k = 1 not at all, k = 2 by (+0.8,
                    // +1.2).
                    Vec3 from = rel.add((k - 1) * 0.8, (k - 1) * 1.2, 0);
                    // Bolt length follows beam strength times 1.2, capped at 1, so bolts reach her
                    // chest once beams reach about 0.83.
                    Vec3 tip = from.lerp(chest, Math.min(1, beams * 1.2));
                    WandaRenderer.writhe(vc, pose.last().pose(), from, tip,
                            t * 1.4f + i * 11 + k * 7, 0.28f - k * 0.05f,
                            0.85f * beams);
                }
                // sparks walking the arcs in toward her
                for (int k = 0; k < (low ? 1 : 3); k++) {
                    // A sawtooth from 0 to 1: t*0.03 gives one pass about every 33 ticks, and k/3
                    // spaces up to three sparks evenly along each arc.
                    double f = ((t * 0.03 + k / 3.0 + i * 0.13) % 1);
                    glow(pose, buffer, rel.lerp(chest, f), 0.9f,
                            new float[]{1, 0.15f, 0.22f, 0.9f * beams});
                }
            }
        }
        if (beams > 0f) {
            // Pulses between 1.3 and 1.9 before scaling by her size.
            float glowSize = 1.6f + 0.3f * Mth.sin(t * 0.8f);
            // scaled with her size
            glow(pose, buffer, chest, glowSize * w.getScale(),
                    new float[]{1, 0.1f, 0.18f, 0.7f * beams});
        }
        // Convergence radius: the souls end on a ring this far out, and the storm radius builds on
        // it.
        float cr = (0.9f + w.getBbWidth() * 0.9f);
        // A fixed world height of 81 rewritten relative to her, used as the souls' starting
        // height.
        double ground = 81.0 - origin.y;
        for (int i = 0; i < SOULS; i++) {
            // Souls start 3.5 ticks apart from pt 125, so the last of the 16 begins at 177.5.
            float start = 125f + i * 3.5f;
            if (pt < start || (low && i % 2 == 1)) continue;
            // Each soul travels over 55 ticks, eased by smoothstep so it starts and ends slowly.
            float u = Mth.clamp((pt - start) / 55f, 0f, 1f);
            float e = u * u * (3 - 2 * u);
            // 2.399 rad is close to the golden angle, spreading souls evenly round the circle; i %
            // 3 gives three orbit speeds.
            float a = i * 2.399f + (pt - start) * 0.13f
                    * (1f + (i % 3) * 0.15f);
            // Start radius from 8 to 14: (i*37) % 7 is 0 to 6, e.g. i = 1 gives 10.
            float r0 = 8f + ((i * 37) % 7);
            double r = Mth.lerp(e, r0, cr);
            double y = Mth.lerp(e, ground, h * (0.5f + 0.4f * Mth.sin(a * 1.3f + i)));
            // Fades in over the first 8 ticks of each soul's flight.
            float alpha = Math.min(1f, (pt - start) / 8f);
            // k runs 0 to 1 over pt 245 to 270; at k = 0.5 the radius grows by 8.5, height by 3
            // and alpha halves; from k = 1 the soul is skipped.
            if (pt > 245f) { // the rip: the souls fly outward and up and fade
                float k = (pt - 245f) / 25f;
                if (k >= 1f) continue;
                r += k * k * 34.0;
                y += k * 6.0;
                alpha *= 1f - k;
            }
            // Size grows with scale: at scale 4 it is 1.1 + 0.3 = 1.4.
            soul(pose, buffer, new Vec3(Mth.cos(a) * r, y, Mth.sin(a) * r),
                    1.1f + 0.3f * (w.getScale() - 1f) / 3f, alpha, t + i * 7);
            // The echo soul trails 0.3 rad behind, 0.2 lower, at 35% alpha, on normal tier only.
            if (!low) {
                // a fainter, lagging second soul
                float b = a - 0.3f;
                soul(pose, buffer, new Vec3(Mth.cos(b) * r, y - 0.2, Mth.sin(b) * r),
                        1f, alpha * 0.35f, t + i * 7);
            }
        }

        // Smoke storm around her from tick 170, cut off at the rip
        float storm = Mth.clamp((pt - 170f) / 20f, 0f, 1f)
                * (1f - Mth.clamp((pt - 245f) / 6f, 0f, 1f));
        // Half-height point used as the centre of the storm, the red arcs and the rip.
        Vec3 mid = new Vec3(0, h * 0.5, 0);
        // Storm ramps in over pt 170 to 190 and is cut over 245 to 251, the same cutoff as the
        // beams.
        if (storm > 0f) {
            // Storm radius sits just outside the convergence ring.
            float sr = cr + 0.3f;
            VertexConsumer smoke = buffer.getBuffer(
                    RenderType.entityTranslucent(SMOKE));
            // large dark puffs drifting around her core
            for (int k = 0; k < (low ? 2 : 5); k++) {
                // Five puffs stacked from -2 to +2 steps of 0.18 of her height, circling tightly
                // around her core.
                Vec3 at = mid.add(Mth.sin(t * 0.05f + k * 1.7f) * sr * 0.25f,
                        (k - 2) * h * 0.18f,
                        Mth.cos(t * 0.05f + k * 1.7f) * sr * 0.25f);
                puff(smoke, pose, at, sr * 0.95f, t * 1.5f + k * 70f,
                        new float[]{0.03f, 0.025f, 0.04f, 0.8f * storm});
            }
            // rings of puffs hugging the body, alternate rings turning the other way
            int rings = low ? 4 : 7;
            int per = low ? 6 : 11;
            // Seven rings of 11 puffs on normal tier, four of six on low.
            for (int ring = 0; ring < rings; ring++) {
                // Ring centres as fractions of the band, e.g. with 7 rings ring 0 sits at 0.5/7.
                float fy = (ring + 0.5f) / rings;
                // Rings spread over 1.2 of her height, centred on mid.
                double y = mid.y + (fy - 0.5f) * h * 1.2f;
                float rr = sr * (0.7f + 0.4f * Mth.sin(fy * Mth.PI)); // bulge at mid-height
                // Odd rings turn the other way at 80% speed.
                float dir = ring % 2 == 0 ? 1f : -0.8f;
                for (int j = 0; j < per; j++) {
                    // Puffs are evenly spaced round each ring; the 0.7 rad per-ring offset keeps
                    // them from lining up vertically.
                    float a = j * Mth.TWO_PI / per + t * (0.07f + 0.02f * (ring % 3)) * dir
                            + ring * 0.7f;
                    // Radius wobbles by up to 15% per puff.
                    float wob = 1 + 0.15f * Mth.sin(t * 0.11f + j * 2.1f + ring);
                    Vec3 at = new Vec3(Mth.cos(a) * rr * wob,
                            y + 0.35f * Mth.sin(t * 0.07f + j + ring),
                            Mth.sin(a) * rr * wob);
                    float g = 0.05f + 0.04f * ((j + ring) % 3); // grey-lit billows
                    puff(smoke, pose, at,
                            sr * (0.5f + 0.12f * ((j * 7 + ring) % 3)),
                            t * 2 * dir + j * 53f,
                            new float[]{g, g * 0.9f, g * 1.15f,
                                    0.7f * storm});
                }
            }
            // dark wisps circling her
            VertexConsumer wisp = buffer.getBuffer(
                    RenderType.entityTranslucent(WISP));
            // Eight wisps a quarter of pi apart; low tier draws every other one, four in all.
            for (int i = 0; i < 8; i += low ? 2 : 1) {
                float a = i * 0.785f + t * 0.12f;
                // (i % 4) - 1.5 gives four height levels, from -1.5 to +1.5 steps of 0.22 of her
                // height.
                double y = mid.y + ((i % 4) - 1.5) * h * 0.22f;
                Vec3 at = new Vec3(Mth.cos(a) * sr * 1.15f, y,
                        Mth.sin(a) * sr * 1.15f);
                // The orbit angle is converted from radians to degrees because streamer rotates in
                // degrees.
                streamer(wisp, pose, at, sr * 0.9f, sr * 0.22f,
                        a * 57.295776f, new float[]{0.08f, 0.07f, 0.09f, 0.65f * storm});
            }
            // red builds in her core from tick 220
            float red = Mth.clamp((pt - 220f) / 25f, 0f, 1f) * storm;
            // Red ramps over pt 220 to 245 and is multiplied by storm, so it dies with the storm
            // at the rip; at pt 232.5 it is 0.5.
            if (red > 0f) {
                // jagged red arcs snapping out from her core
                VertexConsumer arcs = buffer.getBuffer(RenderType.lightning());
                for (int i = 0; i < 9; i += low ? 2 : 1) {
                    // floor(t/3) stays fixed for three ticks, so the arc directions jump rather
                    // than glide.
                    float a = i * 0.7f + (float) Math.floor(t / 3) * 1.3f; // re-rolled every 3 ticks
                    // Elevation swings up to 1.2 rad above and below the horizontal.
                    float b = Mth.sin(i * 1.9f + t * 0.2f) * 1.2f;
                    // Spherical direction from azimuth a and elevation b, stretched by the storm
                    // radius sideways and by her height vertically.
                    Vec3 out = mid.add(Mth.cos(a) * Mth.cos(b) * sr * 1.3f,
                            Mth.sin(b) * h * 0.4f,
                            Mth.sin(a) * Mth.cos(b) * sr * 1.3f);
                    RibbonDraw.tendril(arcs, pose.last().pose(), mid, out,
                            0.12f * red + 0.04f, t + i * 5, 1f, 0.12f, 0.18f, red);
                }
                // Core glow grows from 0.8 to 2 storm radii as red builds.
                glow(pose, buffer, mid, sr * (0.8f + 1.2f * red),
                        new float[]{1, 0.08f, 0.15f, 0.8f * red});
            }
        }
        // The rip: an expanding, fading crimson sphere and glow
        float f = (pt - 245f) / 25f; // 245 → 270 rip
        // f runs 0 to 1 over pt 245 to 270; the radius eases out from 2 to 32, e.g. f = 0.5 gives
        // 2 + 30*0.75 = 24.5.
        if (f >= 0f && f < 1f) {
            float r = 2f + 30f * (1 - (1 - f) * (1 - f));
            // The translate and spin stay inside this push so the glow drawn after the sphere is
            // unaffected.
            pose.pushPose();
            pose.translate(mid.x, mid.y, mid.z);
            pose.mulPose(Axis.YP.rotationDegrees(t * 4)); // spinning
            VertexConsumer chaos = buffer.getBuffer(RenderType.eyes(CHAOS));
            // Sphere alpha falls from 0.85 to 0 as the rip finishes.
            FxDraw.sphere(chaos, pose.last(), r, 32, 20, 4f, 3f, t * 0.02f,
                    new float[]{0.95f, 0.06f, 0.15f, (1 - f) * 0.85f}, 0xF000F0);
            pose.popPose();
            // The matching glow grows from 8 to 38 while fading to nothing.
            glow(pose, buffer, mid, 8f + 30f * f,
                    new float[]{1, 0.2f, 0.25f, 1 - f});
        }
    }

    // ------------------------------------------------------------------ the drag

    private static void drag(WandaEntity w, Vec3 origin, float open, float pt,
                             float t, PoseStack pose, MultiBufferSource buffer) {
        // Fixed world position of the drag rift, made relative to her.
        Vec3 rel = WandaEntity.DRAG_RIFT.subtract(origin);
        // Fissure radius 5.5 before scaling by openness; fissure itself draws nothing while
        // closed.
        fissure(pose, buffer, rel, 5.5f, open, t);
        float h = w.getBbHeight();
        boolean low = LowPerf.on();
        // souls reel in from the rift's edge to grip points on her body
        for (int i = 0; i < DRAG_SOULS; i++) {
            // Souls start 3 ticks apart from pt 45; the tenth begins at 72.
            float start = 45f + i * 3f;
            if (pt < start || (low && i % 2 == 1)) continue;
            // Each soul reels in over 30 ticks with smoothstep easing.
            float u = Mth.clamp((pt - start) / 30f, 0f, 1f);
            float e = u * u * (3 - 2 * u);
            // Golden-angle spacing plus a slow turn driven by pt.
            float a = i * 2.399f + pt * 0.03f;
            // Start points sit on a 4.5 radius circle round the rift centre, inside its rim.
            Vec3 from = rel.add(Mth.cos(a) * 4.5, 0, Mth.sin(a) * 4.5);
            // i % 5 gives five grip heights, from 0.12 to 0.72 of her height.
            Vec3 grip = new Vec3(Mth.cos(a) * (0.6f + w.getBbWidth() * 0.6f),
                    h * (0.12f + 0.6f * (i % 5) / 4f),
                    Mth.sin(a) * (0.6f + w.getBbWidth() * 0.6f));
            // Fades in over 6 ticks and out over pt 160 to 170, after which every soul is skipped.
            float alpha = Math.min(1f, (pt - start) / 6f)
                    * (1f - Mth.clamp((pt - 160f) / 10f, 0f, 1f));
            if (alpha <= 0f) continue;
            soul(pose, buffer, from.lerp(grip, e), 1.2f, alpha, t + i * 9);
        }
        // tendrils reach from the rift toward her
        if (pt > 45f && pt < 168f) {
            // Tendrils draw only while pt is between 45 and 168; a stretches them from root to tip
            // over 20 ticks.
            float a = Math.min(1f, (pt - 45f) / 20f);
            VertexConsumer vc = buffer.getBuffer(RenderType.lightning());
            // Six tendrils about a sixth of a turn apart; low tier draws i = 0, 2 and 4.
            for (int i = 0; i < 6; i += low ? 2 : 1) {
                float ang = i * 1.05f;
                // Roots sit on a 3.5 radius circle round the rift centre.
                Vec3 root = rel.add(Mth.cos(ang) * 3.5, 0, Mth.sin(ang) * 3.5);
                // Tips are turned 1 rad from their root angle and rise from 0.3 to 0.8 of her
                // height.
                Vec3 tip = new Vec3(Mth.cos(ang + 1) * w.getBbWidth() * 0.5,
                        h * (0.3f + 0.1f * i), Mth.sin(ang + 1) * w.getBbWidth() * 0.5);
                // Alpha also scales by openness, so tendrils fade as the rift closes.
                WandaRenderer.writhe(vc, pose.last().pose(), root,
                        root.lerp(tip, a), t + i * 9, 0.2f, 0.7f * a * open);
            }
        }
    }

    // ------------------------------------------------------------------ primitives

    static void glow(PoseStack pose, MultiBufferSource buffer, Vec3 at, float size,
                     float[] rgba) {
        // Translate then turn to the camera, giving a billboard at the given point; push and pop
        // keep the caller's matrix intact.
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(Minecraft.getInstance()
                .getEntityRenderDispatcher().cameraOrientation());
        FxDraw.quad(buffer.getBuffer(RenderType.eyes(GLOW)), pose.last(),
                size, rgba, 0xF000F0);
        pose.popPose();
    }

    /** One soul: a skull with glowing eyes over a trail of dark smoke puffs, with
     *  wisp tails fraying off its sides. */
    static void soul(PoseStack pose, MultiBufferSource buffer, Vec3 at, float size,
                     float alpha, float t) {
        // Returns before any push, so skipping leaves the stack balanced.
        if (alpha <= 0.01f || ShaderCompat.shadowPass()) return;
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(Minecraft.getInstance()
                .getEntityRenderDispatcher().cameraOrientation());
        // Rocks the whole soul up to 8 degrees either way.
        pose.mulPose(Axis.ZP.rotationDegrees(Mth.sin(t * 0.12f) * 8f));
        boolean low = LowPerf.on();

        // dark puffs trailing down below the skull
        VertexConsumer smoke = buffer.getBuffer(
                RenderType.entityTranslucent(SMOKE));
        // Six puffs on normal tier, three (i = 0, 2, 4) on low.
        for (int i = 0; i < 6; i += low ? 2 : 1) {
            float k = i / 5f; // 0 = top, 1 = tail end
            float x = Mth.sin(t * 0.13f + i * 1.3f) * 0.2f * size * (0.3f + k);
            // Puffs run from 0.15 size above the origin to 1.3 size below, shrinking from 0.55 to
            // 0.27 size and fading toward the tail.
            float y = 0.15f * size - k * 1.45f * size;
            float r = size * (0.55f - 0.28f * k);
            float g = 0.04f + 0.05f * k;
            // Each lower puff sits 0.02 further back, and spin directions alternate.
            puffFlat(smoke, pose, x, y, -0.02f * i, r,
                    t * (i % 2 == 0 ? 3f : -2.4f) + i * 47f,
                    new float[]{g, g * 0.85f, g * 1.2f, alpha * (0.9f - 0.55f * k)});
        }
        // wisp tails fraying off both sides (skipped on low)
        VertexConsumer wisp = low ? null : buffer.getBuffer(
                RenderType.entityTranslucent(WISP));
        // On low tier wisp is null, so the loop ends at once; otherwise it runs for side -1 and
        // +1.
        for (int side = -1; side <= 1 && wisp != null; side += 2) {
            // Five points curve outward to 0.85 size and down to -0.55 size, with sway growing
            // toward the tip.
            float[][] pts = new float[5][];
            for (int j = 0; j < 5; j++) {
                float k = j / 4f;
                float sway = Mth.sin(t * 0.2f + j * 0.9f + side) * 0.12f * size * k;
                pts[j] = new float[]{side * (0.2f + 0.65f * k) * size,
                        (0.2f - 0.75f * k * k) * size + sway};
            }
            // Slightly behind the skull plane.
            strip(wisp, pose.last(), pts, 0.16f * size, -0.01f,
                    new float[]{0.06f, 0.05f, 0.07f, alpha * 0.8f});
        }

        // the skull itself, nudged in front of the smoke
        float sx = 0.42f * size;
        float sy0 = 0.08f * size, sy1 = 0.92f * size;
        pose.pushPose();
        // Nudged 0.04 toward the camera, in front of the smoke at z 0 and below.
        pose.translate(0, 0, 0.04f);
        FxDraw.quadUv(buffer.getBuffer(RenderType.entityTranslucent(SKULL)), pose.last(),
                -sx, sy0, sx, sy1, 0, 0, 1, 1,
                new float[]{0.85f, 0.85f, 0.9f, alpha}, 0xF000F0);
        // Eyes fade by scaling colour with alpha while alpha stays 1.
        FxDraw.quadUv(buffer.getBuffer(RenderType.eyes(SKULL_EYES)), pose.last(),
                -sx, sy0, sx, sy1, 0, 0, 1, 1,
                new float[]{alpha, alpha, alpha, 1f}, 0xF000F0);
        // Two pops match the two pushes: the skull offset, then the billboard.
        pose.popPose();
        pose.popPose();
    }

    /** An always-camera-facing puff (caller places it in world space). */
    static void puff(VertexConsumer vc, PoseStack pose, Vec3 at, float size,
                     float spin, float[] rgba) {
        // Camera-facing first, then spun about the view axis.
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(Minecraft.getInstance()
                .getEntityRenderDispatcher().cameraOrientation());
        pose.mulPose(Axis.ZP.rotationDegrees(spin));
        FxDraw.quad(vc, pose.last(), size, rgba, 0xF000F0);
        pose.popPose();
    }

    /** Axis-aligned (skull-local coords). */
    private static void puffFlat(VertexConsumer vc, PoseStack pose, float x, float y,
                                 float z, float size, float spin, float[] rgba) {
        // No camera turn here: the caller's frame is already billboarded.
        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(Axis.ZP.rotationDegrees(spin));
        FxDraw.quad(vc, pose.last(), size, rgba, 0xF000F0);
        pose.popPose();
    }

    /** A long wisp quad, camera-billboarded and turned by {@code angle}. */
    private static void streamer(VertexConsumer vc, PoseStack pose, Vec3 at,
                                 float len, float width, float angle, float[] rgba) {
        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        pose.mulPose(Minecraft.getInstance()
                .getEntityRenderDispatcher().cameraOrientation());
        pose.mulPose(Axis.ZP.rotationDegrees(angle));
        // Quad runs from -len to len, so a streamer is twice len long.
        FxDraw.quadUv(vc, pose.last(), -width, -len, width, len, 0, 0, 1, 1, rgba,
                0xF000F0);
        pose.popPose();
    }

    /** A tapering, fading double-sided ribbon through {@code pts}. */
    private static void strip(VertexConsumer vc, PoseStack.Pose p, float[][] pts,
                              float width, float z, float[] c) {
        // Each segment between consecutive points becomes a quad built around the segment's
        // perpendicular.
        int n = pts.length;
        for (int i = 0; i < n - 1; i++) {
            float dx = pts[i + 1][0] - pts[i][0];
            float dy = pts[i + 1][1] - pts[i][1];
            // Clamping the length stops coincident points from dividing by zero.
            float l = Math.max(1e-4f, Mth.sqrt(dx * dx + dy * dy));
            float nx = -dy / l, ny = dx / l;
            // Width tapers from full at the first point to 40% at the last.
            float w0 = width * (1f - 0.6f * i / (n - 1));
            float w1 = width * (1f - 0.6f * (i + 1) / (n - 1));
            float v0 = (float) i / (n - 1), v1 = (float) (i + 1) / (n - 1);
            // Alpha falls to 30% along the ribbon while v runs 0 to 1.
            float a0 = c[3] * (1f - 0.7f * v0), a1 = c[3] * (1f - 0.7f * v1);
            float[][] q = {
                    {pts[i][0] - nx * w0, pts[i][1] - ny * w0, 0, v0, a0},
                    {pts[i][0] + nx * w0, pts[i][1] + ny * w0, 1, v0, a0},
                    {pts[i + 1][0] + nx * w1, pts[i + 1][1] + ny * w1, 1, v1, a1},
                    {pts[i + 1][0] - nx * w1, pts[i + 1][1] - ny * w1, 0, v1, a1},
            };
            // Emitting the quad's corners forward then backward gives both windings, so it shows
            // from either side.
            for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0})
                FxDraw.vertex(vc, p, q[k][0], q[k][1], z, q[k][2], q[k][3],
                        c[0], c[1], c[2], q[k][4], 0xF000F0);
        }
    }

    /**
     * A tall vertical rip turned toward {@code facing}: a dark jagged column with a
     * red inner lining, a soft red glow inside and lightning along its ragged edges.
     * It narrows toward both ends.
     */
    static void tear(PoseStack pose, MultiBufferSource buffer, Vec3 at,
                     Vec3 facing, float w, float h, float open, float t) {
        boolean low = LowPerf.on();
        // The column is n row segments, 20 on normal tier and 10 on low.
        int n = low ? 10 : 20; // rows up the column, halved on low
        float[] ys = new float[n + 1];
        float[] hw = new float[n + 1]; // half-width per row: jags + vertical taper
        for (int i = 0; i <= n; i++) {
            // y spans -h to +h, so the column is 2h tall.
            float y = -h + 2 * h * i / n;
            // edge is (1 - (y/h)^2)^0.7: 1 at the middle, 0 at the ends, about 0.82 at y = h/2.
            float edge = (float) Math.pow(Math.max(0,
                    1 - y / h * (y / h)), 0.7); // slim at head and foot
            // Height grows from 40% to full as the rift opens.
            ys[i] = y * (0.4f + 0.6f * open);
            // low tier: coarser, static notches
            hw[i] = w * open * edge
                    * (0.72f + 0.28f * Mth.sin(i * (low ? 5.4f : 2.7f)
                    + (low ? 0 : t * 0.15f)));
        }

        pose.pushPose();
        pose.translate(at.x, at.y, at.z);
        // Turns about Y by atan2 of the facing, so local +Z points along facing.
        pose.mulPose(Axis.YP.rotation((float) Math.atan2(facing.x, facing.z)));
        PoseStack.Pose p = pose.last();
        // dark column, jagged at the edges
        VertexConsumer vc = buffer.getBuffer(
                RenderType.entityTranslucent(WHITE));
        for (int i = 0; i < n; i++) {
            // Trapezoid strip per row, symmetric about the centre line.
            strip(vc, p, hw[i], ys[i], hw[i + 1], ys[i + 1], 0,
                    new float[]{0.1f, 0f, 0.02f, 0.95f * open});
            if (low) continue; // low tier: one dark column, no inner lining
            // The inner lining is 55% as wide and 80% as tall, set 0.05 in front.
            strip(vc, p, hw[i] * 0.55f, ys[i] * 0.8f,
                    hw[i + 1] * 0.55f, ys[i + 1] * 0.8f, 0.05f,
                    new float[]{0.4f, 0.02f, 0.06f, 0.85f * open});
        }
        // a soft red glow inside it (fullbright eyes layer)
        VertexConsumer glow = buffer.getBuffer(RenderType.eyes(GLOW));
        // Glow size tracks height and openness; it is not camera-facing but lies in the tear's
        // turned plane.
        FxDraw.quad(glow, p, h * 0.55f * open,
                new float[]{0.9f, 0.05f, 0.12f, 0.75f * open}, 0xF000F0);
        // lightning along the ragged edges, flickering
        VertexConsumer rim = buffer.getBuffer(RenderType.lightning());
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < n; i++) {
                // Rim at z 0.08, in front of both the column and the lining.
                Vec3 a = new Vec3(side * hw[i], ys[i], 0.08);
                Vec3 b = new Vec3(side * hw[i + 1], ys[i + 1], 0.08);
                if (low) {
                    // one steady edge line
                    RibbonDraw.ribbon(rim, p.pose(),
                            a, b, 0.2f, 1f, 0.35f, 0.4f, 0.85f * open);
                    continue;
                }
                // Flicker ranges from 0.5 to 1.0 per segment.
                float flick = 0.75f + 0.25f * Mth.sin(t * 0.9f + i + side);
                // Two ribbons are layered on each edge segment.
                RibbonDraw.ribbon(rim, p.pose(),
                        a, b, 0.32f, 1f, 0.1f, 0.18f, 0.8f * open * flick);
                RibbonDraw.ribbon(rim, p.pose(),
                        a, b, 0.1f, 1f, 0.75f, 0.75f, 0.9f * open * flick);
            }
        }
        pose.popPose();
    }

    /**
     * Trapezoid with half-widths w0 and w1 at heights y0 and y1; fixed centre UV gives a flat
     * colour, and both windings are emitted.
     */
    private static void strip(VertexConsumer vc, PoseStack.Pose p, float w0,
                              float y0, float w1, float y1, float z, float[] c) {
        float[][] q = {{-w0, y0}, {w0, y0}, {w1, y1}, {-w1, y1}};
        for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0})
            FxDraw.vertex(vc, p, q[k][0], q[k][1], z, 0.5f, 0.5f,
                    c[0], c[1], c[2], c[3], 0xF000F0);
    }

    /**
     * A round rift in the ground: a dark jagged disc, a soft red glow laid flat over
     * it, and a lightning rim that throws sparks outward.
     */
    static void fissure(PoseStack pose, MultiBufferSource buffer, Vec3 at,
                        float radius, float open, float t) {
        // A closed rift draws nothing and pushes nothing.
        if (open <= 0f) return;
        boolean low = LowPerf.on();
        int n = low ? 14 : 28; // rim facets, halved on low
        float[] r = new float[n + 1];
        // j % n makes the last radius equal the first, so the ring closes without a seam.
        for (int j = 0; j <= n; j++)
            r[j] = radius * open
                    * (0.75f + 0.25f * Mth.sin((j % n) * 2.3f
                    + (low ? 0 : t * 0.1f)));

        pose.pushPose();
        pose.translate(at.x, at.y + 0.04, at.z); // lifted just off the ground
        PoseStack.Pose p = pose.last();
        // a dark fan lying flat on the ground
        VertexConsumer vc = buffer.getBuffer(
                RenderType.entityTranslucent(WHITE));
        // Each facet is a triangle fanned from the centre; the repeated centre vertex feeds it as
        // a degenerate quad, drawn in both windings.
        for (int j = 0; j < n; j++) {
            float a0 = j * Mth.TWO_PI / n, a1 = (j + 1) * Mth.TWO_PI / n;
            float[][] q = {{0, 0}, {Mth.cos(a0) * r[j], Mth.sin(a0) * r[j]},
                    {Mth.cos(a1) * r[j + 1], Mth.sin(a1) * r[j + 1]}, {0, 0}};
            for (int k : new int[]{0, 1, 2, 3, 3, 2, 1, 0})
                FxDraw.vertex(vc, p, q[k][0], 0, q[k][1], 0.5f, 0.5f,
                        0.06f, 0, 0.01f, 0.95f * open, 0xF000F0);
        }
        // a soft red glow lying flat over the dark (low tier too)
        pose.pushPose();
        // Raised another 0.02 so the glow sits above the dark disc.
        pose.translate(0, 0.02f, 0);
        pose.mulPose(Axis.XP.rotationDegrees(90f)); // quad → floor plane
        FxDraw.quad(buffer.getBuffer(RenderType.eyes(GLOW)), pose.last(),
                radius * open * 0.9f,
                new float[]{0.85f, 0.04f, 0.1f, 0.85f * open}, 0xF000F0);
        pose.popPose();
        // Lightning rim: short bridges from facet to facet
        VertexConsumer rim = buffer.getBuffer(RenderType.lightning());
        for (int j = 0; j < n; j++) {
            float a0 = j * Mth.TWO_PI / n, a1 = (j + 1) * Mth.TWO_PI / n;
            // Rim drawn at 0.05, just above the disc.
            Vec3 a = new Vec3(Mth.cos(a0) * r[j], 0.05, Mth.sin(a0) * r[j]);
            Vec3 b = new Vec3(Mth.cos(a1) * r[j + 1], 0.05,
                    Mth.sin(a1) * r[j + 1]);
            // low tier: steady, no flicker
            float flick = low ? 1f : 0.7f + 0.3f * Mth.sin(t * 0.8f + j);
            RibbonDraw.ribbon(rim, p.pose(),
                    a, b, 0.2f, 1f, 0.08f, 0.15f, 0.8f * open * flick);
            // sparks thrown off the rim - skipped on the low tier
            if (!low && j % 4 == 0) {
                // Every fourth facet throws a spark out to between 1.1 and 1.5 times its rim
                // radius; 28 facets give 7 sparks.
                Vec3 out = a.scale(1 + 0.5 * (0.6 + 0.4 * Mth.sin(j * 1.7f)));
                RibbonDraw.ribbon(rim, p.pose(),
                        a, out, 0.08f, 1f, 0.15f, 0.2f, 0.6f * open * flick);
            }
        }
        // Closes the lift pushed at the start; the inner glow push was already closed.
        pose.popPose();
    }
}
