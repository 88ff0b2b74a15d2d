package com.melmelix.flashback.hellfire.ch6;

import com.melmelix.npc.Talker;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A chapter 6 boss driven by scene code: its kind, a synced action
 * with the tick it started, a rage scale, and a pathless glide. It
 * takes damage only from its foe, only while open, and each hit is
 * clamped to a share of its max health.
 */
public class Ch6BossEntity extends Mob implements Talker {

    // -- kinds ---------------------------------------------------------

    public static final int GRESSIL = 0;
    public static final int ABIGOR = 1;
    public static final int HOOK = 2;

    // -- gressil actions ----------------------------------------------

    public static final int G_IDLE = 0;
    public static final int G_WALK = 1;
    public static final int G_RISE = 2;
    public static final int G_SMASH = 3;
    public static final int G_SWEEP = 4;
    public static final int G_STOMP = 5;
    public static final int G_GRAB = 6;
    public static final int G_THROW = 7;
    public static final int G_CHARGE = 8;
    public static final int G_STAGGER = 9;
    public static final int G_ROAR = 10;
    public static final int G_BOUND = 11;
    public static final int G_BURN = 12;
    public static final int G_CRUMBLE = 13;
    public static final int G_HURL = 14;
    public static final int G_RECOIL = 15;

    // -- abigor actions ------------------------------------------------

    public static final int A_IDLE = 0;
    public static final int A_DASH = 1;
    public static final int A_GALE = 2;
    public static final int A_SLASH = 3;
    public static final int A_DIVE = 4;
    public static final int A_TAUNT = 5;
    public static final int A_STUN = 6;
    public static final int A_TRAPPED = 7;
    public static final int A_BURN = 8;
    public static final int A_DISSOLVE = 9;
    public static final int A_SUMMON = 10;
    public static final int A_FORM = 11;

    // -- sync data -----------------------------------------------------

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(Ch6BossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ACT =
            SynchedEntityData.defineId(Ch6BossEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Long> ACT_AT =
            SynchedEntityData.defineId(Ch6BossEntity.class, EntityDataSerializers.LONG);
    /** The rage scale, clamped to 0-2. */
    private static final EntityDataAccessor<Float> RAGE =
            SynchedEntityData.defineId(Ch6BossEntity.class, EntityDataSerializers.FLOAT);

    // -- runtime -------------------------------------------------------

    /** Whose fight this is — only they can damage it. */
    public UUID foe;
    /** Whether the boss can currently be damaged. */
    public boolean open;
    /** Set once a hit would have taken the boss to 1 health or
        below; from then on it takes no more damage. */
    public boolean spent;
    /** Damaging hits taken from the foe. */
    public int hits;
    /** Any one hit deals between these fractions of max health. */
    public float minShare = 1f / 34f, maxShare = 1f / 16f;
    /** A server-side glide target, eased in tick(). */
    private Vec3 glide;
    private double glideSpeed;
    /** Render-side pose state. */
    public float[] poseWas, poseNow;
    public long actSeen = Long.MIN_VALUE;
    /** Render-side state. */
    public float funnel, funnelAt;

    public Ch6BossEntity(EntityType<? extends Ch6BossEntity> type, Level level) {
        super(type, level);
        // The boss is scene-driven and must not despawn mid-fight.
        setPersistenceRequired();
        this.noCulling = true;
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 300.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0) // placed, not walked
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 0.0)
                .add(Attributes.FOLLOW_RANGE, 64.0)
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(KIND, GRESSIL);
        // A_IDLE and G_IDLE are both 0, so the default means idle for every kind.
        builder.define(ACT, A_IDLE);
        builder.define(ACT_AT, 0L);
        builder.define(RAGE, 0.3f);
    }

    /** No goals: the scene code drives the boss. */
    @Override
    protected void registerGoals() {}

    public Ch6BossEntity kind(int kind) {
        entityData.set(KIND, kind);
        // Abigor and hook float, and the hitbox depends on the kind, so both have to change with
        // it.
        setNoGravity(kind != GRESSIL); // only gressil is subject to gravity
        refreshDimensions();
        return this;
    }

    public int kind() { return entityData.get(KIND); }

