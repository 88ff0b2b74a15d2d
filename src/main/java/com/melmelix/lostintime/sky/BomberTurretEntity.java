/*
 * A stationary turret mob whose server side picks the nearest eligible player each tick, leads
 * that player's smoothed motion, slews the barrel toward the lead point and chooses among a
 * running sweep, a fan charge, a sweep start, a fan start or a burst bolt, in that priority. Every
 * attack is timed by tick deadlines compared against tickCount, and setMode(ACTIVE) reschedules
 * them. Aim angles, beam state and length, a shot counter and the seat offset are synced, so the
 * client side can draw the barrel and beam and run recoil and damage particles. Server-side health
 * never drops below 1, and spent() reports that floor.
 */
package com.melmelix.lostintime.sky;

import com.melmelix.bossfight.BossFights;
import com.melmelix.hydra.BulletEntity;
import com.melmelix.power.BeamCut;

import java.util.Optional;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A stationary turret that tracks the nearest player and fires at a point
 * led off the target's smoothed movement.
 * Fire control:
 * <ul>
 *   <li><b>bursts</b> — {@link #BURST} bolts {@link #BURST_GAP} ticks apart;</li>
 *   <li><b>the sweep</b> — a charge, then a beam swept across a wide arc,
 *       damaging the first player it touches, sometimes with a return pass;</li>
 *   <li><b>the fan</b> — a charge, then {@link #FAN_SHOTS} bolts spread
 *       across a horizontal arc.</li>
 * </ul>
 */
public class BomberTurretEntity extends Mob {

    /**
     * Stored in MODE by ordinal, so reordering these constants changes what an already synced
     * value means.
     */
    public enum Mode { IDLE, ACTIVE, DISABLED, DESTROYED }

    public static final float HEALTH = 648.0f;

    public static final float LASER_DAMAGE = 9.0f;
    public static final float BEAM_DAMAGE = 3.0f;
    public static final int BURST = 4;
    public static final int BURST_GAP = 7;
    /**
     * After a burst's last bolt the pause is SHOT_MIN + nextInt(SHOT_SPREAD), so 30 to 45 ticks.
     */
    public static final int SHOT_MIN = 30, SHOT_SPREAD = 16;
    /**
     * A sweep charges for 22 ticks and then fires for 46. The next sweep is due 210 to 289 ticks
     * after one ends, or 100 to 149 ticks after activation.
     */
    public static final int SWEEP_EVERY = 210, SWEEP_CHARGE = 22, SWEEP_TICKS = 46;
    /**
     * Beam damage lands only on firing ticks that are multiples of 4, so st values 4 through 44
     * give at most 11 hits per pass.
     */
    public static final int BEAM_EVERY = 4;
    /**
     * The fan is due 70 to 109 ticks after activation and 170 to 229 ticks after the previous fan
     * fires. It charges for 14 ticks.
     */
    public static final int FAN_EVERY = 170, FAN_CHARGE = 14, FAN_SHOTS = 5;
    /**
     * Used both as the target search radius (compared squared, 900) and as the beam's maximum
     * length.
     */
    public static final double RANGE = 30.0;
    public static final double PIVOT_UP = 1.35;
    public static final double BARREL = 2.4;
    /**
     * Sets the flight-time estimate used for leading. Fan bolts fly at 0.9 of this speed.
     */
    public static final double BOLT_SPEED = 1.75;
    public static final float TURN = 7.5f;     // deg/tick slew
    /**
     * A sweep starts this far to one side of the current aim and travels twice this far, 110
     * degrees in all.
     */
    public static final float SWEEP_ARC = 55.0f;
    /**
     * Outer fan bolts sit ±14 degrees from centre. With 5 shots the offsets are -14, -7, 0, 7 and
     * 14.
     */
    public static final float FAN_ARC = 14.0f;

    /**
     * Synced so the client can render the turret. SHOTS is a counter the client only compares for
     * change, and BACK is the seat offset.
     */
    private static final EntityDataAccessor<Integer> MODE = SynchedEntityData.defineId(BomberTurretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> AIM_YAW = SynchedEntityData.defineId(BomberTurretEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> AIM_PITCH = SynchedEntityData.defineId(BomberTurretEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> BEAM = SynchedEntityData.defineId(BomberTurretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> BEAM_LEN = SynchedEntityData.defineId(BomberTurretEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> SHOTS = SynchedEntityData.defineId(BomberTurretEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> BACK = SynchedEntityData.defineId(BomberTurretEntity.class, EntityDataSerializers.FLOAT);

    /** The fight this turret answers to — read for its escalation extra. */
    private String fightId = "";

    /**
     * Tick deadlines measured in tickCount. The initial values are replaced whenever
     * setMode(ACTIVE) runs.
     */
    private int nextShot = 40;
    private int burstLeft;
    private int nextSweep = 160;
    /**
     * -1 means no sweep. Values 1 to SWEEP_CHARGE are the charge, and higher values are firing
     * ticks.
     */
    private int sweepT = -1;
    /**
     * Yaw where the firing pass begins; a return pass resets it to the current aim.
     */
    private float sweepFrom;
    private int sweepSide = 1;
    /**
     * fanT is -1 when no fan is charging. Otherwise it counts charge ticks up to FAN_CHARGE, where
     * the fan fires.
     */
    private int fanT = -1; private int nextFan = 120;
    /**
     * Number of return passes still owed in the current sweep, either 0 or 1.
     */
    private int sweepsLeft;
    /**
     * Last sampled target position and the smoothed per-tick velocity derived from successive
     * samples.
     */
    private net.minecraft.world.phys.Vec3 markLast, markVel = net.minecraft.world.phys.Vec3.ZERO;
    /**
     * Identifies the player the samples belong to, so a new target starts with zero velocity
     * instead of a jump between two players' positions.
     */
    private java.util.UUID markId;

    /**
     * Client-only copy of the last SHOTS value seen, used to detect a new shot.
     */
    private int shotsSeen;
    /**
     * Client-only recoil amount and its previous-tick value, kept for interpolation between
     * frames.
     */
    private float recoil, recoilO;

    public BomberTurretEntity(EntityType<? extends BomberTurretEntity> type, Level level) {
        super(type, level);
        // Vanilla mob AI is switched off, so all behaviour comes from tick().
        this.setNoAi(true);
        this.setNoGravity(true);
        this.setPersistenceRequired();
    }

    /** Spawn a turret. {@code back} is how far behind the turret, along its
     *  facing, its seat sits. */
    public static BomberTurretEntity spawn(ServerLevel level, Vec3 at, float yaw, float back, String fightId) {
        BomberTurretEntity e = new BomberTurretEntity(SkyFightRegistry.BOMBER_TURRET.get(), level);
        e.moveTo(at.x, at.y, at.z, yaw, 0.0f);
        e.setYHeadRot(yaw);
        e.yBodyRot = yaw;
        e.fightId = fightId;
        // Starts the synced aim along the spawn facing, so the first slew does not begin from yaw
        // 0.
        e.entityData.set(AIM_YAW, yaw);
        e.entityData.set(BACK, back);
        level.addFreshEntity(e);
        return e;
    }

    public static AttributeSupplier.Builder attributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.ARMOR, 4.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(MODE, Mode.IDLE.ordinal());
        builder.define(AIM_YAW, 0.0f);
        builder.define(AIM_PITCH, 0.0f);
        builder.define(BEAM, 0);     // 0 none, 1 charge, 2 firing
        builder.define(BEAM_LEN, 0.0f);
        builder.define(SHOTS, 0);
        // The default seat offset of 5 applies until spawn() overwrites it.
        builder.define(BACK, 5.0f);
    }

    public Mode mode() {
        int m = entityData.get(MODE);
        // Any ordinal outside the enum reads as IDLE, not throwing.
        return (m < 0 || m >= Mode.values().length) ? Mode.IDLE : Mode.values()[m];
    }

    /**
     * Leaving ACTIVE clears the beam and cancels a sweep mid-pass. Entering ACTIVE schedules fresh
     * deadlines; at tickCount 1000 the first shot is due at 1024, the fan between 1070 and 1109,
     * and the sweep between 1100 and 1149.
     */
    public void setMode(Mode m) {
        entityData.set(MODE, m.ordinal());
        if (m != Mode.ACTIVE) {
            entityData.set(BEAM, 0);
            sweepT = -1;
        } else {
            nextShot = tickCount + 24;
            nextSweep = tickCount + 100 + random.nextInt(50);
            nextFan = tickCount + 70 + random.nextInt(40);
            fanT = -1;
        }
    }

    public float aimYaw() { return entityData.get(AIM_YAW); }
    public float aimPitch() { return entityData.get(AIM_PITCH); }
    public int beam() { return entityData.get(BEAM); }
    public float beamLength() { return entityData.get(BEAM_LEN); }
    public float back() { return entityData.get(BACK); }
    /**
     * Blends the previous and current tick's recoil by the render partial tick.
     */
    public float recoil(float partial) { return Mth.lerp(partial, recoilO, recoil); }

    /** The barrel pivot — where the slew is done around. */
    public net.minecraft.world.phys.Vec3 pivot() {
        return position().add(0, PIVOT_UP, 0);
    }

    /** The turret's position displaced behind it along its facing by
     *  {@link #back()}. */
    public net.minecraft.world.phys.Vec3 seat() {
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        // Horizontal facing from body yaw: yaw 0 gives (0, 0, 1). With back 5 the seat lands 5
        // blocks toward -z.
        net.minecraft.world.phys.Vec3 fwd = new net.minecraft.world.phys.Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        return position().subtract(fwd.scale(back()));
    }

    public net.minecraft.world.phys.Vec3 aimDir() {
        return net.minecraft.world.phys.Vec3.directionFromRotation(aimPitch(), aimYaw());
    }

    public net.minecraft.world.phys.Vec3 muzzle() {
        return pivot().add(aimDir().scale(BARREL));
    }

    /** Restores full health and reactivates the turret. */
    public void repair() {
        this.setHealth(this.getMaxHealth());
        // Going through setMode also reschedules every attack timer, not just the mode flag.
        this.setMode(Mode.ACTIVE);
    }

    /** The fight's offense multiplier against {@code victim}, raised by 10%
     *  per escalation extra. */
    public float offenseFor(net.minecraft.world.entity.LivingEntity victim) {
        BossFights.Fight f = BossFights.get(fightId);
        float k = BossFights.offense(f, victim);
        // Each escalation extra adds 10% on top of the fight's offense value; extra 3 multiplies
        // it by 1.3. If no fight is found under fightId, no bonus is applied.
        if (f != null && f.extra() > 0) k *= (float) (1.0 + 0.10 * f.extra());
        return k;
    }

    private int extra() {
        BossFights.Fight f = BossFights.get(fightId);
        // An unknown or empty fight id counts as no escalation.
        return f == null ? 0 : f.extra();
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide) {
            // Motion is zeroed on every server tick, whatever the mode, so the turret never
            // drifts.
            this.setDeltaMovement(Vec3.ZERO);
            // Inactive turrets skip targeting entirely. Their deadlines may fall behind, which is
            // harmless because reactivation resets them.
            if (mode() != Mode.ACTIVE) {
                return;
            }
            ServerLevel sl = (ServerLevel) level();
            Player target = nearest();

            // A running sweep takes over the whole tick and continues even when no target remains.
            if (sweepT >= 0) {
                sweep(sl, target);
                return;
            }
            // Losing the target drops the motion sample and abandons any fan charge.
            if (target == null) {
                markLast = null;
                fanT = -1;
                return;
            }
            Vec3 tp = target.position();
            if (markLast != null && target.getUUID().equals(markId)) {
                // Exponential smoothing, 0.6 old plus 0.4 new. For a player moving 0.3 blocks per
                // tick from rest, markVel.x runs 0.12, 0.192, 0.235 and so on toward 0.3.
                markVel = markVel.scale(0.6).add(tp.subtract(markLast).scale(0.4));   // smoothed sample
            } else {
                markVel = Vec3.ZERO;
            }
            markLast = tp;
            markId = target.getUUID();
            // Aims at 55% of the player's height instead of their feet.
            Vec3 at = tp.add(0, target.getBbHeight() * 0.55, 0);
            // Aim where they're going to be, led by the bolt's flight time.
            double flight = Math.min(24.0, muzzle().distanceTo(at) / BOLT_SPEED);
            Vec3 lead = at.add(markVel.x * flight, markVel.y * flight * 0.5, markVel.z * flight);
            aimAt(lead, TURN);

            // Line of sight is tested to the actual body point, not the led point.
            boolean sees = sees(at);
            // A charging fan runs to completion whether or not the target is still visible.
            if (fanT >= 0) {
                fan(sl, lead);
                return;
            }
            if (sees && tickCount >= nextSweep) {
                sweepT = 0;
                sweepSide = random.nextBoolean() ? 1 : -1;
                // One sweep in three gets a return pass.
                sweepsLeft = random.nextInt(3) == 0 ? 1 : 0;
                // With aim yaw 10 and side 1 the pass starts at -45 and ends at 65.
                sweepFrom = Mth.wrapDegrees(aimYaw() - SWEEP_ARC * sweepSide);
                entityData.set(BEAM, 1);
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 2.0f, 1.4f);
                return;
            }
            // A fan only begins between bursts, once the next single shot is also due.
            if (sees && burstLeft <= 0 && tickCount >= nextFan && tickCount >= nextShot) {
                fanT = 0;
                sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT, SoundSource.HOSTILE, 2.0f, 1.8f);
                return;
            }
            if (sees && tickCount >= nextShot) {
                // A new burst starts at BURST. After each bolt burstLeft reads 3, 2, 1, 0, so the
                // first bolt passes 0.35 as the last argument and the other three pass 1.3.
                if (burstLeft <= 0) burstLeft = BURST;
                burstLeft--;
                BulletEntity.fire(this, muzzle(), lead, 2, 9f, BOLT_SPEED,
                        burstLeft < BURST - 1 ? 1.3 : 0.35);
                // Bumping the counter is what triggers recoil on clients.
                entityData.set(SHOTS, entityData.get(SHOTS) + 1);
                // Bolts inside a burst are 7 ticks apart. After the fourth bolt the wait is 30 to
                // 45 ticks.
                nextShot = tickCount + (burstLeft > 0 ? BURST_GAP : SHOT_MIN + random.nextInt(SHOT_SPREAD));
                Vec3 m = muzzle();
                sl.sendParticles(new DustParticleOptions(new Vector3f(0.4f, 0.8f, 1.0f), 1.8f),
                        m.x, m.y, m.z, 8, 0.2, 0.2, 0.2, 0.0);
            }
            return;
        }
        // Client side: recoil decays by 0.75 each tick, running 1, 0.75, 0.5625 and so on, and
        // snaps back to 1 whenever SHOTS changes.
        recoilO = recoil;
        recoil *= 0.75f;
        int s = entityData.get(SHOTS);
        if (s != shotsSeen) {
            shotsSeen = s;
            recoilO = 1.0f;
            recoil = 1.0f;
        }
        // A disabled turret sparks on about a third of ticks, and a quarter of those sparks also
        // give off smoke.
        if (mode() == Mode.DISABLED && random.nextInt(3) == 0) {
            Vec3 p = pivot().add((random.nextDouble() - 0.5) * 1.6,
                    (random.nextDouble() - 0.3) * 1.2, (random.nextDouble() - 0.5) * 1.6);
            level().addParticle(ParticleTypes.ELECTRIC_SPARK, p.x, p.y, p.z, 0, 0.05, 0);
            if (random.nextInt(4) == 0) {
                level().addParticle(ParticleTypes.SMOKE, p.x, p.y, p.z, 0, 0.04, 0);
            }
        }
        // A destroyed turret smokes on about half of ticks.
        if (mode() == Mode.DESTROYED && random.nextInt(2) == 0) {
            level().addParticle(ParticleTypes.LARGE_SMOKE, getX() + random.nextGaussian() * 0.5,
                    getY() + 1.2, getZ() + random.nextGaussian() * 0.5, 0, 0.05, 0);
        }
    }

    /** THE FAN: a {@link #FAN_CHARGE}-tick charge, then {@link #FAN_SHOTS}
     *  bolts spread across a horizontal arc centred on the lead point. */
    private void fan(ServerLevel sl, Vec3 lead) {
        fanT++;
        Vec3 m = muzzle();
        // Charge ticks are fanT 1 to 13, with sparks at 3, 6, 9 and 12. The bolts fire on the 14th
        // call.
        if (fanT < FAN_CHARGE) {
            if (fanT % 3 == 0) {
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, m.x, m.y, m.z, 6, 0.3, 0.3, 0.3, 0.1);
            }
            return;
        }
        Vec3 to = lead.subtract(m);
        double dist = to.length();
        // The minus 90 converts atan2's angle to the entity yaw convention expected by
        // directionFromRotation.
        float baseYaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90f;
        float pitch = (float) -(Mth.atan2(to.y, to.horizontalDistance()) * Mth.RAD_TO_DEG);
        for (int i = 0; i < FAN_SHOTS; i++) {
            // The factor runs from -1 to 1 in equal steps across the shots, spreading them evenly
            // over ±FAN_ARC.
            float yaw = baseYaw + FAN_ARC * (2f * i / (FAN_SHOTS - 1) - 1f);
            // Each bolt is aimed at a point the same distance away as the lead point, turned to
            // its own yaw.
            Vec3 aim = m.add(Vec3.directionFromRotation(pitch, yaw).scale(dist));
            BulletEntity.fire(this, m, aim, 2, 9f, BOLT_SPEED * 0.9, 0.2);
        }
        entityData.set(SHOTS, entityData.get(SHOTS) + 1);
        sl.sendParticles(new DustParticleOptions(new Vector3f(0.4f, 0.8f, 1.0f), 2.2f),
                m.x, m.y, m.z, 14, 0.3, 0.3, 0.3, 0.0);
        fanT = -1;
        nextFan = tickCount + FAN_EVERY + random.nextInt(60);
        // The next single shot waits 26 ticks after a fan.
        nextShot = tickCount + 26;
    }

    /** THE SWEEP. During the charge the barrel swings to the arc's start and
     *  tracks the target's height; then the beam eases across twice
     *  {@link #SWEEP_ARC}, stops at walls, and damages the first player it
     *  touches. */
    private void sweep(ServerLevel sl, Player target) {
        sweepT++;
        // During sweepT 1 to 22 the yaw slews toward sweepFrom at up to TURN per tick, 165 degrees
        // at most, and the pitch follows the target's mid-height, clamped to ±35.
        if (sweepT <= SWEEP_CHARGE) {
            float yaw = aimYaw();
            entityData.set(AIM_YAW, Mth.wrapDegrees(yaw + Mth.clamp(
                    Mth.wrapDegrees(sweepFrom - yaw), -TURN, TURN)));
            if (target != null) {
                Vec3 d = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(pivot());
                float want = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
                entityData.set(AIM_PITCH, aimPitch() + Mth.clamp(
                        Mth.clamp(want, -35, 35) - aimPitch(), -TURN, TURN));
            }
            if (sweepT % 6 == 0) {
                Vec3 m = muzzle();
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, m.x, m.y, m.z, 5, 0.25, 0.25, 0.25, 0.1);
            }
            return;
        }
        // st runs from 1 to SWEEP_TICKS on each pass.
        int st = sweepT - SWEEP_CHARGE;
        if (st == 1) {
            entityData.set(BEAM, 2);
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 2.0f, 1.6f);
        }
        float k = (float) st / SWEEP_TICKS;
        // Smoothstep ease across the full arc.
        float ease = k * k * (3 - 2 * k);
        entityData.set(AIM_YAW, Mth.wrapDegrees(sweepFrom + (SWEEP_ARC * 2) * sweepSide * ease));

        Vec3 from = muzzle();
        Vec3 dir = aimDir();
        Vec3 to = from.add(dir.scale(RANGE));
        // Blocks cut the beam short; players beyond a wall are then outside the search segment.
        HitResult wall = sl.clip(BulletEntity.pastBarriers(from, to, this));
        if (wall.getType() != HitResult.Type.MISS) {
            to = wall.getLocation();
        }
        // Find the nearest player the beam touches.
        LivingEntity hit = null;
        double best = Double.MAX_VALUE;
        // The inflated box around the segment is a coarse filter. Each candidate's slightly
        // inflated box is then clipped against the segment, and the closest entry point wins.
        for (LivingEntity e : sl.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(0.6),
                ep -> ep instanceof Player p && p.isAlive() && !p.isSpectator() && !p.isCreative())) {
            Optional<Vec3> c = e.getBoundingBox().inflate(0.3).clip(from, to);
            if (c.isPresent() && c.get().distanceToSqr(from) < best) {
                best = c.get().distanceToSqr(from);
                hit = e;
            }
        }
        if (hit != null) {
            // The hit point is rebuilt along the beam direction from the squared distance kept in
            // best.
            Vec3 hp = from.add(dir.scale(Math.sqrt(best)));
            // A cut beam stops at the cut and deals no damage.
            BeamCut.Cut cut = BeamCut.intercept(sl, from, hp, this);
            to = cut == null ? hp : cut.point();
            if (cut == null && st % BEAM_EVERY == 0) {
                // Clearing the invulnerability window lets each scheduled beam hit land even
                // though hits arrive every 4 ticks.
                hit.invulnerableTime = 0;
                BulletEntity.shielded(hit, damageSources().mobAttack(this), BEAM_DAMAGE, 3);
            }
        }
        // Synced so the client draws the beam only as far as the wall, player or cut.
        entityData.set(BEAM_LEN, (float) from.distanceTo(to));
        if (st % 3 == 0) {
            sl.sendParticles(new DustParticleOptions(new Vector3f(0.5f, 0.85f, 1.0f), 2.0f),
                    to.x, to.y, to.z, 4, 0.2, 0.2, 0.2, 0.0);
        }
        if (st >= SWEEP_TICKS && sweepsLeft > 0) {
            // Return pass in the opposite direction, skipping the charge.
            sweepsLeft--;
            // Setting sweepT to SWEEP_CHARGE makes the next call st 1 again, replaying the firing
            // sound and sweeping 110 degrees back from where this pass ended.
            sweepT = SWEEP_CHARGE;
            sweepFrom = aimYaw();
            sweepSide = -sweepSide;
            return;
        }
        if (st >= SWEEP_TICKS) {
            sweepT = -1;
            entityData.set(BEAM, 0);
            // Ending a sweep also holds off single shots for 28 ticks.
            nextSweep = tickCount + SWEEP_EVERY + random.nextInt(80);
            nextShot = tickCount + 28;
            sl.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 1.5f, 1.4f);
        }
    }

    /**
     * Turns the synced aim toward a point by at most turn degrees per axis per call. From yaw 170
     * toward -170, the wrapped difference is 20, which clamps to 7.5, giving 177.5.
     */
    private void aimAt(Vec3 at, float turn) {
        Vec3 d = at.subtract(pivot());
        float wantYaw = (float) (Mth.atan2(d.z, d.x) * Mth.RAD_TO_DEG) - 90f;
        float wantPitch = (float) -(Mth.atan2(d.y, d.horizontalDistance()) * Mth.RAD_TO_DEG);
        float yaw = aimYaw();
        float pitch = aimPitch();
        yaw = Mth.wrapDegrees(yaw + Mth.clamp(Mth.wrapDegrees(wantYaw - yaw), -turn, turn));
        // Pitch is clamped to ±35 before stepping, so the barrel never tilts past that.
        pitch += Mth.clamp(Mth.clamp(wantPitch, -35, 35) - pitch, -turn, turn);
        entityData.set(AIM_YAW, yaw);
        entityData.set(AIM_PITCH, pitch);
    }

    private boolean sees(Vec3 at) {
        Vec3 from = muzzle();
        // A clear line counts as seen, and so does any point within 2 blocks of the muzzle, even
        // through a block.
        return level().clip(BulletEntity.pastBarriers(from, at, this)).getType() == HitResult.Type.MISS
                || from.distanceToSqr(at) < 4;
    }

    /** Nearest living, non-spectator, non-creative player within range — a
     *  turret does not shoot someone held in a cutscene. */
    private Player nearest() {
        Player best = null;
        // The search starts at range squared with a strict comparison, so a player exactly at 30
        // blocks is ignored and the first of two equally near players is kept.
        double bd = RANGE * RANGE;
        for (Player p : level().players()) {
            double d = p.distanceToSqr(this);
            if (d < bd && p.isAlive() && !p.isSpectator() && !p.isCreative()
                    && !com.melmelix.bossfight.Cutscenes.held(p)) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Damage that bypasses invulnerability is applied in any mode and from any source.
            return super.hurt(source, amount);
        }
        Entity by = source.getEntity();
        if (mode() != Mode.ACTIVE || !(by instanceof Player) || by == this) {
            // Only players can hurt an active turret.
            return false;
        }
        // Escalation extra scales incoming damage down.
        int extra = extra();
        // Incoming damage is divided by 1 + 0.08 per extra; with extra 5, 14 damage becomes 10.
        if (extra > 0) amount /= (float) (1.0 + 0.08 * extra);
        return super.hurt(source, amount);
    }

    @Override
    public void setHealth(float health) {
        // On the server health is floored at 1, so the turret never reaches zero health this way.
        // The client and a level-less entity take the raw value.
        super.setHealth(this.level() == null || this.level().isClientSide
                ? health : Math.max(1.0f, health));
    }

    /** True once health has been driven down to its server-side floor of 1. */
    public boolean spent() {
        // The small tolerance above 1 absorbs float rounding at the floor.
        return getHealth() <= 1.01f;
    }

    @Override public boolean isPushable() { return false; }

    @Override public void push(Entity entity) { }

    @Override protected void pushEntities() { }

    @Override public boolean removeWhenFarAway(double distance) { return false; }

    /**
     * Turrets are left out of world saves entirely.
     */
    @Override public boolean shouldBeSaved() { return false; }

    /**
     * Only an active turret can be targeted by the crosshair or hit directly.
     */
    @Override public boolean isPickable() { return mode() == Mode.ACTIVE && !isRemoved(); }

    @Override public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.IRON_GOLEM_DAMAGE; }

    @Override protected SoundEvent getDeathSound() { return SoundEvents.GENERIC_EXPLODE.value(); }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Cover the seat offset and a firing beam's reach.
        return this.getBoundingBox().inflate(Math.max(4, back() + 2), 2, Math.max(4, back() + 2))
                .inflate(beam() == 2 ? 30 : 0);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Writes only the base mob data. fightId, mode and timers are not stored here.
        super.addAdditionalSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
    }
}
