package com.melmelix.quantum.trap.client;

import com.melmelix.client.LateGlow;
import com.melmelix.quantum.trap.TrapBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/**
 * The trap's glowing effects: indicator lights, the cryo glow, the hose stream, the wisp swarm,
 * the meltdown glow and the tank glows. Each effect is drawn as billboard sprites and thin
 * glowing strips (see {@link TrapDraw}).
 */
final class TrapGlow {
    /**
     * Holds only static drawing helpers and is never instantiated.
     */
    private TrapGlow() {}

    /**
     * The glow render type for a texture: emissive translucency when {@link TrapDraw#emissive}
     * is set, otherwise {@code eyes}.
     */
    static RenderType type(ResourceLocation texture) {
        return TrapDraw.emissive ? RenderType.entityTranslucentEmissive(texture) : RenderType.eyes(texture);
    }

    // -------------------------------------------------------------------------
    /**
     * A point 0.46 blocks out from (x, y, 0), horizontally toward the camera, or toward -Z when
     * there is no camera. Returns the point itself when the camera is straight above or below it.
     */
    private static Vector3f outFront(float x, float y, Vector3f cam) {
        Vector3f c = new Vector3f(x, y, 0.0f);
        Vector3f d = cam == null ? new Vector3f(0.0f, 0.0f, -1.0f) : new Vector3f(cam).sub(c);
        // Flattening the direction keeps the tank glow at its own height rather than tilting it
        // toward the camera.
        d.y = 0.0f;
        // A near-zero horizontal offset cannot be normalized; returning the centre avoids a NaN
        // position when the camera is directly above or below.
        if (d.lengthSquared() < 1e-6f) return c;
        return c.add(d.normalize().mul(0.46f));
    }

