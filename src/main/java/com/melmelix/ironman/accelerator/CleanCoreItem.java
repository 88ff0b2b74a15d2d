package com.melmelix.ironman.accelerator;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The Clean Core: the new element made in the particle accelerator, seated in the advanced arc
 * reactor on the workbench.
 */
public class CleanCoreItem extends Item {
    public CleanCoreItem(Item.Properties properties) {
        super(properties);
    }

    /** It glows like an enchanted item. */
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
