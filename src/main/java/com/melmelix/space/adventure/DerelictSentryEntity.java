package com.melmelix.space.adventure;

import com.melmelix.mischief.chitauri.ChitauriShotEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Derelict sentry — a stationary hostile turret that fires bolts through
 * {@link ChitauriShotEntity#fire}.
 *
 * <p>It sleeps folded until a visible player comes close, wakes (or wakes when
 * hurt), turns toward its target, charges for a moment, then fires. It folds
 * back up once no player has been nearby for a while.
 *
 * <p>Server-authoritative: target, charge and cooldown live server-side; the
 * synched fields (awake, charging, ancient) drive the client's unfold and
 * charge sparks. Tier, ancient and awake are persisted in NBT.
 */
public class DerelictSentryEntity extends Monster {

    private static final EntityDataAccessor<Boolean> AWAKE =
            SynchedEntityData.defineId(DerelictSentryEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> CHARGING =
            SynchedEntityData.defineId(DerelictSentryEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> ANCIENT =
            SynchedEntityData.defineId(DerelictSentryEntity.class, EntityDataSerializers.BOOLEAN);

    /** Wake when a player comes this close; an awake sentry looks for targets
     *  out to the full range. */
    public static final double WAKE = 15.0;
    public static final double RANGE = 28.0;
    /** Charge ticks before a bolt leaves the muzzle. */
    public static final int CHARGE = 14;

    private int tier = 1;
    private int cooldown = 40;
    /** 0 = folded, 12 = fully unfolded; the previous tick's value is kept for lerping. */
    private int unfold;
    private int unfoldO;
    private float turnYaw;
    private float turnPitch;

    public DerelictSentryEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setNoGravity(true);
        xpReward = 8;
    }

    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 24.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.FOLLOW_RANGE, RANGE);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(AWAKE, false);
        builder.define(CHARGING, 0);
        builder.define(ANCIENT, false);
    }

    /** Scales health and armour with tier; ancient sentries get extra health. */
    public void setTier(int tier, boolean ancient) {
        this.tier = Mth.clamp(tier, 1, 5);
        this.entityData.set(ANCIENT, ancient);
        AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            hp.setBaseValue(16.0 + this.tier * 8.0 + (ancient ? 20.0 : 0.0));
            setHealth(getMaxHealth());
        }
        AttributeInstance armour = getAttribute(Attributes.ARMOR);
        if (armour != null) armour.setBaseValue(4.0 + this.tier * 2.0);
    }

    public boolean awake() {
        return entityData.get(AWAKE);
    }

    public int charging() {
        return entityData.get(CHARGING);
    }

    public boolean ancient() {
        return entityData.get(ANCIENT);
    }

    /** The unfold amount this render frame — lerped and smoothstepped so the
     *  shell fans out rather than popping. */
    public float unfold(float partial) {
        // Divide by 12 to get 0..1, then smoothstep 3k²-2k³ so the shell eases at both ends.
        float k = Mth.lerp(partial, unfoldO, unfold) / 12.0f;
        return k * k * (3.0f - 2.0f * k);
    }

    @Override
    protected void registerGoals() {
        // No AI goals: targeting and firing are handled in tick().
    }

    @Override
    public void tick() {
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        // Gravity and motion are zeroed before super.tick so the base tick can't drift the turret.
        super.tick();
        unfoldO = unfold;
        // Moves one step a tick, so a full fold or unfold takes 12 ticks; unfoldO keeps the prior
        // value for unfold(partial).
        unfold = Mth.clamp(unfold + (awake() ? 1 : -1), 0, 12);

        if (level().isClientSide) {
            // Client only shows sparks from the synched CHARGING; all logic below is server-side.
            if (charging() > 0 && random.nextInt(2) == 0) {
                Vec3 m = muzzle();
                level().addParticle(ParticleTypes.ELECTRIC_SPARK, m.x, m.y, m.z, 0, 0, 0);
            }
            return;
        }

        LivingEntity target = getTarget();
        // Drops the target past RANGE, or when it dies or is in creative or spectator mode.
        if (target != null && (!target.isAlive() || distanceToSqr(target) > RANGE * RANGE
                || target instanceof Player p && (p.isCreative() || p.isSpectator()))) {
            target = null;
            setTarget(null);
        }
        // Search only every 10 ticks; a sleeping sentry looks out to WAKE, an awake one to RANGE.
        if (target == null && tickCount % 10 == 0) {
            Player p = level().getNearestPlayer(this, awake() ? RANGE : WAKE);
            if (p != null && !p.isCreative() && !p.isSpectator() && sees(p)) {
                setTarget(target = p);
                if (!awake()) {
                    entityData.set(AWAKE, true);
                    cooldown = 30; // give the unfold a beat before the first shot
                    sound(AdRegistry.SENTRY_WAKE.get(), 1.0f, 1.0f);
                }
            }
        }
        if (target == null) {
            // Fold back up once no player has been nearby for a while.
            if (awake() && tickCount % 200 == 0
                    && level().getNearestPlayer(this, RANGE + 14.0) == null) {
                entityData.set(AWAKE, false);
            }
            entityData.set(CHARGING, 0);
            return;
        }

        // Turn toward the target at a tier-scaled rate.
        Vec3 to = target.getEyePosition().subtract(getEyePosition());
        // Minus 90 converts atan2's angle from +x into entity yaw, where 0 faces +z.
        float wantYaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90.0f;
        float wantPitch = (float) (-Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG);
        // Tier 1 turns 6.5 degrees a tick, tier 5 12.5; pitch turns at 70% of that.
        float rate = 5.0f + tier * 1.5f;
        turnYaw = Mth.approachDegrees(turnYaw, wantYaw, rate);
        turnPitch = Mth.approachDegrees(turnPitch, wantPitch, rate * 0.7f);
        setYRot(turnYaw);
        yHeadRot = turnYaw;
        yBodyRot = turnYaw;
        setXRot(turnPitch);
        // Only yaw has to be within 6 degrees to start charging; pitch may still lag.
        boolean aimed = Math.abs(Mth.wrapDegrees(turnYaw - wantYaw)) < 6.0f;

        int c = charging();
        if (c > 0) {
            // CHARGING counts 1..CHARGE; the bolt fires on the tick the count reaches 14, 13 ticks
            // after charging starts.
            entityData.set(CHARGING, c + 1);
            if (c + 1 >= CHARGE) {
                entityData.set(CHARGING, 0);
                // Cooldown 49 ticks at tier 1 down to 21 at tier 5; the 18 floor is never hit for
                // tiers 1..5.
                cooldown = Math.max(18, 56 - tier * 7);
                // Sight is checked again at release; if blocked, the charge and cooldown are spent
                // without a shot.
                if (sees(target)) {
                    Vec3 m = muzzle();
                    // Damage scales with tier, plus a bonus for ancient sentries.
                    ChitauriShotEntity.fire(this, m,
                            target.getEyePosition().subtract(0.0, 0.3, 0.0),
                            0, 3.0f + tier * 1.2f + (ancient() ? 2.0f : 0.0f), 1.5, 0.9);
                    sound(AdRegistry.SENTRY_FIRE.get(), 1.2f, 0.9f + random.nextFloat() * 0.2f);
                }
            }
        } else if (--cooldown <= 0 && aimed && sees(target)) {
            entityData.set(CHARGING, 1);
            sound(SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.8f);
        }
    }

    private void sound(SoundEvent e, float vol, float pitch) {
        level().playSound(null, getX(), getY(), getZ(), e, SoundSource.HOSTILE, vol, pitch);
    }

    /** Where the bolt leaves the barrel, 3/4 of a block along the look vector. */
    public Vec3 muzzle() {
        Vec3 look = Vec3.directionFromRotation(getXRot(), yHeadRot);
        return getEyePosition().add(look.scale(0.75));
    }

    private boolean sees(LivingEntity e) {
        Vec3 from = getEyePosition();
        Vec3 to = e.getEyePosition();
        return level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this)).getType() == HitResult.Type.MISS;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Wakes only on a hit that landed, and only server-side.
        boolean hit = super.hurt(source, amount);
        if (hit && !level().isClientSide && !awake()) {
            entityData.set(AWAKE, true);
            cooldown = 20;
            sound(AdRegistry.SENTRY_WAKE.get(), 1.0f, 1.1f);
        }
        if (hit && level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    getX(), getY() + 0.5, getZ(), 6, 0.2, 0.2, 0.2, 0.2);
        }
        return hit;
    }

    // ── Audio ────────────────────────────────────────────────────────────────

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.IRON_GOLEM_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.GENERIC_EXPLODE.value();
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return null;
    }

    // ── Pushing & save data ─────────────────────────────────────────────────

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public void push(double x, double y, double z) {}

    @Override
    public void knockback(double strength, double x, double z) {}

    @Override
    public void travel(Vec3 input) {
        // Fixed in place: no movement.
    }

    @Override
    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("SentryTier", tier);
        tag.putBoolean("Ancient", ancient());
        tag.putBoolean("Awake", awake());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Clamped like setTier, but health and armour are not rebuilt here.
        tier = Mth.clamp(tag.getInt("SentryTier"), 1, 5);
        entityData.set(ANCIENT, tag.getBoolean("Ancient"));
        entityData.set(AWAKE, tag.getBoolean("Awake"));
        // Seed turnYaw from the saved rotation so a reload doesn't snap the turret back to 0.
        turnYaw = getYRot();
    }
}
