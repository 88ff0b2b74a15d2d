/*
 * Runs a flying sentry that, on each server tick, locks onto the nearest living survival-mode
 * player within 64 blocks, circles them through the flying move control and then calls fight for
 * melee, a held beam or aimed bolts. It is tied to a VisionEntity by UUID and discards itself once
 * that owner can't be found or is dead, unless it is marked as summoned and has no owner. Timers
 * are stored as tickCount deadlines, not countdowns, except the melee cooldown. The BEAM value is
 * synced so clients can see whom the beam is on. The sentry is never saved, drops no loot and ends
 * in its own spark-and-pop death.
 */
package com.melmelix.westview;

import com.melmelix.boss.MagicOrbEntity;
import com.melmelix.npc.Summoned;
import com.melmelix.power.BeamCut;

import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A flying Ultron sentry. Cheap, fast, rude: circles the player at
 * ~2.2 blocks, melees, and periodically either bolts the player or
 * holds a beam on them. Dies in sparks and a pop, with no loot.
 */
public class UltronSentryEntity extends Monster {

    /** Warm orange — the colour of its bolts. */
    public static final int ORANGE = 0xFF6A1E;
    public static final float HEALTH = 110f;

    /**
     * Holds the entity id of the beamed player, or -1; it starts at -1 and is reset to -1 whenever
     * no beam is held.
     */
    private static final EntityDataAccessor<Integer> BEAM =
        SynchedEntityData.defineId(UltronSentryEntity.class, EntityDataSerializers.INT);

    /**
     * Looked up in the server level each tick and never written to the save tag.
     */
    private UUID owner;
    private int nextBeam = 80;
    /**
     * Zero at spawn, so the sentry isn't beaming until fight sets a window.
     */
    private int beamUntil;
    private int nextBolt = 40;
    /**
     * Counts down once per fight call, so it only drains while there is a target.
     */
    private int attackCooldown;
    /** Orbit phase around the player; re-rolled periodically. */
    private float orbit;

