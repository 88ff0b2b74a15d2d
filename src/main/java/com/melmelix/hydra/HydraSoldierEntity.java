package com.melmelix.hydra;

import com.melmelix.guns.Guns;
import com.melmelix.registry.ModItems;

import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A Hydra trooper armed with a rifle.
 *
 *  While calm it holds its post and watches the nearest player. Once roused it hunts the
 *  nearest player: closing to range, strafing, backing off when too close, breaking for
 *  cover when hurt, and firing leading shots under a shared squad fire discipline.
 *  Troopers are never saved and never despawn by distance.
 */
public class HydraSoldierEntity extends Monster {

    private static final EntityDataAccessor<Boolean> CALM =
        SynchedEntityData.defineId(HydraSoldierEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> AIMING =
        SynchedEntityData.defineId(HydraSoldierEntity.class, EntityDataSerializers.BOOLEAN);

    /** Tag used to recognize troopers. */
    public static final String TAG = "melmelix_hydra";

    /** World position where this trooper is posted. */
    private Vec3 post;

    /**
     * Tick on which this trooper may next fire. It starts at 30 so a new trooper waits before its
     * first shot.
     */
    private int nextShot = 30;

    /** Shared rifle platform and engagement doctrine for every trooper. */
    public static final float RIFLE_DAMAGE = 10.8F;
    /**
     * Per-trooper gap between shots is SHOT_MIN plus 0 to SHOT_SPREAD-1 ticks, which gives 24 to
     * 39 ticks.
     */
    public static final int SHOT_MIN = 24;
    public static final int SHOT_SPREAD = 16;
    public static final double AIM_SPREAD = 0.9;
    public static final double BOLT_SPEED = 2.6;
    /**
     * Base and minimum squad-wide gap in ticks between any two trooper shots.
     */
    public static final int SQUAD_GAP = 8;
    public static final int SQUAD_GAP_MIN = 4;

    /** One shared fire discipline for every trooper (world game-time). */
    private static long squadNext;
    private int strafeSide = 1, strafeFlip;
    private int coverUntil;
    private Vec3 cover;
    private Vec3 lastTargetPos;
    private Player lastTarget;
    private Vec3 targetVel = Vec3.ZERO;

    public HydraSoldierEntity(EntityType<? extends HydraSoldierEntity> type, Level level) {
        super(type, level);
        // The rifle never drops because its drop chance is 0, and persistence keeps the trooper
        // from despawning.
        this.setItemSlot(EquipmentSlot.MAINHAND, Guns.issue(ModItems.HYDRA_RIFLE.get(), this.random));
        this.setDropChance(EquipmentSlot.MAINHAND, 0f);
        this.setPersistenceRequired();
        this.xpReward = 10;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
            .add(Attributes.MAX_HEALTH, 48.0)
            .add(Attributes.ARMOR, 6.0)
            .add(Attributes.SCALE, 1.0)
            .add(Attributes.MOVEMENT_SPEED, 0.28)
            .add(Attributes.FOLLOW_RANGE, 48.0)
            .add(Attributes.ATTACK_DAMAGE, 2.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(CALM, true);   // calm troopers hold their post instead of fighting
        builder.define(AIMING, true); // rifle raised or lowered
    }

    public boolean calm() { return this.entityData.get(CALM); }

    public void setCalm(boolean calm) {
        this.entityData.set(CALM, calm);
        // Any change of calm state delays the first shot by 10 to 39 ticks, which stops an instant
        // volley on waking.
        this.nextShot = this.tickCount + 10 + this.random.nextInt(30);
    }

    public boolean aiming() { return this.entityData.get(AIMING); }

    /** Post this trooper to hold a world position. */
    public void post(Vec3 at) { this.post = at; }

    private Player nearest() {
        // Search limit of 48 blocks, matching FOLLOW_RANGE; the comparison uses squared distances.
        Player best = null; double bd = 48.0 * 48.0;
        for (Player p : this.level().players()) {
            double d = p.distanceToSqr(this);
            // Spectators, creative players and dead players are never chosen as targets.
            if (d < bd && p.isAlive() && !p.isSpectator() && !p.isCreative()) { bd = d; best = p; }
        }
        return best;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        Player target = nearest();

        // Without a rifle the trooper falls back to unarmed behaviour.
        if (!Guns.armed(this)) {
            this.entityData.set(AIMING, false);
            this.lastTargetPos = null;
            Guns.unarmed(this, this.calm() ? null : target);
            return;
        }

        // Calm: walk back to the post and stay there.
        if (this.calm()) {
            if (this.post != null && this.position().distanceToSqr(this.post) > 1.0) {
                if (this.tickCount % 10 == 0) {
                    this.getNavigation().moveTo(this.post.x, this.post.y, this.post.z, 1.3);
                }
            } else {
                this.getNavigation().stop();
            }
            // still watch the nearest player
            if (target != null) this.getLookControl().setLookAt(target, 30f, 30f);
            // A calm trooper only raises its rifle when it has no post or stands within 2 blocks
            // of it (distance squared below 4).
            this.entityData.set(AIMING, target != null
                && (this.post == null || this.position().distanceToSqr(this.post) < 4.0));
            this.lastTargetPos = null;
            return;
        }

        if (target == null) {
            this.entityData.set(AIMING, false);
            this.lastTargetPos = null;
            // With nobody in range, drift toward the squad's centre.
            if (this.tickCount % 40 == 0) {
                Vec3 squad = this.squadCentre(20.0);
                if (squad != null && this.position().distanceToSqr(squad) > 36.0) {
                    this.getNavigation().moveTo(squad.x, squad.y, squad.z, 1.0);
                }
            }
            return;
        }

        this.setTarget(target);
        this.getLookControl().setLookAt(target, 30f, 30f);
        this.entityData.set(AIMING, true);

        // Leading shots: track the target's smoothed velocity.
        Vec3 tp = target.position();
        if (this.lastTargetPos != null && target == this.lastTarget) {
            // Exponential smoothing of the per-tick displacement, weighting the newest step at
            // 0.4, which damps jitter from a single tick.
            this.targetVel = this.targetVel.scale(0.6).add(tp.subtract(this.lastTargetPos).scale(0.4));
        } else {
            this.targetVel = Vec3.ZERO;
        }
        this.lastTargetPos = tp;
        this.lastTarget = target;

        double d = this.distanceTo(target);
        boolean sees = this.hasLineOfSight(target);

        // Badly hurt troopers that were hit recently sometimes break for cover and hold it
        // for a while.
        if (this.cover != null && this.tickCount < this.coverUntil) {
            if (this.position().distanceToSqr(this.cover) > 1.5 && this.tickCount % 10 == 0) {
                this.getNavigation().moveTo(this.cover.x, this.cover.y, this.cover.z, 1.3);
            }
        } else {
            // Once the cover time runs out the spot is cleared, so a new one must be found before
            // the trooper takes cover again.
            this.cover = null;
            // Cover is only considered below half health and within 60 ticks of a hit by a mob;
            // the 1-in-40 roll keeps it rare.
            boolean hurting = this.getHealth() < this.getMaxHealth() * 0.5f
                && this.tickCount - this.getLastHurtByMobTimestamp() < 60;
            if (hurting && this.random.nextInt(40) == 0 && this.findCover(target)) {
                this.coverUntil = this.tickCount + 50 + this.random.nextInt(40);
            } else if (this.tickCount % 10 == 0) {
                // Advance when beyond 14 blocks or out of sight, retreat inside 6 blocks, and
                // strafe in between. Navigation is re-issued every 10 ticks.
                if (d > 14.0 || !sees) {
                    // Close in on the target, pulled slightly toward the squad's centre.
                    Vec3 squad = this.squadCentre(16.0);
                    // Aims 70% at the target and 30% at the squad centre, keeping troopers loosely
                    // grouped as they advance.
                    Vec3 go = squad == null ? tp : tp.scale(0.7).add(squad.scale(0.3));
                    this.getNavigation().moveTo(go.x, go.y, go.z, 1.15);
                } else if (d < 6.0) {
                    // Steps 6 blocks straight away from the target. normalize yields a zero vector
                    // if the positions coincide, and then the trooper stays put.
                    Vec3 away = this.position().subtract(tp).normalize().scale(6.0);
                    this.getNavigation().moveTo(this.getX() + away.x, this.getY(), this.getZ() + away.z, 1.2);
                } else {
                    // Engaged at range: strafe sideways, flipping direction now and then.
                    if (this.tickCount >= this.strafeFlip) {
                        this.strafeSide = -this.strafeSide;
                        this.strafeFlip = this.tickCount + 30 + this.random.nextInt(50);
                    }
                    Vec3 to = tp.subtract(this.position());
                    // Perpendicular to the direction toward the target in the horizontal plane, so
                    // the trooper circles at about the same range.
                    Vec3 side = new Vec3(-to.z, 0, to.x).normalize().scale(3.5 * this.strafeSide);
                    this.getNavigation().moveTo(this.getX() + side.x, this.getY(), this.getZ() + side.z, 1.15);
                }
            }
        }

        // Fire: per-trooper cadence plus the shared squad discipline (see squadMayFire).
        // Shots lead the target by its horizontal velocity over the bolt's flight time.
        if (sees && this.tickCount >= this.nextShot && d < 34.0 && this.squadMayFire()) {
            this.nextShot = this.tickCount + SHOT_MIN + this.random.nextInt(SHOT_SPREAD);
            // The shot starts 0.9 blocks ahead of the eyes along the look direction and 0.25 below
            // them, roughly at the rifle barrel.
            Vec3 muzzle = this.getEyePosition().add(this.getLookAngle().scale(0.9)).subtract(0, 0.25, 0);
            // Ticks the bolt needs to cover distance d, capped at 20. At d = 26 that is 10 ticks,
            // so the aim leads by ten ticks of horizontal velocity.
            double flight = Math.min(20.0, d / BOLT_SPEED);
            // Only horizontal velocity is led; the aim is raised to 60% of the target's height so
            // the shot lands near the torso.
            Vec3 aim = tp.add(this.targetVel.x * flight, 0, this.targetVel.z * flight)
                .add(0, target.getBbHeight() * 0.6, 0);
            BulletEntity.fire(this, muzzle, aim, 1, RIFLE_DAMAGE, BOLT_SPEED, AIM_SPREAD);
        }
    }

    /** Centre of live hydra troopers within r blocks (self excluded), or null if there are none. */
    private Vec3 squadCentre(double r) {
        // Only troopers inside a box inflated by r count, so corners of the box reach slightly
        // farther than r.
        List<HydraSoldierEntity> mates = this.level().getEntitiesOfClass(
            HydraSoldierEntity.class, this.getBoundingBox().inflate(r), m -> m != this && m.isAlive());
        if (mates.isEmpty()) return null;
        Vec3 sum = Vec3.ZERO;
        for (HydraSoldierEntity m : mates) sum = sum.add(m.position());
        return sum.scale(1.0 / mates.size());
    }

    /** Try a few random spots nearby for one with a block between it and the target. */
    private boolean findCover(Player target) {
        Vec3 eye = target.getEyePosition();
        for (int i = 0; i < 10; i++) {
            double a = this.random.nextDouble() * Math.PI * 2;
            // Candidates lie in a ring between 3 and 7 blocks from the trooper, at its current
            // height.
            double r = 3.0 + this.random.nextDouble() * 4.0;
            Vec3 at = new Vec3(this.getX() + Math.cos(a) * r, this.getY(), this.getZ() + Math.sin(a) * r);
            Vec3 head = at.add(0, this.getEyeHeight(), 0);
            BlockHitResult hit = this.level().clip(new ClipContext(
                head, eye, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // Both conditions are needed: the block must cut the line to the target's eyes, and
            // the spot must be reachable by navigation. A true result has already started the trip
            // there.
            if (hit.getType() == HitResult.Type.BLOCK
                && this.getNavigation().moveTo(at.x, at.y, at.z, 1.35)) {
                this.cover = at;
                return true;
            }
        }
        return false;
    }

    /**
     * All troopers share a single world fire interval. More players fighting nearby means
     * shorter gaps, from 8 ticks down to at least 4.
     */
    private boolean squadMayFire() {
        var level = this.level();
        long now = level.getGameTime();
        // reset a next-shot time that lies implausibly far in the future
        if (squadNext - now > 200) squadNext = now;
        // A trooper that is refused here keeps its own nextShot, so it tries again on its next
        // tick.
        if (now < squadNext) return false;
        long fighters = level.players().stream()
            .filter(p -> p.isAlive() && !p.isSpectator() && !p.isCreative() && p.distanceToSqr(this) < 48.0 * 48.0)
            .count();
        // Example: with 1 fighter the gap is 8 ticks; with 3 it is round(8 / 2.0) = 4; with 5 it
        // is round(8 / 3.0) = 3, raised to the floor of 4.
        squadNext = now + Math.max(4, Math.round(8.0 / (1.0 + 0.5 * Math.max(0, fighters - 1))));
        return true;
    }

    /** Vanish in a puff of blue dust. */
    public void vanish() {
        if (this.level() instanceof ServerLevel sl) {
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.4f, 0.8f, 1.0f), 1.4f),
                this.getX(), this.getY() + 1.0, this.getZ(), 24, 0.3, 0.7, 0.3, 0);
        }
        this.discard();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Hydra shooters don't hurt troopers.
        if (source.getEntity() != null && BulletEntity.hydra(source.getEntity())) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override public boolean removeWhenFarAway(double distance) { return false; }

    /**
     * Not saved at all, so post, cover and cadence state never need persisting.
     */
    @Override public boolean shouldBeSaved() { return false; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
    }
}
