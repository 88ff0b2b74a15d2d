/*
 * Runs a heavy hostile unit as a tick-driven state machine keyed on the inherited action code and
 * actionTicks. When idle, think() picks a slam, stomp wave or cannon shot by distance, and each
 * wind-up state hands off to its attack state before calling recover. guard() filters every
 * incoming hit, scaling the amount by state and facing, and can switch the unit into guard or
 * stagger. The recent and guardTaken counters are shared by think() and guard(). waveHit limits
 * each stomp wave to one hit per entity.
 */
package com.melmelix.ultron;

import com.melmelix.cinema.ScreenFx;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Heavy Ultron unit.
 *
 * <ul>
 *   <li>SLAM: 24-tick wind-up with a ring telegraph, then a ground slam hitting
 *       everything close around it.</li>
 *   <li>CANNON: 28-tick charge that leads the target, then fires an arcing shell
 *       from the muzzle.</li>
 *   <li>STOMP WAVE: 20-tick wind-up, then a shockwave expands outward and hits
 *       grounded targets once each.</li>
 * </ul>
 *
 * <p>Enough recent damage while idle raises its guard: guarded frontal hits only
 * deal 30%, and taking more than 60 while guarding staggers it. Hits from behind,
 * while staggered or after firing the cannon deal extra damage.</p>
 */
public class UltronHeavyEntity extends UltronUnitEntity {

    /**
     * Action codes compared against action(); 0 is idle and is the only state from which attacks
     * or the guard can start.
     */
    public static final int A_SLAM_WIND = 10;
    public static final int A_SLAM = 11;
    public static final int A_CANNON_WIND = 12;
    public static final int A_CANNON = 13;
    public static final int A_STOMP_WIND = 14;
    public static final int A_STOMP = 15;
    public static final int A_GUARD = 16;      // plates locked — raised shell tanks hits
    public static final int A_STAGGER = 17;    // plate break — exposed, can't act

    /**
     * Wind-up lengths in ticks; each is compared against actionTicks to move to the matching
     * attack state.
     */
    public static final int SLAM_WIND = 24;
    public static final int STOMP_WIND = 20;
    public static final int CANNON_WIND = 28;
    public static final int CANNON_LOCK = 10;

    public static final int STOMP_TICKS = 16;  // duration of the wave
    /**
     * SLAM_R is both the telegraph ring radius and the slam hit radius (plus 0.4 slack). STOMP_R
     * sets the wave's growth rate, so the wave ends at 1.0 + STOMP_R = 8.5 blocks.
     */
    public static final double SLAM_R = 4.5;
    public static final double STOMP_R = 7.5;

    public static final float GUARD_SHARE = 0.3f;  // portion of guarded hits that gets through

    /**
     * Raw damage values passed to strike() for slam and stomp, and to bolt.launch() for the shell.
     */
    static final float SLAM_DMG = 12f;
    static final float STOMP_DMG = 8f;
    static final float SHELL_DMG = 13f;

    // Recent damage; crossing 26 while idle raises the guard. Bleeds off 0.35 per tick.
    private float recent;
    // Damage taken while guarding; past 60 the frame staggers.
    private float guardTaken;
    /**
     * Entity ids already struck by the current stomp wave; cleared when A_STOMP begins so each
     * entity is hit at most once per wave.
     */
    private final Set<Integer> waveHit = new HashSet<>();

    public UltronHeavyEntity(EntityType<? extends UltronHeavyEntity> type, Level level) {
        super(type, level);
        this.xpReward = 30;
    }

