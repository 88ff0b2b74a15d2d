/*
 * Runs a hostile boss mob whose server step picks one timed attack at a time from distance,
 * height, per-attack cooldowns and random rolls, then advances it tick by tick in tickAction until
 * end() sets a shared cooldown. Server and client share state only through five synced data slots:
 * each client restarts its own action clock, snaps its aim and clears its disc replays whenever
 * the action id changes. Incoming damage goes through hurt(), which catches projectiles, banks
 * some attacks for a redirect, and otherwise lets setHealth limit how fast health can fall. A
 * lethal flag lets void damage, the kill command and loading bypass those limits. A hover disc, a
 * boss bar and position trails of nearby players run alongside the attacks.
 */
package com.melmelix.quantum.conqueror;

import com.melmelix.ServerConfig;
import com.melmelix.power.ModDamage;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Conqueror boss: palm beams, a close blast, a ground wave, a rewinding time burst, a disc barrage,
 * projectile catching and redirecting, a hover disc, and a capped damage intake.
 */
public class ConquerorEntity extends PathfinderMob {

    /**
     * Size multiplier for the SCALE attribute; readAdditionalSaveData restores it and own() strips
     * modifiers from it, so shoulder, palm, chest and disc-slot positions, all multiplied by
     * getScale(), keep matching the body.
     */
    public static final float SCALE = 1.18f;
    /** Client pose directive, carried in {@link #GESTURE}. */
    public static final int GESTURE_NONE = 0;
    /**
     * Ids travel as a byte in the GESTURE slot; any id other than these two is written as
     * GESTURE_NONE by gesture(int).
     */
    public static final int GESTURE_ADDRESS = 1;
    public static final int GESTURE_FIST = 2;
    /**
     * Tick lengths that gesture(int) loads into gestureLeft; idle() counts them down while keeping
     * navigation stopped, so the mob stands still for the whole gesture.
     */
    public static final int ADDRESS_TICKS = 70;
    public static final int FIST_TICKS = 56;
    /** Active actions, carried in {@link #ACTION}; each owns a pose on the client. */
    public static final int ACT_NONE = 0;
    /**
     * Ids are sent as a byte, so new ones must stay within byte range; ACT_NONE is also the value
     * start() briefly writes to force a change when the same action repeats.
     */
    public static final int ACT_TWIN = 1;
    public static final int ACT_SINGLE = 2;
    public static final int ACT_BLAST = 3;
    public static final int ACT_CATCH = 4;
    public static final int ACT_REDIRECT = 5;
    public static final int ACT_HALT = 6;
    public static final int ACT_WAVE = 7;
    public static final int ACT_TIME = 8;
    public static final int ACT_BARRAGE = 9;
    /**
     * Each *_WIND is the action tick on which the effect begins and each *_TICKS the tick on which
     * tickAction calls end(); firing() stops a beam four ticks before *_TICKS, so twin beams fire
     * on ticks 16 through 55.
     */
    public static final int TWIN_WIND = 16; // to the first firing bite
    public static final int TWIN_TICKS = 60;
    public static final int SINGLE_WIND = 10;
    public static final int SINGLE_TICKS = 36;
    public static final int BLAST_WIND = 12; // to the burst
    public static final int BLAST_TICKS = 28;
    public static final int CATCH_TICKS = 34;
    public static final int REDIRECT_WIND = 6;
    public static final int REDIRECT_TICKS = 24;
    public static final int HALT_TICKS = 30;
    public static final int WAVE_WIND = 24;
    public static final int WAVE_TICKS = 54;
    public static final int TIME_WIND = 32;
    public static final int TIME_TICKS = 48;
    public static final int BARRAGE_WIND = 18;
    /**
     * With BARRAGE_WIND 18 and DISC_EVERY 5, discs leave on ticks 18, 23, 28, 33, 38 and 43, and
     * with DISC_FLIGHT 8 the last one bursts on tick 51, before the action ends on 62.
     */
    public static final int BARRAGE_TICKS = 62; // six discs leave five ticks apart

    /**
     * Through waveFront the edge sits at 1 block on tick 24 and grows 1.1 per tick, so it passes
     * WAVE_REACH after tick 46 and the last eight ticks before WAVE_TICKS deal no damage.
     */
    public static final double WAVE_SPEED = 1.1; // blocks per tick
    public static final double WAVE_REACH = 26;
    /**
     * In radians; wave() compares it with the acos of the angle between an entity's flat offset
     * and waveDir, and also uses it to spread the wave's particles.
     */
    public static final double WAVE_HALF_ARC = 1.08; // ~62° to either side
    public static final double WAVE_HEIGHT = 0.9;
    /**
     * Used twice: as the inflation of the search box and as the squared-distance limit on each
     * entity's feet position.
     */
    public static final double TIME_RADIUS = 9;
    /**
     * trail() samples every five ticks and keeps twelve samples, so the oldest banked position,
     * used by the rewind, is 55 ticks older than the newest.
     */
    private static final int TRAIL_EVERY = 5;
    private static final int TRAIL_LENGTH = 12;
    public static final int DISCS = 6;
    public static final int DISC_EVERY = 5; // ticks between successive releases
    public static final int DISC_FLIGHT = 8; // release to burst
    public static final double DISC_BURST = 2.4;
    /**
     * Length of every palm beam before block clipping, and the farthest target distance at which
     * fight() will start a barrage or a palm attack.
     */
    public static final double RANGE = 34;
    public static final double BLAST_RADIUS = 6.5;
    public static final double BEAM_MIN = 2.5;
    /**
     * Base damages before the share and the config multiplier; for a 20-health player the twin
     * beam deals 12 + 20 × 0.015 = 12.3, then times the CONQUEROR_DAMAGE setting.
     */
    public static final float TWIN_DAMAGE = 12;
    public static final float SINGLE_DAMAGE = 16;
    public static final float BLAST_DAMAGE = 30;
    public static final float WAVE_DAMAGE = 34;
    public static final float TIME_DAMAGE = 26;
    public static final float DISC_DAMAGE = 14;
    /** Share of the target's max health (counted up to 2000) added on top of each hit's base damage. */
    public static final float TWIN_SHARE = 0.015f;
    public static final float SINGLE_SHARE = 0.02f;
    public static final float BLAST_SHARE = 0.04f;
    public static final float WAVE_SHARE = 0.05f;
    public static final float TIME_SHARE = 0.04f;
    public static final float DISC_SHARE = 0.015f;
    /**
     * A beam deals damage only on ticks where (t - wind) is a multiple of this; other firing ticks
     * draw impact effects only.
     */
    public static final int BEAM_EVERY = 4;
    /** Ticks a caught projectile is held before it is released. */
    public static final int HOLD_TICKS = 32;
    /**
     * Upper bound on the server's held list and on the client's heldSeen list; catching stops once
     * it is full.
     */
    public static final int HOLD_MAX = 12;
    /**
     * Packed RGB, split into channels by dust(); it is also the RING slot's starting value.
     */
    public static final int BLUE = 0x3FA0FF;
    private static final double BASE_HEALTH = 3000.0;

    /** Data slots, synced to the trackers for client animation. */
    private static final EntityDataAccessor<Byte> GESTURE =
        SynchedEntityData.defineId(ConquerorEntity.class, EntityDataSerializers.BYTE);
    /** Active action id; a change re-anchors the client action clock. */
    private static final EntityDataAccessor<Byte> ACTION =
        SynchedEntityData.defineId(ConquerorEntity.class, EntityDataSerializers.BYTE);
    /** Aim point; the beam is drawn from his hand to this. */
    private static final EntityDataAccessor<Vector3f> AIM =
        SynchedEntityData.defineId(ConquerorEntity.class, EntityDataSerializers.VECTOR3);
    /** Riding the disc; a data flag lets every client draw the disc. */
    private static final EntityDataAccessor<Boolean> DISC =
        SynchedEntityData.defineId(ConquerorEntity.class, EntityDataSerializers.BOOLEAN);
    /** Ring colour of the last absorbed attack. */
    private static final EntityDataAccessor<Integer> RING =
        SynchedEntityData.defineId(ConquerorEntity.class, EntityDataSerializers.INT);

    /**
     * Server countdown of the running gesture; only idle() decrements it, and fight() cancels it.
     */
    private int gestureLeft;
    /**
     * Client tick count when the GESTURE slot last changed, set in onSyncedDataUpdated.
     */
    private int gestureStart;
    /**
     * Server tick count within the current action; tickAction reads it and then increments it, so
     * the first call after start() sees 0.
     */
    private int actionTicks;
    /**
     * Shared rest between attacks, decremented only in fight(); the starting 40 delays the first
     * attack by two seconds of fighting.
     */
    private int cooldown = 40;
    /**
     * Server copy of the AIM slot; aim(Vec3) always writes both together.
     */
    private Vec3 aim = Vec3.ZERO;
    /** Whose attack was absorbed; re-resolved by UUID each tick. */
    private UUID shooter;
    /** Damage banked from absorbed attacks. */
    private float caught;
    /** Build-up toward mounting the disc. */
    private int discWant;
    /** Ticks on the disc with no reason to stay up. */
    private int discIdle;
    /** Rate gates so a storm of interceptions does not spam sound and particles. */
    private long lastStopSound = -100;
    /**
     * Game times of the last stop sound and spark; starting at -100 lets the first of each through
     * the rate gates.
     */
    private long lastSpark = -100;

    /**
     * A caught projectile, the point it hovers at and its original gravity flag, which release()
     * and remove() restore; age is advanced by tickHeld.
     */
    private static final class Held {
        final Projectile p;
        final Vec3 at;
        final boolean noGravity;
        int age;
        Held(Projectile p, Vec3 at) { this.p = p; this.at = at; this.noGravity = p.isNoGravity(); }
    }

    /** Caught projectiles, hovering. */
    private final List<Held> held = new ArrayList<>();
    /** Recently released projectiles, so they are not caught again. */
    private final Set<UUID> released = new HashSet<>();
    /**
     * Created lazily on the first engaged tick by tickBar.
     */
    private ServerBossEvent bar;

