package com.melmelix.rider.moves.kit2;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The hellfire shotgun: manifested for its owner while the move runs or is
 * holstered (see {@link HellShotgun}); the clicks that fire it go through
 * {@link Kit2Net}. Anywhere else it burns away and never survives as an item
 * in the world.
 */
public class HellShotgunItem extends Item {

    public HellShotgunItem(Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Server side: burns away once it may no longer be kept; nothing is dropped.
        if (level instanceof ServerLevel && !HellShotgun.keep(stack, entity)) {
            stack.setCount(0);
        }
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        // A dropped one is gone at once.
        if (!entity.level().isClientSide) {
            entity.discard();
        }
        return true;
    }
}
