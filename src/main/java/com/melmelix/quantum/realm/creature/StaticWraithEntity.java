/*
 * Defines a flying monster whose movement comes from velocity that HoverAttackGoal adds each tick,
 * which travel then applies with a 0.9 drag in place of normal walking physics. On the server,
 * aiStep checks storm intensity at its position to heal it in storms or remove it after a long
 * calm; on the client it only spawns ambient particles. The goal keeps the creature in a band
 * around its target, claws when close and runs a 20-tick charge before each beam zap. The charge
 * start is broadcast as EV_CHARGE, so clients store it in clientChargeAt and isCharging can report
 * the wind-up.
 */
package com.melmelix.quantum.realm.creature;

import com.melmelix.quantum.realm.QuantumRealm;
import com.melmelix.quantum.realm.QuantumStorms;

import java.util.EnumSet;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Static Wraith — a floating creature of the storm: hovers around its target,
 *  claws at close range and periodically lashes a jagged electric beam at it
 *  (damage + slowness). Inside the realm, a long calm makes it fade out;
 *  otherwise it slowly heals. */
public class StaticWraithEntity extends Monster {
    /** Hit box size. */
    public static final float WIDTH = 0.7f, HEIGHT = 1.8f;

    /**
     * Entity event id broadcast when a beam charge begins; handleEntityEvent catches it on the
     * client.
     */
    public static final byte EV_CHARGE = 100;
    public static final byte EV_ZAP = 101;
    /** Client-side tickCount when the last beam charge-up began. */
    public int clientChargeAt = -1000;

    /** Storm logic: consecutive ticks spent in calm air. */
    private int calm;

