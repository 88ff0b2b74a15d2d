package com.melmelix.storm;

import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModSounds;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The end point of a held lightning beam: it follows the caster's aim, pulses damage into the aimed
 * target and into bodies along the beam while the caster keeps wielding, and fades out once let go.
 */
public class StormBoltEntity extends Entity {
    private static final EntityDataAccessor<Boolean> MJOLNIR = SynchedEntityData.defineId(StormBoltEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> OVER = SynchedEntityData.defineId(StormBoltEntity.class, EntityDataSerializers.BOOLEAN);

    private static final EntityDataAccessor<Boolean> FADING = SynchedEntityData.defineId(StormBoltEntity.class, EntityDataSerializers.BOOLEAN);

    /// Ticks the bolt takes to fade after release.
    public static final int FADE = 10;

    /// How far from the beam's line a body may be (plus half its width) and still take a pulse.
    public static final double BEAM_REACH = 1.3;

    /// Ticks a renewed bolt stays fully alive before its fade begins.
    private static final int GRACE = 6;

    private static final EntityDataAccessor<Integer> CASTER = SynchedEntityData.defineId(StormBoltEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> TARGET = SynchedEntityData.defineId(StormBoltEntity.class, EntityDataSerializers.INT);

    private static final EntityDataAccessor<Integer> LIFE = SynchedEntityData.defineId(StormBoltEntity.class, EntityDataSerializers.INT);

    private float pulseDamage;

    /// Server ticks between damage pulses.
    public static final int PULSE = 10;

    public StormBoltEntity(EntityType<? extends StormBoltEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Spawns a bolt held at {@code at}, dying at {@code life}, carrying {@code pulseDamage} per pulse. */
    public static StormBoltEntity create(
            Level level, Entity caster, Vec3 at, Entity target, int life, float pulseDamage) {
        StormBoltEntity e = new StormBoltEntity(ModEntities.STORM_BOLT.get(), level);
        e.moveTo(at.x, at.y, at.z, 0, 0);
        e.entityData.set(CASTER, caster.getId());
        e.entityData.set(TARGET, target == null ? -1 : target.getId());
        e.entityData.set(LIFE, life);
        e.pulseDamage = pulseDamage;
        return e;
    }

    /** The tick count at which this bolt expires. */
    public int life() {
        return entityData.get(LIFE);
    }

    /** The hammer this bolt carries. */
    public Weapon weapon() {
        return entityData.get(MJOLNIR) ? Weapon.MJOLNIR : Weapon.STORMBREAKER;
    }

    /** Carries the weapon (and its overcharged flag) the bolt renders as, synced to every tracker. */
    public void setWeapon(Weapon w, boolean overcharged) {
        entityData.set(MJOLNIR, w == Weapon.MJOLNIR);
        entityData.set(OVER, overcharged);
    }

    /** Whether this bolt's weapon is overcharged. */
    public boolean overcharged() {
        return entityData.get(OVER);
    }

    /** Whether the bolt has been let go and is fading out. */
    public boolean fading() {
        return entityData.get(FADING);
    }

    /** Extends the bolt's life while the hold goes on; a fading bolt is left to finish. */
    public void renew() {
        // The life is counted from the current tick: renewing at tick 40 sets it to 56 (40 + 6
        // grace + 10 fade). A fading bolt keeps its shorter life.
        if (!fading()) entityData.set(LIFE, tickCount + GRACE + FADE);
    }

    /** The hold was released: fade out over {@link #FADE} ticks rather than vanishing. */
    public void letGo() {
        if (!fading()) {
            entityData.set(FADING, true);
            // Calling this a second time does nothing, so the fade is never extended.
            entityData.set(LIFE, tickCount + FADE);
        }
    }

    /** The entity that cast this bolt, if still present. */
    public Entity caster() {
        return level().getEntity(entityData.get(CASTER));
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;

        Entity caster = caster();
        // The bolt ends on expiry, or once the caster is gone, dead, not a player, or no longer
        // wielding. This runs before any damage, so a dropped hold deals nothing more.
        if (tickCount > life() || !(caster instanceof Player p) || !p.isAlive() || !StormBolts.wielding(p)) {
            discard();
            return;
        }
        // follow the caster's aim from the eye and track the aimed target
        StormBolts.Aim aim = StormBolts.aim(p, p.getEyePosition(), p.getLookAngle());
        setPos(aim.point().x, aim.point().y, aim.point().z);
        // The target id is synced every tick so the client draws the beam to the body currently
        // aimed at, or to nothing when it is -1.
        entityData.set(TARGET, aim.target() == null ? -1 : aim.target().getId());

        Vec3 a = aim.point();
        LivingEntity l = aim.target();
        // periodic pulse on the aimed body plus a lesser one on bodies along the beam;
        // a fading bolt deals nothing new
        if (tickCount % PULSE == 0 && tickCount > 0 && !fading()) {
            if (l != null && !Electric.immune(l)) {
                // Clearing invulnerability frames lets every pulse land even when other damage
                // came just before.
                l.invulnerableTime = 0;
                Electric.bolt(l, damageSources().indirectMagic(p, p), pulseDamage);
                l.igniteForSeconds(2);
                level()
                        .playSound(
                                null,
                                l.getX(),
                                l.getY(),
                                l.getZ(),
                                ModSounds.LIGHTNING_CRACKLE.get(),
                                SoundSource.PLAYERS,
                                0.8f,
                                1.4f);
                level()
                        .playSound(
                                null,
                                l.getX(),
                                l.getY(),
                                l.getZ(),
                                ModSounds.STORM_BOLT.get(),
                                SoundSource.PLAYERS,
                                1.6f,
                                1.0f + random.nextFloat() * 0.15f);
            }
            // bodies within BEAM_REACH of the segment from just below the eye to the end point take 60%
            if (!aim.parried()) {
                Vec3 origin = p.getEyePosition().add(0, -0.4, 0);
                AABB beam = new AABB(origin, a).inflate(BEAM_REACH);
                for (LivingEntity o : level()
                        .getEntitiesOfClass(
                                LivingEntity.class,
                                beam,
                                e -> e != p
                                        && e != l
                                        && e.isAlive()
                                        && !e.isSpectator()
                                        && !Electric.immune(e)
                                        && !(e instanceof OwnableEntity pet && p.getUUID().equals(pet.getOwnerUUID())))) {
                    // The box test is coarse; only bodies whose centre lies within 1.3 plus half
                    // their width of the beam line are hit.
                    if (distanceToSegment(o.position().add(0, o.getBbHeight() * 0.5, 0), origin, a)
                            > BEAM_REACH + o.getBbWidth() * 0.5) continue;
                    o.invulnerableTime = 0;
                    Electric.bolt(o, damageSources().indirectMagic(p, p), pulseDamage * 0.6f);
                    if (level() instanceof ServerLevel sl) {
                        sl.sendParticles(
                                ParticleTypes.ELECTRIC_SPARK,
                                o.getX(),
                                o.getY() + o.getBbHeight() * 0.5,
                                o.getZ(),
                                8,
                                0.3,
                                0.4,
                                0.3,
                                0.25);
                    }
                }
            }
        }
        // a parried beam sparks at its end point
        if (aim.parried() && tickCount % 4 == 0 && level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY(), getZ(), 6, 0.15, 0.15, 0.15, 0.35);
            sl.sendParticles(
                    new DustParticleOptions(new Vector3f(0.35f, 0.65f, 1.00f), 1.0f),
                    getX(), getY(), getZ(), 4, 0.2, 0.2, 0.2, 0);
        }
        // subtle ambient crackle about the end point while the hold lasts
        if (tickCount % 3 == 0 && level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY(), getZ(), 4, 0.2, 0.2, 0.2, 0.2);
        }
    }

    /** Distance from {@code q} to the segment {@code a→b} — how close the arc passes to a body. */
    static double distanceToSegment(Vec3 q, Vec3 a, Vec3 b) {
        Vec3 d = b.subtract(a);
        double len2 = d.lengthSqr();
        // A beam of near-zero length is treated as a point at a, which avoids dividing by zero. t
        // is clamped to 0..1 so the nearest point stays on the segment.
        double t = len2 < 1e-6 ? 0 : Mth.clamp(q.subtract(a).dot(d) / len2, 0, 1);
        return q.distanceTo(a.add(d.scale(t)));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(CASTER, -1);
        builder.define(TARGET, -1);
        // The default life of 60 ticks applies only until create sets its own value.
        builder.define(LIFE, 60);
        builder.define(MJOLNIR, false);
        builder.define(OVER, false);
        builder.define(FADING, false);
    }

    @Override
    public boolean shouldBeSaved() {
        return false; // transient FX entity — never persist it
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Returning false makes the bolt immune to all damage, so it cannot be destroyed by the
        // beam or by splash effects.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    /** The beam can reach far from this entity, so widen the culling box. */
    @Override
    public AABB getBoundingBoxForCulling() {
        return getBoundingBox().inflate(30);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The 96-block limit matches the radius that storm effects are sent within.
        return distance < 96 * 96;
    }
}
