/*
 * Turns effect payloads from the server into particle bursts and calls to
 * HulkbusterPilotClient.jolt. For repulsor bolts, beams and ground rings, receive also records a
 * timed Fx entry in the shared LIVE list. On each frame, onStage drops expired entries at the
 * after-entities stage, copies the rest and hands LateGlow a callback that draws them as
 * camera-facing quads fading with age. Payload kinds not handled here go to HbFxClient. The public
 * jet helper builds exhaust geometry for callers that already hold a buffer and matrix. Every
 * shape ends in vertex, which writes either the eyes vertex format or plain colour.
 */
package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.MelmeLixMod;
import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.hulkbuster.HulkbusterNet;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Client-side effects for the Hulkbuster: particle bursts for each payload kind, plus short-lived
 * glowing bolts, beams and dust rings drawn as quads through LateGlow, since a particle can't draw a line.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HulkbusterFx {
    /**
     * Lifetimes in game ticks, checked in onStage against now minus born. Each one matches the
     * point where the shape's own fade reaches zero: the bolt at t=7, and the beam and ring at
     * t=14.
     */
    public static final int REPULSOR_TICKS = 7;
    public static final int BEAM_TICKS = 14;
    public static final int RING_TICKS = 14;

    /**
     * RGB triples from 0 to 1; vertex multiplies each by the alpha, so they must hold exactly
     * three entries.
     */
    private static final float[] CORE = {1f, 1f, 1f};
    private static final float[] BLUE = {0.45f, 0.80f, 1.0f};
    private static final float[] HALO = {0.25f, 0.55f, 1.0f};
    private static final float[] DUST = {0.72f, 0.60f, 0.45f};

    /**
     * Bound only by the eyes render type in emissive mode; vertex always sets UV 0.5,0.5, so a
     * single texel of it is read.
     */
    private static final ResourceLocation WHITE = MelmeLixMod.id("textures/misc/white.png");

    /**
     * kind is 0 for a bolt, 1 for a beam and 3 for a ring; for rings b carries the radius in b.x,
     * and born is the game time when the entry was added.
     */
    private record Fx(int kind, Vec3 a, Vec3 b, float size, long born) {}
    /**
     * Filled by receive and pruned and copied by onStage; entries only leave it through expiry or
     * a missing level.
     */
    private static final List<Fx> LIVE = new ArrayList<>();
    private static final RandomSource RNG = RandomSource.create();

    private HulkbusterFx() {}

    /**
     * Dispatches on payload.kind(); returns early with no client level, so no particle, entry or
     * jolt happens before a world is loaded.
     */
    public static void receive(HulkbusterNet.FxPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;

        Vec3 a = payload.a(), b = payload.b();
        switch (payload.kind()) {
            // Kinds 0 and 1 both record a timed entry, then spray sparks at the impact point b: 30
            // electric sparks for a beam, 8 end-rod particles for a bolt.
            case 0, 1 -> {
                LIVE.add(new Fx(payload.kind(), a, b, payload.size(), level.getGameTime()));
                boolean beam = payload.kind() == 1;
                int n = beam ? 30 : 8;
                for (int i = 0; i < n; i++) {
                    level.addParticle(beam ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.END_ROD, b.x, b.y, b.z,
                            (RNG.nextDouble() - 0.5) * 0.6, RNG.nextDouble() * 0.4, (RNG.nextDouble() - 0.5) * 0.6);
                }
                if (beam) {
                    for (int i = 0; i < 12; i++) {
                        level.addParticle(ParticleTypes.LARGE_SMOKE, b.x, b.y, b.z,
                                (RNG.nextDouble() - 0.5) * 0.3, RNG.nextDouble() * 0.2, (RNG.nextDouble() - 0.5) * 0.3);
                    }
                    level.addParticle(ParticleTypes.EXPLOSION_EMITTER, b.x, b.y, b.z, 0, 0, 0);
                    // Only the beam calls jolt, passing the origin a and a first value scaled by
                    // size, e.g. size 2 gives 1.2 with a fixed 20.0.
                    HulkbusterPilotClient.jolt(a, 0.6f * payload.size(), 20.0);
                }
            }
            case 2 -> {
                // Thruster flames and smoke at a, blown opposite to the direction b.
                Vec3 back = b.scale(-1);
                for (int i = 0; i < 14; i++) {
                    // side alternates 0.7 and -0.7 to put flames on both sides of the back vector
                    // in the horizontal plane, 0.3 behind a; with back=(1,0,0) and side 0.7 the
                    // flame sits at a.x+0.3, a.z+0.7.
                    double side = (i % 2 == 0 ? 0.7 : -0.7);
                    double x = a.x + back.z * side * -1 + back.x * 0.3;
                    double z = a.z + back.x * side + back.z * 0.3;
                    level.addParticle(ParticleTypes.FLAME, x, a.y + 0.3 + RNG.nextDouble() * 0.3, z,
                            back.x * 0.6 + (RNG.nextDouble() - 0.5) * 0.2, -0.25 + RNG.nextDouble() * 0.1,
                            back.z * 0.6 + (RNG.nextDouble() - 0.5) * 0.2);
                    level.addParticle(ParticleTypes.LARGE_SMOKE, x, a.y + 0.2, z, back.x * 0.3, -0.05, back.z * 0.3);
                }
                for (int i = 0; i < 6; i++) {
                    // Six more flames 2.4 to 2.8 above a and 0.9 behind it, blown straight back.
                    level.addParticle(ParticleTypes.FLAME, a.x + back.x * 0.9, a.y + 2.4 + RNG.nextDouble() * 0.4, a.z + back.z * 0.9,
                            back.x * 0.8, (RNG.nextDouble() - 0.5) * 0.1, back.z * 0.8);
                }
            }
            case 3 -> {
                // The radius goes into b.x because ring() reads f.b.x, not f.size, for its full
                // radius.
                LIVE.add(new Fx(payload.kind(), a, new Vec3(payload.size(), 0, 0), payload.size(), level.getGameTime()));
                // The block half a block below a is taken as the ground; when it is air no debris
                // is spawned, but the ring and jolt still happen.
                BlockPos below = BlockPos.containing(a.x, a.y - 0.5, a.z);
                BlockState ground = level.getBlockState(below);
                if (!ground.isAir()) {
                    // The debris count is 24 plus size×6, truncated, so size 2 gives 36; the
                    // spread radius is up to 0.6×size.
                    for (int i = 0; i < 24 + (int) (payload.size() * 6); i++) {
                        double ang = RNG.nextDouble() * Math.PI * 2, r = RNG.nextDouble() * payload.size() * 0.6;
                        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                                a.x + Math.cos(ang) * r, a.y + 0.1, a.z + Math.sin(ang) * r,
                                Math.cos(ang) * 0.25, 0.25 + RNG.nextDouble() * 0.2, Math.sin(ang) * 0.25);
                    }
                }
                HulkbusterPilotClient.jolt(a, 0.5f + 0.12f * payload.size(), 10.0 + payload.size() * 2.0);
            }
            case 6 -> {
                // A burst of electric sparks drawn in towards a
                for (int i = 0; i < 6 + (int) (payload.size() * 10); i++) {
                    double ang = RNG.nextDouble() * Math.PI * 2, r = 1.0 + RNG.nextDouble() * 1.5;
                    double x = a.x + Math.cos(ang) * r, y = a.y + (RNG.nextDouble() - 0.5) * 2, z = a.z + Math.sin(ang) * r;
                    level.addParticle(ParticleTypes.ELECTRIC_SPARK, x, y, z,
                            (a.x - x) * 0.15, (a.y - y) * 0.15, (a.z - z) * 0.15);
                }
            }
            case 7 -> {
                // A dust ring (drawn as kind 3) with block debris, smoke and an explosion puff
                LIVE.add(new Fx(3, a, new Vec3(payload.size(), 0, 0), payload.size(), level.getGameTime()));
                BlockPos below = BlockPos.containing(a.x, a.y - 0.5, a.z);
                BlockState ground = level.getBlockState(below);
                // Low-performance mode fixes the count at 20 whatever the size; otherwise size 3
                // gives 40+24=64 iterations.
                int n = LowPerf.on() ? 20 : 40 + (int) (payload.size() * 8);
                for (int i = 0; i < n; i++) {
                    double ang = RNG.nextDouble() * Math.PI * 2, r = 0.4 + RNG.nextDouble() * payload.size() * 0.5;
                    double sp = 0.25 + RNG.nextDouble() * 0.3;
                    // The air check sits inside the loop, so on air the smoke below is still
                    // spawned.
                    if (!ground.isAir()) {
                        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                                a.x + Math.cos(ang) * r, a.y + 0.1, a.z + Math.sin(ang) * r,
                                Math.cos(ang) * sp, 0.3 + RNG.nextDouble() * 0.35, Math.sin(ang) * sp);
                    }
                    // Smoke comes on every third iteration (i=0,3,6…), so 64 iterations give 22
                    // puffs.
                    if (i % 3 == 0) {
                        level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE, a.x + Math.cos(ang) * r, a.y + 0.2,
                                a.z + Math.sin(ang) * r, Math.cos(ang) * 0.12, 0.04, Math.sin(ang) * 0.12);
                    }
                }
                level.addParticle(ParticleTypes.EXPLOSION, a.x, a.y + 0.5, a.z, 0, 0, 0);
                HulkbusterPilotClient.jolt(a, 0.7f + 0.1f * payload.size(), 14.0 + payload.size() * 2.0);
            }
            case 8 -> {
                // A ring of flames and smoke around a, pushed against the direction b, plus block debris
                int n = LowPerf.on() ? 12 : 30;
                for (int i = 0; i < n; i++) {
                    double ang = RNG.nextDouble() * Math.PI * 2, r = 0.3 + RNG.nextDouble() * 1.2;
                    level.addParticle(ParticleTypes.FLAME, a.x + Math.cos(ang) * r, a.y + 0.2, a.z + Math.sin(ang) * r,
                            Math.cos(ang) * 0.3 - b.x * 0.3, 0.05 + RNG.nextDouble() * 0.1, Math.sin(ang) * 0.3 - b.z * 0.3);
                    if (i % 2 == 0) {
                        level.addParticle(ParticleTypes.LARGE_SMOKE, a.x + Math.cos(ang) * r, a.y + 0.3,
                                a.z + Math.sin(ang) * r, Math.cos(ang) * 0.2, 0.08, Math.sin(ang) * 0.2);
                    }
                }
                BlockPos below = BlockPos.containing(a.x, a.y - 0.5, a.z);
                BlockState ground = level.getBlockState(below);
                if (!ground.isAir()) {
                    for (int i = 0; i < n / 2; i++) {
                        double ang = RNG.nextDouble() * Math.PI * 2;
                        level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                                a.x + Math.cos(ang) * 0.8, a.y + 0.1, a.z + Math.sin(ang) * 0.8,
                                Math.cos(ang) * 0.25, 0.15, Math.sin(ang) * 0.25);
                    }
                }
                HulkbusterPilotClient.jolt(a, 0.35f * payload.size(), 10.0);
            }
            // Every kind not matched above, such as 4 or 5, goes to HbFxClient.
            default -> HbFxClient.receive(payload);
        }
    }

    /**
     * Drawing and pruning happen only past all the early returns below, so entries are not expired
     * while no pass reaches them.
     */
    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        if (LIVE.isEmpty()) return;
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        // Skipped during ShaderCompat's shadow pass so the glow shapes are not added there.
        if (ShaderCompat.shadowPass()) return;
        // Without LateGlow deferring there is no callback to hand the shapes to, so the frame
        // draws nothing.
        if (!LateGlow.deferring()) return;
        Minecraft mc = Minecraft.getInstance();
        // A missing level means the stored positions and birth times no longer apply, so the list
        // is emptied.
        if (mc.level == null) {
            LIVE.clear();
            return;
        }

        long now = mc.level.getGameTime();
        // The partial tick is added to the age so the fades move smoothly between game ticks.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Iterator<Fx> it = LIVE.iterator();
        while (it.hasNext()) {
            Fx f = it.next();
            // Only kinds 0 and 1 have their own lifetime; every other kind, in practice 3, uses
            // RING_TICKS.
            int life = f.kind == 0 ? REPULSOR_TICKS
                    : f.kind == 1 ? BEAM_TICKS : RING_TICKS;
            // An entry goes when its age passes its life, or when the clock is behind its birth
            // time, which would otherwise leave it with a negative age.
            if (now - f.born > life || now < f.born) it.remove();
        }

        // A copy is taken because the callback runs later, when LateGlow flushes; now, partial and
        // cam are captured with it for the same reason.
        List<Fx> todo = new ArrayList<>(LIVE);
        Vec3 cam = event.getCamera().getPosition();
        // Emissive mode draws into the eyes buffer; otherwise LateGlow's plain glow type is used.
        boolean emissive = LateGlow.emissive();

        LateGlow.defer((pose, buffers) -> {
            // The same mode flag picks both the buffer and the vertex layout written in vertex, so
            // the two must stay in step.
            VertexConsumer vc = buffers.getBuffer(emissive ? RenderType.eyes(WHITE) : LateGlow.glowType());
            org.joml.Matrix4f m = pose.last().pose();
            for (Fx f : todo) {
                // Age in ticks: born 100, now 103, partial 0.4 gives t=3.4.
                float t = (now - f.born) + partial;
                switch (f.kind) {
                    case 0 -> bolt(vc, m, f, t, cam, emissive);
                    case 1 -> beam(vc, m, f, t, cam, emissive);
                    // The default covers kind 3, which includes the ground rings that receive
                    // stored from kind 7.
                    default -> ring(vc, m, f, t, cam, emissive);
                }
            }
        });
    }

    /** A thin glowing tracer from a to b, with glows at both ends. */
    private static void bolt(VertexConsumer vc, org.joml.Matrix4f m, Fx f, float t, Vec3 cam, boolean emissive) {
        // k stays 1 until t=1.5, then falls linearly to 0 at t=7; at t=4.25, k=0.5.
        float k = 1f - Mth.clamp((t - 1.5f) / 5.5f, 0f, 1f);
        if (k <= 0.01f) return;

        // Two points make one segment for strip, which draws the ribbons widest first so the
        // narrow bright core lies on top.
        java.util.List<Vec3> pts = java.util.List.of(f.a, f.b);
        strip(vc, m, pts, cam, 0.50f, HALO, 0.50f * k, emissive);   // soft halo
        strip(vc, m, pts, cam, 0.22f, BLUE, 0.90f * k, emissive);   // blue core
        strip(vc, m, pts, cam, 0.08f, CORE, 1.00f * k, emissive);   // white centre

        // Flares where the bolt starts and where it lands.
        flare(vc, m, f.a, cam, 0.9f, BLUE, 0.8f * k, emissive);
        flare(vc, m, f.b, cam, 1.3f, BLUE, 0.9f * k, emissive);
        flare(vc, m, f.b, cam, 0.5f, CORE, 1.0f * k, emissive);
    }

    /** A thick beam from a to b (size widens it) that fades in, holds, then fades out. */
    private static void beam(VertexConsumer vc, org.joml.Matrix4f m, Fx f, float t, Vec3 cam, boolean emissive) {
        // in rises over the first 1.5 ticks; the second factor holds at 1 until t=6 and reaches 0
        // at t=14, so t=10 gives k=0.5.
        float in = Mth.clamp(t / 1.5f, 0f, 1f);
        float k = in * (1f - Mth.clamp((t - 6f) / 8f, 0f, 1f));
        if (k <= 0.01f) return;
        // The base width grows with size: size 1 gives w=1.1, making the outer halo 2.42 wide
        // before wobble.
        float w = 0.5f + 0.6f * f.size;
        // The wobble swings the width by up to ±8%; the white core does not use it and stays
        // steady.
        float wobble = 1f + 0.08f * Mth.sin(t * 9f);

        java.util.List<Vec3> pts = java.util.List.of(f.a, f.b);
        strip(vc, m, pts, cam, w * 2.2f * wobble, HALO, 0.45f * k, emissive);   // outer halo
        strip(vc, m, pts, cam, w * 1.1f * wobble, BLUE, 0.90f * k, emissive);   // blue column
        strip(vc, m, pts, cam, w * 0.45f, CORE, 1.00f * k, emissive);           // white core

        // Flares at the start and the impact.
        flare(vc, m, f.a, cam, 1.6f + 0.8f * f.size, BLUE, 0.9f * k, emissive);
        flare(vc, m, f.a, cam, 0.8f, CORE, 1.0f * k, emissive);
        flare(vc, m, f.b, cam, 2.5f + 1.5f * f.size, BLUE, 0.9f * k, emissive);
        flare(vc, m, f.b, cam, 1.2f, CORE, 1.0f * k, emissive);
    }

    /** An expanding horizontal dust ring around a; b.x is its full radius. */
    private static void ring(VertexConsumer vc, org.joml.Matrix4f m, Fx f, float t, Vec3 cam, boolean emissive) {
        // prog reaches 1 at t=8; fade holds until t=3 and reaches 0 at t=14.
        float prog = Mth.clamp(t / 8f, 0f, 1f);
        float fade = 1f - Mth.clamp((t - 3f) / 11f, 0f, 1f);
        // The radius starts at 15% and eases out: prog 0.5 gives 0.15+0.85×0.75, about 79% of b.x.
        double r = f.b.x * (0.15 + 0.85 * (1.0 - (1.0 - prog) * (1.0 - prog)));  // eases out to full radius

        // Forty quads go around the circle; each spans angle a0 to a1 between the outer and inner
        // edges.
        int n = 40;
        float w = 0.15f + 0.08f * f.size;                 // band width
        // Coordinates are made camera-relative here, as strip and flare do through rel.
        float y = (float) (f.a.y - cam.y) + 0.1f;        // lifted slightly above the ground
        for (int i = 0; i < n; i++) {
            double a0 = Math.PI * 2 * i / n, a1 = Math.PI * 2 * (i + 1) / n;
            // Outer edge at r, inner edge at r - w.
            float x0 = (float) (f.a.x - cam.x + Math.cos(a0) * r), z0 = (float) (f.a.z - cam.z + Math.sin(a0) * r);
            float x1 = (float) (f.a.x - cam.x + Math.cos(a1) * r), z1 = (float) (f.a.z - cam.z + Math.sin(a1) * r);
            float xi0 = (float) (f.a.x - cam.x + Math.cos(a0) * (r - w)), zi0 = (float) (f.a.z - cam.z + Math.sin(a0) * (r - w));
            float xi1 = (float) (f.a.x - cam.x + Math.cos(a1) * (r - w)), zi1 = (float) (f.a.z - cam.z + Math.sin(a1) * (r - w));
            // The ring alpha never exceeds 0.6, and fade scales it down to 0 by t=14.
            float al = 0.6f * fade;
            // Inner edge holds the alpha, outer rim fades to nothing.
            vertex(vc, m, xi0, y, zi0, DUST, al, emissive);
            vertex(vc, m, xi1, y, zi1, DUST, al, emissive);
            vertex(vc, m, x1, y, z1, DUST, 0f, emissive);
            vertex(vc, m, x0, y, z0, DUST, 0f, emissive);
        }
    }

    // A thruster exhaust jet: a tapered wide outer layer and a tight hot core. `at` is the nozzle, `dir` the
    // direction it fires, `length`/`radius` its size, `bright` its output. `outer`/`hot` override the jet
    // colours, blue-white by default.
    private static final float[] JET = {0.5f, 0.78f, 1f};
    private static final float[] JET_HOT = {1f, 1f, 1f};

    public static void jet(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
            Vec3 at, Vec3 dir, Vec3 cam, float length, float radius, float bright, float time, boolean emissive) {
        // Uses the blue-white JET and JET_HOT colours.
        jet(vc, m, at, dir, cam, length, radius, bright, time, emissive, JET, JET_HOT);
    }

    /** Thruster jet with custom outer / hot colours. */
    public static void jet(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
            Vec3 at, Vec3 dir, Vec3 cam, float length, float radius, float bright, float time, boolean emissive,
            float[] outer, float[] hot) {
        // Nothing is drawn when the camera sits on the nozzle or the jet is shorter than 0.001.
        Vec3 toCam = cam.subtract(at);
        if (toCam.lengthSqr() < 1e-6 || length < 1e-3f) return;
        // side is perpendicular to both the jet and the view line, so the ribbons face the camera;
        // the x-axis fallback covers a near-zero cross product when the jet points along the view.
        Vec3 side = dir.cross(toCam).normalize();
        if (side.lengthSqr() < 1e-6) side = new Vec3(1, 0, 0);

        boolean low = com.melmelix.client.LowPerf.on();
        // Low-performance mode uses 2 segments instead of 5 and starts at layer 1, skipping the
        // wide outer layer entirely.
        int segs = low ? 2 : 5;
        for (int layer = low ? 1 : 0; layer < 2; layer++) {   // outer (wide, soft) then hot (tight, bright) core
            float w0 = layer == 0 ? radius * 1.5f : radius * 0.55f;
            float[] c = layer == 0 ? outer : hot;
            float alpha = (layer == 0 ? 0.55f : 0.95f) * bright;
            // The hot core is 0.55 of the radius wide and 70% of the jet's length.
            float len = layer == 0 ? length : length * 0.7f;
            for (int i = 0; i < segs; i++) {
                float t0 = i / (float) segs, t1 = (i + 1) / (float) segs;
                // Only the outer layer gets a ragged edge; its amplitude is scaled by t, so the
                // width at the nozzle is never disturbed, and at.x varies its phase between jets.
                float rag0 = layer == 0 ? 1f + 0.35f * t0 * Mth.sin(time * 2.3f + i * 1.9f + (float) at.x * 7f) : 1f;
                float rag1 = layer == 0 ? 1f + 0.35f * t1 * Mth.sin(time * 2.3f + (i + 1) * 1.9f + (float) at.x * 7f) : 1f;
                // Width tapers by 1−t²: with 5 segments, t=0.4 keeps 84% of w0 and the tip at t=1
                // shrinks to zero.
                float ww0 = w0 * (1f - t0 * t0) * rag0, ww1 = w0 * (1f - t1 * t1) * rag1;
                // The far edge of the last segment has t1=1, so the tip always ends at zero alpha.
                float al0 = alpha * (1f - t0), al1 = alpha * (1f - t1 * t1);
                // Positions are used in the same space as at and cam with no camera subtraction,
                // unlike strip and flare, so callers must pass a matrix that matches.
                Vec3 p0 = at.add(dir.scale(len * t0));
                Vec3 p1 = at.add(dir.scale(len * t1));
                Vec3 s0 = side.scale(ww0), s1 = side.scale(ww1);
                // Each segment is emitted twice with opposite winding, so one copy faces the
                // camera whichever side it sees.
                quad(vc, m, p0.subtract(s0), p1.subtract(s1), p1.add(s1), p0.add(s0), c, al0, al1, emissive);
                quad(vc, m, p0.add(s0), p1.add(s1), p1.subtract(s1), p0.subtract(s0), c, al0, al1, emissive);
            }
        }
        // Two nozzle glows: a tight one in the hot colour and a wider, fainter one in the outer
        // colour.
        flareAt(vc, m, at, toCam, radius * 2.2f, hot, 0.9f * bright, emissive); // nozzle glow
        flareAt(vc, m, at, toCam, radius * 4f, outer, 0.35f * bright, emissive);
    }

    /** A quad a-b-c-d; a and d take alpha a0, b and c take alpha a1. */
    private static void quad(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
            Vec3 a, Vec3 b, Vec3 c, Vec3 d, float[] col, float a0, float a1, boolean emissive) {
        // Corner order a-b-c-d sets the winding; a and d lie at one end and b and c at the other,
        // which is how alpha grades along the quad.
        vertex(vc, m, (float) a.x, (float) a.y, (float) a.z, col, a0, emissive);
        vertex(vc, m, (float) b.x, (float) b.y, (float) b.z, col, a1, emissive);
        vertex(vc, m, (float) c.x, (float) c.y, (float) c.z, col, a1, emissive);
        vertex(vc, m, (float) d.x, (float) d.y, (float) d.z, col, a0, emissive);
    }

    /** A round glow facing the camera at a world point, fading towards its edge. */
    private static void flareAt(com.mojang.blaze3d.vertex.VertexConsumer vc, org.joml.Matrix4f m,
            Vec3 at, Vec3 toCam, float r, float[] c, float a, boolean emissive) {
        // right and up span the plane facing the camera, each scaled to radius r; the x-axis
        // fallback covers a vertical view, where the cross with world up vanishes.
        Vec3 n = toCam.normalize();
        Vec3 right = n.cross(new Vec3(0, 1, 0));
        if (right.lengthSqr() < 1e-6) right = new Vec3(1, 0, 0);
        right = right.normalize().scale(r);
        Vec3 up = n.cross(right).normalize().scale(r);
        // Low-performance mode cuts the circle to 6 wedges.
        int seg = com.melmelix.client.LowPerf.on() ? 6 : 10;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg, a1 = Math.PI * 2 * (i + 1) / seg;
            Vec3 e0 = at.add(right.scale(Math.cos(a0))).add(up.scale(Math.sin(a0)));
            Vec3 e1 = at.add(right.scale(Math.cos(a1))).add(up.scale(Math.sin(a1)));
            // The centre is repeated as first and last corner, so each quad is a triangle wedge;
            // it is sent in both windings.
            quad(vc, m, at, e0, e1, at, c, a, 0f, emissive);
            quad(vc, m, at, e1, e0, at, c, a, 0f, emissive);
        }
    }

    /** A ribbon of quads along the polyline, width `w`, facing the camera. */
    private static void strip(VertexConsumer vc, org.joml.Matrix4f m, java.util.List<Vec3> pts, Vec3 cam,
                              float w, float[] c, float a, boolean emissive) {
        // Ribbons too faint to see are skipped entirely.
        if (a <= 0.005f) return;
        for (int i = 0; i + 1 < pts.size(); i++) {
            // Subtracting the camera puts it at the origin, so the midpoint of p0 and p1 is the
            // view vector to the segment.
            Vector3f p0 = rel(pts.get(i), cam), p1 = rel(pts.get(i + 1), cam);
            Vector3f dir = new Vector3f(p1).sub(p0);
            if (dir.lengthSquared() < 1e-8f) continue;
            // Crossing the segment with the view vector gives a sideways direction facing the
            // camera, scaled to w, so the ribbon is 2w wide.
            Vector3f side = new Vector3f(dir).cross(new Vector3f(p0).add(p1).mul(0.5f)).normalize().mul(w);
            // A zero cross product, when looking straight along the segment, normalizes to NaN, so
            // that segment is skipped.
            if (!Float.isFinite(side.x)) continue;
            Vector3f q0 = new Vector3f(p0).sub(side), q1 = new Vector3f(p1).sub(side),
                     q2 = new Vector3f(p1).add(side), q3 = new Vector3f(p0).add(side);
            // Two quads meet at the centre line at alpha a and fade to 0 at each outer edge, so
            // the ribbon is brightest along the line.
            vertex(vc, m, q0.x, q0.y, q0.z, c, 0f, emissive);
            vertex(vc, m, q1.x, q1.y, q1.z, c, 0f, emissive);
            vertex(vc, m, p1.x, p1.y, p1.z, c, a, emissive);
            vertex(vc, m, p0.x, p0.y, p0.z, c, a, emissive);
            vertex(vc, m, p0.x, p0.y, p0.z, c, a, emissive);
            vertex(vc, m, p1.x, p1.y, p1.z, c, a, emissive);
            vertex(vc, m, q2.x, q2.y, q2.z, c, 0f, emissive);
            vertex(vc, m, q3.x, q3.y, q3.z, c, 0f, emissive);
        }
    }

    /** A round camera-facing glow at a world point, bright at the centre and fading to its rim. */
    private static void flare(VertexConsumer vc, org.joml.Matrix4f m, Vec3 at, Vec3 cam, float r, float[] c, float a, boolean emissive) {
        // Built in camera-relative space, so the direction to the camera is simply the negated
        // position.
        Vector3f p = rel(at, cam);
        Vector3f toCam = new Vector3f(p).negate();
        if (toCam.lengthSquared() < 1e-6f) return;
        toCam.normalize();
        // right is perpendicular to the view and world up; looking straight up or down makes it
        // vanish, hence the x-axis fallback.
        Vector3f right = new Vector3f(toCam).cross(0, 1, 0);
        if (right.lengthSquared() < 1e-6f) right.set(1, 0, 0);
        right.normalize().mul(r);
        Vector3f up = new Vector3f(toCam).cross(right).normalize().mul(r);
        // 10 segments fanning out from the centre.
        int n = 10;
        for (int i = 0; i < n; i++) {
            float a0 = (float) (Math.PI * 2 * i / n), a1 = (float) (Math.PI * 2 * (i + 1) / n);
            Vector3f e0 = new Vector3f(p).add(new Vector3f(right).mul(Mth.cos(a0))).add(new Vector3f(up).mul(Mth.sin(a0)));
            Vector3f e1 = new Vector3f(p).add(new Vector3f(right).mul(Mth.cos(a1))).add(new Vector3f(up).mul(Mth.sin(a1)));
            // The centre is sent twice so each quad collapses to a triangle from the bright centre
            // to a clear rim edge.
            vertex(vc, m, p.x, p.y, p.z, c, a, emissive);
            vertex(vc, m, p.x, p.y, p.z, c, a, emissive);
            vertex(vc, m, e0.x, e0.y, e0.z, c, 0f, emissive);
            vertex(vc, m, e1.x, e1.y, e1.z, c, 0f, emissive);
        }
    }

    /**
     * The subtraction is done in double before casting, so positions far from the world origin
     * keep their precision near the camera.
     */
    private static Vector3f rel(Vec3 p, Vec3 cam) {
        return new Vector3f((float) (p.x - cam.x), (float) (p.y - cam.y), (float) (p.z - cam.z));
    }

    /** Emit a vertex — plain colour for shader recording, the emissive eye format for vanilla. */
    private static void vertex(VertexConsumer vc, org.joml.Matrix4f m,
                               float x, float y, float z, float[] c, float a, boolean emissive) {
        // Alpha is clamped and folded into the colour while the alpha channel stays 1, so fading
        // works by darkening the colour.
        a = Mth.clamp(a, 0f, 1f);
        // The eyes type takes a UV, overlay, light and normal with each vertex, so they are filled
        // with fixed values; full-bright light keeps the glow independent of world lighting.
        if (emissive) {
            vc.addVertex(m, x, y, z)
                    .setColor(c[0] * a, c[1] * a, c[2] * a, 1f)
                    .setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(LightTexture.FULL_BRIGHT).setNormal(0f, 1f, 0f);
        } else {
            vc.addVertex(m, x, y, z).setColor(c[0] * a, c[1] * a, c[2] * a, 1f);
        }
    }
}
