package com.melmelix.pointbreak.jotun;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** A thrown jotun-ice spear or trickster dagger. */
public class IceShardEntity extends ThrowableItemProjectile {

    private static final Vector3f GREEN = new Vector3f(0.35F, 0.95F, 0.45F);

    public IceShardEntity(EntityType<? extends IceShardEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected Item getDefaultItem() {
        return JotunRegistry.ICE_SPEAR.get();
    }

    /** Daggers fall lighter than ice spears. */
    public boolean dagger() {
        return getItem().is(JotunRegistry.DAGGER.get());
    }

    @Override
    protected double getDefaultGravity() {
        // Gravity also enters the aim drop in launch, so changing these values changes the aim.
        return dagger() ? 0.008 : 0.014;
    }

    /** A jotun spear thrown by a frost giant at its target. */
    public static void throwSpear(FrostGiantEntity giant, LivingEntity target) {
        // From the giant's throwing hand, scaled to his size.
        double yaw = Math.toRadians(giant.yBodyRot);
        double s = giant.getScale();
        // The offset is perpendicular to the body facing along x and z and raised 3.1 blocks, all
        // multiplied by the giant's scale, so scale 2 puts the hand 6.2 blocks up.
        Vec3 hand = giant.position().add(-Math.cos(yaw) * 0.9 * s, 3.1 * s, -Math.sin(yaw) * 0.9 * s);
        launch(giant.level(), giant, new ItemStack(JotunRegistry.ICE_SPEAR.get()),
            hand, target, 1.45F, 3.0F);
        giant.playSound(SoundEvents.TRIDENT_THROW.value(), 1.2F, 0.6F);
    }

    /**
     * An ice spear launched from the given head position at the target, turned
     * sideways by {@code spread} degrees.
     */
    public static void throwRime(LivingEntity from, Vec3 head,
            LivingEntity target, float spread) {
        IceShardEntity e = launch(from.level(), from,
            new ItemStack(JotunRegistry.ICE_SPEAR.get()), head, target, 1.7F, 1.0F);
        // Fan the volley: rotate the arc's horizontal travel so the spears bracket
        // the target instead of falling all in one patch.
        if (e != null && spread != 0.0F) {
            Vec3 v = e.getDeltaMovement();
            double a = Math.toRadians(spread);
            double c = Math.cos(a);
            double sn = Math.sin(a);
            // Standard rotation about the vertical axis: horizontal speed is kept and vertical
            // speed is untouched, e.g. 10 degrees keeps the length of (x, z) and turns it.
            e.setDeltaMovement(v.x * c - v.z * sn, v.y,
                v.x * sn + v.z * c);
        }
    }

    /** A dagger thrown from just below the thrower's eyes. */
    public static void throwDagger(LivingEntity from, LivingEntity target, float spread) {
        Vec3 hand = from.getEyePosition().subtract(0.0, 0.3, 0.0);
        IceShardEntity e = launch(from.level(), from, new ItemStack(JotunRegistry.DAGGER.get()),
            hand, target, 1.9F, 0.5F);
        // Fan the flurry: rotate each dagger's horizontal travel a few degrees apart.
        if (e != null && spread != 0.0F) {
            Vec3 v = e.getDeltaMovement();
            double a = Math.toRadians(spread);
            double c = Math.cos(a);
            double sn = Math.sin(a);
            e.setDeltaMovement(v.x * c - v.z * sn, v.y, v.x * sn + v.z * c);
        }
    }

    /** Spawn and aim a projectile with lead and arc; returns null on the client. */
    private static IceShardEntity launch(Level level, Entity owner, ItemStack item, Vec3 from,
            LivingEntity target, float speed, float inaccuracy) {
        // Entities are spawned only on the server, so callers must handle a null result.
        if (level.isClientSide) return null;
        IceShardEntity e = new IceShardEntity(JotunRegistry.SHARD.get(), level);
        // The item must be set before getDefaultGravity is read below, since dagger() checks it.
        e.setItem(item);
        e.setOwner(owner);
        e.setPos(from.x, from.y, from.z);
        // Lead the target by most of the estimated flight time, then aim higher
        // to make up for the gravity drop over that time.
        Vec3 aim = target.position().add(0, target.getBbHeight() * 0.55, 0);
        double dist = aim.distanceTo(from);
        // Flight time is estimated as straight-line distance over launch speed, e.g. 29 blocks at
        // 1.45 per tick gives t = 20 ticks; drag and the arc are ignored.
        double t = dist / speed;
        // Leads only horizontally and by 80% of t, so a target moving 0.2 per tick sideways over t
        // = 20 shifts the aim by 3.2 blocks.
        aim = aim.add(target.getDeltaMovement().multiply(t * 0.8, 0, t * 0.8));
        Vec3 d = aim.subtract(from);
        // Drop is half g t squared: an ice spear with gravity 0.014 and t = 20 adds 0.5 * 0.014 *
        // 400 = 2.8 to the vertical aim.
        double drop = 0.5 * e.getDefaultGravity() * t * t;
        // The raised vector only sets direction; shoot rescales it to the given speed and adds
        // random inaccuracy.
        e.shoot(d.x, d.y + drop, d.z, speed, inaccuracy);
        level.addFreshEntity(e);
        return e;
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        if (!super.canHitEntity(entity)) return false;
        // Daggers strike frost giants and beasts; ice spears strike players
        // (not in creative or spectator) and tricksters.
        if (dagger()) return entity instanceof FrostGiantEntity || entity instanceof FrostBeastEntity;
        // Ice spears pass through every other entity, including frost giants and beasts.
        return (entity instanceof Player p
            && !p.isCreative() && !p.isSpectator())
            || entity instanceof TricksterEntity;
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        Entity owner = getOwner();
        if (result.getEntity() instanceof LivingEntity target) {
            float dmg = dagger() ? 6.0F : 9.0F;
            // Chill is applied only when hurt reports the damage landed, so blocked or
            // invulnerable targets are not chilled.
            if (target.hurt(damageSources().mobProjectile(this,
                    owner instanceof LivingEntity l ? l : null), dmg)) {
                // A dagger only stings; an ice spear also chills.
                if (!dagger()) FrostGiantEntity.chill(target, 40);
            }
        }
        // The shard is removed after any entity hit, even one that took no damage.
        burst();
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        burst();
        discard();
    }

    private void burst() {
        // Particles and sounds are sent from the server to nearby clients; on the client this does
        // nothing.
        if (!(level() instanceof ServerLevel level)) return;
        if (dagger()) {
            // A dagger shatters into green glitter.
            level.sendParticles(new DustParticleOptions(GREEN, 0.8F), getX(), getY(), getZ(),
                8, 0.15, 0.15, 0.15, 0.02);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.TRIDENT_HIT,
                SoundSource.NEUTRAL, 0.5F, 1.6F);
        } else {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.PACKED_ICE.defaultBlockState()), getX(), getY(), getZ(),
                16, 0.2, 0.2, 0.2, 0.1);
            level.playSound(null, getX(), getY(), getZ(), SoundEvents.GLASS_BREAK,
                SoundSource.HOSTILE, 0.8F, 0.9F);
        }
    }

    @Override
    public void tick() {
        super.tick();
        // The first tick is skipped so the trail does not start at the spawn point.
        if (level().isClientSide && tickCount > 1) {
            // Daggers trail green dust; ice spears trail snowflakes.
            if (dagger()) {
                level().addParticle(new DustParticleOptions(GREEN, 0.6F),
                    getX(), getY(), getZ(), 0, 0, 0);
            } else {
                level().addParticle(ParticleTypes.SNOWFLAKE, getX(), getY(), getZ(), 0, 0, 0);
            }
        } else if (!level().isClientSide && tickCount > 100) {
            // Only the server despawns; clients follow the removal.
            discard(); // shards despawn after 100 ticks
        }
    }

    /** Shards are never saved with the world. */
    @Override
    public boolean shouldBeSaved() {
        return false;
    }
}
