package com.melmelix.quantum.antman;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Rideable flying ant owned by a player. Uses the suit flight speed values
 * (glide, boost, climb) scaled by the ant's size, follows its owner while
 * riderless and leaves when the owner is gone.
 */
public class FlyingAntEntity extends PathfinderMob implements OwnableEntity {

    /** Body hitbox size and eye height. */
    public static final float WIDTH = 1.4f;
    public static final float HEIGHT = 1.1f;
    public static final float EYE = 0.85f;

    /** Riderless ticks before it is dismissed. */
    public static final int LINGER = 20 * 3;

    private static final EntityDataAccessor<Optional<UUID>> OWNER = SynchedEntityData
            .defineId(FlyingAntEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /** Dismiss has started — synced so the client shows it; the server drives the removal. */
    private static final EntityDataAccessor<Boolean> LEAVING = SynchedEntityData
            .defineId(FlyingAntEntity.class, EntityDataSerializers.BOOLEAN);

    private boolean climb;
    private boolean boost;
    private boolean boomed;
    private Vec3 lastPos;
    private int riderless;
    /** Server dismiss age (ticks); removed at the end. */
    private int leaving;
    private int hum;
    /** Client tick at which the LEAVING flag was first observed. -1 until then. */
    public int clientLeaveAt = -1;

    /** Multiplier applied to the suit cruise speed. */
    public static final double CRUISE_MUL = 1.5;

    public FlyingAntEntity(EntityType<? extends FlyingAntEntity> type, Level level) {
        super(type, level);
        setNoGravity(true);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.5)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                // immune to knockback
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        builder.define(LEAVING, false);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8f));
    }

    // ---- ownership / riding ----

    @Override
    public UUID getOwnerUUID() {
        return entityData.get(OWNER).orElse(null);
    }

    public void setOwner(Player p) {
        entityData.set(OWNER, Optional.ofNullable(p == null ? null : p.getUUID()));
    }

    public Player owner() {
        return getOwner() instanceof Player p ? p : null;
    }

    /** Dismiss in progress. */
    public boolean leaving() {
        return entityData.get(LEAVING);
    }

    @Override
    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Anchor the dismiss window to when we OBSERVE the flag flip, not to
        // spawn age.
        if (LEAVING.equals(key) && level().isClientSide && leaving() && clientLeaveAt < 0) {
            clientLeaveAt = tickCount;
        }
    }

    public void setClimb(boolean on) {
        climb = on;
    }

    public void setBoost(boolean on) {
        boost = on;
    }

    public boolean boosting() {
        return boost && isVehicle();
    }

    // Speed factor from the entity scale: scale^0.3, clamped to [0.5, 1.5].
    public static double sizeK(float scale) {
        // Example: scale 0.1 gives about 0.50 and scale 2 gives about 1.23, so a tiny ant still
        // keeps half the suit speed.
        return net.minecraft.util.Mth.clamp(Math.pow(scale, 0.3), 0.5, 1.5);
    }

    public double cruise() {
        return com.melmelix.ironman.suitfx.flight.SuitFlight.CRUISE[6]
                * CRUISE_MUL * sizeK(getScale());
    }

    public double boostPush() {
        // velocity added per tick along the look direction while boosting
        return com.melmelix.ironman.suitfx.flight.SuitFlight.BOOST_PUSH[6]
                * sizeK(getScale());
    }

    public double boostTop() {
        // boosted top speed, used for the sonic-boom threshold
        return com.melmelix.ironman.suitfx.flight.SuitFlight.BOOSTED[6]
                * sizeK(getScale());
    }

    /** Ejects riders and starts leaving: the ant drifts up and is then removed. */
    public void dismiss() {
        // Repeat calls are ignored, so the leave counter is not reset and the sound plays only
        // once.
        if (leaving()) return;
        ejectPassengers();
        // Sync the leave flag so the CLIENT renders the disappearance too.
        entityData.set(LEAVING, true);
        leaving = 0;
        // wing sound at a raised pitch
        playSound(AntManRegistry.ANT_WINGS.get(), 1.0f, 1.4f);
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // While leaving the rider loses control even if still seated, so travel() falls back to
        // the riderless drift.
        return getFirstPassenger() instanceof Player p && !leaving() ? p : super.getControllingPassenger();
    }

    @Override
    protected void tickRidden(Player rider, Vec3 input) {
        super.tickRidden(rider, input);
        // Follow the rider's yaw; pitch is damped, less so while boosting.
        setRot(rider.getYRot(), rider.getXRot() * (boost ? 0.95f : 0.6f));
        yHeadRot = getYRot();
        yBodyRot = getYRot();
        yRotO = getYRot();
    }

    @Override
    protected Vec3 getRiddenInput(Player rider, Vec3 input) {
        float forward = rider.zza;
        float strafe = rider.xxa * 0.6f;
        // Reverse input is halved, so backing up is slower than flying forward.
        if (forward < 0) forward *= 0.5f;
        // Looking down gives a positive pitch and so negative vertical input when moving forward;
        // climb adds a fixed 0.9 on top regardless of pitch.
        double vertical = -Math.sin(rider.getXRot() * Mth.DEG_TO_RAD) * forward * 1.1;
        if (climb) vertical += 0.9;
        return new Vec3(strafe, vertical, forward * Math.cos(rider.getXRot() * Mth.DEG_TO_RAD));
    }

    @Override
    protected float getRiddenSpeed(Player rider) {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    @Override
    protected float getFlyingSpeed() {
        // Riddden movement is handled by fly() in travel(); riderless
        // movement stays slow.
        return getControllingPassenger() instanceof Player ? getSpeed() * 0.16f : 0.03f;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(net.minecraft.world.entity.Entity passenger,
            net.minecraft.world.entity.EntityDimensions dims, float scale) {
        return new Vec3(0, dims.height() * 0.98, -0.10 * scale);
    }

    @Override
    public boolean isPushable() {
        return !isVehicle();
    }

    @Override
    public void travel(Vec3 input) {
        if (getControllingPassenger() instanceof Player rider && !leaving()) {
            fly(rider, input);
            return;
        }
        // Riderless flutter — slow hover drift.
        super.travel(input);
        var d = getDeltaMovement();
        setDeltaMovement(d.x, d.y * 0.82, d.z);
    }

    /** Ridden flight: look-directed push while boosting, yaw-relative acceleration otherwise, with drag. */
    private void fly(Player rider, Vec3 input) {
        Vec3 v = getDeltaMovement();
        // Boost ignores the yaw-relative input and pushes along the rider's look vector, so the
        // rider aims by looking, including straight up or down.
        if (boost) {
            Vec3 look = rider.getLookAngle();
            double push = boostPush();
            v = v.scale(0.96).add(look.scale(push));
            double drag = 0.99;
            v = new Vec3(v.x * drag, v.y * 0.98, v.z * drag);
        } else {
            double yaw = getYRot() * Mth.DEG_TO_RAD;
            double sin = Math.sin(yaw), cos = Math.cos(yaw);
            Vec3 dir = new Vec3(
                    input.x * cos - input.z * sin,
                    input.y,
                    input.z * cos + input.x * sin);
            // Only longer vectors are normalized, so diagonal or climbing input is no faster than
            // straight input while partial input keeps its smaller length.
            if (dir.lengthSqr() > 1) dir = dir.normalize();
            double accel = 0.099 * cruise();
            double drag = 0.91;
            v = v.add(dir.scale(accel));
            // Vertical velocity keeps the 0.91 drag only while there is vertical input; with none
            // it decays by 0.82 per tick, so the ant levels off instead of drifting up or down.
            v = new Vec3(v.x * drag, v.y * (Math.abs(input.y) > 0.001 ? drag : 0.82), v.z * drag);
        }

        move(MoverType.SELF, v);
        // Halving horizontal speed and zeroing vertical speed after a collision stops the stored
        // velocity from pushing into the wall or floor on the next tick.
        if (horizontalCollision) v = new Vec3(v.x * 0.5, v.y, v.z * 0.5);
        if (verticalCollision) v = new Vec3(v.x, 0, v.z);
        setDeltaMovement(v);
        calculateEntityAnimation(true);
    }

    /** Share of the boosted top speed at which the sonic boom triggers. */
    public static final double BOOM_SHARE = 0.72;

    @Override
    public void aiStep() {
        super.aiStep();
        // Gravity is set again every tick so the ant never starts falling if something else turned
        // it back on.
        setNoGravity(true);
        // Client: only the leave particles.
        if (level().isClientSide) {
            if (leaving() && random.nextInt(2) == 0) {
                level().addParticle(net.minecraft.core.particles.ParticleTypes.END_ROD,
                        getRandomX(0.8), getRandomY(), getRandomZ(0.8), 0, 0.02, 0);
            }
            return;
        }
        var o = owner();
        if (leaving()) {
            // Each tick adds 0.06 up, damps the whole velocity by 0.95, then adds another 0.1 up,
            // so from rest the first tick gives 0.057 + 0.1 = 0.157 upward and the ant keeps
            // rising.
            setDeltaMovement(getDeltaMovement().add(0, 0.06, 0).scale(0.95).add(0, 0.1, 0));
            // leaving() is checked before the owner test, so a missing owner ends the dismiss at
            // once, and otherwise the ant is discarded on the 31st server tick after dismiss()
            // reset the counter to 0.
            if (++leaving > 30 || o == null) discard();
            return;
        }
        // A player in another dimension counts as gone, because the follow and teleport code below
        // would use coordinates from the wrong level.
        if (o == null || !o.isAlive() || o.level() != level()) {
            // Owner is gone, dead or in another dimension: leave.
            dismiss();
            return;
        }
        // Match the owner's size.
        AntAllyEntity.matchScale(this, com.melmelix.quantum.resize.QuantumSize.scale(o));
        if (isVehicle()) {
            riderless = 0;
            Vec3 d = lastPos == null ? Vec3.ZERO : position().subtract(lastPos);
            // A jump of more than 10 blocks in one tick (squared length over 100) is treated as a
            // teleport and read as zero speed, so it plays no sound and triggers no boom.
            if (d.lengthSqr() > 100) d = Vec3.ZERO; // teleport spike guard
            // The hum plays every 5th ticked ridden tick while boosting and every 9th otherwise,
            // and only when the ant moved more than 0.1 block; pitch is 0.9 plus 0.3 per block per
            // tick, capped at 1.7.
            if (++hum % (boost ? 5 : 9) == 0 && d.lengthSqr() > 0.01) {
                // Pitch rises with speed up to a cap.
                level().playSound(null, getX(), getY(), getZ(), AntManRegistry.ANT_WINGS.get(),
                        net.minecraft.sounds.SoundSource.NEUTRAL, boost ? 0.60f : 0.35f,
                        0.90f + (float) Math.min(0.8, d.length() * 0.3));
            }
            if (!boost) {
                boomed = false;
            } else if (!boomed && d.length() > boostTop() * BOOM_SHARE) {
                boomed = true;
                // Sonic boom for a server-player rider at scale 0.6+;
                // otherwise a softer blast.
                if (getFirstPassenger() instanceof net.minecraft.server.level.ServerPlayer sp
                        && getScale() >= 0.6f) {
                    com.melmelix.flight.Flight.sonicBoom(sp);
                } else {
                    level().playSound(null, getX(), getY(), getZ(),
                            net.minecraft.sounds.SoundEvents.FIREWORK_ROCKET_BLAST,
                            net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1.6f);
                }
            }
        } else {
            // Both flags are cleared here so a new rider does not start out climbing or boosting
            // from input left over by the last one.
            climb = false;
            boost = false;
            // riderless is reset to 0 on every ridden tick, so the ant is dismissed only after
            // more than LINGER (60) consecutive riderless ticks.
            if (++riderless > LINGER) { dismiss(); return; }
            // Loose: teleport if far, otherwise ease back into formation.
            Vec3 want = o.position().add(o.getLookAngle().yRot(Mth.HALF_PI).scale(1.6 * getScale()))
                    .add(0, o.getBbHeight() * 0.6 + Math.sin(tickCount * 0.12) * 0.15 * getScale(), 0);
            Vec3 to = want.subtract(position());
            double dist = to.length();
            // Beyond 24 blocks times the scale it teleports; closer than 0.3 it only damps
            // velocity, so it settles rather than jittering around the target.
            if (dist > 24.0 * getScale()) {
                teleportTo(want.x, want.y, want.z);
            } else if (dist > 0.3) {
                // The pull toward the target is 5% of the distance per tick, capped at 0.08, so at
                // 1 block the push is 0.05 and from 1.6 blocks upward it is 0.08.
                setDeltaMovement(getDeltaMovement().scale(0.7).add(to.normalize().scale(Math.min(0.08, dist * 0.05))));
            } else {
                setDeltaMovement(getDeltaMovement().scale(0.6));
            }
            setYRot(o.getYRot());
            yBodyRot = yHeadRot = getYRot();
        }
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        var o = owner();
        // Damage from the owner or from the ant itself is ignored, so the rider cannot hurt the
        // mount by swinging at it.
        if (o != null && (source.getEntity() == o || source.getEntity() == this)) return false;
        return super.hurt(source, amount);
    }

    @Override
    public void tick() {
        super.tick();
        // lastPos is updated after super.tick(), so in the next aiStep the difference from
        // position() is roughly one tick of movement, which is what the hum pitch and the boom
        // threshold read as speed.
        if (!level().isClientSide) lastPos = position();
    }

    @Override
    public boolean causeFallDamage(float f, float m, net.minecraft.world.damagesource.DamageSource s) { return false; }
    @Override
    public boolean removeWhenFarAway(double d) { return false; }
    @Override
    public boolean canBeLeashed() { return false; }
    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) { }

    @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() { return AntManRegistry.ANT_CHIRP.get(); }
    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(net.minecraft.world.damagesource.DamageSource s) { return AntManRegistry.ANT_CHIRP.get(); }
    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() { return AntManRegistry.ANT_CHIRP.get(); }
    @Override
    public int getAmbientSoundInterval() { return 300; }

    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        var o = getOwnerUUID();
        if (o != null) tag.putUUID("Owner", o);
    }

    @Override
    public void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(OWNER, tag.hasUUID("Owner") ? Optional.of(tag.getUUID("Owner")) : Optional.empty());
        // It always flies.
        setNoGravity(true);
    }

    /** Wings beat fast while ridden, moving or leaving. */
    public boolean wingsFast() {
        return isVehicle() || getDeltaMovement().lengthSqr() > 0.004 || leaving();
    }
}
