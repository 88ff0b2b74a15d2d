package com.melmelix.rider.cycle;

import com.melmelix.flashback.hellfire.HellBike;
import com.melmelix.gauntlet.GemAbility;
import com.melmelix.rider.Rider;
import com.melmelix.rider.zarathos.ZarathosPalette;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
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
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The summoned Hell Cycle: an owner-only mount that follows the rider's flame state, can launch,
 * bridge short gaps, float on fluids and, in empowered hell form, ride along walls and ceilings.
 */
public class HellCycleEntity extends Mob implements PlayerRideableJumping, HellBike, MountSpeed.Levelled {

    public static final float WIDTH = 1.1F;
    public static final float HEIGHT = 1.25F;

    public static final int ARRIVE_TICKS = 12;
    public static final int SETTLE_TICKS = 8;
    public static final int LEAVE_TICKS = 24;

    /** Throttle ramp per tick while W is held; slower in empowered hell form. */
    public static final float THROTTLE_UP = 0.032F;
    public static final float THROTTLE_UP_HELL = 0.020F;
    /** Jump charge -> launch height and forward fling speed. */
    public static final double LAUNCH_MIN = 0.6, LAUNCH_MAX = 1.5, LAUNCH_FORWARD = 0.9;

    /** Entity event: the rider launched. */
    public static final byte EVENT_LAUNCH = 70;
    /** Entity event: a non-owner tried to mount; the bike revs. */
    public static final byte EVENT_REV = 71;
    public static final float WHEELIE_MIN = 18F, WHEELIE_MAX = 46F;

    /** Airborne ticks the bike may keep bridging a gap before it falls. */
    public static final int BRIDGE_MAX = 10;
    /** Horizontal damping applied after a bridging travel step. */
    private static final double GROUND_FRICTION = 0.6;

    /** Step-up height. */
    public static final double STEP_UP = 1.2;

    /* ---- Surface ride (hell form) ---- */
    /** Surface speed below which the bike drops off the surface. */
    public static final double SURF_FALL = 0.32;
    /** Top speed along a surface. */
    public static final double SURF_MAX = 3.4;
    /** Pull into the surface each tick. */
    public static final double SURF_STICK = 0.12;
    /** Maximum speed gain per tick along a surface. */
    public static final double SURF_ACCEL = 0.07;
    /** Coasting decay along a surface. */
    public static final double SURF_DRAG = 0.95;
    /** Gravity along the heading while on a surface. */
    public static final double SURF_GRAVITY = 0.035;
    /** Push away from the surface when falling off it. */
    public static final double SURF_PUSH_OFF = 0.18;
    /** Minimum speed needed to grab a surface. */
    public static final double SURF_GRAB = 0.45;
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(HellCycleEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Boolean> HELL =
            SynchedEntityData.defineId(HellCycleEntity.class, EntityDataSerializers.BOOLEAN);
    /** Game time at which leaving started, or -1 if not leaving. */
    private static final EntityDataAccessor<Integer> LEAVING =
            SynchedEntityData.defineId(HellCycleEntity.class, EntityDataSerializers.INT);
    /** Steering value written server-side and read by every client for the animation. */
    private static final EntityDataAccessor<Float> STEER =
            SynchedEntityData.defineId(HellCycleEntity.class, EntityDataSerializers.FLOAT);
    /** Mount speed level. */
    private static final EntityDataAccessor<Integer> LEVEL =
            SynchedEntityData.defineId(HellCycleEntity.class, EntityDataSerializers.INT);
    /** Auto-drive flag. */
    private static final EntityDataAccessor<Boolean> AUTO =
            SynchedEntityData.defineId(HellCycleEntity.class, EntityDataSerializers.BOOLEAN);
    /** The {@link Direction} id of the ridden surface, {@code -1} = none; set by {@link #setSurfaceFromRider}. */
    private static final EntityDataAccessor<Integer> SURF =
            SynchedEntityData.defineId(HellCycleEntity.class, EntityDataSerializers.INT);
    /** Heading angle along the ridden surface, in radians. */
    private static final EntityDataAccessor<Float> SURF_HEAD =
            SynchedEntityData.defineId(HellCycleEntity.class, EntityDataSerializers.FLOAT);

    private final MountSpeed.Boost boost = new MountSpeed.Boost();
    /** Client-side smoothed boost used for the exhaust FX. */
    private final MountSpeed.Boost shownBoost = new MountSpeed.Boost();
    private float shownBoostO;
    /** Kick on a level change, positive on shift up and negative on shift down; relaxes to 0. */
    private float revKick;
    /** Cooldown for the level-change sound. */
    private int levelSoundTick = -100;
    /** Last seen level on the client, to detect a shift; -1 = unseen. */
    private int levelSeen = -1;

    private final HellBike.Anim anim = new HellBike.Anim();
    /** Server leave clock (-1 until leaving). */
    private int leaveTicks = -1;
    /** Ticks since the hell form last changed. */
    private int hellTicks;
    /** Server: position last tick, used to derive the motion of the rider-driven bike. */
    private Vec3 serverLast;

    private float throttle;
    /** Jump power (0-100) waiting to be spent on the next ridden tick; -1 = none. */
    private int pendingJump = -1;
    /** True while the current airborne travel step is bridging a gap. */
    private boolean bridging;
    /** Set by a launch; stops bridging until the bike lands. */
    private boolean leapt;

    /** Airborne ticks spent bridging. */
    private int bridgeTicks;
    /** XZ the bike moved during the last travel step. */
    private double runX, runZ;
    /** The ridden surface (never UP; DOWN = ceiling), or null = ordinary ride. */
    private Direction surf;
    /** Unit travel direction in the surface plane. */
    private Vec3 head = new Vec3(0, 1, 0);
    /** Speed along {@link #head}. */
    private double surfSpeed;
    /** Last surface id sent by {@link #syncSurface}; -2 forces the first send. */
    private int sentSurf = -2;
    private float sentHead;
    private Vec3 seatOffset = Vec3.ZERO;
    public final CycleSurface.State attitudeState = CycleSurface.newState();

    /** Smoothed speed multiplier from {@link MountSpeed#chunkPace}. */
    private float chunkPace = 1;
    /** Client: tick of the most recent launch or rev event. */
    public int launchTick = -1000;

    public HellCycleEntity(EntityType<? extends HellCycleEntity> type, Level level) {
        super(type, level);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.MOVEMENT_SPEED, 0.34)
                .add(Attributes.STEP_HEIGHT, STEP_UP)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.SAFE_FALL_DISTANCE, 1024.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(OWNER, Optional.empty());
        builder.define(HELL, false);
        builder.define(LEAVING, -1);
        builder.define(STEER, 0f);
        builder.define(LEVEL, 0);
        builder.define(AUTO, false);
        builder.define(SURF, -1);
        builder.define(SURF_HEAD, 0f);
    }

