package com.melmelix.asgard.trial.fx;

import com.melmelix.asgard.trial.CerberusEntity;
import com.melmelix.asgard.trial.SpiritPegasusEntity;
import com.melmelix.asgard.trial.TrialRegistry;
import com.melmelix.asgard.trial.TrialWarriorEntity;
import com.melmelix.bossfight.BossFights;
import com.melmelix.cinema.ScreenFx;
import com.melmelix.pointbreak.jotun.FrostGiantEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An elemental tornado.
 *
 * One body, four elements:
 *   STORM     — flings whoever reaches the core, and visual lightning strikes around it.
 *   FIRE      — burns and lifts whoever reaches the core.
 *   FROST     — freezes and slows whoever reaches the core.
 *   LIGHTNING — shocks whoever reaches the core, and periodically everyone close by.
 *
 * Foes within PULL_R are drawn horizontally toward the core; within CORE_R
 * the element strikes them.
 */
public class ElementalTornadoEntity extends Entity {

    /**
     * These element ids are shared with ElementalCometEntity, which compares against them.
     */
    public static final int STORM = 0;
    public static final int FIRE = 1;
    public static final int FROST = 2;
    public static final int LIGHTNING = 3;

    public static final double HEIGHT = 30.0;
    public static final double THROAT_R = 1.6;
    public static final double TOP_R = 9.0;
    public static final double PULL_R = 14.0;
    public static final double CORE_R = 3.2;
    public static final double SPEED = 0.22;
    public static final float FLING_DAMAGE = 9.0f;
    public static final float CORE_DAMAGE = 4.0f;
    /** Ticks it takes to grow to full size at the start, and to shrink away at the end. */
    public static final int GROW_T = 30;

    private static final EntityDataAccessor<Integer> ELEMENT =
            SynchedEntityData.defineId(ElementalTornadoEntity.class, EntityDataSerializers.INT);
    /** Lifetime in ticks. */
    private static final EntityDataAccessor<Integer> LIFE =
            SynchedEntityData.defineId(ElementalTornadoEntity.class, EntityDataSerializers.INT);
    /** Ticks alive so far. */
    private static final EntityDataAccessor<Integer> AGE =
            SynchedEntityData.defineId(ElementalTornadoEntity.class, EntityDataSerializers.INT);

    /** Point it walks toward, if any. */
    private Vec3 mark;
    /** Centre of the enclosure it has to stay inside. */
    private Vec3 centre;
    /**
     * With no centre set, tick() skips the bounds test. This radius only matters once bounds() has
     * been called.
     */
    private double boundsR = 1_000_000; // effectively unbounded

    private LivingEntity owner;
    private double sweepAngle;
    private boolean sweeping;

    public float clientSpin;
    public float clientSpinO;

    public ElementalTornadoEntity(EntityType<? extends ElementalTornadoEntity> type, Level level) {
        super(type, level);
        this.noCulling = true;
        this.setNoGravity(true);
    }

