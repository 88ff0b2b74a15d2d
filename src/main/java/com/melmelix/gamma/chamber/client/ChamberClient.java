/*
 * Presents chamber runs on the client from the run state held in ChamberNet.RUNS. Each unpaused
 * client tick ages every run and drops runs that went quiet or ran out. For runs within 56 blocks
 * of the camera it spawns gas and spark particles and may queue lightning arcs into ARCS, which
 * the render stage handler draws after particles as camera-facing ribbons. The shared clock field
 * times arc expiry and flicker. Model pose, camera angles, FOV and fog each find the run for an
 * entity or the camera, then shape their output from ChamberCurves at the run's tick plus the
 * partial tick.
 */
package com.melmelix.gamma.chamber.client;

import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.gamma.chamber.ChamberCurves;
import com.melmelix.gamma.chamber.ChamberNet;
import com.melmelix.gamma.chamber.ChamberRegistry;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;
import org.joml.Matrix4fStack;

/**
 * Client-side presentation of chamber runs, read from ChamberNet's synced state:
 * gas and spark particles, lightning arcs, the subject's hunched pose, camera
 * angles and FOV, and fog inside the gas.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class ChamberClient {

    /** Quiet this long → the run is over. */
    private static final int QUIET = 60;
    /** Four inlet directions around the chamber's centre. */
    private static final double[][] INLETS = {
        {0, -1}, {1, 0}, {0, 1}, {-1, 0},
    };
    /** Fog colour inside the gas. */
    private static final float[] FOG = {0.16F, 0.4F, 0.07F};

    /**
     * pts is the main bolt from jag and forks are its branches. born is the clock value at
     * creation, life is how many ticks it stays after that, and width is the base half-width that
     * each drawn layer scales.
     */
    private record Arc(Vec3[] pts, List<Vec3[]> forks, int born, int life, float width) {}

    /**
     * Filled by strike during ticks, pruned in onTick and read by onStage; cleared along with the
     * runs when the level goes away or the player logs out.
     */
    private static final List<Arc> ARCS = new ArrayList<>();
    /**
     * Counts only ticks with a level that are not paused, so arcs neither age nor flicker while
     * the game is paused; it is never reset.
     */
    private static int clock;

    private ChamberClient() {}

    // ---------------------------------------------------------------------------------------------
    // Liveness: runs age locally and expire when the sync goes quiet or they run their course.
    // ---------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onTick(final ClientTickEvent.Post event) {
        // Without a level, runs and arcs are dropped so nothing from the old world carries into
        // the next.
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            ChamberNet.RUNS.clear();
            ARCS.clear();
            return;
        }
        // Returning before clock advances keeps both arc ages and run ticks frozen.
        if (mc.isPaused()) {
            return; // frozen world, frozen particles
        }
        clock++;
        // An arc born at clock c is still kept at c+life and removed at c+life+1, so it renders at
        // ages 0 through life.
        ARCS.removeIf(a -> clock - a.born > a.life);
        if (ChamberNet.RUNS.isEmpty()) {
            return;
        }
        final Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        final Iterator<ChamberNet.Seen> it = ChamberNet.RUNS.values().iterator();
        while (it.hasNext()) {
            final ChamberNet.Seen s = it.next();
            // ticks rises before the checks below, so a run is dropped on the tick it reaches 411,
            // or when quiet reaches 61.
            s.ticks++;
            // Drop a run once its sync has gone quiet or it has run past its full length.
            if (++s.quiet > QUIET || s.ticks > 410) {
                // Removing through the iterator is what allows dropping runs while iterating the
                // map's values.
                it.remove();
                continue;
            }
            // Only spawn effects within 56 blocks of the chamber.
            if (cam.distanceToSqr(Vec3.atCenterOf(s.origin)) < 56.0 * 56.0) {
                effects(mc, mc.level, s);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(final ClientPlayerNetworkEvent.LoggingOut event) {
        ChamberNet.RUNS.clear();
        ARCS.clear();
    }

    // ---------------------------------------------------------------------------------------------
    // Coordinates: rot turns run-local offsets (x and z across the chamber, y up) into the world
    // by quarter turns around the origin block's centre.
    // ---------------------------------------------------------------------------------------------

    private static Vec3 at(final ChamberNet.Seen s, final double x, final double y, final double z) {
        // Shifting by 0.5 makes local (0.5, 0.5) the origin block's centre, so every rotation
        // turns about that point. With rot 1, local x=1.5, z=0.5 gives lx=1, lz=0, then wx=0,
        // wz=1, one block toward +z. The y value is added unrotated, and masking with 3 maps any
        // rot into 0 to 3.
        final double lx = x - 0.5, lz = z - 0.5;
        final double wx, wz;
        switch (s.rot & 3) {
            case 1 -> {
                wx = -lz;
                wz = lx;
            }
            case 2 -> {
                wx = -lx;
                wz = -lz;
            }
            case 3 -> {
                wx = lz;
                wz = -lx;
            }
            default -> {
                wx = lx;
                wz = lz;
            }
        }
        final BlockPos o = s.origin;
        return new Vec3(o.getX() + 0.5 + wx, o.getY() + y, o.getZ() + 0.5 + wz);
    }

    /** A random point inside the chamber, kept {@code margin} away from the walls. */
    private static Vec3 inside(final ChamberNet.Seen s, final RandomSource r, final double margin, final double y0,
                               final double y1) {
        // Local x and z fall within half of the centre, and the bounds are 1.5 blocks each way.
        // Margin 0.1 gives half 1.4, so x lies in [-0.9, 1.9). y is uniform in [y0, y1).
        final double half = 1.5 - margin;
        return at(s, 0.5 + (r.nextDouble() * 2 - 1) * half, y0 + r.nextDouble() * (y1 - y0),
            0.5 + (r.nextDouble() * 2 - 1) * half);
    }

    // ---------------------------------------------------------------------------------------------
    // Effects
    // ---------------------------------------------------------------------------------------------

    private static void effects(final Minecraft mc, final ClientLevel level, final ChamberNet.Seen s) {
        // Every draw uses the level's shared random source, so effects, arcs and offsets all
        // consume the same stream.
        final RandomSource r = level.random;
        final float t = s.ticks;
        final float g = ChamberCurves.gas(t), k = ChamberCurves.strain(t), a = ChamberCurves.absorb(t);
        final boolean low = LowPerf.on();

        final Entity subject = level.getEntity(s.subject);
        // If the subject entity is not loaded on this client, effects aim at a point one block
        // above the chamber centre instead.
        final Vec3 wrist = subject != null ? wrist(mc, subject, 0F) : at(s, 0.5, 1.0, 0.5);

        final double top = 2.92; // just under the ceiling
        // Low performance mode cuts every rate passed through scale to 40 percent; the one-off
        // burst uses its own smaller count.
        final float scale = low ? 0.4F : 1F;

        // Inlets: gas pours down from the four ceiling inlets, at a lower rate after t=170.
        if (t >= 16 && t < 300) {
            final float pour = t < 170 ? 1F : 0.45F;
            for (final double[] in : INLETS) {
                // chance runs once per inlet. At full pour and scale the rate is 1.6, giving one
                // particle plus a 60 percent chance of a second.
                for (int n = chance(r, 1.6F * pour * scale), i = 0; i < n; i++) {
                    // Spawn 0.95 blocks from the centre toward the inlet direction, jittered by up
                    // to 0.15 on each horizontal axis, just under the ceiling.
                    final Vec3 p = at(s, 0.5 + in[0] * 0.95 + (r.nextDouble() - 0.5) * 0.3, top,
                        0.5 + in[1] * 0.95 + (r.nextDouble() - 0.5) * 0.3);
                    final Vec3 c = at(s, 0.5, 0.0, 0.5);
                    // p and c are both world positions, so this outward push already follows the
                    // run's rotation; the downward speed ranges from 0.07 to 0.13.
                    final double ox = (p.x - c.x) * 0.012, oz = (p.z - c.z) * 0.012; // drift outward from the centre
                    add(mc, ChamberRegistry.GAMMA_GAS.get(), p,
                        ox + (r.nextDouble() - 0.5) * 0.02, -0.07 - r.nextDouble() * 0.06,
                        oz + (r.nextDouble() - 0.5) * 0.02);
                }
            }
        }

        // The bank: gas hanging from the floor up, filling higher as the gas level grows.
        if (g > 0F && t < 362) {
            // For example, at t below 300 with g=0.5 and full scale, the rate is 1.6.
            for (int n = chance(r, (t < 300 ? 3.2F : 1.4F) * g * scale), i = 0; i < n; i++) {
                // The bank's top rises with g, from 0.4 at g=0 to 1.7 at g=0.5, and is capped at
                // 2.9.
                final Vec3 p = inside(s, r, 0.1, 0.1, Math.min(2.9, 0.4 + 2.6 * g));
                add(mc, ChamberRegistry.GAMMA_GAS.get(), p,
                    (r.nextDouble() - 0.5) * 0.02, (r.nextDouble() - 0.4) * 0.01, (r.nextDouble() - 0.5) * 0.02);
            }
        }

        // Strain: sparks in the chamber and at the subject's wrist while the strain builds.
        if (k > 0.05F && t < 362) {
            // The extra 0.2 keeps a trickle at low strain. At k=0.1 the rate is 0.45, so one spark
            // appears on 45 percent of ticks.
            for (int n = chance(r, 2.5F * k * scale + 0.2F), i = 0; i < n; i++) {
                final Vec3 p = inside(s, r, 0.05, 0.1, 2.8);
                final double sp = 0.08 + 0.2 * k;
                add(mc, ChamberRegistry.GAMMA_SPARK.get(), p,
                    (r.nextDouble() - 0.5) * sp, (r.nextDouble() - 0.4) * sp, (r.nextDouble() - 0.5) * sp);
            }
            // The wrist spark chance grows from 15 percent toward 75 percent as k goes from 0 to
            // 1.
            if (r.nextFloat() < 0.15F + 0.6F * k) {
                add(mc, ChamberRegistry.GAMMA_SPARK.get(), wrist,
                    (r.nextDouble() - 0.5) * 0.25, r.nextDouble() * 0.15, (r.nextDouble() - 0.5) * 0.25);
            }
        }

        // The absorb season: gas and a ring of sparks stream into the wrist.
        if (t >= 300 && t < 366) {
            // dense is 1.0 when a is 0 and 0.2 when a is 1, so both streams thin as absorption
            // advances but never stop inside this window.
            final float dense = (1F - a) * 0.8F + 0.2F;
            for (int n = chance(r, 5F * dense * scale), i = 0; i < n; i++) {
                final Vec3 p = inside(s, r, 0.0, 0.1, 2.9);
                stream(mc, ChamberRegistry.GAMMA_GAS.get(), p, wrist, 0.16 + r.nextDouble() * 0.1);
            }
            for (int n = chance(r, 4F * dense * scale), i = 0; i < n; i++) {
                // The ring has a radius of 0.8 to 1.4 around the wrist and spans 0.36 below to
                // 0.84 above it.
                final double ang = r.nextDouble() * Math.PI * 2, rad = 0.8 + r.nextDouble() * 0.6;
                final Vec3 p = wrist.add(Math.cos(ang) * rad, (r.nextDouble() - 0.3) * 1.2, Math.sin(ang) * rad);
                stream(mc, ChamberRegistry.GAMMA_SPARK.get(), p, wrist, 0.22 + r.nextDouble() * 0.14);
            }
        }

        // The absorb burst: sparks thrown out from the wrist. Exactly once, never per tick.
        if (s.ticks == 362) {
            for (int i = 0; i < (low ? 14 : 40); i++) {
                final double ang = r.nextDouble() * Math.PI * 2, up = r.nextDouble() - 0.3, sp = 0.15 + r.nextDouble() * 0.3;
                add(mc, ChamberRegistry.GAMMA_SPARK.get(), wrist,
                    Math.cos(ang) * sp, up * sp, Math.sin(ang) * sp);
            }
        }

        // Arcs: one roll per tick against the arc curve, two once it passes one half.
        final float ac = ChamberCurves.arcs(t);
        // Above 0.5 there are two independent rolls. At ac=0.6 each has a 60 percent chance, so a
        // tick can produce zero, one or two strikes.
        for (int roll = 0; roll < (ac > 0.5F ? 2 : 1); roll++) {
            if (ac > 0F && r.nextFloat() < ac) {
                strike(mc, s, r, subject, k, t);
            }
        }
    }

    /**
     * This is stochastic rounding. The integer part is always spawned and the fraction becomes a
     * probability, so the mean count equals x; 2.3 yields 2, or 3 with a 30 percent chance.
     */
    private static int chance(final RandomSource r, final float x) {
        final int n = (int) x;
        return n + (r.nextFloat() < x - n ? 1 : 0);
    }

    private static void add(final Minecraft mc, final ParticleOptions type,
                            final Vec3 p, final double vx, final double vy, final double vz) {
        mc.particleEngine.createParticle(type, p.x, p.y, p.z, vx, vy, vz);
    }

    /**
     * Sends a particle toward {@code to} at the given speed; gas particles are told how far they
     * have to travel.
     */
    private static void stream(final Minecraft mc, final ParticleOptions type,
                               final Vec3 p, final Vec3 to, final double speed) {
        final Vec3 d = to.subtract(p);
        final double len = d.length();
        // A source this close to the target is skipped, which also keeps the division below away
        // from a near-zero length.
        if (len < 0.05) {
            return;
        }
        // Scaling by speed over len leaves the velocity pointing at the target with length exactly
        // speed.
        final Vec3 v = d.scale(speed / len);
        final Particle q = mc.particleEngine.createParticle(type, p.x, p.y, p.z, v.x, v.y, v.z);
        // Only gas particles receive the remaining distance; sparks are launched with the velocity
        // alone.
        if (q instanceof GammaGasParticle gp) {
            gp.travel(len);
        }
    }

    /**
     * Approximate hand position: in first person a point in front of the camera, to the left and
     * below; otherwise offset from the entity by its body yaw, at chest height.
     */
    static Vec3 wrist(final Minecraft mc, final Entity e, final float partial) {
        // The first-person branch ignores partial and uses the camera's current vectors: 0.7
        // ahead, 0.32 to the left and 0.38 below.
        if (e == mc.player && mc.options.getCameraType().isFirstPerson()) {
            final Camera cam = mc.gameRenderer.getMainCamera();
            final Vec3 look = new Vec3(cam.getLookVector()), left = new Vec3(cam.getLeftVector()),
                up = new Vec3(cam.getUpVector());
            return cam.getPosition().add(look.scale(0.7)).add(left.scale(0.32)).subtract(up.scale(0.38));
        }
        // Living entities use their body yaw, interpolated between the previous and current tick;
        // any other entity uses its plain Y rotation.
        final float yaw = (e instanceof LivingEntity le
            ? Mth.rotLerp(partial, le.yBodyRotO, le.yBodyRot) : e.getYRot()) * Mth.DEG_TO_RAD;
        final double x = Mth.lerp(partial, e.xo, e.getX()),
            y = Mth.lerp(partial, e.yo, e.getY()),
            z = Mth.lerp(partial, e.zo, e.getZ());
        // The offset is 0.3 along (cos, sin) of the yaw and 0.45 along (-sin, cos). At yaw 0 that
        // is x+0.3 and z+0.45, one block above the interpolated feet.
        return new Vec3(x + Mth.cos(yaw) * 0.3 - Mth.sin(yaw) * 0.45, y + 1.0,
            z + Mth.sin(yaw) * 0.3 + Mth.cos(yaw) * 0.45);
    }

    private static void strike(final Minecraft mc, final ChamberNet.Seen s, final RandomSource r,
                               final Entity subject, final float k, final float t) {
        // Source odds are 30 percent near the centre top at height 2.15, 25 percent at an inlet,
        // and the rest on a wall. A big strike, possible only for t in [250, 320) on a coin flip,
        // always starts at the centre.
        final double pick = r.nextDouble();
        final boolean big = t >= 250 && t < 320 && r.nextFloat() < 0.5F;
        final Vec3 from;
        if (pick < 0.3 || big) {
            from = at(s, 0.5 + (r.nextDouble() - 0.5) * 0.1, 2.15, 0.5 + (r.nextDouble() - 0.5) * 0.1);
        } else if (pick < 0.55) {
            final double[] in = INLETS[r.nextInt(INLETS.length)];
            // This uses a full block toward the inlet direction, unlike the 0.95 used for gas, at
            // height 2.98.
            from = at(s, 0.5 + in[0], 2.98, 0.5 + in[1]);
        } else {
            from = wallPoint(s, r);
        }

        final double aim = r.nextDouble();
        final Vec3 to;
        // The chance of hitting the subject is 0.35 plus 0.3k, 65 percent at k=1, or certain for a
        // big strike. Other targets are the floor up to aim 0.75 and walls beyond that; with no
        // subject the floor covers every aim below 0.75.
        if (subject != null && (aim < 0.35 + 0.3 * k || big)) {
            to = subject.position().add((r.nextDouble() - 0.5) * 0.5, 0.3 + r.nextDouble() * 1.3,
                (r.nextDouble() - 0.5) * 0.5);
        } else if (aim < 0.75) {
            to = inside(s, r, 0.1, 0.02, 0.05);
        } else {
            to = wallPoint(s, r);
        }
        // Depth 5 yields 33 points and depth 4 yields 17, since each pass turns n points into
        // 2n-1.
        final Vec3[] pts = jag(from, to, r, big ? 5 : 4, big ? 0.32 : 0.26);
        final List<Vec3[]> forks = new ArrayList<>();
        // A big strike gets 2 to 4 forks; a normal one gets one fork half the time.
        for (int i = 0, nf = big ? 2 + r.nextInt(3) : (r.nextFloat() < 0.5F ? 1 : 0); i < nf; i++) {
            // Index 1 to length-2 keeps forks off both endpoints; every main bolt here has at
            // least 17 points.
            final Vec3 base = pts[1 + r.nextInt(pts.length - 2)];
            // A fork follows the bolt's direction nudged by up to 0.5 on each axis and
            // renormalized, runs 0.4 to 1.0 blocks, and has 9 points at depth 3.
            final Vec3 dir = to.subtract(from).normalize().add(r.nextDouble() - 0.5, r.nextDouble() - 0.5,
                r.nextDouble() - 0.5).normalize();
            forks.add(jag(base, base.add(dir.scale(0.4 + r.nextDouble() * 0.6)), r, 3, 0.3));
        }
        // Lifetimes are 3 to 5 ticks for big strikes and 1 to 3 otherwise. Width grows with
        // strain, for example 0.018 plus 0.012 at k=1 gives 0.030.
        ARCS.add(new Arc(pts, forks, clock, big ? 3 + r.nextInt(3) : 1 + r.nextInt(3),
            (big ? 0.035F : 0.018F) + 0.012F * k));

        // Sparks start at the target point, not along the bolt.
        for (int i = 0, n = big ? 8 : 3; i < n; i++) { // sparks at the strike point
            add(mc, ChamberRegistry.GAMMA_SPARK.get(), to,
                (r.nextDouble() - 0.5) * 0.3, r.nextDouble() * 0.2, (r.nextDouble() - 0.5) * 0.3);
        }
    }

    /** A random point on one of the four inner walls. */
    private static Vec3 wallPoint(final ChamberNet.Seen s, final RandomSource r) {
        // face 1.48 sits just inside the 1.5 half-span used by inside, along stays within 1.4 of
        // centre, and y is 0.2 to 2.8.
        final double face = 1.48, along = (r.nextDouble() * 2 - 1) * 1.4, y = 0.2 + r.nextDouble() * 2.6;
        // The four cases are the four local walls, at local z low, x high, z high and x low, and
        // at then rotates them with the run.
        return switch (r.nextInt(4)) {
            case 0 -> at(s, 0.5 + along, y, 0.5 - face);
            case 1 -> at(s, 0.5 + face, y, 0.5 + along);
            case 2 -> at(s, 0.5 + along, y, 0.5 + face);
            default -> at(s, 0.5 - face, y, 0.5 + along);
        };
    }

    /** Midpoint displacement: each pass splits every segment and nudges its midpoint at random. */
    private static Vec3[] jag(final Vec3 a, final Vec3 b, final RandomSource r, final int depth, final double rough) {
        // The endpoints a and b are kept exactly, and each pass gives 2^depth + 1 points in total.
        Vec3[] pts = {a, b};
        for (int d = 0; d < depth; d++) {
            final List<Vec3> next = new ArrayList<>();
            for (int i = 0; i < pts.length - 1; i++) {
                final Vec3 p = pts[i], q = pts[i + 1];
                // Displacement is up to half of len on each axis. Since len scales with the
                // segment's own length, nudges shrink with each pass and the bolt stays near the
                // straight line.
                final double len = p.distanceTo(q) * rough;
                next.add(p);
                next.add(p.add(q).scale(0.5).add((r.nextDouble() - 0.5) * len, (r.nextDouble() - 0.5) * len,
                    (r.nextDouble() - 0.5) * len));
            }
            // The inner loop adds only segment starts and midpoints, so the final endpoint is
            // appended here.
            next.add(pts[pts.length - 1]);
            pts = next.toArray(new Vec3[0]);
        }
        return pts;
    }

    // ---------------------------------------------------------------------------------------------
    // Arcs: ribbons drawn after particles, skipped during shader shadow passes.
    // ---------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onStage(final RenderLevelStageEvent event) {
        // Drawing happens only at the after-particles stage, and only when there are arcs and
        // ShaderCompat reports no shadow pass.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ARCS.isEmpty() || ShaderCompat.shadowPass()) {
            return;
        }
        final Minecraft mc = Minecraft.getInstance();
        final Vec3 cam = event.getCamera().getPosition();
        // A fresh stack carrying the event's model-view matrix is used because ribbon sends
        // positions relative to the camera.
        final PoseStack pose = new PoseStack();
        pose.mulPose(new Matrix4f(event.getModelViewMatrix()));

        // The vertices carry the event's model-view matrix, so the global stack is reset to identity
        // while drawing and restored afterwards.
        final Matrix4fStack mv = RenderSystem.getModelViewStack();
        mv.pushMatrix();
        mv.identity();
        RenderSystem.applyModelViewMatrix();
        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // try/finally restores the global model-view stack even if drawing throws.
        try {
            final VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
            final Matrix4f m = pose.last().pose();
            for (final Arc a : ARCS) {
                // For life 2, fade is 1, 0.667 and 0.333 at ages 0 to 2, then halved-ish to 0.7 of
                // that on alternate ticks, where the clock and born sum to an odd number.
                final float age = clock - a.born;
                // Fade out over the arc's life, flickering on alternate ticks.
                final float f = (1F - age / (a.life + 1F)) * (((clock + a.born) & 1) == 0 ? 1F : 0.7F);
                // Three layers go from wide to narrow with rising alpha. At width 0.018 the
                // half-widths are 0.072, 0.0324 and 0.0108, and at full fade the alphas are 55,
                // 130 and 235.
                ribbon(vc, m, cam, a.pts, a.width * 4F, 60, 255, 40, (int) (55 * f));  // halo
                ribbon(vc, m, cam, a.pts, a.width * 1.8F, 120, 255, 70, (int) (130 * f));
                ribbon(vc, m, cam, a.pts, a.width * 0.6F, 225, 255, 205, (int) (235 * f)); // core
                for (final Vec3[] fork : a.forks) {
                    ribbon(vc, m, cam, fork, a.width * 2.2F, 90, 255, 50, (int) (80 * f));
                    ribbon(vc, m, cam, fork, a.width * 0.45F, 210, 255, 190, (int) (200 * f));
                }
            }
            // The lightning batch is flushed here, while the identity model-view is still in
            // place, so the vertices are drawn before popMatrix restores it.
            buffers.endBatch(RenderType.lightning());
        } finally {
            mv.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** Draws a camera-relative ribbon along the points, widened across the view direction. */
    private static void ribbon(final VertexConsumer vc, final Matrix4f m, final Vec3 cam, final Vec3[] pts,
                               final float w, final int r, final int g, final int b, final int a) {
        // Alpha falls to 0 once (int) truncation of the scaled value hits zero; for example, the
        // halo vanishes when f drops below 1/55.
        if (a <= 0) {
            return;
        }
        for (int i = 0; i < pts.length - 1; i++) {
            // Positions are made relative to the camera so float precision holds in the casts
            // below.
            final Vec3 p = pts[i].subtract(cam), q = pts[i + 1].subtract(cam);
            // With the camera at the origin, the cross product of the segment and the direction to
            // its midpoint is perpendicular to both, so the strip faces the viewer, offset w on
            // each side.
            final Vec3 side = q.subtract(p).cross(p.add(q).scale(0.5)).normalize().scale(w);
            if (!Double.isFinite(side.x)) { // degenerate segment, no side direction
                continue;
            }
            // a and b flank the p end and c and d flank the q end, giving the quad order a, b, c,
            // d.
            final float ax = (float) (p.x - side.x), ay = (float) (p.y - side.y), az = (float) (p.z - side.z);
            final float bx = (float) (p.x + side.x), by = (float) (p.y + side.y), bz = (float) (p.z + side.z);
            final float cx = (float) (q.x + side.x), cy = (float) (q.y + side.y), cz = (float) (q.z + side.z);
            final float dx = (float) (q.x - side.x), dy = (float) (q.y - side.y), dz = (float) (q.z - side.z);
            // Both windings of each quad, so it shows from either side.
            vc.addVertex(m, ax, ay, az).setColor(r, g, b, a);
            vc.addVertex(m, bx, by, bz).setColor(r, g, b, a);
            vc.addVertex(m, cx, cy, cz).setColor(r, g, b, a);
            vc.addVertex(m, dx, dy, dz).setColor(r, g, b, a);
            vc.addVertex(m, dx, dy, dz).setColor(r, g, b, a);
            vc.addVertex(m, cx, cy, cz).setColor(r, g, b, a);
            vc.addVertex(m, bx, by, bz).setColor(r, g, b, a);
            vc.addVertex(m, ax, ay, az).setColor(r, g, b, a);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // The hunch: the subject's model pose during a run.
    // ---------------------------------------------------------------------------------------------

    private static ChamberNet.Seen of(final Entity e) {
        // The search compares network entity ids linearly; if two runs share a subject, the first
        // one found wins.
        if (ChamberNet.RUNS.isEmpty() || e == null) {
            return null;
        }
        for (final ChamberNet.Seen s : ChamberNet.RUNS.values()) {
            if (s.subject == e.getId()) {
                return s;
            }
        }
        return null;
    }

    /**
     * Bends the subject's humanoid model into a crouched, trembling hunch while its run lasts,
     * easing out as absorption completes.
     */
    public static void animate(final HumanoidModel<?> m, final LivingEntity entity, final float ageInTicks) {
        // Returning early keeps the pose untouched when no run exists, before any lookup work is
        // done.
        if (ChamberNet.RUNS.isEmpty() || ageInTicks <= 0F) {
            return;
        }
        final ChamberNet.Seen s = of(entity);
        if (s == null) {
            return;
        }
        // The partial tick comes from the fractional part of ageInTicks. ageInTicks 105.4 with
        // tickCount 105 gives 0.4, so t is the run's ticks plus 0.4.
        final float partial = Mth.clamp(ageInTicks - entity.tickCount, 0F, 1F);
        final float t = s.ticks + partial;
        // Every pose below blends from the values already set on the model toward the hunch
        // targets by w, so w=0 leaves the model as it was.
        final float w = ChamberCurves.hunch(t);
        if (w <= 0F) {
            return;
        }
        final float k = ChamberCurves.strain(t);
        final float out = ChamberCurves.absorb(t) * 3F;
        // After t 362, exhale is multiplied by w so it fades out together with the hunch.
        final float exhale = ChamberCurves.smooth(out) * (t < 362 ? 1F : w);
        // Squaring keeps the tremble faint at low strain: k=0.5 gives 0.25.
        final float shake = k * k;
        // Each jitter mixes two sines with weights 0.6 and 0.4, so its size is at most shake. It
        // is added outside the lerps below, so it is not scaled by w.
        final float j1 = (Mth.sin(ageInTicks * 3.1F) * 0.6F + Mth.sin(ageInTicks * 5.3F + 1.1F) * 0.4F) * shake,
            j2 = (Mth.sin(ageInTicks * 3.7F + 0.5F) * 0.6F + Mth.sin(ageInTicks * 4.9F) * 0.4F) * shake;

        // Breathing heave that quickens as the strain rises.
        final float heave = Mth.sin(ageInTicks * (0.5F + 0.6F * k)) * 0.06F * w;

        // The crouch uses only 90 percent of w, so even a full hunch does not fully reach the
        // crouch offsets.
        crouch(m, w * 0.9F);
        // For example, with w=1, k=0.5 and no heave or jitter, the body pitch becomes 0.56
        // radians.
        m.body.xRot = Mth.lerp(w, m.body.xRot, 0.42F + 0.28F * k + heave) + j1 * 0.04F;
        m.head.xRot = Mth.lerp(w, m.head.xRot, Mth.lerp(exhale, 0.3F + 0.25F * k, 0.75F)) + j2 * 0.1F;
        m.head.yRot = Mth.lerp(w, m.head.yRot, -0.3F * exhale) + j1 * 0.07F;
        // Arms pull in, shifting as absorption proceeds.
        lerp(m.rightArm, w, Mth.lerp(exhale, -1.05F, -1.3F) + j1 * 0.08F, Mth.lerp(exhale, -0.75F, -0.45F), 0.12F + j2 * 0.06F);
        lerp(m.leftArm, w, Mth.lerp(exhale, -0.95F, -1.45F) + j2 * 0.08F, Mth.lerp(exhale, 0.8F, 0.1F), Mth.lerp(exhale, -0.1F, -0.05F) - j1 * 0.06F);
        // Legs bend and spread with the strain.
        lerp(m.rightLeg, w, -0.28F - 0.14F * k, 0F, 0.14F + j2 * 0.03F);
        lerp(m.leftLeg, w, 0.1F + 0.12F * k, 0F, -0.14F - j1 * 0.03F);
    }

    /**
     * Larger y moves a part down in model space, so these targets lower the whole figure, and the
     * leg z offsets move the knees forward.
     */
    private static void crouch(final HumanoidModel<?> m, final float w) {
        m.body.y = Mth.lerp(w, m.body.y, 3.2F);
        m.head.y = Mth.lerp(w, m.head.y, 4.2F);
        m.rightArm.y = Mth.lerp(w, m.rightArm.y, 5.2F);
        m.leftArm.y = Mth.lerp(w, m.leftArm.y, 5.2F);
        m.rightLeg.y = Mth.lerp(w, m.rightLeg.y, 12.2F);
        m.leftLeg.y = Mth.lerp(w, m.leftLeg.y, 12.2F);
        m.rightLeg.z = Mth.lerp(w, m.rightLeg.z, 4.0F); // knees step forward
        m.leftLeg.z = Mth.lerp(w, m.leftLeg.z, 4.0F);
    }

    /**
     * Here k is a blend weight for all three rotations, not the strain used elsewhere.
     */
    private static void lerp(final ModelPart part, final float k, final float x,
                             final float y, final float z) {
        part.xRot = Mth.lerp(k, part.xRot, x);
        part.yRot = Mth.lerp(k, part.yRot, y);
        part.zRot = Mth.lerp(k, part.zRot, z);
    }

    // ---------------------------------------------------------------------------------------------
    // Camera: pitch, yaw, roll and FOV follow the local player's own run.
    // ---------------------------------------------------------------------------------------------

    @SubscribeEvent
    public static void onAngles(final ViewportEvent.ComputeCameraAngles event) {
        final Minecraft mc = Minecraft.getInstance();
        // Only the local player's own first-person view is tilted; other players' runs affect only
        // their model.
        if (mc.player == null || !mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        final ChamberNet.Seen s = of(mc.player);
        if (s == null) {
            return;
        }
        final float t = s.ticks + (float) event.getPartialTick();
        final float w = ChamberCurves.hunch(t);
        final float k = ChamberCurves.strain(t);
        final float out = ChamberCurves.absorb(t) * 3F;
        // This uses the same formula as animate, so the camera turns along with the local player's
        // model.
        final float exhale = ChamberCurves.smooth(out) * (t < 362 ? 1F : w);
        // The tremble and roll both follow the screen effect scale setting; at 0 they vanish and
        // only the hunch and exhale tilt remain.
        final float effects = mc.options.screenEffectScale().get().floatValue();
        // Tremble grows with strain and is scaled by the screen effect setting.
        final float tremble = (Mth.sin(t * 2.3F) * 0.6F + Mth.sin(t * 3.9F + 0.8F) * 0.4F) * k * k * effects;
        // For example, with w=1, k=0.5, exhale 0 and tremble 0, the pitch rises by 17 degrees.
        event.setPitch(event.getPitch() + w * (12F + 10F * k) + exhale * 10F + tremble * 1.5F);
        event.setYaw(event.getYaw() - exhale * 9F + tremble * 0.8F);
        event.setRoll(event.getRoll() + (Mth.sin(t * 0.21F) * 3F * k + tremble * 2F) * effects);
    }

    @SubscribeEvent
    public static void onFov(final ViewportEvent.ComputeFov event) {
        final Minecraft mc = Minecraft.getInstance();
        // The FOV is changed only when the event used the configured FOV setting.
        if (mc.player == null || !event.usedConfiguredFov()) {
            return;
        }
        final ChamberNet.Seen s = of(mc.player);
        if (s == null) {
            return;
        }
        final float t = s.ticks + (float) event.getPartialTick();
        // Folding the FOV effect scale into k means a setting of 0 removes both the narrowing and
        // the pulse.
        final float k = ChamberCurves.strain(t) * mc.options.fovEffectScale().get().floatValue();
        final float pulse = Mth.sin(t * (0.25F + 0.5F * k)) * 0.025F * k;
        // At k=1 the factor is 0.9, plus or minus a 0.025 pulse, so it stays between 0.875 and
        // 0.925.
        event.setFOV(event.getFOV() * (1D - 0.1 * k + pulse)); // narrows and pulses as it strains
    }

    // ---------------------------------------------------------------------------------------------
    // Fog: terrain fog thickens and turns green while the camera is inside a chamber's gas.
    // ---------------------------------------------------------------------------------------------

    private static float gasAtCamera(final Camera camera) {
        // This returns 0 with no runs, so both fog handlers leave vanilla fog alone.
        if (ChamberNet.RUNS.isEmpty()) {
            return 0F;
        }
        final Vec3 c = camera.getPosition();
        for (final ChamberNet.Seen s : ChamberNet.RUNS.values()) {
            // Local (0.5, 0.5) is the rotation centre, so this point is the same for every rot.
            final Vec3 o = at(s, 0.5, 0.0, 0.5);
            final double half = 1.55;
            // The test box extends 1.55 blocks each way horizontally and runs from the origin's
            // floor up to 3 blocks. The first matching run wins, and it is sampled at whole ticks
            // without a partial tick.
            if (Math.abs(c.x - o.x) < half && Math.abs(c.z - o.z) < half && c.y >= o.y && c.y < o.y + 3.0) {
                return ChamberCurves.gas(s.ticks);
            }
        }
        return 0F;
    }

    @SubscribeEvent
    public static void onFog(final ViewportEvent.RenderFog event) {
        // Only terrain fog with no fluid at the camera is changed, so water, lava and similar fogs
        // are left alone.
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN || event.getType() != FogType.NONE) {
            return;
        }
        final float g = gasAtCamera(event.getCamera());
        if (g <= 0F) {
            return;
        }
        final float far = event.getFarPlaneDistance();
        // Near and far both blend toward a 0 to 4.5 block fog. At g=0.5 with far 192, the far
        // plane becomes 98.25.
        event.setNearPlaneDistance(Mth.lerp(g, event.getNearPlaneDistance(), 0F));
        event.setFarPlaneDistance(Mth.lerp(g, far, 4.5F));
        // The RenderFog event has to be canceled for the changed distances to take effect.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onFogColor(final ViewportEvent.ComputeFogColor event) {
        final float g = gasAtCamera(event.getCamera());
        // This fluid check matches onFog, so the colour changes only when the distance changes
        // too.
        if (g <= 0F || event.getCamera().getFluidInCamera() != FogType.NONE) {
            return; // leave fluid fog alone
        }
        // The colour blends toward FOG by g, reaching it fully at g=1.
        event.setRed(Mth.lerp(g, event.getRed(), FOG[0]));
        event.setGreen(Mth.lerp(g, event.getGreen(), FOG[1]));
        event.setBlue(Mth.lerp(g, event.getBlue(), FOG[2]));
    }
}
