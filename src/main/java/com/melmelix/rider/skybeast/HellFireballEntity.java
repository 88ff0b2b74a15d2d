package com.melmelix.rider.skybeast;

import com.melmelix.rider.zarathos.ZarathosPalette;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.AbstractHurtingProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The hellfire ball the ridden Sky Beast spits. It flies at its launch speed, bursts on whatever it hits
 * or when its life runs out, and leaves the blast itself to {@link SkyBeast#blast}.
 */
public class HellFireballEntity extends AbstractHurtingProjectile {

    /** Ticks before the fireball bursts mid-air (it doesn't travel forever). */
    public static final int LIFE = 70;

    /**
     * Counts server ticks only; the client branch of tick never advances it.
     */
    private int life;

    public HellFireballEntity(EntityType<? extends HellFireballEntity> type, Level level) {
        super(type, level);
        // No thrust is added each tick, and with getInertia at 1.0 the ball keeps its launch
        // velocity in open air.
        this.accelerationPower = 0.0D; // it moves only at the speed it's launched
    }

    /** Spawns a fireball owned by the shooter at the given point and velocity. */
    public static HellFireballEntity spit(ServerPlayer shooter, Vec3 from, Vec3 velocity) {
        HellFireballEntity f = new HellFireballEntity(SkyBeastRegistry.FIREBALL.get(), shooter.level());
        f.setOwner(shooter);
        // Spawns half a block below the given point, facing the way the shooter looks.
        f.moveTo(from.x, from.y - 0.5D, from.z, shooter.getYRot(), shooter.getXRot());
        f.setDeltaMovement(velocity);
        shooter.level().addFreshEntity(f);
        return f;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            // A tail of flame and smoke trailing behind the ball.
            Vec3 v = getDeltaMovement();
            for (int i = 0; i < 2; i++) {
                // Pass 0 puts a flame at the ball; pass 1 puts smoke half a tick's travel behind
                // it. Both drift back against the flight at 5% of its speed.
                level().addParticle(i == 0 ? ZarathosPalette.particle(getOwner(), ParticleTypes.FLAME) : ParticleTypes.SMOKE, true,
                        getX() - v.x * 0.5D * i + (random.nextDouble() - 0.5D) * 0.5D,
                        getY() + 0.5D + (random.nextDouble() - 0.5D) * 0.5D,
                        getZ() - v.z * 0.5D * i + (random.nextDouble() - 0.5D) * 0.5D,
                        -v.x * 0.05D, 0.02D, -v.z * 0.05D);
            }
        } else if (++life > LIFE) {
            // The burst point is raised 0.5 to sit where the trail is drawn (getY() + 0.5).
            burst(position().add(0, 0.5D, 0));
        }
    }

    /** Detonate on whatever it hits. */
    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (!level().isClientSide) burst(result.getLocation()); // burst() self-guards so it only fires once
    }

    /**
     * Single-shot detonation so onHit and the life timeout can't both fire the blast. If the projectile
     * has already been removed, this call is a no-op.
     */
    private void burst(Vec3 at) {
        // onHit and the life timeout can land in the same tick; this guard lets only the first
        // call blast.
        if (isRemoved()) return;
        // With no owner, or an owner that isn't a ServerPlayer, there is no blast, but the ball is
        // still discarded.
        if (level() instanceof ServerLevel sl && getOwner() instanceof ServerPlayer owner) {
            SkyBeast.blast(sl, owner, at, getDeltaMovement());
        }
        discard();
    }

    /** Never hits the shooter, their mount or rider, nor another fireball. */
    @Override
    protected boolean canHitEntity(Entity target) {
        Entity owner = getOwner();
        if (target instanceof HellFireballEntity) return false;
        if (target == owner) return false;
        // Skips the beast the owner sits on, and anything riding the owner.
        if (owner != null && (target == owner.getVehicle() || target.getVehicle() == owner)) return false;
        return super.canHitEntity(target);
    }

    // ---- it's a fireball shot, not a grenade ----
    protected boolean shouldBurn() { return false; }
    protected ParticleOptions getTrailParticle() { return null; } // no vanilla trail while flying
    protected float getInertia() { return 1.0F; }          // hold its line, no drag
    /**
     * In liquid the ball loses 10% of its speed per tick.
     */
    protected float getLiquidInertia() { return 0.9F; }
    @Override public boolean isPickable() { return false; }
    @Override public boolean hurt(DamageSource source, float amount) { return false; } // untouchable by blows
    /**
     * Render cutoff is 192 blocks, compared squared.
     */
    public boolean shouldRenderAtSqrDistance(double d) { return d < 192D * 192D; }
    public float getLightLevelDependentMagicValue() { return 1.0F; } // self-lit
}
