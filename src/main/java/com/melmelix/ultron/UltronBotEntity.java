/*
 * Runs a ground robot's combat as a tick-driven state machine. think receives the current action
 * and either idles or advances one of three sequences: arm-cannon shot, forward melee sweep or
 * ground leap. While idle it paths toward or away from the target and picks an attack once
 * cooldown runs out. Each sequence counts actionTicks from its act call, releases at a fixed tick
 * and hands back through recover. The inherited aim and the leapHit field carry state from a
 * wind-up into its release.
 */
package com.melmelix.ultron;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Ultron ground troop: a melee sweep, a ground leap, and energy shots from its arm-cannon.
 */
public class UltronBotEntity extends UltronUnitEntity {

    // Action states of this unit (0 is idle)
    public static final int A_AIM_WIND = 10;
    public static final int A_SHOOT    = 11;
    public static final int A_MELEE_WIND = 12;
    public static final int A_MELEE    = 13;
    public static final int A_LEAP_WIND = 14;
    public static final int A_LEAP     = 15;

    /**
     * Wind-up lengths. AIM_WIND and MELEE_WIND agree with the literals 14 and 10 that think tests,
     * while LEAP_WIND is read directly. AIM_LOCK matches the span after the aim stops following
     * the target during the shot wind-up, ticks 10 to 14.
     */
    public static final int  AIM_WIND  = 14;
    public static final int  AIM_LOCK  = 5;
    public static final int  MELEE_WIND = 10;
    public static final int  LEAP_WIND = 12;

    /**
     * Damage values passed to fire or strike for the bolt, the sweep and the leap contact.
     */
    static final float BOLT_DMG = 5f;
    static final float MELEE_DMG = 6f;
    static final float LEAP_DMG = 6f;

    /**
     * Cleared when the leap launches and set once a strike during the leap reports true, so
     * contact checks stop after the first tick that hits anything.
     */
    private boolean leapHit;

