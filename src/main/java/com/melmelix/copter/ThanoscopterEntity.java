package com.melmelix.copter;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Thanoscopter: a rideable copter flown by its controlling player. Movement is integrated by
 * whichever side controls it; without a driver the server holds it still.
 *
 * Attack mode deploys a chin-gun (the deploy animation must finish before it is armed); SHOTS is
 * synced so every client can draw the barrel spin and muzzle flash.
 *
 * Client-only behaviour is reached through {@link ClientHooks} only, keeping this class free of
 * rendering/input imports.
 */
public class ThanoscopterEntity extends Entity {

    /** Client-side hooks (input keys, per-tick client work); null on a dedicated server. */
    public static volatile ClientHooks client = null;

    // --- control key bits, as returned by ClientHooks.keys() ---
    public static final int RISE = 1, DESCEND = 2;

    private static final EntityDataAccessor<Boolean> HOT =
            SynchedEntityData.defineId(ThanoscopterEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> ATTACK =
            SynchedEntityData.defineId(ThanoscopterEntity.class, EntityDataSerializers.BOOLEAN);
    /** Barrel-shot counter — bumps once per ray, so every client draws its own flash + tracer. */
    private static final EntityDataAccessor<Integer> SHOTS =
            SynchedEntityData.defineId(ThanoscopterEntity.class, EntityDataSerializers.INT);

    // Ticks for the chin-gun to fully deploy or stow.
    public static final int DEPLOY_TICKS = 16;

    /** Forward speed as a fraction of its cruise while in attack mode. */
    static final double ATTACK_SPEED = 0.60;

    // Flight feel — forward/reverse top speeds, climb/sink rates, turn rate.
    static final double FORWARD = 0.7, BACK = 0.28;
    static final double CLIMB = 0.38, SINK = 0.42;
    static final float TURN = 4.5f;

    private UUID owner;

    // animation / flight state
    private float rotor, rotorO;
    private float spin, spinO;
    private float tiltPitch, tiltPitchO, tiltRoll, tiltRollO;
    private float yawSpeed;
    private float turned;
    private boolean hotStarted;
    private float deploy, deployO;          // 0 stowed .. 1 fully deployed
    private float barrels, barrelsO;        // barrel roll in degrees, wrapped at 360
    private float barrelSpeed;              // 0..48 deg/tick — kicked up by each shot, then winds down
    private int shotsSeen, flash;           // client: detect a new ray, hold a brief muzzle glow

    // lerp for remote clients
    private int lerpSteps;
    private double lerpX, lerpY, lerpZ;
    private float lerpYRot, lerpXRot;

    int parkedTicks;
    boolean releasing;

    public ThanoscopterEntity(EntityType<? extends ThanoscopterEntity> type, Level level) {
        super(type, level);
        this.setNoGravity(true);      // vertical motion is handled in fly()
        this.blocksBuilding = true;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(HOT, false);
        builder.define(ATTACK, false);
        builder.define(SHOTS, 0);
    }

    public UUID owner() { return owner; }
    void setOwner(UUID uuid) { this.owner = uuid; }
    void setHot(boolean hot) { this.entityData.set(HOT, hot); }
    public boolean attackMode() { return this.entityData.get(ATTACK); }
    void setAttack(boolean attack) { this.entityData.set(ATTACK, attack); }
    /** Can it shoot? Only in attack mode once the chin-gun has fully deployed. */
    public boolean armed() { return attackMode() && deploy >= 1f; }
    /** Server side: reserve the next barrel-shot and publish it — the low bit says which of the two
     *  barrels fires this one (alternating), and is what all clients key their flash off. */
    int fired() { int n = entityData.get(SHOTS) + 1; entityData.set(SHOTS, n); return n & 1; }

    /** 0 stowed ↔ 1 fully deployed. */
    public float deploy(float partialTick) { return Mth.lerp(partialTick, deployO, deploy); }
    /** Barrel roll angle in degrees. */
    public float barrels(float partialTick) { return Mth.lerp(partialTick, barrelsO, barrels); }
    /** -1 = idle, else which barrel ({@code shots & 1}) is flashing. */
    public int flash() { return flash > 0 ? ((int) this.entityData.get(SHOTS)) & 1 : -1; }

    /** Rotor power 0..1, eased up while someone is at the stick and down otherwise. */
    public float rotor(float partialTick) { return Mth.lerp(partialTick, rotorO, rotor); }
    /** Rotor disc rotation angle in degrees. */
    public float spin(float partialTick) { return Mth.lerp(partialTick, spinO, spin); }
    public float tiltPitch(float partialTick) { return Mth.lerp(partialTick, tiltPitchO, tiltPitch); }
    public float tiltRoll(float partialTick) { return Mth.lerp(partialTick, tiltRollO, tiltRoll); }

    /** Horizontal distance moved this tick. */
    public double speed() {
        return Math.sqrt((getX() - xo) * (getX() - xo) + (getZ() - zo) * (getZ() - zo));
    }

    // ----------------------------------------------------------------- tick

    @Override
    public void tick() {
        // Capture yaw before super.tick() and before any flying, so that turned measures this
        // tick's full rotation.
        float oldYaw = getYRot();
        super.tick();

        rotorO = rotor;
        spinO = spin;
        tiltPitchO = tiltPitch;
        tiltRollO = tiltRoll;

        Entity driver = getControllingPassenger();

        // This runs once only. A copter spawned with HOT set starts its rotor at full power, and
        // rotorO too so the first frame does not lerp up from zero.
        if (!hotStarted && entityData.get(HOT)) {   // came up hot — don't spool from zero
            hotStarted = true;
            rotorO = rotor = 1f;
        }

        // engines only run with someone at the stick — parking powers down
        rotor = Mth.approach(rotor, driver != null ? 1f : 0f, driver != null ? 0.025f : 0.012f);

        deployO = deploy;
        // At 1/16 per tick, the gun takes DEPLOY_TICKS to go either way, and armed() only becomes
        // true at exactly 1.
        deploy = Mth.approach(deploy, attackMode() ? 1f : 0f, 1f / DEPLOY_TICKS);
        barrelsO = barrels;
        if (level().isClientSide) {
            int s = entityData.get(SHOTS);
            if (s != shotsSeen) {                   // a ray was fired — spin the barrel, flash the muzzle
                shotsSeen = s;
                barrelSpeed = 48f;
                flash = 2;
            } else if (flash > 0) flash--;
            // Each shot sets the barrel speed to 48°/tick, which decays by 3 per tick to a stop
            // after 16 ticks.
            barrelSpeed = Math.max(0f, barrelSpeed - 3f);
            barrels += barrelSpeed;
            // Wrap both the current and the previous angle by 360 together, so the lerp between
            // them never sweeps backwards through a full turn. For example, barrelsO 340 and
            // barrels 388 become -20 and 28.
            if (barrels >= 360f) { barrels -= 360f; barrelsO -= 360f; }
        }

        tickLerp();

        if (isControlledByLocalInstance()) {
            fly(driver);
            Vec3 before = getDeltaMovement();
            move(MoverType.SELF, before);
            Vec3 after = getDeltaMovement();
            // Where move() zeroed an axis against a wall, bounce back at 35% of the attempted
            // velocity on that axis. For example, before.x 0.5 gives 0.175 back the other way, so
            // the copter never sticks flat against a wall.
            if (horizontalCollision) {              // glance off walls — never stall motionless
                double k = 0.35;
                setDeltaMovement(after.x == 0 ? -before.x * k : after.x, after.y,
                                 after.z == 0 ? -before.z * k : after.z);
                // The sound plays only for impacts faster than 0.3 horizontally, so grazing
                // contact stays silent. It plays for the driver on their own client, or from the
                // server to everyone when no player is at the stick.
                if (before.horizontalDistance() > 0.3)
                    level().playSound(driver instanceof Player pl ? pl : null, getX(), getY(), getZ(),
                            SoundEvents.IRON_GOLEM_DAMAGE, SoundSource.NEUTRAL, 0.5f, 1.4f);
            }
        } else if (!level().isClientSide) {
            // Without a local controller, the server zeroes velocity so the copter does not drift
            // on momentum it cannot integrate.
            setDeltaMovement(Vec3.ZERO);            // no driver server-side: authority just holds it
        }

        // The wrapped yaw change since the start of tick() covers turns from fly() and from
        // interpolation. It drives both the cabin bank and the rider's view turn in positionRider.
        turned = Mth.wrapDegrees(getYRot() - oldYaw);

        // no fall damage for the copter or anything it carries
        resetFallDistance();
        for (Entity p : getPassengers()) p.resetFallDistance();

        if (level().isClientSide) {
            // rotor disc turns 62°/tick at full power
            spin += rotor * 62f;
            // Shift spinO along with spin so the interpolated angle stays continuous across the
            // wrap. At full power, 62°/tick carries 330 to 392, which becomes 32, while spinO goes
            // to -30.
            if (spin >= 360f) { spin -= 360f; spinO -= 360f; }

            // cabin tilts with forward motion; banks into turns (wrapped yaw delta, not input keys)
            double dx = getX() - xo, dz = getZ() - zo;
            float yr = getYRot() * Mth.DEG_TO_RAD;
            // Velocity is projected onto the hull's facing. This matches the forward vector (-sin,
            // cos) that fly() uses.
            double fwd = -dx * Mth.sin(yr) + dz * Mth.cos(yr);
            // a landed copter levels out
            float wantPitch = onGround() ? 0f : (float) Mth.clamp(fwd * 24.0, -10.0, 16.0);
            float wantRoll  = onGround() ? 0f : Mth.clamp(turned * 3f, -14f, 14f);
            tiltPitch = Mth.lerp(0.15f, tiltPitch, wantPitch);
            tiltRoll  = Mth.lerp(0.15f, tiltRoll, wantRoll);

            ClientHooks hooks = client;
            if (hooks != null) hooks.tick(this);
        } else {
            Thanoscopter.tickCopter(this);
        }
    }

    private void fly(Entity driver) {
        Vec3 v = getDeltaMovement();
        // Driver is always a Player here, since getControllingPassenger returns nothing else, so
        // the cast holds.
        float fwd = driver != null ? ((LivingEntity) driver).zza : 0f;
        float strafe = driver != null ? ((LivingEntity) driver).xxa : 0f;
        ClientHooks hooks = client;
        // Climb and descend keys come only from the local player's client. On the server, and for
        // remote drivers, keys is 0, so vertical thrust is integrated only on the controlling
        // client.
        int keys = (level().isClientSide && hooks != null
                && driver instanceof net.minecraft.world.entity.player.Player pl && pl.isLocalPlayer())
                ? hooks.keys() : 0;
        float power = rotor;

        double topSpeed = attackMode() ? ATTACK_SPEED : 1.0;

        // turning — scaled by rotor power
        yawSpeed = Mth.lerp(0.2f, yawSpeed, -strafe * TURN * power);
        if (Math.abs(yawSpeed) > 0.01f) setYRot(getYRot() + yawSpeed);

        // forward/back (reversing is weaker), eased so it glides
        double target = (fwd > 0 ? fwd * FORWARD : fwd * BACK) * power * topSpeed;
        float yr = getYRot() * Mth.DEG_TO_RAD;
        double tx = -Mth.sin(yr) * target, tz = Mth.cos(yr) * target;
        double k = fwd != 0 ? 0.05 : 0.035;          // hold momentum to glide, then settle
        double vx = v.x + (tx - v.x) * k;
        double vz = v.z + (tz - v.z) * k;
        // Below 60% rotor on the ground, horizontal speed is cut by 45% every tick.
        if (onGround() && power < 0.6f) { vx *= 0.55; vz *= 0.55; }  // idling on the ground = braked

        // vertical: powered thrust vs. coasting drop
        double vy = v.y;
        // Above 30% power the copter is flown. Below that it coasts down, falling faster as power
        // drops, with the drop capped at -0.9 per tick.
        if (power > 0.3f) {
            double thrust = ((keys & RISE) != 0 ? CLIMB : 0) - ((keys & DESCEND) != 0 ? SINK : 0);
            thrust *= power * (attackMode() ? 0.8 : 1.0);
            vy += (thrust - vy) * 0.1;
            // gentle hover bob while holding altitude in the air
            if (thrust == 0 && !onGround()) vy += Math.sin(tickCount * 0.12) * 0.006;
            // At power 0.5 this pulls down an extra 0.025 per tick. It is zero at full power.
            vy -= (1f - power) * 0.05;               // sinks a little as it powers down
        } else {
            vy = Math.max(vy - 0.04 * (1f - power), -0.9);
        }
        // Applied last, so it overrides any downward velocity while the copter is submerged.
        if (isInWater() || isInLava()) vy = Math.max(vy, 0.08);  // it floats up out of liquids

        setDeltaMovement(vx, vy, vz);
    }

    // ---------------------------------------------------------- lerp for remotes

    @Override
    public void lerpTo(double x, double y, double z, float yRot, float xRot, int steps) {
        lerpX = x; lerpY = y; lerpZ = z;
        lerpYRot = yRot; lerpXRot = xRot;
        // Two extra steps beyond the requested count smooth remote copters over a slightly longer
        // span than the network interval.
        lerpSteps = steps + 2;
    }

    @Override public double lerpTargetX() { return lerpSteps > 0 ? lerpX : getX(); }
    @Override public double lerpTargetY() { return lerpSteps > 0 ? lerpY : getY(); }
    @Override public double lerpTargetZ() { return lerpSteps > 0 ? lerpZ : getZ(); }
    @Override public float lerpTargetYRot() { return lerpSteps > 0 ? lerpYRot : getYRot(); }
    @Override public float lerpTargetXRot() { return lerpSteps > 0 ? lerpXRot : getXRot(); }

    private void tickLerp() {
        // The controlling side owns the position, so stale lerp targets are dropped. The packet
        // codec is kept at the current position so that outgoing deltas start from where the
        // copter really is.
        if (isControlledByLocalInstance()) {
            lerpSteps = 0;
            syncPacketPositionCodec(getX(), getY(), getZ());
        }
        if (lerpSteps > 0) {
            lerpPositionAndRotationStep(lerpSteps, lerpX, lerpY, lerpZ, lerpYRot, lerpXRot);
            lerpSteps--;
        }
    }

    // ------------------------------------------------------------------ seats

    @Override
    public LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof net.minecraft.world.entity.player.Player p ? p : null;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // There is one seat, for players only. An unowned copter accepts any player.
        return getPassengers().isEmpty() && passenger instanceof net.minecraft.world.entity.player.Player
                && (owner == null || owner.equals(passenger.getUUID()));
    }