    public UltronSentryEntity(EntityType<? extends UltronSentryEntity> type, Level level) {
        super(type, level);
        // A turn limit of 20 degrees, with hovering in place allowed, so the sentry doesn't sink
        // while idle.
        this.moveControl = new FlyingMoveControl(this, 20, true);
        this.setNoGravity(true);
        this.xpReward = 20;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, HEALTH)
            .add(Attributes.ATTACK_DAMAGE, 9)
            .add(Attributes.MOVEMENT_SPEED, 0.36)
            .add(Attributes.FLYING_SPEED, 0.45)
            .add(Attributes.ARMOR, 10)
            .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
            .add(Attributes.FOLLOW_RANGE, 64);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanOpenDoors(false);
        nav.setCanFloat(true);
        return nav;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(BEAM, -1);
    }

    public void bind(VisionEntity vision, int index) {
        this.owner = vision.getUUID();
        // Spreads sentries around the circle by quarter turns, e.g. index 1 starts at 1.57 rad and
        // index 2 at 3.14 rad.
        this.orbit = index * (Mth.HALF_PI);
    }

    /** Entity id of the player under the beam, or -1. */
    public int beamTarget() {
        return entityData.get(BEAM);
    }

    private VisionEntity owner() {
        return owner != null && level() instanceof ServerLevel sl
            && sl.getEntity(owner) instanceof VisionEntity v ? v : null;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        VisionEntity v = owner();
        // Without an owner the sentry stays only if it is marked as summoned; an unmarked,
        // ownerless one is discarded on its first tick.
        boolean alone = owner == null && Summoned.is(this);
        if (!alone && (v == null || !v.isAlive())) { discard(); return; }

        Player target = target();
        if (target == null) {
            // Clears the beam so clients stop drawing it while no one is in range.
            entityData.set(BEAM, -1);
            // idle: hold position
            getMoveControl().setWantedPosition(getX(), getY(), getZ(), 0.5);
            return;
        }
        setTarget(target);
        getLookControl().setLookAt(target, 30f, 30f);

        // re-roll orbit occasionally so they don't stack
        if (tickCount % 10 == 0) orbit += 0.4f + random.nextFloat() * 0.4f;
        // Example: orbit 0 and not beaming gives a point 2.2 blocks east and 0.8 up from the
        // player's feet; while beaming it is 7 out and 3.0 up, with sin(orbit * 0.7) adding up to
        // one block of bob.
        boolean beaming = beamUntil > tickCount;
        double d = beaming ? 7.0 : 2.2;
        Vec3 want = target.position().add(
            Mth.cos(orbit) * d,
            (beaming ? 3.0 : 0.8) + Mth.sin(orbit * 0.7f),
            Mth.sin(orbit) * d);
        getMoveControl().setWantedPosition(want.x, want.y, want.z, 1.0);

        // With no owner the damage multiplier is 1.
        fight(target, v == null ? 1f : v.power());
    }

    private Player target() {
        Player best = null;
        // Squared 64-block range; a player at exactly 64 blocks is skipped, and on a tie the first
        // player found wins.
        double bestD = 64 * 64;
        for (Player p : level().players()) {
            double d = p.distanceToSqr(this);
            if (d < bestD && p.isAlive() && !p.isSpectator() && !p.isCreative()) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    private void fight(Player target, float power) {
        if (attackCooldown > 0) attackCooldown--;
        boolean canSee = hasLineOfSight(target);

        // beam: occasional, only with line of sight
        if (tickCount >= nextBeam && canSee) {
            // Opens a 30-tick beam window and sets the next one 120 to 199 ticks away; both need
            // line of sight only at the start.
            beamUntil = tickCount + 30;
            nextBeam = tickCount + 120 + random.nextInt(80);
            level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 1.5f, 1.8f);
        }
        // Losing sight mid-window drops to the else branch, which clears BEAM, and the bolt there
        // also needs sight, so nothing fires until sight returns.
        if (beamUntil > tickCount && canSee) {
            entityData.set(BEAM, target.getId());
            // something in the beam's path can cut it off
            Vec3 eye = getEyePosition();
            var cut = BeamCut.intercept(level(), eye,
                target.position().add(0, target.getBbHeight() * 0.55, 0), this);
            // A null result means nothing cuts the beam; hitting on every fourth tick gives 7 or 8
            // hits of 3 × power in one window.
            if (cut == null && tickCount % 4 == 0) {
                // ignore iframes; the beam hits every 4 ticks
                target.invulnerableTime = 0;
                target.hurt(damageSources().indirectMagic(this, this), 3f * power);
            }
        } else {
            entityData.set(BEAM, -1);
            if (tickCount >= nextBolt && canSee) {
                nextBolt = tickCount + 40 + random.nextInt(30);
                // Leads the shot by four ticks of the player's current velocity, aimed one block
                // above the feet.
                Vec3 aim = target.position().add(0, 1, 0)
                    .add(target.getDeltaMovement().scale(4));
                MagicOrbEntity.shoot(this, aim, ORANGE, 0.45f, 6f * power, 1.1);
            }
        }

        // Melee reaches 3.2 blocks and then waits 22 fight calls.
        if (attackCooldown <= 0 && distanceToSqr(target) < 3.2 * 3.2) {
            doHurtTarget(target);
            attackCooldown = 22;
        }
    }

    // --- combat identity ---

    @Override
    public boolean hurt(DamageSource source, float amount) {
        boolean bypass = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
        // Only player-caused damage, or damage that bypasses invulnerability, can hurt it;
        // anything else is refused before health changes.
        if (!bypass && !(source.getEntity() instanceof Player)) return false;
        boolean hit = super.hurt(source, amount);
        // Sparks show only when the hit landed.
        if (hit && !level().isClientSide && level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                getX(), getY() + getBbHeight() * 0.6, getZ(), 6, 0.3, 0.5, 0.3, 0.2);
        }
        return hit;
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        boolean hit = super.doHurtTarget(target);
        if (hit && target instanceof LivingEntity) {
            level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.IRON_GOLEM_ATTACK, SoundSource.HOSTILE, 1.5f, 0.8f);
        }
        return hit;
    }

    @Override
    public void tick() {
        super.tick();
        // cap speed; on the client, trail little orange sparks
        Vec3 v = getDeltaMovement();
        double s = v.length();
        // Scales velocity down to length 0.6 keeping its direction, e.g. a speed of 0.9 is
        // multiplied by two thirds.
        if (s > 0.6) setDeltaMovement(v.scale(0.6 / s));
        // The trail is client-only and spawns on every other tick.
        if (level().isClientSide && tickCount % 2 == 0) {
            level().addParticle(new DustParticleOptions(
                    new Vector3f(1f, 0.45f, 0.12f), 0.9f),
                getX() + (random.nextDouble() - 0.5) * 0.4,
                getY() - 0.1,
                getZ() + (random.nextDouble() - 0.5) * 0.4,
                0, -0.05, 0);
        }
    }

    // --- death: sparks, then a pop, no loot ---

    @Override
    protected void tickDeath() {
        deathTime++;
        // The isRemoved guard stops the pop from repeating once remove has run; sparks come every
        // third tick and the pop at tick 20.
        if (level() instanceof ServerLevel sl && !isRemoved()) {
            if (deathTime % 3 == 0) {
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    getX(), getY() + getBbHeight() * 0.5, getZ(), 8, 0.4, 0.8, 0.4, 0.2);
            }
            if (deathTime >= 20) {
                sl.sendParticles(ParticleTypes.EXPLOSION,
                    getX(), getY() + getBbHeight() * 0.5, getZ(), 2, 0.3, 0.5, 0.3, 0);
                sl.sendParticles(new DustParticleOptions(
                        new Vector3f(0.35f, 0.36f, 0.4f), 1.5f),
                    getX(), getY() + getBbHeight() * 0.5, getZ(), 30, 0.4, 0.9, 0.4, 0);
                sl.playSound(null, getX(), getY(), getZ(),
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.5f, 1.2f);
                remove(RemovalReason.KILLED);
            }
        }
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    /**
     * Not written to disk, so the sentry does not come back after a reload.
     */
    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    protected boolean shouldDropLoot() { return false; }

    @Override
    public boolean canChangeDimensions(Level from, Level to) { return false; }

    /**
     * Adds nothing to the superclass tag; owner, orbit and timers are not stored.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); }
}
