package com.melmelix.space.combat;

import com.melmelix.space.ship.SpaceshipEntity;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * A hostile ship — a pirate gunboat, a Kree warship, a Chitauri raider. It is flown by
 * {@link HostileBrain} rather than a pilot.
 */
public class HostileShipEntity extends Entity implements SpaceTarget {

    /**
     * Synced so the client can size, tint and flash the ship; the ordinal indexes HostileKind, so
     * reordering that enum changes what existing ships are.
     */
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(HostileShipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> HEALTH =
            SynchedEntityData.defineId(HostileShipEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SHIELD =
            SynchedEntityData.defineId(HostileShipEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Byte> FLAGS =
            SynchedEntityData.defineId(HostileShipEntity.class, EntityDataSerializers.BYTE);

    /** Entity id of the ship this one has acquired, or -1. */
    private static final EntityDataAccessor<Integer> TARGET =
            SynchedEntityData.defineId(HostileShipEntity.class, EntityDataSerializers.INT);

    /** Ticks of hull damage-flash left. */
    private static final EntityDataAccessor<Integer> HURT =
            SynchedEntityData.defineId(HostileShipEntity.class, EntityDataSerializers.INT);
    /** Ticks of shield damage-flash left; positive means the last hit struck the shield. */
    private static final EntityDataAccessor<Integer> SHIELD_HIT =
            SynchedEntityData.defineId(HostileShipEntity.class, EntityDataSerializers.INT);

    /**
     * Bit masks packed into the FLAGS byte; a new flag must fit below 0x100 or the byte cast in
     * setFlag drops it.
     */
    public static final int BOOST = 0x01;
    public static final int DYING = 0x02;
    public static final int LOCKING = 0x04;
    public static final int CHARGING = 0x08;
    /** Set while the ship is still in its warp-in burst. */
    public static final int WARP = 0x10;

    /** Ticks after its last hit before a ship's shields begin to knit back. */
    static final int SHIELD_DELAY = 80;

    /** Ticks the warp-in streak burst plays over. */
    static final int WARP_TICKS = 24;

    /** Hooks wired by client code. */
    public static volatile CombatHooks clientHooks;

    /**
     * Built before the constructor body runs, so the brain holds this ship from the start and
     * exists on both sides even though only the server ticks it.
     */
    final HostileBrain brain = new HostileBrain(this);

    Squad squad;
    int slot;
    float skill = 0.8F;

    private double speedNow;
    /**
     * Starts well past SHIELD_DELAY so a fresh ship counts as long unhit.
     */
    private int sinceHit = 1000;
    private int dyingTicks;
    /** Counts down the warp-in streak; the {@link #WARP} flag is cleared when it reaches 0. */
    private int warpTicks;
    private int bumpCd;
    @Nullable
    private ServerPlayer killer;
    /** True once the ship has folded away ({@link #warpOut()}) — drop nothing. */
    private boolean noLoot;

    /** Client-side roll, eased. */
    private float bank, bankO;
    /** Client: accumulated tumble spin while dying. */
    private float tumble, tumbleO;
    /** Client-side interpolation target. */
    private int lerpSteps;
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot;

    /**
     * Left with no gravity because the only motion is the move along the nose in tick.
     */
    public HostileShipEntity(EntityType<? extends HostileShipEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        blocksBuilding = false;
    }

    /** Spawn one at {@code at}, heading {@code facing}. The brain takes over next tick. */
    public static HostileShipEntity create(ServerLevel level, HostileKind kind, Vec3 at, Vec3 facing) {
        HostileShipEntity e = new HostileShipEntity(CombatRegistry.HOSTILE.get(), level);
        // KIND has to be set before refreshDimensions, because getDimensions reads the kind.
        e.entityData.set(KIND, kind.ordinal());
        e.entityData.set(HEALTH, kind.hull);
        e.entityData.set(SHIELD, kind.shield);
        e.refreshDimensions();
        float[] h = angles(facing);
        // The entity position is the bottom of the box, so dropping by half the height puts the
        // ship's centre on at.
        e.moveTo(at.x, at.y - kind.height * 0.5, at.z, h[0], h[1]);
        // Gives a skill between 0.55 and 1.0.
        e.skill = 0.55F + level.random.nextFloat() * 0.45F;
        // Warp in rather than sit there: it streaks in for WARP_TICKS.
        e.speedNow = kind.speed * 0.6;
        e.warpTicks = WARP_TICKS;
        e.setFlag(WARP, true);
        return e;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, 0);
        builder.define(HEALTH, 1.0F);
        builder.define(SHIELD, 0.0F);
        builder.define(FLAGS, (byte) 0);
        builder.define(TARGET, -1);
        builder.define(HURT, 0);
        builder.define(SHIELD_HIT, 0);
    }

    /**
     * Clients learn the kind only through this sync, so the box is resized here; without it they
     * keep the size of kind 0.
     */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (KIND.equals(key)) refreshDimensions();
    }

    /**
     * Nothing is saved, so a reload gives a ship with the defaults from defineSynchedData.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    // ---- reads -----------------------------------------------------------------------------------

    public HostileKind kind() {
        return HostileKind.byOrdinal(entityData.get(KIND));
    }

    @Override
    public Faction faction() {
        return kind().faction;
    }

    public float health() {
        return entityData.get(HEALTH);
    }

    public float shield() {
        return entityData.get(SHIELD);
    }

    @Override
    public float hullFraction() {
        // A health of 5 on a hull of 20 gives 0.25.
        return Mth.clamp(health() / kind().hull, 0F, 1F);
    }

    @Override
    public float shieldFraction() {
        float max = kind().shield;
        // A kind with no shield gives 0 rather than dividing by zero.
        return max <= 0 ? 0F : Mth.clamp(shield() / max, 0F, 1F);
    }

    public boolean flag(int f) {
        return (entityData.get(FLAGS) & f) != 0;
    }

    void setFlag(int f, boolean on) {
        byte b = entityData.get(FLAGS);
        // Writes only on a real change, so the flags are not re-sent every tick.
        byte n = (byte) (on ? b | f : b & ~f);
        if (n != b) entityData.set(FLAGS, n);
    }

    public boolean dying() {
        return flag(DYING);
    }

    /** Entity id of the locked target, or -1. */
    public int targetId() {
        return entityData.get(TARGET);
    }

    void setTarget(@Nullable Entity e) {
        int id = e == null ? -1 : e.getId();
        if (id != entityData.get(TARGET)) entityData.set(TARGET, id);
    }

    public int hurtTime() {
        return entityData.get(HURT);
    }

    public int shieldFlash() {
        return entityData.get(SHIELD_HIT);
    }

    public Squad squad() {
        return squad;
    }

    double speedNow() {
        return speedNow;
    }

    // ---- frames ----------------------------------------------------------------------------------

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        HostileKind k = kind();
        return EntityDimensions.scalable(k.width, k.height);
    }

