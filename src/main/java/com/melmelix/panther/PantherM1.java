package com.melmelix.panther;

import com.melmelix.combat.m1.M1Chain;
import com.melmelix.combat.m1.M1Net;
import com.melmelix.combat.m1.M1Step;
import com.melmelix.combat.m1.M1Style;
import com.melmelix.serum.anim.SoldierMove;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The panther's bare-handed chain — right, left, uppercut, slam.
 *
 * <p>Written as plain {@link M1Style} data: four {@link M1Step}s. Step four
 * (index 3) is the slam finisher with an area hit.
 *
 * <p>If the suit is on, the kinetic claws are unlocked and the kinetic store
 * can pay, the slam is swapped for a harder, wider variant that also slows
 * what it hits.
 */
public final class PantherM1 implements M1Style {

    public static final String ID = "panther";
    public static final PantherM1 INSTANCE = new PantherM1();

    // ── Tuning ─────────────────────────────────────────────────────
    public static final int RIGHT_LEN = 10, RIGHT_HIT = 3, RIGHT_CANCEL = 5;
    public static final int LEFT_LEN = 10, LEFT_HIT = 3, LEFT_CANCEL = 5;
    public static final int UPPER_LEN = 13, UPPER_HIT = 5, UPPER_CANCEL = 8;
    public static final int SLAM_LEN = 20, SLAM_HIT = 10;

    /** Upward velocity given when the slam starts on the ground. */
    public static final double SLAM_HOP = 0.4;

    public static final M1Step RIGHT = M1Step.of(SoldierMove.PANTHER_M1_RIGHT, RIGHT_LEN)
            .impact(RIGHT_HIT).cancel(RIGHT_CANCEL)
            .mul(1.0f).reach(3.3).arc(50).stop(2).knock(0.28).lunge(0.24)
            .shake(0.15f).fx(1)
            .build();

    public static final M1Step LEFT = M1Step.of(SoldierMove.PANTHER_M1_LEFT, LEFT_LEN)
            .impact(LEFT_HIT).cancel(LEFT_CANCEL)
            .mul(1.00f).reach(3.3).arc(50).stop(2).knock(0.28).lunge(0.24)
            .shake(0.15f).fx(1)
            .build();

    /** Uppercut — lifts what it hits. */
    public static final M1Step UPPER = M1Step.of(SoldierMove.PANTHER_M1_UPPER, UPPER_LEN)
            .impact(UPPER_HIT).cancel(UPPER_CANCEL)
            .mul(1.25f).reach(3.2).arc(45).stop(3).knock(0.10).lift(0.62).lunge(0.2)
            .shake(0.3f).fx(1)
            .build();

    /** Overhead slam — the finisher, driving targets down with an area hit. */
    public static final M1Step SLAM = M1Step.of(SoldierMove.PANTHER_M1_SLAM, SLAM_LEN)
            .impact(SLAM_HIT)
            .mul(1.90f).reach(3.6).arc(55).stop(5).knock(0.15).lift(-0.95).lunge(0.30)
            .radius(2.6).shake(0.6f).fx(5)
            .finisher()
            .build();

    /** The kinetic variant — same swing, more damage, knockback and radius. */
    public static final M1Step SLAM_CHARGED = M1Step.of(SoldierMove.PANTHER_M1_SLAM, SLAM_LEN)
            .impact(SLAM_HIT)
            .mul(2.6f).reach(3.6).arc(55).stop(6).knock(0.25).lift(-1.10).lunge(0.30)
            .radius(3.4).shake(0.8f).fx(5)
            .finisher()
            .build();

    /**
     * The order is the chain order; index 3 must stay SLAM, since started, impact, struck and tick
     * all test index == 3.
     */
    private static final M1Step[] STEPS = { RIGHT, LEFT, UPPER, SLAM };

    private PantherM1() {}

    public static void register() { M1Chain.register(INSTANCE); }

    @Override public String id() { return ID; }
    @Override public int priority() { return 20; }

    @Override
    public boolean active(Player player) {
        // Any main-hand item turns this chain off.
        return Panther.suited(player) && player.getMainHandItem().isEmpty();
    }

    @Override public int steps(Player player) { return STEPS.length; }

    @Override
    public M1Step step(Player player, int index) { return STEPS[Math.floorMod(index, STEPS.length)]; }

    /** Base damage is the mastery-scaled claw damage. */
    @Override
    public float base(ServerPlayer player) { return PantherMastery.claw(player); }

    /** The hunting lock steers every step in the chain. */
    @Override
    public LivingEntity assist(ServerPlayer player, double reach) {
        return PantherLock.target(player, reach);
    }

