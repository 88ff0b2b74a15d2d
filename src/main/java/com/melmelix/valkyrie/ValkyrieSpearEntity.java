package com.melmelix.valkyrie;

import com.melmelix.registry.ModEntities;
import com.melmelix.registry.ModItems;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A thrown valkyrie spear. Thrown by a player it flies like a trident and can be picked up
 * again. Thrown by a {@link ValkyrieEntity} it comes back to her hand once it has struck or
 * stuck ({@link ValkyrieEntity#catchSpear}); a practice throw at the targets harms no one.
 */
public class ValkyrieSpearEntity extends AbstractArrow {

    /** Damage of a spear at full speed, the same as a trident's. */
    private static final double DAMAGE = 8.0;
    /** Ticks a valkyrie's spear stays stuck before it returns to her. */
    private static final int STUCK = 20;

    private boolean practice;

    /** Entity-type registry ctor. */
    public ValkyrieSpearEntity(EntityType<? extends ValkyrieSpearEntity> type, Level level) {
        super(type, level);
        setBaseDamage(DAMAGE);
    }

    /** Server ctor: {@code owner} throws {@code stack}, which is what picking it up gives back. */
    public ValkyrieSpearEntity(Level level, LivingEntity owner, ItemStack stack) {
        super(ModEntities.VALKYRIE_SPEAR.get(), owner, level, stack.copyWithCount(1), stack);
        setBaseDamage(DAMAGE);
    }

    /** A valkyrie throws her spear at {@code at}; it never lies around to be picked up. */
    public static void throwAt(ValkyrieEntity valkyrie, Vec3 at, boolean practice) {
        ValkyrieSpearEntity spear = new ValkyrieSpearEntity(valkyrie.level(), valkyrie,
                new ItemStack(ModItems.VALKYRIE_SPEAR.get()));
        spear.pickup = Pickup.DISALLOWED;
        spear.practice = practice;
        Vec3 from = valkyrie.getEyePosition().subtract(0, 0.2, 0);
        spear.setPos(from);
        double dx = at.x - from.x, dy = at.y - from.y, dz = at.z - from.z;
        double flat = Math.sqrt(dx * dx + dz * dz);
        // A little lift for the drop over the distance.
        spear.shoot(dx, dy + flat * 0.07, dz, 2.4f, practice ? 0.5f : 1.5f);
        valkyrie.level().addFreshEntity(spear);
    }

    @Override
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        super.shoot(x, y, z, velocity, inaccuracy);
        // Hit damage grows with speed, so full damage falls at the throw's own speed.
        setBaseDamage(DAMAGE / velocity);
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(ModItems.VALKYRIE_SPEAR.get());
    }

    @Override
    protected boolean canHitEntity(Entity e) {
        // A practice throw only strikes the targets, never anyone standing by.
        return !practice && super.canHitEntity(e);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        boolean removed = isRemoved();
        super.onHitEntity(result);
        if (level().isClientSide || removed) return;
        if (getOwner() instanceof ValkyrieEntity v) {
            v.catchSpear();
            discard();
        } else if (isRemoved() && pickup == Pickup.ALLOWED) {
            // The spear is used up on a hit; leave it lying to be picked up again.
            level().addFreshEntity(new ItemEntity(level(), getX(), getY(), getZ(), getPickupItem()));
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) return;
        if (getOwner() instanceof ValkyrieEntity) {
            // Hers comes back once it has stuck a moment, or after a long flight.
            if (inGroundTime > STUCK || tickCount > 200) comeBack();
        } else if (pickup == Pickup.DISALLOWED && (inGroundTime > 80 || tickCount > 400)) {
            // A spear nobody may pick up does not stay lying around.
            discard();
        }
    }

    /** Back into the valkyrie's hand, if she threw it. */
    private void comeBack() {
        if (isRemoved()) return;
        if (getOwner() instanceof ValkyrieEntity v) {
            v.catchSpear();
            discard();
        }
    }
}