    @Override
    protected net.minecraft.network.chat.Component getTypeName() {
        return net.minecraft.network.chat.Component.translatable(kind().langKey());
    }

    public Vec3 centre() {
        return position().add(0, getBbHeight() * 0.5, 0);
    }

    public Vec3 forward() {
        return calculateViewVector(getXRot(), getYRot());
    }

    /** Model-space point → world, using the ship rotation transform. */
    public Vec3 local(double right, double up, double forward) {
        // Forward is negated because the model's nose points along -z before rotation.
        Vector3f v = new Vector3f((float) right, (float) up, (float) -forward);
        SpaceshipEntity.rotation(getYRot(), getXRot(), 0f).transform(v);
        return centre().add(v.x, v.y, v.z);
    }

    /** (yaw, pitch) for a heading — the inverse of {@link #calculateViewVector}. */
    static float[] angles(Vec3 d) {
        // Turns a heading into yaw and pitch; the constant converts radians to degrees. (0,0,1)
        // gives yaw 0 and pitch 0, and (-1,0,0) gives yaw 90.
        double h = Math.sqrt(d.x * d.x + d.z * d.z);
        return new float[]{
                (float) (Mth.atan2(-d.x, d.z) * 57.2957763671875),
                (float) (-Mth.atan2(d.y, h) * 57.2957763671875)
        };
    }

