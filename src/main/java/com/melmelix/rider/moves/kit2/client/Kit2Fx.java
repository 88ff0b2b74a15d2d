package com.melmelix.rider.moves.kit2.client;

import com.melmelix.asgard.trial.fx.client.FxPass;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.chain.client.VortexFx;
import com.melmelix.rider.moves.RiderFx;
import com.melmelix.rider.moves.RiderMoveNet;
import com.melmelix.rider.moves.client.HellfireFx;
import com.melmelix.rider.moves.client.RiderMoveClient;
import com.melmelix.rider.moves.client.RiderShake;
import com.melmelix.rider.moves.kit2.Kit2Net;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;

/** Client-side effects for the second rider kit: shotgun tracers and slugs,
 *  finisher bursts, ground debris and the flames worn by active moves. */
public final class Kit2Fx {

    /** A shot received from the server: muzzle, slug target, pellet endpoints
     *  and which pellets have already landed. */
    private record Shot(int owner, Vec3 muzzle, Vec3 slug, int flight,
                        Vec3[] pellets, long born, boolean[] landed) {}
    /** A block chunk flung from the ground, simulated and drawn client-side. */
    private static final class Debris {
        BlockState state; double x, y, z, vx, vy, vz; float spin, spinV, size; int age, life; Vec3 axis;
    }
    /**
     * Copy-on-write iterators see a snapshot, so chunk() may add while onTick or onStage iterates.
     */
    private static final List<Debris> DEBRIS = new CopyOnWriteArrayList<>();

    /** Tracer head speed in blocks per tick. */
    private static final float PELLET_SPEED = 9.0f;
    /** Shots whose tracers or slug are still drawn. */
    private static final List<Shot> SHOTS = new CopyOnWriteArrayList<>();
    /** Game tick seen by the last frame, to detect a new tick. */
    private static long lastTick = -1L;

    /**
     * now() returns 0 when no level is loaded.
     */
    static long now() { Minecraft mc = Minecraft.getInstance();
        return mc.level == null ? 0 : mc.level.getGameTime(); }

    private Kit2Fx() {}

    public static void setup() {
        Kit2Net.onShot = Kit2Fx::onShot;
        RiderMoveClient.onFx(52, Kit2Fx::gunBurst);
        RiderMoveClient.onFx(53, Kit2Fx::uppercut);
        RiderMoveClient.onFx(50, DamnationFx::circle);
        RiderMoveClient.onFx(51, DamnationFx::circleEnd);
        RiderMoveClient.onFx(54, DamnationFx::wave);
        NeoForge.EVENT_BUS.addListener(Kit2Fx::onStage);
        NeoForge.EVENT_BUS.addListener(Kit2Fx::onTick);
        HellfireFx.onFrame(Kit2Fx::frame);
    }

    /** Drops every effect this layer keeps, including the shotgun's client state. */
    public static void clear() {
        SHOTS.clear();
        // lastTick is reset here too, so the first frame after clearing is treated as a new tick.
        DamnationFx.clear(); VortexFx.clear(); DEBRIS.clear(); RUSH.clear();
        ShotgunClient.clear(); lastTick = -1;
    }