    /** Per-attack cooldowns, in ticks. */
    private int waveCd = 100;
    /**
     * Like waveCd, these count down only while fighting, so the first rewind needs 200 fight ticks
     * and the first barrage 140.
     */
    private int timeCd = 200;
    private int barrageCd = 140;
    /** The wave's direction, fixed at the end of its wind-up. */
    private Vec3 waveDir = Vec3.ZERO;
    /**
     * Ids of entities already struck by the current wave; cleared on the last wind-up tick so each
     * entity is hit at most once per wave.
     */
    private final Set<Integer> waveHit = new HashSet<>();
    /** Release and burst spot per disc slot; null once burst. */
    private final Vec3[] discFrom = new Vec3[DISCS];
    /**
     * discFrom keeps each release point after the burst, while only discTo is nulled, so the null
     * check in barrage() is what prevents a second burst.
     */
    private final Vec3[] discTo = new Vec3[DISCS];
    /** Recent positions of nearby players, for the rewind and the barrage lead. */
    private final Map<UUID, ArrayDeque<Vec3>> trails = new HashMap<>();
    /** Health lost recently; decays over time and caps how fast health can fall. */
    private float lostLately;
    /** Set while damage or health changes must pass uncapped. */
    private boolean lethal;

    /** Last settled position, used to undo sudden large displacements mid-fight. */
    private Vec3 stood;
    /** Client copy of when the action began. */
    private int actionStart;
    /** Eased aim on the client. */
    private Vec3 aimNow = Vec3.ZERO;
    /**
     * Previous tick's eased aim, kept so aim(partial) can interpolate between render frames.
     */
    private Vec3 aimOld = Vec3.ZERO;
    /** Client disc mount factor, eased between 0 and 1. */
    private float discK;
    /**
     * Previous tick's discK, for interpolation in disc(partial).
     */
    private float discKOld;
    /** Client: centres of hovering projectiles near him. */
    private final List<Vec3> heldSeen = new ArrayList<>();
    /** Client copy of the disc volleys: source, landing, and when, per slot. */
    private final Vec3[] seenFrom = new Vec3[DISCS];
    private final Vec3[] seenTo = new Vec3[DISCS];
    /**
     * A zero entry means the slot has not been released yet; onSyncedDataUpdated clears all of
     * them on each action change.
     */
    private final int[] seenAt = new int[DISCS];

    /**
     * On the server the configured max health is applied and health filled; tickCount is still 0
     * here, so setHealth lets the full value through uncapped.
     */
    public ConquerorEntity(EntityType<? extends ConquerorEntity> type, Level level) {
        super(type, level);
        this.xpReward = 0;
        if (!level.isClientSide) health(true);
    }

    /**
     * Defaults for registration; health() later replaces MAX_HEALTH with the configured value and
     * raises armor back to its floor if lowered.
     */
    public static AttributeSupplier.Builder attributes() {
        return PathfinderMob.createMobAttributes()
            .add(Attributes.MAX_HEALTH, 3000.0D)
            .add(Attributes.ARMOR, 30.0D)
            .add(Attributes.ARMOR_TOUGHNESS, 20.0D)
            .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
            .add(Attributes.MOVEMENT_SPEED, 0.27D)
            .add(Attributes.FOLLOW_RANGE, 48.0D)
            .add(Attributes.SCALE, SCALE);
    }

    /** Apply the configured max health and the armor floor; optionally fill health. */
    private void health(boolean heal) {
        AttributeInstance a = getAttribute(Attributes.MAX_HEALTH);
        double want = ServerConfig.get(ServerConfig.CONQUEROR_HEALTH, 3000);
        // Written only when it differs, so a repeated call with unchanged config leaves the
        // attribute untouched.
        if (a != null && a.getBaseValue() != want) a.setBaseValue(want);
        // Armor is only raised, never lowered.
        AttributeInstance armor = getAttribute(Attributes.ARMOR);
        AttributeInstance tough = getAttribute(Attributes.ARMOR_TOUGHNESS);
        if (armor != null && armor.getBaseValue() < 30) armor.setBaseValue(30);
        if (tough != null && tough.getBaseValue() < 20) tough.setBaseValue(20);
        // Skipped when loading, which passes false so a saved health value survives.
        if (heal) setHealth(getMaxHealth());
    }

