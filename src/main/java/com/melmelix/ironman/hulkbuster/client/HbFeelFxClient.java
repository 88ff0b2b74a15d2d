/*
 * Draws client-side visual effects for a fixed set of numbered effect ids, which register() hooks
 * into HbFxClient one handler per id. Most handlers only emit sparks, puffs, flashes, beams and
 * camera shake through HbFxClient helpers. debris and furrow also seed block-model chunks into the
 * static CHUNKS list through chunk(). onTick moves those chunks with gravity, drag, at most one
 * bounce and a settle timer, and onStage draws the survivors once per frame, interpolated by
 * partial tick. CHUNKS is shared by chunk(), onTick, onStage and onLogout, and onLogout empties it
 * between sessions.
 */
package com.melmelix.ironman.hulkbuster.client;

import com.melmelix.asgard.trial.fx.client.FxPass;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.ironman.hulkbuster.HulkbusterNet;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Client-rendered micro-block debris plus the effects 61-71 registered
 * with HbFxClient. Chunks of real surface blocks are pooled here and
 * simulated: toss -> gravity -> at most one bounce -> settle, with
 * yaw/pitch spin, then a shrink-fade. The pool is capped at
 * MAX_CHUNKS (oldest dropped), chunks further than 64 blocks
 * horizontally are not drawn, and no chunks spawn under LowPerf or at
 * low intensity. All chunks are drawn in one pass per frame.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class HbFeelFxClient {

    /** Hard pool cap — the list drops oldest chunks beyond this. */
    public static final int MAX_CHUNKS = 64;

    /**
     * One random source shared by every spawner below and by the settle timer in onTick.
     */
    private static final RandomSource RNG = RandomSource.create();
    /**
     * RGB triples passed as colours: STEAM for the vent, sonic and hurl puffs, SONIC for the sonic
     * rings and flash, WAVE_OUT for the wide outer beam of the wave arc.
     */
    private static final float[] STEAM = {0.86F, 0.88F, 0.9F};
    private static final float[] SONIC = {0.45F, 0.9F, 0.95F};
    private static final float[] WAVE_OUT = {0.4F, 0.72F, 1.0F};

    /**
     * Static-only holder; never instantiated.
     */
    private HbFeelFxClient() {
    }

    /**
     * Binds each effect id to a handler taking the level, a position, a params vector and a
     * strength. Effect 62 rebuilds a payload with id 25 and the same fields and feeds it back
     * through HbFxClient.receive.
     */
    static void register() {
        // 61: surface-block debris around an impact point.
        HbFxClient.register(61, (level, pos, params, strength) -> debris(level, pos, params, strength));
        // 62: forwarded unchanged as effect 25.
        HbFxClient.register(62, (level, pos, params, strength) ->
                HbFxClient.receive(new HulkbusterNet.FxPayload(25, pos.x, pos.y, pos.z, params.x, params.y, params.z, strength)));
        // 63: ground furrow with chips, pebbles, dust and sparks.
        HbFxClient.register(63, HbFeelFxClient::furrow);
        // 64: blue wave arc.
        HbFxClient.register(64, HbFeelFxClient::wave);
        // 65: thruster vent steam + sparks + flashes.
        HbFxClient.register(65, HbFeelFxClient::vent);
        // 66: deflect spark burst.
        HbFxClient.register(66, HbFeelFxClient::deflect);
        // 67: sonic rings + steam.
        HbFxClient.register(67, HbFeelFxClient::sonic);
        // 68: clash spark burst.
        HbFxClient.register(68, HbFeelFxClient::clash);
        // 69: skid dust + sparks + pebbles.
        HbFxClient.register(69, HbFeelFxClient::skid);
        // 70: damage sparks + flash.
        HbFxClient.register(70, HbFeelFxClient::damage);
        // 71: hurl sparks + steam.
        HbFxClient.register(71, HbFeelFxClient::hurl);
    }

    // =====================================================================
    // Micro-chunk pool
    // =====================================================================

    private static final class Chunk {
        /**
         * World position of the chunk centre. On landing, y is set to ground height plus 0.4 ×
         * size.
         */
        double x;
        double y;
        double z;
        /**
         * Velocity in blocks per tick. vy loses 0.055 each moving tick, and vx and vz keep 98.5%
         * per tick.
         */
        double vx;
        double vy;
        double vz;
        /**
         * Yaw in radians, advanced by spin each moving tick.
         */
        float rot;
        /**
         * Radians per tick, seeded in [-0.45, 0.45) and scaled by 0.6 on the bounce.
         */
        float spin;
        /**
         * Pitch in radians, advanced by 0.7 × spin per moving tick.
         */
        float tilt;
        /**
         * Model scale in blocks. It also sets ground clearance (0.4 × size) and the fade's
         * starting scale.
         */
        float size;
        /**
         * Ticks lived. The chunk is removed on the tick age reaches life.
         */
        int age;
        int life;
        /**
         * Landings so far. Only the first landing can bounce.
         */
        int bounces;
        /**
         * Once set, position, velocity and rotation freeze, and only age advances.
         */
        boolean rest;
        /**
         * Block state drawn as the chunk model, taken from the ground under the effect.
         */
        BlockState state;
    }

    /**
     * Insertion-ordered pool with the oldest chunk at index 0, which is why chunk() evicts with
     * remove(0).
     */
    private static final List<Chunk> CHUNKS = new ArrayList<>();

    /**
     * Uniform jitter in [-0.5, 0.5), used for scattered offsets and directions.
     */
    private static double rnd() {
        return RNG.nextDouble() - 0.5;
    }

    /** Seed one micro-chunk; enforces the pool cap (drops the oldest).
     *  Skipped for air or non-model states, under LowPerf and at low
     *  intensity. */
    static void chunk(BlockState state, Vec3 at, Vec3 vel, float size) {
        // Only MODEL-shaped states are accepted because onStage draws chunks through the block
        // renderer's single-block path.
        if (state.isAir() || state.getRenderShape() != RenderShape.MODEL
                || LowPerf.on() || HbFxClient.intensity() < 0.5F) {
            return;
        }
        // Evicting before adding keeps the size at most MAX_CHUNKS. With 64 live chunks, a new
        // spawn drops the oldest and the size stays 64.
        if (CHUNKS.size() >= MAX_CHUNKS) {
            CHUNKS.remove(0);
        }
        Chunk c = new Chunk();
        c.x = at.x;
        c.y = at.y;
        c.z = at.z;
        c.vx = vel.x;
        c.vy = vel.y;
        c.vz = vel.z;
        // Random starting yaw and pitch so a burst of identical blocks does not tumble in
        // lockstep.
        c.rot = RNG.nextFloat() * Mth.TWO_PI;
        c.tilt = RNG.nextFloat() * Mth.TWO_PI;
        c.spin = (RNG.nextFloat() - 0.5F) * 0.9F;
        c.size = size;
        // Life is 50 to 94 ticks. onTick may lower it once the chunk rests.
        c.life = 50 + RNG.nextInt(45); // ticks; shrinks over the final 12
        c.state = state;
        CHUNKS.add(c);
    }

    // =====================================================================
    // Impact debris (61) — grounded, directional or radial fling + settle
    // =====================================================================

    private static void debris(ClientLevel level, Vec3 pos, Vec3 p, float strength) {
        // Debris is skipped entirely when the block under pos is air. Chunks, pebbles and puffs
        // all take this ground state for their look.
        BlockState ground = HbFxClient.groundBlock(level, pos.x, pos.y, pos.z);
        if (ground.isAir()) {
            return; // nothing solid underneath: no debris
        }
        // A params vector shorter than 0.01 means a radial fling around the full circle. Otherwise
        // each piece scatters around the normalized direction.
        boolean ground51 = p.lengthSqr() < 1.0e-4;
        Vec3 dir = ground51 ? Vec3.ZERO : p.normalize();
        // Spread grows with strength, giving 1.1 at strength 1. The chunk speed term caps it at
        // 1.6, reached at strength 2.
        double spread = 0.6 + 0.5 * strength;

        // Real tiny surface chunks (cap 14).
        int chunks = Math.min(14, HbFxClient.count(pos, 4.5F * strength, 1));
        // Chunk count is HbFxClient.count for a base of 4.5 × strength, clamped to 14.
        for (int i = 0; i < chunks; i++) {
            double ang = RNG.nextDouble() * Math.PI * 2;
            // In directional mode the jitter adds up to ±0.55 sideways before renormalising, so
            // pieces fan out around dir rather than flying in one line.
            Vec3 out = ground51 ? new Vec3(Math.cos(ang), 0.0, Math.sin(ang))
                    : dir.add(rnd() * 1.1, 0.0, rnd() * 1.1).normalize();
            // At strength 1, spread is 1.1, so the horizontal speed is 0.14 to 0.47 blocks per
            // tick.
            double v = 0.14 + RNG.nextDouble() * 0.30 * Math.min(1.6, spread);
            // Starts 0.3 to 1.1 blocks out along the fling direction and 0.2 up, so chunks do not
            // begin inside the surface.
            Vec3 at = pos.add(out.scale(0.3 + RNG.nextDouble() * 0.8)).add(0.0, 0.20, 0.0);
            // Upward kick is 0.26 to 0.58 per tick, enough that most chunks reach the bounce
            // threshold of -0.18 when they fall.
            Vec3 vel = out.scale(v).add(0.0, 0.26 + RNG.nextDouble() * 0.32, 0.0);
            float size = 0.16F + RNG.nextFloat() * 0.30F;
            chunk(ground, at, vel, size);
        }

        // Smaller pebbles through HbFxClient.debris.
        int pebbles = HbFxClient.count(pos, 9.0F * strength, 2);
        // Pebbles go through HbFxClient.debris rather than the pool, so MAX_CHUNKS does not limit
        // them.
        for (int i = 0; i < pebbles; i++) {
            double ang = RNG.nextDouble() * Math.PI * 2;
            Vec3 out = ground51 ? new Vec3(Math.cos(ang), 0.0, Math.sin(ang))
                    : dir.add(rnd(), 0.0, rnd()).normalize();
            Vec3 at = pos.add(rnd() * 0.8, 0.2, rnd() * 0.8);
            double v = 0.15 + RNG.nextDouble() * 0.25;
            Vec3 vel = out.scale(v).add(0.0, 0.25 + RNG.nextDouble() * 0.30, 0.0);
            // Pebbles take the same ground state, position jitter of ±0.4 and lift as the chunks
            // but a narrower fling spread.
            HbFxClient.debris(level, ground, at, vel);
        }

        // Dust poof: a few ground puffs in the kicked direction.
        dustPuffs(level, pos, dir, 0.5F * strength, ground);
    }

    /**
     * Dust colour comes from the block half a block below pos. A near-zero dir switches to radial
     * puffs, which is how debris passes its radial case through as Vec3.ZERO.
     */
    private static void dustPuffs(ClientLevel level, Vec3 pos, Vec3 dir, float scale, BlockState ground) {
        float[] col = HbFxClient.dustColour(level, ground, BlockPos.containing(pos.x, pos.y - 0.5, pos.z));
        int n = HbFxClient.count(pos, 7.0F * scale, 1);
        boolean radial = dir.lengthSqr() < 1.0e-4;
        for (int i = 0; i < n; i++) {
            double ang = RNG.nextDouble() * Math.PI * 2;
            Vec3 out = radial
                    ? new Vec3(Math.cos(ang), 0, Math.sin(ang))
                    : dir.add(rnd() * 0.9, 0.0, rnd() * 0.9).normalize();
            Vec3 o = pos.add(rnd() * 0.7, 0.1 + RNG.nextDouble() * 0.3, rnd() * 0.7);
            // Drift is 0.05 to 0.15 outward plus 0.02 to 0.06 up per tick.
            Vec3 v = out.scale(0.05 + RNG.nextDouble() * 0.10).add(0.0, 0.02 + RNG.nextDouble() * 0.04, 0.0);
            // Puff lifetimes are 22 to 39 ticks, and sizes 0.7 to 1.3.
            HbFxClient.puff(level, o, v, 0.7F + RNG.nextFloat() * 0.6F, 0.05F, 22 + RNG.nextInt(18), col, 0.55F, -0.002F);
        }
    }

    // =====================================================================
    // Tick + render pass (one state setup for every chunk)
    // =====================================================================

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        // Returning while paused freezes chunks in place. Returning with no level avoids ground
        // probes against a missing world.
        if (CHUNKS.isEmpty() || mc.level == null || mc.isPaused()) {
            return;
        }
        ClientLevel level = mc.level;
        Iterator<Chunk> it = CHUNKS.iterator();
        while (it.hasNext()) {
            Chunk c = it.next();
            // Age advances before the life check, so a resting chunk whose life was cut to age +
            // 26..39 is removed exactly on that tick.
            c.age++;
            if (c.age >= c.life) {
                it.remove();
                continue;
            }
            // Resting chunks skip physics but keep ageing toward removal.
            if (c.rest) {
                continue;
            }
            // Gravity is applied before the move, so the first moving tick already drops 0.055
            // from the launch vy.
            c.vy -= 0.055;
            c.x += c.vx;
            c.y += c.vy;
            c.z += c.vz;
            // Drag affects only horizontal speed, so vertical motion is governed by gravity alone.
            c.vx *= 0.985;
            c.vz *= 0.985;
            c.rot += c.spin;
            c.tilt += c.spin * 0.7F;
            // Ground is probed only while falling, so a chunk rising past a ledge is not snapped
            // onto it.
            if (c.vy < 0.0) {
                // The probe starts half a block above the chunk. A NaN result means no ground was
                // found, and the chunk keeps falling.
                double gy = HbFxClient.groundY(level, c.x, c.y + 0.5, c.z);
                // Contact occurs when the chunk bottom (centre minus 0.4 × size) reaches gy. The
                // chunk is then lifted to sit on it.
                if (!Double.isNaN(gy) && c.y - c.size * 0.4 <= gy) {
                    c.y = gy + c.size * 0.4;
                    // The post-increment lets only the first landing bounce, and only if vy <
                    // -0.18. For vy = -0.3, the rebound is 0.096 up with 55% of the horizontal
                    // speed kept. Any later landing rests.
                    if (c.bounces++ < 1 && c.vy < -0.18) {
                        c.vy = -c.vy * 0.32;
                        c.vx *= 0.55;
                        c.vz *= 0.55;
                        c.spin *= 0.6F;
                    } else {
                        c.rest = true;
                        // Life can only shrink here. A chunk near its end keeps its original
                        // removal tick instead of gaining settle time.
                        c.life = Math.min(c.life, c.age + 26 + RNG.nextInt(14)); // settle then fade
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent e) {
        Minecraft mc = Minecraft.getInstance();
        // Chunks are drawn only in the AFTER_PARTICLES stage. They are skipped while
        // ShaderCompat.shadowPass() reports true, so they stay out of a shader shadow pass.
        if (CHUNKS.isEmpty() || mc.level == null
                || e.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES || ShaderCompat.shadowPass()) {
            return;
        }
        // The partial tick (between 0 and 1) extrapolates moving chunks from their last tick
        // position by velocity × pt, and rotation by spin × pt.
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = e.getCamera().getPosition();
        // FxPass.begin supplies the pose, and the finally block makes FxPass.end run even if a
        // block render throws.
        PoseStack pose = FxPass.begin(e);
        try {
            MultiBufferSource.BufferSource buffers = FxPass.buffers();
            for (Chunk c : CHUNKS) {
                // Resting chunks are drawn at their stored position, since their velocity no
                // longer applies.
                double x = c.x + (c.rest ? 0 : c.vx * pt);
                double y = c.y + (c.rest ? 0 : c.vy * pt);
                double z = c.z + (c.rest ? 0 : c.vz * pt);
                // Offsets are camera-relative because the pose translation below is relative to
                // the camera.
                double dx = x - cam.x;
                double dz = z - cam.z;
                // Horizontal-only cull at 64 blocks, compared as squares (4096) to avoid a square
                // root. Height difference never culls.
                if (dx * dx + dz * dz > 64.0 * 64.0) {
                    continue;
                }
                // Shrink-fade over the final ~12 ticks.
                float left = c.life - (c.age + pt);
                float s = c.size * Mth.clamp(left / 12.0F, 0.0F, 1.0F);
                // Near-invisible chunks are skipped, including every chunk with no life left.
                if (s < 0.02F) {
                    continue;
                }
                // Light is sampled 0.3 above the chunk centre.
                int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(x, y + 0.3, z));
                float rot = c.rot + (c.rest ? 0 : c.spin * pt);
                pose.pushPose();
                pose.translate(dx, y - cam.y, dz);
                // Rotations apply yaw then pitch, then scale. The final -0.5 offset centres the
                // unit block model on the pivot, so chunks spin and shrink about their middle.
                pose.mulPose(Axis.YP.rotation(rot));
                pose.mulPose(Axis.XP.rotation(c.tilt));
                pose.scale(s, s, s);
                pose.translate(-0.5, -0.5, -0.5);
                mc.getBlockRenderer().renderSingleBlock(c.state, pose, buffers, light, OverlayTexture.NO_OVERLAY);
                pose.popPose();
            }
            buffers.endBatch(); // one flush for the whole pool
        } finally {
            FxPass.end();
        }
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut e) {
        // Clearing on logout keeps chunks from one world out of the next session.
        CHUNKS.clear();
    }

    // =====================================================================
    // Ground furrow (63) — chips and pebbles peeled to the sides
    // =====================================================================

    private static void furrow(ClientLevel level, Vec3 a, Vec3 b, float strength) {
        // Effect 63 runs from a to b. A path shorter than 0.001 draws nothing at all, not even the
        // forwarded effect 25.
        Vec3 d = b.subtract(a);
        double len = d.length();
        if (len < 1.0e-3) {
            return;
        }
        Vec3 dir = d.scale(1.0 / len);
        // Horizontal perpendicular to dir. Its length equals dir's horizontal part, so sideways
        // offsets shrink on a sloped path.
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
        // Ground is sampled at the end point b. The forwarded effect 25 takes a seed from b. For
        // b.x = 10.5 and b.z = -3, 325.5 - 51 = 274.5 truncates to 274, and masking keeps it in
        // 0..65535.
        BlockState ground = HbFxClient.groundBlock(level, b.x, b.y, b.z);
        // Effect 25 at the end point, seeded from its position.
        HbFxClient.receive(new HulkbusterNet.FxPayload(25, b.x, b.y, b.z,
                0.7 + 0.5 * strength, ((long) (b.x * 31 + b.z * 17)) & 0xFFFFL, 6.0, 0.9F));
        // Chips, pebbles and dust need solid ground at b. Sparks further down are emitted either
        // way.
        if (!ground.isAir()) {
            // Peeled slivers: a few chips thrown to either side.
            int chips = Math.min(3, HbFxClient.count(b, 1.6F, 1));
            for (int i = 0; i < chips; i++) {
                double sgn = RNG.nextBoolean() ? 1.0 : -1.0;
                // Chips start 0.3 to 0.3 + 0.5 × strength to one side, chosen by a random sign.
                Vec3 out = side.scale(sgn * (0.3 + RNG.nextDouble() * 0.5 * strength));
                // Chips fly 0.08 to 0.24 sideways, -0.05 to 0.15 along the path and 0.2 to 0.45
                // up.
                Vec3 vel = side.scale(sgn * (0.08 + RNG.nextDouble() * 0.16))
                        .add(dir.scale(-0.05 + RNG.nextDouble() * 0.20))
                        .add(0.0, 0.2 + RNG.nextDouble() * 0.25, 0.0);
                chunk(ground, b.add(out).add(0.0, 0.15, 0.0), vel, 0.14F + RNG.nextFloat() * 0.22F);
            }
            // Pebbles take a fixed sideways push of 0.18 and forward push of 0.10 from up to 0.7
            // blocks off the line.
            int pebbles = HbFxClient.count(b, 5.0F, 1);
            for (int i = 0; i < pebbles; i++) {
                double sgn = RNG.nextBoolean() ? 1.0 : -1.0;
                Vec3 at = b.add(side.scale(sgn * RNG.nextDouble() * 0.7)).add(0.0, 0.2, 0.0);
                Vec3 vel = side.scale(sgn * 0.18)
                        .add(dir.scale(0.10))
                        .add(0.0, 0.2 + RNG.nextDouble() * 0.2, 0.0);
                HbFxClient.debris(level, ground, at, vel);
            }
            float[] col = HbFxClient.dustColour(level, ground, BlockPos.containing(b.x, b.y - 0.5, b.z));
            int puffs = HbFxClient.count(b, 3.0F, 1);
            for (int i = 0; i < puffs; i++) {
                // Dust is spread at a random fraction along the whole a-to-b segment, up to ±0.5 ×
                // strength sideways, drifting slightly backward.
                Vec3 o = a.add(d.scale(RNG.nextDouble())).add(side.scale(rnd() * strength)).add(0.0, 0.2, 0.0);
                Vec3 v = dir.scale(-0.04).add(side.scale(rnd() * 0.08)).add(0.0, 0.05, 0.0);
                HbFxClient.puff(level, o, v, 0.9F + RNG.nextFloat() * 0.7F, 0.07F, 26 + RNG.nextInt(18), col, 0.6F, 0.0F);
            }
        }
        int sparks = HbFxClient.count(b, 4.0F, 1);
        for (int i = 0; i < sparks; i++) {
            Vec3 at = b.add(rnd() * 0.5, 0.15, rnd() * 0.5);
            // Sparks spray backward against the travel direction at 0.2 to 0.5 per unit, with
            // sideways and upward scatter.
            Vec3 v = dir.scale(-0.2 - RNG.nextDouble() * 0.3)
                    .add(side.scale(rnd() * 0.5))
                    .add(0.0, 0.15 + RNG.nextDouble() * 0.3, 0.0);
            HbFxClient.spark(at, v, 6 + RNG.nextInt(8), 0.035F,
                    HbFxClient.SPARK_HOT, HbFxClient.SPARK_COLD, 0.035F);
        }
    }

    // =====================================================================
    // Blue wave blast (64) — expanding beam arc, ground puffs along the
    // arc, blue sparks and a camera shake.
    // =====================================================================

    private static void wave(ClientLevel level, Vec3 origin, Vec3 p, float strength) {
        // For effect 64 the params pack the yaw in degrees, the reach in blocks and the half-arc
        // in degrees.
        float yaw = (float) p.x * Mth.DEG_TO_RAD;
        float reach = (float) p.y;
        float halfArc = (float) p.z * Mth.DEG_TO_RAD;
        int life = 9;
        // Fewer arc segments under LowPerf halve the beam count.
        int segs = LowPerf.on() ? 8 : 16;

        // Expanding blue arc drawn as beam segments.
        HbFxClient.glow((consumer, pose, cam, age, list) -> {
            // The callback returns false once age passes life and true while it still draws.
            if (age > life) {
                return false;
            }
            // k runs from 0 to 1 over the arc's life.
            float k = age / life;
            // Ease-out radius: at k = 0.5 the factor is 0.75, so a reach of 8 gives r = 1.2 + 6.8
            // × 0.75 = 6.3.
            float r = 1.2F + (reach - 1.2F) * (1.0F - (1.0F - k) * (1.0F - k)); // ease-out sweep
            // Alpha falls linearly with k, ramps in over the first 1.2 age units, and scales with
            // strength.
            float alpha = (1.0F - k) * Mth.clamp(age / 1.2F, 0.0F, 1.0F) * strength;
            Vec3 prev = null;
            for (int i = 0; i <= segs; i++) {
                // t runs from -1 at i = 0 to +1 at i = segs, sweeping the angle across yaw ±
                // halfArc.
                float t = 2.0F * i / segs - 1.0F; // [-1,1] across the arc
                float ang = yaw + halfArc * t;
                // (-sin, cos) is the forward vector for the yaw. The y wobble of ±0.25 around -0.6
                // shifts with i and age.
                Vec3 pt = origin.add(-Mth.sin(ang) * r, -0.6 + 0.25 * Mth.sin(i * 1.3F + age), Mth.cos(ang) * r)
                        .subtract(cam);
                if (prev != null) {
                    // The weight uses the segment midpoint (i - 0.5). With 16 segments it is 0.94
                    // at i = 8 and 0.06 at either end.
                    float centre = 1.0F - Math.abs(2.0F * (i - 0.5F) / segs - 1.0F); // weight toward the arc centre
                    // Width narrows from 2.4 at the start to 0.9 at the end of life.
                    float w = 0.9F + 1.5F * (1.0F - k);
                    // A wide WAVE_OUT beam sits under a core beam at 35% width and higher alpha,
                    // on the same segment.
                    HbFxClient.beam(consumer, pose, prev, pt, w, WAVE_OUT, 0.55F * alpha * (0.35F + 0.65F * centre), list);
                    HbFxClient.beam(consumer, pose, prev, pt, w * 0.35F, HbFxClient.BLUE_CORE, 0.9F * alpha * (0.35F + 0.65F * centre), list);
                }
                prev = pt;
            }
            return true;
        });

        HbFxClient.flash(origin, HbFxClient.BLUE, 3.2F * strength, 6);
        // Ground is sampled 2 blocks below origin for the block, and dust colour from 3 below.
        BlockState ground = HbFxClient.groundBlock(level, origin.x, origin.y - 2.0, origin.z);
        float[] col = HbFxClient.dustColour(level, ground, BlockPos.containing(origin.x, origin.y - 3.0, origin.z));
        int n = HbFxClient.count(origin, 18.0F * strength, 4);
        for (int i = 0; i < n; i++) {
            float ang = yaw + halfArc * (float) (RNG.nextDouble() * 2.0 - 1.0);
            Vec3 out = new Vec3(-Mth.sin(ang), 0.0, Mth.cos(ang));
            // Puffs land 1.5 to 1.5 + reach/2 out along a random angle inside the arc.
            double dist = 1.5 + RNG.nextDouble() * (reach * 0.5);
            Vec3 at = origin.add(out.scale(dist));
            double gy = HbFxClient.groundY(level, at.x, origin.y - 2.0, at.z);
            // Spots with no ground found (NaN) get no puff.
            if (Double.isNaN(gy)) {
                continue;
            }
            HbFxClient.puff(level, new Vec3(at.x, gy + 0.2, at.z),
                    out.scale(0.22 + RNG.nextDouble() * 0.20).add(0.0, 0.03, 0.0),
                    0.9F + RNG.nextFloat() * 0.8F, 0.08F, 22 + RNG.nextInt(16), col, 0.5F, 0.0F);
        }
        int sparks = HbFxClient.count(origin, 14.0F * strength, 3);
        for (int i = 0; i < sparks; i++) {
            float ang = yaw + halfArc * (float) (RNG.nextDouble() * 2.0 - 1.0);
            Vec3 out = new Vec3(-Mth.sin(ang), 0.0, Mth.cos(ang));
            // Sparks start 1.2 out along the arc direction with ±0.6 height jitter and fly outward
            // at 0.7 to 1.3.
            Vec3 at = origin.add(out.scale(1.2)).add(0.0, rnd() * 1.2, 0.0);
            Vec3 v = out.scale(0.7 + RNG.nextDouble() * 0.6).add(0.0, rnd() * 0.2, 0.0);
            HbFxClient.spark(at, v,
                    6 + RNG.nextInt(6), 0.04F, HbFxClient.BLUE_CORE, HbFxClient.BLUE, 0.0F);
        }
        HbFxClient.shake(origin, 0.5F * strength, 24.0, 10);
    }

    // =====================================================================
    // Thruster vent (65) — steam from three ports; mode >= 1 adds sparks,
    // mode >= 2 adds flashes ahead of the chest.
    // =====================================================================

    private static void vent(ClientLevel level, Vec3 feet, Vec3 p, float strength) {
        // For effect 65, p.x is the yaw in degrees and p.y the burst mode, rounded to an int. Mode
        // 0 is steam only.
        float yaw = (float) p.x * Mth.DEG_TO_RAD;
        int burst = (int) Math.round(p.y);
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
        // Right is fwd rotated 90 degrees in the horizontal plane, used to place the two side
        // ports.
        Vec3 right = new Vec3(-fwd.z, 0.0, fwd.x);
        // Two side ports and one rear port.
        Vec3[] ports = {
                feet.add(right.scale(1.45)).add(0.0, 4.0, 0.0).add(fwd.scale(-0.5)),
                feet.add(right.scale(-1.45)).add(0.0, 4.0, 0.0).add(fwd.scale(-0.5)),
                feet.add(fwd.scale(-1.1)).add(0.0, 3.3, 0.0)
        };
        for (int i = 0; i < ports.length; i++) {
            Vec3 port = ports[i];
            // Index 2 is the rear port and vents backward and slightly up. The side ports push
            // outward by 0.16, up 0.3 and back 0.1.
            Vec3 dir = i == 2 ? fwd.scale(-0.3).add(0.0, 0.12, 0.0)
                    : right.scale(i == 0 ? 0.16 : -0.16).add(0.0, 0.3, 0.0).add(fwd.scale(-0.1));
            // Steam count is taken per port, so each of the three ports gets its own
            // HbFxClient.count result.
            int steam = HbFxClient.count(port, 5.0F * strength, 1);
            for (int s = 0; s < steam; s++) {
                Vec3 o = port.add(rnd() * 0.2, rnd() * 0.2, rnd() * 0.2);
                Vec3 v = dir.scale(0.7 + RNG.nextDouble() * 0.8).add(rnd() * 0.05, 0.0, rnd() * 0.05);
                HbFxClient.puff(level, o, v, 0.5F + RNG.nextFloat() * 0.5F, 0.10F,
                        16 + RNG.nextInt(14), STEAM, 0.5F, 0.012F);
            }
            // Mode 1 and higher add sparks along each port direction at 1.2 × its vector.
            if (burst >= 1) {
                int sparks = HbFxClient.count(port, 3.0F * strength, 1);
                for (int s = 0; s < sparks; s++) {
                    Vec3 v = dir.scale(1.2).add(rnd() * 0.3, RNG.nextDouble() * 0.2, rnd() * 0.3);
                    HbFxClient.spark(port, v, 5 + RNG.nextInt(6), 0.03F, HbFxClient.SPARK_HOT, HbFxClient.SPARK_COLD, 0.03F);
                }
            }
        }
        if (burst >= 2) {
            // Mode 2 and higher add two stacked flashes 3.3 up and 0.5 ahead of the feet.
            Vec3 combust = feet.add(0.0, 3.3, 0.0).add(fwd.scale(0.5));
            HbFxClient.flash(combust, HbFxClient.ORANGE, 3.5F, 8);
            HbFxClient.flash(combust, HbFxClient.HOT, 1.6F, 5);
        }
    }

    // =====================================================================
    // Deflect (66) — spark burst along the direction plus a flash.
    // =====================================================================

    private static void deflect(ClientLevel level, Vec3 pos, Vec3 p, float strength) {
        // For effect 66, a zero-length params vector defaults the burst to straight up.
        Vec3 dir = p.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : p.normalize();
        int n = HbFxClient.count(pos, 6.0F * strength, 2);
        for (int i = 0; i < n; i++) {
            // Speed along the direction is 0.25 to 0.65, plus ±0.25 scatter and a 0.1 upward bias.
            Vec3 v = dir.scale(0.25 + RNG.nextDouble() * 0.4)
                    .add(rnd() * 0.5, rnd() * 0.5 + 0.1, rnd() * 0.5);
            HbFxClient.spark(pos, v, 4 + RNG.nextInt(6), 0.03F, HbFxClient.HOT, HbFxClient.SPARK_HOT, 0.03F);
        }
        // Flash size grows with strength: 0.85 at strength 1.
        HbFxClient.flash(pos, HbFxClient.HOT, 0.5F + 0.35F * strength, 3);
    }

    // =====================================================================
    // Sonic impulse (67) — two expanding rings ahead of the origin,
    // steam ring and a camera shake.
    // =====================================================================

    private static void sonic(ClientLevel level, Vec3 chest, Vec3 p, float strength) {
        // For effect 67, a zero-length params vector defaults the blast to +z. Rings centre 1.3
        // blocks ahead of the chest.
        Vec3 dir = p.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : p.normalize();
        Vec3 front = chest.add(dir.scale(1.3));
        // Orthonormal basis perpendicular to the blast for the rings.
        Vec3 u = Math.abs(dir.y) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0);
        // The helper axis is switched when dir is nearly vertical so the cross product is never
        // near zero. a = dir × u and b = dir × a span the ring plane.
        Vec3 a = dir.cross(u).normalize();
        Vec3 b = dir.cross(a).normalize();
        int life = 10;
        int segs = LowPerf.on() ? 10 : 20;

        HbFxClient.glow((consumer, pose, cam, age, list) -> {
            if (age > life) {
                return false;
            }
            float k = age / life;
            // Fade is quadratic in the remaining life and ramps in over the first 0.8 age units.
            float fade = (1.0F - k) * (1.0F - k) * Mth.clamp(age / 0.8F, 0.0F, 1.0F);
            for (int ring = 0; ring < 2; ring++) {
                // Radius grows with √k. At k = 0.25 the outer ring is 0.6 + 3.6 × 0.5 = 2.4 and
                // the inner ring 62% of that, about 1.49.
                float r = (0.6F + 3.6F * (float) Math.sqrt(k)) * (ring == 0 ? 1.0F : 0.62F);
                // The outer ring slides back 0.5 × k along the axis and the inner ring twice as
                // far.
                double bow = -0.5 * k * (ring + 1); // rings drift back along the blast axis
                Vec3 prev = null;
                for (int i = 0; i <= segs; i++) {
                    // segs + 1 points close the loop, since i = segs returns to angle 2π.
                    double ang = Math.PI * 2.0 * i / segs;
                    Vec3 pt = front.add(a.scale(Math.cos(ang) * r)).add(b.scale(Math.sin(ang) * r)).add(dir.scale(bow))
                            .subtract(cam);
                    if (prev != null) {
                        HbFxClient.beam(consumer, pose, prev, pt, 0.3F + 0.3F * (1.0F - k), SONIC,
                                0.75F * fade * strength, list);
                    }
                    prev = pt;
                }
            }
            return true;
        });

        HbFxClient.flash(front, SONIC, 1.8F * strength, 5);
        int n = HbFxClient.count(front, 10.0F * strength, 2);
        for (int i = 0; i < n; i++) {
            double ang = RNG.nextDouble() * Math.PI * 2;
            // Steam puffs sit on a 0.6 circle in the ring plane and move outward at 0.25.
            Vec3 out = a.scale(Math.cos(ang)).add(b.scale(Math.sin(ang)));
            Vec3 o = front.add(out.scale(0.6));
            HbFxClient.puff(level, o, out.scale(0.25), 0.6F, 0.09F, 12 + RNG.nextInt(8), STEAM, 0.3F, 0.0F);
        }
        HbFxClient.shake(chest, 0.3F * strength, 16.0, 8);
    }

    // =====================================================================
    // Fist clash (68) — sparks thrown to both sides of the axis.
    // =====================================================================

    private static void clash(ClientLevel level, Vec3 pos, Vec3 p, float strength) {
        // For effect 68, sparks fly along the horizontal perpendicular to dir, on both sides by
        // random sign.
        Vec3 dir = p.lengthSqr() < 1.0e-6 ? new Vec3(0, 0, 1) : p.normalize();
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
        int n = HbFxClient.count(pos, 9.0F * strength, 2);
        for (int i = 0; i < n; i++) {
            double sgn = RNG.nextBoolean() ? 1.0 : -1.0;
            Vec3 at = pos.add(rnd() * 0.4, rnd() * 0.5, rnd() * 0.4);
            Vec3 v = side.scale(sgn * (0.2 + RNG.nextDouble() * 0.5))
                    .add(0.0, 0.1 + RNG.nextDouble() * 0.45, 0.0)
                    .add(dir.scale(rnd() * 0.2));
            // One spark in three is drawn larger (0.05 instead of 0.035). Lifetimes are 6 to 14.
            HbFxClient.spark(at, v,
                    6 + RNG.nextInt(9), RNG.nextInt(3) == 0 ? 0.05F : 0.035F, HbFxClient.HOT, HbFxClient.SPARK_COLD, 0.04F);
        }
        HbFxClient.flash(pos, HbFxClient.ORANGE, 0.9F + 0.8F * strength, 4);
    }

    // =====================================================================
    // Landing skid (69) — dust, sparks and dragged pebbles.
    // =====================================================================

    private static void skid(ClientLevel level, Vec3 a, Vec3 b, float strength) {
        // For effect 69, a path shorter than 0.001 or air under the start point a produces
        // nothing.
        Vec3 d = b.subtract(a);
        double len = d.length();
        if (len < 1.0e-3) {
            return;
        }
        Vec3 dir = d.scale(1.0 / len);
        Vec3 side = new Vec3(-dir.z, 0.0, dir.x);
        BlockState ground = HbFxClient.groundBlock(level, a.x, a.y, a.z);
        if (ground.isAir()) {
            return;
        }
        float[] col = HbFxClient.dustColour(level, ground, BlockPos.containing(a.x, a.y - 0.5, a.z));
        // Each step emits one dust puff and one dragged pebble, and a spark on a coin flip.
        int n = HbFxClient.count(a, 6.0F * strength, 2);
        for (int i = 0; i < n; i++) {
            double sgn = RNG.nextBoolean() ? 1.0 : -1.0;
            // Puffs sit 0.7 to a random side along the first 60% of the path, drifting forward and
            // slightly up.
            Vec3 o = a.add(d.scale(RNG.nextDouble() * 0.6)).add(side.scale(sgn * 0.7)).add(0.0, 0.15, 0.0);
            Vec3 v = dir.scale(0.08 + RNG.nextDouble() * 0.10).add(0.0, 0.03, 0.0);
            HbFxClient.puff(level, o, v, 0.8F + RNG.nextFloat() * 0.6F, 0.07F, 20 + RNG.nextInt(14), col, 0.55F, 0.0F);
            if (RNG.nextInt(2) == 0) {
                Vec3 sv = dir.scale(0.2 + RNG.nextDouble() * 0.3).add(0.0, 0.1 + RNG.nextDouble() * 0.15, 0.0);
                HbFxClient.spark(o, sv, 5 + RNG.nextInt(5), 0.03F, HbFxClient.SPARK_HOT, HbFxClient.SPARK_COLD, 0.04F);
            }
            // Dragged pebbles.
            HbFxClient.debris(level, ground, o, dir.scale(0.15).add(0.0, 0.18, 0.0));
        }
    }

    // =====================================================================
    // Damage flicker (70) — spark burst and flash near the chest; on a
    // strong hit two short blue flares follow.
    // =====================================================================

    private static void damage(ClientLevel level, Vec3 chest, Vec3 p, float strength) {
        // For effect 70, a zero-length params vector defaults to up. The burst point is 1.5 along
        // dir with up to ±0.4 horizontal and ±0.6 vertical jitter.
        Vec3 dir = p.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : p.normalize();
        Vec3 at = chest.add(dir.scale(1.5)).add(rnd() * 0.8, rnd() * 1.2, rnd() * 0.8);
        int n = HbFxClient.count(at, 9.0F * strength, 2);
        for (int i = 0; i < n; i++) {
            Vec3 v = dir.scale(0.2 + RNG.nextDouble() * 0.45).add(rnd() * 0.6, RNG.nextDouble() * 0.4, rnd() * 0.6);
            // One spark in four is drawn larger.
            HbFxClient.spark(at, v, 6 + RNG.nextInt(10), RNG.nextInt(4) == 0 ? 0.05F : 0.035F,
                    HbFxClient.HOT, HbFxClient.SPARK_COLD, 0.04F);
        }
        HbFxClient.flash(at, HbFxClient.ORANGE, 0.6F + 0.5F * strength, 4);
        // Only hits with strength above 0.6 add the blue flares.
        if (strength > 0.6F) {
            // Heavy hit: two short blue flares ahead of the chest.
            int[] pulse = {1, 4};
            HbFxClient.glow((consumer, pose, cam, age, list) -> {
                if (age > 7.0F) {
                    return false;
                }
                // Flares show while age is in [1, 2.5) or [4, 5.5). The callback returns false
                // after age 7.
                boolean on = age >= pulse[0] && age < pulse[0] + 1.5F
                        || age >= pulse[1] && age < pulse[1] + 1.5F;
                if (on) {
                    // Each flare sits 0.4 along dir from the chest, sized 0.9 + 0.5 × strength.
                    HbFxClient.flare(consumer, pose, chest.add(dir.scale(0.4)).subtract(cam),
                            0.9F + 0.5F * strength, HbFxClient.BLUE_CORE, 0.8F, list);
                }
                return true;
            });
        }
    }

    // =====================================================================
    // Hurl (71) — sparks and steam along the throw direction.
    // =====================================================================

    private static void hurl(ClientLevel level, Vec3 chest, Vec3 p, float strength) {
        // For effect 71, a zero-length params vector defaults the throw to straight up.
        Vec3 dir = p.lengthSqr() < 1.0e-6 ? new Vec3(0, 1, 0) : p.normalize();
        int n = HbFxClient.count(chest, 8.0F * strength, 2);
        for (int i = 0; i < n; i++) {
            Vec3 at = chest.add(rnd() * 0.8, rnd() * 0.8, rnd() * 0.8);
            // Sparks move purely along dir at 0.5 to 1.2 with no sideways scatter, only a spread
            // of starting points.
            Vec3 v = dir.scale(0.5 + RNG.nextDouble() * 0.7);
            HbFxClient.spark(at, v,
                    5 + RNG.nextInt(5), 0.04F, HbFxClient.HOT, HbFxClient.PRESSURE, 0.0F);
        }
        int steam = HbFxClient.count(chest, 4.0F * strength, 1);
        for (int i = 0; i < steam; i++) {
            Vec3 at = chest.add(rnd() * 0.5, rnd() * 0.5, rnd() * 0.5);
            // Steam drifts along the throw at 0.12 to 0.32, slower than the sparks.
            Vec3 v = dir.scale(0.12 + RNG.nextDouble() * 0.2);
            HbFxClient.puff(level, at, v,
                    0.7F, 0.08F, 12 + RNG.nextInt(8), STEAM, 0.3F, 0.0F);
        }
    }
}
