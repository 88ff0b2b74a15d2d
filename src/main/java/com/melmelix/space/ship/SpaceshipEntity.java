/*
 * Runs a rideable ship entity: it flies under player input or autopilot, burns fuel, fights, takes
 * damage, carries cargo and crew, and can be parked in a hangar lift. Nearly all shared state
 * lives in synched entity data, which the server writes and clients read for rendering and the
 * HUD. Whichever side controls the ship locally runs fly, steer and newtonian each tick to compute
 * motion; the server then runs serverTick and defenceTick, and clients run clientTick for bank,
 * gear and ramp animation. Damage flows from hurt to wear, where the shield soaks it first, then
 * armour reduces the rest, then breakApart runs once the hull is used up. Ownership checks in
 * command, ownerOnly and mayBoard gate refuelling, the reactor, the hold and boarding.
 */
package com.melmelix.space.ship;

import com.melmelix.ironman.workshop.Workshop;
import com.melmelix.space.SpaceSystem;
import com.melmelix.space.combat.CombatSounds;
import com.melmelix.space.combat.ShipStats;
import com.melmelix.space.combat.SpaceCombat;
import com.melmelix.space.combat.SpaceTarget;
import com.melmelix.space.factory.HangarStorage;
import com.melmelix.space.fuel.Autopilot;
import com.melmelix.space.fuel.Oil;
import com.melmelix.space.fuel.ShipFuel;
import com.melmelix.space.ship.interior.HelmHold;
import com.melmelix.space.ship.interior.ShipCrew;
import com.melmelix.space.ship.interior.ShipFaults;
import com.melmelix.space.ship.interior.ShipStations;
import com.melmelix.space.shipyard.ShipFit;
import com.melmelix.space.shipyard.ShipFrames;
import com.melmelix.space.shipyard.ShipLoadout;
import com.melmelix.space.shipyard.ShipyardHooks;
import com.melmelix.space.shipyard.WeaponKind;
import com.melmelix.space.site.SpaceSites;
import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class SpaceshipEntity extends Entity {
    /**
     * Bridge that client-only code installs through the static client field. keys supplies extra
     * input bits beyond movement keys, tick runs at the end of every clientTick, and assist
     * decides whether assisted flight applies. On the server fly treats assist as always on,
     * whatever the hook says.
     */
    public interface ClientHooks {
        int keys();

        void tick(SpaceshipEntity ship);

        boolean assist();
    }

    /**
     * Stays null where no client hooks are installed. Every reader copies it into a local before
     * the null check, so a concurrent change cannot null it between the check and the call.
     */
    public static volatile ClientHooks client;

    /**
     * Input bit flags, OR-ed into one mask that arrives through setInput and is mirrored in
     * ENGINES. All seven fit in the low byte, so the (byte) cast for ENGINES keeps them; for
     * example THRUST|BOOST is 33.
     */
    public static final int THRUST = 1;
    public static final int BRAKE = 2;
    public static final int STRAFE = 4;
    public static final int RISE = 8;
    public static final int DESCEND = 16;
    public static final int BOOST = 32;
    public static final int CUT = 64;

    private final ShipTier tier;
    /**
     * Always 54 slots whatever the fit. setLoadout empties and returns the slots from cargoSlots
     * upward, and openHold shows only the first rows of it.
     */
    private final SimpleContainer hold;

    private static final EntityDataAccessor<Float> ENERGY =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> REACTOR =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DAMAGE =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> HURT =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.INT);
    /**
     * Holds the active input bits as a byte, read back with & 0xFF so BOOST and CUT never turn
     * negative.
     */
    private static final EntityDataAccessor<Byte> ENGINES =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.BYTE);
    /**
     * Server-side mirror of delta movement, written by the setDeltaMovement override, for sides
     * that do not simulate the ship themselves.
     */
    private static final EntityDataAccessor<Vector3f> VEL =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Byte> AP_PHASE =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Vector3f> AP_POINT =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Float> AP_SPEED =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Defaults to NaN rather than zero; only setAutopilotSteer replaces it.
     */
    private static final EntityDataAccessor<Float> AP_YAW =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> SHIELD =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> SHIELD_HIT =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> HIT_AT =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Integer> MISSILES =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> GEAR_DOWN =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Byte> LANDING =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> PAD_STATE =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<String> PAD_NAME =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Vector3f> PAD_AT =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Boolean> PARKED =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> RAMP_OPEN =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Packs both turret riders into one long: the low 32 bits for turret 0 and the high 32 bits
     * for turret 1, each holding entity id + 1, with 0 meaning empty.
     */
    private static final EntityDataAccessor<Long> GUNNERS =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.LONG);
    private static final EntityDataAccessor<Float> THROTTLE =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> FLARES =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> FAULTS =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.INT);
    /**
     * The serialized loadout. fit() rebuilds its cache whenever this tag object is swapped, so it
     * must be replaced through entityData.set and never changed in place.
     */
    private static final EntityDataAccessor<CompoundTag> LOADOUT =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Cache for fit(), keyed by object identity of the LOADOUT tag it was built from (fitTag).
     */
    private ShipFit fit;
    private CompoundTag fitTag;
    /**
     * Ticks since the last hit. It starts very large so a freshly created ship never waits out a
     * shield delay; wear and pressure reset it to 0.
     */
    private int sinceHit = 100000;

    /**
     * Global cooldowns in ticks for the laser trigger and missile trigger, counted down in
     * defenceTick.
     */
    private int laserCd, missileCd;
    private int reload;
    /**
     * gun and pod are round-robin counters that pick the next gun pair or missile rack; they only
     * grow, and fire reduces them modulo the current count.
     */
    private int gun;
    private int pod;
    /**
     * Per-hardpoint cooldowns, indexed by hp.slot() & 31 so any slot value lands inside the 32
     * entries.
     */
    private final int[] slotCd = new int[32];
    private int flareCd;
    /**
     * Counts ticks toward the next free flare; it only advances while a rider is aboard and the
     * rack is below capacity.
     */
    private int flareRefill;
    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    private static final EntityDataAccessor<Byte> LIFT =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.BYTE);
    /**
     * Game time at which the current lift began; liftTo takes the lift age from it.
     */
    private static final EntityDataAccessor<Long> LIFT_T0 =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.LONG);
    /**
     * x holds the floor Y the ship returns to and y holds the lift depth; z is not used by the
     * shown code.
     */
    private static final EntityDataAccessor<Vector3f> LIFT_AT =
            SynchedEntityData.defineId(SpaceshipEntity.class, EntityDataSerializers.VECTOR3);

    public boolean lifting() {
        return entityData.get(LIFT) != 0;
    }

    public int liftMode() {
        return entityData.get(LIFT);
    }

    public double liftFloor() {
        return entityData.get(LIFT_AT).x;
    }

    /**
     * Writes the start time and anchor before the mode, so the liftTo call at the end already
     * reads the new values. Passengers are thrown off and motion is zeroed; canAddPassenger and
     * interact refuse riders while LIFT is nonzero.
     */
    public void startLift(int mode, long t0, double floorY, float depth) {
        entityData.set(LIFT_T0, t0);
        entityData.set(LIFT_AT, new Vector3f((float) floorY, depth, 0f));
        entityData.set(LIFT, (byte) mode);
        ejectPassengers();
        setDeltaMovement(Vec3.ZERO);
        liftTo();
    }

    /**
     * Does nothing unless a lift is active. It clears the mode and puts the ship back at the
     * stored floor height with zero velocity.
     */
    public void endLift() {
        if (!lifting()) return;
        double y = liftFloor();
        entityData.set(LIFT, (byte) 0);
        setDeltaMovement(Vec3.ZERO);
        setPos(getX(), y, getZ());
    }

    /**
     * Height is the floor plus HangarStorage.offset for the mode, the ticks elapsed and the depth.
     * lerpSteps is zeroed so pending network interpolation cannot pull the ship away from the
     * computed height.
     */
    private void liftTo() {
        Vector3f at = entityData.get(LIFT_AT);
        long age = level().getGameTime() - entityData.get(LIFT_T0);
        double y = at.x + HangarStorage.offset(liftMode(), age, at.y);
        lerpSteps = 0;
        // On the client the base setter is called directly, skipping this class's override.
        if (level().isClientSide) super.setDeltaMovement(Vec3.ZERO);
        else setDeltaMovement(Vec3.ZERO);
        setPos(getX(), y, getZ());
    }

    /**
     * The server ends the lift as soon as HangarStorage no longer manages this ship's UUID.
     * Clients still run clientTick so gear and ramp keep animating while the ship moves.
     */
    private void liftTick(float yawBefore) {
        ShipHull.track(this, false);
        if (!level().isClientSide && !HangarStorage.manages(getUUID())) {
            endLift();
            return;
        }
        liftTo();
        if (level().isClientSide) clientTick(yawBefore);
    }
    /**
     * Last key mask received through setInput. serverTick clears it when there is no rider, or
     * after more than 40 ticks without a fresh setInput, which resets inputAge.
     */
    private int input;
    private int inputAge;
    /**
     * Previous-tick values, so the boost and retro sounds play only on the tick the condition
     * first becomes true.
     */
    private boolean boostHeard;
    private boolean retroHeard;
    /**
     * Velocity seen at the end of the previous serverTick; crash detection uses the change from
     * it.
     */
    private Vec3 lastVel = Vec3.ZERO;
    private float bank, bankO;
    /**
     * Each animated value keeps its previous-tick copy (bankO, gearO, rampO) so the bank, gear and
     * ramp getters can interpolate by partial tick.
     */
    private float gear = 1f, gearO = 1f;
    /**
     * Yaw change applied this tick; positionRider turns non-piloting passengers by the same
     * amount.
     */
    private float turned;
    /**
     * Set after the first locally controlled tick. Before that, and only in the first 60 ticks,
     * the client may take the faster synced VEL.
     */
    private boolean adopted;
    /**
     * Current turn rates in degrees per tick. steer eases them toward a target instead of jumping.
     */
    private float yawRate, pitchRate;
    /**
     * Local throttle lever from 0 to 1, changed by fly; the synced THROTTLE holds the value
     * reported through setInput.
     */
    private float throttle;             
    private boolean boosting;           
    public final Autopilot.State autopilot = new Autopilot.State();
    final ShipLanding.State landing = new ShipLanding.State();

    private float ramp = 0f, rampO = 0f;

    /**
     * Tuning constants. AIR_* values apply outside space and SPACE_* values apply when inSpace is
     * true; speeds are blocks per tick and rates are per tick.
     */
    public static final float MAX_ENERGY = 6000f;

    public static final float START_ENERGY = 1500f;

    public static final float MAX_DAMAGE = 100f;

    static final double AIR_MAX = 1.6;

    static final double AIR_BOOST_MAX = 3.4;

    static final double AIR_ACCEL = 0.07;

    static final double AIR_EASE = 0.045;

    static final double AIR_BRAKE = 0.09;

    static final double AIR_STRAFE = 0.7;

    static final double AIR_LIFT = 0.80;

    static final double AIR_GRIP = 0.16;

    static final double AIR_COAST = 0.94;

    static final double AIR_BURST = 0.5;

    /**
     * Downward speed added per tick when unpowered in the air, and the constant fall used by
     * groundedIdle.
     */
    static final double GRAVITY = 0.04;

    static final double AIR_SLIP = 0.05;

    static final double AIR_DRIFT = 0.985;

    static final double SPACE_MAX = 6.0;

    static final double SPACE_BOOST_MAX = 9.5;

    static final double SPACE_ACCEL = 0.06;

    static final double SPACE_EASE = 0.030;

    static final double SPACE_BRAKE = 0.08;

    static final double SPACE_STRAFE = 1.0;

    static final double SPACE_GRIP = 0.070;

    static final double SPACE_COAST = 0.985;

    static final double SPACE_BURST = 1.2;

    static final double SPACE_THRUST = 0.04;

    static final double SPACE_BOOST = 0.10;

    static final double SPACE_RCS = 0.025;

    /**
     * Fastest backward speed, in blocks per tick, that the ordinary brake can build up.
     */
    static final double REVERSE_MAX = 0.35;

    static final double BOOST_ACCEL = 2.6;

    /**
     * Retro braking removes RETRO_BITE plus a share of current speed each tick; see retroBite.
     */
    static final double RETRO_BITE = 0.10;

    static final double RETRO_SHARE_AIR = 0.075;

    static final double RETRO_SHARE_SPACE = 0.070;

    /**
     * Hard-brake tiers creep backwards toward -BACK_DRIFT at BACK_ACCEL per tick once forward
     * speed reaches zero.
     */
    static final double BACK_DRIFT = 0.15;

    static final double BACK_ACCEL = 0.01;

    static final float THROTTLE_UP = 0.04f;

    static final float THROTTLE_DOWN = 0.06f;

    static final float THROTTLE_SLACK = 0.1f;

    static final double GRIP_SPACE = 0.075;

    static final double GRIP_AIR = 0.17;

    /**
     * turnForSpeed keeps full turn rate between these fractions of top space speed. Above the band
     * it falls toward TURN_FAST, below it toward TURN_SLOW.
     */
    public static final float TURN_SWEET_LO = 0.35f;

    public static final float TURN_SWEET_HI = 0.65f;

    public static final float TURN_FAST = 0.72f;

    public static final float TURN_SLOW = 0.85f;

    static final float TURN_AIR = 7f;

    static final float TURN_SPACE = 5.5f;

    /**
     * Also reused as the bank factor in clientTick and, halved, as the rate at which pitch levels
     * out on the ground and in landing mode.
     */
    static final float PITCH_RATE = 5f;

    static final float TURN_GAIN = 0.22f;

    static final float TURN_ACCEL = 0.9f;

    static final float BOOST_TURN = 0.7f;

    static final float PITCH_LIMIT_AIR = 70f;

    /**
     * In air, a requested pitch within ±5 degrees snaps to level unless RISE or DESCEND is held.
     */
    static final float LEVEL_ZONE = 5f;

    /**
     * Velocity change in one tick beyond which a collision counts as a crash. For example, a
     * change of 2.3 gives wear of (2.3 - 1.5) * 25 = 20 points.
     */
    static final double CRASH = 1.5;

    static final double[][] SEATS = {
            {0.0, 0.60, 0.40},
            {0.0, 0.60, -0.36}
    };

    public static final float PIVOT_Y = 0.75F;

    /**
     * Builds the hold and sets shield, missiles and flares to the fit's full values. LOADOUT is
     * still empty here, so fit() falls back to the stock frame. Every tier except T1 starts at a
     * quarter of its tank instead of the START_ENERGY default.
     */
    public SpaceshipEntity(EntityType<? extends SpaceshipEntity> type, Level level) {
        super(type, level);
        this.tier = ShipTier.of(type);
        this.hold = new SimpleContainer(54) {
            @Override
            public boolean stillValid(Player player) {
                // The hold stays open within half the ship length plus 6 blocks; a length of 10
                // gives r = 11 and a limit of 121 on the squared distance.
                double r = SpaceshipEntity.this.tier.size().length() * 0.5 + 6;
                return !SpaceshipEntity.this.isRemoved()
                        && player.level() == SpaceshipEntity.this.level()
                        && player.distanceToSqr(SpaceshipEntity.this) < r * r;
            }
        };

        this.entityData.set(SHIELD, fit().defence().shield());
        this.entityData.set(MISSILES, fit().weapons().missiles());
        this.entityData.set(FLARES, ShipStats.flares(this));
        if (tier != ShipTier.T1) this.entityData.set(ENERGY, tank() * 0.25F);
        this.setNoGravity(true);
        this.blocksBuilding = true;
    }

    /**
     * Defaults used before the constructor and loading overwrite them. Gear starts down, owner
     * starts empty and energy starts at START_ENERGY.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ENERGY, START_ENERGY);
        builder.define(REACTOR, false);
        builder.define(DAMAGE, 0f);
        builder.define(HURT, 0);
        builder.define(ENGINES, (byte) 0);
        builder.define(VEL, new Vector3f());
        builder.define(AP_PHASE, (byte) 0);
        builder.define(AP_POINT, new Vector3f());
        builder.define(AP_SPEED, 0f);
        builder.define(AP_YAW, Float.NaN);
        builder.define(SHIELD, 0f);
        builder.define(SHIELD_HIT, 0);
        builder.define(HIT_AT, new Vector3f());
        builder.define(MISSILES, 0);
        builder.define(GEAR_DOWN, true);
        builder.define(LANDING, (byte) ShipLanding.NONE);
        builder.define(PAD_STATE, (byte) ShipLanding.PAD_NONE);
        builder.define(PAD_NAME, "");
        builder.define(PAD_AT, new Vector3f());
        builder.define(PARKED, false);
        builder.define(LOADOUT, new CompoundTag());
        builder.define(OWNER, Optional.empty());
        builder.define(GUNNERS, 0L);
        builder.define(RAMP_OPEN, false);
        builder.define(THROTTLE, 0f);
        builder.define(FLARES, 0);
        builder.define(FAULTS, 0);
        builder.define(LIFT, (byte) 0);
        builder.define(LIFT_T0, 0L);
        builder.define(LIFT_AT, new Vector3f());
    }

    public boolean parked() {
        return entityData.get(PARKED);
    }

    /**
     * Grounded idle needs all of these: out of space, on the ground, not in a pad approach or beam
     * state, no RISE held, and no forward intent. fly then just drops the ship at GRAVITY and
     * levels it.
     */
    private boolean groundedIdle(boolean space, int keys, float forward) {
        int st = landingState();
        return !space && onGround() && st != ShipLanding.PAD_APPROACH && st != ShipLanding.PAD_BEAM
                && (keys & RISE) == 0 && forward <= 0;
    }

    /**
     * The space dimension counts as open space everywhere except inside the Asgard box, which
     * flies with air rules.
     */
    public boolean inSpace() {
        return level().dimension() == SpaceSystem.SPACE
                && !SpaceSites.inAsgardBox(getX(), getY(), getZ());
    }

    public float energy() {
        return entityData.get(ENERGY);
    }

    public void setEnergy(float e) {
        // Clamped to 0 through the current fit's tank, so tank() must already reflect the loaded
        // loadout when this runs.
        entityData.set(ENERGY, Mth.clamp(e, 0f, tank()));
    }

    public ShipTier tier() {
        return tier;
    }

    public ShipLoadout loadout() {
        return fit().loadout();
    }

    /**
     * Rebuilds only when there is no cache or the LOADOUT tag object has been replaced. An empty
     * tag, or a tag ShipLoadout.load rejects, falls back to the tier's stock frame.
     */
    public ShipFit fit() {
        CompoundTag t = entityData.get(LOADOUT);
        ShipFit f = fit;
        if (f == null || t != fitTag) {
            ShipLoadout l = t.isEmpty() ? null : ShipLoadout.load(tier, t);
            if (l == null) l = ShipFrames.stock(tier, tier.intergalactic());
            f = ShipFit.of(l);
            fit = f;
            fitTag = t;
        }
        return f;
    }

    public UUID owner() {
        return entityData.get(OWNER).orElse(null);
    }

    /**
     * Writes both the persistent-data key and the synced OWNER. syncOwner later copies the
     * persistent key into OWNER, so that key is what decides ownership over time.
     */
    public void setOwner(UUID id) {
        if (id == null) getPersistentData().remove("melmelix_interior_owner");
        else getPersistentData().putUUID("melmelix_interior_owner", id);
        entityData.set(OWNER, Optional.ofNullable(id));
    }

    /**
     * Runs on load and every 20 ticks on the server. It updates OWNER only when it differs from
     * the persistent key, so edits to that key reach clients.
     */
    private void syncOwner() {
        CompoundTag t = getPersistentData();
        UUID tag = t.hasUUID("melmelix_interior_owner") ? t.getUUID("melmelix_interior_owner") : null;
        if (!Objects.equals(tag, owner())) entityData.set(OWNER, Optional.ofNullable(tag));
    }

    /**
     * A null player never commands. Otherwise an unowned ship, the owner, or a creative player
     * with permission level 2 or higher may.
     */
    public boolean mayCommand(Player p) {
        UUID o = owner();
        return p != null && (o == null || o.equals(p.getUUID())
                || (p.getAbilities().instabuild && p.hasPermissions(2)));
    }

    /**
     * An unowned ship is claimed by p right here, which is why callers such as hurt and interact
     * can give ownership away as a side effect. Otherwise the refusal message names the owner.
     */
    public boolean command(ServerPlayer p) {
        if (owner() == null) {
            setOwner(p.getUUID());
            p.displayClientMessage(Component.translatable("message.melmelix.ship.claimed",
                    Component.translatable(tier.langKey())).withStyle(ChatFormatting.AQUA), true);
            return true;
        }
        if (mayCommand(p)) return true;
        p.displayClientMessage(Component.translatable("message.melmelix.ship.not_owner", ownerName(p.server))
                .withStyle(ChatFormatting.RED), true);
        return false;
    }

    /**
     * Same rule as command but with a caller-chosen refusal message; an unowned ship is still
     * claimed by the asker.
     */
    public boolean ownerOnly(ServerPlayer p, String refusal) {
        if (owner() == null) return command(p);
        if (mayCommand(p)) return true;
        p.displayClientMessage(Component.translatable(refusal, ownerName(p.server))
                .withStyle(ChatFormatting.RED), true);
        return false;
    }

    /**
     * Returns "" when unowned, the live name when the owner is online, the cached profile name if
     * the server has one, and "?" otherwise.
     */
    public String ownerName(MinecraftServer server) {
        UUID o = owner();
        if (o == null) return "";
        ServerPlayer online = server.getPlayerList().getPlayer(o);
        if (online != null) return online.getGameProfile().getName();
        GameProfileCache cache = server.getProfileCache();
        Optional<GameProfile> prof = cache == null ? Optional.empty() : cache.get(o);
        return prof.map(GameProfile::getName).orElse("?");
    }

    /**
     * Lets others board when the owner is already riding, or when ShipCrew.aboard reports the
     * owner. That lets a crew join the owner without command rights.
     */
    public boolean mayBoard(ServerPlayer p) {
        UUID o = owner();
        if (o == null || mayCommand(p)) return true;
        for (Entity e : getPassengers()) if (o.equals(e.getUUID())) return true;
        ServerPlayer crew = ShipCrew.aboard(this);
        return crew != null && o.equals(crew.getUUID());
    }

    public int rating() {
        return fit().rating();
    }

    /**
     * Returns stacks that no longer fit; a null loadout or one for another frame changes nothing
     * and returns an empty list. Hull wear is kept as a fraction but capped at one point below the
     * new hull, so a refit never destroys the ship. With hull 200 and damage 50 (0.25 worn), a new
     * hull of 300 gets damage 75.
     */
    public List<ItemStack> setLoadout(ShipLoadout loadout) {
        List<ItemStack> spill = new ArrayList<>();
        if (loadout == null || loadout.frame() != tier) return spill;
        ShipFit before = fit();
        float wear = damage() / Math.max(1f, before.defence().hull());
        float charge = energy();
        float share = charge / Math.max(1f, before.tank());
        entityData.set(LOADOUT, loadout.save());
        ShipFit after = fit();
        entityData.set(DAMAGE, Math.min(wear * after.defence().hull(), after.defence().hull() - 1f));
        // The same fuel type keeps the absolute charge; a different type keeps the fill share. For
        // example 1500 of 6000 (25%) moved to a 4000 tank becomes 1000.
        entityData.set(ENERGY, Mth.clamp(before.fuel() == after.fuel()
                ? charge : share * after.tank(), 0f, after.tank()));
        entityData.set(SHIELD, Math.min(shield(), after.defence().shield()));
        entityData.set(MISSILES, Math.min(missiles(), after.weapons().missiles()));
        // Slots at or past the new cargo size are emptied into the returned list, so the caller
        // decides where they go.
        for (int i = after.cargoSlots(); i < hold.getContainerSize(); i++) {
            ItemStack st = hold.removeItemNoUpdate(i);
            if (!st.isEmpty()) spill.add(st);
        }
        // Only on the server and once the entity is in a level, so loading and construction do not
        // trigger refit hooks.
        if (!level().isClientSide && isAddedToLevel()) ShipyardHooks.refitted(this);
        return spill;
    }

    public float tank() {
        return fit().tank();
    }

    public float maxDamage() {
        return fit().defence().hull();
    }

    public float pivot() {
        return tier.pivotY();
    }

    public float shield() {
        return entityData.get(SHIELD);
    }

    public float maxShield() {
        return fit().defence().shield();
    }

    /**
     * Ticks left on the shield-hit flash; wear sets 12 and defenceTick counts it down.
     */
    public int shieldFlash() {
        return entityData.get(SHIELD_HIT);
    }

    public Vec3 shieldHitAt() {
        Vector3f v = entityData.get(HIT_AT);
        return new Vec3(v.x, v.y, v.z);
    }

    public int missiles() {
        return entityData.get(MISSILES);
    }

    public Container hold() {
        return hold;
    }

    public boolean gearDown() {
        return entityData.get(GEAR_DOWN);
    }

    public void setGearDown(boolean down) {
        entityData.set(GEAR_DOWN, down);
    }

    public int landingState() {
        return entityData.get(LANDING);
    }

    /**
     * Any state change restarts the landing ground-tick counter.
     */
    public void setLandingState(int state) {
        entityData.set(LANDING, (byte) state);
        landing.groundTicks = 0;
    }

    public int padState() {
        return entityData.get(PAD_STATE);
    }

    public String padName() {
        return entityData.get(PAD_NAME);
    }

    public Vec3 padAt() {
        Vector3f v = entityData.get(PAD_AT);
        return new Vec3(v.x, v.y, v.z);
    }

    void setPad(String name, int state, Vec3 at) {
        entityData.set(PAD_NAME, name);
        entityData.set(PAD_STATE, (byte) state);
        entityData.set(PAD_AT, new Vector3f((float) at.x, (float) at.y, (float) at.z));
    }

    /**
     * Server only. It ignores non-positive amounts and an undamaged hull, and never takes damage
     * below 0.
     */
    public void mend(float points) {
        if (level().isClientSide || points <= 0 || damage() <= 0) return;
        entityData.set(DAMAGE, Math.max(0f, damage() - points));
    }

    /**
     * Adds hull damage directly, skipping both shield and armour. It also resets sinceHit,
     * delaying shield regeneration, and sets HURT, pausing passive repair.
     */
    public void pressure(float points) {
        sinceHit = 0;
        entityData.set(HURT, 10);
        entityData.set(DAMAGE, damage() + points);
        if (damage() >= maxDamage()) breakApart();
    }

    /**
     * Unlike pressure, it leaves sinceHit and HURT alone, so shield regeneration and passive
     * repair continue.
     */
    void scrape(float points) {
        entityData.set(DAMAGE, damage() + points);
        if (damage() >= maxDamage()) breakApart();
    }

    public boolean reactor() {
        return entityData.get(REACTOR);
    }

    public float damage() {
        return entityData.get(DAMAGE);
    }

    public int hurtTime() {
        return entityData.get(HURT);
    }

    /**
     * Creative pilots fly on an empty tank, but only while they are the controlling passenger.
     */
    public boolean powered() {
        return this.energy() > 0f || (getControllingPassenger() instanceof Player p && p.getAbilities().instabuild);
    }

    public int apPhase() {
        return entityData.get(AP_PHASE) & 0xFF;
    }

    public Vec3 apPoint() {
        Vector3f v = entityData.get(AP_POINT);
        return new Vec3(v.x, v.y, v.z);
    }

    public float apSpeed() {
        return entityData.get(AP_SPEED);
    }

    public float apYaw() {
        return entityData.get(AP_YAW);
    }

    public void setAutopilotSteer(int phase, Vec3 point, float speed, float yaw) {
        entityData.set(AP_PHASE, (byte) phase);
        entityData.set(AP_POINT, new Vector3f((float) point.x, (float) point.y, (float) point.z));
        entityData.set(AP_SPEED, speed);
        entityData.set(AP_YAW, yaw);
    }

    /**
     * The local pilot's client reads its own keys without waiting for the server, unless autopilot
     * is active; every other case reads the synced byte.
     */
    public int engines() {
        LivingEntity pilot = getControllingPassenger();
        if (level().isClientSide && pilot instanceof Player p && p.isLocalPlayer() && apPhase() == 0)
            return powered() ? pilotKeys(p) : 0;
        return entityData.get(ENGINES) & 0xFF;
    }

    /**
     * The side simulating the ship uses its own delta movement; other sides use the VEL mirror.
     */
    public Vec3 velocity() {
        if (isControlledByLocalInstance()) return getDeltaMovement();
        Vector3f v = entityData.get(VEL);
        return new Vec3(v.x, v.y, v.z);
    }

    public float bank(float partial) {
        return Mth.lerp(partial, bankO, bank);
    }

    public float gear(float partial) {
        return Mth.lerp(partial, gearO, gear);
    }

    public boolean rampOpen() {
        return entityData.get(RAMP_OPEN);
    }

    /**
     * Server only, and writes only on a real change to avoid resending the same value.
     */
    public void setRampOpen(boolean open) {
        if (!level().isClientSide && open != entityData.get(RAMP_OPEN)) entityData.set(RAMP_OPEN, open);
    }

    public float ramp(float partial) {
        return Mth.lerp(partial, rampO, ramp);
    }

    void setInput(int keys, Vec3 velocity) {
        setInput(keys, velocity, -1f);
    }

    /**
     * A lever of -1 means no throttle update; other values are stored clamped to 0..1 once they
     * differ by more than 0.015. Velocity from the client is ignored if this side simulates the
     * ship, rejected if not finite, and otherwise scaled down to the larger of the tier and fit
     * boost maximum plus 1. With a limit of 10.5, a reported speed of 21 is halved.
     */
    void setInput(int keys, Vec3 velocity, float lever) {
        if (lever >= 0f && Math.abs(lever - entityData.get(THROTTLE)) > 0.015f)
            entityData.set(THROTTLE, Mth.clamp(lever, 0f, 1f));
        this.input = keys;
        this.inputAge = 0;
        if (isControlledByLocalInstance()) return;
        if (!Double.isFinite(velocity.lengthSqr())) return;
        double s = velocity.length(),
                max = Math.max(tier.flight().spaceBoostMax(), fit().flight().spaceBoostMax()) + 1;
        setDeltaMovement(s > max ? velocity.scale(max / s) : velocity);
    }

    /**
     * Every server-side velocity change is copied into VEL; the null checks cover calls made
     * before entityData or the level is available.
     */
    @Override
    public void setDeltaMovement(Vec3 v) {
        super.setDeltaMovement(v);
        if (entityData != null && level() != null && !level().isClientSide)
            entityData.set(VEL, new Vector3f((float) v.x, (float) v.y, (float) v.z));
    }

    /**
     * The lift path returns before any flight, damage countdown or interpolation code runs. After
     * that, HURT counts down on the server, interpolation runs, the local simulator flies and
     * moves, and finally the side-specific tick runs.
     */
    @Override
    public void tick() {
        float yawBefore = getYRot();
        super.tick();
        if (lifting()) {
            liftTick(yawBefore);
            turned = 0f;
            return;
        }
        if (!level().isClientSide && entityData.get(HURT) > 0)
            entityData.set(HURT, entityData.get(HURT) - 1);
        LivingEntity rider = getControllingPassenger();
        tickLerp();

        if (isControlledByLocalInstance()) {
            // During the first 60 ticks a client that starts simulating takes the synced VEL if it
            // is faster, so a ship already moving when it appears does not start from rest.
            if (level().isClientSide && !adopted && tickCount < 60) {
                Vector3f v = entityData.get(VEL);
                if (v.lengthSquared() > getDeltaMovement().lengthSqr() + 0.01)
                    super.setDeltaMovement(new Vec3(v.x, v.y, v.z));
            }
            adopted = true;
            fly(rider);
            Vec3 before = getDeltaMovement();
            move(MoverType.SELF, before);
            Vec3 after = getDeltaMovement();
            // A blocked axis reflects 30% of the attempted speed; with before.x 1.0 and after.x 0,
            // x becomes -0.3.
            if (horizontalCollision) setDeltaMovement(new Vec3(
                    after.x == 0 ? -before.x * 0.30 : after.x, after.y,
                    after.z == 0 ? -before.z * 0.30 : after.z));
        }
        if (!level().isClientSide) serverTick(rider);
        else clientTick(yawBefore);

        // Recorded after all rotation for this tick, so positionRider can turn passengers by the
        // full change.
        turned = Mth.wrapDegrees(getYRot() - yawBefore);
        ShipHull.track(this, parked());
        this.resetFallDistance();
        for (Entity e : this.getPassengers()) e.resetFallDistance();
    }

    /**
     * Crash damage needs a velocity change above CRASH together with a collision and no landing
     * state. wear can destroy the ship, hence the removal check before anything else runs.
     */
    private void serverTick(LivingEntity rider) {
        if (tickCount % 20 == 7) syncOwner();
        Vec3 vel = getDeltaMovement();
        double dv = vel.subtract(lastVel).length();
        if (dv > CRASH && landingState() == ShipLanding.NONE && (horizontalCollision || verticalCollisionBelow || verticalCollision)) {
            level().playSound(null, getX(), getY(), getZ(), SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.NEUTRAL, 1f, 0.6f);
            wear((float) ((dv - CRASH) * 25), null);
            if (isRemoved()) return;
        }
        if (rider == null || ++inputAge > 40) input = 0;
        boolean power = powered();
        Autopilot.serverTick(this, rider, input);
        // With autopilot on and no rider, ShipCrew.tick runs for a crew member aboard, and that
        // may remove the ship.
        if (autopilot.engaged() && rider == null) {
            ServerPlayer crew = ShipCrew.aboard(this);
            if (crew != null) {
                ShipCrew.tick(this, crew);
                if (isRemoved()) return;
            }
        }
        ShipLanding.serverTick(this, rider);
        if (autopilot.engaged()) {
            // Under autopilot the engine flags come from the velocity change this tick, not from
            // keys: above 0.004 shows THRUST, and above 0.06 adds BOOST.
            entityData.set(ENGINES, (byte) (power && dv > 0.004
                    ? THRUST | (dv > 0.06 ? BOOST : 0) : 0));
            if (energy() > 0f) ShipFuel.burn(this, rider, Autopilot.burn(this, dv));
        } else {
            entityData.set(ENGINES, (byte) (power && rider != null ? input : 0));

            // The boost surge plays only when thrust and boost are both held and were not both
            // held last tick. Its volume grows with the tier's sound range and its pitch drops
            // 0.03 per tier level.
            boolean boost = power && rider != null && (input & (THRUST | BOOST)) == (THRUST | BOOST);
            if (boost && !boostHeard)
                level().playSound(null, getX(), getY(), getZ(), ShipSounds.BOOST_SURGE.get(),
                        SoundSource.NEUTRAL, Math.max(0.8f, tier.soundRange() / 20f),
                        1.04f - 0.03f * tier.level());
            boostHeard = boost;
            // The retro sound needs a hard-brake tier, BRAKE held, and velocity along the nose
            // above 0.25.
            boolean retro = power && rider != null && tier.hardBrake()
                    && (input & BRAKE) != 0 && vel.dot(calculateViewVector(getXRot(), getYRot())) > 0.25;
            if (retro && !retroHeard)
                level().playSound(null, getX(), getY(), getZ(), ShipSounds.RETRO_BURST.get(),
                        SoundSource.NEUTRAL, tier.soundRange() / 16f, 1.05f - 0.04f * tier.level());
            retroHeard = retro;
            if (rider != null && energy() > 0f) ShipFuel.burn(this, rider, burn(rider));
        }
        lastVel = vel;

        // Parked means out of space, on the ground, no autopilot, horizontal speed under 0.05, no
        // pad approach or beam, and no THRUST or RISE from a rider. PARKED is written only when it
        // changes.
        boolean parked = !inSpace() && onGround() && !autopilot.engaged()
                && vel.horizontalDistanceSqr() < 0.0025 && landingState() != ShipLanding.PAD_APPROACH && landingState() != ShipLanding.PAD_BEAM
                && (rider == null || (input & (THRUST | RISE)) == 0);
        if (parked != entityData.get(PARKED)) entityData.set(PARKED, parked);
        ShipFuel.serverTick(this, rider);
        // Warns a pilot pressing keys on an empty tank once every 40 ticks.
        if (!power && input != 0 && tickCount % 40 == 0 && rider instanceof ServerPlayer sp)
            sp.displayClientMessage(Component.translatable("message.melmelix.fuel.dry")
                    .withStyle(ChatFormatting.RED), true);
        float dmg = damage();
        // Passive hull repair runs each tick once HURT has counted down, unless the hull bay has a
        // fault.
        if (dmg > 0 && entityData.get(HURT) == 0 && !ShipFaults.has(this, ShipStations.Bay.HULL))
            entityData.set(DAMAGE, Math.max(0f, dmg - fit().defence().mend()));

        defenceTick(rider);
    }

    /**
     * Shield regeneration starts after d.shieldDelay ticks without a hit and stops while the
     * shield bay has a fault. The sound plays only on the first regenerating tick; with a delay of
     * 60 that is when sinceHit reaches 61.
     */
    private void defenceTick(LivingEntity rider) {
        sinceHit++;
        int flash = entityData.get(SHIELD_HIT);
        if (flash > 0) entityData.set(SHIELD_HIT, flash - 1);
        ShipTier.Defence d = fit().defence();
        float sh = shield();
        if (d.shield() > 0 && sh < d.shield() && sinceHit > d.shieldDelay()
                && !ShipFaults.has(this, ShipStations.Bay.SHIELD)) {
            if (sinceHit == d.shieldDelay() + 1)
                level().playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.NEUTRAL, 0.7f, 1.8f);
            entityData.set(SHIELD, Math.min(d.shield(), sh + d.shieldRate()));
        }

        if (laserCd > 0) laserCd--;
        if (missileCd > 0) missileCd--;
        // FAULTS mirrors ShipFaults.bits for bayFault on clients, written only on change.
        int faults = ShipFaults.bits(this);
        if (faults != entityData.get(FAULTS)) entityData.set(FAULTS, faults);
        for (int i = 0; i < slotCd.length; i++) if (slotCd[i] > 0) slotCd[i]--;
        if (flareCd > 0) flareCd--;
        // If the rack shrinks, flares are cut at once. Otherwise one flare returns every 900 ticks
        // of having a rider, which is 45 seconds at 20 ticks per second.
        int rack = ShipStats.flares(this);
        if (flares() > rack) entityData.set(FLARES, rack);
        else if (flares() < rack && rider != null && ++flareRefill >= 900) {
            flareRefill = 0;
            entityData.set(FLARES, flares() + 1);
        }
        SpaceCombat.turretTick(this, rider instanceof ServerPlayer tp ? tp : null);
        ShipTier.Weapons w = fit().weapons();
        // One missile is added each time the reload counter reaches the fit's reload ticks; the
        // counter only runs while below capacity.
        if (w.missiles() > 0 && missiles() < w.missiles() && ++reload >= w.missileReload()) {
            reload = 0;
            entityData.set(MISSILES, missiles() + 1);
        }
        // Checked every 40 ticks. The unlock message names the next tier and is sent only when
        // ShipProgress.grant returns true and a next tier exists.
        if (tickCount % 40 == 0 && rider instanceof ServerPlayer sp
                && ShipProgress.grant(sp, tier)
                && tier.ordinal() + 1 < ShipTier.values().length)
            sp.sendSystemMessage(Component.translatable("message.melmelix.ship.unlocked",
                    Component.translatable(ShipTier.values()[tier.ordinal() + 1].langKey()))
                    .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Fuel use per tick from the current input. Hovering in air adds 0.25, thrust adds the
     * throttle (at least 0.25) or 3 when boosting, any strafe or vertical key adds 0.4, and
     * braking adds 0.5 in space or on hard-brake tiers. Airborne cruising at throttle 0.5 while
     * strafing costs 0.25 + 0.5 + 0.4 = 1.15.
     */
    private float burn(LivingEntity rider) {
        float use = 0;
        boolean space = inSpace();
        if (!space && !onGround()) use += 0.25f;
        if ((input & THRUST) != 0)
            use += (input & BOOST) != 0 ? 3f : Math.max(0.25f, entityData.get(THROTTLE));
        if ((input & (STRAFE | RISE | DESCEND)) != 0) use += 0.4f;
        if ((space || tier.hardBrake()) && (input & BRAKE) != 0) use += 0.5f;
        return use;
    }

    /**
     * Bank follows yaw change, with a yaw change of 4 degrees giving a target of -20. The local
     * pilot also banks with strafe, clamped to ±35; other clients use yaw since the last tick,
     * clamped to ±25.
     */
    private void clientTick(float yawBefore) {
        bankO = bank;
        gearO = gear;
        float yawDelta = Mth.wrapDegrees(getYRot() - yawBefore);
        if (isControlledByLocalInstance()) {
            float strafe = getControllingPassenger() instanceof Player p && p.isLocalPlayer() && !onGround()
                    ? p.xxa : 0f;
            bank = Mth.lerp(0.15f, bank,
                    Mth.clamp(-yawDelta * PITCH_RATE + strafe * 10f, -35f, 35f));
        } else {
            float d = Mth.wrapDegrees(getYRot() - yRotO);
            bank = Mth.lerp(0.2f, bank, Mth.clamp(-d * PITCH_RATE, -25f, 25f));
        }
        // Gear shows down only when set down and out of space, moving 0.06 per tick, so a full
        // swing takes about 17 ticks. The ramp moves 0.045 per tick.
        gear = Mth.approach(gear, gearDown() && !inSpace() ? 1f : 0f, 0.06f);
        rampO = ramp;
        ramp = Mth.approach(ramp, rampOpen() ? 1f : 0f, 0.045f);
        ClientHooks hooks = SpaceshipEntity.client;
        if (hooks != null) hooks.tick(this);
    }

    /**
     * A throttle above 0.02 keeps THRUST set with no forward key held, and BOOST always implies
     * THRUST. Backward input becomes BRAKE and any sideways input becomes STRAFE.
     */
    public int pilotKeys(Player p) {
        ClientHooks hooks = SpaceshipEntity.client;
        int keys = hooks != null ? hooks.keys() : 0;
        if (throttle > 0.02f || p.zza > 0f || (keys & BOOST) != 0) keys |= THRUST;
        if (p.zza < 0f) keys |= BRAKE;
        if (p.xxa != 0f) keys |= STRAFE;
        return keys;
    }

    /**
     * Autopilot, then HelmHold, may take the tick and return. Keys and stick come only from the
     * local player on the client, so server-side calls see zero input.
     */
    private void fly(LivingEntity rider) {
        if (Autopilot.fly(this)) {
            yawRate = 0;
            pitchRate = 0;
            throttle = 0;
            boosting = false;
            return;
        }
        if (HelmHold.fly(this, rider)) return;
        boolean space = inSpace();
        boolean power = powered();
        int keys = 0;
        float forward = 0f, side = 0f;
        if (rider instanceof Player p && level().isClientSide && p.isLocalPlayer()) {
            keys = pilotKeys(p);
            forward = p.zza;
            side = p.xxa;
        }
        ClientHooks hooks = SpaceshipEntity.client;
        boolean assist = hooks == null || !level().isClientSide || hooks.assist();

        boolean flying = power && rider != null;
        boolean boost = flying && (keys & BOOST) != 0;
        // Throttle falls 0.1 per tick with no power or pilot; CUT zeroes it; boost adds 0.12;
        // holding forward adds 0.04 (25 ticks from 0 to full); holding back removes 0.06.
        if (!flying)
            throttle = Math.max(0f, throttle - THROTTLE_SLACK);
        else if ((keys & CUT) != 0)
            throttle = 0f;
        else if (boost)
            throttle = Math.min(1f, throttle + 0.12f);
        else if (forward > 0)
            throttle = Math.min(1f, throttle + THROTTLE_UP);
        else if (forward < 0)
            throttle = Math.max(0f, throttle - THROTTLE_DOWN);

        // Throttle stands in as forward intent here, so a ship with any throttle set lifts out of
        // the idle state.
        if (groundedIdle(space, keys, throttle > 0 ? 1f : 0f)) {
            yawRate = 0;
            pitchRate = 0;
            throttle = 0;
            boosting = false;
            if (getXRot() != 0) setXRot(Mth.approach(getXRot(), 0, PITCH_RATE * 0.5f));
            setDeltaMovement(new Vec3(0, -GRAVITY, 0));
            return;
        }

        // Landing mode in air replaces normal flight with landingFly and forces throttle to zero.
        if (!space && flying && landingState() == ShipLanding.MODE) {
            throttle = 0;
            landingFly(rider, keys, forward, side);
            return;
        }

        ShipTier.Handling hand = tier.handling();
        double mass = ShipStats.mass(this);
        float sys = SpaceCombat.systems(this);
        steer(rider, space, power, throttle, keys, boost, mass, sys);

        Vec3 f = calculateViewVector(getXRot(), getYRot());
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        // In space, up is right × forward, so strafing follows the ship's pitch; in air, up is
        // world up.
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 up = space ? right.cross(f) : new Vec3(0, 1, 0);

        Vec3 v = getDeltaMovement();
        // The one-off burst applies only on the tick boost begins, scaled by the handling boost
        // factor.
        if (boost && !boosting) v = v.add(f.scale((space ? SPACE_BURST : AIR_BURST) * hand.boostAccel()));
        boosting = boost;
        int vert = ((keys & RISE) != 0 ? 1 : 0) - ((keys & DESCEND) != 0 ? 1 : 0);

        // Without assist, or with no powered pilot, space flight keeps momentum through newtonian.
        if (space && (!assist || !flying)) {
            setDeltaMovement(newtonian(v, f, right, up, flying, forward, side, vert, boost, rider));
            return;
        }
        if (!space && !flying) {
            // Unpowered in air: 2% drag, gravity, a fall speed capped at 2.5, extra damping in
            // fluids with a small upward float, and halved horizontal speed on the ground.
            Vec3 nv = new Vec3(v.x * 0.98, Math.max(v.y * 0.98 - GRAVITY, -2.5), v.z * 0.98);
            if (isInWater() || isInLava()) nv = new Vec3(nv.x * 0.9, Math.max(nv.y, 0.04), nv.z * 0.9);
            if (onGround()) nv = new Vec3(nv.x * 0.5, nv.y, nv.z * 0.5);
            setDeltaMovement(nv);
            return;
        }

        // Assisted flight splits velocity into speed along the nose (vf) and the sideways
        // remainder (lat), and shapes each separately.
        double vf = v.dot(f);
        Vec3 lat = v.subtract(f.scale(vf));
        double top = space ? ShipStats.spaceMax(this) : ShipStats.airMax(this);
        double topBoost = space ? ShipStats.spaceBoostMax(this) : ShipStats.airBoostMax(this);
        // Top speed is scaled by SpaceCombat.systems, so damaged systems lower the cap.
        double max = (boost ? topBoost : top) * sys;
        double accel = (space ? SPACE_ACCEL : AIR_ACCEL)
                * (boost ? BOOST_ACCEL * hand.boostAccel() : 1)
                * ShipStats.accel(this);
        double ease = space ? SPACE_EASE : AIR_EASE;
        if (forward < 0 && flying && tier.hardBrake()) {
            // Hard-brake tiers subtract retroBite from forward speed, so 2.0 in air loses 0.1 +
            // 2.0 * 0.075 = 0.25. At zero they creep back to -0.15, and anything faster backwards
            // is eased back toward -0.15 by 0.05 per tick.
            vf = vf > 0 ? Math.max(0, vf - retroBite(vf, space))
                    : vf > -BACK_DRIFT ? Math.max(-BACK_DRIFT, vf - BACK_ACCEL)
                    : Math.min(-BACK_DRIFT, vf + 0.05);
        } else if (forward < 0 && flying) {
            vf = vf > 0 ? Math.max(0, vf - (space ? SPACE_BRAKE : AIR_BRAKE))
                    : Math.max(-REVERSE_MAX, vf - 0.02);
        } else if (throttle > 0) {
            // Throttle sets a target speed of max times throttle; with max 1.6 and throttle 0.5
            // that is 0.8. Below it, speed rises by accel times at least 0.35; above it, speed
            // falls by the ease rate.
            double want = max * throttle;
            vf = vf < want
                    ? Math.min(want, vf + accel * Math.max(0.35f, throttle)) : Math.max(want, vf - ease);
        } else {
            // With no throttle, speed decays by the coast factor and snaps to zero below 0.003.
            vf *= space ? SPACE_COAST : (assist ? AIR_COAST : AIR_DRIFT);
            if (Math.abs(vf) < 0.003) vf = 0;
        }

        double lift = AIR_LIFT * hand.vtol();
        Vec3 latWant = flying
                ? right.scale(-side * (space ? SPACE_STRAFE : AIR_STRAFE)).add(up.scale(vert * (space ? SPACE_STRAFE : lift)))
                : Vec3.ZERO;
        // The nose component is removed so lateral control never changes forward speed.
        latWant = latWant.subtract(f.scale(latWant.dot(f)));

        // Grip is the fraction of the gap to the wanted lateral velocity closed each tick. Heavier
        // ships respond slower: with mass 4 in assisted air it is 0.17 / 2 = 0.085.
        double grip = space ? GRIP_SPACE / mass : (assist ? GRIP_AIR / Math.sqrt(mass) : AIR_SLIP);
        lat = lat.add(latWant.subtract(lat).scale(grip));

        Vec3 nv = f.scale(vf).add(lat);
        // Halves horizontal speed when grounded with no throttle, lift or strafe, acting as ground
        // friction.
        if (onGround() && throttle == 0 && vert <= 0 && side == 0)
            nv = new Vec3(nv.x * 0.5, nv.y, nv.z * 0.5);
        setDeltaMovement(nv);
    }

    /**
     * Hover handling for landing mode. Yaw follows the rider at up to 3 degrees per tick without
     * overshooting, pitch levels out, and horizontal speed targets 0.35 in the input direction.
     */
    private void landingFly(LivingEntity rider, int keys, float forward, float side) {
        float yawErr = Mth.wrapDegrees(rider.getYRot() - getYRot());
        yawRate = Mth.approach(yawRate, Mth.clamp(yawErr * TURN_GAIN, -3f, 3f),
                TURN_ACCEL);
        if (Math.abs(yawRate) > Math.abs(yawErr) && Math.signum(yawRate) == Math.signum(yawErr)) yawRate = yawErr;
        setYRot(Mth.wrapDegrees(getYRot() + yawRate));
        pitchRate = 0;
        setXRot(Mth.approach(getXRot(), 0, PITCH_RATE * 0.5f));
        throttle = 0;
        boosting = false;

        float yaw = getYRot() * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 want = fwd.scale(forward * 0.35).add(right.scale(-side * 0.35));
        Vec3 v = getDeltaMovement();
        double alt = ShipLanding.groundDistance(this, 40);
        double vy;
        // RISE climbs at 0.35. DESCEND sinks at 10% of altitude, between 0.15 and 0.6. Hands off,
        // the ship settles at 4% of altitude, between 0.06 and 0.35, so 5 blocks up sinks at 0.2,
        // then 0.06 below 1.2 blocks.
        if ((keys & RISE) != 0) vy = 0.35;
        else if ((keys & DESCEND) != 0) vy = -Math.min(0.6, Math.max(0.15, alt * 0.1));
        else vy = alt < 1.2 ? -0.06 : -Mth.clamp(alt * 0.04, 0.06, 0.35);
        // On the ground without RISE, sliding is cut to 30% and upward drift is blocked.
        if (onGround() && (keys & RISE) == 0) {
            want = want.scale(0.3);
            vy = Math.min(vy, 0);
        }
        // Horizontal speed closes 12% of the gap per tick, and vertical speed changes at most 0.05
        // per tick.
        double nx = v.x + (want.x - v.x) * 0.12;
        double nz = v.z + (want.z - v.z) * 0.12;
        double ny = v.y + Mth.clamp(vy - v.y, -0.05, 0.05);
        setDeltaMovement(new Vec3(nx, ny, nz));
    }

    /**
     * Momentum flight: thrust and RCS add acceleration, and nothing pulls velocity toward the
     * nose. Braking removes speed along the whole velocity vector, down to zero.
     */
    private Vec3 newtonian(Vec3 v, Vec3 f, Vec3 right, Vec3 up,
                           boolean flying, float forward, float side, int vert, boolean boost, LivingEntity rider) {
        Vec3 acc = Vec3.ZERO;
        if (flying) {
            acc = acc.add(f.scale((boost ? SPACE_BOOST * tier.handling().boostAccel()
                    : SPACE_THRUST) * throttle * ShipStats.accel(this)));
            acc = acc.add(right.scale(-side * SPACE_RCS)).add(up.scale(vert * SPACE_RCS));
        }
        Vec3 nv = v.add(acc);
        if (flying && forward < 0) {
            double s = nv.length();
            double bite = tier.hardBrake() ? retroBite(s, true) : SPACE_BRAKE;
            nv = s > bite ? nv.scale((s - bite) / s) : Vec3.ZERO;
        }
        double cap = (boost ? ShipStats.spaceBoostMax(this) : ShipStats.spaceMax(this))
                * SpaceCombat.systems(this);
        double s = nv.length(), was = v.length();
        // The cap applies only while speed is rising. A ship already faster than the cap is held
        // at its current speed instead of being cut down.
        if (s > cap && s > was) nv = nv.scale(Math.max(cap, was) / s);
        // With no acceleration, speed decays slightly. A rider gives 0.9995 per tick; the client,
        // or a ship with nobody aboard, gives 0.995; a crew member aboard without a rider gives no
        // decay on the server.
        if (acc.lengthSqr() == 0)
            nv = nv.scale(rider != null ? 0.9995
                    : (level().isClientSide || ShipCrew.aboard(this) == null ? 0.995 : 1.0));
        return nv;
    }

    /**
     * Grows with speed; at space speed 6 the bite is 0.1 + 6 * 0.07 = 0.52 per tick. Negative
     * speed adds nothing.
     */
    private static double retroBite(double speed, boolean space) {
        return RETRO_BITE + Math.max(0, speed) * (space ? RETRO_SHARE_SPACE : RETRO_SHARE_AIR);
    }

    public double forwardSpeed() {
        return velocity().dot(calculateViewVector(getXRot(), getYRot()));
    }

    /**
     * Readable on any side, because it uses engines() and velocity(), which fall back to synced
     * values.
     */
    public boolean retroFiring() {
        return tier.hardBrake() && powered() && getControllingPassenger() != null && apPhase() == 0
                && (engines() & BRAKE) != 0 && forwardSpeed() > 0.08;
    }

    /**
     * The forward argument receives throttle from fly. A rider steers whenever the ship is powered
     * or in air; an unpowered ship in space holds its attitude, and an unpiloted ship in air
     * levels its pitch.
     */
    private void steer(LivingEntity rider, boolean space, boolean power,
                       float forward, int keys, boolean boost, double mass, float sys) {
        float yawTo = getYRot(), pitchTo = getXRot();
        if (rider != null && (power || !space)) {
            yawTo = rider.getYRot();
            pitchTo = space ? Mth.clamp(rider.getXRot(), -89, 89) : Mth.clamp(rider.getXRot(), -PITCH_LIMIT_AIR, PITCH_LIMIT_AIR);
            if (!space && Math.abs(pitchTo) < LEVEL_ZONE && (keys & (RISE | DESCEND)) == 0) pitchTo = 0;
            if (onGround() && forward <= 0) pitchTo = 0;
        } else if (!space) {
            pitchTo = 0;
        }

        // Turn authority k combines the boost penalty (capped at 1), ShipStats.turn, system health
        // and, in space without boost, turnForSpeed.
        float k = (boost ? Math.min(1f, BOOST_TURN * tier.handling().boostTurn()) : 1f)
                * ShipStats.turn(this) * sys
                * (space && !boost ? turnForSpeed() : 1f);
        float maxYaw = (space ? TURN_SPACE : TURN_AIR) * k;
        float maxPitch = PITCH_RATE * k;
        // How fast rates may change per tick, shrinking with the square root of mass.
        float swing = (float) (TURN_ACCEL / Math.sqrt(Math.max(1, mass)));
        float yawErr = Mth.wrapDegrees(yawTo - getYRot()), pitchErr = pitchTo - getXRot();
        // The target rate is 22% of the remaining error, clamped to the maximum rate; a 30 degree
        // yaw error asks for 6.6 degrees per tick.
        yawRate = Mth.approach(yawRate, Mth.clamp(yawErr * TURN_GAIN, -maxYaw, maxYaw), swing);
        pitchRate = Mth.approach(pitchRate, Mth.clamp(pitchErr * TURN_GAIN, -maxPitch, maxPitch), swing);

        // A rate larger than the remaining error in the same direction is cut to the error, so the
        // heading never overshoots.
        if (Math.abs(yawRate) > Math.abs(yawErr) && Math.signum(yawRate) == Math.signum(yawErr)) yawRate = yawErr;
        if (Math.abs(pitchRate) > Math.abs(pitchErr) && Math.signum(pitchRate) == Math.signum(pitchErr)) pitchRate = pitchErr;
        setYRot(Mth.wrapDegrees(getYRot() + yawRate));
        setXRot(Mth.clamp(getXRot() + pitchRate, -89, 89));
    }

    /**
     * Returns a factor from 0.72 to 1 based on the share of top space speed. At a share of 0.825
     * it returns 0.86, at rest 0.85, and at a share of 0.175 it returns 0.925. A top speed of zero
     * or less counts as rest.
     */
    public float turnForSpeed() {
        double top = ShipStats.spaceMax(this);
        float frac = top <= 0 ? 0 : (float) Mth.clamp(velocity().length() / top, 0, 1);
        if (frac > TURN_SWEET_HI)
            return Mth.lerp((frac - TURN_SWEET_HI) / (1 - TURN_SWEET_HI), 1f, TURN_FAST);
        if (frac < TURN_SWEET_LO)
            return Mth.lerp(1 - frac / TURN_SWEET_LO, 1f, TURN_SLOW);
        return 1f;
    }

    /**
     * The local pilot's client reads its own lever immediately; everyone else reads the synced
     * value.
     */
    public float throttle() {
        return isControlledByLocalInstance() && level().isClientSide ? throttle : entityData.get(THROTTLE);
    }

    public boolean bayFault(ShipStations.Bay bay) {
        // Each bay owns the bit at its enum ordinal in the synced fault mask.
        return (entityData.get(FAULTS) & (1 << bay.ordinal())) != 0;
    }

    public int flares() {
        return entityData.get(FLARES);
    }

    /**
     * Restocks missiles, flares and shield to the fit's maximums and restarts the missile reload
     * count.
     */
    public void rearm() {
        entityData.set(MISSILES, fit().weapons().missiles());
        entityData.set(FLARES, ShipStats.flares(this));
        entityData.set(SHIELD, maxShield());
        reload = 0;
    }

    /**
     * Only the controlling pilot on a server level can drop flares. An empty rack or active
     * cooldown plays a fail sound; otherwise there is a 40-tick cooldown and a message reporting
     * how many were pulled.
     */
    public void flare(ServerPlayer pilot) {
        if (getControllingPassenger() != pilot || !(level() instanceof ServerLevel sl)) return;
        if (flares() <= 0 || flareCd > 0) {
            pilot.playNotifySound(SoundEvents.DISPENSER_FAIL, SoundSource.NEUTRAL, 0.6f, 1.4f);
            return;
        }
        flareCd = 40;
        entityData.set(FLARES, flares() - 1);
        int pulled = SpaceCombat.flare(sl, this);
        if (pulled > 0)
            pilot.displayClientMessage(Component.translatable("message.melmelix.combat.flare_pulled",
                    pulled).withStyle(ChatFormatting.AQUA), true);
    }

    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot;
    private int lerpSteps;

    /**
     * Two extra steps are added to the server's count, stretching the interpolation.
     */
    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpYRot = yRot;
        this.lerpXRot = xRot;
        this.lerpSteps = steps + 2;
    }

    /**
     * Each target getter returns the pending interpolation goal, or the current value when none is
     * pending.
     */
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

    /**
     * A locally simulated ship drops any pending interpolation and rebases the packet position
     * codec on its own position.
     */
    private void tickLerp() {
        if (this.isControlledByLocalInstance()) {
            lerpSteps = 0;

            syncPacketPositionCodec(getX(), getY(), getZ());
        }
        if (lerpSteps > 0) {
            lerpPositionAndRotationStep(lerpSteps, lerpX, lerpY, lerpZ, lerpYRot, lerpXRot);
            lerpSteps--;
        }
    }

    @Override
    public LivingEntity getControllingPassenger() {
        // When no turret is occupied, the first passenger allowed to command pilots. Otherwise
        // turret riders are skipped. A passenger without command rights never pilots.
        long g = entityData.get(GUNNERS);
        if (g == 0L) {
            for (Entity e : getPassengers()) if (e instanceof Player p && mayCommand(p))
                return p;
        } else {
            for (Entity e : getPassengers())
                if (turretOf(e) < 0 && e instanceof Player p && mayCommand(p)) return p;
        }
        return null;
    }

    /**
     * Refused while removed or lifting. During mountTurret only the requested turret's vacancy
     * matters; any other mount needs a free cockpit seat. The server also notes the passenger and
     * tick so addPassenger can tell a plain mount.
     */
    @Override
    protected boolean canAddPassenger(Entity passenger) {
        if (isRemoved() || lifting()) return false;
        if (mounting >= 0) return gunnerId(mounting) < 0;
        boolean room = cockpitRiders() < tier.seats().length;
        if (room && !level().isClientSide) {
            plainMount = passenger;
            plainMountTick = tickCount;
        }
        return room;
    }

    /**
     * Turret index while mountTurret is mounting, otherwise -1.
     */
    private int mounting = -1;
    /**
     * UUIDs of turret gunners, kept across saves so a gunner re-added by the game returns to their
     * turret.
     */
    private final UUID[] gunnerUuid = new UUID[2];
    private Entity plainMount;
    private int plainMountTick;
    /**
     * Lower bounds for target validation in fire; the weapon's own lock range and cone win when
     * larger.
     */
    public static final double TRACK_RANGE = 180.0;
    public static final float TRACK_CONE = 14.0F;
    public static final float BASE_ASSIST = 2.2F;

    public void forgetGunner(UUID rider) {
        // Only UUID slots are cleared here; the live GUNNERS ids stay untouched.
        for (int i = 0; i < 2; i++) if (rider.equals(gunnerUuid[i])) gunnerUuid[i] = null;
    }

    /**
     * A passenger that just mounted through the normal cockpit path loses any remembered turret.
     * Any other non-turret passenger whose UUID matches a free remembered turret is put back into
     * it.
     */
    @Override
    protected void addPassenger(Entity passenger) {
        if (!level().isClientSide) {
            if (passenger == plainMount && plainMountTick == tickCount)
                forgetGunner(passenger.getUUID());
            else if (turretOf(passenger) < 0)
                for (int i = 0; i < 2; i++)
                    if (passenger.getUUID().equals(gunnerUuid[i]) && gunnerId(i) < 0) {
                        setGunner(i, passenger.getId());
                        break;
                    }
            plainMount = null;
        }
        super.addPassenger(passenger);
    }

    /**
     * Returns the entity id stored for turret i, or -1 when empty. With GUNNERS = (5 << 32) | 8,
     * turret 0 holds id 7 and turret 1 holds id 4.
     */
    public int gunnerId(int i) {
        long g = entityData.get(GUNNERS);
        return (int) (i == 0 ? g & 0xFFFFFFFFL : g >>> 32) - 1;
    }

    /**
     * Matches the rider's id + 1 against both halves; returns -1 when no turret is occupied or the
     * rider is null.
     */
    public int turretOf(Entity rider) {
        long g = entityData.get(GUNNERS);
        if (g == 0L || rider == null) return -1;
        int id = rider.getId() + 1;
        return (int) (g & 0xFFFFFFFFL) == id ? 0 : (int) (g >>> 32) == id ? 1 : -1;
    }

    // Low 32 bits hold turret 0's entity id + 1, high 32 bits turret 1's; 0 means empty.
    private void setGunner(int i, int entityId) {
        long g = entityData.get(GUNNERS);
        // An entityId of -1 becomes 0 after the +1, which clears that half.
        long v = ((long) (entityId + 1)) & 0xFFFFFFFFL;
        entityData.set(GUNNERS, i == 0 ? g & ~0xFFFFFFFFL | v : g & 0xFFFFFFFFL | (v << 32));
    }

    /**
     * Counts passengers that are not in a turret.
     */
    public int cockpitRiders() {
        int n = 0;
        for (Entity e : getPassengers()) if (turretOf(e) < 0) n++;
        return n;
    }

    /**
     * A rider's seat is its position among the cockpit passengers only; turret riders and unknown
     * entities give -1.
     */
    public int seatIndex(Entity rider) {
        int n = 0;
        for (Entity e : getPassengers()) {
            if (e == rider) return turretOf(e) < 0 ? n : -1;
            if (turretOf(e) < 0) n++;
        }
        return -1;
    }

    /**
     * Writes the turret slot before startRiding so turretOf already recognises the gunner while
     * the mount runs. mounting is reset in finally even if riding throws. A failed mount rolls
     * back both the slot and the UUID.
     */
    public boolean mountTurret(Entity gunner, int i) {
        if (level().isClientSide || i < 0 || i > 1 || gunnerId(i) >= 0 || isRemoved()) return false;
        setGunner(i, gunner.getId());
        gunnerUuid[i] = gunner.getUUID();
        mounting = i;
        boolean ok;
        try {
            ok = gunner.startRiding(this, true);
        } finally {
            mounting = -1;
        }
        if (!ok) {
            setGunner(i, -1);
            gunnerUuid[i] = null;
        }
        return ok;
    }

    @Override
    protected void removePassenger(Entity passenger) {
        // Leaving a turret frees its GUNNERS half but keeps the UUID, so addPassenger can restore
        // it later.
        if (!level().isClientSide) {
            int i = turretOf(passenger);
            if (i >= 0) setGunner(i, -1);
        }
        super.removePassenger(passenger);
    }

    public Vec3 seatOffset(int i, float yaw, float pitch, float bank) {
        double[][] seats = tier.seats();
        // Out-of-range seat indices clamp to the first or last seat.
        double[] s = seats[Mth.clamp(i, 0, seats.length - 1)];
        return local(s[0], s[1], s[2], yaw, pitch, bank);
    }

    /**
     * Turns a point in ship space (right, up, forward) into a world offset. The point is shifted
     * to the pivot height, forward is negated into -z, the ship rotation is applied, and the pivot
     * is added back. A point at up equal to the pivot does not move with pitch or bank.
     */
    public Vec3 local(double right, double up, double forward, float yaw, float pitch, float bank) {
        float piv = pivot();
        Vector3f v = new Vector3f((float) right, (float) up - piv, (float) -forward);
        rotation(yaw, pitch, bank).transform(v);
        return new Vec3(v.x, v.y + piv, v.z);
    }

    /**
     * Rotates about Y by 180 minus yaw, then about local X by negated pitch, then about local Z by
     * bank, all in radians.
     */
    public static Quaternionf rotation(float yaw, float pitch, float bank) {
        return new Quaternionf()
                .rotationY((180f - yaw) * Mth.DEG_TO_RAD)
                .rotateX(-pitch * Mth.DEG_TO_RAD)
                .rotateZ(bank * Mth.DEG_TO_RAD);
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partial) {
        // Turret riders use the tier's station seats; anyone else uses their cockpit seat, and an
        // unknown index falls back to seat 0.
        int turret = turretOf(passenger);
        if (turret >= 0) {
            double[] s = ShipStations.seat(tier, turret);
            return local(s[0], s[1], s[2], getYRot(), getXRot(), bank);
        }
        return seatOffset(Math.max(0, seatIndex(passenger)), getYRot(), getXRot(), bank);
    }

    @Override
    protected void positionRider(Entity passenger, Entity.MoveFunction callback) {
        // Non-piloting riders turn with the ship by this tick's yaw change; the pilot is skipped
        // because it already controls yaw.
        super.positionRider(passenger, callback);
        if (passenger instanceof LivingEntity le) {
            le.setYBodyRot(getYRot());
            if (getControllingPassenger() != passenger && turned != 0) {
                passenger.setYRot(passenger.getYRot() + turned);
                passenger.setYHeadRot(passenger.getYHeadRot() + turned);
            }
        }
    }

    /**
     * Tries beside the ship on the right and left, then wider by half the span, then behind. T1
     * uses fixed distances and the others use hull size. In space the spot is raised 0.5. The
     * first box free of blocks and of ShipHull wins; otherwise the default rule applies.
     */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        Vec3 right = new Vec3(-Mth.cos(yaw), 0, -Mth.sin(yaw));
        Vec3 back = new Vec3(Mth.sin(yaw), 0, -Mth.cos(yaw));
        double side = tier == ShipTier.T1 ? 2.6 : tier.size().hitWidth() * 0.5 + 1.2;
        double aft = tier == ShipTier.T1 ? 3.4 : tier.size().length() * 0.5 + 1.0;
        double wide = tier == ShipTier.T1 ? side : tier.size().span() * 0.5 + 1.2;
        for (Vec3 off : new Vec3[]{right.scale(side), right.scale(-side),
                right.scale(wide), right.scale(-wide), back.scale(aft)}) {
            Vec3 at = position().add(off).add(0, inSpace() ? 0.5 : 0, 0);
            AABB box = passenger.getDimensions(Pose.STANDING).makeBoundingBox(at);
            if (level().noCollision(passenger, box) && ShipHull.clear(this, box)) return at;
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    public static float fuel(ItemStack stack) {
        // A flat 1500 for an oil canister and 0 for every other item, used to tell whether an item
        // is fuel for some ship.
        return stack.is(Oil.OIL_CANISTER.get()) ? 1500f : 0f;
    }

    public float fuelFor(ItemStack stack) {
        // Per-item energy for this ship's fuel type and tank; 0 means the item cannot fuel it.
        return ShipFuel.perItem(fit().fuel(), tank(), stack);
    }

    /**
     * Checks run in order: lifting blocks everything, then reactor install, wrong-fuel warning,
     * refuelling, sneak actions with an empty hand, and finally boarding. Clients return success
     * early without ownership checks, and the server decides.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        boolean client = level().isClientSide;
        if (lifting()) return InteractionResult.PASS;
        ServerPlayer sp0 = player instanceof ServerPlayer x ? x : null;

        if (held.is(Workshop.ADVANCED_ARC_REACTOR.get()) && !reactor()) {
            if (!client && sp0 != null && ownerOnly(sp0, "message.melmelix.ship.reactor_locked")) {
                entityData.set(REACTOR, true);
                if (!player.getAbilities().instabuild) held.shrink(1);
                playSound(SoundEvents.BEACON_ACTIVATE, 1f, 1.4f);
            }
            return InteractionResult.sidedSuccess(client);
        }

        float per = fuelFor(held);
        // Oil offered to a ship that burns another fuel shows which fuel it needs instead of
        // falling through to boarding.
        if (per <= 0 && fuel(held) > 0 && fit().fuel() != ShipTier.Fuel.OIL) {
            if (!client) player.displayClientMessage(Component.translatable(fit().fuel() == ShipTier.Fuel.BATTERY
                    ? "message.melmelix.fuel.battery_only" : "message.melmelix.fuel.uru_only")
                    .withStyle(ChatFormatting.GOLD), true);
            return InteractionResult.sidedSuccess(client);
        }
        if (per > 0) {
            if (!client && sp0 != null && !ownerOnly(sp0, "message.melmelix.ship.fuel_locked"))
                return InteractionResult.sidedSuccess(client);
            if (energy() >= tank() - 1) {
                if (!client) player.displayClientMessage(Component.translatable("message.melmelix.fuel.full"), true);
                return InteractionResult.sidedSuccess(client);
            }
            if (!client) {
                // Sneaking pours as many items as the gap needs, up to the stack size and at least
                // 1. Tank 6000 with energy 1000 and 1500 per item gives ceil(3.33) = 4 items.
                // setEnergy clamps the overflow, so the last item may be partly wasted.
                int n = player.isSecondaryUseActive()
                        ? Math.max(1, Math.min(held.getCount(), (int) Math.ceil((tank() - energy()) / per))) : 1;
                setEnergy(energy() + per * n);
                boolean oil = fit().fuel() == ShipTier.Fuel.OIL;
                if (!player.getAbilities().instabuild) {
                    held.shrink(n);
                    // Each oil canister used gives back an empty one, dropped at the player when
                    // the inventory is full.
                    if (oil) {
                        ItemStack empties = new ItemStack(Oil.EMPTY_CANISTER.get(), n);
                        if (!player.addItem(empties)) player.drop(empties, false);
                    }
                }
                playSound(oil ? SoundEvents.BUCKET_EMPTY : SoundEvents.AMETHYST_BLOCK_RESONATE, 0.8f, 0.6f);
                playSound(SoundEvents.BEACON_POWER_SELECT, 0.6f, 1.5f);
                player.displayClientMessage(Component.translatable(
                        "message.melmelix.fuel.poured", n, Math.round(energy() / tank() * 100f)), true);
            }
            return InteractionResult.sidedSuccess(client);
        }

        if (player.isSecondaryUseActive()) {
            // A sneak with an empty hand opens the hangar screen first if the ship is docked in a
            // bay and the player may command it. Next it removes the reactor, and then it opens
            // the hold.
            if (held.isEmpty() && !client && sp0 != null && !hasPassenger(player)
                    && HangarStorage.dockedBay(this) >= 0 && mayCommand(sp0)) {
                HangarStorage.openFor(sp0, this);
                return InteractionResult.SUCCESS;
            }
            if (held.isEmpty() && reactor() && !hasPassenger(player)) {
                if (!client && sp0 != null && ownerOnly(sp0, "message.melmelix.ship.reactor_locked")) {
                    entityData.set(REACTOR, false);
                    ItemStack r = new ItemStack(Workshop.ADVANCED_ARC_REACTOR.get());
                    if (!player.addItem(r)) player.drop(r, false);
                    playSound(SoundEvents.BEACON_DEACTIVATE, 1f, 1.4f);
                }
                return InteractionResult.sidedSuccess(client);
            }
            if (held.isEmpty() && fit().cargoSlots() > 0) {
                if (!client && sp0 != null && ownerOnly(sp0, "message.melmelix.ship.hold_locked"))
                    openHold(sp0);
                return InteractionResult.sidedSuccess(client);
            }
            return InteractionResult.PASS;
        }

        if (canAddPassenger(player) && !hasPassenger(player)) {
            if (client) return InteractionResult.SUCCESS;
            if (player instanceof ServerPlayer sp) {
                // Boarding an unowned ship claims it; an owned ship needs mayBoard.
                if (owner() == null) command(sp);
                else if (!mayBoard(sp)) {
                    sp.displayClientMessage(Component.translatable("message.melmelix.ship.owner_away",
                            ownerName(sp.server)).withStyle(ChatFormatting.RED), true);
                    return InteractionResult.FAIL;
                }
            }
            return player.startRiding(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
        }
        return InteractionResult.PASS;
    }

    public void openHold(ServerPlayer p) {
        // One row per 9 cargo slots, from 1 to 6 rows; 27 slots gives 3 rows. The menu shows the
        // first rows * 9 slots of the 54-slot hold.
        int rows = Mth.clamp(fit().cargoSlots() / 9, 1, 6);
        MenuType<ChestMenu> type = switch (rows) {
            case 1 -> MenuType.GENERIC_9x1;
            case 2 -> MenuType.GENERIC_9x2;
            case 3 -> MenuType.GENERIC_9x3;
            case 4 -> MenuType.GENERIC_9x4;
            case 5 -> MenuType.GENERIC_9x5;
            default -> MenuType.GENERIC_9x6;
        };
        Component title = Component.translatable("container.melmelix.ship_hold",
                hasCustomName() ? getCustomName() : Component.translatable(tier.langKey()));
        p.openMenu(new SimpleMenuProvider((id, inv, who) ->
                new ChestMenu(type, id, inv, hold, rows), title));
        playSound(SoundEvents.IRON_TRAPDOOR_OPEN, 0.8f, 0.8f);
    }

    /**
     * Packed colour value per tier for laser bolts; tiers not listed use the default, and cannons
     * use their own colour in fire.
     */
    public static int boltColour(ShipTier t) {
        return switch (t) {
            case T1 -> 0xFFFFC24A;
            case T2 -> 0xFFA6FF5A;
            case T4 -> 0xFF8CE8FF;
            case T5 -> 0xFFFFE08A;
            case T6 -> 0xFF7CF2E4;
            default -> 0xFFFF6A3A;
        };
    }

    /**
     * Requires the pilot to be controlling, power, and a server level. A requested target is
     * dropped if it is this ship, a passenger, dead, untrackable, beyond 1.3 times the track
     * range, or more than 1.8 times the track cone off the pilot's look.
     */
    public void fire(ServerPlayer pilot, boolean missile, int targetId) {
        ShipFit fit = fit();
        ShipTier.Weapons w = fit.weapons();
        if (getControllingPassenger() != pilot || !powered() || !(level() instanceof ServerLevel sl)) return;
        Vec3 eye = pilot.getEyePosition();
        Vec3 look = pilot.getViewVector(1f);
        double trackRange = Math.max(w.lockRange(), TRACK_RANGE);
        float trackCone = Math.max(w.lockCone(), TRACK_CONE);
        Entity target = targetId < 0 ? null : sl.getEntity(targetId);
        if (target != null && (target == this || hasPassenger(target) || !target.isAlive()
                || !SpaceCombat.trackable(target) || target.distanceTo(this) > trackRange * 1.3
                || angle(look, target.getBoundingBox().getCenter().subtract(eye)) > trackCone * 1.8f))
            target = null;

        Vec3 nose = calculateViewVector(getXRot(), getYRot());
        if (!missile) {
            if (laserCd > 0) return;
            float sys = SpaceCombat.systems(this) * ShipStats.gunnery(this);
            // Aims 90 blocks along the pilot's view, shortened to the first block hit.
            Vec3 aim = eye.add(look.scale(90));
            BlockHitResult hb = sl.clip(new ClipContext(eye, aim, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, pilot));
            if (hb.getType() != HitResult.Type.MISS) aim = hb.getLocation();
            Vec3 lead = null;
            if (target != null && w.boltSpeed() > 0) {
                lead = leadPoint(position().add(0, getBbHeight() * 0.5, 0), getDeltaMovement(),
                        target.getBoundingBox().getCenter(), target.getDeltaMovement(), w.boltSpeed());
                // Switches to the lead point only when it lies within the aim-assist angle of
                // where the pilot looks.
                if (angle(look, lead.subtract(eye)) <= Math.max(w.aimAssist(), BASE_ASSIST)) aim = lead;
            }

            List<ShipFit.Hardpoint> guns = new ArrayList<>();
            boolean fired = false, cannon = false;
            for (ShipFit.Hardpoint hp : fit.hardpoints()) {
                // Mining hardpoints fire on their own slot cooldown, independent of the gun pairs.
                // A direction more than 60 degrees off the nose is replaced by the nose.
                if (hp.kind() == WeaponKind.MINING) {
                    int slot = hp.slot() & 31;
                    if (slotCd[slot] != 0) continue;
                    Vec3 from = position().add(local(hp.muzzle().x, hp.muzzle().y, hp.muzzle().z,
                            getYRot(), getXRot(), 0));
                    Vec3 dir = aim.subtract(from).normalize();
                    if (ShipyardHooks.fireMining(sl, this, pilot, from,
                            dir.dot(nose) < 0.5 ? nose : dir, hp.tier())) {
                        slotCd[slot] = Math.max(1, hp.cooldown());
                        fired = true;
                    }
                    continue;
                }
                if (hp.kind() != WeaponKind.LASER && hp.kind() != WeaponKind.CANNON) continue;
                guns.add(hp);
            }
            if (!guns.isEmpty()) {
                // Guns fire in pairs and rotate through them. With 5 guns there are 3 pairs, so
                // trigger pulls fire guns 0 and 1, then 2 and 3, then 4.
                int pairs = Math.max(1, (guns.size() + 1) / 2);
                int k = gun++ % pairs;
                for (int i = 0; i < 2 && 2 * k + i < guns.size(); i++) {
                    ShipFit.Hardpoint hp = guns.get(2 * k + i);
                    int slot = hp.slot() & 31;
                    if (slotCd[slot] > 0) continue;
                    Vec3 from = position().add(local(hp.muzzle().x, hp.muzzle().y, hp.muzzle().z,
                            getYRot(), getXRot(), 0));
                    Vec3 dir = aim.subtract(from).normalize();
                    if (dir.dot(nose) < 0.5) dir = nose;
                    boolean heavy = hp.kind() == WeaponKind.CANNON;
                    ShipBoltEntity b = ShipBoltEntity.shoot(sl, this, pilot, from,
                            dir.scale(hp.boltSpeed()).add(getDeltaMovement()),
                            hp.damage(), heavy ? 0xFFFFA040 : boltColour(tier));
                    if (heavy) {
                        b.setLife(40);
                        cannon = true;
                    }
                    // Each gun's cooldown is its scaled cooldown times the pair count minus 1, so
                    // it is ready when its pair comes round again.
                    slotCd[slot] = Math.max(0, Math.round(hp.cooldown() / sys) * pairs - 1);
                    fired = true;
                }
            }
            // The trigger cooldown is set even when nothing fired; lower gunnery or systems
            // stretch it.
            laserCd = Math.max(1, Math.round(Math.max(1, w.laserCooldown()) / sys));
            if (!fired) return;
            if (!guns.isEmpty())
                sl.playSound(null, getX(), getY(), getZ(),
                        (cannon ? ShipSounds.LASER_HEAVY
                                : tier.level() >= 4 ? ShipSounds.LASER_HEAVY
                                : w.light() ? ShipSounds.LASER_LIGHT : ShipSounds.LASER).get(),
                        SoundSource.NEUTRAL, Math.max(1.1f, tier.soundRange() / 16f),
                        (cannon ? 0.80f : w.light() ? 1f : 0.94f) + random.nextFloat() * 0.12f);
            // Any successful shot, mining included, charges 1.5 units to ShipFuel.burn.
            ShipFuel.burn(this, pilot, 1.5f);
            if (target instanceof SpaceTarget) SpaceCombat.markCombat(this);
            return;
        }

        List<ShipFit.Hardpoint> racks = new ArrayList<>();
        for (ShipFit.Hardpoint hp : fit.hardpoints())
            if (hp.kind() == WeaponKind.MISSILE) racks.add(hp);
        double[][] pods = tier.pods();
        // Needs launch points (racks or the tier's pods), missile capacity, ammo and no cooldown;
        // then the cooldown is 10 ticks.
        if ((racks.isEmpty() && pods.length == 0) || w.missiles() <= 0 || missiles() <= 0 || missileCd > 0)
            return;
        missileCd = 10;
        entityData.set(MISSILES, missiles() - 1);
        float damage = w.missileDamage();
        Vec3 from;
        if (!racks.isEmpty()) {
            // A rack hardpoint sets the missile damage; tier pods keep the weapons' missileDamage.
            ShipFit.Hardpoint hp = racks.get(pod++ % racks.size());
            from = position().add(local(hp.muzzle().x, hp.muzzle().y, hp.muzzle().z, getYRot(), getXRot(), 0));
            damage = hp.damage();
        } else {
            double[] g = pods[pod++ % pods.length];
            from = position().add(local(g[0], g[1], g[2], getYRot(), getXRot(), 0));
        }
        // Lock uses only the weapon's own lock range and cone, with the same 1.3 and 1.8 slack;
        // without a lock the missile launches unguided.
        Entity mark = target != null && w.lockRange() > 0 && target.distanceTo(this) <= w.lockRange() * 1.3
                && angle(look, target.getBoundingBox().getCenter().subtract(eye)) <= w.lockCone() * 1.8f
                ? target : null;
        ShipMissileEntity.launch(sl, this, pilot, from, nose.scale(0.6).add(getDeltaMovement()),
                mark, damage, tier);
        sl.playSound(null, from.x, from.y, from.z, SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.NEUTRAL, 1.4f, 0.6f);
        if (mark instanceof SpaceTarget) SpaceCombat.markCombat(this);
    }

    /**
     * Estimates flight time as distance over bolt speed, refined three times against where the
     * target will be, using velocity relative to the shooter. Speed is floored at 0.5 and time
     * capped at 60 ticks. A target 40 blocks away with bolts at 4 starts at t = 10.
     */
    public static Vec3 leadPoint(Vec3 from, Vec3 fromVel, Vec3 at, Vec3 vel, double boltSpeed) {
        Vec3 rel = vel.subtract(fromVel);
        double t = at.distanceTo(from) / Math.max(0.5, boltSpeed);
        for (int i = 0; i < 3; i++)
            t = Math.min(60.0,
                    at.add(rel.scale(t)).distanceTo(from) / Math.max(0.5, boltSpeed));
        return at.add(rel.scale(t));
    }

    public static float angle(Vec3 a, Vec3 b) {
        double la = a.length(), lb = b.length();
        // A zero-length vector gives 180 degrees, so it fails any cone test.
        if (la < 1e-6 || lb < 1e-6) return 180f;
        return (float) Math.toDegrees(Math.acos(Mth.clamp(a.dot(b) / (la * lb), -1, 1)));
    }

    /**
     * Clients always report success. A lifting ship ignores everything except generic kill, and
     * passengers cannot hurt their own ship.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved()) return true;
        if (lifting() && !source.is(DamageTypes.GENERIC_KILL)) return false;
        if (isInvulnerableTo(source)) return false;
        Entity by = source.getEntity();
        if (by != null && hasPassenger(by)) return false;
        if (by instanceof ServerPlayer sp) {
            // A direct hit by a player without command rights does nothing, but command also
            // claims an unowned ship for the attacker.
            if (source.getDirectEntity() == by && !command(sp)) return false;
        }
        // A creative player hitting the ship directly removes it outright: passengers off, hold
        // contents dropped, no ship item.
        if (by instanceof Player p && p.getAbilities().instabuild && source.getDirectEntity() == by) {
            ejectPassengers();
            Containers.dropContents(level(), this, hold);
            discard();
            return true;
        }
        boolean punch = by instanceof Player && source.getDirectEntity() == by;
        // Direct player punches count 20 times the amount and everything else counts 4 times.
        wear(amount * (punch ? 20f : 4f), source);
        return true;
    }

    /**
     * The shield absorbs first. If anything passes through, armour cuts it except for direct
     * player punches and causeless damage such as crashes. With 50 points and 20 shield, 30 goes
     * through, and armour 0.25 leaves 22.5 for the hull.
     */
    private void wear(float points, DamageSource source) {
        sinceHit = 0;
        float all = points;
        float hullBefore = ShipStats.hullFraction(this);
        Entity by = source == null ? null : source.getEntity();
        if (by instanceof SpaceTarget || (source != null && source.getDirectEntity() instanceof ShipBoltEntity)
                || (source != null && source.getDirectEntity() instanceof ShipMissileEntity))
            SpaceCombat.markCombat(this);
        float sh = shield();
        if (sh > 0 && points > 0) {
            float took = Math.min(sh, points);
            entityData.set(SHIELD, sh - took);
            points -= took;
            Vec3 from = source == null ? null : source.getSourcePosition();
            Vec3 c = position().add(0, getBbHeight() * 0.5, 0);
            // Flash direction points toward the damage source, or along the ship's motion when the
            // source has no position; it falls back to straight up if that is near zero.
            Vec3 dir = from == null ? getDeltaMovement() : from.subtract(c);
            if (dir.lengthSqr() < 1e-6) dir = new Vec3(0, 1, 0);
            entityData.set(HIT_AT, dir.normalize().toVector3f()); 
            entityData.set(SHIELD_HIT, 12);
            playSound(SoundEvents.AMETHYST_BLOCK_HIT, 1.2f, 0.7f + random.nextFloat() * 0.2f);
            playSound(SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), 0.4f, 1.8f);
            if (shield() <= 0)
                playSound(CombatSounds.SHIELD_DOWN.get(), Math.max(1f, tier.soundRange() / 16f), 1f);
            // Damage fully absorbed by the shield stops here, leaving hull, HURT and the hull
            // alarm untouched.
            if (points <= 0) {
                SpaceCombat.onShipHit(this, all);
                return;
            }
        }
        if (by != null && !(by instanceof Player && source.getDirectEntity() == by))
            points *= (1f - ShipStats.armour(this));
        entityData.set(HURT, 10);
        entityData.set(DAMAGE, damage() + points);
        markHurt();
        playSound(SoundEvents.IRON_GOLEM_DAMAGE, 0.6f, 1.5f);
        SpaceCombat.onShipHit(this, all);
        if (damage() >= maxDamage()) breakApart();
        else {
            float hullNow = ShipStats.hullFraction(this);
            float line = 0.3f;
            // The alarm fires only on the hit that takes hull from at least 30% to below it, not
            // on every hit below 30%.
            if (hullBefore >= line && hullNow < line) {
                for (Entity e : getIndirectPassengers())
                    if (e instanceof ServerPlayer sp) {
                        sp.playNotifySound(CombatSounds.HULL_ALARM.get(), SoundSource.NEUTRAL, 1f, 1f);
                        sp.displayClientMessage(Component.translatable(
                                "message.melmelix.combat.crippled")
                                .withStyle(ChatFormatting.RED), true);
                    }
            }
        }
    }

    private void breakApart() {
        List<Entity> crew = new ArrayList<>();
        // Riders are collected before ejection, because afterwards the ship has no passengers left
        // to notify.
        for (Entity e : getIndirectPassengers()) crew.add(e);
        ejectPassengers();
        if (level() instanceof ServerLevel sl) {
            double r = tier.size().length() * 0.25;
            Vec3 c = position().add(0, getBbHeight() * 0.5, 0);
            sl.sendParticles(tier.level() >= 2 ? ParticleTypes.EXPLOSION_EMITTER : ParticleTypes.EXPLOSION,
                    c.x, c.y, c.z, tier.level() >= 2 ? 1 + tier.level() / 2 : 3, r, r * 0.4, r, 0);
            sl.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 2, 0.5, 0.5, 0.5, 0);
            sl.sendParticles(ParticleTypes.FLAME, c.x, c.y, c.z, 30 + tier.level() * 14, r * 0.6, r * 0.3, r * 0.6, 0.2);
            sl.sendParticles(ParticleTypes.FIREWORK, c.x, c.y, c.z, 20 + tier.level() * 10, 0.3, 0.3, 0.3, 0.35);
            sl.playSound(null, c.x, c.y, c.z,
                    (tier.level() >= 3 ? CombatSounds.EXPLOSION_BIG : CombatSounds.EXPLOSION).get(),
                    SoundSource.NEUTRAL, 3f + tier.level(), 1f);
            for (Entity e : crew)
                if (e instanceof ServerPlayer sp)
                    sp.displayClientMessage(Component.translatable("message.melmelix.combat.ship_lost",
                            hasCustomName() ? getCustomName() : Component.translatable(tier.langKey()))
                            .withStyle(ChatFormatting.RED), false);
            // Hold contents always drop. The ship item with its energy, loadout and owner, plus
            // any reactor, drops only when entity drops are enabled.
            Containers.dropContents(sl, this, hold);
            if (sl.getGameRules().getBoolean(GameRules.RULE_DOENTITYDROPS)) {
                spawnAtLocation(asItem());
                if (reactor())
                    spawnAtLocation(new ItemStack(Workshop.ADVANCED_ARC_REACTOR.get()));
            }
        }
        discard();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Fuel tracking is dropped only for removals that destroy the entity, not for unloading.
        if (!level().isClientSide && reason.shouldDestroy()) ShipFuel.forget(this);
        super.remove(reason);
    }

    /**
     * Stores energy, loadout and owner in the item's custom data, and copies any custom name.
     */
    public ItemStack asItem() {
        ItemStack stack = new ItemStack(Ships.itemOf(tier));
        CompoundTag tag = new CompoundTag();
        tag.putFloat("Energy", energy());
        tag.put("Loadout", loadout().save());
        if (owner() != null)
            tag.putUUID("Owner", owner());
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        if (hasCustomName()) stack.set(DataComponents.CUSTOM_NAME, getCustomName());
        return stack;
    }

    @Override
    public ItemStack getPickResult() {
        // Pick block gives a plain item with none of the ship's data.
        return new ItemStack(Ships.itemOf(tier));
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean canBeCollidedWith() {
        return true;
    }

    @Override
    public boolean canCollideWith(Entity other) {
        return (other.canBeCollidedWith() || other.isPushable()) && !isPassengerOfSameVehicle(other);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        resetFallDistance();
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // Render range grows with hull length: 320 + 12 * length blocks, so length 10 gives 440,
        // then scaled by the view-scale setting.
        double r = 320.0 + tier.size().length() * 12.0;
        return d < r * r * getViewScale();
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        for (int g = 0; g < 2; g++)
            gunnerUuid[g] = tag.hasUUID("Gunner" + g) ? tag.getUUID("Gunner" + g) : null;
        // Loadout loads before energy so setEnergy clamps against the loaded tank; shield,
        // missiles and flares are then clamped to the loaded fit.
        if (tag.contains("Loadout", Tag.TAG_COMPOUND)) {
            ShipLoadout l = ShipLoadout.load(tier, tag.getCompound("Loadout"));
            if (l != null) entityData.set(LOADOUT, l.save());
        }
        if (tag.contains("Energy")) this.setEnergy(tag.getFloat("Energy"));
        syncOwner();

        entityData.set(REACTOR, tag.getBoolean("Reactor"));
        // Missing keys read as 0 or false, so an old save gets an undamaged hull, no reactor and
        // gear down.
        entityData.set(DAMAGE, tag.getFloat("Hull"));
        autopilot.load(tag);
        if (tag.contains("Shield")) entityData.set(SHIELD, Mth.clamp(tag.getFloat("Shield"), 0f, maxShield()));
        if (tag.contains("Missiles")) entityData.set(MISSILES, Mth.clamp(tag.getInt("Missiles"), 0, fit().weapons().missiles()));
        if (tag.contains("Hold"))
            hold.fromTag(tag.getList("Hold", Tag.TAG_COMPOUND), registryAccess());
        entityData.set(GEAR_DOWN, !tag.getBoolean("GearUp"));
        entityData.set(FLARES, tag.contains("Flares") ? Mth.clamp(tag.getInt("Flares"), 0, ShipStats.flares(this))
                : ShipStats.flares(this));
        if (tag.contains("IBLift")) {
            // The start time resets to 0, so the lift age after loading counts from game time zero
            // rather than the saved start.
            entityData.set(LIFT_T0, 0L);
            entityData.set(LIFT_AT, new Vector3f(tag.getFloat("IBLiftY"), tag.getFloat("IBLiftDepth"), 0f));
            entityData.set(LIFT, tag.getByte("IBLift"));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        for (int g = 0; g < 2; g++)
            if (gunnerUuid[g] != null) tag.putUUID("Gunner" + g, gunnerUuid[g]);
        tag.put("Loadout", loadout().save());
        tag.putFloat("Energy", energy());
        tag.putBoolean("Reactor", reactor());
        tag.putFloat("Hull", damage());
        autopilot.save(tag);
        tag.putFloat("Shield", shield());
        tag.putInt("Missiles", missiles());
        tag.put("Hold", hold.createTag(registryAccess()));
        tag.putBoolean("GearUp", !gearDown());
        tag.putInt("Flares", flares());
        // Lift keys are written only while lifting, so their absence on load means no lift.
        if (lifting()) {
            tag.putByte("IBLift", entityData.get(LIFT));
            tag.putFloat("IBLiftY", (float) liftFloor());
            tag.putFloat("IBLiftDepth", entityData.get(LIFT_AT).y);
        }
    }
}