    /**
     * Knockback resistance 0.9 keeps it nearly immovable, and step height 1.1 lets it walk up full
     * one-block rises without jumping.
     */
    public static AttributeSupplier.Builder attributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 110.0)
                .add(Attributes.ARMOR, 12.0)
                .add(Attributes.ARMOR_TOUGHNESS, 4.0)
                .add(Attributes.MOVEMENT_SPEED, 0.20)
                .add(Attributes.FOLLOW_RANGE, 36.0)
                .add(Attributes.ATTACK_DAMAGE, 12.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.STEP_HEIGHT, 1.1);
    }

    @Override
    public int kind() {
        return 2;
    }

    @Override
    public boolean winding() {
        // True only during the three wind-up states, not during guard, stagger or the attacks
        // themselves.
        int a = action();
        return a == A_SLAM_WIND || a == A_CANNON_WIND || a == A_STOMP_WIND;
    }

    @Override
    protected boolean flinches() {
        return false;
    }

    /** World position of the forearm cannon muzzle. */
    Vec3 muzzle() {
        // Forward unit vector from body yaw with zero pitch; the muzzle sits 2.55 up, 0.5 forward
        // and 0.4 along the negative horizontal perpendicular (-f.z, 0, f.x).
        Vec3 f = Vec3.directionFromRotation(0f, yBodyRot);
        return position().add(0, 2.55, 0).add(f.scale(0.5))
                .add(new Vec3(-f.z, 0, f.x).scale(-0.4));
    }

    private void shake(ServerLevel level, double r, int ticks, float k) {
        // Uses the bounding box inflated by r, so the reach is a box rather than a sphere.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, getBoundingBox().inflate(r))) {
            ScreenFx.shake(p, ticks, k);
        }
    }

    /** Ring of dust from the blocks under the given radius. */
    private void dust(ServerLevel level, double r, int n) {
        // Spreads n points evenly on a circle, e.g. n = 4 gives 0°, 90°, 180° and 270°. Each point
        // samples the block half a block below the feet, and air is skipped so gaps over drops get
        // no dust.
        for (int i = 0; i < n; i++) {
            double ang = i * Math.PI * 2.0 / n;
            double x = getX() + Math.cos(ang) * r;
            double z = getZ() + Math.sin(ang) * r;
            BlockState s = level.getBlockState(BlockPos.containing(x, getY() - 0.5, z));
            if (!s.isAir()) {
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, s),
                        x, getY() + 0.1, z, 1, 0.1, 0.15, 0.1, 0.12);
            }
        }
    }

    @Override
    protected void think(ServerLevel level, int a) {
        // Decay runs before every state branch, so recent bleeds off during guard and stagger too;
        // a value of 26 drains in about 75 ticks.
        if (recent > 0) recent = Math.max(0, recent - 0.35f);

        if (a == A_GUARD) {   // plates are holding for 50 ticks
            getNavigation().stop();
            if (target != null) faceAim(target.position(), 5f);
            if (actionTicks >= 50) {
                // Zeroing guardTaken when the guard times out means the next guard starts from
                // nothing.
                guardTaken = 0f;
                recover(10);
            }
            return;
        }
        if (a == A_STAGGER) {   // plates gone — can't act, exposed
            getNavigation().stop();
            if (actionTicks >= 50) recover(16);
            return;
        }

        // Guard and stagger are handled above, so they run out even with no target; any other
        // action, including a wind-up, drops straight to idle.
        if (target == null) {
            if (a != 0) act(0);
            getNavigation().stop();
            return;
        }

        double d = distanceTo(target);
        switch (a) {
            case 0: {
                faceAim(target.position(), 6f);
                getLookControl().setLookAt(target, 20f, 20f);
                // Repaths only every 8 ticks. Adding getId() spreads heavies with different ids
                // across different ticks. Inside 3.4 blocks it stands still.
                if ((tickCount + getId()) % 8 == 0) {
                    if (d > 3.4) getNavigation().moveTo(target, 1.0);
                    else getNavigation().stop();
                }
                // Footsteps every 16 ticks, only when grounded and moving faster than about 0.045
                // blocks per tick horizontally (squared threshold 0.002).
                if (tickCount % 16 == 0 && getDeltaMovement().horizontalDistanceSqr() > 0.002 && onGround()) {
                    sound(UltronRegistry.HEAVY_STEP.get(), 1.1f, 0.9f + random.nextFloat() * 0.2f);
                }
                // Checks run nearest first. At d = 6 with the target airborne, the stomp is
                // skipped and the cannon is used if line of sight holds.
                if (cooldown <= 0) {
                    // close: slam; mid: stomp wave; far: cannon; otherwise wait 10 ticks.
                    if (d < 4.6) act(A_SLAM_WIND);
                    else if (d < 9.0 && target.onGround()) act(A_STOMP_WIND);
                    else if (d < 34.0 && hasLineOfSight(target)) {
                        act(A_CANNON_WIND);
                        sound(UltronRegistry.HEAVY_CHARGE.get(), 1.4f, 1.0f);
                    } else {
                        // A 10-tick retry delay when no attack fits, such as a far target or no
                        // line of sight.
                        cooldown = 10;
                    }
                }
                break;
            }
            case A_SLAM_WIND: {
                getNavigation().stop();
                // Keeps turning toward the target while the ring telegraphs.
                faceAim(target.position(), 3f);
                if (actionTicks % 2 == 0) ring(level, position(), SLAM_R, 20);
                if (actionTicks >= SLAM_WIND) act(A_SLAM);
                break;
            }
            case A_SLAM: {
                if (actionTicks == 3) {
                    sound(UltronRegistry.HEAVY_SLAM.get(), 2.0f, 0.95f);
                    // Dust rings at r = 1.5, 3.0 and 4.5 with 7, 15 and 22 particles.
                    for (double r = 1.5; r <= SLAM_R; r += 1.5) dust(level, r, (int) (r * 5));
                    shake(level, 16, 12, 0.5f);
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            getBoundingBox().inflate(SLAM_R, 1.5, SLAM_R))) {
                        // The query box reaches 1.5 blocks vertically, but only entities below 2.2
                        // blocks above its feet and within SLAM_R + 0.4 are struck.
                        if (e.distanceTo(this) <= SLAM_R + 0.4 && e.getY() < getY() + 2.2) {
                            strike(e, SLAM_DMG, 1.3, 0.55);
                        }
                    }
                }
                if (actionTicks >= 16) recover(34);
                break;
            }
            case A_CANNON_WIND: {
                getNavigation().stop();
                // Tracking stops after tick 18, so the aim is fixed for the last 10 ticks of the
                // 28-tick charge. The lead is horizontal velocity times 4: a target moving 0.2 per
                // tick along x is aimed 0.8 ahead.
                if (actionTicks <= 18) {
                    faceAim(target.position(), 5f);
                    aim = new Vec3(target.getX(), target.getY(), target.getZ())
                            .add(target.getDeltaMovement().multiply(4, 0, 4));
                }
                if (actionTicks % 2 == 0) {
                    // Ring around the predicted landing point, redrawn every other tick.
                    ring(level, aim, 2.6, 16);
                    Vec3 p = muzzle();
                    level.sendParticles(RED_BIG, p.x, p.y, p.z, 1, 0.08, 0.08, 0.08, 0.0);
                }
                if (actionTicks >= CANNON_WIND) {
                    UltronBolt bolt = UltronRegistry.BOLT.get().create(level);
                    if (bolt != null) {
                        Vec3 from = muzzle();
                        // Flight time t comes from horizontal distance at about 0.9 blocks per
                        // tick, with a minimum of 8. Adding 0.5*g*t to the vertical speed offsets
                        // gravity g per tick so the shell arrives at the aim height. At 18 blocks,
                        // t = 20 and the upward boost is 0.3.
                        Vec3 v = aim.add(0, 0.2, 0).subtract(from);
                        double flat = Math.hypot(v.x, v.z);
                        int t = Math.max(8, (int) (flat / 0.9));
                        double g = 0.03;   // low arc
                        bolt.launch(this, from,
                                new Vec3(v.x / t, v.y / t + 0.5 * g * t, v.z / t), 2, SHELL_DMG, 2.6, g);
                        level.addFreshEntity(bolt);
                    }
                    sound(UltronRegistry.HEAVY_CANNON.get(), 2.2f, 1.0f);
                    shake(level, 10, 8, 0.35f);
                    // While in A_CANNON (30 ticks), guard() makes every hit deal 1.5x.
                    act(A_CANNON);
                }
                break;
            }
            case A_CANNON: {
                if (actionTicks >= 30) recover(44);
                break;
            }
            case A_STOMP_WIND: {
                getNavigation().stop();
                if (actionTicks % 2 == 0) ring(level, position(), 1.6, 10);
                if (actionTicks >= STOMP_WIND) {
                    act(A_STOMP);
                    // Cleared here so the new wave can hit entities struck by an earlier one.
                    waveHit.clear();
                }
                break;
            }
            case A_STOMP: {
                if (actionTicks == 3) {
                    sound(UltronRegistry.HEAVY_SLAM.get(), 1.6f, 1.25f);
                    shake(level, 14, 10, 0.4f);
                }
                if (actionTicks >= 3) {
                    // The radius grows linearly from 1.0 at tick 3 to 8.5 at tick 16, about 0.58
                    // per tick; at tick 9 it is about 4.46.
                    double r = 1.0 + (actionTicks - 3) * (STOMP_R / (STOMP_TICKS - 3));
                    dust(level, r, (int) (r * 3));
                    if (actionTicks % 2 == 0) ring(level, position(), r, (int) (r * 3));
                    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                            getBoundingBox().inflate(r + 1, 1.5, r + 1))) {
                        double ed = Math.hypot(e.getX() - getX(), e.getZ() - getZ());
                        // Hits only a band 1.6 blocks wide around the wavefront, and only grounded
                        // entities below 1.2 blocks above its feet, so jumping over the front
                        // avoids it.
                        if (Math.abs(ed - r) < 0.8 && e.onGround() && e.getY() < getY() + 1.2) {
                            // Set.add returns false for an id already present, so repeat contacts
                            // in later ticks do nothing.
                            if (waveHit.add(e.getId())) strike(e, STOMP_DMG, 0.5, 0.7);
                        }
                    }
                }
                if (actionTicks >= STOMP_TICKS) recover(40);
                break;
            }
            // Any unrecognised action code resets to idle.
            default:
                act(0);
        }
    }

    /** True when the damage came from behind the body's facing. */
    private boolean behind(DamageSource source) {
        Vec3 from = source.getSourcePosition();
        if (from == null) return false;   // no source position; neutral
        Vec3 f = Vec3.directionFromRotation(0f, yBodyRot);
        Vec3 d = from.subtract(position()).multiply(1, 0, 1);
        // Horizontal only. A dot below -0.35 means the source is more than about 110° from the
        // body's facing. Sources within 0.1 blocks horizontally count as frontal because their
        // direction is undefined.
        return d.lengthSqr() > 0.01 && d.normalize().dot(f) < -0.35;
    }

    @Override
    protected float guard(DamageSource source, float amount) {
        if (level().isClientSide || wreck()) return amount;
        int a = action();

        boolean back = behind(source);

        // Staggered or just fired the cannon: takes extra damage.
        if (a == A_STAGGER || a == A_CANNON) return amount * 1.5f;

        // Rear hits during guard fall through to the recent and back logic below and deal 1.5x.
        // guardTaken adds the raw amount: at 50, a hit of 15 reaches 65 and breaks the guard at
        // full damage, while a hit of 5 reaches 55 and deals 1.5.
        if (a == A_GUARD && !back) {
            // Guarded frontal hits only let a fixed share through; taking more
            // than 60 while guarding breaks the plates and staggers it.
            guardTaken += amount;
            if (guardTaken > 60f) {
                guardTaken = 0f;
                recent = 0f;
                act(A_STAGGER);
                sound(UltronRegistry.HEAVY_HURT.get(), 1.6f, 0.7f);
                return amount;   // the break hit full
            }
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 2.0, getZ(),
                        5, 0.5, 0.4, 0.5, 0.1);
            }
            return amount * GUARD_SHARE;
        }

        // Every hit fills recent damage; past 26 while idle it raises the guard.
        recent += amount;
        // Only idle, non-passive units raise the guard; damage taken during wind-ups still counts
        // but waits for idle. Two frontal hits of 14 reach 28 and trigger it, and the triggering
        // hit itself is not reduced.
        if (recent > 26f && a == 0 && !passive()) {
            recent = 0f;
            getNavigation().stop();
            act(A_GUARD);
        }
        if (back) return amount * 1.5f;   // rear hits deal extra
        return amount;
    }

    @Override
    protected SoundEvent hurtSound() {
        return UltronRegistry.HEAVY_HURT.get();
    }

    @Override
    protected SoundEvent deathSound() {
        return UltronRegistry.HEAVY_DEATH.get();
    }

    @Override
    public int dieTicks() {
        return 40;
    }
}
