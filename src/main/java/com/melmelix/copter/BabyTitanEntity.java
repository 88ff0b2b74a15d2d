/*
 * Companion mob tied to a pilot UUID. launch sets the owner, life and velocity, and every server
 * tick then checks the pilot, the life limit, the leash and the CopterAttack and Thanoscopter
 * registrations, calling poof on any failure. While IN_CART is true it falls with extra downward
 * pull until it lands or 120 ticks pass. hopOut then syncs the cart position, hits nearby hostiles
 * and picks a target. The client only watches IN_CART to time the cart's puff. Targeting, melee
 * and incoming damage consult CopterAttack to filter out the pilot's allies.
 */
package com.melmelix.copter;

import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A small titan launched from the Thanoscopter. It rides in its cart until it
 * lands, hops out with a shockwave, and then fights the pilot's enemies. It
 * vanishes when the pilot or the copter is gone, when it strays too far from the
 * pilot, or when its life runs out.
 */
public class BabyTitanEntity extends PathfinderMob {

    /**
     * Starts true, and only hopOut sets it false, so the client learns through sync when the titan
     * leaves the cart.
     */
    private static final EntityDataAccessor<Boolean> IN_CART =
            SynchedEntityData.defineId(BabyTitanEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Landing point written on the server in hopOut and read on the client to place the cart's
     * puff.
     */
    private static final EntityDataAccessor<Vector3f> CART_AT =
            SynchedEntityData.defineId(BabyTitanEntity.class, EntityDataSerializers.VECTOR3);

    /** Ticks after hopping out at which the empty cart puffs away on the client. */
    public static final int CART_STAYS = 30;
    /** Distance from the pilot beyond which it vanishes. */
    static final double LEASH = 80;

    /**
     * Stays null until launch. A titan with no owner finds no pilot and poofs on its first server
     * tick.
     */
    private UUID owner;
    /**
     * Compared directly against tickCount, so the default of 20 * 60 means 1200 ticks from spawn,
     * with cart time included. launch replaces it.
     */
    private int life = 20 * 60;
    /**
     * Set only on the client, to the tickCount at which IN_CART turned false, and -1 until then.
     */
    private int leftCartAt = -1;

    public BabyTitanEntity(EntityType<? extends BabyTitanEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        // Together with removeWhenFarAway returning false, this leaves removal entirely to the
        // checks in tick and to poof.
        this.setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 80)
                .add(Attributes.MOVEMENT_SPEED, 0.4)
                .add(Attributes.ATTACK_DAMAGE, 12)
                .add(Attributes.ATTACK_KNOCKBACK, 1.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.7)
                .add(Attributes.ARMOR, 12)
                .add(Attributes.FOLLOW_RANGE, 32)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(IN_CART, true);
        builder.define(CART_AT, new Vector3f());
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // The true flag keeps it chasing a target it cannot see. The overrides block the goal
        // entirely while inCart is true.
        goalSelector.addGoal(1, new MeleeAttackGoal(this, 1.35, true) {
            // No melee while it is still riding the cart.
            @Override
            public boolean canUse() {
                return !inCart() && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return !inCart() && super.canContinueToUse();
            }
        });
        goalSelector.addGoal(3, new RandomLookAroundGoal(this));
    }

    /**
     * Must run before the first server tick, or the missing owner causes a poof. life is an
     * absolute tickCount limit, not a span added to the current age.
     */
    void launch(ServerPlayer owner, Vec3 velocity, int life) {
        this.owner = owner.getUUID();
        this.life = life;
        setDeltaMovement(velocity);
    }

    public UUID ownerId() {
        return owner;
    }

    public boolean inCart() {
        return entityData.get(IN_CART);
    }

    public Vec3 cartAt() {
        return new Vec3(entityData.get(CART_AT));
    }