    public StaticWraithEntity(EntityType<? extends StaticWraithEntity> type, Level level) {
        super(type, level);
        // With gravity off, its height comes only from the goal's vertical pushes and the drag in
        // travel.
        this.setNoGravity(true);
        this.xpReward = 8;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 22.0)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FLYING_SPEED, 0.40)
                .add(Attributes.ATTACK_DAMAGE, 4.0)
                .add(Attributes.FOLLOW_RANGE, 32.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(1, new HoverAttackGoal());
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ---- Client charge ------------------------------------------------------

    public boolean isCharging(float age) { return age - clientChargeAt < 20f; }

    @Override
    public void handleEntityEvent(byte id) {
        // Stores the client's own tickCount: an event at tick 300 makes isCharging true for ages
        // 300 up to just under 320, and the initial -1000 keeps it false before any event.
        if (id == EV_CHARGE) clientChargeAt = tickCount;
        else super.handleEntityEvent(id);
    }

    // ---- Flight + fall immunity ---------------------------------------------

    @Override
    public void travel(Vec3 input) {
        // Ignores the movement input and applies the stored velocity, with block collisions
        // handled by move.
        move(MoverType.SELF, getDeltaMovement());
        // Drag after each move means that a steady push each tick levels off at roughly nine to
        // ten times its size, which caps the speed the goal can build.
        setDeltaMovement(getDeltaMovement().scale(0.90));
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    // ---- Storm logic + flavor particles -------------------------------------

    @Override
    public void aiStep() {
        super.aiStep();
        // The client only spawns particles and returns; the storm check and removal run on the
        // server alone.
        if (level().isClientSide) {
            if (random.nextInt(3) == 0)
                level().addParticle(RED,
                        getRandomX(0.6), getY() + random.nextDouble() * 1.6, getRandomZ(0.6),
                        0, -0.02, 0);
            if (random.nextInt(8) == 0)
                level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                        getRandomX(0.5), getY() + 1.4, getRandomZ(0.5), 0, 0, 0);
            return;
        }
        // Outside the realm there is no calm, so it counts as stormy.
        boolean stormy = !QuantumRealm.isLevel(level())
                || QuantumStorms.intensity(getX(), getZ(), level().getGameTime()) >= 0.1f;
        if (stormy) {
            calm = 0;
            // Heals 1 health every 40 ticks, so a full refill from near 0 to 22 takes about 880
            // stormy ticks.
            if (tickCount % 40 == 0) heal(1f);   // slow regeneration
        } else if (++calm > 600 && !hasCustomName()) {
            // Half a minute of still air and it vanishes, unless it has been named.
            ((ServerLevel) level()).sendParticles(RED, getX(), getY() + 1.0, getZ(),
                    30, 0.4, 0.8, 0.4, 0.02);
            // Removes the entity outright instead of killing it.
            discard();
        }
    }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.BLAZE_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource s) { return SoundEvents.BLAZE_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.BLAZE_DEATH; }
    @Override public float getVoicePitch() { return 0.55f + random.nextFloat() * 0.10f; }

    // ------------------------------------------------------------------------

    final class HoverAttackGoal extends Goal {
        /**
         * Ticks until the next beam may start; it also gates melee, which lands only when the
         * value is a multiple of 20.
         */
        private int zapCd = 40;
        private int charge = -1;     // -1 = no zap in progress; else ticks toward zap
        /**
         * Orbit direction, +1 or -1, flipped at random.
         */
        private double side = 1;

        HoverAttackGoal() { setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        /**
         * Always runs, so it also handles idle drift when there is no target.
         */
        @Override public boolean canUse() { return true; }
        @Override public boolean requiresUpdateEveryTick() { return true; }

        @Override
        public void tick() {
            var tg = getTarget();
            var v = getDeltaMovement();
            if (tg == null || !tg.isAlive()) {
                // Idle drift.
                setDeltaMovement(v.add((random.nextDouble() - 0.5) * 0.02,
                        Math.sin(tickCount * 0.08) * 0.01, (random.nextDouble() - 0.5) * 0.02));
                return;
            }
            getLookControl().setLookAt(tg, 30f, 30f);

            // Measured from 1 block above its feet to the target's eyes, and d is that full 3D
            // distance.
            var to = tg.getEyePosition().subtract(position().add(0, 1.0, 0));
            double d = to.length();
            var flat = new Vec3(to.x, 0, to.z).normalize();
            // The horizontal direction turned 90 degrees gives the sideways circling push.
            var perp = new Vec3(-flat.z, 0, flat.x).scale(side);
            // About one flip every 60 ticks on average.
            if (random.nextInt(60) == 0) side = -side;

            // Hover band: chase if far, back off if too close, circle always.
            double want = d > 9 ? 0.06 : d < 5 ? -0.05 : 0.0;
            // Pulls toward 2.5 blocks above the target's feet at 1% of the gap per tick: a 3-block
            // gap gives +0.03.
            double up = (tg.getY() + 2.5 - getY()) * 0.01;
            setDeltaMovement(v.add(flat.x * want + perp.x * 0.02, up + Math.sin(tickCount * 0.1) * 0.01,
                    flat.z * want + perp.z * 0.02));
            // Yaw comes from the same vector in the game's convention, and the body turns with it.
            setYRot((float) Math.toDegrees(Math.atan2(-to.x, to.z)));
            yBodyRot = getYRot();

            // While zapCd counts down from 40, claws land at 40, 20 and 0, one every 20 ticks.
            if (d < 2.4 && zapCd % 20 == 0) doHurtTarget(tg);

            // During a charge the else branch is skipped, so zapCd holds still.
            if (charge >= 0) {
                charge++;
                // After 20 ticks the zap fires only if the target is still visible and within 18
                // blocks, slightly wider than the 16 needed to start; otherwise the charge is
                // spent for nothing.
                if (charge >= 20) { charge = -1; if (hasLineOfSight(tg) && d < 18 && level() instanceof ServerLevel sl) zap(sl, tg); }
            } else if (--zapCd <= 0 && d < 16 && hasLineOfSight(tg)) {
                charge = 0;
                // The next cooldown is 50 to 89 ticks and only starts counting after this charge
                // ends.
                zapCd = 50 + random.nextInt(40);
                // Tells clients to begin their 20-tick charge display, which matches the server's
                // 20 charge ticks.
                level().broadcastEntityEvent(StaticWraithEntity.this, EV_CHARGE);
                playSound(SoundEvents.BEACON_ACTIVATE, 0.8f, 1.9f);
            }
        }

        private void zap(ServerLevel sl, LivingEntity tg) {
            // The beam runs from 1.2 above its feet to 60% up the target's height.
            var a = position().add(0, 1.2, 0);
            var b = tg.position().add(0, tg.getBbHeight() * 0.6, 0);
            // 13 points at fractions 0, 1/12, and so on up to 1 along the line.
            for (int i = 0; i <= 12; i++) {
                double f = i / 12.0;
                // The jitter amplitude sin(f·π)·0.5 is 0 at both ends and 0.5 at i = 6, so the
                // beam stays pinned to both bodies and shakes most in the middle, up to 0.25 per
                // axis.
                double j = Math.sin(f * Math.PI) * 0.5;
                var p = a.lerp(b, f).add((random.nextDouble() - 0.5) * j, (random.nextDouble() - 0.5) * j,
                        (random.nextDouble() - 0.5) * j);
                sl.sendParticles(RED, p.x, p.y, p.z, 2, 0.02, 0.02, 0.02, 0);
                // Sparks appear at i = 0, 3, 6, 9 and 12.
                if (i % 3 == 0) sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 1, 0, 0, 0, 0);
            }
            // Slowness II for 30 ticks is added only when hurt reports that the damage went
            // through.
            if (tg.hurt(damageSources().indirectMagic(StaticWraithEntity.this, StaticWraithEntity.this), 5f))
                tg.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1));
            playSound(SoundEvents.LIGHTNING_BOLT_IMPACT, 0.9f, 1.8f);
        }
    }

    /**
     * Dust with red 1, green 0.2, blue 0.12 and scale 1, shared by the ambient, fade-out and beam
     * particles.
     */
    private static final DustParticleOptions RED =
            new DustParticleOptions(new Vector3f(1f, 0.2f, 0.12f), 1f);
}
