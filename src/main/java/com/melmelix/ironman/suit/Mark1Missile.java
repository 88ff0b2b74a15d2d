package com.melmelix.ironman.suit;

import com.melmelix.ability.ServerAbilities;
import com.melmelix.gauntlet.GemAbility;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Mark 1 missile — fires a rocket from a launcher at the right shoulder toward where the pilot looks.
 * The missile never strikes the pilot.
 */
public final class Mark1Missile {

    /** Ticks of cooldown between missile launches. */
    public static final int COOLDOWN_TICKS = 20 * 10;

    // Fires on every missile impact (terrain/mob/timeout). Server-only.
    public static final List<BiConsumer<ServerPlayer, Vec3>> IMPACT_LISTENERS = new CopyOnWriteArrayList<>();

    private Mark1Missile() {}

    static void register() {
        // Registering the press handler makes the ability's activation result come from fire, so
        // false reports a failed use.
        ServerAbilities.register(GemAbility.MARK1_MISSILE, new com.melmelix.ability.AbilityHandler() {
            @Override public boolean press(ServerPlayer player) { return fire(player); }
        });
    }

    /** The launcher exit point: just off to the right, slightly below the eye, ahead of the player. */
    public static Vec3 launcher(Player player, float partialTick) {
        // Converted to radians for Mth.cos and Mth.sin, which take radians.
        float yaw = player.getViewYRot(partialTick) * (float) (Math.PI / 180);
        // (-cos, 0, -sin) of the yaw is the horizontal unit vector to the player's right; the drop
        // comes from the separate y offset below.
        Vec3 right = new Vec3(-net.minecraft.util.Mth.cos(yaw), 0, -net.minecraft.util.Mth.sin(yaw));
        double scale = player.getScale();
        // All offsets scale with the player's size, so a scaled player still fires from the
        // shoulder: 0.45 right, 0.25 down and 0.4 forward at scale 1.
        return player.getEyePosition(partialTick).add(right.scale(0.45 * scale)).add(0, -0.25 * scale, 0)
                .add(player.getViewVector(partialTick).scale(0.4 * scale));
    }

    private static boolean fire(ServerPlayer player) {
        if (player.isSpectator()) return false;
        ServerLevel level = player.serverLevel();
        Vec3 launch = launcher(player, 1.0f);
        // Aim at the block the pilot is looking at (or 64 blocks out), and fly there from the launcher
        // rather than along the eye-ray.
        Vec3 eye = player.getEyePosition();
        // The ray is cast from the eye, not from the launcher, so the rocket converges on the
        // crosshair target.
        Vec3 far = eye.add(player.getLookAngle().scale(64));
        HitResult seen = level.clip(new ClipContext(eye, far, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        Vec3 lookAt = seen.getType() == HitResult.Type.MISS ? far : seen.getLocation();
        Vec3 dir = lookAt.subtract(launch);
        // When the target is under a block from the launcher, the aim vector is too short to
        // normalize reliably, so the plain look direction is used instead.
        if (dir.lengthSqr() < 1) dir = player.getLookAngle();

        // The missile is spawned before the effects, and fire always returns true once past the
        // spectator check.
        level.addFreshEntity(Mark1MissileEntity.create(level, player, launch, dir));

        level.playSound(null, launch.x, launch.y, launch.z,
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1.0f,
                0.7f + player.getRandom().nextFloat() * 0.1f);
        level.playSound(null, launch.x, launch.y, launch.z,
                SoundEvents.PISTON_CONTRACT, SoundSource.PLAYERS, 0.4f, 1.6f);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, launch.x, launch.y, launch.z, 4, 0.1, 0.1, 0.1, 0.02);
        return true;
    }

    static void impact(ServerPlayer shooter, Vec3 at) {
        // A shooter who logged out mid-flight gets no listener callbacks.
        if (shooter == null) return;
        for (var l : IMPACT_LISTENERS) {
            // Each listener is isolated, so one throwing does not stop the rest or abort the
            // missile's discard.
            try { l.accept(shooter, at); }
            catch (RuntimeException e) { com.mojang.logging.LogUtils.getLogger().error("A Mark 1 missile impact listener failed", e); }
        }
    }
}