    /** Ticks since it hopped out of the cart (tracked on the client), or -1. */
    public int sinceCart() {
        // For example, leaving the cart at tick 100 gives 30 at tick 130, which equals CART_STAYS.
        return leftCartAt < 0 ? -1 : tickCount - leftCartAt;
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The leftCartAt < 0 test records only the first change to false, so a later resync does
        // not restart the cart timer.
        if (key.equals(IN_CART) && level().isClientSide && !inCart() && leftCartAt < 0) {
            leftCartAt = tickCount;
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // An equality test, so the twelve puffs fire on exactly one client tick.
            if (sinceCart() == CART_STAYS) {
                Vec3 c = cartAt();
                for (int i = 0; i < 12; i++) {
                    level().addParticle(ParticleTypes.POOF,
                            c.x + random.nextGaussian() * 0.4, c.y + 0.3, c.z + random.nextGaussian() * 0.4,
                            0, 0.03, 0);
                }
            }
            return;
        }
        ServerLevel level = (ServerLevel) level();
        ServerPlayer pilot = owner == null ? null : level.getServer().getPlayerList().getPlayer(owner);
        // LEASH * LEASH is 6400, which compares squared distances without a square root. The titan
        // also goes once CopterAttack no longer lists it as the pilot's baby, or once the pilot
        // has no Thanoscopter.
        if (pilot == null || pilot.level() != level || !pilot.isAlive()
                || tickCount > life || distanceToSqr(pilot) > LEASH * LEASH
                || CopterAttack.baby(owner) != this || Thanoscopter.of(owner) == null) {
            poof();
            return;
        }

        if (inCart()) {
            Vec3 v = getDeltaMovement();
            // Adds 0.06 of extra downward speed per tick and caps the fall at 1.6 per tick.
            setDeltaMovement(v.x, Math.max(v.y - 0.06, -1.6), v.z);
            if (tickCount % 2 == 0) {
                level.sendParticles(ParticleTypes.FIREWORK,
                        getX(), getY() + 0.2, getZ(), 1, 0.1, 0.1, 0.1, 0.01);
            }
            // The 120-tick cutoff makes it hop out even if it never touches ground, water or lava.
            if (onGround() || isInWater() || isInLava() || tickCount > 120) hopOut(level, pilot);
        } else {
            // Re-checks every 10 ticks and only replaces a target that is missing or no longer
            // passes valid.
            if (tickCount % 10 == 0) {
                LivingEntity t = getTarget();
                if (t == null || !valid(pilot, t)) setTarget(pick(pilot));
            }
            // With no target, every 20 ticks it walks back to the pilot if farther than 14 blocks
            // (196 squared).
            if (getTarget() == null && tickCount % 20 == 0 && distanceToSqr(pilot) > 14 * 14) {
                getNavigation().moveTo(pilot.getX(), pilot.getY(), pilot.getZ(), 1.2);
            }
        }
    }

