/*
 * Runs a flying unit's combat cycle, one think call per server tick, switching on the current
 * action code. With no target it hovers and slows to a stop. In idle (action 0) it orbits the
 * target, and once cooldown is spent with line of sight it winds up either an aimed bolt volley or
 * a dive. converge lets other code hold the drone at a set bearing for a number of ticks, then
 * fire one pre-locked bolt. A dive that hits terrain without striking anything drops into a
 * gravity stall before recovering.
 */
package com.melmelix.ultron;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Flying unit: circles its target, then either locks on and fires a red bolt
 * or dives straight at it.
 */
public class UltronDroneEntity extends UltronUnitEntity {

    /**
     * Action codes used by think; 0 is the idle orbit.
     */
    public static final int A_AIM_WIND = 10, A_SHOOT = 11, A_DIVE_WIND = 12, A_DIVE = 13, A_STALL = 14;
    /**
     * Tick lengths: aim tracking stops once actionTicks passes AIM_WIND - AIM_LOCK = 10, so the
     * last 6 ticks of the wind-up fire at a frozen aim.
     */
    public static final int AIM_WIND = 16, AIM_LOCK = 6, DIVE_WIND = 18;
    static final float BOLT_DMG = 3.0F, DIVE_DMG = 6.0F;

    /**
     * Orbit angle in radians around the target; the random start spreads several drones around the
     * ring.
     */
    private float bearing;
    private boolean diveHit;
    private int shots;
    /**
     * NaN means no assigned station; converge sets a real angle and think clears it back to NaN
     * when ringTicks runs out.
     */
    private float ringAt = Float.NaN;
    private int ringTicks;

    public UltronDroneEntity(EntityType<? extends UltronDroneEntity> type, Level level) {
        super(type, level);
        xpReward = 4;
        setNoGravity(true);
        bearing = random.nextFloat() * 6.283F;
    }

    @Override public int kind() { return 1; }
    @Override public boolean winding() { int a = action(); return a == A_AIM_WIND || a == A_DIVE_WIND; }
    @Override protected double sight() { return 40; }

    /**
     * Cooldown is set to the same tick count so the idle branch cannot start its own attack before
     * the held station expires; a stalled drone keeps its stall.
     */
    void converge(float bearing, int ticks) {
        this.ringAt = bearing;
        this.ringTicks = ticks;
        this.cooldown = ticks;
        if (action() != A_STALL) act(0);
    }

    Vec3 muzzle() {
        Vec3 f = Vec3.directionFromRotation(0, yBodyRot);
        return position().add(0, 0.25, 0).add(f.scale(0.3));
    }

    private void steer(Vec3 to, double step) {
        Vec3 v = to.subtract(position());
        double d = v.length();
        // Speed is capped at a quarter of the remaining distance so the drone eases in, e.g. 1
        // block away with step 0.42 gives 0.25 per tick; inside 0.3 blocks it aims to stop.
        Vec3 want = d < 0.3 ? Vec3.ZERO : v.scale(Math.min(step, d * 0.25) / d);
        // Blends 18% toward the wanted velocity each tick, so turns stay smooth.
        setDeltaMovement(getDeltaMovement().lerp(want, 0.18));
    }

    @Override protected void checkFallDamage(double dy, boolean g, BlockState s, BlockPos pos) {}
    @Override public boolean causeFallDamage(float d, float m, DamageSource s) { return false; }

