package com.melmelix.valkyrie;

import com.melmelix.npc.Summoned;
import com.melmelix.registry.ModEntities;
import com.melmelix.world.asgard.gen.AeriePieces;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/**
 * The Valkyries' mounts.
 *
 * <p>On the ground a pegasus walks to its stall or the landing pad; aloft it steers itself along a
 * patrol route, around a target, or back home.
 */
public class PegasusEntity extends PathfinderMob {

    // ---- Synced markings ------------------------------------------------------------------------

    private static final EntityDataAccessor<Integer> COAT =
            SynchedEntityData.defineId(PegasusEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> FLYING =
            SynchedEntityData.defineId(PegasusEntity.class, EntityDataSerializers.BOOLEAN);

    // ---- Flight tuning --------------------------------------------------------------------------

    /** Altitude of the first patrol waypoint for a non-summoned pegasus. */
    static final double CRUISE = 190.0;
    static final double SPEED = 0.85;

    // ---- State ----------------------------------------------------------------------------------

    private int slot;
    int generation;

    /** What this pegasus is currently doing. */
    public enum Plan { STABLE, CALLED, PATROL, HOME, ENGAGE }

    private Plan plan = Plan.STABLE;

    /** Waypoints in flight. Written once when the pegasus takes off, never per tick. */
    private final List<Vec3> route = new ArrayList<>();
    private int leg;
    private int legTicks;
    private LivingEntity foe;
    private double circle;
    private boolean descending;

    private float flight;
    private float flightO;

    /** The ferry trip this pegasus belongs to, if it is a ferry pegasus. null otherwise. */
    ValkyrieFerry.Trip trip;

    private Vec3 summonHome;

    public PegasusEntity(EntityType<? extends PegasusEntity> type, Level level) {
        super(type, level);
        this.setPersistenceRequired();
    }

    public static PegasusEntity create(Level level, int slot, Vec3 home, float facing) {
        PegasusEntity pegasus = new PegasusEntity(ModEntities.PEGASUS.get(), level);
        pegasus.slot = slot;
        // Slot 0 gets coat 0, and every other slot takes slot mod 4.
        pegasus.entityData.set(COAT, slot == 0 ? 0 : slot % 4);
        pegasus.moveTo(home.x, home.y, home.z, facing, 0f);
        pegasus.setYHeadRot(facing);
        pegasus.setYBodyRot(facing);
        return pegasus;
    }

    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 90.0)
                .add(Attributes.ARMOR, 8.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 32.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.6)
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(COAT, 0).define(FLYING, false);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 8f));
        goalSelector.addGoal(7, new RandomLookAroundGoal(this));
    }

    // ---- Queries --------------------------------------------------------------------------------

    public int slot() { return slot; }

    public int coat() { return entityData.get(COAT); }

    public boolean isFlying() { return entityData.get(FLYING); }

    public Plan plan() { return plan; }

    /** On the ground and either stabled or called to the pad. */
    public boolean landed() {
        return !isFlying() && (plan == Plan.STABLE || plan == Plan.CALLED);
    }

    // ---- Commands -------------------------------------------------------------------------------

    /** Send a grounded pegasus to the landing pad. Ignored while flying. */
    public void call() {
        if (isFlying()) return;
        plan = Plan.CALLED;
    }

    /** Take off and patrol. The route is decided once, here, and nowhere else. */
    public void takeOff() {
        // The old route is dropped first; the route only ever holds the waypoints added here.
        route.clear();
        RandomSource random = getRandom();
        boolean summoned = summonHome != null;
        Vec3 c = homePad();
        double theta = random.nextDouble() * 2.0 * Math.PI;
        int direction = random.nextBoolean() ? 1 : -1;
        // Six waypoints spread around the home pad, one full circuit.
        final int legs = 6;
        for (int i = 0; i < legs; i++) {
            // Waypoints are 60 degrees apart, each jittered by up to ±0.15 rad. The direction
            // decides clockwise or counter-clockwise.
            double a = theta + direction * (i * 2.0 * Math.PI / legs + (random.nextDouble() - 0.5) * 0.3);
            // Summoned pegasi keep close, 18–36 blocks out; others range 45–90.
            double far = summoned
                    ? 18.0 + random.nextDouble() * 18.0
                    : 45.0 + random.nextDouble() * 45.0;
            double x = c.x + Math.cos(a) * far;
            double z = c.z + Math.sin(a) * far;
            double y = summoned
                    ? c.y + 16.0 + random.nextDouble() * 12.0
                    : 170.0 + random.nextDouble() * 30.0;
            // Never underground: work out where ground is and stay above it.
            route.add(new Vec3(x, Math.max(y, surface(x, z) + (summoned ? 10 : 25)), z));
        }
        leg = 0;
        // The take-off point goes in front as leg 0: straight up from where the pegasus stands, so
        // it climbs before heading out. Unsummoned ones climb to the fixed cruise height. Summoned
        // ones climb 20 over home, or 10 over the ground if that is higher.
        route.add(0, new Vec3(getX(),
                summoned ? Math.max(c.y + 20.0, surface(getX(), getZ()) + 10.0) : CRUISE, getZ()));
        plan = Plan.PATROL;
        fly(true);
    }

    /** Circle a target, taking off first if grounded. */
    public void engage(LivingEntity target) {
        if (!isFlying()) {
            // Taking off alone leaves any earlier plan in place until the plan is set to ENGAGE
            // below.
            fly(true);
            // Climb first.
            this.setDeltaMovement(0, 0.6, 0);
        }
        // The orbit angle starts from the current bearing only for a new target, so re-engaging
        // the same one keeps its place on the circle.
        if (foe != target) {
            circle = Math.atan2(getZ() - target.getZ(), getX() - target.getX());
        }
        foe = target;
        plan = Plan.ENGAGE;
    }

    /** Break off and set the nose for the home pad. */
    public void goHome() {
        if (isFlying()) {
            plan = Plan.HOME;
            descending = false;
            foe = null;
        } else if (plan != Plan.STABLE) {
            plan = Plan.STABLE;
        }
    }

    public void stable() {
        if (!isFlying()) plan = Plan.STABLE;
    }

    /** Mark this pegasus as summoned and make its current position its home. */
    public void markSummoned() {
        Summoned.mark(this, false);
        summonHome = position();
    }

    private Vec3 homePad() { return summonHome != null ? summonHome : pad(); }

    private void summonedGround() {
        if (isVehicle()) {
            getNavigation().stop();
            return;
        }
        // Every 80 ticks, a one-in-three chance to wander 2–10 blocks from the summon home while
        // idle. A ridden pegasus stands still.
        if (tickCount % 80 == 0 && getNavigation().isDone() && getRandom().nextInt(3) == 0) {
            double theta = getRandom().nextDouble() * Math.PI * 2;
            double radius = 2.0 + getRandom().nextDouble() * 8.0;
            getNavigation().moveTo(summonHome.x + Math.cos(theta) * radius,
                    summonHome.y, summonHome.z + Math.sin(theta) * radius, 0.8);
        }
    }

    /** The aerie's landing pad. */
    public static Vec3 pad() {
        return new Vec3(AeriePieces.x(10), 115.0, AeriePieces.z(0));
    }

    /** This pegasus's own stall. */
    public Vec3 stall() {
        // floorMod keeps any slot, even negative, inside the stall table.
        int[] spot = AeriePieces.STALLS[Math.floorMod(slot, AeriePieces.STALLS.length)];
        return new Vec3(AeriePieces.x(spot[0]), 115.0, AeriePieces.z(spot[1]));
    }

    void fly(boolean on) {
        entityData.set(FLYING, on);
        setNoGravity(on);
        if (on) getNavigation().stop();
    }

    // ---- Server AI ------------------------------------------------------------------------------

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        if (isFerry()) {
            ValkyrieFerry.tickPegasus(this);
            return;
        }
        // A roster pegasus whose seat the roster no longer confirms is discarded.
        if (tickCount % 100 == 0 && summonHome == null && level() instanceof ServerLevel roster
                && !ValkyrieRoster.get(roster).seen(slot, true, generation, roster.getGameTime())) {
            discard();
            return;
        }
        // Aloft a pegasus may roam the route; past the leash it breaks off for home.
        if (isFlying() && plan != Plan.HOME
                && position().distanceToSqr(homePad()) > 40000.0) {
            goHome();
        }
        if (isFlying()) {
            steer();
            return;
        }
        // On the ground the only ambition is to reach the correct place.
        if (summonHome != null) {
            summonedGround();
            return;
        }
        Vec3 to = plan == Plan.CALLED ? pad() : stall();
        // The pad allows 2 blocks of slack (4 squared); the stall about 1.2 (1.5 squared). The
        // path is retried at most once a second.
        if (position().distanceToSqr(to) > (plan == Plan.CALLED ? 4.0 : 1.5)
                && tickCount % 20 == 0 && getNavigation().isDone()) {
            getNavigation().moveTo(to.x, to.y, to.z, 1.0);
        }
        if (plan == Plan.STABLE && position().distanceToSqr(to) <= 1.5 && tickCount % 40 == 0) {
            // Face a fixed direction in the stall.
            setYRot(0f);
            yBodyRot = 0f;
        }
    }

    /**
     * Aloft, the pegasus steers itself: circling its target, following the patrol route, or flying back
     * over its home pad and descending onto it.
     */
    private void steer() {
        Vec3 wanted;
        double speed = SPEED;
        if (plan == Plan.ENGAGE) {
            // 9216 is 96 squared: the orbit breaks off past 96 blocks, or once the rider is gone.
            if (foe == null || !foe.isAlive() || foe.isRemoved()
                    || foe.distanceToSqr(this) > 9216.0
                    || getFirstPassenger() == null) {
                goHome();
                return;
            }
            // Orbit the target.
            circle += 0.045;
            Vec3 heart = foe.position();
            double radius = 11.0;
            double ox = heart.x + Math.cos(circle) * radius;
            double oz = heart.z + Math.sin(circle) * radius;
            wanted = new Vec3(ox, Math.max(heart.y + 6.5,
                    surface(ox, oz) + 4.0), oz);
            speed = 0.7;
        } else if (plan == Plan.PATROL) {
            if (getFirstPassenger() == null) { goHome(); return; }
            wanted = route.get(leg);
            // When every leg of the route has been flown, the pegasus goes home.
            if (position().distanceToSqr(wanted) < 36.0 || ++legTicks > 20 * 20) {
                legTicks = 0;
                leg++;
                // Going past the last waypoint ends the patrol; leg is never reset here, so
                // route.get stays in bounds.
                if (leg >= route.size()) { goHome(); return; }
                wanted = route.get(leg);
            }
        } else {
            // Every plan other than ENGAGE or PATROL is flown as HOME; a stabled or called plan is
            // overwritten if the pegasus is airborne.
            plan = Plan.HOME;
            Vec3 c = homePad();
            boolean summoned = summonHome != null;
            double dx = getX() - c.x, dz = getZ() - c.z;
            // Descent begins only within 3 blocks of the pad horizontally and above a margin over
            // it. Otherwise the pegasus first climbs to 12 or 34 above the pad and holds over it.
            if (!descending && Math.hypot(dx, dz) < 3.0 && getY() > c.y + (summoned ? 4 : 30)) {
                descending = true;
            }
            if (descending) {
                // Drop slowly onto the pad and land on touchdown.
                wanted = c;
                speed = 0.35;
                // Landing also triggers at pad height when nothing solid is underfoot, so a
                // blocked descent cannot hover forever.
                if (onGround() || getY() <= c.y + 0.1) {
                    land();
                    return;
                }
            } else {
                wanted = new Vec3(c.x, Math.max(getY(), c.y + (summoned ? 12 : 34)), c.z);
            }
        }

        // Ease toward the destination, climbing when blocked sideways.
        Vec3 delta = wanted.subtract(position());
        double distance = delta.length();
        Vec3 desired = distance < 1.0e-3 ? Vec3.ZERO
                : delta.scale(Math.min(speed, 0.08 + distance * 0.15) / distance);
        if (horizontalCollision) {
            desired = desired.add(0, 0.5, 0);
        }
        // Blending 10% a tick smooths turns; the actual velocity lags the desired one by several
        // ticks.
        setDeltaMovement(getDeltaMovement().lerp(desired, 0.10));

        Vec3 motion = getDeltaMovement();
        // Only turn when moving sideways (over about 0.063 blocks a tick), so hovering keeps its
        // heading. The yaw turns at most 6 degrees a tick.
        if (motion.horizontalDistanceSqr() > 0.004) {
            float want = (float) (Mth.atan2(motion.z, motion.x) * Mth.RAD_TO_DEG) - 90f;
            setYRot(Mth.approachDegrees(getYRot(), want, 6.0f));
            yBodyRot = getYRot();
            yHeadRot = getYRot();
        }
    }

    /** Height of the motion-blocking heightmap at the given column. */
    private double surface(double x, double z) {
        return level().getHeight(Heightmap.Types.MOTION_BLOCKING,
                Mth.floor(x), Mth.floor(z));
    }

    /** Step off to the side, trying each of the four directions in turn. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity rider) {
        for (int i = 0; i < 4; i++) {
            float angle = (getYRot() + 90f + i * 90f) * Mth.DEG_TO_RAD;
            Vec3 at = new Vec3(getX() - Mth.sin(angle) * 1.8, getY(), getZ() + Mth.cos(angle) * 1.8);
            if (level().noCollision(rider, rider.getBoundingBox().move(at.subtract(rider.position())))) {
                return at;
            }
        }
        return super.getDismountLocationForPassenger(rider);
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Removal also clears the aloft record, so a removed pegasus is not left listed there.
        ValkyrieEntity.ALOFT.remove(getUUID());
        super.remove(reason);
    }

    private void land() {
        fly(false);
        setDeltaMovement(Vec3.ZERO);
        // Touching down still ridden counts as called, so the pegasus goes to the pad rather than
        // its stall.
        plan = isVehicle() ? Plan.CALLED : Plan.STABLE;
        route.clear();
        descending = false;
    }

    // ---- Travel ---------------------------------------------------------------------------------

    @Override
    public void travel(Vec3 input) {
        // The server moves a flying pegasus by its own velocity only, because gravity is off and
        // the ground controller would fight steering.
        if (isFlying() && isEffectiveAi()) {
            // The base ground controller is never wanted in the air.
            move(MoverType.SELF, getDeltaMovement());
            calculateEntityAnimation(false);
            return;
        }
        super.travel(input);
    }

    // ---- Ticking --------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            flightO = flight;
            flight = Mth.approach(flight, isFlying() ? 1f : 0f, 0.08f);
            if (isFlying() && tickCount % 15 == 0) {
                level().playLocalSound(getX(), getY(), getZ(), SoundEvents.ENDER_DRAGON_FLAP,
                        getSoundSource(), 0.35f, 1.6f + getRandom().nextFloat() * 0.2f, false);
            }
        } else if (isFlying() && isVehicle() && !isFerry()) {
            // Server side: record ridden, flying, non-ferry pegasi as aloft.
            ValkyrieEntity.ALOFT.put(getUUID(), level().getGameTime());
        } else {
            ValkyrieEntity.ALOFT.remove(getUUID());
        }
    }

    public float flightAmount(float partialTick) {
        return Mth.lerp(partialTick, flightO, flight);
    }

    // ---- Rider ----------------------------------------------------------------------------------

    @Override
    public LivingEntity getControllingPassenger() {
        // No passenger steers; the pegasus always flies itself.
        return null;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // On a ferry trip a player may join the one rider; otherwise only a single Valkyrie rides.
        if (trip != null && passenger instanceof Player && getPassengers().size() == 1) return true;
        return getPassengers().isEmpty() && passenger instanceof ValkyrieEntity;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(Entity passenger,
                                               EntityDimensions dims, float partialTick) {
        Vec3 point = super.getPassengerAttachmentPoint(passenger, dims, partialTick);
        if (passenger instanceof Player) {
            // Seat the player behind the front rider.
            float angle = getYRot() * Mth.DEG_TO_RAD;
            // The player sits 0.8 blocks behind along the facing direction.
            return point.add(Mth.sin(angle) * 0.8, 0.05, -Mth.cos(angle) * 0.8);
        }
        return point;
    }

    public boolean isFerry() {
        // Slots 8 and up are ferry pegasi, run by the ferry code instead of this AI.
        return slot >= 8;
    }

    // ---- Living ---------------------------------------------------------------------------------

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected void checkFallDamage(double y, boolean grounded, BlockState state,
                                   BlockPos pos) {
    }

    @Override
    public boolean isAlliedTo(Entity other) {
        return other instanceof ValkyrieEntity || other instanceof PegasusEntity || super.isAlliedTo(other);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Valkyries and other pegasi cannot hurt it.
        if (source.getEntity() instanceof ValkyrieEntity || source.getEntity() instanceof PegasusEntity) {
            return false;
        }
        boolean hit = super.hurt(source, amount);
        // Let the rider avenge the attacker.
        if (hit && !level().isClientSide && source.getEntity() instanceof LivingEntity attacker
                && level() instanceof ServerLevel ourLevel) {
            ValkyrieEntity rider = ValkyrieEntity.ofSlot(ourLevel, slot, this);
            if (rider != null && rider.canAttack(attacker)) {
                rider.avenge(attacker);
            }
        }
        return hit;
    }

    @Override
    public void die(DamageSource source) {
        super.die(source);
        // Only roster pegasi report a fall; a summoned one dies without touching the roster.
        if (dead && summonHome == null && level() instanceof ServerLevel ourLevel) {
            ValkyrieRoster.get(ourLevel).fell(slot, true, ourLevel.getGameTime());
        }
    }

    /** A pegasus does not despawn for distance. */
    @Override
    public boolean removeWhenFarAway(double distanceSq) {
        return false;
    }

    @Override
    public boolean canBeLeashed() {
        return false;
    }

    // ---- Save data ------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag nbt) {
        super.addAdditionalSaveData(nbt);
        nbt.putInt("Slot", slot);
        nbt.putInt("Generation", generation);
        nbt.putInt("Coat", coat());
        nbt.putBoolean("Flying", isFlying());
        if (summonHome != null) {
            nbt.putDouble("SummonHomeX", summonHome.x);
            nbt.putDouble("SummonHomeY", summonHome.y);
            nbt.putDouble("SummonHomeZ", summonHome.z);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag nbt) {
        super.readAdditionalSaveData(nbt);
        slot = nbt.getInt("Slot");
        generation = nbt.getInt("Generation");
        entityData.set(COAT, nbt.getInt("Coat"));
        if (nbt.contains("SummonHomeX")) {
            summonHome = new Vec3(nbt.getDouble("SummonHomeX"), nbt.getDouble("SummonHomeY"), nbt.getDouble("SummonHomeZ"));
        } else if (Summoned.is(this)) {
            // An entity marked summoned but saved without a home adopts its loaded position.
            summonHome = position(); // summoned before its home was recorded
        }
        // A pegasus loaded in flight keeps no route, so it is always sent home rather than
        // resuming a patrol.
        if (nbt.getBoolean("Flying")) {
            // A pegasus saved in flight heads home on load.
            fly(true);
            plan = Plan.HOME;
        }
    }

    // ---- Sounds ---------------------------------------------------------------------------------

    @Override
    protected SoundEvent getAmbientSound() { return SoundEvents.HORSE_AMBIENT; }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.HORSE_HURT; }

    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.HORSE_DEATH; }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        playSound(SoundEvents.HORSE_STEP, 0.15f, 1.0f);
    }
}