    /** A shot from the server: registers its tracers, updates the reload
     *  state, and plays the muzzle effects and recoil. */
    private static void onShot(Kit2Net.ShotPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        Vec3 muzzle = new Vec3(p.ox(), p.oy(), p.oz());
        // For a known shooter, start from the gun's muzzle as seen on this client.
        Entity e = mc.level.getEntity(p.owner());
        // Only a player shooter gets a client-side muzzle; other owners keep the server's origin.
        if (e instanceof Player pl)
            muzzle = ShotgunClient.muzzle(pl, mc.getTimer().getGameTimeDeltaPartialTick(false));
        Vec3 slug = new Vec3(p.sx(), p.sy(), p.sz());
        // Pellets: register as flying tracers from the muzzle to their hit.
        int n = p.pellets().length / 3;
        Vec3[] pel = new Vec3[n];
        for (int i = 0; i < n; i++)
            pel[i] = new Vec3(p.pellets()[i*3], p.pellets()[i*3+1], p.pellets()[i*3+2]);
        // Flight is raised to at least 1, because shots() divides age by it.
        SHOTS.add(new Shot(p.owner(), muzzle, slug, Math.max(1, p.flight()),
            pel, now(), new boolean[n]));
        ShotgunClient.reloadFrom(p.owner(), p.reload(), p.fire());
        // A slug at the muzzle gives no direction, so +Z is used.
        Vec3 dir = slug.subtract(muzzle); dir = dir.lengthSqr() < 1.0e-6
            ? new Vec3(0, 0, 1) : dir.normalize();
        // Muzzle burst, sparks thrown forward, a yellow flash and smoke.
        HellfireFx.burst(muzzle.add(dir.scale(0.25)), dir, 1.5f);
        for (int i = 0; i < 6; i++) {
            // Spark speeds rise from 0.35 to about 0.57 along the dash.
            Vec3 v = dir.scale(0.35 + 0.25 * i / 6.0)
                .add((Math.random() - 0.5) * 0.12, (Math.random() - 0.4) * 0.1,
                    (Math.random() - 0.5) * 0.12);
            HellfireFx.spark(muzzle, v, 0.55f + 0.12f * i, 5 + i);
        }
        HellfireFx.flash(muzzle, RiderFx.YELLOW, 3.2f);
        HellfireFx.soot(muzzle.add(dir.scale(0.4)), dir.scale(0.05), 4);
        LocalPlayer me = mc.player;
        if (me != null && me.getId() == p.owner()) {
            // The recoil climbs the crosshair — -X pitches the camera up.
            me.setXRot(Mth.clamp(me.getXRot() - 6.5f, -90f, 90f));
            // A short, small camera kick.
            RiderShake.add(0.5f, 5);
        }
    }

    // ───────── Finishers ─────────

    /** FX 52: a burst with a ring of sparks, embers and smoke. */
    private static void gunBurst(RiderMoveNet.FxPayload fx) {
        Vec3 at = new Vec3(fx.ax(), fx.ay(), fx.az());
        float r = (float) fx.bx();
        HellfireFx.burst(at, Vec3.ZERO, 1.7f);
        for (int i = 0; i < 12; i++) {              // the spark crown
            double a = i / 12.0 * Math.PI * 2;
            Vec3 v = new Vec3(Math.cos(a), 0.25 + Math.random() * 0.35,
                Math.sin(a)).normalize().scale(0.18 + 0.05 * r);
            HellfireFx.spark(at, v, 0.6f + (float) Math.random() * 0.4f,
                8 + (int) (Math.random() * 5));
        }
        HellfireFx.embers(at, new Vec3(0, 0.1, 0), 12);
        HellfireFx.soot(at, new Vec3(0, 0.03, 0), 6);
    }

    /** FX 53: an upward burst, sparks climbing from below, a pillar and embers. */
    private static void uppercut(RiderMoveNet.FxPayload fx) {
        Vec3 at = new Vec3(fx.ax(), fx.ay(), fx.az());
        HellfireFx.burst(at, new Vec3(0, 1, 0), 1.5f);
        for (int i = 0; i < 8; i++) {
            HellfireFx.spark(at.add(0, -0.4, 0),
                new Vec3((Math.random() - 0.5) * 0.1, 0.35 + i * 0.06,
                    (Math.random() - 0.5) * 0.1), 0.7f, 7 + i / 2);
        }
        HellfireFx.pillar(at.subtract(0, 0.8, 0), 0.45f, 3.0f, 9, 0.9f);
        HellfireFx.embers(at, new Vec3(0, 0.2, 0), 10);
    }

    // ───────── Rendering ─────────

