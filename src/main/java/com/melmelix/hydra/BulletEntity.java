package com.melmelix.hydra;

import com.melmelix.guns.GunItem;
import com.melmelix.ironman.suitfx.weapons.WeaponDamage;
import com.melmelix.registry.ModEntities;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A Hydra round. Not a vanilla projectile: no gravity, no physics, and it
 * travels by a per-tick velocity held in synced data.
 *
 * There are three kinds: the pistol and the rifle hit a single target; the
 * laser bursts where it lands, hurting and knocking back everything nearby.
 * Barrier blocks do not stop any of them.
 */
public class BulletEntity extends Entity {

    public static final int PISTOL = 0;
    public static final int RIFLE = 1;
    public static final int LASER = 2;

    /** Extra wear a laser burst puts on a shield that blocks it. The pistol and
     *  the rifle do not wear it at all. */
    public static final int LASER_SHIELD_WEAR = 12;

    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(BulletEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Vector3f> VEL =
            SynchedEntityData.defineId(BulletEntity.class, EntityDataSerializers.VECTOR3);

    /** Who fired it. */
    private UUID owner;
    private float damage;
    /** Fired by a {@link net.minecraft.world.entity.player.Player}: it only hits
     *  what the player may target, and its damage credits the player. */
    private boolean byPlayer;
    /**
     * Lifetime cap, in ticks. -1 falls back to the per-kind default (60 / 40). A
     * player shot is sized from the actual range instead.
     */
    private int life = -1;

    public BulletEntity(EntityType<? extends BulletEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static BulletEntity fire(LivingEntity from, Vec3 start, Vec3 at,
                                    int kind, float damage, double speed, double spread) {
        BulletEntity b = new BulletEntity(ModEntities.BULLET.get(), from.level());
        Vec3 dir = at.subtract(start).normalize();
        RandomSource r = from.getRandom();
        // Spread nudges each axis by up to plus or minus spread * 0.05 before renormalizing, so
        // spread 0 keeps the exact aim and the speed is unchanged.
        dir = dir.add((r.nextDouble() - 0.5) * spread * 0.1,
                (r.nextDouble() - 0.5) * spread * 0.1,
                (r.nextDouble() - 0.5) * spread * 0.1).normalize();

        b.moveTo(start.x, start.y, start.z, 0, 0);
        b.owner = from.getUUID();
        b.damage = damage;
        b.entityData.set(KIND, kind);
        b.entityData.set(VEL, dir.scale(speed).toVector3f());
        from.level().addFreshEntity(b);

        // Firing report, different for each kind; the pitch varies per shot.
        float pitch = 0.9f + r.nextFloat() * 0.2f;
        switch (kind) {
            case PISTOL -> {
                from.level().playSound(null, start.x, start.y, start.z,
                        SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.HOSTILE, 1.4f, 1.5f * pitch);
                from.level().playSound(null, start.x, start.y, start.z,
                        SoundEvents.CROSSBOW_SHOOT, SoundSource.HOSTILE, 1.0f, 0.6f * pitch);
            }
            case RIFLE -> from.level().playSound(null, start.x, start.y, start.z,
                    SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.HOSTILE, 1.2f, 1.8f * pitch);
            default -> {
                from.level().playSound(null, start.x, start.y, start.z,
                        SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 1.1f, 1.8f * pitch);
                from.level().playSound(null, start.x, start.y, start.z,
                        SoundEvents.BEACON_ACTIVATE, SoundSource.HOSTILE, 1.4f, 1.6f);
            }
        }
        return b;
    }

    /**
     * A shot fired by a player. The caller names its own direction, no spread
     * is added and no sound is played. The bullet credits the player and only
     * hits what the player may harm.
     */
    public static BulletEntity shoot(Player from, Vec3 start, Vec3 dir,
                                     int kind, float damage, double speed, double range) {
        BulletEntity b = new BulletEntity(ModEntities.BULLET.get(), from.level());
        b.moveTo(start.x, start.y, start.z, 0, 0);
        b.owner = from.getUUID();
        b.damage = damage;
        b.byPlayer = true;
        // Just long enough to cover the range, so a miss ends about where the
        // shooter aimed.
        b.life = Math.max(1, (int) Math.ceil(range / speed));
        b.entityData.set(KIND, kind);
        b.entityData.set(VEL, dir.normalize().scale(speed).toVector3f());
        from.level().addFreshEntity(b);
        return b;
    }

    public int kind() {
        return this.entityData.get(KIND);
    }

    /** The per-tick velocity, from synced data. */
    public Vec3 velocity() {
        Vector3f v = this.entityData.get(VEL);
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * Reports the synced velocity as the entity's motion, so motion-based code sees the bullet's
     * real per-tick step.
     */
    @Override
    public Vec3 getDeltaMovement() {
        return velocity();
    }

    public UUID ownerId() {
        return owner;
    }

    /**
     * A block trace that treats barrier blocks as empty, so bullets pass
     * through them.
     */
    public static net.minecraft.world.level.ClipContext pastBarriers(Vec3 from, Vec3 to, Entity by) {
        return new net.minecraft.world.level.ClipContext(from, to,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, by) {
            @Override
            public net.minecraft.world.phys.shapes.VoxelShape getBlockShape(
                    net.minecraft.world.level.block.state.BlockState s,
                    net.minecraft.world.level.BlockGetter level, BlockPos at) {
                // Only barriers lose their shape; every other block keeps its normal collision
                // shape, and fluids are ignored.
                return s.is(net.minecraft.world.level.block.Blocks.BARRIER)
                        ? net.minecraft.world.phys.shapes.Shapes.empty()
                        : super.getBlockShape(s, level, at);
            }
        };
    }
    /** Hydra soldiers are spared by the Hydra's own fire. */
    public static boolean hydra(Entity e) { return e instanceof HydraSoldierEntity; }

    @Override
    public void tick() {
        super.tick();
        Vec3 v = velocity();
        Vec3 from = position();
        Vec3 to = from.add(v);

        // The client only moves the bullet; hits are decided on the server.
        if (level().isClientSide) {
            if (kind() == LASER) {
                // One dust particle per tick along a laser's path.
                level().addParticle(new DustParticleOptions(new Vector3f(0.4f, 0.8f, 1f), 1.6f),
                        getX(), getY(), getZ(), 0, 0, 0);
            }
            setPos(to);
            return;
        }

        // Server lifetime check. A positive life wins; otherwise a laser lasts 60 ticks and the
        // others 40, and the bullet is discarded on the first tick past that.
        if (tickCount > (life > 0 ? life : (kind() == LASER ? 60 : 40))) { discard(); return; }

        ServerLevel level = (ServerLevel) level();
        // A player's bullet ends once its shooter is gone.
        Player shooter = byPlayer && owner != null ? level.getPlayerByUUID(owner) : null;
        // A player's bullet never falls back to mob rules; once the shooter is offline it simply
        // vanishes.
        if (byPlayer && shooter == null) { discard(); return; }

        // Living entities along this tick's path, except the owner. A player's
        // shot only hits what SuitWeapons lets the player target; any other
        // shot passes Hydra soldiers by. Hit boxes are inflated, the laser's
        // more than the others.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(from, to).inflate(kind() == LASER ? 0.8 : 0.4),
                e -> e.isAlive()
                        && !e.getUUID().equals(owner)
                        && (shooter != null
                            ? com.melmelix.ironman.suitfx.weapons.SuitWeapons.target(shooter, e)
                            : !hydra(e)))) {
            AABB box = e.getBoundingBox().inflate(kind() == LASER ? 0.6 : 0.25);
            // The query box only narrows the candidates; an entity counts as hit only if this
            // tick's segment actually crosses its own, slightly inflated box.
            if (box.clip(from, to).isEmpty()) continue;
            // Stop just short of where the path enters the box.
            Vec3 in = box.clip(from, to).orElse(from);
            // Backing off 0.3 along the path keeps the impact effects outside the victim's box.
            // The first entity in query order is taken, which need not be the nearest.
            setPos(in.subtract(v.normalize().scale(0.3)));
            strike(level, e);
            return;
        }
        // Entities are tested before blocks, so a target just in front of a wall is still hit on
        // the tick the bullet reaches the wall.
        var hit = level.clip(pastBarriers(from, to, this));
        if (hit.getType() != HitResult.Type.MISS) {
            setPos(hit.getLocation());
            strike(level, null);
            return;
        }
        setPos(to);
    }

    private void strike(ServerLevel level, LivingEntity hit) {
        // The owner may have despawned; the damage then has no attacker, and for a player's bullet
        // it falls back to the mob projectile source.
        Entity src = owner == null ? null : level.getEntity(owner);
        DamageSource ds = byPlayer && src != null
                ? com.melmelix.power.ModDamage.source(level,
                        kind() == PISTOL ? WeaponDamage.BULLET : GunItem.HYDRA_BOLT, this, src)
                : damageSources().mobProjectile(this, src instanceof LivingEntity l ? l : null);
        if (kind() == LASER) {
            // The laser bursts: the one hit takes the full damage, everyone
            // else nearby that the shot may hit takes 60% of it.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().inflate(2.2), e -> e.isAlive()
                            && !e.getUUID().equals(owner)
                            && (byPlayer && src instanceof Player p
                                ? com.melmelix.ironman.suitfx.weapons.SuitWeapons.target(p, e)
                                : !hydra(e)))) {
                // Cleared so a victim just hurt by another hit still takes this one; the laser
                // hits several entities in the same tick.
                e.invulnerableTime = 0;
                // A blocking shield takes extra wear and stops the knockback.
                boolean blocked = shielded(e, ds, e == hit ? damage : damage * 0.6f, LASER_SHIELD_WEAR);
                if (!blocked) {
                    // Knocked away from the impact and up into the air.
                    Vec3 push = e.position().subtract(position()).normalize();
                    e.setDeltaMovement(e.getDeltaMovement().add(push.x * 0.9, 0.45, push.z * 0.9));
                    // Marks the velocity change so the server sends it to the client; without it
                    // the knockback would not show.
                    e.hurtMarked = true;
                }
            }
            level.sendParticles(new DustParticleOptions(new Vector3f(0.4f, 0.8f, 1f), 2.4f),
                    getX(), getY(), getZ(), 40, 0.7, 0.7, 0.7, 0);
            // Flash and explosion at the impact.
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.FLASH,
                    getX(), getY(), getZ(), 1, 0, 0, 0, 0);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                    getX(), getY(), getZ(), 1, 0, 0, 0, 0);
            level.playSound(null, getX(), getY(), getZ(),
                    net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.4f, 1.4f);
        } else {
            if (hit != null) {
                hit.invulnerableTime = 0;
                // The pistol and the rifle pass zero wear, so a blocking shield takes only the
                // normal blocking wear.
                shielded(hit, ds, damage, 0);
            }
            level.sendParticles(kind() == RIFLE
                            ? new DustParticleOptions(new Vector3f(0.4f, 0.8f, 1f), 1.0f)
                            : ParticleTypes.CRIT,
                    getX(), getY(), getZ(), 6, 0.1, 0.1, 0.1, 0.1);
        }
        discard();
    }

    /**
     * Hurts the victim and returns whether the hit was blocked. When it was,
     * and {@code wear} is positive, the item being used takes that much wear.
     */
    public static boolean shielded(LivingEntity victim, DamageSource ds, float amount, int wear) {
        // Checked before hurt(), because hurt() can itself change whether the item is still in
        // use.
        boolean blocked = victim.isDamageSourceBlocked(ds);
        victim.hurt(ds, amount);
        // Wear applies only while an item is still in use after the hit, and always to the hand
        // that is using it.
        if (blocked && wear > 0 && victim.isUsingItem() && !victim.getUseItem().isEmpty()) {
            victim.getUseItem().hurtAndBreak(wear, victim,
                    net.minecraft.world.entity.LivingEntity.getSlotForHand(victim.getUsedItemHand()));
        }
        return blocked;
    }

    /**
     * Ends the bullet with a small crit puff and no damage. This does nothing on the client or
     * once the bullet is removed.
     */
    public void burstHere() {
        if (level() instanceof ServerLevel level && !isRemoved()) {
            level.sendParticles(ParticleTypes.CRIT, getX(), getY(), getZ(),
                    6, 0.1, 0.1, 0.1, 0.1);
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(KIND, 0);
        builder.define(VEL, new Vector3f());
    }

    @Override
    public boolean shouldBeSaved() {
        // Bullets are short-lived and never written to disk, so the empty save hooks below are
        // enough.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Bullets can't be hurt, so other shots and explosions never destroy them in flight.
        return false;
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Drawn out to 96 blocks, which is farther than the default for a small entity.
        return distance < 96 * 96;
    }
}
