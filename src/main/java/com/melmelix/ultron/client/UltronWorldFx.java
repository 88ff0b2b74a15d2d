/*
 * Draws client-side Ultron effects in the level from two render-stage hooks. onFx, at
 * AFTER_ENTITIES, walks the UltronState.FX burst queue, turns each entry's age into a progress p
 * and a fade, and picks a UltronPlasma context call by kind, passing camera-relative positions.
 * onStage, at the LateGlow stage, sets additive blending with depth testing but no depth writes,
 * fills one QUADS buffer of position-colour vertices with floor marks, streams and cages, then
 * hands it to MeshDraw and restores the render state. The helpers ring, disc, column and seg all
 * append quads to that shared buffer through v, so they only work between the begin call and
 * MeshDraw.draw.
 */
package com.melmelix.ultron.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.MeshDraw;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ultron.UltronState;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Level-space Ultron effects.
 *
 * <ul>
 *   <li>{@code AFTER_ENTITIES} — the {@link UltronState#FX} burst queue, drawn through the
 *       {@link UltronPlasma} context.</li>
 *   <li>{@link LateGlow#stage()} (through {@link LateGlow#basePose}) — the floor marks, the streams
 *       and the cages around held entities, drawn additively against scene depth.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class UltronWorldFx {

    private UltronWorldFx() {
    }

    @SubscribeEvent
    public static void onFx(RenderLevelStageEvent event) {
        var mc = Minecraft.getInstance();
        // Runs only in the AFTER_ENTITIES stage, with a loaded level, a non-empty burst queue and
        // outside the shadow pass; the other stages of the same event are ignored.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || mc.level == null || UltronState.FX.isEmpty() || ShaderCompat.shadowPass()) return;
        LateGlow.request();
        Vec3 cam = event.getCamera().getPosition();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Game time is wrapped before adding the partial tick, so the float stays below 24000 plus
        // a fraction and keeps enough precision for the sine-driven animation in the effect calls.
        float time = mc.level.getGameTime() % 24000L + partial;
        // A fresh PoseStack is enough because every position handed to the context is already
        // camera-relative.
        var ctx = UltronPlasma.ctx(new PoseStack(), mc.renderBuffers().bufferSource(), cam);
        for (UltronState.Fx f : UltronState.FX) {
            // Bursts farther than 128 blocks from the camera are skipped; comparing squared
            // distances avoids a square root.
            if (f.at.distanceToSqr(cam) > 128.0 * 128.0) continue;
            // Progress runs 0..1 over the burst's ticks, clamped, with at least 1 tick to avoid
            // dividing by zero. Example: age 9, partial 0.5, ticks 19 gives p = 0.5 and fade = 1 -
            // 0.25 = 0.75.
            float p = Mth.clamp((f.age + partial) / Math.max(1f, f.ticks), 0f, 1f);
            float fade = 1f - p * p;
            Vec3 at = f.at.subtract(cam);
            switch (f.kind) {
                // Kind 0 grows the impact from 0.7 to 1.3 times its size while fading.
                case 0 -> ctx.impact(at, f.dir, f.size * (0.7f + 0.6f * p), fade, time, f.seed, f.palette);
                // The nova radius follows the square root of p, so it expands fast at first, and
                // its alpha 1 - p³ stays high until late.
                case 1 -> ctx.nova(at, f.size * (float) Math.sqrt(p), 1f - p * p * p, time, f.seed, f.palette);
                case 2 -> ctx.shockwave(at, Math.max(0.2f, f.size * p), 0.5f + 0.6f * (1f - p), fade, time, f.palette);
                // For streaks, dir holds the world-space end point, so it is made camera-relative
                // like at.
                case 3 -> ctx.streak(at, f.dir.subtract(cam), f.size, fade, f.palette);
                case 4 -> ctx.sparks(at, f.dir, 8, 1.2f * f.size, fade, time, f.seed, f.palette);
                case 5 -> {
                    // A near-zero direction would not normalize, so the shield then faces +Z.
                    Vec3 n = f.dir.lengthSqr() < 1e-6 ? new Vec3(0, 0, 1) : f.dir.normalize();
                    ctx.shield(at, n, Math.max(0.2f, f.size * (0.3f + 0.7f * (float) Math.sqrt(p))),
                            fade * 0.8f, time, f.seed, f.palette);
                    // The spark is sent back against the shield normal.
                    ctx.impact(at, n.scale(-1), f.size * 0.6f, fade, time, f.seed, f.palette); // reflected spark
                }
                case 6 -> {
                    // As with streaks, dir is the beam's world-space end point; the beam narrows
                    // to half its size by the end.
                    Vec3 to = f.dir.subtract(cam);
                    ctx.beam(at, to, f.size * (1f - 0.5f * p), fade, time, f.seed, f.palette);
                    ctx.impact(to, to.subtract(at), f.size, fade, time, f.seed, f.palette);
                }
            }
        }
    }

    // ---- the marks + streams + cages (late) --------------------------------------------------

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        var mc = Minecraft.getInstance();
        // Marks, streams and cages draw only in the LateGlow stage, with a level and a player and
        // outside the shadow pass.
        if (event.getStage() != LateGlow.stage() || mc.level == null || mc.player == null
                || ShaderCompat.shadowPass()) return;
        if (UltronState.MARKS.isEmpty() && UltronState.STREAMS.isEmpty() && UltronState.CAGES.isEmpty()) return;
        Vec3 cam = event.getCamera().getPosition();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        float time = mc.level.getGameTime() % 24000L + partial;
        boolean low = LowPerf.on();
        Matrix4f m = LateGlow.basePose(event).last().pose();
        RenderSystem.enableBlend();
        // SRC_ALPHA with ONE adds colour scaled by alpha, so overlapping effects brighten rather
        // than cover each other.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        // Depth writes are off so translucent layers do not hide each other, while depth testing
        // still hides them behind the scene; culling is off so quads show from both sides whatever
        // their winding.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        RenderSystem.enableDepthTest(); // the effects are hidden behind scene geometry
        var b = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // Circle segment count halves in low-perf mode.
        int segs = low ? 24 : 48;

        for (UltronState.Marks mk : UltronState.MARKS) {
            float age = mk.age + partial;
            for (Vec3 at : mk.at) {
                if (at.distanceToSqr(cam) > 96.0 * 96.0) continue;
                // The mark is lifted 0.06 blocks so it sits just above the block surface it marks.
                float x = (float) (at.x - cam.x), y = (float) (at.y - cam.y) + 0.06f, z = (float) (at.z - cam.z);
                float r = mk.radius;
                if (mk.kind == 0) { // kind 0: a red floor field filling up over its lifetime
                    float p = Mth.clamp(age / Math.max(1f, mk.ticks), 0f, 1f);
                    // The pulse speeds up as the field fills: frequency 0.4 at p = 0 up to 1.2 at
                    // p = 1.
                    float pulse = 0.6f + 0.4f * Mth.sin(time * (0.4f + p * 0.8f));
                    // Pulsing outer ring, a disc growing with progress, and a small centre ring.
                    ring(b, m, x, y, z, r - 0.14f, r, segs, 1f, 0.12f, 0.06f, 0.85f * pulse);
                    disc(b, m, x, y, z, r * p, segs, 1f, 0.1f, 0.05f, 0.22f + 0.2f * p);
                    ring(b, m, x, y, z, r * 0.12f, r * 0.2f, 12, 1f, 0.3f, 0.2f, 0.6f);
                    continue;
                }
                // Other mark kinds form for their first 40 ticks and are live afterwards; kind 2
                // is tinted violet-blue, the rest cyan-blue.
                boolean live = age >= 40f;
                float rr = mk.kind == 2 ? 0.55f : 0.25f, gg = mk.kind == 2 ? 0.45f : 0.65f;
                float pulse = live ? 0.7f + 0.3f * Mth.sin(time * 0.9f) : 0.5f + 0.5f * Mth.sin(time * 0.5f);
                // Live marks fade out over their last 10 ticks. Example: ticks 100, age 95 gives
                // out = 0.5.
                float out = Mth.clamp((mk.ticks - age) / 10f, 0f, 1f);
                ring(b, m, x, y, z, r - 0.18f, r, segs, rr, gg, 1f, 0.9f * pulse * out);
                if (live) {
                    disc(b, m, x, y, z, r, segs, rr, gg, 1f, 0.3f * pulse * out);
                    if (!low) { // 8 slowly orbiting light columns
                        for (int i = 0; i < 8; i++) {
                            double ang = i * Math.PI / 4.0 + time * 0.05;
                            // Columns sit at 0.7 of the radius, 45 degrees apart, and the whole
                            // set turns with time.
                            float px = x + (float) Math.cos(ang) * r * 0.7f, pz = z + (float) Math.sin(ang) * r * 0.7f;
                            float hgt = 1.2f + 0.8f * Mth.sin(time * 0.3f + i);
                            column(b, m, px, y, pz, 0.06f, hgt, rr, gg, 1f, 0.35f * out);
                        }
                    }
                } else { // still forming — the ring grows outward over the first 40 ticks
                    float p = Mth.clamp(age / 40f, 0f, 1f);
                    ring(b, m, x, y, z, r * p - 0.1f, r * p, segs, rr, gg, 1f, 0.6f);
                }
            }
        }

        // Each stream adds its own strands and sparks to the same buffer.
        for (UltronState.Stream s : UltronState.STREAMS) stream(b, m, cam, s, partial, time, low);

        // Cages around the held entities, fading in over the first 10 ticks of their value.
        for (Map.Entry<Integer, Integer> c : UltronState.CAGES.entrySet()) {
            // An id with no entity in the client level gets no cage.
            Entity e = mc.level.getEntity(c.getKey());
            if (e == null) continue;
            Vec3 p = e.getPosition(partial);
            cage(b, m, (float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z),
                    e.getBbWidth() * 0.5f + 0.6f, e.getBbHeight() + 0.5f, time, Math.min(1f, c.getValue() / 10f), low);
        }

        // All geometry is submitted here in one draw; the state resets after it undo the changes
        // made before begin.
        MeshDraw.draw(b);
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
    }

    /** One coloured vertex. */
    private static void v(BufferBuilder b, Matrix4f m, float x, float y, float z, float r, float g, float bl, float a) {
        b.addVertex(m, x, y, z).setColor(r, g, bl, a);
    }

    /** One ring band (quad strip) at height y, radii r0..r1. */
    private static void ring(BufferBuilder b, Matrix4f m, float x, float y, float z,
                             float r0, float r1, int n, float r, float g, float bl, float a) {
        r0 = Math.max(0f, r0);
        // A band with no width or an alpha of 0.01 or less adds nothing.
        if (r1 <= r0 || a <= 0.01f) return;
        for (int i = 0; i < n; i++) {
            // Each of the n steps is one quad between the inner and outer radius.
            float a0 = i * Mth.TWO_PI / n, a1 = (i + 1) * Mth.TWO_PI / n;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            v(b, m, x + c0 * r0, y, z + s0 * r0, r, g, bl, a);
            v(b, m, x + c0 * r1, y, z + s0 * r1, r, g, bl, a);
            v(b, m, x + c1 * r1, y, z + s1 * r1, r, g, bl, a);
            v(b, m, x + c1 * r0, y, z + s1 * r0, r, g, bl, a);
        }
    }

    private static void disc(BufferBuilder b, Matrix4f m, float x, float y, float z,
                             float rad, int n, float r, float g, float bl, float a) {
        // Each quad repeats the centre vertex, so in QUADS mode it fills a triangle of the fan;
        // the rim alpha drops to 60 percent of the centre.
        if (rad <= 0.02f || a <= 0.01f) return;
        for (int i = 0; i < n; i++) {
            float a0 = i * Mth.TWO_PI / n, a1 = (i + 1) * Mth.TWO_PI / n;
            v(b, m, x, y, z, r, g, bl, a);
            v(b, m, x + Mth.cos(a0) * rad, y, z + Mth.sin(a0) * rad, r, g, bl, a * 0.6f);
            v(b, m, x + Mth.cos(a1) * rad, y, z + Mth.sin(a1) * rad, r, g, bl, a * 0.6f);
            v(b, m, x, y, z, r, g, bl, a);
        }
    }

    private static void column(BufferBuilder b, Matrix4f m, float x, float y, float z,
                               float w, float hgt, float r, float g, float bl, float a) {
        // Two crossed planes — the cheap billboard-free light shaft.
        for (int k = 0; k < 2; k++) {
            // The first plane spans x, the second z, so the shaft looks solid from any side.
            float dx = k == 0 ? w : 0, dz = k == 0 ? 0 : w;
            v(b, m, x - dx, y, z - dz, r, g, bl, a);
            v(b, m, x + dx, y, z + dz, r, g, bl, a);
            // Top vertices have zero alpha, so the shaft fades out upward.
            v(b, m, x + dx, y + hgt, z + dz, r, g, bl, 0f);
            v(b, m, x - dx, y + hgt, z - dz, r, g, bl, 0f);
        }
    }

    /** A camera-local segment from p to q as two crossed quads of half-width w. */
    private static void seg(BufferBuilder b, Matrix4f m, Vec3 p, Vec3 q, float w, float r, float g, float bl, float a) {
        Vec3 d = q.subtract(p);
        // Zero-length segments are skipped since their direction cannot be normalized.
        if (d.lengthSqr() < 1e-6) return;
        d = d.normalize();
        // A helper axis other than straight up is used when the segment is near vertical, so the
        // cross product does not vanish.
        Vec3 up = Math.abs(d.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // s2 is perpendicular to both the segment and s1, so the two quads cross at right angles,
        // each of half-width w.
        Vec3 s1 = d.cross(up).normalize().scale(w), s2 = d.cross(s1).normalize().scale(w);
        for (Vec3 s : new Vec3[]{s1, s2}) {
            v(b, m, (float) (p.x - s.x), (float) (p.y - s.y), (float) (p.z - s.z), r, g, bl, a);
            v(b, m, (float) (q.x - s.x), (float) (q.y - s.y), (float) (q.z - s.z), r, g, bl, a);
            v(b, m, (float) (q.x + s.x), (float) (q.y + s.y), (float) (q.z + s.z), r, g, bl, a);
            v(b, m, (float) (p.x + s.x), (float) (p.y + s.y), (float) (p.z + s.z), r, g, bl, a);
        }
    }

    /** A stream along its world-space path: the drawn part grows from the start by 1.4 blocks per tick,
     *  and outside low-perf mode six bright sparks travel along the drawn part. */
    private static void stream(BufferBuilder b, Matrix4f m, Vec3 cam, UltronState.Stream s,
                               float partial, float time, boolean low) {
        List<Vec3> path = s.path;
        if (path.size() < 2) return;
        float age = s.age + partial;
        // The colour is read as packed RGB; any alpha byte is masked off.
        float r = ((s.color >> 16) & 0xFF) / 255f, g = ((s.color >> 8) & 0xFF) / 255f, bl = (s.color & 0xFF) / 255f;
        // The stream fades out over its last 20 ticks.
        float fade = Mth.clamp((s.ticks - age) / 20f, 0f, 1f);
        // The live prefix: the stream builds outward from the source.
        double total = 0.0;
        double[] len = new double[path.size()];
        // len[i] holds the path length from the start to point i; len[0] stays 0.
        for (int i = 1; i < path.size(); i++) { total += path.get(i).distanceTo(path.get(i - 1)); len[i] = total; }
        // The built length grows 1.4 blocks per tick; for example age 2.5 reaches 3.5 blocks,
        // never past the total.
        double reach = Math.min(total, age * 1.4);
        // The loop stops at the first segment starting at or beyond reach.
        for (int i = 1; i < path.size() && len[i - 1] < reach; i++) {
            Vec3 p = path.get(i - 1), q = path.get(i);
            double segLen = len[i] - len[i - 1];
            // The last drawn segment is cut at reach. Example: len 0, 3, 7 and reach 5 gives t =
            // (5 - 3) / 4 = 0.5 on the second segment.
            if (len[i] > reach) q = p.lerp(q, (reach - len[i - 1]) / Math.max(1e-6, segLen));
            Vec3 pc = p.subtract(cam), qc = q.subtract(cam);
            seg(b, m, pc, qc, 0.45f, r, g * 0.6f, bl * 0.6f, 0.25f * fade); // soft bloom hull
            seg(b, m, pc, qc, 0.16f, r, g, bl, 0.75f * fade);               // the coloured strand
            seg(b, m, pc, qc, 0.05f, 1f, 0.85f, 0.7f, fade);               // the hot core
        }
        if (low) return;
        // The travelling sparks — 6 spread evenly along the path.
        for (int k = 0; k < 6; k++) {
            // Sparks are spaced total/6 apart and move 1.1 blocks per unit of time, wrapping at
            // the path end. Example: total 12, k = 2, time 5 gives 5.5 + 4 = 9.5.
            double at = (time * 1.1 + k * total / 6.0) % Math.max(1.0, total);
            if (at > reach) continue; // sparks only travel the built portion
            for (int i = 1; i < path.size(); i++) {
                // The first point whose cumulative length reaches at marks the segment holding the
                // spark.
                if (at <= len[i]) {
                    Vec3 p = path.get(i - 1).lerp(path.get(i), (at - len[i - 1]) / Math.max(1e-6, len[i] - len[i - 1]));
                    Vec3 d = path.get(i).subtract(path.get(i - 1)).normalize();
                    // Each spark is a 1.2-block streak centred on its point along the local
                    // direction.
                    seg(b, m, p.subtract(d.scale(0.6)).subtract(cam), p.add(d.scale(0.6)).subtract(cam), 0.28f, r, g, bl, 0.8f * fade);
                    break;
                }
            }
        }
    }

    /** A cage: rings at the bottom and top, rotating vertical bars (10, or 6 in low-perf mode), and
     *  outside low-perf mode a ring drifting up and down between them. */
    private static void cage(BufferBuilder b, Matrix4f m, float x, float y, float z,
                             float rad, float hgt, float time, float a, boolean low) {
        int bars = low ? 6 : 10;
        float rr = 0.3f, gg = 0.7f, bb = 1f;
        // The flicker keeps the rings between 0.5 and 1.0 of their alpha.
        float flick = 0.75f + 0.25f * Mth.sin(time * 1.3f);
        ring(b, m, x, y + 0.05f, z, rad - 0.08f, rad + 0.08f, 32, rr, gg, bb, 0.8f * a * flick);
        ring(b, m, x, y + hgt, z, rad - 0.08f, rad + 0.08f, 32, rr, gg, bb, 0.8f * a * flick);
        Vec3 c = new Vec3(x, y, z);
        for (int i = 0; i < bars; i++) {
            // Bars are spaced evenly around the circle and all turn slowly with time.
            double ang = i * Math.PI * 2 / bars + time * 0.04; // slow rotation
            Vec3 p = c.add(Math.cos(ang) * rad, 0.05, Math.sin(ang) * rad);
            Vec3 q = p.add(0, hgt, 0);
            seg(b, m, p, q, 0.05f, rr, gg, bb, 0.7f * a);
            seg(b, m, p, q, 0.14f, rr, gg, bb, 0.2f * a); // the bar's bloom
        }
        if (!low) { // the drifting middle ring
            // The middle ring moves between 0.05 and 0.95 of the cage height.
            float mid = y + hgt * (0.5f + 0.45f * Mth.sin(time * 0.15f));
            ring(b, m, x, mid, z, rad - 0.05f, rad + 0.05f, 32, rr, gg, bb, 0.5f * a);
        }
    }
}
