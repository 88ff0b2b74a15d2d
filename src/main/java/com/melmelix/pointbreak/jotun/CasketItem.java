package com.melmelix.pointbreak.jotun;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

/** The casket as an item: places the casket block, and shimmers like the relic it is. */
public class CasketItem extends BlockItem {

    public CasketItem(Block block, Properties properties) {
        super(block, properties);
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