    @Override
    protected void positionRider(Entity passenger, MoveFunction callback) {
        super.positionRider(passenger, callback);
        // carry the rider's view round with the hull's turn
        if (turned != 0) {
            passenger.setYRot(passenger.getYRot() + turned);
            passenger.setYHeadRot(passenger.getYHeadRot() + turned);
        }
        // Clamp after the turn is applied, so the carried yaw cannot push the head past the 110°
        // limit.
        clampRotation(passenger);
    }

    @Override
    public void onPassengerTurned(Entity passenger) {
        clampRotation(passenger);
    }

    /** Body locked to the hull, head within 110° of the hull's yaw. */
    private void clampRotation(Entity passenger) {
        if (passenger instanceof LivingEntity le) le.setYBodyRot(getYRot());
        float limit = 110f;
        // Measure relative to the hull with a wrapped difference, so yaws of 350 and -10 count as
        // the same direction rather than 360° apart.
        float rel = Mth.wrapDegrees(passenger.getYRot() - getYRot());
        float clamped = Mth.clamp(rel, -limit, limit);
        // Shift yRotO by the same correction as yRot, so the clamp does not show up as a one-tick
        // swing in the interpolated view.
        passenger.yRotO += clamped - rel;
        passenger.setYRot(passenger.getYRot() + clamped - rel);
        passenger.setYHeadRot(passenger.getYRot());
    }