    // -------------------------------------------------------------------------
    /**
     * Draws all glowing effects for the current phase.
     */
    static void glow(PoseStack pose, MultiBufferSource.BufferSource buffers,
                     TrapRenderer.Look look, Vector3f cam) {
        // Set before any type() call below, so every buffer fetched in this frame uses the same
        // glow mode.
        TrapDraw.emissive = LateGlow.emissive();
        int phase = look.phase();
        float t = look.age(), time = look.time(), cold = look.cold();
        float shake = look.shake(), split = look.split();

        PoseStack.Pose last = pose.last();
        VertexConsumer soft = buffers.getBuffer(type(TrapRenderer.SOFT));

        // --- indicator lights: red blinking in phase 7, amber while busy, green when idle
        boolean busy = phase >= TrapBlockEntity.EVACUATE && phase <= TrapBlockEntity.SETTLE;
        for (int i = 0; i < 3; i++) {
            Vector3f c = new Vector3f(-0.50f + 0.10f * i, 0.30f, -1.575f);
            float r, g, b;
            // Dividing the clock by 3 and adding the light's index makes neighbouring lights blink
            // out of step, with each light switching every 3 ticks.
            if (phase == TrapBlockEntity.INJECT && ((int) (time / 3f + i) & 1) == 0) { r = 1f; g = 0.15f; b = 0.10f; }
            else if (busy) { r = 1f; g = 0.6f; b = 0.1f; }
            else if (phase >= TrapBlockEntity.IDLE) { r = 0.2f; g = 0.9f; b = 0.3f; }
            else continue;
            float k = i >= 1 && !busy ? 0.35f : 1f; // when idle only the first light is at full brightness
            TrapDraw.glowSprite(soft, last, c, null, 0.05f, r * k, g * k, b * k);
        }

        // --- cryo: a shimmering glow overhead plus glows up both sides ------
        if (cold > 0f) {
            float k = cold * (0.8f + 0.2f * Mth.sin(time * 0.15f));
            TrapDraw.glowSprite(soft, last, new Vector3f(0.0f, 3.75f, 0.0f), cam,
                    0.55f, 0.25f * k, 0.45f * k, 0.6f * k); // the dim bloom overhead
            for (int sx = -1; sx <= 1; sx += 2)
                for (int i = 0; i < 4; i++) { // four glows stacked up each side
                    float y = 1.25f + i * 0.48f;
                    // Before phase 5 the side glows stay dark until cold passes 0.4 and reach full
                    // strength at 1.0; cold 0.7 gives 0.5 of full.
                    float kk = 0.18f * k * (phase >= TrapBlockEntity.FEED ? 1f : Mth.clamp((cold - 0.4f) / 0.6f, 0f, 1f));
                    TrapDraw.glowSprite(soft, last, new Vector3f(sx * 1.0f, y, -0.50f), cam,
                            0.30f, 0.20f * kk, 0.50f * kk, 1.0f * kk);
                }
        }

        // --- hose: in phase 5 with the hose fully attached, a trail runs along it after each burst
        if (look.hose() != null && look.hoseK() >= 1f && phase == TrapBlockEntity.FEED) {
            Vector3f a = new Vector3f(TrapBlockEntity.INLET), b = look.hose(), bn = look.hoseN();
            float sag = TrapDraw.sag(a, b) * 0.6f; // soft bow
            float sb = look.sinceBurst();
            if (sb < 22f) { // the streamed trail, tapering from a bright head
                // The head moves from 1 to 0 over the first 18 ticks after a burst, and the trail
                // is dropped entirely from 22 ticks on.
                float head = 1f - Mth.clamp(sb / 18f, 0f, 1f);
                for (int j = 0; j < 6; j++) {
                    // Each later sample sits 0.03 further along the hose and is clamped, so near
                    // the hose's end the samples bunch at the endpoint.
                    float k = Mth.clamp(head + j * 0.03f, 0f, 1f);
                    // The sixth sample (j = 5) keeps 0.2 of the head's size and brightness.
                    float fade = 1f - j * 0.16f;
                    Vector3f c = TrapDraw.hoseAt(a, b, bn, sag, k);
                    TrapDraw.glowSprite(soft, last, c, cam, 0.16f * fade,
                            0.55f * fade, 0.85f * fade, 1.0f * fade);
                }
            }
            float pulse = 0.25f + 0.10f * Mth.sin(time * 0.5f); // resting pulse at both ends of the hose
            TrapDraw.glowSprite(soft, last, b, cam, 0.25f, 0.30f * pulse, 0.60f * pulse, 1.0f * pulse);
            TrapDraw.glowSprite(soft, last, a, cam, 0.25f, 0.30f * pulse, 0.60f * pulse, 1.0f * pulse);
        }

        // --- wisp swarm: up to 18 wisps in the middle, three per burst in phase 5, all in phase 6,
        // thinning with the split in phase 7
        int held = phase == TrapBlockEntity.FEED ? Math.min(look.bursts(), 6) * 3
                : phase == TrapBlockEntity.DETACH ? 18
                : phase == TrapBlockEntity.INJECT ? Math.round(18 * (1f - split)) : 0;
        if (held > 0) {
            VertexConsumer line = buffers.getBuffer(type(TrapRenderer.WHITE));
            // The heads are gathered first so their glows can be drawn after all trails, from a
            // separately fetched buffer.
            Vector3f[] heads = new Vector3f[held]; // each wisp's newest sample — its core's spot
            // each wisp wanders on two overlapping orbits plus a vertical bob, drawn as a fading trail
            for (int i = 0; i < held; i++) {
                // About 2.4 radians is close to the golden angle, which spreads the wisps evenly
                // around the orbit.
                float ph = i * 2.399f; // golden-angle offset per wisp
                float wm = 0.028f, wc = 0.62f, wz = 0.11f;
                float rm = 0.14f + 0.04f * Mth.sin(ph * 3.1f), rc = 0.09f;
                float az = 0.55f;
                Vector3f prev = null; // five samples back along the clock, fading out
                // Five samples give four segments per trail, and the fade steps from 1 down to
                // 0.2.
                for (int j = 0; j < 5; j++) {
                    // Each sample lags the one before by 0.9 ticks, so the trail follows the path
                    // the wisp has just travelled.
                    float tt = time - j * 0.9f;
                    float x = rm * Mth.cos(wm * tt + ph) + rc * Mth.cos(wc * tt + ph * 2f);
                    float z = rm * Mth.sin(wm * tt + ph) + rc * Mth.sin(wc * tt + ph * 2f);
                    float y = 2f + az * Mth.sin(wz * tt + ph * 1.7f);
                    Vector3f c = new Vector3f(x, y, z);
                    float fade = 1f - j * 0.2f;
                    if (j == 0) heads[i] = c;
                    if (prev != null) TrapDraw.glowLine(line, last, prev, c, 0.012f,
                            0.5f * fade, 0.8f * fade, 1.0f * fade);
                    prev = c;
                }
            }
            // Fetched again after the WHITE buffer; the glow sprites must go to the SOFT texture's
            // buffer and not the one last returned.
            VertexConsumer headGlow = buffers.getBuffer(type(TrapRenderer.SOFT));
            for (Vector3f c : heads)
                TrapDraw.glowSprite(headGlow, last, c, cam, 0.07f, 0.75f, 0.9f, 1.0f);
            // central glow scaled by the number of wisps
            float k6 = held / 18f * (0.6f + 0.4f * Mth.sin(time * 0.3f));
            TrapDraw.glowSprite(headGlow, last, new Vector3f(0f, 2f, 0f), cam, 0.5f, 0.15f * k6, 0.35f * k6, 0.6f * k6);
        }

        // --- meltdown: a red and a blue glow that separate with the split, plus a bloom in phase 7
        VertexConsumer soft2 = buffers.getBuffer(type(TrapRenderer.SOFT));
        if (phase == TrapBlockEntity.INJECT || phase == TrapBlockEntity.SETTLE) {
            // phase 7 ramps up over 40 ticks; phase 8 follows the shake
            float s = phase == TrapBlockEntity.INJECT ? Mth.clamp(t / 40f, 0f, 1f) : shake;
            // flicker from two sines at unrelated rates
            float flicker = 0.75f + 0.25f * Mth.sin(time * 2.3f) * Mth.sin(time * 0.9f + 1f);
            float k = s * flicker;
            // Phase 8 always uses full separation, so the red glow rests at 1.5 and the blue at
            // 2.5.
            float sep = Math.max(split, phase == TrapBlockEntity.SETTLE ? 1f : 0f);
            // At zero separation the two glows swing in opposite directions about y = 2; as sep
            // rises they settle at fixed heights.
            float yr = Mth.lerp(sep, 2f + 0.5f * Mth.sin(time * 0.4f), 1.5f),
                  yb = Mth.lerp(sep, 2f - 0.5f * Mth.sin(time * 0.4f), 2.5f);
            TrapDraw.glowSprite(soft2, last, new Vector3f(0f, yr, 0f), cam,
                    0.55f + 0.25f * k, 0.9f * k, 0.15f * k, 0.1f * k);
            TrapDraw.glowSprite(soft2, last, new Vector3f(0f, yb, 0f), cam,
                    0.55f + 0.25f * k, 0.15f * k, 0.35f * k, 1.0f * k);
            // phase 7 only: a large bloom growing with the shake, alternating red and violet
            if (phase == TrapBlockEntity.INJECT) {
                // Squaring the shake keeps the bloom faint until late in the phase; a shake of 0.5
                // gives at most 0.25.
                float bloom = shake * shake * (0.5f + 0.5f * Mth.sin(time * 0.6f));
                // The colour switches every 6 ticks.
                boolean redNow = ((int) (time / 6f) & 1) == 0;
                TrapDraw.glowSprite(soft2, last, new Vector3f(0f, 2f, 0f), cam,
                        1.6f + 1.4f * bloom,
                        (redNow ? 0.35f : 0.10f) * bloom, 0.08f * bloom, (redNow ? 0.10f : 0.40f) * bloom);
            }
        }

        // --- tank glows: red on the left, blue on the right, scaled by each tank's level -
        float lr = TrapBlockEntity.tankLevel(phase, t, look.red());
        float lb = TrapBlockEntity.tankLevel(phase, t, look.blue());
        // nano mode tints both tank glows a pale white-lavender
        boolean nano = look.nano();
        if (lr > 0f) {
            float k = 0.45f * lr * (0.85f + 0.15f * Mth.sin(time * 0.2f));
            // placed out in front of the tank, toward the camera
            TrapDraw.glowSprite(soft2, last, outFront(-2.0f, 1.3f, cam), cam, 0.50f,
                    (nano ? 0.5f : 1.0f) * k, (nano ? 0.6f : 0.15f) * k, (nano ? 0.75f : 0.12f) * k);
        }
        if (lb > 0f) {
            // The +2 phase offset keeps the blue tank from pulsing in step with the red one.
            float k = 0.45f * lb * (0.85f + 0.15f * Mth.sin(time * 0.2f + 2f));
            TrapDraw.glowSprite(soft2, last, outFront(2.0f, 1.3f, cam), cam, 0.50f,
                    (nano ? 0.5f : 0.15f) * k, (nano ? 0.6f : 0.35f) * k, (nano ? 0.75f : 1.0f) * k);
        }
    }
}
