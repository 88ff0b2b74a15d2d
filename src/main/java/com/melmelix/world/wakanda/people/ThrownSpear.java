package com.melmelix.world.wakanda.people;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A spear in flight. A thrown spear can never be picked up, passes through citizens, and is
 * removed once it has been stuck in the ground for a while or has flown too long, so stuck
 * spears don't pile up.
 */
public class ThrownSpear extends AbstractArrow {

    /** Entity-type registry ctor. */
    public ThrownSpear(EntityType<? extends ThrownSpear> type, Level level) {
        super(type, level);
        // The entity-type ctor also disallows pickup, so spears loaded from a save or made on the
        // client cannot be collected either.
        this.pickup = Pickup.DISALLOWED;
    }

    /** Server ctor: thrown by {@code owner}. */
    public ThrownSpear(Level level, LivingEntity owner) {
        super(PeopleRegistry.SPEAR.get(), owner, level,
                new ItemStack(PeopleRegistry.SPEAR_ITEM.get()), null);
        this.pickup = Pickup.DISALLOWED;
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(PeopleRegistry.SPEAR_ITEM.get());
    }

    /** Friendly fire off — the spear passes citizens by. */
    @Override
    protected boolean canHitEntity(Entity e) {
        // The citizen check runs first, so citizens are excluded whatever the parent allows.
        return !(e instanceof CitizenEntity) && super.canHitEntity(e);
    }

    @Override
    public void tick() {
        super.tick();
        // Stuck in the ground for a while, or flying too long: remove it.
        if (!level().isClientSide && (inGroundTime > 80 || tickCount > 400)) {
            discard();
        }
    }
}
