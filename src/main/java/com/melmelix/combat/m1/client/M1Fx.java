package com.melmelix.combat.m1.client;

import com.melmelix.client.LateGlow;
import com.melmelix.client.LowPerf;
import com.melmelix.client.ShaderCompat;
import com.melmelix.combat.m1.M1Net;
import com.melmelix.ironman.suit.Mark1Abilities;
import com.melmelix.ironman.suitfx.weapons.client.M1BeamFx;
import com.melmelix.panther.client.PantherM1Clips;
import com.melmelix.quantum.belt.BeltRegistry;
import com.melmelix.serum.anim.client.SoldierPoses;
import com.melmelix.serum.client.SerumClient;
import com.melmelix.serum.moves.SoldierM1;
import com.melmelix.vibranium.VibraniumShieldItem;
import com.melmelix.vibranium.client.VibraniumShieldRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Client-side M1 effects: per-move impact bursts, ground slams, thrown
 * shields, wrist flame jets and shrink discs, driven by server packets.
 */
@EventBusSubscriber(modid = "melmelix", value = Dist.CLIENT)
public final class M1Fx {

    private M1Fx() {
    }

    private static long now() {
        Minecraft mc = Minecraft.getInstance();
        // Falls back to 0 with no level. Entries made then would time against 0, but fx returns
        // before this when the level is null.
        return mc.level == null ? 0 : mc.level.getGameTime();
    }

