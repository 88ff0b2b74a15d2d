/*
 * Defines a rideable, invulnerable bike mob whose behaviour is chosen by a synched mode integer.
 * In FREE, the controlling player's forward and strafe input build a throttle value in tickRidden,
 * and getRiddenInput hands it to the vanilla ridden-movement code. LOCKED holds that throttle at
 * zero and, on the server, routes jump input to the static onRev hook. SCRIPTED clears physics,
 * gravity and motion so outside code can place the bike with scriptTo, scriptWall and
 * scriptGround. The server's state (hell form, crash, RPM, steer, wall factor, self-running)
 * reaches clients as synched entity data, which each client tick turns into animation state and a
 * smoothed wall value.
 */
package com.melmelix.flashback.hellfire;

import java.util.UUID;
import java.util.function.ObjIntConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Stunt Bike. Three modes:
 *   - FREE: the riding player drives W/S and steers A/D; the view
 *     pitches with vertical motion while airborne.
 *   - LOCKED: doesn't drive; a jump input revs and fires
 *     {@link #onRev}.
 *   - SCRIPTED: placed by the server ({@link #scriptTo}), no physics,
 *     no gravity, no new riders.
 */
public class StuntBikeEntity extends Mob implements PlayerRideableJumping, HellBike {
    // Ride modes, synched as MODE.
    public static final int FREE = 0, LOCKED = 1, SCRIPTED = 2;
    /** Top throttle speed. */
    static final float TOP = 1.0f;

    /**
     * Read by most overrides to pick behaviour; setMode writes it together with the physics flags
     * and a motion reset, and does not check the value.
     */
    private static final EntityDataAccessor<Integer> MODE =
            SynchedEntityData.defineId(StuntBikeEntity.class, EntityDataSerializers.INT);
    /**
     * Kept in 0–1 by setRpm; this class only stores and returns it.
     */
    private static final EntityDataAccessor<Float> RPM =
            SynchedEntityData.defineId(StuntBikeEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Hell-form flag; the client feeds it into anim.tick each tick.
     */
    private static final EntityDataAccessor<Boolean> HELL =
            SynchedEntityData.defineId(StuntBikeEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * While true, canAddPassenger refuses riders and mobInteract passes; setting it true also
     * ejects current riders.
     */
    private static final EntityDataAccessor<Boolean> CRASHED =
            SynchedEntityData.defineId(StuntBikeEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * The server writes the result of HellBike.steerToSync here, and the client passes it to
     * HellBike.steerInput.
     */
    private static final EntityDataAccessor<Float> STEER =
            SynchedEntityData.defineId(StuntBikeEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Script-driven wall factor, kept in 0–1 by scriptWall; clients smooth it into wallShown.
     */
    private static final EntityDataAccessor<Float> WALL =
            SynchedEntityData.defineId(StuntBikeEntity.class, EntityDataSerializers.FLOAT);
    // Lets the client snap its animation straight to hell form on spawn.
    private static final EntityDataAccessor<Boolean> HELL_NOW =
            SynchedEntityData.defineId(StuntBikeEntity.class, EntityDataSerializers.BOOLEAN);
    // Self-running flag; cleared once mounted or after a timeout.
    private static final EntityDataAccessor<Boolean> SELF =
            SynchedEntityData.defineId(StuntBikeEntity.class, EntityDataSerializers.BOOLEAN);

    // Tick at which SELF was last switched on.
    private int selfAt = -1000;

    /**
     * wallShownO holds last tick's value so wall(partial) can interpolate between ticks.
     */
    private float wallShown, wallShownO; // client-smoothed wall var
    /** Fired server-side on a rev input while LOCKED. */
    public static ObjIntConsumer<StuntBikeEntity> onRev = (bike, power) -> {};

    /**
     * When set, only the player with this UUID can mount through mobInteract; null lets anyone
     * mount. Saved as StuntOwner.
     */
    private UUID owner;
    /**
     * Signed throttle from -0.2 up to TOP, not synched; only tickRidden on the controlling side
     * and setMode change it.
     */
    private float speed;
    /**
     * Client animation state; tick forces its hell blend for HELL_NOW bikes, and removePassenger
     * resets its carriedYaw.
     */
    private final HellBike.Anim anim = new HellBike.Anim();

    public StuntBikeEntity(EntityType<? extends StuntBikeEntity> type, Level level) {
        super(type, level);
        // Set pieces are never despawned.
        setPersistenceRequired();
    }

    /**
     * MOVEMENT_SPEED is also what getRiddenSpeed returns, so vanilla ridden travel scales the
     * throttle by 0.32.
     */
    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 40.0)
                .add(Attributes.MOVEMENT_SPEED, 0.32)
                // Step over a block-high lip instead of stopping.
                .add(Attributes.STEP_HEIGHT, 1.05)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 64.0); // long drops stay safe
    }

    /**
     * Every accessor must be defined here before entityData can read it; the defaults are FREE
     * mode, zero RPM, steer and wall, and every flag off.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MODE, FREE);
        builder.define(RPM, 0.0f);
        builder.define(HELL, false);
        builder.define(CRASHED, false);
        builder.define(STEER, 0.0f);
        builder.define(WALL, 0.0f);
        builder.define(HELL_NOW, false);
        builder.define(SELF, false);
    }

    @Override public HellBike.Anim anim() { return anim; }

    @Override public boolean hellForm() { return entityData.get(HELL); }
    /**
     * Returns early when nothing changes, so the cue only plays on a real switch, and only on the
     * server.
     */
    public void setHell(boolean hell) {
        if (hell == hellForm()) return;
        entityData.set(HELL, hell);
        if (!level().isClientSide) {
            // Transform / cool-down cue, played server-side.
            playSound(hell ? HellfireRegistry.CYCLE_TRANSFORM.get()
                    : HellfireRegistry.CYCLE_COOL.get(), 1.4f, 1.0f);
        }
    }

    public boolean hell() { return hellForm(); }

    /** Switches to hell form at once; the client snaps its animation
     *  instead of playing the transform. */
    public void setHellNow() {
        // The client honours HELL_NOW only while its tickCount is at most 3, so this matters for a
        // bike that has just spawned.
        entityData.set(HELL_NOW, true);
        entityData.set(HELL, true);
    }

    /**
     * Sets the synched wall factor (0–1) for script-driven climbs. Tiny
     * changes are skipped, except when reaching either end.
     */
    public void scriptWall(float wall) {
        float next = Mth.clamp(wall, 0.0f, 1.0f);
        // With 0.500 stored, a request of 0.503 is dropped (a change of 0.003) but 0.505 is
        // written; exactly 0 or 1 is always written, so a climb settles on its ends.
        if (Math.abs(next - entityData.get(WALL)) > 0.004f || next == 0 || next == 1) {
            entityData.set(WALL, next);
        }
    }

    /** Sets the on-ground flag for a script-driven bike. */
    public void scriptGround(boolean onGround) {
        setOnGround(onGround);
    }

    /**
     * wallShown only changes in the client branch of tick, so this stays 0 on the server.
     */
    @Override public float wall(float partial) { return Mth.lerp(partial, wallShownO, wallShown); }

    public boolean crashed() { return entityData.get(CRASHED); }

    /**
     * Setting false does not remount anyone.
     */
    public void setCrashed(boolean crashed) {
        entityData.set(CRASHED, crashed);
        if (crashed) ejectPassengers();
    }

    public int mode() { return entityData.get(MODE); }

    public void setMode(int mode) {
        entityData.set(MODE, mode);
        boolean scripted = mode == SCRIPTED;
        // NO_PHYSICS, not just no-gravity: the entity passes through
        // blocks entirely while scripted.
        this.noPhysics = scripted;
        // Gravity is switched together with noPhysics, so a scripted bike holds its height as well
        // as passing through blocks.
        this.setNoGravity(scripted);
        // Every call, even with the current mode, stops motion and clears the throttle, so no
        // momentum carries into the new mode.
        setDeltaMovement(Vec3.ZERO);
        speed = 0;
    }

    public float rpm() { return entityData.get(RPM); }
    /**
     * For example, 1.3 is stored as 1 and -0.2 as 0.
     */
    public void setRpm(float rpm) { entityData.set(RPM, Mth.clamp(rpm, 0, 1)); }

    /** Whether the bike is running by itself (synched). */
    public boolean selfRunning() { return entityData.get(SELF); }
    public void setSelfRunning(boolean on) {
        // Turning on restamps selfAt even when SELF is already on, which restarts the 120-tick
        // timeout in tick; the synched value is written only on a change.
        if (on) selfAt = tickCount;
        if (entityData.get(SELF) != on) entityData.set(SELF, on);
    }

    public void setOwner(UUID owner) { this.owner = owner; }
    public UUID owner() { return owner; }

    /** Scripted placement: position and facing, no motion. */
    public void scriptTo(Vec3 pos, float yaw, float pitch) {
        setPos(pos.x, pos.y, pos.z);
        setYRot(yaw);
        setXRot(pitch);
        // Body and head yaw are set as well so the model faces the new yaw at once; the mode and
        // physics flags are left as they are.
        this.yHeadRot = this.yBodyRot = yaw;
        setDeltaMovement(Vec3.ZERO);
    }

    // --- FREE ride ---

    @Override
    public LivingEntity getControllingPassenger() {
        // With no controlling passenger, vanilla ridden movement doesn't run for a scripted bike.
        if (mode() == SCRIPTED) return null;
        // Only a player passenger steers.
        return getFirstPassenger() instanceof Player p ? p : null;
    }

    @Override
    protected void tickRidden(Player rider, Vec3 input) {
        super.tickRidden(rider, input);
        // Only the side that simulates the ride updates speed and rotation.
        if (!isControlledByLocalInstance()) return;
        if (mode() != FREE) { speed = 0; return; } // LOCKED = locked

        // zza is positive for forward input and xxa positive for left. Full throttle adds 0.025 a
        // tick, so TOP is reached from rest in 40 ticks; braking while moving forward takes 0.07 a
        // tick, reverse builds 0.02 a tick down to -0.2, and coasting decays 4% a tick and snaps
        // to 0 below 0.01.
        float throttle = rider.zza;
        float steer = rider.xxa;
        if (throttle > 0) speed = Math.min(TOP, speed + 0.025f);
        else if (throttle < 0) speed = Math.max(-0.2f, speed - (speed > 0 ? 0.07f : 0.02f));
        else { speed *= 0.96f; if (Math.abs(speed) < 0.01f) speed = 0; }

        // Steering is damped while airborne.
        if (!onGround()) steer *= 0.3f;

        // At full steer, turn is 4.8° a tick at TOP and 3.2° at speed 0.5; airborne it is 1.44° at
        // TOP. Reversing flips the sign, so steering mirrors like a vehicle backing up.
        float turn = steer * (1.6f + 3.2f * Math.min(1f, Math.abs(speed) / TOP))
                * (speed < -0.01f ? -1f : 1f);
        // Near standstill a full-steer turn drops to 1.6 × 0.35 = 0.56° a tick.
        if (Math.abs(speed) < 0.02f) turn *= 0.35f;
        setYRot(Mth.wrapDegrees(getYRot() - turn));
        this.yBodyRot = this.yHeadRot = getYRot();

        // Airborne pitch follows vertical motion, capped at ±35°.
        double dy = getDeltaMovement().y;
        // The target is the velocity's climb angle, negated because a positive pitch points down.
        // The horizontal term has a floor of 0.2, so with dy = -0.2 at speed 0.2 the angle comes
        // out at 45°, which is clamped to 35 (nose down).
        float pitch = onGround() ? 0
                : (float) Mth.clamp(-Math.toDegrees(Math.atan2(dy, Math.max(0.2, Math.abs(speed)))), -35, 35);
        // Moves 25% of the way to the target each tick, so landing levels the bike over several
        // ticks.
        setXRot(Mth.lerp(0.25f, getXRot(), pitch));
    }

    /**
     * z is forward in the bike's local frame; vanilla travel multiplies it by getRiddenSpeed.
     */
    @Override
    protected Vec3 getRiddenInput(Player rider, Vec3 input) {
        // FREE rides move forward by the throttle; other modes stay put.
        return mode() == FREE ? new Vec3(0, 0, speed) : Vec3.ZERO;
    }

    @Override
    protected float getRiddenSpeed(Player rider) {
        return (float) getAttributeValue(Attributes.MOVEMENT_SPEED);
    }

    /**
     * Not synched, so on the side that doesn't control the ride it changes only through setMode.
     */
    public float throttle() { return speed; }

    // --- rider pose + mount rules ---

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        // The seat offset follows anim.hell, so it shifts as the transform blend changes; the
        // bike's yaw rotates it into world space.
        float hell = anim.hell;
        return new Vec3(0, HellBike.seatY(hell) * scale, HellBike.seatZ(hell) * scale)
                .yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        super.positionRider(passenger, moveFunction);
        // HellBike.holdRider runs after the vanilla placement with true; onPassengerTurned calls
        // it with false.
        HellBike.holdRider(this, passenger, true);
    }

    @Override
    public void onPassengerTurned(Entity passenger) {
        HellBike.holdRider(this, passenger, false);
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // Any passenger leaving resets anim.carriedYaw to NaN.
        anim.carriedYaw = Float.NaN;
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        // The bike's local x axis, turned by its yaw, puts the rider 1.1 blocks to one side of it.
        Vec3 side = new Vec3(1.1, 0, 0).yRot(-getYRot() * Mth.DEG_TO_RAD);
        return position().add(side);
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // One rider at most, and none while crashed.
        return getPassengers().isEmpty() && !crashed();
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // PASS lets other interactions run when the bike is occupied, the player is sneaking, or
        // the bike is scripted or crashed.
        if (isVehicle() || player.isSecondaryUseActive()
                || mode() == SCRIPTED || crashed()) return InteractionResult.PASS;
        if (owner != null && !owner.equals(player.getUUID())) return InteractionResult.PASS;
        if (!level().isClientSide) {
            // The player is turned to the bike's yaw before mounting so they face forward.
            player.setYRot(getYRot());
            player.startRiding(this);
        }
        // SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // --- LOCKED mode: jump input revs ---

    @Override public void onPlayerJump(int power) {}

    /**
     * Only a ridden LOCKED bike accepts jump input, so a FREE ride never charges a jump.
     */
    @Override public boolean canJump() { return mode() == LOCKED && isVehicle(); }

    @Override
    public void handleStartJump(int power) {
        // power is the value vanilla derives from the held jump bar; the hook only fires on the
        // server.
        if (!level().isClientSide && mode() == LOCKED) onRev.accept(this, power);
    }

    @Override
    public void handleStopJump() {}

    @Override
    public void tick() {
        super.tick();
        if (mode() == SCRIPTED) {
            // Scripted bikes never drift.
            setDeltaMovement(Vec3.ZERO);
        }
        if (level().isClientSide) {
            this.anim.tick(this, hellForm(), HellBike.steerInput(this, entityData.get(STEER)));
            // For the first three ticks, a HELL_NOW bike has its blend forced to full, so it shows
            // up already transformed.
            if (tickCount <= 3 && entityData.get(HELL_NOW)) {
                this.anim.hellO = 1f;
                this.anim.hell = 1f;
            }
            // Halves the gap each tick and snaps once it is within 0.01; from 0 toward 1 that
            // gives 0.5, 0.75 and so on, reaching 1 on the seventh tick (a gap of 0.0078).
            wallShownO = wallShown;
            float want = entityData.get(WALL);
            // For the first two ticks the value jumps straight to the target, so a freshly loaded
            // bike doesn't animate into place.
            wallShown = (tickCount <= 2) ? want : wallShown + (want - wallShown) * 0.5f;
            if (Math.abs(wallShown - want) < 0.01f) wallShown = want;
        } else {
            float steer = HellBike.steerToSync(this);
            // STEER is written only when it changes, so an unchanged value isn't resent.
            if (steer != entityData.get(STEER)) entityData.set(STEER, steer);
            // Self-running ends once mounted, or 6 s after it was last
            // switched on.
            if (entityData.get(SELF) && (isVehicle() || tickCount - selfAt > 120))
                entityData.set(SELF, false);
        }
    }

    // --- invulnerable set piece ---

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Only damage tagged to bypass invulnerability reaches super.hurt; all other damage
        // returns false with no effect.
        return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && super.hurt(source, amount);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    /**
     * No fall damage, pushing, knockback, leashing, far-away despawn or mob sounds, so the bike
     * stays put and silent.
     */
    @Override public boolean causeFallDamage(float d, float m, DamageSource s) { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public void push(double x, double y, double z) {}
    @Override public void knockback(double strength, double x, double z) {}
    @Override public boolean canBeLeashed() { return false; }
    @Override public boolean removeWhenFarAway(double dist) { return false; }
    @Override protected SoundEvent getAmbientSound() { return null; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return null; }
    @Override protected SoundEvent getDeathSound() { return null; }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the owner goes into save data; mode, hell, crash and the other synched values
        // return to their defaults after a reload.
        if (owner != null) tag.putUUID("StuntOwner", owner);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing tag clears any owner.
        owner = tag.hasUUID("StuntOwner") ? tag.getUUID("StuntOwner") : null;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double dist) {
        // A scripted bike renders up to 256 blocks away (the distance is compared squared).
        return mode() == SCRIPTED ? dist < 256 * 256 : super.shouldRenderAtSqrDistance(dist);
    }

    /** The rider, if they're a server player. */
    public ServerPlayer riderPlayer() {
        // Null when the bike is empty or the rider is not a server player, which makes it null on
        // any client.
        return getFirstPassenger() instanceof ServerPlayer sp ? sp : null;
    }

}
