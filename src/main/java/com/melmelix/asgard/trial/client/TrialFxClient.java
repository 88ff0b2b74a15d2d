/*
 * Trial effects queued in TrialNetwork.FX_IN are drained on each client tick and kept in a capped
 * list, each stamped with a local clock that advances only while the game is unpaused. The tick
 * handler ages these entries, spawns their particles and impact sounds, and drops them once they
 * outlive their duration. The render handler draws each entry as camera-relative translucent quads
 * at the after-particles stage. Tick and render call the same deterministic chunk, hash and
 * geyserHeight functions, so a debris burst fires on the tick its rubble stops being drawn.
 * Logging out empties both the list and the queue.
 */
package com.melmelix.asgard.trial.client;

import com.melmelix.asgard.trial.TrialNetwork;
import com.melmelix.asgard.trial.fx.client.FxPass;
import com.melmelix.asgard.trial.fx.client.TrialFxArena;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client renderer for trial effects received through {@link TrialNetwork#FX_IN}.
 * <p>
 * One {@code RenderType.lightning()} stream draws all beams/geysers/waves/shockwaves;
 * debris rubble goes through the vanilla block renderer. Kinds 10 and up are handed
 * to {@code TrialFxArena}.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class TrialFxClient {

    private TrialFxClient() {}

    /**
     * One active effect. Its age in ticks is clock minus start, and that age drives both particle
     * spawning and drawing.
     */
    private static final class Live {
        final TrialNetwork.Fx fx;
        final int start; // client clock

        Live(TrialNetwork.Fx fx, int start) {
            this.fx = fx;
            this.start = start;
        }

        /**
         * Stays null until the first debris tick. It is grown with Arrays.copyOf if chunks() later
         * returns more, for example after low-performance mode is turned off, so debris() must
         * tolerate a null or short array.
         */
        boolean[] landed; // per-chunk fired-already flags (debris)
    }

    /**
     * Shared by onTick, onStage and onLogout. onTick caps it at 48 entries and also removes
     * expired ones.
     */
    private static final List<Live> LIVE = new ArrayList<>();
    /**
     * Counts only unpaused client ticks, so a pause freezes every effect's age instead of letting
     * it expire.
     */
    private static int clock;

    // debris palette, rendered as real blocks
    private static final BlockState[] CHUNKS = {
            Blocks.DEEPSLATE_BRICKS.defaultBlockState(),
            Blocks.DEEPSLATE_TILES.defaultBlockState(),
            Blocks.TUFF.defaultBlockState(),
            Blocks.POLISHED_DEEPSLATE.defaultBlockState(),
            Blocks.DEEPSLATE.defaultBlockState(),
            Blocks.CHISELED_DEEPSLATE.defaultBlockState(),
    };

    /**
     * The queue is drained every tick, even while paused or with no level, so it cannot pile up.
     * Arrivals beyond 48 live entries are dropped without notice.
     */
    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (!mc.isPaused()) clock++;
        TrialNetwork.Fx in;
        while ((in = TrialNetwork.FX_IN.poll()) != null) {
            if (in.kind() >= 10) {
                TrialFxArena.accept(in); // arena systems
                continue;
            }
            // A new entry starts at the current clock, so tickFx sees it at age 0 in this same
            // tick.
            if (LIVE.size() < 48) LIVE.add(new Live(in, clock));
        }
        // While paused, drained entries are kept but not aged, expired or given particles.
        if (mc.level == null || mc.isPaused()) return;
        Iterator<Live> it = LIVE.iterator();
        while (it.hasNext()) {
            Live l = it.next();
            int t = clock - l.start;
            // An entry lingers 20 ticks past its duration. Example: ticks 40 with start 100 is
            // removed at clock 161, where t = 61 > 60. Kinds 2 and 4 stop spawning at ticks, but
            // debris chunks can still be falling and landing during this margin.
            if (t > l.fx.ticks() + 20) {
                it.remove();
                continue;
            }
            tickFx(mc, l, t);
        }
    }

    /** Cheap local particles accompanying each effect. */
    private static void tickFx(Minecraft mc, Live l, int t) {
        TrialNetwork.Fx f = l.fx;
        boolean low = LowPerf.on();
        // Kinds 1, 5 and 6, and any other kind below 10, have no tick work and fall to default.
        switch (f.kind()) {
            case 2 -> {
                if (t > f.ticks()) break;
                // The front expands linearly, with r used as blocks per tick. Example: r 0.5 at t
                // 20 gives a reach of 10 blocks, the same formula frostWave draws.
                double reach = f.r() * t;
                int n = low ? 2 : 6;
                for (int i = 0; i < n; i++) {
                    double a = mc.level.random.nextDouble() * Math.PI * 2;
                    double x = f.x() + Math.cos(a) * reach;
                    double z = f.z() + Math.sin(a) * reach;
                    // stay on the island
                    if (Math.hypot(x - 0.5, z - 330 - 0.5) > 29) continue;
                    // Snowflakes appear 0.2 to 2.7 blocks above the base and drift up at 0.08 per
                    // tick.
                    mc.level.addParticle(ParticleTypes.SNOWFLAKE, x, f.y() + 0.2 +
                            mc.level.random.nextDouble() * 2.5, z, 0, 0.08, 0);
                }
            }
            case 3 -> {
                // The chunk count is recomputed every tick because it depends on the current
                // LowPerf setting.
                int n = chunks(f);
                if (l.landed == null) l.landed = new boolean[n];
                else if (l.landed.length < n) l.landed = Arrays.copyOf(l.landed, n);
                for (int i = 0; i < n; i++) {
                    if (l.landed[i]) continue;
                    double[] c = chunk(f, i, t);
                    // for debris, color() carries the landing height
                    if (c == null || c[1] > f.color() + 0.3) continue;
                    // Once a chunk is flagged, its burst fires only once, and debris() stops
                    // drawing it from then on.
                    l.landed[i] = true;
                    // impact: block dust bursts up plus a couple of clouds
                    BlockState bs = CHUNKS[i % CHUNKS.length];
                    for (int k = 0; k < (low ? 3 : 8); k++) {
                        mc.level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, bs),
                                c[0], f.color() + 0.2, c[2],
                                (mc.level.random.nextDouble() - 0.5) * 0.3,
                                0.15 + mc.level.random.nextDouble() * 0.2,
                                (mc.level.random.nextDouble() - 0.5) * 0.3);
                    }
                    mc.level.addParticle(ParticleTypes.CLOUD, c[0], f.color() + 0.3, c[2],
                            0, 0.03, 0);
                    mc.level.addParticle(ParticleTypes.CLOUD, c[0] + 0.5, f.color() + 0.3,
                            c[2] - 0.4, 0.05, 0.02, -0.03);
                    // The break sound plays only for impacts within 40 blocks horizontally of the
                    // player.
                    if (Math.hypot(c[0] - mc.player.getX(), c[2] - mc.player.getZ()) < 40) {
                        mc.level.playLocalSound(c[0], f.color(), c[2],
                                SoundEvents.DEEPSLATE_BREAK,
                                SoundSource.BLOCKS, 0.7f,
                                0.5f + mc.level.random.nextFloat() * 0.3f, false);
                    }
                }
            }
            case 4 -> {
                // Geyser particles are skipped entirely in low-performance mode and after the
                // effect's duration.
                if (t > f.ticks() || low) break;
                // Uses the same envelope as the drawn column. Example: ticks 40, t 5 gives u
                // 0.125, sin(0.5·π/2) ≈ 0.707, so particles sit at 0.707·r2.
                double h = f.r2() * geyserHeight(t / (float) f.ticks());
                for (int i = 0; i < 3; i++) {
                    mc.level.addParticle(ParticleTypes.LAVA,
                            f.x() + (mc.level.random.nextDouble() - 0.5) * f.r(),
                            f.y() + h, f.z() + (mc.level.random.nextDouble() - 0.5) * f.r(),
                            0, 0, 0);
                }
                mc.level.addParticle(ParticleTypes.LARGE_SMOKE,
                        f.x(), f.y() + h + 0.5, f.z(), (mc.level.random.nextDouble() - 0.5) * 0.1,
                        0.1, (mc.level.random.nextDouble() - 0.5) * 0.1);
            }
            default -> {
            }
        }
    }

    /** Debris density from the ring area, halved in low-performance mode. */
    private static int chunks(TrialNetwork.Fx f) {
        // The area is that of the annulus between r and r2. Example: r 4, r2 12 gives π·128 ≈ 402,
        // and 402/55 ≈ 7.3 truncates to 7. Low mode gives max(4, 3) = 4. If r2 is below r the area
        // is negative and the clamp raises it to 6.
        double area = Math.PI * (f.r2() * f.r2() - f.r() * f.r());
        int n = (int) Mth.clamp(area / 55.0, 6, 44);
        return LowPerf.on() ? Math.max(4, n / 2) : n;
    }

    /** Deterministic per-chunk pseudo-random value in [0, 1). */
    private static float hash(int i, float salt) {
        // Takes the fractional part of a scaled sine of i and salt. The same (i, salt) pair gives
        // the same value on every call, so tick and render agree without storing per-chunk state.
        // Each attribute uses a different salt.
        float h = Mth.sin(i * 12.9898f + salt * 78.233f) * 43758.5453f;
        return h - Mth.floor(h);
    }

    /** {@code {x,y,z, spin}} at time t — shared by the tick burst and the render. */
    private static double[] chunk(TrialNetwork.Fx f, int i, double t) {
        // Launches are staggered by up to 0.45 of the duration. Example: ticks 40 and hash 0.5
        // give a delay of 9, so the chunk returns null until t reaches 9.
        float delay = hash(i, 1f) * f.ticks() * 0.45f;
        double ft = t - delay;
        if (ft < 0) return null;
        double ang = hash(i, 2f) * Math.PI * 2;
        // The radius is spread between the inner radius r and the outer radius r2.
        double rad = f.r() + hash(i, 3f) * (f.r2() - f.r());
        double x = f.x() + Math.cos(ang) * rad;
        double z = f.z() + Math.sin(ang) * rad;
        // Example: ft 10 gives a drop of 4.5 + 0.5 = 5 blocks below f.y(). The max then clamps the
        // chunk to the landing height carried in color().
        double y = f.y() - 0.045 * ft * ft - 0.05 * ft; // falling arc
        y = Math.max(f.color(), y);
        // Spin grows linearly with flight time, at 0.08 to 0.24 radians per tick depending on the
        // chunk.
        return new double[] {x, y, z, ft * (0.08 + hash(i, 4f) * 0.16)};
    }

    /** Erupt fast, hold, collapse — one envelope shared by particles and the stage. */
    private static float geyserHeight(float u) {
        // For u in [0, 0.25) the height rises along a quarter sine from 0 to 1. Up to 0.6 it
        // wobbles within ±0.06 of 1. After that it falls linearly to 0 at u = 1; for example, u
        // 0.8 gives 1 − 0.2/0.4 = 0.5.
        if (u < 0.25f) return Mth.sin(u / 0.25f * Mth.HALF_PI);
        if (u < 0.6f) return 1f + Mth.sin((u - 0.25f) * 14f) * 0.06f; // breathing hold
        return Math.max(0f, 1f - (u - 0.6f) / 0.4f);
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
                || mc.level == null || LIVE.isEmpty() || ShaderCompat.shadowPass()) return;
        // Adding the partial tick to each age interpolates every motion between client ticks, so
        // animation is smooth per frame.
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // end() sits in the finally block so the FxPass state is closed even if drawing throws.
        PoseStack pose = FxPass.begin(event);
        MultiBufferSource.BufferSource buffers = FxPass.buffers();
        try {
            boolean blocks = false;
            // === one lightning stream for everything glowing ===
            VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
            for (Live l : LIVE) {
                // an effect with a follow target tracks that entity
                TrialNetwork.Fx f = anchored(mc, l.fx, partial);
                // u normalises age to 0–1 over the duration. The raw t is still passed along for
                // time-based wobbles and spins.
                float t = clock - l.start + partial;
                float u = Mth.clamp(t / f.ticks(), 0f, 1f);
                // Culls effects more than 160 blocks horizontally from the camera. The check runs
                // after anchoring, so following effects are culled at the entity's current spot.
                if (Math.hypot(f.x() - cam.x, f.z() - cam.z) > 160) continue;
                switch (f.kind()) {
                    case 1 -> beam(vc, pose, cam, f, t, u, false);
                    case 6 -> beam(vc, pose, cam, f, t, u, true);
                    case 2 -> frostWave(vc, pose, cam, f, t, u);
                    case 5 -> shockwave(vc, pose, cam, f, u);
                    case 4 -> geyser(vc, pose, cam, f, t, u);
                    // Debris is only noted here. It uses block render types, so it is drawn in a
                    // second loop after the glowing batch.
                    case 3 -> blocks = true;
                    default -> {
                    }
                }
            }
            // Flushing the lightning batch first submits all glowing quads before any block
            // geometry is added to the same buffer source.
            buffers.endBatch(RenderType.lightning());

            // === debris rubble: vanilla block geometry ===
            if (blocks) {
                for (Live l : LIVE) {
                    if (l.fx.kind() != 3) continue;
                    // The age includes partial, so falling chunks interpolate between ticks.
                    debris(mc, pose, buffers, l, clock - l.start + partial, cam);
                }
                // The no-argument endBatch flushes whatever block render types renderSingleBlock
                // filled.
                buffers.endBatch();
            }
        } finally {
            FxPass.end();
        }
    }

    // === stage geometry: camera-relative quads, double-sided ===

    /** Quick in, slow out — life and death must never pop. */
    private static float envelope(float t, int ticks) {
        // Example with ticks 40: t 3 gives in 0.5, t 30 gives out 10/15 ≈ 0.67, and t ≥ 40 gives
        // 0. When ticks is under 21 the ramps overlap and the peak stays below 1; for ticks 10 at
        // t 5 the result is 0.833 × 0.333 ≈ 0.28.
        float in = Mth.clamp(t / 6f, 0f, 1f);
        float out = Mth.clamp((ticks - t) / 15f, 0f, 1f);
        return in * out;
    }

    private static int segments() {
        return LowPerf.on() ? 10 : 18;
    }

    /** A lit cylinder from {@code y0} up by {@code h}, alpha a0 at the bottom and a1 at the top. */
    private static void column(VertexConsumer vc, PoseStack.Pose p, Vec3 cam,
                               double x, double y0, double z, double r, double h,
                               int rgb, float a0, float a1, float spin) {
        // Each of the n segments is one quad, emitted twice with reversed winding so it shows from
        // both sides. Positions subtract cam because the quads are drawn camera-relative. spin
        // rotates the starting angle so a column can turn over time.
        int n = segments();
        int cr = (rgb >> 16) & 255, cg = (rgb >> 8) & 255, cb = rgb & 255;
        for (int i = 0; i < n; i++) {
            double t0 = spin + Math.PI * 2 * i / n;
            double t1 = spin + Math.PI * 2 * (i + 1) / n;
            float x0 = (float) (x + Math.cos(t0) * r - cam.x), z0 = (float) (z + Math.sin(t0) * r - cam.z);
            float x1 = (float) (x + Math.cos(t1) * r - cam.x), z1 = (float) (z + Math.sin(t1) * r - cam.z);
            float yb = (float) (y0 - cam.y), yt = (float) (y0 + h - cam.y);
            // Alphas are expected in 0 to 1. They are scaled to 0–255 and truncated.
            int ab = (int) (a0 * 255), at = (int) (a1 * 255);
            // double-sided so it reads from inside too
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 0) {
                    vc.addVertex(p, x0, yb, z0).setColor(cr, cg, cb, ab);
                    vc.addVertex(p, x1, yb, z1).setColor(cr, cg, cb, ab);
                    vc.addVertex(p, x1, yt, z1).setColor(cr, cg, cb, at);
                    vc.addVertex(p, x0, yt, z0).setColor(cr, cg, cb, at);
                } else {
                    vc.addVertex(p, x0, yt, z0).setColor(cr, cg, cb, at);
                    vc.addVertex(p, x1, yt, z1).setColor(cr, cg, cb, at);
                    vc.addVertex(p, x1, yb, z1).setColor(cr, cg, cb, ab);
                    vc.addVertex(p, x0, yb, z0).setColor(cr, cg, cb, ab);
                }
            }
        }
    }

    /** A glowing annulus at {@code y} from r0 (alpha a0) to r1 (alpha a1). */
    private static void ring(VertexConsumer vc, PoseStack.Pose p, Vec3 cam,
                             double x, double y, double z, double r0, double r1,
                             int rgb, float a0, float a1) {
        // Each segment spans from the inner radius to the outer radius with an alpha gradient
        // across it. When r0 is 0, the inner vertices meet at the centre and the ring becomes a
        // filled disc.
        int n = LowPerf.on() ? 24 : 48;
        int cr = (rgb >> 16) & 255, cg = (rgb >> 8) & 255, cb = rgb & 255;
        int ai = (int) (a0 * 255), ao = (int) (a1 * 255);
        float fy = (float) (y - cam.y);
        for (int i = 0; i < n; i++) {
            double t0 = Math.PI * 2 * i / n, t1 = Math.PI * 2 * (i + 1) / n;
            float ax = (float) (x + Math.cos(t0) * r0 - cam.x), az = (float) (z + Math.sin(t0) * r0 - cam.z);
            float bx = (float) (x + Math.cos(t1) * r0 - cam.x), bz = (float) (z + Math.sin(t1) * r0 - cam.z);
            float cx = (float) (x + Math.cos(t1) * r1 - cam.x), cz = (float) (z + Math.sin(t1) * r1 - cam.z);
            float dx = (float) (x + Math.cos(t0) * r1 - cam.x), dz = (float) (z + Math.sin(t0) * r1 - cam.z);
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 0) {
                    vc.addVertex(p, ax, fy, az).setColor(cr, cg, cb, ai);
                    vc.addVertex(p, bx, fy, bz).setColor(cr, cg, cb, ai);
                    vc.addVertex(p, cx, fy, cz).setColor(cr, cg, cb, ao);
                    vc.addVertex(p, dx, fy, dz).setColor(cr, cg, cb, ao);
                } else {
                    vc.addVertex(p, dx, fy, dz).setColor(cr, cg, cb, ao);
                    vc.addVertex(p, cx, fy, cz).setColor(cr, cg, cb, ao);
                    vc.addVertex(p, bx, fy, bz).setColor(cr, cg, cb, ai);
                    vc.addVertex(p, ax, fy, az).setColor(cr, cg, cb, ai);
                }
            }
        }
    }

    /** Resolve a follow-an-entity fx against this frame's interpolated entity position. */
    private static TrialNetwork.Fx anchored(Minecraft mc, TrialNetwork.Fx f, float partial) {
        // A negative follow means a fixed effect. If the entity is missing or removed, the stored
        // position is used instead.
        if (f.follow() < 0 || mc.level == null) return f;
        Entity e = mc.level.getEntity(f.follow());
        if (e == null || e.isRemoved()) return f;
        Vec3 at = e.getPosition(partial);
        // Keeps the original top at f.y() + r2 while the base moves to the entity's feet. Example:
        // y 64 and r2 20 give a top of 84; an entity at 70 gives height 13.95, and an entity at 83
        // gets the minimum of 2. A fresh Fx is built each frame and the Live entry is left
        // unchanged, so tick particles still use the stored position.
        double top = f.y() + f.r2();
        double y = at.y + 0.05;
        return new TrialNetwork.Fx(f.kind(), at.x, y, at.z, f.ticks(), f.r(),
                (float) Math.max(2, top - y), f.color(), f.follow());
    }

    private static void beam(VertexConsumer vc, PoseStack pose, Vec3 cam, TrialNetwork.Fx f,
                             float t, float u, boolean heal) {
        PoseStack.Pose p = pose.last();
        float e = envelope(t, f.ticks());
        if (e <= 0) return;
        // pulse varies between 0.84 and 1.0. A non-heal beam also wobbles its radius between 0.6r
        // and 1.0r, while a heal beam keeps its radius steady.
        float pulse = 0.92f + 0.08f * Mth.sin(t * 0.3f);
        double r = f.r() * (heal ? 1.0 : 0.8 + 0.2 * Mth.sin(t * 0.17f)); // the lightning wobble
        // wide faint body + bright core
        column(vc, p, cam, f.x(), f.y(), f.z(), r, f.r2(), f.color(), 0.30f * e * pulse, 0.05f * e, t * 0.010f);
        column(vc, p, cam, f.x(), f.y(), f.z(), r * 0.42, f.r2(), f.color(), 0.75f * e * pulse, 0.18f * e, -t * 0.020f);
        // impact disc on the floor
        ring(vc, p, cam, f.x(), f.y() + 0.05, f.z(), 0, r * 2.2, f.color(), 0.45f * e, 0f);
        if (heal) {
            // white bands drifting upward
            for (int k = 0; k < 3; k++) {
                // Each band climbs once about every 11 ticks (1/0.09), with the three bands offset
                // by a third. Height is capped at min(r2, 14). Example: t 5, k 0 gives 0.45 × 14 =
                // 6.3 when r2 ≥ 14, and alpha falls to 0 at the cap.
                double h = ((t * 0.09 + k * 0.333) % 1.0) * Math.min(f.r2(), 14);
                float a = 0.5f * e * (1f - (float) (h / Math.min(f.r2(), 14)));
                column(vc, p, cam, f.x(), f.y() + h, f.z(), r * 1.15, 0.5, 0xFFFFFF, a, a * 0.3f, 0f);
            }
        }
    }

    private static void frostWave(VertexConsumer vc, PoseStack pose, Vec3 cam, TrialNetwork.Fx f,
                                   float t, float u) {
        // Drawing stops at u = 1, while tickFx particles stop once t passes ticks.
        if (u >= 1f) return;
        PoseStack.Pose p = pose.last();
        double reach = f.r() * t;
        int n = LowPerf.on() ? 36 : 72;
        int rgb = f.color();
        int cr = (rgb >> 16) & 255, cg = (rgb >> 8) & 255, cb = rgb & 255;
        // the ice wall fades out over the wave's life
        float fade = 1f - u * u;
        // The wall height oscillates between 2.0 and 4.4 blocks.
        double wall = 3.2 + 1.2 * Mth.sin(t * 0.4f);
        double cx = 0.5, cz = 330.5; // keep the wall on the island
        for (int i = 0; i < n; i++) {
            double t0 = Math.PI * 2 * i / n, t1 = Math.PI * 2 * (i + 1) / n;
            double x0 = f.x() + Math.cos(t0) * reach, z0 = f.z() + Math.sin(t0) * reach;
            double x1 = f.x() + Math.cos(t1) * reach, z1 = f.z() + Math.sin(t1) * reach;
            // A segment is skipped if either endpoint lies more than 30 blocks from (0.5, 330.5),
            // which also clips the frost strip for that segment.
            if (Math.hypot(x0 - cx, z0 - cz) > 30 || Math.hypot(x1 - cx, z1 - cz) > 30) continue;
            double jag = 0.6 * Math.sin(i * 1.7 + t * 0.5); // crown of crystals
            float ax = (float) (x0 - cam.x), az = (float) (z0 - cam.z);
            float bx = (float) (x1 - cam.x), bz = (float) (z1 - cam.z);
            // The wall runs from 0.9 below the base to wall + jag above it. Its top alpha is 0, so
            // it fades upward.
            float yb = (float) (f.y() - 0.9 - cam.y), yt = (float) (f.y() + wall + jag - cam.y);
            int ab = (int) (0.55f * fade * 255), at = 0;
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 0) {
                    vc.addVertex(p, ax, yb, az).setColor(cr, cg, cb, ab);
                    vc.addVertex(p, bx, yb, bz).setColor(cr, cg, cb, ab);
                    vc.addVertex(p, bx, yt, bz).setColor(cr, cg, cb, at);
                    vc.addVertex(p, ax, yt, az).setColor(cr, cg, cb, at);
                } else {
                    vc.addVertex(p, ax, yt, az).setColor(cr, cg, cb, at);
                    vc.addVertex(p, bx, yt, bz).setColor(cr, cg, cb, at);
                    vc.addVertex(p, bx, yb, bz).setColor(cr, cg, cb, ab);
                    vc.addVertex(p, ax, yb, az).setColor(cr, cg, cb, ab);
                }
            }
            // white frost strip on the ground just behind the front
            float lip = (float) (f.y() - 0.85 - cam.y);
            int al = (int) (0.9f * fade * 255);
            double ix0 = f.x() + Math.cos(t0) * (reach - 1.5), iz0 = f.z() + Math.sin(t0) * (reach - 1.5);
            double ix1 = f.x() + Math.cos(t1) * (reach - 1.5), iz1 = f.z() + Math.sin(t1) * (reach - 1.5);
            for (int pass = 0; pass < 2; pass++) {
                if (pass == 0) {
                    // The strip fades from alpha 0 at its inner edge, 1.5 blocks behind the front,
                    // to al at the front.
                    vc.addVertex(p, (float) (ix0 - cam.x), lip, (float) (iz0 - cam.z)).setColor(0xFF, 0xFF, 0xFF, 0);
                    vc.addVertex(p, (float) (ix1 - cam.x), lip, (float) (iz1 - cam.z)).setColor(0xFF, 0xFF, 0xFF, 0);
                    vc.addVertex(p, bx, lip, bz).setColor(0xFF, 0xFF, 0xFF, al);
                    vc.addVertex(p, ax, lip, az).setColor(0xFF, 0xFF, 0xFF, al);
                } else {
                    vc.addVertex(p, ax, lip, az).setColor(0xFF, 0xFF, 0xFF, al);
                    vc.addVertex(p, bx, lip, bz).setColor(0xFF, 0xFF, 0xFF, al);
                    vc.addVertex(p, (float) (ix1 - cam.x), lip, (float) (iz1 - cam.z)).setColor(0xFF, 0xFF, 0xFF, 0);
                    vc.addVertex(p, (float) (ix0 - cam.x), lip, (float) (iz0 - cam.z)).setColor(0xFF, 0xFF, 0xFF, 0);
                }
            }
        }
    }

    private static void shockwave(VertexConsumer vc, PoseStack pose, Vec3 cam, TrialNetwork.Fx f, float u) {
        if (u >= 1f) return;
        PoseStack.Pose p = pose.last();
        // Example: u 0.5 gives eased 0.75, so the front is at 0.75r. The band width w grows from
        // 1.5 to 4.
        double eased = 1 - (1 - u) * (1 - u); // fast out
        double r = f.r() * eased;
        float a = (1f - u) * 0.85f;
        double w = 1.5 + 2.5 * u;
        // The inner ring brightens toward the front and the outer ring fades out beyond it,
        // leaving the brightest edge at r. max(0, …) keeps the inner radius non-negative early on.
        ring(vc, p, cam, f.x(), f.y(), f.z(), Math.max(0, r - w), r, f.color(), 0f, a);
        ring(vc, p, cam, f.x(), f.y(), f.z(), r, r + w * 0.5, f.color(), a, 0f);
        column(vc, p, cam, f.x(), f.y(), f.z(), r, 1.2 + u, f.color(), a * 0.6f, 0f, 0f); // rising dust curtain
    }

    private static void geyser(VertexConsumer vc, PoseStack pose, Vec3 cam, TrialNetwork.Fx f,
                                float t, float u) {
        if (u >= 1f) return;
        PoseStack.Pose p = pose.last();
        // At u 0 the height is 0, and near u 1 it is close to 0. In both cases the check below
        // skips drawing.
        double h = f.r2() * geyserHeight(u);
        if (h < 0.1) return;
        // The radius wobbles quickly, at 0.9 radians per tick, between 0.6r and 1.0r.
        double r = f.r() * (0.8 + 0.2 * Mth.sin(t * 0.9f));
        // Three nested columns: a wide fixed-colour skirt, a body in the effect's colour and a
        // fixed-colour core. Each spins at its own rate, alternating direction.
        column(vc, p, cam, f.x(), f.y(), f.z(), r * 1.3, h, 0xB03A08, 0.55f, 0f, t * 0.05f); // outer skirt
        column(vc, p, cam, f.x(), f.y(), f.z(), r, h * 0.95, f.color(), 0.90f, 0.15f, -t * 0.07f); // magma body
        column(vc, p, cam, f.x(), f.y(), f.z(), r * 0.45, h * 0.90, 0xFFE0A0, 1f, 0.30f, t * 0.11f); // hot core
        ring(vc, p, cam, f.x(), f.y() + 0.05, f.z(), 0, r * 3.5, f.color(), 0.7f, 0f); // glow around the base
    }

    private static void debris(Minecraft mc, PoseStack pose, MultiBufferSource.BufferSource buffers,
                                Live l, float t, Vec3 cam) {
        TrialNetwork.Fx f = l.fx;
        // Recomputes the chunk count as tickFx does. landed may still be null, or shorter than the
        // count, so it is guarded.
        int n = chunks(f);
        // Uses a fixed packed light, block 8 and sky 10, whatever the local world light is.
        int light = LightTexture.pack(8, 10);
        for (int i = 0; i < n; i++) {
            if (l.landed != null && l.landed.length > i && l.landed[i]) continue;
            double[] c = chunk(f, i, t);
            // Mirrors the landing test, so a chunk that has reached the floor is hidden before the
            // next tick flags it.
            if (c == null || c[1] <= f.color() + 0.3) continue;
            if (Math.hypot(c[0] - cam.x, c[2] - cam.z) > 120) continue;
            float scale = 0.7f + hash(i, 5f) * 1.4f; // 0.7→2.1
            // The transforms run in order: move to the chunk point, spin about Y, tumble about X
            // in a direction set by i's parity, scale, then shift by half a block.
            // renderSingleBlock draws a 0–1 cube, so that last shift centres it on the point.
            pose.pushPose();
            pose.translate(c[0] - cam.x, c[1] - cam.y, c[2] - cam.z);
            pose.mulPose(Axis.YP.rotation((float) c[3]));
            pose.mulPose(Axis.XP.rotation((float) c[3] * (i % 2 == 0 ? 0.7f : -1.1f)));
            pose.scale(scale, scale, scale);
            pose.translate(-0.5, -0.5, -0.5);
            mc.getBlockRenderer().renderSingleBlock(CHUNKS[i % CHUNKS.length], pose, buffers,
                    light, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing both collections keeps effects from one session from replaying in the next.
        // clock is not reset, which is harmless because ages are measured relative to it.
        LIVE.clear();
        TrialNetwork.FX_IN.clear();
    }
}
