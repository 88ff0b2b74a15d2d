/*
 * Keeps a client-side queue of Ant-Man effects sent by the server and draws them late in each
 * frame. receive stamps each effect with the client game time and a random seed and adds it to a
 * shared static list. onStage runs only at the after-entities stage, outside shadow passes and
 * while LateGlow is deferring. There it drops expired entries, snapshots the rest and hands
 * LateGlow a callback that draws each one by kind: 0 is a lightning bolt, 1 an electric ring, and
 * any other kind a dust ring. Each shape comes from its seed plus half its age, so the jags
 * re-roll every two ticks.
 */
package com.melmelix.quantum.antman.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.ShaderCompat;
import com.melmelix.quantum.antman.AntManNet;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Client-side scheduling and rendering of Ant-Man effects,
 *  kept as inert data until AFTER_ENTITIES and then drawn through LateGlow. */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class AntManFx {

    /**
     * Lifetime of kind 0 in ticks; every other kind uses RING_TICKS. The expiry test uses a strict
     * greater-than, so a bolt born at tick 100 is still drawn at tick 109 and removed at 110.
     */
    public static final int BOLT_TICKS = 9;
    public static final int RING_TICKS = 12;
    /**
     * RGB triples in 0..1; vertex multiplies them by alpha.
     */
    private static final float[] CORE = {1.0f, 1.0f, 0.85f};
    private static final float[] SHEATH = {0.75f, 1.0f, 0.35f};
    private static final float[] HALO = {0.3f, 0.9f, 0.5f};
    private static final float[] DUST = {0.75f, 0.62f, 0.45f};
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /**
     * For a bolt, a and b are its end points; the ring renderers use a as the centre and b.x as
     * the maximum radius. born is the client game time at receipt, and seed drives every random
     * choice for the effect.
     */
    private record Fx(int kind, Vec3 a, Vec3 b, float size, long born, long seed) {}

    /**
     * receive adds to this list, and onStage removes from it and clears it.
     */
    private static final List<Fx> LIVE = new ArrayList<>();
    private static final RandomSource RNG = RandomSource.create();

    private AntManFx() {
    }

    /** Queues an effect received from the server. */
    public static void receive(AntManNet.FxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        // born uses the client's game time, so ages are measured only against client ticks.
        LIVE.add(new Fx(p.kind(), p.a(), p.b(), p.size(), mc.level.getGameTime(), RNG.nextLong()));
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Entries are neither drawn nor retired until a frame passes all of these checks, so they
        // can wait in LIVE across skipped frames.
        if (LIVE.isEmpty()
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                || ShaderCompat.shadowPass()
                || !LateGlow.deferring()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Pending effects are discarded when no level is loaded.
            LIVE.clear();
            return;
        }
        long now = mc.level.getGameTime();
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // retire expired
        Iterator<Fx> it = LIVE.iterator();
        while (it.hasNext()) {
            Fx f = it.next();
            // Also drops entries whose born lies in the future, which happens when the game time
            // has gone backwards since receipt.
            if (now - f.born > (f.kind == 0 ? BOLT_TICKS : RING_TICKS) || now < f.born) {
                it.remove();
            }
        }
        // The callback runs later, so it works on this copy and on the now, pt, cam and emissive
        // values captured here rather than on LIVE.
        final List<Fx> todo = new ArrayList<>(LIVE);
        Vec3 cam = event.getCamera().getPosition();
        final boolean emissive = LateGlow.emissive();
        LateGlow.defer((pose, buffer) -> {
            // The render type must match what vertex writes: the emissive path also supplies UV,
            // overlay, light and normal.
            VertexConsumer vc = buffer.getBuffer(emissive ? RenderType.eyes(WHITE) : LateGlow.glowType());
            Matrix4f pose4 = pose.last().pose();
            for (Fx f : todo) {
                // Adds the partial tick to the whole-tick age, so an effect 3 ticks old at partial
                // tick 0.4 has age 3.4.
                float age = (now - f.born) + pt;
                switch (f.kind) {
                    case 0 -> bolt(vc, pose4, f, age, cam, emissive);
                    case 1 -> shockRing(vc, pose4, f, age, cam, emissive);
                    default -> stompRing(vc, pose4, f, age, cam, emissive);
                }
            }
        });
    }

    // ============================================================
    // jagged lightning bolt A->B
    // ============================================================
    private static void bolt(VertexConsumer vc, Matrix4f pose4, Fx f, float age, Vec3 cam,
            boolean emissive) {
        // Example: at age 2 or less fade is 1, at age 5.5 it is 0.5, and at age 9 it is 0. flick
        // swings between 0.5 and 1.
        float fade = 1f - Mth.clamp((age - 2f) / 7f, 0f, 1f);        // holds then fades over ~9 ticks
        float flick = 0.75f + 0.25f * Mth.sin(age * 7f);
        float alpha = fade * flick;
        if (alpha <= 0.01f) {
            return;
        }

        // Ages 0 to 1.99 add 0 and ages 2 to 3.99 add 1, so the main path, the branches and the
        // flares keep their shape for two ticks at a time.
        long seed = f.seed + (long) (age / 2f); // re-roll jag every other tick = flicker
        Vec3 a = f.a;
        Vec3 b = f.b;
        double len = a.distanceTo(b);
        if (len < 0.05) {
            return;
        }
        // Width grows with the square root of size: size 4 gives w = 0.1 and size 0.3 gives about
        // 0.027.
        float size = Mth.clamp(f.size, 0.3f, 4f);
        float w = 0.05f * (float) Math.sqrt(size);

        // Uses about 1.5 segments per block with at least 4, so a 6-block bolt has 9 segments. The
        // jag amplitude shrinks in proportion for bolts shorter than 3 blocks.
        List<Vec3> main = jagged(a, b, seed, Math.max(4, (int) (len * 1.5)), 0.12 * Math.sqrt(size) * Math.min(1, len / 3.0));

        // halo (green glow) -> sheath -> white core
        strip(vc, pose4, main, cam, w * 2.6f, HALO, 0.35f * alpha, emissive);
        strip(vc, pose4, main, cam, w * 1.4f, SHEATH, 0.7f * alpha, emissive);
        strip(vc, pose4, main, cam, w * 0.55f, CORE, 1.0f * alpha, emissive);

        // two branches
        RandomSource r = RandomSource.create(seed * 31 + 7);
        for (int i = 0; i < 2; i++) {
            // Picks an interior point only: with 5 points, nextInt(3) gives an index from 1 to 3.
            int anchorIdx = 1 + r.nextInt(Math.max(1, main.size() - 2));
            Vec3 anchor = main.get(anchorIdx);
            Vec3 dir = b.subtract(a).normalize();
            // Each branch points in a random direction of length 0.35*size, pushed forward by
            // 0.6*size along the bolt.
            Vec3 off = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian()).normalize()
                    .scale(0.35 * size).add(dir.scale(0.6 * size));
            List<Vec3> branch = jagged(anchor, anchor.add(off), seed + i, 4, 0.08 * size);
            strip(vc, pose4, branch, cam, w * 0.9f, SHEATH, 0.45f * alpha, emissive);
            strip(vc, pose4, branch, cam, w * 0.35f, CORE, 0.7f * alpha, emissive);
        }

        // bright flares at both ends
        flare(vc, pose4, b, cam, 0.25f * size * (1f + 0.3f * Mth.sin(age * 5f)), SHEATH, 0.6f * alpha, emissive);
        flare(vc, pose4, b, cam, 0.10f * size, CORE, 0.9f * alpha, emissive);
        flare(vc, pose4, a, cam, 0.12f * size, CORE, 0.6f * alpha, emissive);
    }

    /** Jagged polyline from a to b; the end points stay fixed. */
    private static List<Vec3> jagged(Vec3 a, Vec3 b, long seed, int segs, double amp) {
        RandomSource r = RandomSource.create(seed);
        Vec3 dir = b.subtract(a);
        Vec3 norm = dir.normalize();
        // The side axis is perpendicular to the path. For near-vertical paths, crossing with the
        // up axis would degenerate, so the x axis is used instead.
        Vec3 side = Math.abs(norm.y) < 0.9 ? norm.cross(new Vec3(0, 1, 0)).normalize() : new Vec3(1, 0, 0);
        Vec3 up = side.cross(norm).normalize();
        List<Vec3> pts = new ArrayList<>(segs + 1);
        for (int i = 0; i <= segs; i++) {
            double t = i / (double) segs;
            // The envelope is 0 at both ends and 1 at the midpoint, so with 4 segments only the
            // middle point (t = 0.5) gets the full amplitude.
            double env = Math.sin(Math.PI * t); // pinch the ends
            Vec3 base = a.add(dir.scale(t));
            // The end points stay exact, so branches start on the main path and ring arcs meet
            // their chosen positions.
            if (i == 0 || i == segs) {
                pts.add(base);
            } else {
                pts.add(base.add(side.scale(r.nextGaussian() * amp * env)).add(up.scale(r.nextGaussian() * amp * env)));
            }
        }
        return pts;
    }

    // ============================================================
    // expanding electric shockwave ring
    // ============================================================
    private static void shockRing(VertexConsumer vc, Matrix4f pose4, Fx f, float age, Vec3 cam,
            boolean emissive) {
        // The radius grows from 20% to 100% of b.x over 8 ticks. Fading starts at age 4 and
        // reaches 0 at age 12, matching RING_TICKS. At age 4, radius is 0.6*b.x.
        float t = Mth.clamp(age / 8f, 0f, 1f);          // expands over 8 ticks
        float fade = 1f - Mth.clamp((age - 4f) / 8f, 0f, 1f);
        double radius = f.b.x * (0.2 + 0.8 * t);        // b.x encodes max radius
        int arcs = 10;
        long seed = f.seed + (long) (age / 2f);
        RandomSource r = RandomSource.create(seed);
        for (int i = 0; i < arcs; i++) {
            // Each of the ten slots starts up to 0.3 rad late and spans 60% to 110% of the slot
            // width, so neighbouring arcs may overlap or leave gaps.
            double a0 = i * Math.PI * 2 / arcs + r.nextDouble() * 0.3;
            double a1 = a0 + (Math.PI * 2 / arcs) * (0.6 + r.nextDouble() * 0.5);
            // The end heights are jittered by up to 0.3*size either way.
            Vec3 p0 = f.a.add(Math.cos(a0) * radius, (r.nextDouble() - 0.5) * 0.6 * f.size, Math.sin(a0) * radius);
            Vec3 p1 = f.a.add(Math.cos(a1) * radius, (r.nextDouble() - 0.5) * 0.6 * f.size, Math.sin(a1) * radius);
            List<Vec3> seg = jagged(p0, p1, seed + i, 4, 0.10 * f.size);
            strip(vc, pose4, seg, cam, 0.08f * f.size, HALO, 0.3f * fade, emissive);
            strip(vc, pose4, seg, cam, 0.03f * f.size, CORE, 0.8f * fade, emissive);
        }
    }

    // ============================================================
    // stomp: dust ring flung outward
    // ============================================================
    private static void stompRing(VertexConsumer vc, Matrix4f pose4, Fx f, float age, Vec3 cam,
            boolean emissive) {
        float t = Mth.clamp(age / 7f, 0f, 1f);
        float fade = 1f - Mth.clamp((age - 3f) / 9f, 0f, 1f);
        // Ease-out curve: at t = 0.5, 1-(0.5)^2 = 0.75, so the radius is 0.15+0.6375 = 0.7875 of
        // b.x.
        double inner = f.b.x * (0.15 + 0.85 * (1 - (1 - t) * (1 - t))); // ease out
        int segs = 40;
        float band = 0.12f + 0.1f * f.size;
        // The ring sits 0.08 above the effect's y so it is not flush with the ground it is drawn
        // over.
        float cy = (float) (f.a.y - cam.y) + 0.08f;
        for (int i = 0; i < segs; i++) {
            double a0 = i * Math.PI * 2 / segs;
            double a1 = (i + 1) * Math.PI * 2 / segs;
            float ox0 = (float) (f.a.x - cam.x + Math.cos(a0) * inner);
            float oz0 = (float) (f.a.z - cam.z + Math.sin(a0) * inner);
            float ox1 = (float) (f.a.x - cam.x + Math.cos(a1) * inner);
            float oz1 = (float) (f.a.z - cam.z + Math.sin(a1) * inner);
            float ix0 = (float) (f.a.x - cam.x + Math.cos(a0) * (inner - band));
            float iz0 = (float) (f.a.z - cam.z + Math.sin(a0) * (inner - band));
            float ix1 = (float) (f.a.x - cam.x + Math.cos(a1) * (inner - band));
            float iz1 = (float) (f.a.z - cam.z + Math.sin(a1) * (inner - band));
            float base = 0.55f * fade;
            // flat quad, visible at the inner edge and fading out towards the outer edge
            vertex(vc, pose4, ix0, cy, iz0, DUST, base, emissive);
            vertex(vc, pose4, ix1, cy, iz1, DUST, base, emissive);
            vertex(vc, pose4, ox1, cy, oz1, DUST, 0f, emissive);
            vertex(vc, pose4, ox0, cy, oz0, DUST, 0f, emissive);
        }
    }

    // ============================================================
    // billboarded ribbon + flare primitives
    // ============================================================
    private static void strip(VertexConsumer vc, Matrix4f pose4, List<Vec3> pts, Vec3 cam, float w,
            float[] c, float a, boolean emissive) {
        // Skips strips too faint to see.
        if (a <= 0.005f) {
            return;
        }
        for (int i = 0; i + 1 < pts.size(); i++) {
            Vector3f p0 = rel(pts.get(i), cam);
            Vector3f p1 = rel(pts.get(i + 1), cam);
            Vector3f along = new Vector3f(p1).sub(p0);
            // Skips segments whose two points coincide.
            if (along.lengthSquared() < 1e-8f) {
                continue;
            }
            Vector3f mid = new Vector3f(p0).add(p1).mul(0.5f);
            // The points are camera-relative, so mid is the view ray. Crossing it with the segment
            // gives a sideways offset facing the camera, scaled to w.
            Vector3f nrm = new Vector3f(along).cross(mid).normalize().mul(w);
            // NaN arises when the segment points straight along the view ray.
            if (!Float.isFinite(nrm.x)) {
                continue;
            }
            Vector3f o0 = new Vector3f(p0).sub(nrm);
            Vector3f o1 = new Vector3f(p1).sub(nrm);
            Vector3f i1 = new Vector3f(p1).add(nrm);
            Vector3f i0 = new Vector3f(p0).add(nrm);
            // core band
            vertex(vc, pose4, o0.x, o0.y, o0.z, c, 0f, emissive);
            vertex(vc, pose4, o1.x, o1.y, o1.z, c, 0f, emissive);
            vertex(vc, pose4, p1.x, p1.y, p1.z, c, a, emissive);
            vertex(vc, pose4, p0.x, p0.y, p0.z, c, a, emissive);
            vertex(vc, pose4, p0.x, p0.y, p0.z, c, a, emissive);
            vertex(vc, pose4, p1.x, p1.y, p1.z, c, a, emissive);
            vertex(vc, pose4, i1.x, i1.y, i1.z, c, 0f, emissive);
            vertex(vc, pose4, i0.x, i0.y, i0.z, c, 0f, emissive);
        }
    }

    private static void flare(VertexConsumer vc, Matrix4f pose4, Vec3 at, Vec3 cam, float r,
            float[] c, float a, boolean emissive) {
        Vector3f p = rel(at, cam);
        Vector3f toCam = new Vector3f(p).negate();
        // Skips a flare centred exactly at the camera.
        if (toCam.lengthSquared() < 1e-6f) {
            return;
        }
        toCam.normalize();
        Vector3f right = new Vector3f(toCam).cross(0f, 1f, 0f);
        // Looking straight up or down makes the cross product vanish, so the x axis is used.
        if (right.lengthSquared() < 1e-6f) {
            right.set(1f, 0f, 0f);
        }
        right.normalize().mul(r);
        Vector3f upv = new Vector3f(toCam).cross(right).normalize().mul(r);
        // Builds ten wedges. Each repeats the centre vertex to fill a group of four, with full
        // alpha at the centre and zero at the rim.
        int n = 10;
        for (int i = 0; i < n; i++) {
            float a0 = (float) (i * Math.PI * 2 / n);
            float a1 = (float) ((i + 1) * Math.PI * 2 / n);
            Vector3f e0 = new Vector3f(p).add(new Vector3f(right).mul(Mth.cos(a0)))
                    .add(new Vector3f(upv).mul(Mth.sin(a0)));
            Vector3f e1 = new Vector3f(p).add(new Vector3f(right).mul(Mth.cos(a1)))
                    .add(new Vector3f(upv).mul(Mth.sin(a1)));
            vertex(vc, pose4, p.x, p.y, p.z, c, a, emissive);
            vertex(vc, pose4, p.x, p.y, p.z, c, a, emissive);
            vertex(vc, pose4, e0.x, e0.y, e0.z, c, 0f, emissive);
            vertex(vc, pose4, e1.x, e1.y, e1.z, c, 0f, emissive);
        }
    }

    private static Vector3f rel(Vec3 p, Vec3 cam) {
        // Subtracts in double before casting to float, which keeps precision far from the world
        // origin.
        return new Vector3f((float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z));
    }

    /** Emits a vertex with alpha premultiplied into its colour; the emissive form also sets UV, overlay, light and normal. */
    private static void vertex(VertexConsumer vc, Matrix4f pose4, float x, float y, float z,
            float[] c, float a, boolean emissive) {
        // Clamping keeps the premultiplied colour within 0..1. The alpha channel is always written
        // as 1, so the fade lives only in the colour.
        a = Mth.clamp(a, 0f, 1f);
        if (emissive) {
            vc.addVertex(pose4, x, y, z)
                    .setColor(c[0] * a, c[1] * a, c[2] * a, 1f)
                    .setUv(0.5f, 0.5f)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0x00F000F0)
                    .setNormal(0f, 1f, 0f);
        } else {
            vc.addVertex(pose4, x, y, z).setColor(c[0] * a, c[1] * a, c[2] * a, 1f);
        }
    }
}
