// Stand-in for the host's AbstractHurtingProjectile: only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class AbstractHurtingProjectile extends Projectile {
    public double accelerationPower = 0.1;

    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    public AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner, Vec3 movement, Level level) {
        this(type, level);
        moveTo(owner.getX(), owner.getY(), owner.getZ(), owner.getYRot(), owner.getXRot());
        setOwner(owner);
        setDeltaMovement(movement.normalize().scale(accelerationPower));
    }

    protected float getInertia() {
        return 0.95F;
    }

    @Override
    public void tick() {
        super.tick();
        stepAndHit();
        Vec3 v = getDeltaMovement();
        // Inertia is the same in water here, while the game slows these projectiles more inside
        // liquid.
        setDeltaMovement(v.add(v.normalize().scale(accelerationPower)).scale(getInertia()));
    }
}