    /** The frame driver for this layer: shots, Damnation circles and waves,
     *  the vortex and the move bodies. */
    private static void frame(Float partialBoxed) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = partialBoxed;
        long tick = now();
        // Frames run several times per tick, so every spawn (embers, soot, trail points) is gated
        // on newTick. clear() resets lastTick to -1 so the next frame counts as new.
        boolean newTick = tick != lastTick; lastTick = tick;
        float time = tick + partial;
        // Both flame batches are opened before any draw and flushed after all of them. Every
        // tongue and flame below relies on that bracket.
        KitFlames.begin(mc.gameRenderer.getMainCamera().getPosition(), time);
        FlameMesh.begin(mc.gameRenderer.getMainCamera().getPosition(), time);
        shots(time, newTick);
        DamnationFx.circles(time, newTick);
        DamnationFx.waves(time, newTick);
        VortexFx.frame(mc, partial, time, newTick);
        bodies(mc, partial, time, newTick);
        FlameMesh.flush();
        KitFlames.flush();
    }

    /** Draws each shot's pellet tracers and, while in flight, the slug as a
     *  flame with ribbons trailing behind it. */
    private static void shots(float time, boolean newTick) {
        for (Shot s : SHOTS) {
            float age = time - s.born;
            // Each pellet is its own tracer line from the muzzle to its endpoint.
            float maxLen = 0f;
            for (int i = 0; i < s.pellets.length; i++) {
                Vec3 end = s.pellets[i];
                Vec3 d = end.subtract(s.muzzle);
                float len = (float) d.length(); maxLen = Math.max(maxLen, len);
                // A pellet closer than 0.05 to the muzzle gets neither a tracer nor landing
                // embers.
                if (len < 0.05f) continue;
                Vec3 u = d.scale(1.0 / len);
                float head = age * PELLET_SPEED, tail = head - 2.6f;
                if (tail < len) {
                    float h = Math.min(head, len), tl = Math.max(0f, tail);
                    // Fades out as the tail catches up with the endpoint.
                    if (h - tl > 0.05f) {
                        // Once the head passes the endpoint, fade = 1 − (head − len) / 2.6. For
                        // len 10 at age 1.2: head 10.8, fade ≈ 0.69. It reaches 0 when head = len
                        // + 2.6, which is also when tail reaches len and drawing stops.
                        float fade = head > len ? 1f - (tail - (len - 2.6f)) / 2.6f : 1f;
                        HellfireFx.ribbon(java.util.List.of(
                            s.muzzle.add(u.scale(tl)), s.muzzle.add(u.scale(h))),
                            0.11f, Mth.clamp(fade, 0f, 1f), i * 31 + s.owner, 0, 0.3f);
                    }
                    // landed makes the landing embers fire once per pellet, although this runs
                    // every frame.
                    if (head >= len && !s.landed[i]) {
                        s.landed[i] = true;
                        HellfireFx.embers(end, Vec3.ZERO, 2);
                    }
                }
            }
            // u is the slug's fraction of its flight; it is drawn only while u < 1.
            float u = age / s.flight;
            if (u < 1) {                           // the slug itself: a comet on its path
                Vec3 at = s.muzzle.lerp(s.slug, u);
                Vec3 d = s.slug.subtract(s.muzzle);
                Vec3 back = d.lengthSqr() < 1e-6 ? Vec3.ZERO
                    : d.normalize().scale(-Math.min(2.0, age * 4.0));
                HellfireFx.flame(at, 0.75f, 1f, s.owner * 7,
                    d.lengthSqr() < 1e-6 ? null : d.normalize().scale(-1));
                HellfireFx.ribbon(java.util.List.of(at.add(back), at), 0.38f, 0.95f,
                    s.owner * 13, 1, 0.25f);
                HellfireFx.ribbon(java.util.List.of(at.add(back.scale(0.6)), at), 0.16f,
                    1f, s.owner * 17, 0, 0.3f);
            }
            // Smoke at the muzzle on every other tick for a short while.
            if (newTick && age < 12 && ((int) age & 1) == 0)
                HellfireFx.soot(s.muzzle, new Vec3(0, 0.03, 0), 1);
        }
        // A shot lives at least 4.4444447 + 14 ≈ 18.4 ticks; a slug flight longer than 4.4444447
        // ticks extends this to 14 ticks after the slug arrives.
        SHOTS.removeIf(sh -> time - sh.born > Math.max(sh.flight, 4.4444447f) + 14);
    }

    /** Smoothstep on 0..1. */
    private static float smooth(float x) {
        x = Mth.clamp(x, 0f, 1f);
        // 3x² − 2x³ gives zero slope at both ends, e.g. 0.5 → 0.5 and 0.25 → 0.156.
        return x * x * (3 - 2 * x);
    }
    private static boolean low() { return LowPerf.on(); }

    // ───────── Ground debris ─────────

    /** Eased front radius: 1−(1−k)² over the given number of ticks. */
    static float front(float radius, float ticks, float t) {
        // With t + 1, the front reaches full radius at t = ticks − 1. For radius 6, ticks 10, t 4:
        // k = 0.5, front = 6 × 0.75 = 4.5.
        float k = Mth.clamp((t + 1) / ticks, 0f, 1f);
        return radius * (1 - (1 - k) * (1 - k));
    }

    /** One ground fracture: flings a chunk of the block under the point outward,
     *  with block particles; capped at 24 chunks in low-performance mode, 72 otherwise. */
    static void chunk(Minecraft mc, Vec3 centre, float r, float ang) {
        // The chunk count is capped: 24 in low-performance mode, 72 otherwise.
        if (mc.level == null || DEBRIS.size() >= (low() ? 24 : 72)) return;
        Vec3 out = new Vec3(Mth.cos(ang), 0, Mth.sin(ang));
        Vec3 at = centre.add(out.scale(r));
        BlockPos bp = BlockPos.containing(at.x, centre.y - 0.5, at.z);
        BlockState st = mc.level.getBlockState(bp);
        // An air block at the point falls back to the block below. Anything still air or not
        // MODEL-rendered is skipped.
        if (st.isAir()) st = mc.level.getBlockState(bp.below());
        if (st.isAir() || st.getRenderShape() != RenderShape.MODEL) return;
        Debris d = new Debris(); d.state = st; d.x = at.x; d.y = centre.y + 0.1; d.z = at.z;
        d.vx = out.x * (0.12 + Math.random() * 0.15); d.vy = 0.42 + Math.random() * 0.3;
        d.vz = out.z * (0.12 + Math.random() * 0.15); d.size = 0.2f + (float) Math.random() * 0.18f;
        d.spinV = 12f + (float) Math.random() * 25f;
        d.axis = new Vec3(Math.random() - 0.5, Math.random() - 0.5, Math.random() - 0.5).normalize();
        d.life = 26 + (int) (Math.random() * 14);
        DEBRIS.add(d);
        for (int j = 0; j < (low() ? 1 : 3); j++)
            mc.level.addParticle(new BlockParticleOption(ParticleTypes.BLOCK, st),
                at.x + Math.random() - .5, centre.y + 0.2, at.z + Math.random() - .5,
                out.x * 0.2, 0.35, out.z * 0.2);
    }

    private static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) return;
        // Damnation ticks even when there is no debris.
        DamnationFx.tick(mc);
        if (DEBRIS.isEmpty() || mc.level == null || mc.isPaused()) return;
        for (Debris d : DEBRIS) {
            // Gravity is 0.06 per tick and horizontal drag is 0.97. Age is incremented first, so
            // the first age seen below is 1.
            d.age++; d.x += d.vx; d.y += d.vy; d.z += d.vz; d.vy -= 0.06; d.vx *= 0.97; d.vz *= 0.97; d.spin += d.spinV;
            // Landing is checked only while falling, so a chunk spawned near the ground is not
            // killed on its way up.
            if (d.vy < 0 && mc.level.getBlockState(BlockPos.containing(d.x, d.y, d.z)).isSolidRender(mc.level, BlockPos.containing(d.x, d.y, d.z)))
                d.age = d.life; // vanish on landing
            // Embers fall at ages 3, 6 and 9.
            if (d.age % 3 == 0 && d.age < 12) HellfireFx.embers(new Vec3(d.x, d.y, d.z), Vec3.ZERO, 1);
        }
        DEBRIS.removeIf(d -> d.age >= d.life);
    }

    private static void onStage(RenderLevelStageEvent e) { // the spikes + flung blocks — solid blocks in the level pass
        // Drawing happens only in the AFTER_ENTITIES stage and never in a shader shadow pass.
        // Nothing is drawn when there are neither chunks nor spikes.
        if ((DEBRIS.isEmpty() && !DamnationFx.anySpikes()) || e.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || ShaderCompat.shadowPass()) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = e.getCamera().getPosition();
        PoseStack pose = FxPass.begin(e);
        // The finally block ends the FX pass even if a draw throws.
        try {
            MultiBufferSource.BufferSource buffers = FxPass.buffers();
            DamnationFx.drawSpikes(mc, pose, buffers, cam, partial);
            for (Debris d : DEBRIS) {
                // The position is extrapolated by velocity × partial rather than interpolated from
                // the previous tick.
                double x = d.x + d.vx * partial, y = d.y + d.vy * partial, z = d.z + d.vz * partial;
                // The chunk shrinks to nothing over its last 6 ticks. With life 30, age 27 and
                // partial 0: (27 − 24) / 6 = 0.5, so shrink is 0.5.
                float shrink = 1f - Mth.clamp((d.age + partial - (d.life - 6)) / 6f, 0f, 1f);
                if (shrink <= 0.01f) continue;
                pose.pushPose(); pose.translate(x - cam.x, y - cam.y, z - cam.z);
                pose.mulPose(new Quaternionf().rotationAxis((d.spin + d.spinV * partial) * Mth.DEG_TO_RAD, (float) d.axis.x, (float) d.axis.y, (float) d.axis.z));
                // The block model spans 0..1, so shifting by −0.5 makes it spin and scale about
                // its centre.
                float sz = d.size * shrink; pose.scale(sz, sz, sz); pose.translate(-0.5f, -0.5f, -0.5f);
                int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(x, y + 0.5, z));
                mc.getBlockRenderer().renderSingleBlock(d.state, pose, buffers, light, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
        } finally {
            FxPass.end();
        }
    }

    // ───────── Flames per active move ─────────

    /** Rider id → recent rush positions, each stamped with the time it was recorded. */
    private static final Map<Integer, ArrayDeque<float[]>> RUSH = new ConcurrentHashMap<>();
    private static final float TRAIL_LIFE = 20f;

    private static void bodies(Minecraft mc, float partial, float time, boolean newTick) {
        for (Player p : mc.level.players()) {
            RiderMoveClient.Active a = RiderMoveClient.active(p);
            if (a == null || p.isInvisible()) continue;
            float yaw = Mth.lerp(partial, p.yBodyRotO, p.yBodyRot) * Mth.DEG_TO_RAD;
            // Minecraft yaw: forward is (−sin, 0, cos), and right is forward turned a quarter,
            // e.g. yaw 0 gives forward +Z and right −X.
            Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
            Vec3 right = new Vec3(-fwd.z, 0, fwd.x);
            Vec3 pos = p.getPosition(partial);

            // ── Rush: the trail, then the fist's flame. ──
            if (a.ability() == GemAbility.VENGEANCE_RUSH) {
                float st = a.stageTicks(partial);
                // Stages 0 and 1 both count as the dash.
                boolean dash = a.stage() == 1 || a.stage() == 0;
                // Record trail points while dashing and for the first ticks after.
                if (newTick && (dash || st < 4)) {
                    ArrayDeque<float[]> q = RUSH.computeIfAbsent(p.getId(), k -> new ArrayDeque<>());
                    Vec3 at = p.position();
                    // Only add a point once the rider has moved.
                    float[] last = q.peekLast();
                    // 0.02 is a squared distance: about 0.14 blocks of movement.
                    if (last == null || at.distanceToSqr(last[0], last[1], last[2]) > 0.02)
                        q.add(new float[]{(float) at.x, (float) at.y, (float) at.z, time});
                }
                Vec3 fist; float size;
                if (dash) {
                    fist = pos.add(fwd.scale(-0.35)).add(right.scale(0.4)).add(0, 0.75, 0);
                    size = 0.55f;
                    // Flames lean against the direction of travel.
                    Vec3 v = p.getDeltaMovement();
                    // Below 0.01 blocks per tick of horizontal speed, flames lean straight back
                    // from the body instead.
                    Vec3 back = v.horizontalDistanceSqr() > 1.0e-4
                        ? new Vec3(-v.x, 0, -v.z).normalize() : fwd.scale(-1);
                    // Flames up the body while dashing.
                    for (int i = 0; i < 4; i++)
                        KitFlames.tongue(pos.add(right.scale((i - 1.5) * 0.18))
                                .add(0, 0.3 + i * 0.32, 0), 0.7f + 0.15f * (i & 1),
                            KitFlames.hash(p.getId(), i), 1f,
                            (float) back.x * 1.3f, 1f, (float) back.z * 1.3f);
                    if (newTick) HellfireFx.embers(pos.add(0, 0.9, 0), back.scale(0.15)
                        .add(0, 0.05, 0), 3);
                } else {                 // after the dash: the fist flame rises and gutters out
                    float sw = smooth(st / 2.5f);
                    fist = pos.add(fwd.scale(0.35 + 0.15 * sw)).add(right.scale(0.3))
                        .add(0, 0.8 + 1.6 * sw, 0);
                    // Size is 1.1 up to stage tick 6 and eases down to 0.2 by tick 14.
                    size = 0.9f * (1 - smooth((st - 6) / 8f)) + 0.2f;
                }
                KitFlames.tongue(fist.subtract(0, size * 0.3, 0),
                    size * 1.4f, p.getId() * 31, 1f);
                // continue skips the Damnation branch for rushing riders.
                continue;
            }

            // ── Damnation Breaker: flames on the fists. ──
            if (a.ability() == GemAbility.DAMNATION_BREAKER) {
                // Every path below reaches palette(false), so the palette never leaks to other
                // riders.
                KitFlames.palette(p);
                float st = a.stageTicks(partial);
                if (a.stage() == 1) {    // a flame over each fist, swept against the motion
                    Vec3 v = p.getDeltaMovement();
                    // The upward sweep never drops below 0.35, even when rising fast.
                    float sx = (float) -v.x * 0.8f, sy = (float) Math.max(0.35, 1 - v.y),
                          sz = (float) -v.z * 0.8f;
                    double up = 1.35 + 0.95 * smooth(st / 3f);
                    for (int side = -1; side <= 1; side += 2) {
                        Vec3 fist = pos.add(right.scale(0.22 * side)).add(fwd.scale(0.15)).add(0, up, 0);
                        KitFlames.tongue(fist, 1f, p.getId() + side, 1f, sx, sy, sz);
                        KitFlames.tongue(fist.add(0, -0.15, 0), 0.6f,
                            p.getId() * 7 + side, 0.9f, sx, sy, sz);
                    }
                    if (newTick) HellfireFx.embers(pos.add(0, up, 0),
                        new Vec3(-v.x * 0.2, 0.05, -v.z * 0.2), 2);
                } else if (a.stage() == 0) {     // flames build at the hips
                    float k = smooth(st / 3f);
                    for (int side = -1; side <= 1; side += 2)
                        KitFlames.tongue(pos.add(right.scale(0.42 * side)).add(fwd.scale(-0.3))
                            .add(0, 0.55, 0), 0.25f + 0.5f * k, p.getId() + side, k);
                    if (newTick) HellfireFx.embers(pos.add(0, 0.8, 0).add(fwd.scale(-0.3)),
                        new Vec3(0, 0.05, 0), 1);
                } else if (st < 9) {     // later stages: a fading flame ahead of the body
                    KitFlames.tongue(pos.add(fwd.scale(0.55)).add(right.scale(0.18))
                        .add(0, 0, 0), 1.1f * (1 - st / 9f) + 0.2f, p.getId(), 1f);
                }
                KitFlames.palette(false);
            }
        }
        // Trails are drawn after the loop, so a rider who has stopped rushing still leaves a trail
        // that ages out.
        rushTrails(time, newTick);
    }

    /** Draws each rush trail as rows of flame tongues spaced along it, fading
     *  with age; drops trails that have run out. */
    private static void rushTrails(float time, boolean newTick) {
        // Spacing follows the current flame step.
        float spacing = 0.38f * KitFlames.step();
        Iterator<Map.Entry<Integer, ArrayDeque<float[]>>> it = RUSH.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next(); var q = en.getValue();
            while (!q.isEmpty() && time - q.peekFirst()[3] > TRAIL_LIFE) q.pollFirst();
            // A lone remaining point is kept but not drawn; the entry is removed only once its
            // queue is empty.
            if (q.size() < 2) { if (q.isEmpty() || time - q.peekFirst()[3] > TRAIL_LIFE) it.remove(); continue; }
            float[][] pts = q.toArray(new float[0][]);
            // carry holds the overshoot past the end of the previous segment, so stations keep an
            // even spacing across point boundaries.
            float carry = 0f; int station = 0;
            for (int i = pts.length - 1; i >= 1; i--) { // newest first
                float[] b = pts[i], c = pts[i - 1];
                float dx = c[0] - b[0], dy = c[1] - b[1], dz = c[2] - b[2];
                float len = Mth.sqrt(dx * dx + dy * dy + dz * dz);
                // A zero-length segment is skipped and leaves carry unchanged.
                if (len < 1e-3f) continue;
                float bx = dx / len, bz = dz / len;   // direction along the run
                float d;
                for (d = carry; d < len; d += spacing) {
                    float f = d / len;
                    // Each station's age comes from the two endpoints' timestamps, so a trail
                    // fades smoothly from oldest to newest.
                    float age = time - Mth.lerp(f, b[3], c[3]);
                    float k = 1f - Mth.clamp(age / TRAIL_LIFE, 0f, 1f);
                    if (k <= 0.02f) continue;
                    float x = b[0] + dx * f, y = b[1] + dy * f, z = b[2] + dz * f;
                    int h = KitFlames.hash(en.getKey(), station++);
                    // Up to three rows of tongues per station, jittered sideways.
                    float side = (KitFlames.unit(h) - 0.5f) * 0.5f;
                    for (int row = 0; row < 3; row++) {
                        // The third row is drawn only while the flame step is at most 1.
                        if (row == 2 && KitFlames.step() > 1.0f) break;  // third row only at full detail
                        int hr = h + row * 7919;
                        float hgt = (0.6f + 0.7f * KitFlames.unit(hr >>> 5))
                            * (0.35f + 0.65f * k) * (row == 0 ? 1.15f : 0.8f);
                        Vec3 foot = new Vec3(x - bz * side,
                            y + row * 0.55f + (row == 0 ? -0.05f : 0.1f),
                            z + bx * side);
                        KitFlames.tongue(foot, hgt, hr, k, bx * 0.55f, 1f, bz * 0.55f);
                    }
                    // About one station in 16 (by hash), and only while k > 0.3, sheds an ember.
                    if (newTick && ((h & 15) == 0 && k > 0.3f))
                        HellfireFx.embers(new Vec3(x, y + 0.8, z), new Vec3(0, 0.06, 0), 1);
                }
                carry = d - len;
            }
        }
    }
}