    /** Swing sound for every step; the slam (index 3) also hops and plays the pounce. */
    @Override
    public void started(ServerPlayer player, int index, M1Step step) {
        PantherCombat.clawsOut(player);
        ServerLevel level = player.serverLevel();

        // The hop only applies on the ground; a slam started in the air keeps its fall.
        if (index == 3) {
            // DeltaMovement plus hurtMarked, so the client receives the hop.
            if (player.onGround()) {
                Vec3 m = player.getDeltaMovement();
                player.setDeltaMovement(m.x, SLAM_HOP, m.z);
                // Without hurtMarked the server velocity is not sent and the client does not hop.
                player.hurtMarked = true;
            }
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    PantherRegistry.POUNCE.get(), SoundSource.PLAYERS, 0.7f,
                    1.15f);
        }

        // Pitch rises slightly as the chain builds; the slam is lower and louder.
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                PantherRegistry.CLAW_SWIPE.get(), SoundSource.PLAYERS, index == 3 ? 0.8f : 0.6f,
                (index == 3 ? 0.85f : 0.95f + index * 0.08f) + player.getRandom().nextFloat() * 0.08f);
    }

    /**
     * Plain melee for the first three steps. The slam spends kinetic charge for
     * the boosted variant when it can, then plays its impact effect and sounds.
     */
    @Override
    public void impact(ServerPlayer player, int index, M1Step step, M1Chain.Run run) {
        if (index != 3) {
            M1Chain.melee(player, this, index, step, run);
            return;
        }

        // spend runs last, so charge is only taken once the suit and unlock checks pass.
        boolean charged = Panther.suited(player)
                && PantherMastery.unlocked(player, PantherUnlock.KINETIC_CLAWS)
                && Kinetic.spend(player, 15f);

        // run.data keeps whether this slam was charged for later phases of the run.
        run.data = charged;
        M1Step use = charged ? SLAM_CHARGED : SLAM;

        // Read by struck() while the melee resolves.
        chargedNow = charged;
        // chargedNow is static, so it is only valid while melee is running; finally clears it even
        // if the melee throws, so a later slam is not read as charged.
        List<LivingEntity> hit;
        try {
            hit = M1Chain.melee(player, this, index, use, run);
        } finally {
            chargedNow = false;
        }

        ServerLevel level = player.serverLevel();

        // Impact effect at the target if it was hit, else just ahead of the player.
        Vec3 face = M1Chain.flat(player.getLookAngle(), player);
        // The effect lands on the target only if the target was among those hit.
        Vec3 at = run.target != null && hit.contains(run.target)
                ? run.target.position()
                : player.position().add(face.scale(1.6));
        M1Net.fx(player, 2, (float) at.x, (float) at.y, (float) at.z,
                (float) use.radius, Float.intBitsToFloat(0x9B5CFF), charged ? 1 : 0);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.MACE_SMASH_GROUND,
                SoundSource.PLAYERS, 1f, 0.9f);
        level.playSound(null, at.x, at.y, at.z, PantherRegistry.FINISHER.get(),
                SoundSource.PLAYERS, 1f, charged ? 0.8f : 1.0f);
        if (charged) level.playSound(null, at.x, at.y, at.z, PantherRegistry.KINETIC_BURST.get(),
                SoundSource.PLAYERS, 0.6f, 1.3f);

        // A slam that hits nothing gets an extra 2-tick pause.
        if (hit.isEmpty()) run.pause(2);
    }

    /** Per-target hit sound and effect, kinetic charge and mastery. */
    @Override
    public void struck(ServerPlayer player, int index, M1Step step, LivingEntity target, float damage) {
        ServerLevel level = player.serverLevel();
        // Depends on impact having set chargedNow around this melee call.
        boolean charged = index == 3 && chargedNow;
        Vec3 mid = target.getBoundingBox().getCenter();
        level.playSound(null, mid.x, mid.y, mid.z, PantherRegistry.CLAW_HIT.get(),
                SoundSource.PLAYERS, index == 3 ? 0.9f : 0.7f,
                0.9f + index * 0.08f + player.getRandom().nextFloat() * 0.1f);
        Kinetic.fxAll(player, index == 3 ? 5 : 4, mid, charged ? 2f : 1f, player.getYRot(), index);

        // A charged slam does not refill the store it just spent.
        if (Panther.suited(player) && !charged) Kinetic.add(player, index == 3 ? 5f : 2.5f);
        // Only hits on enemies earn mastery.
        if (target instanceof Enemy) PantherMastery.award(player,
                index == 3 ? 2f : 0.5f, "melee");
        if (index == 3 && charged) {
            // Slowness amplifier 2 is level III for 40 ticks, about 2 s, without particles or an
            // icon.
            target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2, false, false));
        }
    }

    /** No fall damage during the slam. */
    @Override
    public void tick(ServerPlayer player, int index, M1Step step, M1Chain.Run run, int elapsed) {
        // The fall distance is reset every tick of the slam, so the downward drive does no fall
        // damage.
        if (index == 3) player.resetFallDistance();
    }

    /** Whether the slam being resolved is charged — set and cleared around the resolve. */
    private static boolean chargedNow;
}
