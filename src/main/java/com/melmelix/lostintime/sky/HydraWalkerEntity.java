/*
 * A boss mob with no AI goals that the server steers by hand. It patrols between two posts until
 * it picks up a player. It then paces to hold a distance band and, when a cooldown runs out,
 * starts one of two timed attacks chosen by range: a twin-muzzle volley or a ground stomp.
 * customServerAiStep resolves the target each tick, then either advances the running attack or
 * moves and counts down. ANIM and WALKED carry the attack state and distance walked to clients,
 * whose tick rebuilds the wind-up counter. tick keeps the boss bar in step with nearby players
 * once engaged, and tickDeath stretches dying into a 40-tick explosion sequence.
 */
package com.melmelix.lostintime.sky;

import com.melmelix.cinema.ScreenFx;
import com.melmelix.hydra.BulletEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class HydraWalkerEntity extends PathfinderMob {

    /**
     * Values stored in ANIM: while it is not IDLE the AI only advances the attack, and any value
     * other than CHARGE runs the rearing stomp.
     */
    public static final int IDLE = 0, CHARGE = 1, REAR = 2;
    public static final float HEALTH = 260f;
    /**
     * Distances in blocks: beyond KEEP_FAR it closes in, and between STOMP_R and KEEP_NEAR it
     * backs off. STOMP_R is both the radius that picks the stomp (with 0.5 slack) and the stomp's
     * hit radius.
     */
    private static final double SIGHT = 26, KEEP_FAR = 18, KEEP_NEAR = 8, STOMP_R = 5;
    /**
     * Wind-up lengths in ticks; the attack resolves on the tick animT reaches them.
     */
    private static final int CHARGE_T = 26, REAR_T = 22;

    private static final EntityDataAccessor<Integer> ANIM =
            SynchedEntityData.defineId(HydraWalkerEntity.class, EntityDataSerializers.INT);
    /**
     * Cumulative horizontal distance actually moved, synced so clients can derive the leg phase
     * from it.
     */
    private static final EntityDataAccessor<Float> WALKED =
            SynchedEntityData.defineId(HydraWalkerEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Players are added only while the walker is alive, engaged and within 48 blocks.
     */
    private final ServerBossEvent bar = new ServerBossEvent(
            Component.translatable("entity.melmelix.hydra_walker"),
            BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * UUIDs of players currently given the bar; Set.add and Set.remove return values make each bar
     * add or remove happen once per change.
     */
    private final Set<UUID> barred = new HashSet<>();

    /**
     * Set only by create; when either is null patrol does nothing.
     */
    private Vec3 postA, postB;
    private boolean toB = true;
    /**
     * Kept as a UUID and looked up again each server tick, so a player who has left resolves to
     * null and is dropped.
     */
    private UUID target;
    private int animT;
    /**
     * Ticks until the next attack; it counts down only on idle ticks that have a target, so the
     * first attack comes at least 60 such ticks after contact.
     */
    private int cooldown = 60;
    private int attacks;
    private float walked;
    /**
     * Once set, nothing shown clears it; it gates the boss bar and the first-contact roar.
     */
    private boolean engaged;

    public HydraWalkerEntity(EntityType<? extends HydraWalkerEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        // Together with removeWhenFarAway returning false, this keeps the walker from despawning.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.ARMOR, 12)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 1.6)
                .add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.FOLLOW_RANGE, 48);
    }

    /**
     * The walker is not added to the level here; the caller must add it.
     */
    public static HydraWalkerEntity create(ServerLevel level, Vec3 at, float yaw, Vec3 a, Vec3 b) {
        HydraWalkerEntity w = new HydraWalkerEntity(SkyFightRegistry.HYDRA_WALKER.get(), level);
        w.moveTo(at.x, at.y, at.z, yaw, 0f);
        w.setYBodyRot(yaw);
        w.setYHeadRot(yaw);
        w.postA = a;
        w.postB = b;
        return w;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ANIM, IDLE);
        builder.define(WALKED, 0f);
    }

    public int anim() {return entityData.get(ANIM);}

    /**
     * The partial tick is ignored, so the phase moves only when the synced WALKED value changes;
     * the factor 1.4 scales distance into phase.
     */
    public float walkPhase(float pt) {return entityData.get(WALKED) * 1.4f;}

    /**
     * Gives the fraction of the current wind-up: CHARGE at animT 13 gives 13/26 = 0.5, and IDLE
     * gives 0. On clients animT is counted by tick.
     */
    public float windup() {
        int a = anim();
        return a == CHARGE ? Mth.clamp(animT / (float) CHARGE_T, 0f, 1f)
                : a == REAR ? Mth.clamp(animT / (float) REAR_T, 0f, 1f) : 0f;
    }

    public boolean engaged() {return engaged;}

    /**
     * Sets the target and engaged directly, without the roar that first sighting plays.
     */
    public void hunt(Player p) {
        if (p == null) {return;}
        target = p.getUUID();
        engaged = true;
    }

    /**
     * No goals are registered; all movement and attacks come from customServerAiStep.
     */
    @Override
    protected void registerGoals() {
    }

    @Override
    protected void customServerAiStep() {
        ServerLevel level = (ServerLevel) level();
        // A target is dropped when dead, spectating, in creative, or more than 60 blocks away
        // (3600 squared).
        Player t = target == null ? null : level.getPlayerByUUID(target);
        if (t != null && (!t.isAlive() || t.isSpectator() || t.isCreative()
                || t.distanceToSqr(this) > 60 * 60)) {
            t = null;
            target = null;
        }
        // With no target, it takes the nearest eligible player in line of sight within 26 blocks.
        // Failing that, it takes the last player who hurt it, with no range or sight check.
        if (t == null) {
            Player seen = null;
            double best = 26 * 26;
            for (Player p : level.players()) {
                double d = p.distanceToSqr(this);
                if (p.isAlive() && !p.isSpectator() && !p.isCreative() && d < best
                        && hasLineOfSight(p)) {
                    best = d;
                    seen = p;
                }
            }
            if (seen == null && getLastHurtByMob() instanceof Player lh && lh.isAlive()
                    && !lh.isSpectator() && !lh.isCreative()) {
                seen = lh;
            }
            if (seen != null) {
                target = seen.getUUID();
                t = seen;
                if (!engaged) {
                    engaged = true;
                    level.playSound(null, getX(), getY() + 4, getZ(), SoundEvents.RAVAGER_ROAR,
                            SoundSource.HOSTILE, 3f, 0.5f);
                }
            }
        }

        // While an attack plays, movement and the cooldown pause. The charge still gets the
        // possibly null target so it can keep aiming.
        if (anim() != IDLE) {
            animT++;
            if (anim() == CHARGE) {
                charging(level, t);
            } else {
                rearing(level);
            }
            return;
        }

        if (t == null) {
            patrol(level);
            return;
        }

        double d = Math.sqrt(distanceToSqr(t));
        // It turns at most 3 degrees a tick and always moves along its own facing, so it walks an
        // arc while swinging toward the target.
        turnToward(t.position(), 3f);
        Vec3 fwd = Vec3.directionFromRotation(0f, getYRot());
        // Example: at d = 20 it steps forward 0.11; at d = 6 it backs off 0.06; at d = 12 or d = 4
        // it stands.
        if (d > KEEP_FAR) {
            walk(fwd, 0.11);
        } else if (d < KEEP_NEAR && d > STOMP_R) {
            walk(fwd.scale(-1), 0.06);
        }

        if (--cooldown <= 0) {
            attacks++;
            animT = 0;
            // The stomp is chosen at d <= 5.5, so d = 5.3 gives REAR and d = 6 gives CHARGE. The
            // next cooldown is 70 to 99 ticks.
            entityData.set(ANIM, d <= STOMP_R + 0.5 ? REAR : CHARGE);
            cooldown = 70 + random.nextInt(30);
            if (anim() == CHARGE) {
                level.playSound(null, getX(), getY() + 5, getZ(),
                        SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.5f, 0.6f);
            } else {
                level.playSound(null, getX(), getY() + 3, getZ(),
                        SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 2.5f, 0.4f);
            }
        }
    }

    private void patrol(ServerLevel level) {
        if (postA == null || postB == null) {
            return;
        }
        // The goal flips once within 2 blocks horizontally (squared length under 4).
        Vec3 goal = toB ? postB : postA;
        Vec3 to = goal.subtract(position()).multiply(1, 0, 1);
        if (to.lengthSqr() < 4) {
            toB = !toB;
            return;
        }
        turnToward(goal, 2f);
        float dy = Mth.wrapDegrees(yawTo(goal) - getYRot());
        // It walks only when facing within 25 degrees of the goal, so it turns nearly in place at
        // each end.
        if (Math.abs(dy) < 25f) {
            walk(Vec3.directionFromRotation(0f, getYRot()), 0.07);
        }
    }

    /**
     * Converts atan2 into Minecraft yaw: a point straight along +Z gives 90 - 90 = 0, and one
     * along +X gives 0 - 90 = -90.
     */
    private float yawTo(Vec3 p) {
        return (float) (Mth.atan2(p.z - getZ(), p.x - getX()) * (180f / Mth.PI)) - 90f;
    }

    private void turnToward(Vec3 p, float max) {
        float want = yawTo(p);
        // wrapDegrees picks the shorter way round, and the clamp caps the turn per call at max
        // degrees.
        float y = getYRot() + Mth.clamp(Mth.wrapDegrees(want - getYRot()), -max, max);
        setYRot(y);
        setYBodyRot(y);
        setYHeadRot(y);
    }

    private void walk(Vec3 dir, double speed) {
        // The direction is flattened before scaling. The existing vertical velocity is kept so
        // gravity still acts.
        Vec3 v = dir.multiply(1, 0, 1).normalize().scale(speed);
        Vec3 before = position();
        move(MoverType.SELF, new Vec3(v.x, getDeltaMovement().y, v.z));
        // Only the displacement after collision is counted, so a blocked step does not advance the
        // leg phase.
        walked += (float) position().subtract(before).multiply(1, 0, 1).length();
        entityData.set(WALKED, walked);
        // The step sound plays only on ticks where walk runs and tickCount is a multiple of 14.
        if (tickCount % 14 == 0) {
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.IRON_GOLEM_STEP,
                    SoundSource.HOSTILE, 2f, 0.45f);
        }
    }

    /**
     * Two gun points 9.1 up and 5.1 ahead, 1.1 to either side; side is the forward vector turned
     * 90 degrees flat. They are recomputed from the current yaw on each call.
     */
    public Vec3[] muzzles() {
        Vec3 fwd = Vec3.directionFromRotation(0f, getYRot());
        Vec3 side = new Vec3(-fwd.z, 0, fwd.x);
        Vec3 base = position().add(0, 9.1, 0).add(fwd.scale(5.1));
        return new Vec3[] {base.add(side.scale(1.1)), base.add(side.scale(-1.1))};
    }

    private void charging(ServerLevel level, Player t) {
        DustParticleOptions glow = new DustParticleOptions(new Vector3f(0.4f, 0.8f, 1f), 1.4f);
        for (Vec3 m : muzzles()) {
            level.sendParticles(glow, m.x, m.y, m.z, 3, 0.15, 0.15, 0.15, 0);
        }
        if (t != null) {
            turnToward(t.position(), 2f);
        }
        // The charge ends on this tick whatever happens. With no target it ends without firing,
        // and with one, each muzzle fires at the target's mid-height.
        if (animT >= CHARGE_T) {
            entityData.set(ANIM, IDLE);
            if (t != null) {
                for (Vec3 m : muzzles()) {
                    BulletEntity.fire(this, m, t.position().add(0, t.getBbHeight() * 0.5, 0),
                            2, 9f, 1.7, 0.25);
                }
                level.sendParticles(ParticleTypes.FLASH, muzzles()[0].x, muzzles()[0].y,
                        muzzles()[0].z, 1, 0, 0, 0, 0);
            }
        }
    }

    private void rearing(ServerLevel level) {
        // Every third tick a ring of 24 dust points, 15 degrees apart, marks the stomp's edge at
        // STOMP_R.
        if (animT % 3 == 0) {
            DustParticleOptions red =
                    new DustParticleOptions(new Vector3f(1f, 0.15f, 0.1f), 1.6f);
            for (int i = 0; i < 24; i++) {
                double ang = i * Math.PI * 2 / 24;
                level.sendParticles(red,
                        getX() + Math.cos(ang) * STOMP_R, getY() + 0.15,
                        getZ() + Math.sin(ang) * STOMP_R, 1, 0, 0, 0, 0);
            }
        }
        if (animT >= REAR_T) {
            entityData.set(ANIM, IDLE);
            level.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK,
                            Blocks.SNOW_BLOCK.defaultBlockState()),
                    getX(), getY() + 0.3, getZ(), 120, 3.0, 0.3, 3.0, 0.3);
            level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.5, getZ(),
                    3, 2.0, 0.2, 2.0, 0);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.HOSTILE, 2.5f, 0.5f);
            // The box reaches 5 blocks sideways and 3 up or down. The distance check uses the
            // player's own Y, so inside the box only horizontal distance decides a hit.
            for (Player p : level.getEntitiesOfClass(Player.class,
                    new AABB(position(), position()).inflate(STOMP_R, 3, STOMP_R),
                    player -> player.isAlive() && !player.isSpectator()
                            && !player.isCreative())) {
                double d = p.distanceToSqr(getX(), p.getY(), getZ());
                if (d > STOMP_R * STOMP_R) {
                    continue;
                }
                p.hurt(level.damageSources().mobAttack(this), 10f);
                Vec3 push = p.position().subtract(position()).multiply(1, 0, 1);
                // A player standing exactly on the centre has no direction, so they are pushed
                // along +X.
                push = push.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : push.normalize();
                p.setDeltaMovement(push.x * 1.4, 0.6, push.z * 1.4);
                // Marks the velocity to be sent to the client so the knockback shows.
                p.hurtMarked = true;
                if (p instanceof ServerPlayer sp) {
                    ScreenFx.shake(sp, 16, 0.8f);
                }
            }
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Client side only draws exhaust smoke and death smoke, and counts wind-up ticks.
        // Everything below runs on the server.
        if (level().isClientSide) {
            // Clients get no animT from the server, so they count it locally from the synced ANIM,
            // resetting while IDLE; windup reads this counter.
            animT = anim() == IDLE ? 0 : animT + 1;
            if (random.nextInt(3) == 0) {
                Vec3 back = position()
                        .add(Vec3.directionFromRotation(0f, getYRot()).scale(-2.6))
                        .add(0, 6, 0);
                level().addParticle(ParticleTypes.SMOKE, back.x, back.y, back.z, 0, 0.05, 0);
            }
            if (isDeadOrDying() && random.nextInt(2) == 0) {
                level().addParticle(ParticleTypes.LARGE_SMOKE,
                        getX() + random.nextGaussian(), getY() + 4,
                        getZ() + random.nextGaussian(), 0, 0.1, 0);
                level().addParticle(ParticleTypes.FLAME,
                        getX() + random.nextGaussian(), getY() + 4,
                        getZ() + random.nextGaussian(), 0, 0.05, 0);
            }
            return;
        }
        bar.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0f, 1f));
        // Every 10 ticks, players who left or changed level are pruned first. The list is copied
        // because removePlayer changes it. Then each player in this level is added or removed by
        // range.
        if (tickCount % 10 == 0) {
            for (ServerPlayer p : List.copyOf(bar.getPlayers())) {
                if (p.isRemoved() || p.level() != level()) {
                    bar.removePlayer(p);
                    barred.remove(p.getUUID());
                }
            }
            for (ServerPlayer p : ((ServerLevel) level()).players()) {
                boolean near = p.distanceToSqr(this) < 48 * 48 && isAlive() && engaged;
                if (near && barred.add(p.getUUID())) {
                    bar.addPlayer(p);
                } else if (!near && barred.remove(p.getUUID())) {
                    bar.removePlayer(p);
                }
            }
        }
    }

    @Override
    protected void tickDeath() {
        // It replaces the usual death handling: an explosion every 8 ticks, then at 40 ticks a
        // final blast, clearing the bar and removal on the server.
        deathTime++;
        if (!level().isClientSide && deathTime % 8 == 0
                && level() instanceof ServerLevel server) {
            server.sendParticles(ParticleTypes.EXPLOSION,
                    getX() + random.nextGaussian() * 1.5, getY() + 4,
                    getZ() + random.nextGaussian() * 1.5, 1, 0, 0, 0, 0);
            server.playSound(null, getX(), getY() + 4, getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE,
                    1.5f, 0.8f + random.nextFloat() * 0.3f);
        }
        if (deathTime >= 40 && !level().isClientSide && !isRemoved()) {
            if (level() instanceof ServerLevel server) {
                server.sendParticles(ParticleTypes.EXPLOSION_EMITTER, getX(), getY() + 4, getZ(),
                        2, 1, 1, 1, 0);
                server.playSound(null, getX(), getY() + 4, getZ(),
                        SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE,
                        4f, 0.5f);
            }
            bar.removeAllPlayers();
            remove(RemovalReason.KILLED);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean hit = super.hurt(source, amount);
        // An attacker is adopted only when there is no current target, so a hit never switches
        // targets.
        if (hit && source.getEntity() instanceof Player p && target == null) {
            hunt(p);
        }
        return hit;
    }

    @Override
    public void remove(RemovalReason reason) {
        // Clears the bar for any removal reason, not only death.
        bar.removeAllPlayers();
        super.remove(reason);
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double d) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // The walker is never written to disk, so the save hooks only defer to the superclass and
        // patrol posts are not kept.
        return false;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The render box is widened 4 blocks sideways and 2 vertically beyond the hitbox.
        return getBoundingBox().inflate(4, 2, 4);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
    }
}