    private void hopOut(ServerLevel level, ServerPlayer pilot) {
        // Written before IN_CART is cleared, so cartAt already holds the landing point whenever
        // inCart reads false.
        entityData.set(CART_AT, position().toVector3f());
        entityData.set(IN_CART, false);

        float yaw = getYRot() * Mth.DEG_TO_RAD;
        // (-sin, cos) of the yaw is the facing direction. At yaw 0 it hops 0.25 along +z and 0.55
        // up.
        setDeltaMovement(-Mth.sin(yaw) * 0.25, 0.55, Mth.cos(yaw) * 0.25);
        hasImpulse = true;

        level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.2, getZ(), 1, 0, 0, 0, 0);
        level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.1, getZ(),
                14, 0.8, 0.1, 0.8, 0.04);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.ANVIL_LAND,
                SoundSource.PLAYERS, 0.6f, 0.7f);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.PLAYER_ATTACK_STRONG,
                SoundSource.PLAYERS, 1.0f, 1.5f);

        // The shockwave reaches hostiles within 2.5 blocks of its box and deals a base of 6,
        // scaled for the pilot.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                getBoundingBox().inflate(2.5),
                candidate -> candidate != this && CopterAttack.hostile(pilot, candidate))) {
            e.hurt(damageSources().mobAttack(this), CopterAttack.scaled(pilot, 6));
            Vec3 out = e.position().subtract(position()).multiply(1, 0, 1);
            // Guards against normalizing a near-zero vector when a victim stands directly above,
            // which would give NaN. Such a victim only gets the upward push.
            out = out.lengthSqr() < 1.0e-4 ? Vec3.ZERO : out.normalize();
            e.setDeltaMovement(e.getDeltaMovement().add(out.x * 0.8, 0.35, out.z * 0.8));
            // Marks the victim so its new velocity is sent to clients.
            e.hurtMarked = true;
        }
        setTarget(pick(pilot));
    }

    private boolean valid(ServerPlayer pilot, LivingEntity t) {
        // A target is valid if it is alive, not this titan, in the same level, within 32 blocks
        // and hostile to the pilot.
        return t.isAlive() && t != this && t.level() == level()
                && t.distanceToSqr(this) < 32 * 32 && CopterAttack.hostile(pilot, t);
    }

    private LivingEntity pick(ServerPlayer pilot) {
        // Checks, in order: whoever last hurt the titan, whoever last hurt the pilot, and whatever
        // the pilot last hurt. The first valid one wins.
        for (LivingEntity t : new LivingEntity[]{getLastHurtByMob(), pilot.getLastHurtByMob(), pilot.getLastHurtMob()}) {
            if (t != null && valid(pilot, t)) return t;
        }
        LivingEntity best = null;
        double bd = Double.MAX_VALUE;
        // Falls back to the nearest valid Enemy, or mob targeting the pilot, within a 20-block
        // box. Returns null if none is found.
        for (LivingEntity e : level().getEntitiesOfClass(LivingEntity.class,
                new AABB(blockPosition()).inflate(20),
                candidate -> (candidate instanceof Enemy
                        || (candidate instanceof Mob m && m.getTarget() == pilot))
                        && valid(pilot, candidate))) {
            double d = e.distanceToSqr(this);
            if (d < bd) {
                bd = d;
                best = e;
            }
        }
        return best;
    }

    @Override
    public void setTarget(LivingEntity target) {
        // A null target always passes, so clearing the target never checks the pilot.
        if (target != null && !level().isClientSide && owner != null
                && level() instanceof ServerLevel sl) {
            ServerPlayer pilot = sl.getServer().getPlayerList().getPlayer(owner);
            // While the pilot is offline, any non-null target is refused.
            if (pilot == null || CopterAttack.ally(pilot, target)) return;
        }
        super.setTarget(target);
    }

    @Override
    public boolean doHurtTarget(Entity target) {
        // When the pilot cannot be found, the ally check is skipped and CopterAttack.scaled
        // receives a null pilot.
        ServerPlayer pilot = owner == null || !(level() instanceof ServerLevel sl)
                ? null : sl.getServer().getPlayerList().getPlayer(owner);
        if (pilot != null && CopterAttack.ally(pilot, target)) return false;
        float dmg = CopterAttack.scaled(pilot, (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        swing(InteractionHand.MAIN_HAND);
        boolean hit = target.hurt(damageSources().mobAttack(this), dmg);
        if (hit && target instanceof LivingEntity l) {
            float yaw = getYRot() * Mth.DEG_TO_RAD;
            // knockback pushes opposite the given vector, so (sin, -cos) sends the victim along
            // the titan's facing.
            l.knockback(0.6, Mth.sin(yaw), -Mth.cos(yaw));
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.SWEEP_ATTACK,
                        l.getX(), l.getY() + l.getBbHeight() * 0.5, l.getZ(), 1, 0, 0, 0, 0);
            }
            playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 0.9f, 1.3f);
        }
        return hit;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (owner != null && !level().isClientSide && level() instanceof ServerLevel sl) {
            ServerPlayer pilot = sl.getServer().getPlayerList().getPlayer(owner);
            Entity by = source.getEntity();
            // Only hits from the pilot's allies are ignored. Damage with no source entity still
            // applies.
            if (pilot != null && by != null && CopterAttack.ally(pilot, by)) return false;
        }
        return super.hurt(source, amount);
    }

    /** Removes it with a puff of smoke and tells {@link CopterAttack} it is gone. */
    void poof() {
        if (level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.6, getZ(),
                    20, 0.4, 0.5, 0.4, 0.03);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.FIRE_EXTINGUISH,
                    SoundSource.PLAYERS, 0.7f, 1.6f);
        }
        // Tells CopterAttack before discarding, while the titan is still the registered instance.
        if (owner != null) CopterAttack.babyGone(owner, this);
        discard();
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // poof runs right after the death handling and discards the entity at once, which also
        // clears its CopterAttack entry.
        if (!level().isClientSide) poof();
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // It can drop from the copter at up to 1.6 per tick without taking fall damage.
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Titans are never written to disk, so none survive a reload.
        return false; // never saved with the world
    }
}