    /** Tries the right side, then the left, then behind; falls back to the vanilla spot. */
    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        float yr = getYRot() * Mth.DEG_TO_RAD;
        // This gives the hull's right-hand side for the yaw convention used in fly(). Negating it
        // gives the left side.
        Vec3 right = new Vec3(-Mth.cos(yr), 0, -Mth.sin(yr));
        Vec3 back = new Vec3(Mth.sin(yr), 0, -Mth.cos(yr));
        Vec3[] spots = { right.scale(1.9), right.scale(-1.9), back.scale(2.2) };
        for (Vec3 s : spots) {
            Vec3 c = position().add(s);
            if (level().noCollision(passenger,
                    passenger.getDimensions(Pose.STANDING).makeBoundingBox(c)))
                return c;
        }
        return super.getDismountLocationForPassenger(passenger);
    }

    // ------------------------------------------------------------ interaction

    @Override
    public InteractionResult interact(net.minecraft.world.entity.player.Player player, InteractionHand hand) {
        // sneaking or an occupied copter passes the click on; only the owner can board
        if (player.isSecondaryUseActive() || isVehicle()) return InteractionResult.PASS;
        // The client reports success optimistically. The ownership check and the boarding itself
        // are decided on the server.
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (owner == null || !owner.equals(player.getUUID())) return InteractionResult.PASS;
        if (!(player instanceof net.minecraft.server.level.ServerPlayer sp)) return InteractionResult.PASS;
        return Thanoscopter.board(sp, this) ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    @Override
    public boolean isPickable() { return !isRemoved(); }

    @Override
    public boolean hurt(DamageSource source, float amount) { return false; }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) { return false; }

    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        resetFallDistance();
    }

    @Override
    public boolean canUsePortal(boolean ignoreVehicle) { return false; }

    /**
     * The copter is never written to disk, so the empty save hooks below lose nothing and the
     * owner does not persist.
     */
    @Override
    public boolean shouldBeSaved() { return false; }

    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }

    /** Client-only handles, installed by client code so this class stays server-safe. */
    public interface ClientHooks {
        int keys();
        void tick(ThanoscopterEntity self);
    }
}