    public static ElementalTornadoEntity spawn(ServerLevel level, LivingEntity owner,
                                               int element, Vec3 at, int life) {
        ElementalTornadoEntity e = new ElementalTornadoEntity(TrialRegistry.TORNADO.get(), level);
        e.setPos(at.x, at.y, at.z);
        e.owner = owner;
        e.entityData.set(ELEMENT, element);
        e.entityData.set(LIFE, life);
        level.addFreshEntity(e);
        level.playSound(null, at.x, at.y, at.z,
                element == FIRE ? SoundEvents.BLAZE_SHOOT
                        : element == FROST ? SoundEvents.POWDER_SNOW_BREAK
                        : SoundEvents.LIGHTNING_BOLT_THUNDER,
                SoundSource.HOSTILE, 4f, element == STORM ? 0.5f : 0.6f);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ELYTRA_FLYING,
                SoundSource.HOSTILE, 4f, 0.3f);
        return e;
    }

    /** Keeps it inside a circle of radius {@code r} around {@code centre}; with
     *  {@code sweep} it circles the centre at 0.55 of that radius. */
    public ElementalTornadoEntity bounds(Vec3 centre, double r, boolean sweep) {
        this.centre = centre;
        this.boundsR = r;
        this.sweeping = sweep;
        // The sweep starts at the angle of the tornado's current position around the centre. It
        // then moves toward the sweep circle and does not jump there.
        this.sweepAngle = Math.atan2(getZ() - centre.z, getX() - centre.x);
        return this;
    }

    /** Sets the point it walks toward. */
    public void mark(Vec3 at) { this.mark = at; }

    public int element() { return entityData.get(ELEMENT); }
    public int life() { return entityData.get(LIFE); }
    public int age() { return entityData.get(AGE); }

    /** Size factor from 0 to 1: grows in over GROW_T ticks and shrinks out
     *  over the last GROW_T ticks of its life. */
    public float grown(float partial) {
        // With life = 200: at age 15 the factor is 0.5 × 1 = 0.5, from age 30 to 170 it is 1, and
        // at age 185 it is 0.5 again. A life under 2 × GROW_T never reaches full size.
        float a = age() + partial;
        float in = Mth.clamp(a / (float) GROW_T, 0f, 1f);
        float out = Mth.clamp((life() - a) / (float) GROW_T, 0f, 1f);
        return in * out;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(ELEMENT, STORM);
        builder.define(LIFE, 200);
        builder.define(AGE, 0);
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            clientSpinO = clientSpin;
            clientSpin += 0.22F * grown(0f) + 0.04f; // spins faster as it grows
            return;
        }
        ServerLevel level = (ServerLevel) level();
        // AGE is synced so the client's grown() and spin match the server's size.
        int age = age() + 1;
        entityData.set(AGE, age);
        // A null owner skips the owner check, so an ownerless tornado lasts its full life.
        if (age >= life() || (owner != null && !owner.isAlive())) { // expired, or its owner died
            discard();
            return;
        }

        // Target: the point on the sweep circle when sweeping, otherwise the mark
        Vec3 want = mark;
        if (sweeping && centre != null) {
            // 0.012 rad per tick is about 524 ticks per lap at 0.55 × boundsR.
            sweepAngle += 0.012;
            double r = boundsR * 0.55;
            want = new Vec3(centre.x + Math.cos(sweepAngle) * r,
                    getY(), centre.z + Math.sin(sweepAngle) * r);
        }
        // Walks toward the target once it has grown in
        if (want != null && age > GROW_T) {
            Vec3 to = new Vec3(want.x - getX(), 0, want.z - getZ());
            // Within 0.8 blocks of the target it stops, so it does not overshoot back and forth at
            // SPEED per step.
            if (to.length() > 0.8) {
                to = to.normalize().scale(SPEED);
                Vec3 next = position().add(to);
                // A step that would pass within 3 blocks of the edge is dropped, not clamped. The
                // tornado then stands still until the target leads it back inward.
                if (centre == null || Math.hypot(next.x - centre.x, next.z - centre.z) < boundsR - 3) // keep the patrol inside its ground
                    setPos(next.x, next.y, next.z);
            }
        }

        float g = grown(0f);
        // At life 200, effects run from about age 9 to age 191, where grown() is at least 0.3.
        if (g < 0.3f) return; // too small to affect anyone yet

        int el = element();
        AABB sweep = new AABB(position(), position()).inflate(PULL_R, HEIGHT, PULL_R);
        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class, sweep, this::foe)) {
            double dx = getX() - v.getX();
            double dz = getZ() - v.getZ();
            double d = Math.hypot(dx, dz);
            // The box reaches HEIGHT below as well as above. This test drops only foes above the
            // top, so those below, down to HEIGHT, are still pulled.
            if (d > PULL_R || v.getY() > getY() + HEIGHT) continue;

            if (d > CORE_R) {
                // Horizontal pull toward the core, stronger the closer and the bigger it is.
                double k = (1.0 - d / PULL_R) * 0.075 * g + 0.02;
                v.setDeltaMovement(v.getDeltaMovement().add(dx / d * k, 0, dz / d * k));
                v.hurtMarked = true;
            } else if (v.tickCount % 10 == 0) { // in the core, the element strikes every 10 ticks
                core(level, v);
            }
        }

        // Ambient effects per element, every 10 ticks.
        if (age % 10 == 0) {
            switch (el) {
                case FIRE -> {
                    level.sendParticles(ParticleTypes.LAVA, getX(), getY() + 4, getZ(),
                            6, 2.0, 2.0, 2.0, 0);
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.FIRE_AMBIENT,
                            SoundSource.HOSTILE, 2.5f, 0.5f);
                }
                case FROST -> {
                    level.sendParticles(ParticleTypes.SNOWFLAKE, getX(), getY() + 6, getZ(),
                            20, 4.0, 4.0, 4.0, 0.1);
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.POWDER_SNOW_STEP,
                            SoundSource.HOSTILE, 3f, 0.4f);
                }
                // Covers LIGHTNING and any id outside the four named ones.
                default -> {
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 5, getZ(),
                            14, 3.0, 4.0, 3.0, 0.12);
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEE_LOOP_AGGRESSIVE,
                            SoundSource.HOSTILE, 2f, 0.3f);
                    // Nested inside the age % 10 block, so this runs every 40 ticks. The reach is
                    // 8 blocks sideways and 6 vertically, with no circular trim.
                    if (age % 40 == 0) {
                        // periodic shock to every foe close by
                        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                                new AABB(position(), position()).inflate(8, 6, 8), this::foe)) {
                            v.hurt(damageSources().lightningBolt(), 5f * offense(v));
                            v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 2));
                            level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                                    v.getX(), v.getY() + 1, v.getZ(), 12, 0.4, 0.6, 0.4, 0.1);
                        }
                    }
                }
                case STORM -> { // visual lightning strikes around it, hurting foes underneath
                    // Checked inside the age % 10 block, so a strike comes every 30 ticks. It
                    // lands 3 to 10 blocks from the centre, at the tornado's own height.
                    if (age % 30 == 0) {
                        double a = random.nextDouble() * Math.PI * 2;
                        double r = 3 + random.nextDouble() * 7;
                        Vec3 s = new Vec3(getX() + Math.cos(a) * r, getY(), getZ() + Math.sin(a) * r);
                        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
                        if (bolt != null) {
                            bolt.moveTo(s.x, s.y, s.z);
                            // Visual only, so the bolt itself sets no fire and deals no damage.
                            // The loop below applies the 6 damage.
                            bolt.setVisualOnly(true);
                            level.addFreshEntity(bolt);
                        }
                        for (LivingEntity v : level.getEntitiesOfClass(LivingEntity.class,
                                new AABB(s, s).inflate(2.5, 4, 2.5), this::foe))
                            v.hurt(damageSources().lightningBolt(), 6f * offense(v));
                    }
                    level.playSound(null, getX(), getY(), getZ(), SoundEvents.ELYTRA_FLYING,
                            SoundSource.HOSTILE, 2.5f, 0.35f);
                }
            }
        }
    }

    private void core(ServerLevel level, LivingEntity v) {
        float off = offense(v);
        switch (element()) {
            case FIRE -> {
                v.hurt(damageSources().onFire(), CORE_DAMAGE * off);
                v.setRemainingFireTicks(80);
                v.setDeltaMovement(v.getDeltaMovement().add(0, 0.45, 0));
                v.hurtMarked = true;
            }
            case FROST -> {
                v.hurt(damageSources().freeze(), CORE_DAMAGE * off);
                v.setTicksFrozen(Math.min(v.getTicksRequiredToFreeze() + 60, v.getTicksFrozen() + 70));
                v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 50, 3));
            }
            default -> {
                v.hurt(damageSources().lightningBolt(), CORE_DAMAGE * off);
                v.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3));
                v.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0));
            }
            case STORM -> { // flings the victim off in a random direction
                // The fling is the only core strike that credits the owner as the attacker.
                // Without an owner it is generic damage.
                v.hurt(owner == null ? damageSources().generic() : damageSources().mobAttack(owner),
                        FLING_DAMAGE * off);
                double a = random.nextDouble() * Math.PI * 2;
                // Replaces the victim's velocity instead of adding to it, so the launch is the
                // same whatever the victim was doing.
                v.setDeltaMovement(Math.cos(a) * 1.3, 1.5, Math.sin(a) * 1.3);
                v.hurtMarked = true;
                level.playSound(null, v.getX(), v.getY(), v.getZ(),
                        SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.HOSTILE, 2f, 1.3f);
            }
        }
    }

    private float offense(LivingEntity v) {
        return owner == null ? 1.0f : BossFights.offense(BossFights.of(owner), owner, v);
    }

    // Spares its owner, creative and spectator players, and the trial's own creatures.
    private boolean foe(LivingEntity o) {
        return o.isAlive() && o != owner
                && !(o instanceof Player pl && (pl.isCreative() || pl.isSpectator()))
                && !(o instanceof CerberusEntity) && !(o instanceof SpiritPegasusEntity)
                && !(o instanceof TrialWarriorEntity)
                && !(o instanceof FrostGiantEntity);
    }

    @Override public boolean shouldRenderAtSqrDistance(double d) { return d < 200 * 200; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean isPushable() { return false; }
    /**
     * Never saved. mark, centre, bounds and owner live only in memory, so a tornado does not
     * survive unloading.
     */
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    // colours for the given element, as FxArena defines them
    public static int[] palette(int element) {
        return FxArena.palette(element);
    }

    /** Shakes the screens of players nearby when it goes. */
    @Override
    public void remove(RemovalReason reason) {
        // Runs for every removal reason, including expiry and chunk unload. It does nothing on the
        // client.
        if (level() instanceof ServerLevel level) {
            for (ServerPlayer p : level.players())
                if (p.distanceToSqr(this) < 80 * 80)
                    ScreenFx.shake(p, 8, 0.3f);
        }
        super.remove(reason);
    }
}