    /** Render roll, degrees — eased, off the observed yaw rate. */
    public float bank(float partial) {
        return Mth.lerp(partial, bankO, bank);
    }

    /** Render tumble, degrees — the kill spin. */
    public float tumble(float partial) {
        return Mth.lerp(partial, tumbleO, tumble);
    }

    /** 1→0 progress of the warp-in streak, or 0 once it has arrived. */
    public float warp(float partial) {
        if (!flag(WARP)) return 0f;
        // Counts by tickCount, so it eases from 1 to 0 over the first WARP_TICKS ticks after the
        // entity was made on this side.
        return Mth.clamp(1f - (tickCount + partial) / (float) WARP_TICKS, 0f, 1f);
    }

    // ---- server tick -----------------------------------------------------------------------------

    @Override
    public void tick() {
        // Yaw is taken before super.tick so the client can bank by how much it turned this tick.
        float yaw0 = getYRot();
        super.tick();

        if (level().isClientSide) {
            clientTick(yaw0);
            return;
        }

        ServerLevel level = (ServerLevel) level();
        if (entityData.get(HURT) > 0) entityData.set(HURT, entityData.get(HURT) - 1);
        if (entityData.get(SHIELD_HIT) > 0) entityData.set(SHIELD_HIT, entityData.get(SHIELD_HIT) - 1);

        // The pre-decrement clears WARP on exactly the tick the count reaches 0, and only once.
        if (warpTicks > 0 && --warpTicks == 0) setFlag(WARP, false);
        if (bumpCd > 0) bumpCd--;

        // A dying ship skips shield regen, the brain and normal steering.
        if (dying()) {
            dyingTick(level);
            return;
        }

        HostileKind k = kind();
        sinceHit++;
        // Shields grow back by shieldRate per tick only after SHIELD_DELAY ticks with no hit, and
        // never past the kind's maximum.
        if (k.shield > 0 && sinceHit > SHIELD_DELAY && shield() < k.shield) {
            entityData.set(SHIELD, Math.min(k.shield, shield() + k.shieldRate));
        }

        brain.tick(level);
        // Without this return a ship the brain removed would still move and bump this tick.
        if (isRemoved()) return; // the brain may have removed it

        // Drive the hull along its own nose.
        Vec3 v = forward().scale(speedNow);
        setDeltaMovement(v);
        move(MoverType.SELF, v);

        // On hitting the world: bleed speed off, let the brain react, and take damage.
        if ((horizontalCollision || verticalCollision) && bumpCd == 0) {
            bumpCd = 20;
            speedNow *= 0.25;
            brain.bumped();
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + getBbHeight() * 0.5,
                    getZ(), 8, 0.5, 0.5, 0.5, 0.2);
            // The scrape has no source, so it never credits a killer. On a 100 hull it deals 12
            // before shields.
            damage(k.hull * 0.08F + 4F, null);
        }
    }

    /**
     * Slew the heading toward {@code want}, turning at most the kind's turn rate (scaled) per
     * call, and ease the speed toward {@code wantSpeed}.
     */
    void steer(Vec3 want, double wantSpeed, float surge) {
        HostileKind k = kind();

        Vec3 f = forward();
        // A near-zero want leaves the heading as it is but still adjusts speed.
        if (want.lengthSqr() > 1.0E-8) {
            want = want.normalize();
            // Clamped because rounding can push the dot product just past ±1, and acos would then
            // give NaN.
            double dot = Mth.clamp(f.dot(want), -1.0, 1.0);
            double angle = Math.toDegrees(Math.acos(dot));
            double maxTurn = k.turn * surge;
            // Snaps to want when it is within this call's turn budget; otherwise it rotates by
            // exactly maxTurn.
            if (angle <= maxTurn) {
                f = want;
            } else {
                Vec3 axis = f.cross(want);
                if (axis.lengthSqr() < 1.0E-8) {
                    // Parallel headings: pick a fallback axis rather than a degenerate one.
                    axis = f.cross(new Vec3(0, 1, 0));
                    if (axis.lengthSqr() < 1.0E-8) axis = new Vec3(1, 0, 0);
                }
                axis = axis.normalize();
                Vector3f v = new Vector3f((float) f.x, (float) f.y, (float) f.z)
                        .rotate(new Quaternionf().rotationAxis(
                                (float) Math.toRadians(maxTurn), (float) axis.x, (float) axis.y, (float) axis.z));
                f = new Vec3(v.x, v.y, v.z);
            }

            float[] h = angles(f);
            setYRot(h[0]);
            // Pitch stops short of ±90 so yaw stays defined.
            setXRot(Mth.clamp(h[1], -89F, 89F));
        }

        // Speed rises and falls at the kind's accel. BOOST is lit while it is actually going fast.
        double dv = wantSpeed - speedNow;
        // Slows 1.6 times faster than it speeds up.
        speedNow += Mth.clamp(dv, -k.accel * 1.6, k.accel);
        // Lit only above 108% of cruise speed, so holding cruise does not light it.
        setFlag(BOOST, speedNow > k.speed * 1.08);
    }

    // ---- client interpolation + render roll ------------------------------------------------------

    private void clientTick(float yaw0) {
        bankO = bank;
        tumbleO = tumble;
        if (lerpSteps > 0) {
            lerpPositionAndRotationStep(lerpSteps, lerpX, lerpY, lerpZ, lerpYRot, lerpXRot);
            lerpSteps--;
        }
        // Roll into the turn.
        float dYaw = Mth.wrapDegrees(getYRot() - yaw0);
        // Each degree of yaw per tick asks for 7 degrees of roll, capped at 55, and 18% of the gap
        // closes each tick.
        bank = Mth.lerp(0.18F, bank, Mth.clamp(-dYaw * 7.0F, -55F, 55F));

        // A dying ship spins.
        if (dying()) tumble += 9F + (getId() % 7);

        CombatHooks h = clientHooks;
        if (h != null) h.hostileTick(this);
    }

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x;
        lerpY = y;
        lerpZ = z;
        lerpYRot = yRot;
        lerpXRot = xRot;
        // One extra step so the final step lands exactly on the target.
        lerpSteps = steps + 1;
    }

    /** Where this ship is interpolating toward, or its current position when not interpolating. */
    public double lerpTargetX() {
        return lerpSteps > 0 ? lerpX : getX();
    }

    public double lerpTargetY() {
        return lerpSteps > 0 ? lerpY : getY();
    }

    public double lerpTargetZ() {
        return lerpSteps > 0 ? lerpZ : getZ();
    }

    public float lerpTargetYRot() {
        return lerpSteps > 0 ? lerpYRot : getYRot();
    }

    public float lerpTargetXRot() {
        return lerpSteps > 0 ? lerpXRot : getXRot();
    }

    // ---- hurt -> shield -> destroy ---------------------------------------------------------------

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Reports true on the client so the hit still registers locally, while the health change
        // comes only from the server.
        if (level().isClientSide || isRemoved()) return true; // the server is authoritative
        if (dying()) return false;
        if (amount <= 0) return false;
        if (source.is(net.minecraft.world.damagesource.DamageTypes.FALL)
                || source.is(net.minecraft.world.damagesource.DamageTypes.IN_WALL)
                || source.is(net.minecraft.world.damagesource.DamageTypes.CRAMMING)
                || source.is(net.minecraft.tags.DamageTypeTags.IS_DROWNING)) return false;

        // Fratricide guard: no damage from ships of the same faction.
        Entity by = source.getEntity();
        // Checks both the owner and the direct entity, so a projectile counts as its firing ship's
        // faction either way.
        if (by instanceof SpaceTarget st && st.faction() == faction()) return false;
        if (source.getDirectEntity() instanceof SpaceTarget st2 && st2.faction() == faction()) return false;

        damage(amount, by);
        return true;
    }

    void damage(float amount, @Nullable Entity by) {
        HostileKind k = kind();
        // Any hit, even one fully soaked by the shield, restarts the SHIELD_DELAY before regen.
        sinceHit = 0;

        Entity attacker = SpaceCombat.attackerShip(by);
        if (attacker != null) {
            SpaceCombat.markCombat(attacker);
            SpaceCombat.markCombat(this);
            brain.struckBy(attacker);
        }

        float sh = shield();
        if (sh > 0) {
            // Shield absorbs first; only what overflows reaches the hull. With 5 shield and a 12
            // hit, 7 goes on to armour and hull.
            float took = Math.min(sh, amount);
            entityData.set(SHIELD, sh - took);
            entityData.set(SHIELD_HIT, 10);
            amount -= took;
            if (sh - took <= 0) {
                level().playSound(null, getX(), getY(), getZ(), CombatSounds.SHIELD_DOWN.get(),
                        SoundSource.HOSTILE, 1.6F, 1.25F);
            }
            if (amount <= 0) return;
        }

        // Armour is a fraction cut from the hull hit; a value of 0.25 turns 7 into 5.25.
        amount *= 1F - k.armour;
        entityData.set(HURT, 8);
        float left = health() - amount;
        // The stored health is floored at 0, but the death check uses the unclamped left.
        entityData.set(HEALTH, Math.max(0F, left));
        if (left <= 0) {
            // The killer is taken at the killing blow and rewarded only when the wreck bursts in
            // burst().
            killer = SpaceCombat.credit(by);
            setFlag(DYING, true);
            setFlag(BOOST | LOCKING | CHARGING, false);
            setTarget(null);
            dyingTicks = k.deathTicks;
            level().playSound(null, getX(), getY(), getZ(), CombatSounds.EXPLOSION.get(),
                    SoundSource.HOSTILE, 2.0F + k.blast, 1.25F);
            if (k.role == HostileKind.Role.BEAST) {
                level().playSound(null, getX(), getY(), getZ(), CombatSounds.LEVIATHAN.get(),
                        SoundSource.HOSTILE, 6.0F, 0.7F);
            }
        }
    }

    /** The dying phase: drift, fire and smoke, then the burst. */
    private void dyingTick(ServerLevel level) {
        HostileKind k = kind();

        // A dying ship keeps flying for a moment, slowing and sinking.
        speedNow *= 0.97;
        // The sink grows with time spent dying: after 30 ticks it is 0.3 blocks per tick on top of
        // the slowing drift.
        Vec3 v = forward().scale(speedNow).add(0, -0.01 * (k.deathTicks - dyingTicks), 0);
        setDeltaMovement(v);
        move(MoverType.SELF, v);

        Vec3 c = centre();
        double r = k.length * 0.4;

        // A ragged trail of fire down the hull.
        if (dyingTicks % 2 == 0) {
            Vec3 at = c.add(forward().scale((random.nextDouble() - 0.5) * k.length * 0.9));
            level.sendParticles(ParticleTypes.LARGE_SMOKE, at.x, at.y, at.z, 3,
                    k.width * 0.25, k.height * 0.25, k.width * 0.25, 0.02);
            level.sendParticles(ParticleTypes.FLAME, at.x, at.y, at.z, 4,
                    k.width * 0.2, k.height * 0.2, k.width * 0.2, 0.05);
        }
        // Short death phases skip the extra blasts; the % 9 == 4 check fires one every 9 ticks.
        if (k.deathTicks > 20 && dyingTicks % 9 == 4) {
            Vec3 at = c.add((random.nextDouble() - 0.5) * r, (random.nextDouble() - 0.5) * k.height,
                    (random.nextDouble() - 0.5) * r);
            level.sendParticles(ParticleTypes.EXPLOSION, at.x, at.y, at.z, 2, 0.8, 0.8, 0.8, 0.0);
            level.playSound(null, at.x, at.y, at.z, CombatSounds.EXPLOSION.get(),
                    SoundSource.HOSTILE, 2.5F, 0.9F + random.nextFloat() * 0.5F);
        }

        // Hitting anything while dying ends the fall at once.
        if (--dyingTicks <= 0 || horizontalCollision || verticalCollision) burst(level);
    }

    /** The finale: a big burst of fire, sparks and smoke at the hull, loot, and it is gone. */
    private void burst(ServerLevel level) {
        HostileKind k = kind();
        Vec3 c = centre();

        // A blast of 2 or more switches to the emitter particle and the big sound, with about one
        // emitter per unit of blast.
        boolean big = k.blast >= 2.0F;
        level.sendParticles(big ? ParticleTypes.EXPLOSION_EMITTER : ParticleTypes.EXPLOSION,
                c.x, c.y, c.z, big ? Math.round(k.blast) : 4, k.blast, k.blast * 0.6, k.blast, 0.0);
        level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 2, 0.5, 0.5, 0.5, 0.0);
        level.sendParticles(ParticleTypes.FLAME, c.x, c.y, c.z, 30 + (int) (k.blast * 20),
                k.blast * 0.5, k.blast * 0.5, k.blast * 0.5, 0.25);
        level.sendParticles(ParticleTypes.FIREWORK, c.x, c.y, c.z, 18 + (int) (k.blast * 14),
                0.3, 0.3, 0.3, 0.35);
        level.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, c.x, c.y, c.z, 6 + (int) (k.blast * 6),
                k.blast * 0.6, k.blast * 0.6, k.blast * 0.6, 0.02);
        level.playSound(null, c.x, c.y, c.z, big ? CombatSounds.EXPLOSION_BIG.get() : CombatSounds.EXPLOSION.get(),
                SoundSource.HOSTILE, 4.0F + k.blast * 2.0F, 0.9F + random.nextFloat() * 0.15F);

        if (!noLoot) {
            SpaceLoot.drop(level, this, killer);
            if (killer != null) {
                // A 120 hull gives 4 + 10 = 14 experience.
                killer.giveExperiencePoints(Math.round(4F + k.hull / 12F));
            }
            SpaceCombat.fireKill(this, killer);
        }
        discard();
    }

    /**
     * Fold the ship away into warp: a flash and a sound on the server, no loot and no kill
     * credit, and it is gone.
     */
    public void warpOut() {
        if (level() instanceof ServerLevel level && !isRemoved()) {
            Vec3 c = centre();
            level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0, 0, 0, 0);
            level.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 24, 0.4, 0.4, 0.4, 0.6);
            level.playSound(null, c.x, c.y, c.z, CombatSounds.WARP_IN.get(),
                    SoundSource.HOSTILE, 3.0F, 1.3F);
        }
        // Set even on the client, or when already removed, so burst can never drop loot for a ship
        // that warped away.
        noLoot = true;
        discard();
    }

    // ---- contact & culling -----------------------------------------------------------------------

    @Override
    public boolean isPickable() {
        // Wrecks can't be picked, so aiming passes through a dying ship.
        return !isRemoved() && !dying();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false; // it flies; no fall damage
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distanceSqr) {
        // A ship of length 10 stays visible out to 400 blocks, scaled by the view-distance
        // setting.
        double reach = 320.0 + kind().length * 8.0;
        return distanceSqr < reach * reach * Entity.getViewScale();
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Inflated so a long hull poking outside its square box isn't culled while still on
        // screen.
        return getBoundingBox().inflate(kind().length * 0.6);
    }
}
