/*
 * Drives a hostile raid tank and animates it. On the server, each AI step re-picks a player target
 * on a staggered schedule and feeds it to the shared velocity track. It then steers the hull, and
 * `travel` turns the stored `drive` into movement. Next it slews the turret and gun toward a
 * leading aim point and fires the cannon and the pod salvos. Turret yaw, gun pitch, two shot
 * counters and the hydra flag are synced, and the client smooths them and turns counter changes
 * into recoil and flashes. On death it blasts once, reports to the quest, and leaves a smoking
 * wreck for `WRECK_TICKS` before removal.
 */
package com.melmelix.ironman.raid.vehicle;

import com.melmelix.client.LowPerf;
import com.melmelix.hydra.BulletEntity;
import com.melmelix.ironman.raid.RaidQuest;
import com.melmelix.ironman.suitfx.weapons.WeaponDamage;

import java.util.UUID;

import net.minecraft.core.BlockPos;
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
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Hostile raid tank. It drives its hull toward and around the target, slews a turret-mounted
 *  cannon onto a leading aim point and fires missile salvos from two pods. Suit weapons hit it
 *  harder; projectiles and melee are reduced.
 */
public class RaidTank extends PathfinderMob implements Enemy {

    public static final float HEALTH = 300f;
    /**
     * Base model scale. Multiplied by `size()`, it turns the sixteenth-of-a-block offsets below
     * into world offsets.
     */
    public static final float SCALE = 1.25f;

    // ---- paces ----
    static final double SPEED = 0.09;
    /**
     * Per-tick change limit on `drive`. It can rise by `ACCEL*sz` but fall by twice that, so the
     * hull brakes and reverses twice as fast as it accelerates. At size 1, 0 to 0.09 takes about
     * 23 ticks.
     */
    static final double ACCEL = 0.004;
    /**
     * Degrees per tick. A 90° hull turn at 1.6 takes about 57 ticks.
     */
    static final float HULL_TURN = 1.6f, TURRET_TURN = 3.2f, GUN_TURN = 2.0f;
    /**
     * Range in degrees that the wanted gun pitch is clamped to.
     */
    static final float GUN_MIN = -8f, GUN_MAX = 55f;
    /**
     * Tick counts: cannon cooldown, missiles per salvo, ticks between missiles, and wreck lifetime
     * before removal.
     */
    static final int CANNON_EVERY = 80, SALVO = 4, SALVO_GAP = 6, WRECK_TICKS = 600;
    /**
     * `SHELL_SPEED` is both the lead speed and the fired shell speed. `RANGE` sets the follow
     * range, the fire limit and the target search. `CLOSE` and `FAR` bound the distance band that
     * `steer` holds.
     */
    static final double SHELL_SPEED = 3.2, RANGE = 64, CLOSE = 9, FAR = 20;
    /**
     * Damage multipliers applied in `hurt` before the base damage handling.
     */
    static final float SUIT_MULT = 1.25f, PROJECTILE_MULT = 0.25f, MELEE_MULT = 0.4f;

