package com.melmelix.kolkata.hunt;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The electric gauntlets from the gloves room ({@link GlovesRoom}). Using them near the beast is
 * handled by BeastHunt, which starts the duel.
 */
public class ElectricGauntletsItem extends Item {

    public ElectricGauntletsItem(Properties properties) {
        super(properties);
    }

    /** Always shimmers, so the pair stands out in the hand. */
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