    public UltronBotEntity(EntityType<? extends UltronBotEntity> type, Level level) {
        super(type, level);
        this.xpReward = 8;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 30.0)
                .add(Attributes.ARMOR, 6.0)
                .add(Attributes.MOVEMENT_SPEED, 0.29)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.ATTACK_DAMAGE, 6.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.3)
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    @Override public int kind() { return 0; }
    /**
     * True only for the three wind-up states, never for idle or the release states.
     */
    @Override public boolean winding() {
        int a = action();
        return a == A_MELEE_WIND || a == A_LEAP_WIND || a == A_AIM_WIND;
    }

    /** An approximate arm-cannon muzzle, offset to the side and ahead of the chest. */
    Vec3 palm() {
        // f is the horizontal facing from body yaw. The muzzle sits 1.5 up, 0.75 ahead and 0.33 to
        // the side along the perpendicular (-f.z, 0, f.x).
        Vec3 f = Vec3.directionFromRotation(0, this.yBodyRot);
        return this.position().add(0, 1.5, 0).add(f.scale(0.75))
                .add(new Vec3(-f.z, 0, f.x).scale(-0.33));
    }

    @Override
    protected void think(ServerLevel level, int action) {
        // With no target, any action drops back to idle and pathing halts, so an unfinished
        // wind-up never releases.
        if (target == null) {
            if (action != 0) { act(0); }
            getNavigation().stop();
            return;
        }
        double d = distanceTo(target);
        switch (action) {
            case 0 -> {
                faceAim(target.position(), 12f);
                getLookControl().setLookAt(target, 30.0F, 30.0F);
                // Repaths only every 8 ticks, offset by entity id so a squad spreads path updates
                // over different ticks. It closes in when farther than 9 (at speed 1.15), or when
                // cooldown is under 12 and it is outside 2.4. Under 5 blocks with cooldown 12 or
                // more, it backs off 4 blocks and sidesteps 0.8, the side fixed by the id's
                // parity. Example: d = 7 with cooldown 20 matches neither branch and keeps the
                // current path.
                if ((tickCount + getId()) % 8 == 0) {
                    if (d > 9.0 || (cooldown < 12 && d > 2.4)) {
                        getNavigation().moveTo(target, d > 9.0 ? 1.15 : 1.0);
                    } else if (d < 5.0 && cooldown >= 12) {
                        Vec3 away = position().subtract(target.position()).multiply(1, 0, 1).normalize().scale(4);
                        Vec3 sidle = new Vec3(-away.z, 0, away.x).scale((getId() & 1) == 0 ? 0.8 : -0.8);
                        getNavigation().moveTo(getX() + away.x + sidle.x, getY(), getZ() + away.z + sidle.z, 0.9);
                    }
                }
                if (tickCount % 12 == 0 && getDeltaMovement().horizontalDistanceSqr() > 0.003 && onGround()) {
                    sound(UltronRegistry.BOT_STEP.get(), 0.5F, 0.9F + random.nextFloat() * 0.2F);
                }
                if (cooldown > 0) { return; }
                // Attack choice once cooldown is spent: melee under 3 blocks. Under 9 and on the
                // ground there is a 1-in-3 leap, and failed rolls fall through to the shot check.
                // A shot needs line of sight and range under 26; otherwise it waits 10 ticks and
                // tries again.
                if (d < 3.0) {
                    act(A_MELEE_WIND);
                } else if (d < 9.0 && onGround() && random.nextInt(3) == 0) {
                    // The landing point is fixed here at the target's feet and is not updated
                    // during the wind-up.
                    aim = target.position();
                    act(A_LEAP_WIND);
                    sound(UltronRegistry.BOT_VOICE.get(), 0.8F, 1.0F);
                } else if (d < 26.0 && hasLineOfSight(target)) {
                    act(A_AIM_WIND);
                    sound(UltronRegistry.BOT_CHARGE.get(), 0.9F, 1.0F);
                } else {
                    cooldown = 10;
                }
            }
            case A_AIM_WIND -> {
                getNavigation().stop();
                // The aim tracks the target at 55% of its height only through tick 9, so movement
                // in the last ticks before the tick-14 shot is not followed.
                if (actionTicks <= 9) {
                    faceAim(target.position(), 14f);
                    aim = target.position().add(0, target.getBbHeight() * 0.55, 0);
                }
                if (actionTicks % 2 == 0) {
                    Vec3 p = palm();
                    level.sendParticles(RED, p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0);
                }
                if (actionTicks >= 14) {
                    fire(level, palm(), aim, 0, BOLT_DMG, 1.15, 1.2);
                    sound(UltronRegistry.BOT_SHOT.get(), 1.0F, 0.95F + random.nextFloat() * 0.1F);
                    act(A_SHOOT);
                }
            }
            case A_SHOOT -> {
                // Recovery is shorter up close: recover gets 26 under 8 blocks and 34 beyond.
                if (actionTicks >= 10) { recover(d < 8.0 ? 26 : 34); }
            }
            case A_MELEE_WIND -> {
                getNavigation().stop();
                faceAim(target.position(), 16f);
                if (actionTicks >= 10) {
                    act(A_MELEE);
                    sound(UltronRegistry.BOT_MELEE.get(), 0.9F, 1.0F);
                    Vec3 f = Vec3.directionFromRotation(0, this.yBodyRot);
                    // Gives a forward lunge of 0.45 horizontal speed and a slight lift as the
                    // swing starts.
                    this.setDeltaMovement(f.x * 0.45, 0.05, f.z * 0.45);
                }
            }
            case A_MELEE -> {
                // The sweep lands once, on tick 3. A box centred 1.3 ahead and 1.1 up, with
                // half-extents 1.3, 1.2 and 1.3 (2.6 by 2.4 by 2.6 blocks), strikes every living
                // entity it catches.
                if (actionTicks == 3) {
                    Vec3 f = Vec3.directionFromRotation(0, this.yBodyRot);
                    Vec3 c = position().add(f.scale(1.3)).add(0, 1.1, 0);
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            new AABB(c, c).inflate(1.3, 1.2, 1.3))) {
                        strike(e, MELEE_DMG, 0.6, 0.2);
                    }
                    level.sendParticles(ParticleTypes.SWEEP_ATTACK,
                            c.x, c.y, c.z, 1, 0, 0, 0, 0);
                }
                if (actionTicks >= 10) { recover(18); }
            }
            case A_LEAP_WIND -> {
                getNavigation().stop();
                faceAim(aim, 20f);
                // Every other tick draws six particles from the bot to the landing point as a
                // telegraph.
                if (actionTicks % 2 == 0) {
                    Vec3 v = aim.subtract(position());
                    for (int i = 1; i <= 6; i++) {
                        Vec3 p = position().add(v.scale(i / 6.0));
                        level.sendParticles(RED, p.x, getY() + 0.12, p.z, 1, 0, 0, 0, 0);
                    }
                }
                if (actionTicks >= LEAP_WIND) {
                    Vec3 v = aim.subtract(position());
                    // Horizontal distance to the landing point is clamped to 1..9 and scaled by
                    // 0.16, with a fixed 0.42 upward push. Example: 6 blocks gives 0.96 horizontal
                    // speed, 20 blocks is capped at 1.44, and 0.5 blocks is raised to 0.16.
                    double h = Math.max(1.0, Math.min(9.0, Math.sqrt(v.x * v.x + v.z * v.z)));
                    Vec3 n = v.multiply(1, 0, 1).normalize();
                    setDeltaMovement(n.x * h * 0.16, 0.42, n.z * h * 0.16);
                    // Flags the changed velocity so it is sent to clients.
                    hurtMarked = true;
                    leapHit = false;
                    act(A_LEAP);
                }
            }
            case A_LEAP -> {
                if (!leapHit) {
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            getBoundingBox().inflate(0.5))) {
                        if (strike(e, LEAP_DMG, 0.9, 0.3)) { leapHit = true; }
                    }
                }
                // Ends on landing, but ground contact in the first 4 ticks is ignored. Tick 30
                // ends it if it never lands.
                if ((actionTicks > 4 && onGround()) || actionTicks >= 30) { recover(24); }
            }
            // Any unrecognised action resets to idle.
            default -> act(0);
        }
    }

    @Override protected SoundEvent hurtSound() { return UltronRegistry.BOT_HURT.get(); }
    @Override protected SoundEvent deathSound() { return UltronRegistry.BOT_DEATH.get(); }
}