    // ---- synced ----
    private static final EntityDataAccessor<Float> TURRET =
            SynchedEntityData.defineId(RaidTank.class, EntityDataSerializers.FLOAT);
    /**
     * Gun pitch in degrees, kept within a gun slew of the clamped range.
     */
    private static final EntityDataAccessor<Float> GUN =
            SynchedEntityData.defineId(RaidTank.class, EntityDataSerializers.FLOAT);
    /**
     * These counters only ever grow. The client compares them with its last seen value to detect
     * new shots.
     */
    private static final EntityDataAccessor<Integer> SHOTS =
            SynchedEntityData.defineId(RaidTank.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> ROCKETS =
            SynchedEntityData.defineId(RaidTank.class, EntityDataSerializers.INT);
    /**
     * Hydra flag, synced so both sides read the same weapon and size mode.
     */
    private static final EntityDataAccessor<Boolean> HYDRA =
            SynchedEntityData.defineId(RaidTank.class, EntityDataSerializers.BOOLEAN);

    /** Per-shot damage of the main-gun bolt and of each pod bolt while hydra. */
    public static final float HYDRA_BEAM = 16f, HYDRA_BOLT = 7f;
    /**
     * Used both as the lead speed and as the speed of the fired hydra beam, so the aim matches the
     * bolt.
     */
    static final double HYDRA_BEAM_SPEED = 2.4;
    /** Scale and step height while hydra. */
    public static final float HYDRA_SIZE = 4f;
    /** Turret traverse and gun slew per tick while hydra. */
    public static final float HYDRA_TURRET_TURN = 5.2f, HYDRA_GUN_TURN = 3.2f;
    /** Main-gun interval, burst size and burst gap while hydra. */
    static final int HYDRA_CANNON_EVERY = 62;
    /**
     * Hydra bursts are longer and tighter than normal salvos: 7 shots 3 ticks apart, against 4
     * shots 6 apart.
     */
    static final int HYDRA_BURST = 7, HYDRA_BURST_GAP = 3;

    /**
     * Null for a free tank. Passed to target choice and to the quest on death, saved to NBT, and
     * decides whether rounds break blocks.
     */
    private UUID questOwner;
    /**
     * Makes sure `die` blasts and reports only once.
     */
    private boolean reported;
    /**
     * Updated every AI step with the current target. Its velocity feeds the intercept lead.
     */
    private final RaidCombat.Track track = new RaidCombat.Track();
    private Player target;
    /**
     * Signed speed along the hull heading in blocks per tick; negative means reversing. It
     * persists between ticks and is eased toward a goal in `steer`.
     */
    private double drive;
    /**
     * Ticks since the current target was chosen. It resets only when the target changes.
     */
    private int heldTicks;
    /**
     * Countdowns in ticks; the start values delay the first cannon shot and the first salvo.
     * `salvoLeft` counts missiles still to fire, and `salvoAt` counts ticks until the next one.
     */
    private int nextCannon = 60, nextSalvo = 140, salvoLeft, salvoAt;
    /**
     * Unstick state: ticks left to reverse, a collision counter, and ticks until the circling side
     * flips.
     */
    private int reverseTicks, blockedTicks, wanderFlip;
    private float wanderSide = 1f;
    /**
     * Cooldown between turret-grinding sounds.
     */
    private int traverseSound;

    // ---- client ----
    private float turretC, turretCO, gunC, gunCO, recoil, recoilO;
    private float trackL, trackLO, trackR, trackRO; // track-link unwind phase
    /**
     * Last seen synced counters, flash timers, and which pod flashed last.
     */
    private int shotsSeen, rocketsSeen, cannonFlash, podFlash, podSide;
    /**
     * Lets the first client tick snap to the synced state instead of sweeping the turret or firing
     * a recoil for counters that are already non-zero.
     */
    private boolean clientInit;

    /**
     * Both controls are replaced with no-op ticks, so vanilla AI can't move or turn the entity.
     * Only `steer`, `travel` and `aimAndFire` do.
     */
    public RaidTank(EntityType<? extends RaidTank> type, Level level) {
        super(type, level);
        // Keeps the tank from despawning, together with `removeWhenFarAway` returning false.
        setPersistenceRequired();
        xpReward = 60;
        moveControl = new MoveControl(this) { @Override public void tick() { } };
        lookControl = new LookControl(this) { @Override public void tick() { } };
    }

    public static AttributeSupplier.Builder attributes() {
        // Full knockback and explosion-knockback resistance keep hits from shoving the hull off
        // its own drive model.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH)
                .add(Attributes.ARMOR, 8)
                .add(Attributes.ARMOR_TOUGHNESS, 4)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.EXPLOSION_KNOCKBACK_RESISTANCE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, SPEED)
                .add(Attributes.FOLLOW_RANGE, RANGE)
                .add(Attributes.STEP_HEIGHT, 1.0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Defaults: turret and gun at 0°, counters at 0, hydra off.
        super.defineSynchedData(builder);
        builder.define(TURRET, 0f);
        builder.define(GUN, 0f);
        builder.define(SHOTS, 0);
        builder.define(ROCKETS, 0);
        builder.define(HYDRA, false);
    }

    public void setQuestOwner(UUID owner) { this.questOwner = owner; }

    public UUID questOwner() { return questOwner; }

    /** Only a tank with no quest owner that isn't hydra breaks blocks with its rounds. */
    boolean breaksBlocks() { return questOwner == null && !hydra(); }

    public boolean hydra() { return entityData.get(HYDRA); }

    /**
     * Sets the synced flag on either side. Only the server changes the attributes, so the scale
     * reaches clients through attribute sync. It is also called on load to restore the size.
     */
    public void setHydra(boolean on) {
        entityData.set(HYDRA, on);
        if (!level().isClientSide) {
            var scale = getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.SCALE);
            // The scale and step-height base values both become 4 in hydra mode and 1 otherwise.
            // Each is guarded in case the attribute is absent.
            if (scale != null) scale.setBaseValue(on ? HYDRA_SIZE : 1);
            var step = getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.STEP_HEIGHT);
            if (step != null) step.setBaseValue(on ? HYDRA_SIZE : 1);
            // Resize the hitbox to the new scale.
            refreshDimensions();
        }
    }

    /** Current scale, never below 0.25. */
    public float size() { return Math.max(0.25f, getScale()); }

    /**
     * Runs once per server tick in a fixed order: pick a target, update the track, steer, then aim
     * and fire. The aim and fire step therefore sees this tick's hull yaw and target velocity.
     */
    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        ServerLevel level = (ServerLevel) level();
        heldTicks++;
        // Re-picks every 10 ticks, offset by entity id so tanks don't all re-pick on the same
        // tick. For example, id 7 re-picks when `tickCount % 10 == 3`. It also re-picks at once if
        // the current target stops being huntable.
        if ((tickCount + getId()) % 10 == 0
                || target != null && !RaidCombat.huntable(target, this)) {
            // The two ranges passed are 64 and 89.6 blocks.
            Player next = RaidCombat.chooseTarget(this, target, heldTicks, questOwner, RANGE, RANGE * 1.4);
            if (next != target) { target = next; heldTicks = 0; setTarget(target); }
        }
        track.update(target);
        setTarget(target);
        steer();
        aimAndFire(level);

        // With the look control disabled, nothing else turns the body or head, so both are pinned
        // to the hull yaw.
        yBodyRot = yBodyRotO = getYRot();
        yHeadRot = getYRot();
    }

    // ---- drive: it rolls, turns, and backs up; nothing walks ----

    private void steer() {
        // With no target and no reversing, the heading holds and the throttle is 0, so `drive`
        // eases down to a stop.
        float want = getYRot();
        double throttle = 0;
        if (reverseTicks > 0) { // unstick: reverse and swing weight around
            reverseTicks--;
            // The requested swing of 4.8° is clamped to `HULL_TURN` below, so the hull turns at
            // its full rate while backing up.
            want = getYRot() + wanderSide * HULL_TURN * 3f;
            throttle = -0.6;
        } else if (target != null) {
            Vec3 to = target.position().subtract(position());
            double d = to.horizontalDistance();
            float toward = RaidCombat.yawOf(to);
            // Engagement distances grow with the hull's size.
            float k = size() - 1f;
            // Losing line of sight also sends the tank straight in, even inside the band.
            if (d > FAR + 4 * k || !hasLineOfSight(target)) {
                want = toward; throttle = 1.0; // no shot — close the distance
            } else if (d < CLOSE + 2.5 * k) {
                want = toward; throttle = -0.6; // too close — back off
            } else {
                // The side flips every 100–179 ticks, so the circling changes direction.
                if (--wanderFlip <= 0) {
                    wanderFlip = 100 + random.nextInt(80);
                    wanderSide = -wanderSide;
                }
                want = toward + 70f * wanderSide; // circle at gun range: the hull wanders, the gun stays
                throttle = 0.45;
            }
        }
        // The error is wrapped into [-180, 180) so the hull turns the short way. The turn is then
        // clamped to ±1.6° per tick.
        float err = Mth.wrapDegrees(want - getYRot());
        float turn = Mth.clamp(err, -HULL_TURN, HULL_TURN);
        setYRot(getYRot() + turn);
        // Forward drive fades as the heading error grows.
        double align = Math.max(0, Math.cos(Math.toRadians(Math.min(90, Math.abs(err)))));
        // Speed and acceleration scale with size.
        double sz = 1 + 0.25 * (size() - 1f);
        // Example: size 1, full throttle, aligned gives a goal of 0.09. Backing off at size 1
        // gives -0.054.
        double goal = SPEED * sz * throttle * (throttle > 0 ? align : 1.0);
        drive += Mth.clamp(goal - drive, -ACCEL * 2 * sz, ACCEL * sz);
        // A hull pushing into a wall for more than 20 net ticks reverses for 30 ticks toward a
        // random side. The counter decays by only 1 per free tick, so scrapes that come and go
        // still add up.
        if (horizontalCollision && Math.abs(drive) > 0.01) {
            if (++blockedTicks > 20) {
                blockedTicks = 0;
                reverseTicks = 30;
                wanderSide = random.nextBoolean() ? 1f : -1f;
            }
        } else {
            blockedTicks = Math.max(0, blockedTicks - 1);
        }
    }

    @Override
    public void travel(Vec3 input) {
        // Runs only where this instance owns the movement and while alive. The `input` vector is
        // ignored.
        if (!isControlledByLocalInstance() || !isAlive()) return;
        Vec3 velocity = getDeltaMovement();
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        // Own gravity: falls while airborne (capped), slowed in fluids; the hull drives along its heading.
        double vy = onGround() ? -0.08 : Math.max(velocity.y - 0.08, -1.5);
        // In water or lava, the fall speed is limited to 0.05 per tick; upward motion is left
        // alone.
        if (isInWater() || isInLava()) vy = Math.max(vy, -0.05);
        // Horizontal velocity is rebuilt every tick from the heading and `drive`, so sideways
        // momentum never carries over.
        setDeltaMovement(-Mth.sin(yaw) * drive, vy, Mth.cos(yaw) * drive);
        move(MoverType.SELF, getDeltaMovement());
        // Clears leftover downward speed after landing.
        if (onGround() && getDeltaMovement().y < 0) setDeltaMovement(getDeltaMovement().multiply(1, 0, 1));
    }

    // ---- the guns ----

    /** Turret pivot, set slightly behind the hull centre. */
    private Vec3 turretPivot() {
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        float sc = SCALE * size();
        // At size 1, `sc = 1.25`, so the pivot sits about 0.23 blocks behind centre and 0.94
        // blocks up.
        double back = 3 / 16.0 * sc;
        return position().add(Mth.sin(yaw) * back, 0.75 * sc, -Mth.cos(yaw) * back);
    }

    /** Muzzle of the main gun. */
    Vec3 muzzle() {
        // Reads the synced angles, so the server and the client compute the same muzzle.
        float t = entityData.get(TURRET), g = entityData.get(GUN);
        Vec3 fwd = RaidCombat.dir(t, 0);
        float sc = SCALE * size();
        // The trunnion is 4/16 up and 17/16 forward along the level turret direction. The barrel
        // then adds 33/16 along the pitched direction.
        Vec3 trunnion = turretPivot().add(0, 4 / 16.0 * sc, 0).add(fwd.scale(17 / 16.0 * sc));
        return trunnion.add(RaidCombat.dir(t, g).scale(33 / 16.0 * sc));
    }

    /** Missile pod mouth, left or right of the launcher bank. */
    private Vec3 podMouth(int side) {
        float t = entityData.get(TURRET);
        Vec3 fwd = RaidCombat.dir(t, 0);
        // Side 0 is offset along this perpendicular, and side 1 the opposite way.
        Vec3 left = new Vec3(fwd.z, 0, -fwd.x); // fwd rotated 90°
        float sc = SCALE * size();
        return turretPivot().add(0, 5 / 16.0 * sc, 0).add(fwd.scale(11 / 16.0 * sc))
                .add(left.scale((side == 0 ? 17 / 16.0 : -17 / 16.0) * sc));
    }

    /**
     * Slews the turret and gun, then handles the cannon and the salvo. Both weapons fire only
     * while the target is in sight and within `RANGE`. A salvo already started keeps firing
     * without those checks.
     */
    private void aimAndFire(ServerLevel level) {
        float turret = entityData.get(TURRET), gun = entityData.get(GUN);
        boolean sees = target != null && hasLineOfSight(target);
        float wantYaw = turret, wantGun = 0;
        Vec3 lead = null;
        if (target != null) {
            // Lead the target from just above the turret ring.
            Vec3 from = turretPivot().add(0, 5 / 16.0 * size(), 0);
            // The lead uses the speed of the projectile about to be fired: 2.4 for the hydra beam,
            // 3.2 for the shell.
            lead = RaidCombat.intercept(from, RaidCombat.centre(target), track.velocity(),
                    hydra() ? HYDRA_BEAM_SPEED : SHELL_SPEED);
            Vec3 to = lead.subtract(from);
            wantYaw = RaidCombat.yawOf(to);
            wantGun = Mth.clamp(RaidCombat.climbOf(to), GUN_MIN, GUN_MAX);
        } else {
            wantYaw = getYRot(); // turret faces forward when there's nothing to shoot
        }
        float yawErr = Mth.wrapDegrees(wantYaw - turret);
        float tt = hydra() ? HYDRA_TURRET_TURN : TURRET_TURN;
        float gt = hydra() ? HYDRA_GUN_TURN : GUN_TURN;
        // Turret traverse is limited to `tt` degrees per tick and gun slew to `gt`. Hydra mode
        // raises these from 3.2 and 2.0 to 5.2 and 3.2.
        float step = Mth.clamp(yawErr, -tt, tt);
        turret = Mth.wrapDegrees(turret + step);
        gun += Mth.clamp(wantGun - gun, -gt, gt);
        entityData.set(TURRET, turret);
        entityData.set(GUN, gun);
        // The countdown only advances while the turret is moving faster than 1° per tick. While
        // moving, it plays roughly every 9 ticks.
        if (Math.abs(step) > 1f && --traverseSound <= 0) { // turret ring grinding
            traverseSound = 9;
            level.playSound(null, getX(), getY() + 1.5, getZ(), SoundEvents.GRINDSTONE_USE,
                    SoundSource.HOSTILE, 0.45f, 0.55f + random.nextFloat() * 0.1f);
        }
        if (target == null || lead == null) return;

        double dist = distanceTo(target);
        // ---- main gun: it waits for turret and gun to bear ----
        if (--nextCannon <= 0 && sees && dist < RANGE
                && Math.abs(Mth.wrapDegrees(wantYaw - turret)) < 2.5f
                && Math.abs(wantGun - gun) < 3f) {
            nextCannon = hydra() ? HYDRA_CANNON_EVERY : CANNON_EVERY;
            Vec3 m = muzzle();
            // The direction is recomputed from the muzzle, not from the pivot used for the lead.
            Vec3 dir = lead.subtract(m).normalize();
            // Bumping the counter is what makes clients show recoil and the muzzle flash.
            entityData.set(SHOTS, entityData.get(SHOTS) + 1);
            if (hydra()) {
                BulletEntity.fire(this, m, lead, 2, HYDRA_BEAM, HYDRA_BEAM_SPEED, 0.35);
                level.sendParticles(new DustParticleOptions(new Vector3f(0.4f, 0.8f, 1.0f), 1.6f),
                        m.x, m.y, m.z, 10, 0.25, 0.25, 0.25, 0.0);
            } else {
                RaidRoundEntity.fire(level, this, m, dir.scale(SHELL_SPEED), 1, breaksBlocks());
                level.playSound(null, m.x, m.y, m.z,
                        SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.2f, 1.5f);
                level.playSound(null, m.x, m.y, m.z,
                        SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.HOSTILE, 2.0f, 0.6f);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, m.x, m.y, m.z, 6, 0.3, 0.3, 0.3, 0.02);
                level.sendParticles(ParticleTypes.FLAME, m.x, m.y, m.z, 6, 0.2, 0.2, 0.2, 0.05);
            }
        }

        // ---- the salvo ----
        if (salvoLeft <= 0 && --nextSalvo <= 0 && sees && dist < RANGE && dist > 6.0
                && Math.abs(Mth.wrapDegrees(wantYaw - turret)) < 20f) {
            salvoLeft = hydra() ? HYDRA_BURST : SALVO;
            // Setting this to 0 makes the first missile fire this same tick, since `--salvoAt`
            // becomes -1.
            salvoAt = 0;
            nextSalvo = hydra() ? 110 + random.nextInt(50) : 200 + random.nextInt(60);
        }
        if (salvoLeft > 0 && --salvoAt <= 0) {
            salvoAt = hydra() ? HYDRA_BURST_GAP : SALVO_GAP;
            salvoLeft--;
            // The counter's parity picks the pod: odd counts use side 1 and even counts use side
            // 0. The client uses the same parity for its flash.
            int n = entityData.get(ROCKETS) + 1;
            entityData.set(ROCKETS, n);
            Vec3 at = podMouth(n & 1); // pods alternate
            if (hydra()) {
                // Hydra pods fire led bolts instead of missiles.
                Vec3 aim = RaidCombat.intercept(at, RaidCombat.centre(target), track.velocity(), 2.6);
                BulletEntity.fire(this, at, aim, 1, HYDRA_BOLT, 2.6, 1.2);
                return;
            }
            // Missiles leave pitched 14° above the gun (never below level).
            Vec3 dir = RaidCombat.dir(turret, Math.max(gun, 0) + 14);
            RaidMissileEntity.fire(level, this, at, dir.scale(0.7), target, 0, breaksBlocks());
            level.sendParticles(ParticleTypes.CLOUD,
                    at.x, at.y, at.z, 4, 0.15, 0.15, 0.15, 0.02);
        }
    }

    // ---- client ----

    @Override
    public void tick() {
        super.tick();
        // Everything below is client-only animation state.
        if (!level().isClientSide) return;
        float t = entityData.get(TURRET), g = entityData.get(GUN);
        if (!clientInit) {
            clientInit = true;
            turretCO = turretC = t;
            gunCO = gunC = g;
            shotsSeen = entityData.get(SHOTS);
            rocketsSeen = entityData.get(ROCKETS);
        }
        // The previous values are saved first, then each value moves halfway to the synced one.
        // The turret wraps: from 170 toward -170 it moves +10 to 180, not -170.
        turretCO = turretC;
        gunCO = gunC;
        turretC += Mth.wrapDegrees(t - turretC) * 0.5f;
        gunC += (g - gunC) * 0.5f;

        recoilO = recoil;
        // Recoil decays by 0.78 per tick, to about 0.08 after 10 ticks.
        recoil *= 0.78f;
        int shots = entityData.get(SHOTS);
        // Both recoil values are set to 1 so the kick appears at once without ramping up. Several
        // shots between client ticks show as one.
        if (shots != shotsSeen) { shotsSeen = shots; recoilO = 1f; recoil = 1f; cannonFlash = 3; }
        else if (cannonFlash > 0) cannonFlash--;
        int rockets = entityData.get(ROCKETS);
        if (rockets != rocketsSeen) {
            rocketsSeen = rockets;
            podSide = rockets & 1;
            podFlash = 3;
        } else if (podFlash > 0) podFlash--;

        // Track phase follows the hull's forward motion; turning drives the two sides apart.
        trackLO = trackL;
        trackRO = trackR;
        if (isAlive()) {
            float yaw = getYRot() * Mth.DEG_TO_RAD;
            double dx = getX() - xo, dz = getZ() - zo; // how far we moved this tick
            // The displacement is projected onto the hull heading and converted to model pixels
            // (16 per block ÷ scale). Moving 0.09 blocks forward at size 1 adds 1.152.
            double fwd = (-dx * Mth.sin(yaw) + dz * Mth.cos(yaw)) * 16 / (SCALE * size());
            // The yaw change in radians × 16.5 is added to the left track and taken from the
            // right, so turning in place runs the two sides in opposite directions.
            double turn = Mth.wrapDegrees(getYRot() - yRotO) * Mth.DEG_TO_RAD * 16.5;
            trackL += (float) (fwd + turn);
            trackR += (float) (fwd - turn);
        }

        // `deathTime` also advances on the client, which is why the smoke can fade here.
        if (isDeadOrDying()) wreckSmoke();
    }

    /**
     * Interpolates along the wrapped difference so a turret crossing ±180° doesn't spin the long
     * way round.
     */
    public float turretYaw(float partial) { return turretCO + Mth.wrapDegrees(turretC - turretCO) * partial; }

    public float gunPitch(float partial) { return Mth.lerp(partial, gunCO, gunC); }

    public float recoil(float partial) { return Mth.lerp(partial, recoilO, recoil); }

    public boolean cannonFlash() { return cannonFlash > 0; }

    /** Which pod fired last (0/1), -1 once its flash closes. */
    public int podFlash() { return podFlash > 0 ? podSide : -1; }

    public float trackLeft(float partial) { return Mth.lerp(partial, trackLO, trackL); }

    public float trackRight(float partial) { return Mth.lerp(partial, trackRO, trackR); }

    // ---- damage ----

    /** Damage from the suit's arc, uni-beam or laser. */
    static boolean suitWeapon(DamageSource s) {
        return s.is(WeaponDamage.ARC) || s.is(WeaponDamage.UNIBEAM) || s.is(WeaponDamage.LASER);
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage that bypasses invulnerability passes straight through, unscaled.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return super.hurt(source, amount);
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.CRAMMING)
                || source.is(DamageTypes.DROWN) || source.is(DamageTypes.FALL)) return false;
        // Sources that `RaidCombat.spared` accepts deal nothing.
        if (RaidCombat.spared(source.getEntity())) return false;
        // The suit check comes first, so a suit weapon that is also a projectile gets ×1.25. Melee
        // scaling needs a living direct entity and a source that isn't an explosion. Example: a
        // 20-point arrow becomes 5 before armour.
        if (suitWeapon(source)) amount *= SUIT_MULT;
        else if (source.is(DamageTypeTags.IS_PROJECTILE)) amount *= PROJECTILE_MULT; // arrows ping off
        else if (!source.is(DamageTypeTags.IS_EXPLOSION) && source.getDirectEntity() instanceof LivingEntity) amount *= MELEE_MULT;
        return super.hurt(source, amount);
    }

    /**
     * The tank can't be pushed, and it pushes nothing.
     */
    @Override
    public boolean isPushable() { return false; }

    @Override
    public void push(Entity entity) { }

    @Override
    protected void pushEntities() { }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    /**
     * Fall distance is cleared on every check, so no fall damage builds up.
     */
    @Override
    protected void checkFallDamage(double y, boolean onGround, BlockState state, BlockPos pos) {
        resetFallDistance();
    }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    /**
     * Renders out to 192 blocks; the argument is a squared distance.
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) { return distance < 192 * 192; }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.IRON_GOLEM_DAMAGE; }

    @Override
    protected SoundEvent getDeathSound() { return net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(); }

    @Override
    protected float getSoundVolume() { return 1.6f; }

    @Override
    public float getVoicePitch() { return 0.6f; } // deep voice

    /**
     * Runs vanilla death handling first. The server then blasts and reports to the quest once,
     * even if `die` is called again. `questOwner` may be null for a free tank.
     */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (!(level() instanceof ServerLevel level) || reported) return;
        reported = true;
        Vec3 at = position().add(0, 1.0 * size(), 0);
        RaidCombat.blast(level, this, this, at, null,
                0, 7f, 5.0, false, 2f);
        level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 4.0f, 0.6f);
        RaidQuest.onVehicleDown(level, questOwner, this);
    }

    /**
     * Doesn't call super, so the body stays as a wreck until `WRECK_TICKS` instead of being
     * removed early. The client only counts `deathTime`.
     */
    @Override
    protected void tickDeath() {
        deathTime++;
        if (level().isClientSide) return;
        // An airborne wreck sinks at 0.4 blocks per tick until it lands.
        if (!onGround()) move(MoverType.SELF, new Vec3(0, -0.4, 0));
        // Two secondary explosions, at ticks 14 and 33 of the death.
        if (deathTime == 14 || deathTime == 33) {
            if (level() instanceof ServerLevel level) {
                Vec3 at = position().add(random.nextGaussian() * 0.8 * size(), 1.4 * size(),
                        random.nextGaussian() * 0.8 * size());
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                        at.x, at.y, at.z, 2, 0.4, 0.3, 0.4, 0);
                level.playSound(null, at.x, at.y, at.z, net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
                        SoundSource.HOSTILE, 2.0f, 1.3f);
            }
        }
        if (deathTime >= WRECK_TICKS && !isRemoved()) remove(RemovalReason.KILLED);
    }

    private void wreckSmoke() {
        // Fire and smoke fade out over the wreck's lifetime; low-perf mode halves the smoke.
        float left = 1f - deathTime / (float) WRECK_TICKS;
        boolean low = LowPerf.on();
        if (random.nextFloat() < 0.6f * left + 0.2f && (!low || tickCount % 2 == 0)) {
            level().addParticle(net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    getX() + random.nextGaussian() * 0.5 * size(), getY() + 1.4 * size(),
                    getZ() + random.nextGaussian() * 0.5 * size(), 0, 0.07, 0);
        }
        if (random.nextFloat() < left) {
            level().addParticle(net.minecraft.core.particles.ParticleTypes.FLAME,
                    getX() + random.nextGaussian() * 0.7 * size(), getY() + 1.0 * size(),
                    getZ() + random.nextGaussian() * 0.7 * size(), 0, 0.03, 0);
            level().addParticle(net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                    getX() + random.nextGaussian() * 0.6 * size(), getY() + 1.3 * size(),
                    getZ() + random.nextGaussian() * 0.6 * size(), 0, 0.05, 0);
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only the owner, turret yaw and hydra flag are saved. Gun pitch, timers and counters
        // start fresh on load.
        super.addAdditionalSaveData(tag);
        if (questOwner != null) tag.putUUID("QuestOwner", questOwner);
        tag.putFloat("Turret", entityData.get(TURRET));
        tag.putBoolean("Hydra", hydra());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without an owner loads as a free tank.
        questOwner = tag.hasUUID("QuestOwner") ? tag.getUUID("QuestOwner") : null;
        entityData.set(TURRET, tag.getFloat("Turret"));
        // Going through `setHydra` reapplies the scale and step height and refreshes the hitbox on
        // load.
        setHydra(tag.getBoolean("Hydra"));
    }
}
