package com.melmelix.ronan;

import com.melmelix.bossfight.BossFights;
import com.melmelix.npc.Summoned;
import com.melmelix.registry.ModEntities;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A falling meteor. Two roles, chosen by {@link #kind}:
 * <ul>
 *   <li>{@code SMALL} &mdash; a punctual impact that damages and knocks back
 *       anything stood in the blast.</li>
 *   <li>{@code ASTEROID} / {@code MOON} &mdash; a quake. On landing it strikes
 *       players beneath it, may leave a {@link CelestialFight#crater}, and rolls an
 *       expanding pressure {@link #wave} outward, hurling anything its ring overtakes.</li>
 * </ul>
 *
 * <p>Its path is a pure function of {@code start}/{@code target}/{@code fallTicks},
 * set once here and synced to clients, which compute the position locally.</p>
 */
public class CelestialMeteorEntity extends Entity {

    /** Small rubble fragment &mdash; a punctual impact. */
    public static final int SMALL = 0;
    /** Asteroid fragment &mdash; a shockwave that sweeps an area. */
    public static final int ASTEROID = 1;
    /** Main Moon &mdash; a shockwave that sweeps an area. */
    public static final int MOON = 2;

    /** Shockwave ring speed, blocks/tick. */
    public static final double WAVE_SPEED = 1.1;
    /** How far a shockwave carries before dissipating. */
    public static final double WAVE_R = 48.0;

    /** Health share a direct (in-footprint) hit strips; may kill. */
    public static final float DIRECT = 0.5f;
    /** Health share a shockwave strips &mdash; substantial, never lethal on its own. */
    public static final float WAVE = 0.1f;

    /**
     * The path is rebuilt on each client from these synced values, so START, TARGET and FALL must
     * be set before the entity is added to the level.
     */
    private static final EntityDataAccessor<Vector3f> START = SynchedEntityData.defineId(CelestialMeteorEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Vector3f> TARGET = SynchedEntityData.defineId(CelestialMeteorEntity.class, EntityDataSerializers.VECTOR3);
    private static final EntityDataAccessor<Integer> FALL = SynchedEntityData.defineId(CelestialMeteorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> KIND = SynchedEntityData.defineId(CelestialMeteorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE = SynchedEntityData.defineId(CelestialMeteorEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Stored as a UUID and looked up on use; if the owner is gone, damage falls back to plain
     * magic.
     */
    private UUID owner;
    private float damage;
    /**
     * Only release() sets this, and remove() ignores a server-side DISCARDED removal until it is
     * set.
     */
    private boolean released;
    /** Players already struck, so each is hit once. */
    private final Set<UUID> struck = new HashSet<>();

    public CelestialMeteorEntity(EntityType<? extends CelestialMeteorEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
        this.setInvulnerable(true);
    }

    /** Launches a meteor of {@code kind} from a random sky bearing onto {@code target}. */
    public static CelestialMeteorEntity call(ServerLevel level, LivingEntity owner, Vec3 target, int kind, float size, int fallTicks, float damage) {
        CelestialMeteorEntity m = new CelestialMeteorEntity(ModEntities.CELESTIAL_METEOR.get(), level);
        // The bearing is random per meteor, so two meteors on the same target come in from
        // different directions.
        double ang = level.random.nextDouble() * Math.PI * 2.0;
        // Small rubble falls steeply from nearby; giants arc in from far out, high up.
        double horiz = kind == SMALL ? 22.0 : 90.0;
        double alt = kind == SMALL ? 64.0 : 180.0;
        Vec3 start = target.add(Math.cos(ang) * horiz, alt, Math.sin(ang) * horiz);
        m.entityData.set(START, start.toVector3f());
        m.entityData.set(TARGET, target.toVector3f());
        m.entityData.set(FALL, fallTicks);
        m.entityData.set(KIND, kind);
        m.entityData.set(SIZE, size);
        m.owner = owner == null ? null : owner.getUUID();
        m.damage = damage;
        // Placed at the start point first so the first tick does not begin from the spawn origin.
        m.moveTo(start.x, start.y, start.z, 0f, 0f);
        level.addFreshEntity(m);
        return m;
    }

    public int kind() { return entityData.get(KIND); }
    public float size() { return entityData.get(SIZE); }
    public int fall() { return entityData.get(FALL); }
    public Vec3 start() { return new Vec3(entityData.get(START)); }
    public Vec3 target() { return new Vec3(entityData.get(TARGET)); }
    public boolean giant() { return kind() != SMALL; }

    /** Position at fall-tick {@code t} &mdash; accelerating descent, beeline to target. */
    public Vec3 at(float t) {
        // Clamped to 0..1, and the divisor is at least 1 so a zero fall time cannot divide by
        // zero.
        float k = Mth.clamp(t / Math.max(1, fall()), 0f, 1f);
        // Eased progress k*(0.45+0.55k) gives 0 at k=0 and 1 at k=1, with slope 0.45 at the start
        // and 1.55 at the end. At k=0.5 it is 0.5*0.725 = 0.3625 of the way.
        float eased = k * (0.45f + 0.55f * k);
        return start().lerp(target(), eased);
    }

    public boolean landed(float t) { return t >= fall(); }

    /** Shockwave radius at tick {@code t}, or {@code -1} before landing. */
    public double wave(float t) {
        // Grows linearly from 0 at landing. At WAVE_SPEED 1.1 the ring reaches WAVE_R 48 about 44
        // ticks after impact.
        return t < fall() ? -1.0 : (t - fall()) * WAVE_SPEED;
    }

    /** Hit radius of the impact footprint / sphere, widened slightly for giants. */
    public double hitRadius() {
        // For size 4 this is 3.5 for a giant and 3.0 for rubble.
        return size() * 0.5 + (giant() ? 1.5 : 1.0);
    }

    @Override
    public void tick() {
        super.tick();
        int t = tickCount;

        // After landing the position is no longer updated, so the meteor stays at the target.
        if (!landed(t)) {
            Vec3 p = at(t);
            setPos(p.x, p.y, p.z);
            setDeltaMovement(Vec3.ZERO);
        }

        // Clients only draw the trail; all damage, sound and removal run on the server.
        if (level().isClientSide) {
            if (!landed(t)) trail();
            return;
        }

        ServerLevel level = (ServerLevel) level();

        // The instant of impact.
        if (t == fall()) impact(level);

        if (!giant()) {
            // Small meteor: the impact is the whole thing &mdash; fade out shortly after.
            if (t > fall() + 2) release();
            return;
        }

        double r = wave(t);
        if (r >= 0) shockwave(level, r);
        // The ring is drawn and applied once more on the tick it passes WAVE_R, then the entity is
        // removed.
        if (r > WAVE_R) release();
        // Safety cap on how long a giant lingers after landing.
        if (t > fall() + 200) release();
    }

    // ---- Impact & pressure ----------------------------------------------------

    private Entity ownerEntity(ServerLevel level) {
        return owner == null ? null : level.getEntity(owner);
    }

    private DamageSource source(ServerLevel level) {
        Entity o = ownerEntity(level);
        return o != null ? level.damageSources().indirectMagic(this, o) : level.damageSources().magic();
    }

    /** The instantaneous landing &mdash; a focused blast for rubble, a quake epicenter for the moons. */
    private void impact(ServerLevel level) {
        Vec3 c = target();
        float s = size();

        // Rubble uses a sphere check around the target, while giants use a vertical column test in
        // the branch below.
        if (!giant()) {
            // Small rubble shatters a point: damages and knocks back anything in the blast.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(c, c).inflate(hitRadius() + 1.0),
                    en -> en.isAlive() && !(en instanceof CelestialEntity)
                            && en.position().distanceTo(c) < hitRadius() + 1.0)) {
                // Non-player living entities are never exempt.
                if (e instanceof ServerPlayer sp && BossFights.exempt(sp)) continue;
                // Clearing the hurt cooldown lets this hit land even if the entity was just
                // damaged by something else.
                e.invulnerableTime = 0;
                e.hurt(source(level), damage);
                Vec3 push = e.position().subtract(c).multiply(1, 0, 1);
                // An entity standing exactly at the center gets no horizontal push, only the
                // upward kick.
                push = push.lengthSqr() < 1e-4 ? Vec3.ZERO : push.normalize();
                e.setDeltaMovement(e.getDeltaMovement().add(push.x * 0.8, 0.5, push.z * 0.8));
                e.hurtMarked = true;
            }
            level.sendParticles(ParticleTypes.EXPLOSION, c.x, c.y + 0.5, c.z, 2, 0.6, 0.3, 0.6, 0);
            level.sendParticles(ParticleTypes.LAVA, c.x, c.y + 0.5, c.z, 8, 0.6, 0.3, 0.6, 0);
            level.sendParticles(new DustParticleOptions(new Vector3f(0.7f, 0.25f, 1.0f), 2.0f),
                    c.x, c.y + 0.5, c.z, 16, 1.2, 0.5, 1.2, 0);
            level.playSound(null, c.x, c.y, c.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 2.5f, 0.8f);
            return;
        }

        // Asteroid/Moon landing: players directly under the impact take the direct share
        // and are thrown upward; they are then spared by the shockwave.
        for (ServerPlayer p : level.players()) {
            if (BossFights.exempt(p)) continue;
            Vec3 at = p.position();
            // The column reaches 4 blocks below the target and size+4 above it, measured by
            // horizontal distance.
            if (Math.hypot(at.x - c.x, at.z - c.z) < hitRadius() && at.y > c.y - 4 && at.y < c.y + s + 4) {
                share(level, p, DIRECT, true);
                // Marking the player here keeps the following shockwave from hitting them a second
                // time.
                struck.add(p.getUUID());
                p.setDeltaMovement(p.getDeltaMovement().add(0.0, 1.2, 0.0));
                p.hurtMarked = true;
            }
        }
        // The crater is made only when Summoned.free returns false for the owner, which may be
        // null.
        if (!Summoned.free(ownerEntity(level))) {
            CelestialFight.crater(level, c, s * 0.8 + 1.5);
        }

        // Impact smoke and debris.
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.x, c.y + 1, c.z, 4, s * 0.3, 1, s * 0.3, 0);
        level.sendParticles(ParticleTypes.LAVA, c.x, c.y + 1, c.z, 60, s * 0.4, 1, s * 0.4, 0);
        level.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, c.x, c.y + 1, c.z, 50, s * 0.5, 2, s * 0.5, 0.05);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.BASALT.defaultBlockState()),
                c.x, c.y + 1, c.z, 200, s * 0.5, 1.0, s * 0.5, 0.6);

        // Boom and thunder for every player, loud at the center and fading with distance.
        for (ServerPlayer p : level.players()) {
            float d = (float) p.position().distanceTo(c);
            // Volume falls by 1 every 60 blocks from 4.0 and never goes below 0.6. For example, at
            // 120 blocks it is 2.0.
            float vol = Math.max(0.6f, 4.0f - d / 60.0f);
            p.playNotifySound(SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, vol, 0.45f);
            p.playNotifySound(SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.HOSTILE, vol, 0.5f);
        }
        Entity o = ownerEntity(level);
        if (o instanceof CelestialEntity alien) alien.quake(1.0f);
    }

    /**
     * The expanding ring: a visible wall of dust at the current radius, and a
     * one-time strike for any grounded player it has reached.
     */
    private void shockwave(ServerLevel level, double r) {
        Vec3 c = target();

        // The visible front &mdash; a ring of dust and stone chasing the radius.
        if (tickCount % 2 == 0) {
            // The particle count grows with the radius, e.g. 10 at r=0 and 48 at r=48.
            int n = 10 + (int) (r * 0.8);
            for (int i = 0; i < n; i++) {
                double a = random.nextDouble() * Math.PI * 2.0;
                double px = c.x + Math.cos(a) * r;
                double pz = c.z + Math.sin(a) * r;
                int gy = CelestialFight.groundY(level, px, pz) + 1;
                level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, px, gy + 0.3, pz, 1, 0.3, 0.2, 0.3, 0.02);
                if (i % 3 == 0) {
                    level.sendParticles(new DustParticleOptions(new Vector3f(1.0f, 0.5f, 0.2f), 2.5f),
                            px, gy + 0.6, pz, 1, 0.2, 0.3, 0.2, 0);
                }
            }
        }

        for (ServerPlayer p : level.players()) {
            if (struck.contains(p.getUUID())) continue;
            if (BossFights.exempt(p) || !p.isAlive()) continue;
            double d = Math.hypot(p.getX() - c.x, p.getZ() - c.z);
            // A player is hit while inside the band from r-1.8 to r+0.6. Each tick the ring moves
            // 1.1, which is less than the 2.4-wide band, so a standing player cannot be skipped.
            if (d < r - 1.8 || d > r + 0.6) continue; // not yet reached, or already past

            // The player is marked before the airborne check, so jumping as the ring passes avoids
            // the wave for good.
            struck.add(p.getUUID());
            // Airborne players clear the wave; the ring only rides the ground.
            int groundY = CelestialFight.groundY(level, p.getX(), p.getZ()) + 1;
            if (p.getY() - groundY > 0.5 && !p.onGround()) continue;
            share(level, p, WAVE, false);
            // Guard against dividing by zero when the player is at the epicenter.
            double ux = d < 1e-3 ? 0 : (p.getX() - c.x) / d;
            double uz = d < 1e-3 ? 0 : (p.getZ() - c.z) / d;
            p.setDeltaMovement(p.getDeltaMovement().add(ux * 1.1, 0.55, uz * 1.1));
            p.hurtMarked = true;
        }
    }

    /** Strips a {@code share} of a player's max health, routed so the death looks attributed. */
    private void share(ServerLevel level, ServerPlayer p, float share, boolean canKill) {
        if (!p.isAlive() || BossFights.exempt(p)) return;
        float health = p.getMaxHealth() * share;
        DamageSource src = source(level);
        // Absorption soaks the share first.
        float abs = p.getAbsorptionAmount();
        float soaked = Math.min(abs, health);
        p.setAbsorptionAmount(abs - soaked);
        health -= soaked;
        // Taken from health directly, so armor and resistance do not reduce the share.
        float left = p.getHealth() - health;
        // A share that is not allowed to kill leaves at least 1 health, so WAVE can never kill by
        // itself.
        if (left <= 0 && canKill) {
            // A lethal share finishes through hurt, so the death is attributed to the source.
            p.invulnerableTime = 0;
            p.hurt(src, Float.MAX_VALUE);
        } else {
            p.setHealth(Math.max(1.0f, left));
            level.broadcastDamageEvent(p, src);
            p.hurtMarked = true;
        }
    }

    /** Fire + smoke trailing behind the falling mass. */
    private void trail() {
        float s = size();
        int n = giant() ? 6 : 2;
        // Points from the target back toward the start. If start and target are the same,
        // normalize gives a zero vector.
        Vec3 back = start().subtract(target()).normalize();
        for (int i = 0; i < n; i++) {
            double k = random.nextDouble() * s * (giant() ? 1.5 : 1.0);
            double sp = s * 0.4;
            double x = getX() + back.x * k + (random.nextDouble() - 0.5) * sp;
            double y = getY() + back.y * k + (random.nextDouble() - 0.5) * sp;
            double z = getZ() + back.z * k + (random.nextDouble() - 0.5) * sp;
            level().addAlwaysVisibleParticle(i % 2 == 0 ? ParticleTypes.FLAME : ParticleTypes.LARGE_SMOKE,
                    true, x, y, z, back.x * 0.2, back.y * 0.2, back.z * 0.2);
        }
        if (giant() && random.nextInt(2) == 0) {
            level().addAlwaysVisibleParticle(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE, true,
                    getX() + back.x * s, getY() + back.y * s, getZ() + back.z * s, 0, 0.05, 0);
        }
    }

    public void release() {
        released = true;
        discard();
    }

    @Override
    public void remove(RemovalReason reason) {
        // Any server discard not done through release() is ignored, so only this entity's own
        // logic can remove it with DISCARDED.
        if (!level().isClientSide && reason == RemovalReason.DISCARDED && !released) return;
        super.remove(reason);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(START, new Vector3f());
        builder.define(TARGET, new Vector3f());
        builder.define(FALL, 100);
        builder.define(KIND, SMALL);
        builder.define(SIZE, 2.0f);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean isAttackable() {
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        return true;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return false;
    }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        return true;
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean canChangeDimensions(Level from, Level to) {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Renders out to 640 blocks, so meteors arriving from far out (90 horizontal, 180 up) stay
        // visible.
        return distance < 640.0 * 640.0;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Widened to the full shockwave reach so giants stay rendered while the ring spreads.
        double r = giant() ? WAVE_R + 4 : 8.0;
        return getBoundingBox().inflate(r, r, r);
    }
}