    /** Auto-drive flag (see {@link #AUTO}). */
    public boolean autoDrive() { return entityData.get(AUTO); }

    public void setAutoDrive(boolean on) {
        if (entityData.get(AUTO) != on) entityData.set(AUTO, on);
    }

    /** Bind the new cycle to its owner. */
    void setup(ServerPlayer owner) {
        this.entityData.set(OWNER, Optional.of(owner.getUUID()));
    }

    @Override
    public HellBike.Anim anim() {
        return anim;
    }

    @Override
    public boolean hellForm() {
        return this.entityData.get(HELL);
    }

    /** Server: switch hell form with a sound, plus smoke when igniting. */
    public void setHell(boolean hell) {
        // Ignored on the client, when the form is unchanged (so hellTicks is not reset) and once
        // leaving has started.
        if (level().isClientSide || hell == hellForm() || leaving()) return;
        this.entityData.set(HELL, hell);
        hellTicks = 0;
        level().playSound(null, getX(), getY() + 0.6, getZ(),
                hell ? CycleRegistry.TRANSFORM.get() : CycleRegistry.COOL.get(),
                SoundSource.NEUTRAL, 1.5f, 1f);
        if (hell && level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.7, getZ(), 14, 0.7, 0.4, 0.7, 0.02);
        }
    }

    /** Hell form that has finished transforming. */
    public boolean empowered() {
        if (!hellForm()) return false;
        // The server counts 44 ticks after the switch; the client goes by the animation blend
        // passing 0.7, so the two sides reach empowered at slightly different moments.
        return level().isClientSide ? anim.hell > 0.7f : hellTicks > 44;
    }

    /** The cycle never banks against walls. */
    @Override
    public float wall(float partial) { return 0f; }

    /** The ridden surface, or null = ordinary ride. The controlling client uses its local state. */
    public Direction surface() {
        // Only the driving client keeps the live surf field; every other side reads the synced id,
        // which can lag it by the round trip to the server.
        if (isControlledByLocalInstance() && level().isClientSide) return surf;
        int id = this.entityData.get(SURF);
        return id < 0 ? null : Direction.from3DDataValue(id);
    }

    /** The travel direction along the ridden surface, or ZERO off-surface. */
    public Vec3 heading() {
        // The controlling client returns the live unit vector; elsewhere it is rebuilt from the
        // synced angle, so it only matches to the 2 degree send threshold.
        if (isControlledByLocalInstance() && level().isClientSide) return head;
        Direction d = surface();
        return d == null ? Vec3.ZERO
                : CycleSurface.fromAngle(d, this.entityData.get(SURF_HEAD));
    }

    public Vec3 seatOffset() {
        return seatOffset;
    }

    /** Accept the surface state only from the controlling rider; invalid ids and UP release it. */
    void setSurfaceFromRider(ServerPlayer rider, int dir, float angle) {
        if (getControllingPassenger() != rider) return;
        // Directions 0..5 come from Direction.get3DDataValue; anything outside that range, or UP
        // (a floor, which is the ordinary ride), clears the surface to -1 so remote clients never
        // see a ride on UP.
        int d = dir < 0 || dir >= 6 || dir == Direction.UP.get3DDataValue() ? -1 : dir;
        this.entityData.set(SURF, d);
        // A NaN or infinite angle from the client is replaced with 0 so the synced heading always
        // stays finite.
        this.entityData.set(SURF_HEAD, Float.isFinite(angle) ? angle : 0f);
    }

    /** Client: send (surface, heading) to the server when the surface changes or the heading turns by more than 2 degrees. */
    private void syncSurface() {
        if (!level().isClientSide) return;
        int d = surf == null ? -1 : surf.get3DDataValue();
        float a = surf == null ? 0f : CycleSurface.toAngle(surf, head);
        // A surface change is always sent; on an unchanged surface the heading is resent only past
        // a 2 degree turn, e.g. going from 0.00 to 0.03 rad (about 1.7 degrees) sends nothing.
        if (d != sentSurf || (d >= 0
                && Math.abs(Mth.wrapDegrees((a - sentHead) * (180f / (float) Math.PI))) > 2f)) {
            sentSurf = d;
            sentHead = a;
            CycleSurface.send(getId(), d, a);
        }
    }

    @Override
    public float arrive(float partial) {
        return Mth.clamp((this.tickCount + partial) / (float) ARRIVE_TICKS, 0f, 1f);
    }

    /** Leave animation progress; 0 if not leaving. */
    @Override
    public float leave(float partial) {
        int since = this.entityData.get(LEAVING);
        return since < 0 ? 0f : Mth.clamp(((int) level().getGameTime() - since + partial) / (float) LEAVE_TICKS, 0f, 1f);
    }

    public boolean leaving() {
        return this.entityData.get(LEAVING) >= 0;
    }

    public UUID getOwnerUUID() {
        return this.entityData.get(OWNER).orElse(null);
    }

    public boolean isOwner(Entity e) {
        return e != null && e.getUUID().equals(getOwnerUUID());
    }

    /** The owner, if loaded in this level. */
    public Player owner() {
        UUID id = getOwnerUUID();
        return id == null ? null : level().getPlayerByUUID(id);
    }

    // ---- Right-click: only the owner mounts. ----

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Only one passenger at a time, only the owner, and never while leaving.
        return this.getPassengers().isEmpty() && isOwner(passenger) && !leaving();
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Sneaking passes the interaction on, so a sneaking player's item use is not taken by the
        // bike.
        if (leaving() || isVehicle() || player.isSecondaryUseActive()) {
            return InteractionResult.PASS;
        }
        if (!isOwner(player)) {
            if (!level().isClientSide) {
                player.displayClientMessage(Component.translatable("message.melmelix.rider.cycle.not_yours"), true);
                level().broadcastEntityEvent(this, EVENT_REV);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (!level().isClientSide) {
            player.setYRot(getYRot()); // the rider takes the seat facing where the cycle points
            player.startRiding(this);
        }
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    // ---- Leave / burn ----

    /** Start leaving: eject the rider, free the summon slot; the tick discards it later. */
    public void burnAway() {
        if (level().isClientSide || leaving()) return;
        // Storing the game time lets every client work out leave progress from the game time it
        // shares with the server, without a separate timer.
        this.entityData.set(LEAVING, (int) level().getGameTime());
        this.leaveTicks = 0;
        ejectPassengers();
        // The slot is freed here and again in remove; the calls are expected to tolerate a second
        // forget.
        CycleSummon.forget(this);
        level().playSound(null, getX(), getY(), getZ(), CycleRegistry.DISMISS.get(), SoundSource.NEUTRAL, 1f, 1f);
    }

    // ---- Tick ----

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            anim.tick(this, hellForm(), HellBike.steerInput(this, entityData.get(STEER)));
            boostFx();
            CycleSurface.ease(this);
            // No local control any more: drop the surface ride.
            if (surf != null && (!isControlledByLocalInstance() || getControllingPassenger() == null)) {
                surf = null;
                syncSurface();
            }
            return;
        }
        // No rider, no surface ride.
        if (!isVehicle() && this.entityData.get(SURF) >= 0) {
            this.entityData.set(SURF, -1);
        }
        // Leaving: hold still, smoke, then discard.
        if (leaveTicks >= 0) {
            // Horizontal motion is dropped but vertical is kept, so a leaving bike still falls
            // while it smokes.
            setDeltaMovement(getDeltaMovement().multiply(0, 1, 0));
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.6, getZ(), 2, 0.5, 0.4, 0.5, 0.02);
                // The ash burst fires once, two ticks before discard at LEAVE_TICKS (24).
                if (leaveTicks == 22)
                    sl.sendParticles(ParticleTypes.ASH, getX(), getY() + 0.5, getZ(), 50, 0.7, 0.4, 0.7, 0.02);
            }
            leaveTicks++;
            if (leaveTicks >= LEAVE_TICKS) discard();
            return;
        }

        // When the summon is no longer valid the bike burns away on its own; the return skips the
        // rest of the tick.
        if (!CycleSummon.valid(this)) {
            burnAway();
            return;
        }
        hellTicks++;
        clearFire();

        float steer = HellBike.steerToSync(this);
        if (steer != entityData.get(STEER)) entityData.set(STEER, steer);

        // The rider's client moves the bike; derive the server-side motion from the position change.
        Vec3 now = position();
        // Motion is derived from the position change because the rider's client drives the bike;
        // the first tick after a load has no previous position and leaves the motion untouched.
        if (isVehicle() && serverLast != null) setDeltaMovement(now.subtract(serverLast));
        serverLast = now;

        // Follow the owner's flame state every 4 ticks.
        if (tickCount >= 20 && tickCount % 4 == 0) {
            Player o = owner();
            setHell(o != null && Rider.isFlameOn(o));
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Free the summon slot on any destroying removal.
        if (!level().isClientSide && reason.shouldDestroy()) CycleSummon.forget(this);
        super.remove(reason);
    }

    @Override
    public void handleEntityEvent(byte id) {
        if (id == EVENT_LAUNCH) launchTick = tickCount;
        else if (id == EVENT_REV) launchTick = tickCount - 6;
        else super.handleEntityEvent(id);
    }

    // ---- Riding ----

    @Override
    public LivingEntity getControllingPassenger() {
        // A leaving bike, or one carrying a non-player, has no controller, which also turns off
        // riding input and surface ride.
        return leaving() || !(getFirstPassenger() instanceof Player p) ? null : p;
    }

    public boolean canSprint() {
        return false;
    }

    /* ---- MountSpeed.Levelled ---- */

    @Override
    public int speedLevel() { return MountSpeed.clampLevel(this.entityData.get(LEVEL)); }

    @Override
    public void requestSpeedLevel(ServerPlayer rider, int level) {
        // Only the rider who is driving may shift, and never while leaving; clampLevel keeps the
        // synced value inside the valid range.
        if (leaving() || getControllingPassenger() != rider) return;
        int was = speedLevel();
        int now = MountSpeed.clampLevel(level);
        if (now == was) return;
        this.entityData.set(LEVEL, now);
        // Rate-limit the shift sound.
        if (tickCount - levelSoundTick >= 3) {
            levelSoundTick = tickCount;
            float k = MountSpeed.levelFraction(now);
            boolean hell = hellForm();
            if (now > was) {
                level().playSound(null, getX(), getY() + 0.6, getZ(), CycleRegistry.ROAR.get(), SoundSource.NEUTRAL,
                        (hell ? 0.9f : 0.6f) + 0.3f * k, (hell ? 0.75f : 1.05f) + 0.45f * k);
            } else {
                level().playSound(null, getX(), getY() + 0.6, getZ(), CycleRegistry.ROAR.get(), SoundSource.NEUTRAL,
                        (hell ? 0.55f : 0.4f) + 0.15f * k, (hell ? 0.55f : 0.8f) + 0.25f * k);
            }
        }
    }

    // ---- Shift FX (client) ----

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (key == LEVEL && level().isClientSide) {
            int now = this.entityData.get(LEVEL);
            // The first update only records the level (levelSeen starts at -1), so joining or
            // loading never shows a rev kick.
            if (levelSeen >= 0 && now != levelSeen) {
                // Shifting up adds 0.45 and down takes 0.30, capped to -0.4..0.6; e.g. two quick
                // up-shifts give 0.45, then 0.6 rather than 0.9.
                revKick = Mth.clamp(revKick + (now > levelSeen ? 0.45f : -0.30f), -0.4f, 0.6f);
            }
            levelSeen = now;
        }
    }

    public float revKick() {
        return revKick;
    }

    /** The exhaust boost strength (0..1), interpolated across the tick. */
    public float boostShown(float partial) { return Mth.lerp(partial, shownBoostO, shownBoost.value()); }

    /** Client tick: relax the rev kick, ease the shown boost and emit exhaust particles while boosting. */
    private void boostFx() {
        shownBoostO = shownBoost.value();
        // Decay of 0.86 per tick: 0.6 drops below 0.01 after about 27 ticks, and is then set to
        // exactly 0.
        revKick *= 0.86f;
        if (Math.abs(revKick) < 0.01f) revKick = 0f;
        double dx = getX() - this.xo, dz = getZ() - this.zo;
        // Squared distance 0.0025 is 0.05 blocks per tick; the throttle check keeps exhaust going
        // while the bike pushes against a wall.
        boolean moving = dx * dx + dz * dz > 0.0025 || Math.abs(this.throttle) > 0.05f;
        float b = shownBoost.tickTo(moving && !leaving() ? MountSpeed.levelFraction(speedLevel()) : 0f, 0.08f);
        if (b > 0.3f && (this.tickCount % 2) == 0) {
            float yaw = getYRot() * Mth.DEG_TO_RAD;
            double fx = -Mth.sin(yaw), fz = Mth.cos(yaw);
            for (int side = -1; side <= 1; side += 2) {
                // Each exhaust sits 1.55 blocks behind the bike and 0.36 to either side, taken
                // from the yaw forward vector (-sin, cos).
                double x = getX() - fx * 1.55 + fz * side * 0.36, z = getZ() - fz * 1.55 - fx * side * 0.36;
                level().addParticle(hellForm() ? zarathosParticle(ParticleTypes.FLAME) : ParticleTypes.SMOKE, x, getY() + 0.75, z,
                        -fx * 0.12 * b, 0.02, -fz * 0.12 * b);
            }
        }
    }

    public float throttle() {
        return throttle;
    }

    /**
     * W/S ramps the throttle, A/D yaws the bike (weaker airborne, reversed when backing up),
     * a pending jump launches when grounded in empowered form, and the pitch follows the jump
     * charge (wheelie) or the airborne climb angle.
     */
    @Override
    protected void tickRidden(Player player, Vec3 input) {
        super.tickRidden(player, input);
        // Steering, throttle and pitch are worked out only on the side that moves the bike, which
        // is the driving client.
        if (!isControlledByLocalInstance()) return;

        boolean hell = empowered();
        float fwd = player.zza, steer = player.xxa;
        // Braking from forward removes 0.08 per tick, while reversing builds only 0.02 per tick
        // down to -0.25, so backing up is slow.
        if (fwd > 0) this.throttle = Math.min(1f, this.throttle + (hell ? THROTTLE_UP_HELL : THROTTLE_UP));
        else if (fwd < 0) this.throttle = Math.max(-0.25f, this.throttle - (this.throttle > 0 ? 0.08f : 0.02f));
        else {
            // Coasting decays by 0.955 per tick and snaps to 0 under 0.01, so the bike comes to a
            // full stop instead of creeping.
            this.throttle *= 0.955f;
            if (Math.abs(this.throttle) < 0.01f) this.throttle = 0f;
        }

        // A surface ride and standing on fluid both count as ground for steering, launching and
        // the wheelie.
        boolean grounded = onGround() || surf != null || standingOnFluid();
        if (surf == null) {
            if (!grounded) steer *= 0.35f;
            // The turn rate goes from 1.8 to 4.4 degrees per tick at full throttle; it flips while
            // reversing so backing up steers like a car.
            float turn = steer * (1.8f + 2.6f * Math.min(1f, Math.abs(this.throttle)))
                    * (this.throttle < -0.01f ? -1f : 1f);
            // Near zero throttle the turn falls to 35 percent, so a stopped bike only turns
            // slowly.
            if (Math.abs(this.throttle) < 0.02f) turn *= 0.35f;
            setYRot(Mth.wrapDegrees(getYRot() - turn));
            yBodyRot = yHeadRot = getYRot();
        }

        float charge = hell ? (float) CycleClientHooks.jumpCharge.applyAsDouble(this) : 0f;
        if (pendingJump >= 0) {
            // The jump is spent only when grounded in empowered form; otherwise it is dropped.
            if (grounded && hell) launch(pendingJump / 100f);
            // The jump is always used up this tick, whether it launched or not, so an airborne
            // press never fires later on landing.
            pendingJump = -1;
        }
        float pitch;
        if (surf != null) pitch = 0f;
        else if (charge > 0f && grounded) {
            pitch = -Mth.lerp(Mth.clamp(charge, 0f, 1f),
                    WHEELIE_MIN, WHEELIE_MAX);
        } else if (!grounded) {
            double vy = getDeltaMovement().y;
            pitch = (float) Mth.clamp(
                    -Math.toDegrees(Math.atan2(vy, Math.max(0.35, Math.abs(this.throttle) * 1.4))), -42, 34);
        } else pitch = 0f;
        // The pitch eases toward its target, faster (0.30) while charging a wheelie than otherwise
        // (0.22).
        setXRot(Mth.lerp(charge > 0f ? 0.30f : 0.22f, getXRot(), pitch));
    }

    /** Launch with charge {@code k} (0..1): scales the vertical kick and the forward fling. On a
     *  surface the bike leaves it along its heading plus the surface normal. */
    private void launch(float k) {
        k = Mth.clamp(k, 0f, 1f);
        // Example with no block or potion effects: k = 0.5 gives 0.5^0.85 of about 0.555, so up is
        // 0.6 + 0.555 * 0.9, about 1.10.
        double up = Mth.lerp(Math.pow(k, 0.85), LAUNCH_MIN, LAUNCH_MAX) * getBlockJumpFactor() + getJumpBoostPower();
        if (surf != null) {
            Vec3 n = CycleSurface.normal(surf);
            Vec3 v = head.scale(surfSpeed).add(n.scale(up * 0.8));
            // leaveSurface is called with false so it adds no push-off; the launch velocity set
            // next replaces its momentum anyway.
            leaveSurface(false);
            setDeltaMovement(v);
            leapt = true;
            hasImpulse = true;
            launchTick = tickCount;
            return;
        }
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        // The forward fling is used only under forward throttle, from 0.36 at no charge up to 0.9
        // at full charge.
        double fwd = this.throttle > 0.05f ? LAUNCH_FORWARD * (0.4 + 0.6 * k) : 0;
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x - Mth.sin(yaw) * fwd, up, v.z + Mth.cos(yaw) * fwd);
        leapt = true;
        hasImpulse = true;
        launchTick = tickCount;
    }

    /** Drive input is the throttle only; steering is handled in {@link #tickRidden}. */
    @Override
    protected Vec3 getRiddenInput(Player player, Vec3 input) {
        return new Vec3(0, 0, throttle);
    }

    @Override
    protected float getRiddenSpeed(Player player) {
        double e = empowered() ? MountSpeed.levelTop(player, GemAbility.HELL_CYCLE, MountSpeed.chopper())
                : MountSpeed.chopper();
        double tgt = MountSpeed.atLevel(MountSpeed.chopperCruise(), e,
                boost.tickTo(MountSpeed.levelFraction(speedLevel()), MountSpeed.levelEase()));
        // Chunk pace is eased by a quarter per tick, so sudden changes in the target do not jolt
        // the speed.
        chunkPace += (MountSpeed.chunkPace(this, tgt) - chunkPace) * 0.25f;
        return MountSpeed.attribute(tgt) * chunkPace;
    }

    @Override
    public void move(MoverType type, Vec3 v) {
        MountSpeed.move(this, type, v, (t, m) -> super.move(t, m));
    }

    /** A server position correction on the driving client: damp the throttle, drop momentum and re-seat the riders. */
    @Override
    public void absMoveTo(double x, double y, double z, float yaw, float pitch) {
        super.absMoveTo(x, y, z, yaw, pitch);
        if (level().isClientSide && isControlledByLocalInstance()) {
            // A server correction halves the throttle and clears the run values, so autoStep and
            // bridging do not go on from a position that was wrong.
            this.throttle *= 0.5f;
            runZ = 0;
            runX = 0;
            setDeltaMovement(Vec3.ZERO);
            for (Entity p : getPassengers()) {
                positionRider(p);
                // The old positions are copied over so the riders do not visibly slide from the
                // place they were before the correction.
                p.xo = p.xOld = p.getX();
                p.yo = p.yOld = p.getY();
                p.zo = p.zOld = p.getZ();
            }
        }
    }

    /** The driving client owns its motion; ignore server motion updates there. */
    @Override
    public void lerpMotion(double x, double y, double z) {
        if (!isControlledByLocalInstance()) {
            super.lerpMotion(x, y, z);
        }
    }

    @Override
    public void travel(Vec3 input) {
        double x0 = getX(), z0 = getZ();
        boolean vehicle = isAlive() && !leaving() && isControlledByLocalInstance()
                && getControllingPassenger() instanceof Player;
        boolean hel = empowered();
        if (vehicle && hel) {
            // Wall entry is tried before riding, so a bike that climbs onto a wall rides it in the
            // same tick.
            if (surf == null) enterFaceAhead(input);
            if (surf != null) {
                // A surface step that worked replaces normal travel entirely; if the bike falls
                // off, normal travel runs this same tick with the momentum it kept.
                if (surfaceRide(input)) {
                    runX = getX() - x0; runZ = getZ() - z0; bridgeTicks = 0;
                    return;
                }
            }
        } else if (surf != null) {
            leaveSurface(true);
        }
        if (hel) floatOnFluid();
        // bridging has to be set before super.travel, since getFlyingSpeed reads it during that
        // call.
        bridging = vehicle && hel && bridge(input);
        if (vehicle) autoStep();
        // The motion from before the move is kept so keepThroughStep and grabFace can measure the
        // speed the collision took away.
        Vec3 before = getDeltaMovement();
        super.travel(input);
        if (bridging) {
            Vec3 d = getDeltaMovement();
            // Air steps give no ground friction, so bridging damps horizontal motion by hand to
            // copy it.
            setDeltaMovement(d.x * GROUND_FRICTION, d.y, d.z * GROUND_FRICTION);
        }
        bridging = false;
        if (vehicle) {
            keepThroughStep(before);
            if (hel) grabFace(before, input);
        }
        runX = getX() - x0; runZ = getZ() - z0;
    }

    /** Hell form resting on a fluid surface just below the bike. */
    private boolean standingOnFluid() {
        if (!hellForm()) return false;
        BlockPos below = BlockPos.containing(getX(), getY() - 0.2, getZ());
        // Rising faster than 0.05 per tick does not count as resting, so a launch off water is not
        // mistaken for ground.
        return !level().getFluidState(below).isEmpty() && getDeltaMovement().y <= 0.05;
    }

    /** Whether this airborne step bridges a gap: up to {@link #BRIDGE_MAX} ticks under forward
     *  throttle and not after a launch; on expiry the last run speed is restored once. */
    private boolean bridge(Vec3 input) {
        if (onGround() || isInWater() || isInLava()) {
            bridgeTicks = 0;
            leapt = false;
            return false;
        }
        // Setting past BRIDGE_MAX ends bridging until the next landing, even if throttle comes
        // back.
        if (leapt || input.z <= 0.05) {
            bridgeTicks = BRIDGE_MAX + 1;
            return false;
        }
        // When the limit is reached the last run speed comes back once, so the bike carries on at
        // the speed it had when it went off the edge.
        if (bridgeTicks == BRIDGE_MAX) {
            bridgeTicks++;
            Vec3 d = getDeltaMovement();
            setDeltaMovement(runX, d.y, runZ);
            return false;
        }
        if (bridgeTicks > BRIDGE_MAX) return false;
        bridgeTicks++;
        return true;
    }

    @Override
    protected float getFlyingSpeed() {
        return bridging ? getSpeed() : super.getFlyingSpeed();
    }

    /** Look ahead along the run direction and lift the bike onto an obstacle it can clear. */
    private void autoStep() {
        Vec3 d0 = getDeltaMovement();
        double hx = runX;
        double hz = runZ;
        double h = Math.sqrt(hx * hx + hz * hz);
        if (h < 0.12) {
            hx = d0.x;
            hz = d0.z;
            h = Math.sqrt(hx * hx + hz * hz);
        }
        // Too slow, or rising faster than 0.25 per tick, skips the step so jumps and launches are
        // not changed.
        if (h < 0.12 || d0.y > 0.25) return;
        double ux = hx / h;
        double uz = hz / h;
        AABB box = getBoundingBox();
        // The probe looks 0.35 past one tick of travel in 0.25 steps, capped at 9.4 blocks for
        // very fast bikes.
        double reach = Math.min(h + 0.35, 9.4);
        double down = Math.min(0.0, d0.y);
        // The floor right below is no obstacle: over it the probe looks ahead level.
        if (!level().noCollision(this, box.move(0.0, down, 0.0))) down = 0.0;
        for (double d = 0.25; d <= reach + 1e-06; d += 0.25) {
            if (level().noCollision(this, box.move(ux * d, down, uz * d))) continue;
            // The lift goes from 1/16 up to 1.2 (STEP_UP); both the spot straight up and the spot
            // up and ahead must be clear.
            for (double dy = 0.0625; dy <= 1.2001; dy += 0.0625) {
                if (level().noCollision(this, box.move(0.0, dy, 0.0))
                        && level().noCollision(this, box.move(ux * d, dy, uz * d))) {
                    setPos(getX(), getY() + dy, getZ());
                    setDeltaMovement(d0.x, Math.max(0.0, d0.y), d0.z);
                    return;
                }
            }
            // Only the first blocked distance is checked; if it cannot be climbed the bike is left
            // to collide normally.
            return;
        }
    }

    /** After a horizontal collision that ate most of the speed, step up and keep going. */
    private void keepThroughStep(Vec3 before) {
        if (!horizontalCollision || surf != null) return;
        double hb = Math.sqrt(before.x * before.x + before.z * before.z);
        Vec3 now = getDeltaMovement();
        double hn = Math.sqrt(now.x * now.x + now.z * now.z);
        // Acts only when the bike had at least 0.15 speed and the hit took more than 40 percent of
        // it, e.g. 0.5 falling to 0.25 or below.
        if (hb < 0.15 || hn > hb * 0.6) return;
        double ux = before.x / hb;
        double uz = before.z / hb;
        AABB box = getBoundingBox();
        for (double dy = 0.0625; dy <= 1.2001; dy += 0.0625) {
            if (level().noCollision(this, box.move(0.0, dy, 0.0))
                    && level().noCollision(this, box.move(ux * 0.4, dy, uz * 0.4))) {
                setPos(getX(), getY() + dy, getZ());
                setDeltaMovement(before.x * 0.92, Math.max(0.0, now.y), before.z * 0.92);
                horizontalCollision = false;
                return;
            }
        }
    }

    private boolean blockedAhead(double dy, double ahead) {
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        double fx = -Mth.sin(yaw);
        double fz = Mth.cos(yaw);
        // Shrinking the box sideways by 0.05 and lifting it 0.01 stops the probe from touching
        // blocks beside or under the bike.
        AABB box = getBoundingBox().deflate(0.05, 0.0, 0.05).move(fx * ahead, dy + 0.01, fz * ahead);
        return !level().noCollision(this, box);
    }

    /** Under forward throttle, drive onto a wall that blocks both the low and high probe ahead. */
    private void enterFaceAhead(Vec3 input) {
        if (input.z <= 0.05) return;
        double run = Math.sqrt(runX * runX + runZ * runZ);
        double ahead = Mth.clamp(run + 0.1, 0.35, 9.4);
        // Both the low probe and the one 1.3 up must be blocked, so slabs and single blocks are
        // not taken as walls.
        if (blockedAhead(0.0, ahead) && blockedAhead(1.3, ahead)) {
            float yaw = getYRot() * Mth.DEG_TO_RAD;
            double fx = -Mth.sin(yaw);
            double fz = Mth.cos(yaw);
            move(MoverType.SELF, new Vec3(fx * ahead, 0.0, fz * ahead));
            // The wall is the face the bike runs into, so the nearest Direction to the reversed
            // forward vector is used.
            surf = Direction.getNearest(-fx, 0.0, -fz);
            head = new Vec3(0.0, 1.0, 0.0);
            // Entry speed is 90 percent of the run, at least 0.6 and at most 3.4, which keeps it
            // above the 0.32 fall-off speed.
            surfSpeed = Mth.clamp(Math.max(run * 0.9, 0.6), 0.37, SURF_MAX);
            syncSurface();
        }
    }

    /** Airborne: grab a ceiling hit while rising, or a wall hit head-on, if fast enough. */
    private void grabFace(Vec3 before, Vec3 input) {
        if (surf != null || onGround() || input.z <= 0.3 || isInWater() || isInLava()) return;
        double hs = Math.sqrt(before.x * before.x + before.z * before.z);
        // A ceiling counts only when the bike hit it while rising and there is still a block 0.15
        // above it.
        if (verticalCollision && before.y > 0.05
                && !level().noCollision(this, getBoundingBox().move(0.0, 0.15, 0.0))) {
            // Ceiling grab speed is the higher of the horizontal speed and 80 percent of the full
            // speed; e.g. hs 0.2 and vy 0.6 give about 0.51, enough to grab.
            double speed = Math.max(hs, Math.sqrt(hs * hs + before.y * before.y) * 0.8);
            if (speed < SURF_GRAB) return;
            Vec3 h = hs > 0.05 ? new Vec3(before.x / hs, 0.0, before.z / hs) : yawForward();
            surf = Direction.DOWN;
            head = h;
            surfSpeed = Math.min(speed, SURF_MAX);
            syncSurface();
        } else if (horizontalCollision && hs > 0.05 && blockedAhead(0.0, 0.4) && blockedAhead(1.3, 0.4)) {
            double speed = Math.sqrt(hs * hs + Math.max(0.0, before.y) * Math.max(0.0, before.y));
            if (speed < SURF_GRAB) return;
            Vec3 f = yawForward();
            surf = Direction.getNearest(-f.x, 0.0, -f.z);
            head = new Vec3(0.0, 1.0, 0.0);
            surfSpeed = Math.min(Math.max(speed, 0.37), SURF_MAX);
            syncSurface();
        }
    }

    private Vec3 yawForward() {
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(yaw), 0.0, Mth.cos(yaw));
    }

    /** One travel step along the current surface; false if the bike fell off it. */
    private boolean surfaceRide(Vec3 input) {
        Player rider = (Player) getControllingPassenger();
        Vec3 n = CycleSurface.normal(surf);
        // Surface top speed is about 2.2 times the move speed, capped at 3.4 (SURF_MAX).
        double top = Math.min(getSpeed() * 2.2026, SURF_MAX);
        if (throttle > 0.02f) {
            // The gain is kept within -0.15 to +0.07 per tick (SURF_ACCEL), so hitting the
            // throttle speeds up gradually along a wall.
            surfSpeed += Mth.clamp(top * throttle - surfSpeed, -0.15, SURF_ACCEL);
        } else if (throttle < -0.01f) {
            surfSpeed -= 0.12;
        } else {
            surfSpeed *= SURF_DRAG;
        }
        // head.y is 1 straight up and -1 straight down, so climbing loses 0.035 per tick and
        // diving gains it.
        surfSpeed = Math.min(SURF_MAX, surfSpeed - SURF_GRAVITY * head.y);
        if (surfSpeed < SURF_FALL) {
            leaveSurface(true);
            return false;
        }
        // Steer by rotating the heading around the surface normal.
        float turn = rider.xxa * (1.8f + 2.6f * Math.min(1f, Math.abs(throttle))) * Mth.DEG_TO_RAD;
        if (Math.abs(turn) > 1e-05f) {
            // Rodrigues rotation around the surface normal: while head stays in the plane,
            // head*cos + (n x head)*sin turns it within the surface.
            head = head.scale(Math.cos(turn)).add(n.cross(head).scale(Math.sin(turn)));
        }
        // Removing the normal part and normalizing stops floating-point drift from lifting the
        // heading off the surface.
        head = head.subtract(n.scale(head.dot(n)));
        if (head.lengthSqr() < 1e-06) {
            head = CycleSurface.fromAngle(surf, 0f);
        }
        head = head.normalize();
        double go = surfSpeed;
        double edge = edgeAhead(n, go);
        if (edge >= 0.0) go = edge;
        Vec3 p0 = position();
        // The small pull into the surface (SURF_STICK) keeps the bike touching the face while it
        // moves.
        move(MoverType.SELF, head.scale(go).add(n.scale(-SURF_STICK)));
        double along = position().subtract(p0).dot(head);
        setDeltaMovement(head.scale(surfSpeed));
        resetFallDistance();
        calculateEntityAnimation(true);
        // Moving less than 60 percent of the planned distance with a block just ahead means an
        // inside corner.
        if (along < go * 0.6 - 0.02 && !level().noCollision(this, getBoundingBox().move(head.scale(0.25)))) {
            concave(n);
        } else if (edge >= 0.0 || level().noCollision(this, getBoundingBox().move(n.scale(-0.3)))) {
            convex(n);
        }
        syncSurface();
        return true;
    }

    /** Distance to the surface edge within {@code go}, or -1 if there is none or the way is blocked. */
    private double edgeAhead(Vec3 n, double go) {
        AABB box = getBoundingBox();
        for (double d = 0.3; d <= go + 1e-06; d += 0.3) {
            AABB at = box.move(head.scale(d));
            if (!level().noCollision(this, at)) return -1.0;
            // The distance is cut back by 0.15 so the bike stops just before the edge and turns
            // the corner without flying past it.
            if (level().noCollision(this, at.move(n.scale(-0.3)))) return Math.max(0.0, d - 0.15);
        }
        return -1.0;
    }

    /** Inside corner: move onto the blocking face, or level out onto a floor. */
    private void concave(Vec3 n) {
        // The new face is the one the heading runs into; reaching the ceiling's opposite is
        // impossible here, since going up into it counts as the floor.
        Direction next = Direction.getNearest(-head.x, -head.y, -head.z);
        if (next == Direction.UP) {
            toLevel(n, 0.05);
            return;
        }
        // Turning onto the same face or its opposite would be meaningless, so the bike falls off
        // instead.
        if (next != surf && next != surf.getOpposite()) {
            surf = next;
            head = n;
            return;
        }
        leaveSurface(true);
    }

    /** Outside corner: wrap around onto the next face, level out over a top edge, or fall off. */
    private void convex(Vec3 n) {
        Direction next = Direction.getNearest(head.x, head.y, head.z);
        Vec3 into = n.scale(-1.0);
        if (next == Direction.UP) {
            toLevel(into, 0.28);
            return;
        }
        if (next == Direction.DOWN) {
            leaveSurface(true);
            return;
        }
        Vec3 p0 = position();
        // The bike tries to wrap around the edge; if no face lies behind it the old position is
        // restored before falling.
        move(MoverType.SELF, head.scale(0.35).add(into.scale(0.8)));
        Vec3 nn = CycleSurface.normal(next);
        if (level().noCollision(this, getBoundingBox().move(nn.scale(-0.4)))) {
            setPos(p0.x, p0.y, p0.z);
            leaveSurface(true);
            return;
        }
        surf = next;
        head = into;
    }

    /** Return to an ordinary ride heading along {@code dir}, with a small upward lift. */
    private void toLevel(Vec3 dir, double lift) {
        Vec3 f = new Vec3(dir.x, 0.0, dir.z);
        if (f.lengthSqr() < 0.0001) f = yawForward();
        f = f.normalize();
        // 57.2957763671875 is 180/pi as a float, turning atan2 radians into Minecraft yaw degrees.
        setYRot((float) (Mth.atan2(-f.x, f.z) * 57.2957763671875));
        yBodyRot = yHeadRot = getYRot();
        double sp = Math.max(surfSpeed, 0.5);
        setDeltaMovement(f.x * sp, lift, f.z * sp);
        runX = f.x * sp;
        runZ = f.z * sp;
        surf = null;
        bridgeTicks = 0;
        syncSurface();
    }

    /** Leave the surface keeping its momentum; {@code fall} adds a push away from the face. */
    private void leaveSurface(boolean fall) {
        if (surf == null) return;
        Vec3 n = CycleSurface.normal(surf);
        Vec3 v = head.scale(surfSpeed).add(n.scale(fall ? SURF_PUSH_OFF : 0.0));
        Vec3 flat = new Vec3(head.x, 0.0, head.z);
        // Only a heading at least 0.2 long in the horizontal sets the yaw, so dropping off a wall
        // while heading straight up keeps the old yaw.
        if (flat.lengthSqr() > 0.04) {
            flat = flat.normalize();
            setYRot((float) (Mth.atan2(-flat.x, flat.z) * 57.2957763671875));
            yBodyRot = yHeadRot = getYRot();
        }
        setDeltaMovement(v);
        runX = v.x;
        runZ = v.z;
        surf = null;
        // Bridging is turned off until landing, so falling off a surface is never extended by
        // bridging.
        bridgeTicks = BRIDGE_MAX + 1;
        syncSurface();
    }

    /** In water or lava, push the bike up toward the fluid surface. */
    private void floatOnFluid() {
        if (!isInWater() && !isInLava()) return;
        BlockPos at = blockPosition();
        FluidState here = level().getFluidState(at);
        FluidState above = level().getFluidState(at.above());
        double surface = at.getY() + here.getHeight(level(), at);
        // The lift works when fully under the fluid or more than 0.45 below the surface, and adds
        // 0.12 to half of any upward speed.
        if (!above.isEmpty() || getY() < surface - 0.45) {
            Vec3 d = getDeltaMovement();
            setDeltaMovement(d.x, Math.max(d.y, 0) * 0.5 + 0.12, d.z);
        }
    }

    /** Empowered hell form drives on water and lava. */
    public boolean canStandOnFluid(FluidState fluid) {
        return empowered() && (fluid.is(FluidTags.WATER) || fluid.is(FluidTags.LAVA));
    }

    public boolean isPushedByFluid() { return !hellForm(); }

    @Override
    public boolean onClimbable() {
        return false;
    }

    // ---- Damage: only invulnerability-bypassing damage hurts it ----

    @Override public boolean hurt(DamageSource source, float amount) { return source.is(DamageTypeTags.BYPASSES_INVULNERABILITY) && super.hurt(source, amount); }

    /**
     * Only damage tagged to bypass invulnerability can hurt it, which mainly means void and kill
     * commands.
     */
    @Override public boolean isInvulnerableTo(DamageSource source) { return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY); }

    @Override public boolean causeFallDamage(float fallDistance, float damageModifier, DamageSource source) { return false; }

    /* ---- Not pushable, no knockback, no leash ---- */

    @Override public boolean isPushable() { return false; }

    @Override public void push(double x, double y, double z) { }

    @Override public void knockback(double strength, double x, double z) { }

    @Override public boolean canBeLeashed() { return false; }

    public boolean removeWhenFarAway(double dist) { return false; }

    @Override protected SoundEvent getAmbientSound() { return null; }

    @Override protected SoundEvent getHurtSound(DamageSource source) { return null; }

    @Override protected SoundEvent getDeathSound() { return null; }

    @Override public SoundSource getSoundSource() { return SoundSource.NEUTRAL; }

    @Override public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("HellCycle", true);
    }

    /** Seat position from the hell-form seat line, rotated with the bike's yaw. */
    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        float hell = hellForm() ? 1f : 0f;
        return new Vec3(0, HellBike.seatY(hell) * scale, HellBike.seatZ(hell) * scale)
                .yRot(-getYRot() * Mth.DEG_TO_RAD);
    }

    @Override protected void positionRider(Entity passenger, Entity.MoveFunction move) {
        super.positionRider(passenger, move);
        HellBike.holdRider(this, passenger, true);
        seatOffset = passenger.position().subtract(position());
        // Rotate the seat around the bike's current attitude (surface ride / pitch), keeping the eye as pivot.
        Matrix4f a = level().isClientSide ? CycleSurface.attitude(this, 1.0F) : CycleSurface.target(this);
        if (a != null) {
            double eye = passenger.getEyeHeight();
            // Rotating around the eye point keeps the camera steady while the body tilts with the
            // bike.
            Vector3f p = a.transformPosition(new Vector3f((float) seatOffset.x, (float) (seatOffset.y + eye), (float) seatOffset.z));
            passenger.setPos(getX() + p.x, getY() + p.y - eye, getZ() + p.z);
        }
    }

    @Override public void onPassengerTurned(Entity passenger) {
        HellBike.holdRider(this, passenger, false);
    }

    @Override protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // NaN clears the carried yaw so the next rider does not take over the last one's rotation.
        anim.carriedYaw = Float.NaN;
    }

    /** Dismount to the bike's side if there is room, otherwise the default location. */
    @Override public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        Vec3 side = new Vec3(1.1, 0, 0).yRot(-getYRot() * Mth.DEG_TO_RAD);
        Vec3 at = position().add(side);
        return level().noCollision(passenger, passenger.getDimensions(passenger.getPose()).makeBoundingBox(at))
                ? at : super.getDismountLocationForPassenger(passenger);
    }

    /* ---- PlayerRideableJumping: the jump launches the bike, empowered form only ---- */

    @Override public void onPlayerJump(int power) {
        // Negative power becomes 0; the value waits for tickRidden, which launches only if
        // grounded and empowered.
        pendingJump = Math.max(0, power); // spent on the next ridden tick
    }

    @Override public boolean canJump() {
        return isVehicle() && empowered();
    }

    @Override public void handleStartJump(int power) {
        if (!level().isClientSide && empowered()) {
            level().broadcastEntityEvent(this, EVENT_LAUNCH);
            level().playSound(null, getX(), getY() + 0.5, getZ(), CycleRegistry.LAUNCH.get(), SoundSource.NEUTRAL, 1.2f + power * 0.006f, 0.9f + power * 0.002f);
        }
    }

    @Override public void handleStopJump() { }

    /** Flame particles in the rider's (or owner's) Zarathos palette. */
    private ParticleOptions zarathosParticle(ParticleOptions p) {
        Entity who = getFirstPassenger();
        if (who == null || !ZarathosPalette.on(who)) who = owner();
        return ZarathosPalette.particle(who, p);
    }
}