    static void hit(M1Net.Hit h) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        Entity att = level.getEntity(h.attacker());
        if (att instanceof Player ap) {
            // Hit-stop on remote players is applied only when it is positive.
            if (ap == mc.player) {
                // The local player's own hit-stop and shake go through the M1 client.
                M1Client.lateHit(h.stop(), h.shake());
            } else if (h.stop() > 0) {
                SoldierPoses.hitStop(ap, h.stop());
            }
        }
        // Per-move impact burst at the hit point.
        burst(level, h.fx(), new Vec3(h.x(), h.y(), h.z()), h.stop());
    }

    /** An impact burst picked by the move's fx kind; a hit-stop of 4 or more
     *  counts as a heavy hit and adds a flash. */
    private static void burst(ClientLevel level, int kind, Vec3 at, int stop) {
        // Four or more ticks of hit-stop counts as heavy. Kinds 5 and 6 below force heavy no
        // matter the stop.
        boolean heavy = stop >= 4;
        switch (kind) {
            case 1 -> {                            // crit stars + violet dust
                spray(level, ParticleTypes.CRIT, at, 6, 0.45);
                spray(level, new DustParticleOptions(VIOLET, 1.1F), at, 8, 0.25);
            }
            case 2 -> {                            // sparks + steel flecks
                spray(level, ParticleTypes.CRIT, at, 8, 0.5);
                spray(level, ParticleTypes.ELECTRIC_SPARK, at, 6, 0.35);
                spray(level, new DustParticleOptions(STEEL, 0.9F), at, 4, 0.2);
            }
            case 3 -> {                            // electric sparks with a little smoke
                spray(level, ParticleTypes.ELECTRIC_SPARK, at, 12, 0.5);
                spray(level, ParticleTypes.CRIT, at, 6, 0.4);
                spray(level, ParticleTypes.SMOKE, at, 3, 0.05);
            }
            case 4 -> {                            // crits, a cloud ring and a sweep
                spray(level, ParticleTypes.CRIT, at, 8, 0.45);
                ring(level, ParticleTypes.CLOUD, at, LowPerf.particles(10), 0.18);
                level.addParticle(ParticleTypes.SWEEP_ATTACK, at.x, at.y, at.z, 0, 0, 0);
            }
            case 5 -> {                            // crits and an explosion, always heavy
                spray(level, ParticleTypes.CRIT, at, 14, 0.6);
                level.addParticle(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 0, 0, 0);
                heavy = true;
            }
            case 6 -> {                            // arc sparks, always heavy
                spray(level, ParticleTypes.ELECTRIC_SPARK, at, 14, 0.5);
                spray(level, new DustParticleOptions(ARC, 1.2F), at, 8, 0.2);
                heavy = true;
            }
            case 7 -> {                            // flames
                spray(level, ParticleTypes.FLAME, at, 8, 0.12);
                spray(level, ParticleTypes.SMALL_FLAME, at, 6, 0.1);
            }
            default -> {                           // plain M1 — clean crit stars
                spray(level, ParticleTypes.CRIT, at, 10, 0.5);
                spray(level, ParticleTypes.POOF, at, 2, 0.04);
            }
        }
        if (heavy && !LowPerf.on()) {
            level.addParticle(ParticleTypes.FLASH, at.x, at.y, at.z, 0, 0, 0);
        }
    }

    /** Scatters {@code n} particles (scaled by LowPerf) around {@code at}. */
    private static void spray(ClientLevel level, ParticleOptions type,
                              Vec3 at, int n, double speed) {
        RandomSource r = level.random;
        // The count is scaled by LowPerf before the loop. Vertical velocity is biased upward,
        // ranging from -0.48 to +1.12 times speed.
        int m = LowPerf.particles(n);
        for (int i = 0; i < m; i++) {
            level.addParticle(type,
                    at.x + (r.nextDouble() - 0.5) * 0.3,
                    at.y + (r.nextDouble() - 0.5) * 0.3,
                    at.z + (r.nextDouble() - 0.5) * 0.3,
                    (r.nextDouble() - 0.5) * 2.0 * speed,
                    (r.nextDouble() - 0.3) * 1.6 * speed,
                    (r.nextDouble() - 0.5) * 2.0 * speed);
        }
    }

    /** A horizontal ring of {@code n} particles around {@code at}. */
    private static void ring(ClientLevel level, ParticleOptions type,
                             Vec3 at, int n, double speed) {
        for (int i = 0; i < n; i++) {
            // When n is 0 the loop never runs, so there is no division by zero.
            double a = i * Mth.TWO_PI / n;
            level.addParticle(type, at.x, at.y, at.z,
                    Math.cos(a) * speed, 0.01, Math.sin(a) * speed);
        }
    }

    /* ---- timed effects ----
     *
     * Server-fed effects that live for a known duration, keyed by attacker id;
     * expiry runs off the level game clock.
     */

    /** A tossed shield's flight: target point, birth tick, the two leg lengths and the hand. */
    private record Toss(Vec3 out, long born, int outTicks, int backTicks, boolean offHand) {
    }

    /** A wrist flame jet: the tick it dies and whether it has fuel. */
    private record Flame(long until, boolean fuel) {
    }

    /** Entity id → active flame jet. */
    private static final Map<Integer, Flame> FLAMES = new HashMap<>();

    /** Entity id → active shield toss. */
    private static final Map<Integer, Toss> TOSSES = new HashMap<>();

    /** True while the entity's shield is mid-toss, so the held one is hidden. */
    static boolean shieldOut(LivingEntity e) {
        Toss t = TOSSES.get(e.getId());
        if (t == null) return false;
        Minecraft mc = Minecraft.getInstance();
        // Adds the frame's partial tick so the held shield reappears on the same frame the flying
        // one stops drawing in onStage, which also tests age against outTicks + backTicks.
        float tt = now() - t.born() + mc.getTimer().getGameTimeDeltaPartialTick(false);
        return tt >= 0 && tt < t.outTicks() + t.backTicks();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // No level: nothing in these maps is worth keeping.
            if (!TOSSES.isEmpty() || !FLAMES.isEmpty() || !DISCS.isEmpty()) {
                TOSSES.clear();
                DISCS.clear();
                FLAMES.clear();
            }
            return;
        }
        // Paused: the game clock stands still, so expiry and particle spawning wait until the game
        // resumes.
        if (mc.isPaused()) {
            return;
        }
        long now = level.getGameTime();

        // Kept two ticks past the flight so shieldOut and onStage stop on their own timing first.
        // A toss born at 100 with legs of 6 and 8 is dropped once the clock passes 116.
        TOSSES.values().removeIf(t -> now - t.born() > t.outTicks() + t.backTicks() + 2);
        // A disc stays one tick past its duration. discAt returns null as soon as age exceeds
        // ticks, so the extra tick only covers the last partial frame.
        DISCS.values().removeIf(d -> now - d.born() > d.ticks() + 1);

        // A faint red trail along each disc's flight.
        for (Map.Entry<Integer, Disc> en : DISCS.entrySet()) {
            if (!(level.getEntity(en.getKey()) instanceof Player p)) continue;
            Vec3 at = discAt(level, p, en.getValue(), 0.5F);
            if (at != null) {
                level.addParticle(new DustParticleOptions(
                        DISC_RED, 0.8F), at.x, at.y, at.z, 0, 0, 0);
            }
        }

        Iterator<Map.Entry<Integer, Flame>> it = FLAMES.entrySet().iterator();
        RandomSource r = level.random;
        while (it.hasNext()) {
            Map.Entry<Integer, Flame> en = it.next();
            Flame f = en.getValue();
            Entity ent = level.getEntity(en.getKey());
            // The jet ends at its expiry tick, or early when the entity is gone, is no longer a
            // player, or has died. Removal goes through the iterator so the map can change during
            // the loop.
            if (now > f.until() || !(ent instanceof Player p) || !p.isAlive()) {
                it.remove();
                continue;
            }
            // Flips the wrist offset to the main-arm side. A left-handed player gets -1.
            int side = p.getMainArm() == HumanoidArm.RIGHT ? 1 : -1;
            Vec3 wrist = Mark1Abilities.wrist(p, 1.0F, side);
            Vec3 look = p.getLookAngle();
            if (!f.fuel()) {
                // Powerless: a thin wrist smoke breath, no jet.
                level.addParticle(ParticleTypes.SMOKE, wrist.x, wrist.y, wrist.z,
                        look.x * 0.1, 0.03, look.z * 0.1);
                continue;
            }
            // The jet: a fast cone of flame down the look direction.
            int n = LowPerf.particles(7);
            for (int i = 0; i < n; i++) {
                double sp = 0.45 + r.nextDouble() * 0.25;
                level.addParticle(i % 3 == 0 ? ParticleTypes.SMALL_FLAME : ParticleTypes.FLAME,
                        wrist.x, wrist.y, wrist.z,
                        look.x * sp + (r.nextDouble() - 0.5) * 0.12,
                        look.y * sp + (r.nextDouble() - 0.5) * 0.10,
                        look.z * sp + (r.nextDouble() - 0.5) * 0.12);
            }
            level.addParticle(ParticleTypes.LARGE_SMOKE, wrist.x, wrist.y, wrist.z,
                    look.x * 0.2, 0.05, look.z * 0.2);
        }
    }

    @SubscribeEvent
    public static void onStage(RenderLevelStageEvent event) {
        // Returns early when there is nothing to draw, outside the after-entities stage, or during
        // the shader mod's shadow pass.
        if ((TOSSES.isEmpty() && DISCS.isEmpty())
                || event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES
                // Skip the shader mod's shadow pass.
                || ShaderCompat.shadowPass()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            return;
        }

        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        MultiBufferSource.BufferSource buffer = mc.renderBuffers().bufferSource();
        PoseStack pose = LateGlow.basePose(event);
        long now = level.getGameTime();

        for (Map.Entry<Integer, Toss> en : TOSSES.entrySet()) {
            Toss t = en.getValue();
            if (!(level.getEntity(en.getKey()) instanceof Player p) || !p.isAlive()) {
                continue;
            }
            ItemStack stack = t.offHand()
                    ? p.getOffhandItem() : p.getMainHandItem();
            // Drawn only while the tossing hand still holds a vibranium shield. If the player
            // switched items, the flying shield is not shown.
            if (!VibraniumShieldItem.is(stack)) {
                continue;
            }

            float age = (now - t.born()) + partial;
            Vec3 hand = p.getEyePosition(partial).add(0, -0.4, 0)
                    .add(p.getViewVector(partial).scale(0.5)); // the hand, roughly
            Vec3 at;
            Vec3 dir;
            // The outbound leg spans ticks [0, outTicks) and the return leg spans [outTicks,
            // outTicks + backTicks). After that nothing is drawn, even if the entry has not
            // expired yet.
            if (age < t.outTicks()) {
                // outTicks is at least 1, because fx clamps it, so this division never divides by
                // zero.
                float k = Mth.clamp(age / t.outTicks(), 0, 1);
                // An ease-out curve. At half the leg, k = 0.5 becomes 0.75, so three quarters of
                // the distance is covered.
                k = 1 - (1 - k) * (1 - k); // leaving the hand: fast, then settling out
                at = hand.lerp(t.out(), k);
                // The heading is the straight line between the endpoints, not the eased curve, so
                // yaw stays fixed for the whole leg.
                dir = t.out().subtract(hand);
            } else if (age < t.outTicks() + t.backTicks()) {
                float k = Mth.clamp((age - t.outTicks()) / t.backTicks(), 0, 1);
                // A smoothstep curve. It equals 0 and 1 at the ends, with zero slope at both, and
                // 0.5 maps to 0.5.
                k = k * k * (3 - 2 * k); // coming home: eases into the hand
                at = t.out().lerp(hand, k);
                dir = hand.subtract(t.out());
            } else {
                continue;
            }

            // Yaw is measured around the vertical axis from +Z toward +X, in degrees. Pitch is
            // ignored.
            float yaw = (float) (Mth.atan2(dir.x, dir.z) * Mth.RAD_TO_DEG);
            int light = LevelRenderer.getLightColor(level, BlockPos.containing(at));
            pose.pushPose();
            pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
            // The shield spins as it flies.
            VibraniumShieldRenderer.drawFlying(stack, pose, buffer, light, yaw, age * 47.0F);
            pose.popPose();

            // A sparse crit trail; skipped on low performance.
            if (!LowPerf.on() && level.random.nextInt(2) == 0) {
                level.addParticle(ParticleTypes.CRIT, at.x, at.y, at.z, 0, 0, 0);
            }
        }

        // Shrink discs riding their flight arcs (server data, pure math here).
        ItemStack disc = new ItemStack(
                BeltRegistry.SHRINK_DISC.get());
        for (Map.Entry<Integer, Disc> en : DISCS.entrySet()) {
            if (!(level.getEntity(en.getKey()) instanceof Player p)) continue;
            Disc d = en.getValue();
            Vec3 at = discAt(level, p, d, partial);
            if (at == null) continue;
            float age = (now - d.born()) + partial;
            pose.pushPose();
            pose.translate(at.x - cam.x, at.y - cam.y, at.z - cam.z);
            // Lie flat and spin about the face axis, at a small scale.
            pose.mulPose(Axis.XP.rotationDegrees(90));
            pose.mulPose(Axis.ZP.rotationDegrees(age * 60.0F));
            pose.scale(0.45F, 0.45F, 0.45F);
            mc.getItemRenderer().renderStatic(disc,
                    ItemDisplayContext.FIXED,
                    LevelRenderer.getLightColor(level, BlockPos.containing(at)),
                    OverlayTexture.NO_OVERLAY, pose, buffer, level, 0);
            pose.popPose();
        }

        // Flushes the shared buffer once, after both loops, so everything queued in this stage
        // gets drawn.
        buffer.endBatch();
    }

    /** Where a shrink disc is at the given partial tick, or null once its
     *  flight is over. It flies from just in front of and beside the thrower's
     *  eye (scaled by the thrower's size) toward its target. */
    private static Vec3 discAt(ClientLevel level, Player p, Disc d, float partial) {
        float age = (level.getGameTime() - d.born()) + partial;
        if (age > d.ticks()) return null;
        float s = p.getScale();
        Vec3 look = p.getViewVector(partial);
        // Sideways axis: look × up. When the player looks straight up or down this is near zero,
        // so a fixed X axis stands in instead.
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 from = p.getEyePosition(partial)
                .add(look.scale(0.45 * s))
                .add(side.scale(0.3 * s * d.side()))
                .add(0, -0.32 * s, 0);
        Vec3 to = d.to();
        // Chase a living target; otherwise finish at the server's end point.
        if (d.target() >= 0 && level.getEntity(d.target()) instanceof LivingEntity t
                && t.isAlive()) {
            to = t.getBoundingBox().getCenter();
        }
        // Linear interpolation with no easing. Age is clamped, so a partial frame just past the
        // end still lands on the target.
        return from.lerp(to, Mth.clamp(age / (float) d.ticks(), 0, 1));
    }

    /** A shrink disc in flight: end point, birth tick, duration, throwing side and target id. */
    private record Disc(Vec3 to, long born, int ticks, float side, int target) {
    }

    /** Entity id → shrink disc currently in flight. */
    private static final Map<Integer, Disc> DISCS = new HashMap<>();

    private static final Vector3f DISC_RED =
            new Vector3f(1.0F, 0.32F, 0.25F);

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        TOSSES.clear();
        FLAMES.clear();
        DISCS.clear();
        M1BeamFx.clear();
    }

    /**
     * Decodes a server effect packet. v is a flat float array whose layout depends on kind. Too
     * short an array is ignored, and unknown kinds do nothing.
     */
    static void fx(M1Net.Fx f) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        float[] v = f.v();
        if (level == null) {
            return;
        }
        switch (f.kind()) {
            case 0 -> {                            // shield toss
                // Layout: target xyz, outbound ticks, return ticks, and an off-hand flag (above
                // 0.5 means true). A new toss from the same attacker replaces the old one.
                if (v.length >= 6) {
                    TOSSES.put(f.attacker(), new Toss(new Vec3(v[0], v[1], v[2]),
                            now(), Math.max(1, (int) v[3]), Math.max(1, (int) v[4]), v[5] > 0.5F));
                }
            }
            case 1 -> {                            // beam
                if (v.length >= 4) {
                    M1BeamFx.add(f.attacker(), new Vec3(v[0], v[1], v[2]), (int) v[3]);
                }
            }
            // The colour arrives bit-cast into a float, so raw int bits are read back without any
            // numeric conversion.
            case 2 -> {                            // ground slam; v[4] carries the rgb bits
                if (v.length >= 6) {
                    slam(level, new Vec3(v[0], v[1], v[2]), v[3],
                            Float.floatToRawIntBits(v[4]), v[5] > 0.5F);
                }
            }
            case 3 -> {                            // flame jet
                if (v.length >= 2) {
                    // v[0] is the duration in ticks, at least 1, counted from the current game
                    // time. v[1] says whether there is fuel.
                    FLAMES.put(f.attacker(), new Flame(now() + Math.max(1, (int) v[0]), v[1] > 0.5F));
                }
            }
            case 5 -> {                            // shrink disc
                if (v.length >= 6) {
                    // Layout: end xyz, duration in ticks (at least 1), throwing side as a signed
                    // multiplier, and target entity id.
                    DISCS.put(f.attacker(), new Disc(new Vec3(v[0], v[1], v[2]),
                            now(), Math.max(1, (int) v[3]), v[4], (int) v[5]));
                }
            }
            default -> { }
        }
    }

    private static final Vector3f VIOLET = new Vector3f(0.61F, 0.36F, 1.0F);
    private static final Vector3f ARC = new Vector3f(0.55F, 0.85F, 1.0F);
    private static final Vector3f STEEL = new Vector3f(0.86F, 0.9F, 0.96F);

    /** A ground slam: block debris, a cloud ring and tinted dust fanning out,
     *  topped with an explosion and, unless on low performance, a flash. */
    private static void slam(ClientLevel level, Vec3 at, float radius, int rgb, boolean charged) {
        RandomSource r = level.random;
        BlockPos below = BlockPos.containing(at.x, at.y - 0.2, at.z);
        BlockState ground = level.getBlockState(below);
        // Unpacks 0xRRGGBB into channels from 0 to 1. For example, 0xFF8000 gives (1.0, 0.502,
        // 0.0).
        Vector3f col = new Vector3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
        int n = LowPerf.particles(charged ? 36 : 26);
        // Outward speed grows with radius. A radius of 3 gives 0.12 + 0.18 = 0.30.
        double speed = 0.12 + radius * 0.06;
        for (int i = 0; i < n; i++) {
            // Spaced evenly around the circle, with up to 0.1 radian of jitter so the ring doesn't
            // look regular.
            double a = i * Mth.TWO_PI / n + r.nextDouble() * 0.1;
            double cx = Math.cos(a), cz = Math.sin(a);
            // Block debris needs a real block beneath the slam. Over air only cloud and dust are
            // spawned.
            if (!ground.isAir()) {
                level.addParticle(new BlockParticleOption(
                                ParticleTypes.BLOCK, ground),
                        at.x + cx * 0.4, at.y + 0.1, at.z + cz * 0.4,
                        cx * speed * 1.6, 0.12 + r.nextDouble() * 0.15, cz * speed * 1.6);
            }
            level.addParticle(ParticleTypes.CLOUD, at.x + cx * 0.3, at.y + 0.15, at.z + cz * 0.3,
                    cx * speed, 0.01, cz * speed);
            level.addParticle(new DustParticleOptions(col,
                            charged ? 1.6F : 1.2F),
                    at.x + cx * radius * 0.5, at.y + 0.2, at.z + cz * radius * 0.5,
                    cx * speed * 0.6, 0.02, cz * speed * 0.6);
        }
        level.addParticle(ParticleTypes.EXPLOSION, at.x, at.y + 0.3, at.z, 0, 0, 0);
        if (!LowPerf.on()) {
            level.addParticle(ParticleTypes.FLASH, at.x, at.y + 0.3, at.z, 0, 0, 0);
        }
    }

    @EventBusSubscriber(modid = "melmelix", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        private Setup() {
        }

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Client-only handlers for incoming hits and effects.
            M1Net.clientHit = M1Fx::hit;
            M1Net.clientFx = M1Fx::fx;
            SoldierM1.clientCombat =
                    SerumClient::active;
            // Hide the held shield while it is tossed.
            VibraniumShieldRenderer.hideHeld = M1Fx::shieldOut;
            SoldierPoses.stance(
                    PantherM1Clips::stance);
        }
    }
}