    /** The size depends on the kind, so it is re-derived whenever
        the synced kind changes. */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients only learn the kind through sync, so they re-derive the size here as well.
        if (KIND.equals(key)) refreshDimensions();
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Any kind other than abigor or hook gets the gressil size.
        return kind() == ABIGOR ? EntityDimensions.scalable(0.95f, 2.45f)
                : kind() == HOOK ? EntityDimensions.scalable(3f, 2.6f)
                : EntityDimensions.scalable(1.1f, 2.65f);
    }

    // -- action registry ------------------------------------------------

    public int act() { return entityData.get(ACT); }

    /** Ticks into the current action, plus the partial tick. */
    public float actAge(float partial) {
        // Uses the local clock, so on a client the age depends on its game time matching the
        // server's.
        return (level().getGameTime() - entityData.get(ACT_AT)) + partial;
    }

    public long actAt() { return entityData.get(ACT_AT); }

    public void act(int act) {
        entityData.set(ACT, act);
        // The game time lets clients work out the action age themselves without a per-tick sync.
        entityData.set(ACT_AT, level().getGameTime());
    }

    /** The rage scale, 0-2. */
    public float rage() { return entityData.get(RAGE); }

    public void rage(float r) { entityData.set(RAGE, net.minecraft.util.Mth.clamp(r, 0f, 2f)); }

    /** Set yaw, head and body to face a world point; does nothing
        when the point is almost straight above or below. */
    public void face(Vec3 at) {
        double dx = at.x - getX(), dz = at.z - getZ();
        // A target within 0.01 blocks horizontally gives no usable angle, so the current facing
        // stays.
        if (dx * dx + dz * dz < 1e-4) return;
        // atan2 is measured from +x; subtracting 90 turns it into Minecraft yaw, where 0 faces +z.
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
        setYRot(yaw);
        yHeadRot = yaw;
        yBodyRot = yaw;
    }

    /** Turn toward a world point by at most {@code step} degrees
        per call. */
    public void turnTo(Vec3 at, float step) {
        double dx = at.x - getX(), dz = at.z - getZ();
        float want = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90);
        // wrapDegrees takes the short way round: from 170 to -170 it turns +20, not -340.
        float cur = getYRot() + net.minecraft.util.Mth.clamp(
                net.minecraft.util.Mth.wrapDegrees(want - getYRot()), -step, step);
        setYRot(cur);
        yHeadRot = cur;
        yBodyRot = cur;
    }

    // -- pathless glide ---------------------------------------------------

    /** Ease toward a world point at {@code speed} blocks per tick. */
    public void glideTo(Vec3 to, double speed) { glide = to; glideSpeed = speed; }

    public boolean gliding() { return glide != null; }

    /** Place the boss, point it, and cancel any glide. */
    public void place(Vec3 at, float yaw) {
        glide = null;
        // moveTo also resets the previous position, so clients see a jump rather than a slide.
        moveTo(at.x, at.y, at.z, yaw, 0f);
        // Setting the old rotations too keeps the renderer from blending out of the former facing.
        yHeadRotO = yaw; yBodyRotO = yaw; yHeadRot = yaw; yBodyRot = yaw;
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        // Fire immunity does not stop ignition, so the flames are put out every tick.
        clearFire(); // never stays lit
        if (glide != null) {
            Vec3 d = glide.subtract(position());
            // gressil glides in x/z only and keeps its own vertical
            // motion; the airborne kinds get the full 3-D pull
            if (kind() == GRESSIL) d = new Vec3(d.x, 0, d.z);
            double len = d.length();
            // The 0.05 floor also ends a glide when glideSpeed is 0 or less, which would otherwise
            // never arrive.
            if (len <= glideSpeed || len < 0.05) {
                if (kind() != GRESSIL) setPos(glide.x, glide.y, glide.z);
                else setPos(glide.x, getY(), glide.z);
                // Gressil keeps its vertical speed on arrival so gravity carries on; the airborne
                // kinds stop dead.
                setDeltaMovement(kind() == GRESSIL ? new Vec3(0, getDeltaMovement().y, 0) : Vec3.ZERO);
                glide = null;
            } else {
                Vec3 v = d.scale(glideSpeed / len);
                // This sets velocity instead of position, so the move is applied by super.tick()
                // on the next tick and collides with blocks.
                setDeltaMovement(kind() == GRESSIL ? new Vec3(v.x, getDeltaMovement().y, v.z) : v);
            }
        } else if (kind() != GRESSIL) {
            // Airborne kinds have no gravity, so zeroing the velocity pins them where they were
            // placed.
            setDeltaMovement(Vec3.ZERO); // held in place in the air
        } else {
            // no horizontal drift; gravity keeps the y
            setDeltaMovement(0, getDeltaMovement().y, 0);
        }
    }

    @Override
    protected void customServerAiStep() { }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // only the foe can hurt an open, unspent boss; each hit is
        // clamped to a share of max health, and the hit that would
        // take it to 1 or below spends it instead
        if (!level().isClientSide && open && !spent) {
            Entity by = source.getEntity();
            // Only a player whose UUID matches foe gets through; mobs, projectiles without a
            // player owner and a null foe all deal nothing.
            if (by instanceof net.minecraft.server.level.ServerPlayer p
                    && foe != null && foe.equals(p.getUUID())) {
                float max = getMaxHealth();
                // With 300 max health and the default shares, a hit deals between about 8.8 and
                // 18.75, whatever the raw amount.
                float dmg = net.minecraft.util.Mth.clamp(amount, max * minShare, max * maxShare);
                // The spending hit skips super.hurt, so health stops at exactly 1 and the boss
                // never dies through this path.
                if (getHealth() - dmg <= 1f) {
                    setHealth(1f);
                    spent = true;
                    // The spending hit counts toward hits even though no damage is applied.
                    hits++;
                    hurtMarked = true;
                    // Event 2 plays the client hurt effect that super.hurt would have sent.
                    level().broadcastEntityEvent(this, (byte) 2);
                    return true;
                }
                boolean took = super.hurt(source, dmg);
                if (took) hits++;
                return took;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // Being closed or spent also blocks damage here, so paths other than hurt (fire, fall,
        // void-free checks) are covered too.
        return !open || spent
                || source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypeTags.IS_FALL)
                || super.isInvulnerableTo(source);
    }

    @Override
    public void knockback(double strength, double x, double z) { }

    @Override
    public boolean isPushable() { return false; }

    @Override
    protected void doPush(Entity entity) { }

    @Override
    public void push(double x, double y, double z) { }

    @Override
    public boolean fireImmune() { return true; }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public boolean canChangeDimensions(Level from, Level to) { return false; }

    @Override
    public boolean canBeLeashed() { return false; }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
        return kind() == ABIGOR ? SoundEvents.BREEZE_HURT : SoundEvents.IRON_GOLEM_HURT;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return kind() == ABIGOR ? SoundEvents.BREEZE_DEATH : SoundEvents.IRON_GOLEM_DEATH;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() {
        return null;
    }

    @Override
    protected float getSoundVolume() { return 2f; }

    public float getVoicePitch() { return kind() == ABIGOR ? 0.8f : 0.5f; }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) { }

    @Override
    public Component getName() {
        return Component.translatable(kind() == ABIGOR
                ? "entity.melmelix.hf_abigor" : "entity.melmelix.hf_gressil");
    }

    @Override
    public Component speakerName() { return getName(); }

    @Override
    public void choose(net.minecraft.server.level.ServerPlayer player, int option) {
        com.melmelix.flashback.hellfire.story.StoryPerson.hook.chose(player, null, option);
    }

    @Override
    public void skipDialogue(net.minecraft.server.level.ServerPlayer player) {
        com.melmelix.flashback.hellfire.story.StoryPerson.hook.skipped(player, null);
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // Everything below only spawns particles, which exist on the client alone.
        if (!level().isClientSide) return;
        int act = act();
        if (kind() == HOOK) return; // no particles for the hook
        if (kind() == ABIGOR) {
            // swirling cloud around the body, except while dissolving
            if (act != A_DISSOLVE && random.nextFloat() < 0.5f) {
                double a = random.nextDouble() * Math.PI * 2, r = 0.5 + random.nextDouble() * 0.8;
                level().addParticle(ParticleTypes.CLOUD,
                        getX() + Math.cos(a) * r, getY() + random.nextDouble() * 2.2, getZ() + Math.sin(a) * r,
                        -Math.sin(a) * 0.12, 0.02, Math.cos(a) * 0.12);
            }
            // sparks, more frequent with rage
            if (random.nextFloat() < 0.12f * (1f + rage()))
                level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                        getX() + (random.nextDouble() - .5) * 1.6, getY() + 1 + random.nextDouble() * 1.8,
                        getZ() + (random.nextDouble() - .5) * 1.6, 0, 0, 0);
            // flames while trapped or burning
            if (act == A_TRAPPED || act == A_BURN) for (int i = 0; i < 3; i++)
                level().addParticle(ParticleTypes.FLAME,
                        getX() + (random.nextDouble() - .5) * 1.8, getY() + random.nextDouble() * 3,
                        getZ() + (random.nextDouble() - .5) * 1.8, 0, 0.08, 0);
            return;
        }
        // gressil: smoke at the feet while walking or charging, lava
        // drips scaled by rage
        if ((act == G_WALK || act == G_CHARGE) && random.nextFloat() < 0.6f)
            level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    getX() + (random.nextDouble() - .5) * 2.6, getY() + 0.1,
                    getZ() + (random.nextDouble() - .5) * 2.6, 0, 0.01, 0);
        // Lava drip chance runs from 0.1 at rage 0 to 0.5 at rage 2.
        if (random.nextFloat() < 0.1f + 0.2f * rage())
            level().addParticle(ParticleTypes.LAVA,
                    getX() + (random.nextDouble() - .5) * 2.4, getY() + 1.5 + random.nextDouble() * 3,
                    getZ() + (random.nextDouble() - .5) * 2.4, 0, 0, 0);
        // flames (every third a soul flame) while bound, burning or
        // crumbling, heaviest while burning; ash while crumbling
        if (act == G_BURN || act == G_BOUND || act == G_CRUMBLE) {
            int n = act == G_BURN ? 8 : 3;
            for (int i = 0; i < n; i++)
                level().addParticle(i % 3 == 0 ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.FLAME,
                        getX() + (random.nextDouble() - .5) * 3.2, getY() + random.nextDouble() * 5,
                        getZ() + (random.nextDouble() - .5) * 3.2, 0, 0.06 + random.nextDouble() * 0.08, 0);
            if (act == G_CRUMBLE) for (int i = 0; i < 6; i++)
                level().addParticle(ParticleTypes.WHITE_ASH,
                        getX() + (random.nextDouble() - .5) * 4, getY() + random.nextDouble() * 4.5,
                        getZ() + (random.nextDouble() - .5) * 4, 0, 0, 0);
        }
    }
}