    @Override
    protected void think(ServerLevel level, int a) {
        // During a stall gravity is on, so the drone falls; after 26 ticks it flies again and
        // recovers.
        if (a == A_STALL) {
            setNoGravity(false);
            if (actionTicks >= 26) { setNoGravity(true); recover(20); }
            return;
        }
        setNoGravity(true);

        if (target == null) {
            // Losing the target cancels any wind-up or dive back to idle.
            if (a != 0) act(0);
            setDeltaMovement(getDeltaMovement().scale(0.8).add(0, Math.sin(tickCount * 0.1) * 0.004, 0));
            return;
        }
        double d = distanceTo(target);

        switch (a) {
            case 0 -> {
                Vec3 station;
                if (!Float.isNaN(ringAt)) {
                    station = target.position().add(Math.cos(ringAt) * 7, 3.2, Math.sin(ringAt) * 7);
                    // ringTicks counts down once per idle tick while a station is assigned.
                    if (--ringTicks <= 0) {
                        ringAt = Float.NaN;
                        aim = target.position().add(0, target.getBbHeight() * 0.5, 0);
                        // skip straight to the locked part of the wind-up
                        shots = 1; act(A_AIM_WIND); actionTicks = AIM_WIND - AIM_LOCK;
                        sound(UltronRegistry.BOT_CHARGE.get(), 0.7F, 1.5F);
                        return;
                    }
                } else {
                    // Even ids orbit one way and odd ids the other; height steps with id % 3 to
                    // 3.6, 4.3 or 5.0 above the target.
                    bearing += 0.012F * ((getId() & 1) == 0 ? 1 : -1);
                    station = target.position().add(Math.cos(bearing) * 6.5, 3.6 + getId() % 3 * 0.7,
                            Math.sin(bearing) * 6.5);
                }
                steer(station, 0.42);
                faceAim(target.position(), 14);
                // Offsetting the hum by id keeps drones from humming on the same tick.
                if (tickCount % 34 == getId() % 34)
                    sound(UltronRegistry.DRONE_HUM.get(), 0.35F, 0.95F + random.nextFloat() * 0.1F);
                if (cooldown <= 0 && d < 30 && hasLineOfSight(target)) {
                    // A 1-in-4 chance to dive, only within 14 blocks; otherwise a two-bolt volley.
                    if (random.nextInt(4) == 0 && d < 14) {
                        aim = target.position().add(0, target.getBbHeight() * 0.5, 0);
                        act(A_DIVE_WIND);
                        sound(UltronRegistry.DRONE_DIVE.get(), 0.9F, 1.0F);
                    } else {
                        shots = 2; act(A_AIM_WIND);
                        sound(UltronRegistry.BOT_CHARGE.get(), 0.6F, 1.5F);
                    }
                }
            }
            case A_AIM_WIND -> {
                setDeltaMovement(getDeltaMovement().scale(0.7));
                // track the target until the last AIM_LOCK ticks of the wind-up
                if (actionTicks <= AIM_WIND - AIM_LOCK) {
                    faceAim(target.position(), 16);
                    aim = target.position().add(0, target.getBbHeight() * 0.5, 0);
                }
                // Muzzle glow every other tick during the wind-up.
                if (actionTicks % 2 == 0) {
                    Vec3 m = muzzle();
                    level.sendParticles(RED, m.x, m.y, m.z, 1, 0.04, 0.04, 0.04, 0);
                }
                if (actionTicks >= AIM_WIND) act(A_SHOOT);
            }
            case A_SHOOT -> {
                // The first bolt fires on tick 1 and a second on tick 5 only when shots > 1, so
                // the converge path fires once.
                if (actionTicks == 1 || (shots > 1 && actionTicks == 5)) {
                    fire(level, muzzle(), aim, 1, BOLT_DMG, 1.3, 1.0);
                    sound(UltronRegistry.DRONE_SHOT.get(), 0.8F, 0.95F + random.nextFloat() * 0.1F);
                }
                if (actionTicks >= 9) recover(40);
            }
            case A_DIVE_WIND -> {
                setDeltaMovement(getDeltaMovement().scale(0.6).add(0, 0.02, 0));
                faceAim(aim, 20);
                if (actionTicks % 2 == 0) {
                    // Six dots spaced evenly along the line to the dive point mark the path.
                    Vec3 v = aim.subtract(position());
                    for (int i = 1; i <= 6; i++) {
                        Vec3 p = position().add(v.scale(i / 6.0));
                        level.sendParticles(RED, p.x, p.y, p.z, 1, 0, 0, 0, 0);
                    }
                }
                if (actionTicks >= DIVE_WIND) {
                    Vec3 v = aim.subtract(position());
                    // aim changes here from a world point to a unit direction; a near-zero vector
                    // falls back to straight down.
                    aim = v.lengthSqr() < 1.0e-3 ? new Vec3(0, -1, 0) : v.normalize();
                    diveHit = false;
                    act(A_DIVE);
                }
            }
            case A_DIVE -> {
                // Speed is forced to 0.95 blocks per tick along that direction each tick, and the
                // flag pushes the new velocity to clients.
                setDeltaMovement(aim.scale(0.95));
                hurtMarked = true;
                // Damage stops after the first tick that lands a strike, so one dive cannot hit
                // the same entity twice.
                if (!diveHit) {
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            getBoundingBox().inflate(0.45)))
                        if (strike(e, DIVE_DMG, 0.8, 0.25)) diveHit = true;
                }
                // The first two ticks are skipped so a dive launched against a surface does not
                // stall at once.
                if (actionTicks > 2 && (horizontalCollision || verticalCollision) && !diveHit) {
                    act(A_STALL);
                    setDeltaMovement(Vec3.ZERO);
                    sound(UltronRegistry.BOT_HURT.get(), 1.0F, 1.4F);
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 0.3, getZ(),
                            8, 0.3, 0.2, 0.3, 0.1);
                } else if (actionTicks >= 16 || diveHit) {
                    setDeltaMovement(getDeltaMovement().scale(0.3).add(0, 0.3, 0));
                    recover(36);
                }
            }
            default -> act(0);
        }
    }

    @Override protected SoundEvent hurtSound() { return UltronRegistry.BOT_HURT.get(); }
    @Override protected SoundEvent deathSound() { return UltronRegistry.DRONE_DEATH.get(); }
    @Override public int dieTicks() { return 20; }

    public static AttributeSupplier.Builder attributes() {
        // Attack damage matches the bolt damage.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 14)
                .add(Attributes.ARMOR, 2)
                .add(Attributes.MOVEMENT_SPEED, 0.30)
                .add(Attributes.FOLLOW_RANGE, 40)
                .add(Attributes.ATTACK_DAMAGE, BOLT_DMG);
    }
}