    @Override
    protected void registerGoals() {
        // Priority 0 keeps him swimming up in water ahead of every lower-priority goal.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        // The stroll starts only with no target, no gesture and a one-in-four roll, and
        // canContinueToUse drops it as soon as a target appears.
        this.goalSelector.addGoal(5, new WaterAvoidingRandomStrollGoal(this, 0.6D, 0.0F) {
            @Override
            public boolean canUse() {
                return ConquerorEntity.this.getTarget() == null && ConquerorEntity.this.gesture() == GESTURE_NONE
                    && ConquerorEntity.this.getRandom().nextInt(4) == 0 && super.canUse();
            }

            @Override
            public boolean canContinueToUse() {
                return ConquerorEntity.this.getTarget() == null && super.canContinueToUse();
            }
        });
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 14.0F, 0.6F));
        this.goalSelector.addGoal(7, new RandomLookAroundGoal(this));

        // Retaliation comes first; the player search re-runs on a random one-in-ten interval and
        // requires line of sight.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
            p -> {
                // Configurable aggro distance; 0 means he only fights back when struck.
                double r = ServerConfig.get(ServerConfig.CONQUEROR_AGGRO_RANGE, 7.0);
                // Compared squared to avoid a square root; a configured range of 0 or less rejects
                // every player, leaving only HurtByTargetGoal to pick targets.
                return r > 0 && this.distanceToSqr(p) <= r * r;
            }));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults match the idle state: no gesture, no action, aim at origin, grounded, and the
        // BLUE ring.
        builder.define(GESTURE, (byte) GESTURE_NONE);
        builder.define(ACTION, (byte) ACT_NONE);
        builder.define(AIM, new Vector3f());
        builder.define(DISC, false);
        builder.define(RING, BLUE);
    }

    /**
     * The synced byte widened to int for callers comparing against the GESTURE_ constants.
     */
    public int gesture() { return this.entityData.get(GESTURE); }

    /** Server-side: start a gesture and hold him still for its length. */
    public void gesture(int gesture) {
        if (this.level().isClientSide) return;
        // Unknown ids get 0 ticks, so gesture(GESTURE_NONE) is also how a running gesture is
        // cancelled.
        this.gestureLeft = (gesture == GESTURE_ADDRESS) ? ADDRESS_TICKS
            : (gesture == GESTURE_FIST) ? FIST_TICKS : 0;
        this.entityData.set(GESTURE, (byte) (this.gestureLeft > 0 ? gesture : GESTURE_NONE));
    }

    /** Client: ticks into the current gesture (interpolated). */
    public float gestureTime(float partial) {
        // Meaningful only on the client, since gestureStart is set only there.
        return this.tickCount - this.gestureStart + partial;
    }

    public int action() { return this.entityData.get(ACTION); }

    /** Client: ticks into the current action (interpolated). */
    public float actionTime(float partial) {
        // actionStart is set on the client whenever the ACTION slot changes, so this returns ticks
        // since the last change, not the server's actionTicks.
        return this.tickCount - this.actionStart + partial;
    }

    /**
     * Disc state lives only in the synced flag; readAdditionalSaveData and addAdditionalSaveData
     * carry it through saves.
     */
    public boolean onDisc() { return this.entityData.get(DISC); }
    /** Client: eased mount factor. */
    public float disc(float partial) { return Mth.lerp(partial, this.discKOld, this.discK); }
    public int ringColor() { return this.entityData.get(RING); }
    /** Client: eased aim point. */
    public Vec3 aim(float partial) { return this.aimOld.lerp(this.aimNow, partial); }
    /** Client: hovering projectiles seen near him. */
    public List<Vec3> heldSeen() { return heldSeen; }
    /** Is this action putting a beam out at this tick? */
    public static boolean firing(int act, float t) {
        if (act == ACT_TWIN) return t >= TWIN_WIND && t < TWIN_TICKS - 4;
        if (act == ACT_SINGLE) return t >= SINGLE_WIND && t < SINGLE_TICKS - 4;
        if (act == ACT_REDIRECT) return t >= REDIRECT_WIND && t < REDIRECT_TICKS - 4;
        return false;
    }

    /**
     * Returns true only for instances of this class.
     */
    public static boolean wards(Entity e) {
        return e instanceof ConquerorEntity;
    }

    /** The wave's leading edge radius at a given action tick; -1 before it leaves. */
    public static double waveFront(float ticks) {
        // For example at tick 30 the front is 1 + 6 × 1.1 = 7.6 blocks; callers treat a negative
        // result as not yet launched.
        return ticks < WAVE_WIND ? -1D : 1D + (ticks - WAVE_WIND) * WAVE_SPEED;
    }

    /** Where each disc waits before release: an arc above and behind his shoulders. */
    public Vec3 discSlot(int slot, float partial) {
        float yaw = Mth.lerp(partial, this.yBodyRotO, this.yBodyRot) * Mth.DEG_TO_RAD;
        // Slots 0 to 5 are centred on 2.5, so sideways offsets run from -1.8 to +1.8 blocks before
        // scaling, and the height drops with the square of that offset: 2.1875 at the outer slots,
        // 2.7275 at the middle two.
        double side = (slot - 2.5D) * 0.72D * this.getScale();
        double up = (2.75D - 0.09D * Math.abs(slot - 2.5D) * Math.abs(slot - 2.5D)) * this.getScale();
        // The sideways part runs along the body's left-right axis and the 0.45 term pushes every
        // slot that far behind him.
        return this.getPosition(partial).add(
            -Mth.cos(yaw) * side + Mth.sin(yaw) * 0.45D, up, -Mth.sin(yaw) * side - Mth.cos(yaw) * 0.45D);
    }

    /** Client: a release as it flew, and where it landed. */
    public Vec3 discFrom(int slot) { return this.seenFrom[slot]; }
    public Vec3 discTo(int slot) { return this.seenTo[slot]; }
    public float discAge(int slot, float partial) {
        // Returns -1 for a slot not yet released, which callers can treat as nothing to draw.
        return this.seenAt[slot] == 0 ? -1f : this.tickCount - this.seenAt[slot] + partial;
    }

    /** Where a disc flies to: the aim, or the first block in the way. */
    private Vec3 discEnd(Vec3 from, Vec3 to) {
        // Run on both sides: the server uses it for the burst point and the client replays it
        // against its own world for drawing.
        BlockHitResult hit = this.level().clip(new ClipContext(from, to,
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit.getType() == HitResult.Type.MISS ? to : hit.getLocation();
    }

    public Vec3 shoulder(boolean right, float partial) {
        float yaw = Mth.lerp(partial, this.yBodyRotO, this.yBodyRot) * Mth.DEG_TO_RAD;
        // The right shoulder takes the negative side offset; both sit 1.38 blocks up, scaled.
        double s = (right ? -0.42D : 0.42D) * this.getScale();
        return this.getPosition(partial).add(Mth.cos(yaw) * s, 1.38D * this.getScale(), Mth.sin(yaw) * s);
    }

    /** The palm: an arm's length from the shoulder toward the given point. */
    public Vec3 palm(boolean right, Vec3 toward, float partial) {
        Vec3 sh = this.shoulder(right, partial);
        Vec3 d = toward.subtract(sh);
        // When the target point is on the shoulder itself the direction falls back to the body's
        // facing, so normalize() never sees a zero vector.
        if (d.lengthSqr() < 1.0E-4D) {
            d = Vec3.directionFromRotation(0F, Mth.lerp(partial, this.yBodyRotO, this.yBodyRot));
        }
        // The palm is always exactly 0.8 × scale from the shoulder, whatever the target distance.
        return sh.add(d.normalize().scale(0.8D * this.getScale()));
    }

    public Vec3 chest(float partial) {
        return this.getPosition(partial).add(0D, 1.3D * this.getScale(), 0D);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Server-side slot changes need no clock bookkeeping, since the server keeps its own
        // counters.
        if (!this.level().isClientSide) return;
        if (GESTURE.equals(key)) this.gestureStart = this.tickCount;
        else if (ACTION.equals(key)) {
            this.actionStart = this.tickCount;
            Vector3f a = this.entityData.get(AIM);
            // Both eased copies are set to the aim as it stands when the action changes, so a new
            // beam starts at its target instead of sweeping from the last one.
            this.aimNow = this.aimOld = new Vec3(a.x(), a.y(), a.z()); // no sweep from the old aim
            Arrays.fill(this.seenAt, 0);
        }
    }

    @Override
    public void tick() {
        // Server housekeeping runs before super.tick, so displacement undo and motion clamps are
        // in place before the AI step and movement of this tick.
        if (!this.level().isClientSide) own();
        super.tick();
        if (this.level().isClientSide) clientTick();
    }

    /** Server housekeeping: strip attribute modifiers, undo large displacements, clamp motion. */
    private void own() {
        // Fighting means a current target, or a hit from a mob within the last 200 ticks.
        boolean fighting = this.getTarget() != null
            || this.getLastHurtByMob() != null && this.tickCount - this.getLastHurtByMobTimestamp() < 200;
        // Disabled AI is switched back on whenever he is fighting.
        if (this.isNoAi() && fighting) this.setNoAi(false);
        // Once a second every modifier on these attributes is removed, so external boosts or
        // reductions last at most 20 ticks.
        if (this.tickCount % 20 == 0) {
            for (var holder : List.of(Attributes.SCALE, Attributes.MOVEMENT_SPEED, Attributes.ARMOR,
                Attributes.ARMOR_TOUGHNESS, Attributes.MAX_HEALTH, Attributes.KNOCKBACK_RESISTANCE)) {
                AttributeInstance a = this.getAttribute(holder);
                if (a != null && !a.getModifiers().isEmpty()) a.removeModifiers();
            }
        }
        // Freezing is reset every tick, alongside canFreeze returning false.
        if (this.getTicksFrozen() > 0) this.setTicksFrozen(0);
        // The recent-loss budget refills at a full cap's worth (1.5x) per second.
        if (this.lostLately > 0) this.lostLately = Math.max(0, this.lostLately - this.getMaxHealth()
            * this.cap() * 1.5f / 20f);
        // A dying mob keeps its position and motion unclamped.
        if (this.isDeadOrDying()) return;

        // While fighting, a jump of more than 6 blocks in one tick is undone.
        Vec3 now = this.position();
        // The squared bounds are 6 and 256 blocks: moves of 256 blocks or more are left in place,
        // and a move is undone only while fighting.
        if (this.stood != null && fighting && now.distanceToSqr(this.stood) > 36D && now.distanceToSqr(this.stood) < 65536D) {
            this.setPos(this.stood.x, this.stood.y, this.stood.z);
            this.setDeltaMovement(Vec3.ZERO);
            this.hasImpulse = true;
            if (this.level() instanceof ServerLevel sl) spark(sl);
            now = this.stood;
        }
        // Recorded every living tick, so the comparison is always against the previous tick's
        // position.
        this.stood = now;

        Vec3 v = this.getDeltaMovement();
        double flat = Math.sqrt(v.x * v.x + v.z * v.z);
        if (this.onDisc()) {
            // On the disc he may fly in any direction, but speed is normalised to at most one
            // block per tick.
            if (v.lengthSqr() > 1D) this.setDeltaMovement(v.normalize());
        } else if (flat > 0.55D || v.y > 0.45D) {
            // Cap horizontal speed and cancel any upward launch.
            this.setDeltaMovement(flat > 0.55D ? v.x * 0.55D / flat : v.x,
                Math.min(v.y, 0D),
                flat > 0.55D ? v.z * 0.55D / flat : v.z);
        }
    }

    /** Per-hit cap as a fraction of max health, read live from the config. */
    private float cap() {
        return (float) ServerConfig.get(ServerConfig.CONQUEROR_HIT_CAP, 0.04);
    }

    private void clientTick() {
        Vector3f a = this.entityData.get(AIM);
        this.aimOld = this.aimNow;
        // Large aim jumps are adopted at once, small ones eased.
        Vec3 to = new Vec3(a.x(), a.y(), a.z());
        // 400 is 20 squared; below that the eased aim covers 60% of the remaining gap each tick.
        this.aimNow = this.aimNow.distanceToSqr(to) > 400D ? to : this.aimNow.lerp(to, 0.6D);
        this.discKOld = this.discK;
        // The factor rises 0.1 per tick and falls 0.12, so mounting reaches 1 in ten ticks and
        // dismounting returns to 0 in nine.
        this.discK = Mth.clamp(this.discK + (this.onDisc() ? 0.1f : -0.12f), 0f, 1f);
        // Rebuilt every fourth tick, or every tick while halting; a projectile counts as held here
        // by having no gravity and nearly no motion, not by any list from the server.
        if (this.action() == ACT_HALT || this.tickCount % 4 == 0) {
            this.heldSeen.clear();
            for (Projectile p : this.level().getEntitiesOfClass(Projectile.class,
                    this.getBoundingBox().inflate(7D), q -> q.isNoGravity() && q.getDeltaMovement().lengthSqr() < 0.01D)) {
                if (this.heldSeen.size() >= HOLD_MAX) break;
                this.heldSeen.add(p.getBoundingBox().getCenter());
                // The arrow trembles while it hangs.
                if (p instanceof AbstractArrow ar) ar.shakeTime = 7;
            }
        }
        int act = this.action();
        float t = this.actionTime(0f);
        // Replays each release once its tick is reached, landing at the raw synced aim rather than
        // the eased one, so the client's disc path follows the server's release rule.
        if (act == ACT_BARRAGE) {
            for (int i = 0; i < DISCS; i++) {
                if (this.seenAt[i] == 0 && t >= BARRAGE_WIND + DISC_EVERY * i) {
                    this.seenAt[i] = this.tickCount;
                    this.seenFrom[i] = discSlot(i, 1f);
                    this.seenTo[i] = discEnd(this.seenFrom[i], to);
                }
            }
        }
        // Sparks at the firing palm.
        if (firing(act, t) && this.random.nextInt(2) == 0) {
            Vec3 a2 = this.aim(1f);
            // Twin sparks pick a palm at random each time; every other firing action uses the
            // right palm, matching the server's beams.
            Vec3 h = this.palm(act != ACT_TWIN || this.random.nextBoolean(), a2, 1f);
            this.level().addParticle(ParticleTypes.ELECTRIC_SPARK, h.x, h.y, h.z,
                this.random.nextGaussian() * 0.08, this.random.nextGaussian() * 0.08, this.random.nextGaussian() * 0.08);
        }
        // A mounted disc crackles beneath him.
        if (this.discK > 0.5f && this.tickCount % 3 == 0) {
            double an = this.random.nextDouble() * Math.PI * 2D;
            this.level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                this.getX() + Math.cos(an) * 0.9D, this.getY() - 0.05D, this.getZ() + Math.sin(an) * 0.9D,
                0D, -0.05D, 0D);
        }
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel level = (ServerLevel) this.level();

        LivingEntity target = this.getTarget();
        // The target is dropped if dead, in another level, beyond 72 blocks or no longer
        // attackable, before any attack logic sees it.
        if (target != null && (!target.isAlive() || target.level() != level
                || this.distanceToSqr(target) > 72D * 72D || !this.canAttack(target))) {
            this.setTarget(null);
            target = null;
        }

        // No catching while one of his own attacks is being drawn.
        boolean open = this.opening();
        if (!open) catchProjectiles(level);
        tickHeld(level);

        // The action advances before fight(), so an action that ends this tick can be followed by
        // a new one in the same tick only when its rest adds nothing to the cooldown, as with the
        // halt's end(0).
        if (this.action() != ACT_NONE) tickAction(level, target);
        if (target == null) idle();
        else {
            if (this.gestureLeft > 0) gesture(GESTURE_NONE); // gestures are cut short in a fight
            fight(level, target);
        }

        // Disc and boss bar run whether or not he is fighting, so both wind down when the target
        // is lost.
        tickDisc(target);
        tickBar(target != null);
        // Sampled after tickAction, so during an action the newest banked sample can be up to five
        // ticks old.
        if (this.tickCount % TRAIL_EVERY == 0) trail();
    }

    /** Bank recent player positions while fighting or rewinding. */
    private void trail() {
        // Trails are kept only while there is a target or a rewind is in progress, so the rewind
        // can still read them after the target drops.
        if (this.getTarget() == null && this.action() != ACT_TIME) {
            this.trails.clear();
            return;
        }
        Set<UUID> seen = new HashSet<>();
        for (Player p : this.level().players()) {
            // 1600 is 40 squared; living, non-spectator players within 40 blocks get a trail.
            if (!p.isAlive() || p.isSpectator() || p.distanceToSqr(this) >= 1600D) continue;
            seen.add(p.getUUID());
            // Each trail is a queue with the oldest sample first, trimmed to TRAIL_LENGTH.
            ArrayDeque<Vec3> q = this.trails.computeIfAbsent(p.getUUID(), k -> new ArrayDeque<>());
            q.addLast(p.position());
            while (q.size() > TRAIL_LENGTH) q.removeFirst();
        }
        // Drop players no longer nearby.
        this.trails.keySet().retainAll(seen);
    }

    /** One of his own attacks is in progress. */
    private boolean opening() {
        // Covers the six attacks he deals himself; catch, redirect and halt are excluded, so
        // projectiles are still caught and attacks still absorbed during them.
        int a = this.action();
        return a == ACT_TWIN || a == ACT_SINGLE || a == ACT_BLAST || a == ACT_WAVE || a == ACT_TIME
            || a == ACT_BARRAGE;
    }

    private void idle() {
        if (this.gestureLeft > 0) {
            this.getNavigation().stop();
            // The slot is cleared only when the countdown reaches zero here, so gestures run out
            // only while he is idle.
            if (--this.gestureLeft == 0) this.entityData.set(GESTURE, (byte) GESTURE_NONE);
        } else if (this.action() == ACT_NONE && this.tickCount % 20 == 0 && this.getNavigation().isDone()
            && this.random.nextInt(9) == 0) {
            // Now and then, gesture at a nearby player in sight.
            Player near = this.level().getNearestPlayer(this, 9D);
            if (near != null && this.hasLineOfSight(near)) {
                this.getLookControl().setLookAt(near, 30F, 30F);
                // Fist on one roll in three, otherwise the address gesture.
                this.gesture(this.random.nextInt(3) == 0 ? GESTURE_FIST : GESTURE_ADDRESS);
            }
        }
        // Slow regeneration once left alone for ten seconds.
        if (this.tickCount % 20 == 0 && this.getHealth() < this.getMaxHealth()
            && this.tickCount - this.getLastHurtByMobTimestamp() > 200) {
            this.heal(this.getMaxHealth() * 0.01f);
        }
    }

    private void fight(ServerLevel level, LivingEntity target) {
        double dist = this.distanceTo(target);
        int act = this.action();
        // The halt counts as free, so he can turn, move and start an attack while projectiles
        // hover.
        boolean busy = act != ACT_NONE && act != ACT_HALT;
        // Turns up to 14 degrees per tick; the blast also tracks the target, since its burst is
        // aimed along his facing.
        if (!busy || act == ACT_BLAST) this.face(target.getEyePosition(), 14f);

        // The disc owns movement while he rides it.
        if (!this.onDisc()) {
            // He paths only when free and either farther than 15 blocks or out of sight,
            // re-issuing the path every 10 ticks or when the old one finishes.
            if (!busy && (dist > 15D || !hasLineOfSight(target))) {
                if (this.tickCount % 10 == 0 || this.getNavigation().isDone()) {
                    this.getNavigation().moveTo(target, 1.0D);
                }
            } else this.getNavigation().stop();
        }

        // All cooldowns advance only in fight(), so time spent idle does not ready an attack.
        if (this.cooldown > 0) this.cooldown--;
        this.waveCd = Math.max(0, this.waveCd - 1);
        this.timeCd = Math.max(0, this.timeCd - 1);
        this.barrageCd = Math.max(0, this.barrageCd - 1);
        // No new attack while busy, resting, gesturing or without line of sight.
        if (busy || this.cooldown > 0 || this.gestureLeft > 0 || !this.hasLineOfSight(target)) return;

        Vec3 mark = target.getBoundingBox().getCenter();
        double up = Math.abs(target.getY() - this.getY());
        // Branches are tried in order and the first match wins: at 4 blocks with the rewind ready
        // he rewinds, otherwise blasts; at 12 blocks on level ground with the wave ready, two
        // rolls in three give a wave, else a ready barrage gets two in three, else palms, twin
        // three times in five.
        if (this.timeCd == 0 && dist < 7D && (dist < 5D || this.random.nextInt(3) == 0)) {
            this.timeCd = 320 + this.random.nextInt(120);
            this.start(ACT_TIME, mark);
        } else if (dist < 5.5D) {
            this.start(ACT_BLAST, mark);
        } else if (this.waveCd == 0 && dist < 22D && up < 2.5D && this.random.nextInt(3) != 0) {
            this.waveCd = 170 + this.random.nextInt(80);
            this.start(ACT_WAVE, mark);
        } else if (this.barrageCd == 0 && dist > 7D && dist <= RANGE && this.random.nextInt(3) != 0) {
            this.barrageCd = 220 + this.random.nextInt(100);
            this.start(ACT_BARRAGE, mark);
        } else if (dist <= RANGE) {
            this.start(this.random.nextInt(5) < 3 ? ACT_TWIN : ACT_SINGLE, mark);
        }
    }

    /** Turn the body toward a point, at most maxTurn degrees per call. */
    private void face(Vec3 at, float maxTurn) {
        double dx = at.x - this.getX();
        double dz = at.z - this.getZ();
        if (dx * dx + dz * dz > 1.0E-4D) {
            // atan2 gives the angle from the +X axis; subtracting 90 converts it to the game's
            // yaw, where 0 faces +Z.
            float want = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90F;
            this.setYRot(Mth.approachDegrees(this.getYRot(), want, maxTurn));
            // Body and head are set to the new yaw at once, so the turn shows immediately rather
            // than through the body's own easing.
            this.yBodyRot = this.getYRot();
            this.yHeadRot = this.getYRot();
        }
        this.getLookControl().setLookAt(at.x, at.y, at.z, 30F, 30F);
    }

    // ── Actions ─────────────────────────────────────────────────────────

    private void start(int act, Vec3 at) {
        // The aim is written before the ACTION slot, so the action change carries the new aim with
        // it.
        this.actionTicks = 0;
        this.aim(at);
        // Repeating the same action must still register as a change on the client.
        if (this.action() == act) this.entityData.set(ACTION, (byte) ACT_NONE);
        this.entityData.set(ACTION, (byte) act);
        // Each action has its own start sound, varied by pitch where several share one; the halt
        // plays nothing here.
        switch (act) {
            case ACT_TWIN -> sound(ConquerorRegistry.CHARGE.get(), 2.0f, 0.9f);
            case ACT_SINGLE -> sound(ConquerorRegistry.CHARGE.get(), 1.8f, 1.25f);
            case ACT_BLAST -> sound(ConquerorRegistry.CHARGE.get(), 2.0f, 1.5f);
            case ACT_CATCH -> sound(ConquerorRegistry.ABSORB.get(), 2.4f, 1.0f);
            case ACT_REDIRECT -> sound(ConquerorRegistry.REDIRECT.get(), 2.6f, 1.0f);
            case ACT_WAVE -> sound(ConquerorRegistry.CHARGE.get(), 2.6f, 0.6f);
            case ACT_TIME -> sound(ConquerorRegistry.TIME_BURST.get(), 3.0f, 1.0f);
            case ACT_BARRAGE -> sound(ConquerorRegistry.DISC.get(), 2.4f, 1.5f);
            default -> { }
        }
    }

    private void end(int rest) {
        this.entityData.set(ACTION, (byte) ACT_NONE);
        this.actionTicks = 0;
        // Never shortens an existing cooldown; below half health the rest is shorter.
        this.cooldown = Math.max(this.cooldown,
            this.getHealth() < this.getMaxHealth() * 0.5F ? rest * 3 / 5 : rest);
    }

    private void aim(Vec3 at) {
        this.aim = at;
        // The synced copy uses floats, so clients see a slightly rounded aim.
        this.entityData.set(AIM, new Vector3f((float) at.x, (float) at.y, (float) at.z));
    }

    private void sound(SoundEvent s, float volume, float pitch) {
        // Played at about chest height with no excluded player, so everyone nearby hears it.
        this.level().playSound(null, this.getX(), this.getY() + 1.4, this.getZ(), s, SoundSource.HOSTILE, volume, pitch);
    }

    /** Server damage scale from the config. */
    private float scaled(float d) {
        // The multiplier applies after the share is added, so it scales both parts.
        return d * (float) ServerConfig.get(ServerConfig.CONQUEROR_DAMAGE, 1.0);
    }

    /** A hit for the base damage plus a share of the target's max health (counted up to 2000). */
    private boolean strike(LivingEntity e, DamageSource src, float power, float share) {
        // A 5000-health target counts as 2000, so the wave deals 34 + 2000 × 0.05 = 134 before
        // scaling; the hurt result is returned so callers show effects only for hits that landed.
        return e.hurt(src, scaled(power + Math.min(e.getMaxHealth(), 2000f) * share));
    }

    private void tickAction(ServerLevel level, LivingEntity target) {
        int act = this.action();
        // Post-increment: t is this tick's index starting at 0.
        int t = this.actionTicks++;
        switch (act) {
            case ACT_TWIN, ACT_SINGLE -> {
                boolean twin = act == ACT_TWIN;
                int wind = twin ? TWIN_WIND : SINGLE_WIND;
                int len = twin ? TWIN_TICKS : SINGLE_TICKS;
                if (target != null) {
                    Vec3 mark = target.getBoundingBox().getCenter();
                    // During wind-up the aim closes half the gap per tick, then only 13% for twin
                    // or 20% for single, so a moving target can outrun the beam.
                    this.aim(this.aim.lerp(mark, t < wind ? 0.5D : (twin ? 0.13D : 0.2D)));
                    this.face(this.aim, t < wind ? 20f : 6f);
                }
                if (firing(act, t)) {
                    // The beam sound repeats every 20 firing ticks.
                    if ((t - wind) % 20 == 0) sound(ConquerorRegistry.BEAM.get(), 2.6f, twin ? 1.0f : 1.15f);
                    boolean bite = (t - wind) % BEAM_EVERY == 0;
                    beam(level, this.palm(true, aim, 1f), bite, twin ? TWIN_DAMAGE : SINGLE_DAMAGE,
                        twin ? TWIN_SHARE : SINGLE_SHARE, t);
                    // The left palm passes t + 1 only to offset its impact-effect timing; both
                    // palms share the same bite decision.
                    if (twin) beam(level, this.palm(false, aim, 1f), bite, TWIN_DAMAGE, TWIN_SHARE, t + 1);
                }
                if (t >= len) end(24 + this.random.nextInt(22));
            }
            case ACT_BLAST -> {
                // The burst fires exactly once, on tick 12; a blast ends on tick 28.
                if (t == BLAST_WIND) burst(level);
                if (t >= BLAST_TICKS) end(22 + this.random.nextInt(18));
            }
            case ACT_CATCH -> {
                // The shooter is looked up by UUID every tick, so an attacker that leaves the
                // level yields null and the catch gives up.
                Entity from = this.shooter == null ? null : level.getEntity(this.shooter);
                if (from != null) this.face(from.position(), 10f);
                if (t % 3 == 0) {
                    Vec3 c = this.chest(1f);
                    // A spark every third tick on a 1.55-block ring round his chest, stepping 0.55
                    // radians per tick of action time.
                    double an = t * 0.55D;
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x + Math.cos(an) * 1.55D,
                        c.y, c.z + Math.sin(an) * 1.55D, 1, 0.05, 0.05, 0.05, 0.02);
                }
                if (t >= CATCH_TICKS) {
                    // After 34 ticks the catch becomes a redirect if the shooter is alive within
                    // 56 blocks; start() resets actionTicks but keeps the banked damage.
                    if (from != null && from.isAlive() && from.distanceToSqr(this) < 56D * 56D) {
                        this.start(ACT_REDIRECT, from.getBoundingBox().getCenter());
                    } else {
                        // Otherwise the bank is dropped and only a short rest follows.
                        this.caught = 0;
                        this.end(10);
                    }
                }
            }
            case ACT_REDIRECT -> {
                // The banked damage is returned over four bites.
                Entity to = this.shooter == null ? null : level.getEntity(this.shooter);
                if (to != null && to.isAlive()) {
                    this.aim(this.aim.lerp(to.getBoundingBox().getCenter(), 0.4D));
                    this.face(this.aim, 20f);
                }
                if (firing(act, t)) {
                    int bites = 4;
                    // Redirect bites fall on ticks 6, 10, 14 and 18; each deals a quarter of the
                    // bank clamped to 16–34, so a full bank of 120 gives 30 per bite and a bank of
                    // 40 is raised to 16.
                    float each = Mth.clamp(this.caught / bites, 16f, 34f);
                    beam(level, this.palm(true, aim, 1f), (t - REDIRECT_WIND) % BEAM_EVERY == 0,
                        each, 0.02f, t);
                }
                if (t >= REDIRECT_TICKS) {
                    this.caught = 0;
                    this.shooter = null;
                    this.end(20 + this.random.nextInt(20));
                }
            }
            case ACT_HALT -> {
                // The halt lasts at least 30 ticks and also until every held projectile is
                // released; stop() pulls actionTicks back to at most 18 when a new one is caught.
                if (t >= HALT_TICKS && this.held.isEmpty()) this.end(0);
            }
            case ACT_WAVE -> wave(level, target, t);
            case ACT_TIME -> timeBurst(level, target, t);
            case ACT_BARRAGE -> barrage(level, target, t);
            // Any unknown id is cleared with no rest.
            default -> this.end(0);
        }
    }

    // ── The palms ───────────────────────────────────────────────────────

    /**
     * The beam: a hitscan from the palm toward the aim, stopped by the first block. On a bite tick
     * it damages every living entity whose box lies near the line.
     */
    private void beam(ServerLevel level, Vec3 from, boolean bite, float damage, float share, int t) {
        // Direction comes from the shared aim field, so both palms converge on one point.
        Vec3 dir = this.aim.subtract(from);
        if (dir.lengthSqr() < 1.0E-4D) return;
        dir = dir.normalize();
        Vec3 far = from.add(dir.scale(RANGE));
        BlockHitResult hit = level.clip(new ClipContext(from, far, ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE, this));
        Vec3 end = hit.getType() == HitResult.Type.MISS ? far : hit.getLocation();

        if (bite) {
            DamageSource src = ModDamage.source(level, ConquerorRegistry.PLASMA, this, this);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, end).inflate(1.0), e -> e != this && e.isAlive() && !(e instanceof ConquerorEntity))) {
                Vec3 c = e.getBoundingBox().getCenter();
                // Projection of the entity centre onto the beam, clamped to the beam's actual
                // length, so entities behind the palm or past the block hit test against the
                // nearest endpoint.
                double along = Mth.clamp(c.subtract(from).dot(dir), 0D, end.distanceTo(from));
                // Horizontal reach is 0.45 plus half the entity's width, and vertical tolerance
                // half its height plus 0.45.
                double reach = 0.45D + e.getBbWidth() * 0.5D;
                // Closest point on the beam to the entity's centre, tested against its box.
                Vec3 near = from.add(dir.scale(along));
                if (Math.abs(near.y - c.y) > e.getBbHeight() * 0.5D + 0.45D) continue;
                if ((near.x - c.x) * (near.x - c.x) + (near.z - c.z) * (near.z - c.z) > reach * reach) continue;
                if (strike(e, src, damage, share)) {
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 6, 0.3, 0.4, 0.3, 0.2);
                }
            }
        }

        // Impact effects where the beam meets a block.
        if (hit.getType() != HitResult.Type.MISS) {
            Vec3 n = Vec3.atLowerCornerOf(hit.getDirection().getNormal());
            // Particles sit 0.08 blocks off the struck face along its normal so they do not spawn
            // inside the block.
            Vec3 at = end.add(n.scale(0.08D));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 2, 0.12, 0.12, 0.12, 0.25);
            if (t % 3 == 0) {
                level.sendParticles(dust(BLUE, 1.3f), at.x, at.y, at.z, 2, 0.15, 0.15, 0.15, 0);
                level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z, 1, 0.1, 0.1, 0.1, 0.01);
                BlockState stuck = level.getBlockState(hit.getBlockPos());
                if (!stuck.isAir()) level.sendParticles(
                    new BlockParticleOption(ParticleTypes.BLOCK, stuck), at.x, at.y, at.z, 2, 0.1, 0.1, 0.1, 0.1);
            }
            if (t % 6 == 0) level.sendParticles(ParticleTypes.LAVA, at.x, at.y, at.z, 1, 0.05, 0.05, 0.05, 0D);
        }
    }

    /** Close-range blast in front of him; damage and knockback fall off with distance. */
    private void burst(ServerLevel level) {
        // Forward is taken from the body yaw, which fight() keeps turning toward the target during
        // the blast.
        Vec3 fwd = Vec3.directionFromRotation(0F, this.yBodyRot);
        // The burst centre is 0.9 blocks ahead of the chest.
        Vec3 c = this.chest(1f).add(fwd.scale(0.9D));
        sound(ConquerorRegistry.BLAST.get(), 3.0f, 1.0f);
        level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 1, 0D, 0D, 0D, 0D);
        level.sendParticles(dust(BLUE, 2.4f), c.x, c.y, c.z, 30, 1.4, 0.9, 1.4, 0D);
        level.sendParticles(dust(0xDDF2FF, 1.4f), c.x, c.y, c.z, 20, 0.8, 0.6, 0.8, 0D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 40, 0.6, 0.5, 0.6, 1.2);

        DamageSource src = ModDamage.source(level, ConquerorRegistry.PLASMA, this, this);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
            new AABB(c, c).inflate(BLAST_RADIUS),
            e -> e != this && e.isAlive() && !(e instanceof ConquerorEntity))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(c);
            double d = to.length();
            // The box search is square, so this keeps the blast spherical.
            if (d > BLAST_RADIUS) continue;
            // Entities clearly behind him are spared.
            if (d > 1.5D && to.normalize().dot(fwd) < -0.25D) continue;
            // Strength falls linearly from 1 at the centre to 0.5 at the edge; at 3.25 blocks k is
            // 0.75, giving 22.5 base damage and three quarters of the knockback.
            float k = (float) (1.0D - 0.5D * d / BLAST_RADIUS);
            if (strike(e, src, BLAST_DAMAGE * k, BLAST_SHARE * k)) {
                // The push is horizontal away from the centre, or straight forward for an entity
                // at the centre itself.
                Vec3 out = d < 0.1D ? fwd : new Vec3(to.x, 0D, to.z).normalize();
                double resist = Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0D, 1D);
                e.setDeltaMovement(e.getDeltaMovement().add(
                    out.x * 1.5D * k * (1D - resist), 0.5D * k * (1D - resist),
                    out.z * 1.5D * k * (1D - resist)));
                // Marking the entity makes the server send its new velocity to the client.
                e.hurtMarked = true;
            }
        }
    }

    /** A ground wave in an arc ahead of him, expanding outward once per entity hit. */
    private void wave(ServerLevel level, LivingEntity target, int t) {
        // During wind-up the aim eases 35% per tick toward the target and he turns up to 14
        // degrees per tick.
        if (t < WAVE_WIND) {
            if (target != null) {
                this.aim(this.aim.lerp(target.getBoundingBox().getCenter(), 0.35D));
                this.face(this.aim, 14f);
            }
            // The direction is fixed on the last wind-up tick from the flattened aim offset, or
            // his facing when the aim is directly above or below him.
            if (t == WAVE_WIND - 1) {
                Vec3 d = new Vec3(this.aim.x - this.getX(), 0D, this.aim.z - this.getZ());
                this.waveDir = d.lengthSqr() < 1.0E-4D ? Vec3.directionFromRotation(0F, this.yBodyRot)
                    : d.normalize();
                this.waveHit.clear();
            }
            return;
        }
        // The launch sound plays on the first tick after wind-up.
        if (t == WAVE_WIND) sound(ConquerorRegistry.WAVE.get(), 3.2f, 1.0f);

        double r = waveFront(t);
        // An entity is hit when its flat distance lies between the previous and current front,
        // padded by 0.6 blocks; on tick 24 the previous front is -1 and is raised to 0.
        double before = waveFront(t - 1f);
        if (r <= WAVE_REACH) {
            DamageSource src = ModDamage.source(level, ConquerorRegistry.PLASMA, this, this);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(r + 2D, 4D, r + 2D),
                e -> e != this && e.isAlive() && !(e instanceof ConquerorEntity))) {
                Vec3 to = new Vec3(e.getX() - this.getX(), 0D, e.getZ() - this.getZ());
                double d = to.length();
                if (this.waveHit.contains(e.getId()) || d > r + 0.6D || d < Math.max(0D, before) - 0.6D) continue;
                // Feet must be no higher than WAVE_HEIGHT above his feet and the top of the box no
                // lower than half a block below them, so jumping clears the wave.
                if (e.getY() > this.getY() + WAVE_HEIGHT || e.getY() + e.getBbHeight() < this.getY() - 0.5D) continue;
                // Entities within half a block skip the arc test, since their direction is
                // unreliable.
                if (d > 0.5D && Math.acos(Mth.clamp(to.dot(waveDir) / d, -1D, 1D)) > WAVE_HALF_ARC) continue;
                // Cover blocks the wave.
                if (!this.hasLineOfSight(e)) continue;
                // Recorded before the strike, so an entity whose hurt fails is not retried by this
                // wave.
                this.waveHit.add(e.getId());
                if (strike(e, src, WAVE_DAMAGE, WAVE_SHARE)) {
                    // The push is away from him, or along the wave's direction for an entity
                    // almost on top of him.
                    throwBack(e, d < 0.5D ? waveDir : to.scale(1D / d), 1.6D, 0.55D);
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, e.getX(), e.getY() + 0.8, e.getZ(),
                        10, 0.3, 0.5, 0.3, 0.3);
                }
            }
            for (int i = 0; i < 5; i++) {
                // Five particles per tick at random angles within the arc, one a spark and the
                // rest dust.
                double a = (this.random.nextDouble() * 2D - 1D) * WAVE_HALF_ARC;
                Vec3 at = this.position().add(waveDir.yRot((float) a).scale(r));
                level.sendParticles(i == 0 ? ParticleTypes.ELECTRIC_SPARK : dust(BLUE, 1.4f),
                    at.x, this.getY() + 0.3, at.z,
                    1, 0.2, 0.2, 0.2, 0.05);
            }
        }
        if (t >= WAVE_TICKS) this.end(30 + this.random.nextInt(20));
    }

    /**
     * Gathers, then bursts around him: damages and slows everything in range, and sends struck
     * players back to their oldest banked position.
     */
    private void timeBurst(ServerLevel level, LivingEntity target, int t) {
        // During the gather he turns slowly, eight degrees per tick.
        if (target != null && t < TIME_WIND) this.face(target.position(), 8f);
        if (t < TIME_WIND && t % 4 == 0) {
            // A shrinking ring marks the gather.
            double r = TIME_RADIUS * (1D - t / (double) TIME_WIND);
            for (int i = 0; i < 6; i++) {
                double an = this.random.nextDouble() * Math.PI * 2D;
                level.sendParticles(dust(0xBFE4FF, 1.2f), this.getX() + Math.cos(an) * r, this.getY() + 0.2D,
                    this.getZ() + Math.sin(an) * r, 1, 0D, 0.1D, 0D, 0D);
            }
        }
        if (t == TIME_WIND) {
            Vec3 c = this.chest(1f);
            sound(ConquerorRegistry.BLAST.get(), 3.2f, 0.6f);
            level.sendParticles(ParticleTypes.FLASH, c.x, c.y, c.z, 2, 0.5, 0.5, 0.5, 0D);
            level.sendParticles(ParticleTypes.REVERSE_PORTAL, c.x, c.y, c.z, 120, 3.0, 1.5, 3.0, 0.4);
            level.sendParticles(dust(0xDDF2FF, 2.0f), c.x, c.y, c.z, 60, 4.0, 1.0, 4.0, 0D);
            DamageSource src = ModDamage.source(level, ConquerorRegistry.PLASMA, this, this);
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                this.getBoundingBox().inflate(TIME_RADIUS),
                e -> e != this && e.isAlive() && !(e instanceof ConquerorEntity))) {
                // The square search box is cut to a sphere using feet-position distance.
                if (e.distanceToSqr(this) > TIME_RADIUS * TIME_RADIUS) continue;
                // Slowing and rewinding apply only to entities the hit actually damaged.
                if (!strike(e, src, TIME_DAMAGE, TIME_SHARE)) continue;
                // Slowness at amplifier 3 and mining fatigue at amplifier 2, both for three
                // seconds.
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3));
                e.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 60, 2));
                // Only server players have trails; peekFirst is the oldest of up to twelve
                // samples.
                ArrayDeque<Vec3> q = e instanceof ServerPlayer ? this.trails.get(e.getUUID()) : null;
                // A player the hit killed is not moved.
                if (q != null && !q.isEmpty() && e.isAlive()) {
                    Vec3 was = q.peekFirst();
                    Vec3 from = e.position();
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL, from.x, from.y + 1.0, from.z,
                        30, 0.3, 0.8, 0.3, 0.05);
                    // Dismounting first lets the teleport move the player alone.
                    e.stopRiding();
                    e.teleportTo(was.x, was.y, was.z);
                    e.setDeltaMovement(Vec3.ZERO);
                    e.hurtMarked = true;
                    // Clearing fall distance stops the jump back from counting as a fall.
                    e.fallDistance = 0F;
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL, was.x, was.y + 1.0, was.z,
                        30, 0.3, 0.8, 0.3, 0.05);
                    level.playSound(null, was.x, was.y, was.z, ConquerorRegistry.STOP.get(),
                        SoundSource.HOSTILE, 1.4f, 0.6f);
                }
            }
        }
        if (t >= TIME_TICKS) this.end(34 + this.random.nextInt(20));
    }

    /** Six discs, five ticks apart, each aimed where the target is heading and bursting on landing. */
    private void barrage(ServerLevel level, LivingEntity target, int t) {
        if (target != null) this.face(target.position(), 12f);
        for (int i = 0; i < DISCS; i++) {
            int at = BARRAGE_WIND + DISC_EVERY * i;
            // Two ticks before each release the aim is reset with a lead on the target's motion.
            if (t == at - 2 && target != null) {
                // Lead the target using its banked positions where available.
                Vec3 v = target.getDeltaMovement();
                ArrayDeque<Vec3> q = this.trails.get(target.getUUID());
                if (q != null && !q.isEmpty()) {
                    // Velocity is the offset from the newest sample divided by the ticks since it;
                    // when tickCount is a multiple of five the sample for this tick is not yet
                    // taken, so the newest is five ticks old.
                    v = target.position().subtract(q.peekLast()).scale(1D / (this.tickCount % TRAIL_EVERY == 0 ? TRAIL_EVERY : this.tickCount % TRAIL_EVERY));
                }
                // Lead speed is capped at 0.8 blocks per tick and projected six ticks ahead, at
                // most 4.8 blocks, aimed at 40% of the target's height.
                if (v.lengthSqr() > 0.64D) v = v.normalize().scale(0.8D);
                this.aim(target.position().add(0D, target.getBbHeight() * 0.4D, 0D).add(v.scale(6D)));
            }
            if (t == at) {
                // Release point and landing spot are fixed at release; the landing is the first
                // block between the slot and the aim, or the aim itself.
                this.discFrom[i] = this.discSlot(i, 1f);
                this.discTo[i] = this.discEnd(this.discFrom[i], this.aim);
                // Pitch rises by 0.06 per disc, so the six releases climb.
                level.playSound(null, this.discFrom[i].x, this.discFrom[i].y, this.discFrom[i].z,
                    ConquerorRegistry.DISC_SHOT.get(), SoundSource.HOSTILE, 2.4f, 0.9f + 0.06f * i);
            }
            if (t == at + DISC_FLIGHT && this.discTo[i] != null) {
                discBurst(level, this.discTo[i]);
                this.discTo[i] = null; // detonated exactly once
            }
        }
        if (t >= BARRAGE_TICKS) this.end(30 + this.random.nextInt(20));
    }

    private void discBurst(ServerLevel level, Vec3 at) {
        level.playSound(null, at.x, at.y, at.z, ConquerorRegistry.BLAST.get(), SoundSource.HOSTILE, 1.8f, 1.7f);
        level.sendParticles(ParticleTypes.FLASH, at.x, at.y, at.z, 1, 0D, 0D, 0D, 0D);
        level.sendParticles(dust(BLUE, 1.8f), at.x, at.y, at.z, 16, 0.9, 0.5, 0.9, 0D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 20, 0.4, 0.3, 0.4, 0.9);
        DamageSource src = ModDamage.source(level, ConquerorRegistry.PLASMA, this, this);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
            new AABB(at, at).inflate(DISC_BURST),
            e -> e != this && e.isAlive() && !(e instanceof ConquerorEntity))) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(at);
            // Distance to the entity's centre is allowed half its width beyond DISC_BURST.
            if (to.length() > DISC_BURST + e.getBbWidth() * 0.5D) continue;
            if (strike(e, src, DISC_DAMAGE, DISC_SHARE)) {
                Vec3 flat = new Vec3(to.x, 0D, to.z);
                // The push is horizontal away from the burst, or lift only when the entity is
                // directly above or below.
                throwBack(e, flat.lengthSqr() < 1.0E-4D ? Vec3.ZERO : flat.normalize(), 0.6D, 0.3D);
            }
        }
    }

    /** Knockback scaled down by the target's knockback resistance. */
    private static void throwBack(LivingEntity e, Vec3 dir, double horizontal, double rise) {
        // Full resistance of 1 cancels both parts; values outside 0–1 are clamped.
        double k = 1D - Mth.clamp(e.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE), 0D, 1D);
        e.setDeltaMovement(e.getDeltaMovement().add(dir.x * horizontal * k, rise * k, dir.z * horizontal * k));
        e.hurtMarked = true;
    }

    static DustParticleOptions dust(int rgb, float size) {
        // Each channel is masked from the packed RGB and divided by 255 to give the 0–1 colour the
        // particle expects.
        return new DustParticleOptions(
            new Vector3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                (rgb & 0xFF) / 255f), size);
    }

    // ── The disc ────────────────────────────────────────────────────────

    private void tickDisc(LivingEntity target) {
        boolean on = this.onDisc();
        // Without a target he stops building toward a mount and, if mounted, starts landing.
        if (target == null) {
            this.discWant = 0;
            if (on) land();
            return;
        }
        double up = target.getY() - this.getY();
        // A target counts as flying when airborne, out of water and more than 3 blocks up, or as a
        // player flying or gliding more than 1.5 blocks up.
        boolean flying = !target.onGround() && !target.isInWater() && up > 3D
            || (target instanceof Player pl && (pl.getAbilities().flying || pl.isFallFlying()) && up > 1.5D);
        // High also covers a grounded mob more than 20 blocks away whose path has finished.
        boolean high = up > 3.5D || up < -6D
            || !on && this.distanceToSqr(target) > 400D && this.getNavigation().isDone();
        if (!on) {
            // Mount once enough pressure has built up; flight builds it three times as fast.
            this.discWant = flying ? this.discWant + 3 : (high ? this.discWant + 1 : Math.max(0, this.discWant - 1));
            // At 30 he mounts: ten ticks of a flying target, or thirty ticks of a high one.
            if (this.discWant >= 30) {
                this.discWant = 0;
                this.discIdle = 0;
                this.entityData.set(DISC, true);
                // Gravity is switched off and a small upward push lifts him; tickDisc then drives
                // all motion.
                this.setNoGravity(true);
                this.getNavigation().stop();
                this.setDeltaMovement(this.getDeltaMovement().add(0D, 0.25D, 0D));
                sound(ConquerorRegistry.DISC.get(), 2.0f, 1.2f);
                ((ServerLevel) this.level()).sendParticles(dust(BLUE, 1.6f),
                    this.getX(), this.getY() + 0.05D, this.getZ(), 24, 0.6, 0.02, 0.6, 0D);
            }
            return;
        }

        if (this.tickCount % 44 == 0) sound(ConquerorRegistry.DISC.get(), 1.4f, 1.0f);
        // The idle count resets while the target flies or the height gap exceeds 2.5 blocks.
        this.discIdle = (flying || Math.abs(up) > 2.5D) ? 0 : this.discIdle + 1;
        // After 61 idle ticks he lands.
        if (this.discIdle > 60) {
            land();
            return;
        }

        // Hold a spot 11 blocks from the target, on his side of it, just above its height.
        Vec3 approach = new Vec3(this.getX() - target.getX(), 0D, this.getZ() - target.getZ());
        // When exactly over the target he uses the target's yaw to pick a side.
        approach = approach.lengthSqr() < 0.01D ? Vec3.directionFromRotation(0F, target.getYRot())
            : approach.normalize();
        Vec3 want = new Vec3(target.getX() + approach.x * 11D, target.getY() + 0.2D,
            target.getZ() + approach.z * 11D);
        Vec3 d = want.subtract(this.position());
        double len = d.length();
        boolean answering = this.action() != ACT_NONE && this.action() != ACT_HALT;
        // While an attack runs he drifts slowly; otherwise he moves faster when more than 24
        // blocks from the spot.
        double speed = answering ? 0.12D : (len > 24D ? 0.85D : 0.5D);
        // The step is the smaller of the speed and 15% of the remaining distance, so at 10 blocks
        // away he moves at 0.5 and slows as he nears; within 0.3 he stops.
        Vec3 v = len < 0.3D ? Vec3.ZERO : d.scale(Math.min(speed, len * 0.15D) / len);
        // Motion keeps 80% of the previous velocity and adds a quarter of the desired step,
        // smoothing turns.
        this.setDeltaMovement(this.getDeltaMovement().scale(0.8D).add(v.scale(0.25D)));
        this.fallDistance = 0F;
    }

    private void land() {
        // Called every tick while descending; the disc flag and no-gravity stay set until ground
        // or water is reached.
        this.fallDistance = 0F;
        if (this.onGround() || this.isInWater()) {
            this.entityData.set(DISC, false);
            this.setNoGravity(false);
            this.discIdle = 0;
            return;
        }
        // Ease down until touching ground or water.
        Vec3 v = this.getDeltaMovement();
        // Horizontal motion is damped 30% per tick and vertical speed grows downward by 0.04 per
        // tick, no faster than 0.3.
        this.setDeltaMovement(v.x * 0.7D, Math.max(v.y - 0.04D, -0.3D), v.z * 0.7D);
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Never takes fall damage, whether landing from the disc or otherwise.
        return false;
    }

    // ── Catch ───────────────────────────────────────────────────────────

    /** Stop incoming projectiles headed at him and hold them in the air. */
    private void catchProjectiles(ServerLevel level) {
        // Nothing is scanned once twelve projectiles are held.
        if (this.held.size() >= HOLD_MAX) return;
        Vec3 c = this.getBoundingBox().getCenter();
        for (Projectile p : level.getEntitiesOfClass(Projectile.class, this.getBoundingBox().inflate(10D),
            Entity::isAlive)) {
            if (this.held.size() >= HOLD_MAX) break;
            Vec3 v = p.getDeltaMovement();
            double speed = v.length();
            // Skipped: nearly still projectiles, his own or another Conqueror's, recently released
            // ones and ones already held.
            if (speed < 0.1D || p.getOwner() == this || p.getOwner() instanceof ConquerorEntity
                || this.released.contains(p.getUUID()) || this.holds(p)) continue;
            Vec3 to = c.subtract(p.position());
            // Projection of the offset to his centre onto the projectile's velocity; positive
            // means it is still approaching.
            double along = to.dot(v) / speed;
            double dist = to.length();
            // Caught only within max(4.5, 1.5 × speed + 3) blocks, so a projectile at speed 3 is
            // taken from 7.5 blocks.
            if (along <= 0D || dist > Math.max(4.5D, speed * 1.5D + 3D)) continue;
            if (to.lengthSqr() - along * along > 6.25D) continue; // passes more than 2.5 blocks wide
            // A projectile overlapping a block is left alone.
            if (!level.noCollision(new AABB(p.position(), p.position()).inflate(0.06D))) continue;
            stop(level, p);
        }
    }

    private boolean holds(Projectile p) {
        for (Held h : this.held) if (h.p == p) return true;
        return false;
    }

    private void stop(ServerLevel level, Projectile p) {
        Vec3 c = this.getBoundingBox().getCenter();
        Vec3 at = p.position();
        Vec3 out = at.subtract(c);
        // 3.24 is 1.8 squared.
        if (out.lengthSqr() < 3.24D) { // too close to his body: hold it 1.8 blocks out
            out = out.lengthSqr() < 1.0E-4D ? Vec3.directionFromRotation(0F, this.yBodyRot) : out.normalize();
            at = c.add(out.scale(1.8D));
        }
        Held h = new Held(p, at);
        this.held.add(h);
        // Held in place without gravity or motion; tickHeld keeps resetting its position each
        // tick.
        p.setNoGravity(true);
        p.setDeltaMovement(Vec3.ZERO);
        p.setPos(at);
        p.hasImpulse = true;
        p.hurtMarked = true;

        long now = level.getGameTime();
        // The sound plays at most once every 8 game ticks; the second check resets the gate if
        // game time has gone backward.
        if (now - this.lastStopSound >= 8 || now < this.lastStopSound) {
            this.lastStopSound = now;
            level.playSound(null, at.x, at.y, at.z, ConquerorRegistry.STOP.get(), SoundSource.HOSTILE,
                1.6f, 0.95f + this.random.nextFloat() * 0.15f);
        }
        level.sendParticles(dust(BLUE, 1.0f), at.x, at.y, at.z, 6, 0.12, 0.12, 0.12, 0D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 4, 0.1, 0.1, 0.1, 0.1);

        // The first catch starts a halt; further catches during a halt pull its clock back to at
        // most 18, leaving at least 12 more ticks, and aim at the newest catch.
        if (this.action() == ACT_NONE) this.start(ACT_HALT, at);
        else if (this.action() == ACT_HALT) {
            this.actionTicks = Math.min(this.actionTicks, 18);
            this.aim(at);
        }
        // The projectile's owner becomes his target if he has none.
        provoked(p.getOwner());
    }

    private void tickHeld(ServerLevel level) {
        if (this.held.isEmpty()) return;
        Iterator<Held> it = this.held.iterator();
        while (it.hasNext()) {
            Held h = it.next();
            Projectile p = h.p;
            // Projectiles that were removed or changed level are dropped without a release.
            if (!p.isAlive() || p.level() != level) { it.remove(); continue; }
            // After 32 ticks the projectile is released and leaves the list.
            if (++h.age >= HOLD_TICKS) {
                it.remove();
                release(level, h);
                continue;
            }
            // Jitter in place, growing with age.
            double k = 0.035D + 0.05D * h.age / HOLD_TICKS;
            p.setPos(h.at.x + (this.random.nextDouble() - 0.5D) * k,
                h.at.y + (this.random.nextDouble() - 0.5D) * k,
                h.at.z + (this.random.nextDouble() - 0.5D) * k);
            p.setDeltaMovement(Vec3.ZERO);
            p.hasImpulse = true;
            if (h.age % 6 == 0) level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                h.at.x, h.at.y, h.at.z, 1, 0.08, 0.08, 0.08, 0.02);
        }
    }

    private void release(ServerLevel level, Held h) {
        Projectile p = h.p;
        if (this.released.size() > 96) this.released.clear(); // bounded memory across a long fight
        // Released projectiles are remembered so catchProjectiles and hurt() do not take them
        // again.
        this.released.add(p.getUUID());
        // Arrows and throwables get their gravity back and fall from the hold point; any other
        // projectile is removed with a puff.
        if (p instanceof AbstractArrow || p instanceof ThrowableProjectile) {
            p.setNoGravity(h.noGravity);
            p.setPos(h.at);
            p.setDeltaMovement(0D, -0.08D, 0D); // it drops
            p.hasImpulse = true;
            p.hurtMarked = true;
        } else {
            level.sendParticles(ParticleTypes.POOF, h.at.x, h.at.y, h.at.z, 4, 0.1, 0.1, 0.1, 0.01);
            p.discard();
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // On the server, held projectiles get their gravity back and all boss bar viewers are
        // removed before removal goes ahead.
        if (!this.level().isClientSide) {
            // Give held projectiles their gravity back.
            for (Held h : this.held) {
                if (h.p.isAlive()) h.p.setNoGravity(h.noGravity);
            }
            this.held.clear();
            if (this.bar != null) this.bar.removeAllPlayers();
        }
        super.remove(reason);
    }

    /** Target whoever attacked him, if he has no target yet. */
    private void provoked(Entity by) {
        // Only sets a target when he has none, and only a living, attackable entity other than
        // himself.
        if (this.getTarget() == null && by instanceof LivingEntity l && l != this && l.isAlive()
            && this.canAttack(l)) this.setTarget(l);
    }

    /** Ring colour for an absorbed attack, by damage type id. */
    private static int colorOf(DamageSource src) {
        // Matches on the damage type's path alone; an unkeyed type gives an empty string and falls
        // to the default colour.
        String id = src.typeHolder().unwrapKey().map(k -> k.location().getPath()).orElse("");
        return switch (id) {
            case "rider_hellfire" -> 0xFF7A1E;
            case "rider_soulfire" -> 0x58D8FF;
            case "power_beam", "overcharge", "ring_of_power" -> 0xB04CFF;
            case "cosmic_beam" -> 0xE070FF;
            case "unibeam", "arc_blast", "hulkbuster_beam" -> 0xFFE9B0;
            case "suit_laser", "optic_blast", "optic_blast_pierce", "aether" -> 0xFF3030;
            case "star_beam", "bio_blast" -> 0xFFD050;
            case "hydra_bolt" -> 0x50B8FF;
            case "deflected_beam" -> 0xD8ECFF;
            default -> 0xFF9A30;
        };
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Clients defer to the base behaviour.
        if (this.level().isClientSide) return super.hurt(source, amount);
        // The void and sanctioned kills pass straight through.
        if (source.is(DamageTypes.FELL_OUT_OF_WORLD) || this.lethal) {
            // The previous flag value is restored afterwards, so nested calls made while lethal
            // stay lethal.
            boolean was = this.lethal;
            this.lethal = true;
            try {
                return super.hurt(source, amount);
            } finally {
                this.lethal = was;
            }
        }
        Entity by = source.getEntity();
        Entity direct = source.getDirectEntity();
        // Damage from himself or another Conqueror is ignored.
        if (by == this || by instanceof ConquerorEntity) return false;
        // During his own attacks, or while dying, hits skip catching and absorbing; the amount is
        // clamped to 1e30 before the base handling.
        if (this.opening() || this.isDeadOrDying()) {
            return super.hurt(source, Math.min(amount, 1.0E30f));
        }
        ServerLevel level = (ServerLevel) this.level();

        // A projectile that reaches him is caught instead of hurting.
        if (direct instanceof Projectile p && direct != by) {
            if (!this.holds(p) && this.held.size() < HOLD_MAX && p.isAlive()
                && !this.released.contains(p.getUUID())) stop(level, p);
            else spark(level);
            provoked(by);
            return false;
        }

        // Absorbable attacks from beyond 2.5 blocks are banked for a redirect.
        if (by != null && source.is(ConquerorRegistry.ABSORBS) && by.distanceToSqr(this) >= 6.25D) {
            absorb(level, source, by, amount);
            return false;
        }

        // Ordinary hits reach health, where setHealth limits how much of the drop applies.
        return super.hurt(source, Math.min(amount, 1.0E30f));
    }

    /**
     * Caps a single incoming amount. The allowed share of max health grows with the cube of
     * log1p(raw) / log1p(full blow); a hit of a million or more gets 1.5x the cap.
     */
    public float temper(float raw) {
        float cap = this.cap();
        // Passes the amount through when lethal, when the cap is zero or less, and for zero,
        // negative or NaN amounts.
        if (lethal || cap <= 0 || !(raw > 0)) return raw;
        double full = Math.max(1D, ServerConfig.get(ServerConfig.CONQUEROR_FULL_BLOW, 3000.0));
        // With a full blow of 3000, a raw 100 gives k = log1p(100)/log1p(3000) ≈ 0.576 and k³ ≈
        // 0.191.
        double k = Math.min(1D, Math.log1p(raw) / Math.log1p(full));
        // At 3000 max health and a 0.04 cap that allows about 22.9 of the 100; a 3000 hit is
        // allowed 120, and any hit of a million or more 180.
        float most = this.getMaxHealth() * cap * (raw >= 1.0E6F ? 1.5F : (float) (k * k * k));
        return Math.min(raw, most);
    }

    /** Health can only fall by the recent-loss budget; the rest of a drop is ignored. */
    @Override
    public void setHealth(float health) {
        // Only on the server, outside lethal paths and after the first tick; the constructor's
        // fill at tick 0 is untouched.
        if (!this.level().isClientSide && !this.lethal && this.tickCount > 0) {
            float now = this.getHealth();
            float cap = this.cap();
            if (cap > 0 && health < now) {
                float most = this.getMaxHealth() * cap * 1.5f;
                // The drop is limited to what remains of the budget: with a budget of 180 and 150
                // already lost, a 100-point drop becomes 30, and once the budget is spent further
                // drops apply nothing.
                float fall = Math.max(0f, Math.min(now - health, most - this.lostLately));
                this.lostLately += fall;
                health = now - fall;
            }
        }
        super.setHealth(health);
    }

    @Override
    public void die(DamageSource source) {
        if (!this.level().isClientSide) {
            // Outside lethal paths, a death call while health is above zero is ignored.
            if (!this.lethal && this.getHealth() > 0f) return;
            // Clearing the action and disc flags lets clients stop poses and the disc before the
            // death animation.
            this.entityData.set(ACTION, (byte) ACT_NONE);
            this.entityData.set(DISC, false);
            this.setNoGravity(false);
        }
        super.die(source);
    }

    /** Only the /kill command kills outright; any other caller deals a huge hit instead. */
    @Override
    public void kill() {
        // A call counts as the kill command when any of the top twelve stack frames belongs to a
        // class whose name ends in ".KillCommand"; client calls always count.
        boolean command = this.level().isClientSide
            || StackWalker.getInstance().walk(frames ->
                frames.limit(12).anyMatch(f -> f.getClassName().endsWith(".KillCommand")));
        if (!command) {
            // Other callers send a huge generic-kill hit through hurt(); that type is not the void
            // type, so it follows the normal path and the health limit applies.
            this.hurt(this.damageSources().genericKill(), 1.0E30f);
            return;
        }
        // Lethal lets the base kill's damage and health change pass uncapped, and is cleared
        // afterwards even if it throws.
        this.lethal = true;
        try {
            super.kill();
        } finally {
            this.lethal = false;
        }
    }

    @Override
    public boolean canFreeze() { return false; }

    /**
     * Never changes dimension.
     */
    @Override
    public boolean canChangeDimensions(Level from, Level to) { return false; }

    /** Bank an absorbed attack and start the catch, which turns into a redirect at the attacker. */
    private void absorb(ServerLevel level, DamageSource source, Entity by, float amount) {
        // Each hit adds at most 40 to the bank, which tops out at 120.
        this.caught = Math.min(this.caught + Math.min(amount, 40f), 120f);
        provoked(by);
        int a = this.action();
        // A new catch starts only when idle or halting; a different attacker during a catch adds
        // to the bank but does not take over the redirect.
        if (a == ACT_NONE || a == ACT_HALT) {
            this.shooter = by.getUUID();
            this.entityData.set(RING, colorOf(source)); // before start(), so the colour is synced with it
            this.start(ACT_CATCH, by.getBoundingBox().getCenter());
        } else if (a == ACT_CATCH && this.shooter != null && this.shooter.equals(by.getUUID())) {
            this.aim(by.getBoundingBox().getCenter());
        }
        spark(level);
    }

    /** Visible feedback on a blocked hit, at most once every four ticks. */
    private void spark(ServerLevel level) {
        long now = level.getGameTime();
        // At most once every four game ticks; the second check resets the gate if game time has
        // gone backward.
        if (now - this.lastSpark < 4 && now >= this.lastSpark) return;
        this.lastSpark = now;
        Vec3 c = this.chest(1f);
        level.sendParticles(dust(BLUE, 1.2f), c.x, c.y, c.z, 8, 0.7, 0.8, 0.7, 0D);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z, 5, 0.6, 0.7, 0.6, 0.05D);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // Loading must never be blocked by the health cap.
        this.lethal = true;
        try {
            super.readAdditionalSaveData(tag);
        } finally {
            this.lethal = false;
        }
        // Scale is restored after loading in case the saved attribute differs.
        AttributeInstance size = this.getAttribute(Attributes.SCALE);
        if (size != null && size.getBaseValue() != SCALE) size.setBaseValue(SCALE);
        // Reapplies configured max health and armor floors without refilling health.
        this.health(false);
        // A saved health above the current max is lowered to it.
        if (this.getHealth() > this.getMaxHealth()) this.setHealth(this.getMaxHealth());
        // A saved disc state is restored with gravity off; otherwise a lingering no-gravity flag
        // is cleared.
        if (tag.getBoolean("Disc")) { this.entityData.set(DISC, true); this.setNoGravity(true); }
        else if (this.isNoGravity()) this.setNoGravity(false);
    }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    @Override
    public boolean requiresCustomPersistence() { return true; }

    @Override
    public void knockback(double strength, double x, double z) {
    }

    @Override
    public boolean isPushable() { return false; }

    public boolean isPushedByFluid() { return false; }

    @Override
    public void push(double x, double y, double z) { }

    /** Only beneficial effects apply. */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // Harmful and neutral effects are refused.
        return effect.getEffect().value().isBeneficial() && super.canBeAffected(effect);
    }

    @Override
    public boolean startRiding(Entity vehicle, boolean force) {
        // Refuses every mount.
        return false;
    }

    // ── Presence ────────────────────────────────────────────────────────

    private void tickBar(boolean engaged) {
        // Out of a fight, all viewers are removed once.
        if (!engaged) {
            if (this.bar != null && !this.bar.getPlayers().isEmpty()) this.bar.removeAllPlayers();
            return;
        }
        if (this.bar == null) {
            this.bar = new ServerBossEvent(this.getDisplayName(), BossEvent.BossBarColor.BLUE,
                BossEvent.BossBarOverlay.PROGRESS);
        }
        // Progress is clamped to 0–1 so a health above max still draws a full bar.
        this.bar.setProgress(Mth.clamp(this.getHealth() / this.getMaxHealth(), 0f, 1f));
        // Once a second: players in another level or farther than 64 blocks leave the bar, and
        // players within 56 are added, so the gap keeps someone near the edge from flickering in
        // and out.
        if (this.tickCount % 20 == 0) {
            // Collect first, then remove, to avoid modifying the set while iterating it.
            List<ServerPlayer> gone = new ArrayList<>();
            for (ServerPlayer p : this.bar.getPlayers()) {
                if (p.level() != this.level() || p.distanceToSqr(this) > 64D * 64D) gone.add(p);
            }
            for (ServerPlayer p : gone) this.bar.removePlayer(p);
            for (Player p : this.level().players()) {
                if (p instanceof ServerPlayer sp && sp.distanceToSqr(this) < 56D * 56D) this.bar.addPlayer(sp);
            }
        }
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return ConquerorRegistry.HUM.get();
    }

    @Override
    public int getAmbientSoundInterval() {
        // Ambient hum chance interval of 160 ticks.
        return 160;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.NETHERITE_BLOCK_HIT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.NETHERITE_BLOCK_BREAK;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saved under "Disc" and read back in readAdditionalSaveData.
        tag.putBoolean("Disc", this.onDisc());
    }

}
